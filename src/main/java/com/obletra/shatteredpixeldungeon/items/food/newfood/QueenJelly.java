/*
 * Non-stackable food with 150 energy that also starts healing scaled to the hero's max HP, and is
 * valued at 30.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Healing;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class QueenJelly extends NewFood {

    {
        image = 32;
        energy = 150f;
    }

    @Override
    protected void satisfy(Hero hero) {
        super.satisfy(hero);
        // HT 100 gives round(2.5) = 3 per turn and 30 in total. HT 20 gives round(0.5) = 1. The
        // max keeps at least 1 for very low HT.
        int perTurn = Math.max(1, Math.round(hero.HT / 40f));
        Buff.affect(hero, Healing.class).setHeal(perTurn * 10, 0, perTurn);
    }

    @Override
    public int value() {
        return 30 * quantity;
    }
}
