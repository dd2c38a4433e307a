/*
 * Stackable food that sets energy to 150 and is valued at 10 per item in the stack.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class Banana extends NewFood {

    {
        image = 17;
        energy = 150f;
        stackable = true;
    }

    @Override
    public int value() {
        return 10 * quantity;
    }
}
