/*
 * On a 25% roll, pushes the defender one cell away from the attacker. When the exchange is
 * visible, the visual effect starts before the push.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PassiveFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.watabou.utils.Random;

public class CrossbowType implements WeaponType {

    @Override
    public void triggerEffect(Char attacker, Char defender, int damage) {
        if (attacker == null || defender == null) return;
        if (Random.Float() < 0.25f) {
            if (WeaponTypeFx.visible(attacker, defender)) {
                new PassiveFx(attacker, defender, PassiveFx.Mode.CROSSBOW).start();
            }
            // The first trace finds where the line from attacker to defender stops. The second
            // starts from that point and aims at the last cell of the first trace's path, which
            // gives throwChar its push direction.
            Ballistica trajectory = new Ballistica(attacker.pos, defender.pos, Ballistica.STOP_TARGET);
            trajectory = new Ballistica(trajectory.collisionPos,
                    trajectory.path.get(trajectory.path.size() - 1),
                    Ballistica.PROJECTILE);
            WandOfBlastWave.throwChar(defender, trajectory, 1, false, true, attacker, null, 0.26f, 0.06f);
        }
    }

    @Override
    public float damageMag(int damage) { return 0; }
}
