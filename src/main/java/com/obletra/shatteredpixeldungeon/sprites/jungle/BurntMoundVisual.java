/*
 * Shows frame 16 of TermiteMoundArt's texture, cut into 16x16 frames, as a fixed image on one
 * level cell.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;

public class BurntMoundVisual extends Image {

    public final int cell;

    public BurntMoundVisual( int cell ) {
        super( TermiteMoundArt.texture() );
        this.cell = cell;

        TextureFilm film = new TextureFilm(texture, 16, 16);
        frame(film.get(16));

        int w = Dungeon.level.width();
        // Centred horizontally in the cell and aligned to its bottom edge.
        x = (cell % w) * DungeonTilemap.SIZE + (DungeonTilemap.SIZE - width) / 2f;
        y = (cell / w) * DungeonTilemap.SIZE + DungeonTilemap.SIZE - height;
    }
}
