/*
 * Weapon type whose sole behavior is reporting UmbrellaBuff as its skill buff, so a wielder of
 * this type holds that skill while it is equipped.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.UmbrellaBuff;

/**
 * Has no on-hit effect and adds no extra damage.
 */
public class UmbrellaType implements WeaponType{
     @Override
    public void triggerEffect(Char attacker, Char defender, int damage){
    }

    @Override
    public float damageMag(int damage){
        // Returning zero gives the same result as the interface default.
        return 0;
    }

    @Override
    public Class<UmbrellaBuff> skillBuff(){
        return UmbrellaBuff.class;
    }
}
