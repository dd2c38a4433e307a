/*
 * When a thrown potion, seed or runestone (other than StoneOfBlink) disappears on landing, it
 * explodes. The cell must be in bounds, not a pit and not the hero's, and must not already hold a
 * heap with a similar item. Every living character in the 3x3 area around the cell takes scaled
 * damage minus its armor roll; the hero is excluded, but allies are not.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.BlastParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.SmokeParticle;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.stones.Runestone;
import com.obletra.shatteredpixeldungeon.items.stones.StoneOfBlink;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

public class BondEnergyTrait extends Trait implements WorldAndDropHook {

    @Override public int icon() { return 6; }

    @Override
    public void onItemThrowLanded(Hero hero, Item item, int cell, boolean disappeared) {
        if (!isActive() || hero == null || item == null || Dungeon.level == null) return;
        if (!disappeared) return; // no effect triggers
        if (!(item instanceof Potion || item instanceof Plant.Seed || item instanceof Runestone)) return;
        if (item instanceof StoneOfBlink) return;
        // The bounds check runs before pit[cell] is indexed, so an out-of-range cell cannot throw.
        if (cell < 0 || cell >= Dungeon.level.length() || Dungeon.level.pit[cell]) return;

        // 角色脚下不引爆
        if (hero.pos == cell) return;

        // 若落点已有同类物品，不触发
        Heap heap = Dungeon.level.heaps.get(cell);
        if (heap != null) {
            for (Item it : heap.items) {
                // A single similar item in the heap is enough to cancel the explosion.
                if (it.isSimilar(item)) return;
            }
        }

        explode(hero, cell);
    }

    private void explode(Hero hero, int cell) {
        Sample.INSTANCE.play(Assets.Sounds.BLAST);
        if (Dungeon.level.heroFOV[cell]) {
            CellEmitter.center(cell).burst(BlastParticle.FACTORY, 20);
        }

        // Integer division: at depth 10 the range is 7 to 21, and at depth 1 it is 2 to 7.
        int depth = Dungeon.scalingDepth();
        for (int n : PathFinder.NEIGHBOURS9) {
            int c = cell + n;
            // NEIGHBOURS9 includes the landing cell itself; each cell is bounds-checked because
            // offsets near the map edge can fall outside it.
            if (c < 0 || c >= Dungeon.level.length()) continue;
            if (Dungeon.level.heroFOV[c]) {
                CellEmitter.get(c).burst(SmokeParticle.FACTORY, 4);
            }
            Char ch = Actor.findChar(c);
            if (ch != null && ch != hero && ch.isAlive()) {
                int dmg = Random.NormalIntRange(2 + depth/2, 6 + depth*3/2);
                dmg -= ch.drRoll();
                // If the armor roll meets or exceeds the rolled damage, the character takes no
                // damage at all.
                if (dmg > 0) {
                    ch.damage(dmg, this);
                }
            }
        }
    }
}
