/*
 * Organic crafting material; it keeps the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class SuspiciousFood extends MaterialItem {
    {
        image = 67;
    }

    @Override
    public Category materialCategory() {
        return Category.ORGANIC;
    }
}
