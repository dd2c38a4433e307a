/*
 * A ranged mob that shoots an enemy up to RANGE cells away along a clear projectile line. A normal
 * hit adds TimeErosion to the enemy. Once the enemy's erosion is at its cap, the attack becomes a
 * volley of NEEDLES small hits instead. doAttack either starts a zap animation and leaves the work
 * to onShoot, whose projectile callbacks deal the damage and call next(), or resolves the hit at
 * once when neither sprite is visible. Both paths go through resolve and needle, so the animated
 * and instant outcomes match.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.clocktower.ClockShot;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ClockSprite;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.HourglassGolemSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

public class HourglassGolem extends Mob implements ClockSprite.Shooter {

	{
		spriteClass = HourglassGolemSprite.class;
		properties.add(Property.INORGANIC);

		HT = 44;
		HP = HT;
		defenseSkill = 10;
		EXP = 9;
		maxLvl = 17;

		mobDamageType = "PIERCE_TYPE";
		setElementalResistance("BLUNT_TYPE", -0.8f);
		setElementalResistance("PIERCE_TYPE", 0.5f);
		setElementalResistance("CHOP_TYPE", 0.2f);
		setElementalResistance("SLASH_TYPE", 0.6f);
		setElementalResistance("FIRE_ELEMENT", 0.4f);
		setElementalResistance("ICE_ELEMENT", 0.2f);
		setElementalResistance("ELECTRICITY_ELEMENT", 0.3f);
		setElementalResistance("CORROSION_ELEMENT", 0.3f);
		setElementalResistance("LIGHT_ELEMENT", 0.2f);
		setElementalResistance("DISINTEGRATE_ELEMENT", -0.6f);
		setElementalResistance("HIGH_ENERGY_ELEMENT", -0.5f);
	}

	/**
	 * Tile distance limit checked in canAttack.
	 */
	public static final int RANGE = 4;
	/**
	 * Needles per volley, used by both resolve and onShoot.
	 */
	public static final int NEEDLES = 6;

	/**
	 * Projectile tints: every third sand grain (i = 0, 3, 6, 9) and every needle uses SAND_LIGHT.
	 */
	private static final int SAND           = 0xFFE8C478;
	private static final int SAND_LIGHT     = 0xFFFFECB4;

	@Override
	public int damageRoll() {
		return Random.NormalIntRange(4, 7);
	}

	@Override
	public int attackSkill(Char target) {
		return 21;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange(0, 6);
	}

	@Override
	protected boolean canAttack(Char enemy) {
		if (enemy == null) {
			return false;
		}
		if (Dungeon.level.distance(pos, enemy.pos) > RANGE) {
			return false;
		}
		// The projectile path must stop exactly on the enemy's cell, so a wall or another char in
		// between blocks the shot even within range.
		return new Ballistica(pos, enemy.pos, Ballistica.PROJECTILE).collisionPos == enemy.pos;
	}

	@Override
	protected boolean doAttack(Char enemy) {
		// Time is spent before branching, so the attack costs a turn on both the animated and the
		// instant path.
		spend(attackDelay());
		Invisibility.dispel(this);
		if (sprite != null && (((CharSprite) sprite).visible ||
				(enemy.sprite != null && ((CharSprite) enemy.sprite).visible))) {
			sprite.zap(enemy.pos);
			// Returning false leaves the turn open; onShoot ends it by calling next().
			return false;
		}
		// Erosion is checked when the attack starts: an enemy already at 75% gets needles instead
		// of a normal attack.
		resolve(enemy, TimeErosion.maxed(enemy));
		return true;
	}

	/**
	 * Without needles, one normal attack adds erosion only if it lands. With needles, up to
	 * NEEDLES rolls are made, stopping early once the enemy dies.
	 */
	private void resolve(Char enemy, boolean needles) {
		if (!needles) {
			if (attack(enemy)) {
				TimeErosion.erode(enemy);
			}
			return;
		}
		for (int i = 0; i < NEEDLES && enemy.isAlive(); i++) {
			needle(enemy);
		}
	}

	/**
	 * Each needle makes its own hit roll and deals 1–3 straight through damage() rather than
	 * attack(), so the hero's death is checked here.
	 */
	private void needle(Char enemy) {
		if (hit(this, enemy, false)) {
			enemy.damage(Random.NormalIntRange(1, 3), this);
			killedHero(enemy);
		} else if (enemy.sprite != null) {
			enemy.sprite.showStatus(0xffff00, enemy.defenseVerb());
		}
	}

	@Override
	public void onShoot(ClockSprite s, int cell) {
		// The target is held in a final local so every callback hits the same char, even if enemy
		// changes before the projectiles land.
		final Char target = enemy;
		// With no scene parent or target sprite to animate from, the hit is resolved immediately
		// and the turn ends.
		if (target == null || s.parent == null || target.sprite == null) {
			if (target != null) {
				resolve(target, TimeErosion.maxed(target));
			}
			next();
			return;
		}
		final PointF from = s.center();
		PointF to = target.sprite.center();
		// Distance stretches the projectile values: at d = 4 the sand gets 0.42 and 11, and the
		// needles get 0.25 with 0.
		float d = Dungeon.level.distance(pos, target.pos);
		if (!TimeErosion.maxed(target)) {
			Sample.INSTANCE.play("fpd/mp3/mobs/clocktower/ctm_hourglass_sand.mp3", 0.95f, Random.Float(0.96f, 1.04f));
			for (int i = 0; i < 12; i++) {
				// Of the 12 grains, only the first grain's callback resolves the single attack,
				// and only the last calls next(). Damage lands once, and the turn stays open until
				// the final grain.
				final boolean first = i == 0, last = i == 11;
				PointF t = new PointF(to.x + Random.Float(-3f, 3f), to.y + Random.Float(-3f, 3f));
				ClockShot.fly(s.parent, from, t, 1f, 1f, (i % 3 == 0) ? SAND_LIGHT : SAND,
						0.10f + 0.08f * d, 3f + 2f * d, i * 0.02f, () -> {
							if (first && target.isAlive()) {
								resolve(target, false);
							}
							if (last) {
								next();
							}
						});
			}
		} else {
			Sample.INSTANCE.play("fpd/mp3/mobs/clocktower/ctm_hourglass_needles.mp3", 0.95f, Random.Float(0.96f, 1.04f));
			for (int i = 0; i < NEEDLES; i++) {
				// Each needle's callback rolls one needle, matching resolve with needles but
				// spread over time. Needles that land after the target dies do nothing.
				final boolean last = i == NEEDLES - 1;
				PointF t = new PointF(to.x + Random.Float(-2f, 2f), to.y + Random.Float(-3f, 3f));
				ClockShot.fly(s.parent, from, t, 4f, 1f, SAND_LIGHT,
						0.05f + 0.05f * d, 0f, i * 0.05f, () -> {
							if (target.isAlive()) {
								needle(target);
							}
							if (last) {
								next();
							}
						});
			}
		}
	}

	/**
	 * Marks the hero's death as caused by this golem and logs the kill message.
	 */
	private void killedHero(Char enemy) {
		if (enemy == Dungeon.hero && !enemy.isAlive()) {
			Dungeon.fail(this);
			GLog.n(Messages.capitalize(Messages.get(Char.class, "kill", name())));
		}
	}
}
