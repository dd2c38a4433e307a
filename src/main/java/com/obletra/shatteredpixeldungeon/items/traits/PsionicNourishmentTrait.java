/*
 * Links the hero's healing with allied mobs in two directions. Positive damage dealt by an ally
 * heals the wounded hero by 20% of it, at least 1. Healing the hero receives through modifyHealing
 * is also given in full to every living, wounded ally on the level. While that loop runs, the
 * syncing flag makes any nested modifyHealing call return its amount untouched.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;

public class PsionicNourishmentTrait extends Trait implements CombatHook, WorldAndDropHook {

    private boolean syncing;

    public PsionicNourishmentTrait() {
        syncing = false;
    }

    @Override
    public int icon() {
        return 39;
    }

    @Override
    public void onAllyDealtDamage(Char ally, Char target, int damage) {
        if (!isActive() || damage <= 0 || Dungeon.hero == null) return;

        Hero hero = Dungeon.hero;
        if (!hero.isAlive() || hero.HP >= hero.HT) return;

        // 12 damage heals round(2.4) = 2, while 2 damage gives 0.4, which rounds to 0 and is
        // raised to the minimum of 1.
        int heal = Math.max(1, Math.round(damage * 0.20f));
        // HP is capped at HT, but the popup below shows the uncapped heal.
        hero.HP = Math.min(hero.HT, hero.HP + heal);

        if (hero.sprite != null) {
            hero.sprite.emitter().burst(Speck.factory(0), 1);
            popThrottled(hero);
            hero.sprite.showStatus(0x00FF00, "+" + heal);
        }
    }

    @Override
    public int modifyHealing(Char target, int amount) {
        if (!isActive() || amount <= 0 || syncing) return amount;
        // Only healing aimed at the hero is shared, so healing given to an ally does not spread.
        if (target != Dungeon.hero || Dungeon.level == null) return amount;

        syncing = true;
        try {
            for (Mob m : Dungeon.level.mobs) {
                if (m == null || !m.isAlive() || m.alignment != Char.Alignment.ALLY) continue;
                if (m.HP >= m.HT) continue;
                // Each ally gets the full amount capped at its own HT, and the amount returned for
                // the hero is not reduced.
                m.HP = Math.min(m.HT, m.HP + amount);
                if (m.sprite != null) {
                    m.sprite.emitter().burst(Speck.factory(0), 1);
                    m.sprite.showStatus(0x00FF00, "+" + amount);
                }
            }
        } finally {
            // Runs even if the loop throws, so the flag cannot stay set and block later sharing.
            syncing = false;
        }

        return amount;
    }
}
