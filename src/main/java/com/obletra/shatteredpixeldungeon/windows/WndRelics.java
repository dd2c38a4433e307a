/*
 * Lists the hero's relics as a five-column grid of slots; tapping or long-pressing a slot opens
 * that relic's detail window. A static INSTANCE tracks the open list, so only one exists at a time
 * and other windows can close it.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.InventorySlot;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.GridBox;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;

import java.util.ArrayList;

public class WndRelics extends SafeWindow {

    public static WndRelics INSTANCE;

    private static final int COLS = 5;
    private static final int SLOT = 22;
    private static final int GAP = 1;

    public WndRelics() {
        if (INSTANCE != null) INSTANCE.hide();
        INSTANCE = this;

        // Matches the grid: five 22-pixel cells with four 1-pixel gaps give 5*22 + 4*1 = 114.
        int width = 114;
        int maxHeight = maxScreenHeight(16);
        initLayout(width, maxHeight);
    }

    @Override
    protected void buildBody(VBox root) {
        root.gap(4);

        RenderedTextBlock title = PixelScene.renderTextBlock(
                Messages.get(WndRelics.class, "title"), 9);
        title.hardlight(TITLE_COLOR);
        root.addItem(title, LayoutAlign.CENTER);

        // The relics are copied into a new list before the grid is built. If there are none, a
        // message replaces the grid and the method stops.
        ArrayList<Relic> list = new ArrayList<>(Dungeon.hero.belongings.relics);
        if (list.isEmpty()) {
            RenderedTextBlock empty = PixelScene.renderTextBlock(
                    Messages.get(WndRelics.class, "empty"), 6);
            root.addItem(empty, LayoutAlign.STRETCH);
            return;
        }

        GridBox grid = new GridBox(COLS);
        grid.gap(GAP).cellSize(SLOT, SLOT);
        for (final Relic r : list) {
            InventorySlot slot = new InventorySlot(r) {
                @Override
                protected void onClick() {
                    GameScene.show(new WndRelic(r, false));
                }

                @Override
                protected boolean onLongClick() {
                    // A long press does the same as a tap and reports the event as handled.
                    onClick();
                    return true;
                }
            };
            grid.addItem(slot);
        }
        grid.pack();
        root.addItem(grid, LayoutAlign.CENTER);
    }

    @Override
    public void hide() {
        // INSTANCE is cleared only while it still points here, so hiding an older window that a
        // newer one replaced leaves the newer one registered.
        if (INSTANCE == this) INSTANCE = null;
        super.hide();
    }
}
