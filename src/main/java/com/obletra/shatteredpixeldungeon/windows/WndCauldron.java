/*
 * Cooking window with two tabs: a pot with four ingredient slots, and a recipe book. Items placed
 * in the pot are detached from the hero's backpack and held in potSlots until they are cooked,
 * cleared or returned. Every state change calls rebuild, which throws away the current content and
 * lays the selected tab out again from scratch; the pot tab previews the dish through
 * CookingRecipes.evaluatePot on each rebuild. The last tab used is kept in a static field, so a
 * reopened window starts on it. Closing, going back or destroying the window all send held
 * ingredients back to the backpack.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.Waterskin;
import com.obletra.shatteredpixeldungeon.items.food.cooking.CookingRecipes;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;
import java.util.List;

public class WndCauldron extends WndTabbed {

    private static final int WIDTH_P = 160;
    private static final int WIDTH_L = 200;

    private static final int M = 4;
    private static final int ROW_H = 26;
    private static final int LIST_ROWS = 5;

    // 4 个槽位 (主体/配菜/佐料/特殊)
    private final Item[] potSlots = new Item[4];

    /**
     * Set once in the constructor from the orientation at that moment; rebuilds reuse it.
     */
    private final int winW;
    private Group content;
    private ScrollPane pane;
    /**
     * Written by buildBook and applied in rebuild after resize, because the scroll pane is added
     * to the window itself rather than to content.
     */
    private float paneY, paneH;

    public WndCauldron() {
        winW = CraftUI.winWidth(PixelScene.landscape() ? WIDTH_L : WIDTH_P);

        // 两个分页: 烹饪 / 配方书
        add(new LabeledTab(Messages.get(this, "tab_pot")));
        add(new LabeledTab(Messages.get(this, "tab_book")));

        // The first layout has to be built here, because select skips rebuild when the index
        // already equals lastTab.
        rebuild();
        select(lastTab);
    }

    // 停留页
    private static int lastTab = 0;

    @Override
    public void select(Tab tab) {//覆写以记住停留的分页
        super.select(tab);
        // Only a real change of tab rebuilds; selecting the current tab keeps the layout as it is.
        int idx = this.tabs.indexOf(tab);
        if (idx >= 0 && idx != lastTab) {
            lastTab = idx;
            rebuild();
        }
    }

    private void rebuild() {
        // The pane lives outside content and must be removed on its own. Setting it to null stops
        // the pot tab from repositioning a stale pane.
        if (pane != null) {
            pane.destroy();
            remove(pane);
            pane = null;
        }
        if (content != null) {
            content.destroy();
            remove(content);
        }

        content = new Group();
        add(content);

        float y = CraftUI.header(content, 1, Messages.get(this, "title"));

        if (lastTab == 0) {
            y = buildPot(y);
        } else {
            y = buildBook(y);
        }

        // The height is the last y plus one margin, rounded up so the bottom row is not clipped.
        resize(winW, (int) Math.ceil(y + M));
        layoutTabs();

        if (pane != null) {
            pane.setRect(0, paneY, winW, paneH);
        }
    }

    // 烹饪页: 锅 + 配料 + 结果 + 按钮
    private float buildPot(float y) {
        final String[] tags = {
                Messages.get(this, "slot_main"),
                Messages.get(this, "slot_side"),
                Messages.get(this, "slot_season"),
                Messages.get(this, "slot_special")
        };

        float sz = 26;
        // This spreads four slots evenly across the width. With winW 160 the gap is (160 - 8 -
        // 104) / 3 = 16, so the slots start at x 4, 46, 88 and 130, and the last one ends at 156 =
        // winW - M.
        float gap = (float) (winW - 2 * M - 4 * sz) / 3;

        for (int i = 0; i < 4; i++) {
            // The loop index is copied into a final local so the anonymous slot can capture it.
            final int idx = i;
            float sx = M + i * (sz + gap);

            CraftUI.Slot slot = new CraftUI.Slot() {
                @Override
                protected void onClick() {
                    handleSlotClick(idx);
                }

                @Override
                protected boolean onLongClick() {
                    // A long press on an empty slot returns false, so it is not treated as
                    // handled.
                    if (potSlots[idx] != null) {
                        GameScene.show(new WndInfoItem(potSlots[idx]));
                        return true;
                    }
                    return false;
                }
            };
            slot.item(potSlots[i]);
            slot.setRect(sx, y, sz, sz);
            PixelScene.align(slot);
            content.add(slot);

            RenderedTextBlock tag = PixelScene.renderTextBlock(tags[i], 5);
            tag.hardlight(0xBBBBBB);
            tag.setPos(sx + (sz - tag.width()) / 2, y + sz + 2);
            PixelScene.align(tag);
            content.add(tag);
        }

        // The extra 11 below the slots leaves room for the size-5 labels drawn 2 pixels under
        // them.
        y += sz + 11;

        List<Item> ings = getActiveIngredients();
        CookingRecipes.CookingResult r = CookingRecipes.evaluatePot(ings);
        // A dish is shown only when the pot holds something and the evaluation yields a product;
        // otherwise the card shows the empty hint.
        final boolean hasDish = !ings.isEmpty() && r.product != null;

        // 结果卡片
        CraftUI.Slot dish = new CraftUI.Slot(hasDish ? r.product : null, false) {
            @Override
            protected void onClick() {
                if (hasDish) GameScene.show(new WndInfoItem(r.product));
            }
        };
        dish.setRect(M, y, sz, sz);
        content.add(dish);

        // The text column begins just right of the dish card: 4 + 26 + 5 = 35.
        float tx = M + sz + (M + 1);
        int tw = (int) (winW - tx - M);
        float descY;
        if (hasDish) {
            RenderedTextBlock name = CraftUI.text(content, CraftUI.tag("t", r.dishName) + " · " + qualityTag(r), 7,
                    tx, y, tw, -1);
            descY = y + name.height() + 2;
            RenderedTextBlock desc = CraftUI.text(content, r.aromaText, 5, tx, descY, tw, 0xBBBBBB);
            descY += desc.height();
        } else {
            RenderedTextBlock name = CraftUI.text(content, Messages.get(this, "empty"), 7, tx, y, tw, 0xBBBBBB);
            descY = y + name.height() + 2;
            RenderedTextBlock desc = CraftUI.text(content, Messages.get(this, "empty_hint"), 5,
                    tx, descY, tw, 0xBBBBBB);
            descY += desc.height();
        }
        // y moves past whichever is taller, the dish card or its text block, plus a small gap.
        y = Math.max(y + sz, descY) + (M + 1);

        // 操作按钮 (全部返还背包 + 烹饪)
        RedButton clear = new RedButton(Messages.get(this, "clear")) {
            @Override
            protected void onClick() {
                returnAllIngredientsToBackpack();
                rebuild();
            }
        };
        // Clear and cook are both disabled while the pot is empty.
        clear.enable(!ings.isEmpty());
        clear.setRect(M, y, 36, 20);
        content.add(clear);

        RedButton cook = new RedButton(Messages.get(this, "cook")) {
            @Override
            protected void onClick() {
                cookPot();
            }
        };
        cook.enable(!ings.isEmpty());
        // Cook fills the width left after the 36-wide clear button and a 3-pixel gap; with winW
        // 160 that is 160 - 8 - 39 = 113.
        cook.setRect(M + 39, y, winW - 2 * M - 39, 20);
        content.add(cook);
        y += 20;

        return y;
    }

    // 品质标签配色
    private static String qualityTag(CookingRecipes.CookingResult r) {
        // A null result or quality code falls back to "empty". The label comes from the
        // CookingRecipes message key "q_" plus the code.
        String code = r != null && r.qualityCode != null ? r.qualityCode : "empty";
        String label = Messages.get(CookingRecipes.class, "q_" + code);
        String c;
        // Single letters are passed through as colour codes, the others are hex colours, and any
        // unlisted code is drawn grey.
        switch (code) {
            case "slag":
                c = "r";
                break;
            case "good":
                c = "g";
                break;
            case "fine":
                c = "#66CCFF";
                break;
            case "superior":
                c = "#CC88FF";
                break;
            case "supreme":
                c = "y";
                break;
            default:
                c = "#C8C8C8";
                break;
        }
        return "<" + c + ">" + label + "</>";
    }

    // 配方书页: 配方列表
    private float buildBook(float y) {

        Component list = new Component();
        // The pane is added to the window, not to content, so rebuild has to remove it separately.
        pane = new ScrollPane(list);
        add(pane);

        float ry = 0;
        for (CookingRecipes.RecipeEntry e : CookingRecipes.KNOWN_RECIPES) {
            BookRow row = new BookRow(e);
            row.setRect(0, ry, winW, row.rowH);
            list.add(row);
            ry += row.rowH;
        }

        list.setSize(winW, ry);
        paneY = y;
        // At most 143 pixels are shown at once; ten rows of 24 give 240, so the pane is 143 high
        // and scrolls.
        paneH = Math.min(ry, 143);
        return y + paneH;
    }

    // 配方书单行
    private class BookRow extends Component {
        private CraftUI.Slot slot;
        private final RenderedTextBlock name;
        private final RenderedTextBlock req;
        private final RedButton btn;

        final float rowH;

        BookRow(CookingRecipes.RecipeEntry entry) {

            Hero hero = Dungeon.hero;
            // Whether the backpack holds the ingredients is checked once, when the row is built.
            // That result sets the name colour, the requirement colour, the button text and
            // whether the button is enabled.
            boolean has = hero != null
                    && CookingRecipes.findIngredientsForRecipe(entry, hero.belongings.backpack.items) != null;

            Item sample = null;
            // The sample product is built with its no-argument constructor only to be displayed.
            // If that fails it stays null, and the slot then shows nothing and ignores clicks.
            try {
                sample = (Item) entry.sampleProduct.getDeclaredConstructor().newInstance();
            } catch (Exception ignored) {
            }
            final Item shown = sample;
            slot = new CraftUI.Slot(shown, false) {
                @Override
                protected void onClick() {
                    if (shown != null) GameScene.show(new WndInfoItem(shown));
                }
            };
            slot.iconOnly(true);//仅显示图标
            add(slot);

            name = PixelScene.renderTextBlock(entry.name(), 6);
            if (has) {
                name.hardlight(TITLE_COLOR);
            } else {
                name.alpha(0.6f);
            }
            add(name);

            req = PixelScene.renderTextBlock(5);
            req.text(CraftUI.icons(CraftUI.tag(has ? "g" : "r", entry.requiredDesc())));
            add(req);

            btn = new RedButton(Messages.get(WndCauldron.class, has ? "fill" : "missing"), 6) {
                @Override
                protected void onClick() {
                    // On success the pot tab is selected; because lastTab is still the book tab,
                    // the select override rebuilds.
                    if (autoFillRecipe(entry)) {
                        // 填好后切回烹饪页
                        WndCauldron.this.select(0);
                    } else {
                        // 材料不足: 原地刷新
                        rebuild();
                    }
                }
            };
            btn.enable(has);
            add(btn);

            // The text width leaves room for margins, the 24-pixel icon column, the 30-pixel
            // button and 2 pixels of spacing; with winW 160 that is 96.
            int tw = winW - 2 * M - 24 - 30 - 2;
            name.maxWidth(tw);
            req.maxWidth(tw);
            // The row is at least 24 high; otherwise it is 3 of padding, the name, 1 pixel, the
            // requirements and 3 more of padding.
            rowH = Math.max(24, 3 + name.height() + 1 + req.height() + 3);
        }

        @Override
        protected void layout() {
            super.layout();
            float tx = x + M + 24;
            float bw = 30;
            name.setPos(tx, y + 3);
            PixelScene.align(name);
            req.setPos(tx, name.bottom() + 1);
            PixelScene.align(req);
            // The 20-pixel icon and the 16-pixel button are centred vertically in the row; the
            // button sits against the right margin.
            slot.setRect(x + M, y + (height - 20) / 2, 20, 20);
            btn.setRect(x + width - M - bw, y + (height - 16) / 2, bw, 16);
            PixelScene.align(btn);
        }
    }

    // 按槽位放入/取回: 取回则归背包, 放入则打开食材选取器
    private void handleSlotClick(int slotIdx) {
        // If collect fails, the item stays in its slot and a bag-full warning is logged instead.
        if (potSlots[slotIdx] != null) {
            if (potSlots[slotIdx].collect(Dungeon.hero.belongings.backpack)) {
                potSlots[slotIdx] = null;
                Sample.INSTANCE.play("sounds/item.mp3");
            } else {
                GLog.w(Messages.get(this, "bag_full"));
            }
            rebuild();
        } else {
            // An empty slot opens the item picker, limited to cookable items.
            GameScene.selectItem(new WndBag.ItemSelector() {
                @Override
                public String textPrompt() {
                    return Messages.get(WndCauldron.class, "prompt");
                }

                @Override
                // 只能选可烹饪的物品
                public boolean itemSelectable(Item item) {
                    return CookingRecipes.isCookable(item);
                }

                @Override
                public void onSelect(Item item) {
                    if (item != null) {
                        // The item is held in the slot only if detaching it from the backpack
                        // returns something. A cancelled pick (null) leaves the window unchanged.
                        Item d = item.detach(Dungeon.hero.belongings.backpack);
                        if (d != null) {
                            potSlots[slotIdx] = d;
                            Sample.INSTANCE.play("sounds/item.mp3");
                        }
                        rebuild();
                    }
                }
            });
        }
    }

    /**
     * Filled slots are gathered in slot order and empty ones skipped, so evaluatePot sees the
     * ingredients in the order they were placed.
     */
    private List<Item> getActiveIngredients() {
        List<Item> list = new ArrayList<>();
        for (Item it : potSlots) {
            if (it != null) list.add(it);
        }
        return list;
    }

    private void cookPot() {
        List<Item> ings = getActiveIngredients();
        if (ings.isEmpty()) {
            GLog.w(Messages.get(this, "nothing"));
            return;
        }

        // 开煮音效
        Sample.INSTANCE.play("sounds/burning.mp3");
        Sample.INSTANCE.play("sounds/water.mp3");

        // 评估结果
        CookingRecipes.CookingResult result = CookingRecipes.evaluatePot(ings);
        // The result is taken before the slots are cleared.
        Item dish = result.product;

        // 水囊消耗 1 格水后返回背包, 其余食材被消耗
        for (int i = 0; i < 4; i++) {
            if (potSlots[i] instanceof Waterskin) {
                Waterskin w = (Waterskin) potSlots[i];
                if (w.getVolume() > 0) w.setVolume(w.getVolume() - 1);
                if (!w.collect(Dungeon.hero.belongings.backpack)) {
                    Dungeon.level.drop(w, Dungeon.hero.pos);
                }
            }
            potSlots[i] = null;
        }

        // The dish goes to the backpack, or to the floor at the hero's position if that fails; its
        // info window opens in both cases.
        if (dish != null && Dungeon.hero != null) {
            if (dish.collect(Dungeon.hero.belongings.backpack)) {
                GLog.p(Messages.get(this, "cooked", dish.name()));
            } else {
                // 背包满: 成品落在脚下
                Dungeon.level.drop(dish, Dungeon.hero.pos);
                GLog.w(Messages.get(this, "dropped", dish.name()));
            }
            GameScene.show(new WndInfoItem(dish)); // 展示成品信息
        }

        rebuild();
    }

    private void returnAllIngredientsToBackpack() {
        // Without a hero there is no backpack to return items to, so the slots are left as they
        // are.
        if (Dungeon.hero == null) return;

        for (int i = 0; i < 4; i++) {
            if (potSlots[i] != null) {
                // Items that do not fit are dropped at the hero's feet rather than lost.
                if (!potSlots[i].collect(Dungeon.hero.belongings.backpack)) {
                    Dungeon.level.drop(potSlots[i], Dungeon.hero.pos);
                }
                potSlots[i] = null;
            }
        }
    }

    private boolean autoFillRecipe(CookingRecipes.RecipeEntry entry) {
        if (Dungeon.hero == null) return false;

        // 先返还旧材料, 再按配方填槽
        returnAllIngredientsToBackpack();

        List<Item> ings = CookingRecipes.findIngredientsForRecipe(entry, Dungeon.hero.belongings.backpack.items);
        if (ings == null || ings.isEmpty()) {
            GLog.w(Messages.get(this, "fill_missing", entry.name()));
            return false;
        }

        // At most four found items are placed, in order. Items that fail to detach are skipped
        // without leaving a gap in the slots.
        int si = 0;
        for (Item it : ings) {
            if (si >= 4) break;
            Item d = it.detach(Dungeon.hero.belongings.backpack);
            if (d != null) potSlots[si++] = d;
        }

        Sample.INSTANCE.play("sounds/item.mp3");
        GLog.i(Messages.get(this, "filled", entry.name()));
        return true;
    }


    @Override
    public void hide() {
        // Each return nulls the slots, so when more than one of these three closing paths runs,
        // the later calls find nothing and return nothing twice.
        returnAllIngredientsToBackpack();
        super.hide();
    }

    @Override
    public void onBackPressed() {
        returnAllIngredientsToBackpack();
        super.onBackPressed();
    }

    @Override
    public void destroy() {
        returnAllIngredientsToBackpack();
        super.destroy();
    }
}
