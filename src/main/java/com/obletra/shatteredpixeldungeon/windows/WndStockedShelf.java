/*
 * Draws a stocked shelf as three wooden boards and places each stored item on its board as a
 * clickable slot. Items, their board indices and their saved X positions live in three parallel
 * lists on the shelf, read and removed at the same index. Picking up an item removes it from all
 * three lists. An emptied shelf is marked unstocked and its map cell redrawn; otherwise the window
 * reopens to rebuild the slots.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.Shelf;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.NewChrome;
import com.obletra.shatteredpixeldungeon.ui.ItemSlot;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.ui.Component;

/**
 * Stocked shelf viewer
 */
public class WndStockedShelf extends SafeWindow {

    private static final int SHELF_H = 160; // Height that fits 3 boards

    private final Shelf shelf;

    public WndStockedShelf(Shelf shelf) {
        super(NewChrome.getShelfWindow());
        this.shelf = shelf;

        // Standard shelf window size
        int w = PixelScene.landscape() ? 240 : Math.min(140, PixelScene.uiCamera.width - 16);

        int maxHeight = maxScreenHeight(12);
        initLayout(w, maxHeight);
    }

    @Override
    protected void buildBody(VBox root) {
        // Board widths and slot positions scale with the width the layout reports.
        final int winW = maxLayoutWidth;

        Component shelfCanvas = new Component() {
            {
                setSize(winW, SHELF_H);

                float boardH = 25f;
                // 3 boards (Top, Middle, Bottom), evenly spaced above the last one
                float lastBoardTop = SHELF_H - 20 - boardH / 2;
                float spacing = (lastBoardTop - (boardH * 2)) / 3f;

                float[] boardTops = {
                        spacing,
                        spacing * 2 + boardH,
                        lastBoardTop
                };

                // Each board is three full-width bands of 5, 15 and 5 pixels, stacked down from
                // its top.
                for (float top : boardTops) {
                    // Wood bands: top, middle, bottom
                    ColorBlock woodTop = new ColorBlock(winW, boardH * (1f / 5f), 0xFF44281C);
                    woodTop.x = 0;
                    woodTop.y = top;
                    add(woodTop);

                    ColorBlock woodMid = new ColorBlock(winW, boardH * (3f / 5f), 0xEC42271C);
                    woodMid.x = 0;
                    woodMid.y = top + boardH * (1f / 5f);
                    add(woodMid);

                    ColorBlock woodBot = new ColorBlock(winW, boardH * (1f / 5f), 0xFF5F3421);
                    woodBot.x = 0;
                    woodBot.y = top + boardH * (1f / 5f) + boardH * (3f / 5f);
                    add(woodBot);
                }

                for (int i = 0; i < shelf.items.size(); i++) {
                    Item item = shelf.items.get(i);
                    final int index = i;
                    int boardIdx = shelf.itemsBoard.get(i);
                    int savedX = shelf.itemsX.get(i);

                    // Map savedX (expected between 20 and 200) to the current window width
                    float relX = Math.max(0f, Math.min(1f, (savedX - 20f) / 180f));
                    float itemX = 20f + relX * (winW - 40f - 24f); // Leave room for the 24px slot
                    // boardIdx indexes boardTops, so it must be 0, 1 or 2; the slot sits 9 pixels
                    // above its board's top.
                    float itemY = boardTops[boardIdx] - 9f;

                    ItemSlot slot = new ItemSlot(item) {
                        {
                            hotArea.blockLevel = 2;
                        }

                        @Override
                        protected void layout() {
                            super.layout();
                            // The sprite is drawn at double scale and moved 4 pixels up and left
                            // of the slot origin.
                            sprite.scale.set(2f, 2f);
                            sprite.x = this.x - 4;
                            sprite.y = this.y - 4;
                        }

                        @Override
                        protected void onClick() {
                            if (this.item.doPickUp(Dungeon.hero)) {
                                GLog.i(Messages.capitalize(Messages.get(Dungeon.hero, "you_now_have", this.item.name())));
                                // 移除物品并更新书架状态
                                shelf.items.remove(index);
                                // All three lists drop the same index, so they stay aligned.
                                shelf.itemsBoard.remove(index);
                                shelf.itemsX.remove(index);

                                if (shelf.items.isEmpty()) {
                                    shelf.stocked = false;
                                    Dungeon.level.map[shelf.cell] = 99;
                                    GameScene.updateMap(shelf.cell);
                                    shelf.updateVisual();
                                    WndStockedShelf.this.hide();
                                } else {
                                    // The index values captured by the other slots are now stale,
                                    // so the window is rebuilt from the shortened lists rather
                                    // than kept open.
                                    WndStockedShelf.this.hide();
                                    GameScene.show(new WndStockedShelf(shelf));
                                }
                            } else {
                                // A refused pickup leaves the shelf untouched.
                                GLog.n(Messages.capitalize(Messages.get(Dungeon.hero, "you_cant_have", this.item.name())));
                            }
                        }
                    };
                    slot.setRect(itemX, itemY, 24, 24);
                    add(slot);
                }
            }
        };

        root.addItem(shelfCanvas, winW, SHELF_H, LayoutAlign.STRETCH);
    }
}
