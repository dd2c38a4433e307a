package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;

public interface WeaponType {
    void triggerEffect(Char attacker, Char defender, int damage);

    /**
     * By default a weapon type adds no extra damage multiplier.
     */
    default float damageMag(int damage){
        return 0;
    }
}
