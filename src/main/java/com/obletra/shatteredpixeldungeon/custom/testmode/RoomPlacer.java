/*
 * A test item that stamps one of several prebuilt rooms into the current level, centred on a
 * tapped cell. The selected room and the wide-orchard, key-drop and fog-reveal flags are set
 * through WndRoomSelect, saved in the item's bundle, and read by the title and size lookups. The
 * placer listener uses those sizes to centre and bounds-check the room, then paints it with a
 * locked door on its bottom edge. It then refreshes the level's derived data and the scene, and
 * optionally reveals the area and drops an iron key at the hero. Both the place action and the
 * window's place button start cell selection with that same listener.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.keys.IronKey;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.newrooms.BunkerRoom;
import com.obletra.shatteredpixeldungeon.levels.newrooms.ShelfLineRoom;
import com.obletra.shatteredpixeldungeon.levels.newrooms.StatueTrinketRoom;
import com.obletra.shatteredpixeldungeon.levels.newrooms.WishingWellRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.quest.ClockTowerLibraryMachineRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.OrchardRoom;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.ui.CheckBox;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

public class RoomPlacer extends TestItem {

    public static final String AC_PLACE  = "place";
    public static final String AC_SELECT = "select";

    public static final int ROOM_ORCHARD       = 0;
    public static final int ROOM_BUNKER        = 1;
    public static final int ROOM_STATUE_TRINKET = 2;
    public static final int ROOM_SHELF_LINE    = 3;

    /**
     * Value 4 is not offered by the window, the size tables or the room switch, and
     * restoreFromBundle turns a saved 4 into ROOM_ORCHARD. These indices are written to saves, so
     * renumbering any of them changes what existing saves load.
     */
    private static final int LEGACY_ROOM_SHOOTING_RANGE = 4;
    public static final int ROOM_WISHING_WELL = 5;
    public static final int ROOM_PAGE_TYPESETTER = 6;

    /**
     * Drives the title, the size lookups and which Room subclass onSelect builds.
     */
    private int selectedRoom = ROOM_ORCHARD;

    /**
     * Only matters while ROOM_ORCHARD is selected: it picks the title key, the 10x6 versus 7x7
     * size, and the flag passed to OrchardRoom.
     */
    private boolean orchardWide = false;
    /**
     * Both options default to true, and restoreFromBundle keeps these defaults when a bundle lacks
     * their keys.
     */
    private boolean dropKey     = true;
    private boolean revealFog   = true;

    {
        image         = ItemSpriteSheet.BEACON;
        defaultAction = AC_PLACE;
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        ArrayList<String> act = super.actions(hero);
        act.add(AC_PLACE);
        act.add(AC_SELECT);
        return act;
    }

    @Override
    public String actionName(String action, Hero hero) {
        if (action.equals(AC_PLACE))  return Messages.get(this, "ac_place");
        if (action.equals(AC_SELECT)) return Messages.get(this, "ac_select");
        return super.actionName(action, hero);
    }

    @Override
    public void execute(Hero hero, String action) {
        super.execute(hero, action);
        if (action.equals(AC_PLACE)) {
            // The placer listener receives null if selection is cancelled, and then only ends the
            // hero's turn.
            GameScene.selectCell(placer);
        } else if (action.equals(AC_SELECT)) {
            GameScene.show(new WndRoomSelect());
        }
    }

    /**
     * Static so it can take any index and wide flag, not just this item's; an index with no case,
     * such as 4, gets the room_default title.
     */
    public static String getRoomTitle(int index, boolean orchardWide) {
        switch (index) {
            case ROOM_ORCHARD:
                return Messages.get(RoomPlacer.class,
                        orchardWide ? "room_orchard_wide" : "room_orchard_narrow");
            case ROOM_BUNKER:
                return Messages.get(RoomPlacer.class, "room_bunker");
            case ROOM_STATUE_TRINKET:
                return Messages.get(RoomPlacer.class, "room_statue");
            case ROOM_SHELF_LINE:
                return Messages.get(RoomPlacer.class, "room_shelf");
            case ROOM_WISHING_WELL:
                return Messages.get(RoomPlacer.class, "room_wishing");
            case ROOM_PAGE_TYPESETTER:
                return Messages.get(RoomPlacer.class, "room_typesetter");
            default:
                return Messages.get(RoomPlacer.class, "room_default");
        }
    }

    /**
     * These sizes feed both the bounds check and room.set, so a change here changes the painted
     * rectangle; for example, a wide orchard is 10 wide, a narrow one 7.
     */
    public int getRoomWidth() {
        switch (selectedRoom) {
            case ROOM_ORCHARD:        return orchardWide ? 10 : 7;
            case ROOM_BUNKER:         return 7;
            case ROOM_STATUE_TRINKET: return 7;
            case ROOM_SHELF_LINE:     return 7;
            case ROOM_WISHING_WELL:   return 7;
            case ROOM_PAGE_TYPESETTER: return 9;
            default:                  return 7;
        }
    }

    public int getRoomHeight() {
        switch (selectedRoom) {
            case ROOM_ORCHARD:        return orchardWide ? 6 : 7;
            case ROOM_BUNKER:         return 6;
            case ROOM_STATUE_TRINKET: return 7;
            case ROOM_SHELF_LINE:     return 7;
            case ROOM_WISHING_WELL:   return 7;
            case ROOM_PAGE_TYPESETTER: return 9;
            default:                  return 7;
        }
    }

    @Override
    public String name() {
        return Messages.get(this, "name", getRoomTitle(selectedRoom, orchardWide));
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc",
                getRoomTitle(selectedRoom, orchardWide),
                getRoomWidth(), getRoomHeight(),
                Messages.get(this, dropKey ? "key_drop" : "key_nodrop"),
                Messages.get(this, revealFog ? "fog_reveal" : "fog_keep"));
    }

    private final CellSelector.Listener placer = new CellSelector.Listener() {
        @Override
        public void onSelect(Integer cell) {
            // A cancelled selection or a missing level places nothing but still hands control back
            // to the hero.
            if (cell == null || Dungeon.level == null) {
                if (curUser != null) curUser.next();
                return;
            }

            int    width   = getRoomWidth();
            int    height  = getRoomHeight();
            // Integer halving centres odd sizes exactly: width 7 gives halfW 3, so tapping x=20
            // spans 17..23. With the even width 10, halfW 5 spans x-5..x+4, one extra column on
            // the left.
            int    halfW   = width  / 2;
            int    halfH   = height / 2;

            // Cells are row-major, so on a level 32 wide cell 100 is x=4, y=3.
            int    centerX = cell % Dungeon.level.width();
            int    centerY = cell / Dungeon.level.width();

            int    left    = centerX - halfW;
            int    top     = centerY - halfH;
            int    right   = left + width  - 1;
            int    bottom  = top  + height - 1;

            // Keeps the whole rectangle off the outer ring of map cells: left and top must be at
            // least 1, right at most width-2 and bottom at most height-2; failure warns and ends
            // the turn without changing the level.
            if (left < 1 || top < 1 ||
                    right  >= Dungeon.level.width()  - 1 ||
                    bottom >= Dungeon.level.height() - 1) {

                GLog.w(Messages.get(RoomPlacer.class, "out_of_bounds"));
                if (curUser != null) curUser.next();
                return;
            }

            Room room;
            switch (selectedRoom) {
                case ROOM_ORCHARD:         room = new OrchardRoom(orchardWide); break;
                case ROOM_BUNKER:          room = new BunkerRoom();             break;
                case ROOM_STATUE_TRINKET:  room = new StatueTrinketRoom();      break;
                case ROOM_SHELF_LINE:      room = new ShelfLineRoom();          break;
                case ROOM_WISHING_WELL:    room = new WishingWellRoom();        break;
                case ROOM_PAGE_TYPESETTER: room = new ClockTowerLibraryMachineRoom(); break;
                // Reached only by stored indices outside the selectable set; it builds a narrow
                // orchard.
                default:                   room = new OrchardRoom(false);       break;
            }
            room.set(left, top, right, bottom);

            // The door sits on the room's bottom edge in the tapped column. Keying it under the
            // room itself puts it in the room's connection map before paint runs, without needing
            // a neighbouring room.
            Room.Door entrance = new Room.Door(centerX, room.bottom);
            entrance.set(Room.Door.Type.LOCKED);
            room.connected.put(room, entrance);

            room.paint(Dungeon.level);

            // a locked door
            int doorCell = Dungeon.level.pointToCell(entrance);
            // Writing the terrain after paint ensures the door cell ends up LOCKED_DOOR whatever
            // paint wrote there.
            Level.set(doorCell, Terrain.LOCKED_DOOR, Dungeon.level);

            // Recomputes wall tiles and the per-cell flag arrays from the new terrain; skipping
            // this leaves derived flags describing the old cells.
            Dungeon.level.cleanWalls();
            Dungeon.level.buildFlagMaps();

            // Iterates a copy so the loop is unaffected if adding to the scene touches level.mobs.
            // A mob with no sprite has not been added to the scene yet, which covers any mob the
            // room just created.
            for (final Mob mob : new ArrayList<>(Dungeon.level.mobs)) {
                if (mob.sprite == null) {
                    GameScene.add(mob);
                }
            }
            // Adds every custom tilemap of the level to the scene, so tilemaps the room created
            // are shown.
            if (Dungeon.level.customTiles != null) {
                for (final CustomTilemap tmap : Dungeon.level.customTiles) {
                    GameScene.add(tmap, false);
                }
            }

            // Marks every cell of the inclusive rectangle, walls included, as visited and mapped,
            // using the same row-major index as above.
            if (revealFog) {
                for (int r = room.top; r <= room.bottom; r++) {
                    for (int c = room.left; c <= room.right; c++) {
                        int p = c + r * Dungeon.level.width();
                        Dungeon.level.visited[p] = true;
                        Dungeon.level.mapped[p]  = true;
                    }
                }
            }

            // Redraws the map so the new terrain and any revealed cells appear.
            GameScene.updateMap();

            if (dropKey) {
                // The key is made for the current depth and dropped on the hero's own cell;
                // heap.sprite.drop plays the drop animation.
                Heap heap = Dungeon.level.drop(new IronKey(Dungeon.depth), Dungeon.hero.pos);
                heap.sprite.drop();
            }

            // Recomputes what the hero can see now that terrain around them may have changed.
            Dungeon.observe();
            GameScene.flash(0xFFFFFF);
            Sample.INSTANCE.play("sounds/rocks.mp3");

            GLog.p(Messages.get(RoomPlacer.class, "place_success",
                    getRoomTitle(selectedRoom, orchardWide), width, height));

            // Placing ends the hero's turn, as do the cancel and out-of-bounds paths.
            if (curUser != null) curUser.next();
        }

        @Override
        public String prompt() {
            return Messages.get(RoomPlacer.class, "place_prompt",
                    getRoomTitle(selectedRoom, orchardWide),
                    getRoomWidth(), getRoomHeight());
        }
    };

    /**
     * Each control writes straight into the outer item's fields, so choices stick even if the
     * window is closed without placing.
     */
    private class WndRoomSelect extends Window {

        private RenderedTextBlock txtTitle;
        private RenderedTextBlock txtCurrent;

        private RedButton btnOrchard;
        private RedButton btnBunker;
        private RedButton btnStatue;
        private RedButton btnShelf;
        private RedButton btnWishing;
        private RedButton btnTypesetter;

        private CheckBox  cbWide;
        private CheckBox  cbKey;
        private CheckBox  cbFog;

        private RedButton btnPlace;
        private RedButton btnClose;

        public WndRoomSelect() {
            int w = 144;
            int h = 192;
            resize(w, h);

            txtTitle = PixelScene.renderTextBlock(
                    Messages.get(RoomPlacer.class, "wnd_title"), 9);
            txtTitle.hardlight(Window.TITLE_COLOR);
            add(txtTitle);

            txtCurrent = PixelScene.renderTextBlock("", 7);
            add(txtCurrent);

            btnOrchard = new RedButton(Messages.get(RoomPlacer.class, "btn_orchard"), 8) {
                @Override protected void onClick() {
                    selectedRoom = ROOM_ORCHARD; updateUI();
                }
            };
            btnOrchard.leftJustify = true;
            add(btnOrchard);

            btnBunker = new RedButton(Messages.get(RoomPlacer.class, "btn_bunker"), 8) {
                @Override protected void onClick() {
                    selectedRoom = ROOM_BUNKER; updateUI();
                }
            };
            btnBunker.leftJustify = true;
            add(btnBunker);

            btnStatue = new RedButton(Messages.get(RoomPlacer.class, "btn_statue"), 8) {
                @Override protected void onClick() {
                    selectedRoom = ROOM_STATUE_TRINKET; updateUI();
                }
            };
            btnStatue.leftJustify = true;
            add(btnStatue);

            btnShelf = new RedButton(Messages.get(RoomPlacer.class, "btn_shelf"), 8) {
                @Override protected void onClick() {
                    selectedRoom = ROOM_SHELF_LINE; updateUI();
                }
            };
            btnShelf.leftJustify = true;
            add(btnShelf);

            btnWishing = new RedButton(Messages.get(RoomPlacer.class, "btn_wishing"), 8) {
                @Override protected void onClick() {
                    selectedRoom = ROOM_WISHING_WELL; updateUI();
                }
            };
            btnWishing.leftJustify = true;
            add(btnWishing);

            btnTypesetter = new RedButton(Messages.get(RoomPlacer.class, "btn_typesetter"), 8) {
                @Override protected void onClick() {
                    selectedRoom = ROOM_PAGE_TYPESETTER; updateUI();
                }
            };
            btnTypesetter.leftJustify = true;
            add(btnTypesetter);

            cbWide = new CheckBox(Messages.get(RoomPlacer.class, "cb_wide")) {
                @Override protected void onClick() {
                    super.onClick();
                    // super.onClick toggles the box first, so checked() already returns the new
                    // state; reading it before would store the old value.
                    orchardWide = checked();
                    updateUI();
                }
            };
            // The boxes start from the item's current fields, so reopening the window shows the
            // saved choices.
            cbWide.checked(orchardWide);
            add(cbWide);

            cbKey = new CheckBox(Messages.get(RoomPlacer.class, "cb_key")) {
                @Override protected void onClick() {
                    super.onClick();
                    dropKey = checked();
                }
            };
            cbKey.checked(dropKey);
            add(cbKey);

            cbFog = new CheckBox(Messages.get(RoomPlacer.class, "cb_fog")) {
                @Override protected void onClick() {
                    super.onClick();
                    revealFog = checked();
                }
            };
            cbFog.checked(revealFog);
            add(cbFog);

            btnPlace = new RedButton(Messages.get(RoomPlacer.class, "btn_place"), 8) {
                @Override protected void onClick() {
                    // Hides the window before cell selection so it does not cover the map while
                    // the player taps.
                    WndRoomSelect.this.hide();
                    GameScene.selectCell(placer);
                }
            };
            add(btnPlace);

            btnClose = new RedButton(Messages.get(RoomPlacer.class, "btn_close"), 8) {
                @Override protected void onClick() {
                    WndRoomSelect.this.hide();
                    // Closing without placing still ends the hero's turn.
                    if (curUser != null) curUser.next();
                }
            };
            add(btnClose);

            layoutComponents(w, h);
            updateUI();
        }

        /**
         * Room buttons are 14 tall on a 16-pixel pitch (26, 42 … 106), and the check boxes are 13
         * tall on a 15-pixel pitch. Place and close share the bottom row: at w=144, place spans x
         * 2..100 and close x 102..142, leaving a 2-pixel margin.
         */
        private void layoutComponents(int w, int h) {
            txtTitle.setPos(2, 2);
            txtCurrent.setPos(2, 14);

            int bW = w - 4;
            int bH = 14;

            btnOrchard.setRect(2, 26, bW, bH);
            btnBunker.setRect(2, 42, bW, bH);
            btnStatue.setRect(2, 58, bW, bH);
            btnShelf.setRect(2, 74, bW, bH);
            btnWishing.setRect(2, 90, bW, bH);
            btnTypesetter.setRect(2, 106, bW, bH);

            cbWide.setRect(2, 122, bW, 13);
            cbKey.setRect(2, 137, bW, 13);
            cbFog.setRect(2, 152, bW, 13);

            btnPlace.setRect(2, h - 20, w - 46, 18);
            btnClose.setRect(w - 42, h - 20, 40, 18);
        }

        /**
         * Called after every change that affects the display. It paints the selected room's button
         * yellow and the rest white, and refreshes the summary line with the current title and
         * size.
         */
        private void updateUI() {
            btnOrchard.textColor(selectedRoom == ROOM_ORCHARD         ? 0xFFFF44 : 0xFFFFFF);
            btnBunker.textColor(selectedRoom == ROOM_BUNKER           ? 0xFFFF44 : 0xFFFFFF);
            btnStatue.textColor(selectedRoom == ROOM_STATUE_TRINKET   ? 0xFFFF44 : 0xFFFFFF);
            btnShelf.textColor(selectedRoom == ROOM_SHELF_LINE        ? 0xFFFF44 : 0xFFFFFF);
            btnWishing.textColor(selectedRoom == ROOM_WISHING_WELL    ? 0xFFFF44 : 0xFFFFFF);
            btnTypesetter.textColor(selectedRoom == ROOM_PAGE_TYPESETTER ? 0xFFFF44 : 0xFFFFFF);

            // The wide box stays visible but takes no input and is dimmed to 0.4 alpha unless the
            // orchard is selected.
            cbWide.active = (selectedRoom == ROOM_ORCHARD);
            cbWide.alpha(selectedRoom == ROOM_ORCHARD ? 1f : 0.4f);

            txtCurrent.text(Messages.get(RoomPlacer.class, "cur_fmt",
                    getRoomTitle(selectedRoom, orchardWide),
                    getRoomWidth(), getRoomHeight()));
            txtCurrent.hardlight(0x88FF88);
        }
    }

    /**
     * Bundle keys; renaming one makes older saves lose that setting.
     */
    private static final String SELECTED_ROOM = "selected_room";
    private static final String ORCHARD_WIDE  = "orchard_wide";
    private static final String DROP_KEY      = "drop_key";
    private static final String REVEAL_FOG    = "reveal_fog";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(SELECTED_ROOM, selectedRoom);
        bundle.put(ORCHARD_WIDE,  orchardWide);
        bundle.put(DROP_KEY,      dropKey);
        bundle.put(REVEAL_FOG,    revealFog);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        selectedRoom = bundle.getInt(SELECTED_ROOM);
        // Old saves holding index 4 are mapped to the orchard, so the switch default never has to
        // handle them.
        if (selectedRoom == LEGACY_ROOM_SHOOTING_RANGE) {
            selectedRoom = ROOM_ORCHARD;
        }
        orchardWide  = bundle.getBoolean(ORCHARD_WIDE);
        // The contains checks let bundles without these keys keep the true defaults from the field
        // initializers.
        if (bundle.contains(DROP_KEY)) dropKey   = bundle.getBoolean(DROP_KEY);
        if (bundle.contains(REVEAL_FOG)) revealFog = bundle.getBoolean(REVEAL_FOG);
    }
}
