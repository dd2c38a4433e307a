/*
 * Hits the defender against nearby terrain. It scans the eight neighbouring cells in NEIGHBOURS8
 * order and stops at the first one that is not open space. On a 50% roll it prolongs one random
 * debuff, Cripple, Vertigo or Slow, for 2. A visible effect gets that cell's column and row offset
 * plus the chosen debuff index.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vertigo;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PassiveFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

public class Impact implements WeaponType {

    private static final Class<? extends FlavourBuff>[] DEBUFFS =
            new Class[]{ Cripple.class, Vertigo.class, Slow.class };

    private static final float DEBUFF_DURATION = 2f;

    @Override
    public void triggerEffect(Char attacker, Char defender, int damage) {
        if (attacker == null || defender == null || Dungeon.level == null) return;

        for (int dir : PathFinder.NEIGHBOURS8) {
            int cell = defender.pos + dir;
            // Cells outside the level array are skipped rather than counted as blocking terrain.
            if (cell < 0 || cell >= Dungeon.level.length()) continue;
            if (Dungeon.level.openSpace[cell]) continue;

            int debuff = -1;
            if (Random.Float() <= 0.5f) {
                debuff = Random.Int(DEBUFFS.length);
                Buff.prolong(defender, DEBUFFS[debuff], DEBUFF_DURATION);
            }
            if (debuff >= 0 && WeaponTypeFx.visible(attacker, defender)) {
                int width = Dungeon.level.width();
                new PassiveFx(attacker, defender, PassiveFx.Mode.IMPACT)
                        .impact(wdx(dir, width), (dir - wdx(dir, width)) / width, debuff)
                        .start();
            }
            // Only the first blocking neighbour counts, whether or not the roll succeeded, so at
            // most one debuff lands per hit.
            break;
        }
    }

    /**
     * Recovers the column offset -1, 0 or 1 from a flat neighbour offset. With width 10, offset
     * -11 gives (0%10+10)%10-1 = -1, and the row is (-11+1)/10 = -1. Offset 9 gives
     * (20%10+10)%10-1 = -1, row (9+1)/10 = 1. Offset 1 gives 1, row 0.
     */
    private static int wdx(int off, int width) {
        return ((((off + width + 1) % width) + width) % width) - 1;
    }
}
