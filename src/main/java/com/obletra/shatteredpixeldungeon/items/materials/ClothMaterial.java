/*
 * Organic crafting material; it keeps the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class ClothMaterial extends MaterialItem {
    {
        image = 32;
    }

    @Override
    public Category materialCategory() {
        return Category.ORGANIC;
    }
}
