/*
 * Loads a hand-drawn 24-by-25 library from a template, gives each shelf cell a Shelf tile, sets
 * the entrance and exit cells and places three NPCs at fixed cells. After the base creation,
 * create() strips every Shelf from both custom tile lists and reuses the two topmost shelf cells
 * for an anvil and a cauldron. No respawner is provided, and both respawns and bones items go to
 * the cell one row above entrance().
 */
package com.obletra.shatteredpixeldungeon.levels.fantasticlevels;

import com.obletra.shatteredpixeldungeon.Bones;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.Liyef;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.Norden;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.Rika;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.AnvilTile;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.CauldronTile;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.Shelf;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class Library extends Level {
    private static final int WIDTH = 24;
    private static final int HEIGHT = 25;

    {
        color1 = 0x534F3E;
        color2 = 0xB9D661;
    }

    /**
     * These are tile codes for the template below. Because the template is an int array, each
     * value is unboxed and widened when the array is built, so the == test in build() compares
     * numbers, not Short objects.
     */
    private static final Short WALL = (short) 4;
    private static final Short FLOOR = (short) 1;
    private static final Short SHELF = (short) 14;
    private static final Short EXIT = (short) 8;
    private static final Short TABLE = (short) 27;
    private static final Short ENTRANCE = (short) 7;
    private static final Short CARPET = (short) 2;
    private static final Short PLANT = (short) 25;
    private static final Short STATUE = (short) 26;
    private static final Short PEDESTAL = (short) 11;

    private static final Short MARKER_A = (short) 99;
    private static final Short MARKER_B = (short) 100;


    @Override
    public String tilesTex() {
        return "environment/tiles_library.png";
    }

    @Override
    public String waterTex() {
        return "environment/water4.png";
    }

    /**
     * The template is row-major with 24 entries per row and 25 rows, so cell = x + y * 24. The
     * shelf block spans columns 5–6 and 17–18 of rows 4 through 7.
     */
    private static final int[] pre_map = {
            WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL,
            WALL, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, ENTRANCE, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, MARKER_A, MARKER_A, FLOOR, FLOOR, FLOOR, WALL,
            WALL, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, WALL,
            WALL, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, WALL,
            WALL, WALL, WALL, WALL, WALL, SHELF, SHELF, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, SHELF, SHELF, WALL, WALL, WALL, WALL, WALL,
            WALL, CARPET, CARPET, CARPET, WALL, SHELF, SHELF, WALL, TABLE, TABLE, TABLE, TABLE, TABLE, TABLE, TABLE, TABLE, WALL, SHELF, SHELF, WALL, CARPET, CARPET, CARPET, WALL,
            WALL, CARPET, FLOOR, CARPET, WALL, SHELF, SHELF, WALL, CARPET, TABLE, TABLE, TABLE, TABLE, TABLE, TABLE, CARPET, WALL, SHELF, SHELF, WALL, CARPET, FLOOR, FLOOR, WALL,
            WALL, CARPET, CARPET, CARPET, WALL, SHELF, SHELF, WALL, CARPET, CARPET, FLOOR, FLOOR, FLOOR, FLOOR, CARPET, CARPET, WALL, SHELF, SHELF, WALL, CARPET, CARPET, FLOOR, WALL,
            WALL, CARPET, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, CARPET, FLOOR, FLOOR, FLOOR, WALL,
            WALL, TABLE, TABLE, TABLE, TABLE, CARPET, CARPET, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, CARPET, TABLE, TABLE, CARPET, TABLE, TABLE, WALL,
            WALL, WALL, WALL, WALL, WALL, WALL, WALL, CARPET, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, CARPET, WALL, WALL, WALL, WALL, WALL, WALL, WALL,
            WALL, WALL, WALL, WALL, WALL, WALL, WALL, CARPET, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, CARPET, WALL, WALL, WALL, WALL, WALL, WALL, WALL,
            WALL, TABLE, TABLE, TABLE, TABLE, TABLE, TABLE, FLOOR, FLOOR, FLOOR, PEDESTAL, STATUE, PLANT, PEDESTAL, FLOOR, FLOOR, TABLE, TABLE, TABLE, TABLE, TABLE, TABLE, TABLE, WALL,
            WALL, TABLE, TABLE, FLOOR, FLOOR, TABLE, TABLE, FLOOR, FLOOR, FLOOR, PEDESTAL, STATUE, PLANT, PEDESTAL, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, TABLE, TABLE, FLOOR, FLOOR, WALL,
            WALL, TABLE, TABLE, WALL, WALL, WALL, WALL, CARPET, FLOOR, FLOOR, PEDESTAL, PLANT, STATUE, FLOOR, FLOOR, FLOOR, CARPET, WALL, WALL, WALL, WALL, WALL, WALL, WALL,
            WALL, WALL, WALL, WALL, WALL, WALL, WALL, CARPET, FLOOR, FLOOR, PEDESTAL, PLANT, STATUE, PEDESTAL, FLOOR, FLOOR, CARPET, WALL, WALL, WALL, WALL, WALL, WALL, WALL,
            WALL, TABLE, TABLE, TABLE, CARPET, CARPET, CARPET, CARPET, FLOOR, FLOOR, PEDESTAL, STATUE, PLANT, PEDESTAL, FLOOR, FLOOR, FLOOR, CARPET, TABLE, TABLE, FLOOR, TABLE, TABLE, WALL,
            WALL, TABLE, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, WALL,
            WALL, TABLE, TABLE, TABLE, TABLE, CARPET, CARPET, CARPET, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, CARPET, CARPET, TABLE, TABLE, TABLE, TABLE, WALL,
            WALL, WALL, WALL, WALL, WALL, WALL, WALL, CARPET, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, CARPET, WALL, WALL, WALL, WALL, WALL, WALL, WALL,
            WALL, WALL, WALL, WALL, WALL, WALL, WALL, CARPET, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, CARPET, WALL, WALL, WALL, WALL, WALL, WALL, WALL,
            WALL, CARPET, CARPET, CARPET, CARPET, CARPET, CARPET, CARPET, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, TABLE, TABLE, TABLE, TABLE, CARPET, PLANT, WALL,
            WALL, TABLE, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, FLOOR, PEDESTAL, PLANT, WALL,
            WALL, TABLE, TABLE, TABLE, EXIT, CARPET, CARPET, CARPET, CARPET, TABLE, TABLE, CARPET, CARPET, CARPET, TABLE, CARPET, CARPET, CARPET, CARPET, TABLE, CARPET, CARPET, PLANT, WALL,
            WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL,
    };

    @Override
    protected boolean build() {
        setSize(WIDTH, HEIGHT);
        // Replaces the array that setSize allocated with a copy of the template, so writes to map
        // never alter the shared static template.
        map = pre_map.clone();
        // The template's shelf cells get their shelves; create() turns the first two into the
        // anvil and the cauldron.
        for (int cell = 0; cell < map.length; cell++) {
            if (map[cell] == SHELF) customTiles.add(new Shelf(cell, WIDTH));
        }

        // Cell 556 is row 23, column 4 (23 * 24 + 4), and cell 35 is row 1, column 11.
        entrance = 556;
        exit = 35;
        // Only the exit cell gets a transition here; none is added for the entrance.
        transitions.add(new LevelTransition(this, exit, LevelTransition.Type.REGULAR_EXIT));

        return true;
    }

    @Override
    public Mob createMob() {
        return null;
    }

    @Override
    protected void createMobs() {
        // All three are fixed cells: 349 is row 14, column 13, while 60 and 59 are row 2, columns
        // 12 and 11, side by side.
        Norden norden = new Norden();
        norden.pos = 349;
        mobs.add(norden);

        Liyef liyef = new Liyef();
        liyef.pos = 60;
        mobs.add(liyef);

        Rika rika = new Rika();
        rika.pos = 59;
        mobs.add(rika);
    }

    @Override
    public Actor addRespawner() {
        return null;
    }


    @Override
    protected void createItems() {
        // Bones placement runs on a separate generator seeded from the current one and popped
        // afterwards. As a result, only the single Long() draw advances the outer random sequence,
        // however many items are dropped.
        Random.pushGenerator(Random.Long());

        //place bones items just above the entrance
        ArrayList<Item> bonesItems = Bones.get();
        if (bonesItems != null){
            for (Item i : bonesItems){
                // Stepping width() back from entrance() gives the same column one row up. Every
                // item is dropped on that one cell, and its heap is typed as remains.
                drop(i, entrance() - width()).setHauntedIfCursed().type = Heap.Type.REMAINS;
            }
        }

        Random.popGenerator();
    }

    @Override
    public void create(){
        // Everything below works on the custom tile lists and the map as the base creation leaves
        // them.
        super.create();

        ArrayList<Shelf> shelvesToRemove = new ArrayList<>();
        ArrayList<Integer> shelfCells = new ArrayList<>();

        //add shelves to the list from both custom walls and custom tiles, as they should both be treated similar
        for (CustomTilemap ct : customWalls) {
            if (ct instanceof Shelf) {
                Shelf s = (Shelf) ct;
                shelvesToRemove.add(s);
                shelfCells.add(s.cell);
            }
        }
        for (CustomTilemap ct : customTiles) {
            if (ct instanceof Shelf) {
                Shelf s = (Shelf) ct;
                shelvesToRemove.add(s);
                shelfCells.add(s.cell);
            }
        }

        // Ascending cell order is row-major order. With this template the first two cells are 101
        // and 102 (row 4, columns 5 and 6), which become the anvil and the cauldron.
        shelfCells.sort(Integer::compareTo); // order shelves top to bottom
        // All shelves are removed, not just the first two. The other shelf cells keep their SHELF
        // terrain code but lose their Shelf tile.
        for (Shelf s : shelvesToRemove) {
            customWalls.remove(s);
            customTiles.remove(s);
        }

        // The two lowest cells keep the SHELF code in map and get the anvil and cauldron tiles
        // instead. With a single shelf only the anvil is placed, and with none nothing is added.
        if (shelfCells.size() >= 2) {
            map[shelfCells.get(0)] = SHELF; // anvil
            map[shelfCells.get(1)] = SHELF; // cauldron
            customTiles.add(new AnvilTile(shelfCells.get(0), width()));
            customTiles.add(new CauldronTile(shelfCells.get(1), width()));
        } else if (shelfCells.size() == 1 ){
            map[shelfCells.get(0)] = SHELF; // anvil
            customTiles.add(new AnvilTile(shelfCells.get(0), width()));

        }
    }


    @Override
    public int randomRespawnCell(Char ch) {
        // Ignores ch, so every respawn uses the same cell one row above entrance(), which is also
        // where bones items are dropped.
        return entrance() - width();
    }
}
