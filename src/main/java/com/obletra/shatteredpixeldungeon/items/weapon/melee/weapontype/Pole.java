/*
 * Pole hits grow stronger with reach. A knockback and a Cripple for 2 are each rolled
 * independently at 10% per tile of distance. At most one visual plays, knockback first, but both
 * effects can still apply; onHit performs the actual push.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PassiveFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.watabou.utils.Random;

public class Pole implements WeaponType{
    @Override
    public void triggerEffect(Char attacker, Char defender,int damage) {
        if (attacker == null || defender == null) return;
        int dis = attacker.distance(defender);
        // At distance 2 each roll passes 20% of the time. From distance 10 on, the bound reaches
        // 1, so both rolls always pass.
        boolean knock = Random.Float() <= 0.1f * dis;
        boolean cripple = Random.Float() <= 0.1f * dis;

        if (WeaponTypeFx.visible(attacker, defender)) {
            if (knock) new PassiveFx(attacker, defender, PassiveFx.Mode.POLE_KNOCK).start();
            else if (cripple) new PassiveFx(attacker, defender, PassiveFx.Mode.POLE_CRIPPLE).start();
        }
        if (knock) onHit(attacker, defender, damage);
        if (cripple) Buff.prolong(defender, Cripple.class, 2f);
    }

    /**
     * Traces toward the defender, then from where that trace stopped toward the last cell of its
     * path, and throws the defender one cell along that line. An empty first path gives no
     * direction, so it returns without pushing.
     */
    public void onHit(Char attacker, Char defender, int damage) {
        if (attacker == null || defender == null) return;
        Ballistica trajectory = new Ballistica(attacker.pos, defender.pos, Ballistica.STOP_TARGET);
        if (trajectory.path.isEmpty()) return;
        trajectory = new Ballistica(trajectory.collisionPos,
                trajectory.path.get(trajectory.path.size() - 1),
                Ballistica.PROJECTILE);
        //击退
        WandOfBlastWave.throwChar(defender, trajectory, 1, true, true, this, null, 0.26f, 0.06f);
    }
}
