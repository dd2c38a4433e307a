/*
 * Organic crafting material; it keeps the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class LifeRedMushroom extends MaterialItem {
    {
        image = 69;
    }

    @Override
    public Category materialCategory() {
        return Category.ORGANIC;
    }
}
