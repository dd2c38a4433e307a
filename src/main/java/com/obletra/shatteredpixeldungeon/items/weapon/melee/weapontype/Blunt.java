/*
 * Gives blunt weapons a stun on heavy hits. A living defender hit for at least 60% of the weapon's
 * maximum damage gets Paralysis for 1 and a StunCooldown buff. Any defender that still has
 * StunCooldown is skipped, so it cannot be stunned again until that buff expires.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PassiveFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;

public class Blunt implements WeaponType {

    /**
     * Duration given to StunCooldown, the span during which the same defender cannot be stunned
     * again.
     */
    public static final float STUN_COOLDOWN = 5f;

    public static class StunCooldown extends FlavourBuff {
        { type = buffType.NEUTRAL; }
    }

    @Override
    public void triggerEffect(Char attacker, Char defender, int damage) {
        if (defender == null || !defender.isAlive()) return;

        if (defender.buff(StunCooldown.class) != null) return;

        // Fallback cap for attackers that are not a hero or hold no attacking weapon. With 20 the
        // threshold is 12 damage; a weapon whose max() is 30 needs 18.
        int maxDmg = 20;
        if (attacker instanceof com.obletra.shatteredpixeldungeon.actors.hero.Hero) {
            KindOfWeapon wep = ((com.obletra.shatteredpixeldungeon.actors.hero.Hero) attacker)
                    .belongings.attackingWeapon();
            if (wep != null) maxDmg = wep.max();
        }

        if (damage >= maxDmg * 0.6f) {
            Buff.affect(defender, Paralysis.class, 1f);
            Buff.affect(defender, StunCooldown.class, STUN_COOLDOWN);
            if (WeaponTypeFx.visible(attacker, defender)) {
                new PassiveFx(attacker, defender, PassiveFx.Mode.BLUNT).start();
            }
        }
    }

    @Override
    public float damageMag(int damage) { return 0; }
}
