/*
 * Implements the short-lived fighter that mounds spawn. It hunts one character by id, applies
 * ArmorBite on each landed hit, and switches target and alerts every mound when another character
 * hurts it. On each HUNTING turn, act() checks whether to give up. The HOMING state, also
 * installed as WANDERING, walks toward the nearest unburnt mound. The soldier is removed, without
 * a death, once it is next to that mound or no mound remains.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.sprites.jungle.TermiteSprite;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/**
 * 白蚁兵（Termite Soldier）：由白蚁巢生成，锁定单个目标。
 *
 * 攻击力 1-4、命中 12，命中时施加白蚁咬。
 * 目标丢失、距离超过 6 格、15 回合没有命中或血量降至一半及以下时，转为回家
 * （家=场上最近的未烧毁白蚁巢）。到家或无家可回时直接原地消失（vanish()）。
 */
public class TermiteSoldier extends Mob {

    private int targetId;  // 锁定的目标 Char.id()（-1=无）
	private int idleTurns; // 有目标却长期没有命中时，视为丢失目标并转入回家

	// 回家 AI，同时作为游荡状态使用
    public AiState HOMING;

    public TermiteSoldier() {
        spriteClass = TermiteSprite.Soldier.class;
        HT = HP = 6;
        defenseSkill = 8;
        EXP = 0;
        maxLvl = -2;
        alignment = Alignment.NEUTRAL;
        mobDamageType = "PIERCE_TYPE";
        setElementalResistance("BLUNT_TYPE", -0.50f);
		setElementalResistance("PIERCE_TYPE", 0.20f);
		setElementalResistance("CHOP_TYPE", -0.20f);
		setElementalResistance("FIRE_ELEMENT", -0.80f);
		setElementalResistance("ICE_ELEMENT", -0.50f);
		setElementalResistance("CORROSION_ELEMENT", -0.50f);
		setElementalResistance("LIGHT_ELEMENT", -0.30f);
		setElementalResistance("DARK_ELEMENT", 0.30f);
		HOMING = new Homing();
		// Because WANDERING is the same object, any base Mob logic that falls back to wandering
		// also sends the soldier home.
		WANDERING = HOMING;            // 游荡状态即回家 AI
		state = HUNTING;
        targetId = -1;
		idleTurns = 0;
    }

    /** 由白蚁巢生成时锁定目标。 */
    public void setTarget(Char t) {
        this.targetId = t.id();
		this.idleTurns = 0;
        this.state = HUNTING;
    }

    @Override
    public float spawningWeight() {
        return 0f;          // 仅由白蚁巢生成，不参与随机生成
    }

    @Override
    public int damageRoll() {
        return Random.NormalIntRange(1, 4);   // 攻击力 1-4
    }

    @Override
    public int attackSkill(Char target) {
        return 12;          // 命中
    }

    // 按 targetId 反查目标；返回 null/死 时即视为无目标
    @Override
	protected Char chooseEnemy() {
		// The target is looked up by id on each call, so it survives save and load. A missing or
		// dead target counts as none, which makes act() send the soldier home.
		Actor a = Actor.findById(targetId);
		return (a instanceof Char && ((Char) a).isAlive()) ? (Char) a : null;
    }

    // 忽略召唤
    @Override
    public void beckon(int cell) {
    }

    // 仅回家阶段允许英雄交互
    @Override
    public boolean heroShouldInteract() {
        return state == HOMING;
    }

    @Override
    public boolean isTargeting(Char ch) {
        // True only while hunting the locked id, so a homing soldier reports no target.
        return ch != null && targetId == ch.id() && state == HUNTING && isAlive();
    }

    // 命中：施加白蚁咬，并重置空闲计数
    @Override
    public int attackProc(Char enemy, int damage) {
        damage = super.attackProc(enemy, damage);
        ArmorBite.bite(enemy);
        // Only a landed hit resets idleTurns, so misses still count toward the give-up limit.
        idleTurns = 0;
        return damage;
    }

    // 自身受伤：按伤害来源触发白蚁巢并改换目标
    @Override
    public void damage(int dmg, Object src) {
        // Damage is applied first, so the mounds are still triggered but setTarget is skipped when
        // this hit killed the soldier.
        super.damage(dmg, src);
        Char c = TermiteMound.culprit(src, pos);
        // Hits from the current target or from colony members change nothing.
        if (c != null && c.id() != targetId
                && !(c instanceof TermiteSoldier) && !(c instanceof TermiteWorker)
                && !(c instanceof TermiteMound)) {
            TermiteMound.trigger(c);
            if (isAlive()) setTarget(c);
        }
    }

	// 追击中每回合检查是否需要回家；需要则切换到 HOMING 状态。
    @Override
    protected boolean act() {
		if (state == HUNTING) {
			Char t = chooseEnemy();
			// idleTurns grows on every hunting turn, so 16 turns without a hit take it past 15.
			// With HT 6, HT / 2 is 3, so the soldier retreats at 3 HP or less.
			idleTurns++;
			if (t == null || Dungeon.level.distance(pos, t.pos) > 6
					|| idleTurns > 15
					|| HP <= HT / 2) {
				state = HOMING;
            }
        }
        return super.act();
    }

    /** 场上最近的未烧毁白蚁巢；无则 null。 */
    private TermiteMound home() {
        TermiteMound best = null;
        for (Mob m : Dungeon.level.mobs) {
            if (m instanceof TermiteMound && !((TermiteMound) m).scorched) {
                if (best == null || Dungeon.level.distance(pos, m.pos)
                        < Dungeon.level.distance(pos, best.pos)) {
                    best = (TermiteMound) m;
                }
            }
        }
        return best;
    }

    /** 回家 AI：朝最近的未烧毁白蚁巢移动；到达巢旁或无巢时消失。 */
    private class Homing extends Wandering {
        @Override
        public boolean act(boolean enemyInFOV, boolean justAlerted) {
            enemySeen = false;  // 不会再去找人
            // Home is looked up every turn, so if that mound burns the soldier heads for the next
            // nearest one.
            TermiteMound h = home();
            if (h == null || Dungeon.level.adjacent(pos, h.pos)) {
                vanish();
                return true;
            }
            int old = pos;
            // When no step toward the mound is possible, it spends a turn and tries again on the
            // next.
            if (getCloser(h.pos)) {
                spend(1 / speed());
                return moveSprite(old, pos);
            }
            spend(Actor.TICK);
            return true;
        }
    }

    /**
     * 原地消失：不走死亡流程，直接销毁角色与贴图。
     */
    private void vanish() {
        destroy();
        if (sprite != null) sprite.killAndErase();
    }

    private static final String TARGET = "target_id";
	private static final String IDLE = "idle_turns";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(TARGET, targetId);
		bundle.put(IDLE, idleTurns);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        targetId = bundle.getInt(TARGET);
		idleTurns = bundle.getInt(IDLE);
    }
}
