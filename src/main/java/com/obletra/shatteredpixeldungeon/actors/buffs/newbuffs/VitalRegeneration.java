/*
 * Heals the target from a finite pool at 5% of max HP per turn, with a minimum of 1. Each act adds
 * the carried fraction to the rate and heals the whole part, capped by the pool and by missing HP.
 * The heal passes through GameHooks.triggerHealing, and the amount is subtracted from the pool.
 * set only grows the pool and its recorded maximum, and the icon fade and text read both values.
 * The buff detaches when the pool is empty or the target dies. Pool, maximum and fraction are
 * saved so a reload resumes mid-fraction.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class VitalRegeneration extends Buff {

    // 残余可恢复生命（持续回复到此为止）
    private int healingLeft = 0;
    // 本轮持续恢复的最大额度（供 icon 进度计算）
    private int maxPool = 0;
    // 用于处理 5% 等比例的小数部分，避免每回合都是 0
    private float partialHeal = 0f;

    private static final String LEFT = "left";
    private static final String MAX_POOL = "max_pool";
    private static final String PARTIAL = "partial";

    {
        // A negative priority puts this buff after actors with a higher actPriority in the same
        // tick.
        actPriority = -1;
        type = buffType.POSITIVE;
        announced = true;
    }

    /**
     * Never lowers the pool: set(20) with 30 left keeps 30, while set(50) raises it to 50. maxPool
     * then rises to at least the pool, so the fade ratio stays between 0 and 1.
     */
    public void set(int amount) {
        // 取较大的剩余/上限，避免覆盖丢失进度
        healingLeft = Math.max(healingLeft, amount);
        maxPool = Math.max(maxPool, healingLeft);
    }

    /**
     * 当前的“每回合回复速率”。
     * 规则：最大生命值的 5%，至少 1 点；小数部分在回合间累积。
     */
    public float ratePerTurn() {
        if (target == null || target.HT <= 0) {
            return 0f;
        }
        // Example: HT 30 gives 1.5 per turn, and HT 10 gives 0.5, which is raised to 1. The
        // minimum therefore applies whenever max HP is below 20.
        return Math.max(1f, target.HT * 0.05f);
    }

    public int healingLeft() {
        return healingLeft;
    }

    @Override
    public boolean act() {
        if (target == null || !target.isAlive()) {
            detach();
            return true;
        }

        // 只在角色已失去生命且仍有剩余额度时恢复
        if (target.HP < target.HT && healingLeft > 0) {
            float rate = ratePerTurn();

            // Example with HT 30: the first turn has raw 1.5, heals 1 and keeps 0.5; the second
            // has raw 2.0, heals 2 and keeps 0. This averages 1.5 per turn.
            float raw = rate + partialHeal;
            int wholeCandidate = (int) Math.floor(raw);
            partialHeal = raw - wholeCandidate;

            // Capping by the pool lets the last turn heal less than the rate.
            int possible = Math.min(wholeCandidate, healingLeft);

            if (possible > 0) {
                int missing = target.HT - target.HP;
                if (missing > 0) {
                    int toHeal = Math.min(possible, missing);
                    // The hook may change the amount. Only its result reaches HP, and the floating
                    // text appears only when that result is positive.
                    int effectiveHeal = GameHooks.triggerHealing(target, toHeal);
                    if (effectiveHeal > 0) {
                        target.HP = Math.min(target.HT, target.HP + effectiveHeal);
                        target.sprite.showStatusWithIcon(0x00FF00, Integer.toString(effectiveHeal), FloatingText.HEALING);
                    }
                    // 无论实际恢复多少，都消耗对应的可恢复额度
                    healingLeft -= toHeal;

                    // 一旦回满，立刻停止“修整（resting）”
                    if (target.HP >= target.HT && target instanceof Hero) {
                        ((Hero) target).resting = false;
                    }
                }
            }
        }

        // 额度耗尽后，停止修整并移除
        if (healingLeft <= 0) {
            // Resting is cleared here too, which covers a pool that runs out before HP is full.
            if (target instanceof Hero) {
                ((Hero) target).resting = false;
            }
            detach();
            return true;
        }

        // Spending one TICK per act keeps the heal at once per game turn.
        spend(TICK);
        return true;
    }

    @Override
    public int icon() {
        // 使用通用 icon，再用纹理压色
        return 44;
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 26);
    }

    @Override
    public float iconFadePercent() {
        // 用“已恢复比例”做填充提示，剩余越多填充越少
        if (maxPool <= 0) return 0f;
        // Example: a pool of 40 with 10 left gives 0.75.
        float ratio = Math.max(0f, (maxPool - healingLeft) / (float) maxPool);
        return ratio;
    }

    @Override
    public String iconTextDisplay() {
        return Integer.toString(healingLeft);
    }

    @Override
    public String desc() {
        // The description rounds 5% of HT rather than showing the fractional rate. For example, HT
        // 30 shows 2 while act alternates between 1 and 2.
        int perTurn = (target != null) ? (int) Math.max(1, Math.round(target.HT * 0.05f)) : 1;
        return Messages.get(this, "desc", perTurn, healingLeft);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(LEFT, healingLeft);
        bundle.put(MAX_POOL, maxPool);
        bundle.put(PARTIAL, partialHeal);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        healingLeft = bundle.getInt(LEFT);
        maxPool = bundle.getInt(MAX_POOL);
        // A zero or negative stored maximum is replaced by the remaining pool, so the fade ratio
        // stays defined and between 0 and 1.
        if (maxPool <= 0) maxPool = healingLeft; // 缺少上限时以剩余额度为准
        partialHeal = bundle.getFloat(PARTIAL);
    }
}
