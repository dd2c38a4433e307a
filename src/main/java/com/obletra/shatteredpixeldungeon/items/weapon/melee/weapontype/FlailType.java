/*
 * Heroes only. Ensures the attacker has a SpinCrush buff, creating one through Buff.affect if
 * missing. Whenever that buff has spins left, it hands the defender and this hit's damage to
 * applySpinCrushAttack.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpinCrush;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class FlailType implements WeaponType {

    @Override
    public void triggerEffect(Char attacker, Char defender, int damage) {
        if (!(attacker instanceof Hero) || defender == null) return;

        SpinCrush buff = attacker.buff(SpinCrush.class);
        if (buff == null) buff = Buff.affect(attacker, SpinCrush.class);
        if (buff != null && buff.spins > 0) {
            buff.applySpinCrushAttack(defender, damage);
        }
    }
}
