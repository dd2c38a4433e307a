/*
 * Defines frame indices for melee weapon art on a sheet 16 cells wide with 16-pixel cells, and
 * registers a rectangle for each index at class load.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class NewColdWeapons {

	public static final int SIZE = 16;
	
	public static TextureFilm film = new TextureFilm( "fpd/png/new_melee_weapons.png", SIZE, SIZE );
	private static final int WIDTH = 16;
	/**
	 * Registers item's frame as a width-by-height rectangle from the top-left of its cell. For
	 * example, GEMINI is index 48, which is column 0, row 3, giving 0,48 to 16,64.
	 */
	private static void assignRect( int item, int width, int height ){
		int x = (item%WIDTH) * SIZE;
		int y = (item/WIDTH) * SIZE;
		film.add(item, x, y, x+width, y+height);
	}
	/**
	 * Turns a 1-based column and row into a row-major index. For example, xy(3,1) is 2 and
	 * xy(1,16) is 240.
	 */
	private static int xy( int x, int y ){
		return (x-1) + ((y-1) * WIDTH);
	}

	public static final int WEAPONS =       xy( 1, 1 );
	public static final int PREDATOR =      WEAPONS+0;
	public static final int DUST_BLADE =    xy( 3, 1 );
	public static final int REGROWTH_WHIP = xy( 1, 2 );
	public static final int BLADE_WHIP =    xy( 2, 2 );
	public static final int DEAD_BRANCH =   xy( 1, 3 );
	public static final int GEMINI =        xy( 1, 4 );
	public static final int HUNTING_CROSSBOW= xy( 2, 4);

	public static final int SAKURA_UMBRELLA_OPEN = xy(1, 5);
	public static final int SAKURA_UMBRELLA_CLOSED = xy(1, 6);

	public static final int VINE_UMBRELLA_OPEN = xy(2, 5);
	public static final int VINE_UMBRELLA_CLOSED = xy(2, 6);

	public static final int THREAD_SPOOL = xy(1, 7);

	public static final int ACTIVE_LASER = xy(1, 15);

	public static final int CRYSTAL_BOW = xy(1, 16);

	static {
		// These calls need film and the constants already set. That holds because Java runs static
		// initializers in textual order and this block comes after them.
		assignRect(PREDATOR, 16, 16);
		assignRect(DUST_BLADE, 16, 16);
		assignRect(REGROWTH_WHIP, 16, 16);
		assignRect(BLADE_WHIP, 16, 16);
		assignRect(DEAD_BRANCH, 16, 16);
		assignRect(GEMINI, 16, 16);
		assignRect(HUNTING_CROSSBOW, 16, 16);
		assignRect(SAKURA_UMBRELLA_OPEN, 16, 16);
		assignRect(SAKURA_UMBRELLA_CLOSED, 16, 16);
		assignRect(VINE_UMBRELLA_OPEN, 16, 16);
		assignRect(VINE_UMBRELLA_CLOSED, 16, 16);
		assignRect(THREAD_SPOOL, 16, 16);
		assignRect(ACTIVE_LASER, 16, 16);
		assignRect(CRYSTAL_BOW, 16, 16);

	}

}
