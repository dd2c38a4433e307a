/*
 * Organic crafting material; it keeps the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class SweetBlood extends MaterialItem {
    {
        image = 70;
    }

    @Override
    public Category materialCategory() {
        return Category.ORGANIC;
    }
}
