/*
 * Inorganic crafting material; it keeps the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class IceBlock extends MaterialItem {
    {
        image = 65;

    }

    @Override
    public Category materialCategory() {
        return Category.INORGANIC;
    }
}
