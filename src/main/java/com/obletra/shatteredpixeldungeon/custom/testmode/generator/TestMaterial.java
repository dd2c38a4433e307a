/*
 * A test-mode item whose "GIVE" action opens a window for picking a crafting material from one of
 * three pages and adding a chosen quantity of it to the hero. The window's tabs, slot buttons and
 * quantity bar write the outer item's page, selected and quantity fields, and its refresh methods
 * read them back, ending in layout, which resizes the window. getItemClass turns a page and slot
 * index into a material class, and getPageItemCount must agree with it on how many slots each page
 * has. createMaterial builds the chosen class by reflection and either collects it or drops it.
 * The three fields are saved to and restored from the bundle, so the last choice survives a
 * reload.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.materials.BoneChips;
import com.obletra.shatteredpixeldungeon.items.materials.ChinchillaEar;
import com.obletra.shatteredpixeldungeon.items.materials.ChinchillaTail;
import com.obletra.shatteredpixeldungeon.items.materials.ClothMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.Cobweb;
import com.obletra.shatteredpixeldungeon.items.materials.DarkBoneAsh;
import com.obletra.shatteredpixeldungeon.items.materials.Egg;
import com.obletra.shatteredpixeldungeon.items.materials.ElementalCandy;
import com.obletra.shatteredpixeldungeon.items.materials.ElementalEssence;
import com.obletra.shatteredpixeldungeon.items.materials.Flour;
import com.obletra.shatteredpixeldungeon.items.materials.Honey;
import com.obletra.shatteredpixeldungeon.items.materials.IceBlock;
import com.obletra.shatteredpixeldungeon.items.materials.IronChunk;
import com.obletra.shatteredpixeldungeon.items.materials.LargeBone;
import com.obletra.shatteredpixeldungeon.items.materials.LeatherMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.LifeRedMushroom;
import com.obletra.shatteredpixeldungeon.items.materials.MaterialItem;
import com.obletra.shatteredpixeldungeon.items.materials.Oil;
import com.obletra.shatteredpixeldungeon.items.materials.PureWater;
import com.obletra.shatteredpixeldungeon.items.materials.Salt;
import com.obletra.shatteredpixeldungeon.items.materials.Sugar;
import com.obletra.shatteredpixeldungeon.items.materials.SuspiciousFood;
import com.obletra.shatteredpixeldungeon.items.materials.SweetBlood;
import com.obletra.shatteredpixeldungeon.items.materials.TatteredCloth;
import com.obletra.shatteredpixeldungeon.items.materials.VineMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.WoodMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Agate;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Amethyst;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Diamond;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Emerald;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Garnet;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Onyx;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Opal;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Quartz;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Ruby;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Sapphire;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Topaz;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Tourmaline;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.MaterialSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

public class TestMaterial extends TestGenerator {

    /**
     * Page index from 0 to 2; any value other than 0 or 1 is treated as page 2 by getItemClass.
     */
    private int page = 0;
    /**
     * Slot index within the current page; rebuildIcons clamps it into the page's range.
     */
    private int selected = 0;
    /**
     * Number of items createMaterial gives; the window's quantity bar writes it.
     */
    private int quantity = 1;

    {
        image = ItemSpriteSheet.CHEST;
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        ArrayList<String> actions = super.actions(hero);
        return actions;
    }

    @Override
    public void execute(Hero hero, String action) {
        super.execute(hero, action);

        // curUser is stored here because createMaterial falls back to it when the item has to be
        // dropped.
        curUser = hero;
        curItem = this;

        // Only "GIVE" opens the window; every other action is handled by super.execute alone.
        if (action.equals("GIVE")) {
            GameScene.show(new SettingsWindow());
        }
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String info() {
        return Messages.get(this, "desc");
    }

    private class SettingsWindow extends Window {

        private static final int BTN_SIZE = 18;
        private static final int GAP = 2;
        /**
         * Equals the largest page count (13 on page 2), so one pool of slot buttons serves every
         * page, and the surplus slots are hidden.
         */
        private static final int MAX_POOL = 13;

        private final int winW;

        private TestUi.PillBtn[] pageTabs = new TestUi.PillBtn[3];
        private TestUi.StepLevelBar qtyBar;
        private RenderedTextBlock t_selected;
        private RedButton b_hub, b_create;

        private ArrayList<TestUi.SlotBtn> itemButtons = new ArrayList<>();

        public SettingsWindow() {
            winW = TestUi.subWidth();

            for (int i = 0; i < 3; i++) {
                final int p = i;
                TestUi.PillBtn tb = new TestUi.PillBtn(Messages.get(TestMaterial.class, "tab_" + i), 6) {
                    @Override
                    protected void onClick() {
                        // Clicking the tab that is already open does nothing; a real change resets
                        // selected to 0 so the old index can't point past the end of the new page.
                        if (TestMaterial.this.page != p) {
                            TestMaterial.this.page = p;
                            TestMaterial.this.selected = 0;
                            refreshTabs();
                            rebuildIcons();
                            updateText();
                        }
                    }
                };
                pageTabs[i] = tb;
                add(tb);
            }

            for (int i = 0; i < MAX_POOL; i++) {
                final int idx = i;
                TestUi.SlotBtn btn = new TestUi.SlotBtn() {
                    @Override
                    protected void onClick() {
                        int count = getPageItemCount(TestMaterial.this.page);
                        // Slots past the page's count ignore clicks, even though rebuildIcons also
                        // hides and deactivates them.
                        if (idx >= count) return;

                        // State is updated before super.onClick so that anything the base class
                        // does afterwards sees the new selection.
                        TestMaterial.this.selected = idx;
                        refreshIconHighlight();
                        updateText();
                        super.onClick();
                    }
                };
                add(btn);
                itemButtons.add(btn);
            }

            t_selected = PixelScene.renderTextBlock("", 6);
            t_selected.maxWidth(winW);
            t_selected.hardlight(Window.TITLE_COLOR);
            add(t_selected);

            // The lambda stores every value the bar reports directly into the outer quantity
            // field, which createMaterial and storeInBundle read.
            qtyBar = new TestUi.StepLevelBar(
                    Messages.get(TestMaterial.class, "qty_label"),
                    Messages.get(TestMaterial.class, "qty_title"),
                    quantity, 1, 20, new int[]{1, 5, 10, 20},
                    val -> quantity = val);
            add(qtyBar);

            b_hub = TestUi.returnHubButton(this);
            add(b_hub);

            b_create = new RedButton(Messages.get(TestMaterial.class, "btn_create"), 6) {
                @Override
                protected void onClick() {
                    createMaterial();
                }
            };
            add(b_create);

            // These calls run last because updateText calls layout, which needs every widget above
            // to exist already.
            refreshTabs();
            rebuildIcons();
            updateText();
        }

        private void refreshTabs() {
            for (int i = 0; i < 3; i++) {
                pageTabs[i].setSelected(page == i);
            }
        }

        private void rebuildIcons() {
            int count = getPageItemCount(page);
            // Clamps selected into 0..count-1; for example, a restored selected of 12 on a 12-item
            // page becomes 11. If count were 0, min would give -1 and max would raise it to 0.
            selected = Math.max(0, Math.min(selected, count - 1));

            for (int i = 0; i < itemButtons.size(); i++) {
                TestUi.SlotBtn btn = itemButtons.get(i);
                if (i < count) {
                    btn.active = true;
                    btn.visible = true;

                    Image old = btn.icon();
                    // A throwaway instance is made only to read its sprite index; if it can't be
                    // built, the image is left without a frame set.
                    MaterialItem tempItem = Reflection.newInstance(getItemClass(page, i));
					Image im = new Image("fpd/png/crafting_materials.png");
                    if (tempItem != null) {
						im.frame(MaterialSpriteSheet.film.get(tempItem.image()));
                    }
                    im.scale.set(1.0f);
                    btn.icon(im);
                    // The old icon is destroyed only after the new one has been attached to the
                    // button.
                    if (old != null) old.destroy();

                    btn.setSelected(i == selected);
                } else {
                    btn.active = false;
                    btn.visible = false;
                }
            }
        }

        private void refreshIconHighlight() {
            int count = getPageItemCount(page);
            // Touches only the visible slots, so hidden buttons keep whatever highlight they had.
            for (int i = 0; i < count && i < itemButtons.size(); i++) {
                itemButtons.get(i).setSelected(i == selected);
            }
        }

        private void layout() {
            // Layout is skipped until these widgets exist.
            if (t_selected == null || qtyBar == null || b_create == null) return;

            // With winW 120, each tab is (120-4)/3 ≈ 38.67 wide; the third tab takes winW minus
            // the first two tabs and their gaps, so rounding can't leave a gap at the right edge.
            float tabW = (winW - 2 * GAP) / 3f;
            for (int i = 0; i < 3; i++) {
                pageTabs[i].setRect(i * (tabW + GAP), GAP, i == 2 ? winW - i * (tabW + GAP) : tabW, 13f);
            }

            float yPos = pageTabs[0].bottom() + GAP;
            int count = getPageItemCount(page);
            // Fits as many 18px slots plus 2px gaps as the width allows, but never fewer than 4:
            // winW 120 gives 6 columns, and 13 items then take (13+5)/6 = 3 rows.
            final int iconCols = Math.max(4, winW / (BTN_SIZE + GAP));
            int iconRows = (count + iconCols - 1) / iconCols;

            // center each row of icons horizontally
            for (int i = 0; i < count && i < itemButtons.size(); i++) {
                int r = i / iconCols;
                int c = i % iconCols;
                // Rows before the last one are full; the last row holds the remainder, e.g. 13-2*6
                // = 1 item, which is centred at startX = (120-18)/2 = 51.
                int itemsInRow = (r + 1 < iconRows) ? iconCols : (count - r * iconCols);
                float startX = (winW - (itemsInRow * BTN_SIZE + (itemsInRow - 1) * GAP)) / 2f;
                float bx = startX + c * (BTN_SIZE + GAP);
                float by = yPos + r * (BTN_SIZE + GAP);
                itemButtons.get(i).setRect(bx, by, BTN_SIZE, BTN_SIZE);
            }
            // Moves past the icon grid: the rows' height plus a gap between rows, plus one
            // trailing gap; no rows adds only the gap.
            yPos += iconRows * BTN_SIZE + Math.max(0, iconRows - 1) * GAP + GAP;

            t_selected.setPos(0, yPos);
            yPos = t_selected.bottom() + GAP;

            qtyBar.setRect(0, yPos, winW, 14f);
            // The extra pixel adds a little more space above the button row.
            yPos = qtyBar.bottom() + GAP + 1;

            // Splits the width between the two bottom buttons: with winW 120, hwb is 59 and create
            // gets 120-59-2 = 59.
            float hwb = (winW - GAP) / 2f;
            b_hub.setRect(0, yPos, hwb, 16f);
            b_create.setRect(hwb + GAP, yPos, winW - hwb - GAP, 16f);

            // The window height follows the content, ending one gap below the buttons.
            resize(winW, (int) (b_create.bottom() + GAP));
        }

        private void updateText() {
            String name;
            MaterialItem tempItem = Reflection.newInstance(getItemClass(page, selected));
            // Falls back to the localized "unknown" text when reflection can't instantiate the
            // class.
            name = tempItem != null ? tempItem.name() : Messages.get(TestMaterial.class, "unknown");
            t_selected.text(Messages.get(TestMaterial.class, "selected_fmt", name));
            layout();
        }
    }

    /**
     * Out-of-range indexes return the page's last class, so every index yields a class. Any page
     * other than 0 or 1 uses the third list.
     */
    private Class<? extends MaterialItem> getItemClass(int page, int index) {
        if (page == 0) {
            switch (index) {
                case 0: return BoneChips.class;
                case 1: return ChinchillaEar.class;
                case 2: return ChinchillaTail.class;
                case 3: return ClothMaterial.class;
                case 4: return Cobweb.class;
                case 5: return DarkBoneAsh.class;
                case 6: return IronChunk.class;
                case 7: return LargeBone.class;
                case 8: return LeatherMaterial.class;
                case 9: return TatteredCloth.class;
                case 10: return VineMaterial.class;
                case 11: return WoodMaterial.class;
                default: return WoodMaterial.class;
            }
        } else if (page == 1) {
            switch (index) {
                case 0: return Garnet.class;
                case 1: return Ruby.class;
                case 2: return Topaz.class;
                case 3: return Emerald.class;
                case 4: return Onyx.class;
                case 5: return Opal.class;
                case 6: return Tourmaline.class;
                case 7: return Sapphire.class;
                case 8: return Amethyst.class;
                case 9: return Quartz.class;
                case 10: return Agate.class;
                case 11: return Diamond.class;
                default: return Diamond.class;
            }
        } else {
            switch (index) {
                case 0: return Egg.class;
                case 1: return IceBlock.class;
                case 2: return Honey.class;
                case 3: return SuspiciousFood.class;
                case 4: return PureWater.class;
                case 5: return LifeRedMushroom.class;
                case 6: return SweetBlood.class;
                case 7: return ElementalCandy.class;
                case 8: return ElementalEssence.class;
                case 9: return Sugar.class;
                case 10: return Salt.class;
                case 11: return Oil.class;
                case 12: return Flour.class;
                default: return Flour.class;
            }
        }
    }

    /**
     * These counts must match the switch cases in getItemClass: 12 on pages 0 and 1, 13 on page 2;
     * any page other than 2 counts as 12.
     */
    private int getPageItemCount(int page) {
        if (page == 2) return 13;
        return 12;
    }

    /**
     * The item is built from the current page, selected and quantity fields, so it matches what
     * the window last showed.
     */
    private void createMaterial() {
        Class<? extends MaterialItem> cls = getItemClass(page, selected);

        MaterialItem item = Reflection.newInstance(cls);
        if (item != null) {
            item.quantity(quantity);
            item.identify();
            // The message is logged only when collect succeeds; otherwise the stack is dropped at
            // curUser, or at Dungeon.hero when curUser is null.
            if (item.collect()) {
                GLog.i(Messages.get(this, "obtained_fmt", item.name(), quantity));
            } else {
                item.doDrop(curUser != null ? curUser : Dungeon.hero);
            }
        }
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        // The keys must match those read in restoreFromBundle.
        bundle.put("page", page);
        bundle.put("selected", selected);
        bundle.put("quantity", quantity);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        page = bundle.getInt("page");
        selected = bundle.getInt("selected");
        quantity = bundle.getInt("quantity");
    }
}
