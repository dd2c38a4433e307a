/*
 * Lays out firearm part icons on a sheet of 16-pixel cells. xy turns a 1-based column and row into
 * a row-major index with 16 cells per row. Each group constant names the group's first cell, and
 * its members are offsets from it. The static block then registers a rectangle for each member
 * through assignRect, on top of the grid film created here.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class Firearms {
	private static final int WIDTH = 16;
	public static final int SIZE = 16;

	public static TextureFilm film = new TextureFilm("fpd/png/itemsfire.png", SIZE, SIZE);

	/**
	 * Finds the cell's pixel origin using 16 cells per row, the same layout xy uses, and adds a
	 * width-by-height rectangle from there. For example, CHOKE (26) gives x=160, y=16 and spans to
	 * 176, 32.
	 */
	private static void assignRect(int item, int width, int height) {
		int cellSize = 16;
		int x = (item % 16) * cellSize;
		int y = (item / 16) * cellSize;
		film.add(item, x, y, x+width, y+height);
	}
	/**
	 * For example, xy(9, 2) = 8 + 16 = 24, which is the start of the barrel group.
	 */
	private static int xy(int x, int y) {
		return x-1 + WIDTH*(y-1);
	}

	// 枪械
	public static final int FIREARMS = xy(1, 1);
		public static final int DOUBLE_DICE_GUN = FIREARMS + 0;
		/**
		 * PISTOL is an alias of DOUBLE_DICE_GUN. Both resolve to index 0 and share the single
		 * rectangle registered for PISTOL.
		 */
		public static final int PISTOL = DOUBLE_DICE_GUN;
		public static final int HPSNIPER = FIREARMS + 1;
		public static final int GUN_BACKPACK = xy(3, 1);

	// 瞄具
	public static final int OPTICS_SIGHTS = xy(1, 2);
		/**
		 * The offsets here run from 1 to 3, giving indices 17 to 19.
		 */
		public static final int MEDIUM_SIGHT = OPTICS_SIGHTS + 1;
		public static final int AUXILIARY_SIGHT = OPTICS_SIGHTS + 2;
		public static final int LONG_SIGHT = OPTICS_SIGHTS + 3;
	
	//枪管
	public static final int BARRELS = xy(9, 2);
		public static final int LONG_BARREL = BARRELS + 0;
		public static final int SILENCER = BARRELS + 1;
		public static final int CHOKE = BARRELS + 2;

	//射击递进
	public static final int TACTICAL_MODULES = xy(1, 3);
		public static final int LASER_SIGHT = TACTICAL_MODULES + 0;
		public static final int CHROMA_DICE = TACTICAL_MODULES + 1;

	//装置
	public static final int POSTFIX = xy(9, 3);
		public static final int PAD = POSTFIX + 0;
		public static final int AMMO_POUCH = POSTFIX + 1;
		public static final int BALANCED_STOCK = POSTFIX + 2;
		public static final int HEAVY_STOCK = POSTFIX + 3;
	
	// 弹匣
	public static final int MAGAZINES = xy(1, 4);
		public static final int EXTENDED_MAG = MAGAZINES + 0;

	// 握持
	public static final int GRIPS = xy(9, 4);
		public static final int ERGONOMIC_GRIP = GRIPS + 0;
		public static final int HEAVY_GRIP = GRIPS + 1;
		public static final int RIBBON_GRIP = GRIPS + 2;

	// 子弹
	public static final int BULLETS = xy(1, 5);
		public static final int BASIC_BULLET = BULLETS + 0;
		public static final int CATALYST_BULLET = BULLETS + 1;
		public static final int EXPLOSIVE_BULLET = BULLETS + 2;
		public static final int NIGHT_BULLET = BULLETS + 3;
		public static final int GOO_BULLET = BULLETS + 4;
		public static final int FEL_BULLET = BULLETS + 5;
		public static final int VISCOUS_BULLET = BULLETS + 6;
		public static final int HIGH_VISCOUS_BULLET = BULLETS + 7;

	static {
		assignRect(PISTOL, 16, 16);
		assignRect(HPSNIPER, 16, 16);
		assignRect(GUN_BACKPACK, 16, 16);

		assignRect(MEDIUM_SIGHT, 16, 16);
		assignRect(AUXILIARY_SIGHT, 16, 16);
		assignRect(LONG_SIGHT, 16, 16);

		assignRect(LONG_BARREL, 16, 16);
		assignRect(SILENCER, 16, 16);
		assignRect(CHOKE, 16, 16);

		assignRect(LASER_SIGHT, 16, 16);
		assignRect(CHROMA_DICE, 16, 16);

		assignRect(PAD, 16, 16);
		assignRect(AMMO_POUCH, 16, 16);
		assignRect(BALANCED_STOCK, 16, 16);
		assignRect(HEAVY_STOCK, 16, 16);

		assignRect(EXTENDED_MAG, 16, 16);

		assignRect(ERGONOMIC_GRIP, 16, 16);
		assignRect(HEAVY_GRIP, 16, 16);
		assignRect(RIBBON_GRIP, 16, 16);

		assignRect(BASIC_BULLET, 16, 16);
		assignRect(CATALYST_BULLET, 16, 16);
		assignRect(EXPLOSIVE_BULLET, 16, 16);
		assignRect(NIGHT_BULLET, 16, 16);
		assignRect(GOO_BULLET, 16, 16);
		assignRect(FEL_BULLET, 16, 16);
		assignRect(VISCOUS_BULLET, 16, 16);
		assignRect(HIGH_VISCOUS_BULLET, 16, 16);
	}


}
