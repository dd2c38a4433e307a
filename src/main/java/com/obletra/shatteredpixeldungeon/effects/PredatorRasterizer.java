package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;

/**
 * Software rasterizer for the Predator bite. The sheet holds one 112x160 frame,
 * which is split once into a fixed stem and an upper and a lower jaw. Each render
 * rotates the jaws about the hinge by the current openness, draws the stem with the
 * chomp wave, and optionally adds a motion smear and an impact whiteout.
 *
 * No GL in here: the effect owns the texture and only uploads the int[] pixels.
 */
public class PredatorRasterizer {

    /**
     * The frame read from the sheet at SRC_Y. loadFrame and all cut buffers use this size.
     */
    public static final int FW = 112;
    public static final int FH = 160;

    /** the frame's centreline: jaw split row and strike axis */
    public static final int FOY = 80;
    /** hinge point (rotation pivot in frame-local coordinates) */
    public static final int HINGE_X = 38;
    public static final int HINGE_Y = 80;

    //one-time cut buffers (this frame's index space)
    private final int[] stem; //everything else: fixed, only moved by the chomp wave
    private final int[] up;   //upper jaw: rotates about the hinge
    private final int[] dn;   //lower jaw: rotates the other way about the hinge

    public final int w, h;    //rasterizer canvas
    public final int[] pixels;

    public PredatorRasterizer(int[] frame, int width, int height) {
        w = width;
        h = height;
        pixels = new int[w * h];
        stem = new int[FW * FH];
        up = new int[FW * FH];
        dn = new int[FW * FH];
        cut(frame);
    }

    /**
     * Split the frame: opaque pixels from x 36 on, outside rows 77..82, go to the
     * upper jaw (above FOY) or the lower jaw; everything else stays on the stem.
     */
    private void cut(int[] f) {
        for (int y = 0; y < FH; y++) {
            for (int x = 0; x < FW; x++) {
                int c = f[y * FW + x];
                // Transparent pixels are skipped. The buffers start zeroed, so those pixels stay
                // transparent in every part.
                if (c >>> 24 == 0)
                    continue;
                int i = y * FW + x;
                // Columns left of 36 and rows 77..82 around FOY stay on the stem, so the jaws part
                // without tearing the centreline.
                if (x >= 36 && (y < 77 || y > 82)) {
                    if (y < FOY)
                        up[i] = c;
                    else
                        dn[i] = c;
                } else {
                    stem[i] = c;
                }
            }
        }
    }

    public void clear() {
        Arrays.fill(pixels, 0);
    }

    private static int sample(int[] src, float fx, float fy) {
        int x = (int) Math.floor(fx);
        int y = (int) Math.floor(fy);
        // Reads outside the frame return 0, which is fully transparent.
        if (x < 0 || y < 0 || x >= FW || y >= FH)
            return 0;
        return src[y * FW + x];
    }

    /** rotated jaw part: rotate the output position, read from the jaw buffer */
    private static int sampleJaw(int[] src, float fx, float fy, float cos, float sin) {
        float dx = fx - HINGE_X, dy = fy - HINGE_Y;
        // The output point is rotated back to find the source pixel. Passing -sin makes the lower
        // jaw turn the opposite way.
        float sx = dx * cos + dy * sin + HINGE_X;
        float sy = -dx * sin + dy * cos + HINGE_Y;
        return sample(src, sx, sy);
    }

    /**
     * Render one frame: stem with the chomp wave, jaws rotated about the hinge by
     * open, visible width cut by reveal, optional motion smear from the previous open.
     */
    public void render(float ax, float ay, float dir, float open, float prevOpen,
                       float reveal, float t, boolean impact) {
        float rv = Math.min(1f, reveal);
        // reveal beyond 1 slides the creature forward along the strike axis
        float shift = (reveal - rv) * 40f;
        // Example: reveal 0.5 shows 56 columns. Nothing is drawn at 0, so the canvas stays
        // cleared.
        int visW = (int) (FW * rv);
        if (visW <= 0)
            return;

        float dc = (float) Math.cos(dir), ds = (float) Math.sin(dir);
        // Open 1 is 0°, 0.5 is 25°, and 0 is 50°.
        float rot = (float) Math.toRadians((1f - open) * 50f);
        float rc = (float) Math.cos(rot), rs = (float) Math.sin(rot);
        //motion smear: ghost the jaw rotations between open and prevOpen when
        //snapping fast; omitted on the impact frame so the pop stays clean
        boolean smear = !impact && !Float.isNaN(prevOpen) && Math.abs(prevOpen - open) > 0.12f;
        int smearN = 5;      //smear steps between open and prevOpen
        float[] sc = null, ss = null;
        if (smear) {
            sc = new float[smearN];
            ss = new float[smearN];
            // Index 0 is unused, leaving four ghost steps strictly between open and prevOpen.
            for (int k = 1; k < smearN; k++) {
                float o2 = open + (prevOpen - open) * k / smearN;
                float r2 = (float) Math.toRadians((1f - o2) * 50f);
                sc[k] = (float) Math.cos(r2);
                ss[k] = (float) Math.sin(r2);
            }
        }

        // This radius covers the shifted frame in any direction and is clamped to the canvas.
        float reach = (float) Math.hypot(FW + shift + 4, FH / 2f) + 2f;
        int x0 = Math.max(0, (int) (ax - reach));
        int x1 = Math.min(w - 1, (int) (ax + reach));
        int y0 = Math.max(0, (int) (ay - reach));
        int y1 = Math.min(h - 1, (int) (ay + reach));

        for (int y = y0; y <= y1; y++) {
            float vy = y + 0.5f - ay;
            for (int x = x0; x <= x1; x++) {
                float vx = x + 0.5f - ax;
                // view → frame-local coordinates
                float lx = vx * dc + vy * ds - shift;
                float ly = -vx * ds + vy * dc + FOY;
                if (lx < 0 || lx >= visW)
                    continue;

                int c = 0;
                int ju = sampleJaw(up, lx, ly, rc, rs);
                int jd = sampleJaw(dn, lx, ly, rc, -rs);
                // Upper jaw wins over lower jaw, and both win over the stem.
                if (ju >>> 24 != 0) {
                    c = ju;
                } else if (jd >>> 24 != 0) {
                    c = jd;
                } else {
                    //stem: the only animated part is the chomp wave
                    float wv = lx < HINGE_X ? PredatorTimeline.wave(t, lx, HINGE_X) : 0;
                    c = sample(stem, lx, ly - wv);
                }
                if ((c >>> 24) == 0 && smear) {
                    for (int k = 1; k < smearN; k++) {
                        int s1 = sampleJaw(up, lx, ly, sc[k], ss[k]);
                        int s2 = sampleJaw(dn, lx, ly, sc[k], -ss[k]);
                        if (s1 >>> 24 != 0 || s2 >>> 24 != 0) {
                            // Ghosts near open are stronger: k=1 gives alpha 112, k=4 gives 28.
                            int a = (int)(140.25f * (1f - k / (float) smearN));
                            c = (a << 24) | 0x46101a;
                            break;
                        }
                    }
                }
                if (c >>> 24 != 0) {
                    if (impact)
                        c = (c & ~0xffffff) | 0xffecdc; //whiteout on impact frames
                    pixels[y * w + x] = c;
                }
            }
        }
    }

    /** canvas pixel of the last render */
    public int get(int x, int y) {
        return pixels[y * w + x];
    }

    /** opaque pixel counts of the cut parts (stem, up, dn) */
    public int[] partCounts() {
        int a = 0, b = 0, c = 0;
        for (int i = 0; i < FW * FH; i++) {
            if (stem[i] >>> 24 != 0)
                a++;
            if (up[i] >>> 24 != 0)
                b++;
            if (dn[i] >>> 24 != 0)
                c++;
        }
        return new int[] { a, b, c };
    }
}
