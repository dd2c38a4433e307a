package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;

/**
 * Has no on-hit effect of its own.
 */
public class PanProjectileType implements WeaponType {
    @Override
    public void triggerEffect(Char attacker, Char defender,int damage) {

    }
}
