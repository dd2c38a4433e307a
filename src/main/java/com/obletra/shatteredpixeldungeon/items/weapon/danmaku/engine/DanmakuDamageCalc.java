/*
 * Turns one projectile hit into a final integer damage. compute starts from the card's rolled
 * damage plus a strength bonus, then multiplies it by the cast multiplier, the split scale, a 0.6
 * factor per chain depth and an end-of-range falloff. After that it applies the pact's
 * point-blank, sniper, execute, ambush and element-surge bonuses one after another, rounding after
 * each. It reads the global hero and level, and falls back to the segment's travel distance when
 * either is missing.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicalSleep;
import com.obletra.shatteredpixeldungeon.actors.buffs.Sleep;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactAffix;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;

/**
 * 一颗弹药打到目标上的<b>最终伤害</b>。
 */
public final class DanmakuDamageCalc {
    /**
     * Only static methods, so no instances are made.
     */
    private DanmakuDamageCalc() {
    }

    /**
     * @param targetChar    这一下的命中目标
     * @param totalTraveled 这一段的行程
     * @param maxRange      这一段的射程 —— 行程在射程中的比例决定末段衰减
     */
    public static int compute(DanmakuPactBuff pact, CastContext ctx, SpellCard baseCard,
                              float splitScale, Char targetChar, int totalTraveled, int maxRange) {
        // 末段衰减：射程尽头最多 -67%，下限 33%
        float distRatio = maxRange > 1
                ? Math.max(0.0f, Math.min(1.0f, (float) (totalTraveled - 1) / (maxRange - 1)))
                : 0.0f;
        // The falloff is linear over the range and never drops below 33%; for example, with
        // maxRange 7 and totalTraveled 4 the ratio is 3/6 = 0.5 and the falloff is 0.665, while at
        // 7 cells the ratio is 1 and the result is clamped at 0.33.
        float dmgFalloff = Math.max(0.33f, 1.0f - 0.67f * distRatio);
        // A big-shot card, or any tier of the range-correction affix, removes the falloff
        // completely.
        if (baseCard.isBigShot()
                || pact.getAffixTier(DanmakuPactAffix.DMG_RANGE_CORRECTION) > 0) {
            dmgFalloff = 1.0f;
        }

        float baseDmg = baseCard.rollDamage();

        // DMG_BRUTE_FORCE: enhanced STR adds raw damage before all multipliers
        if (Dungeon.hero != null && Dungeon.hero.STR() > 10) {
            int bruteForceTier = pact.getAffixTier(DanmakuPactAffix.DMG_BRUTE_FORCE);
            if (bruteForceTier > 0) {
                // The bonus is added before every multiplier, so it scales with them too; for
                // example, STR 14 at tier 2 adds (14 - 10) * 0.5 * 2 = 4.
                baseDmg += (Dungeon.hero.STR() - 10) * 0.5f * bruteForceTier;
            }
        }

        // Each chain hop keeps 60% of the damage, so at depth 2 the factor is 0.36.
        int finalDamage = Math.round(baseDmg
                * ctx.damageMultiplier
                * splitScale
                * (float) Math.pow(0.6, ctx.chainDepth)
                * dmgFalloff);

        // 距离按英雄到目标算；没有关卡或英雄时退回行程
        int dist = Dungeon.level != null && Dungeon.hero != null
                ? Dungeon.level.distance(Dungeon.hero.pos, targetChar.pos) : totalTraveled;

        // 近距：2 格以内加成
        int pointBlankTier = pact.getAffixTier(DanmakuPactAffix.DMG_POINT_BLANK);
        // The distance is measured from the hero, not along the path; tier 3 gives ×1.3.
        if (dist <= 2 && pointBlankTier > 0) {
            finalDamage = Math.round(finalDamage * (1.0f + 0.1f * pointBlankTier));
        }

        // 狙击：4 格起每多一格加成
        int sniperTier = pact.getAffixTier(DanmakuPactAffix.DMG_SNIPER);
        if (dist >= 4 && sniperTier > 0) {
            // For example, at distance 6 with tier 2 the factor is 1 + 3 * 0.05 * 2 = 1.3.
            finalDamage = Math.round(finalDamage * (1.0f + (dist - 3) * 0.05f * sniperTier));
        }

        // 处决：目标血量低于 30%
        int executeTier = pact.getAffixTier(DanmakuPactAffix.DMG_EXECUTE);
        // Strictly below 30% of max HP, so a target at exactly 30% gets no bonus.
        if (targetChar.HP < targetChar.HT * 0.3f && executeTier > 0) {
            finalDamage = Math.round(finalDamage * (1.0f + 0.20f * executeTier));
        }

        // 伏击：目标未察觉（非追猎、睡眠或失明）
        int ambushTier = pact.getAffixTier(DanmakuPactAffix.DMG_AMBUSH);
        boolean unaware = false;
        if (targetChar instanceof Mob) {
            Mob mob = (Mob) targetChar;
            // Any mob that is not hunting counts as unaware, even while awake; targets that are
            // not mobs never count.
            unaware = (mob.state != mob.HUNTING)
                    || targetChar.buff(MagicalSleep.class) != null
                    || targetChar.buff(Sleep.class) != null
                    || targetChar.buff(Blindness.class) != null;
        }
        if (unaware && ambushTier > 0) {
            // There is a flat 1.2 base plus 0.1 per tier, so tier 1 gives ×1.3.
            finalDamage = Math.round(finalDamage * (1.2f + 0.10f * ambushTier));
        }

        // 元素涌动：带元素的卡加成
        int surgeTier = pact.getAffixTier(DanmakuPactAffix.ELEM_SURGE);
        if (baseCard.element != null && surgeTier > 0) {
            finalDamage = Math.round(finalDamage * (1.0f + 0.20f * surgeTier));
        }

        // Rounding down to 0 is lifted to 1, so a hit always deals damage.
        return Math.max(1, finalDamage);
    }
}
