/*
 * Stackable food that sets energy to 300 and is valued at 10 per item.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class PrisonMeal extends NewFood {

    {
        image = 4;
        energy = 300f;
        stackable = true;
    }

    @Override
    public int value() {
        return 10 * quantity;
    }
}
