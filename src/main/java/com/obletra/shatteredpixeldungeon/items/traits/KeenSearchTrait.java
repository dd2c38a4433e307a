/*
 * Declares an innate trait with its icon, localized name and description, plus a static check of
 * whether a hero holds it.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class KeenSearchTrait extends Trait {

    @Override
    public boolean innate() { return true; }

    @Override
    public int icon() { return 43; }

    @Override
    public String name() { return Messages.get(this, "name"); }

    @Override
    public String traitDesc() { return Messages.get(this, "desc"); }

    /**
     * A null hero is reported as not holding the trait.
     */
    public static boolean has(Hero hero) {
        return hero != null && Trait.hasTrait(hero, KeenSearchTrait.class);
    }
}
