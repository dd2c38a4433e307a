/*
 * When an enemy is knocked into an obstacle by a hero-sourced cause or an armor glyph, it takes
 * extra crash damage. Bosses and minibosses take 2 × scalingDepth (24 at depth 12). Other enemies
 * take 10% of HT rounded, with a minimum of 1: HT 45 gives 5, and HT 4 gives 1. Non-boss survivors
 * are also paralysed for at least 1 turn.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.watabou.noosa.audio.Sample;

public class BonebreakCrashTrait extends Trait implements CombatHook {

    @Override public int icon() { return 33; }

    @Override
    public void onKnockbackCollision(Char victim, Object cause) {
        if (!isActive() || victim == null || !victim.isAlive() || victim == Dungeon.hero) return;
        if (victim.alignment != Char.Alignment.ENEMY) return;
        // Collisions from any other cause, such as other monsters, do not count.
        if (!GameHooks.isHeroSource(cause) && !(cause instanceof Armor.Glyph)) return;

        boolean boss = Char.hasProp(victim, Char.Property.BOSS) || Char.hasProp(victim, Char.Property.MINIBOSS);
        int crashDamage = boss ? (2 * Dungeon.scalingDepth()) : Math.max(1, Math.round(victim.HT * 0.10f));
        victim.damage(crashDamage, this);

        // Bosses are never paralysed, and the check runs after the damage, so a killed victim gets
        // no buff.
        if (victim.isAlive() && !boss) {
            Buff.prolong(victim, Paralysis.class, 1f);
        }

        // 使用限流
        if (victim.sprite != null) {
            popThrottled(Dungeon.hero);
        }
        Sample.INSTANCE.play(Assets.Sounds.BONES);
        CellEmitter.center(victim.pos).burst(Speck.factory(8), 6);
    }
}
