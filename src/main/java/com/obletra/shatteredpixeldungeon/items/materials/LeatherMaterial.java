/*
 * Organic crafting material; it keeps the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class LeatherMaterial extends MaterialItem {
    {
        image = 8;
    }

    @Override
    public Category materialCategory() {
        return Category.ORGANIC;
    }
}
