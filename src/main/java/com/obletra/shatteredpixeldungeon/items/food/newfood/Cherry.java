/*
 * Stackable food that sets energy to 100 and is valued at 8 per item.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class Cherry extends NewFood {

    {
        image = 23;
        energy = 100f;
        stackable = true;
    }

    @Override
    public int value() {
        return 8 * quantity;
    }
}
