/*
 * When an enemy dies while burning, each living enemy in the 8 surrounding cells is re-ignited and
 * hit with burst damage. The burst equals the victim's Burning totalIncomingDMG value, floored at
 * 1; the kill source does not matter. Targets are collected first and then processed, so damage
 * dealt during the loop cannot change the set. The isAlive recheck skips any target that died
 * after collection.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;

import java.util.ArrayList;

public class BloodfireBurstTrait extends Trait implements CombatHook {

    @Override public int icon() { return 32; }

    @Override
    public void onEnemyKilled(Hero hero, Char victim, Object cause, GameHooks.KillSource source) {
        if (!isActive() || hero == null || victim == null || Dungeon.level == null) return;

        Burning burning = victim.buff(Burning.class);
        if (burning == null) {
            return;
        }

        int burstDmg = Math.max(1, burning.totalIncomingDMG());
        int center = victim.pos;

        // The particles show only if the cell is in the hero's view, but the sound always plays.
        if (Dungeon.level.heroFOV[center]) {
            CellEmitter.center(center).burst(FlameParticle.FACTORY, 12);
        }
        Sample.INSTANCE.play(Assets.Sounds.BURNING);

        // 收集周围敌人并再次点燃
        ArrayList<Char> targets = new ArrayList<>();
        for (int n : PathFinder.NEIGHBOURS8) {
            Char ch = Actor.findChar(center + n);
            if (ch != null && ch != hero && ch.isAlive() && ch.alignment == Char.Alignment.ENEMY) {
                targets.add(ch);
            }
        }
        for (Char ch : targets) {
            if (!ch.isAlive()) continue;
            if (ch.sprite != null) {
                popThrottled(Dungeon.hero);
            }
            // Burning is applied or refreshed before the damage, so the fire is in place even if
            // the burst kills the target.
            Buff.affect(ch, Burning.class).reignite(ch);
            ch.damage(burstDmg, this);
        }
    }
}
