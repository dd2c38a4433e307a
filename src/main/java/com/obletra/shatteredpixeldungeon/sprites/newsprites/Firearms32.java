/*
 * Names the frames of a firearm sheet read as a grid of 32-pixel cells, eight per row, fetched
 * with film.get(index).
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class Firearms32 {

    private static final int WIDTH = 8;
    public static final int SIZE = 32;

    public static final TextureFilm film = new TextureFilm("fpd/png/Firearm_32.png", SIZE, SIZE);

    /**
     * Converts a 1-based column and row to a row-major index. For example, xy(8, 1) is 7, and row
     * 2 would start at 8.
     */
    protected static int xy( int col, int row ) {
        return (col-1) + ((row-1)*WIDTH);
    }


    //枪本体
    public static final int REVOLVER            = xy( 1, 1 );
    public static final int LIGHT_SMG           = xy( 2, 1 );
    public static final int LEVER_RIFLE         = xy( 3, 1 );
    public static final int SHOTGUN             = xy( 4, 1 );
    public static final int SNIPER_RIFLE        = xy( 5, 1 );
    public static final int CHAPATI_RIFLE       = xy( 6, 1 );
    public static final int WEISS_RIFLE         = xy( 7, 1 );
    public static final int MIVES_BETA          = xy( 8, 1 );

}
