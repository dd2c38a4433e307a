/*
 * Stackable food that sets energy to 300 and is valued at 15 per item.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class LongxuVeg extends NewFood {

    {
        image = 2;
        energy = 300f;
        stackable = true;
    }

    @Override
    public int value() {
        return 15 * quantity;
    }
}
