/*
 * Organic crafting material; it keeps the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class BoneChips extends MaterialItem {

    {
        image = 5;
    }

    @Override
    public Category materialCategory() {
        return Category.ORGANIC;
    }

}
