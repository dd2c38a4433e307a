/*
 * Inorganic crafting material; it keeps the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class PureWater extends MaterialItem {
    {
        image = 68;
    }

    @Override
    public Category materialCategory() {
        return Category.INORGANIC;
    }
}
