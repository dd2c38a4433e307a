/*
 * Stackable food with 300 energy. After normal eating, a hero below full HP heals 15, capped at
 * HT; for example, 40/50 becomes 50. Full-HP heroes get neither healing nor the effect.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;

public class BoneSoup extends NewFood {

    {
        image = 3;
        energy = 300f;
        stackable = true;
    }

    @Override
    protected void satisfy(Hero hero) {
        super.satisfy(hero);
        if (hero.HP < hero.HT){
            hero.HP = Math.min(hero.HT, hero.HP + 15);
            hero.sprite.emitter().start(Speck.factory(Speck.HEALING), 0.4f, 2);
        }
    }

    @Override
    public int value() {
        return 20 * quantity;
    }
}
