/*
 * Organic crafting material; it keeps the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class ChinchillaEar extends MaterialItem {
    {
        image = 1;
    }

    @Override
    public Category materialCategory() {
        return Category.ORGANIC;
    }
}
