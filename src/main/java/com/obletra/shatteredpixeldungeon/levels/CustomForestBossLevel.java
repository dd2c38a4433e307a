/*
 * Fixed 16x20 boss arena built from a character layout. build() turns each symbol into terrain,
 * records the entrance cell and adds a ForestDeco overlay for each root and stump cell. createMobs
 * places a single Yuhuaqi near the top, and createItems places nothing. decoAt and isStump look up
 * overlays by cell on the current Dungeon.level. ForestDeco saves its tile, stump flag and hit
 * count, and it tints stumps once they have been hit.
 */
package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.Yuhuaqi;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.watabou.noosa.Tilemap;
import com.watabou.utils.Bundle;

public class CustomForestBossLevel extends Level {

    private static final int WIDTH = 16;
    private static final int HEIGHT = 20;

    {
        color1 = 0x534F3E;
        color2 = 0xB9D661;
    }

    /**
     * Rows are read top to bottom, and there must be HEIGHT strings of exactly WIDTH characters,
     * since build reads LAYOUT[y].charAt(x) for every cell. '#' is wall, 'R' root, 'S' stump, ','
     * grass, '"' tall grass, 'E' entrance and '.' empty.
     */
    private static final String[] LAYOUT = {
            "################",
            "#RRR.......RRRR#",
            "#RR..........RR#",
            "#..,,.\"\"..,,...#",
            "#...,........,.#",
            "#.\"\"..........\"#",
            "#..SS......SS..#",
            "#..SS.,....SS..#",
            "#.....\"\"\"..,...#",
            "#.,,......\".,,.#",
            "#.,....SS......#",
            "#......SS...,..#",
            "#..S...\"\"...S..#",
            "#.\"\"........\"\".#",
            "#..,,......,,..#",
            "#######..#######",
            "#,,,,,,..,,,,,,#",
            "#,,,,,,..,,,,,,#",
            "#,,,,,,.E,,,,,,#",
            "################"
    };

    //indices into the forest tile sheet
    public static final int STUMP_TILE = 79;
    /**
     * Older stump index that restoreFromBundle rewrites to STUMP_TILE.
     */
    private static final int OLD_STUMP_TILE = 73;
    public static final int ROOT_TILE = 48;

    @Override
    public String tilesTex() {
        return "environment/tiles_forest.png";
    }

    @Override
    public String waterTex() {
        return "environment/water_forest.png";
    }

    @Override
    protected boolean build() {
        // Sizes the level before any cell is written.
        setSize(WIDTH, HEIGHT);

        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // Cells are indexed row by row: the 'E' at x=8, y=18 gives 8 + 18*16 = 296.
                int cell = x + y * WIDTH;
                char symbol = LAYOUT[y].charAt(x);

                switch (symbol){
                    case '#'://wall
                        map[cell] = Terrain.WALL;
                        break;
                    case 'E': //entrance
                        map[cell] = Terrain.ENTRANCE;
                        // The layout has a single 'E', so entrance ends as cell 296, which the
                        // transition below uses.
                        entrance = cell;
                        break;
                    case ','://grass
                        map[cell] = Terrain.GRASS;
                        break;
                    case '"'://tall grass
                        map[cell] = Terrain.HIGH_GRASS;
                        break;
                    case 'R'://custom deco tile
                        // Root and stump cells share CUSTOM_DECO terrain; only the overlay's tile
                        // and stump flag tell them apart.
                        map[cell] = Terrain.CUSTOM_DECO;
                        customTiles.add( new ForestDeco(x, y, ROOT_TILE, false));
                        break;
                    case 'S'://tree stump
                        map[cell] = Terrain.CUSTOM_DECO;
                        customTiles.add( new ForestDeco(x, y, STUMP_TILE, true));
                        break;
                    case '.':
                    // Any unknown symbol falls back to empty floor.
                    default://empty
                        map[cell] = Terrain.EMPTY;
                        break;
                }

            }
        }

        // build adds only an entrance transition.
        transitions.add( new LevelTransition( this, entrance, LevelTransition.Type.REGULAR_ENTRANCE));

        return true;
    }

    /**
     * Scans every custom tile on the current level and compares its top-left cell, which is the
     * only cell of a 1x1 ForestDeco. Returns null when no level is loaded or nothing matches, so
     * it can be called on any level.
     */
    public static ForestDeco decoAt(int cell){
        if (Dungeon.level == null){
            return null;
        }
        int levelWidth = Dungeon.level.width();
        for (CustomTilemap ct : Dungeon.level.customTiles){
            if (ct instanceof ForestDeco && ct.tileX + ct.tileY*levelWidth == cell){
                return (ForestDeco) ct;
            }
        }
        return null;
    }

    public static boolean isStump(int cell){
        ForestDeco deco = decoAt(cell);
        // A stump also needs its terrain to still be CUSTOM_DECO, so a stump cell whose terrain
        // has changed no longer counts.
        return deco != null && deco.stump && Dungeon.level.map[cell] == Terrain.CUSTOM_DECO;
    }

    @Override
    public String tileName( int tile ) {
        // Every CUSTOM_DECO cell, roots included, is named as a stump, because the terrain id
        // alone cannot tell them apart.
        if (tile == Terrain.CUSTOM_DECO){
            return Messages.get(CustomForestBossLevel.class, "stump_name");
        }
        return super.tileName(tile);
    }

    @Override
    public String tileDesc( int tile ) {
        if (tile == Terrain.CUSTOM_DECO){
            return Messages.get(CustomForestBossLevel.class, "stump_desc");
        }
        return super.tileDesc(tile);
    }

    @Override
    protected void createMobs() {

        Yuhuaqi boss = new Yuhuaqi();
        // Cell 8 + 1*16 = 24 is column 8 of the second row, open floor between the root patches.
        boss.pos = 8 + 1 * width();
        mobs.add(boss);

    }

    @Override
    protected void createItems() {
        //no items
    }

    public static class ForestDeco extends CustomTilemap {

        public int tile;
        public boolean stump;
        /**
         * Nothing in this class changes hits; create() tints a stump only once hits is above 0.
         */
        public int hits = 0;

        /**
         * Sets the forest sheet as the texture, and the four-argument constructor calls this
         * first.
         */
        public ForestDeco() {
            texture = "environment/tiles_forest.png";
        }

        public ForestDeco(int x, int y, int tile, boolean stump) {
            this();
            this.tileX = x;
            this.tileY = y;
            this.tileW = 1;
            this.tileH = 1;
            this.tile = tile;
            this.stump = stump;
        }

        @Override
        public Tilemap create() {
            Tilemap tilemap = super.create();
            // A single tile index fills the one-cell overlay, with a map width of 1.
            int[] dataA = {this.tile};
            tilemap.map(dataA, 1);
            if (stump && hits > 0){
                // Hit stumps get a translucent reddish tint, and roots are never tinted.
                tilemap.tint(0.35f, 0.08f, 0.04f, 0.4f);
            }
            return tilemap;
        }

        @Override
        public void storeInBundle(Bundle bundle) {
            super.storeInBundle(bundle);
            bundle.put("tile", tile);
            bundle.put("stump", stump);
            bundle.put("hits", hits);
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
            super.restoreFromBundle(bundle);
            tile = bundle.getInt("tile");
            stump = bundle.getBoolean("stump");
            //stumps saved with the old tile index are moved to the current one
            if (stump && tile == OLD_STUMP_TILE){
                tile = STUMP_TILE;
            }
            hits = bundle.getInt("hits");
        }
    }

}
