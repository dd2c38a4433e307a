/*
 * Stackable food with an energy of 100, worth eight per unit in the stack.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class Strawberry extends NewFood {
	{
		image = 18;
		energy = 100f;
		stackable = true;
	}

	@Override
	public int value() {
		return quantity * 8;
	}
}
