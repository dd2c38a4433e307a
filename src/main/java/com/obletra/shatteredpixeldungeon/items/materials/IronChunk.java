/*
 * Inorganic crafting material; it keeps the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class IronChunk extends MaterialItem {
    {
        image = 16;

    }

    @Override
    public Category materialCategory() {
        return Category.INORGANIC;
    }
}
