/*
 * After a firearm is reloaded from empty, gives the hero a Swiftthistle time bubble with 1 left
 * and the hourglass look, unless the hero already has one. Reloads that did not start from empty
 * do nothing.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.plants.Swiftthistle;

public class QuicksandTrait extends Trait implements FirearmHook {

    @Override
    public int icon() {
        return 12;
    }

    @Override
    public void onFirearmReloaded(Hero hero, Firearm firearm) {
        if (hero == null || firearm == null) return;
        if (!firearm.reloadedFromEmpty) return;

        Swiftthistle.TimeBubble bubble = hero.buff(Swiftthistle.TimeBubble.class);
        if (bubble == null) {
            bubble = new Swiftthistle.TimeBubble();
            bubble.announced = false;
            // If the bubble cannot attach, it is dropped before any duration, look or pop is
            // applied.
            if (!bubble.attachTo(hero)) {
                return;
            }
            bubble.setLeft(1f);
            bubble.applyHourglassLook();
            pop(hero);
        }
    }
}
