/*
 * Organic crafting material; it keeps the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class VineMaterial extends MaterialItem {
    {
        image = 2;
    }

    @Override
    public Category materialCategory() {
        return Category.ORGANIC;
    }
}
