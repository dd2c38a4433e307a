/*
 * Records how a shot's path should look for a preview: straight segments plus point marks such as
 * hooks, hits, wall stops and bounces. A tracer calls segment and the mark methods as it walks the
 * path, and a renderer reads the two public lists afterwards. Marks of the same kind on the same
 * cell are kept only once.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine;

import java.util.ArrayList;

/**
 * "一条弹道长什么样"的纯数据：线段与标记。
 */
public class DanmakuPreviewTrace {

    /** 标记的种类 */
    public static final int HOOK   = 0;
    public static final int HIT    = 1;
    public static final int WALL   = 2;
    public static final int BOUNCE = 3;

    /** 一段笔直的行程。 */
    public static class Seg {
        public final int from, to;
        public final int startDist, maxRange;
        public final int color;

        Seg(int from, int to, int startDist, int maxRange, int color) {
            this.from = from; this.to = to; this.startDist = startDist; this.maxRange = maxRange; this.color = color;
        }
    }

    public static class Mark {
        public final int kind;
        public final int cell;
        /** {@link #WALL} 记来向格；{@link #BOUNCE} 记开放格；其余为 -1 */
        public final int other;

        Mark(int kind, int cell, int other) {
            this.kind = kind; this.cell = cell; this.other = other;
        }
    }

    public final ArrayList<Seg> segs = new ArrayList<>();
    public final ArrayList<Mark> marks = new ArrayList<>();

    public void segment(int from, int to, int startDist, int maxRange, int color) {
        // Zero-length moves are dropped, so a shot that never leaves its cell leaves the trace
        // empty.
        if (from == to) return;
        segs.add(new Seg(from, to, startDist, maxRange, color));
    }

    public void hook(int cell)       { add(HOOK, cell, -1); }
    public void hit(int cell)        { add(HIT, cell, -1); }
    public void wall(int from, int cell) { add(WALL, cell, from); }
    /**
     * The solid cell is stored as the mark's cell and the open cell as other, which keeps the
     * bounce point as the deduplication key.
     */
    public void bounce(int open, int solid) { add(BOUNCE, solid, open); }

    private void add(int kind, int cell, int other) {
        // 同种标记同一格只记一次
        for (Mark m : marks) if (m.kind == kind && m.cell == cell) return;
        marks.add(new Mark(kind, cell, other));
    }

    /**
     * Only segments count here, so a trace that has marks but no segments is still empty.
     */
    public boolean isEmpty() {
        return segs.isEmpty();
    }
}
