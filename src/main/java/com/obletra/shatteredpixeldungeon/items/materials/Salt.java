/*
 * Inorganic crafting material with the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class Salt extends MaterialItem {
    {
        image = 74;
    }

    @Override
    public Category materialCategory() {
        return Category.INORGANIC;
    }
}
