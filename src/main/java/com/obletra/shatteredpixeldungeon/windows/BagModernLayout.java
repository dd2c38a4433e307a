/*
 * Lays out the inventory window as three side-by-side regions: a fixed left column of worn
 * equipment above a scrolling relic grid, a scrolling pane with one section per bag, and a column
 * of tabs that jump to those sections. build sizes the slots from the UI camera and returns false
 * when the screen is too small, leaving the window untouched. The section offsets recorded while
 * filling the pane are shared by the tab buttons, as scroll targets, and by a per-frame component
 * that highlights the tab of the section in view. Section headers and relic slots note the scroll
 * position on press so a tap that ends a drag is ignored.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDAction;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.InventorySlot;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.UITheme;
import com.obletra.shatteredpixeldungeon.ui.UIThemeColors;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.input.GameAction;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;

class BagModernLayout {

    /**
     * All sizes are in UI-camera pixels.
     */
    private static final int TITLE_HEIGHT = 14;
    private static final int GAP = 2;
    private static final int THUMB_LANE = 3;
    private static final int TAB_W = 12;
    private static final int HEADER_H = 10;
    private static final int STRIP_H = 8;
    private static final int ITEM_COLS = 4;
    private static final int LEFT_COLS = 2;
    /**
     * Slot size is clamped from above to MAX_SLOT; below MIN_SLOT build gives up and returns
     * false.
     */
    private static final int MIN_SLOT = 16;
    private static final int MAX_SLOT = 24;


    /**
     * Returns false without adding anything if there is no hero or UI camera, if slots would be
     * smaller than MIN_SLOT, or if the body is too tall even with one relic row; otherwise fills
     * wnd and returns true. bag only decides which section is scrolled into view.
     */
    static boolean build(WndBag wnd, Bag bag) {
        if (Dungeon.hero == null || PixelScene.uiCamera == null) return false;
        Belongings stuff = Dungeon.hero.belongings;

        int availW = PixelScene.uiCamera.width - wnd.chromeMarginHor() - GAP;
        // slots are spaced 1px apart inside each grid
        int fixedW = (LEFT_COLS - 1) + (ITEM_COLS - 1)
                + GAP + THUMB_LANE
                + GAP + TAB_W;
        // fixedW is 1 + 3 + 2 + 3 + 2 + 12 = 23. With availW 170, slotProbe = 147 / 6 = 24, so
        // slot is 24; with availW 110, slotProbe = 87 / 6 = 14 and the layout is refused.
        int slotProbe = (availW - fixedW) / (LEFT_COLS + ITEM_COLS);
        int slot = Math.min(MAX_SLOT, slotProbe);
        if (slot < MIN_SLOT) return false;

        ArrayList<Item> equip = equipment(stuff);

        // With slot 24: leftW = 49, itemsW = 99, paneW = 102, totalW = 49 + 2 + 102 + 2 + 12 =
        // 167, which is always 6 * slot + fixedW and so fits inside availW.
        int leftW = LEFT_COLS * slot + (LEFT_COLS - 1);
        int itemsW = ITEM_COLS * slot + (ITEM_COLS - 1);
        int paneW = itemsW + THUMB_LANE;
        int totalW = leftW + GAP + paneW + GAP + TAB_W;
        // Ceiling division: 8 equipment cells give 4 rows, and equipBlockH = 4 * 25 - 1 = 99
        // because the last row has no trailing gap.
        int equipRows = (equip.size() + LEFT_COLS - 1) / LEFT_COLS;
        int equipBlockH = equipRows * (slot + 1) - 1;
        int headRow = HEADER_H + 1;
        int relicBlockH = 0;

        // A further 16 pixels are held back on top of the chrome and the title.
        int availH = PixelScene.uiCamera.height - wnd.chromeMarginVer()
                - TITLE_HEIGHT - 16;
        // shrink the visible relic rows until the body fits
        int RELIC_SHOW_ROWS = 3;
        // relicBlockH stays 0, so the relic pane begins right after the 1px separator. With slot
        // 24 and 4 equipment rows, three relic rows give 11 + 99 + 1 + 0 + 74 = 185.
        int bodyH = headRow + equipBlockH + 1 + relicBlockH + RELIC_SHOW_ROWS * (slot + 1) - 1;
        while (bodyH > availH && RELIC_SHOW_ROWS > 1) {
            RELIC_SHOW_ROWS--;
            bodyH = headRow + equipBlockH + 1 + relicBlockH + RELIC_SHOW_ROWS * (slot + 1) - 1;
        }
        // Still too tall with a single relic row, so the caller must fall back to another layout.
        if (bodyH > availH) return false;

        // The window is resized before the title is placed, since the title is positioned for
        // totalW.
        wnd.resize(totalW, TITLE_HEIGHT + bodyH);
        wnd.placeTitleFor(stuff.backpack, totalW);

        boolean light = UITheme.current().light();
        int inkC = UITheme.current().inkText;
        UIThemeColors uiColors = UIThemeColors.current();
        // A light theme uses ink for both header and dim text; a dark theme uses the title colour
        // and grey.
        int headerTxt = light ? inkC : Window.TITLE_COLOR;
        int dimTxt = light ? inkC : 0xAAAAAA;

        float ly = TITLE_HEIGHT;
        ColorBlock equipHead = new ColorBlock(leftW, HEADER_H,
                light ? 0x1a000000 | inkC : uiColors.bagModernHeaderBg);
        equipHead.x = 0;
        equipHead.y = ly;
        wnd.add(equipHead);
        RenderedTextBlock equipTitle = PixelScene.renderTextBlock(Messages.get(BagModernLayout.class, "equip_title"), 6);
        equipTitle.hardlight(headerTxt);
        equipTitle.setPos(GAP, ly + (HEADER_H - equipTitle.height()) / 2f);
        PixelScene.align(equipTitle);
        wnd.add(equipTitle);

        float equipY0 = ly + headRow;
        // Equipment fills two columns at a step of slot + 1 for a 1px gap. These slots get no
        // scroll pane and are added straight to the window, so they never scroll.
        for (int i = 0; i < equip.size(); i++) {
            Item it = equip.get(i);
            int col = i % LEFT_COLS, row = i / LEFT_COLS;
            InventorySlot s = wnd.new BagSlot(it, null);
            s.setRect(col * (slot + 1), equipY0 + row * (slot + 1), slot, slot);
            wnd.add(s);
            // While a selector is active, equipment it cannot accept is shown disabled.
            if (wnd.selector() != null && !wnd.selector().itemSelectable(it)) s.enable(false);
        }

        // relicY0 leaves a 1px row under the equipment block, which the separator fills.
        float relicY0 = equipY0 + equipBlockH + 1;
        ColorBlock rsSep = new ColorBlock(leftW, 1, light ? 0x66000000 | inkC : uiColors.bagModernDivider);
        rsSep.x = 0;
        rsSep.y = relicY0 - 1;
        wnd.add(rsSep);
        float relicPaneY = relicY0 + relicBlockH;
        // The relic viewport takes whatever body height remains below relicPaneY.
        float relicH = ly + bodyH - relicPaneY;
        Component reliquary = new Component();
        ScrollPane relicScroll = new ScrollPane(reliquary);
        wnd.add(relicScroll);
        // With no relics the content is just sized to the viewport.
        if (stuff.relics.isEmpty()) {
            reliquary.setSize(leftW, relicH);
        } else {
            for (int i = 0; i < stuff.relics.size(); i++) {
                int col = i % LEFT_COLS, row = i / LEFT_COLS;
                // Relic slots are interactive only when the window is not picking an item.
                RelicSlot rs = new RelicSlot(stuff.relics.get(i), relicScroll, wnd.selector() == null);
                rs.setRect(col * (slot + 1), row * (slot + 1), slot, slot);
                reliquary.add(rs);
            }
            int relicRows = (stuff.relics.size() + LEFT_COLS - 1) / LEFT_COLS;
            // Content is never shorter than the viewport; for example, 5 relics need 3 rows, 74px
            // at slot 24.
            reliquary.setSize(leftW, Math.max(relicH, relicRows * (slot + 1) - 1));
        }
        relicScroll.setRect(0, relicPaneY, leftW, relicH);

        float paneX = leftW + GAP;
        Component content = new Component();
        ScrollPane pane = new ScrollPane(content);
        wnd.add(pane);

        ArrayList<Bag> bags = stuff.getBags();
        // bagY holds each section's top in pane-content coordinates, for the tabs and the
        // highlight logic.
        float[] bagY = new float[bags.size()];
        float y = 0;
        for (int bi = 0; bi < bags.size(); bi++) {
            Bag b = bags.get(bi);
            bagY[bi] = y;
            ArrayList<Item> items = new ArrayList<>();
            int bagsInside = 0;
            // The loop walks a copied array; bags held in a bag are only counted and are not shown
            // as slots in that section.
            for (Item it : b.items.toArray(new Item[0])) {
                if (it instanceof Bag) bagsInside++;
                else items.add(it);
            }
            // cap leaves out the places taken by nested bags, while free counts every unused
            // place. Capacity 20 holding 2 bags and 10 items gives cap 18, free 8 and a header
            // reading 10/18.
            int cap = b.capacity() - bagsInside;
            int free = b.capacity() - b.items.size();

            // The first section's header does not react to clicks.
            SectionHeader sh = new SectionHeader(wnd, b, pane, bi > 0, headerTxt, dimTxt,
                    items.size() + "/" + Math.max(cap, items.size()));
            sh.setRect(0, y, itemsW, HEADER_H);
            content.add(sh);
            y += HEADER_H + 1;

            int col = 0;
            // Items fill ITEM_COLS columns; y moves down a row only when a row fills up.
            for (int i = 0; i < items.size(); i++) {
                addSlot(wnd, content, pane, items.get(i), col, y, slot);
                col++;
                if (col >= ITEM_COLS) { col = 0; y += slot + 1; }
            }
            // pad the last row with empty slots while free space remains
            while (col != 0 && free > 0) {
                // With 10 items col ends at 2, so two empty slots finish the row and free drops
                // from 8 to 6.
                addSlot(wnd, content, pane, null, col, y, slot);
                free--;
                col++;
                if (col >= ITEM_COLS) { col = 0; y += slot + 1; }
            }
            // A row left partly filled when free runs out still needs its height added.
            if (col != 0) y += slot + 1;
            // The strip shows the free count left after padding. The dark-theme colour forces the
            // slot colour opaque, then fades it to 0.75 alpha.
            if (free > 0) {
                ColorBlock strip = new ColorBlock(itemsW, STRIP_H,
                        light ? 0x22000000 | inkC
                                : (0xFF000000 | (UITheme.current().slotNormal & 0xFFFFFF)));
                strip.x = 0;
                strip.y = y;
                if (!light) strip.alpha(0.75f);
                content.add(strip);
                RenderedTextBlock ft = PixelScene.renderTextBlock(Messages.get(BagModernLayout.class, "free_slots", free), 6);
                ft.hardlight(dimTxt);
                ft.setPos((itemsW - ft.width()) / 2f, y + (STRIP_H - ft.height()) / 2f);
                PixelScene.align(ft);
                content.add(ft);
                y += STRIP_H + 1;
            }
            // GAP pixels separate one bag section from the next.
            y += GAP;
        }
        // Content is at least bodyH tall, so it is never shorter than the pane.
        content.setSize(itemsW, Math.max(y, bodyH));
        pane.setRect(paneX, TITLE_HEIGHT, paneW, bodyH);

        ArrayList<BagTabButton> tabs = new ArrayList<>();
        int n = bags.size();
        // Tabs are slot + GAP tall unless n tabs plus their 1px gaps would overflow the body. With
        // bodyH 185 and slot 24, 5 tabs give min(26, 181 / 5) = 26, while 8 tabs give 178 / 8 =
        // 22.25.
        float tabH = Math.min(slot + GAP, (float) (bodyH - (n - 1) * 1) / Math.max(1, n));
        float tabX = paneX + paneW + GAP;
        for (int i = 0; i < n; i++) {
            BagTabButton tb = new BagTabButton(bags.get(i), i, pane, bagY[i]);
            tb.setRect(tabX, TITLE_HEIGHT + i * (tabH + 1), TAB_W, tabH);
            wnd.add(tb);
            tabs.add(tb);
        }

        // highlights the tab of the section currently scrolled into view
        final float[] secY = bagY;
        Component tabSync = new Component() {
            @Override
            public void update() {
                super.update();
                // The current section is the last one whose top is at or above the scroll offset;
                // the +1 counts a section as reached when the offset is within a pixel of its top.
                float scroll = pane.content().camera.scroll.y + 1;
                int cur = 0;
                for (int i = 0; i < secY.length; i++) if (scroll >= secY[i]) cur = i;
                // my is the maximum scroll. At the bottom, the last section whose top lies within
                // the visible height minus 10 wins instead, so short final sections that can never
                // reach the top still get highlighted.
                float my = pane.content().height() - pane.height();
                if (my > 0 && pane.content().camera.scroll.y >= my - 1) {
                    for (int i = 0; i < secY.length; i++)
                        if (secY[i] <= pane.content().camera.scroll.y + pane.height() - 10) cur = i;
                }
                for (BagTabButton t : tabs) t.select(t.index == cur);
            }
        };
        wnd.add(tabSync);

        // The first bag's section is already at offset 0, so only later bags need a scroll.
        for (int i = 0; i < bags.size(); i++)
            if (bags.get(i) == bag && i > 0) pane.scrollTo(0, bagY[i]);

        return true;
    }

    /** The worn equipment as the equipment column shows it, placeholders in the empty slots. */
    static ArrayList<Item> equipment(Belongings stuff) {
        // Cells 0 to 5 are always present, holding the item or a placeholder, in the order weapon,
        // inner armor, armor, artifact, misc, ring. An optional second weapon follows, then the
        // trinket cells.
        ArrayList<Item> equip = new ArrayList<>();
        equip.add(0, stuff.weapon != null ? stuff.weapon
                : new WndBag.Placeholder(ItemSpriteSheet.WEAPON_HOLDER));
        equip.add(1, stuff.innerArmor != null ? stuff.innerArmor
                : new WndBag.Placeholder(ItemSpriteSheet.ARMOR_HOLDER));
        equip.add(2, stuff.armor != null ? stuff.armor
                : new WndBag.Placeholder(ItemSpriteSheet.ARMOR_HOLDER));
        equip.add(3, stuff.artifact != null ? stuff.artifact
                : new WndBag.Placeholder(ItemSpriteSheet.ARTIFACT_HOLDER));
        equip.add(4, stuff.misc != null ? stuff.misc
                : new WndBag.Placeholder(ItemSpriteSheet.SOMETHING));
        equip.add(5, stuff.ring != null ? stuff.ring
                : new WndBag.Placeholder(ItemSpriteSheet.RING_HOLDER));
        if (stuff.secondWep != null) equip.add(stuff.secondWep);
        // Trinket cells number the slot cap, or more when more trinkets are equipped than the cap
        // allows.
        int trinketSlotsTotal = Math.max(stuff.trinketSlotCap(), stuff.equippedTrinkets.size());
        for (int i = 0; i < trinketSlotsTotal; i++) {
            equip.add(i < stuff.equippedTrinkets.size() ? stuff.equippedTrinkets.get(i)
                    : new WndBag.Placeholder(ItemSpriteSheet.TRINKET_HOLDER));
        }
        return equip;
    }

    /**
     * A null item makes an empty cell that is always disabled, as is an item the active selector
     * rejects.
     */
    private static void addSlot(WndBag wnd, Component content, ScrollPane pane, Item it, int col, float y, int slot) {
        InventorySlot s = wnd.new BagSlot(it, pane);
        s.setRect(col * (slot + 1), y, slot, slot);
        content.add(s);
        if (it == null || (wnd.selector() != null && !wnd.selector().itemSelectable(it))) s.enable(false);
    }

    /**
     * Clickable header of a bag section, showing the bag icon, name and item count. A click picks
     * the bag for the selector or opens its use window.
     */
    private static class SectionHeader extends Button {
        private final WndBag wnd;
        private final Bag bag;
        private final ScrollPane pane;
        private final boolean clickable;
        private float pressScroll;
        private ColorBlock bg;
        private Image icon;
        private RenderedTextBlock name, count;

        SectionHeader(WndBag wnd, Bag bag, ScrollPane pane, boolean clickable, int headerTxt, int dimTxt, String countTxt) {
            this.wnd = wnd;
            this.bag = bag;
            this.pane = pane;
            this.clickable = clickable;
            hotArea.blockLevel = 2;
            boolean light = UITheme.current().light();
            bg = new ColorBlock(1, 1, light ? 0x1a000000 | UITheme.current().inkText
                    : UIThemeColors.current().bagModernHeaderBg);
            add(bg);
            icon = WndBag.icon(bag);
            add(icon);
            name = PixelScene.renderTextBlock(Messages.titleCase(bag.name()), 6);
            name.hardlight(headerTxt);
            add(name);
            count = PixelScene.renderTextBlock(countTxt, 6);
            count.hardlight(dimTxt);
            add(count);
        }

        @Override
        protected void layout() {
            super.layout();
            bg.x = x;
            bg.y = y;
            bg.size(width, height);
            // The icon is shrunk to fit height - 2 and never enlarged; a 16px icon in a 10px
            // header gets scale 8 / 16 = 0.5.
            float s = Math.min(1f, (height - 2) / Math.max(1f, icon.height));
            icon.scale.set(s);
            icon.x = x + 1;
            icon.y = y + (height - icon.height * s) / 2f;
            PixelScene.align(icon);
            name.setPos(x + 2 + icon.width * s + 2, y + (height - name.height()) / 2f);
            PixelScene.align(name);
            count.setPos(x + width - count.width() - 2, y + (height - count.height()) / 2f);
            PixelScene.align(count);
        }

        @Override
        protected void onPointerDown() {
            // Stores the scroll offset at press so onClick can tell a tap from a drag.
            pressScroll = pane.content().camera.scroll.y;
        }

        @Override
        protected void onClick() {
            if (!clickable) return;
            // ignore clicks that ended a scroll drag
            if (Math.abs(pane.content().camera.scroll.y - pressScroll) > 1.5f) return;
            // With a selector active the bag itself is offered, and the window is hidden first
            // when the selector asks for that; without one, the bag's use window opens.
            WndBag.ItemSelector sel = wnd.selector();
            if (sel != null) {
                if (sel.itemSelectable(bag)) {
                    if (sel.hideAfterSelecting()) wnd.hide();
                    sel.onSelect(bag);
                }
            } else {
                Game.scene().addToFront(new WndUseItem(wnd, bag));
            }
        }
    }

    /**
     * Tab that scrolls the bag pane to one section; its highlight is driven only through select,
     * by the tab sync component.
     */
    private static class BagTabButton extends Button {
        final int index;
        private final ScrollPane pane;
        private final float targetY;
        private ColorBlock bgOn, bgOff, mark;
        private Image icon;

        BagTabButton(Bag bag, int index, ScrollPane pane, float targetY) {
            this.index = index;
            this.pane = pane;
            this.targetY = targetY;
            bgOff = new ColorBlock(1, 1, UITheme.current().bagTabInactive);
            add(bgOff);
            bgOn = new ColorBlock(1, 1, UITheme.current().bagTabActive);
            add(bgOn);
            mark = new ColorBlock(1, 1, UITheme.current().light()
                    ? 0xFF000000 | UITheme.current().inkText : 0xFFFFFFFF);
            add(mark);
            icon = WndBag.icon(bag);
            add(icon);
            // Tabs start unselected; the first tabSync update picks the active one.
            select(false);
        }

        void select(boolean on) {
            bgOn.visible = on;
            bgOff.visible = !on;
            mark.visible = on;
            icon.alpha(on ? 1f : 0.6f);
        }

        @Override
        protected void layout() {
            super.layout();
            bgOn.x = bgOff.x = x;
            bgOn.y = bgOff.y = y;
            bgOn.size(width, height);
            bgOff.size(width, height);
            // The mark is a 1px bar along the tab's right edge, visible only when selected.
            mark.x = x + width - 1;
            mark.y = y;
            mark.size(1, height);
            // The icon is fitted to the tab less 1px each side and never enlarged: a 16px icon in
            // a 12 by 26 tab gets min(10 / 16, 24 / 16) = 0.625.
            float s = Math.min(1f, Math.min((width - 2) / Math.max(1f, icon.width),
                    (height - 2) / Math.max(1f, icon.height)));
            icon.scale.set(s);
            icon.x = x + (width - icon.width * s) / 2f;
            icon.y = y + (height - icon.height * s) / 2f;
            PixelScene.align(icon);
        }

        @Override
        protected void onClick() {
            pane.scrollTo(0, targetY);
        }

        @Override
        public GameAction keyAction() {
            // Index 0 and any index above 4 map to BAG_1.
            switch (index) {
                case 1:
                    return SPDAction.BAG_2;
                case 2:
                    return SPDAction.BAG_3;
                case 3:
                    return SPDAction.BAG_4;
                case 4:
                    return SPDAction.BAG_5;
                default:
                    return SPDAction.BAG_1;
            }
        }

        @Override
        protected String hoverText() {
            // Tabs show no hover text.
            return null;
        }
    }

    /**
     * Relic cell in the scrolling relic column; a click opens the relic's window only when
     * interactive and not dragged.
     */
    private static class RelicSlot extends InventorySlot {
        private final ScrollPane pane;
        private final boolean interactive;
        private float pressScroll;

        RelicSlot(Relic relic, ScrollPane pane, boolean interactive) {
            super(relic);
            this.pane = pane;
            this.interactive = interactive;
            hotArea.blockLevel = 2;
            // Non-interactive relic slots are shown disabled.
            if (!interactive) enable(false);
        }

        @Override
        protected void onPointerDown() {
            super.onPointerDown();
            pressScroll = pane.content().camera.scroll.y;
        }

        @Override
        protected void onClick() {
            if (interactive && item() != null) {
                // A press that moved the relic scroll by more than 1.5px was a drag, so nothing
                // opens.
                if (Math.abs(pane.content().camera.scroll.y - pressScroll) > 1.5f) return;
                Game.scene().addToFront(new WndRelic((Relic) item(), false));
                return;
            }
        }

        @Override
        protected boolean onLongClick() {
            // Long presses are reported as not handled and trigger nothing here.
            return false;
        }
    }
}
