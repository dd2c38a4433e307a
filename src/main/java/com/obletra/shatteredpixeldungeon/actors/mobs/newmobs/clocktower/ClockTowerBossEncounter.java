/*
 * Runs a two-spirit boss fight on a fixed 23 by 34 cell grid. It tracks the fight phase and queues
 * telegraphed hazards as lists of cells, then counts them down and resolves them into hero damage,
 * cell residue (wet ink, drift paper, temporary origami walls) and visual and sound cues. Each
 * spirit's turn goes through performTwinTurn, which starts combat lazily, repositions the spirit
 * and queues at most one move. EncounterTicker calls tickRound once per tick to age hazards and
 * residue, and to run the pulley side swap once a pendulum-zero combo has finished. Damage to the
 * ascendant spirit and its strong moves add pendulum beats; the sixth beat enters PENDULUM_ZERO,
 * and when one twin dies the survivor switches to a phase-2 state. The hazard list is shared under
 * hazardLock, and all fight state, hazards included, round-trips through Bundle.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ClockTowerTwinSpiritSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Music;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ClockTowerBossEncounter implements Bundlable {

	public static final int MAP_W = 23;
	public static final int MAP_H = 34;
	/**
	 * Equals MAP_W * MAP_H (23 * 34 = 782). Every per-cell array below has this length, and a cell
	 * index is always x + y * MAP_W, so x = cell % MAP_W and y = cell / MAP_W throughout the
	 * class.
	 */
	public static final int MAP_LEN = 782;

	/**
	 * Reaching this many beats ends an ascendant stretch through checkEnterPendulumZero. Beats
	 * come from damage to the ascendant spirit (one per DAMAGE_PER_BEAT), from each strong move
	 * and from a melee shield break (+2).
	 */
	public static final int PENDULUM_MAX_BEATS = 6;
	public static final int DAMAGE_PER_BEAT = 30;

	/**
	 * When both twins are alive and their HP differ by more than this, isOverloaded is true.
	 * Hazards then deal 1.15x damage, breather turns are skipped and the non-ascendant spirit
	 * queues support hazards. The pulley swap also hands the bridge to the higher-HP twin.
	 */
	public static final int OVERLOAD_HP_DELTA = 77;
	public static final int ORIGAMI_SHIELD_MAX_HP = 36;

	/**
	 * INACTIVE holds before combat and after both twins die. PAPER_ASCENDANT and INK_ASCENDANT
	 * alternate with PENDULUM_ZERO between them. The two P2 states hold once only one twin
	 * survives; isChainBroken reports exactly these two.
	 */
	public enum Phase {
		INACTIVE,
		PAPER_ASCENDANT,
		INK_ASCENDANT,
		PENDULUM_ZERO,
		P2_PAPER_INKED,
		P2_PEN_TORN
	}

	/**
	 * Selects the branch in resolveHazard. Several kinds queue a follow-up when they resolve:
	 * PAPER_TIDE queues BOOK_CLAP, both crescents queue PEN_BACKFLICK, SPLIT_NIB_RAILS queues
	 * SLIT_PLUNGE, MANUSCRIPT_ODD queues MANUSCRIPT_EVEN and MERIDIAN_BEAT1 queues MERIDIAN_BEAT2.
	 */
	public enum HazardKind {
		PAPER_TIDE,
		BOOK_CLAP,
		BINDING_FOLD,
		PAPER_GUST,
		PAPER_SCATTER,
		PEN_LINE,
		PEN_CRESCENT,
		PEN_BACKFLICK,
		SPLIT_NIB_RAILS,
		SLIT_PLUNGE,
		NIB_PIN_DROP,
		INK_PAPER_CROSS,
		SKY_NIB_LOCK,
		MANUSCRIPT_ODD,
		MANUSCRIPT_EVEN,
		CHAIN_BREAKER,
		MERIDIAN_BEAT1,
		MERIDIAN_BEAT2,
		P2_INKED_TIDE,
		P2_TORN_CRESCENT
	}

	/**
	 * Passed with two ints and a float to the level director's pushCombatBurst. The meaning of the
	 * two ints depends on the type: a cell, a row, packed line endpoints or a packed row range.
	 */
	public enum VfxType {
		PAGE_TIDE,
		INKED_PAGE_TIDE,
		BOOK_CLAP,
		BINDING_BLADES,
		ORIGAMI_SHATTER,
		PEN_LINE_SLASH,
		GRAND_CRESCENT,
		TORN_PAGE_CRESCENT,
		SPLIT_NIB_RAILS,
		SLIT_PLUNGE,
		SKY_NIB_PLUNGE,
		INK_PAPER_CROSS,
		MANUSCRIPT_SHRED_ODD,
		MANUSCRIPT_SHRED_EVEN,
		CHAIN_WHIP_ROW,
		MERIDIAN_SWEEP_1,
		MERIDIAN_SWEEP_2,
		PULLEY_SWAP,
		CHAIN_SNAP_P2_PAPER,
		CHAIN_SNAP_P2_PEN
	}

	/**
	 * Not saved. After a restore it is filled in by attachLevel, or lazily by getLevel from
	 * Dungeon.level.
	 */
	private transient ClockTowerBossLevel level;

	private Phase phase = Phase.INACTIVE;
	/**
	 * The side that takes the bridge when PENDULUM_ZERO ends. checkEnterPendulumZero and the swap
	 * always set it to the side opposite the one that just ascended.
	 */
	private Phase nextAscendantAfterZero = Phase.INK_ASCENDANT;

	private int pendulumBeats = 0;
	/**
	 * Damage to the ascendant spirit that has not yet made a full beat. It carries over between
	 * hits, so two hits of 20 give one beat and leave 10.
	 */
	private int strongSideDamageAcc = 0;

	/**
	 * Round-robin counters: modulo 3 (or 2 in phase 2) they pick the next move or combo. Only
	 * cadenceCounter is reset on phase changes; an odd value marks a breather turn.
	 */
	private int paperMoveIndex = 0;
	private int penMoveIndex = 0;
	private int comboIndex = 0;
	private int cadenceCounter = 0;

	/**
	 * Set once the current PENDULUM_ZERO has queued its combo, so the second spirit's turn does
	 * not queue another. tickRound waits for this flag and for every combo hazard to clear before
	 * it swaps sides.
	 */
	private boolean zeroComboQueued = false;

	/**
	 * A damage pool that protects the paper spirit while origamiShieldTurns > 0. tickRound counts
	 * the turns down, and the HP is zeroed when they run out.
	 */
	private int origamiShieldHP = 0;
	private int origamiShieldTurns = 0;

	/**
	 * Rounds left in the manuscript combo. The two cut flags record which half resolved while the
	 * timer was still running, and both are cleared when it reaches zero.
	 */
	private int manuscriptTurns = 0;
	private boolean manuscriptOddCut = false;
	private boolean manuscriptEvenCut = false;

	/**
	 * Cell where the last slain twin stood; onTwinSlain uses it as the start point of the
	 * chain-snap effect. The default has the same value as CENTER_POS.
	 */
	private int fallenTwinCell = 379;

	/**
	 * Per-cell timers, decremented once per tickRound. Wet ink feeds InkMarkBuff stacks when
	 * stepped on and is absorbed by paper hazards for extra damage. Drift paper slides the hero by
	 * driftPaperDir. An origami wall blocks while its turns are positive, and a soaked wall stops
	 * decaying. These arrays are final and restore copies into them in place.
	 */
	public final int[] wetInkTurns = new int[MAP_LEN];
	public final int[] driftPaperTurns = new int[MAP_LEN];
	public final int[] driftPaperDir = new int[MAP_LEN];
	public final int[] origamiWallTurns = new int[MAP_LEN];
	public final boolean[] origamiInkSoaked = new boolean[MAP_LEN];

	/**
	 * Pending telegraphs. Every mutation and scan inside the class takes hazardLock; getHazards
	 * returns this live list without the lock, while copyHazardsSnapshot returns a copy.
	 */
	private final ArrayList<TelegraphHazard> hazards = new ArrayList<>();

	public void attachLevel(ClockTowerBossLevel level) {
		this.level = level;
	}

	/**
	 * Falls back to Dungeon.level when no level is attached and caches it. It returns null when
	 * the current level is of another type, and nearly every method treats that null as "do
	 * nothing".
	 */
	public ClockTowerBossLevel getLevel() {
		if (level == null && Dungeon.level instanceof ClockTowerBossLevel) {
			level = (ClockTowerBossLevel) Dungeon.level;
		}
		return level;
	}

	public Phase getPhase() {
		return phase;
	}

	public int getPendulumBeats() {
		return pendulumBeats;
	}

	public int getOrigamiShieldHP() {
		return origamiShieldHP;
	}

	public int getOrigamiShieldTurns() {
		return origamiShieldTurns;
	}

	public int getManuscriptTurns() {
		return manuscriptTurns;
	}

	public boolean isManuscriptOddCut() {
		return manuscriptOddCut;
	}

	public boolean isManuscriptEvenCut() {
		return manuscriptEvenCut;
	}

	public int getFallenTwinCell() {
		return fallenTwinCell;
	}

	public ArrayList<TelegraphHazard> getHazards() {
		return hazards;
	}

	private final Object hazardLock = new Object();
	
	/**
	 * The copy is taken under the lock, so a caller can iterate over it while tickRound and the
	 * queue methods keep changing the real list.
	 */
	public ArrayList<TelegraphHazard> copyHazardsSnapshot() {
		synchronized (hazardLock) {
			return new ArrayList<>(hazards);
		}
	}

	public void clearHazards() {
		synchronized (hazardLock) {
			hazards.clear();
		}
		markVisualsDirty();
	}

	public boolean isChainBroken() {
		return phase == Phase.P2_PAPER_INKED || phase == Phase.P2_PEN_TORN;
	}

	/**
	 * False whenever either twin is missing or dead. Example: paper at 200 HP and pen at 120
	 * differ by 80, which exceeds 77, so the result is true.
	 */
	public boolean isOverloaded() {
		DraftPaperSpirit paper = findPaper();
		PenNibSpirit pen     = findPen();
		if (paper == null || !paper.isAlive() || pen == null || !pen.isAlive()) {
			return false;
		}
		return Math.abs(paper.HP - pen.HP) > OVERLOAD_HP_DELTA;
	}

	/**
	 * Paper counts as ascendant in PAPER_ASCENDANT and P2_PAPER_INKED, the pen in INK_ASCENDANT
	 * and P2_PEN_TORN. In PENDULUM_ZERO and INACTIVE neither twin is ascendant.
	 */
	public boolean isAscendant(ClockTowerTwinBoss boss) {
		if (boss == null) return false;
		if (boss instanceof DraftPaperSpirit) {
			return phase == Phase.PAPER_ASCENDANT || phase == Phase.P2_PAPER_INKED;
		}
		if (boss instanceof PenNibSpirit) {
			return phase == Phase.INK_ASCENDANT || phase == Phase.P2_PEN_TORN;
		}
		return false;
	}

	public Actor createTicker() {
		EncounterTicker ticker = new EncounterTicker();
		ticker.attach(this);
		return ticker;
	}


	/**
	 * Acts only once the entrance stage reaches 2 and the phase is still INACTIVE. It waits while
	 * either twin is under cinematic control. If exactly one twin is alive it goes straight to
	 * that twin's phase-2 state; otherwise paper opens ascendant, and the pen is sent to the east
	 * airspace.
	 */
	public void ensureCombatStarted() {
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null || lvl.getEntranceStage() < 2) {
			return;
		}
		if (phase != Phase.INACTIVE) return;
		DraftPaperSpirit paper = findPaper();
		PenNibSpirit     pen   = findPen();
		if (paper == null && pen == null) return;
		if ((paper != null && paper.isCinematicControlled())
				|| (pen   != null && pen.isCinematicControlled())) {
			return;
		}

		if (paper != null && paper.isAlive() && (pen == null || !pen.isAlive())) {
			phase = Phase.P2_PAPER_INKED;
			pullSpiritToBridge(paper, true);
			return;
		}
		if (pen != null && pen.isAlive() && (paper == null || !paper.isAlive())) {
			phase = Phase.P2_PEN_TORN;
			pullSpiritToBridge(pen, false);
			return;
		}

		phase = Phase.PAPER_ASCENDANT;
		nextAscendantAfterZero = Phase.INK_ASCENDANT;
		pendulumBeats = 0;
		strongSideDamageAcc = 0;
		cadenceCounter = 0;

		if (paper != null && paper.isAlive()) pullSpiritToBridge(paper, true);
		if (pen   != null && pen.isAlive())   pullSpiritToChasm(pen, false);
	}

	/**
	 * Resets the pendulum and the zero-combo flag. The shield is kept only when forcing
	 * PAPER_ASCENDANT. Only the ascendant targets set nextAscendantAfterZero. PENDULUM_ZERO and
	 * INACTIVE move nobody.
	 */
	public void forcePhase(Phase targetPhase) {
		this.phase = targetPhase;
		this.pendulumBeats = 0;
		this.strongSideDamageAcc = 0;
		this.zeroComboQueued = false;
		if (targetPhase != Phase.PAPER_ASCENDANT) {
			this.origamiShieldHP = 0;
			this.origamiShieldTurns = 0;
		}
		DraftPaperSpirit paper = findPaper();
		PenNibSpirit pen = findPen();
		if (targetPhase == Phase.PAPER_ASCENDANT) {
			this.nextAscendantAfterZero = Phase.INK_ASCENDANT;
			if (paper != null && paper.isAlive()) pullSpiritToBridge(paper, true);
			if (pen != null && pen.isAlive())     pullSpiritToChasm(pen, false);
		} else if (targetPhase == Phase.INK_ASCENDANT) {
			this.nextAscendantAfterZero = Phase.PAPER_ASCENDANT;
			if (pen != null && pen.isAlive())     pullSpiritToBridge(pen, false);
			if (paper != null && paper.isAlive()) pullSpiritToChasm(paper, true);
		} else if (targetPhase == Phase.P2_PAPER_INKED) {
			if (paper != null && paper.isAlive()) pullSpiritToBridge(paper, true);
		} else if (targetPhase == Phase.P2_PEN_TORN) {
			if (pen != null && pen.isAlive()) pullSpiritToBridge(pen, false);
		}
	}


	/**
	 * Returns early if the spirit already stands on its own bridge half (west x <= 11, east x >=
	 * 11). Otherwise it scans rows 7 to 26 and columns 8 to 14, scoring |x - xPref| * 1.6 + |y -
	 * refY| * 1.2, where refY is the hero row clamped to 8 to 25. Example: west side with the hero
	 * on row 20 gives (9,20) score 0, (8,20) 1.6 and (9,21) 1.2. Because of the strict < the first
	 * tie found wins, which is the lower row, then the lower column.
	 */
	public void pullSpiritToBridge(ClockTowerTwinBoss spirit, boolean westSide) {
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null || spirit == null || !spirit.isAlive()) return;

		if (isOnWalkableBridge(spirit.pos)) {
			int curX = spirit.pos % MAP_W;
			if ((westSide && curX <= 11) || (!westSide && curX >= 11)) return;
		}

		// With no hero, row 16 is the reference. The clamp keeps the target inside the scanned
		// rows 7 to 26.
		int refY = Dungeon.hero != null
			? Dungeon.hero.pos / MAP_W : 16;
		refY = Math.max(8, Math.min(25, refY));

		int best = -1;
		float bestScore = Float.MAX_VALUE;
		for (int y = 7; y <= 26; y++) {
			for (int x = 8; x <= 14; x++) {
				int c = x + y * MAP_W;
				if (!isValidBossBridgeLanding(c, spirit)) continue;

				float xPref = westSide ? 9f : 13f;
				if (phase == Phase.P2_PAPER_INKED || phase == Phase.P2_PEN_TORN) {
					xPref = westSide ? 9.5f : 12.5f;
				}
				float score = Math.abs(x - xPref) * 1.6f + Math.abs(y - refY) * 1.2f;
				if (Dungeon.hero != null && c == Dungeon.hero.pos) continue;
				if (score < bestScore) {
					bestScore = score;
					best = c;
				}
			}
		}

		if (best != -1 && best != spirit.pos) {
			relocateSpirit(spirit, best);
		}
	}

	/**
	 * Does nothing while the spirit is anywhere in its own airspace. Otherwise it picks the free
	 * airspace cell that minimises |x - prefX| * 1.8 + |y - refY|, with prefX 6 for west and 16
	 * for east, in rows 7 to 26 and columns 2 to 20.
	 */
	public void pullSpiritToChasm(ClockTowerTwinBoss spirit, boolean westSide) {
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null || spirit == null || !spirit.isAlive()) return;

		if (westSide ? lvl.isLeftAirspace(spirit.pos) : lvl.isRightAirspace(spirit.pos)) {
			return;
		}

		int refY = Dungeon.hero != null
			? Dungeon.hero.pos / MAP_W : 16;
		refY = Math.max(8, Math.min(25, refY));

		int best = -1;
		float bestScore = Float.MAX_VALUE;
		int prefX = westSide ? 6 : 16;
		for (int y = 7; y <= 26; y++) {
			for (int x = 2; x < MAP_W - 2; x++) {
				int c = x + y * MAP_W;
				if ((westSide ? lvl.isLeftAirspace(c) : lvl.isRightAirspace(c))
					&& (Actor.findChar(c) == null || Actor.findChar(c) == spirit)) {
					float score = Math.abs(x - prefX) * 1.8f + Math.abs(y - refY);
					if (score < bestScore) {
						bestScore = score;
						best = c;
					}
				}
			}
		}
		if (best != -1 && best != spirit.pos) {
			relocateSpirit(spirit, best);
		}
	}

	/**
	 * Teleports by setting pos directly, with no pathing or timing. The sprite is animated only
	 * when a libGDX app is running, and the field of view is refreshed only when this encounter's
	 * level is the current one.
	 */
	private void relocateSpirit(ClockTowerTwinBoss spirit, int dst) {
		int oldPos = spirit.pos;
		spirit.pos = dst;
		if (spirit.sprite != null && Gdx.app != null) {
			spirit.sprite.move(oldPos, dst);
		}
		if (Dungeon.level == level && Dungeon.hero != null) {
			Dungeon.observe();
		}
	}


	/**
	 * With a twin missing or dead there is nothing to swap, so the survivor enters its phase-2
	 * state instead. Otherwise the pendulum state and cadence reset, the shield is dropped unless
	 * paper ascends, and both spirits are moved.
	 */
	private void executePulleySideSwap(Phase targetAscendant) {
		DraftPaperSpirit paper = findPaper();
		PenNibSpirit     pen   = findPen();
		if (paper == null || !paper.isAlive() || pen == null || !pen.isAlive()) {
			if (paper != null && paper.isAlive()) { phase = Phase.P2_PAPER_INKED; pullSpiritToBridge(paper, true); }
			else if (pen   != null && pen.isAlive())   { phase = Phase.P2_PEN_TORN;   pullSpiritToBridge(pen, false); }
			return;
		}

		// a large HP gap overrides the scheduled side
		int hpDelta = paper.HP - pen.HP;
		// Example: paper at 150 HP and pen at 60 give a delta of 90 > 77, so paper ascends even if
		// the pen was scheduled.
		if (hpDelta > OVERLOAD_HP_DELTA) targetAscendant = Phase.PAPER_ASCENDANT;
		else if (-hpDelta > OVERLOAD_HP_DELTA) targetAscendant = Phase.INK_ASCENDANT;

		phase = targetAscendant;
		nextAscendantAfterZero = (targetAscendant == Phase.PAPER_ASCENDANT)
			? Phase.INK_ASCENDANT : Phase.PAPER_ASCENDANT;
		pendulumBeats = 0;
		strongSideDamageAcc = 0;
		zeroComboQueued = false;
		cadenceCounter = 0;

		if (phase != Phase.PAPER_ASCENDANT) {
			origamiShieldHP = 0;
			origamiShieldTurns = 0;
		}

		if (phase == Phase.PAPER_ASCENDANT) {
			pullSpiritToBridge(paper, true);
			pullSpiritToChasm(pen, false);
			logBossEvent("pulley_paper_ascendant");
		} else {
			pullSpiritToBridge(pen, false);
			pullSpiritToChasm(paper, true);
			logBossEvent("pulley_ink_ascendant");
		}

		emitVfx(VfxType.PULLEY_SWAP, CENTER_POS, 0, 0f);
		String swapSfx = (phase == Phase.PAPER_ASCENDANT)
			? "fpd/mp3/boss/ct_pulley_chain_swap.mp3"
			: "fpd/mp3/boss/ct_pulley_chain_swap_2.mp3";
		playSoundJitter(swapSfx, 0.96f, 1.00f, 0.03f);
	}


	/**
	 * Returns the damage the twin should actually take. Shield handling applies first; then any
	 * damage that remains on the ascendant twin in the two normal phases turns into beats. P2
	 * phases never add beats here.
	 */
	public int modifyIncomingDamage(ClockTowerTwinBoss target, int dmg, Object src) {
		if (dmg <= 0 || target == null) return dmg;
		ClockTowerBossLevel lvl = getLevel();
		
		if (target instanceof DraftPaperSpirit && origamiShieldTurns > 0 && origamiShieldHP > 0) {
			boolean isMelee = false;
			// A hit counts as melee when the hero, or the hero's weapon, is the source, no thrown
			// weapon is set and the hero is adjacent. It also counts when any other Char source is
			// adjacent. Every other source object counts as ranged.
			if (lvl != null && Dungeon.hero != null && (src == Dungeon.hero || (Dungeon.hero.belongings != null && src == Dungeon.hero.belongings.weapon()))) {
				boolean missile = Dungeon.hero.belongings != null && Dungeon.hero.belongings.thrownWeapon != null;
				isMelee = !missile && lvl.adjacent(Dungeon.hero.pos, target.pos);
			} else if (src instanceof Char && lvl != null) {
				isMelee = lvl.adjacent(((Char) src).pos, target.pos);
			}
			if (!isMelee) {
				// Ranged: 30% passes through (at least 1) and the shield loses at least 4.
				// Example: a 20-damage hit passes 6 and the shield loses 14.
				int reduced = Math.max(1, Math.round(dmg * 0.30f));
				int absorbed = Math.max(4, dmg - reduced);
				origamiShieldHP -= absorbed;
				notifyShieldFlash();
				if (origamiShieldHP <= 0) shatterOrigamiShield(target.pos, false);
				else playSoundJitter("fpd/mp3/boss/ct_origami_deflect.mp3", 0.90f, 1.0f, 0.05f);
				dmg = reduced;
			} else {
				// Melee: full damage passes, but the shield loses at least 12 and otherwise 1.5x
				// the hit. Example: a 10-damage hit costs the shield 15. A melee break also adds
				// two beats.
				origamiShieldHP -= Math.max(12, Math.round(dmg * 1.5f));
				notifyShieldFlash();
				if (origamiShieldHP <= 0) shatterOrigamiShield(target.pos, true);
			}
		}

		if ((phase == Phase.PAPER_ASCENDANT && target instanceof DraftPaperSpirit)
			|| (phase == Phase.INK_ASCENDANT && target instanceof PenNibSpirit)) {
			strongSideDamageAcc += dmg;
			// Example: 5 carried plus 65 new makes 70, which gives two beats and leaves 10.
			while (strongSideDamageAcc >= DAMAGE_PER_BEAT) {
				strongSideDamageAcc -= DAMAGE_PER_BEAT;
				pendulumBeats++;
			}
			checkEnterPendulumZero();
		}

		return dmg;
	}

	/**
	 * Called from modifyIncomingDamage once the shield HP reaches 0. The +2 beats only apply to
	 * melee breaks during an ascendant phase, and they can push the fight straight into
	 * PENDULUM_ZERO.
	 */
	private void shatterOrigamiShield(int bossPos, boolean meleeBreak) {
		origamiShieldHP = 0;
		origamiShieldTurns = 0;
		emitVfx(VfxType.ORIGAMI_SHATTER, bossPos, bossPos, 1f);
		playVariantSound(Assets.Sounds.FPD_CT_INK_PAPER_CROSSES, SFX_SLOT_INK_CROSS, 0.96f, 1.08f, 0.04f);
		if (meleeBreak && (phase == Phase.PAPER_ASCENDANT || phase == Phase.INK_ASCENDANT)) {
			pendulumBeats += 2;
			logBossEvent("origami_shield_shattered");
			checkEnterPendulumZero();
		}
	}

	/**
	 * Called after every beat increment. It is a no-op outside the two ascendant phases, so beats
	 * added in zero or P2 phases never re-enter PENDULUM_ZERO. Beats are clamped to the maximum,
	 * for example 8 becomes 6.
	 */
	private void checkEnterPendulumZero() {
		if (phase != Phase.PAPER_ASCENDANT && phase != Phase.INK_ASCENDANT) return;
		if (pendulumBeats >= PENDULUM_MAX_BEATS) {
			nextAscendantAfterZero = (phase == Phase.PAPER_ASCENDANT)
				? Phase.INK_ASCENDANT : Phase.PAPER_ASCENDANT;
			phase = Phase.PENDULUM_ZERO;
			pendulumBeats = PENDULUM_MAX_BEATS;
			zeroComboQueued = false;
			playSoundJitter("fpd/mp3/boss/ct_pendulum_zero.mp3", 0.94f, 1.0f, 0.02f);
		}
	}


	/**
	 * The slain twin is excluded by identity, so the outcome does not depend on whether it is
	 * still listed or still reports alive. If both twins are gone, hazards and residue are wiped,
	 * level flags are re-synced and the phase returns to INACTIVE. Otherwise the survivor enters
	 * its P2 state and gets a fresh cadence, and the music changes on the render thread.
	 */
	public void onTwinSlain(ClockTowerTwinBoss slain) {
		if (slain == null) return;
		fallenTwinCell = slain.pos;
		origamiShieldHP = 0;
		origamiShieldTurns = 0;
		manuscriptTurns = 0;
		manuscriptOddCut = false;
		manuscriptEvenCut = false;

		DraftPaperSpirit paper = findPaper();
		PenNibSpirit     pen   = findPen();
		boolean paperAlive = (paper != null && paper != slain && paper.isAlive());
		boolean penAlive   = (pen   != null && pen   != slain && pen.isAlive());

			if (!paperAlive && !penAlive) {
				synchronized (hazardLock) {
					hazards.clear();
				}
				Arrays.fill(wetInkTurns, 0);
				Arrays.fill(driftPaperTurns, 0);
				Arrays.fill(origamiWallTurns, 0);
				Arrays.fill(origamiInkSoaked, false);
				if (getLevel() != null) getLevel().syncDynamicArenaFlags();
				phase = Phase.INACTIVE;
				playSound("fpd/mp3/boss/ct_boss_defeat.mp3", 1.0f, 1.0f);
			} else {
				if (paperAlive) {
					phase = Phase.P2_PAPER_INKED;
					cadenceCounter = 0;
					pullSpiritToBridge(paper, true);
					emitVfx(VfxType.CHAIN_SNAP_P2_PAPER, fallenTwinCell, paper.pos, 0f);
					logBossEvent("p2_paper_inked");
				} else {
					phase = Phase.P2_PEN_TORN;
					cadenceCounter = 0;
					pullSpiritToBridge(pen, false);
					emitVfx(VfxType.CHAIN_SNAP_P2_PEN, fallenTwinCell, pen.pos, 0f);
					logBossEvent("p2_pen_torn");
				}
				playSound("fpd/mp3/boss/ct_chain_snap_p2.mp3", 1.0f, 1.0f);
				shakeScreen(3.5f, 0.42f);

				if (Gdx.app != null) {
					Game.runOnRenderThread(() -> {
						Music.INSTANCE.fadeOut(0.5f, () ->
							Music.INSTANCE.play("music/clocktower_boss_finale.ogg", true)
						);
					});
				}
			}
	}


	/**
	 * Always spends one TICK and returns true, so the actor never stalls. A twin queues at most
	 * one new move per turn; the phase and side decide which move, or whether it only repositions.
	 */
	public boolean performTwinTurn(ClockTowerTwinBoss boss) {
		ensureCombatStarted();

		ClockTowerBossLevel lvl = getLevel();
		Hero hero = Dungeon.hero;
		if (lvl == null || hero == null || !hero.isAlive() || phase == Phase.INACTIVE) {
			boss.spend(Actor.TICK);
			return true;
		}

		if (boss.sprite != null) boss.sprite.turnTo(boss.pos, hero.pos);

		// Both twins reposition in PENDULUM_ZERO. Whichever acts first with no combo pending
		// queues the combo; the flag keeps the other from queuing a second one.
		if (phase == Phase.PENDULUM_ZERO) {
			maintainPhasePosition(boss);
			if (!zeroComboQueued && !hasMajorComboHazardPending()) {
				queueNextZeroCombo(hero);
				zeroComboQueued = true;
				playAttackAnim(boss, hero.pos);
			}
			boss.spend(Actor.TICK);
			return true;
		}

		boolean ascendant = isAscendant(boss);
		if (ascendant) {
			maintainPhasePosition(boss);
			// The ascendant twin waits while one of its own main hazards is still pending, so its
			// moves never stack.
			boolean hasMainHazard = hasPrimaryHazardFor(boss instanceof DraftPaperSpirit);
			if (!hasMainHazard) {
				boolean overloaded = isOverloaded();
				// every other turn a light attack, except when overloaded or in phase 2
				boolean useBreather = !overloaded
					&& phase != Phase.P2_PAPER_INKED
					&& phase != Phase.P2_PEN_TORN
					&& (cadenceCounter % 2 == 1);
				// After a swap the counter starts at 0, so turns go strong, breather, strong, and
				// so on (the odd counts are breathers).
				cadenceCounter++;
				if (useBreather) {
					if (boss instanceof DraftPaperSpirit) {
						queueSinglePageCut(hero, false);
					} else {
						queueNibPinDrop(hero);
					}
				} else if (phase == Phase.P2_PAPER_INKED) {
					executeP2PaperMove(hero);
				} else if (phase == Phase.P2_PEN_TORN) {
					executeP2PenMove(hero);
				} else if (boss instanceof DraftPaperSpirit) {
					executePaperStrongMove(hero);
					// Strong moves add a beat by themselves, so the pendulum fills even if the
					// hero deals no damage.
					pendulumBeats++;
					checkEnterPendulumZero();
				} else {
					executePenStrongMove(hero);
					pendulumBeats++;
					checkEnterPendulumZero();
				}
				playAttackAnim(boss, hero.pos);
			}
			boss.spend(Actor.TICK);
			return true;
		}

		// The non-ascendant twin only attacks while the fight is overloaded, and only when no weak
		// support hazard is pending.
		maintainPhasePosition(boss);
		boolean overloaded = isOverloaded();
		if (overloaded && !hasWeakSupportHazard()) {
			if (boss instanceof DraftPaperSpirit) {
				queueWeakPaperScatter(hero);
			} else {
				queueWeakPenEscapeBlock(hero, hero.pos);
			}
			playAttackAnim(boss, hero.pos);
		}
		boss.spend(Actor.TICK);
		return true;
	}

	/**
	 * The ascendant twin returns to the bridge if it is off it, and otherwise steps toward the
	 * hero when more than 3 cells away. The other twin returns to its airspace, then drifts toward
	 * column 6 or 16 on the hero row clamped to 8 to 25, stepping only when at least 2 cells off.
	 */
	private void maintainPhasePosition(ClockTowerTwinBoss boss) {
		ClockTowerBossLevel lvl = getLevel();
		Hero hero = Dungeon.hero;
		if (lvl == null || hero == null) return;

		boolean isPaper = boss instanceof DraftPaperSpirit;
		if (isAscendant(boss)) {
			if (!isOnWalkableBridge(boss.pos)) {
				pullSpiritToBridge(boss, isPaper);
			} else {
				int dist = lvl.distance(boss.pos, hero.pos);
				if (dist > 3) stepBossOnBridgeToward(boss, hero.pos, isPaper);
			}
		} else {
			boolean inOwnAir = isPaper ? lvl.isLeftAirspace(boss.pos) : lvl.isRightAirspace(boss.pos);
			if (!inOwnAir) {
				pullSpiritToChasm(boss, isPaper);
			} else {
				int targetY = Math.max(8, Math.min(25, hero.pos / MAP_W));
				int desired = (isPaper ? 6 : 16) + targetY * MAP_W;
				if (lvl.distance(boss.pos, desired) >= 2) {
					stepBossInAirspaceToward(boss, desired, isPaper);
				}
			}
		}
	}

	/**
	 * Greedy single step among the 8 neighbours. A neighbour counts only if its distance plus a
	 * side penalty beats the current distance by more than 0.05. The penalty is 0.35 per column
	 * past 11 into the other half; for west, x = 13 adds 0.7. If no neighbour improves, the twin
	 * stays put.
	 */
	private void stepBossOnBridgeToward(ClockTowerTwinBoss boss, int targetCell, boolean preferWest) {
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null) return;
		int best = -1;
		float bestScore = lvl.trueDistance(boss.pos, targetCell);
		for (int ofs : PathFinder.NEIGHBOURS8) {
			int c = boss.pos + ofs;
			if (!isValidBossBridgeLanding(c, boss)) continue;
			if (Dungeon.hero != null && c == Dungeon.hero.pos) continue;
			int cx = c % MAP_W;
			float sideBias = preferWest ? Math.max(0, cx - 11) * 0.35f : Math.max(0, 11 - cx) * 0.35f;
			float score = lvl.trueDistance(c, targetCell) + sideBias;
			if (score + 0.05f < bestScore) {
				bestScore = score;
				best = c;
			}
		}
		if (best != -1) relocateSpirit(boss, best);
	}

	/**
	 * Same greedy step, limited to the twin's own airspace. Any occupant blocks a cell, including
	 * the twin itself (which cannot be its own neighbour anyway).
	 */
	private void stepBossInAirspaceToward(ClockTowerTwinBoss boss, int desiredCell, boolean westAir) {
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null) return;
		int best = -1;
		float bestScore = lvl.trueDistance(boss.pos, desiredCell);
		for (int ofs : PathFinder.NEIGHBOURS8) {
			int c = boss.pos + ofs;
			if ((westAir ? !lvl.isLeftAirspace(c) : !lvl.isRightAirspace(c))) continue;
			if (Actor.findChar(c) != null) continue;
			float score = lvl.trueDistance(c, desiredCell);
			if (score + 0.05f < bestScore) {
				bestScore = score;
				best = c;
			}
		}
		if (best != -1) relocateSpirit(boss, best);
	}


	/**
	 * The steps run in order: pending hazards tick down and resolve, cell timers age, the shield
	 * and manuscript timers age, then the swap check runs. Nothing happens before entrance stage 2
	 * or while combat has not started.
	 */
	public void tickRound() {
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null) return;
		if (lvl.getEntranceStage() < 2) return;
		ensureCombatStarted();
		if (phase == Phase.INACTIVE) return;

		ArrayList<TelegraphHazard> toResolve = new ArrayList<>();
		synchronized (hazardLock) {
			for (int i = 0; i < hazards.size(); i++) {
				TelegraphHazard h = hazards.get(i);
				// skipNextTick lets a hazard skip one round without counting down. It is set when
				// the hazard was queued mid-round, as the sky nib lock is from a hero step.
				if (h.skipNextTick) { h.skipNextTick = false; continue; }
				h.turnsRemaining--;
				if (h.turnsRemaining <= 0) toResolve.add(h);
			}
			// Due hazards are removed under the lock but resolved outside the loop. Follow-ups
			// queued during resolution therefore never alter the list being scanned, and they
			// first count down on the next round.
			hazards.removeAll(toResolve);
		}
		for (TelegraphHazard h : toResolve) resolveHazard(h);

		boolean wallChanged = false;
		for (int c = 0; c < MAP_LEN; c++) {
			if (wetInkTurns[c] > 0) wetInkTurns[c]--;
			if (driftPaperTurns[c] > 0) {
				driftPaperTurns[c]--;
				if (driftPaperTurns[c] == 0) driftPaperDir[c] = 0;
			}
			// ink-soaked walls do not decay on their own
			if (origamiWallTurns[c] > 0 && !origamiInkSoaked[c]) {
				origamiWallTurns[c]--;
				if (origamiWallTurns[c] == 0) wallChanged = true;
			}
		}

		if (origamiShieldTurns > 0) {
			origamiShieldTurns--;
			if (origamiShieldTurns <= 0) origamiShieldHP = 0;
		}

		if (manuscriptTurns > 0) {
			manuscriptTurns--;
			if (manuscriptTurns <= 0) {
				manuscriptOddCut = false;
				manuscriptEvenCut = false;
			}
		}

		// The level's terrain flags are re-synced only when some wall expired this round. Walls
		// that are placed or removed elsewhere sync on their own.
		if (wallChanged) lvl.syncDynamicArenaFlags();

		// The combo's follow-ups count as major hazards too, so the swap waits until the whole
		// chain has resolved. For C1 that means the odd cut (2 rounds), then the even cut (1 more
		// round).
		if (phase == Phase.PENDULUM_ZERO && zeroComboQueued) {
			if (!hasMajorComboHazardPending()) {
				executePulleySideSwap(nextAscendantAfterZero);
			}
		}

		markVisualsDirty();
	}


	/**
	 * Queues a named move directly. It leaves move indexes, cadence and beats unchanged; unknown
	 * codes are ignored.
	 */
	public void triggerMoveForShowcase(String code, Hero hero) {
		if (hero == null) hero = Dungeon.hero;
		if (hero == null) return;
		switch (code) {
			case "L1":  queueMoveL1PageTide(hero, false);       break;
			case "L2":  queueMoveL2BindingFold(hero, false);    break;
			case "L3":  queueMoveL3OrigamiBarrier(hero);        break;
			case "R1":  queueMoveR1ThreeStrokes(hero);          break;
			case "R2":  queueMoveR2GrandCrescent(hero, false);  break;
			case "R3":  queueMoveR3SplitNib(hero);              break;
			case "C1":  queueComboC1Manuscript(hero);           break;
			case "C2":  queueComboC2ChainBreaker(hero);         break;
			case "C3":  queueComboC3MeridianSweep(hero);        break;
			case "P2A": queueMoveL1PageTide(hero, true);        break;
			case "P2B": queueMoveR2GrandCrescent(hero, true);   break;
			default: break;
		}
	}


	/**
	 * Rotates through page tide, binding fold and origami barrier. The index is shared with
	 * executeP2PaperMove, so the rotation continues across phases.
	 */
	private void executePaperStrongMove(Hero hero) {
		int idx = paperMoveIndex % 3;
		paperMoveIndex++;
		switch (idx) {
			case 0: queueMoveL1PageTide(hero, false);       break;
			case 1: queueMoveL2BindingFold(hero, false);    break;
			case 2: default: queueMoveL3OrigamiBarrier(hero); break;
		}
	}

	private void executePenStrongMove(Hero hero) {
		int idx = penMoveIndex % 3;
		penMoveIndex++;
		switch (idx) {
			case 0: queueMoveR1ThreeStrokes(hero);          break;
			case 1: queueMoveR2GrandCrescent(hero, false);  break;
			case 2: default: queueMoveR3SplitNib(hero);       break;
		}
	}

	/**
	 * Alternates between a wall plus an inked tide, and a fold that auto-soaks its first wall. The
	 * wall goes one column toward the centre and one row above the hero, clamped. Example: hero at
	 * (10,15) gives a wall at (11,14).
	 */
	private void executeP2PaperMove(Hero hero) {
		int idx = paperMoveIndex % 2;
		paperMoveIndex++;
		if (idx == 0) {
			int wx = clampInt((hero.pos % MAP_W) + ((hero.pos % MAP_W) <= 11 ? 1 : -1), 9, 13);
			int wy = clampInt((hero.pos / MAP_W) - 1, 8, 25);
			placeOrigamiWall(wx + wy * MAP_W, 3);
			queueMoveL1PageTide(hero, true);
		} else {
			queueMoveL2BindingFold(hero, true);
		}
	}

	private void executeP2PenMove(Hero hero) {
		int idx = penMoveIndex % 2;
		penMoveIndex++;
		if (idx == 0) {
			queueMoveR2GrandCrescent(hero, true);
		} else {
			queueMoveR3SplitNib(hero);
		}
	}

	/**
	 * Rotates C1 manuscript, C2 chain breaker, C3 meridian sweep, one per PENDULUM_ZERO.
	 */
	private void queueNextZeroCombo(Hero hero) {
		int idx = comboIndex % 3;
		comboIndex++;
		switch (idx) {
			case 0: queueComboC1Manuscript(hero);  break;
			case 1: queueComboC2ChainBreaker(hero); break;
			case 2: default: queueComboC3MeridianSweep(hero); break;
		}
	}


	private static final int CENTER_POS  = 379;

	/**
	 * End columns for full-width strokes: 8 to 14 on rows 13 to 19, and 9 to 13 elsewhere.
	 */
	private static int bridgeLeftCol(int row) { return row >= 13 && row <= 19 ? 8 : 9; }
	private static int bridgeRightCol(int row) { return row >= 13 && row <= 19 ? 14 : 13; }


	/**
	 * Covers the valid cells of the hero row plus and minus one, except two pockets. The pockets
	 * are stored in paramA and paramB, and the BOOK_CLAP follow-up strikes exactly those pockets.
	 * Example: hero at (10,15) gives pocket A at (10,15); altY is 14 and altX is min(13, 14) = 13,
	 * so pocket B is (13,14).
	 */
	public void queueMoveL1PageTide(Hero hero, boolean inkedP2) {
		int hy  = clampInt(hero.pos / MAP_W, 8, 25);
		int hx  = clampInt(hero.pos % MAP_W, 9, 13);
		int pocketA = hx + hy * MAP_W;
		if (!isValidHazardBridgeCell(pocketA)) pocketA = 11 + hy * MAP_W;
		int altY = (hy > 8) ? hy - 1 : hy + 1;
		int altX = (hx <= 10) ? Math.min(13, hx + 4) : (hx == 11 ? bridgeLeftCol(altY) : Math.max(9, hx - 4));
		int pocketB = altX + altY * MAP_W;
		if (!isValidHazardBridgeCell(pocketB) || pocketB == pocketA) {
			pocketB = (hx <= 11 ? 13 : 9) + altY * MAP_W;
		}

		ArrayList<Integer> cells = new ArrayList<>();
		for (int y = hy - 1; y <= hy + 1; y++) {
			for (int x = 8; x <= 14; x++) {
				int c = x + y * MAP_W;
				if (c == pocketA || c == pocketB) continue;
				if (isValidHazardBridgeCell(c)) cells.add(c);
			}
		}

		TelegraphHazard h = new TelegraphHazard(
			inkedP2 ? HazardKind.P2_INKED_TIDE : HazardKind.PAPER_TIDE,
			2,
			inkedP2 ? 24 : 20,
			inkedP2 ? 31 : 26,
			cells);
		h.paramA = pocketA;
		h.paramB = pocketB;
		h.flowDx = 1;
		h.flowDy = 0;
		addHazardSafe(hero.pos, h);
	}

	/**
	 * Vertical strips, 7 rows tall, centred on the hero row clamped to 9 to 24. An odd clamped
	 * column strikes columns 9, 11 and 13; an even one strikes 8, 10, 12 and 14. Either way the
	 * hero's own clamped column is struck, and the columns between the strips stay clear.
	 */
	public void queueMoveL2BindingFold(Hero hero, boolean autoInkSoak) {
		int hx = clampInt(hero.pos % MAP_W, 9, 13);
		int hy = clampInt(hero.pos / MAP_W, 9, 24);
		int[] cols = (hx % 2 == 1) ? new int[]{9, 11, 13} : new int[]{8, 10, 12, 14};

		ArrayList<Integer> cells = new ArrayList<>();
		for (int col : cols) {
			for (int y = hy - 3; y <= hy + 3; y++) {
				int c = col + y * MAP_W;
				if (isValidHazardBridgeCell(c)) cells.add(c);
			}
		}
		TelegraphHazard h = new TelegraphHazard(HazardKind.BINDING_FOLD, 2, 20, 26, cells);
		h.paramA = hy;
		h.paramB = autoInkSoak ? 1 : 0;
		h.flowDx = 0; h.flowDy = 1;
		addHazardSafe(hero.pos, h);
	}

	/**
	 * Raises a 36 HP shield for 3 rounds. If paper is alive, the valid neighbour cells west of it
	 * get a one-turn PAPER_GUST, and on resolution it pushes a struck hero one cell east.
	 */
	public void queueMoveL3OrigamiBarrier(Hero hero) {
		DraftPaperSpirit paper = findPaper();
		origamiShieldHP = ORIGAMI_SHIELD_MAX_HP;
		origamiShieldTurns = 3;
		playSoundJitter("fpd/mp3/boss/ct_origami_rise.mp3", 0.92f, 1.0f, 0.04f);

		if (paper != null && paper.isAlive()) {
			ArrayList<Integer> gust = new ArrayList<>();
			for (int ofs : PathFinder.NEIGHBOURS8) {
				int c = paper.pos + ofs;
				if (c % MAP_W < paper.pos % MAP_W && isValidHazardBridgeCell(c)) {
					gust.add(c);
				}
			}
			if (!gust.isEmpty()) {
				TelegraphHazard h = new TelegraphHazard(HazardKind.PAPER_GUST, 1, 16, 22, gust);
				h.flowDx = 1;
				addHazardSafe(hero.pos, h);
			}
		}
		markVisualsDirty();
	}

	/**
	 * Three pen strokes resolving after 1, 2 and 3 rounds: a diagonal through the hero row, the
	 * opposite diagonal one row higher, and a horizontal line one row below. If paper is alive, a
	 * two-cell scatter lands on the bridge half opposite the hero.
	 */
	public void queueMoveR1ThreeStrokes(Hero hero) {
		int hx = clampInt(hero.pos % MAP_W, 9, 13);
		int hy = clampInt(hero.pos / MAP_W, 8, 25);
		int y1a = hy - 1, y1b = hy + 1;
		addPenStrokeHazard(hero.pos, 1, bridgeRightCol(y1a), y1a, bridgeLeftCol(y1b), y1b, 18, 24, 1.0f);
		int y2 = Math.max(7, hy - 1);
		int y2a = y2 + 1, y2b = Math.max(7, y2 - 1);
		addPenStrokeHazard(hero.pos, 2, bridgeRightCol(y2a), y2a, bridgeLeftCol(y2b), y2b, 18, 24, -1.0f);
		int y3 = Math.min(26, hy + 1);
		addPenStrokeHazard(hero.pos, 3, bridgeRightCol(y3), y3, bridgeLeftCol(y3), y3, 19, 25, 0.55f);

		if (findPaper() != null && findPaper().isAlive()) {
			ArrayList<Integer> scatter = new ArrayList<>();
			int sx = (hx >= 11) ? 9 : 12;
			int c1 = sx + hy * MAP_W;
			int c2 = sx + 1 + Math.max(7, hy - 2) * MAP_W;
			if (isValidHazardBridgeCell(c1)) scatter.add(c1);
			if (isValidHazardBridgeCell(c2)) scatter.add(c2);
			if (!scatter.isEmpty()) {
				TelegraphHazard hs = new TelegraphHazard(HazardKind.PAPER_SCATTER, 2, 15, 20, scatter);
				addHazardSafe(hero.pos, hs);
			}
		}
	}

	/**
	 * An arc over rows cy - 2 to cy + 2 and columns 10 to 14, narrowed to 11 to 14 on the outer
	 * rows. cy is the pen's row (the hero's if there is no pen), clamped to 8 to 25. Outside phase
	 * 2 with paper alive, a wall also rises at column 9, two rows below the hero.
	 */
	public void queueMoveR2GrandCrescent(Hero hero, boolean tornPageP2) {
		PenNibSpirit pen = findPen();
		int cy = (pen != null) ? pen.pos / MAP_W : hero.pos / MAP_W;
		cy = clampInt(cy, 8, 25);
		if (!tornPageP2 && findPaper() != null && findPaper().isAlive()) {
			int wallY = clampInt(hero.pos / MAP_W + 2, 8, 25);
			int wallCell = 9 + wallY * MAP_W;
			if (wallCell != hero.pos) placeOrigamiWall(wallCell, 3);
		}
		ArrayList<Integer> arcCells = new ArrayList<>();
		for (int y = cy - 2; y <= cy + 2; y++) {
			int minX = (Math.abs(y - cy) == 2) ? 11 : 10;
			for (int x = minX; x <= 14; x++) {
				int c = x + y * MAP_W;
				if (isValidHazardBridgeCell(c)) arcCells.add(c);
			}
		}
		TelegraphHazard h = new TelegraphHazard(
			tornPageP2 ? HazardKind.P2_TORN_CRESCENT : HazardKind.PEN_CRESCENT,
			2, 24, 30, arcCells);
		h.paramA = cy;
		addHazardSafe(hero.pos, h);
	}

	/**
	 * The pen moves to the top of the hero's column range if it can land there. Rails strike the
	 * columns beside the hero, and the SLIT_PLUNGE follow-up then strikes the hero's column
	 * itself.
	 */
	public void queueMoveR3SplitNib(Hero hero) {
		int x0 = clampInt(hero.pos % MAP_W, 9, 13);
		int hy = clampInt(hero.pos / MAP_W, 9, 25);
		int yStart = Math.max(7, hy - 3);
		int yEnd   = Math.min(26, hy + 2);

		PenNibSpirit pen = findPen();
		if (pen != null && pen.isAlive()) {
			int perch = x0 + yStart * MAP_W;
			if (isValidBossBridgeLanding(perch, pen) && perch != hero.pos) {
				relocateSpirit(pen, perch);
			}
		}

		ArrayList<Integer> twinRails = new ArrayList<>();
		for (int y = yStart; y <= yEnd; y++) {
			for (int railX : new int[]{x0 - 1, x0 + 1}) {
				int c = railX + y * MAP_W;
				if (isValidHazardBridgeCell(c)) twinRails.add(c);
			}
		}
		TelegraphHazard h = new TelegraphHazard(HazardKind.SPLIT_NIB_RAILS, 2, 22, 28, twinRails);
		h.paramA = x0;
		// row range packed as (start << 8) | end
		h.paramB = (yStart << 8) | (yEnd & 0xFF);
		addHazardSafe(hero.pos, h);
	}

	/**
	 * Cuts the odd rows 13 to 19 first. On resolution, MANUSCRIPT_ODD queues the even rows 14 to
	 * 18. A hero outside the band gets an extra horizontal stroke on their own row, so the combo
	 * always threatens them.
	 */
	public void queueComboC1Manuscript(Hero hero) {
		manuscriptTurns = 4;
		manuscriptOddCut = false;
		manuscriptEvenCut = false;

		int minY = 13;
		int maxY = 19;
		ArrayList<Integer> oddCells = new ArrayList<>();
		for (int y = minY; y <= maxY; y++) {
			if ((y & 1) == 1) {
				for (int x = bridgeLeftCol(y); x <= bridgeRightCol(y); x++) {
					int c = x + y * MAP_W;
					if (isValidHazardBridgeCell(c)) oddCells.add(c);
				}
			}
		}

		TelegraphHazard h = new TelegraphHazard(HazardKind.MANUSCRIPT_ODD, 2, 20, 26, oddCells);
		h.paramA = minY; h.paramB = maxY;
		addHazardSafe(hero.pos, h);

		int hy = hero.pos / MAP_W;
		if (hy < minY || hy > maxY) {
			addPenStrokeHazard(hero.pos, 1, bridgeRightCol(hy), hy, bridgeLeftCol(hy), hy, 18, 24, 0.25f);
		}
	}

	/**
	 * chainY is the hero row clamped to 14 to 18. The danger covers the full chain row, the three
	 * rows below it and column 11 in the three rows above. Walls rise at columns 9 and 13 one row
	 * above. Example: hero on row 16 gives danger on rows 16 to 19 and on column 11 in rows 13 to
	 * 15.
	 */
	public void queueComboC2ChainBreaker(Hero hero) {
		int chainY = clampInt(hero.pos / MAP_W, 14, 18);
		DraftPaperSpirit paper = findPaper();
		PenNibSpirit pen = findPen();

		if (paper != null && paper.isAlive()) {
			int leftAnchor = 6 + chainY * MAP_W;
			if (getLevel() != null && getLevel().isLeftAirspace(leftAnchor) && Actor.findChar(leftAnchor) == null) {
				relocateSpirit(paper, leftAnchor);
			}
		}
		if (pen != null && pen.isAlive()) {
			int rightAnchor = 16 + chainY * MAP_W;
			if (getLevel() != null && getLevel().isRightAirspace(rightAnchor) && Actor.findChar(rightAnchor) == null) {
				relocateSpirit(pen, rightAnchor);
			}
		}
		int wallL = 9 + (chainY - 1) * MAP_W;
		int wallR = 13 + (chainY - 1) * MAP_W;
		if (wallL != hero.pos) placeOrigamiWall(wallL, 3);
		if (wallR != hero.pos) placeOrigamiWall(wallR, 3);

		ArrayList<Integer> danger = new ArrayList<>();
		for (int x = 8; x <= 14; x++) {
			int c = x + chainY * MAP_W;
			if (isValidHazardBridgeCell(c)) danger.add(c);
		}
		for (int y = chainY + 1; y <= chainY + 3; y++) {
			for (int x = 8; x <= 14; x++) {
				int c = x + y * MAP_W;
				if (isValidHazardBridgeCell(c) && !danger.contains(c)) danger.add(c);
			}
		}
		for (int y = chainY - 3; y <= chainY; y++) {
			int c = 11 + y * MAP_W;
			if (isValidHazardBridgeCell(c) && !danger.contains(c)) danger.add(c);
		}

		TelegraphHazard h = new TelegraphHazard(HazardKind.CHAIN_BREAKER, 2, 24, 30, danger);
		h.paramA = chainY;
		addHazardSafe(hero.pos, h);
	}

	public void queueComboC3MeridianSweep(Hero hero) {
		ArrayList<Integer> cells = buildMeridianCells(false);

		TelegraphHazard h = new TelegraphHazard(HazardKind.MERIDIAN_BEAT1, 2, 22, 28, cells);
		addHazardSafe(hero.pos, h);
	}

	/**
	 * Rows 12 to 20, columns 8 to 14. Beat 1 strikes the quarter disc of radius 4 to the right of
	 * and above column 11 row 16, plus the dx == dy diagonal. The rotated beat uses the quarter
	 * below and the dx == -dy diagonal. Example: (13,14) gives dx 2, dy -2, so 8 <= 16 and it is
	 * in the beat-1 sector.
	 */
	private ArrayList<Integer> buildMeridianCells(boolean rotated90) {
		ArrayList<Integer> cells = new ArrayList<>();
		int cx = 11, cy = 16;
		int halfY = 4;
		for (int y = cy - halfY; y <= cy + halfY; y++) {
			for (int x = 8; x <= 14; x++) {
				int c = x + y * MAP_W;
				if (!isValidHazardBridgeCell(c)) continue;
				int dx = x - cx;
				int dy = y - cy;
				boolean inPaperSector;
				boolean onHourBeam;
				if (!rotated90) {
					inPaperSector = (dx >= 0 && dy <= 0 && dx * dx + dy * dy <= 16);
					onHourBeam = (Math.abs(dx - dy) == 0);
				} else {
					inPaperSector = (dx >= 0 && dy >= 0 && dx * dx + dy * dy <= 16);
					onHourBeam = (Math.abs(dx + dy) == 0);
				}
				if (inPaperSector || onHourBeam) cells.add(c);
			}
		}
		return cells;
	}

	/**
	 * Only one lock can be pending at a time. Because it has 1 turn plus skipNextTick, it resolves
	 * on the second tickRound after it is queued. Its line runs from about 4 rows above the target
	 * down into the target cell.
	 */
	public void queueSkyNibLockOn(int targetCell) {
		if (hasPendingHazardOfKind(HazardKind.SKY_NIB_LOCK)) return;
		ArrayList<Integer> cells = new ArrayList<>();
		if (isValidHazardBridgeCell(targetCell)) cells.add(targetCell);
		if (cells.isEmpty()) return;
		TelegraphHazard h = new TelegraphHazard(HazardKind.SKY_NIB_LOCK, 1, 26, 34, cells);
		h.paramA = targetCell;
		h.skipNextTick = true;
		h.lineX0 = (targetCell % MAP_W) + 0.5f;
		h.lineY0 = (targetCell / MAP_W) - 4.2f;
		h.lineX1 = (targetCell % MAP_W) + 0.5f;
		h.lineY1 = (targetCell / MAP_W) + 0.6f;
		addHazardSafe(targetCell, h);
		playSound("fpd/mp3/boss/ct_sky_nib_lock_warn.mp3", 0.95f, 1.0f);
		logBossEvent("sky_nib_lock");
	}


	/**
	 * A one-turn cut across columns 9 to 13 of the hero's row, with no clamping. If the row has no
	 * valid cells, nothing is queued.
	 */
	private void queueSinglePageCut(Hero hero, boolean inked) {
		int hy = hero.pos / MAP_W;
		ArrayList<Integer> cells = new ArrayList<>();
		for (int x = 9; x <= 13; x++) {
			int c = x + hy * MAP_W;
			if (isValidHazardBridgeCell(c)) cells.add(c);
		}
		if (cells.isEmpty()) return;
		TelegraphHazard h = new TelegraphHazard(
			inked ? HazardKind.P2_INKED_TIDE : HazardKind.PAPER_SCATTER,
			1, 14, 20, cells);
		h.flowDx = 1;
		addHazardSafe(hero.pos, h);
	}

	/**
	 * A short horizontal stroke from two cells right of the hero to one cell left, clamped to
	 * columns 8 to 14.
	 */
	private void queueNibPinDrop(Hero hero) {
		int hx = hero.pos % MAP_W;
		int hy = hero.pos / MAP_W;
		addPenStrokeHazard(hero.pos, 1, Math.min(14, hx + 2), hy, Math.max(8, hx - 1), hy, 15, 21, 0.35f);
	}


	/**
	 * Queues a single cell just left of the hero, clamped to 9 to 13. When clamping lands on the
	 * hero's own cell, nothing is queued.
	 */
	private void queueWeakPaperScatter(Hero hero) {
		ArrayList<Integer> cells = new ArrayList<>();
		int hx = hero.pos % MAP_W;
		int hy = hero.pos / MAP_W;
		int sideCell = clampInt(hx - 1, 9, 13) + hy * MAP_W;
		if (isValidHazardBridgeCell(sideCell) && sideCell != hero.pos) {
			cells.add(sideCell);
		}
		if (!cells.isEmpty()) {
			addHazardSafe(hero.pos, new TelegraphHazard(HazardKind.PAPER_SCATTER, 1, 14, 19, cells));
		}
	}

	/**
	 * A full-width stroke two rows below the pocket cell, or two rows above it when that would
	 * pass row 26.
	 */
	private void queueWeakPenEscapeBlock(Hero hero, int pocketCell) {
		int py = pocketCell / MAP_W;
		int blockY = (py + 2 <= 26) ? py + 2 : Math.max(7, py - 2);
		addPenStrokeHazard(hero.pos, 1, bridgeRightCol(blockY), blockY, bridgeLeftCol(blockY), blockY, 15, 21, -0.3f);
	}


	/**
	 * The cells come from rasterizeGridLine, while the float endpoints sit at cell centres (+0.5)
	 * for drawing. bowSign is passed through to the slash effect as the curve of the line.
	 */
	private void addPenStrokeHazard(int heroPos, int turns, int x0, int y0, int x1, int y1,
	                                int minDmg, int maxDmg, float bowSign) {
		ArrayList<Integer> cells = rasterizeGridLine(x0, y0, x1, y1);
		if (cells.isEmpty()) return;
		TelegraphHazard h = new TelegraphHazard(
			HazardKind.PEN_LINE, turns, minDmg, maxDmg, cells);
		h.lineX0 = x0 + 0.5f; h.lineY0 = y0 + 0.5f;
		h.lineX1 = x1 + 0.5f; h.lineY1 = y1 + 0.5f;
		h.bowSign = bowSign;
		addHazardSafe(heroPos, h);
	}

	/**
	 * Samples twice per cell of the longer axis and rounds each point to a cell, dropping repeats.
	 * Example: (13,14) to (9,16) takes max(4, 2) * 2 = 8 steps, with u = 0, 1/8, ..., 1.
	 */
	private ArrayList<Integer> rasterizeGridLine(int x0, int y0, int x1, int y1) {
		ArrayList<Integer> out = new ArrayList<>();
		int steps = Math.max(1, Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) * 2);
		for (int i = 0; i <= steps; i++) {
			float u = i / (float) steps;
			int gx = Math.round(x0 + (x1 - x0) * u);
			int gy = Math.round(y0 + (y1 - y0) * u);
			int c = gx + gy * MAP_W;
				if (isValidHazardBridgeCell(c) && !out.contains(c)) out.add(c);
				// origami walls on the line are hit too, so ink can soak them
				if (c >= 0 && c < MAP_LEN && origamiWallTurns[c] > 0 && !out.contains(c)) out.add(c);
			}
		return out;
	}


	/**
	 * Applies a kind's effect once its countdown has reached zero; with no level it does nothing.
	 * The base multiplier of 1.15 under overload stacks with per-kind multipliers.
	 */
	private void resolveHazard(TelegraphHazard h) {
		ClockTowerBossLevel lvl = getLevel();
		Hero hero = Dungeon.hero;
		if (lvl == null) return;

		float dmgMul = isOverloaded() ? 1.15f : 1.0f;

			switch (h.kind) {
				case P2_INKED_TIDE:
				case PAPER_TIDE: {
				// Any wet ink under a tide is absorbed and raises the multiplier by 1.25 (about
				// 1.44 under overload). The tide leaves two eastward drift-paper cells, at a third
				// and two thirds of its cell list. The inked variant also leaves ink and soaks
				// every standing wall.
				boolean inked = (h.kind == HazardKind.P2_INKED_TIDE);
				boolean absorbedWetInk = false;
				for (int c : h.cells) {
					if (c >= 0 && c < MAP_LEN && wetInkTurns[c] > 0) {
						wetInkTurns[c] = 0;
						absorbedWetInk = true;
					}
				}
				if (absorbedWetInk) {
					inked = true;
					dmgMul *= 1.25f;
						logBossEvent("paper_absorbs_ink");
					}
					dealHazardDamage(h, dmgMul, false, 0);
					if (h.cells.size() >= 3) {
						placeDriftPaper(h.cells.get(h.cells.size() / 3), 1, 3);
						placeDriftPaper(h.cells.get(h.cells.size() * 2 / 3), 1, 3);
					}
					if (h.kind == HazardKind.P2_INKED_TIDE) {
						if (!h.cells.isEmpty()) {
							placeWetInk(h.cells.get(h.cells.size() / 2), 3);
						}
						for (int c = 0; c < MAP_LEN; c++) {
							if (origamiWallTurns[c] > 0) soakOrigamiWallWithInk(c);
						}
					}
					emitVfx(inked ? VfxType.INKED_PAGE_TIDE : VfxType.PAGE_TIDE, h.paramA, h.paramB, 0f);
					playVariantSound(Assets.Sounds.FPD_CT_PAPER_TIDES, SFX_SLOT_PAPER_TIDE, 0.98f, inked ? 0.93f : 1.00f, 0.04f);
					// Only the plain tide follows up. The clap strikes the two pockets that were
					// safe from the tide, and a pen escape block is queued if the pen lives.
					if (hero != null && hero.isAlive() && h.kind == HazardKind.PAPER_TIDE) {
						ArrayList<Integer> clapCells = new ArrayList<>();
						for (int pocket : new int[]{h.paramA, h.paramB}) {
							if (pocket > 0 && isValidHazardBridgeCell(pocket) && !clapCells.contains(pocket)) {
								clapCells.add(pocket);
							}
						}
						if (!clapCells.isEmpty()) {
							TelegraphHazard clap = new TelegraphHazard(HazardKind.BOOK_CLAP,
								1, 22, 28, clapCells);
							clap.paramA = h.paramA;
							clap.paramB = h.paramB;
							clap.flowDx = 0; clap.flowDy = 1;
							addHazardSafe(hero.pos, clap);
							}
							if (findPen() != null && findPen().isAlive()) {
								queueWeakPenEscapeBlock(hero, h.paramA);
							}
					}
					break;
				}
					case BOOK_CLAP: {
						dealHazardDamage(h, dmgMul, false, 0);
						emitVfx(VfxType.BOOK_CLAP, h.paramA, h.paramB, 0f);
						playVariantSound(Assets.Sounds.FPD_CT_BOOK_CLAPS, SFX_SLOT_BOOK_CLAP, 1.00f, 1.00f, 0.04f);
						shakeScreen(2.0f, 0.22f);
						break;
					}
					case BINDING_FOLD: {
						dealHazardDamage(h, dmgMul, false, 0);
						emitVfx(VfxType.BINDING_BLADES, h.paramA, 0, 0f);
						playVariantSound(Assets.Sounds.FPD_CT_PAPER_BLADES, SFX_SLOT_PAPER_BLADE, 0.94f, 1.03f, 0.05f);
						// Walls go to column 11 one row above the fold row and column 9 one row
						// below it. A wall that would land on the hero moves to column 13. The
						// first wall is ink-soaked when auto-soak is set or the pen is alive,
						// which queues an INK_PAPER_CROSS around it.
						int row = clampInt(h.paramA, 8, 25);
						int w1  = 11 + Math.max(8, row - 1) * MAP_W;
						int w2  =  9 + Math.min(25, row + 1) * MAP_W;
						if (hero != null && w1 == hero.pos) w1 = 13 + (row - 1) * MAP_W;
						if (hero != null && w2 == hero.pos) w2 = 13 + (row + 1) * MAP_W;
						boolean placed1 = placeOrigamiWall(w1, 3);
						placeOrigamiWall(w2, 3);
						if (placed1 && (h.paramB == 1
							|| (findPen() != null && findPen().isAlive()))) {
							soakOrigamiWallWithInk(w1);
						}
						break;
					}

				case PAPER_GUST: {
					// A push of 1 slides a struck hero one cell east, if that cell is open.
					dealHazardDamage(h, dmgMul, false, 1);
					emitVfx(VfxType.PAGE_TIDE, h.cells.isEmpty() ? CENTER_POS : h.cells.get(0), 0, 0f);
					playVariantSound(Assets.Sounds.FPD_CT_PAPER_BLADES, SFX_SLOT_PAPER_BLADE, 0.88f, 1.02f, 0.05f);
					break;
				}
				case PAPER_SCATTER: {
					boolean soakedAny = false;
					for (int c : h.cells) {
						if (c >= 0 && c < MAP_LEN && wetInkTurns[c] > 0) {
							wetInkTurns[c] = 0;
							soakedAny = true;
						}
					}
					if (soakedAny) dmgMul *= 1.25f;
					dealHazardDamage(h, dmgMul, false, 0);
					if (!h.cells.isEmpty()) {
						placeDriftPaper(h.cells.get(0), 1, 3);
						emitVfx(soakedAny ? VfxType.INKED_PAGE_TIDE : VfxType.PAGE_TIDE, h.cells.get(0), 0, 0f);
					playVariantSound(Assets.Sounds.FPD_CT_PAPER_BLADES, SFX_SLOT_PAPER_BLADE, 0.86f, soakedAny ? 0.94f : 1.06f, 0.05f);
					}
					break;
				}

			case PEN_LINE:
			case PEN_BACKFLICK:
			case NIB_PIN_DROP: {
				dealHazardDamage(h, dmgMul, false, 0);
				// Up to 2 cells of ink residue; walls on the line get soaked instead.
				triggerInkReactionsAndResidue(h.cells, 2);
					// line endpoints in 1/16 cell units, x in the low and y in the high 16 bits
					int packedStart = Math.round(h.lineX0 * 16) | (Math.round(h.lineY0 * 16) << 16);
					int packedEnd = Math.round(h.lineX1 * 16) | (Math.round(h.lineY1 * 16) << 16);
					// Example: endpoints (9.5, 14.5) pack to 152 | (232 << 16).
					emitVfx(VfxType.PEN_LINE_SLASH, packedStart, packedEnd, h.bowSign);
					playVariantSound(Assets.Sounds.FPD_CT_PEN_STROKES, SFX_SLOT_PEN_STROKE, 0.94f, 1.02f, 0.05f);
					break;
				}
				case PEN_CRESCENT:
				case P2_TORN_CRESCENT: {
				boolean tornP2 = (h.kind == HazardKind.P2_TORN_CRESCENT);
				// Crescents also cripple a struck hero for 2 turns and leave up to 3 ink cells.
				dealHazardDamage(h, dmgMul, true, 0);
				triggerInkReactionsAndResidue(h.cells, 3);
				PenNibSpirit pen = findPen();
				int srcCell = (pen != null) ? pen.pos : (13 + h.paramA * MAP_W);
				emitVfx(tornP2 ? VfxType.TORN_PAGE_CRESCENT : VfxType.GRAND_CRESCENT,
					srcCell, h.paramA, 0f);
				playVariantSound(Assets.Sounds.FPD_CT_PEN_CRESCENTS, SFX_SLOT_PEN_CRESCENT, 1.0f, tornP2 ? 0.95f : 1.00f, 0.04f);
				shakeScreen(2.6f, 0.28f);
				if (hero != null && hero.isAlive()) {
					// The backflick runs from the right end of row paramA + 1 (at most column 13)
					// to the left end of row paramA - 2, clamped to rows 7 to 26.
					int yA = Math.min(26, h.paramA + 1);
					int yB = Math.max(7, h.paramA - 2);
					int xA = Math.min(13, bridgeRightCol(yA));
					int xB = bridgeLeftCol(yB);
					ArrayList<Integer> flickCells = rasterizeGridLine(xA, yA, xB, yB);
					TelegraphHazard flick = new TelegraphHazard(HazardKind.PEN_BACKFLICK,
						1, 18, 24, flickCells);
					flick.lineX0 = xA + 0.6f; flick.lineY0 = yA + 0.5f;
					flick.lineX1 = xB + 0.2f; flick.lineY1 = yB + 0.5f;
					flick.bowSign = -0.55f;
					addHazardSafe(hero.pos, flick);
					}
					break;
				}

			case SPLIT_NIB_RAILS: {
				dealHazardDamage(h, dmgMul, false, 0);
				triggerInkReactionsAndResidue(h.cells, 2);
				emitVfx(VfxType.SPLIT_NIB_RAILS, h.paramA, h.paramB, 0f);
				playVariantSound(Assets.Sounds.FPD_CT_PEN_CRESCENTS, SFX_SLOT_PEN_CRESCENT, 0.96f, 1.04f, 0.04f);
				shakeScreen(2.8f, 0.28f);
				if (hero != null && hero.isAlive()) {
					int x0   = h.paramA;
					// Undoes the (start << 8) | end packing from queueMoveR3SplitNib.
					int yStart = (h.paramB >>> 8) & 0xFF;
					int yEnd   = h.paramB & 0xFF;
					ArrayList<Integer> slitCells = new ArrayList<>();
					for (int y = yStart; y <= yEnd; y++) {
						int c = x0 + y * MAP_W;
						if (isValidHazardBridgeCell(c)) slitCells.add(c);
					}
					if (!slitCells.isEmpty()) {
						TelegraphHazard plunge = new TelegraphHazard(HazardKind.SLIT_PLUNGE,
							1, 22, 28, slitCells);
						plunge.paramA = x0;
						plunge.paramB = h.paramB;
						plunge.lineX0 = x0 + 0.5f; plunge.lineY0 = yStart + 0.2f;
						plunge.lineX1 = x0 + 0.5f; plunge.lineY1 = yEnd   + 0.8f;
						addHazardSafe(hero.pos, plunge);
					}
				}
				break;
			}

				case SLIT_PLUNGE: {
					dealHazardDamage(h, dmgMul, false, 0);
					triggerInkReactionsAndResidue(h.cells, 1);
					emitVfx(VfxType.SLIT_PLUNGE, h.paramA, h.paramB, 0f);
					playVariantSound(Assets.Sounds.FPD_CT_SKY_NIB_PLUNGES, SFX_SLOT_SKY_NIB, 0.94f, 1.06f, 0.04f);
					PenNibSpirit pen = findPen();
					if (pen != null && pen.isAlive()) {
						int x0 = h.paramA;
						// Moves the pen onto the plunge column, trying rows refY, refY + 1, refY -
						// 1, refY + 2, refY - 2 in that order (dy 0 tries refY twice). Setting dy
						// to 99 ends the outer loop after the first valid landing.
						int refY = (hero != null) ? (hero.pos / MAP_W)
							: (((h.paramB >>> 8) + (h.paramB & 0xFF)) / 2);
						for (int dy = 0; dy <= 2; dy++) {
							for (int s : new int[]{+1, -1}) {
								int cand = x0 + clampInt(refY + dy * s, 7, 26) * MAP_W;
								if (isValidBossBridgeLanding(cand, pen) && (hero == null || cand != hero.pos)) {
									relocateSpirit(pen, cand);
									dy = 99; break;
								}
							}
						}
					}
					break;
				}

				case INK_PAPER_CROSS: {
					// The soaked wall is removed before damage is dealt, so the cross strikes its
					// own centre.
					int center = h.paramA;
					if (center >= 0 && center < MAP_LEN) {
						origamiWallTurns[center] = 0;
						origamiInkSoaked[center] = false;
						lvl.syncDynamicArenaFlags();
					}
					dealHazardDamage(h, dmgMul, false, 0);
					emitVfx(VfxType.INK_PAPER_CROSS, center, 0, 0f);
					playVariantSound(Assets.Sounds.FPD_CT_INK_PAPER_CROSSES, SFX_SLOT_INK_CROSS, 1.00f, 0.98f, 0.04f);
					shakeScreen(2.2f, 0.24f);
					break;
				}


				case SKY_NIB_LOCK: {
					dealHazardDamage(h, dmgMul, false, 0);
					if (h.paramA >= 0 && h.paramA < MAP_LEN) {
						placeWetInk(h.paramA, 2);
					}
					if (hero != null) {
						// Resolving the lock clears the hero's ink marks, so the stacks that
						// triggered it start over.
						InkMarkBuff mark = hero.buff(InkMarkBuff.class);
						if (mark != null) mark.clearStacks();
					}
					emitVfx(VfxType.SKY_NIB_PLUNGE, h.paramA, 0, 0f);
					playVariantSound(Assets.Sounds.FPD_CT_SKY_NIB_PLUNGES, SFX_SLOT_SKY_NIB, 1.00f, 0.96f, 0.03f);
					shakeScreen(3.0f, 0.30f);
					break;
				}

				case MANUSCRIPT_ODD:
					// A cut counts toward the manuscript flags only while its timer is still
					// running.
					manuscriptOddCut = manuscriptTurns > 0;
					dealHazardDamage(h, dmgMul, false, 0);
					triggerInkReactionsAndResidue(h.cells, 2);
					emitVfx(VfxType.MANUSCRIPT_SHRED_ODD, h.paramA, h.paramB, 0f);
					playVariantSound(Assets.Sounds.FPD_CT_PEN_STROKES, SFX_SLOT_PEN_STROKE, 0.96f, 1.04f, 0.04f);
					if (hero != null && hero.isAlive()) {
						ArrayList<Integer> evenCells = new ArrayList<>();
						// The even follow-up spans columns 8 to 14 on every even row, without the
						// narrower end columns used for the odd rows.
						for (int y = h.paramA; y <= h.paramB; y++) {
							if ((y & 1) == 0) {
								for (int x = 8; x <= 14; x++) {
									int c = x + y * MAP_W;
									if (isValidHazardBridgeCell(c)) evenCells.add(c);
								}
							}
						}
						TelegraphHazard even = new TelegraphHazard(
							HazardKind.MANUSCRIPT_EVEN, 1, 20, 26, evenCells);
						even.paramA = h.paramA; even.paramB = h.paramB;
						addHazardSafe(hero.pos, even);
					}
					break;
				case MANUSCRIPT_EVEN:
					manuscriptEvenCut = manuscriptTurns > 0;
					dealHazardDamage(h, dmgMul, false, 0);
					triggerInkReactionsAndResidue(h.cells, 2);
					emitVfx(VfxType.MANUSCRIPT_SHRED_EVEN, h.paramA, h.paramB, 0f);
					playVariantSound(Assets.Sounds.FPD_CT_PEN_STROKES, SFX_SLOT_PEN_STROKE, 0.96f, 0.96f, 0.04f);
					break;
				case CHAIN_BREAKER: {
					dealHazardDamage(h, dmgMul, false, 0);
					// Leaves ink on column 11, one and two rows above the chain row.
					int cInk1 = 11 + (h.paramA - 1) * MAP_W;
					int cInk2 = 11 + (h.paramA - 2) * MAP_W;
					placeWetInk(cInk1, 3);
					placeWetInk(cInk2, 3);
					emitVfx(VfxType.CHAIN_WHIP_ROW, h.paramA, 0, 0f);
					playVariantSound(Assets.Sounds.FPD_CT_PULLEY_CHAIN_SWAPS, SFX_SLOT_PULLEY, 1.00f, 0.92f, 0.03f);
					playSound("sounds/rocks.mp3", 0.65f, 1.02f);
					shakeScreen(3.8f, 0.36f);
					break;
				}
				case MERIDIAN_BEAT1:
					dealHazardDamage(h, dmgMul, false, 0);
					placeWetInk(355, 3);
					placeWetInk(427, 3);
					emitVfx(VfxType.MERIDIAN_SWEEP_1, CENTER_POS, 0, 0f);
					playSoundJitter("fpd/mp3/boss/ct_meridian_chime_sweep.mp3", 1.0f, 1.0f, 0.015f);
					shakeScreen(2.6f, 0.28f);
					if (hero != null && hero.isAlive()) {
						ArrayList<Integer> beat2 = buildMeridianCells(true);
						TelegraphHazard b2 = new TelegraphHazard(HazardKind.MERIDIAN_BEAT2, 1, 22, 28, beat2);
						addHazardSafe(hero.pos, b2);
					}
					break;
				case MERIDIAN_BEAT2:
					dealHazardDamage(h, dmgMul, false, 0);
					placeWetInk(401, 3);
					placeWetInk(335, 3);
					emitVfx(VfxType.MERIDIAN_SWEEP_2, CENTER_POS, 0, 0f);
					playSoundJitter("fpd/mp3/boss/ct_meridian_chime_sweep_2.mp3", 1.0f, 1.0f, 0.015f);
					shakeScreen(2.6f, 0.28f);
					break;
				default:
					break;
			}
	}


	/**
	 * Only the hero takes hazard damage, and only if their cell is still in the list when the
	 * hazard resolves, so stepping out in time dodges it. The damage is a normal-range roll times
	 * the multiplier, minus half a defence roll, with a minimum of 1. Example: raw 22 at 1.15
	 * gives 25; a defence roll of 8 removes 4, leaving 21.
	 */
	private void dealHazardDamage(TelegraphHazard h, float dmgMul, boolean applyCripple, int safePushDx) {
		Hero hero = Dungeon.hero;
		if (hero == null || !hero.isAlive()) return;
		if (!h.cells.contains(hero.pos)) return;

		int raw = Random.NormalIntRange(h.minDmg, h.maxDmg);
		int dmg = Math.max(1, Math.round(raw * dmgMul));
		int armorMit = Math.round(Char.effectiveDefenseRoll(hero) * 0.5f);
		dmg = Math.max(1, dmg - armorMit);

		Char src = resolveDamageSource(h.kind);
		hero.damage(dmg, src != null ? src : (Object) this);
		if (applyCripple && hero.isAlive()) {
			Buff.prolong(hero, Cripple.class, 2f);
		}
		if (safePushDx != 0 && hero.isAlive()) {
			slideHeroSafely(hero, safePushDx);
		}
	}

	/**
	 * Paper-type kinds credit the paper spirit and every other kind credits the pen, each falling
	 * back to the other twin. When both are null, the encounter itself becomes the damage source.
	 */
	private Char resolveDamageSource(HazardKind kind) {
		DraftPaperSpirit paper = findPaper();
		PenNibSpirit     pen   = findPen();
		switch (kind) {
			case PAPER_TIDE:
			case P2_INKED_TIDE:
			case BOOK_CLAP:
			case BINDING_FOLD:
			case PAPER_GUST:
			case PAPER_SCATTER:
				return paper != null ? paper : pen;
			default:
				return pen != null ? pen : paper;
		}
	}

	/**
	 * Walls on the path are soaked instead of inked. Ink goes at list indices size/2 and size/3,
	 * up to maxWetCount; for 7 cells that is indices 3 and 2. If none was placed, the middle cell
	 * gets ink unless a wall stands there.
	 */
	private void triggerInkReactionsAndResidue(ArrayList<Integer> cells, int maxWetCount) {
		int wetPlaced = 0;
		for (int i = 0; i < cells.size(); i++) {
			int c = cells.get(i);
			if (c < 0 || c >= MAP_LEN) continue;
			if (origamiWallTurns[c] > 0) {
				soakOrigamiWallWithInk(c);
				continue;
			}
			if (wetPlaced < maxWetCount && (i == cells.size() / 2 || i == cells.size() / 3)) {
				placeWetInk(c, 3);
				wetPlaced++;
			}
		}
		if (wetPlaced == 0 && !cells.isEmpty()) {
			int mid = cells.get(cells.size() / 2);
			if (origamiWallTurns[mid] <= 0) placeWetInk(mid, 3);
		}
	}

	/**
	 * Never inks a wall cell. Keeps whichever timer is longer, so a shorter placement never
	 * shortens existing ink.
	 */
	public void placeWetInk(int cell, int turns) {
		if (!isValidHazardBridgeCell(cell) || origamiWallTurns[cell] > 0) return;
		wetInkTurns[cell] = Math.max(wetInkTurns[cell], turns);
		markVisualsDirty();
	}

	public void placeDriftPaper(int cell, int dirOffset, int turns) {
		if (!isValidHazardBridgeCell(cell) || origamiWallTurns[cell] > 0) return;
		driftPaperTurns[cell] = Math.max(driftPaperTurns[cell], turns);
		driftPaperDir[cell] = dirOffset;
		markVisualsDirty();
	}

	/**
	 * Returns true only when a wall was placed. It rejects invalid cells, the two fixed cells,
	 * occupied cells and any terrain other than plain floor, so pedestals are refused even though
	 * hazards may cover them. A new wall clears ink and drift paper on its cell and makes the
	 * level re-sync its flags.
	 */
	public boolean placeOrigamiWall(int cell, int turns) {
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null || !isValidHazardBridgeCell(cell)) return false;
			if (cell == 126 || cell == 655) return false;
			if (Actor.findChar(cell) != null) return false;
			int t = lvl.map[cell];
		// only on plain floor tiles
		if (t != Terrain.EMPTY && t != Terrain.EMPTY_DECO && t != Terrain.EMPTY_SP) return false;
		origamiWallTurns[cell] = Math.max(origamiWallTurns[cell], turns);
		origamiInkSoaked[cell] = false;
		wetInkTurns[cell] = 0;
		driftPaperTurns[cell] = 0;
		lvl.syncDynamicArenaFlags();
		markVisualsDirty();
		playOrigamiRiseDebounced();
		return true;
	}

	/**
	 * Soaks a wall only once. The wall keeps at least 2 turns and stops decaying in tickRound. The
	 * cross covers the wall and its four orthogonal neighbours that are hazard cells or walls; the
	 * column check drops left and right offsets that would wrap to another row.
	 */
	public void soakOrigamiWallWithInk(int cell) {
		if (cell < 0 || cell >= MAP_LEN || origamiWallTurns[cell] <= 0 || origamiInkSoaked[cell]) return;
		origamiInkSoaked[cell] = true;
		origamiWallTurns[cell] = Math.max(2, origamiWallTurns[cell]);
		ArrayList<Integer> cross = new ArrayList<>();
		cross.add(cell);
		int[] crossOffsets = {-1, +1, -MAP_W, +MAP_W};
		for (int off : crossOffsets) {
			int nc = cell + off;
			if (Math.abs(nc % MAP_W - (cell % MAP_W)) <= 1
				&& (isValidHazardBridgeCell(nc)
					|| nc >= 0 && nc < MAP_LEN && origamiWallTurns[nc] > 0)) {
				cross.add(nc);
			}
		}
		int heroPos = (Dungeon.hero != null) ? Dungeon.hero.pos : CENTER_POS;
		TelegraphHazard h = new TelegraphHazard(HazardKind.INK_PAPER_CROSS, 1, 20, 26, cross);
		h.paramA = cell;
		addHazardSafe(heroPos, h);
		logBossEvent("origami_ink_soaked");
		playOrigamiInkSoakDebounced();
		markVisualsDirty();
	}

	/**
	 * Returns false if there is no wall. Otherwise it removes the wall together with its pending
	 * INK_PAPER_CROSS, so chopping a soaked wall also cancels its blast.
	 */
	public boolean chopOrigamiWall(Hero hero, int cell) {
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null || cell < 0 || cell >= MAP_LEN || origamiWallTurns[cell] <= 0) return false;
		origamiWallTurns[cell] = 0;
		origamiInkSoaked[cell] = false;
		synchronized (hazardLock) {
			for (int i = hazards.size() - 1; i >= 0; i--) {
				TelegraphHazard h = hazards.get(i);
				if (h.kind == HazardKind.INK_PAPER_CROSS && h.paramA == cell) {
					hazards.remove(i);
				}
			}
		}
		lvl.syncDynamicArenaFlags();
		emitVfx(VfxType.ORIGAMI_SHATTER, cell, 0, 0f);
		playVariantSound(Assets.Sounds.FPD_CT_INK_PAPER_CROSSES, SFX_SLOT_INK_CROSS, 0.88f, 1.16f, 0.05f);
		if (hero != null && hero.sprite != null) {
			hero.sprite.showStatus(0xFFFF00,
				Messages.get(ClockTowerBossEncounter.class, "chop_status"));
		}
		markVisualsDirty();
		return true;
	}

	/**
	 * Blocks a nested slide if onHeroStepOnCell is entered again while a slide is running. The
	 * try/finally clears it even if the slide throws.
	 */
	private transient boolean slidingHero = false;

	/**
	 * Slot indices into lastSfxVariantIdx, which has ten entries for slots 0 to 9.
	 */
	private static final int SFX_SLOT_PAPER_BLADE = 0;
	private static final int SFX_SLOT_PAPER_TIDE  = 1;
	private static final int SFX_SLOT_PEN_STROKE  = 2;
	private static final int SFX_SLOT_PEN_CRESCENT= 3;
	private static final int SFX_SLOT_BOOK_CLAP   = 4;
	private static final int SFX_SLOT_SKY_NIB     = 5;
	private static final int SFX_SLOT_INK_CROSS   = 6;
	private static final int SFX_SLOT_PULLEY      = 7;
	private static final int SFX_SLOT_WET_INK     = 8;
	private static final int SFX_SLOT_DRIFT_SLIDE = 9;

	/**
	 * Flying heroes are unaffected. Drift paper is used up and slides the hero one cell by its
	 * stored offset. Wet ink is then checked at the cell where the hero ends up; a full mark calls
	 * down the sky nib lock there, and otherwise the step sound rises in pitch from 2 stacks.
	 */
	public void onHeroStepOnCell(Hero hero) {
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null || hero == null || !hero.isAlive() || hero.flying) return;
		int pos = hero.pos;
		if (pos < 0 || pos >= MAP_LEN) return;

		if (!slidingHero && driftPaperTurns[pos] > 0 && driftPaperDir[pos] != 0) {
			int dir = driftPaperDir[pos];
			driftPaperTurns[pos] = 0;
			driftPaperDir[pos] = 0;
			slidingHero = true;
			try {
				slideHeroSafely(hero, dir);
			} finally {
				slidingHero = false;
			}
			pos = hero.pos;
		}

		if (wetInkTurns[pos] > 0) {
			InkMarkBuff mark = Buff.affect(hero, InkMarkBuff.class);
			boolean full = mark.addStack();
			if (full) {
				queueSkyNibLockOn(pos);
			} else {
				float inkPitch = (mark.getStacks() >= 2) ? 1.12f : 0.96f;
				playVariantSound(Assets.Sounds.FPD_CT_WET_INK_STEPS, SFX_SLOT_WET_INK, 0.86f, inkPitch, 0.04f);
				}
				markVisualsDirty();
			}
		}

	/**
	 * Moves at most one cell. It refuses cells outside the map, moves that change column by more
	 * than 1 (wrapping across a row edge), pits, solid or impassable cells, walls and occupied
	 * cells.
	 */
	private void slideHeroSafely(Hero hero, int stepOffset) {
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null || hero == null) return;
		int next = hero.pos + stepOffset;
		if (!lvl.insideMap(next)) return;
		if (Math.abs((next % MAP_W) - (hero.pos % MAP_W)) > 1) return;
		boolean blockFlags = lvl.pit[next] || lvl.solid[next] || !lvl.passable[next] || origamiWallTurns[next] > 0;
		if (blockFlags) return;
		if (Actor.findChar(next) != null) return;
		int old = hero.pos;
		hero.pos = next;
		playVariantSound(Assets.Sounds.FPD_CT_DRIFT_PAPER_SLIDES, SFX_SLOT_DRIFT_SLIDE, 0.88f, 1.00f, 0.05f);
		if (hero.sprite != null && Gdx.app != null) {
			hero.sprite.interruptMotion();
			hero.sprite.move(old, next);
		}
		if (Dungeon.level == lvl && Dungeon.hero == hero) {
			Dungeon.observe();
		}
	}

	/**
	 * Hazards with no cells are dropped, including ones that trimming has emptied.
	 */
	private void addHazardSafe(int heroPos, TelegraphHazard newlyAdded) {
		if (newlyAdded == null || newlyAdded.cells.isEmpty()) return;
		synchronized (hazardLock) {
			enforceSafeReachableTile(heroPos, newlyAdded.turnsRemaining, newlyAdded);
			if (!newlyAdded.cells.isEmpty()) {
				hazards.add(newlyAdded);
				markVisualsDirty();
			}
		}
	}

	// trims the new hazard so the hero always has a safe tile within reach before it resolves
	public void enforceSafeReachableTile(int heroPos, int maxSteps, TelegraphHazard newlyAdded) {
		// Searches up to min(3, turns) steps, at least 1, and requires two safe cells when the
		// hazard has 2 or more turns. Only hazards resolving in the same round (turns plus skip)
		// count as other threats. The first pass frees new-hazard cells other than the hero's; the
		// second may free the hero's cell too. Cells struck by another same-round hazard are never
		// freed or counted.
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null || newlyAdded == null || newlyAdded.cells.isEmpty()) return;
		if (!lvl.insideMap(heroPos)) return;

		int steps = Math.max(1, Math.min(3, maxSteps));
		int minSafe = (steps >= 2) ? 2 : 1;

		boolean[] otherThreat = new boolean[MAP_LEN];
		int effNew = newlyAdded.turnsRemaining + (newlyAdded.skipNextTick ? 1 : 0);
		synchronized (hazardLock) {
			for (TelegraphHazard existing : hazards) {
				int effExisting = existing.turnsRemaining + (existing.skipNextTick ? 1 : 0);
				if (effExisting != effNew) continue;
				for (int c : existing.cells) {
					if (c >= 0 && c < MAP_LEN) otherThreat[c] = true;
				}
			}
		}

		ArrayList<Integer> reachable = findReachableBridgeTiles(heroPos, steps);
		if (reachable.isEmpty()) return;

		int safeCount = 0;
		for (int c : reachable) {
			if (!otherThreat[c] && !newlyAdded.cells.contains(c)) safeCount++;
		}
		if (safeCount >= minSafe) return;

		for (int c : reachable) {
			if (safeCount >= minSafe) break;
			if (c == heroPos) continue;
			if (!otherThreat[c] && newlyAdded.cells.contains(c)) {
				newlyAdded.cells.remove(Integer.valueOf(c));
				safeCount++;
			}
		}
		for (int c : reachable) {
			if (safeCount >= minSafe) break;
			if (otherThreat[c]) continue;
			if (newlyAdded.cells.contains(c)) {
				newlyAdded.cells.remove(Integer.valueOf(c));
				safeCount++;
			}
		}
	}

	/**
	 * Breadth-first search over 8 neighbours up to maxSteps, blocking moves that wrap across a row
	 * edge. The start counts only if it is itself a safe standing cell. The results come out
	 * nearest first, which sets the order in which enforceSafeReachableTile frees cells.
	 */
	private ArrayList<Integer> findReachableBridgeTiles(int start, int maxSteps) {
		ArrayList<Integer> result = new ArrayList<>();
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null || !lvl.insideMap(start)) return result;
		int[] dist = new int[MAP_LEN];
		Arrays.fill(dist, -1);
		ArrayDeque<Integer> q = new ArrayDeque<>();
		dist[start] = 0;
		q.add(start);
		if (isSafeStandingCandidate(start)) result.add(start);
		while (!q.isEmpty()) {
			int cur = q.poll();
			int d = dist[cur];
			if (d >= maxSteps) continue;
			for (int ofs : PathFinder.NEIGHBOURS8) {
				int nxt = cur + ofs;
				if (!lvl.insideMap(nxt)) continue;
				if (dist[nxt] != -1) continue;
				if (Math.abs((nxt % MAP_W) - (cur % MAP_W)) > 1) continue;
				if (!isSafeStandingCandidate(nxt)) continue;
				dist[nxt] = d + 1;
				result.add(nxt);
				q.add(nxt);
			}
		}
		return result;
	}

	/**
	 * Rows 6 to 27, passable, not a pit, solid or wall cell, and empty or held by the hero.
	 */
	private boolean isSafeStandingCandidate(int cell) {
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null || !lvl.insideMap(cell)) return false;
		int y = cell / MAP_W;
		if (y < 6 || y > 27) return false;
		if (lvl.pit[cell] || lvl.solid[cell] || !lvl.passable[cell]) return false;
		if (origamiWallTurns[cell] > 0) return false;
		Char ch = Actor.findChar(cell);
		return ch == null || ch == Dungeon.hero;
	}

	/**
	 * Returns the first matching mob whether alive or dead; callers check isAlive themselves.
	 */
	public DraftPaperSpirit findPaper() {
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null || lvl.mobs == null) return null;
		for (Mob m : lvl.mobs) {
			if (m instanceof DraftPaperSpirit) return (DraftPaperSpirit) m;
		}
		return null;
	}

	public PenNibSpirit findPen() {
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null || lvl.mobs == null) return null;
		for (Mob m : lvl.mobs) {
			if (m instanceof PenNibSpirit) return (PenNibSpirit) m;
		}
		return null;
	}

	/**
	 * Looser than a landing check: it ignores passability, walls and occupants, so a twin inside a
	 * wall cell still counts as on the bridge.
	 */
	public boolean isOnWalkableBridge(int cell) {
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null || !lvl.insideMap(cell)) return false;
		int y = cell / MAP_W;
		if (y < 6 || y > 27) return false;
		if (lvl.pit[cell] || lvl.solid[cell]) return false;
		return true;
	}

	/**
	 * Stricter than the hazard check: rows 7 to 26, passable, no wall, no statue or region
	 * decoration, and free or held by the moving twin.
	 */
	private boolean isValidBossBridgeLanding(int cell, ClockTowerTwinBoss movingBoss) {
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null || !lvl.insideMap(cell)) return false;
		int y = cell / MAP_W;
		if (y < 7 || y > 26) return false;
		if (lvl.pit[cell] || lvl.solid[cell] || !lvl.passable[cell]) return false;
		if (origamiWallTurns[cell] > 0) return false;
		int t = lvl.map[cell];
		if (t == Terrain.STATUE || t == Terrain.REGION_DECO) return false;
		Char occ = Actor.findChar(cell);
		return occ == null || occ == movingBoss;
	}

	/**
	 * Rows 6 to 27 and non-pit, with floor or pedestal terrain. Walls are not checked, so hazards
	 * can still cover wall cells.
	 */
	public boolean isValidHazardBridgeCell(int cell) {
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null || !lvl.insideMap(cell)) return false;
		int y = cell / MAP_W;
		if (y < 6 || y > 27) return false;
		if (lvl.pit[cell]) return false;
		int t = lvl.map[cell];
		return t == Terrain.EMPTY || t == Terrain.EMPTY_DECO || t == Terrain.EMPTY_SP
			|| t == Terrain.PEDESTAL;
	}


	/**
	 * PEN_LINE counts only with 2 or more rounds left. A pending one-turn breather stroke
	 * therefore does not stop the pen from starting its next strong move.
	 */
	private boolean hasPrimaryHazardFor(boolean paperSide) {
		synchronized (hazardLock) {
			for (TelegraphHazard h : hazards) {
				if (paperSide) {
					if (h.kind == HazardKind.PAPER_TIDE
						|| h.kind == HazardKind.BOOK_CLAP
						|| h.kind == HazardKind.BINDING_FOLD
						|| h.kind == HazardKind.P2_INKED_TIDE) return true;
					} else {
						if (h.kind == HazardKind.PEN_CRESCENT
							|| h.kind == HazardKind.PEN_BACKFLICK
							|| h.kind == HazardKind.SPLIT_NIB_RAILS
							|| h.kind == HazardKind.SLIT_PLUNGE
							|| h.kind == HazardKind.P2_TORN_CRESCENT
							|| (h.kind == HazardKind.PEN_LINE && h.turnsRemaining >= 2)) return true;
					}
				}
		}
		return false;
	}

	/**
	 * Includes the follow-up kinds, so a combo counts as pending until its second half has
	 * resolved.
	 */
	private boolean hasMajorComboHazardPending() {
		synchronized (hazardLock) {
			for (TelegraphHazard h : hazards) {
				if (h.kind == HazardKind.MANUSCRIPT_ODD
					|| h.kind == HazardKind.MANUSCRIPT_EVEN
					|| h.kind == HazardKind.CHAIN_BREAKER
					|| h.kind == HazardKind.MERIDIAN_BEAT1
					|| h.kind == HazardKind.MERIDIAN_BEAT2) return true;
			}
		}
		return false;
	}

	private boolean hasWeakSupportHazard() {
		synchronized (hazardLock) {
			for (TelegraphHazard h : hazards) {
				if (h.kind == HazardKind.PAPER_SCATTER
					|| h.kind == HazardKind.NIB_PIN_DROP
					|| h.kind == HazardKind.PEN_LINE) return true;
			}
		}
		return false;
	}

	private boolean hasPendingHazardOfKind(HazardKind kind) {
		synchronized (hazardLock) {
			for (TelegraphHazard h : hazards) {
				if (h.kind == kind) return true;
			}
			return false;
		}
	}

	/**
	 * Animation, effects and screen feedback are skipped without a libGDX app, so the fight logic
	 * still runs where no app exists.
	 */
	private void playAttackAnim(ClockTowerTwinBoss boss, int targetCell) {
		if (boss == null || !(boss.sprite instanceof ClockTowerTwinSpiritSprite)) return;
		if (Gdx.app == null || GameScene.scene == null) return;
		((ClockTowerTwinSpiritSprite) boss.sprite).playBossCastAnim(targetCell);
	}

	private void emitVfx(VfxType type, int paramA, int paramB, float bowSign) {
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null || Gdx.app == null) return;
		lvl.getDirector().pushCombatBurst(type, paramA, paramB, bowSign);
	}


	private void notifyShieldFlash() {
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null || Gdx.app == null) return;
		lvl.getDirector().triggerShieldFlash();
	}

	private void markVisualsDirty() {
		ClockTowerBossLevel lvl = getLevel();
		if (lvl == null || Gdx.app == null) return;
		lvl.getDirector().markCombatDirty();
	}

	/**
	 * Not saved; the last variant played per slot starts at -1, meaning none.
	 */
	private final transient int[] lastSfxVariantIdx = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	private transient long lastOrigamiRiseSfxMs = 0L;
	private transient long lastOrigamiSoakSfxMs = 0L;

	private static final long ORIGAMI_RISE_SFX_COOLDOWN_MS = 90L;
	private static final long ORIGAMI_SOAK_SFX_COOLDOWN_MS = 90L;

	/**
	 * Uses wall-clock time, so walls raised in the same burst play the rise sound once per 90 ms.
	 */
	private void playOrigamiRiseDebounced() {
		if (Gdx.app == null) return;
		long now = System.currentTimeMillis();
		if (now - lastOrigamiRiseSfxMs < ORIGAMI_RISE_SFX_COOLDOWN_MS) return;
		lastOrigamiRiseSfxMs = now;
		playSoundJitter("fpd/mp3/boss/ct_origami_rise.mp3", 0.86f, 1.04f, 0.05f);
	}

	private void playOrigamiInkSoakDebounced() {
		if (Gdx.app == null) return;
		long now = System.currentTimeMillis();
		if (now - lastOrigamiSoakSfxMs < ORIGAMI_SOAK_SFX_COOLDOWN_MS) return;
		lastOrigamiSoakSfxMs = now;
		playSoundJitter("fpd/mp3/boss/ct_origami_ink_soak.mp3", 0.90f, 1.00f, 0.04f);
	}
	private static final String B_PHASE           = "enc_phase";
	private static final String B_NEXT_ASC        = "enc_next_asc";
	private static final String B_BEATS           = "enc_beats";
	private static final String B_DMG_ACC         = "enc_dmg_acc";
	private static final String B_PAPER_IDX       = "enc_paper_idx";
	private static final String B_PEN_IDX         = "enc_pen_idx";
	private static final String B_COMBO_IDX       = "enc_combo_idx";
	private static final String B_CADENCE         = "enc_cadence";
	private static final String B_ZERO_QUEUED     = "enc_zero_queued";
	private static final String B_SHIELD_HP       = "enc_shield_hp";
	private static final String B_SHIELD_TURNS    = "enc_shield_turns";
	private static final String B_MANUSCRIPT      = "enc_manuscript_turns";
	private static final String B_MS_ODD          = "enc_ms_odd";
	private static final String B_MS_EVEN         = "enc_ms_even";
	private static final String B_FALLEN_CELL     = "enc_fallen_cell";
	private static final String B_WET_INK         = "enc_wet_ink";
	private static final String B_DRIFT_PAPER     = "enc_drift_paper";
	private static final String B_DRIFT_DIR       = "enc_drift_dir";
	private static final String B_ORIGAMI_WALL    = "enc_origami_wall";
	private static final String B_ORIGAMI_SOAK    = "enc_origami_soak";
	private static final String B_HAZARDS         = "enc_hazards";

	/**
	 * Stores every logical field. The level and the audio bookkeeping are transient and are
	 * rebuilt on load.
	 */
	@Override
	public void storeInBundle(Bundle b) {
		b.put(B_PHASE, phase);
		b.put(B_NEXT_ASC, nextAscendantAfterZero);
		b.put(B_BEATS, pendulumBeats);
		b.put(B_DMG_ACC, strongSideDamageAcc);
		b.put(B_PAPER_IDX, paperMoveIndex);
		b.put(B_PEN_IDX, penMoveIndex);
		b.put(B_COMBO_IDX, comboIndex);
		b.put(B_CADENCE, cadenceCounter);
		b.put(B_ZERO_QUEUED, zeroComboQueued);
		b.put(B_SHIELD_HP, origamiShieldHP);
		b.put(B_SHIELD_TURNS, origamiShieldTurns);
		b.put(B_MANUSCRIPT, manuscriptTurns);
		b.put(B_MS_ODD, manuscriptOddCut);
		b.put(B_MS_EVEN, manuscriptEvenCut);
		b.put(B_FALLEN_CELL, fallenTwinCell);
		b.put(B_WET_INK, wetInkTurns);
		b.put(B_DRIFT_PAPER, driftPaperTurns);
		b.put(B_DRIFT_DIR, driftPaperDir);
		b.put(B_ORIGAMI_WALL, origamiWallTurns);
		b.put(B_ORIGAMI_SOAK, origamiInkSoaked);
		synchronized (hazardLock) {
			b.put(B_HAZARDS, hazards);
		}
	}

	/**
	 * Missing enums fall back to INACTIVE and INK_ASCENDANT. Int arrays are zeroed before copying,
	 * so a shorter saved array leaves zeros. Hazards replace the current list, and non-hazard
	 * entries are skipped.
	 */
	@Override
	public void restoreFromBundle(Bundle b) {
		phase = b.contains(B_PHASE) ? b.getEnum(B_PHASE, Phase.class) : Phase.INACTIVE;
		nextAscendantAfterZero = b.contains(B_NEXT_ASC)
			? b.getEnum(B_NEXT_ASC, Phase.class) : Phase.INK_ASCENDANT;
		pendulumBeats = b.getInt(B_BEATS);
		strongSideDamageAcc = b.getInt(B_DMG_ACC);
		paperMoveIndex = b.getInt(B_PAPER_IDX);
		penMoveIndex = b.getInt(B_PEN_IDX);
		comboIndex = b.getInt(B_COMBO_IDX);
		cadenceCounter = b.getInt(B_CADENCE);
		zeroComboQueued = b.getBoolean(B_ZERO_QUEUED);
		origamiShieldHP = b.getInt(B_SHIELD_HP);
		origamiShieldTurns = b.getInt(B_SHIELD_TURNS);
		manuscriptTurns = b.getInt(B_MANUSCRIPT);
		manuscriptOddCut = b.getBoolean(B_MS_ODD);
		manuscriptEvenCut = b.getBoolean(B_MS_EVEN);
		fallenTwinCell = b.getInt(B_FALLEN_CELL);
		copyArray(b.getIntArray(B_WET_INK), wetInkTurns);
		copyArray(b.getIntArray(B_DRIFT_PAPER), driftPaperTurns);
		copyArray(b.getIntArray(B_DRIFT_DIR), driftPaperDir);
		copyArray(b.getIntArray(B_ORIGAMI_WALL), origamiWallTurns);
		boolean[] soak = b.getBooleanArray(B_ORIGAMI_SOAK);
		if (soak != null) System.arraycopy(soak, 0, origamiInkSoaked, 0,
			Math.min(soak.length, origamiInkSoaked.length));
		synchronized (hazardLock) {
			hazards.clear();
			if (b.contains(B_HAZARDS)) {
				for (Bundlable br : b.getCollection(B_HAZARDS)) {
					if (br instanceof TelegraphHazard) hazards.add((TelegraphHazard) br);
				}
			}
		}
	}

	/**
	 * Copies at most dst.length entries; a null src leaves dst all zero.
	 */
	private static void copyArray(int[] src, int[] dst) {
		Arrays.fill(dst, 0);
		if (src != null) System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
	}

	/**
	 * Drives tickRound once per game tick. The low actPriority orders it after higher-priority
	 * actors that act at the same time.
	 */
	public static class EncounterTicker extends Actor {
		{
			actPriority = -10;
		}

		private transient ClockTowerBossEncounter encounter;

		public EncounterTicker() {
			super();
		}

		public void attach(ClockTowerBossEncounter encounter) {
			this.encounter = encounter;
		}

		@Override
		protected boolean act() {
			// The encounter field is transient, so after a restore it is looked up again from the
			// current level.
			if (encounter == null && Dungeon.level instanceof ClockTowerBossLevel) {
				encounter = ((ClockTowerBossLevel) Dungeon.level).getEncounter();
			}
			if (encounter != null) encounter.tickRound();
			spendConstant(TICK);
			return true;
		}
	}

	private void playSound(String asset, float vol, float pitch) {
		if (Gdx.app != null) {
			Sample.INSTANCE.play(asset, vol, pitch);
		}
	}

	private void playSoundJitter(String asset, float vol, float basePitch, float jitter) {
		if (Gdx.app != null) {
			float pitch = basePitch * Random.Float(1f - jitter, 1f + jitter);
			Sample.INSTANCE.play(asset, vol, pitch);
		}
	}

	// picks a random variant, avoiding the one last played in the same slot
	private void playVariantSound(String[] variants, int slot, float vol, float basePitch, float jitter) {
		if (Gdx.app == null || variants == null || variants.length == 0) return;
		int idx;
		if (variants.length == 1) {
			idx = 0;
		} else {
			// Example: with 3 variants and a previous index of 1, Random.Int(2) gives 0 or 1, and
			// 1 shifts to 2, so the result is 0 or 2 and never repeats.
			int prev = (slot >= 0 && slot < lastSfxVariantIdx.length) ? lastSfxVariantIdx[slot] : -1;
			idx = Random.Int(variants.length - (prev >= 0 ? 1 : 0));
			if (prev >= 0 && idx >= prev) idx++;
			if (slot >= 0 && slot < lastSfxVariantIdx.length) lastSfxVariantIdx[slot] = idx;
		}
		float pitch = basePitch * Random.Float(1f - jitter, 1f + jitter);
		Sample.INSTANCE.play(variants[idx], vol, pitch);
	}

	private void shakeScreen(float mag, float dur) {
		if (Gdx.app != null) {
			PixelScene.shake(mag, dur);
		}
	}

	private void logBossEvent(String key) {
		if (Gdx.app != null) {
			GLog.w(Messages.get(ClockTowerBossEncounter.class, key));
		}
	}

	private static int clampInt(int v, int lo, int hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	/**
	 * One telegraphed attack: the cells it will strike, a countdown, a damage range and
	 * kind-specific parameters. Its cells list may be trimmed by enforceSafeReachableTile before
	 * it is stored.
	 */
	public static class TelegraphHazard implements Bundlable {

		public HazardKind kind = HazardKind.PAPER_TIDE;
		public int turnsRemaining = 1;
		public int initialTurns = 1;

		public int minDmg = 18;
		public int maxDmg = 24;

		public int paramA = 0;
		public int paramB = 0;
		public int flowDx = 0;
		public int flowDy = 0;
		public float lineX0 = 0f, lineY0 = 0f, lineX1 = 0f, lineY1 = 0f;
		public float bowSign = 0f;
		public boolean skipNextTick = false;

		public final ArrayList<Integer> cells = new ArrayList<>();

		public TelegraphHazard() {
			super();
		}

		public TelegraphHazard(HazardKind kind, int turns, int minDmg, int maxDmg,
		                       Collection<Integer> targetCells) {
			this.kind = kind;
			this.turnsRemaining = turns;
			this.initialTurns = turns;
			this.minDmg = minDmg;
			this.maxDmg = maxDmg;
			if (targetCells != null) this.cells.addAll(targetCells);
		}

		/**
		 * True when the hazard resolves on the next counting round.
		 */
		public boolean isUrgent() {
			return turnsRemaining <= 1;
		}

		private static final String KIND       = "kind";
		private static final String TURNS      = "turns";
		private static final String INIT_TURNS = "init_turns";
		private static final String MIN_DMG    = "min_dmg";
		private static final String MAX_DMG    = "max_dmg";
		private static final String PARAM_A    = "param_a";
		private static final String PARAM_B    = "param_b";
		private static final String FLOW_DX    = "flow_dx";
		private static final String FLOW_DY    = "flow_dy";
		private static final String LINE_COORDS= "line_coords";
		private static final String BOW_SIGN   = "bow_sign";
		private static final String SKIP_NEXT_TICK = "skip_next_tick";
		private static final String CELLS      = "cells";

		@Override
		public void storeInBundle(Bundle b) {
			b.put(KIND, kind);
			b.put(TURNS, turnsRemaining);
			b.put(INIT_TURNS, initialTurns);
			b.put(MIN_DMG, minDmg);
			b.put(MAX_DMG, maxDmg);
			b.put(PARAM_A, paramA);
			b.put(PARAM_B, paramB);
			b.put(FLOW_DX, flowDx);
			b.put(FLOW_DY, flowDy);
			b.put(LINE_COORDS, new float[]{lineX0, lineY0, lineX1, lineY1});
			b.put(BOW_SIGN, bowSign);
			b.put(SKIP_NEXT_TICK, skipNextTick);
			int[] arr = new int[cells.size()];
			for (int i = 0; i < cells.size(); i++) arr[i] = cells.get(i);
			b.put(CELLS, arr);
		}

		@Override
		public void restoreFromBundle(Bundle b) {
			kind = b.getEnum(KIND, HazardKind.class);
			turnsRemaining = b.getInt(TURNS);
			initialTurns = b.getInt(INIT_TURNS);
			minDmg = b.getInt(MIN_DMG);
			maxDmg = b.getInt(MAX_DMG);
			paramA = b.getInt(PARAM_A);
			paramB = b.getInt(PARAM_B);
			flowDx = b.getInt(FLOW_DX);
			flowDy = b.getInt(FLOW_DY);
			float[] lc = b.getFloatArray(LINE_COORDS);
			if (lc != null && lc.length == 4) {
				lineX0 = lc[0]; lineY0 = lc[1]; lineX1 = lc[2]; lineY1 = lc[3];
			}
			bowSign = b.getFloat(BOW_SIGN);
			// Older saves without the key read as false.
			skipNextTick = b.contains(SKIP_NEXT_TICK) && b.getBoolean(SKIP_NEXT_TICK);
			cells.clear();
			int[] arr = b.getIntArray(CELLS);
			if (arr != null) for (int c : arr) cells.add(c);
		}
	}
}
