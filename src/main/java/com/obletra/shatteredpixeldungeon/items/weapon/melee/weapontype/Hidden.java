/*
 * Any defender that is not a Mob, or a Mob not surprised by this attacker, gets no effect at all.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.ThreeStageChop;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;

//命中未察觉攻击者的敌人时，准备三段斩，并以30%的概率麻痹
public class Hidden implements WeaponType {

    @Override
    public void triggerEffect(Char attacker, Char defender, int damage) {
        if (defender instanceof Mob && ((Mob) defender).surprisedBy(attacker)) {
            // turns only fills the logged message; the ThreeStageChop buff itself is prepared
            // separately through ready().
            int turns = 10;
            GLog.w(Messages.get(this, "ready", turns));
            ThreeStageChop buff = Buff.affect(attacker, ThreeStageChop.class);
            if (buff != null) buff.ready();
            // Random.Int(10) yields 0 to 9, and only 0, 1 and 2 pass: 3 chances in 10.
            if (Random.Int(10) < 3) {
                Buff.affect(defender, Paralysis.class, 1f);
            }
        }
    }
}
