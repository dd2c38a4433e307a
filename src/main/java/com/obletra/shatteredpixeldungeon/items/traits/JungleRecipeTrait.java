/*
 * Supplies the icon, localized name and description for a trait that has no behaviour of its own.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * 丛林秘方：本身无 hook，由其他代码通过 has() 判定英雄是否持有。
 */
public class JungleRecipeTrait extends Trait {

    @Override
    public int icon() { return 48; }

    @Override
    public String name() { return Messages.get(this, "name"); }

    @Override
    public String traitDesc() { return Messages.get(this, "desc"); }

    /**
     * A null hero is reported as not holding the trait instead of being passed to hasTrait.
     */
    public static boolean has(Hero hero) {
        return hero != null && Trait.hasTrait(hero, JungleRecipeTrait.class);
    }
}
