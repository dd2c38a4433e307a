/*
 * Organic crafting material; it keeps the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class WoodMaterial extends MaterialItem {
    {
        image = 9;
    }

    @Override
    public Category materialCategory() {
        return Category.ORGANIC;
    }
}
