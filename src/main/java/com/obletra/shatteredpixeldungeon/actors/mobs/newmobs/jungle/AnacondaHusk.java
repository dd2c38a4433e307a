/*
 * Keeps a per-cell countdown of mud husks as a blob. Each evolve lowers every positive cell by one
 * and keeps the cell blocked and flammable while it stays positive. On the turn a cell reaches
 * zero, it restores the terrain's own flags. Static helpers lay husks along a chain of cells,
 * query single cells and destroy one cell early. onBuildFlagMaps reapplies the blocks whenever the
 * level's flag maps are rebuilt.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/**
 * 蟒蛇留下的泥壳：每回合衰减一点，存在时格子不可通行且可燃，
 * 归零或被破坏时恢复地形原有属性。
 */
public class AnacondaHusk extends Blob {

    @Override
    protected void evolve() {
        Level l = Dungeon.level;
        for (int c = 0; c < cur.length; c++) {
            // Example: a cell at 2 becomes 1 and stays blocked. On the next evolve it becomes 0
            // while cur still holds 1, so the restore branch runs exactly once.
            int v = cur[c] > 0 ? cur[c] - 1 : 0;
            off[c] = v;
            volume += v;
            if (v > 0) {
                apply(l, c);
            } else if (cur[c] > 0) { //刚归零：恢复地形属性
                restore(l, c);
                GameScene.updateMap(c);
            }
        }
    }

    /** 泥壳格：不可通行、可燃、不需回避。 */
    static void apply(Level l, int c) {
        l.passable[c] = false;
        l.flamable[c] = true;
        l.avoid[c] = false;
    }

    /** 按地形标志恢复格子属性。 */
    static void restore(Level l, int c) {
        // Reads the flags of the terrain currently at the cell, so a tile changed while husked
        // gets its new terrain's properties.
        int flags = Terrain.flags[l.map[c]];
        l.passable[c] = (flags & Terrain.PASSABLE) != 0;
        l.flamable[c] = (flags & Terrain.FLAMABLE) != 0;
        l.avoid[c] = (flags & Terrain.AVOID) != 0;
    }

    @Override
    public void onBuildFlagMaps(Level l) {
        if (cur == null) return;
        for (int c = 0; c < cur.length && c < l.length(); c++) {
            if (cur[c] > 0) apply(l, c);
        }
    }

    /** 在给定各格放置泥壳。 */
    public static void lay(int[] oldChain) {
        Level l = Dungeon.level;
        if (l == null) return;
        AnacondaHusk b = (AnacondaHusk) l.blobs.get(AnacondaHusk.class);
        if (b == null || b.cur == null) {
            // With no existing blob, a fresh one is seeded with amount 0 at the chain's first
            // cell, so oldChain must be non-empty here.
            b = Blob.seed(oldChain[0], 0, AnacondaHusk.class);
            GameScene.add(b);
        }
        // volume grows by 40 for each cell that seedHusk reports as added, while the flags are
        // applied to every chain cell, whether or not it was newly seeded.
        int added = AnacondaRules.seedHusk(b.cur, oldChain, 40);
        b.volume += added * 40;
        for (int c : oldChain) {
            b.area.union(c % l.width(), c / l.width());
            apply(l, c);
        }
    }

    /** 该格仍有泥壳时重新设置格子属性。 */
    public static void reapply(int cell) {
        if (at(cell)) apply(Dungeon.level, cell);
    }

    /** 该格是否有泥壳。 */
    public static boolean at(int cell) {
        Level l = Dungeon.level;
        if (l == null) return false;
        Blob b = l.blobs.get(AnacondaHusk.class);
        // Unlike valueAt, this also requires a positive total volume.
        return b != null && b.volume > 0 && b.cur != null
                && cell >= 0 && cell < b.cur.length && b.cur[cell] > 0;
    }

    /** 该格泥壳的剩余值；无则为 0。 */
    public static int valueAt(int cell) {
        Level l = Dungeon.level;
        if (l == null) return 0;
        Blob b = l.blobs.get(AnacondaHusk.class);
        return b != null && b.cur != null && cell >= 0 && cell < b.cur.length ? Math.max(0, b.cur[cell]) : 0;
    }

    /** 破坏该格泥壳并立即恢复格子属性；返回是否确实破坏了泥壳。 */
    public static boolean destroyAt(Level l, int cell) {
        AnacondaHusk b = (AnacondaHusk) l.blobs.get(AnacondaHusk.class);
        if (b == null || b.cur == null) return false;
        int had = cell >= 0 && cell < b.cur.length ? b.cur[cell] : 0;
        if (!AnacondaRules.destroyHusk(b.cur, cell)) return false;
        // The off buffer is cleared too, so neither buffer still holds husk at the cell; volume
        // drops by the old value, floored at zero.
        if (b.off != null) b.off[cell] = 0;
        b.volume = Math.max(0, b.volume - had);
        restore(l, cell);
        return true;
    }

    @Override
    public String tileDesc() {
        return Messages.get(this, "desc");
    }
}
