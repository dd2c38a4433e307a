/*
 * Organic crafting material with the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class Flour extends MaterialItem {
    {
        image = 76;
    }

    @Override
    public Category materialCategory() {
        return Category.ORGANIC;
    }
}
