package com.obletra.shatteredpixeldungeon;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.plants.Plant;

/** The challenge flags a run can be started with; Dungeon.challenges holds them as a mask. */
public class Challenges {

	public static final int NO_FOOD          = 1;
	public static final int NO_ARMOR         = 2;
	public static final int NO_HEALING       = 4;
	public static final int NO_HERBALISM     = 8;
	public static final int SWARM            = 16;
	public static final int DARKNESS         = 32;
	public static final int NO_SCROLLS       = 64;
	public static final int CHAMPION_ENEMIES = 128;
	public static final int STRONGER_BOSSES  = 256;

	/** Items a running challenge keeps from being generated. */
	public static boolean isItemBlocked( Item item ) {
		return Dungeon.isChallenged( NO_HERBALISM ) && item instanceof Plant.Seed;
	}
}
