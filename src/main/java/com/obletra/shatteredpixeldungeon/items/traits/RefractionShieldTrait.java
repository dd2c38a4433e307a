/*
 * On each dodge, adds barrier shielding to the hero equal to half its level, at least 1. If the
 * hero has a sprite, it shows the amount with a shielding icon.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;

public class RefractionShieldTrait extends Trait implements CombatHook {

    @Override
    public int icon() {
        return 11;
    }

    @Override
    public void onHeroDodge(Hero hero, Char attacker) {
        if (hero == null) return;

        // Integer division: level 7 gives 3, and levels 0 to 3 all give 1.
        int shield = Math.max(1, hero.lvl / 2);
        Buff.affect(hero, Barrier.class).incShield(shield);

        if (hero.sprite != null) {
            hero.sprite.showStatusWithIconColor(0x66CCFF, Integer.toString(shield), FloatingText.SHIELDING, 0xDDEEFF);
            popThrottled(hero);
        }
    }
}
