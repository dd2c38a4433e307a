package com.obletra.shatteredpixeldungeon.actors.blobs.newblobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.effects.AerialRootVisual;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/**
 * Aerial root nodes stored as a blob.
 *
 * Per-cell value packs a tiny parent-direction tree plus a wither marker:
 *   bit 0..3 -> parent direction index (0..DIR_COUNT-1; NO_PARENT = no adjacent parent)
 *   bit 4    -> withered ("dry") flag
 *   bits 8+  -> growth index (at least 1)
 */
public class AerialRoots extends Blob {

    // Neighbour offsets, clockwise from north; the index is the encoded direction.
    public static final int[] DX = { 0, 1, 1, 1, 0, -1, -1, -1 };
    public static final int[] DY = { -1, -1, 0, 1, 1, 1, 0, -1 };

    private static final int DIR_COUNT = 8;
    /** Sentinel direction meaning "no adjacent parent". */
    public static final int NO_PARENT = DIR_COUNT;

    private static final int DIR_MASK = 0xF;
    private static final int DRY_BIT = 1 << 4;
    /**
     * The growth index starts at bit 8, so any node reads as at least 256, and a cur value above 0
     * always means a root is present.
     */
    private static final int INDEX_SHIFT = 8;

    { actPriority = 1; }

    public static int encode(int index, boolean dry, int parentDir) {
        // Index 0 is raised to 1 so the cell never encodes as empty. For example, encode(3, true,
        // 2) = 768 | 16 | 2 = 786.
        return (Math.max(1, index) << INDEX_SHIFT) | (dry ? DRY_BIT : 0) | (parentDir & DIR_MASK);
    }

    /**
     * Unsigned shift, so the flag bits below 8 never leak into the index.
     */
    public static int indexOf(int v) { return v >>> INDEX_SHIFT; }
    public static boolean dryOf(int v) { return (v & DRY_BIT) != 0; }
    public static int parentDirOf(int v) { return v & DIR_MASK; }

    /** Direction index from {@code from} to its 8-neighbour {@code to}, or NO_PARENT if not adjacent. */
    public static int dirTo(Level level, int from, int to) {
        int w = level.width();
        // Column and row differences. For example, width 10, from 15, to 6 gives dx 1 and dy -1,
        // which is direction 1 (north-east). The same cell or any cell further away yields
        // NO_PARENT.
        int dx = (to % w) - (from % w);
        int dy = (to / w) - (from / w);
        for (int d = 0; d < DIR_COUNT; d++) {
            if (DX[d] == dx && DY[d] == dy) {
                return d;
            }
        }
        return NO_PARENT;
    }

    /** Seed a new (live) root node and return its blob. */
    public static AerialRoots grow(Level level, int cell, int parentCell, int index) {
        // Seeded with amount 0. The packed node value is written by set, which keeps volume and
        // flamable in step.
        AerialRoots roots = Blob.seed(cell, 0, AerialRoots.class, level);
        roots.set(level, cell, encode(index, false, dirTo(level, cell, parentCell)));
        // Only the level currently shown gets a scene object.
        if (level == Dungeon.level) {
            GameScene.add(roots);
        }
        return roots;
    }

    /** Place/overwrite a cell value, keeping volume + flamable in sync with the level's map flags. */
    public void set(Level level, int cell, int value) {
        if (cur == null) {
            cur = new int[level.length()];
        }
        if (off == null) {
            off = new int[cur.length];
        }
        // Volume is the sum of packed values, not a cell count, so an overwrite adjusts it by the
        // difference.
        volume += value - cur[cell];
        cur[cell] = value;
        if (value > 0) {
            // The area only grows. Clearing a cell never shrinks it.
            area.union(cell % level.width(), cell / level.width());
        }
        // A root makes any cell flammable. Writing 0 falls back to the terrain's own flag.
        level.flamable[cell] = (value > 0 || (Terrain.flags[level.map[cell]] & Terrain.FLAMABLE) != 0);
    }

    /** Wither a cell (mark dry). No-op if empty or already withered. */
    public void wither(int cell) {
        if (cur == null || cur[cell] <= 0) {
            return;
        }
        int old = cur[cell];
        // flamable is left as is, because withered roots still burn.
        int nv = old | DRY_BIT;
        if (nv != old) {
            cur[cell] = nv;
            volume += nv - old;
        }
    }

    /** Wither every root cell. */
    public void witherAll() {
        if (cur == null) {
            return;
        }
        for (int i = 0; i < cur.length; i++) {
            if (cur[i] > 0) {
                wither(i);
            }
        }
    }

    /** Hard-clear a cell (eviction). */
    public void remove(Level level, int cell) {
        // Goes through set so flamable is reset along with volume.
        if (cur == null || cur[cell] <= 0) {
            return;
        }
        set(level, cell, 0);
    }

    /** A root cell that still exists and has not withered. */
    public static boolean aliveAt(int cell) {
        int v = Blob.volumeAt(cell, AerialRoots.class);
        // A withered root counts as absent for grasping.
        return v > 0 && !dryOf(v);
    }

    @Override
    protected void evolve() {
        // Roots under live fire burn away; everything else carries over unchanged.
        Level level = Dungeon.level;
        Blob fire = level.blobs.get(Fire.class);
        for (int i = area.left; i < area.right; i++) {
            for (int j = area.top; j < area.bottom; j++) {
                int cell = i + j * level.width();
                int v = cur[cell];
                // Roots never spread or decay. Only a cell holding live fire loses its root.
                if (v > 0 && fire != null && fire.volume > 0 && fire.cur[cell] > 0) {
                    v = 0;
                }
                off[cell] = v;
                volume += v;
                // Recomputed per cell so a burned-away root falls back to the terrain flag.
                level.flamable[cell] = (v > 0 || (Terrain.flags[level.map[cell]] & Terrain.FLAMABLE) != 0);
            }
        }
    }

    @Override
    public void clear(int cell) {
        super.clear(cell);
        // Without a loaded level there are no flag maps to restore.
        if (Dungeon.level != null) {
            Level level = Dungeon.level;
            level.flamable[cell] = (Terrain.flags[level.map[cell]] & Terrain.FLAMABLE) != 0;
        }
    }

    @Override
    public void onBuildFlagMaps(Level l) {
        // Any root cell, live or withered, is flammable.
        if (volume > 0) {
            // Re-marks roots after the level rebuilds its flag maps, which would otherwise drop
            // them.
            for (int i = 0; i < l.length(); i++) {
                if (cur[i] > 0) {
                    l.flamable[i] = true;
                }
            }
        }
    }

    private AerialRootVisual visual;

    @Override
    public void use(BlobEmitter emitter) {
        super.use(emitter);
        // A new visual is made when none exists or the old one was detached from the scene.
        if (visual == null || visual.parent == null) {
            visual = new AerialRootVisual(this);
            GameScene.addTerrainVisual(visual);
        }
    }

    @Override
    public String tileDesc() {
        return Messages.get(this, "desc");
    }

    /** Brief grasp on a non-flying, non-enemy char standing on a living root. */
    public static final float GRASP_ROOT = 2f;
    /** Extra immunity time after the grasp ends. */
    public static final float GRASP_IMMUNE_AFTER = 3f;

    /** Briefly roots a grounded, non-enemy char standing on a living root, then grants
     *  immunity to further grasps for a while. */
    public static void affectChar(Char ch) {
        if (ch == null || ch.flying || ch.alignment == Char.Alignment.ENEMY) {
            return;
        }
        if (!aliveAt(ch.pos)) {
            return;
        }
        // The immunity stops the same root from re-rooting the char every turn.
        if (ch.buff(GraspImmune.class) != null) {
            return;
        }
        Buff.prolong(ch, Roots.class, GRASP_ROOT);
        // The immunity lasts 2 + 3 = 5 turns from the grasp, so it outlasts the Roots buff by 3.
        Buff.affect(ch, GraspImmune.class, GRASP_ROOT + GRASP_IMMUNE_AFTER);
    }

    /** Timer granting immunity to the root-grasp effect after it fires. */
    public static class GraspImmune extends FlavourBuff {
        { type = Buff.buffType.NEUTRAL; }
    }
}
