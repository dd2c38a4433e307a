/*
 * Chains two on-hit rolls for fists. The first, at 33%, makes the defender Vulnerable and Weak for
 * 2. Then, while Vulnerable is present, a second 33% roll adds 3 to 5 extra attacks. When visible,
 * the extra attacks run through the effect's flurry callback; otherwise they run at once in a
 * loop. Each extra attack calls attacker.attack. If that leads back into triggerEffect, the
 * processing flag makes the nested call return, so bonus hits cannot roll new uppercuts or
 * flurries.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vulnerable;
import com.obletra.shatteredpixeldungeon.actors.buffs.Weakness;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PassiveFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

public class Fist implements WeaponType {

    /**
     * Re-entry guard shared by triggerEffect and flurryHit; true while a fist effect is being
     * resolved.
     */
    private boolean processing = false;

    @Override
    public void triggerEffect(Char attacker, Char defender, int damage) {
        if (processing || attacker == null || defender == null) return;
        processing = true;
        try {
            boolean show = WeaponTypeFx.visible(attacker, defender);
            if (Random.Float() <= 0.33f) {
                Buff.affect(defender, Vulnerable.class, 2f);
                Buff.affect(defender, Weakness.class, 2f);
                Sample.INSTANCE.play(Assets.Sounds.HIT_STRONG, 1.2f, 0.9f);
                if (show) {
                    new PassiveFx(attacker, defender, PassiveFx.Mode.FIST_UPPER).start();
                }
            }

            // Checked after the uppercut roll, so a Vulnerable applied on this same hit can
            // already start a flurry.
            if (defender.buff(Vulnerable.class) != null) {
                if (Random.Float() <= 0.33f) {
                    int hits = Random.NormalIntRange(3, 5);
                    if (show) {
                        new PassiveFx(attacker, defender, PassiveFx.Mode.FIST_FLURRY)
                                .flurry(hits, () -> flurryHit(attacker, defender))
                                .start();
                    } else {
                        for (int i = 0; i < hits; i++) {
                            flurryHit(attacker, defender);
                        }
                    }
                }
            }
        } finally {
            processing = false;
        }
    }

    /**
     * Each extra hit re-checks that both characters live and are adjacent, because a deferred
     * effect callback may run after the fight has changed. The previous flag is restored rather
     * than cleared, so a flurry run from inside triggerEffect keeps the guard up until
     * triggerEffect's own finally.
     */
    private void flurryHit(Char attacker, Char defender) {
        if (!attacker.isAlive() || !defender.isAlive()) return;
        if (Dungeon.level == null || !Dungeon.level.adjacent(attacker.pos, defender.pos)) return;
        boolean prev = processing;
        processing = true;
        try {
            Sample.INSTANCE.play(Assets.Sounds.HIT_CRUSH, 1f, Random.Float(0.9f, 1.2f));
            attacker.attack(defender, 0.6f, 0, Char.INFINITE_ACCURACY);
        } finally {
            processing = prev;
        }
    }
}
