/*
 * Implements a neutral mob disguised as a chandelier that idles one turn at a time until the hero
 * is adjacent or it takes damage. Then it turns hostile and hunts the hero. Once revealed it
 * either melees with a chance to set the target burning, or spits wax across 2 to WAX_RANGE cells
 * along a clear projectile line, which damages and slows, then waits WAX_COOLDOWN turns. When a
 * sprite is visible, doAttack only starts the sprite's zap, and the shot is settled in onShoot,
 * which it receives as a ClockSprite.Shooter; otherwise wax runs at once. Disguise and cooldown go
 * into the bundle, and death leaves fire on its cell.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.clocktower.ClockShot;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ChandelierSpiderSprite;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ClockSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

/**
 * 枝形吊灯蜘蛛。
 * 伪装为枝形吊灯，英雄相邻或自身受到伤害时现身。
 * 现身后近战有几率点燃目标，远程喷射蜡液使目标减速。
 */
public class ChandelierSpider extends Mob implements ClockSprite.Shooter {

    /**
     * Measured in level distance. waxReady also excludes adjacent cells, so a spit covers
     * distances 2 to 4.
     */
    public static final int WAX_RANGE = 4;
    /**
     * Traced through act: after a spit the counter goes 4→3→2→1→0, so the next spit is possible on
     * the fourth act after it.
     */
    public static final int WAX_COOLDOWN = 4;
    public static final float WAX_SLOW = 3f;
    /**
     * Rolled only in attackProc, that is, on melee. wax() does not pass through attackProc, so the
     * spit never ignites.
     */
    public static final float IGNITE_CHANCE = 0.25f;

    /**
     * ARGB colour given to every ClockShot of the spit and its trail.
     */
    private static final int WAX = 0xFFFF9640;

    /**
     * While true, act idles, canAttack is false, and name, description and sprite show the
     * chandelier form. It is cleared by reveal and restored from the bundle.
     */
    public boolean disguised;
    /**
     * Turns left before the next spit; counted down only in act, after the spider is revealed.
     */
    private int waxCooldown;

    private static final String DISGUISED = "disguised";
    private static final String COOLDOWN = "wax_cooldown";

	public ChandelierSpider() {
		spriteClass = ChandelierSpiderSprite.class;
		properties.add(Property.INORGANIC);
		immunities.add(Fire.class);
		immunities.add(Burning.class);
		HT = 36;
		HP = HT;
		defenseSkill = 14;
		EXP = 9;
		maxLvl = 17;
		mobDamageType = "PIERCE_TYPE";
		setElementalResistance("BLUNT_TYPE", -0.5f);
		setElementalResistance("PIERCE_TYPE", 0.3f);
		setElementalResistance("CHOP_TYPE", -0.2f);
		setElementalResistance("SLASH_TYPE", 0.2f);
		setElementalResistance("FIRE_ELEMENT", 1f);
		setElementalResistance("ICE_ELEMENT", -0.6f);
		setElementalResistance("ELECTRICITY_ELEMENT", -0.5f);
		setElementalResistance("CORROSION_ELEMENT", -0.4f);
		setElementalResistance("LIGHT_ELEMENT", 0.3f);
		setElementalResistance("DARK_ELEMENT", -0.2f);
		setElementalResistance("DISINTEGRATE_ELEMENT", -0.2f);
		// Starts NEUTRAL; reveal turns it to ENEMY.
		alignment = Alignment.NEUTRAL;
		
		disguised = true;
		waxCooldown = 0;
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange(8, 14);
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
	protected boolean act() {
		// Each turn without a living hero adjacent is spent idle for 1 unit. The null check covers
		// a missing hero.
		if (disguised) {
			if (Dungeon.hero == null || !Dungeon.hero.isAlive() || !Dungeon.level.adjacent(pos, Dungeon.hero.pos)) {
				spend(1f);
				return true;
			}
			reveal();
		}
		// Decremented before super.act, so the canAttack check in the same turn sees the new
		// value.
		if (waxCooldown > 0) waxCooldown--;
		return super.act();
	}

	public void reveal() {
		if (!disguised) return;
		disguised = false;
		// Only NEUTRAL becomes ENEMY; any other alignment already set is kept.
		if (alignment == Alignment.NEUTRAL) {
			alignment = Alignment.ENEMY;
		}
		// Hunts the hero whatever revealed it, even damage from another source.
		state = HUNTING;
		enemy = Dungeon.hero;
		if (sprite instanceof ChandelierSpiderSprite) {
			((ChandelierSpiderSprite) sprite).disguise(false);
			if (((CharSprite) sprite).visible) {
				sprite.showStatus(CharSprite.NEGATIVE, Messages.get(this, "reveal"));
				Sample.INSTANCE.play("fpd/mp3/mobs/clocktower/ctm_spider_reveal.mp3", 0.95f, Random.Float(0.96f, 1.04f));
			}
		}
	}

	@Override
	public void damage(int dmg, Object src) {
		// Any damage, from any source, ends the disguise before super.damage applies it.
		reveal();
		super.damage(dmg, src);
	}

	private boolean waxReady(Char enemy) {
		// All five conditions must hold: off cooldown, a target, not adjacent, distance 4 or less,
		// and a PROJECTILE ballistica that stops exactly on the target. Walls or characters in
		// between therefore block the spit.
		return waxCooldown <= 0
				&& enemy != null
				&& !Dungeon.level.adjacent(pos, enemy.pos)
				&& Dungeon.level.distance(pos, enemy.pos) <= WAX_RANGE
				&& new Ballistica(pos, enemy.pos, Ballistica.PROJECTILE).collisionPos == enemy.pos;
	}

	@Override
	protected boolean canAttack(Char enemy) {
		// Disguise blocks all attacks. Otherwise either melee reach or a ready spit makes the
		// target attackable.
		return !disguised && (super.canAttack(enemy) || waxReady(enemy));
	}

	@Override
	protected boolean doAttack(Char enemy) {
		// When no spit is ready, for example when the target is adjacent, it melees instead.
		if (!waxReady(enemy)) {
			return super.doAttack(enemy);
		}
		// Cooldown and time are charged before the animation, so the cost holds even though the
		// damage lands later in onShoot.
		waxCooldown = WAX_COOLDOWN;
		spend(attackDelay());
		Invisibility.dispel(this);
		// Returning false leaves the turn open; onShoot ends it with next() once the projectile
		// lands.
		if (sprite != null && (((CharSprite) sprite).visible || (enemy.sprite != null && ((CharSprite) enemy.sprite).visible))) {
			sprite.zap(enemy.pos);
			return false;
		}
		wax(enemy);
		return true;
	}

	/** 投射蜡液：命中时造成伤害，未被拦截则使目标减速；未命中时显示闪避。 */
	private void wax(Char enemy) {
		// On a hit it deals 3–6 damage, then asks GameHooks whether that hit was intercepted. Only
		// an uncaught hit checks for a hero kill and slows a survivor.
		if (hit(this, enemy, false)) {
			enemy.damage(Random.NormalIntRange(3, 6), this);
			boolean intercepted = GameHooks.consumeInterceptedHit(enemy);
			if (!intercepted) {
				// This damage bypasses attack, so the hero-death handling is done here through
				// killedHero.
				killedHero(enemy);
				if (enemy.isAlive()) {
					Buff.prolong(enemy, Slow.class, WAX_SLOW);
				}
			}
		} else if (enemy.sprite != null) {
			enemy.sprite.showStatus(CharSprite.NEUTRAL, enemy.defenseVerb());
		}
	}

	@Override
	public void onShoot(ClockSprite s, int cell) {
		Char target = enemy;
		// With no parent to draw into or no target sprite, the shot resolves instantly, and next()
		// still ends the turn.
		if (target == null || s.parent == null || target.sprite == null) {
			if (target != null) wax(target);
			next();
			return;
		}

		PointF from = s.center();
		PointF to = target.sprite.center();
		// Flight time and arc grow with distance: at distance 3 the duration is 0.1·3+0.15 = 0.45
		// and the arc height is 4+3·2 = 10.
		float d = Dungeon.level.distance(pos, target.pos);
		float duration = 0.1f * d + 0.15f;
		float arcHeight = 4.0f + d * 2.0f;
		Sample.INSTANCE.play("fpd/mp3/mobs/clocktower/ctm_spider_wax.mp3", 0.95f, Random.Float(0.95f, 1.05f));
		ClockShot.fly(s.parent, from, to, 2f, 2f, WAX, duration, arcHeight, 0f, () -> {
			// The target may die during the flight, so wax applies only to a living target; next()
			// runs either way.
			if (target.isAlive()) wax(target);
			next();
		});

		// 拉丝
		for (int i = 1; i <= 4; i++) {
			// Four thinner shots with offsets 0.025 to 0.1 and no callback draw the stringy trail
			// behind the main blob.
			ClockShot.fly(s.parent, from, to, 1f, 1f, WAX, duration, arcHeight, i * 0.025f, null);
		}
	}

	@Override
	public int attackProc(Char enemy, int damage) {
		damage = super.attackProc(enemy, damage);
		// 25% on each melee hit reaching attackProc; reignite restarts Burning on the target.
		if (Random.Float() < IGNITE_CHANCE) {
			Buff.affect(enemy, Burning.class).reignite(enemy);
		}
		return damage;
	}

	@Override
	public void die(Object cause) {
		// The cell is captured before super.die so the fire is seeded where the spider died.
		int cell = pos;
		super.die(cause);
		// Seeds 5 of Fire on that cell; the spider itself is immune to Fire and Burning.
		GameScene.add(Blob.seed(cell, 5, Fire.class));
	}

	@Override
	public String name() {
		return disguised ? Messages.get(this, "disguised_name") : super.name();
	}

	@Override
	public String description() {
		return disguised ? Messages.get(this, "disguised_desc") : super.description();
	}

	@Override
	public CharSprite sprite() {
		CharSprite s = super.sprite();
		// A disguised spider's new sprite, for example after loading, starts in chandelier form.
		if (disguised && s instanceof ChandelierSpiderSprite) {
			((ChandelierSpiderSprite) s).disguise(true);
		}
		return s;
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(DISGUISED, disguised);
		bundle.put(COOLDOWN, waxCooldown);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		disguised = bundle.getBoolean(DISGUISED);
		waxCooldown = bundle.getInt(COOLDOWN);
		// The constructor always resets alignment to NEUTRAL, so a revealed spider must be made an
		// ENEMY again here.
		if (!disguised && alignment == Alignment.NEUTRAL) {
			alignment = Alignment.ENEMY;
		}
	}

	private void killedHero(Char enemy) {
		// Acts only if the hero died: it records this mob as the cause and logs the kill message
		// with the spider's current name.
		if (enemy == Dungeon.hero && !enemy.isAlive()) {
			Dungeon.fail(this);
			GLog.n( Messages.capitalize(Messages.get(Char.class, "kill", name())) );
		}
	}

}
