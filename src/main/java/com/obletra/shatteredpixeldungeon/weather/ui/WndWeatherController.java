/*
 * Builds a debug window for viewing and changing the current floor's weather through
 * WeatherManager. Clicking a weather card, moving the intensity slider, or pressing the freeze or
 * steam-fog buttons changes the FloorWeather returned by WeatherManager.floor(), logs the result
 * with GLog, and then calls refreshAll. refreshAll is the single place that copies that state back
 * into the card highlights, the selected-weather line, the slider position and the multi-line
 * status text. selectedType is shared between the card clicks, which set it, and the slider and
 * refresh code, which act on it.
 */
package com.obletra.shatteredpixeldungeon.weather.ui;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.OptionSlider;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.ui.layout.HBox;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.event.SteamFogEvent;
import com.obletra.shatteredpixeldungeon.weather.event.WeatherEvent;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherLayer;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherPhase;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.windows.IconTitle;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.audio.Sample;

/**
 * 气象控制台（SafeWindow + VBox/HBox 布局）。
 *
 * 关键约定：
 *  - 每个天气点击走"叠/撤层"：
 *      CLOUDY → WeatherManager.setWeather(CLOUDY)
 *      其它（CLEAR/SNOW/RAIN/HAIL/FOG）→ WeatherManager.debugToggle(type, intensity)
 *        （未能叠上时 GLog 提示被阻止）
 *  - 状态文案展示 floor().layers 每层 type+phase+intensity+倒计时 + 地面积雪/湿度/积水 + 冻结 + 事件（纯文本）。
 *  - 强度滑条：4 档 25%/50%/75%/100%。
 *  - 调试按钮：立即冻结（snow=1 PEAK 至少 60 turns + snowCover=1）/ 触发蒸汽雾（SteamFogEvent）/ 刷新。
 *
 * 所有按钮 / toggle 即时刷新状态文本（GLog 反馈）。
 */
public class WndWeatherController extends SafeWindow {

    /**
     * The window height is the smaller of 260 and maxScreenHeight(16).
     */
    private static final int WIDTH = 150;
    private static final int MAX_HEIGHT = 260;

    private WeatherCard[] weatherCards;
    private RenderedTextBlock txtWeatherName;
    private RenderedTextBlock txtState;        // 多行：各层相位 + 地面状态 + 冻结 + 事件
    private OptionSlider slider;
    private RedButton btnFreeze;
    private RedButton btnSteam;
    private RedButton btnRefresh;
    private RedButton btnClose;
    private IconButton btnCloseTop;

    /** 当前选中（触发天气 = debugToggle(selectedType, intensity)；CLOUDY 显式覆盖）。 */
    private WeatherType selectedType;

    /**
     * True only while refreshAll writes into the widgets, so any slider onChange raised by that
     * write returns early instead of calling applyIntensity, which would call refreshAll again.
     */
    private boolean updatingUI = false;

    public WndWeatherController() {
        selectedType = WeatherManager.getCurrentType();   // 取当前天气作初选
        // refreshAll uses weatherCards, slider, txtWeatherName and txtState, so buildBody must
        // have created them before the refreshAll call below.
        initLayout(WIDTH, Math.min(MAX_HEIGHT, maxScreenHeight(16)));
        refreshAll();
    }

    /** 便捷键：转调 Messages.get(WndWeatherController.class, key, args)。 */
    private static String wMsg(String key, Object... args) {
        return Messages.get(WndWeatherController.class, key, args);
    }

    @Override
    protected void buildBody(VBox root) {
        root.gap(3).pad(0, 0, 2, 0);

        // ── 顶部标题条 ──
        IconTitle title = new IconTitle(new ItemSprite(ItemSpriteSheet.ARTIFACT_BEACON), wMsg("title"));
        // The title gets 150 - 18 = 132 px, which leaves room for the 16 px close button plus the
        // 2 px gap in the header row.
        title.setRect(0, 0, WIDTH - 18, 0);

        btnCloseTop = new IconButton(Icons.get(Icons.CLOSE)) {
            @Override protected void onClick() { hide(); }
        };
        HBox header = new HBox();
        header.gap(2);
        header.addFlex(title, 1f, LayoutAlign.CENTER);
        header.addItem(btnCloseTop, 16f, 16f, LayoutAlign.START);
        header.packToWidth(WIDTH);
        root.addItem(header, WIDTH, -1f, LayoutAlign.STRETCH);

        // ── 天气卡片行：type + 图标 + 名称 ──
        WeatherType[] types = {
                WeatherType.CLOUDY, WeatherType.CLEAR,
                WeatherType.SNOW,   WeatherType.RAIN,
                WeatherType.HAIL,   WeatherType.FOG
        };
        // Parallel to types: icons[i] is the sprite for types[i], so both arrays must keep the
        // same length and order.
        int[] icons = {
                ItemSpriteSheet.ARTIFACT_CLOAK,
                ItemSpriteSheet.SUNDIAL,
                ItemSpriteSheet.BREW_BLIZZARD,
                ItemSpriteSheet.BREW_AQUA,
                ItemSpriteSheet.EXOTIC_CRYSTALS,
                ItemSpriteSheet.SMOKE_BOMB
        };
        weatherCards = new WeatherCard[types.length];
        HBox cardRow = new HBox();
        cardRow.gap(2);
        for (int i = 0; i < types.length; i++) {
            final WeatherType t = types[i];
            weatherCards[i] = new WeatherCard(t, icons[i], t.title()) {
                @Override protected void onClick() {
                    // The card's own click handling runs before the weather toggle.
                    super.onClick();
                    toggleWeather(t);
                }
            };
            cardRow.addItem(weatherCards[i], 22f, 28f, LayoutAlign.CENTER);
        }
        cardRow.pack();
        root.addItem(cardRow, LayoutAlign.CENTER);

        // ── 当前选中天气名（高亮）──
        txtWeatherName = PixelScene.renderTextBlock(7);
        txtWeatherName.hardlight(TITLE_COLOR);
        txtWeatherName.maxWidth(WIDTH - 4);
        root.addItem(txtWeatherName, WIDTH - 4f, -1f, LayoutAlign.CENTER);

        // ── 强度滑条 ──
        slider = new OptionSlider(wMsg("slider_intensity"), "25%", "100%", 1, 4) {
            @Override protected void onChange() {
                // Slider positions 1..4 map to intensities 0.25..1.0 in applyIntensity.
                if (updatingUI) return;
                applyIntensity(getSelectedValue());
            }
        };
        root.addItem(slider, WIDTH, 24f, LayoutAlign.STRETCH);

        // ── 多行状态（相位/地面/冻结/事件）──
        txtState = PixelScene.renderTextBlock(6);
        txtState.hardlight(0xEEEEEE);
        txtState.maxWidth(WIDTH - 4);
        root.addItem(txtState, WIDTH - 4f, -1f, LayoutAlign.CENTER);

        // ── 调试按钮区：立即冻结 / 触发蒸汽雾 / 刷新 ──
        btnFreeze = new RedButton(wMsg("btn_freeze"), 7) {
            @Override protected void onClick() { debugFreeze(); }
        };
        btnSteam = new RedButton(wMsg("btn_steam"), 7) {
            @Override protected void onClick() {
                if (WeatherManager.triggerEvent(new SteamFogEvent())) {
                    GLog.p(wMsg("msg_steam_triggered"));
                } else {
                    GLog.i(wMsg("msg_steam_refreshed"));
                }
                refreshAll();
            }
        };
        btnRefresh = new RedButton(wMsg("btn_refresh"), 7) {
            @Override protected void onClick() { refreshAll(); }
        };
        HBox btnRow = new HBox();
        btnRow.gap(2);
        // Each button is (150 - 4) / 3 ≈ 48.7 px wide, and the two 2 px gaps bring the row to 150
        // px.
        btnRow.addItem(btnFreeze, (WIDTH - 4f) / 3f, 16f, LayoutAlign.CENTER);
        btnRow.addItem(btnSteam, (WIDTH - 4f) / 3f, 16f, LayoutAlign.CENTER);
        btnRow.addItem(btnRefresh, (WIDTH - 4f) / 3f, 16f, LayoutAlign.CENTER);
        root.addItem(btnRow, WIDTH, 16f, LayoutAlign.STRETCH);

        // ── 底部按钮：完成 ──
        btnClose = new RedButton(wMsg("btn_done"), 8) {
            @Override protected void onClick() { hide(); }
        };
        root.addItem(btnClose, 64f, 16f, LayoutAlign.CENTER);
    }

    // ─────────────── 刷新 ───────────────

    private void refreshAll() {
        updatingUI = true;
        FloorWeather fw = WeatherManager.floor();

        // 卡片选中态（CLOUDY 选中当且仅当没有叠图层；其它类型按是否在 layers 选中）
        for (WeatherCard card : weatherCards) {
            // With no floor every card is off; CLOUDY lights only when there are no layers, and
            // every other card lights when its type has a layer.
            boolean on = fw != null && (card.type == WeatherType.CLOUDY
                    ? fw.layers.isEmpty()
                    : fw.has(card.type));
            card.setSelected(on);
        }

        // 选中天气名 + 强度滑条（仅在该层存在时显示其强度，否则回落到默认档）
        WeatherLayer sel = fw != null ? fw.layerOf(selectedType) : null;
        if (selectedType == WeatherType.CLOUDY || sel == null) {
            txtWeatherName.text(selectedType == WeatherType.CLOUDY
                    ? wMsg("sel_cloudy", selectedType.title())
                    : wMsg("sel_off", selectedType.title()));
            // Slider position 2 is the 50% default used when CLOUDY is selected or the selected
            // type has no layer.
            slider.setSelectedValue(2);   // CLOUDY/未开 默认 50%
        } else {
            txtWeatherName.text(wMsg("sel_phase", selectedType.title(), phaseName(sel.phase)));
            // Intensity is mapped to a slider position and clamped to 1..4; for example 0.6 × 4 =
            // 2.4 rounds to 2 (50%), and 0.05 × 4 = 0.2 rounds to 0, which is raised to 1.
            slider.setSelectedValue(Math.max(1, Math.min(4, Math.round(sel.intensity * 4f))));
        }

        // 多行状态（layers/地面/冻结 + events）
        txtState.text(stateText(fw));
        updatingUI = false;

        // Runs after updatingUI is cleared, because the text blocks may have changed height.
        relayout();
    }

    private static String phaseName(WeatherPhase p) {
        switch (p) {
            case CALM:      return wMsg("phase_calm");
            case BUILDING:  return wMsg("phase_building");
            case PEAK:      return wMsg("phase_peak");
            // SUBSIDING and any phase not listed above fall through to the same label.
            default:        return wMsg("phase_subsiding");
        }
    }

    /** 多行状态文案。null fw → state_none。 */
    private static String stateText(FloorWeather fw) {
        if (fw == null) return wMsg("state_none");
        StringBuilder sb = new StringBuilder();
        sb.append(wMsg("state_header", fw.region.name(), fw.dominantType().title())).append("\n");
        if (fw.layers.isEmpty()) {
            sb.append(wMsg("state_layers_empty", (int) fw.calmTurnsLeft)).append("\n");
        } else {
            sb.append(wMsg("state_layers_header")).append("\n");
            for (WeatherLayer l : fw.layers) {
                // Each layer line shows type, phase and intensity as a whole percentage, e.g. 0.75
                // becomes " 75%".
                sb.append(" · ").append(l.type.title()).append(" ").append(phaseName(l.phase))
                        .append(String.format(" %d%%", Math.round(l.intensity * 100)));
                // Event layers show their remaining turns, or only a tag when remaining is
                // negative; other layers show the turns left in their current phase.
                if (l.source == WeatherLayer.Source.EVENT) {
                    sb.append(l.remaining >= 0 ? wMsg("state_event_turns", (int) l.remaining) : wMsg("state_event_tag"));
                } else {
                    sb.append(wMsg("state_left_turns", (int) l.phaseTurnsLeft));
                }
                if (l.peakTurns > 0f) {
                    sb.append(wMsg("state_peak_turns", (int) l.peakTurns));
                }
                sb.append("\n");
            }
        }
        sb.append(wMsg("state_ground",
                String.format("%.2f", fw.snowCover),
                String.format("%.2f", fw.wetness),
                fw.floodedCount())).append("\n");
        // The three numbers after the yes/no flag are fixed arguments to the message, not values
        // read from fw.
        sb.append(wMsg("state_frozen",
                fw.frozen ? wMsg("yes") : wMsg("no"),
                String.format("%.2f", 0.8f),
                60,
                String.format("%.2f", 0.6f)));
        if (!fw.events.isEmpty()) {
            sb.append("\n").append(wMsg("state_events"));
            for (WeatherEvent e : fw.events) {
                sb.append(" ").append(e.displayName());
                // A negative left prints no count; otherwise the count is cut to an int, so 3.7
                // shows as (3).
                if (e.left >= 0) sb.append("(").append((int) e.left).append(")");
            }
        }
        return sb.toString();
    }

    // ─────────────── 动作 ───────────────

    /**
     * 选中天气：
     *  - CLOUDY → setWeather(CLOUDY)
     *  - 其它 → debugToggle(type, 0.75)；按前后是否有该层提示 撤层 / 叠层 / 被阻止。
     */
    private void toggleWeather(WeatherType type) {
        // The selection is stored before the floor check, so it changes even when there is no
        // floor.
        selectedType = type;
        FloorWeather fw = WeatherManager.floor();
        if (fw == null) return;
        if (type == WeatherType.CLOUDY) {
            WeatherManager.setWeather(WeatherType.CLOUDY);
            GLog.p(wMsg("msg_cleared_cloudy"));
        } else {
            // Whether the layer existed is captured before the toggle, so a layer that was present
            // is reported as removed.
            boolean had = fw.has(type);
            WeatherManager.debugToggle(type, 0.75f);
            if (had) {
                GLog.p(wMsg("msg_layer_off", type.title()));
            } else if (fw.has(type)) {
                GLog.p(wMsg("msg_layer_on", type.title()));
            } else {
                GLog.n(wMsg("msg_layer_blocked", type.title()));
            }
        }
        refreshAll();
    }

    private void applyIntensity(int step) {
        // For example, step 3 gives 0.75, and the log reports 3 × 25 = 75%.
        float val = step * 0.25f;
        FloorWeather fw = WeatherManager.floor();
        // CLOUDY has no layer to scale, so the slider does nothing while it is selected.
        if (fw == null || selectedType == WeatherType.CLOUDY) return;
        // When the layer is absent it is started at the chosen intensity, so moving the slider
        // still has a visible effect.
        if (!fw.has(selectedType)) {
            // 还没开 → 以该强度 debugToggle 启动（确保滑条移动有视觉反馈）
            WeatherManager.debugToggle(selectedType, val);
        } else {
            WeatherManager.debugSetIntensity(selectedType, val);
        }
        GLog.p(wMsg("msg_intensity_set", selectedType.title(), step * 25));
        refreshAll();
    }

    /**
     * 立即冻结：开 SNOW，强度 1、PEAK、峰值至少 60 回合，并把 snowCover 设为 1。
     */
    private void debugFreeze() {
        FloorWeather fw = WeatherManager.floor();
        if (fw == null) return;
        // The toggle runs only when SNOW is absent, because toggling a present layer removes it.
        if (!fw.has(WeatherType.SNOW)) {
            WeatherManager.debugToggle(WeatherType.SNOW, 1f);
        }
        WeatherLayer snow = fw.layerOf(WeatherType.SNOW);
        // The layer can still be missing if the toggle did not add it; in that case only snowCover
        // is set.
        if (snow != null) {
            snow.setIntensity(1f);
            snow.phase = WeatherPhase.PEAK;
            // A longer existing peak is kept: 80 stays 80, while 20 becomes 60.
            snow.peakTurns = Math.max(snow.peakTurns, 60f);
        }
        fw.snowCover = 1f;
        GLog.p(wMsg("msg_freeze_ready"));
        refreshAll();
    }

    // ─────────────── 天气卡片（Button + 图标 + 内嵌文字 + NinePatch 选中态）───────────────
    private class WeatherCard extends Button {
        public final WeatherType type;
        private final ItemSprite icon;
        private final RenderedTextBlock label;
        private NinePatch bg;
        private boolean selected = false;

        public WeatherCard(WeatherType type, int spriteIndex, String text) {
            this.type = type;
            icon = new ItemSprite(spriteIndex);
            add(icon);
            label = PixelScene.renderTextBlock(6);
            label.text(text);
            add(label);
            updateChrome();
        }

        public void setSelected(boolean sel) {
            // Redraws only when the selection changes, or when no background exists yet.
            if (selected != sel || bg == null) {
                selected = sel;
                updateChrome();
            }
        }

        private void updateChrome() {
            // The old background is removed first so repeated redraws do not stack patches, and
            // addToBack keeps the new one behind the icon and label.
            if (bg != null) remove(bg);
            bg = Chrome.get(selected ? Chrome.Type.RED_BUTTON : Chrome.Type.GREY_BUTTON_TR);
            addToBack(bg);
            if (selected) {
                label.hardlight(Window.TITLE_COLOR);
                label.alpha(1f);
                icon.brightness(1.25f);
                icon.alpha(1f);
            } else {
                label.resetColor();
                label.alpha(0.7f);
                icon.resetColor();
                icon.alpha(0.65f);
            }
            layout();
        }

        @Override
        protected void layout() {
            // The null checks below cover layout calls made before the constructor has assigned
            // bg, icon and label.
            super.layout();
            if (bg != null) {
                bg.x = x; bg.y = y; bg.size(width, height);
            }
            if (icon != null) {
                // The icon is centred horizontally 2 px below the top, and the label is centred 2
                // px above the bottom edge of the 22×28 cell.
                icon.x = x + (width - icon.width()) / 2f;
                icon.y = y + 2;
                PixelScene.align(icon);
            }
            if (label != null) {
                label.setPos(x + (width - label.width()) / 2f, y + height - label.height() - 2);
                PixelScene.align(label);
            }
        }

        @Override protected void onPointerDown() {
            if (bg != null) bg.brightness(1.3f);
            Sample.INSTANCE.play("sounds/click.mp3");
        }
        @Override protected void onPointerUp() {
            // Releasing the pointer clears the press highlight and, for a selected card, applies a
            // milder 1.15 brightness.
            if (bg != null) { bg.resetColor(); if (selected) bg.brightness(1.15f); }
        }
    }
}
