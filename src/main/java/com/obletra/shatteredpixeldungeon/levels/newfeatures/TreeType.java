/*
 * A fixed catalogue of fruit plants. Each constant holds a message key, a sprite column, rows for
 * its fruited and harvested frames, a width and height, the fruit item class, a fruit count and
 * maxHp. Frame indices assume 8 frames per sheet row, and fruit items are built by reflection from
 * the stored class.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Apple;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Banana;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Cherry;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Grape;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Lemon;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Orange;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Peach;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Pineapple;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Strawberry;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Watermelon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Reflection;

public enum TreeType {

	/**
	 * Arguments in order: key, col, fruitedRow, harvestedRow, width, height, fruitClass,
	 * fruitCount, maxHp. The first eight use rows 0 and 1; the last two use rows 2 and 3.
	 */
	WATERMELON_TREE("watermelon_tree", 0, 0, 1, 2, 1, Watermelon.class, 2, 35),
	CHERRY_TREE("cherry_tree", 1, 0, 1, 1, 1, Cherry.class, 3, 20),
	APPLE_TREE("apple_tree", 2, 0, 1, 2, 1, Apple.class, 3, 35),
	BANANA_TREE("banana_tree", 3, 0, 1, 1, 1, Banana.class, 3, 20),
	STRAWBERRY_BUSH("strawberry_bush", 4, 0, 1, 1, 1, Strawberry.class, 3, 15),
	GRAPE_VINE("grape_vine", 5, 0, 1, 2, 1, Grape.class, 4, 30),
	ORANGE_TREE("orange_tree", 6, 0, 1, 2, 1, Orange.class, 3, 35),
	LEMON_TREE("lemon_tree", 7, 0, 1, 2, 1, Lemon.class, 3, 35),
	PEACH_TREE("peach_tree", 0, 2, 3, 1, 1, Peach.class, 3, 25),
	PINEAPPLE_PLANT("pineapple_plant", 1, 2, 3, 2, 1, Pineapple.class, 2, 25);

	public final String key;
	public final int col;
	public final int fruitedRow;
	public final int harvestedRow;
	public final int width;
	public final int height;
	public final Class<? extends Item> fruitClass;
	public final int fruitCount;
	public final int maxHp;

	TreeType(String key, int col, int fruitedRow, int harvestedRow,
			 int width, int height, Class<? extends Item> fruitClass, int fruitCount, int maxHp) {
		this.key = key;
		this.col = col;
		this.fruitedRow = fruitedRow;
		this.harvestedRow = harvestedRow;
		this.width = width;
		this.height = height;
		this.fruitClass = fruitClass;
		this.fruitCount = fruitCount;
		this.maxHp = maxHp;
	}

	public String title() {
		// Without a running libGDX application, the raw key is returned instead of a message
		// lookup.
		if (Gdx.app == null) {
			return key;
		}
		return Messages.get(TreeType.class, key);
	}

	public Item createFruit() {
		if (fruitClass != null) {
			// Each call builds a new item; null comes back only when fruitClass is null.
			return Reflection.newInstance(fruitClass);
		}
		return null;
	}

	public int fruitedFrame() {
		// For example, PEACH_TREE's fruited frame is 2*8+0 = 16 and its harvested frame is 3*8+0 =
		// 24.
		return fruitedRow * 8 + col;
	}

	public int harvestedFrame() {
		return harvestedRow * 8 + col;
	}

	public int fruitSprite() {
		// Every constant has its own case, so the default branch is not reached by any of them.
		switch (this) {
			case WATERMELON_TREE: return 19;
			case CHERRY_TREE: return 23;
			case APPLE_TREE: return 16;
			case BANANA_TREE: return 17;
			case STRAWBERRY_BUSH: return 18;
			case GRAPE_VINE: return 20;
			case ORANGE_TREE: return 21;
			case LEMON_TREE: return 22;
			case PEACH_TREE: return 24;
			case PINEAPPLE_PLANT: return 25;
			default: return 16;
		}
	}
}
