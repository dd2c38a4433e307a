/*
 * Organic crafting material with the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class Oil extends MaterialItem {
    {
        image = 75;

    }

    @Override
    public Category materialCategory() {
        return Category.ORGANIC;
    }
}
