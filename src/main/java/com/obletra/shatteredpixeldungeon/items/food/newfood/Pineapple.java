/*
 * Stackable food that sets energy to 180 and is valued at 12 per item.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class Pineapple extends NewFood {

    {
        image = 25;
        energy = 180f;
        stackable = true;
    }

    @Override
    public int value() {
        return 12 * quantity;
    }
}
