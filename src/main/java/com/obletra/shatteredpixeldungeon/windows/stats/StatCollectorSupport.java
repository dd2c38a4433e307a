/*
 * Builds the pieces the hero stat window uses to explain where each number comes from. Pipeline
 * steps are turned into source references by resolving a translated label and branching on the
 * step kind. Ring bonuses are applied to a running value one equipped ring at a time. Each ring's
 * share goes to the term accumulator, and any bonus no equipped ring accounts for goes to a
 * generic ring-effect line. Equipment lookups check the ring, artifact, misc, relic and trait
 * holdings. Small formatters turn ints and floats into display strings.
 */
package com.obletra.shatteredpixeldungeon.windows.stats;

import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.artifacts.Artifact;
import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.mechanics.stats.HeroStatPipeline;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * 数值面板专用工具集。
 *
 * <p>三大责任：
 * <ol>
 *   <li><b>戒指乘数叠加</b>：
 *       "当前值 × pow(base, 戒指加成)" 模式，
 *       {@link #applyRingMultiplierInt} 等 3 个变体把它收成单一调用点；</li>
 *   <li><b>来源归因</b>：{@link #stepToSourceRef} 把
 *       {@link HeroStatPipeline} 各 step 转成 {@link HeroStatSummary.SourceRef}；</li>
 *   <li><b>装备查找 / 字串格式化</b>：统一 null-safe 入口。</li>
 * </ol>
 */
public final class StatCollectorSupport {

    /**
     * The class holds only static helpers, so it cannot be instantiated.
     */
    private StatCollectorSupport() { }

    /* ===================================================================
     *  StatStep → SourceRef 转换
     * =================================================================== */

    /**
     * 查找 {@code "src_" + labelKey} 的翻译文本；
     * 找不到翻译(结果以 "Ms:" 开头)时原样返回 labelKey。
     */
    private static String resolveStepLabel(String labelKey) {
        // A null or empty key is returned unchanged, so the weather branch below falls back to the
        // weather title only when the label is null.
        if (labelKey == null || labelKey.isEmpty()) return labelKey;
        String v = Messages.get(StatCollectorSupport.class, "src_" + labelKey);
        // A lookup result starting with "Ms:" counts as no translation, so the raw key is shown
        // instead.
        return v.startsWith("Ms:") ? labelKey : v;
    }

    /**
     * 把 {@link HeroStatPipeline.StatStep} 转成 {@link HeroStatSummary.SourceRef}。
     */
    public static HeroStatSummary.SourceRef stepToSourceRef(HeroStatPipeline.StatStep step) {
        // The label is resolved once before branching so every case shares it; step must be
        // non-null.
        final String resolved = resolveStepLabel(step.label);
        switch (step.kind) {
            case BUFF_ICON:
                return HeroStatSummary.SourceRef.buffIcon(resolved, step.iconIndex);
            case WEATHER: {
                // If the step's raw source is not a WeatherType, CLOUDY is used so a weather
                // reference can still be built.
                WeatherType wt = (step.sourceRaw instanceof WeatherType)
                        ? (WeatherType) step.sourceRaw
                        : WeatherType.CLOUDY;
                // The step label wins when present; otherwise the weather's own title is used,
                // along with its layer intensity from ElementAndWeatherStatCollector.
                return HeroStatSummary.SourceRef.weather(
                        resolved != null ? resolved : wt.title(),
                        wt,
                        ElementAndWeatherStatCollector.weatherLayerIntensity(wt));
            }
            case TRAIT:
                // A real Trait object gives a full trait reference; without one, only the label
                // and icon index are kept.
                if (step.sourceRaw instanceof Trait) {
                    return HeroStatSummary.SourceRef.trait((Trait) step.sourceRaw);
                }
                return HeroStatSummary.SourceRef.traitIcon(resolved, step.iconIndex);
            case ITEM:
            case BUFF:
            case TALENT:
            case HOOK:
                // These kinds all delegate to SourceRef.resolve with the raw source, using the
                // backpack icon as the fallback.
                return HeroStatSummary.SourceRef.resolve(
                        step.sourceRaw, resolved, Icons.BACKPACK);
            default:
                // Any other kind becomes a plain text entry with the backpack icon.
                return HeroStatSummary.SourceRef.text(resolved, Icons.BACKPACK);
        }
    }

    /* ===================================================================
     *  戒指乘数叠加
     *
     *  语义：每枚已装备戒指按自身加成应用 pow(base, solo)；
     *  未归属到已装备戒指的剩余加成归为末行"戒指效果"。
     *  魔法免疫时不做任何调整。
     * =================================================================== */

    /** int 变体：按四舍五入后的整数值记录每步差值。 */
    public static <R extends Ring, B extends Ring.RingBuff> float applyRingMultiplierInt(
            com.obletra.shatteredpixeldungeon.actors.hero.Hero hero,
            Class<R> ringCls,
            Class<B> buffCls,
            double powBase,
            float cur,
            int prev,
            HeroStatSummary.TermAccumulator acc) {
        // Under MagicImmune, or with no belongings, the value passes through unchanged and nothing
        // is recorded.
        if (hero.buff(MagicImmune.class) != null || hero.belongings == null) return cur;
        final int totalBonus = Ring.getBuffedBonus(hero, buffCls);
        // The total is the buffed bonus summed over the whole buff class; zero means no ring
        // effect and no terms.
        if (totalBonus == 0) return cur;
        int matched = 0;
        for (R r : equippedRingsOf(hero, ringCls)) {
            int solo = r.soloBuffedBonus();
            if (solo == 0) continue;
            matched += solo;
            // Each ring multiplies the running value by powBase^solo. Its delta is measured
            // between rounded values, so the recorded deltas chain and sum to the final rounded
            // value minus the starting prev. For example, with powBase 1.1, cur 10, prev 10 and
            // solo 2, cur becomes 12.1, next is 12 and the recorded delta is +2.
            cur *= (float) Math.pow(powBase, solo);
            int next = Math.round(cur);
            acc.addInt(HeroStatSummary.SourceRef.item(r), next - prev);
            prev = next;
        }
        // Bonus not covered by equipped rings, such as a total of 3 with solos summing to 2, gives
        // leftover 1 and its own "ring effect" term. Leftover can also be negative if the solos
        // exceed the total.
        int leftover = totalBonus - matched;
        if (leftover != 0) {
            cur *= (float) Math.pow(powBase, leftover);
            int next = Math.round(cur);
            acc.addInt(HeroStatSummary.SourceRef.text(
                    Messages.get(StatCollectorSupport.class, "src_ring_effect"),
                    Icons.BACKPACK), next - prev);
        }
        // The unrounded float is returned so later pipeline steps keep full precision.
        return cur;
    }

    /** pct 变体(当前值 × 100)。语义同上,prev/delta 都按百分比整数显示。 */
    public static <R extends Ring, B extends Ring.RingBuff> float applyRingMultiplierPct(
            com.obletra.shatteredpixeldungeon.actors.hero.Hero hero,
            Class<R> ringCls,
            Class<B> buffCls,
            double powBase,
            float cur,
            int prevPct,
            HeroStatSummary.TermAccumulator acc) {
        // Same guards and flow as the int variant, but deltas are measured in whole percent of
        // cur.
        if (hero.buff(MagicImmune.class) != null || hero.belongings == null) return cur;
        int totalBonus = Ring.getBuffedBonus(hero, buffCls);
        if (totalBonus == 0) return cur;
        int matched = 0;
        for (R r : equippedRingsOf(hero, ringCls)) {
            int solo = r.soloBuffedBonus();
            if (solo == 0) continue;
            matched += solo;
            cur *= (float) Math.pow(powBase, solo);
            // Example: cur 1.0, prevPct 100, powBase 0.9, solo 1 gives cur 0.9, nextPct 90 and a
            // recorded delta of -10.
            int nextPct = Math.round(cur * 100f);
            acc.addInt(HeroStatSummary.SourceRef.item(r), nextPct - prevPct);
            prevPct = nextPct;
        }
        int leftover = totalBonus - matched;
        if (leftover != 0) {
            cur *= (float) Math.pow(powBase, leftover);
            int nextPct = Math.round(cur * 100f);
            acc.addInt(HeroStatSummary.SourceRef.text(
                    Messages.get(StatCollectorSupport.class, "src_ring_effect"),
                    Icons.BACKPACK), nextPct - prevPct);
        }
        return cur;
    }

    /** float 变体;delta 用浮点显示。 */
    public static <R extends Ring, B extends Ring.RingBuff> float applyRingMultiplierFloat(
            com.obletra.shatteredpixeldungeon.actors.hero.Hero hero,
            Class<R> ringCls,
            Class<B> buffCls,
            double powBase,
            float cur,
            HeroStatSummary.TermAccumulator acc) {
        if (hero.buff(MagicImmune.class) != null || hero.belongings == null) return cur;
        int totalBonus = Ring.getBuffedBonus(hero, buffCls);
        if (totalBonus == 0) return cur;
        int matched = 0;
        for (R r : equippedRingsOf(hero, ringCls)) {
            int solo = r.soloBuffedBonus();
            if (solo == 0) continue;
            matched += solo;
            // No rounding is done here: each recorded delta is the exact float change, and cur
            // then moves to the new value.
            float next = cur * (float) Math.pow(powBase, solo);
            acc.addFloat(HeroStatSummary.SourceRef.item(r), next - cur);
            cur = next;
        }
        int leftover = totalBonus - matched;
        if (leftover != 0) {
            // The leftover term is also an exact float difference, so all recorded deltas add up
            // to the total change in cur.
            float next = cur * (float) Math.pow(powBase, leftover);
            acc.addFloat(HeroStatSummary.SourceRef.text(
                    Messages.get(StatCollectorSupport.class, "src_ring_effect"),
                    Icons.BACKPACK), next - cur);
            cur = next;
        }
        return cur;
    }

    /* ===================================================================
     *  同类型装备查找(ring 槽与 misc 槽)
     * =================================================================== */

    /** 找出所有装备中指定戒指类型的（最多 2 个：ring + misc）。 */
    public static <R extends Ring> List<R> equippedRingsOf(
            com.obletra.shatteredpixeldungeon.actors.hero.Hero hero,
            Class<R> ringCls) {
        // Capacity 2 matches the only two slots checked: the ring slot, then the misc slot.
        List<R> out = new ArrayList<>(2);
        if (hero.belongings == null) return out;
        Ring r1 = hero.belongings.ring();
        // isInstance is false for null, so an empty slot is skipped without a separate null check.
        if (ringCls.isInstance(r1)) out.add(ringCls.cast(r1));
        if (ringCls.isInstance(hero.belongings.misc())) out.add(ringCls.cast(hero.belongings.misc()));
        return out;
    }

    /** 找第一个指定戒指类型装备；未装备返回 null。 */
    public static <R extends Ring> R findEquippedRing(
            com.obletra.shatteredpixeldungeon.actors.hero.Hero hero,
            Class<R> ringCls) {
        List<R> list = equippedRingsOf(hero, ringCls);
        // The ring slot is checked first, so a match there wins over the misc slot.
        return list.isEmpty() ? null : list.get(0);
    }

    /** 找第一个指定神器装备；artifact 槽优先,然后 misc 槽。都没装返回 null。 */
    public static <A extends Artifact> A findEquippedArtifact(
            com.obletra.shatteredpixeldungeon.actors.hero.Hero hero,
            Class<A> artCls) {
        if (hero.belongings == null) return null;
        // The artifact slot is tried before misc; a null or different type in a slot fails
        // isInstance and falls through.
        if (artCls.isInstance(hero.belongings.artifact()))
            return artCls.cast(hero.belongings.artifact());
        if (artCls.isInstance(hero.belongings.misc()))
            return artCls.cast(hero.belongings.misc());
        return null;
    }

    /** 在 hero.belongings.relics 里找指定 Relic;找不到返回 null。 */
    public static <T extends Relic> T findRelic(
            com.obletra.shatteredpixeldungeon.actors.hero.Hero hero,
            Class<T> cls) {
        if (hero.belongings == null || hero.belongings.relics == null) return null;
        // The first relic of the class in list order is returned, including subclasses.
        for (Relic r : hero.belongings.relics) {
            if (cls.isInstance(r)) return cls.cast(r);
        }
        return null;
    }

    /** 同 {@link #findRelic},但针对 {@link Trait},且只返回激活中的。 */
    public static <T extends Trait> T findTrait(
            com.obletra.shatteredpixeldungeon.actors.hero.Hero hero,
            Class<T> cls) {
        if (hero.belongings == null || hero.belongings.traits == null) return null;
        for (Trait t : hero.belongings.traits) {
            // An inactive matching trait is skipped and the search continues, so a later active
            // one can still be returned.
            if (cls.isInstance(t) && t.isActive()) return cls.cast(t);
        }
        return null;
    }

    /* ===================================================================
     *  字串格式化
     * =================================================================== */

    public static String rangeText(int min, int max) {
        // Example: (3, 3) gives "3" and (2, 5) gives "2~5".
        return min == max ? Integer.toString(min) : min + "~" + max;
    }

    public static String signedInt(int v) {
        // Only positive values get a "+"; 0 stays "0" and negatives keep their own minus sign.
        return v > 0 ? "+" + v : Integer.toString(v);
    }

    public static String fmtFloat(float v) {
        // Values within ±0.005 are shown as a plain "0" instead of being passed to DEC_2.
        if (Math.abs(v) < 0.005f) return "0";
        return HeroStatSummary.DEC_2.format(v);
    }
}
