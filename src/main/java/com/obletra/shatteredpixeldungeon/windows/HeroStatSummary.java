/*
 * Builds the hero's stat breakdown for display. Each stat is a StatEntry holding a total, an
 * optional base and a list of SourceTerm contributions, and each term points to a SourceRef that
 * supplies its label, merge key and icon. Collectors in the stats package feed contributions into
 * a TermAccumulator, which folds them by merge key and emits terms; collectInternal fixes the
 * order of the produced entries. Formatters turn entries into markup with <#RRGGBB> colour tags
 * and <i:key> icon tags, registering icon suppliers in a caller-supplied map under keys built from
 * the caller's prefix. Element resistances use ElementEntry, and the remaining element and weather
 * helpers delegate to ElementAndWeatherStatCollector.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.TalentIcon;
import com.obletra.shatteredpixeldungeon.ui.TraitUi;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.windows.stats.CombatStatCollectors;
import com.obletra.shatteredpixeldungeon.windows.stats.ElementAndWeatherStatCollector;
import com.obletra.shatteredpixeldungeon.windows.stats.StatCollectorSupport;
import com.obletra.shatteredpixeldungeon.windows.stats.VitalAndUtilityStatCollectors;
import com.watabou.noosa.Image;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 角色属性统计：收集再生、闪避、命中、伤害、防御、移动、攻速、生命、力量、视野、隐匿等 {@link StatEntry}，
 * 以及各元素抗性与气象来源汇总。
 *
 * <p><b>数值着色</b>：各属性 {@link StatEntry#termColor(SourceTerm)} 使用独立半强度常数
 * （再生 0.25、移动/攻速 35、视野/力量/隐匿 2.5、生命 25、其余默认 15）；
 * 抗性固定 35（{@link #PERCENT_GRADIENT_HALF_SCALE}）。</p>
 */
public final class HeroStatSummary {

    /**
     * Shared formatter with at most two fraction digits. English symbols keep '.' as the separator
     * whatever the device locale, so 1.257 prints as "1.26" and 2.0 as "2".
     */
    public static final DecimalFormat DEC_2 = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

    /**
     * Static helpers only; no instances are created.
     */
    private HeroStatSummary() {
    }

    /** 统计来源：展示文案 + {@code <i:key>} 可用的 {@link Image} 提供器。 */
    public static final class SourceRef {
        /**
         * The contributing object, a marker (WeatherRefData, ElementRefData, a boxed trait icon
         * index) or null; iconSupplier picks the icon from this object's runtime type.
         */
        public final Object raw;
        public final String label;
        /** 同类来源合并键：同类戒指共用相同 key，{@link TermAccumulator} 按此分桶。 */
        public final String mergeKey;
        /**
         * Used when raw yields no specific icon; it is null only through text(label, null), in
         * which case iconSupplier returns null.
         */
        public final Icons fallbackIcon;
        /**
         * Fixed buff icon index for buffIcon refs; every other factory stores BuffIndicator_NONE.
         */
        public final int buffIconIndex;

        /**
         * A null label becomes "?" and a null merge key falls back to "text:" plus the label, so
         * two text refs with the same label merge into one bucket.
         */
        private SourceRef(Object raw, String label, String mergeKey, Icons fallbackIcon, int buffIconIndex) {
            this.raw = raw;
            this.label = label != null ? label : "?";
            this.mergeKey = mergeKey != null ? mergeKey : "text:" + this.label;
            this.fallbackIcon = fallbackIcon;
            this.buffIconIndex = buffIconIndex;
        }

        /**
         * When Gdx.app is null, meaning no libGDX application is running, the getter is not called
         * and the class's simple name is used; otherwise the getter's name is returned.
         */
        private static String safeName(Object obj, java.util.function.Supplier<String> getter) {
            if (Gdx.app == null) return obj != null ? obj.getClass().getSimpleName() : "?";
            return getter.get();
        }

        public static SourceRef item(Item item) {
            // Rings merge per class, so two rings of one class share a bucket; every other item
            // keys on its identity hash, which keeps two copies of the same item type on separate
            // lines.
            String key = (item instanceof Ring) ? "ring:" + item.getClass().getName() : "item:" + System.identityHashCode(item);
            return new SourceRef(item, safeName(item, item::name), key, Icons.BACKPACK, BuffIndicator_NONE);
        }

        /**
         * All buffs of one class share a merge key and therefore one accumulator line.
         */
        public static SourceRef buff(Buff buff) {
            return new SourceRef(buff, safeName(buff, buff::name),
                    "buff:" + buff.getClass().getName(), Icons.BUFFS, BuffIndicator_NONE);
        }

        public static SourceRef trait(Trait trait) {
            return new SourceRef(trait, safeName(trait, trait::name),
                    "trait:" + trait.getClass().getName(), Icons.TALENT, BuffIndicator_NONE);
        }

        public static SourceRef talent(Talent talent) {
            return new SourceRef(talent, safeName(talent, talent::title),
                    "talent:" + talent.name(), Icons.TALENT, BuffIndicator_NONE);
        }

        /** 按 {@link GameHook} 具体类型分发，把监听器归到 Trait/Item/Buff 来源。 */
        public static SourceRef hook(GameHook listener) {
            // Trait is tested before Item and Buff, so an object that is both a Trait and an Item
            // is reported as a trait; anything else shows its class name with the warning icon.
            if (listener instanceof Trait) return trait((Trait) listener);
            if (listener instanceof Item) return item((Item) listener);
            if (listener instanceof Buff) return buff((Buff) listener);
            return text(listener != null ? listener.getClass().getSimpleName() : "?", Icons.WARNING);
        }

        /**
         * 按贡献对象具体类型分发的通用解析。
         * {@code raw} 是实际贡献对象（{@link Trait}/{@link Item}/{@link Buff}/{@link Talent}/{@link GameHook}）；
         * 其它情况用 {@code fallbackLabel}/{@code fallbackIcon} 做文字展示。
         */
        public static SourceRef resolve(Object raw, String fallbackLabel, Icons fallbackIcon) {
            // Checked in the order Trait, Item, Buff, Talent and only then GameHook, so hook()
            // only receives listeners of none of the first four types; with no fallback label, the
            // class simple name, or "?" for null, is shown.
            if (raw instanceof Trait) return trait((Trait) raw);
            if (raw instanceof Item) return item((Item) raw);
            if (raw instanceof Buff) return buff((Buff) raw);
            if (raw instanceof Talent) return talent((Talent) raw);
            if (raw instanceof GameHook) return hook((GameHook) raw);
            return text(fallbackLabel != null ? fallbackLabel : (raw != null ? raw.getClass().getSimpleName() : "?"),
                    fallbackIcon);
        }

        /** Buff 图标快捷方式：直接绑定固定 buff 图标编号。 */
        public static SourceRef buffIcon(String label, int buffIdx) {
            // raw is null here, so iconSupplier reaches its buffIconIndex branch; refs with the
            // same label merge.
            return new SourceRef(null, label, "buffIcon:" + label, Icons.BUFFS, buffIdx);
        }

        /** {@link #weather} 来源的 raw 结构：绑定天气类型与强度，供图标解析使用。 */
        private static final class WeatherRefData {
            final WeatherType type;
            final float intensity;

            WeatherRefData(WeatherType type, float intensity) {
                // A null weather type is replaced by CLOUDY, the same default weather() applies.
                this.type = type != null ? type : WeatherType.CLOUDY;
                this.intensity = intensity;
            }
        }

        /** {@link #element} 来源的 raw 结构：图标用 {@link HeroStatSummary#elementIcon}。 */
        private static final class ElementRefData {
            final String elementKey;

            ElementRefData(String elementKey) {
                this.elementKey = elementKey;
            }
        }

        /** 特质图标快捷方式：直接绑定整数特质图标编号，用于没有 {@link Trait} 对象的场景。 */
        public static SourceRef traitIcon(String label, int traitIconIdx) {
            // The icon index is boxed into raw as an Integer, which iconSupplier's Integer branch
            // turns into a trait icon.
            return new SourceRef(traitIconIdx, label, "traitIcon:" + label,
                    Icons.TALENT, BuffIndicator_NONE);
        }

        /**
         * 按天气类型绑定，图标在渲染时依据类型与 {@code intensity} 解析。
         * 合并键只依赖天气类型，与强度无关。
         */
        public static SourceRef weather(String label, WeatherType type, float intensity) {
            // Two refs for one type with intensities 0.3 and 0.8 share the key "weather:" plus the
            // type name, so an accumulator keeps whichever was added first, together with its
            // intensity.
            WeatherType t = type != null ? type : WeatherType.CLOUDY;
            return new SourceRef(new WeatherRefData(t, intensity), label, "weather:" + t.name(),
                    Icons.INFO, BuffIndicator_NONE);
        }

        /** 元素来源：标签取 {@link HeroStatSummary#elementLabel}，图标取 {@link HeroStatSummary#elementIcon}。 */
        public static SourceRef element(String elementKey) {
            // The label is resolved once here via elementLabel, not at render time.
            return new SourceRef(new ElementRefData(elementKey),
                    elementLabel(elementKey),
                    "elem:" + elementKey,
                    Icons.INFO, BuffIndicator_NONE);
        }

        public static SourceRef text(String label, Icons icon) {
            return new SourceRef(null, label, "text:" + label, icon, BuffIndicator_NONE);
        }

        /** 表示没有 Buff 图标的编号。 */
        private static final int BuffIndicator_NONE = 127;

        /** 渲染 {@code <i:key>} 图标：Buff/Item/Trait/Talent 用真实实例；天气/元素用对应图标；其它退回固定 Icons 或空。 */
        public Supplier<Image> iconSupplier() {
            // Marker types are checked first. Each returned supplier builds a new Image when
            // called, so nothing is created until the icon is rendered.
            if (raw instanceof WeatherRefData) {
                WeatherRefData wd = (WeatherRefData) raw;
                return () -> weatherIcon(wd.type, wd.intensity);
            }
            if (raw instanceof ElementRefData) {
                ElementRefData ed = (ElementRefData) raw;
                return () -> elementIcon(ed.elementKey);
            }
            if (raw instanceof Trait) {
                Trait t = (Trait) raw;
                return () -> TraitUi.icon(t.icon());
            }
            if (raw instanceof Item) {
                Item it = (Item) raw;
                return () -> new ItemSprite(it);
            }
            if (raw instanceof Buff) {
                Buff b = (Buff) raw;
                // A buff whose own icon is BuffIndicator_NONE does not return here; it falls
                // through the remaining checks to the BUFFS fallback icon.
                if (b.icon() != BuffIndicator_NONE) {
                    return () -> new BuffIcon(b, true);
                }
            }
            if (raw instanceof Integer) {
                int idx = (Integer) raw;
                return () -> TraitUi.icon(idx);
            }
            if (raw instanceof Talent) {
                Talent tal = (Talent) raw;
                return () -> new TalentIcon(tal);
            }
            // Reached for buffIcon refs, or any other ref whose index is not BuffIndicator_NONE.
            if (buffIconIndex != BuffIndicator_NONE) {
                int idx = buffIconIndex;
                return () -> new BuffIcon(idx, true);
            }
            if (fallbackIcon != null) {
                Icons ic = fallbackIcon;
                return () -> Icons.get(ic);
            }
            // Only reached when fallbackIcon is null, e.g. text(label, null); registerTermIcon
            // then returns null and formatters print the label in parentheses instead.
            return null;
        }

    }

    /** 属性中的单条来源贡献。 */
    public static final class SourceTerm {
        public final SourceRef source;
        public final boolean positive;
        /**
         * Unsigned amount shown after the icon or label; the sign comes from positive.
         */
        public final String amountText;
        /**
         * Full line for popups, such as the label followed by ": +4".
         */
        public final String detailLine;
        /** 数值绝对大小（用于颜色深浅），不小于 0。 */
        public final float magnitude;

        public SourceTerm(SourceRef source, boolean positive, String amountText, String detailLine) {
            // Magnitude is derived from amountText here; callers that know the exact number use
            // the five-argument constructor.
            this(source, positive, amountText, detailLine, parseMagnitude(amountText));
        }

        public SourceTerm(SourceRef source, boolean positive, String amountText, String detailLine, float magnitude) {
            this.source = source;
            this.positive = positive;
            this.amountText = amountText;
            this.detailLine = detailLine;
            // Negative magnitudes are clamped to 0, so they colour like a zero contribution.
            this.magnitude = Math.max(0f, magnitude);
        }

        /** 从展示文本里抽取一个代表绝对值：支持 {@code "1"} / {@code "25%"} / {@code "0.50"} / {@code "1~4"}（取均值）。 */
        private static float parseMagnitude(String txt) {
            // Examples: "25%" gives 25, "-3" gives 3, "1~4" gives (1 + 4) / 2 = 2.5; null, empty
            // or unparsable text such as "1~" or "x2" gives 0 through the early return or the
            // catch.
            if (txt == null || txt.isEmpty()) return 0f;
            String clean = txt.replace("%", "").trim();
            int tilde = clean.indexOf('~');
            try {
                if (tilde >= 0) {
                    float a = Math.abs(Float.parseFloat(clean.substring(0, tilde)));
                    float b = Math.abs(Float.parseFloat(clean.substring(tilde + 1)));
                    return (a + b) / 2f;
                }
                return Math.abs(Float.parseFloat(clean));
            } catch (NumberFormatException ignored) {
                return 0f;
            }
        }
    }

    /** 一条角色属性总数值及其参与来源。 */
    public static final class StatEntry {
        public final String label;
        public final String totalText;
        /** 底值文本；为 {@code null} 时不显示底值。 */
        public final String baseText;
        public final List<SourceTerm> terms;
        /** 附加说明，跟在来源段之后展示。 */
        public final String note;
        /** 说明文本是否采用警示色（{@code r}），否则用 {@code o} 标签色。 */
        public final boolean noteDanger;

        public StatEntry(String label, String totalText, String baseText, List<SourceTerm> terms,
                         String note, boolean noteDanger) {
            this.label = label;
            this.totalText = totalText;
            this.baseText = baseText;
            // Terms are copied into an unmodifiable list, so later changes to the caller's list do
            // not reach the entry.
            this.terms = Collections.unmodifiableList(new ArrayList<>(terms));
            this.note = note;
            this.noteDanger = noteDanger;
        }

        /** {@link #totalText} 的简化形式：去掉末尾的 {@code per_turn_suffix} 后缀。 */
        public String shortTotalText() {
            // If the suffix were "/turn", "0.5/turn" would become "0.5"; an empty suffix or a
            // total without it is returned unchanged.
            String perTurn = Messages.get(HeroStatSummary.class, "per_turn_suffix");
            if (totalText != null && !perTurn.isEmpty() && totalText.endsWith(perTurn)) {
                return totalText.substring(0, totalText.length() - perTurn.length());
            }
            return totalText;
        }

        /**
         * 仅输出来源段（底值 + 各来源）及尾接的 {@link #note}，不包含 {@code "label: total"} 头，也不加外层括号。
         *
         * @param useIcons 是否在每条 term 前注入 {@code <i:prefix_i>} 小图标；
         * @param iconMap  图标提供器 map。
         * @param keyPrefix {@code iconMap.put} 时 key 的前缀，调用方需保证全局唯一。
         */
        public String formatSourcesOnly(boolean useIcons,
                                         Map<String, Supplier<Image>> iconMap, String keyPrefix) {
            StringBuilder sb = new StringBuilder();
            // wrapParens false selects the summary format: no brackets around sources, and a bare
            // note when there are no terms.
            appendSourcesAndNote(sb, false, useIcons, iconMap, keyPrefix);
            return sb.toString();
        }

        public String formatDisplay(boolean useIcons,
                                    Map<String, Supplier<Image>> iconMap, String keyPrefix) {
            StringBuilder sb = new StringBuilder();
            // Result looks like "Label: <y>12</> (10<#..>+(Ring)2</>)" when there is a base of 10
            // and one term without an icon.
            sb.append(label).append(": <y>").append(totalText).append("</>");
            appendSourcesAndNote(sb, true, useIcons, iconMap, keyPrefix);
            return sb.toString();
        }

        /** 根据该条 {@link SourceTerm} 的符号、大小、以及本属性的半强度标尺计算最终颜色。 */
        public int termColor(SourceTerm term) {
            // The same sign and magnitude can colour differently per stat, because the half scale
            // is looked up from the label.
            return gradientColor(term.positive, term.magnitude, statHalfScale(label));
        }

        public String termColorTag(SourceTerm term) {
            return formatColorTag(termColor(term));
        }

        /**
         * 各属性统计的颜色梯度半强度（决定取得多大效果才接近全饱和色）。
         * 值越小越容易着色：再生 0.25；移动/攻速 35；视野、力量、隐匿 2.5；生命 25；其余 15。
         */
        private static float statHalfScale(String statLabel) {
            if (statLabel == null) return 15f;
            // Labels are compared with the localized message strings, so a label must match that
            // text exactly; unmatched or null labels use 15. Example: a regen term of magnitude
            // 0.25 gets t = 0.25 / (0.25 + 0.25) = 0.5, halfway along the gradient, while 0.25 on
            // a default stat gets t = 0.25 / 15.25 ≈ 0.016, nearly the lightest shade.
            if (statLabel.equals(Messages.get(HeroStatSummary.class, "stat_regen"))) return 0.25f;
            if (statLabel.equals(Messages.get(HeroStatSummary.class, "stat_move_spd"))
                    || statLabel.equals(Messages.get(HeroStatSummary.class, "stat_atk_spd"))) return 35f;
            if (statLabel.equals(Messages.get(HeroStatSummary.class, "stat_view"))) return 2.5f;
            if (statLabel.equals(Messages.get(HeroStatSummary.class, "stat_str"))
                    || statLabel.equals(Messages.get(HeroStatSummary.class, "stat_stealth"))) return 2.5f;
            if (statLabel.equals(Messages.get(HeroStatSummary.class, "stat_hp"))) return 25f;
            return 15f;
        }

        /**
         * 输出来源段（底值 + 各来源修正）与尾接的 {@link #note}。
         *
         * @param wrapParens {@code true} = 主行格式，有来源时外套 {@code " (…)"}，note 总带括号；
         *                   {@code false} = 摘要格式，来源段不加括号，无来源时 note 也不加括号。
         */
        private void appendSourcesAndNote(StringBuilder sb, boolean wrapParens,
                                           boolean useIcons, Map<String, Supplier<Image>> iconMap,
                                           String keyPrefix) {
            // Nothing is written for sources when there are no terms, even if baseText is set; the
            // base appears only in front of terms.
            boolean hasTerms = !terms.isEmpty();
            if (hasTerms) {
                if (wrapParens) sb.append(" (");
                if (baseText != null) {
                    sb.append(baseText);
                }
                for (int i = 0; i < terms.size(); i++) {
                    SourceTerm term = terms.get(i);
                    sb.append(termColorTag(term));
                    // The first term drops its sign only when there is no base and it is positive,
                    // so "3" can open the list but "-3" keeps its minus; every later term and any
                    // term after a base is signed.
                    boolean showSign = baseText != null || i > 0 || !term.positive;
                    if (showSign) sb.append(term.positive ? '+' : '-');
                    // Icon keys are keyPrefix_0, keyPrefix_1 and so on in term order; without an
                    // icon the source label is printed in parentheses before the amount.
                    String iconTag = registerTermIcon(term, useIcons, iconMap, keyPrefix + "_" + i);
                    sb.append(iconTag != null ? iconTag : "(" + term.source.label + ")")
                            .append(term.amountText)
                            .append("</>");
                }
                if (wrapParens) sb.append(')');
            }
            if (note != null && !note.isEmpty()) {
                String tag = noteDanger ? "r" : "o";
                // A space separates the note from earlier text, but none is added to an empty
                // builder or after an existing space.
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') sb.append(' ');
                sb.append('<').append(tag).append('>');
                // Only the summary format with no terms prints the note bare; every other case
                // wraps it in parentheses.
                if (!wrapParens && !hasTerms) {
                    sb.append(note);
                } else {
                    sb.append('(').append(note).append(')');
                }
                sb.append("</>");
            }
        }

        /** 详情 TextBlock 用：首行摘要 + 基础/各来源逐行明细。 */
        public String formatPopupDetail() {
            // Plain-text variant: with icons off and no map, registerTermIcon returns null for
            // every term.
            return formatPopupDetail(false, null, "");
        }

        public String formatPopupDetail(boolean useIcons,
                                         Map<String, Supplier<Image>> iconMap, String keyPrefix) {
            StringBuilder sb = new StringBuilder();
            sb.append(label).append(": ").append(totalText);
            // Unlike the inline formats, the note goes on the header line here, always in
            // parentheses.
            if (note != null && !note.isEmpty()) {
                String tag = noteDanger ? "r" : "o";
                sb.append(" <").append(tag).append(">(").append(note).append(")</>");
            }
            // This newline plus the leading newline of each base or term line leaves one blank
            // line after the header.
            if (baseText != null || !terms.isEmpty()) {
                sb.append("\n");
                if (baseText != null) {
                    // The base line is not colour-tagged; only the term lines get gradient
                    // colours.
                    sb.append("\n").append(Messages.get(HeroStatSummary.class, "base_prefix")).append(baseText);
                }
                // 详情每一条都以自身数值的"深浅"着色，即 termColor 本身
                appendPopupTermLines(sb, terms, statHalfScale(label), useIcons, iconMap, keyPrefix);
            }
            return sb.toString();
        }
    }

    /** 元素抗性统计条目：总值、基础值，以及直接、个人与气象三类来源。 */
    public static final class ElementEntry {
        public final String elementKey;
        public final String label;
        /** 当前抗性百分比。 */
        public final int totalPercent;
        /** 基础项贡献的百分比。 */
        public final int basePercent;
        /**
         * The three lists become separate popup sections, each with its own icon key suffix: _d,
         * _p and _w_.
         */
        public final List<SourceTerm> directTerms;
        public final List<SourceTerm> personalTerms;
        /** 气象在该元素上的变化（正 = 有利，负 = 不利），整数 percent 单位。 */
        public final List<SourceTerm> weatherTerms;

        public ElementEntry(String elementKey, String label,
                            int totalPercent, int basePercent,
                            List<SourceTerm> directTerms, List<SourceTerm> personalTerms,
                            List<SourceTerm> weatherTerms) {
            this.elementKey = elementKey;
            this.label = label;
            this.totalPercent = totalPercent;
            this.basePercent = basePercent;
            // Each list is copied into an unmodifiable list, so the caller's lists can change
            // afterwards without affecting the entry.
            this.directTerms = Collections.unmodifiableList(new ArrayList<>(directTerms));
            this.personalTerms = Collections.unmodifiableList(new ArrayList<>(personalTerms));
            this.weatherTerms = Collections.unmodifiableList(new ArrayList<>(weatherTerms));
        }

        /** 标题：元素抗性 (元素)。 */
        public String title() {
            // The resist_title_fmt message receives the element label as its argument.
            return Messages.get(HeroStatSummary.class, "resist_title_fmt", label);
        }

        /** 个人来源的净方向：全部有利 1，全部不利 -1，否则 0。 */
        public int personalNetSign() {
            return netSign(personalTerms);
        }

        /** 气象来源的净方向：全部有利 1，全部不利 -1，否则 0。 */
        public int weatherNetSign() {
            return netSign(weatherTerms);
        }

        private static int netSign(List<SourceTerm> list) {
            // An empty list gives 0, as does any mix. Example: [+5, +2] gives 1, [-1] gives -1,
            // [+5, -2] gives 0.
            boolean pos = false;
            boolean neg = false;
            for (SourceTerm t : list) {
                if (t.positive) pos = true;
                else neg = true;
            }
            if (pos && !neg) return 1;
            if (neg && !pos) return -1;
            return 0;
        }

        /** 弹窗正文：当前抗性，随后分段列出直接、个人与气象来源，各行按数值深浅着色并可前置图标。 */
        public String formatPopupDetail(boolean useIcons,
                                         Map<String, Supplier<Image>> iconMap, String keyPrefix) {
            StringBuilder sb = new StringBuilder();
            // A zero total uses the cur_resist_zero message; a non-zero one is coloured by
            // percentGradientColor, which cannot return -1 here because a non-zero integer rounds
            // to itself.
            if (totalPercent != 0) {
                sb.append(Messages.get(HeroStatSummary.class, "cur_resist_prefix"))
                        .append(formatColorTag(percentGradientColor(totalPercent)))
                        .append(totalPercent).append("%</>");
            } else {
                sb.append(Messages.get(HeroStatSummary.class, "cur_resist_zero"));
            }
            // The direct section appears when a base or direct terms exist; the base line comes
            // first on the resistance gradient, then the terms on the same 35 half scale.
            if (basePercent != 0 || !directTerms.isEmpty()) {
                sb.append("\n\n").append(Messages.get(HeroStatSummary.class, "direct_sources"));
                if (basePercent != 0) {
                    // 基础项按抗性梯度着色。
                    int col = percentGradientColor(basePercent);
                    sb.append("\n").append(formatColorTag(col))
                            .append(Messages.get(HeroStatSummary.class, "base_attr_prefix"))
                            .append(StatCollectorSupport.signedInt(basePercent)).append("%</>");
                }
                // appendPopupTermLines appends "_" plus the index, so direct keys become
                // keyPrefix_d_0, keyPrefix_d_1 and so on, distinct from the personal and weather
                // keys.
                appendPopupTermLines(sb, directTerms, STAT_HALF_SCALE, useIcons, iconMap, keyPrefix + "_d");
            }
            if (!personalTerms.isEmpty()) {
                sb.append("\n\n").append(Messages.get(HeroStatSummary.class, "personal_sources"));
                appendPopupTermLines(sb, personalTerms, STAT_HALF_SCALE, useIcons, iconMap, keyPrefix + "_p");
            }
            if (!weatherTerms.isEmpty()) {
                sb.append("\n\n").append(Messages.get(HeroStatSummary.class, "weather_sources"));
                // Weather lines use their own yellow or blue gradient instead of green or red, an
                // up or down arrow by sign, and the term's detailLine; keys are keyPrefix_w_0,
                // keyPrefix_w_1 and so on.
                for (int i = 0; i < weatherTerms.size(); i++) {
                    SourceTerm term = weatherTerms.get(i);
                    String iconTag = registerTermIcon(term, useIcons, iconMap, keyPrefix + "_w_" + i);
                    String arrow = term.positive ? "▲ " : "▼ ";
                    String colTag = formatColorTag(weatherColor(term.positive, term.magnitude));
                    sb.append("\n");
                    if (iconTag != null) sb.append(iconTag).append(' ');
                    sb.append(colTag).append(arrow).append(term.detailLine).append("</>");
                }
            }
            // The no_extra_mods line appears only when every section is empty, so a bare "current
            // resistance" line is never shown alone.
            if (basePercent == 0 && directTerms.isEmpty() && personalTerms.isEmpty() && weatherTerms.isEmpty()) {
                sb.append("\n\n").append(Messages.get(HeroStatSummary.class, "no_extra_mods"));
            }
            return sb.toString();
        }
    }

    /** 抗性百分比颜色梯度半强度，与移动/攻速标尺一致。 */
    private static final float PERCENT_GRADIENT_HALF_SCALE = 35f;

    /** 元素抗性弹窗中各来源行使用的半强度。 */
    private static final float STAT_HALF_SCALE = PERCENT_GRADIENT_HALF_SCALE;

    /** 百分比 → 颜色：正数绿色渐深，负数红色渐深；四舍五入为 0 时返回 -1。 */
    public static int percentGradientColor(float pctPoints) {
        // Rounding decides the sign and the zero cut-off, but the unrounded value sets the shade.
        // Example: 0.4 and -0.5 both round to 0 and return -1, while 0.6 rounds to 1 and colours
        // as +0.6 on the 35 scale.
        int rounded = Math.round(pctPoints);
        if (rounded == 0) return -1;
        return gradientColor(rounded > 0, Math.abs(pctPoints), PERCENT_GRADIENT_HALF_SCALE);
    }

    /** 气象来源的颜色：增益为黄色梯度，减益为蓝色梯度，半强度固定为 {@link #PERCENT_GRADIENT_HALF_SCALE}。 */
    public static int weatherColor(boolean boosted, float magnitude) {
        // t = mag / (mag + 35) rises from 0 toward 1 without reaching it, so shades approach but
        // never hit the dark end. Example: magnitude 35 gives t = 0.5 and the boosted colour (249,
        // 194, 75).
        float mag = Math.max(0f, magnitude);
        float t = mag / (mag + PERCENT_GRADIENT_HALF_SCALE);
        int r, g, b;
        if (boosted) {
            // 增益梯：#FDE68A → #F59E0B
            r = Math.round(253f + (245f - 253f) * t);
            g = Math.round(230f + (158f - 230f) * t);
            b = Math.round(138f + (11f - 138f) * t);
        } else {
            // 减益梯：#BAE6FD → #38BDF8
            r = Math.round(186f + (56f - 186f) * t);
            g = Math.round(230f + (189f - 230f) * t);
            b = Math.round(253f + (248f - 253f) * t);
        }
        // Channels are packed as 0xRRGGBB, the form formatColorTag expects.
        return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    /**
     * Same curve as weatherColor with a caller-chosen half scale, floored at 0.01 so a zero scale
     * with zero magnitude gives t = 0 instead of 0/0. Example: positive, magnitude 15, half scale
     * 15 gives t = 0.5 and (102, 246, 116), packed as 0x66F674.
     */
    public static int gradientColor(boolean positive, float magnitude, float halfScale) {
        float scale = Math.max(0.01f, halfScale);
        float mag = Math.max(0f, magnitude);
        float t = mag / (mag + scale);
        int r, g, b;
        if (positive) {
            // 浅绿 #BCECC0 → 深绿 #10FF28
            r = Math.round(188f + (16f - 188f) * t);
            g = Math.round(236f + (255f - 236f) * t);
            b = Math.round(192f + (40f - 192f) * t);
        } else {
            // 浅红 #F2BCB6 → 深红 #FF1C10
            r = Math.round(242f + (255f - 242f) * t);
            g = Math.round(188f + (28f - 188f) * t);
            b = Math.round(182f + (16f - 182f) * t);
        }
        return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    public static String formatColorTag(int rgb) {
        // Masks to 24 bits, so 0x66F674 prints as <#66F674> and -1 would print as <#FFFFFF>.
        return String.format(Locale.ROOT, "<#%06X>", rgb & 0xFFFFFF);
    }

    /**
     * 为单条 {@link SourceTerm} 以 {@code key} 登记图标提供器，
     * 由 {@code term.source.iconSupplier()} 决定图标。
     * 未启用图标、无 {@code iconMap} 或者无图标 → 返回 {@code null}，调用方用纯文字回退。
     */
    public static String registerTermIcon(SourceTerm term, boolean useIcons,
                                            Map<String, Supplier<Image>> iconMap, String key) {
        if (!useIcons || iconMap == null || term == null) return null;
        Supplier<Image> sup = term.source.iconSupplier();
        // A source without an icon returns null without touching the map.
        if (sup == null) return null;
        // An existing entry under the same key is replaced, so keys must be unique within one map.
        iconMap.put(key, sup);
        return "<i:" + key + ">";
    }


    /** 以数值深浅着色、拼接详情逐行输出：每行依 {@code magnitude} 着色；若来源可给图标则前置 {@code <i:key>}。 */
    public static void appendPopupTermLines(StringBuilder sb, List<SourceTerm> terms, float halfScale,
                                              boolean useIcons,
                                              Map<String, Supplier<Image>> iconMap, String keyPrefix) {
        // Each line starts with a newline, giving one line per term after whatever the caller
        // already wrote; icon keys are keyPrefix_0, keyPrefix_1 and so on.
        for (int i = 0; i < terms.size(); i++) {
            SourceTerm term = terms.get(i);
            String colTag = formatColorTag(gradientColor(term.positive, term.magnitude, halfScale));
            String iconTag = registerTermIcon(term, useIcons, iconMap, keyPrefix + "_" + i);
            sb.append("\n");
            if (iconTag != null) sb.append(iconTag).append(' ');
            sb.append(colTag).append(term.detailLine).append("</>");
        }
    }

    /**
     * 按 {@link SourceRef#mergeKey} 折叠多个贡献：同类戒指合并为一行，计数大于 1 时标签追加 {@code ×N}；
     * 其它来源按各自的合并键分行。贡献经 {@link #addInt}/{@link #addFloat}/{@link #addRange} 累加后，
     * 再由对应的 build 方法生成 term 列表。
     */
    public static final class TermAccumulator {
        /**
         * One bucket per merge key; ref is the SourceRef of the first contribution with that key,
         * so later refs with the same key only add to the sums and the count.
         */
        private static final class Bucket {
            SourceRef ref;
            int count;
            /** 整数贡献累加值。 */
            int intSum;
            /** 浮点贡献累加值。 */
            float floatSum;
            /** 区间贡献：{@code min~max} 形态。*/
            int minSum;
            int maxSum;
            /**
             * isRange and rangeIsDirectValue are set only when addRange creates the bucket; a
             * later addRange with another directValue does not change them.
             */
            boolean isRange;
            /** 区间详情文案：true = 直出数值区间；false = 带 +/- 符号。 */
            boolean rangeIsDirectValue;
        }

        /**
         * LinkedHashMap keeps buckets in first-contribution order, which becomes the order of the
         * built terms.
         */
        private final java.util.Map<String, Bucket> map = new java.util.LinkedHashMap<>();

        /** 整数贡献：0 跳过；非 0 累加至 bucket.intSum。 */
        public void addInt(SourceRef ref, int delta) {
            // A zero delta or null ref adds nothing, so it neither creates a bucket nor raises the
            // count used for the ×N suffix.
            if (delta == 0 || ref == null) return;
            Bucket b = map.computeIfAbsent(ref.mergeKey, k -> {
                Bucket nb = new Bucket();
                nb.ref = ref;
                return nb;
            });
            b.count++;
            b.intSum += delta;
        }

        /** 浮点贡献：接近零跳过；累加至 bucket.floatSum。 */
        public void addFloat(SourceRef ref, float delta) {
            // Deltas below 1e-4 in absolute value are ignored the same way.
            if (Math.abs(delta) < 1e-4f || ref == null) return;
            Bucket b = map.computeIfAbsent(ref.mergeKey, k -> {
                Bucket nb = new Bucket();
                nb.ref = ref;
                return nb;
            });
            b.count++;
            b.floatSum += delta;
        }

        /**
         * 区间贡献：{@code (dMin, dMax)} 都为 0 跳过；否则累加。
         * @param directValue 详情文案用：true = 直出数值区间；false = 带 +/- 符号。
         */
        public void addRange(SourceRef ref, int dMin, int dMax, boolean directValue) {
            // Because && binds tighter than ||, this skips only when both ends are zero or the ref
            // is null; a range like (0, 2) is still added.
            if (dMin == 0 && dMax == 0 || ref == null) return;
            Bucket b = map.computeIfAbsent(ref.mergeKey, k -> {
                Bucket nb = new Bucket();
                nb.ref = ref;
                nb.isRange = true;
                nb.rangeIsDirectValue = directValue;
                return nb;
            });
            b.count++;
            b.minSum += dMin;
            b.maxSum += dMax;
        }

        /** 出整数 term 列表：正负由 intSum 符号决定，戒指计数大于 1 时标签追加 {@code ×N}。 */
        public java.util.List<SourceTerm> buildIntTerms(String suffix) {
            java.util.List<SourceTerm> out = new java.util.ArrayList<>();
            for (Bucket b : map.values()) {
                // Buckets that cancel out, e.g. +2 and -2, or that only received float or range
                // contributions, produce no integer term.
                if (b.intSum == 0) continue;
                // Two rings of one class each adding 2 give one bucket with count 2 and sum 4, so
                // the label gets "×2" and the amount is "4"; non-ring buckets never get the
                // suffix, whatever their count.
                String label = (b.count > 1 && b.ref.raw instanceof Ring)
                        ? b.ref.label + "×" + b.count : b.ref.label;
                // The shown amount is unsigned with the suffix appended; the detail line carries
                // the sign from signedInt.
                String absTxt = Math.abs(b.intSum) + suffix;
                out.add(new SourceTerm(b.ref, b.intSum > 0, absTxt,
                        label + ": " + StatCollectorSupport.signedInt(b.intSum) + suffix,
                        Math.abs(b.intSum)));
            }
            return out;
        }

        /** 出浮点 term 列表：绝对值小于 0.005 的桶跳过。 */
        public java.util.List<SourceTerm> buildFloatTerms(String suffix) {
            java.util.List<SourceTerm> out = new java.util.ArrayList<>();
            for (Bucket b : map.values()) {
                // A sum below 0.005 in absolute value is skipped even though each delta passed
                // addFloat; e.g. +0.3 and -0.298 leave 0.002 and no term.
                if (Math.abs(b.floatSum) < 0.005f) continue;
                String label = (b.count > 1 && b.ref.raw instanceof Ring)
                        ? b.ref.label + "×" + b.count : b.ref.label;
                String absTxt = StatCollectorSupport.fmtFloat(Math.abs(b.floatSum)) + suffix;
                String sign = b.floatSum > 0 ? "+" : "-";
                out.add(new SourceTerm(b.ref, b.floatSum > 0, absTxt, label + ": " + sign + absTxt,
                        Math.abs(b.floatSum)));
            }
            return out;
        }

        /**
         * 出区间型 term 列表：文本为 {@code min~max}，min 等于 max 时只显示一个值。
         * 详情文案是否带 +/- 由 {@link #addRange} 第 4 参决定。
         */
        public java.util.List<SourceTerm> buildRangeTerms() {
            java.util.List<SourceTerm> out = new java.util.ArrayList<>();
            for (Bucket b : map.values()) {
                if (b.minSum == 0 && b.maxSum == 0) continue;
                String label = (b.count > 1 && b.ref.raw instanceof Ring)
                        ? b.ref.label + "×" + b.count : b.ref.label;
                // Positive only when both ends are non-negative. Example: minSum -1 and maxSum 3
                // give a negative term with text "1~3" and magnitude (1 + 3) / 2 = 2; minSum =
                // maxSum = 5 gives "5".
                boolean pos = b.maxSum >= 0 && b.minSum >= 0;
                String absTxt = b.minSum == b.maxSum
                        ? Integer.toString(Math.abs(b.minSum))
                        : Math.abs(b.minSum) + "~" + Math.abs(b.maxSum);
                // With directValue the detail prints the range without a sign.
                String detail = b.rangeIsDirectValue
                        ? label + ": " + absTxt
                        : label + ": " + (pos ? "+" : "-") + absTxt;
                float mag = (Math.abs(b.minSum) + Math.abs(b.maxSum)) / 2f;
                out.add(new SourceTerm(b.ref, pos, absTxt, detail, mag));
            }
            return out;
        }
    }

    /** 收集角色当前属性统计。 */
    public static List<StatEntry> collect(Hero hero) {
        return collectInternal(hero, true);
    }

    /** 收集除生命/力量外的其余属性统计。 */
    public static List<StatEntry> collectCore(Hero hero) {
        return collectInternal(hero, false);
    }

    private static List<StatEntry> collectInternal(Hero hero, boolean includeVitals) {
        // A null hero yields an empty immutable list.
        if (hero == null) return Collections.emptyList();
        // Capacity matches the full count: seven combat and movement entries, two vitals, view
        // distance and stealth make 11; without vitals it is 9.
        List<StatEntry> list = new ArrayList<>(includeVitals ? 11 : 9);
        // Entries are added in fixed display order, with health and strength between attack speed
        // and view distance.
        list.add(VitalAndUtilityStatCollectors.buildRegen(hero));
        list.add(CombatStatCollectors.buildEvasion(hero));
        list.add(CombatStatCollectors.buildAccuracy(hero));
        list.add(CombatStatCollectors.buildDamage(hero));
        list.add(CombatStatCollectors.buildDefense(hero));
        list.add(VitalAndUtilityStatCollectors.buildMoveSpeed(hero));
        list.add(CombatStatCollectors.buildAttackSpeed(hero));
        if (includeVitals) {
            list.add(VitalAndUtilityStatCollectors.buildHealth(hero));
            list.add(VitalAndUtilityStatCollectors.buildStrength(hero));
        }
        list.add(VitalAndUtilityStatCollectors.buildViewDistance(hero));
        StatEntry stealth = VitalAndUtilityStatCollectors.buildStealth(hero);
        // Stealth is optional: a null from its collector is dropped rather than added.
        if (stealth != null) list.add(stealth);
        return list;
    }

    // ──────────────────────────────────────────────────────────────
    // 元素抗性 + 气象效果
    // ──────────────────────────────────────────────────────────────

    public static String elementLabel(String elementKey) {
        // This and the remaining element and weather methods forward unchanged to
        // ElementAndWeatherStatCollector.
        return ElementAndWeatherStatCollector.elementLabel(elementKey);
    }

    public static ElementEntry collectElement(Hero hero, String elementKey) {
        return ElementAndWeatherStatCollector.collectElement(hero, elementKey);
    }

    public static List<WeatherType> activeWeatherLayers() {
        return ElementAndWeatherStatCollector.activeWeatherLayers();
    }

    public static float weatherLayerIntensity(WeatherType type) {
        return ElementAndWeatherStatCollector.weatherLayerIntensity(type);
    }

    /** 气象图标的悬停文本。 */
    public static String weatherHoverText() {
        return ElementAndWeatherStatCollector.weatherHoverText();
    }

    /**
     * Writes into the given target Image, whereas weatherIcon returns an Image of its own.
     */
    public static void applyWeatherIcon(Image target, WeatherType type, float intensity) {
        ElementAndWeatherStatCollector.applyWeatherIcon(target, type, intensity);
    }
    
    /**
     * Called by iconSupplier for weather refs when rendered, with the type and intensity stored in
     * WeatherRefData.
     */
    public static Image weatherIcon(WeatherType type, float intensity) {
        return ElementAndWeatherStatCollector.weatherIcon(type, intensity);
    }

    /**
     * Called by iconSupplier for element refs and named in SourceRef.element's doc as the icon
     * source.
     */
    public static Image elementIcon(String elementKey) {
        return ElementAndWeatherStatCollector.elementIcon(elementKey);
    }

    /** 全部气象层的汇总文本。 */
    public static String formatAllWeatherOverview() {
        return ElementAndWeatherStatCollector.formatAllWeatherOverview();
    }

    public static String formatAllWeatherOverview(boolean useIcons, Map<String, Supplier<Image>> iconMap, String keyPrefix) {
        return ElementAndWeatherStatCollector.formatAllWeatherOverview(useIcons, iconMap, keyPrefix);
    }
}
