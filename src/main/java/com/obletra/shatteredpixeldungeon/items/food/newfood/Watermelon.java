/*
 * Stackable food with an energy of 210, worth fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class Watermelon extends NewFood {
	{
		image = 19;
		energy = 210f;
		stackable = true;
	}

	@Override
	public int value() {
		return quantity * 15;
	}
}
