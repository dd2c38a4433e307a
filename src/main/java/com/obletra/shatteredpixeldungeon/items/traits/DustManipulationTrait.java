/*
 * Spends a ready dust form from DustChargeBuff on a hero's melee hit, scaling the damage and
 * adding an effect for that form: splash, cleave, knockback, a dash behind the target, roots, gas
 * or delayed extra hits. An attack can start from tryStartAttackFx or
 * tryStartPocketWatchForgedBlade, which queue an animated chain of playComboStep calls on the
 * render thread. It can also come straight from the hero's attack path. In both cases
 * applyMeleeDustProc consumes the form during the attack and stores follow-up work in the
 * transient pending fields. onHeroMeleeFinished then carries out that work and resets it, so the
 * proc has to run before the finish call of the same attack. Static helpers choose dash, weave,
 * backstep and knockback cells from the level's flat cell indices.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.DustGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.FlightBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.effects.skillfx.DustManipulationFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.FlowerMobCap;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;

import java.util.ArrayList;
import java.util.List;

public class DustManipulationTrait extends Trait implements CombatHook, WorldAndDropHook {

	// 是否在本次攻击中判定成功
	private transient boolean triggeredThisAttack = false;
	/**
	 * Set by each proc so that consumeDustSoundSuppression can tell the caller, once, to skip the
	 * normal weapon hit sound; it is cleared on that read and again in onHeroMeleeFinished.
	 */
	private transient boolean suppressNextWeaponHitSound = false;
	/**
	 * Keeps the kill flight reward to one grant per attack, because onHeroKill and
	 * onHeroMeleeFinished can both grant it.
	 */
	private transient boolean killFlightGrantedThisAttack = false;
	/**
	 * True only while onStrike runs an attack inside an animated step; applyMeleeDustProc reads it
	 * and then leaves the visuals and the splash or cleave damage to the effect's callbacks.
	 */
	private transient boolean syncFxActive = false;
	/**
	 * Base damage passed from the proc to the unevolved hammer onSplash callback; -1 means nothing
	 * is pending, and the callback resets it after reading.
	 */
	private transient int pendingHammerBaseDamage = -1;
	/**
	 * Base damage passed from the proc to the forged blade onSplash callback, with the same -1
	 * rule as the hammer value.
	 */
	private transient int pendingCleaveBaseDamage = -1;
	private transient List<Char> pendingCleaveFlanks = null;
	/**
	 * Cell the pending knockback pushes away from, or -1 for none; GREAT_CONE and a closed
	 * umbrella set it to the hero's cell at proc time.
	 */
	private transient int pendingKnockbackFromPos = -1;
	private transient boolean pendingKnockbackSlow = false;
	/**
	 * Free cell behind the target that the hero dashes to in onHeroMeleeFinished after a scythe
	 * hit; -1 when there is none.
	 */
	private transient int pendingScytheBehindCell = -1;
	/**
	 * Set by evolved bridge and great cone; onHeroMeleeFinished then calls hero.spend(1f), except
	 * while a combo is running.
	 */
	private transient boolean pendingExtraTurn = false;
	/**
	 * While true, onHeroAct keeps the per-attack flags, the extra spend is skipped and knockback
	 * resolves at once instead of through the thrown-char path.
	 */
	private transient boolean activeComboRunning = false;
	/**
	 * Zero-based index of the combo step being resolved; the proc uses it for the wanderer's
	 * per-step damage bonus, so the opening step gets no bonus.
	 */
	private transient int activeComboStepIndex = 0;
	/**
	 * Form consumed by the latest proc; onHeroMeleeFinished checks it for the scythe kill refund
	 * and then resets it to NONE.
	 */
	private transient DustChargeBuff.Form lastConsumedForm = DustChargeBuff.Form.NONE;
	// 多段攻击 (交叉斩 / 剑舞 / 弹幕) 的待结算数据
	private transient int pendingMultiBaseDamage = -1;
	/**
	 * Hero cell at proc time, used as the push origin of the rapier's second follow-up so the push
	 * goes in the direction of the original strike.
	 */
	private transient int pendingMultiOriginPos = -1;
	private transient DustChargeBuff.Form pendingMultiForm = DustChargeBuff.Form.NONE;
	/**
	 * Enemies next to the target that also take each barrage follow-up; filled in both the synced
	 * and the headless path.
	 */
	private transient List<Char> pendingBarrageSplash = null;
	/**
	 * True when an evolved multi-hit proc ran with no synced effect, so onHeroMeleeFinished deals
	 * the follow-up stages itself instead of the effect's onFollowupHit callback.
	 */
	private transient boolean pendingHeadlessMultiSettle = false;

	/**
	 * 启动尘域同步攻击特效。成功接管表现则在渲染线程排队结算,返回 false 时由调用方走原流程。
	 * 连击由回调衔接下一步。
	 */
	public static boolean tryStartAttackFx( final Hero hero, final Char enemy ) {
		// With no application or no scene there is nothing to animate, so the method returns false
		// and the caller resolves the attack the usual way.
		if (hero == null || enemy == null || Gdx.app == null || GameScene.scene == null) {
			return false;
		}
		final DustManipulationTrait trait = Trait.getTrait(hero, DustManipulationTrait.class);
		if (trait == null) return false;
		final DustChargeBuff buff = DustChargeBuff.getOrAttach(hero);
		if (buff == null || !buff.isReady() || !WeaponTypeFx.visible(hero, enemy)) {
			return false;
		}
		// Only a dust wanderer chains steps, one per queued form with a minimum of 1. Three queued
		// forms give three steps; any other subclass gets one.
		final int totalSteps = hero.subClass == HeroSubClass.DUST_WANDERER
				? Math.max(1, buff.queuedCount()) : 1;
		// Returning true hands the end of the hero's turn to this callback, and hero.next() is
		// reached on both the fallback path and the combo's final callback.
		Game.runOnRenderThread(new Callback() {
			@Override
			public void call() {
				// State can change between queuing and running, so every condition is checked
				// again before any animation starts.
				if (GameScene.scene == null || !hero.isAlive() || !enemy.isAlive()
						|| !WeaponTypeFx.visible(hero, enemy) || !buff.isReady()) {
					// If the plain attack is still possible it resolves the hero's pending synced
					// melee; otherwise the current action is dropped.
					if (GameScene.scene != null && hero.isAlive() && enemy.isAlive()
							&& hero.canAttack(enemy)) {
						hero.resolveSyncedMeleeAttack();
					} else {
						hero.curAction = null;
					}
					hero.next();
					return;
				}
				// The combo flag is only raised when more than one step is planned, so a single
				// strike still gets its extra turn and animated knockback.
				trait.activeComboRunning = totalSteps > 1;
				trait.activeComboStepIndex = 0;
				playComboStep(hero, enemy, trait, buff, 0, totalSteps, -1, false, -1, new Callback() {
					@Override public void call() {
						trait.activeComboRunning = false;
						trait.activeComboStepIndex = 0;
						hero.next();
					}
				});
			}
		});
		return true;
	}

	/**
	 * 时停怀表 → 铸剑形态:冲到敌人面前并结算锻刃攻击(流浪者可继续连击)。
	 * @return true=已启动表现或等价结算;false=未处理
	 */
	public static boolean tryStartPocketWatchForgedBlade(final Hero hero, final Char enemy,
			final Callback turnDone ) {
		if (hero == null || enemy == null || !enemy.isAlive()) return false;
		// Only a ready forged blade form qualifies; any other form leaves the pocket watch call
		// unhandled.
		if (readyForm(hero) != DustChargeBuff.Form.FORGED_BLADE) {
			return false;
		}
		final DustManipulationTrait trait = Trait.getTrait(hero, DustManipulationTrait.class);
		if (trait == null) return false;
		final DustChargeBuff buff = DustChargeBuff.getOrAttach(hero);
		if (buff == null) return false;
		// Worked out once, so the headless and animated paths dash to the same cell; -1 means no
		// free cell in front of the enemy.
		final int dashCell = findFrontDashCell(hero, enemy.pos);
		final int totalSteps = hero.subClass == HeroSubClass.DUST_WANDERER
				? Math.max(1, buff.queuedCount()) : 1;
		// Headless path: the dash, the attack and any wanderer follow-ups all run synchronously,
		// and turnDone is called before returning.
		if (Gdx.app == null || GameScene.scene == null || !WeaponTypeFx.visible(hero, enemy)) {
			if (dashCell >= 0 && dashCell != hero.pos) {
				teleportHeroCleanly(hero, dashCell);
			}
			// The previous flag is restored in finally, so an exception from attack cannot leave a
			// combo marked as running.
			boolean wasCombo = trait.activeComboRunning;
			trait.activeComboRunning = totalSteps > 1;
			try {
				hero.attack(enemy);
				if (hero.subClass == HeroSubClass.DUST_WANDERER) {
					executeHeadlessFollowupCombo(hero, enemy, buff, totalSteps - 1);
				}
			} finally {
				trait.activeComboRunning = wasCombo;
			}
			if (turnDone != null) turnDone.call();
			return true;
		}
		final DustManipulationTrait finalTrait = trait;
		final DustChargeBuff finalBuff = buff;
		final int finalDashCell = dashCell;
		final int finalTotalSteps = totalSteps;
		Game.runOnRenderThread(new Callback() {
			@Override
			public void call() {
				// If the form was spent or either side died before the render thread ran this, the
				// turn just ends with no attack.
				if (GameScene.scene == null || !hero.isAlive() || !enemy.isAlive()
						|| readyForm(hero) != DustChargeBuff.Form.FORGED_BLADE) {
					if (turnDone != null) turnDone.call();
					return;
				}
				finalTrait.activeComboRunning = finalTotalSteps > 1;
				finalTrait.activeComboStepIndex = 0;
				// Step 0 is marked as remote, so the hero teleports to the preset dash cell when
				// the blow lands and attacks with hero.attack.
				playComboStep(hero, enemy, finalTrait, finalBuff, 0, finalTotalSteps,
						-1, true, finalDashCell, new Callback() {
					@Override public void call() {
						finalTrait.activeComboRunning = false;
						finalTrait.activeComboStepIndex = 0;
						if (turnDone != null) turnDone.call();
					}
				});
			}
		});
		return true;
	}

	/**
	 * Plays one animated dust step and chains the next step from onStepDone, so each strike starts
	 * only after the previous animation finishes. Every early exit calls onAllDone.
	 */
	private static void playComboStep( final Hero hero, final Char enemy,
			final DustManipulationTrait trait, final DustChargeBuff buff,
			final int stepIndex, final int totalSteps, final int weaveFromCell,
			final boolean remoteForgedWave, final int presetDashCell, final Callback onAllDone ) {
		if (GameScene.scene == null || !hero.isAlive() || !enemy.isAlive() || !buff.isReady()) {
			if (onAllDone != null) onAllDone.call();
			return;
		}
		final DustChargeBuff.Form form = buff.activeForm();
		// With no form or no line of sight, only the first step still has the hero's own pending
		// melee to resolve; later steps simply stop the chain.
		if (form == DustChargeBuff.Form.NONE || !WeaponTypeFx.visible(hero, enemy)) {
			if (stepIndex == 0 && hero.canAttack(enemy)) {
				hero.resolveSyncedMeleeAttack();
			}
			if (onAllDone != null) onAllDone.call();
			return;
		}
		// Only peeked here to pick the visual; the proc consumes the umbrella state during the
		// strike.
		final boolean umbClosed = buff.isNextUmbrellaClosed();
		final boolean isRemoteForged = remoteForgedWave && form == DustChargeBuff.Form.FORGED_BLADE;
		final int dashCell;
		// Remote forged blade uses the preset front cell and scythe uses the cell behind the
		// enemy, which may be -1; other forms do not dash.
		if (isRemoteForged) {
			dashCell = presetDashCell;
		} else if (form == DustChargeBuff.Form.SCYTHE) {
			dashCell = findBehindCell(hero, enemy);
		} else {
			dashCell = -1;
		}

		// Splash targets are collected before the strike so the effect can draw them. Hammer takes
		// live enemies in the eight cells around the target; forged blade takes flanks seen from
		// the cell the hero will stand on.
		final ArrayList<Char> splashed = new ArrayList<>();
		if (form == DustChargeBuff.Form.WAR_HAMMER) {
			for (int offset : PathFinder.NEIGHBOURS9) {
				if (offset == 0) continue;
				int c = enemy.pos + offset;
				if (c < 0 || c >= Dungeon.level.length()) continue;
				Char splashTarget = Actor.findChar(c);
				if (splashTarget != null && splashTarget != hero
						&& splashTarget.alignment == Char.Alignment.ENEMY
						&& splashTarget.isAlive()) {
					splashed.add(splashTarget);
				}
			}
		} else if (form == DustChargeBuff.Form.FORGED_BLADE) {
			int cleaveFrom = dashCell >= 0 ? dashCell : hero.pos;
			splashed.addAll(findCleaveFlanks(hero, cleaveFrom, enemy));
		}
		final boolean formEvolved = isFormEvolved(hero, form);
		// A further step needs a wanderer, steps left in the budget and more than one queued form,
		// because this step's strike uses up the current one. For example, totalSteps 3, stepIndex
		// 1 and queuedCount 2 give true.
		final boolean hasMoreAfterThis = hero.subClass == HeroSubClass.DUST_WANDERER
				&& stepIndex + 1 < totalSteps
				&& buff.queuedCount() > 1;
		DustManipulationFx.Options opts = new DustManipulationFx.Options();
		opts.splashTargets = splashed;
		opts.umbrellaClosed = umbClosed;
		opts.evolved = formEvolved;
		opts.remoteWave = isRemoteForged;
		opts.dashCell = dashCell;
		opts.weaveFromCell = weaveFromCell;
		opts.hasNextCombo = hasMoreAfterThis;
		opts.comboStepIndex = stepIndex;
		opts.comboTotal = totalSteps;
		// A one-element array lets onStrike reach the effect object, which is only created after
		// the callback.
		final DustManipulationFx[] fxHolder = new DustManipulationFx[1];
		Callback onStrike = new Callback() {
			@Override
			public void call() {
				// The remote blade dash happens when the blow lands, and only if the cell is still
				// free.
				if (isRemoteForged && dashCell >= 0 && dashCell != hero.pos
						&& isHeroDashCell(hero, dashCell)) {
					teleportHeroCleanly(hero, dashCell);
				}
				trait.syncFxActive = true;
				trait.activeComboStepIndex = stepIndex;
				// Pending values are reset before the attack so that a value left by an earlier
				// step cannot be settled again in this one.
				trait.pendingHammerBaseDamage = -1;
				trait.pendingCleaveBaseDamage = -1;
				trait.pendingCleaveFlanks = form == DustChargeBuff.Form.FORGED_BLADE ? splashed : null;
				trait.pendingMultiBaseDamage = -1;
				trait.pendingMultiForm = DustChargeBuff.Form.NONE;
				trait.pendingBarrageSplash = form == DustChargeBuff.Form.WAR_HAMMER && formEvolved
						? splashed : null;
				trait.pendingHeadlessMultiSettle = false;
				boolean hit;
				try {
					// The first non-remote step resolves the hero's already-started melee; later
					// steps and the remote blade make a fresh hero.attack.
					if (stepIndex == 0 && !isRemoteForged) {
						hit = hero.resolveSyncedMeleeAttack();
					} else {
						hit = hero.attack(enemy);
					}
				} finally {
					trait.syncFxActive = false;
				}
				if (fxHolder[0] != null) {
					fxHolder[0].setAttackHit(hit);
				}
			}
		};
		// Splash damage is dealt only after the strike, from the base damage the proc stored
		// during it.
		Callback onSplash = null;
		if (form == DustChargeBuff.Form.WAR_HAMMER || form == DustChargeBuff.Form.FORGED_BLADE) {
			onSplash = new Callback() {
				@Override
				public void call() {
					// Evolved hammer skips this splash, because its neighbours are hit by the
					// barrage proc and its follow-ups instead.
					if (form == DustChargeBuff.Form.WAR_HAMMER && !formEvolved) {
						int baseDmg = trait.pendingHammerBaseDamage;
						trait.pendingHammerBaseDamage = -1;
						// -1 means the proc did not store a value, as on a miss, so no splash is
						// dealt.
						if (baseDmg < 0) return;
						for (Char splashTarget : splashed) {
							if (splashTarget == null || !splashTarget.isAlive()) continue;
							// Each target's armour roll is subtracted and the result clamped at 0.
							// Base 12 against a roll of 5 deals 7; against a roll of 15 it deals
							// 0.
							int aoeDmg = Math.max(0, baseDmg - splashTarget.drRoll());
							splashTarget.damage(aoeDmg, hero);
							if (!splashTarget.isAlive()) {
								FlightBuff.grantDustStepFlight(hero);
							}
						}
					} else if (form == DustChargeBuff.Form.FORGED_BLADE) {
						int cleaveDmg = trait.pendingCleaveBaseDamage;
						trait.pendingCleaveBaseDamage = -1;
						if (cleaveDmg < 0) return;
						for (Char flank : splashed) {
							if (flank == null || !flank.isAlive()) continue;
							int dmg = Math.max(0, cleaveDmg - flank.drRoll());
							flank.damage(dmg, hero);
							if (!flank.isAlive()) {
								FlightBuff.grantDustStepFlight(hero);
							}
						}
					}
				}
			};
		}
		// Only these three evolved forms get staged follow-up hits from the effect; evolved bridge
		// gets its extra turn instead.
		if (formEvolved && (form == DustChargeBuff.Form.SHORT_SWORD
				|| form == DustChargeBuff.Form.RAPIER
				|| form == DustChargeBuff.Form.WAR_HAMMER)) {
			opts.onFollowupHit = new DustManipulationFx.FollowupCallback() {
				@Override
				public void onHit( int hitStage ) {
					applySyncedFollowupHit(hero, enemy, trait, hitStage);
				}
			};
		}
		final Callback onStepDone = new Callback() {
			@Override
			public void call() {
				if (hasMoreAfterThis && hero.isAlive() && enemy.isAlive() && buff.isReady()) {
					int prevHeroPos = hero.pos;
					DustChargeBuff.Form nextForm = buff.activeForm();
					int passWeaveFrom = -1;
					// Before the next strike the hero moves. Evolved bridge backs off to a
					// distance of 4 if the target is within 2 or out of reach, and evolved hammer
					// backs off to 3 in the same case. Any other form weaves to a cell next to the
					// target, preferring the far side after rapier, cone, umbrella or short sword.
					if (nextForm == DustChargeBuff.Form.BRIDGE && hasSpiralSnipe(hero)) {
						if (Dungeon.level.distance(hero.pos, enemy.pos) < 3
								|| !canDustReach(hero, enemy)) {
							int backCell = findBackstepRangeCell(hero, enemy, 4, spiralSnipeRange(hero));
							if (backCell >= 0 && backCell != hero.pos) {
								teleportHeroCleanly(hero, backCell);
								// The old cell is passed on so the next effect can draw the weave
								// starting from there.
								passWeaveFrom = prevHeroPos;
							}
						}
					} else if (nextForm == DustChargeBuff.Form.WAR_HAMMER && hasDustBarrage(hero)) {
						if (Dungeon.level.distance(hero.pos, enemy.pos) < 2
								|| !canDustReach(hero, enemy)) {
							int backCell = findBackstepRangeCell(hero, enemy, 3, dustBarrageRange(hero));
							if (backCell >= 0 && backCell != hero.pos) {
								teleportHeroCleanly(hero, backCell);
								passWeaveFrom = prevHeroPos;
							}
						}
					} else {
						boolean preferFlip = form == DustChargeBuff.Form.RAPIER
								|| form == DustChargeBuff.Form.GREAT_CONE
								|| form == DustChargeBuff.Form.DUST_UMBRELLA
								|| form == DustChargeBuff.Form.SHORT_SWORD;
						int nextPos = findWeaveStepCell(hero, enemy, preferFlip);
						if (nextPos >= 0 && nextPos != hero.pos) {
							teleportHeroCleanly(hero, nextPos);
							passWeaveFrom = prevHeroPos;
						}
					}
					// The chain continues only if the next strike can connect: melee reach,
					// adjacency, dust reach, or a bridge within 2.
					if (hero.canAttack(enemy) || Dungeon.level.adjacent(hero.pos, enemy.pos)
							|| canDustReach(hero, enemy)
							|| (nextForm == DustChargeBuff.Form.BRIDGE
								&& Dungeon.level.distance(hero.pos, enemy.pos) <= 2)) {
						playComboStep(hero, enemy, trait, buff, stepIndex + 1, totalSteps,
								passWeaveFrom, false, -1, onAllDone);
						return;
					}
				}
				if (onAllDone != null) onAllDone.call();
			}
		};
		fxHolder[0] = DustManipulationFx.playSynced(hero, enemy, form, opts,
				onStrike, onSplash, onStepDone);
		// If the effect could not be created, the attack is resolved directly and the chain ends.
		if (fxHolder[0] == null) {
			if (stepIndex == 0 && !isRemoteForged) {
				hero.resolveSyncedMeleeAttack();
			} else {
				hero.attack(enemy);
			}
			if (onAllDone != null) onAllDone.call();
		}
	}

	/** 无表现时的后续连击结算。 */
	public static void executeHeadlessFollowupCombo( Hero hero, Char enemy,
			DustChargeBuff buff, int remainingSteps ) {
		if (hero == null || enemy == null || buff == null) {
			return;
		}
		// The trait may be absent; the combo fields are only touched when it is present.
		DustManipulationTrait trait = Trait.getTrait(hero, DustManipulationTrait.class);
		boolean prevCombo = trait != null && trait.activeComboRunning;
		if (trait != null && remainingSteps > 0) {
			trait.activeComboRunning = true;
		}
		try {
			// Each loop weaves the hero to the far side of the target and attacks again. The loop
			// stops early on a death or when no form is ready.
			for (int s = 0; s < remainingSteps && hero.isAlive() && enemy.isAlive() && buff.isReady(); s++) {
				int nextPos = findWeaveStepCell(hero, enemy, true);
				if (nextPos >= 0 && nextPos != hero.pos) {
					teleportHeroCleanly(hero, nextPos);
				}
				if (!hero.canAttack(enemy) && !Dungeon.level.adjacent(hero.pos, enemy.pos)
						&& !canDustReach(hero, enemy)) {
					break;
				}
				if (trait != null) {
					// Numbered from 1 because the opening attack was step 0, so each follow-up
					// gets the growing weave bonus.
					trait.activeComboStepIndex = s + 1;
				}
				hero.attack(enemy);
			}
		} finally {
			if (trait != null) {
				trait.activeComboStepIndex = 0;
				trait.activeComboRunning = prevCombo;
			}
		}
	}

	@Override
	public boolean innate() {
		return true;
	}

	@Override
	public int icon() {
		return 50;
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public String traitDesc() {
		return Messages.get(this, "desc");
	}

	@Override
	public void onTraitAdded( Hero hero ) {
		super.onTraitAdded(hero);
		// 添加特性时确保已挂上尘能充能 buff
		DustChargeBuff.getOrAttach(hero);
	}

	// ============================================================
	// 状态查询
	// ============================================================

	public static DustChargeBuff.Form readyForm( Hero hero ) {
		// Returns NONE for a null hero or a hero without the trait, so every query helper below
		// reports the effect as off for such heroes.
		if (hero == null || !Trait.hasTrait(hero, DustManipulationTrait.class)) {
			return DustChargeBuff.Form.NONE;
		}
		DustChargeBuff buff = DustChargeBuff.getOrAttach(hero);
		return buff != null ? buff.activeForm() : DustChargeBuff.Form.NONE;
	}

	// 流浪者天赋 T3-1:1点=尘爆弹幕,2点=螺旋狙击,3点=剑舞/交叉斩
	public static boolean hasDustBarrage( Hero hero ) {
		return hero != null
				&& hero.subClass == HeroSubClass.DUST_WANDERER
				&& hero.pointsInTalent(Talent.WANDERER_T3_1) >= 1;
	}

	public static boolean hasSpiralSnipe( Hero hero ) {
		return hero != null
				&& hero.subClass == HeroSubClass.DUST_WANDERER
				&& hero.pointsInTalent(Talent.WANDERER_T3_1) >= 2;
	}

	public static boolean hasSwordDance( Hero hero ) {
		return hero != null
				&& hero.subClass == HeroSubClass.DUST_WANDERER
				&& hero.pointsInTalent(Talent.WANDERER_T3_1) >= 3;
	}

	public static boolean hasCrossSlash( Hero hero ) {
		return hero != null
				&& hero.subClass == HeroSubClass.DUST_WANDERER
				&& hero.pointsInTalent(Talent.WANDERER_T3_1) >= 3;
	}

	/** 形态对应的 T3-1 进化是否已激活。 */
	public static boolean isFormEvolved( Hero hero, DustChargeBuff.Form form ) {
		// Only these four forms have an evolved version; every other form returns false.
		if (hero == null || form == null) return false;
		switch (form) {
			case SHORT_SWORD:  return hasCrossSlash(hero);
			case RAPIER:       return hasSwordDance(hero);
			case BRIDGE:       return hasSpiralSnipe(hero);
			case WAR_HAMMER:   return hasDustBarrage(hero);
			default:           return false;
		}
	}

	public static int spiralSnipeRange( Hero hero ) {
		// The 7-tile range exists only with spiral snipe; 0 makes canDustReach treat the form as
		// melee.
		return hasSpiralSnipe(hero) ? 7 : 0;
	}

	/** 尘爆弹幕射程;0 表示未解锁。 */
	public static int dustBarrageRange( Hero hero ) {
		return hasDustBarrage(hero) ? 4 : 0;
	}

	// ============================================================
	// 桥形态
	// ============================================================
	// 未进化的桥形态攻击距离 +1
	public static int bonusReach( Hero hero ) {
		return readyForm(hero) == DustChargeBuff.Form.BRIDGE && !hasSpiralSnipe(hero) ? 1 : 0;
	}

	/** 进化的桥/战锤形态可远程命中:距离在射程内且弹道直达目标。 */
	public static boolean canDustReach( Hero hero, Char enemy ) {
		if (hero == null || enemy == null || Dungeon.level == null) return false;
		DustChargeBuff.Form form = readyForm(hero);
		int range = 0;
		if (form == DustChargeBuff.Form.BRIDGE && hasSpiralSnipe(hero)) {
			range = spiralSnipeRange(hero);
		} else if (form == DustChargeBuff.Form.WAR_HAMMER && hasDustBarrage(hero)) {
			range = dustBarrageRange(hero);
		}
		// A range of 1 or less means there is no ranged form, so reach falls back to normal melee
		// checks.
		if (range <= 1) {
			return false;
		}
		if (Dungeon.level.distance(hero.pos, enemy.pos) > range) {
			return false;
		}
		// The projectile path must stop on the target's cell, so any character or wall in between
		// makes the reach fail.
		Ballistica shot = new Ballistica(hero.pos, enemy.pos, Ballistica.PROJECTILE);
		return shot.collisionPos == enemy.pos;
	}

	// ============================================================
	// 细剑：必中
	// ============================================================

	/** 细剑形态必中。 */
	public static boolean guaranteedHit( Hero hero ) {
		return readyForm(hero) == DustChargeBuff.Form.RAPIER;
	}

	/** 有就绪形态时命中翻倍。 */
	public static float accuracyMultiplier( Hero hero ) {
		return readyForm(hero) != DustChargeBuff.Form.NONE ? 2.0f : 1.0f;
	}

	/** 连击是否进行中。 */
	public static boolean isComboRunning( Hero hero ) {
		DustManipulationTrait trait = Trait.getTrait(hero, DustManipulationTrait.class);
		return trait != null && trait.activeComboRunning;
	}

	// ============================================================
	// 攻击结算触发
	// ============================================================
	/**
	 * 近战命中结算:若有就绪形态则消耗它,并按形态修正伤害与附加效果。
	 */
	public static int applyMeleeDustProc( Hero hero, Char enemy, int damage ) {
		if (hero == null || enemy == null || !Trait.hasTrait(hero, DustManipulationTrait.class)) {
			return damage;
		}
		DustChargeBuff buff = DustChargeBuff.getOrAttach(hero);
		if (buff == null || !buff.isReady()) {
			return damage;
		}
		// The form is spent here, before any damage changes, so a hit always costs it; misses are
		// charged in onHeroMeleeFinished.
		DustChargeBuff.Form form = buff.consumeForm();
		DustManipulationTrait trait = Trait.getTrait(hero, DustManipulationTrait.class);
		// Per-attack pending state is reset on each proc so that nothing from an earlier attack
		// can be settled by this one.
		if (trait != null) {
			trait.triggeredThisAttack = true;
			trait.suppressNextWeaponHitSound = true;
			trait.killFlightGrantedThisAttack = false;
			trait.lastConsumedForm = form;
			trait.pendingKnockbackFromPos = -1;
			trait.pendingKnockbackSlow = false;
			trait.pendingScytheBehindCell = -1;
			trait.pendingExtraTurn = false;
			trait.pop(hero);
		}
		// 流浪者 T3-3:连击第 k 步伤害 +(1%+3%×点数)×k
		if (hero.subClass == HeroSubClass.DUST_WANDERER
				&& hero.hasTalent(Talent.WANDERER_T3_3)
				&& trait != null
				&& trait.activeComboStepIndex > 0) {
			int weavePts = hero.pointsInTalent(Talent.WANDERER_T3_3);
			// Step 2 with 2 points gives 2 × (0.01 + 0.06) = 0.14, so 50 damage becomes 57.
			float stepBonus = trait.activeComboStepIndex * (0.01f + 0.03f * weavePts);
			damage = Math.round(damage * (1f + stepBonus));
		}
		// True when the animated effect drives this attack; the form cases then skip their own
		// visuals and leave splash to the effect's callbacks.
		boolean synced = trait != null && trait.syncFxActive;
		// Captured after the weave bonus, so every splash, cleave and follow-up below scales from
		// the boosted value.
		int baseDamage = damage;
		switch (form) {
			case SHORT_SWORD:
				if (hasCrossSlash(hero)) {
					// Evolved short sword deals 1.3× now and another 1.3× of base at follow-up
					// stage 1. Base 20 gives 26 now, then 26 minus armour.
					damage = Math.round(baseDamage * 1.3f);
					if (trait != null) {
						trait.pendingMultiBaseDamage = baseDamage;
						trait.pendingMultiOriginPos = hero.pos;
						trait.pendingMultiForm = form;
						trait.pendingHeadlessMultiSettle = !synced;
					}
					// With no synced effect, the evolved visual is played here once, and the
					// follow-up is left for onHeroMeleeFinished.
					if (!synced) {
						DustManipulationFx.Options opt = new DustManipulationFx.Options();
						opt.evolved = true;
						DustManipulationFx.playSynced(hero, enemy, form, opt, null, null, null);
					}
					playSoundSafe("sounds/hit_slash.mp3", 1.05f, 1.15f);
					showFormPopup(hero, form, true, true);
				} else {
					damage = Math.round(damage * 2.2f);
					if (!synced) {
						DustManipulationFx.play(hero, enemy, DustChargeBuff.Form.SHORT_SWORD, null);
					}
					playSoundSafe("sounds/hit_slash.mp3", 1.0f, 1.15f);
					showFormPopup(hero, form, true, false);
				}
				break;
			case RAPIER:
				if (hasSwordDance(hero)) {
					// Sword dance trades 0.8× now for follow-ups of 0.8× and 1.3× of base, the
					// second of which also knocks the target back.
					damage = Math.round(baseDamage * 0.8f);
					if (trait != null) {
						trait.pendingMultiBaseDamage = baseDamage;
						trait.pendingMultiOriginPos = hero.pos;
						trait.pendingMultiForm = form;
						trait.pendingHeadlessMultiSettle = !synced;
					}
					if (!synced) {
						DustManipulationFx.Options opt = new DustManipulationFx.Options();
						opt.evolved = true;
						DustManipulationFx.playSynced(hero, enemy, form, opt, null, null, null);
					}
					playSoundSafe("sounds/hit_stab.mp3", 1.0f, 1.18f);
					showFormPopup(hero, form, true, true);
				} else {
					damage = Math.round(damage * 1.6f);
					if (!synced) {
						DustManipulationFx.play(hero, enemy, DustChargeBuff.Form.RAPIER, null);
					}
					playSoundSafe("sounds/hit_stab.mp3", 1.0f, 1.1f);
					showFormPopup(hero, form, true, false);
				}
				break;
			case BRIDGE:
				if (hasSpiralSnipe(hero)) {
					// Evolved bridge deals 2.75× and flags an extra turn of spent time.
					damage = Math.round(baseDamage * 2.75f);
					if (trait != null) {
						trait.pendingExtraTurn = true;
					}
					if (!synced) {
						DustManipulationFx.Options opt = new DustManipulationFx.Options();
						opt.evolved = true;
						DustManipulationFx.playSynced(hero, enemy, form, opt, null, null, null);
					}
					playSoundSafe("fpd/mp3/eiv/eiv_needle_pierce.mp3", 1.05f, 1.05f);
					showFormPopup(hero, form, true, true);
				} else {
					// Unevolved bridge adds 30% per tile of distance, counting at least 1 tile.
					// Distance 2 gives ×1.6.
					int dist = Dungeon.level != null ? Math.max(1, Dungeon.level.distance(hero.pos, enemy.pos)) : 1;
					damage = Math.round(damage * (1f + 0.3f * dist));
					if (!synced) {
						DustManipulationFx.play(hero, enemy, DustChargeBuff.Form.BRIDGE, null);
					}
					playSoundSafe("sounds/hit_stab.mp3", 0.95f, 1.2f);
					showFormPopup(hero, form, true, false);
				}
				break;
			case WAR_HAMMER:
				if (hasDustBarrage(hero)) {
					// Barrage deals 0.35× to the target and its neighbours at once, then 0.55× and
					// 0.85× in the follow-ups. Base 40 gives 14, 22 and 34 before armour.
					float w1 = 0.35f;
					damage = Math.round(baseDamage * w1);
					playSoundSafe("sounds/hit_slash.mp3", 0.95f, 1.35f);
					showFormPopup(hero, form, true, true);

					ArrayList<Char> splashed = collectNeighbours9Enemies(hero, enemy);
					int w1Raw = Math.round(baseDamage * w1);
					for (Char sp : splashed) {
						if (sp == null || !sp.isAlive()) continue;
						int aoeDmg = Math.max(0, w1Raw - sp.drRoll());
						sp.damage(aoeDmg, hero);
						if (!sp.isAlive()) {
							FlightBuff.grantDustStepFlight(hero);
						}
					}
					if (trait != null) {
						trait.pendingMultiBaseDamage = baseDamage;
						trait.pendingMultiOriginPos = hero.pos;
						trait.pendingMultiForm = form;
						trait.pendingBarrageSplash = splashed;
						trait.pendingHeadlessMultiSettle = !synced;
					}
					if (!synced) {
						DustManipulationFx.Options opt = new DustManipulationFx.Options();
						opt.evolved = true;
						opt.splashTargets = splashed;
						DustManipulationFx.playSynced(hero, enemy, form, opt, null, null, null);
					}
				} else {
					// Unevolved hammer deals 1.5× to the target; neighbours take the full base
					// minus armour, either now when headless or later in onSplash when synced.
					damage = Math.round(damage * 1.5f);
					playSoundSafe("sounds/hit_crush.mp3", 1.0f, 0.9f);
					showFormPopup(hero, form, true, false);
					if (synced) {
						trait.pendingHammerBaseDamage = baseDamage;
					} else if (Dungeon.level != null) {
						ArrayList<Char> splashed = collectNeighbours9Enemies(hero, enemy);
						DustManipulationFx.play(hero, enemy, DustChargeBuff.Form.WAR_HAMMER, splashed);
						for (Char splashTarget : splashed) {
							int aoeDmg = Math.max(0, baseDamage - splashTarget.drRoll());
							splashTarget.damage(aoeDmg, hero);
							if (!splashTarget.isAlive()) {
								FlightBuff.grantDustStepFlight(hero);
							}
						}
					}
				}
				break;
			case SCYTHE:
				// A free cell behind the target doubles the damage, and the hero dashes there
				// after the attack; without one the hit deals 1.25× and shows the front-side
				// popup.
				int behindCell = findBehindCell(hero, enemy);
				if (behindCell >= 0) {
					damage = Math.round(damage * 2.0f);
					if (trait != null) {
						trait.pendingScytheBehindCell = behindCell;
					}
					showFormPopup(hero, form, true);
				} else {
					damage = Math.round(damage * 1.25f);
					if (hero.sprite != null) {
						hero.sprite.showStatus(0x00FF00, Messages.get(DustChargeBuff.class, "scythe_front_popup"));
					}
				}
				if (!synced) {
					DustManipulationFx.play(hero, enemy, DustChargeBuff.Form.SCYTHE, null);
				}
				playSoundSafe("sounds/hit_slash.mp3", 1.15f, 0.85f);
				break;
			case FORGED_BLADE:
				// Forged blade deals 1.4× to the target; its flanks take the unscaled base minus
				// armour.
				damage = Math.round(damage * 1.4f);
				playSoundSafe("sounds/hit_slash.mp3", 1.05f, 1.05f);
				showFormPopup(hero, form, true);
				if (synced) {
					trait.pendingCleaveBaseDamage = baseDamage;
				} else if (Dungeon.level != null) {
					List<Char> flanks = findCleaveFlanks(hero, hero.pos, enemy);
					DustManipulationFx.play(hero, enemy, DustChargeBuff.Form.FORGED_BLADE, flanks);
					for (Char flank : flanks) {
						if (flank == null || !flank.isAlive()) continue;
						int fDmg = Math.max(0, baseDamage - flank.drRoll());
						flank.damage(fDmg, hero);
						if (!flank.isAlive()) {
							FlightBuff.grantDustStepFlight(hero);
						}
					}
				}
				break;
			case GREAT_CONE:
				// Great cone deals 1.75×, pushes the target away from the hero's cell and flags an
				// extra turn.
				damage = Math.round(damage * 1.75f);
				if (trait != null) {
					trait.pendingKnockbackFromPos = hero.pos;
					trait.pendingKnockbackSlow = false;
					trait.pendingExtraTurn = true;
				}
				if (!synced) {
					DustManipulationFx.play(hero, enemy, DustChargeBuff.Form.GREAT_CONE, null);
				}
				playSoundSafe("sounds/hit_crush.mp3", 1.1f, 0.85f);
				showFormPopup(hero, form, true);
				break;
			case CHAIN:
				// Chain halves the damage but keeps the target rooted for at least 2 turns.
				damage = Math.round(damage * 0.5f);
				if (enemy.isAlive()) {
					Buff.prolong(enemy, Roots.class, 2f);
				}
				if (!synced) {
					DustManipulationFx.play(hero, enemy, DustChargeBuff.Form.CHAIN, null);
				}
				playSoundSafe("fpd/mp3/eiv/eiv_dust_chain.mp3", 1.0f, 1.0f);
				showFormPopup(hero, form, true);
				break;
			case DUST_UMBRELLA:
				// The umbrella state is consumed here. Closed, it deals 1.25× with knockback and
				// slow; open, damage is unchanged and a 5×5 dust cloud is seeded around the hero.
				boolean closed = buff.consumeUmbrellaClosed();
				if (closed) {
					damage = Math.round(damage * 1.25f);
					if (trait != null) {
						trait.pendingKnockbackFromPos = hero.pos;
						trait.pendingKnockbackSlow = true;
					}
					playSoundSafe("sounds/hit_slash.mp3", 1.0f, 1.2f);
					showFormPopup(hero, form, true);
				} else {
					seedDustGas(hero.pos);
					playSoundSafe("fpd/mp3/eiv/eiv_dust_puff.mp3", 1.0f, 1.0f);
					showFormPopup(hero, form, false);
				}
				if (!synced) {
					DustManipulationFx.Options opt = new DustManipulationFx.Options();
					opt.umbrellaClosed = closed;
					DustManipulationFx.playSynced(hero, enemy, DustChargeBuff.Form.DUST_UMBRELLA,
							opt, null, null, null);
				}
				break;
			default:
				break;
		}
		// Called for every consumed form, whatever the case above.
		FlowerMobCap.grantPetalDustShield(hero);
		return damage;
	}

	public static boolean consumeDustSoundSuppression( Hero hero ) {
		if (hero == null) return false;
		DustManipulationTrait trait = Trait.getTrait(hero, DustManipulationTrait.class);
		// A one-shot read: the flag is cleared as soon as it is reported.
		if (trait != null && trait.suppressNextWeaponHitSound) {
			trait.suppressNextWeaponHitSound = false;
			return true;
		}
		return false;
	}

	/** 攻击结束后的收尾处理。 */
	public static void onHeroMeleeFinished( Hero hero, Char enemy ) {
		onHeroMeleeFinished(hero, enemy, true, true);
	}

	public static void onHeroMeleeFinished( Hero hero, Char enemy, boolean hit, boolean isMeleeAttack ) {
		DustManipulationTrait trait = Trait.getTrait(hero, DustManipulationTrait.class);
		if (trait == null) {
			return;
		}
		// Cleared even if no hit sound was requested, so the flag cannot carry over to the next
		// attack.
		trait.suppressNextWeaponHitSound = false;
		if (!trait.triggeredThisAttack) {
			// With no proc, a missed melee swing still spends the ready form, so a miss costs
			// charge just as a hit does.
			if (isMeleeAttack && !hit && enemy != null && enemy != hero) {
				DustChargeBuff buff = DustChargeBuff.getOrAttach(hero);
				if (buff != null && buff.isReady()) {
					buff.consumeForm();
				}
			}
			return;
		}
		trait.triggeredThisAttack = false;

		int scytheBehind = trait.pendingScytheBehindCell;
		trait.pendingScytheBehindCell = -1;
		// The cell is checked again because it may have filled between the proc and now.
		if (scytheBehind >= 0 && hero.isAlive() && isHeroDashCell(hero, scytheBehind)) {
			teleportHeroCleanly(hero, scytheBehind);
		}

		int kbFrom = trait.pendingKnockbackFromPos;
		boolean kbSlow = trait.pendingKnockbackSlow;
		trait.pendingKnockbackFromPos = -1;
		trait.pendingKnockbackSlow = false;
		if (kbFrom >= 0 && enemy != null && enemy.isAlive()) {
			knockbackOneTile(hero, enemy, kbFrom);
			if (kbSlow && enemy.isAlive()) {
				Buff.prolong(enemy, Slow.class, 1f);
			}
		}

		if (trait.pendingExtraTurn) {
			trait.pendingExtraTurn = false;
			// Inside a combo the steps are chained without spending this extra turn of time.
			if (!trait.activeComboRunning) {
				hero.spend(1f);
			}
		}

		// Only when no synced effect drove the stages; rapier and hammer then settle both stages
		// in a row.
		if (trait.pendingHeadlessMultiSettle && trait.pendingMultiBaseDamage >= 0) {
			trait.pendingHeadlessMultiSettle = false;
			if (trait.pendingMultiForm == DustChargeBuff.Form.SHORT_SWORD) {
				applySyncedFollowupHit(hero, enemy, trait, 1);
			} else if (trait.pendingMultiForm == DustChargeBuff.Form.RAPIER) {
				applySyncedFollowupHit(hero, enemy, trait, 1);
				applySyncedFollowupHit(hero, enemy, trait, 2);
			} else if (trait.pendingMultiForm == DustChargeBuff.Form.WAR_HAMMER) {
				applySyncedFollowupHit(hero, enemy, trait, 1);
				applySyncedFollowupHit(hero, enemy, trait, 2);
			}
		}

		if (enemy != null && !enemy.isAlive()) {
			// Shares the once-per-attack flag with onHeroKill, so a kill grants flight only once.
			if (!trait.killFlightGrantedThisAttack) {
				trait.killFlightGrantedThisAttack = true;
				FlightBuff.grantDustStepFlight(hero);
			}
			// After a scythe kill, the wanderer makes up to one roll per T3-3 point, each only
			// while queuedCount is below maxStack.
			if (trait.lastConsumedForm == DustChargeBuff.Form.SCYTHE
					&& hero.subClass == HeroSubClass.DUST_WANDERER
					&& hero.hasTalent(Talent.WANDERER_T3_3)) {
				int refund = hero.pointsInTalent(Talent.WANDERER_T3_3);
				DustChargeBuff dust = DustChargeBuff.getOrAttach(hero);
				if (dust != null) {
					for (int r = 0; r < refund; r++) {
						if (dust.queuedCount() < dust.maxStack()) {
							dust.rollReadyForm(false);
						}
					}
				}
			}
		}
		trait.lastConsumedForm = DustChargeBuff.Form.NONE;
	}

	/**
	 * Deals one stage of an evolved multi-hit from pendingMultiBaseDamage; each form's last stage
	 * clears the pending data so later calls do nothing. With rapier base 30 and armour 4, stage 1
	 * deals 24 − 4 = 20 and stage 2 deals 39 − 4 = 35, then pushes the target.
	 */
	private static void applySyncedFollowupHit( Hero hero, Char enemy,
			DustManipulationTrait trait, int hitStage ) {
		if (hero == null || trait == null || trait.pendingMultiBaseDamage < 0) {
			return;
		}
		int baseDmg = trait.pendingMultiBaseDamage;
		DustChargeBuff.Form mForm = trait.pendingMultiForm;
		if (mForm == DustChargeBuff.Form.SHORT_SWORD && hitStage == 1) {
			float mult = 1.3f;
			if (enemy != null && enemy.isAlive()) {
				int dmg = Math.max(0, Math.round(baseDmg * mult) - enemy.drRoll());
				enemy.damage(dmg, hero);
				playSoundSafe("sounds/hit_slash.mp3", 1.15f, 1.0f);
				if (!enemy.isAlive()) {
					FlightBuff.grantDustStepFlight(hero);
				}
			}
			trait.pendingMultiBaseDamage = -1;
			trait.pendingMultiForm = DustChargeBuff.Form.NONE;
		} else if (mForm == DustChargeBuff.Form.RAPIER) {
			if (hitStage == 1) {
				float mult = 0.8f;
				if (enemy != null && enemy.isAlive()) {
					int dmg = Math.max(0, Math.round(baseDmg * mult) - enemy.drRoll());
					enemy.damage(dmg, hero);
					playSoundSafe("sounds/hit_stab.mp3", 1.05f, 1.25f);
					if (!enemy.isAlive()) {
						FlightBuff.grantDustStepFlight(hero);
					}
				}
			} else if (hitStage == 2) {
				float mult = 1.3f;
				if (enemy != null && enemy.isAlive()) {
					int dmg = Math.max(0, Math.round(baseDmg * mult) - enemy.drRoll());
					enemy.damage(dmg, hero);
					playSoundSafe("fpd/mp3/eiv/eiv_needle_pierce.mp3", 1.05f, 0.96f);
					if (enemy.isAlive()) {
						// The push starts from the cell recorded at proc time; if none was
						// recorded, the hero's current cell is used.
						int fromPos = trait.pendingMultiOriginPos >= 0 ? trait.pendingMultiOriginPos : hero.pos;
						knockbackOneTile(hero, enemy, fromPos);
					} else {
						FlightBuff.grantDustStepFlight(hero);
					}
				}
				trait.pendingMultiBaseDamage = -1;
				trait.pendingMultiForm = DustChargeBuff.Form.NONE;
			}
		} else if (mForm == DustChargeBuff.Form.WAR_HAMMER) {
			// Stage 1 uses 0.55× and any later stage 0.85×; the same raw value is used against the
			// target and each splashed enemy.
			float mult = hitStage == 1 ? 0.55f : 0.85f;
			int rawDmg = Math.round(baseDmg * mult);
			playSoundSafe("sounds/hit_slash.mp3", hitStage == 1 ? 1.05f : 1.2f, hitStage == 1 ? 1.15f : 0.95f);
			if (enemy != null && enemy.isAlive()) {
				int dmg = Math.max(0, rawDmg - enemy.drRoll());
				enemy.damage(dmg, hero);
				if (!enemy.isAlive()) {
					FlightBuff.grantDustStepFlight(hero);
				}
			}
			if (trait.pendingBarrageSplash != null) {
				for (Char sp : trait.pendingBarrageSplash) {
					// The primary target is skipped here so it is not hit twice in the same stage.
					if (sp == null || sp == enemy || !sp.isAlive()) continue;
					int dmg = Math.max(0, rawDmg - sp.drRoll());
					sp.damage(dmg, hero);
					if (!sp.isAlive()) {
						FlightBuff.grantDustStepFlight(hero);
					}
				}
			}
			// The last stage also leaves a light dust cloud where the target stands.
			if (hitStage >= 2) {
				if (enemy != null) {
					seedLightDustGas(enemy.pos);
				}
				trait.pendingMultiBaseDamage = -1;
				trait.pendingMultiForm = DustChargeBuff.Form.NONE;
				trait.pendingBarrageSplash = null;
			}
		}
	}

	/**
	 * Gathers living enemy-aligned characters in the eight cells around the centre, leaving out
	 * the hero and the centre itself.
	 */
	private static ArrayList<Char> collectNeighbours9Enemies( Hero hero, Char centerEnemy ) {
		ArrayList<Char> list = new ArrayList<>();
		if (hero == null || centerEnemy == null || Dungeon.level == null) {
			return list;
		}
		for (int offset : PathFinder.NEIGHBOURS9) {
			if (offset == 0) continue;
			int c = centerEnemy.pos + offset;
			if (c < 0 || c >= Dungeon.level.length()) continue;
			Char ch = Actor.findChar(c);
			if (ch == null || ch == hero || ch == centerEnemy) continue;
			if (ch.alignment == Char.Alignment.ENEMY && ch.isAlive()) {
				list.add(ch);
			}
		}
		return list;
	}

	/** 在 3x3 范围内散布少量尘气。 */
	public static void seedLightDustGas( int centerPos ) {
		if (Dungeon.level == null || centerPos < 0 || centerPos >= Dungeon.level.length()) {
			return;
		}
		int w = Dungeon.level.width();
		int h = Dungeon.level.height();
		// The index is split into x and y so that cells past the map edges are skipped instead of
		// wrapping onto the next row.
		int cx = centerPos % w;
		int cy = centerPos / w;
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				int nx = cx + dx;
				int ny = cy + dy;
				if (nx < 0 || nx >= w || ny < 0 || ny >= h) {
					continue;
				}
				int c = nx + ny * w;
				if (Dungeon.level.solid[c]) {
					continue;
				}
				// The centre gets 90 volume and the eight ring cells 50; solid cells get none.
				int vol = dx == 0 && dy == 0 ? 90 : 50;
				Blob seeded = Blob.seed(c, vol, DustGas.class);
				if (GameScene.scene != null) {
					GameScene.add(seeded);
				}
			}
		}
	}

	/**
	 * A cell qualifies when it is inside the map and unoccupied, and is passable or an avoid cell
	 * for a flying hero; a pit qualifies only for a flying hero.
	 */
	public static boolean isHeroDashCell( Hero hero, int cell ) {
		if (hero == null || Dungeon.level == null) return false;
		if (cell < 0 || cell >= Dungeon.level.length()) return false;
		if (!Dungeon.level.insideMap(cell)) return false;
		if (Actor.findChar(cell) != null) return false;
		boolean canPass = Dungeon.level.passable[cell]
				|| (hero.flying && Dungeon.level.avoid[cell]);
		if (!canPass) return false;
		if (Dungeon.level.pit[cell] && !hero.flying) return false;
		return true;
	}

	public static int findBehindCell( Hero hero, Char enemy ) {
		if (hero == null || enemy == null || Dungeon.level == null) return -1;
		int w = Dungeon.level.width();
		int h = Dungeon.level.height();
		int hx = hero.pos % w;
		int hy = hero.pos / w;
		int ex = enemy.pos % w;
		int ey = enemy.pos / w;
		// Steps one more tile along the sign of the hero-to-enemy vector. A hero at (3,5) and an
		// enemy at (5,5) give (6,5).
		int sx = Integer.signum(ex - hx);
		int sy = Integer.signum(ey - hy);
		if (sx == 0 && sy == 0) return -1;
		int bx = ex + sx;
		int by = ey + sy;
		if (bx < 0 || bx >= w || by < 0 || by >= h) return -1;
		int behind = bx + by * w;
		return isHeroDashCell(hero, behind) ? behind : -1;
	}

	/**
	 * 寻找敌人面前可冲刺的格子:已相邻则原地;否则取弹道上紧邻敌人的格子;
	 * 再不行则取敌人邻格中离英雄最近的可站立格。
	 */
	public static int findFrontDashCell( Hero hero, int enemyPos ) {
		if (hero == null || Dungeon.level == null) return -1;
		// When the hero is already adjacent, the dash cell is the hero's own cell.
		if (Dungeon.level.adjacent(hero.pos, enemyPos)) return hero.pos;
		Ballistica path = new Ballistica(hero.pos, enemyPos, Ballistica.PROJECTILE);
		int prevCell = -1;
		// Keeps the last path cell before the enemy, which is the approach square on the straight
		// line.
		for (int c : path.path) {
			if (c == enemyPos) break;
			prevCell = c;
		}
		if (prevCell >= 0 && (prevCell == hero.pos || isHeroDashCell(hero, prevCell))
				&& Dungeon.level.adjacent(prevCell, enemyPos)) {
			return prevCell;
		}
		// Falls back to the free neighbour nearest the hero; on a tie, the first in NEIGHBOURS8
		// order wins.
		int best = -1;
		int bestDist = Integer.MAX_VALUE;
		for (int off : PathFinder.NEIGHBOURS8) {
			int c = enemyPos + off;
			if (!isHeroDashCell(hero, c)) continue;
			int d = Dungeon.level.distance(hero.pos, c);
			if (d < bestDist) {
				bestDist = d;
				best = c;
			}
		}
		return best;
	}

	public static int findWeaveStepCell( Hero hero, Char enemy, boolean preferOppositeSide ) {
		if (hero == null || enemy == null || Dungeon.level == null) return -1;
		int w = Dungeon.level.width();
		int hx = hero.pos % w;
		int hy = hero.pos / w;
		int ex = enemy.pos % w;
		int ey = enemy.pos / w;
		int vx = ex - hx;
		int vy = ey - hy;
		int best = -1;
		float bestScore = Float.NEGATIVE_INFINITY;
		for (int off : PathFinder.NEIGHBOURS8) {
			int c = enemy.pos + off;
			if (!isHeroDashCell(hero, c)) continue;
			int cx = c % w;
			int cy = c / w;
			// Dot product of the candidate's offset with the hero-to-enemy vector; a positive
			// value means the far side. A hero at (2,5) and an enemy at (4,5) give (5,5) a score
			// of 6 + 1.2 = 7.2, which beats (5,4) at 6.
			int dot = (cx - ex) * vx + (cy - ey) * vy;
			float score = preferOppositeSide
					? dot * 3f
					: -Dungeon.level.distance(hero.pos, c);
			if (cy == ey && cx != ex) {
				score += 1.2f;
			}
			if (score > bestScore) {
				bestScore = score;
				best = c;
			}
		}
		// If no free cell was found, or the hero is already adjacent when the far side isn't
		// preferred, the hero stays where it is.
		if (best < 0 || (!preferOppositeSide && Dungeon.level.adjacent(hero.pos, enemy.pos))) {
			return hero.pos;
		}
		return best;
	}

	public static int findBackstepRangeCell( Hero hero, Char enemy, int desiredDist, int maxRange ) {
		if (hero == null || enemy == null || Dungeon.level == null) return -1;
		int w = Dungeon.level.width();
		int h = Dungeon.level.height();
		int hx = hero.pos % w;
		int hy = hero.pos / w;
		int ex = enemy.pos % w;
		int ey = enemy.pos / w;
		int bx = hx - ex;
		int by = hy - ey;
		// Searches a square of radius max(2, maxRange) around the enemy, skipping the outermost
		// map border and any ring closer than 2.
		int lim = Math.max(2, maxRange);
		int best = -1;
		float bestScore = Float.NEGATIVE_INFINITY;
		for (int dy = -lim; dy <= lim; dy++) {
			for (int dx = -lim; dx <= lim; dx++) {
				int cx = ex + dx;
				int cy = ey + dy;
				if (cx <= 0 || cx >= w - 1 || cy <= 0 || cy >= h - 1) continue;
				int dist = Math.max(Math.abs(dx), Math.abs(dy));
				if (dist < 2 || dist > lim) continue;
				int c = cx + cy * w;
				// The hero's own cell is allowed even though it is occupied, so staying put can
				// win.
				if (c != hero.pos && !isHeroDashCell(hero, c)) continue;
				Ballistica shot = new Ballistica(c, enemy.pos, Ballistica.PROJECTILE);
				if (shot.collisionPos != enemy.pos) continue;
				// Each tile away from the wanted distance costs 4.5, lining up with the
				// enemy-to-hero direction adds up to 6, the same row adds 2 or the same column
				// 1.2, and each tile from the hero costs 0.45. For a hero one tile east and a
				// wanted distance of 4, the cell four tiles east scores 0 + 6 + 2 − 1.35 = 6.65.
				float distScore = -Math.abs(dist - desiredDist) * 4.5f;
				float dirLen = (float) Math.max(1.0, Math.hypot(dx, dy));
				float bLen = (float) Math.max(1.0, Math.hypot(bx, by));
				float alignDot = (dx * bx + dy * by) / (dirLen * bLen);
				float score = distScore + alignDot * 6f;
				if (cy == ey) score += 2f;
				else if (cx == ex) score += 1.2f;
				score -= Dungeon.level.distance(hero.pos, c) * 0.45f;
				if (score > bestScore) {
					bestScore = score;
					best = c;
				}
			}
		}
		return best;
	}

	/**
	 * Returns living enemies in cells around heroCell that are also adjacent to the primary
	 * target, leaving out the target itself.
	 */
	public static List<Char> findCleaveFlanks( Hero hero, int heroCell, Char primaryEnemy ) {
		ArrayList<Char> flanks = new ArrayList<>();
		if (hero == null || primaryEnemy == null || Dungeon.level == null) return flanks;
		for (int off : PathFinder.NEIGHBOURS8) {
			int c = heroCell + off;
			if (c < 0 || c >= Dungeon.level.length()) continue;
			if (c == primaryEnemy.pos) continue;
			if (!Dungeon.level.adjacent(c, primaryEnemy.pos)) continue;
			Char ch = Actor.findChar(c);
			if (ch == null || ch == hero || ch == primaryEnemy) continue;
			if (ch.alignment == Char.Alignment.ENEMY && ch.isAlive()) {
				flanks.add(ch);
			}
		}
		return flanks;
	}

	public static void knockbackOneTile( Hero hero, Char enemy, int fromPos ) {
		if (hero == null || enemy == null || !enemy.isAlive()) return;
		if (Dungeon.level == null || enemy.rooted || enemy.properties().contains(Char.Property.IMMOVABLE)) return;
		int w = Dungeon.level.width();
		int h = Dungeon.level.height();
		int fx = fromPos % w;
		int fy = fromPos / w;
		int ex = enemy.pos % w;
		int ey = enemy.pos / w;
		// The push direction is the sign of the vector from fromPos to the enemy; the target cell
		// is clamped to the map, and a zero result or a clamped no-move cancels the push.
		int sx = Integer.signum(ex - fx);
		int sy = Integer.signum(ey - fy);
		if (sx == 0 && sy == 0) return;
		int tx = Math.max(0, Math.min(w - 1, ex + sx));
		int ty = Math.max(0, Math.min(h - 1, ey + sy));
		int targetCell = tx + ty * w;
		if (targetCell == enemy.pos) {
			return;
		}
		Ballistica trajectory = new Ballistica(enemy.pos, targetCell, Ballistica.MAGIC_BOLT);
		DustManipulationTrait trait = Trait.getTrait(hero, DustManipulationTrait.class);
		// Without an application or sprite, or during a combo or synced strike, the enemy is moved
		// at once; otherwise the blast wave throw handles the one-tile push.
		boolean immediateSync = Gdx.app == null || enemy.sprite == null
				|| (trait != null && (trait.activeComboRunning || trait.syncFxActive));
		if (immediateSync) {
			if (trajectory.dist >= 1) {
				// Index 1 is the first cell past the enemy's own cell on the bolt path; the move
				// happens only if that cell is passable and empty.
				int dest = trajectory.path.get(1);
				if (Dungeon.level.passable[dest] || (enemy.flying && Dungeon.level.avoid[dest])) {
					if (Actor.findChar(dest) == null) {
						int oldPos = enemy.pos;
						enemy.pos = dest;
						Dungeon.level.occupyCell(enemy);
						if (enemy.sprite != null) {
							enemy.sprite.move(oldPos, dest);
						}
						if (GameScene.scene != null) {
							Dungeon.observe();
						}
					}
				}
			}
			return;
		}
		WandOfBlastWave.throwChar(enemy, trajectory, 1, false, true, hero);
	}

	public static void seedDustGas( int centerPos ) {
		if (Dungeon.level == null || centerPos < 0 || centerPos >= Dungeon.level.length()) return;
		int w = Dungeon.level.width();
		int h = Dungeon.level.height();
		int cx = centerPos % w;
		int cy = centerPos / w;
		for (int dy = -2; dy <= 2; dy++) {
			for (int dx = -2; dx <= 2; dx++) {
				int nx = cx + dx;
				int ny = cy + dy;
				if (nx < 0 || nx >= w || ny < 0 || ny >= h) continue;
				int c = nx + ny * w;
				if (Dungeon.level.solid[c]) continue;
				// Fills a 5×5 area with volume by ring distance: 140 at the centre, 100 on the
				// inner ring and 60 on the outer ring.
				int cheb = Math.max(Math.abs(dx), Math.abs(dy));
				int vol = cheb == 0 ? 140 : (cheb == 1 ? 100 : 60);
				Blob seeded = Blob.seed(c, vol, DustGas.class);
				if (GameScene.scene != null) {
					GameScene.add(seeded);
				}
			}
		}
	}

	public static void teleportHeroCleanly( Hero hero, int destCell ) {
		if (hero == null || Dungeon.level == null) return;
		if (destCell < 0 || destCell >= Dungeon.level.length()) return;
		// No passability check is made here; callers check the cell with isHeroDashCell first, and
		// the sprite is placed instantly without a move animation.
		hero.pos = destCell;
		Dungeon.level.occupyCell(hero);
		if (hero.sprite != null) {
			hero.sprite.place(destCell);
		}
		if (GameScene.scene != null) {
			Dungeon.observe();
		}
	}

	private static void playSoundSafe( String sound, float vol, float pitch ) {
		// Sound is skipped when headless so the proc also works with no audio backend.
		if (Gdx.app != null && Sample.INSTANCE != null) {
			Sample.INSTANCE.play(sound, vol, pitch);
		}
	}

	private static void showFormPopup( Hero hero, DustChargeBuff.Form form, boolean umbrellaClosed ) {
		showFormPopup(hero, form, umbrellaClosed, false);
	}

	private static void showFormPopup( Hero hero, DustChargeBuff.Form form, boolean umbrellaClosed, boolean evolved ) {
		if (hero == null || hero.sprite == null || form == null || form == DustChargeBuff.Form.NONE) {
			return;
		}
		// The popup text comes from the form's title for the given state; a null or empty title
		// shows nothing.
		String text = form.title(umbrellaClosed, evolved);
		if (text != null && !text.isEmpty()) {
			hero.sprite.showStatus(0x00FF00, text);
		}
	}

	@Override
	public void onHeroKill( Hero hero, Char victim ) {
		// Grants flight only for kills during a proc attack, and at most once per attack.
		if (!triggeredThisAttack || killFlightGrantedThisAttack) return;
		killFlightGrantedThisAttack = true;
		FlightBuff.grantDustStepFlight(hero);
	}

	/** 英雄行动时(非连击中)清除本次攻击的触发与击杀标记。 */
	@Override
	public void onHeroAct( Hero hero ) {
		if (!activeComboRunning) {
			triggeredThisAttack = false;
			killFlightGrantedThisAttack = false;
		}
	}
}
