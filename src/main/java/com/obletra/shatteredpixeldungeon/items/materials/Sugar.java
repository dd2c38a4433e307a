/*
 * Organic crafting material with the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class Sugar extends MaterialItem {
    {
        image = 73;

    }

    @Override
    public Category materialCategory() {
        return Category.ORGANIC;
    }
}
