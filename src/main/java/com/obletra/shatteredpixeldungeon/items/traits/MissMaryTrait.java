/*
 * Doubles the hero's damage against paralysed targets, and on each kill attaches or extends
 * Madness and prolongs Adrenaline by two turns.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Adrenaline;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Madness;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;

public class MissMaryTrait extends Trait implements CombatHook {

    @Override
    public int icon() { return 4; }

    @Override
    public int modifyDamageDealt(Hero hero, Char target, int damage) {
        if (!isActive() || hero == null || target == null) return damage;
        if (target.buff(Paralysis.class) != null) {
            // Doubles the damage as passed in: 7 becomes 14.
            damage *= 2;
            popThrottled(hero);
        }
        return damage;
    }

    @Override
    public void onHeroKill(Hero hero, Char target) {
        if (!isActive() || hero == null) return;
        Madness madness = hero.buff(Madness.class);
        if (madness == null) {
            madness = new Madness();
            madness.set(1, 5f);
            madness.attachTo(hero);
        } else {
            // Adds five, capped at ten: 3 becomes 8, 7 becomes 10, and a duration already above
            // ten drops to 10.
            madness.duration = Math.min(10f, madness.duration + 5f);
        }
        // Granted on every kill, whether Madness was just attached or extended.
        Buff.prolong(hero, Adrenaline.class, 2f);
        pop(hero);
    }
}
