package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpecialWeaponBuffs;

public interface WeaponType {
    void triggerEffect(Char attacker, Char defender, int damage);

    /**
     * By default a weapon type adds no extra damage multiplier.
     */
    default float damageMag(int damage){
        return 0;
    }

    /**
     * The weapon skill the wielder holds while a weapon of this type is equipped; null for none.
     */
    default Class<? extends SpecialWeaponBuffs> skillBuff(){
        return null;
    }
}
