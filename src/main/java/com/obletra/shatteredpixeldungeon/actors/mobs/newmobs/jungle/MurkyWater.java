/*
 * A blob that marks water cells as murky for a number of turns. Each evolve lowers every cell by
 * one and clears cells that are no longer water. set() raises a cell to at least the given count,
 * and at/turnsAt read the turns that remain.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

public class MurkyWater extends Blob {
    @Override
    protected void evolve() {
        Level l = Dungeon.level;
        int w = l.width();
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                int c = x + y * w;
                // For example, 3 turns go to 2, then 1, then 0; a cell that stops being water
                // drops straight to 0.
                int v = (cur[c] > 0 && l.water[c]) ? cur[c] - 1 : 0;
                off[c] = v;
                volume += v;
            }
        }
    }

    public static void set(int cell, int turns) {
        Level l = Dungeon.level;
        if (l == null || !l.water[cell]) return;
        MurkyWater b = (MurkyWater) l.blobs.get(MurkyWater.class);
        int have = (b != null && b.cur != null) ? b.cur[cell] : 0;
        // Only raises a count: with 2 turns present and 5 asked, it seeds just the difference of
        // 3.
        if (have >= turns) return;
        GameScene.add(Blob.seed(cell, turns - have, MurkyWater.class));
    }

    public static boolean at(int cell) {
        return turnsAt(cell) > 0;
    }

    public static int turnsAt(int cell) {
        Level l = Dungeon.level;
        if (l == null) return 0;
        Blob b = (Blob) l.blobs.get(MurkyWater.class);
        // Any failed check gives 0, including an out-of-range cell.
        return (b != null && b.volume > 0 && b.cur != null && cell >= 0 && cell < b.cur.length) ? b.cur[cell] : 0;
    }

    @Override
    public String tileDesc() {
        return Messages.get(this, "desc");
    }
}
