/*
 * Counts consecutive hits on the same defender by id and acts on every third. If the defender
 * bleeds with a level whose half rounds to at least 1, it calls harvestHalf on that bleed.
 * Otherwise it sets Bleeding to 30% of the hit's damage, with a minimum of 1. Switching targets
 * restarts the count from zero.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SickleFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;
import com.watabou.noosa.audio.Sample;

public class SickleType implements WeaponType {

    public static final int CYCLE = 3;
    public static final float HOOK_BLEED = 0.3f;

    private int count = 0;
    private int lastTarget = -1;

    @Override
    public void triggerEffect(Char attacker, Char defender, int damage) {
        if (attacker == null || defender == null || !defender.isAlive()) return;

        if (defender.id() != lastTarget) {
            lastTarget = defender.id();
            count = 0;
        }
        count++;
        if (count < CYCLE) return;
        count = 0;

        Bleeding bleed = defender.buff(Bleeding.class);
        // Bleed level 1 gives round(0.5) = 1, so harvest; level 0 gives 0, so a fresh bleed is set
        // instead.
        boolean harvest = bleed != null && Math.round(bleed.level() / 2f) > 0;

        boolean show = WeaponTypeFx.visible(attacker, defender);
        SickleFx fx = show ? new SickleFx(attacker, defender, harvest) : null;

        if (harvest) {
            if (show) Sample.INSTANCE.play(Assets.Sounds.HIT_STRONG, 1f, 1.2f);
            bleed.harvestHalf();
        } else {
            if (show) Sample.INSTANCE.play(Assets.Sounds.HIT_SLASH, 1f, 1.3f);
            // Damage 10 gives round(3.0) = 3. Damage 1 gives round(0.3) = 0, which max raises to
            // 1.
            Buff.affect(defender, Bleeding.class).set(Math.max(1, Math.round(damage * HOOK_BLEED)));
        }

        if (fx != null) fx.start();
    }
}
