/*
 * Organic crafting material; it keeps the base value of fifteen per unit.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

public class DarkBoneAsh extends MaterialItem {
    {
        image = 6;
    }

    @Override
    public Category materialCategory() {
        return Category.ORGANIC;
    }
}
