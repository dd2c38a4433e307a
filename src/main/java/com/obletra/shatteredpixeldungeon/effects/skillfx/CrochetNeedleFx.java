/*
 * Plays a skill effect along one straight axis from the caster's hand: a steel thread shoots out
 * through targets and walls, a white needle charges and flies along it with timed stops before
 * lodging past the farthest target, and the caster sprite dissolves into pixel particles that
 * stream to a destination while slashes land on each target. Factories turn cells and characters
 * into Params, and the constructor precomputes every timeline. step then moves sprites, shakes the
 * screen and fires Listener callbacks as marks are passed, and render draws each frame from those
 * tables. Positions are an along-axis distance s plus a lateral offset v.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ClockTowerTwinSpiritSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.utils.PointF;
import com.watabou.utils.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 钩针技能特效：钩线（THREAD）、命针（NEEDLE）、冲刺（DASH），或三段连播（FULL）。
 */
public class CrochetNeedleFx extends SmoothSkillFx {

    /**
     * Selects which phases play. THREAD is phase one alone, NEEDLE is phase two and DASH is phase
     * three. FULL chains all three on one clock: phase two starts at FULL_P2_START and phase three
     * starts FULL_P3_GAP after the needle lodges. A null mode passed to the constructor becomes
     * FULL.
     */
    public enum Mode { THREAD, NEEDLE, DASH, FULL }

    /**
     * Callbacks fired from step, all with empty defaults so a caller overrides only what it needs.
     * In FULL mode the order is onThreadReady, one onPierce per target in order of entry along the
     * axis, onNeedleLodged, onNeedleSettled 0.26 s later, one onSlash per target, onArrive, then
     * onFinish from onEnd. onThreadReady, onNeedleLodged, onNeedleSettled and onArrive are guarded
     * by flags, so each fires at most once. Index arguments are positions in the targets list
     * passed to the factory.
     */
    public interface Listener {
        default void onThreadReady() {}
        default void onPierce(int targetIndex) {}
        default void onNeedleLodged() {}
        default void onNeedleSettled() {}
        default void onSlash(int targetIndex) {}
        default void onArrive() {}
        default void onFinish() {}
    }

    /**
     * Input record for createMode, in world coordinates. dir need not be unit length because the
     * constructor renormalises it. tgt and wall arrays give centres that are projected onto the
     * axis. evanArgb is the caster frame as evanW by evanH ARGB pixels and becomes the dash
     * particles. The src and dst left/top values place that frame before and after the dash.
     * targetMasks and the tgt box arrays are used only for a target without a live sprite, as in
     * headless runs.
     */
    public static class Params {
        public float handX, handY;
        public float dirX = 1f, dirY = 0f;
        public float threadLen = 128f;
        public float[] tgtX = {}, tgtY = {};
        public float[] wallX = {}, wallY = {};
        /**
         * The scale fields hold absolute sprite scales, so a flipped sprite with negative scale
         * still yields positive pixel sizes here.
         */
        public int[] evanArgb; public int evanW = 16, evanH = 16;
        public float evanScaleX = 1f, evanScaleY = 1f;
        public float srcLeft, srcTop, dstLeft, dstTop;
        public boolean mirrorAtDest = true;
        public boolean drawWire = true;
        public boolean drawLodgedNeedle = true;
        public SpriteMask[] targetMasks; public float[] tgtLeft, tgtTop, tgtScaleX, tgtScaleY;

        // 实时绑定：施法者与目标的 sprite / Char，用于抖动与位移检测。
        CharSprite   evan;
        CharSprite[] targets;
        Char[]       targetChars;
        int[]        targetOrigCells;
    }

    /**
     * Plain 0xRRGGBB colours without alpha. Every draw call takes its alpha as a separate
     * argument.
     */
    private static final int C_VOID   = 0x0A0B10;
    private static final int C_SOOT   = 0x424652;
    private static final int C_ASH    = 0x888C9A;
    private static final int C_STONE  = 0x767A84;
    private static final int C_SILT   = 0xC2B8A6;
    private static final int C_STEEL  = 0x828EA2;
    private static final int C_MIST   = 0xD0D6E4;
    private static final int C_PEARL  = 0xECF0F8;
    private static final int C_WHT    = 0xFFFFFF;
    private static final int C_SUN    = 0xFFF8E6;
    private static final int C_GOLD   = 0xF4D894;
    private static final int C_RED    = 0xEA2E3A;
    /** 命针遮暗色。 */
    private static final int C_DIM    = 0x05050A;

    /**
     * Phase-one marks in seconds. The thread starts at P1_CAST0 and reaches full length at
     * P1_CAST1, because thS eases over 0.19 s and 0.04 + 0.19 = 0.23. P1_FADEOUT is how long the
     * break-apart runs after fadeOut.
     */
    private static final float P1_CAST0 = 0.040f;
    private static final float P1_CAST1 = 0.230f;
    private static final float P1_FADEOUT = 0.420f;

    /**
     * Phase-two constants. The needle charges until P2_CHARGE and flies at ND_SP world units per
     * second. It is NLEN long when fully formed. It dwells STOP_E at each target that is not the
     * farthest and STOP_W at each wall. P2_FADEOUT is the fade length after fadeOut.
     */
    private static final float P2_CHARGE  = 0.240f;
    private static final float P2_FADEOUT = 0.380f;
    private static final float ND_SP      = 1550f;
    private static final float NLEN       = 34f;
    private static final float STOP_E     = 0.08f;
    private static final float STOP_W     = 0.042f;

    /**
     * Phase-three constants. A pulse runs down the wire from P3_PULSE0 to P3_DASH, and the caster
     * is hidden at P3_DASH. Wire beyond the landing point breaks outward at BREAK_SP units per
     * second. frontS and tailS are sampled every SAMPLE seconds, one millisecond apart.
     */
    private static final float P3_PULSE0   = 0.010f;
    private static final float P3_DASH     = 0.060f;
    private static final float BREAK_SP    = 520f;
    private static final float SAMPLE      = 0.001f;

    private static final float FULL_P2_START = 0.880f;
    private static final float FULL_P3_GAP   = 0.700f;

    private final Mode mode;
    private final Listener listener;
    /**
     * The caster sprite, with its position and flip as they were at construction. step writes lean
     * and arrival offsets relative to these saved values, not relative to the current position,
     * and resets the sprite to them.
     */
    private final CharSprite evan;
    private final float evanBaseX, evanBaseY;
    private final boolean evanBaseFlip;
    private final boolean drawWire;
    private final boolean drawLodgedNeedle;
    private final float handStartX, handStartY;
    /**
     * Unit axis (dx, dy), its normal (nx, ny) and the axis angle in radians. Every wx/wy
     * conversion and every diamond orientation depends on them.
     */
    private final float dx, dy, nx, ny, ang;

    /**
     * Axis length in s, never below 16 even when threadLen is shorter.
     */
    private final float sEnd;
    private final int nT;
    private final int nW;
    /**
     * Per-target arrays, all of length nT and indexed like Params.tgtX. They hold the axis
     * position tS, the centre, the live sprite and character, and the cell at construction
     * (checked by isTargetDisplaced). They also hold the position restored after a jolt, and the
     * mask with its draw box for hit tints.
     */
    private final float[] tS;
    private final float[] tCx, tCy;
    private final float[] wS;
    private final float[] wCx, wCy;
    private final CharSprite[] tSprites;
    private final Char[] tChars;
    private final int[] tOrigCells;
    private final float[] tBaseX, tBaseY;
    private final boolean[] tJolted;
    private final SpriteMask[] tMask;
    private final boolean[] tMaskFlip;
    private final float[] tL, tT, tSx, tSy;

    /**
     * Phase-one times at which the growing thread head reaches each target and each wall, computed
     * by thCross.
     */
    private final float[] p1TgtHit;
    private final float[] p1WallHit;

    /**
     * Per-target impact times. hit1 is the phase-two time when the needle enters the target. hit2
     * is the phase-three time when the particle front reaches it.
     */
    private final float[] hit1;
    private final float[] hit2;

    /**
     * Needle flight as piecewise linear segments of (start time, end time, start s, end s). A
     * segment whose two s values are equal is a dwell. ndS, ndCross and ndStopped all scan these
     * in order.
     */
    private final float[] segT0, segT1;
    private final float[] segS0, segS1;
    private final int nSeg;

    /**
     * sStart is where the needle tip sits after charging, sLodge is where it finally rests, and
     * p2Lodge is the phase-two time it arrives there.
     */
    private final float sStart;
    private final float sLodge;
    private final float p2Lodge;

    /**
     * Impact list in time order. Each entry holds the time, the entry and exit s, a strength impK
     * that scales shakes, dim and burst size, a wall flag, and the target index (or -1 for a
     * wall).
     */
    private final float[] impT;
    private final float[] impInS;
    private final float[] impExS;
    private final float[] impK;
    private final boolean[] impWall;
    private final int[] impTgt;
    private final int nImp;

    /**
     * Phase-three marks. p3Land is when the last particle arrives and the caster reappears. p3Form
     * is 0.06 s earlier, when the landing arcs start. p3End is 0.56 s after p3Land.
     */
    private final float p3Land;
    private final float p3Form;
    private final float p3End;

    private final float fullP2Start;
    private final float fullP3Start;
    private final float fullEnd;

    /**
     * Dash particles, one per caster pixel with alpha above 100. Each has a colour, a start and
     * end centre, a release time pR, an arrival time pA, and a per-pixel hash pH used for sideways
     * scatter.
     */
    private final int nP;
    private final int[] pCol;
    private final float[] pX0, pY0, pX1, pY1;
    private final float[] pR, pA, pH;
    /**
     * cellW and cellH give the screen size of one frame pixel. dstCx and dstFootY mark the bottom
     * centre of the destination box. sDestC is the axis position of the destination hand height,
     * and sDestEdge lies half the box width less 4 before it. Wire beyond sDestEdge breaks outward
     * from sDestC instead of being consumed by the particle tail.
     */
    private final float cellW, cellH;
    private final float dstCx, dstFootY;
    private final float sDestC, sDestEdge;

    /**
     * For each SAMPLE step from t3 = 0.06, frontS holds the farthest axis position of the
     * travelling particles and tailS the nearest. A slot is NaN where no particle qualifies.
     */
    private final float[] frontS;
    private final float[] tailS;
    private final float destDX, destDY;
    private final boolean mirror;
    /**
     * Earliest particle release time. Particles count toward the tail only from this moment on.
     */
    private final float minR;

    /**
     * One wire grain at every whole unit of s, with the phase-three time each grain breaks off.
     */
    private final float[] gS;
    private final float[] gT3;
    private final int nG;

    /**
     * Scratch buffers reused by the drawing helpers. tmp receives ppos results. The buf arrays
     * hold up to 160 ribbon points, and the largest helper here writes 36. polyX/Y hold five-point
     * needle outlines.
     */
    private final float[] tmp = new float[3];
    private final float[] bufX = new float[160];
    private final float[] bufY = new float[160];
    private final float[] bufW = new float[160];
    private final float[] polyX = new float[8];
    private final float[] polyY = new float[8];

    /**
     * Time at which fadeOut was requested, or -1 while a THREAD or NEEDLE effect is still
     * persistent. The flags below keep the one-shot callbacks and the caster hide/show from
     * repeating.
     */
    private float fadeOutStart = -1f;
    private boolean threadReadyFired = false;
    private boolean needleLodgedFired = false;
    private boolean needleSettledFired = false;
    private boolean evanHidden = false;
    private boolean arrived = false;

    /**
     * Plays all three phases in one effect starting from the caster's own cell. Walls only affect
     * phases one and two.
     */
    public static CrochetNeedleFx show(Char caster, int endCell,
                                       List<Char> targets, List<Integer> wallCells, int destCell,
                                       Listener listener) {
        Params p = buildParams(caster, endCell, targets, wallCells, destCell);
        CrochetNeedleFx fx = createMode(Mode.FULL, p, listener, false);
        fx.play();
        return fx;
    }

    public static CrochetNeedleFx showThread(Char caster, int endCell,
                                             List<Char> targets, List<Integer> wallCells,
                                             Listener listener) {
        return showThreadFrom(caster, caster.pos, endCell, targets, wallCells, listener);
    }

    /**
     * Phase one only. wireStartCell lets the thread start from a cell other than the caster's, and
     * a negative value falls back to the caster cell in buildParams. The end cell doubles as
     * destination because no dash follows.
     */
    public static CrochetNeedleFx showThreadFrom(Char caster, int wireStartCell, int endCell,
                                                 List<Char> targets, List<Integer> wallCells,
                                                 Listener listener) {
        Params p = buildParams(caster, wireStartCell, endCell, targets, wallCells, endCell);
        p.drawWire = true;
        p.drawLodgedNeedle = false;
        CrochetNeedleFx fx = createMode(Mode.THREAD, p, listener, false);
        fx.play();
        return fx;
    }

    public static CrochetNeedleFx showNeedle(Char caster, int endCell,
                                             List<Char> targets, List<Integer> wallCells,
                                             boolean drawWire, Listener listener) {
        return showNeedleFrom(caster, caster.pos, endCell, targets, wallCells, drawWire, listener);
    }

    /**
     * Phase two only. drawWire chooses whether a vibrating thread is drawn under the needle. The
     * lodged needle is drawn regardless, since NEEDLE mode forces it in the constructor.
     */
    public static CrochetNeedleFx showNeedleFrom(Char caster, int wireStartCell, int endCell,
                                                 List<Char> targets, List<Integer> wallCells,
                                                 boolean drawWire, Listener listener) {
        Params p = buildParams(caster, wireStartCell, endCell, targets, wallCells, endCell);
        p.drawWire = drawWire;
        p.drawLodgedNeedle = true;
        CrochetNeedleFx fx = createMode(Mode.NEEDLE, p, listener, false);
        fx.play();
        return fx;
    }

    public static CrochetNeedleFx showDash(Char caster, int endCell,
                                           List<Char> targets, int destCell,
                                           boolean drawWire, boolean drawLodgedNeedle,
                                           Listener listener) {
        return showDashFrom(caster, caster.pos, endCell, targets, destCell, drawWire, drawLodgedNeedle, listener);
    }

    /**
     * Phase three only. Walls are passed as null because the dash has no wall impacts. drawWire
     * and drawLodgedNeedle choose whether leftovers of the earlier phases appear under the dash.
     */
    public static CrochetNeedleFx showDashFrom(Char caster, int wireStartCell, int endCell,
                                               List<Char> targets, int destCell,
                                               boolean drawWire, boolean drawLodgedNeedle,
                                               Listener listener) {
        Params p = buildParams(caster, wireStartCell, endCell, targets, null, destCell);
        p.drawWire = drawWire;
        p.drawLodgedNeedle = drawLodgedNeedle;
        CrochetNeedleFx fx = createMode(Mode.DASH, p, listener, false);
        fx.play();
        return fx;
    }

    private static Params buildParams(Char caster, int endCell,
                                      List<Char> targets, List<Integer> wallCells, int destCell) {
        return buildParams(caster, caster.pos, endCell, targets, wallCells, destCell);
    }

    /**
     * Converts game state into a Params. It derives the direction from the wire start to the end
     * cell, reads the caster's frame pixels and on-screen box, and computes the source and
     * destination boxes, the hand point and the thread length. It also collects target centres
     * with their live bindings, and wall centres.
     */
    private static Params buildParams(Char caster, int wireStartCell, int endCell,
                                      List<Char> targets, List<Integer> wallCells, int destCell) {
        CharSprite es = caster.sprite;
        // A negative start cell means the caster's own cell.
        int startC = wireStartCell >= 0 ? wireStartCell : caster.pos;
        PointF wc = DungeonTilemap.tileCenterToWorld(startC);
        PointF hc = DungeonTilemap.tileCenterToWorld(caster.pos);
        PointF ec = DungeonTilemap.tileCenterToWorld(endCell);
        PointF dc = DungeonTilemap.tileCenterToWorld(destCell);

        Params p = new Params();
        float ddx = ec.x - wc.x, ddy = ec.y - wc.y;
        float len = (float) Math.hypot(ddx, ddy);
        // If the start and end cells coincide, the direction is taken from the caster's cell
        // instead. If that also has zero length, it defaults to +x so dirX and dirY stay finite.
        if (len < 0.01f) {
            ddx = ec.x - hc.x;
            ddy = ec.y - hc.y;
            len = (float) Math.hypot(ddx, ddy);
        }
        if (len < 0.01f) { ddx = 1f; ddy = 0f; len = 1f; }
        p.dirX = ddx / len;
        p.dirY = ddy / len;

        float sx = 1f, sy = 1f;
        // Defaults for a caster without a sprite: a 16 by 16 box at scale 1, 8 left of and 12
        // above the tile centre.
        float left = hc.x - 8f, top = hc.y - 12f;
        int fw = 16, fh = 16;
        if (es != null) {
            sx = Math.abs(es.scale.x);
            sy = Math.abs(es.scale.y);
            // es.x/es.y is the unscaled top-left, and scaling about origin shifts the drawn box by
            // origin times (1 - scale). Example: origin 8 and scale 2 give left = x - 8.
            left = es.x + es.origin.x * (1f - es.scale.x);
            top  = es.y + es.origin.y * (1f - es.scale.y);
            p.evanArgb = readFrame(es);
            if (p.evanArgb != null) {
                RectF f = es.frame();
                // The frame size in texture pixels is the frame's texture-relative rectangle times
                // the bitmap size. It is only replaced when the pixels were read, so evanW and
                // evanH match evanArgb.
                fw = Math.round(f.width() * es.texture.bitmap.getWidth());
                fh = Math.round(f.height() * es.texture.bitmap.getHeight());
            }
            p.evan = es;
        }
        p.evanW = fw;
        p.evanH = fh;
        p.evanScaleX = sx;
        p.evanScaleY = sy;
        p.srcLeft = left;
        p.srcTop = top;
        // The destination box is the source box shifted by the vector from the caster's tile
        // centre to the destination tile centre.
        p.dstLeft = left + (dc.x - hc.x);
        p.dstTop = top + (dc.y - hc.y);
        // Mirroring at the destination applies only when the axis has a clear horizontal part.
        // Near-vertical dashes keep the caster's facing.
        p.mirrorAtDest = Math.abs(p.dirX) > 0.3f;

        float bw = fw * sx, bh = fh * sy;
        // The hand sits half a box width less 2.5 from the box centre along the axis, at 58% of
        // the box height. Example: a 16-pixel frame at scale 1 facing +x gives half = 5.5, so the
        // hand is 13.5 right of left and 9.28 below top.
        float half = bw * 0.5f - 2.5f;
        if (startC == caster.pos) {
            p.handX = left + bw * 0.5f + p.dirX * half;
            p.handY = top + bh * 0.58f + p.dirY * half;
        } else {
            // When the wire starts from another cell, the hand is that cell's centre instead of a
            // point on the caster.
            p.handX = wc.x;
            p.handY = wc.y;
        }
        // Thread length is the end centre's projection onto the axis measured from the hand, plus
        // 8 so the thread reaches just past the end tile. It is never less than 12.
        p.threadLen = Math.max(12f, (ec.x - p.handX) * p.dirX + (ec.y - p.handY) * p.dirY + 8f);

        int n = targets == null ? 0 : targets.size();
        p.tgtX = new float[n];
        p.tgtY = new float[n];
        p.targets = new CharSprite[n];
        p.targetChars = new Char[n];
        p.targetOrigCells = new int[n];
        for (int i = 0; i < n; i++) {
            Char c = targets.get(i);
            PointF tp;
            // Target centre. A gliding twin spirit uses its resting centre for its cell, and a
            // still sprite uses its drawn centre. A moving or missing sprite falls back to the
            // tile centre of c.pos, so an in-between animation position is never used.
            if (c.sprite instanceof ClockTowerTwinSpiritSprite
                    && ((ClockTowerTwinSpiritSprite) c.sprite).isGliding()) {
                tp = ((ClockTowerTwinSpiritSprite) c.sprite).restingCenterForCell(c.pos);
            } else if (c.sprite != null && !c.sprite.isMoving) {
                tp = c.sprite.center();
            } else {
                tp = DungeonTilemap.tileCenterToWorld(c.pos);
            }
            p.tgtX[i] = tp.x;
            p.tgtY[i] = tp.y;
            p.targets[i] = c.sprite;
            p.targetChars[i] = c;
            p.targetOrigCells[i] = c.pos;
        }

        int nw = wallCells == null ? 0 : wallCells.size();
        p.wallX = new float[nw];
        p.wallY = new float[nw];
        for (int i = 0; i < nw; i++) {
            PointF wp = DungeonTilemap.tileCenterToWorld(wallCells.get(i));
            p.wallX[i] = wp.x;
            p.wallY[i] = wp.y;
        }
        return p;
    }

    /**
     * Copies the current animation frame into an ARGB array, mirrored when the sprite is flipped
     * so the pixels match the screen. Pixmap.getPixel returns RGBA8888, so the low alpha byte is
     * moved to the top. Returns null when the texture is missing, the frame is empty or wider or
     * taller than 64, or reading throws. The constructor then builds no particles and falls back
     * to eased curves.
     */
    private static int[] readFrame(CharSprite s) {
        try {
            if (s.texture == null || s.texture.bitmap == null) return null;
            Pixmap pm = s.texture.bitmap;
            RectF f = s.frame();
            int tw = pm.getWidth(), th = pm.getHeight();
            int x0 = Math.round(f.left * tw), y0 = Math.round(f.top * th);
            int w = Math.round(f.width() * tw), h = Math.round(f.height() * th);
            if (w <= 0 || h <= 0 || w > 64 || h > 64) return null;
            int[] out = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int sx = s.flipHorizontal ? x0 + w - 1 - x : x0 + x;
                    int c = pm.getPixel(sx, y0 + y);
                    out[y * w + x] = ((c & 0xFF) << 24) | (c >>> 8);
                }
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a FULL effect from a hand-made Params. Headless instances drop sprite bindings,
     * screen shakes and the initial redraw, and are driven through advanceHeadless.
     */
    public static CrochetNeedleFx create(Params p, Listener listener, boolean headless) {
        return createMode(Mode.FULL, p, listener, headless);
    }

    /**
     * Sizes the drawing area to the bounding box of the hand, the thread end and both caster
     * boxes, padded 40 on every side, and passes its top-left as the origin. Pixel density drops
     * from 2.75 to 2.5 when the larger side exceeds 220. Example: a box spanning 150 horizontally
     * becomes about 150 + 80 = 230 wide, so 2.5 is used.
     */
    public static CrochetNeedleFx createMode(Mode mode, Params p, Listener listener, boolean headless) {
        float ex = p.handX + p.dirX * p.threadLen;
        float ey = p.handY + p.dirY * p.threadLen;
        float bw = p.evanW * p.evanScaleX, bh = p.evanH * p.evanScaleY;
        float minX = Math.min(Math.min(p.handX, ex), Math.min(p.srcLeft, p.dstLeft));
        float maxX = Math.max(Math.max(p.handX, ex), Math.max(p.srcLeft, p.dstLeft) + bw);
        float minY = Math.min(Math.min(p.handY, ey), Math.min(p.srcTop, p.dstTop));
        float maxY = Math.max(Math.max(p.handY, ey), Math.max(p.srcTop, p.dstTop) + bh);
        float pad = 40f;
        int ww = Math.round(maxX - minX + pad * 2f);
        int wh = Math.round(maxY - minY + pad * 2f);
        float ppu = Math.max(ww, wh) > 220 ? 2.5f : 2.75f;
        return new CrochetNeedleFx(mode, p, listener, headless,
                minX - pad, minY - pad, ww, wh, ppu);
    }

    private CrochetNeedleFx(Mode mode, Params p, Listener listener, boolean headless,
                            float originX, float originY, int ww, int wh, float ppu) {
        super(ww, wh, true, ppu, ppu * 0.5f, headless);
        this.mode = mode == null ? Mode.FULL : mode;
        this.listener = listener;
        this.evan = headless ? null : p.evan;
        // THREAD and FULL always draw the wire, and NEEDLE and FULL always draw the lodged needle.
        // The Params flags only add them in the other modes.
        this.drawWire = this.mode == Mode.THREAD || this.mode == Mode.FULL || p.drawWire;
        this.drawLodgedNeedle = this.mode == Mode.NEEDLE || this.mode == Mode.FULL || p.drawLodgedNeedle;
        this.evanBaseX = evan != null ? evan.x : 0f;
        this.evanBaseY = evan != null ? evan.y : 0f;
        this.evanBaseFlip = evan != null && evan.flipHorizontal;
        originAll(originX, originY);

        handStartX = p.handX;
        handStartY = p.handY;
        // The direction is renormalised because a caller-built Params may carry any vector. A
        // near-zero vector becomes +x.
        float dlen = (float) Math.hypot(p.dirX, p.dirY);
        if (dlen < 0.0001f) { dx = 1f; dy = 0f; }
        else { dx = p.dirX / dlen; dy = p.dirY / dlen; }
        nx = -dy;
        ny = dx;
        ang = (float) Math.atan2(dy, dx);
        sEnd = Math.max(16f, p.threadLen);

        nT = p.tgtX == null ? 0 : p.tgtX.length;
        tS = new float[nT];
        tCx = nT > 0 ? p.tgtX.clone() : new float[0];
        tCy = nT > 0 ? p.tgtY.clone() : new float[0];
        tSprites = new CharSprite[nT];
        tChars = new Char[nT];
        tOrigCells = new int[nT];
        tBaseX = new float[nT];
        tBaseY = new float[nT];
        tJolted = new boolean[nT];
        tMask = new SpriteMask[nT];
        tMaskFlip = new boolean[nT];
        tL = new float[nT];
        tT = new float[nT];
        tSx = new float[nT];
        tSy = new float[nT];
        p1TgtHit = new float[nT];

        // last tracks the target farthest along the axis; on a tie the earlier index stays. It
        // sets where the needle lodges and which target gets the strong impact with no dwell.
        int last = -1;
        for (int i = 0; i < nT; i++) {
            tS[i] = along(tCx[i], tCy[i]);
            p1TgtHit[i] = thCross(tS[i]);
            if (last < 0 || tS[i] > tS[last]) last = i;
            // In headless runs cs and tChars are null. tOrigCells still comes from Params when
            // present, otherwise from the character's current cell, or -1 when there is no
            // character. The value -1 disables the cell check in isTargetDisplaced.
            CharSprite cs = headless || p.targets == null || i >= p.targets.length ? null : p.targets[i];
            tSprites[i] = cs;
            tChars[i] = !headless && p.targetChars != null && i < p.targetChars.length
                    ? p.targetChars[i] : (cs != null ? cs.ch : null);
            tOrigCells[i] = p.targetOrigCells != null && i < p.targetOrigCells.length
                    ? p.targetOrigCells[i] : (tChars[i] != null ? tChars[i].pos : -1);
            // A live sprite supplies the mask and its scaled draw box here. drawTargetHitTint
            // re-reads the box every frame and rebuilds the mask whenever the flip changes.
            if (cs != null) {
                tBaseX[i] = cs.x;
                tBaseY[i] = cs.y;
                tMask[i] = SpriteMask.of(cs);
                tMaskFlip[i] = cs.flipHorizontal;
                tSx[i] = Math.abs(cs.scale.x);
                tSy[i] = Math.abs(cs.scale.y);
                tL[i] = cs.x + cs.origin.x * (1f - cs.scale.x);
                tT[i] = cs.y + cs.origin.y * (1f - cs.scale.y);
            } else if (p.targetMasks != null && i < p.targetMasks.length && p.targetMasks[i] != null) {
                tMask[i] = p.targetMasks[i];
                tSx[i] = p.tgtScaleX != null && i < p.tgtScaleX.length ? p.tgtScaleX[i] : 1f;
                tSy[i] = p.tgtScaleY != null && i < p.tgtScaleY.length ? p.tgtScaleY[i] : 1f;
                tL[i] = p.tgtLeft != null && i < p.tgtLeft.length ? p.tgtLeft[i] : tCx[i] - tMask[i].w * tSx[i] * 0.5f;
                tT[i] = p.tgtTop != null && i < p.tgtTop.length ? p.tgtTop[i] : tCy[i] - tMask[i].h * tSy[i] * 0.5f;
            }
        }

        nW = p.wallX == null ? 0 : p.wallX.length;
        wS = new float[nW];
        wCx = nW > 0 ? p.wallX.clone() : new float[0];
        wCy = nW > 0 ? p.wallY.clone() : new float[0];
        p1WallHit = new float[nW];
        for (int j = 0; j < nW; j++) {
            wS[j] = along(wCx[j], wCy[j]);
            p1WallHit[j] = thCross(wS[j]);
        }

        // Builds one needle event per target and per wall, holding entry and exit s, dwell,
        // strength and owner. Targets are entered 3 before their centre and left 7 past it; walls
        // are entered 7.5 before. The farthest target has no dwell and strength 1.55. Other
        // targets dwell STOP_E at 1.15, and walls dwell STOP_W at 0.88.
        int nE = nT + nW;
        float[] evInS = new float[nE];
        float[] evExS = new float[nE];
        float[] evStop = new float[nE];
        float[] evK = new float[nE];
        int[] evTgt = new int[nE];
        boolean[] evWall = new boolean[nE];
        for (int i = 0; i < nT; i++) {
            evInS[i] = tS[i] - 3f;
            evExS[i] = tS[i] + 7f;
            evTgt[i] = i;
            evStop[i] = i == last ? 0f : STOP_E;
            evK[i] = i == last ? 1.55f : 1.15f;
        }
        for (int j = 0; j < nW; j++) {
            int i = nT + j;
            evInS[i] = wS[j] - 7.5f;
            evExS[i] = wS[j] + 7f;
            evStop[i] = STOP_W;
            evK[i] = 0.88f;
            evWall[i] = true;
            evTgt[i] = -1;
        }

        // The tip lodges 8.5 past the farthest target, or 10 short of the thread end when there
        // are no targets. The charge position is the earliest entry minus 2, clamped between 4 and
        // 26.48. Example: one target at tS = 80 gives sLodge = 88.5 and entry 77, so sStart =
        // max(4, min(26.48, 75)) = 26.48.
        sLodge = last >= 0 ? tS[last] + 8.5f : sEnd - 10f;
        float first = sLodge;
        for (int i = 0; i < nE; i++) if (evInS[i] < first) first = evInS[i];
        sStart = Math.max(4f, Math.min(26.480001f, first - 2f));

        Integer[] ord = new Integer[nE];
        for (int i = 0; i < nE; i++) ord[i] = i;
        // Events are ordered by entry s. Arrays.sort on objects is stable, so equal entries keep
        // targets ahead of walls.
        Arrays.sort(ord, (a, b) -> Float.compare(evInS[a], evInS[b]));

        ArrayList<float[]> segs = new ArrayList<>();
        ArrayList<float[]> imps = new ArrayList<>();
        hit1 = new float[nT];
        // Walks the events and builds flight and dwell segments from P2_CHARGE on. es is clamped
        // to the current position, so an overlapping event never moves the needle backwards. An
        // event entered beyond sLodge is dropped, which only a wall can be. Example: flight (77 -
        // 26.48) / 1550 ≈ 0.0326 s puts the impact at ≈ 0.2726, and the 11.5-unit tail takes ≈
        // 0.0074 s, so p2Lodge ≈ 0.2800.
        float s = sStart, tt = P2_CHARGE;
        for (int i : ord) {
            float es = Math.max(s, evInS[i]);
            if (es > sLodge) continue;
            float dt = (es - s) / ND_SP;
            segs.add(new float[]{tt, tt + dt, s, es});
            tt += dt;
            s = es;
            imps.add(new float[]{tt, es, evExS[i], evK[i], evWall[i] ? 1f : 0f, evTgt[i]});
            // Records the phase-two time each target is entered; jolts and hit tints count from
            // it. Every target gets an entry, because none enters beyond sLodge.
            if (evTgt[i] >= 0) hit1[evTgt[i]] = tt;
            if (evStop[i] > 0f) {
                segs.add(new float[]{tt, tt + evStop[i], s, s});
                tt += evStop[i];
            }
        }
        // The final move to sLodge is added even at zero length, so p2Lodge is always the end of
        // the last segment.
        float dtTail = Math.max(0f, sLodge - s) / ND_SP;
        segs.add(new float[]{tt, tt + dtTail, s, sLodge});
        tt += dtTail;
        p2Lodge = tt;

        nSeg = segs.size();
        segT0 = new float[nSeg]; segT1 = new float[nSeg];
        segS0 = new float[nSeg]; segS1 = new float[nSeg];
        for (int i = 0; i < nSeg; i++) {
            float[] g = segs.get(i);
            segT0[i] = g[0]; segT1[i] = g[1]; segS0[i] = g[2]; segS1[i] = g[3];
        }

        nImp = imps.size();
        impT = new float[nImp];
        impInS = new float[nImp];
        impExS = new float[nImp];
        impK = new float[nImp];
        impWall = new boolean[nImp];
        impTgt = new int[nImp];
        for (int i = 0; i < nImp; i++) {
            float[] g = imps.get(i);
            impT[i] = g[0];
            impInS[i] = g[1];
            impExS[i] = g[2];
            impK[i] = g[3];
            impWall[i] = g[4] > 0.5f;
            impTgt[i] = (int) g[5];
        }

        // The caster's scale is the screen size of one frame pixel. It is used to place and size
        // each particle square.
        cellW = p.evanScaleX;
        cellH = p.evanScaleY;
        destDX = p.dstLeft - p.srcLeft;
        destDY = p.dstTop - p.srcTop;
        mirror = p.mirrorAtDest;
        float bw = p.evanW * cellW;
        float bh = p.evanH * cellH;
        dstCx = p.dstLeft + bw * 0.5f;
        dstFootY = p.dstTop + bh - 0.5f;
        // sDestC projects the destination hand height onto the axis. The hand height is 58% down
        // the box, as in buildParams.
        sDestC = along(dstCx, p.dstTop + bh * 0.58f);
        sDestEdge = sDestC - (bw * 0.5f - 4f);

        // Only pixels with alpha above 100 become particles. They are counted first so every
        // particle array can be sized exactly.
        int cnt = 0;
        if (p.evanArgb != null) for (int c : p.evanArgb) if ((c >>> 24) > 100) cnt++;
        nP = cnt;
        pCol = new int[nP];
        pX0 = new float[nP]; pY0 = new float[nP];
        pX1 = new float[nP]; pY1 = new float[nP];
        pR = new float[nP]; pA = new float[nP]; pH = new float[nP];
        if (nP > 0) {
            // The first pass finds the range of pixel projections onto the axis so pr can be
            // normalised. pspan is at least 1, which avoids dividing by zero when every opaque
            // pixel projects to the same value.
            float pmin = Float.MAX_VALUE, pmax = -Float.MAX_VALUE;
            for (int y = 0; y < p.evanH; y++) {
                for (int x = 0; x < p.evanW; x++) {
                    if ((p.evanArgb[y * p.evanW + x] >>> 24) > 100) {
                        float pr = (x + 0.5f - p.evanW * 0.5f) * dx + (y + 0.5f - p.evanH * 0.5f) * dy;
                        pmin = Math.min(pmin, pr);
                        pmax = Math.max(pmax, pr);
                    }
                }
            }
            float pspan = Math.max(1f, pmax - pmin);
            int k = 0;
            for (int y = 0; y < p.evanH; y++) {
                for (int x = 0; x < p.evanW; x++) {
                    int c = p.evanArgb[y * p.evanW + x];
                    if ((c >>> 24) <= 100) continue;
                    float h1 = SmoothCanvas.hash(x * 37 + y, 300);
                    float h2 = SmoothCanvas.hash(x + 7, y + 500);
                    // pr is 0 for the pixel farthest along the axis and 1 for the nearest, so
                    // leading pixels leave first. Release pR runs from 0.060 to 0.084 across the
                    // body, plus a hashed jitter. Arrival pA adds 0.145 and a hashed spread, plus
                    // up to 0.020 for upper rows, so the top of the body lands last.
                    float pr = 1f - ((x + 0.5f - p.evanW * 0.5f) * dx + (y + 0.5f - p.evanH * 0.5f) * dy - pmin) / pspan;
                    // When mirroring, the destination column is reversed so the caster reassembles
                    // facing the other way, matching the flip step applies at arrival.
                    int xd = p.mirrorAtDest ? p.evanW - 1 - x : x;
                    pCol[k] = c & 0xFFFFFF;
                    pX0[k] = p.srcLeft + (x + 0.5f) * cellW;
                    pY0[k] = p.srcTop + (y + 0.5f) * cellH;
                    pX1[k] = p.dstLeft + (xd + 0.5f) * cellW;
                    pY1[k] = p.dstTop + (y + 0.5f) * cellH;
                    pR[k] = 0.060f + 0.024f * pr + 0.010f * h1;
                    pA[k] = pR[k] + 0.145f + 0.035f * h2 + 0.020f * (1f - (float) y / Math.max(1, p.evanH - 1));
                    pH[k] = h1;
                    k++;
                }
            }
        }

        // p3Land is the latest arrival and minR the earliest release. Without particles they
        // default to about 0.3 and 0.060.
        float tl = 0.29999998f, mr = 0.060f;
        if (nP > 0) {
            tl = 0f;
            mr = Float.MAX_VALUE;
            for (int i = 0; i < nP; i++) {
                tl = Math.max(tl, pA[i]);
                mr = Math.min(mr, pR[i]);
            }
        }
        p3Land = tl; minR = mr;
        p3Form = p3Land - 0.060f;
        p3End = p3Land + 0.560f;

        // Number of 1 ms samples from t3 = 0.060 up to p3Land, plus 2 so sampled still finds
        // entries just past landing. Example: p3Land ≈ 0.3 gives ceil(240) + 2 = 242 samples.
        int ns = (int) Math.ceil((p3Land - 0.060f) / SAMPLE) + 2;
        frontS = new float[ns];
        tailS = new float[ns];
        for (int k = 0; k < ns; k++) {
            float t3 = 0.060f + k * SAMPLE;
            float f = Float.NaN, tlS = Float.NaN;
            // frontS takes the largest s among particles released and not yet arrived. tailS takes
            // the smallest s among all unarrived particles once any has been released. Unreleased
            // pixels therefore hold the tail back near their start position.
            if (nP > 0) {
                for (int i = 0; i < nP; i++) {
                    if (t3 >= pA[i]) continue;
                    ppos(i, t3, tmp);
                    if (t3 >= pR[i] && (Float.isNaN(f) || tmp[2] > f)) f = tmp[2];
                    if (t3 >= minR && (Float.isNaN(tlS) || tmp[2] < tlS)) tlS = tmp[2];
                }
            } else {
                float u = SmoothCanvas.clamp((t3 - 0.060f) / Math.max(0.01f, p3Land - 0.060f));
                f = sDestC * SmoothCanvas.smoothstep(SmoothCanvas.clamp(u * 1.26f));
                tlS = sDestC * SmoothCanvas.smoothstep(SmoothCanvas.clamp((u - 0.26f) / 0.74f));
            }
            frontS[k] = f;
            tailS[k] = tlS;
        }
        // Each target is slashed at the first sample where the front passes its axis position, or
        // at p3Land if the front never reaches it, as for a target beyond the destination.
        hit2 = new float[nT];
        for (int i = 0; i < nT; i++) {
            hit2[i] = p3Land;
            for (int k = 0; k < ns; k++) {
                if (!Float.isNaN(frontS[k]) && frontS[k] >= tS[i]) {
                    hit2[i] = 0.060f + k * SAMPLE;
                    break;
                }
            }
        }

        // One grain per whole unit of s from 0 to sEnd. Example: sEnd = 128 gives 129 grains.
        nG = (int) (sEnd / 1.0f) + 1;
        gS = new float[nG];
        gT3 = new float[nG];
        for (int j = 0; j < nG; j++) {
            float gs = j * 1.0f;
            gS[j] = gs;
            // Grains past sDestEdge break after landing, spreading outward from sDestC at
            // BREAK_SP. Example: a grain 52 units away breaks 0.04 + 52 / 520 = 0.14 s after
            // p3Land. Grains before sDestEdge break when the particle tail first reaches them, or
            // at p3Land if it never does.
            if (gs >= sDestEdge) {
                gT3[j] = p3Land + 0.04f + Math.abs(gs - sDestC) / BREAK_SP;
            } else {
                float g = p3Land;
                for (int k = 0; k < ns; k++) {
                    if (!Float.isNaN(tailS[k]) && tailS[k] >= gs) {
                        g = 0.060f + k * SAMPLE;
                        break;
                    }
                }
                gT3[j] = g;
            }
        }

        // With the example p2Lodge ≈ 0.28, phase three starts at 0.88 + 0.28 + 0.70 = 1.86, and
        // FULL ends p3End later.
        fullP2Start = FULL_P2_START;
        fullP3Start = fullP2Start + p2Lodge + FULL_P3_GAP;
        fullEnd = fullP3Start + p3End;

        if (!headless) redraw();
    }

    public Mode getMode() { return mode; }

    /**
     * Starts the break-apart of a persistent THREAD or NEEDLE effect. Repeated calls keep the
     * first start time, and other modes ignore the call. fadeOutAt sets or moves the start to an
     * explicit time without that guard.
     */
    public void fadeOut() {
        if ((mode == Mode.THREAD || mode == Mode.NEEDLE) && fadeOutStart < 0f) fadeOutStart = time;
    }

    public void fadeOutAt(float tAt) {
        if (mode == Mode.THREAD || mode == Mode.NEEDLE) fadeOutStart = tAt;
    }

    public boolean isFadingOut() { return fadeOutStart >= 0f; }

    /** THREAD/NEEDLE 静止交接：施放完成且尚未淡出时为 true。 */
    public boolean isPersistentIdle() {
        if (fadeOutStart >= 0f) return false;
        if (mode == Mode.THREAD) return time >= P1_CAST1;
        // NEEDLE becomes idle 0.26 s after p2Lodge, when the lodge wobble ends and onNeedleSettled
        // fires.
        if (mode == Mode.NEEDLE) return time >= p2Lodge + 0.26f;
        return false;
    }

    /**
     * Advances a headless effect by dt and runs step over the covered interval, so the same
     * callbacks fire as time crosses their marks. A non-positive dt does nothing.
     */
    public void advanceHeadless(float dt) {
        if (dt <= 0f) return;
        float prev = time;
        time += dt;
        step(prev, time);
        renderHeadlessAt(time);
    }

    /**
     * Returns the time from this effect's start of its key moment: arrival for DASH and FULL (FULL
     * adding its phase-three offset), lodging for NEEDLE, and full thread length for THREAD.
     */
    public float landTime() {
        if (mode == Mode.DASH) return p3Land;
        if (mode == Mode.FULL) return fullP3Start + p3Land;
        return mode == Mode.NEEDLE ? p2Lodge : P1_CAST1;
    }

    /**
     * Total length. For THREAD and NEEDLE this is the moment the cast settles until fadeOut is
     * requested, and the fade end afterwards.
     */
    public float duration() {
        if (mode == Mode.FULL) return fullEnd;
        if (mode == Mode.DASH) return p3End;
        if (mode == Mode.THREAD) return fadeOutStart >= 0f ? fadeOutStart + P1_FADEOUT : P1_CAST1;
        return fadeOutStart >= 0f ? fadeOutStart + P2_FADEOUT : p2Lodge + 0.26f;
    }

    public float fullP2Start() { return fullP2Start; }
    public float fullP3Start() { return fullP3Start; }

    /**
     * Axis coordinate of a world point: its projection onto the unit direction, measured from the
     * hand start. wx and wy do the reverse for an (s, v) pair, with v measured along (nx, ny).
     */
    private float along(float x, float y) {
        return (x - handStartX) * dx + (y - handStartY) * dy;
    }

    private float wx(float s, float v) {
        return handStartX + dx * s + nx * v;
    }

    private float wy(float s, float v) {
        return handStartY + dy * s + ny * v;
    }

    /**
     * Clamped ease-out used by most envelopes in the renderers.
     */
    private static float eoutF(float t) { return SmoothCanvas.easeOut(SmoothCanvas.clamp(t)); }

    /** 两路正余弦叠加的柔和波浪。 */
    private static float gentleWave(float x, float t, float ph) {
        return 0.62f * (float) Math.sin(x * 1.45f - t * 5.2f + ph)
                + 0.38f * (float) Math.cos(x * 2.75f + t * 3.1f - ph * 0.7f);
    }

    /**
     * Thread head position in phase-one time. The clamp holds it at its start value before
     * P1_CAST0 and at its end value from P1_CAST1 on.
     */
    private float thS(float t1) {
        return sEnd * eoutF((t1 - P1_CAST0) / 0.19f);
    }

    /**
     * Inverts a cubic ease-out over the same 0.19 s window. s becomes a fraction x of sEnd, and u
     * = 1 - cbrt(1 - x) is the time fraction where 1 - (1 - u)^3 equals x. Example: s at 87.5% of
     * sEnd gives u = 0.5 and time 0.04 + 0.095 = 0.135 s.
     */
    private float thCross(float s) {
        float x = SmoothCanvas.clamp(s / sEnd);
        float u = 1f - (float) Math.cbrt(1f - x);
        return P1_CAST0 + 0.19f * u;
    }

    /**
     * Needle tip position in phase-two time. It is NaN during the charge, linear within the first
     * segment still running, and sLodge after the last segment. The 1e-6 floor keeps a zero-length
     * segment from dividing by zero.
     */
    private float ndS(float t2) {
        if (t2 < P2_CHARGE) return Float.NaN;
        for (int i = 0; i < nSeg; i++) {
            if (t2 < segT1[i]) {
                return segS0[i] + (segS1[i] - segS0[i]) * (t2 - segT0[i]) / Math.max(1e-6f, segT1[i] - segT0[i]);
            }
        }
        return sLodge;
    }

    /**
     * Time the tip passes s during a moving segment. It is NaN when s lies in no moving segment,
     * for example before sStart or beyond sLodge. Dwell segments are skipped, so a position
     * reached at a stop reports its arrival time.
     */
    private float ndCross(float s) {
        for (int i = 0; i < nSeg; i++) {
            if (segS1[i] > segS0[i] && segS0[i] <= s && s <= segS1[i]) {
                return segT0[i] + (s - segS0[i]) / ND_SP;
            }
        }
        return Float.NaN;
    }

    /**
     * True while t2 falls inside a dwell segment, which hides the flying blade during stops at
     * targets and walls.
     */
    private boolean ndStopped(float t2) {
        for (int i = 0; i < nSeg; i++) {
            if (segT0[i] <= t2 && t2 < segT1[i] && segS0[i] == segS1[i]) return true;
        }
        return false;
    }

    /**
     * Position of particle i at phase-three time t3. Progress u runs from release to arrival and
     * eases as 1 - (1 - u)^1.85. A 2.4-unit kick along the axis fades over the first quarter. The
     * lateral offset is pinched toward the axis by up to 88% mid-flight and given a hashed
     * sideways drift, so particles funnel into a narrow stream. out receives x, y and s.
     */
    private void ppos(int i, float t3, float[] out) {
        float u = SmoothCanvas.clamp((t3 - pR[i]) / Math.max(0.0001f, pA[i] - pR[i]));
        float e = 1f - (float) Math.pow(1f - u, 1.85);
        float kick = 2.4f * (1f - Math.min(1f, u * 4f));
        float X = pX0[i] + dx * kick + (pX1[i] - pX0[i]) * e;
        float Y = pY0[i] + dy * kick + (pY1[i] - pY0[i]) * e;
        float rx = X - handStartX;
        float ry = Y - handStartY;
        float s = rx * dx + ry * dy;
        float v = rx * nx + ry * ny;
        float sn = (float) Math.sin(Math.PI * u);
        float pinch = 1f - 0.88f * (float) Math.pow(sn, 0.60);
        v = v * pinch + (pH[i] - 0.5f) * 2.2f * sn;
        out[0] = wx(s, v);
        out[1] = wy(s, v);
        out[2] = s;
    }

    /**
     * Looks up frontS or tailS by truncating (t3 - 0.060) to a 1 ms index. Times outside the table
     * give NaN, which callers treat as nothing to draw.
     */
    private float sampled(float[] arr, float t3) {
        int k = (int) ((t3 - 0.060f) / SAMPLE);
        if (k < 0 || k >= arr.length) return Float.NaN;
        return arr[k];
    }

    /**
     * Blends two 0xRRGGBB colours channel by channel, with k clamped to 0..1. Only the low 24 bits
     * of the inputs are used.
     */
    private static int lerpRgb(int a, int b, float k) {
        k = SmoothCanvas.clamp(k);
        int r = Math.round(((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * k);
        int g = Math.round(((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * k);
        int bl = Math.round((a & 255) + ((b & 255) - (a & 255)) * k);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Runs the side effects for the interval prev..now: screen shakes, callbacks, caster lean,
     * target jolts and caster hide/show. Each phase subtracts its FULL offset to get local time,
     * so the same marks work standalone and chained. Shakes and per-index callbacks are gated on
     * crossed for their mark. Flag-guarded callbacks fire once now reaches the mark, so a large
     * time step still triggers them.
     */
    @Override
    protected void step(float prev, float now) {
        if (mode == Mode.THREAD || mode == Mode.FULL) {
            if (!headless && crossed(prev, now, P1_CAST0)) PixelScene.shake(0.9f, 0.10f);
            if (!headless && crossed(prev, now, P1_CAST1)) PixelScene.shake(1.0f, 0.12f);
            if (!threadReadyFired && now >= P1_CAST1) {
                threadReadyFired = true;
                if (listener != null) listener.onThreadReady();
            }
            // Phase-one lean: a 1.6-unit sine bump along the axis between 0.02 and 0.2 s. Writing
            // continues until 0.27, with lean 0 after 0.2, so the sprite ends exactly at its base.
            // Skipped while the sprite is moving so movement is not overwritten.
            if (evan != null && !evanHidden && !arrived && !evan.isMoving && now < 0.27f) {
                float lean = now >= 0.02f && now < 0.2f
                        ? 1.6f * (float) Math.sin(SmoothCanvas.clamp((now - 0.02f) / 0.18f) * Math.PI)
                        : 0f;
                evan.x = evanBaseX + lean * dx;
                evan.y = evanBaseY + lean * dy;
            }
        }

        if (mode == Mode.NEEDLE || mode == Mode.FULL) {
            float p2Off = mode == Mode.FULL ? fullP2Start : 0f;
            float prev2 = prev - p2Off;
            float now2 = now - p2Off;

            if (!headless && crossed(prev2, now2, P2_CHARGE)) PixelScene.shake(1.9f, 0.16f);
            for (int i = 0; i < nImp; i++) {
                if (crossed(prev2, now2, impT[i])) {
                    // Target impact shakes scale with impK, while wall impacts use a fixed
                    // strength of 1.5.
                    if (!headless) PixelScene.shake(impWall[i] ? 1.5f : 2.1f * impK[i], 0.22f);
                    if (impTgt[i] >= 0 && listener != null) listener.onPierce(impTgt[i]);
                }
            }
            if (!headless && crossed(prev2, now2, p2Lodge)) PixelScene.shake(1.4f, 0.16f);
            if (!needleLodgedFired && now2 >= p2Lodge) {
                needleLodgedFired = true;
                if (listener != null) listener.onNeedleLodged();
            }

            // Phase-two lean: the caster pulls back up to 1.8 during the charge, then jumps to
            // -2.8 and eases back to 0 over 0.18 s, ending at 0.24 + 0.18 = 0.42. Writing
            // continues to 0.44, so the last write is the base position.
            if (evan != null && !evanHidden && !arrived && !evan.isMoving) {
                if (now2 >= 0f && now2 < 0.44f) {
                    float lean = 0f;
                    if (now2 < P2_CHARGE) {
                        lean = -1.8f * SmoothCanvas.smoothstep(now2 / P2_CHARGE);
                    } else if (now2 < 0.42000002f) {
                        lean = -2.8f * (1f - eoutF((now2 - P2_CHARGE) / 0.18f));
                    }
                    evan.x = evanBaseX + lean * dx;
                    evan.y = evanBaseY + lean * dy;
                }
            }

            // Target jolt: a damped cosine of amplitude 3.2 along the axis for 0.24 s after hit1.
            // An ordinary sprite is written from its saved base and put back when the jolt ends. A
            // twin spirit sprite has the jolt added to its current position each step and is not
            // restored. A displaced target is released at once without restoring.
            for (int i = 0; i < nT; i++) {
                CharSprite cs = tSprites[i];
                if (cs == null) continue;
                if (isTargetDisplaced(i)) {
                    // Char 已被位移/击退/死亡接管，不能继续沿旧 sprite.x 回写。
                    tJolted[i] = false;
                    continue;
                }
                float a = now2 - hit1[i];
                boolean hitting = a >= 0 && a < 0.240f;
                if (hitting) {
                    float jolt = 3.2f * (float) Math.exp(-a * 15f) * (float) Math.cos(a * 48f);
                    if (cs instanceof ClockTowerTwinSpiritSprite) {
                        cs.x += jolt * dx;
                        cs.y += jolt * dy;
                    } else {
                        cs.x = tBaseX[i] + jolt * dx;
                        cs.y = tBaseY[i] + jolt * dy;
                        tJolted[i] = true;
                    }
                } else if (tJolted[i]) {
                    tJolted[i] = false;
                    if (!(cs instanceof ClockTowerTwinSpiritSprite)) {
                        cs.x = tBaseX[i];
                        cs.y = tBaseY[i];
                    }
                }
            }

            // Settled fires 0.26 s after lodging, the same moment isPersistentIdle turns true for
            // NEEDLE.
            if (!needleSettledFired && now2 >= p2Lodge + 0.26f) {
                needleSettledFired = true;
                if (listener != null) listener.onNeedleSettled();
            }
        }

        if (mode == Mode.DASH || mode == Mode.FULL) {
            float p3Off = mode == Mode.FULL ? fullP3Start : 0f;
            float prev3 = prev - p3Off;
            float now3 = now - p3Off;
            if (!headless && crossed(prev3, now3, P3_DASH)) PixelScene.shake(1.4f, 0.14f);
            for (int i = 0; i < nT; i++) {
                if (crossed(prev3, now3, hit2[i])) {
                    if (!headless) PixelScene.shake(1.9f, 0.18f);
                    if (listener != null) listener.onSlash(i);
                }
            }

            // At P3_DASH the caster is reset to its base and hidden, and the particles stand in
            // for it.
            if (evan != null && !evanHidden && !arrived && now3 >= P3_DASH) {
                evan.x = evanBaseX;
                evan.y = evanBaseY;
                evan.visible = false;
                evanHidden = true;
            }
            // At p3Land the caster is shown again, shifted by the source-to-destination offset.
            // When mirroring, it is flipped relative to its original facing rather than its
            // current one.
            if (!arrived && now3 >= p3Land) {
                arrived = true;
                if (!headless) PixelScene.shake(1.6f, 0.18f);
                if (evan != null) {
                    evan.x = evanBaseX + destDX;
                    evan.y = evanBaseY + destDY;
                    if (mirror) evan.flipHorizontal = !evanBaseFlip;
                    evan.visible = true;
                    evanHidden = false;
                }
                if (listener != null) listener.onArrive();
            }
        }
    }

    /**
     * THREAD and NEEDLE never finish until a fade has been requested. DASH and FULL end at their
     * precomputed end time.
     */
    @Override
    protected boolean finished(float t) {
        switch (mode) {
            case THREAD: return fadeOutStart >= 0f && t >= fadeOutStart + P1_FADEOUT;
            case NEEDLE: return fadeOutStart >= 0f && t >= fadeOutStart + P2_FADEOUT;
            case DASH: return t >= p3End;
            default: return t >= fullEnd;
        }
    }

    /**
     * Releases what the effect still holds. A hidden caster is shown again, and jolted ordinary
     * targets that have not been displaced return to their base. Then onFinish fires.
     */
    @Override
    protected void onEnd() {
        if (evan != null && !evan.visible) evan.visible = true;
        for (int i = 0; i < nT; i++) {
            if (tJolted[i] && tSprites[i] != null && !isTargetDisplaced(i)
                    && !(tSprites[i] instanceof ClockTowerTwinSpiritSprite)) {
                tSprites[i].x = tBaseX[i];
                tSprites[i].y = tBaseY[i];
            }
            tJolted[i] = false;
        }
        if (listener != null) listener.onFinish();
    }

    /**
     * 命针命中后，Char 可能因为位移 / 吸附 / 击退离开锁定格，
     * 但 FX 自己持有 sprite 引用。这里一旦发现 sprite 不可用、正在移动、Char 死亡或已离开锁定格，
     * 就交还 sprite 所有权，禁止 FX 继续写 sprite.x/y。
     */
    private boolean isTargetDisplaced(int i) {
        CharSprite cs = tSprites[i];
        if (cs == null || cs.parent == null || !cs.visible) return true;
        if (cs.isMoving) return true;
        if (cs instanceof ClockTowerTwinSpiritSprite
                && ((ClockTowerTwinSpiritSprite) cs).isGliding()) return true;

        // The character bound at construction takes precedence over the sprite's current ch.
        Char ch = tChars != null && i < tChars.length && tChars[i] != null
                ? tChars[i] : cs.ch;
        if (ch != null) {
            if (!ch.isAlive()) return true;
            if (tOrigCells != null && i < tOrigCells.length && tOrigCells[i] >= 0
                    && ch.pos != tOrigCells[i]) return true;
        }
        return false;
    }

// ================================================================
// Foreground primitive helpers
// ================================================================

    private void softMistPuff(float x, float y, float r, float a, int seed, boolean warm) {
        // Mist puff in three layers: a dark, offset shadow on back when that layer exists, then a
        // body and a lighter highlight on front. warm picks stone and silt tones instead of ash
        // and pearl. A tiny radius or faint alpha draws nothing.
        if (a <= 0.010f || r <= 0.25f) return;
        if (back != null) {
            back.softPuff(x + r * 0.20f, y + r * 0.25f, r * 1.30f, r * 1.05f, C_VOID, a * 0.36f);
        }
        front.softPuff(x + (SmoothCanvas.hash(seed, 1) - 0.5f) * r * 0.45f, y,
                r * 1.06f, r * 0.86f, warm ? C_STONE : C_ASH, a * 0.54f);
        front.softPuff(x - r * 0.18f, y - r * 0.16f, r * 0.68f, r * 0.54f,
                warm ? C_SILT : C_PEARL, a * 0.58f);
    }

    /**
     * Quadratic Bezier ribbon of 9 points from (x0, y0) to (x1, y1), with the control point pushed
     * bend units off the midpoint along the chord's normal. Width follows a sine taper weighted
     * toward the end (0.45 + 0.65u), with a floor of 0.06. The 0.4 floor on the chord length keeps
     * a degenerate wisp finite.
     */
    private void curvedWisp(SmoothCanvas target, float x0, float y0, float x1, float y1,
                            float bend, float width, int rgb, float a) {
        if (a <= 0.008f || width <= 0.04f) return;
        float mx = (x0 + x1) * 0.5f, my = (y0 + y1) * 0.5f;
        float vx = x1 - x0, vy = y1 - y0;
        float ln = Math.max(0.4f, (float) Math.hypot(vx, vy));
        float bnx = -vy / ln, bny = vx / ln;
        float cx = mx + bnx * bend, cy = my + bny * bend;
        int n = 9;
        for (int i = 0; i < n; i++) {
            float u = (float) i / (n - 1), om = 1f - u;
            bufX[i] = om * om * x0 + 2f * om * u * cx + u * u * x1;
            bufY[i] = om * om * y0 + 2f * om * u * cy + u * u * y1;
            float env = (float) Math.pow(Math.sin(u * Math.PI), 0.78) * (0.45f + 0.65f * u);
            bufW[i] = Math.max(0.06f, width * env);
        }
        target.taperedRibbon(bufX, bufY, bufW, n, rgb, a);
    }

    /** 沿钩线方向的菱形穿刺闪光，带一道横向短刺。 */
    private void drawAxialPierceFlash(float cx, float cy, float scale, float a, boolean goldAccent) {
        // Layers a dark shadow, a glow and white diamonds along the axis angle. Cross bars are
        // offset by a quarter turn (1.5707964) so they stand perpendicular to the axis. goldAccent
        // swaps the mist and pearl tones for gold.
        if (a <= 0.008f) return;
        if (back != null) {
            back.diamond(cx, cy, 20f * scale, 2.8f * scale * a, ang, C_VOID, a * 0.65f);
            back.diamond(cx, cy, 8.5f * scale, 1.6f * scale * a, ang + 1.5707964f, C_VOID, a * 0.48f);
        }
        frontGlow.diamond(cx, cy, 19f * scale, 2.5f * scale * a, ang, goldAccent ? C_GOLD : C_MIST, a * 0.85f);
        front.diamond(cx, cy, 18f * scale, 1.05f * scale * a, ang, C_WHT, a);
        front.diamond(cx, cy, 7.8f * scale, 0.78f * scale * a, ang + 1.5707964f, goldAccent ? C_GOLD : C_PEARL, a * 0.92f);
        front.diamond(cx, cy, 9.5f * scale, 0.36f * scale * a, ang + 0.52f, goldAccent ? C_GOLD : C_WHT, a * 0.82f);
        front.diamond(cx, cy, 9.5f * scale, 0.36f * scale * a, ang - 0.52f, goldAccent ? C_GOLD : C_WHT, a * 0.82f);
        frontGlow.ellipseFill(cx, cy, 4.2f * scale, 3.0f * scale, C_WHT, a * 0.88f);
    }

    /**
     * Open ring around axis position sPos in axis space. It spans angles from about -1.22 to 1.12
     * with a small wobble derived from sPos, so it reads as a partial ring facing forward. The
     * same points are drawn three times with shrinking widths: dark on back, then glow, then a
     * gapped bright core. nose thickens the forward side.
     */
    private void drawRefinedPierceRing(float sPos, float rx, float ry, float a, boolean goldAccent) {
        if (a <= 0.008f || rx <= 0.10f || ry <= 0.20f) return;
        float phase = sPos * 0.17f;
        int n = 26;
        float a0 = -1.22f + 0.08f * (float) Math.sin(phase);
        float a1 = 1.12f + 0.08f * (float) Math.cos(phase);
        for (int k = 0; k < n; k++) {
            float u = (float) k / (n - 1);
            float th = a0 + (a1 - a0) * u;
            float warp = 1f + 0.06f * (float) Math.sin(th * 3.1f + phase);
            float lx = (float) Math.cos(th) * rx * warp;
            float ly = (float) Math.sin(th) * ry * warp;
            bufX[k] = wx(sPos + lx, ly);
            bufY[k] = wy(sPos + lx, ly);
            float taper = (float) Math.pow(Math.sin(u * Math.PI), 0.78);
            float nose = 0.45f + 0.55f * Math.max(0f, (float) Math.cos(th));
            bufW[k] = Math.max(0.06f, 1.45f * taper * nose * (0.45f + 0.55f * a));
        }
        if (back != null) back.taperedRibbon(bufX, bufY, bufW, n, C_VOID, a * 0.46f);
        for (int k = 0; k < n; k++) bufW[k] *= 0.88f;
        frontGlow.taperedRibbon(bufX, bufY, bufW, n, goldAccent ? C_GOLD : C_MIST, a * 0.62f);
        for (int k = 0; k < n; k++) {
            float u = (float) k / (n - 1);
            float th = a0 + (a1 - a0) * u;
            float taper = (float) Math.pow(Math.sin(u * Math.PI), 0.85);
            float gap = 0.72f + 0.28f * (float) Math.sin(th * 7.5f + phase);
            bufW[k] = Math.max(0.05f, 0.64f * taper * gap * (0.45f + 0.55f * a));
        }
        front.taperedRibbon(bufX, bufY, bufW, n, goldAccent ? C_GOLD : C_WHT, a * 0.98f);
        // 两片偏移的弧形裂片。
        float[][] shards = {
                {-1.58f, -0.52f, -0.22f, 1.12f, 0.94f},
                {0.58f, 1.62f, -0.35f, 1.06f, 1.10f}
        };
        int ns = 14;
        // Each shard row holds a start angle, an end angle, an s offset, and x and y scales
        // relative to the ring radii.
        for (int si = 0; si < shards.length; si++) {
            float s0 = shards[si][0], s1 = shards[si][1];
            float sOff = rx * shards[si][2], rxM = rx * shards[si][3], ryM = ry * shards[si][4];
            for (int k = 0; k < ns; k++) {
                float u = (float) k / (ns - 1), th = s0 + (s1 - s0) * u;
                bufX[k] = wx(sPos + sOff + (float) Math.cos(th) * rxM, (float) Math.sin(th) * ryM);
                bufY[k] = wy(sPos + sOff + (float) Math.cos(th) * rxM, (float) Math.sin(th) * ryM);
                float taper = (float) Math.pow(Math.sin(u * Math.PI), 0.82);
                bufW[k] = Math.max(0.04f, 0.75f * taper * a);
            }
            if (back != null) back.taperedRibbon(bufX, bufY, bufW, ns, C_VOID, a * 0.28f);
            for (int k = 0; k < ns; k++) bufW[k] *= 0.48f;
            front.taperedRibbon(bufX, bufY, bufW, ns, goldAccent ? C_GOLD : C_PEARL, a * 0.78f);
        }
    }

    /**
     * Exit burst streaming forward from sExit as uProg runs from 0 to 1. The head extends quickly
     * (ease-out power 3.6) while the tail catches up to 26% of maxLen, so the jet both grows and
     * detaches. A central lance, two flaring wings, two side wisps and six fanned filaments
     * follow. Each wisp or filament is skipped near the start and end of its own delayed progress.
     */
    private void drawSculptedExitJet(float sExit, float maxLen, float spreadV, float uProg,
                                     float a, float tNow, int seed) {
        if (a <= 0.008f) return;
        float headLen = maxLen * (1f - (float) Math.pow(1f - uProg, 3.6));
        float tailOff = maxLen * 0.26f * (float) Math.pow(uProg, 1.70);
        float span = headLen - tailOff;
        if (span < 1.2f) return;
        int n = 14;
        for (int i = 0; i < n; i++) {
            float f = (float) i / (n - 1);
            float s = sExit + tailOff + span * f;
            float wob = (float) Math.sin(f * 6.5f - tNow * 22f + seed) * 0.26f * f;
            bufX[i] = wx(s, wob);
            bufY[i] = wy(s, wob);
            float lanceProf = SmoothCanvas.smoothstep(f / 0.14f) * (float) Math.pow(1f - f, 0.78);
            bufW[i] = Math.max(0.08f, (2.35f + spreadV * 0.18f) * lanceProf * (0.55f + 0.45f * a));
        }
        if (back != null) back.taperedRibbon(bufX, bufY, bufW, n, C_VOID, a * 0.56f);
        for (int i = 0; i < n; i++) bufW[i] *= 0.72f;
        frontGlow.taperedRibbon(bufX, bufY, bufW, n, C_MIST, a * 0.80f);
        for (int i = 0; i < n; i++) bufW[i] *= 0.56f;
        front.taperedRibbon(bufX, bufY, bufW, n, C_WHT, a);

        float wingSpan = span * 0.86f;
        float flare = 0.65f + 0.55f * eoutF(uProg);
        // Wings start a little behind the lance tail and flare outward with spreadV as uProg
        // grows. The two sides differ in length (asym), which keeps the shape from being
        // symmetric.
        for (int si = 0; si < 2; si++) {
            float side = si == 0 ? -1f : 1f;
            float asym = si == 0 ? 1.06f : 0.90f;
            float sStartW = sExit + tailOff * 0.72f;
            for (int i = 0; i < n; i++) {
                float f = (float) i / (n - 1);
                float s = sStartW + wingSpan * asym * f;
                float vOut = side * (0.55f + spreadV * asym * flare * (float) Math.pow(f, 0.74));
                float wave = (float) Math.sin(f * 5.8f - tNow * 18f + seed + si * 2.1f) * 0.42f * f;
                bufX[i] = wx(s, vOut + wave);
                bufY[i] = wy(s, vOut + wave);
                float gap = 0.62f + 0.38f * (float) Math.sin(f * 11.5f + seed + si * 1.9f);
                float prof = SmoothCanvas.smoothstep(f / 0.16f) * (float) Math.pow(1f - f, 0.92);
                bufW[i] = Math.max(0.06f, (2.15f + spreadV * 0.14f) * prof * gap * (0.50f + 0.50f * a));
            }
            if (back != null) back.taperedRibbon(bufX, bufY, bufW, n, C_VOID, a * 0.44f);
            for (int i = 0; i < n; i++) bufW[i] *= 0.78f;
            frontGlow.taperedRibbon(bufX, bufY, bufW, n, C_MIST, a * 0.52f);
            for (int i = 0; i < n; i++) bufW[i] *= 0.48f;
            front.taperedRibbon(bufX, bufY, bufW, n, si == 0 ? C_WHT : C_PEARL, a * 0.92f);
        }

        // 两侧次级弧丝。
        for (int si = 0; si < 2; si++) {
            // Side wisps start at slightly different delays and arc outward. One is skipped when
            // its span falls under 1 unit.
            float side = si == 0 ? -1f : 1f;
            float del = si == 0 ? 0.02f : 0.06f;
            float ui = SmoothCanvas.clamp((uProg - del) / (1f - del));
            if (ui <= 0.02f || ui >= 0.98f) continue;
            float d0 = maxLen * 0.85f * (float) Math.pow(ui, 1.55);
            float d1 = maxLen * 0.92f * (1f - (float) Math.pow(1f - ui, 3.30));
            if (d1 - d0 < 1f) continue;
            float v0 = side * (0.40f + spreadV * 0.20f * (d0 / Math.max(1f, maxLen)));
            float v1 = side * (0.60f + spreadV * 0.56f * (float) Math.pow(d1 / Math.max(1f, maxLen), 0.78));
            float alI = a * SmoothCanvas.smoothstep(ui / 0.14f) * (float) Math.pow(1f - ui, 1.25);
            curvedWisp(front, wx(sExit + d0, v0), wy(sExit + d0, v0),
                    wx(sExit + d1, v1), wy(sExit + d1, v1),
                    side * 1.15f * ui, 0.52f * (1f - 0.55f * ui), C_PEARL, alI * 0.88f);
        }

        // 喷流外缘呈扇形散开的几缕细丝。
        float[] angMs = {-1.05f, -0.58f, -0.18f, 0.22f, 0.62f, 1.02f};
        float[] lenMs = {0.88f, 1.08f, 1.22f, 1.14f, 1.02f, 0.84f};
        float[] delMs = {0.01f, 0.03f, 0.00f, 0.02f, 0.05f, 0.04f};
        for (int j = 0; j < 6; j++) {
            float uj = SmoothCanvas.clamp((uProg - delMs[j]) / (1f - delMs[j]));
            if (uj <= 0.01f || uj >= 0.99f) continue;
            float hu = 1f - (float) Math.pow(1f - uj, 3.8);
            float tu = (float) Math.pow(uj, 1.48);
            float d0 = maxLen * lenMs[j] * tu;
            float d1 = maxLen * lenMs[j] * hu;
            if (d1 - d0 < 0.6f) continue;
            // Fan angles scale with spreadV relative to maxLen, so a wider burst fans out more.
            // The two middle filaments are drawn thicker.
            float relAng = angMs[j] * (spreadV / Math.max(1f, maxLen)) * 1.28f;
            float ca = (float) Math.cos(relAng), sa = (float) Math.sin(relAng);
            float alJ = a * SmoothCanvas.smoothstep(uj / 0.14f) * (float) Math.pow(1f - uj, 1.22);
            float wJ = Math.max(0.09f, (j == 2 || j == 3 ? 0.54f : 0.38f) * (float) Math.pow(1f - uj, 1.08));
            curvedWisp(front, wx(sExit + ca * d0, sa * d0), wy(sExit + ca * d0, sa * d0),
                    wx(sExit + ca * d1, sa * d1), wy(sExit + ca * d1, sa * d1),
                    angMs[j] * 0.75f * hu, wJ, (j == 2 || j == 3 || j == 1 || j == 4) ? C_WHT : C_PEARL, alJ);
        }
    }

    /**
     * Plots the wire from s0 to s1 every 0.34 units, as a dark shadow offset below plus a steel
     * core. vibAmp adds a two-mode standing wave that decays as exp(-8.5 · vibAge). sheenStrength
     * brightens three travelling highlights whose centres drift with tAnim and wrap past the ends.
     */
    private void drawNaturalSteelWire(float s0, float s1, float tAnim, float alpha,
                                      float vibAmp, float vibAge, float sheenStrength) {
        if (alpha <= 0.010f || s1 <= s0 + 0.5f) return;
        float span = s1 - s0;
        float step = 0.34f;
        float envV = vibAmp > 0.01f ? (float) Math.exp(-vibAge * 8.5f) : 0f;
        // Highlight centres are fractions of span that slide with tAnim and wrap within a range
        // slightly wider than 0..1, so they enter and leave past the ends. Java's % keeps the sign
        // of the dividend, so the backward-moving third centre needs 1.25 added when negative
        // before it is shifted.
        float u1 = (0.14f + tAnim * 0.17f) % 1.35f - 0.15f;
        float u2 = (0.62f + tAnim * 0.11f) % 1.30f - 0.12f;
        float u3 = (0.88f - tAnim * 0.09f) % 1.25f;
        if (u3 < 0f) u3 += 1.25f;
        u3 -= 0.10f;
        float cS0 = s0 + span * u1, cS1 = s0 + span * u2, cS2 = s0 + span * u3;
        float pk0 = 0.92f * (0.65f + 0.35f * (float) Math.sin(tAnim * 3.1f));
        float pk1 = 0.72f * (0.55f + 0.45f * (float) Math.sin(tAnim * 2.3f + 1.4f));
        float pk2 = 0.85f * (0.50f + 0.50f * (float) Math.sin(tAnim * 4.4f + 2.7f));

        // 低对比阴影，防止白丝在空白背景里丢失。
        float oxs = nx * 0.28f, oys = ny * 0.28f + 0.18f;
        for (float sv = s0; sv <= s1; sv += step) {
            float v = 0f;
            if (vibAmp > 0.01f) {
                // The two vibration modes oscillate at 88 and 145 rad/s with different wavelengths
                // along the wire, weighted 0.72 and 0.28.
                v = vibAmp * envV * (0.72f * (float) Math.sin((sv - s0) * 0.075f) * (float) Math.cos(vibAge * 88f)
                        + 0.28f * (float) Math.sin((sv - s0) * 0.160f + 0.6f) * (float) Math.cos(vibAge * 145f));
            }
            float x = wx(sv, v), y = wy(sv, v);
            front.plot(x + oxs, y + oys, C_VOID, alpha * 0.68f);
            float val = 0f, warm = 0f;
            if (sheenStrength > 0.01f) {
                float d0 = (sv - cS0) / 11f,  g0 = pk0 * (float) Math.exp(-d0 * d0);
                float d1 = (sv - cS1) / 16f,  g1 = pk1 * (float) Math.exp(-d1 * d1);
                float d2 = (sv - cS2) / 7.5f, g2 = pk2 * (float) Math.exp(-d2 * d2);
                float spec = Math.min(1f, g0 + g1 + g2);
                warm = Math.max(g0 * 0.55f, Math.max(g1 * 0.35f, g2 * 0.70f));
                float micro = 0.14f * (0.5f + 0.5f * (float) Math.sin(sv * 0.28f - tAnim * 3.8f))
                        * (0.5f + 0.5f * (float) Math.cos(sv * 0.11f + tAnim * 2.1f));
                val = SmoothCanvas.clamp((spec + micro) * sheenStrength);
            }
            // Above a sheen value of 0.05, the steel blends toward white, or toward sun when the
            // warm weight passes 0.35. Points brighter than 0.54 also get a small glow.
            int col = val > 0.05f ? lerpRgb(C_STEEL, warm > 0.35f ? C_SUN : C_WHT, val) : C_STEEL;
            float coreA = alpha * (0.58f + 0.42f * val);
            front.plot(x, y, col, coreA);
            if (val > 0.54f) {
                frontGlow.ellipseFill(x, y, 0.75f, 0.75f, C_SUN, alpha * (val - 0.48f) * 0.36f);
            }
        }

        if (sheenStrength > 0.01f) {
            float[] csArr = {cS0, cS1, cS2}, pkArr = {pk0, pk1, pk2};
            for (int g = 0; g < 3; g++) {
                // A glint marks a highlight only when its centre is more than 4 units inside both
                // ends and its peak exceeds 0.74. The glint scales up over the next 0.20 of peak.
                if (csArr[g] > s0 + 4f && csArr[g] < s1 - 4f && pkArr[g] > 0.74f) {
                    float tw = SmoothCanvas.clamp((pkArr[g] - 0.74f) / 0.20f) * sheenStrength;
                    float gx = wx(csArr[g], 0f), gy = wy(csArr[g], 0f);
                    front.diamond(gx, gy, 2.5f * tw, 0.25f * tw, ang, C_WHT, alpha * tw * 0.90f);
                    front.diamond(gx, gy, 1.3f * tw, 0.22f * tw, ang + 0.85f, C_SUN, alpha * tw * 0.62f);
                }
            }
        }
    }

    /**
     * Needle with its tip at tipS and lateral offset vOff, NLEN times form long but at least 1.5.
     * lodgedIdle slows the mist wobble, dims the glow, makes the tip sparkle pulse and adds rising
     * motes.
     */
    private void drawAbstractWhiteNeedle(float tipS, float vOff, float a, float form,
                                         float tAnim, boolean lodgedIdle) {
        if (a <= 0.010f || form <= 0.020f) return;
        float ln = Math.max(1.5f, NLEN * form);
        float n0 = tipS - ln, mid = tipS - ln * 0.35f;
        // 针身周围的细碎雾点。
        for (int j = 0; j < 9; j++) {
            float u = j / 8f;
            float s = n0 + ln * (0.04f + 0.82f * u);
            float wob = (float) Math.sin(tAnim * (lodgedIdle ? 11f : 50f) + j * 2.1f) * (lodgedIdle ? 0.45f : 0.65f);
            front.softPuff(wx(s, vOff + wob), wy(s, vOff + wob), (1.10f - 0.50f * u) * 1.40f, 0.62f,
                    (j % 2) != 0 ? C_ASH : C_MIST,
                    a * (lodgedIdle ? 0.28f : 0.44f));
        }
        // Three nested five-point outlines: a dark halo on back, a mist body, and a white core
        // shifted to one side as a highlight.
        if (back != null) {
            polyX[0] = wx(n0 - 0.5f, vOff - 0.52f); polyY[0] = wy(n0 - 0.5f, vOff - 0.52f);
            polyX[1] = wx(mid, vOff - 0.65f);       polyY[1] = wy(mid, vOff - 0.65f);
            polyX[2] = wx(tipS + 0.60f, vOff);      polyY[2] = wy(tipS + 0.60f, vOff);
            polyX[3] = wx(mid, vOff + 0.65f);       polyY[3] = wy(mid, vOff + 0.65f);
            polyX[4] = wx(n0 - 0.50f, vOff + 0.52f);polyY[4] = wy(n0 - 0.50f, vOff + 0.52f);
            back.poly(polyX, polyY, 5, C_VOID, a * 0.52f);
        }
        // 针身淡白光。
        frontGlow.line(wx(n0, vOff), wy(n0, vOff), wx(tipS, vOff), wy(tipS, vOff),
                C_WHT, a * (lodgedIdle ? 0.50f : 0.70f), 1.35f);
        polyX[0] = wx(n0, vOff - 0.26f);       polyY[0] = wy(n0, vOff - 0.26f);
        polyX[1] = wx(mid, vOff - 0.32f);      polyY[1] = wy(mid, vOff - 0.32f);
        polyX[2] = wx(tipS, vOff);             polyY[2] = wy(tipS, vOff);
        polyX[3] = wx(mid, vOff + 0.32f);      polyY[3] = wy(mid, vOff + 0.32f);
        polyX[4] = wx(n0, vOff + 0.26f);       polyY[4] = wy(n0, vOff + 0.26f);
        front.poly(polyX, polyY, 5, C_MIST, a);
        polyX[0] = wx(n0 + 0.5f, vOff - 0.24f); polyY[0] = wy(n0 + 0.5f, vOff - 0.24f);
        polyX[1] = wx(mid, vOff - 0.28f);      polyY[1] = wy(mid, vOff - 0.28f);
        polyX[2] = wx(tipS - 0.2f, vOff);      polyY[2] = wy(tipS - 0.2f, vOff);
        polyX[3] = wx(mid, vOff + 0.04f);      polyY[3] = wy(mid, vOff + 0.04f);
        polyX[4] = wx(n0 + 0.5f, vOff + 0.04f);polyY[4] = wy(n0 + 0.5f, vOff + 0.04f);
        front.poly(polyX, polyY, 5, C_WHT, a);

        // 针眼与尖端闪光；落钉后闪光缓慢脉动。
        front.ellipseOutline(wx(n0 + 1.6f, vOff), wy(n0 + 1.6f, vOff), 1.25f, 0.42f,
                C_WHT, a, 0.20f, 16, 0f, 6.2832f, ang);
        float sp = lodgedIdle ? 0.78f + 0.26f * (float) Math.sin(tAnim * 5.6f) : 1.15f;
        float tx = wx(tipS, vOff), ty = wy(tipS, vOff);
        front.diamond(tx, ty, 3.1f * sp, 0.45f * sp, ang, C_WHT, a);
        front.diamond(tx, ty, 1.8f * sp, 0.36f * sp, ang + 1.5707964f, C_WHT, a * 0.85f);
        frontGlow.ellipseFill(tx, ty, 2.0f * sp, 1.3f * sp, C_WHT, a * 0.62f);

        if (lodgedIdle) {
            // 落钉后沿针身上飘的微粒。
            for (int j = 0; j < 6; j++) {
                // Each mote loops once per 1/0.68 s, rising 7.5 units while its alpha swells and
                // fades with sin(cyc · pi). Hashes fix where along the needle each mote sits.
                float cyc = (tAnim * 0.68f + j * 0.17f) % 1f;
                float ms = n0 + ln * (0.10f + 0.85f * SmoothCanvas.hash(j, 71));
                float mv = vOff + (float) Math.sin(cyc * 4f + j) * 1.1f;
                float mx = wx(ms, mv), my = wy(ms, mv) - 0.8f - cyc * 7.5f;
                float ma = a * (float) Math.sin(cyc * Math.PI) * 0.80f;
                front.ellipseFill(mx, my, 0.34f, 0.34f, (j % 2) != 0 ? C_PEARL : C_WHT, ma);
            }
        }
    }

    /** 飞白笔触的刃：暗色底纹、两侧飘动的飞白丝、浅色丝边与白芯。 */
    private void drawHeavyFeibaiBlade(float x0, float y0, float x1, float y1,
                                      float width, float a, float tNow, int seed) {
        // L is floored at 0.5 so a degenerate blade still has a finite normal (bnx, bny).
        if (a <= 0.008f) return;
        float vx = x1 - x0, vy = y1 - y0;
        float L = Math.max(0.5f, (float) Math.hypot(vx, vy));
        float bnx = -vy / L, bny = vx / L;
        int n = 18;

        // 暗色底层。
        if (back != null) {
            // Three stacked dark streaks, slightly lowered, give the blade its weight before the
            // light layers go on top.
            back.taperedStreak(x0, y0 + 0.40f, x1, y1 + 0.40f, C_VOID, a * 0.34f, width * 3.0f);
            back.taperedStreak(x0, y0 + 0.25f, x1, y1 + 0.25f, C_VOID, a * 0.70f, width * 2.1f);
            back.taperedStreak(x0, y0, x1, y1, C_SOOT, a * 0.54f, width * 1.6f);
        }
        for (int si = 0; si < 2; si++) {
            float side = si == 0 ? -1f : 1f;
            float ph = si == 0 ? 0f : 2.2f;
            for (int i = 0; i < n; i++) {
                float u = (float) i / (n - 1);
                float wv = gentleWave(L * u * 0.12f, tNow, ph + seed * 0.10f);
                float off = side * width * (0.55f + 0.32f * (1f - u) + 0.25f * wv);
                bufX[i] = x0 + vx * u + bnx * off;
                bufY[i] = y0 + vy * u + bny * off;
                bufW[i] = Math.max(0.06f, width * 0.80f * (float) Math.pow(Math.sin(u * Math.PI), 0.65));
            }
            if (back != null) back.taperedRibbon(bufX, bufY, bufW, n, C_VOID, a * 0.46f);
        }
        // 两侧断续的飞白丝。
        for (int bi = 0; bi < 2; bi++) {
            float lat = bi == 0 ? -0.42f : 0.42f;
            int bCol = bi == 0 ? C_SILT : C_PEARL;
            float wm = bi == 0 ? 0.36f : 0.40f;
            for (int i = 0; i < n; i++) {
                float u = (float) i / (n - 1);
                float gap = 0.5f + 0.5f * (float) Math.sin(L * u * 0.42f + seed + bi * 2f);
                float off = lat * width * 0.76f;
                bufX[i] = x0 + vx * u + bnx * off;
                bufY[i] = y0 + vy * u + bny * off;
                bufW[i] = Math.max(0.06f, width * wm * (float) Math.sin(u * Math.PI) * (0.45f + 0.75f * gap));
            }
            front.taperedRibbon(bufX, bufY, bufW, n, bCol, a * 0.85f);
        }
        frontGlow.taperedStreak(x0, y0, x1, y1, C_MIST, a * 0.70f, width * 2.15f);
        front.taperedStreak(x0, y0, x1, y1, C_PEARL, a * 0.96f, width * 1.05f);
        front.taperedStreak(x0 + vx * 0.08f, y0 + vy * 0.08f, x1, y1,
                C_WHT, a, width * 0.52f);
    }

    /** 飞白弧形斩痕：暗色波动底层、断续丝边与新月形亮边。 */
    private void drawHeavyFeibaiArc(float cx, float cy, float rx, float ry,
                                    float aTail, float aHead, float width, float a,
                                    float tNow, int seed, float rot, boolean goldAccent) {
        if (a <= 0.008f || Math.abs(aHead - aTail) < 0.05f) return;
        // rot rotates the whole ellipse. Arc points are computed in local space and turned by
        // (caR, saR).
        float caR = (float) Math.cos(rot), saR = (float) Math.sin(rot);
        int n = 36;
        if (back != null) {
            // Four dark under-layers, each with its own radial offset, width, colour, alpha, wave
            // strength and phase. The wave billows most at the tail end of the arc, where u is
            // near 0.
            float[] radB = {-0.56f, -0.42f, -0.16f, 0.20f};
            float[] wM = {1.95f, 1.38f, 1.08f, 0.48f};
            int[] cols = {C_VOID, C_VOID, C_SOOT, C_ASH};
            float[] aM = {0.36f, 0.80f, 0.68f, 0.42f};
            float[] tM = {0.44f, 0.36f, 0.28f, 0.36f};
            float[] phs = {0.3f, 0f, 1.9f, 3.6f};
            for (int li = 0; li < 4; li++) {
                for (int k = 0; k < n; k++) {
                    float u = (float) k / (n - 1), th = aTail + (aHead - aTail) * u;
                    float wv = gentleWave(th, tNow, phs[li] + seed * 0.10f);
                    float billow = (float) Math.pow(1f - u, 0.90);
                    float dr = (radB[li] + wv * tM[li] * billow) * width;
                    float lx = (float) Math.cos(th) * (rx + dr);
                    float ly = (float) Math.sin(th) * (ry + dr * 0.80f);
                    bufX[k] = cx + lx * caR - ly * saR;
                    bufY[k] = cy + lx * saR + ly * caR;
                    float taper = (float) Math.pow(Math.sin(u * Math.PI), 0.62) * (0.46f + 0.68f * u);
                    bufW[k] = Math.max(0.08f, width * wM[li] * taper);
                }
                back.taperedRibbon(bufX, bufY, bufW, n, cols[li], a * aM[li]);
            }
        }
        for (int bi = 0; bi < 2; bi++) {
            float offR = bi == 0 ? -0.34f : 0.08f;
            int bCol = bi == 0 ? C_SILT : C_PEARL;
            float bA = bi == 0 ? 0.76f : 0.92f;
            for (int k = 0; k < n; k++) {
                float u = (float) k / (n - 1), th = aTail + (aHead - aTail) * u;
                float gap = 0.48f + 0.52f * (float) Math.sin(th * (7.2f + bi * 2.5f) + seed);
                float taper = (float) Math.pow(Math.sin(u * Math.PI), 0.62) * (0.44f + 0.70f * u);
                float lx = (float) Math.cos(th) * (rx + offR * width * 0.58f);
                float ly = (float) Math.sin(th) * (ry + offR * width * 0.46f);
                bufX[k] = cx + lx * caR - ly * saR;
                bufY[k] = cy + lx * saR + ly * caR;
                bufW[k] = Math.max(0.06f, width * 0.28f * taper * (0.40f + 0.80f * gap));
            }
            front.taperedRibbon(bufX, bufY, bufW, n, bCol, a * bA);
        }
        frontGlow.crescentArc(cx, cy, rx + width * 0.14f, ry + width * 0.11f,
                aTail, aHead, width * 0.92f, goldAccent ? C_GOLD : C_MIST, a * 0.75f, 32, 0.78f, rot);
        front.crescentArc(cx, cy, rx + width * 0.18f, ry + width * 0.14f,
                aTail, aHead, width * 0.56f, C_PEARL, a * 0.96f, 36, 0.80f, rot);
        front.crescentArc(cx, cy, rx + width * 0.26f, ry + width * 0.20f,
                aTail + (aHead - aTail) * 0.14f, aHead, width * 0.28f, C_WHT, a, 32, 0.82f, rot);
    }

    /** 星形斩击闪光：一道主刃加六道放射短刃。 */
    private void drawSculptedStarburstCut(float cx, float cy, float cutAng,
                                          float scale, float a, boolean goldAccent) {
        if (a <= 0.008f) return;
        float rL = 21f * scale, rW = 0.78f * scale * a;
        if (back != null) {
            back.diamond(cx, cy, rL * 1.06f, rW * 3.0f, cutAng, C_VOID, a * 0.35f);
            back.diamond(cx, cy, rL * 1.02f, rW * 2.1f, cutAng, C_VOID, a * 0.72f);
        }
        frontGlow.diamond(cx, cy, rL, rW * 3.0f, cutAng, goldAccent ? C_GOLD : C_MIST, a * 0.80f);
        front.diamond(cx, cy, rL * 0.98f, rW * 1.45f, cutAng, C_PEARL, a * 0.96f);
        front.diamond(cx, cy, rL, rW * 0.80f, cutAng, C_WHT, a);
        float[] aOffs = {0f, 0.46f, 1.38f, 2.42f, -0.52f, -1.45f};
        float[] rLens = {8.5f, 5.5f, 6.6f, 4.8f, 6.0f, 6.9f};
        float[] rWs = {1.05f, 0.72f, 0.88f, 0.68f, 0.78f, 0.92f};
        for (int i = 0; i < aOffs.length; i++) {
            float th = cutAng + aOffs[i];
            frontGlow.diamond(cx, cy, rLens[i] * scale * 1.20f, rWs[i] * scale * 1.35f * a, th,
                    goldAccent ? C_GOLD : C_MIST, a * 0.52f);
            front.diamond(cx, cy, rLens[i] * scale, rWs[i] * scale * a, th, C_PEARL, a * 0.92f);
            front.diamond(cx, cy, rLens[i] * scale * 0.70f, rWs[i] * scale * 0.50f * a, th,
                    C_WHT, a);
        }
    }

    /** 钢丝断散的碎粒：按位置依次触发（对称时从中点向两端），随后飘落消散。 */
    private void drawWireUnravelGrains(float tRef, boolean symmetricMid, float midS, float tZero) {
        for (int j = 0; j < nG; j++) {
            float gs = gS[j];
            // In symmetric mode, used by the thread fade, grains break outward from midS at 480
            // units per second starting at tZero. Otherwise each grain uses its precomputed gT3. A
            // grain lives 0.360 s plus a hashed share of 0.300, and is white for its first 0.04 s.
            // Every sixth grain turns sun-coloured after that.
            float trig = symmetricMid ? tZero + Math.abs(gs - midS) / 480f : gT3[j];
            float a = tRef - trig;
            if (a < 0f) continue;
            float h1 = SmoothCanvas.hash(j, 3);
            float h2 = SmoothCanvas.hash(j, 4);
            float h3 = SmoothCanvas.hash(j, 5);
            float life = 0.360f + 0.300f * h1;
            if (a >= life) continue;
            float k = a / life;
            float va = (h2 - 0.5f) * 16f + 4.5f * h3;
            float vy = -9.0f * h3 + 2.5f;
            float va2 = va * a + (float) Math.sin(a * 9f + j) * 1.2f * k;
            float vy2 = vy * a + 34f * a * a;
            // The drift va2 moves along the axis, while vy2 is added in world y. Grains therefore
            // fall straight down under the 34 a² term whatever the axis direction.
            float gx = wx(gs + va2, 0f);
            float gy = wy(gs + va2, 0f) + vy2;
            float al = (float) Math.pow(1f - k, 1.35);
            float sz = 0.28f + 0.34f * h2;
            int col = a < 0.040f ? C_WHT : (j % 6 == 0 ? C_SUN : (h1 > 0.5f ? C_PEARL : C_ASH));
            if (back != null) back.ellipseFill(gx, gy + 0.22f, sz + 0.22f, sz + 0.22f, C_VOID, al * 0.45f);
            front.ellipseFill(gx, gy, sz, sz, col, al);
        }
    }

    /**
     * Fills target i's silhouette white for whiteDur after dt = 0, then red fading from 0.68 over
     * redDur. With a live sprite, the box is read each frame and the mask rebuilt when the flip
     * changes, and a displaced target gets no tint. With redDur 0, as in phase one, only the white
     * flash is drawn.
     */
    private void drawTargetHitTint(int i, float dt, float whiteDur, float redDur) {
        if (dt < 0f || dt >= whiteDur + redDur) return;
        float drawL = tL[i], drawT = tT[i], sx = tSx[i], sy = tSy[i];
        if (!headless && tSprites[i] != null) {
            if (isTargetDisplaced(i)) return;
            CharSprite cs = tSprites[i];
            if (cs.flipHorizontal != tMaskFlip[i]) {
                tMask[i] = SpriteMask.of(cs);
                tMaskFlip[i] = cs.flipHorizontal;
            }
            sx = Math.abs(cs.scale.x);
            sy = Math.abs(cs.scale.y);
            drawL = cs.x + cs.origin.x * (1f - cs.scale.x);
            drawT = cs.y + cs.origin.y * (1f - cs.scale.y);
        }
        if (tMask[i] == null) return;
        if (dt < whiteDur) {
            front.fillSpriteMaskAt(tMask[i], drawL, drawT, sx, sy, C_WHT, 1f);
        } else {
            float k = (dt - whiteDur) / redDur;
            float ra = 0.68f * (float) Math.pow(1f - k, 1.35);
            front.fillSpriteMaskAt(tMask[i], drawL, drawT, sx, sy, C_RED, ra);
        }
    }

    // ================================================================
    // Per-mode renderers
    // ================================================================

    @Override
    protected void render(float t) {
        // Dispatches by mode. DASH standalone uses t both as phase time and as animation time.
        // Afterwards the back layer, when present, gets a box blur of 1 so its dark shadows
        // soften.
        switch (mode) {
            case THREAD:
                renderThreadStandalone(t);
                break;
            case NEEDLE:
                renderNeedleStandalone(t);
                break;
            case DASH:
                renderDashStandalone(t, t);
                break;
            case FULL:
            default:
                renderFullCombined(t);
                break;
        }
        if (back != null) back.boxBlur(1);
    }

    /**
     * Before fadeOut this shows the cast and idle wire. Afterwards the wire parts at its midpoint,
     * and the gap opens outward to 58% of sEnd on each side. The remaining pieces fade and
     * vibrate, a flash marks the break for 0.11 s, and grains spread from the midpoint.
     */
    private void renderThreadStandalone(float t) {
        if (fadeOutStart < 0f) {
            renderThreadCastAndIdle(t, t, true);
        } else {
            float b = t - fadeOutStart;
            float u = SmoothCanvas.clamp(b / P1_FADEOUT);
            float midS = sEnd * 0.5f;
            float reach = sEnd * 0.58f * eoutF(u * 1.35f);
            float remA = 1f - SmoothCanvas.smoothstep(u * 1.10f);
            if (midS - reach > 1f) drawNaturalSteelWire(0f, midS - reach, t, remA, 1.6f, b, remA);
            if (midS + reach < sEnd - 1f) drawNaturalSteelWire(midS + reach, sEnd, t, remA, 1.6f, b, remA);
            if (b < 0.11f) {
                float k = 1f - b / 0.11f;
                drawAxialPierceFlash(wx(midS, 0f), wy(midS, 0f), 0.65f * k, k, false);
            }
            drawWireUnravelGrains(t, true, midS, fadeOutStart);
        }
    }

    /**
     * Phase one at time t1, with tAnim driving waves and sheen so FULL can pass global time. A
     * launch ring and flash show at the hand until 0.28 s, the wire grows to the eased head, and a
     * blade rides the head. Each target and wall gets a flash, ring and mist from when the head
     * passes it, with gold for walls. allowEnemyTint adds a 0.045 s white flash on targets.
     */
    private void renderThreadCastAndIdle(float t1, float tAnim, boolean allowEnemyTint) {
        float head = thS(t1);
        float fadeIn = t1 >= P1_CAST0 ? SmoothCanvas.smoothstep((t1 - P1_CAST0) / 0.035f) : 0f;
        float sheenIn = t1 >= 0.2f ? SmoothCanvas.smoothstep((t1 - 0.2f) / 0.22f) : 0f;
        if (t1 >= P1_CAST0 && t1 < 0.28f) {
            float uu = (t1 - P1_CAST0) / 0.24f;
            float ue = eoutF(uu);
            float env = SmoothCanvas.smoothstep(uu / 0.14f) * (float) Math.pow(1f - uu, 1.80);
            drawRefinedPierceRing(2.5f + 4.5f * ue, 0.60f + 2.0f * ue, 1.60f + 5.8f * ue, env * 0.85f, false);
            drawAxialPierceFlash(wx(2f, 0f), wy(2f, 0f), 0.52f * (1f - uu * 0.30f), env, false);
            for (int j = 0; j < 5; j++) {
                float an = (SmoothCanvas.hash(j, 11) - 0.5f) * 1.05f;
                float d = 2.0f + 11.0f * ue;
                softMistPuff(wx((float) Math.cos(an) * d, (float) Math.sin(an) * d * 0.7f),
                        wy((float) Math.cos(an) * d, (float) Math.sin(an) * d * 0.7f),
                        1.0f + 1.8f * ue, env * 0.65f, j + 10, false);
            }
        }

        // While casting, vibAge stays 0 so the wave holds full strength. After P1_CAST1 it ages
        // and the vibration decays.
        float vibAmp = t1 < P1_CAST1 ? 2.1f : 1.9f;
        float vibAge = t1 < P1_CAST1 ? 0f : t1 - P1_CAST1;
        if (t1 >= P1_CAST0) drawNaturalSteelWire(0f, head, tAnim, fadeIn, vibAmp, vibAge, sheenIn);

        if (t1 >= P1_CAST0 && t1 < 0.28f) {
            // The blade riding the head fades out over the 0.05 s after P1_CAST1.
            float k = 1f - SmoothCanvas.clamp((t1 - P1_CAST1) / 0.05f);
            drawHeavyFeibaiBlade(wx(Math.max(0f, head - 26f), 0f), wy(Math.max(0f, head - 26f), 0f),
                    wx(head + 1f, 0f), wy(head + 1f, 0f), 0.68f * k, k, tAnim, 21);
        }

        for (int i = 0; i < nT; i++) {
            float a = t1 - p1TgtHit[i];
            if (allowEnemyTint && a >= 0 && a < 0.045f) drawTargetHitTint(i, a, 0.045f, 0f);
            if (a < 0 || a >= 0.260f) continue;
            float uu = a / 0.260f;
            float ue = eoutF(uu);
            float env = SmoothCanvas.smoothstep(uu / 0.14f) * (float) Math.pow(1f - uu, 1.80);
            drawAxialPierceFlash(wx(tS[i], 0f), wy(tS[i], 0f), 0.56f * (1f - uu * 0.30f), env, false);
            drawRefinedPierceRing(tS[i] + 1.5f + 4.5f * ue, 0.50f + 1.8f * ue, 1.40f + 5.6f * ue, env * 0.80f, false);
            for (int j = 0; j < 4; j++) {
                float an = (SmoothCanvas.hash(j, i + 40) - 0.5f) * 0.85f;
                float d = 2.0f + 9.0f * ue;
                softMistPuff(wx(tS[i] + 2.5f + (float) Math.cos(an) * d, (float) Math.sin(an) * d),
                        wy(tS[i] + 2.5f + (float) Math.cos(an) * d, (float) Math.sin(an) * d),
                        0.9f + 1.6f * ue, env * 0.60f, j + 40 + i * 5, false);
            }
        }
        for (int i = 0; i < nW; i++) {
            float a = t1 - p1WallHit[i];
            if (a < 0 || a >= 0.260f) continue;
            float uu = a / 0.260f;
            float ue = eoutF(uu);
            float env = SmoothCanvas.smoothstep(uu / 0.14f) * (float) Math.pow(1f - uu, 1.80);
            drawAxialPierceFlash(wx(wS[i], 0f), wy(wS[i], 0f), 0.56f * (1f - uu * 0.30f), env, true);
            drawRefinedPierceRing(wS[i] + 1.5f + 4.5f * ue, 0.50f + 1.8f * ue, 1.40f + 5.6f * ue, env * 0.80f, true);
            for (int j = 0; j < 4; j++) {
                float an = (SmoothCanvas.hash(j, i + 70) - 0.5f) * 0.85f;
                float d = 2.0f + 9.0f * ue;
                softMistPuff(wx(wS[i] + 2.5f + (float) Math.cos(an) * d, (float) Math.sin(an) * d),
                        wy(wS[i] + 2.5f + (float) Math.cos(an) * d, (float) Math.sin(an) * d),
                        0.9f + 1.6f * ue, env * 0.60f, j + 70 + i * 5, true);
            }
        }
    }

    private void renderNeedleStandalone(float t2) {
        renderNeedleCore(t2, t2, drawWire, fadeOutStart);
    }

    /**
     * Phase two at time t2. renderWireHere adds the vibrating thread. A needleFadeStart of 0 or
     * more switches the needle to its fade once tAnim reaches it; FULL passes -1, so the needle
     * never fades there. Only NEEDLE mode writes the screen dim here, since FULL computes its own.
     */
    private void renderNeedleCore(float t2, float tAnim, boolean renderWireHere, float needleFadeStart) {
        float impDim = 0f;
        // Dim peaks about 0.03 s after each impact and fades over 0.24 s. Targets dim by 0.24
        // times impK, with impK capped at 1.3, and walls by a fixed 0.12. Overlapping impacts take
        // the maximum.
        for (int i = 0; i < nImp; i++) {
            float a = t2 - impT[i];
            if (a < 0 || a >= 0.240f) continue;
            float fi = SmoothCanvas.smoothstep(a / 0.03f);
            float fo = (float) Math.pow(1f - a / 0.240f, 1.45);
            impDim = Math.max(impDim, (impWall[i] ? 0.12f : 0.24f * Math.min(1.30f, impK[i])) * fi * fo);
        }
        if (mode == Mode.NEEDLE) screenDim(C_DIM).dim = impDim;

        for (int i = 0; i < nT; i++) drawTargetHitTint(i, t2 - hit1[i], 0.075f, 0.285f);

        if (renderWireHere) {
            // The wire vibrates from impacts within the last 0.38 s, taking the strongest
            // amplitude and the youngest age among them.
            float vibAmp = 0f, vibAge = 9.9f;
            for (int i = 0; i < nImp; i++) {
                if (t2 >= impT[i] && (t2 - impT[i]) < 0.38f) {
                    vibAmp = Math.max(vibAmp, 1.9f * impK[i]);
                    vibAge = Math.min(vibAge, t2 - impT[i]);
                }
            }
            drawNaturalSteelWire(0f, sEnd, tAnim, 1f, vibAmp, vibAge, 1f);
        }

        // 命针蓄力：暗雾与细丝向手边收拢，白针在其中成形。
        if (t2 >= 0f && t2 < 0.26f) {
            float u = SmoothCanvas.clamp(t2 / P2_CHARGE);
            float cx = wx(7f, 0f), cy = wy(7f, 0f);
            if (back != null) {
                back.softPuff(cx, cy + 0.5f, 10f * (1.1f - 0.55f * u), 6.5f * (1.1f - 0.55f * u),
                        C_VOID, 0.34f * SmoothCanvas.smoothstep(u * 2.5f));
            }
            for (int j = 0; j < 14; j++) {
                float an = SmoothCanvas.hash(j, 1) * 6.283f + u * 2.4f;
                float rr = (17.0f + 6.0f * SmoothCanvas.hash(j, 2)) * (1f - eoutF(SmoothCanvas.clamp(u * 1.25f - SmoothCanvas.hash(j, 4) * 0.25f)));
                if (rr <= 1f) continue;
                float x0 = cx + (float) Math.cos(an) * rr, y0 = cy + (float) Math.sin(an) * rr * 0.62f;
                float r1 = Math.max(0.3f, rr - 4.8f), x1 = cx + (float) Math.cos(an + 0.22f) * r1, y1 = cy + (float) Math.sin(an + 0.22f) * r1 * 0.62f;
                float al = 0.78f * SmoothCanvas.smoothstep(u * 3.0f) * SmoothCanvas.smoothstep((rr - 1f) / 3f);
                curvedWisp(front, x0, y0, x1, y1, (SmoothCanvas.hash(j, 5) - 0.5f) * 1.8f, 0.34f, (j % 2) != 0 ? C_PEARL : C_MIST, al);
                if ((j % 3) == 0) softMistPuff(x0, y0, 1.4f, al * 0.55f, j + 200, false);
            }
            // The needle forms at s = 4 and slides to sStart as u eases, its body growing with
            // form. The flash at sStart appears over the last 26% of the charge.
            drawAbstractWhiteNeedle(4f + (sStart - 4f) * SmoothCanvas.smoothstep(u), 0f,
                    SmoothCanvas.smoothstep(u * 1.40f), SmoothCanvas.smoothstep(u), tAnim, false);
            if (u > 0.74f) {
                float fu = (u - 0.74f) / 0.26f;
                drawAxialPierceFlash(wx(sStart, 0f), wy(sStart, 0f), 0.72f * fu, fu, false);
            }
        }

        // ns is NaN during the charge, so the flight, trail and lodged visuals below only start at
        // P2_CHARGE.
        float ns = ndS(t2);
        if (!Float.isNaN(ns)) {
            if (t2 >= P2_CHARGE && t2 < 0.50f) {
                float uu = (t2 - P2_CHARGE) / 0.26f;
                float ue = eoutF(uu);
                float envM = SmoothCanvas.smoothstep(uu / 0.12f) * (float) Math.pow(1f - uu, 1.70);
                drawRefinedPierceRing(5.0f + 8.5f * ue, 0.90f + 3.4f * ue, 2.40f + 10.5f * ue, envM, false);
                if (uu > 0.08f) {
                    float u2 = (uu - 0.08f) / 0.92f;
                    float ue2 = eoutF(u2);
                    drawRefinedPierceRing(3.5f + 4.5f * ue2, 0.60f + 2.0f * ue2, 1.60f + 6.5f * ue2,
                            SmoothCanvas.smoothstep(u2 / 0.14f) * (float) Math.pow(1f - u2, 1.75) * 0.72f, false);
                }
                drawAxialPierceFlash(wx(8f, 0f), wy(8f, 0f), 1.15f * (1f - uu * 0.35f),
                        SmoothCanvas.smoothstep(uu / 0.10f) * (float) Math.pow(1f - uu, 1.50), false);
            }

            // While the needle flies and is not dwelling, a long blade trails up to 74 units
            // behind the tip, with two white wisps converging on it.
            if (t2 >= P2_CHARGE && t2 < p2Lodge && !ndStopped(t2)) {
                drawHeavyFeibaiBlade(wx(Math.max(0f, ns - 74f), 0f), wy(Math.max(0f, ns - 74f), 0f),
                        wx(ns + 2f, 0f), wy(ns + 2f, 0f), 1.85f, 0.98f, tAnim, 31);
                for (int si = 0; si < 2; si++) {
                    float side = si == 0 ? -1f : 1f;
                    curvedWisp(front, wx(Math.max(0f, ns - 42f), side * 3.4f), wy(Math.max(0f, ns - 42f), side * 3.4f),
                            wx(ns - 6f, side * 0.4f), wy(ns - 6f, side * 0.4f), side * 1.2f, 0.48f, C_WHT, 0.85f);
                }
            }

            // Mist trail of up to 14 puffs every 7.2 units from s = 12. Each puff is born when
            // ndCross reports the tip 4 units beyond it and lives 0.340 s plus a hashed share of
            // 0.160. The loop stops at the first puff within 6 of the tip or of sLodge.
            for (int j = 0; j < 14; j++) {
                float ps = 12.0f + j * 7.2f + (SmoothCanvas.hash(j, 33) - 0.5f) * 4.0f;
                if (ps >= Math.min(ns, sLodge) - 6f) break;
                float tc = ndCross(ps + 4f);
                if (Float.isNaN(tc) || t2 < tc) continue;
                float a = t2 - tc;
                float life = 0.340f + 0.160f * SmoothCanvas.hash(j, 9);
                if (a >= life) continue;
                float k = a / life;
                float envP = SmoothCanvas.smoothstep(k / 0.16f) * (float) Math.pow(1f - k, 1.70);
                float side = (j % 2) == 0 ? -1f : 1f;
                float v = side * (0.8f + 2.2f * SmoothCanvas.hash(j, 8) * eoutF(k));
                softMistPuff(wx(ps - 3.5f * k, v), wy(ps - 3.5f * k, v) - 1.2f * k, 1.2f + 2.2f * eoutF(k), 0.65f * envP, j + 50, false);
            }

            // Fade branch: a closing blade for the first 35% of the fade, the needle dissolving,
            // and 18 motes rising from its body. Otherwise the needle is drawn at its current tip,
            // with a wobble after lodging.
            if (!(needleFadeStart < 0f) && !(tAnim < needleFadeStart)) {
                float b = SmoothCanvas.clamp((tAnim - needleFadeStart) / 0.38f);
                if (b < 0.35f) {
                    float k = 1f - b / 0.35f;
                    drawHeavyFeibaiBlade(wx(sLodge - 34f, 0f), wy(sLodge - 34f, 0f),
                            wx(sLodge + 2f, 0f), wy(sLodge + 2f, 0f), 0.95f * k, k, tAnim, 91);
                }
                drawAbstractWhiteNeedle(sLodge, 0f, 1f - SmoothCanvas.smoothstep(b * 1.15f), 1f, tAnim, false);
                for (int j = 0; j < 18; j++) {
                    float up = SmoothCanvas.clamp((b - SmoothCanvas.hash(j, 88) * 0.22f) / 0.78f);
                    if (up <= 0f || up >= 1f) continue;
                    float ms = sLodge - 34f * SmoothCanvas.hash(j, 89);
                    float px = wx(ms, 0f) + (float) Math.sin(up * 5f + j) * 2.2f;
                    float py = wy(ms, 0f) - 11f * eoutF(up) * (0.50f + 0.70f * SmoothCanvas.hash(j, 91));
                    float sz = 0.34f + 0.18f * SmoothCanvas.hash(j, 92);
                    front.ellipseFill(px, py, sz, sz, (j % 2) != 0 ? C_PEARL : C_WHT, (float) Math.pow(1f - up, 1.30));
                }
            } else {
                float q = 0f;
                // For 0.26 s after lodging, the needle shakes sideways with a decaying sine of 105
                // rad/s, while a flash and two wisps spread back from the tip. After that it is
                // drawn in lodged idle style.
                if (t2 >= p2Lodge && t2 < p2Lodge + 0.26f) {
                    float uq = (t2 - p2Lodge) / 0.26f;
                    q = 1.25f * (float) Math.sin((t2 - p2Lodge) * 105f) * (1f - uq);
                    if (uq < 0.72f) {
                        float uu = uq / 0.72f;
                        float kr = eoutF(uu);
                        float envL = SmoothCanvas.smoothstep(uu / 0.14f) * (float) Math.pow(1f - uu, 1.75);
                        drawAxialPierceFlash(wx(sLodge, 0f), wy(sLodge, 0f), 0.76f * (1f - 0.35f * uu), envL * 0.92f, false);
                        for (int si = 0; si < 2; si++) {
                            float side = si == 0 ? -1f : 1f;
                            float d0 = 1.2f + 3.5f * uu * uu, d1 = 4.5f + 9.5f * kr;
                            curvedWisp(front, wx(sLodge - d0, side * (0.4f + 1.2f * kr)), wy(sLodge - d0, side * (0.4f + 1.2f * kr)),
                                    wx(sLodge - d1, side * (2.6f + 4.8f * kr)), wy(sLodge - d1, side * (2.6f + 4.8f * kr)),
                                    side * 1.4f * kr, 0.42f * (1f - 0.65f * uu), C_WHT, envL * 0.85f);
                        }
                    }
                }
                drawAbstractWhiteNeedle(ns, q * 0.35f, 1f, 1f, tAnim, t2 >= p2Lodge + 0.26f);
            }
        }

        // Impact bursts, each lasting up to 0.62 s. Target impacts draw an entry flash, an exit
        // jet and rings scaled by the square root of impK, then mist puffs and 16 falling sparks.
        // Wall impacts spray gold sparks back toward the hand, with mist and grit at entry and
        // exit.
        for (int n = 0; n < nImp; n++) {
            float a = t2 - impT[n];
            if (a < 0 || a > 0.620f) continue;
            float sc = impK[n];
            float sIn = impInS[n], sEx = impExS[n];
            if (!impWall[n]) {
                if (a < 0.20f) {
                    float u1 = a / 0.20f;
                    float env1 = SmoothCanvas.smoothstep(u1 / 0.10f) * (float) Math.pow(1f - u1, 1.55);
                    drawAxialPierceFlash(wx(sIn + 2f, 0f), wy(sIn + 2f, 0f), (0.95f + 0.55f * eoutF(u1)) * sc, env1, false);
                }
                if (a < 0.350f) {
                    float uj = a / 0.350f;
                    float envJ = SmoothCanvas.smoothstep(uj / 0.12f) * (float) Math.pow(1f - uj, 1.50);
                    drawSculptedExitJet(sEx - 2.5f, 44f * (float) Math.sqrt(sc), 8.2f * (float) Math.sqrt(sc), uj, envJ, tAnim, 40 + n * 11);
                }
                if (a < 0.300f) {
                    float ur = a / 0.300f;
                    float uer = eoutF(ur);
                    float envR = SmoothCanvas.smoothstep(ur / 0.12f) * (float) Math.pow(1f - ur, 1.75);
                    drawRefinedPierceRing(sEx + 1f + 11.5f * uer, (0.80f + 3.8f * uer) * (float) Math.sqrt(sc),
                            (1.80f + 13.5f * uer) * (float) Math.sqrt(sc), envR, false);
                    if (a > 0.025f) {
                        float ur2 = (a - 0.025f) / 0.275f;
                        float uer2 = eoutF(ur2);
                        float envR2 = SmoothCanvas.smoothstep(ur2 / 0.14f) * (float) Math.pow(1f - ur2, 1.80) * (sc > 1.3f ? 0.85f : 0.62f);
                        drawRefinedPierceRing(sEx + 5.5f * uer2, (0.5f + 2.4f * uer2) * (float) Math.sqrt(sc),
                                (1.2f + 8.5f * uer2) * (float) Math.sqrt(sc), envR2, false);
                    }
                }
                // Puff count grows with impact strength. Example: impK 1.55 gives 4 + (int) 13.95
                // = 17 puffs, and 1.15 gives 14.
                int nb = 4 + (int) (9f * sc);
                for (int j = 0; j < nb; j++) {
                    float aj = a - SmoothCanvas.hash(j, n + 14) * 0.035f;
                    float life = 0.380f + 0.220f * SmoothCanvas.hash(j, n + 13);
                    if (aj <= 0 || aj >= life) continue;
                    float k = aj / life, u = eoutF(k);
                    float envS = SmoothCanvas.smoothstep(k / 0.18f) * (float) Math.pow(1f - k, 1.65);
                    float an = (SmoothCanvas.hash(j, n + 11) - 0.5f) * 0.78f;
                    float sp = (18f + 24f * SmoothCanvas.hash(j, n + 12)) * (float) Math.pow(sc, 0.58);
                    float d = sp * u * 0.90f;
                    softMistPuff(wx(sEx + (float) Math.cos(an) * d, (float) Math.sin(an) * d * 0.75f),
                            wy(sEx + (float) Math.cos(an) * d, (float) Math.sin(an) * d * 0.75f) + 1.5f * k * k,
                            1.0f + 3.2f * u, 0.78f * envS, j + 31 * n, false);
                }
                for (int j = 0; j < 16; j++) {
                    float aj = a - SmoothCanvas.hash(j, n + 74) * 0.035f;
                    float life = 0.320f + 0.220f * SmoothCanvas.hash(j, n + 71);
                    if (aj <= 0 || aj >= life) continue;
                    float k = aj / life;
                    float envD = SmoothCanvas.smoothstep(k / 0.14f) * (float) Math.pow(1f - k, 1.70);
                    float an = (SmoothCanvas.hash(j, n + 70) - 0.5f) * 0.88f;
                    float d = (10f + 32f * SmoothCanvas.hash(j, n + 72)) * eoutF(k) * (float) Math.sqrt(sc);
                    float gx = wx(sEx + (float) Math.cos(an) * d, (float) Math.sin(an) * d);
                    float gy = wy(sEx + (float) Math.cos(an) * d, (float) Math.sin(an) * d) + 10f * aj * aj;
                    float sz = (0.24f + 0.28f * SmoothCanvas.hash(j, n + 73)) * (1f - 0.50f * k);
                    front.ellipseFill(gx, gy, sz, sz, (j % 2) == 0 ? C_WHT : C_PEARL, envD);
                    if (k < 0.28f && (j % 4) == 0) frontGlow.ellipseFill(gx, gy, sz * 2.5f, sz * 2.5f, C_WHT, envD * 0.55f);
                }
            } else {
                if (a < 0.180f) {
                    float u1 = a / 0.180f;
                    float env1 = SmoothCanvas.smoothstep(u1 / 0.12f) * (float) Math.pow(1f - u1, 1.55);
                    drawAxialPierceFlash(wx(sIn, 0f), wy(sIn, 0f), 0.82f + 0.42f * eoutF(u1), env1, true);
                }
                float wInX = wx(sIn, 0f), wInY = wy(sIn, 0f);
                for (int j = 0; j < 14; j++) {
                    float aj = a - SmoothCanvas.hash(j, 305) * 0.022f;
                    float life = 0.240f + 0.160f * SmoothCanvas.hash(j, 302);
                    if (aj <= 0 || aj >= life) continue;
                    float k = aj / life;
                    float side = (j % 2) == 0 ? -1f : 1f;
                    // Adding 3.1415927 turns each spark backward along the axis, spread to one
                    // side or the other by a hashed angle.
                    float relAn = 3.1415927f + side * (0.22f + 0.92f * SmoothCanvas.hash(j, 301));
                    float wAn = ang + relAn, sp = 18f + 22f * SmoothCanvas.hash(j, 303);
                    float vx = (float) Math.cos(wAn) * sp, vy = (float) Math.sin(wAn) * sp;
                    float tTail = Math.max(0f, aj - 0.028f * (1f - 0.65f * k));
                    // Each spark is a short streak between its position at aj and a slightly
                    // earlier time. The 46 a² term pulls it down.
                    float x1 = wInX + vx * aj * 0.72f, y1 = wInY + vy * aj * 0.72f + 46f * aj * aj;
                    float x0 = wInX + vx * tTail * 0.72f, y0 = wInY + vy * tTail * 0.72f + 46f * tTail * tTail;
                    float al = SmoothCanvas.smoothstep(k / 0.12f) * (float) Math.pow(1f - k, 1.55);
                    int col = aj < 0.055f ? C_WHT : C_GOLD;
                    front.line(x0, y0, x1, y1, col, al, 0.34f * (1f - 0.42f * k));
                    frontGlow.line(x0, y0, x1, y1, C_GOLD, al * 0.68f, 1.05f);
                }
                for (int j = 0; j < 6; j++) {
                    float an = 3.1415927f + (SmoothCanvas.hash(j, 310) - 0.5f) * 1.4f;
                    float life = 0.340f + 0.160f * SmoothCanvas.hash(j, 311);
                    if (a >= life) continue;
                    float k = a / life;
                    float envW = SmoothCanvas.smoothstep(k / 0.18f) * (float) Math.pow(1f - k, 1.65);
                    float d = (3.5f + 8.0f * SmoothCanvas.hash(j, 312)) * eoutF(k);
                    softMistPuff(wx(sIn + (float) Math.cos(an) * d, (float) Math.sin(an) * d),
                            wy(sIn + (float) Math.cos(an) * d, (float) Math.sin(an) * d) + 2.5f * k * k,
                            1.1f + 2.2f * eoutF(k), 0.72f * envW, j + 310, true);
                }
                if (a < 0.240f) {
                    float ur = a / 0.240f;
                    float uer = eoutF(ur);
                    float envWc = SmoothCanvas.smoothstep(ur / 0.16f) * (float) Math.pow(1f - ur, 1.85);
                    drawRefinedPierceRing(sEx + 1f + 4.8f * uer, 0.50f + 1.9f * uer, 1.20f + 5.8f * uer, envWc * 0.80f, true);
                }
                for (int j = 0; j < 7; j++) {
                    float an = (SmoothCanvas.hash(j, 320) - 0.5f) * 0.68f;
                    float life = 0.360f + 0.180f * SmoothCanvas.hash(j, 321);
                    if (a >= life) continue;
                    float k = a / life;
                    float envWe = SmoothCanvas.smoothstep(k / 0.18f) * (float) Math.pow(1f - k, 1.65);
                    float d = (8.0f + 16.0f * SmoothCanvas.hash(j, 322)) * eoutF(k);
                    softMistPuff(wx(sEx + (float) Math.cos(an) * d, (float) Math.sin(an) * d),
                            wy(sEx + (float) Math.cos(an) * d, (float) Math.sin(an) * d) + 3.0f * k * k,
                            1.1f + 2.4f * eoutF(k), 0.76f * envWe, j + 320, true);
                }
                for (int j = 0; j < 8; j++) {
                    float an = (SmoothCanvas.hash(j, 340) - 0.5f) * 0.88f;
                    float life = 0.360f + 0.180f * SmoothCanvas.hash(j, 341);
                    if (a >= life) continue;
                    float k = a / life;
                    float sp = 16f + 18f * SmoothCanvas.hash(j, 342);
                    float gx = wx(sEx + (float) Math.cos(an) * sp * a * 0.72f, (float) Math.sin(an) * sp * a * 0.62f);
                    float gy = wy(sEx + (float) Math.cos(an) * sp * a * 0.72f, (float) Math.sin(an) * sp * a * 0.62f) + 54f * a * a;
                    float sz = (0.32f + 0.30f * SmoothCanvas.hash(j, 343)) * (1f - 0.35f * k);
                    float al = SmoothCanvas.smoothstep(k / 0.14f) * (float) Math.pow(1f - k, 1.55);
                    front.ellipseFill(gx, gy, sz, sz, (j % 3) == 0 ? C_SILT : C_STONE, al);
                }
            }
        }
    }

    /**
     * Phase three at time t3, drawing in order the screen dim, slash tints, the wire being
     * consumed and then breaking, the pulse before the dash, and the lodged needle. The particle
     * stream with its blade follows, then slash arcs on the targets and the landing arcs at the
     * destination.
     */
    private void renderDashStandalone(float t3, float tAnim) {
        // Dim rises to 0.38 over 0.07 s, holds until 0.16 s after landing, then falls over 0.32 s.
        float dim = 0.38f * (t3 < p3Land + 0.16f
                ? SmoothCanvas.smoothstep(t3 / 0.07f)
                : 1f - SmoothCanvas.smoothstep((t3 - p3Land - 0.16f) / 0.32f));
        screenDim(C_DIM).dim = dim;
        for (int i = 0; i < nT; i++) drawTargetHitTint(i, t3 - hit2[i], 0.075f, 0.285f);
        if (drawWire) {
            // Before landing, the wire starts at the particle tail, so it looks eaten by the
            // moving body. At landing it starts at sDestEdge instead. From 0.04 s after landing,
            // the part beyond sDestC recedes at BREAK_SP, matching the grain break times.
            if (t3 < p3Land + 0.04f) {
                float x0 = 0f;
                if (t3 >= 0.060f) {
                    float tl = sampled(tailS, t3);
                    x0 = Float.isNaN(tl) ? 0f : Math.max(0f, tl);
                }
                if (t3 >= p3Land) x0 = sDestEdge;
                drawNaturalSteelWire(x0, sEnd, tAnim, 1f,
                        t3 >= 0.060f ? 1.9f : 0f,
                        Math.max(0f, t3 - 0.060f),
                        t3 < 0.060f ? 1f : 0.5f);
            } else {
                float b = t3 - (p3Land + 0.04f);
                float r0 = sDestC + BREAK_SP * b;
                if (sEnd - r0 > 1f) drawNaturalSteelWire(r0, sEnd, tAnim, 0.82f, 2.0f, b, 0.40f);
                if (b < 0.09f) {
                    float ub = b / 0.09f;
                    drawAxialPierceFlash(wx(sDestC, 0f), wy(sDestC, 0f), 0.72f, SmoothCanvas.smoothstep(ub / 0.20f) * (float) Math.pow(1f - ub, 1.50), false);
                }
            }
            if (t3 >= P3_DASH) drawWireUnravelGrains(t3, false, 0f, 0f);
        }

        if (t3 >= P3_PULSE0 && t3 < P3_DASH) {
            // The pulse runs from the hand to sLodge during the 0.05 s between P3_PULSE0 and
            // P3_DASH.
            float pu = SmoothCanvas.smoothstep((t3 - P3_PULSE0) / 0.049999997f);
            float ps = sLodge * pu;
            drawHeavyFeibaiBlade(wx(Math.max(0f, ps - 30f), 0f), wy(Math.max(0f, ps - 30f), 0f),
                    wx(ps + 1f, 0f), wy(ps + 1f, 0f), 1.30f, 1.0f, tAnim, 5);
            drawAxialPierceFlash(wx(ps, 0f), wy(ps, 0f), 0.62f, 1f, false);
        }

        // 落钉的命针：到达前保持，到达后化作飞白收向落点。
        if (drawLodgedNeedle) {
            if (t3 < p3Land) {
                // The needle keeps its idle styling only for the first 0.01 s, then drops it as
                // the pulse heads toward it. After landing it turns into a blade that sweeps
                // toward sDestC.
                drawAbstractWhiteNeedle(sLodge, 0f, 1f, 1f, tAnim, t3 < 0.010f);
                if (t3 >= 0.030f && t3 < 0.200f) {
                    float uf = SmoothCanvas.clamp((t3 - 0.030f) / 0.170f);
                    drawAxialPierceFlash(wx(sLodge, 0f), wy(sLodge, 0f), 0.90f, SmoothCanvas.smoothstep(uf / 0.16f) * (float) Math.pow(1f - uf, 1.60), false);
                }
            } else if (t3 < p3Land + 0.22f) {
                float u = eoutF((t3 - p3Land) / 0.22f);
                float k = (float) Math.pow(1f - u, 1.40);
                drawHeavyFeibaiBlade(wx(sLodge - 24f * k, 0f), wy(sLodge - 24f * k, 0f),
                        wx(sDestC + 10f * u, 0f), wy(sDestC + 10f * u, 0f),
                        1.40f * k, k, tAnim, 77);
            }
        }

        if (t3 >= P3_DASH && t3 < p3Land + 0.070f) {
            if (t3 < p3Land) {
                // A blade spans the stream from tail to front while the two are more than 2 units
                // apart. It is flanked by two waving ribbons and capped by a flash at the front.
                float f = sampled(frontS, t3), tl = sampled(tailS, t3);
                if (!Float.isNaN(f) && !Float.isNaN(tl) && f > tl + 2f) {
                    drawHeavyFeibaiBlade(wx(tl, 0f), wy(tl, 0f), wx(f + 4f, 0f), wy(f + 4f, 0f),
                            2.60f, 0.95f, tAnim, 14);
                    for (int si = 0; si < 2; si++) {
                        float side = si == 0 ? -1f : 1f;
                        float ph = si == 0 ? 0f : 3.1f;
                        int n = 18;
                        for (int k = 0; k < n; k++) {
                            float frac = (float) k / (n - 1);
                            float ss = tl + (f - tl) * frac;
                            float wv = gentleWave(frac * 6.5f, tAnim * 4.5f, ph);
                            float vv = side * (float) Math.sin(frac * Math.PI) * (3.4f + 2.0f * wv);
                            bufX[k] = wx(ss, vv);
                            bufY[k] = wy(ss, vv);
                            bufW[k] = Math.max(0.08f, 0.72f * (float) Math.pow(Math.sin(frac * Math.PI), 0.78));
                        }
                        front.taperedRibbon(bufX, bufY, bufW, n, side < 0 ? C_SILT : C_PEARL, 0.78f);
                    }
                    drawAxialPierceFlash(wx(f + 2f, 0f), wy(f + 2f, 0f), 0.85f, 1f, false);
                }
            }

            // Particles are squares slightly larger than one frame pixel. Before release they inch
            // 2.4 along the axis and whiten. In flight they follow ppos, whitening and shrinking
            // most at mid-flight. After arrival they hold the destination until p3Land, under a
            // white flash that fades over 0.07 s.
            float hw = cellW * 0.52f, hh = cellH * 0.52f;
            for (int i = 0; i < nP; i++) {
                if (t3 < pR[i]) {
                    float preU = SmoothCanvas.clamp((t3 - 0.060f) / Math.max(0.008f, pR[i] - 0.060f));
                    float sx = pX0[i] + dx * 2.4f * preU;
                    float sy = pY0[i] + dy * 2.4f * preU + (pH[i] - 0.5f) * 1.4f * preU;
                    int col = lerpRgb(pCol[i], C_WHT, 0.25f + 0.70f * preU);
                    float q = 1f - 0.24f * preU;
                    front.fillRect(sx - hw * q, sy - hh * q, sx + hw * q, sy + hh * q, col, 1f - 0.30f * preU);
                    continue;
                }
                if (t3 < pA[i]) {
                    ppos(i, t3, tmp);
                    float x = tmp[0], y = tmp[1];
                    float u = SmoothCanvas.clamp((t3 - pR[i]) / Math.max(0.0001f, pA[i] - pR[i]));
                    float sn = (float) Math.sin(Math.PI * u);
                    int col = lerpRgb(pCol[i], C_WHT, Math.min(1f, sn * 1.5f));
                    float q = 1f - 0.32f * sn;
                    front.fillRect(x - hw * q, y - hh * q, x + hw * q, y + hh * q, col, 1f);
                    // Every fourteenth particle sheds a mist puff behind it.
                    if ((i % 14) == 0) softMistPuff(x - 3.0f * sn * dx, y - 3.0f * sn * dy + (pH[i] - 0.5f) * 2.6f, 1.4f + 1.8f * sn, 0.55f * sn, i, false);
                    continue;
                }
                if (t3 < p3Land) front.fillRect(pX1[i] - hw, pY1[i] - hh, pX1[i] + hw, pY1[i] + hh, pCol[i], 1f);
                if (t3 < pA[i] + 0.070f) {
                    float wa = 0.92f * (float) Math.pow(1f - (t3 - pA[i]) / 0.070f, 1.30);
                    front.fillRect(pX1[i] - hw, pY1[i] - hh, pX1[i] + hw, pY1[i] + hh, C_WHT, wa);
                }
            }
        }

        // Each target gets an arc for 0.38 s after hit2. Even indices sweep from one side; odd
        // indices mirror the sweep, centre the arc on the other side of the axis and use gold
        // accents, so consecutive targets alternate. The arc head sweeps 2.35 rad in 0.09 s while
        // the tail follows more slowly.
        for (int i = 0; i < nT; i++) {
            float a = t3 - hit2[i];
            if (a < 0 || a >= 0.380f) continue;
            float u = eoutF(a / 0.380f);
            float envSl = SmoothCanvas.smoothstep((a / 0.380f) / 0.12f) * (float) Math.pow(1f - a / 0.380f, 1.45);
            boolean odd = (i % 2) == 1;
            float aTail, aHead, cxA, cyA, rotA;
            if (!odd) {
                aTail = -2.25f + 0.45f * u;
                aHead = -2.25f + 2.35f * SmoothCanvas.smoothstep(SmoothCanvas.clamp(a / 0.090f));
                cxA = tCx[i] - dx * 4f + nx * 7f;
                cyA = tCy[i] - dy * 4f + ny * 7f;
                rotA = ang - 0.18f;
            } else {
                aTail = 2.25f - 0.45f * u;
                aHead = 2.25f - 2.35f * SmoothCanvas.smoothstep(SmoothCanvas.clamp(a / 0.090f));
                cxA = tCx[i] - dx * 4f - nx * 7f;
                cyA = tCy[i] - dy * 4f - ny * 7f;
                rotA = ang + 0.18f;
            }
            drawHeavyFeibaiArc(cxA, cyA, 18.5f + 3.0f * u, 14.5f + 2.5f * u, aTail, aHead, 4.20f * (1f - a / 0.380f) + 0.30f, envSl, tAnim, 120 + i * 33, rotA, odd);
            float cutAng = odd ? ang + 0.6f : ang - 0.62f;
            if (a < 0.240f) {
                float us = a / 0.240f;
                drawSculptedStarburstCut(tCx[i], tCy[i], cutAng, 0.55f * (1f - us * 0.30f), SmoothCanvas.smoothstep(us / 0.12f) * (float) Math.pow(1f - us, 1.60), odd);
            }
            for (int j = 0; j < 7; j++) {
                float an = cutAng + (SmoothCanvas.hash(j, i + 60) - 0.5f) * 0.90f + ((j % 2) != 0 ? 3.1415927f : 0f);
                float d = 3.0f + 18.0f * u * (0.50f + 0.60f * SmoothCanvas.hash(j, i + 61));
                softMistPuff(tCx[i] + (float) Math.cos(an) * d, tCy[i] + (float) Math.sin(an) * d - 2.0f * u, 1.4f + 2.8f * u, 0.78f * envSl, j + 90 + i * 13, false);
                if (j < 4) {
                    float tu = a / 0.380f;
                    float hu = 1f - (float) Math.pow(1f - tu, 3.2);
                    float tu3 = (float) Math.pow(tu, 1.55);
                    float d0 = 22f * tu3, d1 = 22f * hu;
                    if (d1 - d0 > 0.6f) {
                        curvedWisp(front, tCx[i] + (float) Math.cos(an) * d0, tCy[i] + (float) Math.sin(an) * d0,
                                tCx[i] + (float) Math.cos(an) * d1, tCy[i] + (float) Math.sin(an) * d1,
                                (SmoothCanvas.hash(j, i + 67) - 0.5f) * 3f * hu, Math.max(0.08f, 0.42f * (float) Math.pow(1f - tu, 1.2)), j % 2 == 0 ? C_WHT : C_PEARL, envSl * 0.9f);
                    }
                }
            }
        }

        // From p3Form, 0.06 s before landing, two ground arcs open under the destination feet, one
        // upper and one lower. A flash shows above the feet for 0.16 s, and 12 puffs spread in a
        // ring.
        float af = t3 - p3Form;
        if (af >= 0f && af < 0.560f) {
            float uu = af / 0.560f;
            float u = eoutF(uu);
            float envG = SmoothCanvas.smoothstep(uu / 0.14f) * (float) Math.pow(1f - uu, 1.55);
            drawHeavyFeibaiArc(dstCx, dstFootY, 4.5f + 18.0f * u, 1.60f + 5.6f * u, 0.15f, 2.9915926f, 2.0f * (1f - uu) + 0.20f, envG, tAnim, 201, 0f, false);
            drawHeavyFeibaiArc(dstCx, dstFootY, 3.5f + 14.0f * u, 1.20f + 4.2f * u, -2.8915927f, -0.25f, 1.4f * (1f - uu) + 0.15f, envG * 0.85f, tAnim, 209, 0f, false);
            if (af < 0.160f) {
                float uf = af / 0.160f;
                drawAxialPierceFlash(dstCx, dstFootY - 6f, 0.85f, SmoothCanvas.smoothstep(uf / 0.14f) * (float) Math.pow(1f - uf, 1.60), false);
            }
            for (int j = 0; j < 12; j++) {
                float an = j / 12f * 6.283f + (SmoothCanvas.hash(j, 150) - 0.5f) * 0.35f;
                softMistPuff(dstCx + (float) Math.cos(an) * (4f + 16f * u), dstFootY + (float) Math.sin(an) * (1.5f + 4.5f * u) - 3.2f * u, 1.6f + 3.0f * u, 0.82f * envG, j + 140, false);
            }
        }
    }


    /**
     * Routes global time to one phase: phase one before fullP2Start, then phase two with its own
     * impact dim until fullP3Start, then the dash. tAnim stays the global t, so waves and sheen
     * continue without jumps between phases. In phase two the wire is always drawn and the needle
     * never fades; the dash then draws the lodged needle itself.
     */
    private void renderFullCombined(float t) {
        if (t < fullP2Start) {
            // Phase one applies no dim, so the dim is written as 0 here.
            screenDim(C_DIM).dim = 0f;
            renderThreadCastAndIdle(t, t, true);
            return;
        }

        if (t < fullP3Start) {
            float t2 = t - fullP2Start;
            float impDim = 0f;
            for (int i = 0; i < nImp; i++) {
                float a = t2 - impT[i];
                if (a < 0 || a >= 0.240f) continue;
                impDim = Math.max(impDim, (impWall[i] ? 0.12f : 0.24f * Math.min(1.30f, impK[i]))
                        * SmoothCanvas.smoothstep(a / 0.03f) * (float) Math.pow(1f - a / 0.240f, 1.45));
            }
            screenDim(C_DIM).dim = impDim;
            renderNeedleCore(t2, t, true, -1f);
            return;
        }

        renderDashStandalone(t - fullP3Start, t);
    }

}
