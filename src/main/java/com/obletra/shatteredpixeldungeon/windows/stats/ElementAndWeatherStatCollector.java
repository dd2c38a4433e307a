/*
 * Builds the per-element resistance breakdown and the weather summaries shown in a hero stats
 * window. collectElement starts from the hero's base resistance and adds the necklace and ice-buff
 * deltas in order. It then pairs the hero's final resistance with the personal-source terms from
 * collectElementPersonal and the single weather term from collectElementWeather. The weather
 * helpers read only Dungeon.level and WeatherManager, so their results are the same for any hero.
 * activeWeatherLayers drives both the hover text and the overview, and the overview reuses
 * collectElementWeather for each tracked element. The icon helpers map weather type and intensity
 * to 16x16 sprite-sheet frames, and elements to floating-text icons.
 */
package com.obletra.shatteredpixeldungeon.windows.stats;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.BlobImmunity;
import com.obletra.shatteredpixeldungeon.actors.buffs.FireImbue;
import com.obletra.shatteredpixeldungeon.actors.buffs.FrostImbue;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.buffs.WarmBelly;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.IceResistBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.AntiMagic;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Brimstone;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.InnerArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.RattanArmor;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfElements;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.CrystalNecklace;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary;
import com.watabou.noosa.Image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 元素抗性 + 天气层的分项贡献查询。
 *
 * 元素抗性分为三部分展示：基础值与直接修正项、个人来源（装备/buff）、天气影响。
 * 天气部分与英雄无关，按当前关卡的天气层计算。
 */
public final class ElementAndWeatherStatCollector {

    /**
     * Static-only utility; the private constructor prevents instances.
     */
    private ElementAndWeatherStatCollector() {}

    /**
     * Looks up message keys scoped to this class, passing any format arguments through.
     */
    private static String eMsg(String key, Object... args) {
        return Messages.get(ElementAndWeatherStatCollector.class, key, args);
    }

    // ================= 元素 =================

    /** 元素标签。未知元素直接返回元素键本身。 */
    public static String elementLabel(String elementKey) {
        // A null key yields the localized "unknown" label, while an unrecognized non-null key
        // falls through to the raw key in the default branch.
        if (elementKey == null) {
            return eMsg("elem_unknown");
        }
        switch (elementKey) {
            case "FIRE_ELEMENT":           return eMsg("elem_fire");
            case "ICE_ELEMENT":            return eMsg("elem_ice");
            case "ELECTRICITY_ELEMENT":    return eMsg("elem_electricity");
            case "CORROSION_ELEMENT":      return eMsg("elem_corrosion");
            case "LIGHT_ELEMENT":          return eMsg("elem_light");
            case "DARK_ELEMENT":           return eMsg("elem_dark");
            case "DISINTEGRATE_ELEMENT":   return eMsg("elem_disintegrate");
            case "HIGH_ENERGY_ELEMENT":    return eMsg("elem_high_energy");
            default:                       return elementKey;
        }
    }

    /**
     * Lists the same eight keys that elementLabel and elementIcon recognize. The array order sets
     * the row order in the weather overview and the index used in each row's icon key.
     */
    private static final String[] TRACKED_ELEMENTS = {
            "FIRE_ELEMENT", "ICE_ELEMENT", "ELECTRICITY_ELEMENT",
            "CORROSION_ELEMENT", "LIGHT_ELEMENT", "DARK_ELEMENT",
            "DISINTEGRATE_ELEMENT", "HIGH_ENERGY_ELEMENT"
    };

    /**
     * With a null hero or key, the entry has zero final and base values and three empty term
     * lists.
     */
    public static HeroStatSummary.ElementEntry collectElement(Hero hero, String elementKey) {
        String label = elementLabel(elementKey);
        if (hero == null || elementKey == null) {
            return new HeroStatSummary.ElementEntry(elementKey, label, 0, 0,
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList());
        }
        float baseRes = hero.baseElementalResistance(elementKey);
        // Converts the fraction to a whole percent, for example 0.254 becomes 25.
        int basePercent = Math.round(baseRes * 100);

        HeroStatSummary.TermAccumulator acc = new HeroStatSummary.TermAccumulator();

        // 基础抗性非零且身上有弹幕契约时，基础值整体归到契约名下展示。
        if (Math.abs(baseRes) >= 0.005f) {
            DanmakuPactBuff buff = hero.buff(DanmakuPactBuff.class);
            if (buff != null) {
                // The whole base percent moves into a pact term, and basePercent is zeroed so the
                // same amount is not shown twice.
                acc.addInt(HeroStatSummary.SourceRef.buff(buff), basePercent);
                basePercent = 0;
            }
        }

        // 项链：只展示相对当前值的有效增量。
        CrystalNecklace nk = findActiveCrystalNecklace(hero);
        if (nk != null) {
            // The delta is measured against the running value, for example 0.20 raised to 0.35
            // shows +15.
            float newRes = CrystalNecklace.applyResist(elementKey, baseRes);
            int deltaPct = Math.round((newRes - baseRes) * 100);
            if (deltaPct != 0) {
                acc.addInt(HeroStatSummary.SourceRef.item(nk), deltaPct);
            }
            // The running value is carried forward, so the ice step below compounds on the
            // necklace's result instead of the raw base.
            baseRes = newRes;
        }
        // 冰元素剩余伤害减半 (IceResistBuff)
        if ("ICE_ELEMENT".equals(elementKey)) {
            IceResistBuff ice = hero.buff(IceResistBuff.class);
            if (ice != null) {
                // Halves the remaining damage fraction. For example, a base of 0.2 leaves 0.8,
                // which halves to 0.4, giving 0.6 and a +40 term.
                float newRes = 1f - (1f - baseRes) * 0.5f;
                int deltaPct = Math.round((newRes - baseRes) * 100);
                if (deltaPct != 0) {
                    acc.addInt(HeroStatSummary.SourceRef.buff(ice), deltaPct);
                }
            }
        }

        // The total comes straight from the hero and is not summed from the accumulated terms,
        // which serve only as an explanation.
        int finalRes = Math.round(hero.getElementalResistance(elementKey) * 100);

        // 叠加项
        List<HeroStatSummary.SourceTerm> personal = collectElementPersonal(hero, elementKey, nk);
        // The weather term does not depend on the hero, which is why the overview can reuse it
        // without one.
        List<HeroStatSummary.SourceTerm> weather  = collectElementWeather(elementKey);
        return new HeroStatSummary.ElementEntry(elementKey, label, finalRes, basePercent,
                acc.buildIntTerms("%"), personal, weather);
    }

    /**
     * 元素个人来源——项链、元素戒指、护甲刻印、内甲与各类 buff。
     * 每项附带一个代表值，用于展示时的强弱比较。
     */
    private static List<HeroStatSummary.SourceTerm> collectElementPersonal(Hero hero, String elementKey, CrystalNecklace necklace) {
        // Each term carries a sign flag, a short value tag, a detail line and a float magnitude
        // used to compare strength.
        List<HeroStatSummary.SourceTerm> extras = new ArrayList<>();
        if (hero == null) return extras;

        // ---- 项链（高能元素） ----
        if (necklace != null && "HIGH_ENERGY_ELEMENT".equals(elementKey)) {
            HeroStatSummary.SourceRef ref = HeroStatSummary.SourceRef.item(necklace);
            extras.add(new HeroStatSummary.SourceTerm(ref, true, "50%",
                    eMsg("detail_necklace", ref.label), 50f));
        }
        // ---- 元素戒指（魔法免疫期间不生效） ----
        if (hero.buff(MagicImmune.class) == null) {
            // The ring list is used only for naming and the icon, while the effect level comes
            // from the buffed Resistance bonus.
            List<RingOfElements> rings = StatCollectorSupport.equippedRingsOf(hero, RingOfElements.class);
            int lvl = Ring.getBuffedBonus(hero, RingOfElements.Resistance.class);
            if (lvl != 0) {
                // Resistance is 1 minus 0.825 to the power of the level. Level 2 gives 1 - 0.6806,
                // which rounds to 32%. Level -1 gives 1 - 1.2121, which rounds to -21% and is
                // shown as a negative 21%.
                int pct = Math.round(100f * (1f - (float) Math.pow(0.825f, lvl)));
                boolean pos = pct >= 0;
                HeroStatSummary.SourceRef first = rings.isEmpty() ? null : HeroStatSummary.SourceRef.item(rings.get(0));
                // When the level is nonzero but no ring is found, the generic ring item name is
                // used.
                String base = first == null ? Messages.get(RingOfElements.class, "name") : first.label;
                // 多枚戒指时在名称后标注数量
                String srcName = rings.size() > 1 ? base + "\u00D7" + rings.size() : base;
                // Without an equipped ring to point at, the term falls back to a text reference
                // with the backpack icon.
                HeroStatSummary.SourceRef ref = first == null ? HeroStatSummary.SourceRef.text(srcName, Icons.BACKPACK) : first;
                extras.add(new HeroStatSummary.SourceTerm(ref, pos, Math.abs(pct) + "%",
                        eMsg("detail_ring_elem", srcName, (pos ? "-" : "+") + Math.abs(pct)), Math.abs(pct)));
            }
        }

        // ---- 护甲刻印（硫磺=火、防魔=电/光/暗/解析/高能）----
        Armor armor = hero.belongings != null ? hero.belongings.armor() : null;
        if (armor != null) {
            if ("FIRE_ELEMENT".equals(elementKey) && armor.hasGlyph(Brimstone.class, hero)) {
                extras.add(new HeroStatSummary.SourceTerm(HeroStatSummary.SourceRef.item(armor), true,
                        eMsg("tag_immune_burn"), eMsg("detail_brimstone"), 55f));
            }
            // 防魔刻印的减伤范围 = [buffedLvl, round(3+1.5*buffedLvl)]
            boolean hasAntiMagicElem = "ELECTRICITY_ELEMENT".equals(elementKey)  || "LIGHT_ELEMENT".equals(elementKey)
                                    || "DARK_ELEMENT".equals(elementKey)         || "DISINTEGRATE_ELEMENT".equals(elementKey)
                                    || "HIGH_ENERGY_ELEMENT".equals(elementKey);
            if (hasAntiMagicElem && armor.hasGlyph(AntiMagic.class, hero)) {
                // Negative glyph levels are clamped to 0, so the lowest range shown is 0 to 3.
                int lvl = Math.max(0, armor.buffedLvl());
                int lo = lvl;
                int hi = Math.round(3f + 1.5f * lvl);
                // 代表值，仅用于展示强弱。
                int magMid = Math.max(4, (lo + hi) * 2);
                extras.add(new HeroStatSummary.SourceTerm(HeroStatSummary.SourceRef.item(armor), true,
                        eMsg("tag_antimagic"), eMsg("detail_antimagic", lo, hi), magMid));
            }
        }

        // ---- 藤甲（内甲，火元素，耐久大于 0 时才显示）----
        if ("FIRE_ELEMENT".equals(elementKey) && hero.belongings != null) {
            InnerArmor inner = hero.belongings.innerArmor();
            // Unlike the other entries, this term is passed false as its positive flag.
            if (inner instanceof RattanArmor && inner.durability > 0f) {
                HeroStatSummary.SourceRef ref = HeroStatSummary.SourceRef.item(inner);
                extras.add(new HeroStatSummary.SourceTerm(ref, false, "50%",
                        eMsg("detail_rattan", ref.label), 50f));
            }
        }

        // ---- 魔法免疫（魔法类元素）----
        MagicImmune magicImmune = hero.buff(MagicImmune.class);
        // Covers the same five magic-type elements as the anti-magic glyph check above.
        if (magicImmune != null && ("ELECTRICITY_ELEMENT".equals(elementKey)
                                 || "LIGHT_ELEMENT".equals(elementKey)
                                 || "DARK_ELEMENT".equals(elementKey)
                                 || "DISINTEGRATE_ELEMENT".equals(elementKey)
                                 || "HIGH_ENERGY_ELEMENT".equals(elementKey))) {
            HeroStatSummary.SourceRef ref = HeroStatSummary.SourceRef.buff(magicImmune);
            extras.add(new HeroStatSummary.SourceTerm(ref, true, eMsg("tag_immune"),
                    eMsg("detail_magic_immune", ref.label), 75f));
        }

        // Warm belly and frost imbue apply only to ice, so they are grouped under one element
        // check.
        if ("ICE_ELEMENT".equals(elementKey)) {
            // ---- 暖腹 ----
            WarmBelly warm = hero.buff(WarmBelly.class);
            if (warm != null) {
                HeroStatSummary.SourceRef ref = HeroStatSummary.SourceRef.buff(warm);
                extras.add(new HeroStatSummary.SourceTerm(ref, true, eMsg("tag_immune_chill"),
                        eMsg("detail_warm_belly", ref.label), 45f));
            }
            // ---- 冰霜附魔 ----
            FrostImbue frost = hero.buff(FrostImbue.class);
            if (frost != null) {
                HeroStatSummary.SourceRef ref = HeroStatSummary.SourceRef.buff(frost);
                extras.add(new HeroStatSummary.SourceTerm(ref, true, eMsg("tag_immune_frost"),
                        eMsg("detail_frost_imbue", ref.label), 40f));
            }
        }
        // ---- 火焰附魔 ----
        if ("FIRE_ELEMENT".equals(elementKey)) {
            FireImbue fi = hero.buff(FireImbue.class);
            if (fi != null) {
                HeroStatSummary.SourceRef ref = HeroStatSummary.SourceRef.buff(fi);
                extras.add(new HeroStatSummary.SourceTerm(ref, true, eMsg("tag_immune_burn"),
                        eMsg("detail_fire_imbue", ref.label), 40f));
            }
        }
        // ---- 气体免疫（火/冰/腐蚀/电）----
        BlobImmunity immunity = hero.buff(BlobImmunity.class);
        // The gas immunity covers fire, ice, corrosion and electricity, but not light, dark,
        // disintegrate or high-energy.
        if (immunity != null && ("FIRE_ELEMENT".equals(elementKey)
                              || "ICE_ELEMENT".equals(elementKey)
                              || "CORROSION_ELEMENT".equals(elementKey)
                              || "ELECTRICITY_ELEMENT".equals(elementKey))) {
            HeroStatSummary.SourceRef ref = HeroStatSummary.SourceRef.buff(immunity);
            extras.add(new HeroStatSummary.SourceTerm(ref, true, eMsg("tag_immune_gas"),
                eMsg("detail_blob_immunity", ref.label), 35f));
        }

        return extras;
    }

    // ================= 天气 =================

    /**
     * 返回当前天气对指定元素的影响条目（至多一条）。
     * 返回空表 ⇒ 当前天气对该元素没有影响。
     */
    private static List<HeroStatSummary.SourceTerm> collectElementWeather(String elementKey) {
        // With no level loaded there is no weather, so the result is an empty list.
        if (Dungeon.level == null || elementKey == null) {
            return Collections.emptyList();
        }
        float elemMult = WeatherManager.getElementalDamageMultiplier(elementKey);
        float adhMult  = WeatherManager.getElementalLayerMultiplier(elementKey);
        // For example, a multiplier of 1.25 gives +25. A multiplier of 0.996 rounds to 0 and
        // counts as no damage change.
        int dmgDeltaPct = Math.round((elemMult - 1f) * 100);
        // 层乘数偏离 1 不足 0.05 时视为无影响。
        boolean hasLayerMod = Math.abs(adhMult - 1f) >= 0.05f;
        if (dmgDeltaPct == 0 && !hasLayerMod) {
            return Collections.emptyList();
        }
        // 优先按伤害变化判断方向与强度，无伤害变化时改用层乘数。
        boolean elemPositive = (dmgDeltaPct != 0) ? dmgDeltaPct > 0 : adhMult > 1f;
        float strength = (dmgDeltaPct != 0) ? Math.abs(dmgDeltaPct) : Math.abs(adhMult - 1f) * 50f;
        // The source layer is chosen separately by element and layer intensities, not from which
        // multiplier produced the change.
        WeatherType srcType = weatherTypeForElement(elementKey);
        String srcName = weatherNameForType(srcType);

        StringBuilder d = new StringBuilder();
        d.append(srcName).append(eMsg("weather_dmg_prefix"));
        if (dmgDeltaPct != 0) {
            // The sign is written explicitly, since the absolute value is appended after it.
            d.append(' ').append(dmgDeltaPct > 0 ? "+" : "-").append(Math.abs(dmgDeltaPct)).append('%');
        } else {
            d.append(eMsg("weather_dmg_unchanged"));
        }
        if (hasLayerMod) {
            d.append(eMsg("weather_adh_mult", StatCollectorSupport.fmtFloat(adhMult)));
        }

        // The intensity belongs to the chosen source layer and lets the reference pick a tiered
        // icon.
        float intensity = weatherLayerIntensity(srcType);
        return Collections.singletonList(new HeroStatSummary.SourceTerm(
                HeroStatSummary.SourceRef.weather(srcName, srcType, intensity),
                elemPositive,
                dmgDeltaPct != 0 ? Math.abs(dmgDeltaPct) + "%" : "\u00D7" + StatCollectorSupport.fmtFloat(adhMult),
                 d.toString(), strength));
    }

    // ================= 当前天气层 =================

    public static List<WeatherType> activeWeatherLayers() {
        // With no level, the layers fall back to a single cloudy entry.
        if (Dungeon.level == null) {
            return Collections.singletonList(WeatherType.CLOUDY);
        }
        // The capacity of 3 is only the starting size; all five checked types can be added.
        List<WeatherType> list = new ArrayList<>(3);
        // 按优先级顺序收集强度超过阈值的天气层，都没有时视为多云。
        WeatherType[] priority = {
                WeatherType.HAIL,
                WeatherType.RAIN,
                WeatherType.SNOW,
                WeatherType.FOG,
                WeatherType.CLEAR
        };
        // Layers are appended in hail, rain, snow, fog, clear order, and only when their intensity
        // strictly exceeds 0.05. Cloudy is never tested here and appears only as the empty-list
        // fallback.
        for (WeatherType t : priority) {
            if (WeatherManager.intensityOf(t) > 0.05f) {
                list.add(t);
            }
        }
        if (list.isEmpty()) {
            list.add(WeatherType.CLOUDY);
        }
        return list;
    }

    /** 某一层天气当前强度；无关卡或类型为空时为 0。 */
    public static float weatherLayerIntensity(WeatherType type) {
        // Guards against a missing level so callers such as the overview lambdas can request
        // intensity without checking first.
        if (Dungeon.level == null || type == null) {
            return 0f;
        }
        return WeatherManager.intensityOf(type);
    }

    /** 悬停文本：列出所有生效的天气层。 */
    public static String weatherHoverText() {
        // The hover text checks the level itself and uses a dedicated cloudy message instead of
        // the cloudy layer title.
        if (Dungeon.level == null) {
            return eMsg("hover_cloudy");
        }
        List<WeatherType> layers = activeWeatherLayers();
        StringBuilder sb = new StringBuilder();
        // Layer titles are joined with " + " in the priority order from activeWeatherLayers.
        for (int i = 0; i < layers.size(); i++) {
            if (i > 0) sb.append(" + ");
            sb.append(layers.get(i).title());
        }
        sb.append(eMsg("hover_suffix"));
        return sb.toString();
    }

    // ===== 图标 =====

    /**
     * 把天气 spritesheet 里对应的 16x16 帧应用到目标 Image 上。
     * 优先选用 weather_icons_tiers.png（按强度分档），缺失时降级到基础版。
     */
    public static void applyWeatherIcon(Image target, WeatherType type, float intensity) {
        if (target == null) return;
        // A null type draws the cloudy frame, which also keeps the frame switches from receiving
        // null.
        WeatherType t = type != null ? type : WeatherType.CLOUDY;

        // 1. 选择 spritesheet + 帧索引。
        boolean hasTiers = Gdx.files != null
                && Gdx.files.internal("fpd/png/weather_icons_tiers.png").exists();
        String sheet = hasTiers ? "fpd/png/weather_icons_tiers.png" : "fpd/png/weather_icons.png";
        int frameIdx = hasTiers ? tieredWeatherFrame(t, intensity) : baseWeatherFrame(t);

        // 2. 切图：帧横向排列，每帧 16x16。
        target.texture(sheet);
        // Frames sit side by side on one row, so the x offset is index * 16. Tiered fog at tier 2
        // is frame 13, which starts at x = 208.
        target.frame(frameIdx * 16, 0, 16, 16);
    }

    /** 构造对应天气的图标。 */
    public static Image weatherIcon(WeatherType type, float intensity) {
        // The image is built empty and then textured and framed by applyWeatherIcon.
        Image img = new Image();
        applyWeatherIcon(img, type, intensity);
        return img;
    }

    // ===== 元素图标 — 复用 FloatingText.iconFilm =====

    /** 构造元素对应的战斗文字图标。未知元素使用物理伤害图标。 */
    public static Image elementIcon(String elementKey) {
        int fl;
        // Null and unrecognized keys both fall back to the physical-damage icon.
        if (elementKey == null) {
            fl = FloatingText.PHYS_DMG;
        } else {
            switch (elementKey) {
                case "FIRE_ELEMENT":         fl = FloatingText.BURNING;  break;
                case "ICE_ELEMENT":          fl = FloatingText.FROST;    break;
                case "ELECTRICITY_ELEMENT":  fl = FloatingText.SHOCKING; break;
                case "CORROSION_ELEMENT":    fl = FloatingText.CORROSION; break;
                case "LIGHT_ELEMENT":        fl = FloatingText.LIGHT_ELEMENT; break;
                case "DARK_ELEMENT":         fl = FloatingText.DARK_ELEMENT; break;
                case "DISINTEGRATE_ELEMENT": fl = FloatingText.DISINTEGRATE_ELEMENT; break;
                case "HIGH_ENERGY_ELEMENT":  fl = FloatingText.HIGH_ENERGY_ELEMENT; break;
                default:                     fl = FloatingText.PHYS_DMG; break;
            }
        }
        Image icon = new Image("effects/text_icons.png");
        // Reuses the floating-text frame table, so element icons match the combat text icons.
        icon.frame(FloatingText.iconFilm.get(fl));
        return icon;
    }

    /** 基础版天气图帧。CLEAR=0, CLOUDY=1, RAIN=2, SNOW=3, HAIL=4, FOG=5。 */
    private static int baseWeatherFrame(WeatherType type) {
        // Switching on a null enum throws, so callers must pass a non-null type; applyWeatherIcon
        // ensures this.
        switch (type) {
            case CLEAR:  return 0;
            case CLOUDY: return 1;
            case RAIN:   return 2;
            case SNOW:   return 3;
            case HAIL:   return 4;
            case FOG:    return 5;
            default:     return 1;
        }
    }

    /**
     * 分档版天气图帧（按强度分 3 档）：
     *   0     CLEAR
     *   1     CLOUDY
     *   2-4   RAIN
     *   5-7   SNOW
     *   8-10  HAIL
     *   11-13 FOG
     */
    private static int tieredWeatherFrame(WeatherType type, float intensity) {
        // Below 0.38 is tier 0, below 0.72 is tier 1, and anything else is tier 2. For example,
        // rain at 0.5 gives frame 3, and exactly 0.38 already counts as tier 1.
        int tier = intensity < 0.38f ? 0 : intensity < 0.72f ? 1 : 2;
        switch (type) {
            // Clear and cloudy have one frame each and ignore the tier.
            case CLEAR:  return 0;
            case CLOUDY: return 1;
            case RAIN:   return 2 + tier;
            case SNOW:   return 5 + tier;
            case HAIL:   return 8 + tier;
            case FOG:    return 11 + tier;
            default:     return 1;
        }
    }

    /** 当前天气总览（纯文本，不带图标）。 */
    public static String formatAllWeatherOverview() {
        // The key prefix is never read here because icons are off.
        return formatAllWeatherOverview(false, null, "");
    }

    /**
     * 传 useIcons=true + iconMap + keyPrefix 会在每个条目前面挂上
     * `<i:key>` 标签，并在 iconMap 里填入对应图标的 Supplier。
     */
    public static String formatAllWeatherOverview(boolean useIcons,
                                                  Map<String, Supplier<Image>> iconMap,
                                                  String keyPrefix) {
        // Without a level, the overview returns a single no-level message and lists neither layers
        // nor elements.
        if (Dungeon.level == null) {
            return eMsg("overview_no_level");
        }

        List<WeatherType> layers = activeWeatherLayers();
        StringBuilder sb = new StringBuilder();
        sb.append(eMsg("overview_cur_weather"));
        for (int i = 0; i < layers.size(); i++) {
            if (i > 0) sb.append(" + ");
            WeatherType t = layers.get(i);
            if (useIcons && iconMap != null) {
                // Keys combine the prefix with the layer position, so callers that use distinct
                // prefixes avoid clashing entries in a shared map.
                String key = keyPrefix + "_w_" + i;
                // Intensity is read now and captured, so a supplier called later draws the icon
                // for the weather at formatting time.
                final float intensityLayer = weatherLayerIntensity(t);
                iconMap.put(key, () -> weatherIcon(t, intensityLayer));
                sb.append("<i:").append(key).append("> ");
            }
            sb.append(t.title());
        }
        sb.append("\n").append(eMsg("overview_shared_note"));

        // 与英雄无关的各元素天气影响汇总。
        boolean any = false;
        // Only elements with a nonempty weather term add a row, and each row uses that term's
        // single entry.
        for (int i = 0; i < TRACKED_ELEMENTS.length; i++) {
            String k = TRACKED_ELEMENTS[i];
            List<HeroStatSummary.SourceTerm> w = collectElementWeather(k);
            if (w.isEmpty()) continue;
            any = true;
            HeroStatSummary.SourceTerm term = w.get(0);
            String row = "";
            if (useIcons && iconMap != null) {
                // The key index is the element's position in TRACKED_ELEMENTS, so an element keeps
                // the same key whichever rows are skipped.
                String key = keyPrefix + "_el_" + i;
                iconMap.put(key, () -> elementIcon(k));
                row = "<i:" + key + "> ";
            }
            String glyph = term.positive ? "\u25B2 " : "\u25BC ";
            // The color tag opened here is closed by the "</>" appended at the end of the row.
            String lead = HeroStatSummary.formatColorTag(HeroStatSummary.weatherColor(term.positive, term.magnitude));
            sb.append("\n").append(row).append(lead).append(glyph);
            sb.append(elementLabel(k)).append(" \u2014 ");
            // Keeps only the text after the first colon and the character following it, dropping
            // the leading weather name from the detail line.
            sb.append(term.detailLine.substring(term.detailLine.indexOf(':') + 2));
            sb.append("</>");
        }
        // If no tracked element is affected, a calm message follows a blank line.
        if (!any) sb.append("\n\n").append(eMsg("overview_calm"));
        return sb.toString();
    }

    // ================= helpers =================

    private static CrystalNecklace findActiveCrystalNecklace(Hero hero) {
        // Returns null when the trinket storage is absent; otherwise it scans the active trinkets
        // and returns the first necklace.
        if (hero.belongings == null || hero.belongings.equippedTrinkets == null) return null;
        for (EquipTrinket t : hero.belongings.activeTrinkets()) {
            if (t instanceof CrystalNecklace) return (CrystalNecklace) t;
        }
        return null;
    }

    /** 为元素的天气条目选择来源天气层，都不满足时取当前天气类型。 */
    private static WeatherType weatherTypeForElement(String elementKey) {
        // Checks run in a fixed order, and the first match wins. Fire under rain maps to rain even
        // when clear intensity is also high.
        if (WeatherManager.isRaining()
                && ("ELECTRICITY_ELEMENT".equals(elementKey)
                 || "FIRE_ELEMENT".equals(elementKey))) {
            return WeatherType.RAIN;
        }
        if (WeatherManager.intensityOf(WeatherType.CLEAR) > 0.1f
                && ("FIRE_ELEMENT".equals(elementKey)
                 || "ICE_ELEMENT".equals(elementKey))) {
            return WeatherType.CLEAR;
        }
        // Hail, snow and fog apply to any element, with fog needing intensity above 0.15 instead
        // of 0.1.
        if (WeatherManager.intensityOf(WeatherType.HAIL) > 0.1f) {
            return WeatherType.HAIL;
        }
        if (WeatherManager.intensityOf(WeatherType.SNOW) > 0.1f) {
            return WeatherType.SNOW;
        }
        if (WeatherManager.intensityOf(WeatherType.FOG) > 0.15f) {
            return WeatherType.FOG;
        }
        // When no layer rule matches, the manager's current type is used, and that type may be
        // null.
        return WeatherManager.getCurrentType();
    }

    /**
     * A null type gets the "current weather" name.
     */
    private static String weatherNameForType(WeatherType type) {
        if (type == null) return eMsg("wtype_current");
        switch (type) {
            case CLEAR:
                // Clear weather is named "scorching" above 0.1 intensity, which matches the
                // threshold that makes weatherTypeForElement pick clear.
                return WeatherManager.intensityOf(WeatherType.CLEAR) > 0.1f
                        ? eMsg("wtype_scorching")
                        : eMsg("wtype_clear");
            case RAIN: return eMsg("wtype_rain");
            case SNOW: return eMsg("wtype_snow");
            case HAIL: return eMsg("wtype_hail");
            case FOG:  return eMsg("wtype_fog");
            // Cloudy and any type without its own case share the cloudy name.
            case CLOUDY:
            default:
                return eMsg("wtype_cloudy");
        }
    }

}
