/*
 * Runs a circular field, cast at a chosen cell, that turns enemy actions inside it against them.
 * spawnAt lays the cells, reads the caster's level and c1/c2/c3 talent points, and snapshots enemy
 * HP. Each turn evolve takes back enemy healing and counts down. Meanwhile the game's hook calls
 * reach the static entry points below, which reverse enemy moves, swap enemy buffs for damage, and
 * reflect ranged or magic hits on the hero, each adding momentum. Static state is shared across
 * every instance: reversingGuard blocks re-entry while the field deals its own damage, plus a
 * protection depth and a last-intercept flag. When the turns run out, or a new cast replaces the
 * field, triggerCollapse deals damage scaled by momentum, pushes targets outward and clears all
 * state.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Adrenaline;
import com.obletra.shatteredpixeldungeon.actors.buffs.AscensionChallenge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bless;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Haste;
import com.obletra.shatteredpixeldungeon.actors.buffs.Healing;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.Regeneration;
import com.obletra.shatteredpixeldungeon.actors.buffs.ShieldBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.buffs.Stamina;
import com.obletra.shatteredpixeldungeon.actors.buffs.Weakness;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.CrochetStriderBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.MirrorCoatingBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.mobs.DM200;
import com.obletra.shatteredpixeldungeon.actors.mobs.DM300;
import com.obletra.shatteredpixeldungeon.actors.mobs.Ghoul;
import com.obletra.shatteredpixeldungeon.actors.mobs.Golem;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.Necromancer;
import com.obletra.shatteredpixeldungeon.actors.mobs.Spinner;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.skillfx.MirrorCoatingFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.VectorInversionFx;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FieldHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 向量反置场 (VectorInversionBlob)
 *
 * 以施放点为中心的圆形领域：领域内敌人的移动方向被反置（撞人 / 撞墙受伤），
 * 增益与回血被反置为伤害，远程与魔法攻击按 c1 概率反弹给攻击者。
 * 持续结束或重新施放时收缩爆发，伤害随势能与 c2 点数增长。
 */
public class VectorInversionBlob extends Blob implements CombatHook, FieldHook, WorldAndDropHook {

	// =====================================================================
	// ── 常量 ──────────────────────────────────────────────────────────────
	// =====================================================================

	/** 基础领域半径：4 格。 */
	public static final int FIELD_RADIUS  = 4;

	/** 基础持续时间：8 回合（c2 未点时）。 */
	public static final int BASE_DURATION = 8;

	/** 基础势能上限：10（c2 未点时）。*/
	public static final int BASE_MOMENTUM_CAP = 10;

	// =====================================================================
	// ── 实例字段 ──────────────────────────────────────────────────────────
	// =====================================================================

	/**
	 * 领域中心格；未激活时为 -1。
	 */
	private int centerCell;

	/**
	 * 当前剩余回合。小于等于 0 时领域收缩爆发。
	 */
	private int turnsLeft;

	/**
	 * 施放时确定的最大持续回合。
	 */
	private int maxTurns;

	/**
	 * 势能：由反置移动、碰撞、撞墙、反置攻击等增长。
	 */
	private int momentum;

	/**
	 * 势能上限（c2 未点时为 10）。
	 */
	private int maxMomentum;

	/**
	 * 施放时英雄等级，用于计算各类反置伤害。
	 */
	private int ownerHeroLvl;

	/**
	 * c1 点数 —— 影响远程反置概率与增益反置伤害倍率。
	 */
	private int c1Points;

	/**
	 * c2 点数 —— 影响持续时间、势能上限、位移加势能与收缩爆发伤害。
	 */
	private int c2Points;

	/**
	 * c3 点数 —— 势能增长时给予英雄护盾与能量反馈。
	 */
	private int c3Points;

	/**
	 * 领域内敌人的生命值/最大生命值追踪记录，用于检测回血。
	 */
	private transient HashMap<Integer, Integer> trackedEnemyHp;

	/**
	 * Keyed by Char id, like trackedEnemyHp. evolve compares the current HT against this value so
	 * that an HP rise matching an HT increase is not treated as healing. Both maps are transient,
	 * so a restored game starts them empty.
	 */
	private transient HashMap<Integer, Integer> trackedEnemyMaxHp;

	/** 领域视觉特效句柄。 */
	private transient VectorInversionFx activeFx;

	// =====================================================================
	// ── 构造 ──────────────────────────────────────────────────────────────
	// =====================================================================

	{
		// actPriority is 1 and every numeric field is reset to its inactive default: centerCell -1
		// and turnsLeft 0, so activeOn reports nothing until spawnAt runs.
		actPriority = 1;
		centerCell  = -1;
		turnsLeft   = 0;
		maxTurns    = BASE_DURATION;
		momentum    = 0;
		maxMomentum = BASE_MOMENTUM_CAP;
		ownerHeroLvl = 1;
		c1Points    = 0;
		c2Points    = 0;
		c3Points    = 0;
		trackedEnemyHp = new HashMap<>();
		trackedEnemyMaxHp = new HashMap<>();
		// The visual-intercept collections are declared further down in the class but are created
		// here, so a fresh instance never holds null maps. restoreFromBundle rebuilds them because
		// they are transient and never saved.
		pendingVisualIntercept = new HashMap<>();
		visualGateAlreadyPlayed = new HashSet<>();
		lastVisualBeamInterceptId = -1;
	}

	// ────────────────────────────────────────────────────────────────────
	// Hook 实现
	// ────────────────────────────────────────────────────────────────────

	@Override
	public int hookPriority(){
		return 100;
	}

	@Override
	public int modifyDamageTaken(Hero hero, Object src, int damage){
		// Returns 0 when the hit was reflected onto its source, otherwise the damage unchanged.
		// interceptRangedAttack also sets the last-intercept flag that
		// consumeLastHeroDamageIntercepted reads.
		return VectorInversionBlob.interceptRangedAttack(hero, src, damage);
	}

	@Override
	public boolean onBuffAdd(Char target, Buff buff){
		// Enemy buffs inside the field are tried first. The hero branch only applies while
		// heroInterceptProtectionDepth is above zero, that is, during a
		// runInterceptedMagicCallback call, so negative buffs landing on the hero in that window
		// return true as well.
		if (VectorInversionBlob.interceptEnemyBuff(target, buff)) return true;
		// Hero self-containment: drop incoming negative buffs while inverting
		if (target == Dungeon.hero
				&& buff != null
				&& buff.type == Buff.buffType.NEGATIVE
				&& isHeroProtectedFromReversedAttack()) {
			return true;
		}
		return false;
	}

	@Override
	public GameHooks.MoveOverride onOverrideMobMove(Mob mob, int targetCell, boolean closer){
		// Returns PASS for any mob the field does not govern: not an enemy, rooted, IMMOVABLE,
		// outside the field, during reversingGuard, or when no field is active.
		return VectorInversionBlob.resolveMobMoveOverride(mob, targetCell, closer);
	}

	@Override
	public boolean tryInterceptEnemyRangedPhysical(Char attacker, Hero defender, float dmgMulti, float dmgBonus){
		return VectorInversionBlob.tryInterceptRangedPhysicalAttack(attacker, defender, dmgMulti, dmgBonus);
	}

	/**
	 * An attack counts as a guaranteed hit while its visual intercept is pending.
	 */
	@Override
	public boolean isInterceptHitGuaranteed(Char attacker, Hero defender){
		return VectorInversionBlob.isVisualInterceptPending(attacker);
	}

	/**
	 * Forwards enemy displacements inside the field (not caused by the field itself)
	 * to the c2 momentum counter.
	 */
	@Override
	public void onDisplacementInField(Char ch, Object cause){
		// Only enemies count. A null Char or any non-enemy alignment is ignored before the level
		// lookup.
		if (ch == null || ch.alignment != Char.Alignment.ENEMY) return;
		// Displacements whose cause is a VectorInversionBlob are skipped, so only other
		// displacement sources feed the counter.
		if (cause instanceof VectorInversionBlob) return;
		// Passes the enemy's cell. onHeroDisplacementInField adds momentum only when c2Points is
		// above zero and that cell is inside the field.
		VectorInversionBlob.onHeroDisplacementInField(Dungeon.level, ch.pos);
	}

	/**
	 * 存档键。
	 */
	private static final String CENTER_CELL     = "center_cell";
	private static final String TURNS_LEFT      = "turns_left";
	private static final String MAX_TURNS       = "max_turns";
	private static final String MOMENTUM        = "momentum";
	private static final String MAX_MOMENTUM    = "max_momentum";
	private static final String OWNER_LVL      = "owner_lvl";
	private static final String C1_PTS          = "c1_pts";
	private static final String C2_PTS          = "c2_pts";
	private static final String C3_PTS          = "c3_pts";

	// =====================================================================
	// ── 静态辅助 API ────────────────────────────────────────────────────────────────────
	// =====================================================================

	/**
	 * 重入保护：本领域自身造成伤害、移动敌人或施加状态期间为 true，
	 * 此时各拦截逻辑不生效，避免递归。
	 */
	private static boolean reversingGuard = false;

	/**
	 * runInterceptedMagicCallback 执行回调期间大于 0。
	 */
	private static int heroInterceptProtectionDepth = 0;

	/**
	 * 最近一次英雄受伤是否被反置拦截。
	 */
	private static boolean lastHeroDamageIntercepted = false;

	/**
	 * 返回 level 上仍然有效的向量反置领域，没有则返回 null。
	 */
	public static VectorInversionBlob activeOn(Level level){
		if (level == null || level.blobs == null) return null;
		Blob b = level.blobs.get(VectorInversionBlob.class);
		// A collapsed field stays in level.blobs with turnsLeft 0 and centerCell -1, so both
		// checks are needed to treat it as gone.
		if (b instanceof VectorInversionBlob && ((VectorInversionBlob) b).turnsLeft > 0
				&& ((VectorInversionBlob) b).centerCell >= 0) {
			return (VectorInversionBlob) b;
		}
		return null;
	}

	/**
	 * 单元格是否在领域内。
	 */
	public static boolean isInField(Level level, int cell){
		VectorInversionBlob b = activeOn(level);
		if (b == null || b.cur == null) return false;
		// Negative indices, including the -1 inactive marker, and indices past the map return
		// false instead of reading out of bounds.
		if (cell < 0 || cell >= b.cur.length) return false;
		return b.cur[cell] > 0;
	}

	/**
	 * 随 c2 变化的持续回合 / 势能上限。
	 *   c2 = 0 → 8 回合 / 10 势能
	 *   c2 = 4 → 12 回合 / 22 势能
	 */
	public static int durationFor(int c2Points){
		// c2 is clamped to 0..4. For example, c2 = 2 gives 8 + 2 = 10 turns, and c2 = 7 still
		// gives 12.
		return BASE_DURATION + Math.max(0, Math.min(4, c2Points));
	}
	public static int momentumCapFor(int c2Points){
		// Each clamped c2 point adds 3. For example, c2 = 2 gives 10 + 6 = 16, and c2 = 4 gives
		// 22.
		return BASE_MOMENTUM_CAP + Math.max(0, Math.min(4, c2Points)) * 3;
	}

	/**
	 * 随 c1 变化的远程反置概率：35% / 50% / 65% / 80% / 100%。
	 */
	public static float rangedReversalChance(int c1Points){
		// The clamp makes a negative count behave as 0 (35%) and any count above 4 behave as 4
		// (100%).
		switch (Math.max(0, Math.min(4, c1Points))) {
			case 0: return 0.35f;
			case 1: return 0.50f;
			case 2: return 0.65f;
			case 3: return 0.80f;
			case 4:
			default: return 1.00f;
		}
	}

	/** 增益/回血反置伤害的 c1 倍率（每点 +15%）。*/
	public static float buffInversionDamageMultiplier(int c1Points){
		// c1 = 2 gives 1.30 and c1 = 4 gives 1.60. Every buff, heal and magic-backlash amount in
		// this class is multiplied by this value.
		return 1f + 0.15f * Math.max(0, Math.min(4, c1Points));
	}

	/** 碰撞伤害，随英雄等级增长。*/
	public static int collisionDamageFor(int heroLvl){
		// Level below 1 counts as 1. Level 10 gives round(6 + 8) = 14, and level 1 gives
		// round(6.8) = 7.
		return Math.max(5, Math.round(6 + 0.8f * Math.max(1, heroLvl)));
	}

	/** 撞墙伤害，随英雄等级增长。*/
	public static int wallSlamDamageFor(int heroLvl){
		// Level 10 gives round(4 + 6) = 10, and level 1 gives round(4.6) = 5.
		return Math.max(4, Math.round(4 + 0.6f * Math.max(1, heroLvl)));
	}

	/**
	 * 收缩爆发伤害：底数随英雄等级增长，
	 * 每层势能 +15%，每点 c2 再 +15%（最多 4 点）。
	 */
	public static int collapseDamageFor(int heroLvl, int momentumStacks, int c2Points){
		// Example: level 10, momentum 6, c2 = 2 gives base 26 × 1.9 × 1.3 = 64.22, which rounds to
		// 64. Momentum is not clamped here; only spawnAt's cap and addMomentum limit it.
		float base = 12f + 1.4f * Math.max(1, heroLvl);
		float momMult = 1f + 0.15f * Math.max(0, momentumStacks);
		float c2Mult = 1f + 0.15f * Math.max(0, Math.min(4, c2Points));
		return Math.max(10, Math.round(base * momMult * c2Mult));
	}

	public int centerCell()  { return centerCell; }
	public int turnsLeft()   { return turnsLeft; }
	public int momentum()    { return momentum; }
	public int maxMomentum() { return maxMomentum; }

	/**
	 * 在指定格创建（或复用）向量反置领域；已有存活领域时先触发其收缩爆发。
	 */
	public static VectorInversionBlob spawnAt(Level level, Hero hero, int center){
		if (level == null || hero == null) return null;
		Blob b = level.blobs.get(VectorInversionBlob.class);
		VectorInversionBlob dome;
		if (b instanceof VectorInversionBlob) {
			dome = (VectorInversionBlob) b;
			// 若已有未结束的领域存活，立即触发收缩
			if (dome.turnsLeft > 0 && dome.centerCell >= 0) {
				// The old field collapses with its own stored level, momentum and c2 points before
				// spawnAt overwrites any of them below.
				dome.triggerCollapse(level, hero);
			}
		} else {
			dome = new VectorInversionBlob();
			// A new blob's first act is pushed one time unit ahead before it joins the level and
			// the actor list.
			dome.spend(1f);
			level.blobs.put(VectorInversionBlob.class, dome);
			// The contains check keeps the blob from being added to the actor list twice.
			if (Actor.all() != null && !Actor.all().contains(dome)) {
				Actor.add(dome);
			}
			// The blob is added to the scene only when Gdx.files is available.
			if (Gdx.files != null) GameScene.add(dome);
		}
		// 数组尺寸与关卡不符时重建，否则清空
		if (dome.cur == null || dome.cur.length != level.length()) {
			// cur and off are sized to level.length(). A blob reused from a map of another size
			// gets fresh arrays and a new area through setupArea.
			dome.cur = new int[level.length()];
			dome.off = new int[level.length()];
			dome.setupArea();
		} else {
			// Same-size arrays are zeroed in place, so no cell from the previous cast remains.
			dome.clearAllCells();
		}

		// Talent points and hero level are copied now, so later talent or level changes do not
		// alter a field that is already active.
		int c1 = hero.pointsInTalent(Talent.EIV_T4_C1);
		int c2 = hero.pointsInTalent(Talent.EIV_T4_C2);
		int c3 = hero.pointsInTalent(Talent.EIV_T4_C3);

		dome.centerCell   = center;
		dome.c1Points     = c1;
		dome.c2Points     = c2;
		dome.c3Points     = c3;
		dome.ownerHeroLvl = hero.lvl;
		dome.maxTurns     = durationFor(c2);
		dome.turnsLeft    = dome.maxTurns;
		dome.maxMomentum  = momentumCapFor(c2);
		dome.momentum     = 0;
		// New maps replace the old ones, so HP records from a previous cast cannot be read as
		// healing in this one.
		dome.trackedEnemyHp = new HashMap<>();
		dome.trackedEnemyMaxHp = new HashMap<>();

		// 布置领域 —— 以施放点为圆心，只覆盖视线可达的格
		int w = level.width();
		int h = level.height();
		int cx = center % w;
		int cy = center / w;
		// 16.5 sets the rim of the circle. With radius 4, offset (4,0) gives 16 and is kept, (3,2)
		// gives 13 and is kept, (4,1) gives 17 and is dropped, and (3,3) gives 18 and is dropped.
		float rSq = 16.5f;
		for (int dy = -FIELD_RADIUS; dy <= FIELD_RADIUS; dy++) {
			int ty = cy + dy;
			// The outermost row and column of the map are never seeded.
			if (ty <= 0 || ty >= h - 1) continue;
			for (int dx = -FIELD_RADIUS; dx <= FIELD_RADIUS; dx++) {
				int tx = cx + dx;
				if (tx <= 0 || tx >= w - 1) continue;
				if (dx * dx + dy * dy > rSq) continue;
				int cell = tx + ty * w;
				// Cells that are solid and impassable are skipped. A solid cell that is still
				// passable may be seeded.
				if (level.solid[cell] && !level.passable[cell]) continue;
				if (cell != center) {
					// A cell is kept only if a projectile path from the center stops exactly on
					// it, so walls shadow the cells behind them. The center itself skips this
					// test.
					Ballistica los = new Ballistica(center, cell, Ballistica.PROJECTILE);
					if (los.collisionPos != cell) continue;
				}
				// Each accepted cell is seeded with maxTurns, which makes cur[cell] > 0, the test
				// that isInField and evolve use.
				dome.seed(level, cell, dome.maxTurns);
			}
		}

		// 快照领域内敌人血量（回血检测的基础）
		dome.snapshotEnemiesInField(level);
		// Called whenever activeOn's answer changes: here after activation, and again in
		// triggerCollapse and fullyClear.
		GameHooks.invalidateListenerCache();

		if (Gdx.files != null) {
			// The effect handle is created only when Gdx.files is set. Otherwise activeFx stays
			// null, and every effect call below is skipped by its null check.
			dome.activeFx = VectorInversionFx.show(center, level.width(), FIELD_RADIUS, true);
		}

		return dome;
	}

	/**
	 * 清空所有领域单元格。
	 */
	private void clearAllCells(){
		if (cur != null) {
			for (int i = 0; i < cur.length; i++) {
				cur[i] = 0;
				if (off != null && i < off.length) off[i] = 0;
			}
		}
		// volume is reset together with the cells, because evolve adds to volume cell by cell.
		volume = 0;
	}

	/**
	 * 快照当前位于领域内的敌人血量，供 evolve 检测回血。
	 */
	private void snapshotEnemiesInField(Level level){
		if (trackedEnemyHp == null) trackedEnemyHp = new HashMap<>();
		if (trackedEnemyMaxHp == null) trackedEnemyMaxHp = new HashMap<>();
		trackedEnemyHp.clear();
		trackedEnemyMaxHp.clear();
		for (Char ch : Actor.chars()) {
			// Only living, active enemies standing on a seeded cell are recorded. Others get no
			// baseline until evolve records them.
			if (ch == null || !ch.isAlive() || !ch.isActive()) continue;
			if (ch.alignment != Char.Alignment.ENEMY) continue;
			if (cur == null || ch.pos < 0 || ch.pos >= cur.length) continue;
			if (cur[ch.pos] <= 0) continue;
			trackedEnemyHp.put(ch.id(), ch.HP);
			trackedEnemyMaxHp.put(ch.id(), ch.HT);
		}
	}

	/**
	 * 增加势能（不超过上限）；grantC3Feedback 为真且点了 c3 时给予英雄反馈。
	 */
	public void addMomentum(int amount, boolean grantC3Feedback){
		// Nothing changes when the amount is not positive or the field has no turns left. A
		// collapsed field therefore ignores late momentum.
		if (amount <= 0 || turnsLeft <= 0) return;
		// Momentum is clamped to the cap. For example, with cap 16 and momentum 15, adding 2
		// leaves 16.
		momentum = Math.min(maxMomentum, momentum + amount);
		if (activeFx != null) {
			// Math.max(1, ...) keeps the ratio defined if maxMomentum were 0.
			activeFx.setMomentumRatio((float) momentum / Math.max(1, maxMomentum));
		}
		// Feedback fires once per call, whatever the amount and even when momentum is already at
		// the cap. Displacement momentum passes false, so it never triggers feedback.
		if (grantC3Feedback && c3Points > 0
				&& Dungeon.hero != null && Dungeon.hero.isAlive()) {
			grantFeedbackToHero(Dungeon.hero);
		}
	}

	/**
	 * 领域内发生位移时，若点了 c2 则增加 1 点势能。
	 */
	public static void onHeroDisplacementInField(Level level, int cell){
		VectorInversionBlob b = activeOn(level);
		if (b == null || b.c2Points <= 0) return;
		if (!isInField(level, cell)) return;
		b.addMomentum(1, false);
	}

	/** c3 对流换热：给予英雄护盾，并回复沙粒或缩短冷却。*/
	private void grantFeedbackToHero(Hero hero){
		// 护盾：每次 +c3 点，上限 10 + 6×c3
		int shieldGain = c3Points;
		// Example with c3 = 2: gain 2 and cap 22. At 21 shielding only 1 is added, and at 22 or
		// more nothing is added.
		int shieldCap  = 10 + c3Points * 6;
		Barrier bar = Buff.affect(hero, Barrier.class);
		if (bar.shielding() < shieldCap) {
			bar.incShield(Math.min(shieldGain, shieldCap - bar.shielding()));
		}
		// 使用独立沙池时回复沙粒，否则缩短冷却
		int cdReduce = 1 + c3Points * 2;
		// With c3 = 2 the cooldown drops by 5, or 7 sand is gained instead.
		int sandGain = 1 + c3Points * 3;
		if (hero.subClass == HeroSubClass.DUST_STRIDER) {
			CrochetStriderBuff csb = hero.buff(CrochetStriderBuff.class);
			if (csb != null && csb.usesIndependentPool()) {
				csb.gainSand(sandGain);
				// Returning here means sand replaces the cooldown reduction; the hero never gets
				// both in one call.
				return;
			}
		}
		DustChargeBuff dcb = hero.buff(DustChargeBuff.class);
		if (dcb != null) {
			dcb.reduceCooldown(cdReduce);
		}
	}

	// ────────────────────────────────────────────────────────────────────
	// 移动反置
	// ────────────────────────────────────────────────────────────────────

	/**
	 * 敌人移动被领域接管（MOVED）时返回 true。
	 */
	public static boolean handleMobMove(Mob mob, int targetCell, boolean wasApproaching){
		// PASS and BLOCKED both give false; only a reversed move that the field handled counts as
		// true.
		return resolveMobMoveOverride(mob, targetCell, wasApproaching) == GameHooks.MoveOverride.MOVED;
	}

	private static GameHooks.MoveOverride resolveMobMoveOverride(Mob mob, int targetCell, boolean wasApproaching){
		if (mob == null || !mob.isAlive()) return GameHooks.MoveOverride.PASS;
		if (mob.alignment != Char.Alignment.ENEMY) return GameHooks.MoveOverride.PASS;
		if (mob.rooted || mob.properties().contains(Char.Property.IMMOVABLE)) return GameHooks.MoveOverride.PASS;
		// While the field itself is moving or damaging something, mob moves are left alone, so
		// mob.move inside resolveInvertedMove cannot re-enter.
		if (reversingGuard) return GameHooks.MoveOverride.PASS;
		if (Dungeon.level == null) return GameHooks.MoveOverride.PASS;
		VectorInversionBlob field = activeOn(Dungeon.level);
		if (field == null) return GameHooks.MoveOverride.PASS;
		if (!isInField(Dungeon.level, mob.pos)) return GameHooks.MoveOverride.PASS;
		return field.resolveInvertedMove(Dungeon.level, mob, targetCell, wasApproaching);
	}

	/**
	 * 计算反置后的移动方向，并分派移动 / 碰撞 / 撞墙。
	 */
	private GameHooks.MoveOverride resolveInvertedMove(Level level, Mob mob, int targetCell, boolean wasApproaching){
		int w = level.width();
		int mx = mob.pos % w, my = mob.pos / w;
		int tx = targetCell % w, ty = targetCell / w;
		// The step is turned around when the mob was approaching. Example: mob at (5,5), target
		// (7,4), approaching: dx = -2 and dy = 1 give a step of (-1,+1), to (4,6), away from the
		// target. A retreating mob is instead sent toward the target.
		int rawDx = wasApproaching ? (mx - tx) : (tx - mx);
		int rawDy = wasApproaching ? (my - ty) : (ty - my);
		int stepX = Integer.compare(rawDx, 0);
		int stepY = Integer.compare(rawDy, 0);
		// 方向为零时改为背离领域中心
		if (stepX == 0 && stepY == 0) {
			// When the mob stands on its target, it is pushed away from the field center instead.
			// If it is also on the center, it steps toward +x.
			stepX = Integer.compare(mx - (centerCell % w), 0);
			stepY = Integer.compare(my - (centerCell / w), 0);
			if (stepX == 0 && stepY == 0) stepX = 1; // 仍为零时默认向 +x
		}
		int nx = mx + stepX, ny = my + stepY;
		// Stepping off the map counts as a wall slam, with the mob's own cell given as the wall.
		if (nx < 0 || ny < 0 || nx >= w || ny >= level.height()) {
			applyWallSlam(mob, mob.pos);
			// A mob that survives a slam reports MOVED even though it did not move; this only
			// means the field has used up its move. BLOCKED here means the slam killed it.
			return mob.isAlive() ? GameHooks.MoveOverride.MOVED : GameHooks.MoveOverride.BLOCKED;
		}
		int dest = nx + ny * w;
		Char blocker = Actor.findChar(dest);
		// Any other Char on the target cell, friend or foe, causes a collision instead of a move.
		if (blocker != null && blocker != mob) {
			applyVectorCollision(mob, blocker, dest);
			return mob.isAlive() ? GameHooks.MoveOverride.MOVED : GameHooks.MoveOverride.BLOCKED;
		}
		// A flying mob may also enter cells marked avoid.
		boolean passable = level.passable[dest]
				|| (mob.flying && level.avoid[dest]);
		// A LARGE mob can only enter a cell marked openSpace. Otherwise the step is not a move and
		// falls through to the solid check.
		boolean largeBlocked = Char.hasProp(mob, Char.Property.LARGE) && !level.openSpace[dest];
		if (passable && !largeBlocked) {
			int fromPos = mob.pos;
			// The guard is raised around mob.move so that hooks fired during the move skip this
			// field's interceptors. finally lowers it even if the move throws.
			reversingGuard = true;
			try {
				mob.move(dest);
			} finally {
				reversingGuard = false;
			}
			if (activeFx != null) activeFx.triggerMoveInversion(fromPos, dest, false);
			// A reversed step adds 1 momentum, less than a collision (2).
			addMomentum(1, true);
			return mob.isAlive() ? GameHooks.MoveOverride.MOVED : GameHooks.MoveOverride.BLOCKED;
		}
		// 撞上实体地形：只造成伤害，不移动
		if (level.solid[dest]) {
			// Solid terrain damages the mob in place and never moves it.
			applyWallSlam(mob, dest);
			return mob.isAlive() ? GameHooks.MoveOverride.MOVED : GameHooks.MoveOverride.BLOCKED;
		}
		// 其他不可通行的格：阻断，不造成伤害
		return GameHooks.MoveOverride.BLOCKED;
	}

	/** 碰撞：移动者与阻挡者（英雄和友方除外）受伤并麻痹 1 回合。*/
	private void applyVectorCollision(Char mover, Char blocker, int blockerCell){
		// Both parties take the same damage, taken from the caster's level stored at cast time.
		int colDmg = collisionDamageFor(ownerHeroLvl);
		reversingGuard = true;
		try {
			mover.damage(colDmg, this);
			// Paralysis is applied only to survivors, so a dead Char never gets a buff.
			if (mover.isAlive()) Buff.prolong(mover, Paralysis.class, 1f);
			// The hero and allies can block a mover without being hurt or paralysed. Neutral Chars
			// are hurt.
			if (blocker != null && blocker.isAlive()
					&& blocker != Dungeon.hero
					&& blocker.alignment != Char.Alignment.ALLY) {
				blocker.damage(colDmg, this);
				if (blocker.isAlive()) Buff.prolong(blocker, Paralysis.class, 1f);
			}
		} finally {
			reversingGuard = false;
		}
		if (Gdx.files != null) {
			Sample.INSTANCE.play("fpd/mp3/eiv/eiv_vector_collide.mp3", 0.95f, Random.Float(0.96f, 1.05f));
			if (mover.sprite != null) {
				mover.sprite.showStatus(0xFF8800,
						Messages.get(VectorInversionBlob.class, "collision"));
			}
		}
		// mover.pos is read after the damage, so the effect starts from wherever the mover now
		// stands.
		if (activeFx != null) activeFx.triggerMoveInversion(mover.pos, blockerCell, true);
		// A collision adds 2 momentum, with c3 feedback.
		addMomentum(2, true);
	}

	/** 撞墙伤害。*/
	private void applyWallSlam(Char mover, int wallCell){
		// No paralysis here, unlike a collision; only damage and 1 momentum.
		int slamDmg = wallSlamDamageFor(ownerHeroLvl);
		reversingGuard = true;
		try {
			mover.damage(slamDmg, this);
		} finally {
			reversingGuard = false;
		}
		if (Gdx.files != null) {
			Sample.INSTANCE.play("fpd/mp3/eiv/eiv_vector_collide.mp3", 0.82f, Random.Float(0.94f, 1.04f));
		}
		if (activeFx != null) activeFx.triggerMoveInversion(mover.pos, wallCell, true);
		addMomentum(1, true);
	}

	// ────────────────────────────────────────────────────────────────────
	// 增益反置
	// ────────────────────────────────────────────────────────────────────

	/**
	 * 领域内敌人获得可反置的增益时，改为对其造成伤害（并附带减益）。
	 *
	 * @return true 若已反置
	 */
	public static boolean interceptEnemyBuff(Char ch, Buff buff){
		if (ch == null || buff == null) return false;
		if (!ch.isAlive()) return false;
		if (ch.alignment != Char.Alignment.ENEMY) return false;
		if (reversingGuard) return false;
		if (Dungeon.level == null) return false;
		VectorInversionBlob field = activeOn(Dungeon.level);
		if (field == null) return false;
		if (!isInField(Dungeon.level, ch.pos)) return false;
		// Returning true tells onBuffAdd that the buff was replaced. Buff types that invertBuff
		// does not list return false and are left alone.
		return field.invertBuff(ch, buff);
	}

	private boolean invertBuff(Char enemy, Buff buff){
		float mult = buffInversionDamageMultiplier(c1Points);
		boolean inverted = false;
		int invDmg = 0;

		// Only four groups are handled: haste-type, Bless, Healing/Regeneration and ShieldBuff.
		// Each group applies a debuff and/or damage in place of the buff.
		if (buff instanceof Haste || buff instanceof Stamina || buff instanceof Adrenaline) {
			// 加速类 → 减速 3 回合
			inverted = true;
			// Example: level 10 with c1 = 2 gives round(10 × 1.3) = 13 damage. The result is never
			// below 4.
			invDmg = Math.max(4, Math.round((5 + 0.5f * ownerHeroLvl) * mult));
			reversingGuard = true;
			try {
				Buff.prolong(enemy, Slow.class, 3f);
				enemy.damage(invDmg, this);
			} finally {
				reversingGuard = false;
			}
		} else if (buff instanceof Bless) {
			inverted = true;
			invDmg = Math.max(4, Math.round((5 + 0.5f * ownerHeroLvl) * mult));
			reversingGuard = true;
			try {
				Buff.prolong(enemy, Weakness.class, 4f);
				enemy.damage(invDmg, this);
			} finally {
				reversingGuard = false;
			}
		} else if (buff instanceof Healing || buff instanceof Regeneration) {
			inverted = true;
			// Scales with the enemy's HT, with 8 as the floor before the multiplier. HT 50 with c1
			// = 2 gives round(8 × 1.3) = 10; HT 200 gives round(20 × 1.3) = 26.
			invDmg = Math.max(6, Math.round(Math.max(8, enemy.HT * 0.10f) * mult));
			reversingGuard = true;
			try {
				Buff.prolong(enemy, Cripple.class, 2f);
				enemy.damage(invDmg, this);
			} finally {
				reversingGuard = false;
			}
		} else if (buff instanceof ShieldBuff) {
			inverted = true;
			// The shield's own size becomes the damage, at least 6. A 3-point shield with c1 = 0
			// still deals 6.
			int shieldVal = Math.max(6, ((ShieldBuff) buff).shielding());
			invDmg = Math.max(6, Math.round(shieldVal * mult));
			reversingGuard = true;
			try {
				enemy.damage(invDmg, this);
			} finally {
				reversingGuard = false;
			}
		}

		if (inverted) {
			// 同步血量追踪，避免反置伤害后的血量被误判
			if (trackedEnemyHp != null) trackedEnemyHp.put(enemy.id(), enemy.HP);
			if (trackedEnemyMaxHp != null) trackedEnemyMaxHp.put(enemy.id(), enemy.HT);
			if (Gdx.files != null) {
				Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_EIV_VECTOR_INVERTS),
						0.92f, Random.Float(0.95f, 1.05f));
				if (enemy.sprite != null) {
					enemy.sprite.showStatus(0xFF8800,
							Messages.get(VectorInversionBlob.class, "inverted"));
				}
			}
			if (activeFx != null) activeFx.triggerBuffInversion(enemy.pos);
			// Each handled buff adds 1 momentum. Unhandled buffs add none and have no effect or
			// sound.
			addMomentum(1, true);
		}
		return inverted;
	}

	/**
	 * 敌人在领域内回复的血量转为对其的伤害（按 c1 倍率）。
	 *
	 * @return true 若已反置
	 */
	public static boolean invertEnemyHeal(Char enemy, int healAmount){
		if (enemy == null || !enemy.isAlive() || healAmount <= 0) return false;
		if (enemy.alignment != Char.Alignment.ENEMY) return false;
		if (reversingGuard) return false;
		if (Dungeon.level == null) return false;
		VectorInversionBlob field = activeOn(Dungeon.level);
		if (field == null) return false;
		if (!isInField(Dungeon.level, enemy.pos)) return false;

		// Example: a 5-point heal with c1 = 4 deals round(5 × 1.6) = 8. Any positive heal deals at
		// least 1.
		int dmg = Math.max(1, Math.round(healAmount * buffInversionDamageMultiplier(field.c1Points)));
		reversingGuard = true;
		try {
			// The field is the damage source, and the guard stops this damage from being inspected
			// by the field's own hooks.
			enemy.damage(dmg, field);
		} finally {
			reversingGuard = false;
		}
		// The records are updated after the damage, so evolve's next comparison uses the lowered
		// HP and does not count it twice.
		if (field.trackedEnemyHp != null) field.trackedEnemyHp.put(enemy.id(), enemy.HP);
		if (field.trackedEnemyMaxHp != null) field.trackedEnemyMaxHp.put(enemy.id(), enemy.HT);
		if (field.activeFx != null) field.activeFx.triggerBuffInversion(enemy.pos);
		field.addMomentum(1, true);
		return true;
	}

	// ────────────────────────────────────────────────────────────────────
	// 远程物理攻击反置
	// ────────────────────────────────────────────────────────────────────

	/**
	 * 非贴身的敌方远程物理攻击按概率（或视觉拦截预先判定的结果）反弹给攻击者。
	 *
	 * @return true 若攻击已被反置
	 */
	public static boolean tryInterceptRangedPhysicalAttack(Char attacker,
	                                                      Hero hero,
	                                                      float dmgMulti,
	                                                      float dmgBonus){
		if (attacker == null || hero == null) return false;
		if (!attacker.isAlive()) return false;
		if (attacker == hero) return false;
		if (attacker.alignment != Char.Alignment.ENEMY) return false;
		if (reversingGuard) return false;
		if (Dungeon.level == null) return false;
		VectorInversionBlob field = activeOn(Dungeon.level);
		if (field == null) return false;

		// 贴身攻击不反置
		if (Dungeon.level.distance(hero.pos, attacker.pos) <= 1) return false;

		// 领域覆盖检查：英雄、攻击者至少有一方在领域内
		boolean heroIn = isInField(Dungeon.level, hero.pos);
		boolean attackerIn = isInField(Dungeon.level, attacker.pos);
		if (!heroIn && !attackerIn) return false;

		// 优先使用视觉拦截预先判定的结果
		Boolean preDecided = field.pendingMap().remove(attacker.id());
		boolean reverse;
		if (preDecided != null) {
			reverse = preDecided;
		} else {
			float chance = rangedReversalChance(field.c1Points);
			reverse = Random.Float() < chance;
		}
		if (!reverse) {
			// On a failed reversal the gate record is also dropped, so a stale record cannot hide
			// the effect of a later reversal.
			field.gatePlayedSet().remove(attacker.id());
			return false;
		}

		// --- 反置确认 ------------------------------------------------
		// 已播放过视觉门特效则不重复播放
		boolean gateAlreadyShown = field.gatePlayedSet().remove(attacker.id());
		if (!gateAlreadyShown) {
			if (field.activeFx != null) field.activeFx.triggerProjectileReversal(attacker.pos, hero.pos, attacker);
			if (Gdx.files != null) {
				Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_EIV_VECTOR_INVERTS),
						0.92f, Random.Float(0.96f, 1.05f));
				if (hero.sprite != null) {
					hero.sprite.showStatus(0x00FF00,
							Messages.get(VectorInversionBlob.class, "reversed"));
				}
			}
		}

		// 计算反弹伤害 — roll 攻击者的伤害，再扣除攻击者的 DR
		float raw = (attacker.damageRoll() * dmgMulti + dmgBonus)
				* AscensionChallenge.statModifier(attacker);
		// The attacker's own roll is reflected, not the damage the hero would have taken. Example:
		// roll 10, multiplier 1.5, bonus 2, modifier 1 gives 17; minus a DR roll of 3 leaves 14.
		// The result is never below 1.
		int reflectedDmg = Math.max(1, Math.round(raw) - attacker.drRoll());

		reversingGuard = true;
		try {
			// The attacker is passed as both target and source of the reflected damage.
			attacker.damage(reflectedDmg, attacker);
		} finally {
			reversingGuard = false;
		}

		// 受击表现 + 势能
		if (Gdx.files != null && attacker.sprite != null && attacker.sprite.visible) {
			attacker.sprite.flash();
			Sample.INSTANCE.play("fpd/mp3/eiv/eiv_vector_collide.mp3",
					0.88f, Random.Float(0.98f, 1.08f));
		}
		// A reflected attack adds 2 momentum.
		field.addMomentum(2, true);
		return true;
	}

	// ────────────────────────────────────────────────────────────────────
	// 攻击反置（英雄受伤时）
	// ────────────────────────────────────────────────────────────────────

	/**
	 * 英雄即将受到伤害时调用：远程或可反射的魔法伤害按概率反置给攻击者并返回 0；
	 * 未拦截时返回原始伤害。
	 */
	public static int interceptRangedAttack(Hero hero, Object src, int dmg){
		// The flag is cleared on every call, so it only ever describes the most recent damage
		// check.
		lastHeroDamageIntercepted = false;
		if (hero == null || dmg <= 0) return dmg;
		if (src == null) return dmg;
		if (reversingGuard) return dmg;
		if (Dungeon.level == null) return dmg;

		// 英雄自身来源的伤害不反置
		if (GameHooks.isHeroSource(src)) return dmg;

		// 镜膜判定为不可反射的来源不反置
		if (MirrorCoatingBuff.isNonReflectableSource(src)) return dmg;

		VectorInversionBlob field = activeOn(Dungeon.level);
		if (field == null) return dmg;

		// The attacking Char is resolved from the damage source. Sources with no resolvable
		// attacker, or that resolve to the hero, pass through.
		Char attacker = MirrorCoatingBuff.resolveAttacker(hero, src);
		if (attacker == null || attacker == hero) return dmg;
		if (!attacker.isAlive()) return dmg;

		boolean heroIn = isInField(Dungeon.level, hero.pos);
		boolean attackerIn = isInField(Dungeon.level, attacker.pos);
		if (!heroIn && !attackerIn) return dmg;

		// 只处理远程攻击或可反射的魔法
		boolean isRanged = Dungeon.level.distance(hero.pos, attacker.pos) > 1;
		// Reflectable magic counts even at melee distance; physical sources need distance above 1.
		boolean isMagic = MirrorCoatingBuff.isReflectableSource(src);
		if (!isRanged && !isMagic) return dmg;

		// 优先使用视觉拦截预先判定的结果
		Boolean preDecided = field.pendingVisualIntercept != null
				? field.pendingVisualIntercept.remove(attacker.id())
				: null;
		boolean reverse;
		if (preDecided != null) {
			reverse = preDecided;
		} else {
			float chance = rangedReversalChance(field.c1Points);
			reverse = Random.Float() < chance;
		}
		if (!reverse) {
			// 未反置：清除视觉门记录
			if (field.visualGateAlreadyPlayed != null) field.visualGateAlreadyPlayed.remove(attacker.id());
			return dmg;
		}
		// --- 反置确认 -----------------------------------------------------
		lastHeroDamageIntercepted = true;
		GameHooks.markHeroDamageIntercepted();
		// Recorded so consumeRecentBeamVisualIntercept can later report that this attacker's beam
		// was reversed.
		field.lastVisualBeamInterceptId = attacker.id();

		// 已播放过视觉门特效则不重复播放
		boolean gateAlreadyShown = field.visualGateAlreadyPlayed != null
				&& field.visualGateAlreadyPlayed.remove(attacker.id());
		if (!gateAlreadyShown) {
			if (field.activeFx != null) field.activeFx.triggerProjectileReversal(attacker.pos, hero.pos, src);
			if (Gdx.files != null) {
				Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_EIV_VECTOR_INVERTS),
						0.92f, Random.Float(0.96f, 1.05f));
				if (hero.sprite != null) {
					hero.sprite.showStatus(0x00FF00,
							Messages.get(VectorInversionBlob.class, "reversed"));
				}
			}
		}

		// 原伤害转给攻击者
		reversingGuard = true;
		try {
			// The attacker takes the original amount with the original source, without the DR step
			// used for physical reflection.
			attacker.damage(dmg, src);
		} finally {
			reversingGuard = false;
			// 嵌套调用可能已重置拦截标记，这里恢复
			lastHeroDamageIntercepted = true;
			GameHooks.markHeroDamageIntercepted();
		}
		if (attacker.sprite != null && attacker.sprite.visible) attacker.sprite.flash();

		field.addMomentum(2, true);
		// Returning 0 cancels all damage to the hero.
		return 0;
	}

	/**
	 * runInterceptedMagicCallback 执行回调期间返回 true。
	 */
	public static boolean isHeroProtectedFromReversedAttack(){
		// A counter rather than a boolean, so nested runInterceptedMagicCallback calls stay
		// protected until the outermost one returns.
		return heroInterceptProtectionDepth > 0;
	}

	/**
	 * 读取并清除“最近一次英雄受伤被拦截”的标记。
	 */
	public static boolean consumeLastHeroDamageIntercepted(){
		// Reading also clears both this flag and the GameHooks record, so one intercepted hit is
		// reported only once.
		boolean res = lastHeroDamageIntercepted;
		lastHeroDamageIntercepted = false;
		GameHooks.consumeInterceptedHit(Dungeon.hero);
		return res;
	}

	// ────────────────────────────────────────────────────────────────────
	// 视觉拦截（命中前判定）
	// ────────────────────────────────────────────────────────────────────

	/** 视觉拦截预先判定的结果（攻击者 id → 是否反置）。*/
	private transient HashMap<Integer, Boolean> pendingVisualIntercept;

	/**
	 * 在弹道飞行前预先判定是否反置，并记录结果供命中时使用。
	 * 要求：攻击者为敌方、目标为英雄、距离大于 1、至少一端在领域内。
	 *
	 * @param attacker      攻击方角色
	 * @param targetCell    目标格
	 * @param isMagicVisual 是否为魔法弹道
	 * @return true 若判定为反置
	 */
	public static boolean tryBeginVisualIntercept(Char attacker,
	                                              int targetCell,
	                                              boolean isMagicVisual){
		if (Dungeon.level == null) return false;
		VectorInversionBlob field = activeOn(Dungeon.level);
		// The checks are done by isReversibleVisualCandidate. A false return there leaves any
		// earlier pending entry for this attacker untouched.
		if (!isReversibleVisualCandidate(field, attacker, targetCell, isMagicVisual)) return false;
		float chance = rangedReversalChance(field.c1Points);
		boolean reverse = Random.Float() < chance;
		if (field.pendingVisualIntercept == null) {
			field.pendingVisualIntercept = new HashMap<>();
		}
		// The roll is stored by attacker id, and the hit-time interceptors take it in place of
		// their own roll. A second roll for the same attacker before the hit replaces the first.
		field.pendingVisualIntercept.put(attacker.id(), reverse);
		// 新的判定，清除旧的视觉门记录
		if (field.visualGateAlreadyPlayed != null) {
			// A new decision drops any old gate record, so the new projectile's gate effect can
			// play again.
			field.visualGateAlreadyPlayed.remove(attacker.id());
		}
		return reverse;
	}

	/**
	 * 光束攻击若会经过英雄且判定为反置，返回光束应截止的位置
	 * （攻击者与英雄的中点）；否则返回 null。
	 */
	public static PointF tryBeginBeamIntercept(Char attacker,
	                                           int zapPos,
	                                           PointF startPt,
	                                           PointF defaultEnd){
		Hero hero = Dungeon.hero;
		if (attacker == null || hero == null || !hero.isAlive()) return null;
		if (Dungeon.level == null) return null;
		// 镜膜生效时交由镜膜处理
		if (MirrorCoatingBuff.isActiveFor(hero)) return null;
		if (attacker.pos < 0 || attacker.pos >= Dungeon.level.length()) return null;
		if (attacker.pos == hero.pos) return null;
		// 检查射线是否经过英雄
		boolean hitsHero = (zapPos == hero.pos);
		if (!hitsHero) {
			Ballistica ray = new Ballistica(attacker.pos, zapPos, Ballistica.WONT_STOP);
			// Index 0 is the attacker's own cell and is skipped. The walk stops at zapPos, so a
			// hero standing beyond the aimed cell is not counted.
			for (int i = 1; i < ray.path.size(); i++) {
				int c = ray.path.get(i);
				if (c == hero.pos) { hitsHero = true; break; }
				if (c == zapPos) break;
			}
		}
		if (!hitsHero) return null;

		// This uses the magic-visual rules, so the excluded caster types and an active mirror
		// coating both return null here.
		if (!tryBeginVisualIntercept(attacker, hero.pos, true)) {
			return null;
		}
		PointF heroPt = hero.sprite != null
				? hero.sprite.center()
				: DungeonTilemap.raisedTileCenterToWorld(hero.pos);
		float sx = startPt != null ? startPt.x : DungeonTilemap.raisedTileCenterToWorld(attacker.pos).x;
		float sy = startPt != null ? startPt.y : DungeonTilemap.raisedTileCenterToWorld(attacker.pos).y;
		// The beam ends halfway between the start point and the hero. Example: start (0,0) and
		// hero center (32,16) give (16,8).
		return new PointF((sx + heroPt.x) * 0.5f, (sy + heroPt.y) * 0.5f);
	}

	/**
	 * Preconditions for a visual intercept. Magic visuals skip certain casters
	 * and defer to MirrorCoating while it is active.
	 */
	private static boolean isReversibleVisualCandidate(VectorInversionBlob field,
	                                                   Char attacker,
	                                                   int targetCell,
	                                                   boolean isMagicVisual){
		if (field == null || attacker == null || !attacker.isAlive()) return false;
		if (reversingGuard) return false;
		if (Dungeon.level == null || Dungeon.hero == null) return false;
		if (attacker.alignment != Char.Alignment.ENEMY) return false;
		if (attacker == Dungeon.hero) return false;
		if (targetCell != Dungeon.hero.pos) return false;
		if (Dungeon.level.distance(attacker.pos, targetCell) <= 1) return false;
		// 至少一端在领域内
		if (!isInField(Dungeon.level, attacker.pos)
				&& !isInField(Dungeon.level, targetCell)) return false;
		// Magic visuals from the five listed mob classes are never pre-rolled. Physical visuals
		// from them still are.
		if (isMagicVisual) {
			if (attacker instanceof Necromancer
					|| attacker instanceof Golem || attacker instanceof Spinner
					|| attacker instanceof DM200 || attacker instanceof DM300) {
				return false;
			}
			if (MirrorCoatingBuff.isActiveFor(Dungeon.hero)) return false;
		}
		return true;
	}

	/** 已播放过视觉门特效的攻击者 id。*/
	private transient HashSet<Integer> visualGateAlreadyPlayed;

	/** 最近一次被反置拦截的攻击者 id。*/
	private transient int lastVisualBeamInterceptId = -1;

	/**
	 * Lazy accessor for the pending map, so callers never meet null even if the map was not yet
	 * created.
	 */
	private HashMap<Integer, Boolean> pendingMap(){
		if (pendingVisualIntercept == null) pendingVisualIntercept = new HashMap<>();
		return pendingVisualIntercept;
	}

	/**
	 * Lazy accessor for the gate set, for the same reason.
	 */
	private HashSet<Integer> gatePlayedSet(){
		if (visualGateAlreadyPlayed == null) visualGateAlreadyPlayed = new HashSet<>();
		return visualGateAlreadyPlayed;
	}

	public static boolean isVisualInterceptPending(Char attacker){
		if (attacker == null || Dungeon.level == null) return false;
		VectorInversionBlob field = activeOn(Dungeon.level);
		if (field == null) return false;
		// Only a pending TRUE counts. A pending FALSE or no entry returns false, and the entry is
		// read without being removed.
		return Boolean.TRUE.equals(field.pendingMap().get(attacker.id()));
	}

	/**
	 * 若该攻击者是最近一次被反置拦截的攻击者，清除记录并返回 true。
	 */
	public static boolean consumeRecentBeamVisualIntercept(Char attacker){
		if (attacker == null || Dungeon.level == null) return false;
		VectorInversionBlob field = activeOn(Dungeon.level);
		if (field == null) return false;
		// The match is used up: the id is reset to -1, so a second call for the same attacker
		// returns false.
		if (field.lastVisualBeamInterceptId == attacker.id()) {
			field.lastVisualBeamInterceptId = -1;
			return true;
		}
		return false;
	}

	/**
	 * 弹道抵达视觉门 (gx, gy) 时播放反置特效与音效，并记录该攻击者已播放。
	 */
	public static void onVisualGateReached(Char attacker, float gx, float gy){
		if (attacker == null || Dungeon.level == null) return;
		VectorInversionBlob field = activeOn(Dungeon.level);
		if (field == null) return;
		PointF attPt = attacker.sprite != null
				? attacker.sprite.center()
				: DungeonTilemap.raisedTileCenterToWorld(attacker.pos);
		if (field.activeFx != null) {
			// Only the second palette entry is used for the gate flash.
			int[] pal = MirrorCoatingFx.paletteForSource(attacker);
			field.activeFx.triggerPhaseGateFlash(gx, gy, attPt.x, attPt.y, pal[1]);
		}
		if (Gdx.files != null) {
			Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_EIV_VECTOR_INVERTS),
					0.92f, Random.Float(0.96f, 1.05f));
			if (Dungeon.hero != null && Dungeon.hero.sprite != null) {
				Dungeon.hero.sprite.showStatus(0x00FF00,
						Messages.get(VectorInversionBlob.class, "reversed"));
			}
		}
		// Recording the id is what stops the interceptors from playing the reversal effect a
		// second time when the hit arrives.
		field.gatePlayedSet().add(attacker.id());
	}

	/**
	 * 在保护状态下执行魔法命中回调；若该攻击已判定为反置，再对攻击者造成反噬伤害。
	 */
	public static void runInterceptedMagicCallback(Char attacker, Callback callback){
		// The depth goes up before the callback and comes down in finally, so an exception cannot
		// leave the hero permanently protected. The clamp keeps it from going negative.
		heroInterceptProtectionDepth++;
		try {
			if (callback != null) callback.call();
		} finally {
			heroInterceptProtectionDepth = Math.max(0, heroInterceptProtectionDepth - 1);
		}
		if (attacker == null || Dungeon.level == null) return;
		VectorInversionBlob field = activeOn(Dungeon.level);
		if (field == null) return;
		// The pending entry is removed whether it was TRUE or FALSE. Only TRUE goes on to the
		// backlash.
		Boolean reverse = field.pendingMap().remove(attacker.id());
		if (!Boolean.TRUE.equals(reverse)) return;
		field.gatePlayedSet().remove(attacker.id());
		if (attacker.isAlive()) {
			// Example: level 10 with c1 = 0 deals round(12) = 12, never below 4. The amount is
			// fixed by level and c1, not by the spell.
			int backlash = Math.max(4, Math.round((6 + 0.6f * field.ownerHeroLvl)
					* buffInversionDamageMultiplier(field.c1Points)));
			reversingGuard = true;
			try {
				attacker.damage(backlash, field);
			} finally {
				reversingGuard = false;
			}
			if (attacker.sprite != null && attacker.sprite.visible) {
				attacker.sprite.flash();
			}
		}
		// Momentum is added even when the attacker was already dead, as long as the reversal had
		// been pre-rolled TRUE.
		field.addMomentum(2, true);
	}

	// ────────────────────────────────────────────────────────────────────
	// 收缩爆发
	// ────────────────────────────────────────────────────────────────────

	/**
	 * 收缩爆发：对领域内（或距中心不超过半径）的非友方单位造成伤害并向外击退，
	 * 然后清空领域。
	 */
	public void triggerCollapse(Level level, Hero hero){
		// A field that is already collapsed or cleared does nothing, so a second trigger adds no
		// damage.
		if (centerCell < 0) return;

		int dmg = collapseDamageFor(ownerHeroLvl, momentum, c2Points);
		// 势能 ≥ 6 时击退 2 格
		int kbSteps = (momentum >= 6) ? 2 : 1;
		float finalRatio = (float) momentum / Math.max(1, maxMomentum);

		if (activeFx != null) {
			activeFx.triggerCollapse(finalRatio);
		}
		// The handle is dropped right after the collapse effect starts, so no later call reaches
		// it.
		activeFx = null;
		if (Gdx.files != null) {
			Sample.INSTANCE.play("fpd/mp3/eiv/eiv_vector_collapse.mp3", 1f,
					Random.Float(0.97f, 1.03f));
		}

		if (level != null) {
			int w = level.width();
			int cx = centerCell % w;
			int cy = centerCell / w;
			// Chars are copied to an array first, because deaths during the loop can change the
			// live collection.
			Char[] targets = Actor.chars().toArray(new Char[0]);
			reversingGuard = true;
			try {
				for (Char ch : targets) {
					if (ch == null || ch == hero || !ch.isAlive()) continue;
					if (ch.alignment == Char.Alignment.ALLY) continue;
					// A target counts if it stands on a field cell or lies within FIELD_RADIUS of
					// the center. Cells hidden from line of sight inside the radius are therefore
					// still hit. The cells are only cleared after this loop.
					boolean inRange = (cur != null && ch.pos >= 0 && ch.pos < cur.length
							&& cur[ch.pos] > 0)
							|| (level.distance(centerCell, ch.pos) <= FIELD_RADIUS);
					if (!inRange) continue;
					ch.damage(dmg, this);
					if (ch.isAlive() && !ch.rooted
							&& !ch.properties().contains(Char.Property.IMMOVABLE)) {
						// Only survivors that are not rooted or IMMOVABLE are pushed. The guard
						// stays raised for the whole loop, so this damage triggers none of the
						// field's interceptors.
						pushOutwardSafely(level, ch, cx, cy, kbSteps);
					}
				}
			} finally {
				reversingGuard = false;
			}
		}

		// 清空领域状态
		clearAllCells();
		turnsLeft = 0;
		centerCell = -1;
		momentum = 0;
		if (trackedEnemyHp != null)       trackedEnemyHp.clear();
		if (trackedEnemyMaxHp != null)    trackedEnemyMaxHp.clear();
		if (pendingVisualIntercept != null) pendingVisualIntercept.clear();
		if (visualGateAlreadyPlayed != null) visualGateAlreadyPlayed.clear();
		lastVisualBeamInterceptId = -1;
		// activeOn now returns null for this level, since turnsLeft is 0 and centerCell is -1.
		GameHooks.invalidateListenerCache();
	}

	@Override
	public void fullyClear() {
		// Resets the same state as triggerCollapse, but deals no damage, adds no momentum and
		// plays no sound.
		super.fullyClear();
		turnsLeft = 0;
		centerCell = -1;
		momentum = 0;
		if (activeFx != null) {
			// The effect is closed as if at zero momentum.
			activeFx.triggerCollapse(0f);
			activeFx = null;
		}
		if (trackedEnemyHp != null) trackedEnemyHp.clear();
		if (trackedEnemyMaxHp != null) trackedEnemyMaxHp.clear();
		if (pendingVisualIntercept != null) pendingVisualIntercept.clear();
		if (visualGateAlreadyPlayed != null) visualGateAlreadyPlayed.clear();
		lastVisualBeamInterceptId = -1;
		GameHooks.invalidateListenerCache();
	}

	/**
	 * 把角色沿背离中心的方向推动最多 steps 格，遇到边界、角色或不可通行格即停。
	 */
	private void pushOutwardSafely(Level level, Char ch, int cx, int cy, int steps){
		int w = level.width(), h = level.height();
		for (int s = 0; s < steps; s++) {
			int ex = ch.pos % w, ey = ch.pos / w;
			// Each step is recomputed from the current position. Example: center (5,5), Char at
			// (7,5): dx 1, dy 0, so one step to (8,5). A Char on the center moves toward +x.
			int dx = Integer.compare(ex - cx, 0);
			int dy = Integer.compare(ey - cy, 0);
			if (dx == 0 && dy == 0) dx = 1;
			int nx = ex + dx, ny = ey + dy;
			// Pushing stops before the outermost row and column of the map.
			if (nx <= 0 || ny <= 0 || nx >= w - 1 || ny >= h - 1) break;
			int nextCell = nx + ny * w;
			// An occupied cell or impassable terrain ends the push early; a 2-step push may move
			// only 1 cell.
			if (Actor.findChar(nextCell) != null) break;
			boolean pass = level.passable[nextCell]
					|| (ch.flying && level.avoid[nextCell]);
			if (!pass) break;
			int oldPos = ch.pos;
			// The position is written directly and the level told the cell is occupied, so no
			// mob.move is involved and the move hook is not called.
			ch.pos = nextCell;
			level.occupyCell(ch);
			if (ch.sprite != null) ch.sprite.move(oldPos, nextCell);
		}
	}

	// ────────────────────────────────────────────────────────────────────
	// Blob 重载
	// ────────────────────────────────────────────────────────────────────

	@Override
	protected void evolve(){
		// 领域未激活时清空
		if (turnsLeft <= 0 || centerCell < 0 || Dungeon.level == null) {
			// An inactive field zeroes its cells every act, so no stale cell can count as inside.
			clearAllCells();
			return;
		}

		// 追踪领域内敌人的血量：回升的部分扣回并转为伤害（Ghoul 除外），
		// 不在领域内或不再是存活敌人的记录移除。
		if (trackedEnemyHp == null) trackedEnemyHp = new HashMap<>();
		if (trackedEnemyMaxHp == null) trackedEnemyMaxHp = new HashMap<>();
		// Copied to an array because invertEnemyHeal can kill a Char and change the live
		// collection.
		Char[] curChars = Actor.chars().toArray(new Char[0]);
		for (Char ch : curChars) {
			if (ch == null) continue;
			// Anything that died, became inactive, changed alignment or left the field loses its
			// record, so a later return starts from a fresh baseline.
			if (!ch.isAlive() || !ch.isActive() || ch.alignment != Char.Alignment.ENEMY
					|| cur == null || ch.pos < 0 || ch.pos >= cur.length || cur[ch.pos] <= 0) {
				trackedEnemyHp.remove(ch.id());
				trackedEnemyMaxHp.remove(ch.id());
				continue;
			}
			Integer prev = trackedEnemyHp.get(ch.id());
			Integer prevMax = trackedEnemyMaxHp.get(ch.id());
			// Example: previous HP 20, previous HT 30, now HT 35 and HP 28. Then htGain is 5 and
			// the allowed HP is 25, so 3 HP are taken back and dealt as damage.
			int htGain = (prevMax != null && ch.HT > prevMax) ? (ch.HT - prevMax) : 0;
			if (prev != null && prev > 0
					&& !(ch instanceof Ghoul)
					&& ch.HP > prev + htGain) {
				int healed = ch.HP - (prev + htGain);
				// HP is lowered before invertEnemyHeal runs, so the damage applies to the reduced
				// value. A Ghoul, or a Char first seen with 0 HP, is never clamped.
				ch.HP = prev + htGain;
				invertEnemyHeal(ch, healed);
			}
			// The Char is checked again because the inversion damage may have killed it.
			if (ch.isAlive() && ch.isActive()) {
				trackedEnemyHp.put(ch.id(), ch.HP);
				trackedEnemyMaxHp.put(ch.id(), ch.HT);
			} else {
				trackedEnemyHp.remove(ch.id());
				trackedEnemyMaxHp.remove(ch.id());
			}
		}

		// 回合倒数，归零时收缩爆发
		turnsLeft--;
		// The countdown runs after the heal check, so the last turn's healing is still inverted
		// before the collapse.
		if (turnsLeft <= 0) {
			triggerCollapse(Dungeon.level, Dungeon.hero);
			return;
		}

		// 以剩余回合数刷新领域格
		Arrays.fill(off, 0);
		// Only the blob's area rectangle is scanned. Cells outside it stay zero.
		for (int i = area.left; i < area.right; i++) {
			for (int j = area.top; j < area.bottom; j++) {
				int cell = i + j * Dungeon.level.width();
				if (cur[cell] > 0) {
					// Every live cell holds the same remaining-turns value; volume grows by that
					// amount for each cell.
					off[cell] = turnsLeft;
					volume += off[cell];
				}
			}
		}
	}

	@Override
	public void use( BlobEmitter emitter){
		super.use(emitter);
		if (Gdx.files != null && turnsLeft > 0 && centerCell >= 0 && Dungeon.level != null) {
			// The effect is rebuilt when it is missing, already collapsing, or detached from the
			// scene. Because activeFx is transient, this is how a loaded field gets its visuals
			// back.
			if (activeFx == null || activeFx.getPhase() == VectorInversionFx.Phase.COLLAPSING
					|| activeFx.parent == null) {
				activeFx = VectorInversionFx.show(centerCell, Dungeon.level.width(), FIELD_RADIUS, false);
				activeFx.setMomentumRatio((float)momentum / Math.max(1, maxMomentum));
			}
		}
	}

	@Override
	public String tileDesc(){
		// The description is filled in with the remaining turns, current momentum and momentum
		// cap.
		return Messages.get(this, "desc",
				turnsLeft, momentum, maxMomentum);
	}

	@Override
	public void storeInBundle( Bundle bundle){
		super.storeInBundle(bundle);
		// Only the scalar field state is saved. HP records and visual-intercept data are transient
		// and start empty after a load.
		bundle.put(CENTER_CELL, centerCell);
		bundle.put(TURNS_LEFT, turnsLeft);
		bundle.put(MAX_TURNS, maxTurns);
		bundle.put(MOMENTUM, momentum);
		bundle.put(MAX_MOMENTUM, maxMomentum);
		bundle.put(OWNER_LVL, ownerHeroLvl);
		bundle.put(C1_PTS, c1Points);
		bundle.put(C2_PTS, c2Points);
		bundle.put(C3_PTS, c3Points);
	}

	@Override
	public void restoreFromBundle( Bundle bundle){
		super.restoreFromBundle(bundle);

		centerCell   = bundle.getInt(CENTER_CELL);
		turnsLeft    = bundle.getInt(TURNS_LEFT);
		// maxTurns, maxMomentum and the owner level are read back as at least 1.
		maxTurns     = Math.max(1, bundle.getInt(MAX_TURNS));
		momentum     = bundle.getInt(MOMENTUM);
		maxMomentum  = Math.max(1, bundle.getInt(MAX_MOMENTUM));
		ownerHeroLvl = Math.max(1, bundle.getInt(OWNER_LVL));
		c1Points     = bundle.getInt(C1_PTS);
		c2Points     = bundle.getInt(C2_PTS);
		c3Points     = bundle.getInt(C3_PTS);
		// New empty maps mean the first evolve after loading only records HP, so no healing is
		// inverted until the following turn.
		trackedEnemyHp = new HashMap<>();
		trackedEnemyMaxHp = new HashMap<>();
		pendingVisualIntercept = new HashMap<>();
		visualGateAlreadyPlayed = new HashSet<>();
		lastVisualBeamInterceptId = -1;
	}
}
