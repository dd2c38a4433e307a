/*
 * Combat hook that, when the equipped hero lands a weapon hit while standing on water and not
 * flying, has a 30% chance to apply or prolong 3 turns of Vulnerable on a still-living defender
 * and play a boat effect. The damage value passes through unchanged.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vulnerable;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.OrigamiBoatFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Random;

public class OrigamiBoat extends StaticTrinket implements CombatHook {

    public OrigamiBoat() { image = 5; }

    @Override public void activate(Char ch) {}

    @Override public String desc() {
        return Messages.get(this, "desc");
    }

    @Override
    public int onWeaponHit(Hero hero, Weapon weapon, Char defender, int damage, boolean isRanged) {
        // Unequipped: return the damage as given. This method only adds a side effect and never
        // changes the number.
        if (!isEquipped(hero)) return damage;
        // The null check guards the water lookup. Random.Float() is in [0,1), so comparing with
        // 0.30 gives a 30% roll, and the roll happens only after the water and flying checks pass.
        if (Dungeon.level != null && Dungeon.level.water[hero.pos] && !hero.flying
                && Random.Float() < 0.30f && defender.isAlive()) {
            Buff.prolong(defender, Vulnerable.class, 3f);
            OrigamiBoatFX.show(hero.pos, defender);
        }
        return damage;
    }
}
