/*
 * Names the frames of an armor sheet cut into 16-pixel cells, eight per row, fetched with
 * film.get(index).
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class InnerArmorSpriteSheet {

	private static final int WIDTH = 8;
	public static final int SIZE = 16;

	public static TextureFilm film = new TextureFilm("fpd/png/inner_armor.png", SIZE, SIZE);


	/**
	 * Converts a 1-based column and row to a row-major index. For example, LAMELLAR_ARMOR is xy(1,
	 * 4) = 0 + 8*3 = 24.
	 */
	private static int xy(int x, int y) {
		return x-1 + WIDTH*(y-1);
	}

	public static final int QUILTED_ARMOR       = xy(1,1);
	public static final int ENVOY_ROBE          = xy(2,1);
	public static final int BOILED_LEATHER_ARMOR= xy(1,2);
	public static final int RATTAN_ARMOR        = xy(2,2);
	public static final int RIVET_CHAINMAIL     = xy(1,3);
	public static final int LAMELLAR_ARMOR      = xy(1,4);
	public static final int FULL_LINEAR_PLATE   = xy(1,5);

}
