/*
 * Registers frames of different sizes for item art on a grid 16 cells wide with 16-pixel cells,
 * keyed by the int constants.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class NewItemsSpriteSheet {

	public static final int SIZE = 16;
	public static final int WIDTH = 16;

	public static TextureFilm film = new TextureFilm( "fpd/png/new_items.png", SIZE, SIZE );

	/**
	 * Integer division runs before the value widens to float. So item 49 sits in column 1, row 3,
	 * and its 8-by-10 rectangle spans 16,48 to 24,58.
	 */
	private static void assignRect( int item, int width, int height ){
		float x = (item%WIDTH) * SIZE;
		float y = (item/WIDTH) * SIZE;
		film.add(item, x, y, x+width, y+height);
	}

	public static final int REPAIR_TOOL = 0;
	public static final int CRYSTAL_SENTRY_STAFF = 32;
	public static final int CRYSTAL_RING_INTACT = 48;
	public static final int CRYSTAL_RING_CRACKED = 49;
	public static final int CRYSTAL_RING_SHATTERING = 50;

	public static final int FOREST_WHISTLE =        51;
	public static final int MYCOTOXIN_KNIFE =       52;
	public static final int THORN_JAVELIN =         53;
	public static final int WAND_GRAVITY =          54;
	public static final int WAND_REPULSION =        55;

	/**
	 * Base of twelve consecutive potion slots, 64 to 75. It has the same value as
	 * ENHANCED_CRIMSON, the first of them.
	 */
	public static final int ENHANCED_POTIONS =      64;
	public static final int ENHANCED_CRIMSON =      64;
	public static final int ENHANCED_AMBER =        65;
	public static final int ENHANCED_GOLDEN =       66;
	public static final int ENHANCED_JADE =         67;
	public static final int ENHANCED_TURQUOISE =    68;
	public static final int ENHANCED_AZURE =        69;
	public static final int ENHANCED_INDIGO =       70;
	public static final int ENHANCED_MAGENTA =      71;
	public static final int ENHANCED_BISTRE =       72;
	public static final int ENHANCED_CHARCOAL =     73;
	public static final int ENHANCED_SILVER =       74;
	public static final int ENHANCED_IVORY =        75;

	static{
		assignRect(REPAIR_TOOL, 16, 16);
		assignRect(CRYSTAL_SENTRY_STAFF, 14, 14);
		assignRect(CRYSTAL_RING_INTACT, 8, 10);
		assignRect(CRYSTAL_RING_CRACKED, 8, 10);
		assignRect(CRYSTAL_RING_SHATTERING, 8, 10);
		assignRect(FOREST_WHISTLE,16,16);
		assignRect(MYCOTOXIN_KNIFE,16,16);
		assignRect(THORN_JAVELIN,16,16);
		assignRect(WAND_GRAVITY,16,16);
		assignRect(WAND_REPULSION,16,16);
		// enhanced potion sprites: 12x14
		for (int i = 0; i < 12; i++)
		{
			// Offsets from the base cover ENHANCED_CRIMSON through ENHANCED_IVORY. For example, i
			// = 11 gives index 75, which is column 11, row 4, a rectangle from 176,64 to 188,78.
			assignRect(ENHANCED_POTIONS + i,12,14);
		}

	}

}
