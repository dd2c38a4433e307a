/*
 * Organic crafting material; it keeps the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class Egg extends MaterialItem {
    {
        image = 64;

    }

    @Override
    public Category materialCategory() {
        return Category.ORGANIC;
    }
}
