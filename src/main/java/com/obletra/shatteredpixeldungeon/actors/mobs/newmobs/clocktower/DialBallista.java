/*
 * Implements an inorganic ranged mob that fires a pair of piercing attacks at an enemy within
 * RANGE along a clear projectile line. When either sprite is visible, doAttack starts the zap
 * animation and returns false. The sprite then calls onShoot, which flies two ClockShot bolts
 * whose callbacks each resolve one attack, the second also ending the turn. Unseen, both attacks
 * resolve at once.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.clocktower.ClockShot;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ClockSprite;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.DialBallistaSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

public class DialBallista extends Mob implements ClockSprite.Shooter {

	public static final int RANGE = 5;

	/**
	 * Value passed to both ClockShot.fly calls for the bolts' appearance.
	 */
	private static final int BOLT  = 0xFF161218;

	{
		spriteClass = DialBallistaSprite.class;
		properties.add(Property.INORGANIC);
		HT = 32;
		HP = 32;
		defenseSkill = 15;
		EXP = 8;
		maxLvl = 16;

		mobDamageType = "PIERCE_TYPE";

		setElementalResistance("BLUNT_TYPE", -0.5f);
		setElementalResistance("PIERCE_TYPE", 0.4f);
		setElementalResistance("SLASH_TYPE", 0.4f);
		setElementalResistance("FIRE_ELEMENT", 0.2f);
		setElementalResistance("ICE_ELEMENT", 0.2f);
		setElementalResistance("ELECTRICITY_ELEMENT", -0.6f);
		setElementalResistance("CORROSION_ELEMENT", -0.5f);
		setElementalResistance("DISINTEGRATE_ELEMENT", -0.4f);
		setElementalResistance("HIGH_ENERGY_ELEMENT", -0.3f);
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange(6, 10);
	}

	@Override
	public int attackSkill(Char target) {
		return 22;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange(0, 5);
	}

	/**
	 * True only for a non-null enemy within 5 tiles whose projectile path stops first on that
	 * enemy.
	 */
	private boolean inShot(Char enemy) {
		return enemy != null && Dungeon.level.distance(pos, enemy.pos) <= RANGE
				&& new Ballistica(pos, enemy.pos, Ballistica.PROJECTILE).collisionPos == enemy.pos;
	}

	@Override
	protected boolean canAttack(Char enemy) {
		return inShot(enemy);
	}

	@Override
	protected boolean doAttack(Char enemy) {
		// Time is spent and invisibility removed before either branch, so the visible and unseen
		// paths cost the same.
		spend(attackDelay());
		Invisibility.dispel(this);

		if (sprite != null && (((CharSprite)sprite).visible ||
				(enemy.sprite != null && ((CharSprite)enemy.sprite).visible) )) {
			sprite.zap(enemy.pos);
			return false;
		} else {
			attack(enemy);
			// The second shot is skipped if the first one killed.
			if (enemy.isAlive()) attack(enemy);
			return true;
		}
	}

	@Override
	public void onShoot(ClockSprite s, int cell) {
		Char target = this.enemy;
		// Without a sprite parent or target sprite, no bolt can be drawn. Both attacks resolve
		// directly and next() is still called, so the turn can't stall.
		if (target == null || s.parent == null || target.sprite == null) {
			if (target != null) { attack(target); if (target.isAlive()) attack(target); }
			next();
			return;
		}

		PointF from = s.center();
		PointF to   = target.sprite.center();
		Sample.INSTANCE.play("fpd/mp3/mobs/clocktower/ctm_ballista_shot.mp3", 0.95f, Random.Float(0.96f, 1.04f));

		// two bolts, the second one ends the turn
		ClockShot.fly(s.parent, from, to, 8f, 1.0f, BOLT, 0.12f, 0f, 0f, () -> {
			// Each callback rechecks the target, so a bolt landing after a kill does nothing.
			if (target.isAlive()) attack(target);
		});
		ClockShot.fly(s.parent, from, to, 5f, 1.0f, BOLT, 0.12f, 0f, 0.1f, () -> {
			if (target.isAlive()) attack(target);
			next();
		});
	}
}
