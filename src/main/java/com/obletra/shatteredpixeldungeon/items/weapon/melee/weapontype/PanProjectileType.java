/*
 * Binds this weapon type to PanProjectileBuff through skillBuff, which narrows the return type to
 * that buff class, while triggerEffect is left empty.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.PanProjectileBuff;

/**
 * Has no on-hit effect of its own.
 */
public class PanProjectileType implements WeaponType {
    @Override
    public void triggerEffect(Char attacker, Char defender,int damage) {

    }

    @Override
    public Class<PanProjectileBuff> skillBuff() {
        return PanProjectileBuff.class;
    }
}
