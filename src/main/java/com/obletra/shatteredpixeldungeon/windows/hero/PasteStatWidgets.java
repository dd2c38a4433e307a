/*
 * Supplies small reusable widgets for the hero stat panel: a weather badge, an element-resistance
 * slot and a name/value/source row. It also provides two helpers, one that positions a colour
 * block and one that draws and caches small white badge textures. Each widget reads its data from
 * HeroStatSummary: the active weather layers, an element entry or a stat entry. On click, each
 * builds a detail string and opens a WndTitledMessage; inline icons in that window are looked up
 * by key in a LinkedHashMap of image suppliers handed to the formatting call. Sizes are worked out
 * before layout (reqWidth, reqHeight, contentH), and layout() only places the children.
 */
package com.obletra.shatteredpixeldungeon.windows.hero;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.UIThemeColors;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary;
import com.obletra.shatteredpixeldungeon.windows.WndTitledMessage;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

import java.util.List;

/**
 * 英雄属性面板共用的小组件与工具。
 * 含:WeatherBadge / ElementResSlot / StatRow + setBlock / badgeTex。
 */
public final class PasteStatWidgets {

    /**
     * The private constructor means the class is not instantiated; it only groups static helpers
     * and nested widgets.
     */
    private PasteStatWidgets() {}

    /**
     * Sets position and size in one call; StatRow uses it for its zebra background and its bottom
     * divider.
     */
    public static void setBlock(ColorBlock b, float x, float y, float w, float h) {
        b.x = x;
        b.y = y;
        b.size(w, h);
    }

    /**
     * 程序化生成的位图纹理缓存（小徽章）。key 相同直接复用。
     */
    public static SmartTexture badgeTex(String key) {
        // Textures are cached by key, so each badge is drawn once and later calls reuse it,
        // including the texture swaps in ElementResSlot.updateValue.
        if (TextureCache.contains(key)) return TextureCache.get(key);
        boolean isDot = "hero_badge_dot".equals(key);

        // The dot key gets a 16x16 canvas; every other key, both triangles included, gets 24x20.
        int w = isDot ? 16 : 24;
        int h = isDot ? 16 : 20;

        var tx = TextureCache.create(key, w, h);
        Pixmap pm = tx.bitmap;

        // 透明底图
        pm.setColor(0x00000000);
        pm.fill();

        // The shapes are drawn in white so callers can tint them with hardlight, for example gold
        // or blue triangles and green, red or amber dots.
        pm.setColor(0xFFFFFFFF); // 强制使用白色绘制
        if ("hero_badge_tri_up".equals(key)) {
            // Upward triangle: apex at (12,2), base from (2,18) to (22,18), inside the 24x20
            // canvas.
            pm.fillTriangle(12, 2, 2, 18, 22, 18);
        } else if ("hero_badge_tri_down".equals(key)) {
            // Downward triangle: top edge from (2,2) to (22,2), point at (12,18).
            pm.fillTriangle(2, 2, 22, 2, 12, 18);
        } else { // 个人正负状态（大圆点）
            // Any key other than the two triangle keys lands here and gets a radius-6 circle
            // centred at (8,8), which leaves a 2-pixel margin on a 16x16 canvas.
            pm.fillCircle(8, 8, 6);
        }
        return tx;
    }

    /* ====== 环境按钮（天气） ====== */

    /**
     * 天气项：显示当前首个活跃天气的图标；活跃天气 ≥2 层时在右侧再显示第二层图标。
     * 无活跃天气时按 CLOUDY 显示，CLOUDY 图标略淡（alpha 0.75）。
     */
    public static class WeatherBadge extends Button{

        private com.watabou.noosa.Image icon1;
        private com.watabou.noosa.Image icon2;
        // 是否显示第二层天气图标
        private boolean twoIcons;

        /**
         * Caches the hover text in updateWeather, so hoverText() does not rebuild the weather
         * summary on each hover.
         */
        private String tipText;

        @Override protected void createChildren() {
            super.createChildren();
            icon1 = new com.watabou.noosa.Image();
            icon1.origin.set(0, 0);
            add(icon1);

            icon2 = new com.watabou.noosa.Image();
            icon2.origin.set(0, 0);
            icon2.visible = false;
            add(icon2);

            // Fills the icons as soon as they exist, so the first layout already knows whether one
            // or two icons are shown.
            updateWeather();
        }

        public void updateWeather() {
            if (icon1 == null) return; // layout 早于 createChildren 时不崩

            // Only the first two entries of this list are drawn on the badge.
            List<WeatherType> active = HeroStatSummary.activeWeatherLayers();
            WeatherType first = active.isEmpty() ? WeatherType.CLOUDY : active.get(0);
            com.obletra.shatteredpixeldungeon.windows.HeroStatSummary.applyWeatherIcon(icon1,
                    first, com.obletra.shatteredpixeldungeon.windows.HeroStatSummary.weatherLayerIntensity(first));
            // Both icons are drawn at half scale; reqWidth and reqHeight assume each scaled icon
            // takes 8 pixels.
            icon1.scale.set(0.5f);
            // CLOUDY 时略淡(alpha 0.75);其余实心(alpha 1.0)
            if (first == WeatherType.CLOUDY) {
                icon1.alpha(0.75f);
            } else {
                icon1.alpha(1.0f);
            }

            if (active.size() >= 2) {
                WeatherType second = active.get(1);
                com.obletra.shatteredpixeldungeon.windows.HeroStatSummary.applyWeatherIcon(icon2,
                        second, com.obletra.shatteredpixeldungeon.windows.HeroStatSummary.weatherLayerIntensity(second));
                icon2.scale.set(0.5f);
                icon2.alpha(1.0f);
                icon2.visible = true;
                // twoIcons drives reqWidth, layout and the pressed highlight, so it is set
                // together with icon2.visible.
                twoIcons = true;
            } else {
                icon2.visible = false;
                twoIcons = false;
            }

            // 悬浮文本取共享的天气摘要
            tipText = HeroStatSummary.weatherHoverText();
        }

        /**
         * Reports the width for the parent's layout: one icon takes 8, two take 8 + 1.5 gap + 8 =
         * 17.5.
         */
        float reqWidth() {
            return twoIcons ? 17.5f : 8f;   // 双图标：8 + 1.5 间距 + 8
        }
        float reqHeight() { return 8f; }

        @Override
        protected void onPointerDown() {
            super.onPointerDown();
            // Brightens the icons while pressed; onPointerUp resets their colour.
            icon1.brightness(1.35f);
            if (twoIcons) icon2.brightness(1.35f);
            Sample.INSTANCE.play("sounds/click.mp3");
        }
        @Override
        protected void onPointerUp() {
            super.onPointerUp();
            icon1.resetColor();
            // 首层为 CLOUDY 时复位后保持半透
            if (firstIsCloudy()) icon1.alpha(0.75f);
            if (twoIcons) icon2.resetColor();
        }

        /**
         * Re-reads the active layers at release time; an empty list counts as CLOUDY, the same
         * fallback updateWeather uses.
         */
        private boolean firstIsCloudy() {
            List<WeatherType> active = HeroStatSummary.activeWeatherLayers();
            return active.isEmpty() || active.get(0) == WeatherType.CLOUDY;
        }

        @Override protected String hoverText() { return tipText; }
        // 点击弹出全部天气概览，标题图标取首个活跃天气
        @Override protected void onClick() {
            List<WeatherType> active = HeroStatSummary.activeWeatherLayers();
            // Uses the same CLOUDY fallback as updateWeather, so the popup's title icon matches
            // the badge.
            WeatherType dom = active.isEmpty() ? WeatherType.CLOUDY : active.get(0);
            Image titleIcon = HeroStatSummary.weatherIcon(dom,
                    HeroStatSummary.weatherLayerIntensity(dom));
            // The map is handed to the formatter; the window's icon callback below looks keys up
            // in it and returns null for a key that is absent.
            java.util.LinkedHashMap<String, java.util.function.Supplier<Image>> popupIcons =
                    new java.util.LinkedHashMap<>();
            String detail = HeroStatSummary.formatAllWeatherOverview(true, popupIcons, "wo");
            com.obletra.shatteredpixeldungeon.scenes.GameScene.show(
                    new com.obletra.shatteredpixeldungeon.windows.WndTitledMessage(
                            titleIcon,
                            Messages.get(PasteStatWidgets.class, "weather_field_title"),
                            detail,
                            k -> { var sup = popupIcons.get(k); return sup != null ? sup.get() : null; }));
        }

        @Override
        protected void layout() {
            // 图标纵向居中于槽高
            icon1.x = x;
            // Centres the icon vertically in the slot; for example, an 8-high icon in a 12-high
            // slot sits at y + 2.
            icon1.y = y + (height - icon1.height()) / 2f;
            PixelScene.align(icon1);

            if (twoIcons && icon2.visible) {
                // The second icon starts after the first icon's 8 pixels plus the 1.5 gap, which
                // matches the 17.5 from reqWidth.
                icon2.x = x + 9.5f;  // x + 8 + 1.5 间距
                icon2.y = y + (height - icon2.height()) / 2f;
                PixelScene.align(icon2);
            }
            super.layout();
        }
    }

    /* ====== 元素抗性槽:图标+百分比 + 天气净效果角标 + 个人加成色点
     *   三角:天气增益(正,金,上尖)/减损(负,蓝,倒置);净零不显示。
     *   色点:个人净好处(正,绿)/坏处(负,红);净零但有值=平衡(琥珀);无加成=无。
     */
    public static class ElementResSlot extends Button {
        /**
         * Passed to HeroStatSummary.collectElement and used to build the popup icon prefix "er_" +
         * key.
         */
        private final String elementKey;
        /**
         * Frame index into FloatingText.iconFilm, used for both the slot icon and the popup's
         * title icon.
         */
        private final int iconIdx;
        private com.watabou.noosa.Image icon;
        private RenderedTextBlock valueTxt;
        private com.watabou.noosa.Image wTri;  // 天气三角(图标右下)
        private com.watabou.noosa.Image pDot;  // 个人色点(图标右上;比三角小一圈)
        /**
         * Holds the last collected summary; it is null until updateValue runs, and hoverText and
         * onClick return early while it is null.
         */
        private HeroStatSummary.ElementEntry entry;

        /**
         * Sign of the net weather effect; only whether it is above, below or at zero is used.
         */
        private int weatherSign = 0;
        private boolean hasPersonal = false;

        public ElementResSlot(String elementKey, int iconIdx) {
            this.elementKey = elementKey;
            this.iconIdx = iconIdx;
            icon.frame(FloatingText.iconFilm.get(iconIdx));
            // Fills the text and badges at once, so the slot has its real width before the first
            // layout.
            updateValue();
        }

        @Override
        protected void createChildren() {
            super.createChildren();
            icon = new com.watabou.noosa.Image("effects/text_icons.png");
            add(icon);

            valueTxt = PixelScene.renderTextBlock(6);
            add(valueTxt);

            wTri = new com.watabou.noosa.Image(badgeTex("hero_badge_tri_up"));
            wTri.origin.set(0, 0);
            // Scales the 24x20 triangle texture to about 3.4 x 2.8 pixels (24 × 0.14166667 ≈ 3.4,
            // 20 × 0.14 = 2.8).
            wTri.scale.set(0.14166667f, 0.14f);
            wTri.visible = false;
            add(wTri);

            pDot = new com.watabou.noosa.Image(badgeTex("hero_badge_dot"));
            pDot.origin.set(0, 0);
            // Scales the 16x16 dot to 16 × 0.14375 = 2.3 pixels square.
            pDot.scale.set(0.14375f, 0.14375f);
            pDot.visible = false;
            add(pDot);
        }

        public void updateValue() {
            // Skips the refresh when there is no element key or the children are not built yet.
            if (elementKey == null || valueTxt == null) return;
            entry = HeroStatSummary.collectElement(Dungeon.hero, elementKey);
            int pct = entry.totalPercent;

            valueTxt.text(pct + "%");
            // A gradient result of 0xFFFFFFFF is taken as "no gradient colour", and the theme's
            // neutral text colour is used instead.
            int gradCol = HeroStatSummary.percentGradientColor(pct);
            if (gradCol != 0xFFFFFFFF) {
                valueTxt.hardlight(gradCol);
            } else {
                valueTxt.hardlight(UIThemeColors.current().resNeutralText);
            }

            weatherSign = entry.weatherNetSign();  // >0 增益(+)/ <0 减损(-)/ =0 对立抵消
            hasPersonal = !entry.personalTerms.isEmpty();

            // 天气净效果角标:增益上尖(金) / 减损倒置(蓝) / 净零不显示
            if (weatherSign != 0) {
                // Switches between the two cached triangle textures, then sets the scale again
                // after the swap.
                wTri.texture(badgeTex(weatherSign > 0 ? "hero_badge_tri_up" : "hero_badge_tri_down"));
                wTri.scale.set(0.14166667f, 0.14f);
                // 增益金 0xFBBF24 / 减损蓝 0x38BDF8
                wTri.hardlight(weatherSign > 0 ? 0xFBBF24 : 0x38BDF8);
                wTri.visible = true;
            } else {
                wTri.visible = false;
            }

            // The dot shows whenever any personal term exists, even when the terms cancel out; in
            // that case it is amber.
            if (hasPersonal) {
                int pNet = entry.personalNetSign();  // <0 坏 / >0 好 / 0 平衡
                pDot.visible = true;
                if (pNet > 0)      pDot.hardlight(0x4CF85D);   // 绿 好处
                else if (pNet < 0) pDot.hardlight(0xF7554A);   // 红 坏处
                else               pDot.hardlight(0xF59E0B);   // 琥珀 平衡
            } else {
                pDot.visible = false;
            }
        }

        @Override
        protected void onPointerDown() {
            super.onPointerDown();
            icon.brightness(1.35f);
            // Dims the value while pressed; onPointerUp restores full alpha.
            valueTxt.alpha(0.7f);
            Sample.INSTANCE.play("sounds/click.mp3");
        }

        @Override
        protected void onPointerUp() {
            super.onPointerUp();
            icon.resetColor();
            valueTxt.alpha(1f);
            // Re-collects the entry on release, so the hover text and the popup show current
            // values.
            updateValue();
        }

        // 悬停:单行摘要"标签: 总值%";来源明细进弹窗。
        @Override
        protected String hoverText() {
            if (entry == null) {
                return null;
            }
            // Joins title and total, for example an entry titled "Fire" with total 25 gives "Fire:
            // 25%".
            return entry.title() + ": " + entry.totalPercent + "%";
        }

        @Override
        protected void onClick() {
            if (entry == null) return;
            Image titleIcon = new Image("effects/text_icons.png");
            titleIcon.frame(FloatingText.iconFilm.get(iconIdx));
            titleIcon.scale.set(2f);
            java.util.LinkedHashMap<String, java.util.function.Supplier<Image>> popupIcons =
                    new java.util.LinkedHashMap<>();
            boolean useIcons = SPDSettings.heroStatIcons();
            // Prefixing the icon keys with "er_" plus the element key keeps each slot's keys
            // distinct; SPDSettings.heroStatIcons decides whether icons are used at all.
            String detail = entry.formatPopupDetail(useIcons, popupIcons, "er_" + elementKey);
            GameScene.show(new WndTitledMessage(titleIcon, entry.title(), detail,
                    k -> { var sup = popupIcons.get(k); return sup != null ? sup.get() : null; }));
        }

        @Override
        protected void layout() {
            icon.x = x;
            icon.y = y + (height - icon.height()) / 2f;  // 纵向居中
            PixelScene.align(icon);

            // Places the text 2 pixels right of the icon and centres it vertically; the slot width
            // is then taken from the text's right edge, so the hit area grows with the percentage
            // text.
            valueTxt.setPos(icon.x + icon.width() + 2f, y + (height - valueTxt.height()) / 2f);  // 与图标间隔 2px
            PixelScene.align(valueTxt);

            // 命中区跟随 valueTxt 实宽.
            width = valueTxt.right() - x;

            // 天气三角贴图标右下,个人色点贴图标右上.
            if (wTri.visible) {
                // Offsets are relative to the icon: the triangle at (+5.0, +4.7) sits lower right,
                // the dot at (+5.3, -0.5) sits upper right, slightly above the icon's top.
                wTri.x = icon.x + 5.0f;
                wTri.y = icon.y + 4.7f;
            }
            if (pDot.visible) {
                pDot.x = icon.x + 5.3f;
                pDot.y = icon.y - 0.5f;
            }

            super.layout();
        }
    }

    /* ====== 键值行:名称 / 数值 / 来源 ======  */
    public static class StatRow extends Component {
        private final HeroStatSummary.StatEntry entry;
        private final ColorBlock zebraBg;
        private final RenderedTextBlock nameTxt;
        private final RenderedTextBlock valTxt;
        private final RenderedTextBlock srcTxt;
        private final ColorBlock divider;

        /**
         * Column offsets from the row's left edge, fixed in the constructor; layout only adds x to
         * them.
         */
        private final float valX;
        private final float srcX;
        /**
         * Full row height including any divider pixel; reqHeight reports it so the parent can
         * stack rows before layout.
         */
        private final float contentH;

        /**
         * Builds every text block and works out the column positions and row height up front, so
         * the row can be measured before it is laid out.
         */
        StatRow(HeroStatSummary.StatEntry entry,
                boolean fullResIcons,
                java.util.Map<String, java.util.function.Supplier<Image>> popupIconMap,
                String popupPrefix,
                float rootWidth,
                boolean narrow,
                int nameHardlight, int valHardlight, int srcHardlight,
                int zebraBgHardlight, int zebraDivHardlight) {

            this.entry = entry;
            final float TIGHT_ROW_H = 13.5f; // 两列模式下的最小行高
            final float RICH_ROW_H  = 9.0f;  // 单列模式下的最小行高

            // A hardlight of 0 means no zebra background is made; the divider below follows the
            // same rule.
            if (zebraBgHardlight != 0) {
                zebraBg = new ColorBlock(1, 1, zebraBgHardlight);
                add(zebraBg);
            } else {
                zebraBg = null;
            }

            nameTxt = PixelScene.renderTextBlock(6);
            nameTxt.text(entry.label);
            nameTxt.hardlight(nameHardlight);
            add(nameTxt);

            valTxt = PixelScene.renderTextBlock(6);
            valTxt.text(entry.shortTotalText());
            valTxt.hardlight(valHardlight);
            add(valTxt);

            // 数值与来源之间的最小间距: 两列 2 / 单列 2.5
            final float NARROW_GAP  = 2f;
            final float DEFAULT_GAP = 2.5f;

            float targetValX = narrow ? 16f : 17f;
            float gapVal = narrow ? NARROW_GAP : DEFAULT_GAP;
            // 来源列默认锚点；数值过宽时向右让位
            float targetSrcX = narrow ? 33f : 35f;
            
            // Moves the source column right when the value text is too wide; for example, in wide
            // mode a value 20 wide gives max(35, 17 + 20 + 2.5) = 39.5.
            float actualSrcX = Math.max(targetSrcX, targetValX + valTxt.width() + gapVal);
            valX = targetValX;
            srcX = actualSrcX;

            // An empty source string leaves srcTxt null, and layout skips it.
            String srcText = entry.formatSourcesOnly(fullResIcons, popupIconMap, popupPrefix);
            if (!srcText.isEmpty()){
                srcTxt = PixelScene.renderTextBlock(6);
                // Resolves inline icon keys in the source text through the same map given to
                // formatSourcesOnly; a missing key gives null.
                srcTxt.localIconProvider = key -> {
                    var sup = popupIconMap.get(key);
                    return sup != null ? sup.get() : null;
                };
                // The source text wraps to the space right of its column less 1 pixel, with a
                // minimum of 18; for example, rootWidth 120 and srcX 35 give 84.
                int mw = Math.max(18, (int) Math.floor(rootWidth - actualSrcX - 1f));
                srcTxt.maxWidth(mw);
                srcTxt.text(srcText);
                srcTxt.hardlight(srcHardlight);
                add(srcTxt);
            }else{
                srcTxt = null;
            }

            // 行高由内容块实测高决定，并按模式设下限
            float h = Math.max(nameTxt.height(), valTxt.height());
            if (srcTxt != null) h = Math.max(h, srcTxt.height());
            float rowMinH = narrow ? TIGHT_ROW_H : RICH_ROW_H;
            // For 6-high text, wide mode gives max(9, 6 + 1) = 9 and narrow mode gives max(13.5, 6
            // + 2) = 13.5.
            float rowH = Math.max(rowMinH, narrow ? h + 2f : h + 1f);

            // 分割线：内容块 + 1px 线（线贴行底）
            if (zebraDivHardlight != 0) {
                divider = new ColorBlock(1, 1, zebraDivHardlight);
                add(divider);
                // The divider adds one pixel under the content, so the 9-high wide example row
                // becomes 10.
                rowH += 1f;
            } else {
                divider = null;
            }

            contentH = rowH;
        }


        float reqHeight() {
            return contentH;
        }

        @Override
        protected void layout() {
            super.layout();

            // 扣除底部分割线后的内容高
            float contentH = divider != null ? height - 1f : height;

            if (zebraBg != null) setBlock(zebraBg, x, y, width, height);

            // 文本在内容区内纵向居中
            float nameTop = y + Math.max(0f, (contentH - nameTxt.height()) / 2f );
            float valTop = y + Math.max(0f, (contentH - valTxt.height()) / 2f);
            // The name sits 2 pixels in from the left; value and source use the offsets fixed in
            // the constructor.
            nameTxt.setPos(x + 2f, nameTop);
            valTxt.setPos(x + valX, valTop);
            PixelScene.align(nameTxt);
            PixelScene.align(valTxt);

            if (srcTxt != null) {
                float srcTop = y + Math.max(0f, (contentH - srcTxt.height()) / 2f);
                srcTxt.setPos(x + srcX, srcTop);
                PixelScene.align(srcTxt);
            }

            // 分割线贴行底
            if (divider != null) {
                setBlock(divider, x, y + height - 1f, width, 1f);
            }
        }

        /**
         * The caller passes the click point; returns true when the point is inside this row and a
         * popup was opened, false otherwise.
         */
        boolean onClick(float clickX, float clickY) {
            if (inside(clickX, clickY)) {
                Sample.INSTANCE.play("sounds/click.mp3");
                java.util.LinkedHashMap<String, java.util.function.Supplier<Image>> popupIcons =
                        new java.util.LinkedHashMap<>();
                // Popup icon keys use "pop_" plus the label as their prefix; the same label titles
                // the window.
                String detail = entry.formatPopupDetail(SPDSettings.heroStatIcons(), popupIcons, "pop_" + entry.label);
                GameScene.show(new WndTitledMessage(Icons.get(Icons.INFO), entry.label, detail,
                        k -> { var sup = popupIcons.get(k); return sup != null ? sup.get() : null; }));
                return true;
            }
            return false;
        }
    }
}
