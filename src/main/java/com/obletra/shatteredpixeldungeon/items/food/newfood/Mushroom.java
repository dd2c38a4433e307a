/*
 * Stackable food that sets energy to 150 and is valued at 5 per item.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class Mushroom extends NewFood {

    {
        image = 1;
        energy = 150f;
        stackable = true;
    }

    @Override
    public int value() {
        return 5 * quantity;
    }
}
