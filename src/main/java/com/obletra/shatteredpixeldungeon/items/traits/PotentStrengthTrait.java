/*
 * Innate trait with message-based name and description. Its static helpers let other code query
 * it: strengthPerPotion returns 2 for a hero holding the trait and 1 otherwise, including for a
 * null hero.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class PotentStrengthTrait extends Trait {

    @Override
    public boolean innate() {
        return true;
    }

    @Override
    public int icon() {
        return 46;
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String traitDesc() {
        return Messages.get(this, "desc");
    }

    public static boolean has(Hero hero) {
        // A null hero counts as not having the trait.
        return hero != null && Trait.hasTrait(hero, PotentStrengthTrait.class);
    }

    public static int strengthPerPotion(Hero hero) {
        return has(hero) ? 2 : 1;
    }
}
