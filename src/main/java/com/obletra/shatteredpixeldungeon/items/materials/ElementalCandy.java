/*
 * Organic crafting material; it keeps the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class ElementalCandy extends MaterialItem {
    {
        image = 71;
    }

    @Override
    public Category materialCategory() {
        return Category.ORGANIC;
    }
}
