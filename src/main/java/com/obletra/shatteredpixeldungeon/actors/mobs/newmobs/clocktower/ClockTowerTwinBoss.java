/*
 * Defines the shared behaviour of the clock tower twin bosses: flying, undead, 220 HP, immune to
 * several control buffs and half-resistant to every listed damage type and element. On a
 * ClockTowerBossLevel, turns go to the level encounter's performTwinTurn, incoming damage goes
 * through the encounter's modifyIncomingDamage, and death is reported through onTwinSlain. The
 * boss health bar is reassigned on turns and after damage. The level's victory steps run only once
 * no other living boss remains. Subclasses choose the airspace and hover column that steer
 * getCloser, and a cinematic flag freezes turns and makes the boss invulnerable.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dread;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.Sleep;
import com.obletra.shatteredpixeldungeon.actors.buffs.Terror;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vertigo;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.artifacts.LloydsBeacon;
import com.obletra.shatteredpixeldungeon.items.quest.MetalShard;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.ui.BossHealthBar;
import com.watabou.noosa.Game;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

public abstract class ClockTowerTwinBoss extends Mob implements Callback {

	/**
	 * Multiplier applied in damage() only when the source is not already covered by an immunity or
	 * resistance, so 30 incoming damage becomes 15.
	 */
	public static final float UNIVERSAL_DAMAGE_RESIST = 0.5f;
	public static final float ARMOR_IGNORE_RATIO = 0.5f;

	/**
	 * While true, act() only waits and isInvulnerable() reports true for any effect;
	 * setCinematicControlled turns it on and off.
	 */
	private transient boolean cinematicControlled;

	{
		properties.add(Property.BOSS);
		properties.add(Property.UNDEAD);
		flying        = true;
		HT            = 220;
		HP            = 220;
		defenseSkill  = 18;
		viewDistance  = 12;
		EXP           = 15;
		maxLvl        = 25;
		state         = HUNTING;

		immunities.add(Paralysis.class);
		immunities.add(Dread.class);
		immunities.add(Terror.class);
		immunities.add(Sleep.class);
		immunities.add(Vertigo.class);

		setElementalResistance("BLUNT_TYPE", 0.5f);
		setElementalResistance("CHOP_TYPE", 0.5f);
		setElementalResistance("PIERCE_TYPE", 0.5f);
		setElementalResistance("SLASH_TYPE", 0.5f);
		setElementalResistance("FIRE_ELEMENT", 0.5f);
		setElementalResistance("ICE_ELEMENT", 0.5f);
		setElementalResistance("ELECTRICITY_ELEMENT", 0.5f);
		setElementalResistance("CORROSION_ELEMENT", 0.5f);
		setElementalResistance("LIGHT_ELEMENT", 0.5f);
		setElementalResistance("DARK_ELEMENT", 0.5f);
		setElementalResistance("DISINTEGRATE_ELEMENT", 0.5f);
		setElementalResistance("HIGH_ENERGY_ELEMENT", 0.5f);

		cinematicControlled = false;
	}

	public void setCinematicControlled(boolean controlled) {
		cinematicControlled = controlled;
	}

	public boolean isCinematicControlled() {
		return cinematicControlled;
	}

	protected abstract boolean isPreferredAirspace(ClockTowerBossLevel level, int cell);

	protected abstract int preferredHoverX();

	@Override
	public boolean isInvulnerable(Class effect) {
		return cinematicControlled || super.isInvulnerable(effect);
	}

	/**
	 * When a libGDX app is running, the assignment is deferred to the render thread. The mob's
	 * life and presence on the current level are rechecked there, because they may change before
	 * the runnable executes. Without an app, it assigns at once.
	 */
	private static void assignBossBarSafely(Mob target) {
		if (target == null) return;
		if (Gdx.app != null) {
			Game.runOnRenderThread(() -> {
				if (target.isAlive() && Dungeon.level != null && Dungeon.level.mobs.contains(target)) {
					BossHealthBar.assignBoss(target);
				}
			});
		} else {
			BossHealthBar.assignBoss(target);
		}
	}

	@Override
	protected boolean act() {
		// A cinematic-controlled twin passes one turn without acting.
		if (cinematicControlled){
			spend(1f);
			return true;
		}
		if (Dungeon.level instanceof ClockTowerBossLevel) {
			ClockTowerBossLevel bossLevel = (ClockTowerBossLevel)Dungeon.level;
			ClockTowerBossEncounter enc = bossLevel.getEncounter();
			// The bar is taken when no boss is assigned, or when the encounter reports this twin
			// as ascendant, so the bar follows the twin the encounter favours.
			if (!BossHealthBar.isAssigned() || enc.isAscendant(this)) {
				assignBossBarSafely(this);
			}
			// On the boss level the encounter's result replaces Mob's own AI completely.
			return enc.performTwinTurn(this);
		}
		return super.act();
	}

	@Override
	public float armorIgnoreRatio() {
		return ARMOR_IGNORE_RATIO;
	}

	@Override
	public void damage(int dmg, Object src) {
		// A Class source is used as is, any other object by its runtime class, and null falls back
		// to Object.class for the invulnerability check.
		Class<?> srcClass = src != null ? (src instanceof Class ? (Class<?>) src : src.getClass()) : Object.class;
		if (!isInvulnerable(srcClass)) {
			if (Dungeon.level instanceof ClockTowerBossLevel) {
				dmg = ((ClockTowerBossLevel)Dungeon.level).getEncounter().modifyIncomingDamage(this, dmg, src);
			}
			// The halving is skipped only when the source already meets a resistance or immunity,
			// so the two don't stack. For example, 21 damage becomes Math.round(10.5) = 11.
			if (dmg > 0 && !hasBuiltInDamageResist(src)) {
				dmg = Math.round(dmg * UNIVERSAL_DAMAGE_RESIST);
			}
		}
		super.damage(dmg, src);
		// Reasserts the bar after every hit the boss survives.
		if (isAlive() && Dungeon.level instanceof ClockTowerBossLevel) assignBossBarSafely(this);
	}

	/**
	 * Returns true when the source is already reduced by this boss: class-based immunity, a class
	 * resistance below 1, or a positive elemental resistance for its damage type or element. When
	 * the source is the hero, the attacking weapon's element and type take the place of the hero's
	 * own, but only if the weapon implements Elements.
	 */
	private boolean hasBuiltInDamageResist(Object src) {
		if (src == null) return false;
		Class<?> srcClass = src instanceof Class ? (Class<?>) src : src.getClass();
		if (isImmune(srcClass) || resist(srcClass) < 1f) return true;

		String element = null;
		String damageType = null;
		if (src instanceof Elements) {
			Elements el = (Elements) src;
			element = el.getElement();
			if (src instanceof DamageType){
				damageType = ((DamageType)src).getDamageType();
			}
			if (src == Dungeon.hero){
				if (Dungeon.hero != null && Dungeon.hero.belongings != null) {
					KindOfWeapon w = Dungeon.hero.belongings.attackingWeapon();
					if (w instanceof Elements) {
						if (w instanceof DamageType) damageType = ((DamageType)w).getDamageType();
						element = ((Elements)w).getElement();
					}
				}
			}
		}

		// Only a resistance above zero counts; a zero or negative value still lets the universal
		// halving apply.
		if (damageType != null && getElementalResistance(damageType) > 0f) return true;
		return element != null && getElementalResistance(element) > 0f;
	}

	/**
	 * Fixed accuracy, regardless of target.
	 */
	@Override
	public int attackSkill(Char target) { return 24; }

	@Override
	public int drRoll() {
		// Adds 0 to 6 extra armor on top of the base roll.
		return super.drRoll() + Random.NormalIntRange(0, 6);
	}

	@Override
	protected boolean canAttack(Char enemy) {
		if (enemy == null || !enemy.isAlive()) return false;
		// Adjacent enemies can always be hit in melee. Beyond distance 7, no bolt is tried.
		if (Dungeon.level.adjacent(pos, enemy.pos)) return true;
		if (Dungeon.level.distance(pos, enemy.pos) > 7) return false;
		// bolt stops at characters and solid terrain
		Ballistica aim = new Ballistica(pos, enemy.pos, Ballistica.MAGIC_BOLT);
		return aim.collisionPos == enemy.pos;
	}

	@Override
	protected boolean doAttack(Char enemy) {
		// Adjacent targets use the normal melee attack.
		if (Dungeon.level.adjacent(pos, enemy.pos)) {
			return super.doAttack(enemy);
		}
		// When either sprite is visible, the zap animation plays. Returning false keeps the turn
		// open instead of ending it here.
		if (sprite != null && (((CharSprite)sprite).visible || (enemy.sprite != null && ((CharSprite)enemy.sprite).visible) )) {
			sprite.zap(enemy.pos);
			return false;
		}
		// Unseen fights resolve the bolt immediately and end the turn.
		zapTarget();
		return true;
	}

	/**
	 * Time is spent before the target check, so the turn still costs time if the enemy died
	 * meanwhile. A hit deals the damage roll minus half the enemy's defense roll, at least 1. For
	 * example, 18 damage with a defense roll of 7 gives round(3.5) = 4, so 14.
	 */
	protected void zapTarget() {
		spend(attackDelay());
		if (enemy == null || !enemy.isAlive()) return;
		boolean hit = hit(this, enemy, true);
		if (hit) {
			int dmg = damageRoll();
			int dr = Math.round(effectiveDefenseRoll(enemy) * 0.5f);
			dmg = Math.max(1, dmg - dr);
			enemy.damage(dmg, this);
			onRangedHit(enemy, dmg);
		} else if (enemy.sprite != null) {
			enemy.sprite.showStatus(0xffff00, enemy.defenseVerb());
		}
	}

	/**
	 * Hook for subclasses, called after a landed bolt with the final damage; empty here.
	 */
	protected void onRangedHit(Char target, int damage) { }

	/**
	 * On the boss level this only returns the sprite to idle, dealing no damage and not calling
	 * next(), so the bolt is resolved by the encounter's turn logic. Elsewhere it applies the bolt
	 * and ends the turn.
	 */
	public void onZapComplete() {
		if (Dungeon.level instanceof ClockTowerBossLevel) {
			if (sprite != null) sprite.idle();
			return;
		}
		zapTarget();
		next();
	}

	/**
	 * Callback entry that just ends the current turn.
	 */
	@Override
	public void call() { next(); }

	@Override
	protected boolean getCloser(int target) {
		if (Dungeon.level instanceof ClockTowerBossLevel) {
			ClockTowerBossLevel level = (ClockTowerBossLevel)Dungeon.level;
			int w = level.width();
			int targetY = Math.max(8, Math.min(24, target / w));
			int desiredCell = preferredHoverX() + targetY * w;
			int best = -1;
			float bestScore = Float.MAX_VALUE;
			for (int ofs : PathFinder.NEIGHBOURS8) {
				int c = pos + ofs;
				if (!level.insideMap(c) || level.solid[c]) continue;
				if (Actor.findChar(c) != null) continue;
				if (!isPreferredAirspace(level, c)) continue;
				float score = level.trueDistance(c, desiredCell);
				if (score < bestScore) { bestScore = score; best = c; }
			}
			if (best != -1) {
				move(best);
				return true;
			}
		}
		return super.getCloser(target);
	}

	@Override
	public void die(Object cause) {
		// The base death runs first, then the encounter is told which twin fell.
		super.die(cause);
		if (!(Dungeon.level instanceof ClockTowerBossLevel)) return;
		ClockTowerBossLevel level = (ClockTowerBossLevel)Dungeon.level;
		level.getEncounter().onTwinSlain(this);
		// If another living boss remains, the bar moves to it and the victory steps are skipped.
		for (Mob m : level.mobs) {
			if (m != this && m != null && m.isAlive() && m.properties().contains(Property.BOSS)) {
				assignBossBarSafely(m);
				return;
			}
		}
		level.onBossDefeated();
		// Scene and badge updates run only when an app is running.
		if (Gdx.app != null) {
			GameScene.bossSlain();
			Badges.validateBossSlain();
			if (Statistics.qualifiedForBossChallengeBadge) Badges.validateBossChallengeCompleted();
		}
		// Random.chances returns the chosen index, used as the shard count: 2 shards at 60%, 3 at
		// 30%, 4 at 10%, all dropped on one fixed cell.
		int shards = (int) Random.chances(new float[] { 0, 0, 6, 3, 1 });
		for (int i = 0; i < shards; i++) {
			Dungeon.level.drop(new MetalShard(), 379);
		}
		// Adds a fixed 3000 to score slot 2.
		Statistics.bossScores[2] += 3000;
		if (Dungeon.hero != null && Dungeon.hero.belongings != null) {
			// Upgrades a carried LloydsBeacon; nothing happens if the hero lacks one.
			LloydsBeacon beacon = Dungeon.hero.belongings.getItem(LloydsBeacon.class);
			if (beacon != null) beacon.upgrade();
		}
	}
}
