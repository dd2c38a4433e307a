/*
 * Renders a segmented serpent body into a square RGBA buffer that is recentred on the segments
 * every frame. Callers push segment positions, map layers and effect state through the setters,
 * then call render. render builds a smoothed, resampled centreline, then splats sample indices
 * into one nearest-sample map for the shadow and one for the lifted body. Each covered pixel is
 * shaded according to whether it lies on land or in water. Later passes (roll smear, split seam,
 * belly, spray, tongue) draw over that result, and the per-pixel state tags tell them which layers
 * they may overwrite. All working arrays are instance fields, so one instance renders one frame at
 * a time.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

import java.util.Arrays;

/**
 * The giant anaconda's renderer. Builds a Catmull-Rom centreline through the body
 * segments, resamples it at half-pixel arc-length steps and splats it into an RGBA
 * pixel buffer of {@link #SIZE}×{@link #SIZE} around the body's centre.
 */
public final class AnacondaRaster {

    /**
     * World pixels per map cell. onWater, cellHidden, cellVisible and onGrass divide world
     * coordinates by T to index the row-major map arrays.
     */
    public static final int T       = 16;
    public static final int NSEG    = 10;
    public static final int LIFT    = 3;    //screen lift of the body over its shadow
    /**
     * 14 cells of 16 px give a 224×224 buffer of 50176 pixels, centred on the midpoint of the
     * segments' bounding box.
     */
    public static final int SIZE    = 14 * T;
    private static final int MAX_CTRL = 12;
    private static final int SUB    = 12;   //catmull-rom samples per span
    /**
     * There are 11 spline spans (control points 1 to 12) of SUB samples each, plus one closing
     * point, so at most 11*12+1 = 133 centreline points.
     */
    private static final int MAX_CAT = (MAX_CTRL - 1) * SUB + 1;
    /**
     * Resampling is every 0.5 px, so paths longer than 512 px are cut off at 1024 samples.
     */
    private static final int MAX_S   = 1024;
    /**
     * Splat windows are the reach in pixels around each sample. The body window is wider so that
     * the two flank rows and the 2.2 px ripple ring stay inside it.
     */
    private static final int WIN0    = 9;   //shadow splat window
    private static final int WIN1    = 13;  //body splat window

    static final int OUT=0x17120B, DARK=0x3B2F1C, BASE=0x5C4A2C, LIGHT=0x7A6640, HI=0xE6E0C8;
    static final int SPOT=0x22190E, RING=0x8F7A3A, FLANK=0x3A2C18, BELLY=0x8C7448;
    static final int[] FLESH={0x5A0F12,0x9A1F22,0xD24A44,0xF08A78};
    static final int WATER=0x1F4A48, EYE=0x0A0A06, EYE_HI=0xE8D27A, RIPPLE=0x7FB8B0,
                     TONGUE=0xC0283A;

    private static final int[] TONES={DARK,BASE,LIGHT,HI};
    //slots: out dark base light hi | spot ring flank belly
    static final int P_OUT=0, P_DARK=1, P_BASE=2, P_LIGHT=3, P_HI=4,
                     P_SPOT=5, P_RING=6, P_FLANK=7, P_BELLY=8;
    /**
     * Palette layout follows the P_ slots. render reads slot 0 for the outline, 1–4 for tones, 5
     * spot, 6 ring, 7 flank and 8 belly, and drawSmear reads slot 3. Any palette passed to
     * setPalette therefore needs nine entries.
     */
    public static final int[] PAL_B   ={OUT,DARK,BASE,LIGHT,HI, SPOT,RING,FLANK,BELLY};
    public static final int[] PAL_NEW ={0x17120B,0x463822,0x6A5634,0x8C7650,0xF2ECD6,
                                        0x22190E,0xA68C44,0x3A2C18,0x8C7448};
    public static final int[] PAL_HUSK={0x6F6A58,0x9A9480,0xB3AD98,0xCBC6B2,0xE4E0D0,
                                        0x8A8370,0xA8A08A,0x7E7866,0xBDB6A0};
    public static final double HUSK_OPACITY = 0.72;
    static final int SPLIT    = 0xE6DCBE,
                     MEMBRANE = 0x967054,
                     BELLY_BLOOD = 0x781E1C;

    /**
     * Each pixel holds RGB in the top 24 bits and alpha in the low byte, at index y*SIZE+x. ox and
     * oy are the world coordinates of the buffer's top-left pixel.
     */
    public final int[] px = new int[SIZE * SIZE];
    public int ox, oy;

    /**
     * Index 0 is treated as the head by buildCenterline and index 9 as the tail end.
     */
    private final double[] segX = new double[NSEG], segY = new double[NSEG];
    private final boolean[] broken = new boolean[NSEG];
    /**
     * The water map is row-major with mapW*mapH cells. The hidden, grass and visibility maps are
     * indexed with the same dimensions.
     */
    private boolean[] water; private int mapW, mapH;

    //control points: [0] phantom, [1] snout tip, [2] head, segments 1..9, tail tip, phantom
    private final double[] ctrlX = new double[NSEG + 4], ctrlY = new double[NSEG + 4];
    //catmull-rom path; catS is cumulative arc length
    private final double[] catX = new double[MAX_CAT], catY = new double[MAX_CAT], catS = new double[MAX_CAT];
    /**
     * These hold the resampled centreline: positions (after the wave displacement), unit normals,
     * arc length and radius per sample. Only the first ns entries are valid.
     */
    private final double[] sx = new double[MAX_S], sy = new double[MAX_S];
    private final double[] snx = new double[MAX_S], sny = new double[MAX_S];
    private final double[] ss = new double[MAX_S], sr = new double[MAX_S];
    private int ns; private double len;
    /**
     * Arc length at which each segment's control point lies on the spline; ownerSeg matches pixels
     * to segments by it.
     */
    private final double[] segS = new double[NSEG];

    /**
     * best holds squared pixel-to-sample distances and idx the winning sample. MAX_VALUE marks an
     * uncovered pixel. The 0 arrays are for the unlifted shadow, the 1 arrays for the lifted body.
     */
    private final double[] best0 = new double[SIZE*SIZE];
    private final double[] best1 = new double[SIZE*SIZE];
    private final int[] idx0 = new int[SIZE*SIZE];
    private final int[] idx1 = new int[SIZE*SIZE];

    /**
     * headX/headY is segment 0 pushed out by the lunge. d0x/d0y is the unit direction from segment
     * 1 to segment 0.
     */
    private double headX, headY, d0x, d0y, lungeDX, lungeDY; private boolean hasLungeDir;
    private final float[] flash = new float[NSEG];
    private double collapse; private int lift = LIFT;
    private boolean[] hidden;

    private int[] pal = PAL_B; private final int[] tones = new int[4];
    private double opacity = 1.0;
    private boolean tongueOn = true;
    private boolean[] segGone;
    private double split = 0.0, bulgeSeg = -1, bulgeU = 0.0, bulgeBoom = 0.0;
    private boolean bulgeFlash;
    private int[] bellySprite; //BELLY_SH * BELLY_SW, RGBA
    public  static final int BELLY_SW = 12, BELLY_SH = 15;
    /**
     * gasT below 0 means no gas; drawBelly shows gas only while 0 ≤ gasT < 1.2.
     */
    private int gasA, gasB; private double gasT = -1;
    private double bulgeS = -1; //arc length of the bulge, <0 = none

    //per-pixel layer tag, so later passes know what they may draw over
    static final byte ST_NONE=0, ST_SHADOW=1, ST_BODY=2, ST_SMEAR=3, ST_DRIFT=4,
                      ST_SPRAY=5;
    /**
     * Layer tag per pixel, rewritten by render and the later passes.
     */
    final byte[] state = new byte[SIZE*SIZE];

    // ── roll smear ──
    private double rollT = -1; //<0 = idle
    /**
     * Per-segment roll endpoints in world pixels. drawSmear derives the unit directions and smear
     * lengths from them each frame.
     */
    private final double[] rollFX = new double[NSEG], rollFY = new double[NSEG], //world px
                           rollTX = new double[NSEG], rollTY = new double[NSEG],
                           rollDX = new double[NSEG], rollDY = new double[NSEG]; //unit, this frame
    private final double[] rollSm = new double[NSEG];                            //smear length in px
    private boolean[] grass;
    static final double SMEAR_PX = 9.0;
    /**
     * Indexed by ghost number 1–3 minus one.
     */
    static final int   SMEAR_A[] = {120, 75, 40}; //ghost alphas, near→far
    static final int   SPRAY_N = 6;               //debris per segment
    static final int[] SPRAY_WATER = {0xD6ECE6, RIPPLE};
    static final int[] SPRAY_GRASS = {0x6F9A34, 0xA4C850};
    static final int[] SPRAY_DUST  = {0x9A8462, 0xC4AE86};

    /**
     * dis starts at -1 (set in the constructor), meaning no dissolve. anyDis lets render skip the
     * owner-segment lookup when nothing dissolves.
     */
    private final double[] dis = new double[NSEG]; private final boolean[] disBurn = new boolean[NSEG];
    private boolean anyDis = false;
    /**
     * These widths are in threshold units. EDGE is the glowing band just above the cut-off, DRIFT
     * the band just below it where removed pixels may emit particles.
     */
    static final double DIS_EDGE = 0.07;
    static final double DIS_DRIFT = 0.22;
    static final double DRY_NOISE_PX = 6.0;
    static final double DRY_EDGE_PX = 2.5;
    static final double DRY_DRIFT_PX = 10.0;
    /**
     * Dry values are overwritten per frame in buildCenterline so that they match a fixed pixel
     * width.
     */
    private double dryW = 0.28, dryE = DIS_EDGE, dryD = DIS_DRIFT;
    static final int[] EDGE_BURN = {0xFFD27A, 0xF0782A};
    static final int[] EDGE_ASH  = {0xF4F2EA, 0xC6C2B6};
    static final int DRIFT_EMBER = 0xF08A3A;
    static final int DRIFT_ASH   = 0x7A7064;
    static final int DRIFT_PALE  = 0xDCD8CC;

    //Bayer 4x4 ordered-dither matrix
    private static final int[] BAYER4={0,8,2,10,12,4,14,6,3,11,1,9,15,7,13,5};

    /**
     * A negative t switches the roll effects off. The arrays must hold at least NSEG entries.
     */
    public void setRoll(double t, double[] fx, double[] fy, double[] tx, double[] ty){
        rollT = t;
        if (t < 0) return;
        System.arraycopy(fx,0,rollFX,0,NSEG); System.arraycopy(fy,0,rollFY,0,NSEG);
        System.arraycopy(tx,0,rollTX,0,NSEG); System.arraycopy(ty,0,rollTY,0,NSEG);
    }
    public void setGrass(boolean[] g){ grass = g; }

    /** Per-segment dissolve progress; a negative value turns it off. */
    public void setDissolve(int i, double p, boolean burn){
        // The flag is recomputed over every segment, so switching one segment off clears it only
        // when no other segment is still active.
        dis[i] = p; disBurn[i] = burn; anyDis = false;
        for (int k=0;k<NSEG;k++) if (dis[k] >= 0.0) anyDis = true;
    }

    /** Burning spreads out from the segment centre, drying runs along the body from the tail. */
    double dissolveValue(int seg, boolean burn, double s, int wx, int wy){
        double g;
        if (burn) g = Math.min(1.0, dist(wx+0.5-segX[seg], wy+0.5-(segY[seg]-2.0))/11.0);
        else      g = len > 0 ? 1.0 - Math.max(0.0, Math.min(1.0, s/len)) : 0.0;
        // Half of this term is the ordered-dither cell (value+0.5)/16 and half is hash noise over
        // 2×2 blocks, so n1 also lies in [0,1).
        double n1 = 0.5 * (BAYER4[(wy&3)*4+(wx&3)] + 0.5)/16.0
                  + 0.5 * lcgNoise(wx>>1, wy>>1, 23);
        double w = burn ? 0.28 : dryW;
        return (1.0-w)*g + w*n1;
    }
    static double dissolveThreshold(double p){ return dissolveThreshold(p, DIS_EDGE, DIS_DRIFT); }
    /**
     * The threshold maps p in [0,1] onto [-e, 1+d]. At p = 0 no value is below it; at p = 1 every
     * value is. With the defaults, p = 0.5 gives -0.07+0.5*1.29 = 0.575.
     */
    static double dissolveThreshold(double p, double e, double d){ return -e + p*(1.0+e+d); }
    private double disE(boolean burn){ return burn ? DIS_EDGE : dryE; }
    private double disD(boolean burn){ return burn ? DIS_DRIFT : dryD; }
    private double disP(int seg){ boolean b = disBurn[seg]; return dissolveThreshold(dis[seg], disE(b), disD(b)); }

    /**
     * Null restores the default palette.
     */
    public void setPalette(int[] p){ pal = p == null ? PAL_B : p; }
    public void setOpacity(double o){ opacity = o; }
    public void setTongue(boolean on){ tongueOn = on; }
    public void setSegmentsGone(boolean[] gone){ segGone = gone; }
    public void setSplit(double f){ split = Math.max(0.0, Math.min(1.0, f)); }
    /** seg = -1 turns the bulge off. */
    public void setBulge(double seg, double u, double boom, boolean flash){
        bulgeSeg = seg; bulgeU = u; bulgeBoom = boom; bulgeFlash = flash;
    }
    public void setBellySprite(int[] rgba){ bellySprite = rgba; }
    public void setBellyGas(int a, int b, double t){ gasA = a; gasB = b; gasT = t; }

    /**
     * Scales an alpha by the global opacity, rounding; full opacity returns it unchanged.
     */
    private int alpha(int a){ return opacity >= 1.0 ? a : (int)Math.rint(a * opacity); }

    public void setLungeDir(double dx, double dy){
        // A near-zero vector disables the lunge direction, so buildCenterline falls back to the
        // head direction d0.
        double n = dist(dx, dy); hasLungeDir = n > 1e-6;
        if (hasLungeDir){ lungeDX = dx/n; lungeDY = dy/n; }
    }
    public void setFlash(int i, float v){ flash[i] = v; }
    /**
     * lift shrinks with collapse: c = 0.5 gives rint(1.5) = 2 and c = 1 gives 0.
     */
    public void setCollapse(double c){
        collapse = Math.max(0.0, Math.min(1.0, c));
        lift = (int)Math.rint(LIFT * (1.0 - collapse));
    }
    /** Cells where the body is hidden while it is in water. */
    public void setHidden(boolean[] cells){ hidden = cells; }

    /**
     * Negative coordinates are rejected before dividing, because integer division truncates toward
     * zero and -5/16 would wrongly map to cell 0.
     */
    private boolean cellHidden(int wx, int wy){
        if (hidden == null || wx < 0 || wy < 0) return false;
        int cx = wx / T, cy = wy / T;
        if (cx >= mapW || cy >= mapH) return false;
        return hidden[cx + cy*mapW];
    }

    /**
     * Linear scan for the segment whose arc position is nearest s. Ties keep the lower, headward
     * index because the comparison is strict.
     */
    private int ownerSeg(double s){
        int b = 0; double bd = Math.abs(s-segS[0]);
        for (int i=1;i<NSEG;i++){ double d = Math.abs(s-segS[i]); if (d < bd){ bd = d; b = i; }}
        return b;
    }
    private boolean anyFlash(){ for (int i=0;i<NSEG;i++) if (flash[i] > 0f) return true; return false; }

    public void setMap(boolean[] water, int w, int h){ this.water = water; mapW = w; mapH = h; }
    public void setSegment(int i, double cx, double cy, boolean isBroken){
        segX[i] = cx; segY[i] = cy; broken[i] = isBroken;
    }

    /**
     * A missing map or an off-map position counts as land.
     */
    private boolean onWater(int wx, int wy){
        if (water == null || wx < 0 || wy < 0) return false;
        int cx = wx/T, cy = wy/T;
        if (cx >= mapW || cy >= mapH) return false;
        return water[cx + cy*mapW];
    }

    /** A null map means everything is visible; cells off the map are not. */
    private boolean cellVisible(boolean[] vis, int wx, int wy){
        if (vis == null) return true;
        if (wx < 0 || wy < 0) return false;
        int cx = wx/T, cy = wy/T;
        if (cx >= mapW || cy >= mapH) return false;
        return vis[cx + cy*mapW];
    }

    /**
     * Radius profile along arc length s. At s = 0 it is 3.4, and at s = 15 about 6.1 (3.4 +
     * 2.9·sin 0.62π). From 15 to 26 it rises linearly from 5.0 to 6.8, then stays at 6.8. The
     * final 44 px override this with 1 + 5.8·u^0.75, which falls from 6.8 to 1 at the tail.
     */
    static double radius(double s, double L){
        double r;
        if (s < 15){ double u = Math.min(1.0, Math.max(0.0, s/15.0));
                     r = 3.4 + 2.9*Math.sin(u*Math.PI*0.62); }
        else if (s < 26) r = 5.0 + 1.8*(s-15.0)/11.0;
        else r = 6.8;
        if (s > L - 44){ double u = Math.min(1.0, Math.max(0.0, (L-s)/44.0));
                         r = 1.0 + 5.8*Math.pow(u, 0.75); }
        return r;
    }
    private static double dist(double x, double y){ return Math.sqrt(x*x + y*y); }

    /**
     * Must run after the segments are set. It fills the control points, spline, samples, segS,
     * bulgeS and the dry margins, and returns the sample count.
     */
    int buildCenterline(double t, boolean moving, double lunge){
        // The 1e-9 keeps the division finite when two segments coincide.
        double ax = segX[0]-segX[1], ay = segY[0]-segY[1];
        double an = dist(ax,ay)+1e-9; d0x = ax/an; d0y = ay/an;
        double bx = segX[9]-segX[8], by = segY[9]-segY[8];
        double bn = dist(bx,by)+1e-9; double d9x = bx/bn, d9y = by/bn;

        //the head is pushed out along the lunge direction
        double lx = hasLungeDir ? lungeDX : d0x, ly = hasLungeDir ? lungeDY : d0y;
        headX = segX[0] + lx*lunge; headY = segY[0] + ly*lunge;
        int n = 0;
        // The snout tip sits 9 px ahead along d0, even when the lunge pushes the head in another
        // direction.
        ctrlX[1] = headX + d0x*9; ctrlY[1] = headY + d0y*9;
        ctrlX[2] = headX;         ctrlY[2] = headY;
        n = 3;
        for (int i=1;i<NSEG;i++){ ctrlX[n]=segX[i]; ctrlY[n]=segY[i]; n++; }
        ctrlX[n] = segX[9] + d9x*10; ctrlY[n] = segY[9] + d9y*10; int last = n;
        // Each phantom point mirrors its neighbour through the end point, so the spline's end
        // tangents follow the last chords.
        ctrlX[0] = 2*ctrlX[1]-ctrlX[2]; ctrlY[0] = 2*ctrlY[1]-ctrlY[2];
        ctrlX[last+1] = 2*ctrlX[last]-ctrlX[last-1]; ctrlY[last+1] = 2*ctrlY[last]-ctrlY[last-1];

        int nc = 0;
        // This is the uniform Catmull-Rom form with tension 0.5. Each span from ctrl[i] to
        // ctrl[i+1] is sampled at u = 0, 1/12 … 11/12.
        for (int i=1;i<last;i++){
            double p0x=ctrlX[i-1], p1x=ctrlX[i], p2x=ctrlX[i+1], p3x=ctrlX[i+2];
            double p0y=ctrlY[i-1], p1y=ctrlY[i], p2y=ctrlY[i+1], p3y=ctrlY[i+2];
            for (int j=0;j<SUB;j++){
                double u = j / (double)SUB, u2 = u*u, u3 = u2*u;
                catX[nc] = 0.5*(2*p1x + (-p0x+p2x)*u + (2*p0x-5*p1x+4*p2x-p3x)*u2 + (-p0x+3*p1x-3*p2x+p3x)*u3);
                catY[nc] = 0.5*(2*p1y + (-p0y+p2y)*u + (2*p0y-5*p1y+4*p2y-p3y)*u2 + (-p0y+3*p1y-3*p2y+p3y)*u3);
                nc++;
            }
        }
        // u = 1 is never sampled inside the loop, so the final tail tip is appended here.
        catX[nc]=ctrlX[last]; catY[nc]=ctrlY[last]; nc++;
        catS[0] = 0.0;
        for (int i=1;i<nc;i++) catS[i] = catS[i-1] + dist(catX[i]-catX[i-1], catY[i]-catY[i-1]);
        len = catS[nc-1];
        // For example, len = 200 gives dryW = 0.03, dryE = 0.0125 and dryD = 0.05, which are 6,
        // 2.5 and 10 px of body.
        if (len > 0){ //dry dissolve margins are fixed in pixels, so scale them by length
            dryW = Math.min(0.28, DRY_NOISE_PX/len); dryE = DRY_EDGE_PX/len; dryD = DRY_DRIFT_PX/len;
        }

        // Segment 0 is ctrl[2], which starts spline index 12. Segment i is ctrl[i+2], at index
        // (i+1)*SUB.
        for (int i=0;i<NSEG;i++) segS[i] = catS[Math.min(nc-1, (i+1)*SUB)];

        bulgeS = -1;
        if (bulgeSeg >= 0){
            // A fractional segment index is interpolated between neighbours. For example, 3.25
            // gives segS[3] + 0.25·(segS[4]-segS[3]); values above 9 clamp to segment 9.
            int b0 = (int)Math.floor(Math.min(9, bulgeSeg)), b1 = Math.min(9, b0+1);
            double f = Math.min(9, bulgeSeg)-b0;
            bulgeS = segS[b0] + (segS[b1]-segS[b0])*f;
        }

        ns = 0; int k = 0;
        // s is recomputed as ns*0.5 so that errors do not accumulate, and k only moves forward
        // because s only grows. The last sample lies just short of len.
        for (double s=0; s<len && ns<MAX_S; s=ns*0.5){
            while (k < nc-2 && catS[k+1] < s) k++;
            double seg = catS[k+1]-catS[k]; double f = seg > 0 ? (s-catS[k])/seg : 0.0;
            sx[ns] = catX[k] + (catX[k+1]-catX[k])*f;
            sy[ns] = catY[k] + (catY[k+1]-catY[k])*f; ss[ns] = s; ns++;
        }
        // Fewer than two samples leave no tangent to take, and render then draws nothing.
        if (ns < 2) return ns;
        // Normals are the tangent turned 90°, using central differences inside and one-sided
        // differences at the ends. They are taken before the wave displaces the points.
        for (int i=0;i<ns;i++){
            double gx,gy;
            if (i==0){ gx=sx[1]-sx[0]; gy=sy[1]-sy[0]; }
            else if (i==ns-1){ gx=sx[i]-sx[i-1]; gy=sy[i]-sy[i-1]; }
            else { gx=(sx[i+1]-sx[i-1])/2.0; gy=(sy[i+1]-sy[i-1])/2.0; }
            double l = dist(gx,gy)+1e-9;
            snx[i] = -gy/l; sny[i] = gx/l;
        }

        // The lateral wave has amplitude 1.2 px when moving or 0.5 px at rest, shrinking with
        // collapse. Its envelope ramps from 0 at s = 14 to full at s = 34, so the head stays
        // steady. The wavelength is 38 px and the wave travels at 7 rad per time unit.
        double ampBase = (moving?1.2:0.5) * (1.0 - collapse);
        double rScale = 1.0 - 0.25*collapse;
        for (int i=0;i<ns;i++){
            double s = ss[i];
            double w = ampBase * Math.min(1.0, Math.max(0.0,(s-14.0)/20.0));
            double off = w * Math.sin(s/38.0*2*Math.PI - t*7.0);
            sx[i] += snx[i]*off; sy[i] += sny[i]*off;
            sr[i] = collapse > 0 ? radius(s,len)*rScale : radius(s,len);
            //swallowed prey swells the body around bulgeS
            if (bulgeS >= 0){
                // A Gaussian of 8 px width adds 7 + 3·boom at its peak, scaled by 1 - 0.3·bulgeU;
                // 8 px away the extra drops to about 37%.
                double d = (s-bulgeS)/8.0;
                sr[i] += (7.0 + 3.0*bulgeBoom) * Math.exp(-d*d) * (1.0 - 0.3*bulgeU);
            }
        }
        return ns;
    }

    /**
     * Bounding box of every pixel touched by splat. render resets it to empty, and every later
     * loop is limited to it.
     */
    private int bx0, by0, bx1, by1;
    /** Nearest-sample map: for each pixel within win of a sample, the closest sample index. */
    private void splat(double[] best, int[] idx, double lift, int win){
        for (int j=0;j<ns;j++){
            double cx = sx[j]-ox, cy = sy[j]-lift-oy;
            int x0 = Math.max(0, (int)Math.floor(cx-win)), x1 = Math.min(SIZE-1, (int)Math.ceil(cx+win));
            int y0 = Math.max(0, (int)Math.floor(cy-win)), y1 = Math.min(SIZE-1, (int)Math.ceil(cy+win));
            if (x0<bx0) bx0=x0; if (y0<by0) by0=y0; if (x1>bx1) bx1=x1; if (y1>by1) by1=y1;
            double w2 = win*win;
            for (int y=y0;y<=y1;y++){
                double dy = y+0.5-cy, dy2 = dy*dy;
                if (dy2 > w2) continue;
                int row = y*SIZE;
                for (int x=x0;x<=x1;x++){
                    double dx = x+0.5-cx, d = dx*dx + dy2;
                    if (d < best[row+x]){ best[row+x]=d; idx[row+x]=j; }
                }
            }
        }
    }

    /**
     * Deterministic hash of cell and channel k, followed by one LCG step, scaled to [0,1]. The
     * same pixel gets the same value each frame, so patterns do not flicker.
     */
    static double lcgNoise(long ix, long iy, long k){
        long v = ((ix*73856093L) ^ (iy*19349663L) ^ (k*83492791L)) & 0x7FFFFFFFL;
        v = (v*1103515245L + 12345L) & 0x7FFFFFFFL;
        return v / (double)0x7FFFFFFF;
    }

    private static int rgba(int rgb, int a){ return rgb<<8 | (a&0xFF); }
    /**
     * fa is the weight of a, and channels are truncated; for example, 0.75 keeps 75% of a.
     */
    private static int mix(int a, int b, double fa){
        int r=(int)((a>>16&255)*fa + (b>>16&255)*(1-fa));
        int g=(int)((a>>8 &255)*fa + (b>>8 &255)*(1-fa));
        int bb=(int)((a   &255)*fa + (b   &255)*(1-fa));
        return r<<16|g<<8|bb;
    }

    /** Recolours a body pixel inside the belly disc, keeping its alpha. */
    private void bellyDot(int wx, int wy, double cx, double cy, double R2, int col, boolean[] vis){
        double dx = wx+0.5-cx, dy = wy+0.5-cy;
        if (dx*dx + dy*dy >= R2) return;
        int x = wx-ox, y = wy-oy;
        if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) return;
        if (!cellVisible(vis, wx, wy)) return;
        int i = y*SIZE + x;
        if ((px[i]&255) == 0) return;
        px[i] = rgba(col, px[i]&255);
    }

    /** The split seam: a zigzag line running back from the head. */
    private void drawSplit(boolean[] vis){
        // split sets the seam length: 0.5 gives 6 px. Odd steps move 1 px along the normal (-d0y,
        // d0x), which produces the zigzag.
        int n = (int)(split * 12);
        int x0 = (int)segX[0], y0 = (int)segY[0] - lift;
        double bx = -d0x, by = -d0y; //advance back along the body
        for (int j=0;j<n;j++){
            int z = j%2;
            int wx = x0 + (int)Math.rint(bx*j) + (int)Math.rint(-d0y*z);
            int wy = y0 + (int)Math.rint(by*j) + (int)Math.rint( d0x*z);
            int x = wx-ox, y = wy-oy;
            if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) continue;
            if (!cellVisible(vis,wx,wy)) continue;
            // The seam only recolours pixels already drawn.
            if ((px[y*SIZE+x]&255) != 0) px[y*SIZE+x] = rgba(SPLIT, alpha(255));
        }
    }

    /**
     * Shared LCG state. Each user reseeds it first, so the same sequence repeats every frame.
     */
    private long beltSeed;
    private double beltNext(){
        beltSeed = (beltSeed*1103515245L + 12345L) & 0x7FFFFFFFL;
        return beltSeed/2147483647.0;
    }

    /** Tints the bulge with the membrane colour, shows the swallowed sprite and swirls blood and gas in it. */
    private void drawBelly(double t, boolean[] vis){
        // Samples are 0.5 px apart, so the bulge's arc length divided by 0.5 gives its sample
        // index, clamped to the valid range.
        int j = (int)Math.max(0, Math.min(ns-1, Math.rint(bulgeS/0.5)));
        // R is inset 1.5 px so that the tint stays inside the outline ring.
        double cx = sx[j], cy = sy[j] - lift, R = sr[j] - 1.5, R2 = R*R;
        //bellySprite is 12x15, centred on the bulge
        int hx = (int)Math.rint(cx-6), hy = (int)Math.rint(cy-7);
        int x0 = (int)Math.floor(cx-R)-1, x1 = (int)Math.ceil(cx+R)+1;
        int y0 = (int)Math.floor(cy-R)-1, y1 = (int)Math.ceil(cy+R)+1;
        for (int wy=y0;wy<=y1;wy++) for (int wx=x0;wx<=x1;wx++){
            double dx = wx+0.5-cx, dy = wy+0.5-cy;
            if (dx*dx + dy*dy >= R2) continue;
            int x = wx-ox, y = wy-oy;
            if (x<0||y<0||x>=SIZE||y>=SIZE) continue;
            if (!cellVisible(vis,wx,wy)) continue;
            int i = y*SIZE+x, c = px[i];
            if ((c&255) == 0) continue;
            //35% body, 65% membrane
            double r = (c>>>24)*0.35 + 97.5;
            double g = (c>>>16&255)*0.35 + 72.8;
            double b = (c>>>8 &255)*0.35 + 54.6;
            if (bellySprite != null){
                int sx0=wx-hx, sy0=wy-hy;
                if (sx0>=0&&sy0>=0&&sx0<BELLY_SW&&sy0<BELLY_SH){
                    int q = bellySprite[sy0*BELLY_SW+sx0];
                    if ((q&255) != 0){
                        // Sprite channels are scaled to 60%, lifted by a small offset and blended
                        // in at 55%.
                        r = r*.45 + ((q>>>24)*.6 + 36.0)*.55;
                        g = g*.45 + ((q>>>16&255)*.6 + 8.0)*.55;
                        b = b*.45 + ((q>>>8 &255)*.6 + 8.0)*.55;
                    }
                }
            }
            // Flash pulls each channel 75% toward 255 (0.75·255 = 191.25), and the dots below are
            // skipped.
            if (bulgeFlash){ r = r*.25 + 191.25; g = g*.25 + 191.25; b = b*.25 + 191.25; }
            px[i] = (int)r<<24 | (int)g<<16 | (int)b<<8 | (c&255);
        }
        if (bulgeFlash) return;
        // Ten blood dots at fixed seeded angles rotate at 0.8 rad per time unit, at 70–95% of R.
        beltSeed = 7;
        for (int k=0;k<10;k++){
            double ang = beltNext()*6.283 + t*0.8;
            double rr = R*(0.7 + 0.25*beltNext());
            bellyDot((int)(cx+Math.cos(ang)*rr), (int)(cy+Math.sin(ang)*rr), cx, cy, R2, BELLY_BLOOD, vis);
        }
        if (gasT >= 0 && gasT < 1.2){
            // The cast applies before the /2, so the seed changes every 1/15 time unit. The dot
            // count ramps up to 26 over the first 0.4 of gasT. The sqrt spreads dots evenly over
            // the disc's area, and about 60% use gasA.
            beltSeed = (long)Math.floor(t*30)/2 + 99;
            double k = Math.min(1.0, gasT/0.4);
            int n = (int)(26*k);
            for (int i=0;i<n;i++){
                double ang = beltNext()*6.283;
                double rr = R*Math.sqrt(beltNext());
                int col = beltNext() > 0.4 ? gasA : gasB;
                bellyDot((int)(cx+Math.cos(ang)*rr), (int)(cy+Math.sin(ang)*rr), cx, cy, R2, col, vis);
            }
        }
    }

    /**
     * Unlike the other passes, the tongue also paints over empty pixels at full alpha.
     */
    private void tongue(int wx, int wy, boolean[] vis){
        int x = wx-ox, y = wy-oy;
        if (x<0||y<0||x>=SIZE||y>=SIZE) return;
        if (!cellVisible(vis,wx,wy)) return;
        px[y*SIZE+x] = rgba(TONGUE, 255);
    }

    double length(){ return len; }
    int samples(){ return ns; }

    /**
     * Starting every dissolve value at -1 leaves all segments whole.
     */
    public AnacondaRaster(){ Arrays.fill(dis, -1.0); }
    public void render(double t, boolean moving, double lunge, boolean[] visible){
        Arrays.fill(px, 0);
        Arrays.fill(state, ST_NONE);
        // The buffer is centred on the segments' bounding box: a centre of (400, 300) gives ox =
        // 288 and oy = 188.
        double x0=segX[0],x1=segX[0],y0=segY[0],y1=segY[0];
        for (int i=1;i<NSEG;i++){ x0=Math.min(x0,segX[i]); x1=Math.max(x1,segX[i]);
                                  y0=Math.min(y0,segY[i]); y1=Math.max(y1,segY[i]); }
        ox = (int)Math.floor((x0+x1)/2) - SIZE/2;
        oy = (int)Math.floor((y0+y1)/2) - SIZE/2;
        // If there are too few samples, the buffer stays cleared.
        if (buildCenterline(t, moving, lunge) < 2) return;
        Arrays.fill(best0, Double.MAX_VALUE);
        Arrays.fill(best1, Double.MAX_VALUE);
        // The box starts empty so that the two splat calls grow it.
        bx0=SIZE; by0=SIZE; bx1=-1; by1=-1;
        //a bulge swells the radius, so the splat windows widen with it
        splat(best0, idx0, 0, bulgeS >= 0 ? WIN0+8 : WIN0);
        splat(best1, idx1, lift, bulgeS >= 0 ? WIN1+8 : WIN1);

        boolean flashing = anyFlash();
        // The collapse dissolve grows as 1.1c - 0.05. At c = 1 the cut-off is 1.05, above every
        // noise value, so everything is removed.
        double dissolve = collapse > 0 ? 1.1*collapse - 0.05 : -1.0;
        int shadowA = alpha((int)Math.rint(115.0 * (1.0 - collapse)));
        for (int k=0;k<4;k++) tones[k] = pal[k+1];
        int cSpot=pal[5], cRing=pal[6];
        int opaque = alpha(255);
        double lx=-0.6, ly=-0.8; //light from the top-left

        // A lunge of more than 0.5 px counts as a bite. It opens the mouth and suppresses the
        // tongue.
        boolean bite = lunge > 0.5;

        for (int y=by0;y<=by1;y++)
        for (int x=bx0;x<=bx1;x++){
            int p = y*SIZE + x;
            if (best1[p] == Double.MAX_VALUE && best0[p] == Double.MAX_VALUE) continue;
            int wx=x+ox, wy=y+oy;
            if (!cellVisible(visible,wx,wy)) continue;
            // Noise per 2×2 block, so the collapse removes chunky fragments rather than single
            // pixels.
            if (dissolve > 0 && lcgNoise(wx>>1, wy>>1, 17) < dissolve) continue;
            boolean land = !onWater(wx,wy);
            if (!land && cellHidden(wx,wy)) continue;
            int oseg=-1; double os=0.0;
            // The owner segment comes from the body sample when one exists, otherwise from the
            // shadow sample. oseg stays -1 when no per-segment effect is set.
            if (segGone != null || anyDis){
                int oi = best1[p] != Double.MAX_VALUE ? idx1[p] : idx0[p];
                os = ss[oi]; oseg = ownerSeg(os);
                if (segGone != null && segGone[oseg]) continue;
                if (dis[oseg] >= 1.0) continue;
            }
            double pxc=wx+0.5, pyc=wy+0.5;
            int out=0;

            //shadow, on land only
            if (land && best0[p] != Double.MAX_VALUE){
                int b0 = idx0[p];
                double dd = dist(pxc-sx[b0], pyc-sy[b0]);
                if (dd <= sr[b0] + 0.5) out = rgba(0x000000, shadowA);
            }

            // Pixels reached only by the shadow window get either shadow or nothing.
            if (best1[p] == Double.MAX_VALUE){
                if (out != 0 && oseg >= 0 && dis[oseg] >= 0.0
                    && dissolveValue(oseg, disBurn[oseg], os, wx, wy) < disP(oseg)) out = 0;
                px[p] = out;
                state[p] = (out == 0) ? ST_NONE : ST_SHADOW;
                continue;
            }

            int bi = idx1[p];
            double cx=sx[bi], cy=sy[bi], nx=snx[bi], ny=sny[bi], rr=sr[bi], s=ss[bi];
            // Adding lift undoes the upward shift the body samples received in splat.
            double dx=pxc-cx, dy=pyc+lift-cy;
            double lat = dx*nx + dy*ny;
            double dist = dist(dx,dy);
            boolean inside = dist <= rr;
            //up to two pixels below the lifted body form its flank
            boolean flank = false;
            // Testing the point k rows higher marks a pixel as flank when either of the two rows
            // above it is inside the body.
            if (!inside) for (int k=1; k<=2 && !flank; k++)
                if (dist(dx, pyc+lift-k-cy) <= rr) flank = true;
            // u is the lateral position across the body, from -1 at one edge to 1 at the other.
            double u = Math.max(-1.0, Math.min(1.0, lat / Math.max(rr, 0.001))), au = Math.abs(u);
            boolean hd = s < 15;

            // Dorsal blotches recur every 8 px of arc on alternating sides at u = ±0.3. For
            // example, at s = 20, ph = 2.5, so side is +1 and ds is 0, and a pixel at u = 0.3
            // falls in the blotch.
            double ph=s/8.0, kf=Math.floor(ph), fr=ph-kf;
            double side = ((long)kf%2==0)?1.0:-1.0;
            double du=u-0.3*side, ds=(fr-0.5)*8.0;
            boolean dorsal = (ds/3.3)*(ds/3.3)+(du/0.3)*(du/0.3)<1.0;
            boolean eye = hd && Math.abs(s-6.5)<1.4 && Math.abs(au-0.62)<0.22;

            if (land){
                if (inside){
                    // Shade is quantised at 0.35, 0.55 and 0.78 into the four tones; for example,
                    // shade 0.6 picks tones[2].
                    double ndot = -(u*(nx*lx+ny*ly));
                    double shade = Math.max(0.0, Math.min(1.0, 0.55 + 0.45*ndot - 0.35*(au*au*au)));
                    int q = (shade>=.35?1:0)+(shade>=.55?1:0)+(shade>=.78?1:0);
                    int col = tones[q];

                    // Lateral spots are offset 4 px from the dorsal phase and sit near |u| = 0.8,
                    // with a ring-coloured core where latE < 0.35.
                    double ph2=(s+4)/8.0, fr2=ph2-Math.floor(ph2);
                    double ds2=(fr2-0.5)*8.0, latE=(ds2/2.6)*(ds2/2.6)+((au-0.8)/0.2)*((au-0.8)/0.2);
                    boolean bodyZone = s>17 && s<len-6;
                    if (bodyZone){
                        if (dorsal) col=cSpot;
                        if (latE<1.0) col=cSpot;
                        if (latE<0.35) col=cRing;
                    }
                    // Later rules override earlier ones, so the eye and nostril marks win over the
                    // stripes.
                    if (hd){
                        if (au<0.28 && s>5) col=cSpot;
                        if (s>7 && Math.abs(au-0.72)<0.14) col=cRing;
                        if (s>7 && Math.abs(au-0.90)<0.10) col=cSpot;
                        if (eye) col=EYE;
                        if (Math.abs(s-6.0)<0.6 && Math.abs(au-0.58)<0.1) col=EYE_HI;
                        if (Math.abs(s-1.8)<0.7 && Math.abs(au-0.38)<0.14) col=cSpot;
                    }

                    //torn flesh around broken segments
                    for (int b=0;b<NSEG;b++) if (broken[b]){
                        double c0=segS[b], off=Math.abs(s-c0);
                        if (off<7.5 && au<0.8){
                            double nz = lcgNoise((long)Math.floor(s/1.5),(long)Math.floor(u*4),9);
                            if (nz > 0.25 + 0.5*(off/7.5)*(off/7.5)){
                                int fq=(int)Math.max(0,Math.min(3,(1-au)*3+(nz-0.5)*1.5));
                                col=FLESH[fq];
                            }
                        }
                    }

                    // The outline is applied after the patterns so it covers them; only the bite
                    // and flash steps can still change it.
                    boolean outline = dist > rr - 1.0;
                    if (outline) col=pal[0];
                    // Roughly 3.5% of noise cells on lit pixels get a highlight speck.
                    if (!outline && shade>0.6 && lcgNoise((long)Math.floor(s), (long)Math.floor(u*5), 3)>0.965) col=pal[4];

                    // The open-mouth width grows with the lunge and saturates at 4 px.
                    if (bite && hd && s<7 && au<0.55*Math.min(1.0,lunge/4.0))
                        col = (au<0.15) ? FLESH[0] : FLESH[1];

                    if (flashing && !outline && flash[ownerSeg(s)] > 0) col = mix(0xFFFFFF, col, 0.75);
                    out = rgba(col, opaque);
                } else if (flank){
                    int col = pal[7];
                    if (dist < rr + 1.5 && au < 0.3) col = pal[8];
                    out = rgba(col, opaque);
                }
            } else {
                //in water: only the unlifted back breaks the surface, with ripples around it
                double dx0=pxc-cx, dy0=pyc-cy;
                double dist0 = dist(dx0,dy0), u0=Math.max(-1.0,Math.min(1.0,(dx0*nx+dy0*ny)/Math.max(rr,0.001)));
                if (dist0 <= rr){
                    // A faint 51-alpha wash covers the submerged width, and only the middle band
                    // with |u| < 0.45 is drawn opaque.
                    out = rgba(pal[1], alpha(51));
                    if (Math.abs(u0) < 0.45){
                        int col = mix(pal[1], WATER, 0.7);
                        if (dorsal || (hd && Math.abs(u0)<0.25)) col = cSpot;
                        if (flashing && flash[ownerSeg(s)] > 0) col = mix(0xFFFFFF, col, 0.75);
                        out = rgba(col, opaque);
                    }
                    if (eye) out = rgba(EYE_HI, opaque);
                } else {
                    double dd = dist0 - rr;
                    // The ripple ring extends up to 2.2 px outside the body, in bands that travel
                    // along the arc over time.
                    if (dd > 0 && dd < 2.2 && Math.sin(s*0.5 - t*6.0) > 0.2) out = rgba(RIPPLE, opaque);
                }
            }

            // A pixel counts as body unless it exactly matches the shadow colour.
            boolean body = (out&255)!=0 && out != rgba(0x000000, shadowA);
            byte st = (out==0) ? ST_NONE : (body ? ST_BODY : ST_SHADOW);
            // Pixels below the threshold are removed. Removed body pixels within D1 of the
            // threshold may emit drift, and body pixels within E above it take the edge colours,
            // using the first colour for the nearer 45%.
            if (out != 0 && oseg >= 0 && dis[oseg] >= 0.0){
                double v = dissolveValue(oseg, disBurn[oseg], os, wx, wy);
                double P = disP(oseg), E = disE(disBurn[oseg]), D1 = disD(disBurn[oseg]);
                if (v < P){
                    out = 0; st = ST_NONE;
                    //some freshly dissolved body pixels leave a rising particle
                    if (body && (P-v) < D1 && lcgNoise(wx,wy,31) < 0.35)
                        drift(x, y, (P-v)/D1, disBurn[oseg], visible);
                } else if (body && v < P+E){
                    int[] e = disBurn[oseg] ? EDGE_BURN : EDGE_ASH;
                    out = rgba(e[v-P < E*0.45 ? 0 : 1], 0xFF);
                }
            }
            px[p] = out;
            state[p] = st;
        }
        // Order matters: drawSmear needs the ST_BODY tags set above, the seam and belly recolour
        // body pixels, and spray and tongue are drawn last so they cover the rest.
        if (rollT >= 0) drawSmear(visible);
        if (split > 0) drawSplit(visible);
        if (bulgeS >= 0) drawBelly(t, visible);
        if (rollT >= 0) drawSpray(visible);
        //tongue flicks out for 0.32 s every 1.6 s
        double tt = t % 1.6;
        if (tongueOn && tt < 0.32 && !bite && collapse <= 0){
            int ext = (int)Math.rint(5.0 * Math.sin(Math.PI*tt/0.32));
            // The tongue starts at the snout tip, matching ctrl[1], raised by lift.
            double hx = headX + d0x*9, hy = headY + d0y*9 - lift;
            for (int j=0;j<ext;j++) tongue((int)(hx + d0x*j), (int)(hy + d0y*j), visible);
            if (ext >= 4){
                double ex = hx + d0x*ext, ey = hy + d0y*ext;
                for (int sgn=-1; sgn<=1; sgn+=2)
                    tongue((int)(ex + d0x - d0y*sgn), (int)(ey + d0y + d0x*sgn), visible);
            }
        }
    }

    /** A particle rising from a dissolved pixel; age in [0,1) sets its height and fade. */
    private void drift(int x, int y, double age, boolean burn, boolean[] visible){
        // age 0.5 puts the particle two rows up with alpha 115; age near 1 puts it four rows up
        // and almost transparent.
        int yy = y - 1 - (int)(age*3.99);
        if (yy < 0) return; int q = yy*SIZE + x;
        // Drift only lands on empty pixels or on other drift.
        if (state[q] != ST_NONE && state[q] != ST_DRIFT) return;
        if (!cellVisible(visible,x+ox,yy+oy)) return;
        int a = alpha((int)Math.rint(230.0*(1.0 - age)));
        if (a <= 0) return;
        //the brightest drift particle wins
        if (state[q] == ST_DRIFT && (px[q]&255) >= a) return;
        // Burning drift starts as embers and turns to ash once age reaches 0.4.
        int col = burn ? (age<0.4 ? DRIFT_EMBER : DRIFT_ASH) : DRIFT_PALE;
        px[q] = rgba(col, a);
        state[q] = ST_DRIFT;
    }

    /**
     * Smear length is SMEAR_PX times the factor from AnacondaRollFx.speed. Segments under 1 px are
     * skipped, and so is the whole pass when none reaches that length.
     */
    private void drawSmear(boolean[] vis){
        boolean any = false;
        for (int i=0;i<NSEG;i++){
            double dx = rollTX[i]-rollFX[i], dy = rollTY[i]-rollFY[i];
            double n = dist(dx,dy);
            if (n < 1e-6){ rollSm[i] = 0; continue; }
            rollDX[i] = dx/n; rollDY[i] = dy/n;
            rollSm[i] = SMEAR_PX * AnacondaRollFx.speed(i, rollT);
            if (rollSm[i] >= 1.0) any = true;
        }
        if (!any) return;
        int tint = pal[3];
        for (int y=by0;y<=by1;y++) for (int x=bx0;x<=bx1;x++){
            int p=y*SIZE+x;
            if (state[p]!=ST_BODY || best1[p]==Double.MAX_VALUE) continue;
            int i = ownerSeg(ss[idx1[p]]);
            double d = rollSm[i]; if (d < 1.0) continue;
            // Strength 0.4 + d/9, capped at 1; for example, d = 4.5 gives 0.9.
            double sp = Math.min(1.0, 0.4 + d/SMEAR_PX);
            //three fading ghosts trail behind the direction of motion
            for (int j=1;j<=3;j++){
                // Ghosts sit at one third, two thirds and the full smear length behind the
                // direction of motion.
                double off = d*j/3.0;
                int qx = x - (int)Math.rint(rollDX[i]*off), qy = y - (int)Math.rint(rollDY[i]*off);
                if (qx<0 || qy<0 || qx>=SIZE || qy>=SIZE) continue;
                //only over empty pixels or another smear
                int q=qy*SIZE+qx; int s2=state[q];
                if (s2!=ST_NONE && s2!=ST_SMEAR) continue;
                //the farthest ghost is dithered
                if (j==3 && ((qx+qy)&1)==1) continue;
                int a = alpha((int)Math.rint(SMEAR_A[j-1]*sp));
                // A brighter existing smear is kept.
                if (s2==ST_SMEAR && (px[q]&255)>=a) continue;
                if (!cellVisible(vis,qx+ox,qy+oy)) continue;
                px[q] = rgba(tint, a);
                state[q] = ST_SMEAR;
            }
        }
    }

    private boolean onGrass(int wx, int wy){
        if (grass == null || wx<0 || wy<0) return false;
        int cx=wx/T, cy=wy/T;
        if (cx>=mapW || cy>=mapH) return false;
        return grass[cx+cy*mapW];
    }

    /**
     * Debris thrown up by rolling segments. Each segment re-seeds its own stream,
     * so the same droplets are derived every frame; the colour follows the
     * terrain under the launch point.
     */
    private void drawSpray(boolean[] vis){
        // Each particle's five random draws are taken before the timing checks, so skipping one
        // particle never shifts the values of the next. Launch times are staggered by 0.022 per
        // segment plus 0.21·u, and each particle lives 0.36 time units.
        for (int i=0;i<NSEG;i++){
            double dx = rollTX[i]-rollFX[i], dy = rollTY[i]-rollFY[i];
            double n = dist(dx,dy); if (n < 1e-6) continue; dx/=n; dy/=n;
            beltSeed = 4099 + i*131L;
            for (int j=0;j<SPRAY_N;j++){
                double u=0.04+0.5*beltNext(), lat=(beltNext()-0.5)*12.0;
                double vOut=22.0+40.0*beltNext(), vUp=40.0+45.0*beltNext();
                double col=beltNext();
                double a = rollT - (i*0.022f + 0.21f*u);
                if (a < 0 || a > 0.36f) continue;
                // Ballistic height: for example, vUp = 60 and a = 0.2 give z = 12 - 8.4 = 3.6 px,
                // and a negative z means the particle has landed.
                double z = vUp*a - 210.0*a*a;
                if (z < 0) continue;
                double k = AnacondaRollFx.ease(u);
                // The launch point follows the roll path eased by u, 7.5 px ahead of it, offset
                // sideways along the normal.
                double ex = rollFX[i] + (rollTX[i]-rollFX[i])*k + dx*7.5 - dy*lat;
                double ey = rollFY[i] + (rollTY[i]-rollFY[i])*k + dy*7.5 + dx*lat;
                int wx=(int)Math.floor(ex + dx*vOut*a);
                int wy=(int)Math.floor(ey + dy*vOut*a - z);
                int[] cols = onWater((int)ex,(int)ey) ? SPRAY_WATER
                           : onGrass((int)ex,(int)ey) ? SPRAY_GRASS : SPRAY_DUST;
                int x=wx-ox, y=wy-oy;
                if (x<0||y<0||x>=SIZE||y>=SIZE) continue;
                if (!cellVisible(vis,wx,wy)) continue;
                // Particles in the last 30% of their life (a > 0.252) are drawn at alpha 170;
                // spray overwrites whatever layer is below.
                px[y*SIZE+x] = rgba(cols[col<0.5?0:1], a > 0.252f ? 170 : 255);
                state[y*SIZE+x] = ST_SPRAY;
            }
        }
    }

}
