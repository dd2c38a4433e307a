/*
 * Stackable food that sets energy to 150 and is valued at 12 per item.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

public class RatTailCrisp extends NewFood {

    {
        image = 5;
        energy = 150f;
        stackable = true;
    }

    @Override
    public int value() {
        return 12 * quantity;
    }
}
