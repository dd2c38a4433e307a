/*
 * A test-mode generator item that builds a chosen trinket on demand. Its "GIVE" action fills the
 * shared class list once and opens a settings window. In that window, tabs filter the list into
 * displayedTrinkets, a grid of slot buttons picks an index (trinket_id), a level bar sets
 * levelToGen and a toggle sets cursed. The create button then makes a fresh instance of the
 * selected class, sets it up and gives it to the hero or drops it. The four settings are written
 * to and read from the item's bundle, so they survive saving.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.HeavyTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.Camera;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.Compass;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.EiffelTowerModel;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.ElasticMushroom;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.LiquidBag;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.LittleFishDoll;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.LongTelescope;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.WhiteLightMagnifier;
import com.obletra.shatteredpixeldungeon.items.trinket_u.heavytype.YaliX5Key;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.CrystalNecklace;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.DriedSnake;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.FeatherHat;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.LeftMonocle;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.LuckyFourLeafClover;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.MagicEraser;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.OrigamiBoat;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.PlushMouseHairpin;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.RedLeafFlower;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.RightMonocle;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.SeedlingArrow;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.ShortTelescope;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.SimpleThermalImaging;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.StarHairpins;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUHSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUSSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

public class TestTrinket extends TestGenerator{

    public TestTrinket() {
        // displayedTrinkets is created here per instance, while the full class list it is filtered
        // from is static and shared.
        image = ItemSpriteSheet.TRINKET_HOLDER;
        displayedTrinkets = new ArrayList<>();
    }
    
    private boolean cursed = false;
    private int levelToGen = 0;
    /**
     * Index into displayedTrinkets, not into trinketList, so the same number names a different
     * class under each category tab.
     */
    private int trinket_id = 0;

    /**
     * Holds one of the CAT_ constants and is saved in the bundle.
     */
    private int currentCategory = CAT_ALL;
    
    /**
     * Shared by every instance and filled only once. Its order is the order of the icon grid, and
     * its size fixes how many slot buttons each window makes.
     */
    private static ArrayList<Class<? extends EquipTrinket>> trinketList = new ArrayList<>();
    
    /**
     * Always a subset of trinketList in the same order, rebuilt by filterAndRebuildTrinketGrid
     * whenever the category is set.
     */
    private ArrayList<Class<? extends EquipTrinket>> displayedTrinkets;
    
    /**
     * These values are stored as plain ints under "current_category", so changing them changes
     * what a saved item restores to.
     */
    private static final int CAT_ALL = 0;
    private static final int CAT_STATIC = 1;
    private static final int CAT_DYNAMIC = 2;
    private static final int CAT_HEAVY = 3;

    /**
     * The isEmpty guard makes repeated calls harmless. Both execute and the window constructor
     * call it, so the list is filled before anything reads it.
     */
    private static void initTrinketList() {
        if (!trinketList.isEmpty()) return;
        
        // Static Trinkets
        trinketList.add(StarHairpins.class);
        trinketList.add(MagicEraser.class);
        trinketList.add(LuckyFourLeafClover.class);
        trinketList.add(ShortTelescope.class);
        trinketList.add(FeatherHat.class);
        trinketList.add(OrigamiBoat.class);
        trinketList.add(CrystalNecklace.class);
        trinketList.add(SimpleThermalImaging.class);
        trinketList.add(LeftMonocle.class);
        trinketList.add(RightMonocle.class);
        trinketList.add(SeedlingArrow.class);
        trinketList.add(RedLeafFlower.class);
        trinketList.add(DriedSnake.class);
        trinketList.add(PlushMouseHairpin.class);
        
        // Dynamic Trinkets
        trinketList.add(LiquidBag.class);
        trinketList.add(Compass.class);
        trinketList.add(EiffelTowerModel.class);
        trinketList.add(LongTelescope.class);
        trinketList.add(Camera.class);
        trinketList.add(WhiteLightMagnifier.class);
        trinketList.add(LittleFishDoll.class);
        trinketList.add(ElasticMushroom.class);
        
        // Heavy Trinkets
        trinketList.add(YaliX5Key.class);
    }
    
    @Override
    public ArrayList<String> actions( Hero hero ) {
        return super.actions(hero);
    }
    
    @Override
    public void execute( Hero hero, String action ) {
        super.execute(hero, action);
        
        // curUser is stored here because createTrinket later drops the item at this hero when it
        // cannot be collected.
        curUser = hero;
        curItem = this;
        
        // Only "GIVE" opens the window; every other action is left to the superclass call above.
        if (action.equals("GIVE")){
            initTrinketList();
            GameScene.show(new SettingsWindow());
        }
    }
    
    /**
     * Each press makes a brand-new instance by reflection, so pressing repeatedly yields separate
     * items. It returns silently when the selection is out of range or instantiation returns null.
     */
    private void createTrinket(){
        if(displayedTrinkets.isEmpty() || trinket_id < 0 || trinket_id >= displayedTrinkets.size()) return;

        EquipTrinket trinket = Reflection.newInstance(displayedTrinkets.get(trinket_id));
        if(trinket == null) return;

        trinket.level(levelToGen);
        trinket.cursed = cursed;
        trinket.identify();

        // The "gained" message is logged only when collect succeeds; otherwise the trinket is
        // dropped with no message.
        if (trinket.collect()) {
            GLog.i(Messages.get(TestTrinket.class, "gained", cleanName(trinket)));
        } else {
            trinket.doDrop(curUser);
        }
    }

    /**
     * Uses the localized name unless it is null or starts with "Ms:". Otherwise it splits the
     * class's simple name wherever a lowercase letter is followed by an uppercase one.
     * "LuckyFourLeafClover" becomes "Lucky Four Leaf Clover" and "YaliX5Key" becomes "Yali X5Key",
     * because the digit 5 is not lowercase.
     */
    private static String cleanName(EquipTrinket t) {
        if (t == null) return "";
        String name = Messages.get(t, "name");
        if (name != null && !name.startsWith("Ms:")) return name;
        String className = t.getClass().getSimpleName();
        return className.replaceAll("(?<=[a-z])(?=[A-Z])", " ");
    }

    /**
     * The keys written here must match the ones read in restoreFromBundle.
     */
    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("is_cursed",cursed);
        bundle.put("level_to_gen",levelToGen);
        bundle.put("trinket_id",trinket_id);
        bundle.put("current_category", currentCategory);
    }
    
    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        cursed = bundle.getBoolean("is_cursed");
        levelToGen = bundle.getInt("level_to_gen");
        // A restored index may be out of range for the restored category.
        // filterAndRebuildTrinketGrid clamps it when the window opens.
        trinket_id = bundle.getInt("trinket_id");
        currentCategory = bundle.getInt("current_category");
    }
    
    //a place for trinket options, level between 0-10
    private class SettingsWindow extends Window {

        /**
         * Pixel sizes used by layout for each square slot button and for the spacing between every
         * row and column.
         */
        private static final int BTN_SIZE = 18;
        private static final int GAP = 2;
        private final int winW;

        // ---- UI widgets ----
        private TestUi.PillBtn b_tabAll, b_tabStatic, b_tabDynamic, b_tabHeavy;
        private TestUi.StepLevelBar levelBar;
        private RedButton b_hub;
        private TestUi.ToggleBox c_curse;
        private RenderedTextBlock t_selectedTrinket;
        /**
         * Holds one button per class in trinketList. Button i shows displayedTrinkets.get(i) and
         * is hidden when i is past the filtered list's end.
         */
        private ArrayList<TestUi.SlotBtn> iconButtons = new ArrayList<>();
        private RedButton b_create;

        /**
         * The three calls at the end must come after every widget exists.
         * updateSelectedTrinketText ends in layout, which positions all of them and needs
         * displayedTrinkets already filtered.
         */
        public SettingsWindow(){
            winW = TestUi.subWidth();

            initTrinketList();

            createTabButtons();
            // 圖示格子：依護符總數預先產生按鈕，再依分類顯示
            int cap = trinketList.size();
            // Enough buttons are made for the "all" tab. Narrower tabs hide the surplus instead of
            // recreating buttons.
            for (int i = 0; i < cap; i++) {
                // The anonymous class can only capture an effectively final copy of the loop
                // index.
                final int j = i;
                TestUi.SlotBtn btn = new TestUi.SlotBtn() {
                    @Override protected void onClick() {
                        // Clicks on slots beyond the current filtered list are ignored, so
                        // trinket_id never leaves its range this way.
                        if (j >= displayedTrinkets.size()) return;
                        trinket_id = j;
                        refreshIconHighlight();
                        updateSelectedTrinketText();
                        super.onClick();
                    }
                };
                add(btn);
                iconButtons.add(btn);
            }

            t_selectedTrinket = PixelScene.renderTextBlock("", 6);
            t_selectedTrinket.maxWidth(winW);
            t_selectedTrinket.hardlight(Window.TITLE_COLOR);
            add(t_selectedTrinket);

            // The callback writes the chosen value straight into levelToGen, so it is both used by
            // createTrinket and saved in the bundle.
            levelBar = new TestUi.StepLevelBar(levelToGen, 0, 10, new int[]{0,3,6,10}, val -> levelToGen = val);
            add(levelBar);

            b_hub = TestUi.returnHubButton(this);
            add(b_hub);

            c_curse = new TestUi.ToggleBox(Messages.get(TestTrinket.class, "cursed"), 6) {
                // checked() is read after super.onClick() so it reflects the state that call
                // leaves the box in.
                @Override protected void onClick() { super.onClick(); cursed = checked(); }
            };
            // The box starts from the persisted flag, so reopening the window shows the last
            // choice.
            c_curse.checked(cursed);
            add(c_curse);

            b_create = new RedButton(Messages.get(TestTrinket.class, "create"), 6) {
                // The window is not hidden here, so several trinkets can be made in a row with the
                // same settings.
                @Override protected void onClick() { createTrinket(); }
            };
            add(b_create);

            updateTabStyles();
            filterAndRebuildTrinketGrid();
            updateSelectedTrinketText();
        }

        private void createTabButtons() {
            b_tabAll = new TestUi.PillBtn(Messages.get(TestTrinket.class, "tab_all"), 6) {
                @Override protected void onClick() { setCategory(CAT_ALL); }
            };
            add(b_tabAll);

            b_tabStatic = new TestUi.PillBtn(Messages.get(TestTrinket.class, "tab_static"), 6) {
                @Override protected void onClick() { setCategory(CAT_STATIC); }
            };
            add(b_tabStatic);

            b_tabDynamic = new TestUi.PillBtn(Messages.get(TestTrinket.class, "tab_dynamic"), 6) {
                @Override protected void onClick() { setCategory(CAT_DYNAMIC); }
            };
            add(b_tabDynamic);

            b_tabHeavy = new TestUi.PillBtn(Messages.get(TestTrinket.class, "tab_heavy"), 6) {
                @Override protected void onClick() { setCategory(CAT_HEAVY); }
            };
            add(b_tabHeavy);
        }

        private void setCategory(int cat) {
            // Clicking the active tab does nothing and keeps the current selection.
            if (currentCategory == cat) return;
            currentCategory = cat;
            // 分類變更後，清除當前選取
            trinket_id = 0;
            updateTabStyles();
            filterAndRebuildTrinketGrid();
            updateSelectedTrinketText();
        }

        private void updateTabStyles() {
            b_tabAll.setSelected(currentCategory == CAT_ALL);
            b_tabStatic.setSelected(currentCategory == CAT_STATIC);
            b_tabDynamic.setSelected(currentCategory == CAT_DYNAMIC);
            b_tabHeavy.setSelected(currentCategory == CAT_HEAVY);
        }

        /**
         * Each class is instantiated only to test its base type. A null instance fails every
         * instanceof check, so it appears only under the "all" tab.
         */
        private void filterAndRebuildTrinketGrid() {
            displayedTrinkets.clear();
            for (Class<? extends EquipTrinket> clazz : trinketList) {
                EquipTrinket temp = Reflection.newInstance(clazz);
                boolean include = false;

                if (currentCategory == CAT_ALL) {
                    include = true;
                } else if (currentCategory == CAT_STATIC && temp instanceof StaticTrinket) {
                    include = true;
                } else if (currentCategory == CAT_DYNAMIC && temp instanceof DynamicTrinket) {
                    include = true;
                } else if (currentCategory == CAT_HEAVY && temp instanceof HeavyTrinket) {
                    include = true;
                }

                if (include) {
                    displayedTrinkets.add(clazz);
                }
            }

            // 調整 trinket_id
            int length = displayedTrinkets.size();
            if (length > 0) {
                // Clamps to the valid range. For example, a restored index of 20 under the heavy
                // tab (one entry) becomes min(20, 0) = 0.
                trinket_id = Math.max(0, Math.min(trinket_id, length - 1));
            } else {
                trinket_id = 0;
            }

            // 顯示或隱藏圖示
            for (int i = 0; i < iconButtons.size(); i++) {
                TestUi.SlotBtn btn = iconButtons.get(i);
                if (i < length) {
                    btn.active = true;
                    btn.visible = true;
                    
                    // 重新產生圖示
                    Image old = btn.icon();
                    EquipTrinket temp = Reflection.newInstance(displayedTrinkets.get(i));
                    Image im;
                    // The sprite sheet is chosen by the trinket's base type, and temp.image is
                    // used as a frame index into that sheet. Math.toIntExact throws
                    // ArithmeticException if the value is outside int range.
                    if (temp instanceof StaticTrinket) {
                        im = new Image("fpd/png/trinket_u_s.png");
                        im.frame(TrinketUSSpriteSheet.film.get(Math.toIntExact(temp.image)));
                    } else if (temp instanceof DynamicTrinket) {
                        im = new Image("fpd/png/trinket_u_d.png");
                        im.frame(TrinketUDSpriteSheet.film.get(Math.toIntExact(temp.image)));
                    } else if (temp instanceof HeavyTrinket) {
                        im = new Image("fpd/png/trinket_u_h.png");
                        im.frame(TrinketUHSpriteSheet.film.get(Math.toIntExact(temp.image)));
                    } else {
                        im = new Image("sprites/items.png");
                        im.frame(ItemSpriteSheet.film.get(temp != null ? Math.toIntExact(temp.image) : 0));
                    }
                    im.scale.set(1f);
                    btn.icon(im);
                    // The previous icon is destroyed only after the new one is attached.
                    if (old != null) old.destroy();

                    // 僅更新 selected 狀態，不重新設置大小
                    btn.setSelected(i == trinket_id);
                } else {
                    btn.active = false;
                    btn.visible = false;
                }
            }
        }

        /**
         * Updates highlight state only, without rebuilding icons or relaying out, since a click
         * changes the selection and not the list.
         */
        private void refreshIconHighlight() {
            for (int i = 0; i < displayedTrinkets.size() && i < iconButtons.size(); i++) {
                iconButtons.get(i).setSelected(i == trinket_id);
            }
        }

        /**
         * Places widgets top to bottom with a running y cursor, then sizes the window to fit the
         * result.
         */
        private void layout() {
            float y = 2;

            // 分類 Tabs
            float tabWidth = (winW - GAP * 3) / 4f;
            b_tabAll.setRect(0, y, tabWidth, 13);
            b_tabStatic.setRect(tabWidth + GAP, y, tabWidth, 13);
            b_tabDynamic.setRect((tabWidth + GAP) * 2, y, tabWidth, 13);
            b_tabHeavy.setRect((tabWidth + GAP) * 3, y, winW - (tabWidth + GAP) * 3, 13);
            y = b_tabAll.bottom() + GAP;

            // 圖示格子：每列置中排列
            int length = displayedTrinkets.size();
            // Trace with winW 120 and 23 trinkets: perRow = 120 / 20 = 6, t_row = 22 / 6 + 1 = 4.
            // The last row holds 23 - 18 = 5 buttons, centered at left = (120 - (90 + 8)) / 2 =
            // 11. Full rows start at (120 - 118) / 2 = 1.
            int perRow = Math.max(4, winW / (BTN_SIZE + GAP));
            int t_row = (length > 0) ? ((length - 1) / perRow + 1) : 0;
            for (int i = 0; i < length && i < iconButtons.size(); i++) {
                int r = i / perRow;
                int c = i % perRow;
                int rowLen = (r + 1 < t_row) ? perRow : (length - (t_row - 1) * perRow);
                float left = (winW - (rowLen * BTN_SIZE + (rowLen - 1) * GAP)) / 2f;
                iconButtons.get(i).setRect(left + c * (BTN_SIZE + GAP), y + r * (BTN_SIZE + GAP), BTN_SIZE, BTN_SIZE);
            }
            // Adds the grid's height plus one gap. With 4 rows that is 4*18 + 3*2 + 2 = 80; with
            // no rows only the gap is added.
            y += (t_row * BTN_SIZE + Math.max(0, t_row - 1) * GAP) + GAP;
            t_selectedTrinket.setPos(0, y);
            y = t_selectedTrinket.bottom() + GAP;
            levelBar.setRect(0, y, winW, 14);
            y = levelBar.bottom() + GAP + 1;

            // The bottom row splits into three equal buttons, and the create button absorbs any
            // leftover width.
            float btnW = (winW - GAP * 2) / 3f;
            b_hub.setRect(0, y, btnW, 16);
            c_curse.setRect(btnW + GAP, y, btnW, 16);
            b_create.setRect((btnW + GAP) * 2, y, winW - (btnW + GAP) * 2, 16);

            resize(winW, (int)(b_create.bottom() + GAP));
        }

        private void updateSelectedTrinketText() {
            // The guard covers calls made before the text block is created in the constructor.
            if (t_selectedTrinket == null) return;
            // An empty or out-of-range selection blanks the text but still relays out, because the
            // text height affects everything below it.
            if (displayedTrinkets.isEmpty() || trinket_id < 0 || trinket_id >= displayedTrinkets.size()) {
                t_selectedTrinket.text("");
                layout();
                return;
            }
            EquipTrinket temp = Reflection.newInstance(displayedTrinkets.get(trinket_id));
            t_selectedTrinket.text(Messages.get(TestTrinket.class, "selected_fmt", cleanName(temp)));
            layout();
        }
    }
}
