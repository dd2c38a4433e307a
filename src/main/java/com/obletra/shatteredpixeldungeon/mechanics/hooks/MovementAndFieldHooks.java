package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BindBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StickyBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpinCrush;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;

final class MovementAndFieldHooks {

	private MovementAndFieldHooks() {}

	/**
	 * Called when the hero finishes a step toward a target.
	 * Returns true if any handler consumed the step.
	 */
	static boolean triggerStep(Hero hero) {
		boolean handled = false;
		// Every listener runs even after one has returned true; unlike the trap trigger, this
		// never short-circuits, so each hook still sees the step.
		for (MovementHook listener : GameHooks.snapshot(hero).movementHooks) {
			if (listener.onStep(hero)){
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Called when the hero has moved.
	 */
	static void triggerHeroMoved(Hero hero) {
		for (MovementHook listener : GameHooks.snapshot(hero).movementHooks){
			listener.onHeroMoved(hero);
		}
	}

	/**
	 * Called when a character moves. Provides old and new positions.
	 */
	static void triggerCharMove( Char ch, int oldPos, int newPos ) {
		if(ch == null){
			return;
		}

		// 1. Buffs attached to this specific character
		for ( Buff b : ch.buffs() ){
			// Step 1 covers the moving character's own buffs, whether or not that character is the
			// hero.
			if(b instanceof MovementHook){
				((MovementHook)b).onCharMove(ch, oldPos, newPos);
			}
		}
// 2. Snapshot listeners of the owning hero
		Hero owner = (ch instanceof Hero) ? (Hero)ch : Dungeon.hero;
		if(owner != null) {
			for (MovementHook listener : GameHooks.snapshot(owner).movementHooks) {
// Avoid double-calling if the listener is a buff already called in step 1
				if (!(listener instanceof Buff)) {
					listener.onCharMove(ch, oldPos, newPos);
				}
			}
		}
	}

	/**
	 * Queries movement speed.
	 *
	 * Stages:
	 *   1. BindBuff  — plain field read
	 *   2. Snapshot  — movement hooks, then stat providers
	 *   3. 0.1 floor — no speed can ever be fully frozen
	 */
	static float triggerSpeed(Hero hero, float baseSpeed) {
		float speed = baseSpeed;

		// 1. BindBuff (plain field applyMod — not an event)
		BindBuff bind = hero.buff(BindBuff.class);
		if(bind != null){
			// Bind multiplies the base before any hook runs, so later hooks see the already slowed
			// speed.
			speed *= bind.speedFactor();
		}

		HookSnapshot snap = GameHooks.snapshot(hero);

		// 2. Snapshot dispatch: movement hooks and stat providers
		for(MovementHook listener : snap.movementHooks){
			speed = listener.modifySpeed(hero, speed);
		}
		for(StatProvider sp : snap.statProviders){
			// A fresh accumulator per provider means each provider builds on the previous
			// provider's result, so snapshot order can change the outcome.
			StatAccumulator acc = new StatAccumulator(speed);
			sp.contributeStats(hero, StatType.SPEED, acc);
			speed = acc.finalValue();
		}

		// 3. Floor
		return Math.max(0.1f, speed);
	}

	/**
	 * Queries action time scale.
	 * Applies:
	 *   1. StickyBuff speed factor
	 *   2. BindBuff speed factor  — skipped while spinning
	 *   3. Stat providers         — hero snapshot, or the char's own buffs plus the owner's non-buff providers
	 *   4. Movement hooks         — same split between hero and other chars
	 *   5. 0.01 floor             — safety net against zero/negative values
	 */
	static float triggerActionTimeScale(Char ch, float baseScale){
		float scale = baseScale;

		// 1. Sticky: plain field mod
		StickyBuff sticky = ch.buff(StickyBuff.class);
		if(sticky != null) {
			scale *= sticky.speedFactor();
		}

		// 2. BindBuff: plain field mod, ignored while spinning
		BindBuff bind = ch.buff(BindBuff.class);
		SpinCrush spin = ch.buff(SpinCrush.class);
		// Spinning suspends only the bind factor; sticky still applies in step 1.
		boolean isSpinningNow = spin != null && spin.isSpinningNow;
		if(bind != null && !isSpinningNow) {
			scale *= bind.speedFactor();
		}

		// Non-allied, non-hero characters get a null owner. Below, snap is only read when ch is
		// the hero or owner is non-null.
		Hero owner = (ch instanceof Hero) ? (Hero)ch : (ch.alignment == Char.Alignment.ALLY ? Dungeon.hero : null);
		HookSnapshot snap = GameHooks.snapshot(owner);

		// 3. Stat providers
		if(ch instanceof Hero) {
			for (StatProvider sp : snap.statProviders) {
				StatAccumulator acc = new StatAccumulator(scale);
				sp.contributeStats(ch, StatType.ACTION_TIME_SCALE, acc);
				scale = acc.finalValue();
			}
		} else {
			// A non-hero character gets its own StatProvider buffs first, then the owner's
			// non-Buff providers. The hero's buff providers never reach allies.
			for (Buff b : ch.buffs()) {
				if (b instanceof StatProvider) {
					StatProvider sp = (StatProvider) b;
					StatAccumulator acc = new StatAccumulator(scale);
					sp.contributeStats(ch, StatType.ACTION_TIME_SCALE, acc);
					scale = acc.finalValue();
				}
			}
// + snapshot providers if owned by hero
			if (owner != null){
				for (StatProvider sp : snap.statProviders) {
					if (!(sp instanceof Buff)) {
						StatAccumulator acc = new StatAccumulator(scale);
						sp.contributeStats(ch, StatType.ACTION_TIME_SCALE, acc);
						scale = acc.finalValue();
					}
				}
			}
		}

		// 4. Movement hooks
		if(ch instanceof Hero) {
			for (MovementHook listener : snap.movementHooks) {
				scale = listener.modifyActionTimeScale(ch, scale);
			}
		} else {
			// Same split as the stat stage: the character's own hooks first, then the owner's
			// non-Buff hooks.
			for (MovementHook mh : GameHooks.collectCharHooks(ch, MovementHook.class)) {
				scale = mh.modifyActionTimeScale(ch, scale);
			}
			if(owner != null){
				for (MovementHook listener : snap.movementHooks) {
					if (!(listener instanceof Buff)) {
						scale = listener.modifyActionTimeScale(ch, scale);
					}
				}
			}
		}

		// 5. Safety net
		return Math.max(0.01f, scale);
	}

	/**
	 * Queries hero view distance.
	 * @param includeBonusOnly true to also apply hooks that only give bonus view distance;
	 *                         false for the base distance without them.
	 */
	static int evalViewDistance(Hero hero, int baseDistance, boolean includeBonusOnly) {
		int distance = baseDistance;
		HookSnapshot snap = GameHooks.snapshot(hero);
		for (MovementHook listener : snap.movementHooks) {
			// Bonus-only hooks are held back here so they add on top of the stat-provider result
			// instead of being scaled by it.
			if (listener.isBonusViewDistanceOnly()) continue;
			distance = listener.modifyViewDistance(hero, distance);
		}
		for (StatProvider sp : snap.statProviders) {
			StatAccumulator acc = new StatAccumulator(distance);
			sp.contributeStats(hero, StatType.VIEW_DISTANCE, acc);
			// Each provider's result is rounded and floored at 1 before the next provider runs.
			// For example, 4.6 becomes 5 and 0.3 becomes 1.
			distance = Math.max(1, Math.round(acc.finalValue()));
		}
		if (includeBonusOnly) {
			for (MovementHook listener : snap.movementHooks) {
				if (listener.isBonusViewDistanceOnly()) {
					distance = listener.modifyViewDistance(hero, distance);
				}
			}
		}
		// Bonus-only hooks can lower the distance again, so the final floor of 1 is applied here
		// as well.
		return Math.max(1, distance);
	}

	/**
	 * Lets movement hooks adjust the hero's field of view after it has been computed.
	 */
	static void postProcessHeroFOV(boolean[] fieldOfView, boolean[] blocking,
											int baseViewDist, int senseRadius) {
		Hero hero = Dungeon.hero;
		// Without a level there is no map for these arrays to describe, so hooks are not called.
		if(hero == null || Dungeon.level == null) return;

		for (MovementHook listener : GameHooks.snapshot(hero).movementHooks) {
			// The direction comes from GameHooks' last recorded hero move, not from this call.
			listener.postProcessHeroFOV(hero, fieldOfView, blocking,
					baseViewDist, senseRadius,
					GameHooks.lastMovedDx, GameHooks.lastMovedDy);
		}
	}

	/**
	 * Called when a trap is about to be triggered.
	 * Returns true if any listener handled the trigger.
	 */
	static boolean triggerTrapTrigger( Hero hero, Trap trap, int pos ) {
		if(hero == null){
			return false;
		}
		for ( FieldHook listener : GameHooks.snapshot(hero).fieldHooks ){
			// The first listener that handles the trap wins, and later listeners are not
			// consulted.
			if(listener.onTrapTrigger(hero, trap, pos)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if any field hook of the hero reports that tall grass at
	 * `pos` should be preserved. Only heroes can preserve grass.
	 */
	static boolean triggerPreserveTallGrass( Char ch, int pos ) {
		if(ch instanceof Hero) {
			Hero hero = (Hero) ch;
			for (FieldHook listener : GameHooks.snapshot(hero).fieldHooks) {
				if (listener.preserveTallGrass(ch, pos)) return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Queries grass loot drop chance.
	 * Applies:
	 *   1. Field hook modifiers
	 *   2. Clamp to 0-1
	 */
	static float triggerGrassLootChance( Char trampler, GameHooks.GrassLoot type, float currentChance ) {
		float chance = currentChance;
		// 1. Field hooks adjusting drop rates
		for(FieldHook listener : GameHooks.snapshot(Dungeon.hero).fieldHooks){
			chance = listener.modifyGrassLootChance(trampler, type, chance);
		}
		// 2. Hard floor/cap 0-1
		return Math.max(0f, Math.min(1f, chance));
	}

	/**
	 * Returns true if an enemy beam should stop at {@code cell}.
	 * Only dispatches if the living hero is actually at {@code cell}.
	 */
	static boolean stopsEnemyBeamAt(int cell) {
		Hero hero = Dungeon.hero;
		// A dead hero, or one standing elsewhere, never stops a beam, so listeners only see the
		// cell the hero occupies.
		if(hero == null || hero.pos != cell || !hero.isAlive()){
			return false;
		}
		for (FieldHook listener : GameHooks.snapshot(hero).fieldHooks) {
			if (listener.stopsEnemyBeamAt(hero, cell)) {
				return true;
			}
		}
		return false;
	}


	static GameHooks.MoveOverride tryOverrideMobMove(Mob mob, int targetCell, boolean closer) {
		if (mob == null){
			return GameHooks.MoveOverride.PASS;
		}

//1. Check active Blobs in the level
		if(Dungeon.level != null && Dungeon.level.blobs != null){
// Copy values to avoid ConcurrentModificationException if blobs are added/removed
			for(Object o : Dungeon.level.blobs.values().toArray()){
				if(o instanceof FieldHook){
					GameHooks.MoveOverride res = ((FieldHook)o).onOverrideMobMove(mob, targetCell, closer);
					if(res != GameHooks.MoveOverride.PASS){
						return res;
					}
				}
			}
		}

// 2. Check Buffs on the mob itself
		for(Buff b : mob.buffs()){
			if(b instanceof FieldHook){
				GameHooks.MoveOverride res = ((FieldHook)b).onOverrideMobMove(mob, targetCell, closer);
				if(res != GameHooks.MoveOverride.PASS){
					return res;
				}
			}
		}

		return GameHooks.MoveOverride.PASS;
	}

	/** Returns true if the hero can phase through {@code cell}. */
	static boolean canHeroPhaseThrough(Hero hero, int cell) {
		if(hero == null) return false;
		for (FieldHook listener : GameHooks.snapshot(hero).fieldHooks) {
			if (listener.canHeroPhaseThroughCell(hero, cell)) return true;
		}
		return false;
	}

	/** Returns the (possibly modified) delay for a phase step onto the given cell. */
	static float onHeroPhaseStep(Hero hero, int cell, float defaultDelay) {
		// A zero or negative delay is returned unchanged, and no listener is called.
		if(hero == null || defaultDelay <= 0) return defaultDelay;
		float res = defaultDelay;
		for (FieldHook listener : GameHooks.snapshot(hero).fieldHooks) {
			res = listener.onHeroPhaseStepCell(hero, cell, res);
		}
		return res;
	}

	/** Notifies field hooks that a character was displaced. */
	static void onDisplacementInField(Char ch, Object cause) {
		// Any character may be displaced, but only the hero's field hooks are told, and only while
		// a hero exists.
		if (ch == null || Dungeon.hero == null) return;
		for (FieldHook listener : GameHooks.snapshot(Dungeon.hero).fieldHooks) {
			listener.onDisplacementInField(ch, cause);
		}
	}
}
