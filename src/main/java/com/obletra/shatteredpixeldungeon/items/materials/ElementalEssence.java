/*
 * Inorganic crafting material; it keeps the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class ElementalEssence extends MaterialItem {
    {
        image = 72;
    }

    @Override
    public Category materialCategory() {
        return Category.INORGANIC;
    }
}
