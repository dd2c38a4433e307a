/*
 * Stackable food with an energy of 300 whose value scales with the stack, so three are worth 60.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class SlimeIceCream extends NewFood {
    {
        image = 6;
        energy = 300f;
        stackable = true;
    }

    @Override
    public int value() {
        return quantity * 20;
    }
}
