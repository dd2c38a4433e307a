/*
 * Builds and places the hero window's circuit-board styled page: a row of up to five trinket
 * slots, a two-row plate of eight elemental resistance readouts with a weather badge, and a
 * scrollable list of hero stats. createChildren creates every widget once with starting colours.
 * layout then recolours them from the current PasteThemePalette, refreshes slot and resistance
 * values from Dungeon.hero, and places everything through shared header, plate and row helpers.
 * Portrait mode stacks the three sections, while landscape puts trinkets and resistances side by
 * side above a two-column stat list. Stat rows are recreated only when refresh() marks them dirty
 * or the width, column count, icon setting or theme changes.
 */
package com.obletra.shatteredpixeldungeon.windows.hero;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Image;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;

/**
 * 角色面板 PASTE 布局：饰品槽行、8 元素抗性方框与“角色属性”滚动面板。
 *
 * 竖屏时三段自上而下排列；横屏时饰品槽在左、抗性方框在右，属性面板占满下方整宽。
 */
public class HeroPasteTab extends Component {

    /**
     * Window handed to each trinket slot; being final, it is only assigned in the constructor.
     */
    private final Window parentWindow;
    /**
     * Eight resistance readouts in the order createChildren adds them; index c (0-3) is the top
     * row and c + 4 the bottom row of the same column.
     */
    private ArrayList<PasteStatWidgets.ElementResSlot> slots;
    /**
     * Five trinket slot widgets, all created up front; layout shows only the first
     * visibleTrinketSlots() of them.
     */
    private ArrayList<TrinketSlot> trinketSlots;

    private RenderedTextBlock trinketHeader;
    private ColorBlock trinketBusL, trinketBusR,
                       trinketPinL, trinketPinR,
                       trinketDropL, trinketDropR,
                       trinketDistBus;
    /**
     * One vertical feed line per trinket slot at the same index, drawn from the distribution bus
     * down into the slot.
     */
    private ArrayList<ColorBlock> trinketFeedTraces;
    private ColorBlock interSlotTrace;

    private RenderedTextBlock resHeader;
    private PasteStatWidgets.WeatherBadge resWeatherBadge;
    private ColorBlock resBusL, resBusR,
                       resPinL, resPinR,
                       resDropL, resDropR,
                       resPlateBorder, resPlateBg,
                       resPlateTL, resPlateTR, resPlateBL, resPlateBR,
                       resDivider;

    private RenderedTextBlock statHeader;
    private ColorBlock statBusL, statBusR,
                       statPinL, statPinR,
                       statDropL, statDropR,
                       statPlateBorder, statPlateBg,
                       statPlateTL, statPlateTR, statPlateBL, statPlateBR,
                       statColDivider;
    private Component statContent;
    private ScrollPane statPane;

    public HeroPasteTab(Window parentWindow) {
        this.parentWindow = parentWindow;
        // Slots can already exist here if children were built before parentWindow was assigned; in
        // that case each was created without the real window and receives it now.
        if (trinketSlots != null) {
            for (TrinketSlot ts : trinketSlots) {
                ts.setParentWindow(parentWindow);
            }
        }
    }

    /**
     * Rows currently inside statContent, kept so the scroll pane can offer clicks to each one;
     * rebuilt by rebuildStats.
     */
    private final ArrayList<PasteStatWidgets.StatRow> statRows = new ArrayList<>();
    /**
     * Icon lookup the stat rows fill under "hs"+index keys; it is cleared on every rebuild so
     * icons from an older list are not reused.
     */
    private final LinkedHashMap<String, Supplier<Image>> statIconMap = new LinkedHashMap<>();

    /**
     * Inputs the stat rows were last built with; the -1 starting values make sure the first layout
     * rebuilds.
     */
    private boolean statsDirty = true;
    private float lastStatInnerW = -1f;
    private int lastStatCols = -1;
    private boolean lastStatIcons = false;
    private int lastStatThemeId = -1;

    /**
     * Forces the stat list to be rebuilt on this layout even when size, columns, icon setting and
     * theme are unchanged, for example after the hero's numbers change.
     */
    public void refresh() {
        statsDirty = true;
        layout();
    }

    @Override
    public synchronized void destroy() {
        // Trinket slots are destroyed explicitly and the list emptied before the base destroy
        // runs.
        if (trinketSlots != null) {
            for (TrinketSlot ts : trinketSlots) ts.destroy();
            trinketSlots.clear();
        }
        statRows.clear();
        statIconMap.clear();
        super.destroy();
    }

    @Override
    protected void createChildren() {
        super.createChildren();

        // Creation order is also draw order, so the plate border and background blocks are added
        // before the readouts and the scroll pane that sit on top of them.
        slots = new ArrayList<>();
        trinketSlots = new ArrayList<>();
        trinketFeedTraces = new ArrayList<>();

        trinketHeader = PixelScene.renderTextBlock(Messages.get(HeroPasteTab.class, "header_trinket"), 7);
        add(trinketHeader);
        // These colours are only starting values; layout overwrites every bus, pin, trace, plate
        // and divider colour from the active palette on each pass.
        trinketBusL = new ColorBlock(1, 1, 0xFF334155); add(trinketBusL);
        trinketBusR = new ColorBlock(1, 1, 0xFF334155); add(trinketBusR);
        trinketPinL = new ColorBlock(2, 2, 0xFFC9992E); add(trinketPinL);
        trinketPinR = new ColorBlock(2, 2, 0xFFC9992E); add(trinketPinR);
        trinketDropL = new ColorBlock(1, 1, 0xFF334155); add(trinketDropL);
        trinketDropR = new ColorBlock(1, 1, 0xFF334155); add(trinketDropR);
        trinketDistBus = new ColorBlock(1, 1, 0xFF243242); add(trinketDistBus);
        for (int i = 0; i < 5; i++) {
            ColorBlock feed = new ColorBlock(1, 1, 0xFF243242);
            trinketFeedTraces.add(feed);
            add(feed);
        }
        interSlotTrace = new ColorBlock(1, 1, 0xFF1E293B); add(interSlotTrace);
        // Each slot gets this tab's layout as a callback, so a change inside a slot re-runs the
        // whole page layout; slot index i shows equippedTrinkets entry i.
        trinketSlots.add(new TrinketSlot(0, 0xFF38BDF8, parentWindow, this::layout));
        trinketSlots.add(new TrinketSlot(1, 0xFFF59E0B, parentWindow, this::layout));
        trinketSlots.add(new TrinketSlot(2, 0xFFEC4899, parentWindow, this::layout));
        trinketSlots.add(new TrinketSlot(3, 0xFF94A3B8, parentWindow, this::layout));
        trinketSlots.add(new TrinketSlot(4, 0xFF94A3B8, parentWindow, this::layout));
        for (TrinketSlot tSlot : trinketSlots) add(tSlot);

        resHeader = PixelScene.renderTextBlock(Messages.get(HeroPasteTab.class, "header_resist"), 7);
        add(resHeader);
        resWeatherBadge = new PasteStatWidgets.WeatherBadge();
        add(resWeatherBadge);
        resBusL = new ColorBlock(1, 1, 0xFF334155); add(resBusL);
        resBusR = new ColorBlock(1, 1, 0xFF334155); add(resBusR);
        resPinL = new ColorBlock(2, 2, 0xFFC9992E); add(resPinL);
        resPinR = new ColorBlock(2, 2, 0xFFC9992E); add(resPinR);
        resDropL = new ColorBlock(1, 1, 0xFF334155); add(resDropL);
        resDropR = new ColorBlock(1, 1, 0xFF334155); add(resDropR);
        resPlateBorder = new ColorBlock(1, 1, 0xFF243242); add(resPlateBorder);
        resPlateBg = new ColorBlock(1, 1, 0xFF080E17); add(resPlateBg);
        resPlateTL = new ColorBlock(1, 1, 0xFFC9992E); add(resPlateTL);
        resPlateTR = new ColorBlock(1, 1, 0xFFC9992E); add(resPlateTR);
        resPlateBL = new ColorBlock(1, 1, 0xFFC9992E); add(resPlateBL);
        resPlateBR = new ColorBlock(1, 1, 0xFFC9992E); add(resPlateBR);
        resDivider = new ColorBlock(1, 1, 0xFF141F2C); add(resDivider);
        // Each readout pairs an element key with a floating-text colour; list order fixes
        // position, giving fire, ice, electricity and corrosion on the top row and light, dark,
        // disintegrate and high energy below.
        slots.add(new PasteStatWidgets.ElementResSlot("FIRE_ELEMENT", FloatingText.BURNING));
        slots.add(new PasteStatWidgets.ElementResSlot("ICE_ELEMENT", FloatingText.FROST));
        slots.add(new PasteStatWidgets.ElementResSlot("ELECTRICITY_ELEMENT", FloatingText.SHOCKING));
        slots.add(new PasteStatWidgets.ElementResSlot("CORROSION_ELEMENT", FloatingText.CORROSION));
        slots.add(new PasteStatWidgets.ElementResSlot("LIGHT_ELEMENT", FloatingText.LIGHT_ELEMENT));
        slots.add(new PasteStatWidgets.ElementResSlot("DARK_ELEMENT", FloatingText.DARK_ELEMENT));
        slots.add(new PasteStatWidgets.ElementResSlot("DISINTEGRATE_ELEMENT", FloatingText.DISINTEGRATE_ELEMENT));
        slots.add(new PasteStatWidgets.ElementResSlot("HIGH_ENERGY_ELEMENT", FloatingText.HIGH_ENERGY_ELEMENT));
        for (PasteStatWidgets.ElementResSlot slot : slots) add(slot);

        statHeader = PixelScene.renderTextBlock(Messages.get(HeroPasteTab.class, "header_stats"), 7);
        add(statHeader);
        statBusL = new ColorBlock(1, 1, 0xFF334155); add(statBusL);
        statBusR = new ColorBlock(1, 1, 0xFF334155); add(statBusR);
        statPinL = new ColorBlock(2, 2, 0xFFC9992E); add(statPinL);
        statPinR = new ColorBlock(2, 2, 0xFFC9992E); add(statPinR);
        statDropL = new ColorBlock(1, 1, 0xFF334155); add(statDropL);
        statDropR = new ColorBlock(1, 1, 0xFF334155); add(statDropR);
        statPlateBorder = new ColorBlock(1, 1, 0xFF243242); add(statPlateBorder);
        statPlateBg = new ColorBlock(1, 1, 0xFF080E17); add(statPlateBg);
        statPlateTL = new ColorBlock(1, 1, 0xFFC9992E); add(statPlateTL);
        statPlateTR = new ColorBlock(1, 1, 0xFFC9992E); add(statPlateTR);
        statPlateBL = new ColorBlock(1, 1, 0xFFC9992E); add(statPlateBL);
        statPlateBR = new ColorBlock(1, 1, 0xFFC9992E); add(statPlateBR);
        statColDivider = new ColorBlock(1, 1, 0xFF22303E); add(statColDivider);

        statContent = new Component();
        // The pane offers a click to the stat rows in order and stops at the first row whose
        // onClick returns true, so at most one row handles it.
        statPane = new ScrollPane(statContent) {
            @Override
            public void onClick(float x, float y) {
                for (PasteStatWidgets.StatRow row : statRows) {
                    if (row.onClick(x, y)) break;
                }
            }
        };
        add(statPane);
    }

    /** 计算“可视饰品位数”。复用 belongings 已有 cap，只额外给下限 1 防空。 */
    private int visibleTrinketSlots() {
        // Without a hero three slots are shown. Otherwise the larger of the slot cap and the
        // equipped count is used, so trinkets beyond the cap stay visible, then clamped to 1..5:
        // cap 3 with 4 equipped gives 4, cap 7 gives 5, cap 0 with nothing equipped gives 1.
        if (Dungeon.hero == null || Dungeon.hero.belongings == null) return 3;
        int n = Math.max(Dungeon.hero.belongings.trinketSlotCap(),
                Dungeon.hero.belongings.equippedTrinkets.size());
        return Math.max(1, Math.min(trinketSlots == null ? 5 : trinketSlots.size(), n));
    }

    @Override
    public void layout() {
        super.layout();
        // Until createChildren has filled all eight readouts, five slots and five feed traces,
        // layout does nothing.
        if (slots == null || slots.size() < 8 ||
                trinketSlots == null || trinketSlots.size() < 5 ||
                trinketFeedTraces == null || trinketFeedTraces.size() < 5) return;

        // The palette is read on every layout, so a theme switch shows at the next layout without
        // recreating any widget.
        PasteThemePalette pal = PasteThemePalette.current();
        trinketHeader.hardlight(pal.headCol);
        resHeader.hardlight(pal.headCol);
        trinketBusL.color(pal.busCol); trinketBusR.color(pal.busCol);
        trinketPinL.color(pal.pinCol); trinketPinR.color(pal.pinCol);
        trinketDropL.color(pal.busCol); trinketDropR.color(pal.busCol);
        trinketDistBus.color(pal.traceCol);
        interSlotTrace.color(pal.traceCol);
        resBusL.color(pal.busCol); resBusR.color(pal.busCol);
        resPinL.color(pal.pinCol); resPinR.color(pal.pinCol);
        resDropL.color(pal.busCol); resDropR.color(pal.busCol);
        resPlateBorder.color(pal.plateBorderCol);
        resPlateBg.color(pal.plateBgCol);
        resPlateTL.color(pal.pinCol); resPlateTR.color(pal.pinCol);
        resPlateBL.color(pal.pinCol); resPlateBR.color(pal.pinCol);
        resDivider.color(pal.plateDivCol);

        // Readouts and the badge are refreshed on every layout, not only through refresh(), so
        // they follow the hero whenever the page is laid out.
        for (PasteStatWidgets.ElementResSlot slot : slots) slot.updateValue();
        if (resWeatherBadge != null) resWeatherBadge.updateWeather();

        int visibleSlots = visibleTrinketSlots();
        if (trinketSlots != null && trinketSlots.size() >= 5) {
            // Copy of the equipped list; slot i shows the i-th equipped trinket, or nothing when i
            // is past the end or the slot is hidden.
            ArrayList<EquipTrinket> eq = new ArrayList<>(
                    Dungeon.hero.belongings.equippedTrinkets);
            for (int i = 0; i < trinketSlots.size(); i++) {
                TrinketSlot ts = trinketSlots.get(i);
                boolean shown = (i < visibleSlots);
                // Hidden slots are also made inactive and emptied, and their feed lines hidden, so
                // they neither draw nor take input nor keep an old trinket.
                ts.active = shown;
                ts.visible = shown;
                trinketFeedTraces.get(i).visible = shown;
                ts.updateTrinket(shown && i < eq.size() ? eq.get(i) : null);
            }
        }

        boolean landscape = PixelScene.landscape();
        // Side padding is 3 px in landscape and 4 px in portrait; contentW is the width left
        // between the two paddings.
        float padX = landscape ? 3f : 4f;
        float contentW = width - padX * 2;

        if (!landscape) {
            float secX = x + padX;
            float headY = y + 0.5f;
            layoutSectionHeader(trinketHeader, trinketPinL, trinketBusL, trinketBusR, trinketPinR,
                    secX, contentW, headY);

            float busY = headY + trinketHeader.height() / 2f;
            // Portrait example: slots start at y + 8.5 and are 21 tall, so the resistance header
            // sits at y + 32, its plate 2 px below that header, and the stat section 2 px under
            // the 22 px plate.
            float slotY = y + 8.5f;
            float slotH = 21f;
            layoutTrinketRow(secX, contentW, busY, slotY, 19f, slotH, 8f, visibleSlots, pal);

            float resHeadY = slotY + slotH + 2.5f;
            layoutResHeader(secX, contentW, resHeadY);

            float resBusY = resHeadY + resHeader.height() / 2f;
            // Plates sit 2 px inside the section so their drop lines land just inside the header
            // pins.
            float plateX = secX + 2f;
            float plateW = contentW - 4f;
            float resPlateY = resHeadY + resHeader.height() + 2f;
            float resPlateH = 22f;
            layoutResistancePlate(plateX, resBusY, resPlateY, plateW, resPlateH, 8f);

            layoutStatsSection(padX, contentW, plateX, plateW, resPlateY + resPlateH + 2f, 1, pal);
        } else {
            float topGap = 3f;
            // The left column grows with the slot count: with contentW 194, five slots give
            // max(98, 93) = 98, four give 83 and three give 76; the resistance side takes the rest
            // minus the 3 px gap, e.g. 194 - 98 - 3 = 93.
            float leftW = visibleSlots >= 5 ? Math.max(98f, Math.round(contentW * 0.48f))
                    : (visibleSlots >= 4 ? Math.round(contentW * 0.43f) : Math.round(contentW * 0.39f));
            float leftX = x + padX;
            float rightX = leftX + leftW + topGap;
            float rightW = contentW - leftW - topGap;

            float topHeadY = y + 0.5f;
            layoutSectionHeader(trinketHeader, trinketPinL, trinketBusL, trinketBusR, trinketPinR,
                    leftX, leftW, topHeadY);
            layoutResHeader(rightX, rightW, topHeadY);

            float trinketBusY = topHeadY + trinketHeader.height() / 2f;
            // Both columns start their content below the taller of the two headers so the trinket
            // row and the resistance plate line up.
            float slotY = topHeadY + Math.max(trinketHeader.height(), resHeader.height()) + 1.5f;
            float slotH = 21f;
            // Slots are 18 px wide here instead of 19, and with five slots the gap cap drops from
            // 5 px to 2 px so they fit the narrower column.
            layoutTrinketRow(leftX, leftW, trinketBusY, slotY, 18f, slotH,
                    visibleSlots >= 5 ? 2f : 5f, visibleSlots, pal);

            float resBusY = topHeadY + resHeader.height() / 2f;
            float resPlateX = rightX + 2f;
            float resPlateW = rightW - 4f;
            // The resistance plate starts half a pixel above the slots.
            float resPlateY = slotY - 0.5f;
            float resPlateH = 22f;
            layoutResistancePlate(resPlateX, resBusY, resPlateY, resPlateW, resPlateH, 5f);

            // The stat section starts below whichever side-by-side block ends lower and spans the
            // full width in two columns.
            float statHeadY = Math.max(slotY + slotH, resPlateY + resPlateH) + 2f;
            float fullPlateX = x + padX + 2f;
            float fullPlateW = contentW - 4f;
            layoutStatsSection(padX, contentW, fullPlateX, fullPlateW, statHeadY, 2, pal);
        }
    }

    private void layoutResistancePlate(float plateX, float resBusY, float resPlateY,
                                  float plateW, float resPlateH, float divInset) {
        // Drop lines run from the header bus down to the plate top and are at least 1 px long even
        // when the plate starts at or above the bus.
        PasteStatWidgets.setBlock(resDropL, plateX, resBusY, 1, Math.max(1, resPlateY - resBusY));
        PasteStatWidgets.setBlock(resDropR, plateX + plateW - 1, resBusY, 1, Math.max(1, resPlateY - resBusY));
        layoutPlate(resPlateBorder, resPlateBg, resPlateTL, resPlateTR, resPlateBL, resPlateBR,
                plateX, resPlateY, plateW, resPlateH);
        // For the 22 px plate the top row spans +1 to +10.5, the 1 px divider covers +10.5 to
        // +11.5, and the bottom row spans +11.5 to +21, leaving the last pixel as frame; divInset
        // trims the divider at both ends (8 px portrait, 5 px landscape).
        PasteStatWidgets.setBlock(resDivider, plateX + divInset, resPlateY + 10.5f, plateW - divInset * 2f, 1);
        layoutResistances(plateX + 1f, resPlateY + 1f, resPlateY + 11.5f, plateW - 2f, 9.5f);
    }

    private void layoutResHeader(float secX, float secW, float headY) {
        // The header is laid out like any other section first; when a badge exists, resBusR is
        // then overwritten so the right bus stops 2 px before the badge rather than running to the
        // right pin.
        layoutSectionHeader(resHeader, resPinL, resBusL, resBusR, resPinR, secX, secW, headY);
        if (resWeatherBadge != null) {
            float bw = resWeatherBadge.reqWidth();
            float bh = resWeatherBadge.reqHeight();
            float busY = headY + resHeader.height() / 2f;
            // The badge's right edge sits 3 px inside the section, pushed further right when that
            // would bring it within 4 px of the header text, and it is vertically centred on the
            // bus line.
            float badgeX = Math.max(resHeader.right() + 4f, secX + secW - 3f - bw);
            resWeatherBadge.setRect(badgeX, busY - bh / 2f, bw, bh);
            PasteStatWidgets.setBlock(resBusR, resHeader.right() + 3f, busY,
                    Math.max(1f, badgeX - 2f - (resHeader.right() + 3f)), 1f);
        }
    }

    private void layoutSectionHeader(RenderedTextBlock header, ColorBlock pinL, ColorBlock busL,
                                     ColorBlock busR, ColorBlock pinR,
                                     float secX, float secW, float headY) {
        // The text is centred in the section and pixel-aligned before its left and right edges are
        // read for the bus lengths.
        header.setPos(secX + (secW - header.width()) / 2f, headY);
        PixelScene.align(header);
        float busGap = 3f;
        float busY = headY + header.height() / 2f;
        // The 2x2 pins sit at both ends, half a pixel up to straddle the 1 px bus; each bus runs
        // from beside its pin to 3 px short of the text and is never narrower than 1 px.
        PasteStatWidgets.setBlock(pinL, secX, busY - 0.5f, 2, 2);
        PasteStatWidgets.setBlock(busL, secX + 2f, busY, Math.max(1f, header.left() - busGap - (secX + 2f)), 1f);
        PasteStatWidgets.setBlock(busR, header.right() + busGap, busY, Math.max(1f, secX + secW - 2f - (header.right() + busGap)), 1f);
        PasteStatWidgets.setBlock(pinR, secX + secW - 2f, busY - 0.5f, 2, 2);
    }

    private void layoutPlate(ColorBlock border, ColorBlock bg,
                             ColorBlock tl, ColorBlock tr, ColorBlock bl, ColorBlock br,
                             float px, float py, float pw, float ph) {
        // The border block covers the whole plate and the background, 1 px smaller on every side,
        // leaves only a 1 px frame showing; four 1 px blocks mark the corners.
        PasteStatWidgets.setBlock(border, px, py, pw, ph);
        PasteStatWidgets.setBlock(bg, px + 1f, py + 1f, pw - 2f, ph - 2f);
        PasteStatWidgets.setBlock(tl, px, py, 1, 1);
        PasteStatWidgets.setBlock(tr, px + pw - 1f, py, 1, 1);
        PasteStatWidgets.setBlock(bl, px, py + ph - 1f, 1, 1);
        PasteStatWidgets.setBlock(br, px + pw - 1f, py + ph - 1f, 1, 1);
    }

    private void layoutTrinketRow(float secX, float secW, float busY, float slotY,
                                  float slotW, float slotH, float maxGapX, int visibleSlots,
                                  PasteThemePalette pal) {
        // Wiring: two drops run from the header bus to a horizontal distribution bus 1.5 px above
        // the slots, and each visible slot gets a feed line from that bus to its top, 4 px in from
        // its left edge.
        float distBusY = slotY - 1.5f;
        PasteStatWidgets.setBlock(trinketDropL, secX + 2f, busY, 1, Math.max(1f, distBusY - busY));
        PasteStatWidgets.setBlock(trinketDropR, secX + secW - 3f, busY, 1, Math.max(1f, distBusY - busY));
        PasteStatWidgets.setBlock(trinketDistBus, secX + 2f, distBusY, secW - 4f, 1f);

        // Portrait example with secW 112 and 19 px slots: five slots give (112 - 4 - 95) / 4 =
        // 3.25, a 108 px row starting 2 px in; three slots would give 25.5 but are capped to 8, a
        // 73 px row starting 19.5 px in. The gap never drops below 1, so slots that do not fit
        // overhang both sides equally; one slot has no gap.
        float slotGapX = visibleSlots > 1 ? Math.max(1f, Math.min(maxGapX,
                (secW - 4f - slotW * visibleSlots) / (visibleSlots - 1))) : 0f;
        float totalSlotsW = slotW * visibleSlots + slotGapX * Math.max(0, visibleSlots - 1);
        float startSlotX = secX + (secW - totalSlotsW) / 2f;
        for (int i = 0; i < visibleSlots; i++) {
            TrinketSlot slot = trinketSlots.get(i);
            float sx = startSlotX + i * (slotW + slotGapX);
            slot.setRect(sx, slotY, slotW, slotH);
            slot.layout();
            ColorBlock feed = trinketFeedTraces.get(i);
            PasteStatWidgets.setBlock(feed, sx + 4f, distBusY, 1, Math.max(1f, slotY - distBusY));
            // A feed takes the slot's glyph colour when the slot holds a trinket, otherwise the
            // palette's plain trace colour.
            feed.color(slot.trinket != null ? slot.glyphColor : pal.traceCol);
        }
        // A 1 px line just below the row closes the trinket section.
        PasteStatWidgets.setBlock(interSlotTrace, secX, slotY + slotH + 1f, secW, 1f);
    }

    private void layoutStatsSection(float padX, float contentW,
                                    float plateX, float plateW, float statHeadY, int cols,
                                    PasteThemePalette pal) {
        // Does nothing if the stat widgets have not been created yet.
        if (statHeader == null || statPane == null) return;
        statHeader.hardlight(pal.headCol);
        statBusL.color(pal.busCol); statBusR.color(pal.busCol);
        statPinL.color(pal.pinCol); statPinR.color(pal.pinCol);
        statDropL.color(pal.busCol); statDropR.color(pal.busCol);
        statPlateBorder.color(pal.plateBorderCol);
        statPlateBg.color(pal.plateBgCol);
        statPlateTL.color(pal.pinCol); statPlateTR.color(pal.pinCol);
        statPlateBL.color(pal.pinCol); statPlateBR.color(pal.pinCol);
        layoutSectionHeader(statHeader, statPinL, statBusL, statBusR, statPinR, x + padX, contentW, statHeadY);

        float statBusY = statHeadY + statHeader.height() / 2f;
        float statPlateY = statHeadY + statHeader.height() + (cols >= 2 ? 1.5f : 2f);
        // The plate stretches to 1.5 px above this component's bottom but is never shorter than 24
        // px, so in a short window it can extend past the bottom.
        float statPlateH = Math.max(24f, y + height - statPlateY - 1.5f);
        PasteStatWidgets.setBlock(statDropL, plateX, statBusY, 1, Math.max(1f, statPlateY - statBusY));
        PasteStatWidgets.setBlock(statDropR, plateX + plateW - 1f, statBusY, 1, Math.max(1f, statPlateY - statBusY));
        layoutPlate(statPlateBorder, statPlateBg, statPlateTL, statPlateTR, statPlateBL, statPlateBR,
                plateX, statPlateY, plateW, statPlateH);

        // The scroll viewport sits 2 px in from the plate sides and 1.5 px from top and bottom,
        // with floors of 16 px wide and 10 px tall.
        float innerX = plateX + 2f;
        float innerY = statPlateY + 1.5f;
        float innerW = Math.max(16f, plateW - 4f);
        float innerH = Math.max(10f, statPlateH - 3f);
        if (statColDivider != null) {
            // The column divider is shown only in two-column mode, at the plate's rounded
            // horizontal middle.
            statColDivider.visible = (cols >= 2);
            if (statColDivider.visible) {
                statColDivider.color(pal.plateDivCol);
                PasteStatWidgets.setBlock(statColDivider, plateX + Math.round(plateW / 2f), innerY + 1f, 1, Math.max(4f, innerH - 2f));
            }
        }

        boolean icons = SPDSettings.heroStatIcons();
        int themeId = SPDSettings.uiTheme();
        // Rows are rebuilt only when an input that shapes them changed; width differences of half
        // a pixel or less are ignored, while the pane itself is repositioned on every pass.
        if (statsDirty || Math.abs(lastStatInnerW - innerW) > 0.5f
                || lastStatCols != cols
                || lastStatIcons != icons
                || lastStatThemeId != themeId) {
            rebuildStats(innerW, cols, icons, themeId, pal);
        }
        statPane.setRect(innerX, innerY, innerW, innerH);
    }

    private void rebuildStats(float innerW, int cols, boolean useIcons, int themeId,
                              PasteThemePalette pal) {
        // The cache is updated first, so a pass with no hero also counts as built and is not
        // retried until an input changes or refresh() is called.
        statsDirty = false;
        lastStatInnerW = innerW;
        lastStatCols = cols;
        lastStatIcons = useIcons;
        lastStatThemeId = themeId;

        // Old rows are destroyed from a snapshot so the live member list is not walked while it is
        // being emptied; clear then detaches them.
        for (Gizmo g : statContent.membersSnapshot()) {
            if (g != null) g.destroy();
        }
        statContent.clear();
        statRows.clear();
        statIconMap.clear();
        if (Dungeon.hero == null) {
            statContent.setSize(innerW, 0);
            return;
        }

        List<HeroStatSummary.StatEntry> entries = HeroStatSummary.collectCore(Dungeon.hero);
        int nameCol = pal.nameCol;
        int valCol = 0xFFFF44;
        int srcCol = pal.srcCol;
        int zebraBg = pal.zebraBg;

        // Two columns are filled row by row, entry 2r on the left and 2r+1 on the right; rowCount
        // rounds up, so 7 entries give 4 rows with an empty right cell in the last. With innerW
        // 101, usableW is 100, colW 48.5 and the right column starts at 51.5.
        if (cols >= 2) {
            float colGap = 3f;
            float usableW = Math.max(40f, innerW - 1f);
            float colW = (usableW - colGap) / 2f;
            float rightColX = colW + colGap;
            int rowCount = (entries.size() + 1) / 2;
            float curY = 0f;
            for (int r = 0; r < rowCount; r++) {
                int li = r * 2;
                int ri = li + 1;
                // Even rows give both cells the zebra background so the shading runs across the
                // whole row.
                int bg = (r % 2 == 0) ? zebraBg : 0;
                PasteStatWidgets.StatRow leftRow = new PasteStatWidgets.StatRow(entries.get(li),
                        useIcons, statIconMap, "hs" + li, colW, true, nameCol, valCol, srcCol, bg, 0);
                PasteStatWidgets.StatRow rightRow = (ri < entries.size())
                        ? new PasteStatWidgets.StatRow(entries.get(ri), useIcons, statIconMap,
                        "hs" + ri, colW, true, nameCol, valCol, srcCol, bg, 0)
                        : null;
                // Both cells take the taller of the two heights so the pair stays level and the
                // next row starts below both.
                float rowH = leftRow.reqHeight();
                if (rightRow != null) rowH = Math.max(rowH, rightRow.reqHeight());

                statContent.add(leftRow); leftRow.setRect(0f, curY, colW, rowH); statRows.add(leftRow);
                if (rightRow != null) {
                    statContent.add(rightRow); rightRow.setRect(rightColX, curY, colW, rowH); statRows.add(rightRow);
                }
                curY += rowH;
            }
            statContent.setSize(innerW, Math.max(0f, curY));
        } else {
            // One column: each row keeps its own height and rows stack downward; the content
            // height is their sum, which the pane scrolls.
            float rowW = Math.max(20f, innerW - 1f);
            float curY = 0f;
            for (int i = 0; i < entries.size(); i++) {
                int bg = (i % 2 == 0) ? zebraBg : 0;
                PasteStatWidgets.StatRow row = new PasteStatWidgets.StatRow(entries.get(i),
                        useIcons, statIconMap, "hs" + i, rowW, false, nameCol, valCol, srcCol, bg, 0);
                statContent.add(row); row.setRect(0f, curY, rowW, row.reqHeight()); statRows.add(row);
                curY += row.reqHeight();
            }
            statContent.setSize(innerW, Math.max(0f, curY));
        }
    }

    private void layoutResistances(float rx, float ry1, float ry2, float rw, float rowH) {
        // Each column pairs top readout c with bottom readout c + 4, and its width is the wider of
        // the widths the two report after being sized to the row height with zero width.
        float[] colW = new float[4];
        float sumColW = 0f;
        boolean fitsEqualCells = true;
        float cellW = rw / 4f;
        for (int c = 0; c < 4; c++) {
            PasteStatWidgets.ElementResSlot top = slots.get(c),
                                            bot = slots.get(c + 4);
            top.setRect(0, 0, 0, rowH); bot.setRect(0, 0, 0, rowH);
            colW[c] = Math.max(top.width(), bot.width());
            sumColW += colW[c];

            // A single column wider than a quarter of rw rules out equal cells for all four.
            if (colW[c] > cellW) {
                fitsEqualCells = false;
            }
        }

        if (fitsEqualCells) {
            for (int c = 0; c < 4; c++) {
                PasteStatWidgets.ElementResSlot top = slots.get(c),
                                                bot = slots.get(c + 4);
                // With equal cells each column is centred in its quarter: rw 100 gives 25 px
                // cells, so a 20 px column starts at rx + c * 25 + 2.5.
                float colX = rx + c * cellW + (cellW - colW[c]) / 2f;
                top.setRect(colX, ry1, top.width(), rowH);
                bot.setRect(colX, ry2, bot.width(), rowH);
            }
        } else {
            // Otherwise the spare width is split into five equal gaps, before, between and after
            // the four columns: rw 100 with columns 30, 20, 20, 20 gives 2 px gaps; if the columns
            // overflow, the gap stays 1 and the row runs past the right edge.
            float gap = Math.max(1f, (rw - sumColW) / 5f);
            float curX = rx + gap;
            for (int c = 0; c < 4; c++) {
                PasteStatWidgets.ElementResSlot top = slots.get(c),
                                                bot = slots.get(c + 4);
                top.setRect(curX, ry1, top.width(), rowH);
                bot.setRect(curX, ry2, bot.width(), rowH);
                curX += colW[c] + gap;
            }
        }
    }
}
