/*
 * Raises the hero's AimHeart stacks by one per hit, up to 5, and refreshes the weapon-buff UI on
 * each change. It never creates the buff, so nothing happens until AimHeart is present. skillBuff
 * names AimHeart as this type's skill buff.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.AimHeart;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class RapierType implements WeaponType {

    @Override
    public void triggerEffect(Char attacker, Char defender, int damage) {
        if (!(attacker instanceof Hero)) return;
        AimHeart buff = attacker.buff(AimHeart.class);
        if (buff == null) return;
        if (buff.stacks < 5) {
            buff.stacks++;
            AimHeart.updateWeaponBuffUI();
        }
    }

    @Override
    public float damageMag(int damage) {
        return 0;
    }

    @Override
    public Class<AimHeart> skillBuff() {
        return AimHeart.class;
    }
}
