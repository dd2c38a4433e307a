/*
 * Gives names to frame indices on a 24-pixel grid sheet of inventory tag overlays. The film field
 * cuts the sheet into cells, and callers fetch a cell with film.get(index).
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

//整个tag遮罩层
public class CompositeTagSpriteSheet {

	/**
	 * Turns a 1-based column and row into a row-major index with five frames per row. For example,
	 * xy(4, 2) gives 3 + 5 = 8.
	 */
	protected static int xy(int col, int row) {
		return (col-1) + ((row-1)* 5);
	}

	private static final int WIDTH = 5;
	public static final int SIZE = 24;

	public static final TextureFilm film = new TextureFilm("fpd/png/compositetag.png", SIZE, SIZE);


	/* Inventory */
	public static final int TRINKET_TAG = xy(1, 1);
	public static final int SPECIAL_WEAPON_TAG = xy(2, 1);
	public static final int BARRAGE_TAG = xy(3, 1);
	public static final int SUMMON_TAG = xy(4, 1);

	public static final int TRINKET_FRAME = xy(1, 2);
	public static final int SPECIAL_WEAPON_FRAME = xy(2, 2);
	public static final int BARRAGE_FRAME = xy(3, 2);
	public static final int SUMMON_FRAME = xy(4, 2);

	/**
	 * These four resolve to the same indices, 5 to 8, as the FRAME constants above. Each DEFAULT
	 * entry therefore draws the same cell as the frame in its column.
	 */
	public static final int DEFAULT_GUN = xy(1, 2);
	public static final int DEFAULT_SCOPE = xy(2, 2);
	public static final int DEFAULT_BARREL = xy(3, 2);
	public static final int DEFAULT_TACTICAL = xy(4, 2);

	public static final int DEFAULT_BULLET = xy(1, 3);
	public static final int DEFAULT_GRIP = xy(2, 3);
	public static final int DEFAULT_MAGAZINE = xy(3, 3);
	public static final int DEFAULT_POSTFIX = xy(4, 3);

	/**
	 * Row four starts at index 15, so these two are 15 and 16.
	 */
	public static final int TRINKET_OCCUPIED_BG = xy(1, 4);
	public static final int SPECIAL_WEAPON_OCCUPIED_BG = xy(2, 4);

}
