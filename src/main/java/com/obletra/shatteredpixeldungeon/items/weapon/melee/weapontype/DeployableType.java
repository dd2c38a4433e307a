/*
 * Adds nothing on hit of its own: triggerEffect is empty and damageMag always returns 0.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;

public class DeployableType implements WeaponType {

    @Override
    public void triggerEffect(Char attacker, Char defender, int damage) {
    }

    @Override
    public float damageMag(int damage) { return 0; }
}
