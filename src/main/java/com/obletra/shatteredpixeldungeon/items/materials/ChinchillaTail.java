/*
 * Organic crafting material; it keeps the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class ChinchillaTail extends MaterialItem {
    {
        image = 0;
    }

    @Override
    public Category materialCategory() {
        return Category.ORGANIC;
    }
}
