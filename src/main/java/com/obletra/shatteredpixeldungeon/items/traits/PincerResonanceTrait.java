/*
 * Raises an ally's attack by 60% when the hero stands next to the ally's target, with a strong-hit
 * sound and a burst at the target. Targets that are neither bosses nor minibosses are also
 * paralysed for 1 turn. A 5-turn PincerCooldown placed on the target stops the stun from repeating
 * until it ends, while the damage bonus still applies every time.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.watabou.noosa.audio.Sample;

public class PincerResonanceTrait extends Trait implements CombatHook {

    public static class PincerCooldown extends FlavourBuff {
        {
            type = buffType.NEUTRAL;
        }
    }

    @Override
    public int icon() {
        return 36;
    }

    @Override
    public int onAllyAttack(Char ally, Char enemy, int damageRoll) {
        if (!isActive() || ally == null || enemy == null || Dungeon.hero == null || Dungeon.level == null) {
            return damageRoll;
        }

        if (!Dungeon.level.adjacent(Dungeon.hero.pos, enemy.pos)) return damageRoll;

        // A roll of 5 becomes 8 (5 × 1.6).
        int pincerDamage = Math.round(damageRoll * 1.60f);
        // The pop is shown on the hero but depends on the enemy having a sprite.
        if (enemy.sprite != null) {
            pop(Dungeon.hero);
        }

        Sample.INSTANCE.play("sounds/hit_strong.mp3");
        CellEmitter.center(enemy.pos).burst(Speck.factory(2), 5);

        if (!Char.hasProp(enemy, Char.Property.BOSS) && !Char.hasProp(enemy, Char.Property.MINIBOSS)
                && enemy.buff(PincerCooldown.class) == null) {
            Buff.prolong(enemy, Paralysis.class, 1f);
            Buff.affect(enemy, PincerCooldown.class, 5f);
        }

        return pincerDamage;
    }
}
