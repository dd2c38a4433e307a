/*
 * Organic crafting material; it keeps the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class TatteredCloth extends MaterialItem {
    {
        image = 3;
    }

    @Override
    public Category materialCategory() {
        return Category.ORGANIC;
    }
}
