/*
 * Stackable food that sets energy to 150 and is valued at 10 per item.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class Peach extends NewFood {

    {
        image = 24;
        energy = 150f;
        stackable = true;
    }

    @Override
    public int value() {
        return 10 * quantity;
    }
}
