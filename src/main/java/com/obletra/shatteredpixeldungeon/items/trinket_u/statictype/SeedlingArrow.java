/*
 * Combat hook that, while equipped, applies the Parasite buff to each still-living target hit by
 * the hero's missile weapon and shows a seedling effect on it.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Parasite;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.SeedlingArrowFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class SeedlingArrow extends StaticTrinket implements CombatHook {

    public SeedlingArrow() { image = 10; }

    @Override public void activate(Char ch) {}

    @Override public String desc() {
        return Messages.get(this, "desc");
    }

    @Override
    public void onMissileHit(Hero hero, MissileWeapon weapon, Char defender) {
        if (!isEquipped(hero)) return;
        // Null and dead defenders are skipped, so nothing lands on a target the hit already
        // killed. There is no chance roll: every qualifying hit applies the buff.
        if (defender != null && defender.isAlive()) {
            Buff.affect(defender, Parasite.class);
            SeedlingArrowFX.show(defender);
        }
    }
}
