/*
 * Organic crafting material with the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class Honey extends MaterialItem {
    {
        image = 66;
    }

    @Override
    public Category materialCategory() {
        return Category.ORGANIC;
    }
}
