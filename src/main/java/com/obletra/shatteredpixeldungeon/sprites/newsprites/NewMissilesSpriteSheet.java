/*
 * Registers full 16-by-16 frames for thrown-weapon art on a grid 16 cells wide. xy turns a 1-based
 * column and row into an index, so CROCHET_NEEDLE is xy(3,1) = 2, drawn from 32,0 to 48,16.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class NewMissilesSpriteSheet {

	public static final int SIZE = 16;

	public static TextureFilm film = new TextureFilm( "fpd/png/new_projectiles.png", SIZE, SIZE );

	private static final int WIDTH = 16;
	private static void assignRect( int item, int width, int height ){
		int x = (item%WIDTH) * SIZE;
		int y = (item/WIDTH) * SIZE;
		film.add(item, x, y, x+width, y+height);
	}
	private static int xy( int x, int y ){
		return (x-1) + ((y-1) * WIDTH);
	}

	public static final int CROSSBOW_BOLT =			xy( 1, 1 );
	public static final int THROWING_POCKET_WATCH =	xy( 2, 1 );
	public static final int CROCHET_NEEDLE = xy( 3, 1);

	static {
	    assignRect(CROSSBOW_BOLT, 16,16);
	    assignRect(THROWING_POCKET_WATCH, 16,16);
	    assignRect(CROCHET_NEEDLE, 16, 16);
    }

}
