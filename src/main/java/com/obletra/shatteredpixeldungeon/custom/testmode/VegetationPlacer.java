/*
 * A debug item that places and removes multi-cell tree features and stamps orchard rooms onto the
 * current level. execute sends each action either to a cell selector (placer, remover, roomPlacer)
 * or to one of two windows. The windows write straight into this item's fields, and the listeners
 * read those fields when a cell is picked. Placement adds a TreeFeature to level.customWalls and
 * sets terrain 101 on its cells; removal finds it again through findTreeAt. All five settings are
 * saved and restored through the bundle keys at the end.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.keys.IronKey;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.TreeFeature;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.TreeType;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.OrchardRoom;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.FoodSpriteSheet;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.ui.CheckBox;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * Test item for placing and removing tree features and orchard rooms.
 */
public class VegetationPlacer extends TestItem {

    /**
     * Action keys, returned by actions and matched by string equality in actionName and execute.
     */
    public static final String AC_PLACE = "place";
    public static final String AC_SELECT = "select";
    public static final String AC_ORCHARD = "orchard";
    public static final String AC_REMOVE = "remove";

    /**
     * Index into TreeType.values(). Every read takes it modulo the number of types, so an index
     * past the end still picks a type; for example, index 7 with 5 types picks type 2.
     */
    private int selectedIndex = 2;
    /**
     * Copied into each new tree's hasFruit, and chooses the fruited or harvested frame in the
     * selection window preview.
     */
    private boolean withFruit = true;
    /**
     * When true, placer and remover reopen cell selection after each picked cell instead of
     * handing control back.
     */
    private boolean continuousPlacement = true;

    // Orchard room config (set by WndOrchardConfig)
    private int customRoomW = 10;
    /**
     * Orchard room size in cells; the config window keeps W within 5..20 and H within 5..16.
     */
    private int customRoomH = 6;

    /**
     * A null target (selection cancelled) or a missing level ends placement with curUser.next().
     * The result of placeTree is ignored, so continuous mode re-arms even after a rejected cell.
     */
    private final CellSelector.Listener placer = new CellSelector.Listener() {
        @Override
        public void onSelect(Integer target) {
            if (target != null && Dungeon.level != null) {
                placeTree(target);
                if (continuousPlacement) {
                    GameScene.selectCell(placer);
                } else if (curUser != null) {
                    curUser.next();
                }
            } else if (curUser != null) {
                curUser.next();
            }
        }

        @Override
        public String prompt() {
            TreeType[] types = TreeType.values();
            TreeType sel = types[selectedIndex % types.length];
            // The prompt is filled with title, width, height and either the continuous suffix or
            // an empty string.
            return Messages.get(VegetationPlacer.class, "prompt_place",
                sel.title(), sel.width, sel.height,
                continuousPlacement ? Messages.get(VegetationPlacer.class, "cont_suffix") : "");
        }
    };

    /** Places an orchard room centered on the selected cell. */
    private final CellSelector.Listener roomPlacer = new CellSelector.Listener() {
        @Override
        public void onSelect(Integer target) {
            if (target == null || Dungeon.level == null) {
                if (curUser != null) curUser.next();
                return;
            }

            // The room is built from the configured size at the moment the cell is picked, not
            // when the window was opened.
            int w = customRoomW;
            int h = customRoomH;
            // Integer halving puts the extra column or row of an even size before the centre. For
            // example, with w=10, h=6 and a click at (20,15): left=15, top=12, right=24,
            // bottom=17, so there are five columns left of the click and four to its right.
            int halfW = w / 2;
            int halfH = h / 2;

            // Calculate room bounds (centered on clicked cell)
            int cx = target % Dungeon.level.width();
            int cy = target / Dungeon.level.width();

            int left = cx - halfW;
            int top = cy - halfH;
            int right = left + w - 1;
            int bottom = top + h - 1;

            // Choose mode based on stored config
            boolean wideMode = w >= 8 && h >= 5;

            // Create orchard room
            OrchardRoom room = new OrchardRoom(wideMode);
            // The bounds passed to set are inclusive, which is why right and bottom subtract 1
            // from the size.
            room.set(left, top, right, bottom);

            // Ensure room is within level bounds
            if (room.left < 1 || room.top < 1
                    || room.right >= Dungeon.level.width() - 1
                    || room.bottom >= Dungeon.level.height() - 1) {
                GLog.w(Messages.get(VegetationPlacer.class, "err_room_bounds"));
                if (curUser != null) curUser.next();
                return;
            }

            // Add entrance door (south)
            Room.Door entrance = new Room.Door(cx, room.bottom);
            room.connected.put(room, entrance);

            // Paint room into level
            room.paint(Dungeon.level);

            // Build level structures
            Dungeon.level.cleanWalls();
            Dungeon.level.buildFlagMaps();

            // Explicitly mark every room cell as visited+mapped for fog-of-war
            for (int ry = room.top; ry <= room.bottom; ry++) {
                for (int rx = room.left; rx <= room.right; rx++) {
                    int p = rx + ry * Dungeon.level.width();
                    Dungeon.level.visited[p] = true;
                    Dungeon.level.mapped[p] = true;
                }
            }

            GameScene.updateMap();
            // Each placed room also drops an IronKey for the current depth at the hero's position,
            // with its drop animation.
            Dungeon.level.drop(new IronKey(Dungeon.depth), Dungeon.hero.pos).sprite.drop();
            Dungeon.observe();
            GameScene.flash(0xFFFFFF);

            GLog.p(Messages.get(VegetationPlacer.class, "msg_room_placed", w, h));

            if (curUser != null) curUser.next();
        }

        @Override
        public String prompt() {
            return Messages.get(VegetationPlacer.class, "prompt_room",
                customRoomW, customRoomH);
        }
    };

    /**
     * Checks run in order: a tree feature covering the cell, then a bare terrain-101 cell with no
     * feature (reset to EMPTY), otherwise a warning. Re-arming follows the same continuous rule as
     * placer.
     */
    private final CellSelector.Listener remover = new CellSelector.Listener() {
        @Override
        public void onSelect(Integer target) {
            if (target != null && Dungeon.level != null) {
                TreeFeature tree = findTreeAt(target);
                if (tree != null) {
                    // A tree without a type is still removable; a generic name is used for the log
                    // message.
                    String tName = tree.treeType != null
                        ? tree.treeType.title()
                        : Messages.get(VegetationPlacer.class, "fallback_tree");
                    tree.remove();
                    GLog.i(Messages.get(VegetationPlacer.class, "msg_removed", tName));
                } else if (Dungeon.level.map[target] == 101) {
                    Level.set(target, Terrain.EMPTY, Dungeon.level);
                    GLog.i(Messages.get(VegetationPlacer.class, "msg_removed_tile"));
                } else {
                    GLog.w(Messages.get(VegetationPlacer.class, "err_no_tree"));
                }
                if (continuousPlacement) {
                    GameScene.selectCell(remover);
                } else if (curUser != null) {
                    curUser.next();
                }
            } else if (curUser != null) {
                curUser.next();
            }
        }

        @Override
        public String prompt() {
            return Messages.get(VegetationPlacer.class, "prompt_remove",
                continuousPlacement ? Messages.get(VegetationPlacer.class, "cont_suffix") : "");
        }
    };

    /**
     * Sungrass seed icon; tapping the item defaults to placing trees.
     */
    public VegetationPlacer() {
        image = ItemSpriteSheet.SEED_SUNGRASS;
        defaultAction = AC_PLACE;
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        // The four tool actions are added after whatever the base item offers.
        ArrayList<String> actions = super.actions(hero);
        actions.add(AC_PLACE);
        actions.add(AC_SELECT);
        actions.add(AC_ORCHARD);
        actions.add(AC_REMOVE);
        return actions;
    }

    @Override
    public String actionName(String action, Hero hero) {
        if (action.equals(AC_PLACE)) return Messages.get(this, "ac_place");
        if (action.equals(AC_SELECT)) return Messages.get(this, "ac_select");
        if (action.equals(AC_ORCHARD)) return Messages.get(this, "ac_orchard");
        if (action.equals(AC_REMOVE)) return Messages.get(this, "ac_remove");
        return super.actionName(action, hero);
    }

    @Override
    public void execute(Hero hero, String action) {
        // The base action runs first. The window actions only open a window, and the cell actions
        // arm a cell selector.
        super.execute(hero, action);
        if (action.equals(AC_PLACE)) {
            GameScene.selectCell(placer);
        } else if (action.equals(AC_SELECT)) {
            GameScene.show(new WndTreeSelect());
        } else if (action.equals(AC_ORCHARD)) {
            GameScene.show(new WndOrchardConfig());
        } else if (action.equals(AC_REMOVE)) {
            GameScene.selectCell(remover);
        }
    }

    /**
     * Find a TreeFeature occupying a cell, searching customWalls and customTiles.
     */
    public static TreeFeature findTreeAt(int cell) {
        // Searches customWalls before customTiles and returns the first TreeFeature whose
        // occupiedCells holds the cell. Returns null when there is no level or no match, and each
        // list is skipped when it is null.
        if (Dungeon.level == null) return null;

        if (Dungeon.level.customWalls != null) {
            for (CustomTilemap ct : Dungeon.level.customWalls) {
                if (ct instanceof TreeFeature tf && tf.occupiedCells.contains(cell)) {
                    return tf;
                }
            }
        }

        if (Dungeon.level.customTiles != null) {
            for (CustomTilemap ct : Dungeon.level.customTiles) {
                if (ct instanceof TreeFeature tf && tf.occupiedCells.contains(cell)) {
                    return tf;
                }
            }
        }

        return null;
    }

    /**
     * Validates the anchor row, clears nearby trees, then creates the feature, writes terrain 101
     * over its cells and adds it to the scene. Returns false on any rejected cell and true once
     * the tree is added.
     */
    private boolean placeTree(int cell) {
        TreeType[] types = TreeType.values();
        TreeType type = types[selectedIndex % types.length];

        int lvlW = Dungeon.level.width();
        int lvlLen = Dungeon.level.length();

        // Check if cell is valid
        for (int dx = 0; dx < type.width; dx++) {
            int targetCell = cell + dx;
            if (targetCell < 0 || targetCell >= lvlLen) {
                GLog.w(Messages.get(this, "err_bounds"));
                return false;
            }
            // The hero's cell is tested directly in addition to the general character lookup.
            if (targetCell == Dungeon.hero.pos || Actor.findChar(targetCell) != null) {
                GLog.w(Messages.get(this, "err_char"));
                return false;
            }
            int terr = Dungeon.level.map[targetCell];
            // WALL, WALL_DECO and CHASM block placement
            if (terr == Terrain.WALL || terr == Terrain.WALL_DECO || terr == Terrain.CHASM) {
                GLog.w(Messages.get(this, "err_terrain"));
                return false;
            }
        }

        // Remove any existing trees in the vicinity to prevent overlapping
        for (int dx = -2; dx <= type.width + 1; dx++) {
            for (int dy = -1; dy <= type.height; dy++) {
                int targetCell = cell + dx + dy * lvlW;
                // Only array bounds are tested, so offsets near a side edge reach into the
                // neighbouring row.
                if (targetCell >= 0 && targetCell < lvlLen) {
                    TreeFeature oldTree = findTreeAt(targetCell);
                    if (oldTree != null) {
                        oldTree.remove();
                    }
                }
            }
        }

        // Create and add the tree feature
        TreeFeature tree = new TreeFeature(type, cell, lvlW);
        tree.hasFruit = withFruit;
        // If the cell already holds tree terrain (101), store GRASS as the original terrain instead
        tree.originalTerrain =
            Dungeon.level.map[cell] == 101 ? Terrain.GRASS : Dungeon.level.map[cell];
        // Stored in customWalls, the list findTreeAt searches first.
        Dungeon.level.customWalls.add(tree);

        // Set terrain to tree terrain (101) for all occupied cells
        for (int c : tree.occupiedCells) {
            Level.set(c, 101, Dungeon.level);
        }

        // Adds the tree to the scene (the true flag is passed as given), then Dungeon.observe()
        // refreshes what the hero can see.
        GameScene.add(tree, true);
        Dungeon.observe();

        GLog.p(Messages.get(this, "msg_placed", type.title(), type.width, type.height,
            withFruit ? Messages.get(this, "fruit_yes") : Messages.get(this, "fruit_no")));
        // placer's listener discards this result; only the log messages report failure.
        return true;
    }

    @Override
    public String name() {
        // The item name carries the title of the currently selected tree type.
        TreeType[] types = TreeType.values();
        TreeType type = types[selectedIndex % types.length];
        return Messages.get(this, "name", type.title());
    }

    @Override
    public String desc() {
        TreeType[] types = TreeType.values();
        TreeType type = types[selectedIndex % types.length];
        // The description reports the selected type, its size, the fruit state and the placement
        // mode.
        return Messages.get(this, "desc", type.title(), type.width, type.height,
            withFruit ? Messages.get(this, "state_fruited") : Messages.get(this, "state_harvested"),
            continuousPlacement ? Messages.get(this, "mode_cont") : Messages.get(this, "mode_single"));
    }

    /**
     * Caps the window to the UI camera. Landscape gives 236 wide at most, less a 16-pixel margin
     * on narrow screens; for example, a 200-wide camera gives 184. Portrait gives at most 136 with
     * a 10-pixel margin.
     */
    private static int getWinW() {
        return PixelScene.landscape() ? Math.min(236, PixelScene.uiCamera.width - 16)
            : Math.min(136, PixelScene.uiCamera.width - 10);
    }
    /**
     * Landscape height is at most 156 and portrait at most 210, both kept 14 pixels inside the
     * camera height.
     */
    private static int getWinH() {
        return PixelScene.landscape() ? Math.min(156, PixelScene.uiCamera.height - 14)
            : Math.min(210, PixelScene.uiCamera.height - 14);
    }

    // ========== Tree Selection Window ==========

    public static class ScrollTreeButton extends RedButton {
        /**
         * Ordinal of this button's type in TreeType.values(), passed back to the window on click.
         */
        private final int index;
        private final WndTreeSelect window;

        public ScrollTreeButton(TreeType type, int index, WndTreeSelect window, int fontSize) {
            // The label reads "Title (W×H)", and the icon is the type's fruit frame from the food
            // sheet.
            super(type.title() + " (" + type.width + "\u00d7" + type.height + ")", fontSize);
            this.index = index;
            this.window = window;
            Image icon = new Image("fpd/png/food_items.png");
            icon.frame(FoodSpriteSheet.film.get(type.fruitSprite()));
            icon(icon);
            leftJustify = true;
        }

        /**
         * The button's own hot area is shrunk to zero so it takes no touches itself. Taps reach it
         * only through click(), which the scroll pane calls with content coordinates.
         */
        @Override
        protected void layout() {
            super.layout();
            if (hotArea != null) {
                hotArea.width = 0;
                hotArea.height = 0;
            }
        }

        /**
         * Manual hit test against the button's bounds. It returns true on a hit so the pane's loop
         * stops at the first button that takes the tap.
         */
        public boolean click(float x, float y) {
            if (active && x >= left() && x <= right() && y >= top() && y <= bottom()) {
                Sample.INSTANCE.play("sounds/click.mp3");
                this.onClick();
                return true;
            }
            return false;
        }

        @Override
        protected void onClick() {
            // Base click behaviour runs first, then the window records this index as the
            // selection.
            super.onClick();
            window.selectTree(index);
        }
    }

    /**
     * Shows a preview and details for the selected type, the fruit and continuous toggles, action
     * buttons and a scrollable type list. The layout is split by screen orientation.
     */
    private class WndTreeSelect extends Window {
        private Image treePreview;
        private TextureFilm treeFilm;
        private RenderedTextBlock txtTitle;
        private RenderedTextBlock txtSpecs;
        private RenderedTextBlock txtDesc;
        private ScrollPane sp;
        /**
         * Filled in TreeType.values() order, so a button's list position equals its type index,
         * which updateSelection relies on.
         */
        private ArrayList<ScrollTreeButton> treeButtons = new ArrayList<>();

        public WndTreeSelect() {
            // Window size comes from the camera-clamped helpers; the layout below reads it back
            // through width and height.
            super(getWinW(), getWinH());

            boolean landscape = PixelScene.landscape();
            int winW = width;
            int winH = height;

            // Tree preview
            treeFilm = new TextureFilm("fpd/png/large_trees.png", 32, 32);
            treePreview = new Image("fpd/png/large_trees.png");
            add(treePreview);

            txtTitle = PixelScene.renderTextBlock(8);
            txtTitle.hardlight(Window.TITLE_COLOR);
            add(txtTitle);

            txtSpecs = PixelScene.renderTextBlock(6);
            add(txtSpecs);

            txtDesc = PixelScene.renderTextBlock(6);
            txtDesc.hardlight(0x88FF88);
            add(txtDesc);

            // Title
            RenderedTextBlock title = PixelScene.renderTextBlock(Messages.get(VegetationPlacer.class, "wnd_title"), 9);
            title.hardlight(Window.TITLE_COLOR);
            title.setPos(2, 2);
            add(title);

            // Checkboxes
            CheckBox cbFruit = new CheckBox(Messages.get(VegetationPlacer.class, "state_fruited")) {
                @Override
                protected void onClick() {
                    super.onClick();
                    // Writes the outer item's field directly, so the next tree placed uses it, and
                    // redraws the preview frame.
                    withFruit = checked();
                    updatePreview();
                }
            };
            cbFruit.checked(withFruit);
            add(cbFruit);

            CheckBox cbContinuous = new CheckBox(Messages.get(VegetationPlacer.class, "mode_cont")) {
                @Override
                protected void onClick() {
                    super.onClick();
                    // Takes effect on the next placer or remover selection, including the suffix
                    // shown in its prompt.
                    continuousPlacement = checked();
                }
            };
            cbContinuous.checked(continuousPlacement);
            add(cbContinuous);

            // Start Place button
            RedButton btnPlace = new RedButton(Messages.get(VegetationPlacer.class, "btn_start_place")) {
                @Override
                protected void onClick() {
                    // Closes the window, then arms placer with the settings as they stand now.
                    WndTreeSelect.this.hide();
                    GameScene.selectCell(placer);
                }
            };
            add(btnPlace);

            // Remove Mode button
            RedButton btnRemove = new RedButton(Messages.get(VegetationPlacer.class, "btn_remove_mode")) {
                @Override
                protected void onClick() {
                    WndTreeSelect.this.hide();
                    // Opens removal with the same continuous setting.
                    GameScene.selectCell(remover);
                }
            };
            add(btnRemove);

            // Close button
            RedButton btnClose = new RedButton(Messages.get(VegetationPlacer.class, "btn_close")) {
                @Override
                protected void onClick() {
                    WndTreeSelect.this.hide();
                }
            };
            add(btnClose);

            // Scroll pane list
            sp = new ScrollPane(new Component()) {
                // Forwards each tap to the list buttons in order until one reports a hit.
                @Override
                public void onClick(float x, float y) {
                    super.onClick(x, y);
                    for (ScrollTreeButton btn : treeButtons) {
                        if (btn.click(x, y)) break;
                    }
                }
            };
            add(sp);

            TreeType[] types = TreeType.values();
            // Each row takes 17 plus a 2-pixel gap, so row i starts at y = 19·i; for example, 6
            // types need 114 pixels of content.
            float itemH = 17;
            float gap = 2;

            if (landscape) {
                // === LANDSCAPE: top=preview+info, left=controls+buttons, right=scroll list ===
                float leftW = 100;

                // Preview + info (top)
                treePreview.x = 2; treePreview.y = 15;
                // Landscape puts a 100-wide control column on the left and the list from x=104 to
                // 2 pixels short of the right edge. For example, a 236-wide window gives a
                // 130-wide pane and 126-wide buttons.
                txtTitle.setPos(36, 15);
                txtSpecs.setPos(36, 26);
                txtDesc.setPos(36, 36);

                // Checkboxes (left)
                cbFruit.setRect(2, 50, leftW, 14);
                cbContinuous.setRect(2, 66, leftW, 14);

                // Action buttons (left)
                btnPlace.setRect(2, 84, leftW, 17);
                btnRemove.setRect(2, 103, leftW, 17);
                btnClose.setRect(2, 122, leftW, 15);

                // Scroll pane list (right)
                float rightX = leftW + 4;
                float rightW = winW - rightX - 2;

                RenderedTextBlock listTitle = PixelScene.renderTextBlock(Messages.get(VegetationPlacer.class, "list_title"), 7);
                listTitle.hardlight(0xCCCCCC);
                listTitle.setPos(rightX, 2);
                add(listTitle);

                float scrollY = 13;
                // The list fills the height from under its title down to 4 pixels above the window
                // bottom.
                float scrollH = winH - scrollY - 4;

                sp.setRect(rightX, scrollY, rightW, scrollH);
                float listContentW = rightW - 4;

                for (int i = 0; i < types.length; i++) {
                    ScrollTreeButton btn = new ScrollTreeButton(types[i], i, WndTreeSelect.this, 8);
                    btn.setRect(0, i * (itemH + gap), listContentW, itemH);
                    sp.content().add(btn);
                    treeButtons.add(btn);
                }

                sp.content().setSize(listContentW, types.length * (itemH + gap));
                // Starts the list scrolled to its top after the content size is set.
                sp.scrollTo(0, 0);

            } else {
                // === PORTRAIT: top=preview+info, middle=controls+scroll list, bottom=buttons ===

                // Preview + info (top)
                treePreview.x = 2; treePreview.y = 14;
                txtTitle.setPos(38, 14);
                txtSpecs.setPos(38, 25);
                txtDesc.setPos(38, 35);

                // Checkboxes (middle-top)
                float halfW = (winW - 6) / 2f;
                // Portrait halves the width minus 6 pixels of margins and gap for paired controls;
                // for example, width 136 gives 65 per half.
                float cbY = 49;
                cbFruit.setRect(2, cbY, halfW, 14);
                cbContinuous.setRect(2 + halfW + 2, cbY, halfW, 14);

                // Action buttons (bottom)
                float btnY1 = winH - 16 - 18;
                // Close sits on the bottom 16 pixels, and Place and Remove 18 pixels above it. For
                // example, height 210 puts them at 194 and 176, which leaves the list 109 high
                // starting at 65.
                float btnY2 = winH - 16;
                btnPlace.setRect(2, btnY1, halfW, 16);
                btnRemove.setRect(2 + halfW + 2, btnY1, halfW, 16);
                btnClose.setRect(2, btnY2, winW - 4, 14);

                // Scroll pane list (middle)
                float scrollY = 65;
                float scrollH = btnY1 - scrollY - 2;

                sp.setRect(2, scrollY, winW - 4, scrollH);
                float listContentW = winW - 8;

                for (int i = 0; i < types.length; i++) {
                    ScrollTreeButton btn = new ScrollTreeButton(types[i], i, WndTreeSelect.this, 8);
                    btn.setRect(0, i * (itemH + gap), listContentW, itemH);
                    sp.content().add(btn);
                    treeButtons.add(btn);
                }

                sp.content().setSize(listContentW, types.length * (itemH + gap));
                sp.scrollTo(0, 0);
            }

            // Run once the buttons exist, to highlight the stored selection and fill in the
            // preview texts.
            updateSelection();
        }

        @Override
        public void offset(int xOffset, int yOffset) {
            // After the window shifts, the pane is re-placed at its own position so it positions
            // itself again. sp is null until the constructor creates it, hence the guard.
            super.offset(xOffset, yOffset);
            if (sp != null) {
                sp.setPos(sp.left(), sp.top());
            }
        }

        @Override
        public void resize(int w, int h) {
            // Same re-placement after a resize; the guard also covers resize calls made before the
            // pane exists.
            super.resize(w, h);
            if (sp != null) {
                sp.setPos(sp.left(), sp.top());
            }
        }

        public void selectTree(int idx) {
            // Stored on the item itself, so name, desc and the next placement follow the choice.
            selectedIndex = idx;
            updateSelection();
        }

        private void updateSelection() {
            TreeType[] types = TreeType.values();
            for (int i = 0; i < treeButtons.size(); i++) {
                // Yellow marks the selected type and white all the others.
                if (i == selectedIndex % types.length) {
                    treeButtons.get(i).textColor(0xFFFF44);
                } else {
                    treeButtons.get(i).textColor(0xFFFFFF);
                }
            }
            updatePreview();
        }

        private void updatePreview() {
            TreeType[] types = TreeType.values();
            TreeType type = types[selectedIndex % types.length];

            // The frame follows the fruit toggle, not the state of any placed tree.
            treePreview.frame(treeFilm.get(withFruit ? type.fruitedFrame() : type.harvestedFrame()));

            txtTitle.text(type.title() + " (" + type.width + "\u00d7" + type.height + ")");
            txtSpecs.text(Messages.get(VegetationPlacer.class, "specs_fmt", type.width, type.height, type.maxHp));

            // createFruit may yield null, in which case a fallback fruit name is shown.
            Item sample = type.createFruit();
            String fName = sample != null ? sample.name() : Messages.get(VegetationPlacer.class, "fallback_fruit");
            txtDesc.text(Messages.get(VegetationPlacer.class, "fruit_desc_fmt", fName, type.fruitCount,
                withFruit ? Messages.get(VegetationPlacer.class, "tag_fruited") : Messages.get(VegetationPlacer.class, "tag_harvested")));
        }
    }

    /**
     * Window for adjusting orchard room dimensions before placement.
     * +/- adjusts W/H, preset buttons jump to preset sizes.
     */
    public class WndOrchardConfig extends Window {
        private RenderedTextBlock txtTitle;
        private RenderedTextBlock txtSize;
        private RenderedTextBlock txtMode;
        private RedButton btnWMinus, btnWPlus;
        private RedButton btnHMinus, btnHPlus;
        private RedButton btnPreset1, btnPreset2, btnPreset3, btnPreset4;
        private RedButton btnGenerate;
        private RedButton btnCancel;

        /**
         * Fixed 144×106 window. Controls are built first, then placed by layoutComponents, then
         * filled by updateDisplay.
         */
        public WndOrchardConfig() {
            int winW = 144;
            int winH = 106;
            resize(winW, winH);

            txtTitle = PixelScene.renderTextBlock(Messages.get(VegetationPlacer.class, "orchard_cfg_title"), 9);
            txtTitle.hardlight(0xFFFF44);
            add(txtTitle);

            txtSize = PixelScene.renderTextBlock("", 8);
            add(txtSize);

            txtMode = PixelScene.renderTextBlock("", 7);
            add(txtMode);

            // +/- buttons for W
            btnWMinus = new RedButton(Messages.get(VegetationPlacer.class, "btn_w_minus"), 8) {
                @Override
                protected void onClick() {
                    // Width never drops below 5; at 5, pressing minus leaves it at 5.
                    customRoomW = Math.max(5, customRoomW - 1);
                    updateDisplay();
                }
            };
            add(btnWMinus);

            btnWPlus = new RedButton(Messages.get(VegetationPlacer.class, "btn_w_plus"), 8) {
                @Override
                protected void onClick() {
                    // Width stops at 20.
                    customRoomW = Math.min(20, customRoomW + 1);
                    updateDisplay();
                }
            };
            add(btnWPlus);

            // +/- buttons for H
            btnHMinus = new RedButton(Messages.get(VegetationPlacer.class, "btn_h_minus"), 8) {
                @Override
                protected void onClick() {
                    // Height is also clamped to at least 5, which keeps the wide test down to the
                    // width alone.
                    customRoomH = Math.max(5, customRoomH - 1);
                    updateDisplay();
                }
            };
            add(btnHMinus);

            btnHPlus = new RedButton(Messages.get(VegetationPlacer.class, "btn_h_plus"), 8) {
                @Override
                protected void onClick() {
                    // Height stops at 16.
                    customRoomH = Math.min(16, customRoomH + 1);
                    updateDisplay();
                }
            };
            add(btnHPlus);

            // Preset buttons
            btnPreset1 = new RedButton("8\u00d75", 7) {
                @Override
                protected void onClick() {
                    // Every preset pair passes the wide test (W≥8, H≥5).
                    customRoomW = 8; customRoomH = 5;
                    updateDisplay();
                }
            };
            add(btnPreset1);

            btnPreset2 = new RedButton("10\u00d76", 7) {
                @Override
                protected void onClick() {
                    customRoomW = 10; customRoomH = 6;
                    updateDisplay();
                }
            };
            add(btnPreset2);

            btnPreset3 = new RedButton("12\u00d77", 7) {
                @Override
                protected void onClick() {
                    customRoomW = 12; customRoomH = 7;
                    updateDisplay();
                }
            };
            add(btnPreset3);

            btnPreset4 = new RedButton("14\u00d78", 7) {
                @Override
                protected void onClick() {
                    customRoomW = 14; customRoomH = 8;
                    updateDisplay();
                }
            };
            add(btnPreset4);

            // Generate button
            btnGenerate = new RedButton(Messages.get(VegetationPlacer.class, "btn_gen_center"), 8) {
                @Override
                protected void onClick() {
                    // Closes the window and waits for the centre cell; roomPlacer reads the size
                    // at that moment.
                    WndOrchardConfig.this.hide();
                    GameScene.selectCell(roomPlacer);
                }
            };
            add(btnGenerate);

            // Cancel button
            btnCancel = new RedButton(Messages.get(VegetationPlacer.class, "btn_cancel"), 8) {
                @Override
                protected void onClick() {
                    WndOrchardConfig.this.hide();
                    // Cancelling hands control back to the user without picking a cell.
                    if (curUser != null) curUser.next();
                }
            };
            add(btnCancel);

            // Layout
            layoutComponents(winW, winH);
            updateDisplay();
        }

        /**
         * Uses fixed pixel positions. Presets split 144−4−6 into four 33.5-wide buttons with
         * 2-pixel gaps. Generate is 98 wide, and Cancel is 40 wide at x=102.
         */
        private void layoutComponents(int winW, int winH) {
            float pad = 2;
            txtTitle.setPos(pad, 2);
            txtSize.setPos(pad, 15);
            txtMode.setPos(pad, 26);

            // W adjustment row
            btnWMinus.setRect(pad, 38, 32, 14);
            btnWPlus.setRect(pad + 34, 38, 32, 14);

            // H adjustment row
            btnHMinus.setRect(pad + 72, 38, 32, 14);
            btnHPlus.setRect(pad + 106, 38, 32, 14);

            // Preset row
            float pW = (winW - pad * 2 - 6) / 4f;
            btnPreset1.setRect(pad, 56, pW, 14);
            btnPreset2.setRect(pad + pW + 2, 56, pW, 14);
            btnPreset3.setRect(pad + (pW + 2) * 2, 56, pW, 14);
            btnPreset4.setRect(pad + (pW + 2) * 3, 56, pW, 14);

            // Generate + Cancel buttons
            btnGenerate.setRect(pad, winH - 20, winW - pad * 2 - 42, 18);
            btnCancel.setRect(winW - 42, winH - 20, 40, 18);
        }

        private void updateDisplay() {
            // Mirrors the wideMode test in roomPlacer, so the label matches the room that will be
            // built.
            boolean isWide = customRoomW >= 8 && customRoomH >= 5;
            txtSize.text(Messages.get(VegetationPlacer.class, "room_size_fmt",
                customRoomW, customRoomH));
            if (isWide) {
                txtMode.text(Messages.get(VegetationPlacer.class, "mode_wide"));
                txtMode.hardlight(0x88FF88);
            } else {
                txtMode.text(Messages.get(VegetationPlacer.class, "mode_narrow"));
                txtMode.hardlight(0xAAAAAA);
            }
        }
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        // Base item state is stored first, then the five tool settings under the keys below.
        super.storeInBundle(bundle);
        bundle.put(SELECTED_INDEX, selectedIndex);
        bundle.put(WITH_FRUIT, withFruit);
        bundle.put(CONTINUOUS, continuousPlacement);
        bundle.put(ROOM_W, customRoomW);
        bundle.put(ROOM_H, customRoomH);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // Index and fruit flag are always read. The other three are read only when present, so
        // bundles without them keep continuous mode on and a 10×6 room.
        selectedIndex = bundle.getInt(SELECTED_INDEX);
        withFruit = bundle.getBoolean(WITH_FRUIT);
        if (bundle.contains(CONTINUOUS)) {
            continuousPlacement = bundle.getBoolean(CONTINUOUS);
        }
        if (bundle.contains(ROOM_W)) {
            customRoomW = bundle.getInt(ROOM_W);
        }
        if (bundle.contains(ROOM_H)) {
            customRoomH = bundle.getInt(ROOM_H);
        }
    }

    /**
     * Bundle keys; both the store and restore methods must use these same names.
     */
    private static final String SELECTED_INDEX = "selected_index";
    private static final String WITH_FRUIT = "with_fruit";
    private static final String CONTINUOUS = "continuous";
    private static final String ROOM_W = "custom_room_w";
    private static final String ROOM_H = "custom_room_h";
}
