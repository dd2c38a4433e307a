/*
 * Organic crafting material; it keeps the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class LargeBone extends MaterialItem {
    {
        image = 7;
    }

    @Override
    public Category materialCategory() {
        return Category.ORGANIC;
    }
}
