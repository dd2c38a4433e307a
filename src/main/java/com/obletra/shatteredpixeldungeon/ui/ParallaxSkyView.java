/*
 * Draws a small pixel-art sky of twinkling stars, a shooting star and three layers of clouds, as
 * flat coloured quads. Each frame, update reads the sky mode setting and hides everything when the
 * view is invisible or the mode is off. Otherwise it picks day or night, recolours the clouds only
 * when that choice flips, then clears and refills two quad batches. The background batch gets
 * stars, the shooting star and the far and mid clouds. The foreground batch gets the crown clouds;
 * its group is never added to this component, so the caller must attach getForegroundOverlay()
 * elsewhere. Cloud layers shift against the hero sprite's movement, drift when idle, wrap around,
 * and fade at the view edges.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Visual;
import com.watabou.noosa.ui.Component;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Calendar;

public class ParallaxSkyView extends Component {

    /**
     * Mode values are compared with SPDSettings.heroSkyMode() in update and resolveIsNight.
     */
    public static final int MODE_AUTO = 0;
    public static final int MODE_DAY = 1;
    public static final int MODE_NIGHT = 2;
    public static final int MODE_OFF = 3;

    /**
     * Default size; emitCloud2D fades clouds against these constants, not against the current
     * width and height.
     */
    public static final float VIEW_W = 20f;
    public static final float VIEW_H = 23f;

    /**
     * NIGHT gives true; DAY, OFF and unknown values give false; AUTO counts hours 18 through 5 as
     * night (hour 17 is day, 18 and 5 are night, 6 is day). The result is cached in statics shared
     * by every instance.
     */
    public static boolean resolveIsNight(int skyMode) {
        if (skyMode == MODE_NIGHT) return true;
        if (skyMode != MODE_AUTO) return false;

        // the clock is only re-read every 30 seconds
        long now = System.currentTimeMillis();
        // The sentinel check runs first so the short-circuit skips now - Long.MIN_VALUE, which
        // would overflow; abs also re-reads if the clock moved backwards by 30 s or more.
        if (lastAutoNightCheckMs == Long.MIN_VALUE
                || Math.abs(now - lastAutoNightCheckMs) >= 30000) {
            lastAutoNightCheckMs = now;
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            cachedAutoNight = hour < 6 || hour >= 18;
        }
        return cachedAutoNight;
    }

    /**
     * Four shading levels (high, body, mid, shade) plus one flat tone for the far layer, as
     * 0xRRGGBB values passed to setPalette.
     */
    private static final int DAY_CLOUD_HIGH = 0xFFFFFF;
    private static final int DAY_CLOUD_BODY = 0xF4F8FC;
    private static final int DAY_CLOUD_MID = 0xC6DCF0;
    private static final int DAY_CLOUD_SHADE = 0x92B8DA;
    private static final int DAY_CLOUD_FAR = 0xCDE4F6;

    private static final int NIGHT_CLOUD_HIGH = 0xB0D2F4;
    private static final int NIGHT_CLOUD_BODY = 0x32445E;
    private static final int NIGHT_CLOUD_MID = 0x202C40;
    private static final int NIGHT_CLOUD_SHADE = 0x121B28;
    private static final int NIGHT_CLOUD_FAR = 0x162232;

    /**
     * Fraction of the hero's pixel movement applied to each layer in the opposite direction;
     * nearer layers move more. A 16 px step right shifts far, mid and crown by -1.92, -4.16 and
     * -6.4.
     */
    private static final float RATIO_FAR_X = 0.12f, RATIO_FAR_Y = 0.12f;
    private static final float RATIO_MID_X = 0.26f, RATIO_MID_Y = 0.26f;
    private static final float RATIO_CROWN_X = 0.40f, RATIO_CROWN_Y = 0.40f;

    /**
     * Idle drift speed in pixels per second along the last movement direction, again faster for
     * nearer layers.
     */
    private static final float IDLE_DRIFT_FAR = 0.6f;
    private static final float IDLE_DRIFT_MID = 1.2f;
    private static final float IDLE_DRIFT_CROWN = 1.8f;

    /**
     * Cloud i of a layer starts at base[i % length]; the span plus two margins is the wrap period
     * used by wrapCoord.
     */
    private static final float SPAN_FAR_X = 36f, SPAN_FAR_Y = 37f;
    private static final float[] FAR_BASE_XS = {0, 11.88f, 23.76f, 5.76f, 18f, 29.88f};
    private static final float[] FAR_BASE_YS = {2, 6.0f, 10.5f, 15.0f, 19.5f, 12.0f};

    private static final float SPAN_MID_X = 38f, SPAN_MID_Y = 39f;
    private static final float[] MID_BASE_XS = {0, 9.5f, 19f, 28.5f, 4.56f, 14.06f, 23.56f, 33.06f};
    private static final float[] MID_BASE_YS = {3.5f, 9, 15.0f, 20.0f, 6.5f, 12.0f, 17.5f, 8};

    private static final float SPAN_CROWN_X = 34f, SPAN_CROWN_Y = 35f;
    private static final float[] CROWN_BASE_XS = {0, 8.5f, 17.0f, 25.5f};
    private static final float[] CROWN_BASE_YS = {1.5f, 4, 2.5f, 5};

    /**
     * NaN means no earlier sample, so the first tracked frame produces no motion; the initial
     * direction makes idle drift start leftward.
     */
    private float lastHeroX = Float.NaN;
    private float lastHeroY = Float.NaN;
    private float lastDirX  = -1f;
    private float lastDirY  =  0f;

    /**
     * Accumulated layer offsets grow without bound; wrapCoord folds them back into range each
     * frame.
     */
    private float dispFarX = 0, dispFarY = 0;
    private float dispMidX = 0, dispMidY = 0;
    private float dispCrownX = 0, dispCrownY = 0;

    /**
     * Capacities 144 and 24 quads; addRect silently drops extras. Worst case the background uses
     * 12 star quads, 1 shooting star, 24 far spans and 80 mid spans (117), and the foreground 12
     * crown spans.
     */
    private Group bgGroup;
    private SkyQuadBatch bgBatch;
    private Group fgGroup;
    private SkyQuadBatch fgBatch;

    private DiamondStar[] stars;

    private boolean shootingStarVisible = false;
    private float shootingStarX = 0, shootingStarY = 0, shootingStarAlpha = 0;
    private float shootingStarTimer = 0f;

    private final ArrayList<MasterpieceCloud> farClouds = new ArrayList<>(6);
    private final ArrayList<MasterpieceCloud> midClouds = new ArrayList<>(8);
    private final ArrayList<MasterpieceCloud> crownClouds = new ArrayList<>(4);

    private boolean isNight = false;
    /**
     * Null means no palette applied yet, forcing the first visible update to colour the clouds.
     */
    private Boolean appliedNightPalette = null;

    private static volatile long lastAutoNightCheckMs = Long.MIN_VALUE;
    private static volatile boolean cachedAutoNight = false;

    public ParallaxSkyView(){
        super();
        width  = VIEW_W;
        height = VIEW_H;
        createSkyElements();
    }

    /**
     * Only bgGroup becomes a child here. Stars get initial delays of 0, 0.6, 1.2 and 1.8 s so they
     * don't twinkle in step.
     */
    private void createSkyElements(){
        bgGroup  = new Group();
        bgBatch  = new SkyQuadBatch(144);
        bgGroup.add(bgBatch);
        add(bgGroup);

        fgGroup  = new Group();
        fgBatch  = new SkyQuadBatch(24);
        fgGroup.add(fgBatch);

        stars = new DiamondStar[4];
        for (int i = 0; i < stars.length; i++){
            stars[i] = new DiamondStar(i * 0.6f);
        }

        for (int i = 0; i < 6; i++) farClouds.add(new MasterpieceCloud(MasterpieceCloud.SHAPE_CIRRUS_HIGH));
        // Mid clouds cycle cumulus, cloudlet, cirrus using the shape constant values.
        int[] midShapes = {0, 1, 2, 0, 1, 2, 0, 1};
        for (int shape : midShapes) midClouds.add(new MasterpieceCloud(shape));
        for (int i = 0; i < 4; i++) crownClouds.add(new MasterpieceCloud(MasterpieceCloud.SHAPE_CROWN_FEATHER));
    }

    public Group getForegroundOverlay(){ return fgGroup; }

    @Override
    public void update(){
        super.update();

        int mode = SPDSettings.heroSkyMode();

        // Returning before resetQuads leaves the old quads in the batches, but the hidden groups
        // keep them off screen.
        if (!visible || mode == MODE_OFF) {
            bgGroup.visible = false;
            fgGroup.visible = false;
            return;
        }
        bgGroup.visible = true;
        fgGroup.visible = true;

        isNight = resolveIsNight(mode);

        // Palettes are rewritten only on a day/night change, not every frame.
        if (appliedNightPalette == null || appliedNightPalette.booleanValue() != isNight) {
            appliedNightPalette = isNight;
            updateSkyPalette();
        }

        // Both batches are rebuilt from scratch every frame, and emission order is draw order:
        // stars, then the shooting star, then far, then mid clouds.
        bgBatch.resetQuads();
        fgBatch.resetQuads();

        if (isNight){
            for (int i = 0; i < stars.length; i++){
                stars[i].updateAndEmit(Game.elapsed, x, y, bgBatch);
            }
            updateShootingStar();
        } else {
            // The shooting star timer is kept during the day, so its cycle resumes where it
            // stopped at night.
            shootingStarVisible = false;
        }

        if (shootingStarVisible){
            bgBatch.addRect(shootingStarX, shootingStarY, 3f, 1f, 0xFFFFFF, shootingStarAlpha);
        }

        trackPlayerMotionAndParallax();
    }

    private void updateSkyPalette(){
        if (isNight){
            for (int i = 0; i < farClouds.size(); i++) farClouds.get(i).setPalette(NIGHT_CLOUD_FAR, NIGHT_CLOUD_FAR, NIGHT_CLOUD_FAR, NIGHT_CLOUD_FAR, 0.40f);
            for (int i = 0; i < midClouds.size(); i++) midClouds.get(i).setPalette(NIGHT_CLOUD_HIGH, NIGHT_CLOUD_BODY, NIGHT_CLOUD_MID, NIGHT_CLOUD_SHADE, 0.88f);
            for (int i = 0; i < crownClouds.size(); i++) crownClouds.get(i).setPalette(NIGHT_CLOUD_HIGH, NIGHT_CLOUD_BODY, NIGHT_CLOUD_MID, NIGHT_CLOUD_SHADE, 0.32f);
        } else {
            for (int i = 0; i < farClouds.size(); i++) farClouds.get(i).setPalette(DAY_CLOUD_FAR, DAY_CLOUD_FAR, DAY_CLOUD_FAR, DAY_CLOUD_FAR, 0.50f);
            for (int i = 0; i < midClouds.size(); i++) midClouds.get(i).setPalette(DAY_CLOUD_HIGH, DAY_CLOUD_BODY, DAY_CLOUD_MID, DAY_CLOUD_SHADE, 0.95f);
            for (int i = 0; i < crownClouds.size(); i++) crownClouds.get(i).setPalette(DAY_CLOUD_HIGH, DAY_CLOUD_BODY, DAY_CLOUD_MID, DAY_CLOUD_SHADE, 0.35f);
        }
    }

    /**
     * While the timer is between 8.0 and 8.35 s the streak is visible, moving from (16, 2) to (2,
     * 9) relative to the view as alpha falls from 1 to 0. At 8.175 s, p = 0.5 puts it at (9, 5.5)
     * with alpha 0.5. Afterwards the timer restarts at a random value in [0, 2), so the next
     * streak comes 6 to 8 s later.
     */
    private void updateShootingStar(){
        shootingStarTimer += Game.elapsed;
        if (shootingStarTimer > 8.0f){
            if (shootingStarTimer < 8.35f){
                shootingStarVisible = true;
                float p = (shootingStarTimer - 8.0f) / 0.35f;
                shootingStarX = x + 16f - p * 14f;
                shootingStarY = y + 2f + p * 7f;
                shootingStarAlpha = 1f - p;
            } else {
                shootingStarVisible = false;
                shootingStarTimer = (float)Math.random() * 2.0f;
            }
        }
    }

    /**
     * Moves the three cloud layers from the hero sprite's frame-to-frame movement, then emits
     * every cloud at its wrapped position.
     */
    private void trackPlayerMotionAndParallax(){
        float dx = 0, dy = 0;

        if (Dungeon.hero != null && Dungeon.hero.sprite != null){
            float curHx = Dungeon.hero.sprite.x;
            float curHy = Dungeon.hero.sprite.y;

            if (!Float.isNaN(lastHeroX) && !Float.isNaN(lastHeroY)){
                dx = curHx - lastHeroX;
                dy = curHy - lastHeroY;
                // large jumps (teleports, level changes) don't move the sky
                if (Math.abs(dx) > 32f || Math.abs(dy) > 32f){
                    dx = 0; dy = 0;
                }
            }
            lastHeroX = curHx;
            lastHeroY = curHy;
        }

        // When moving, layers shift against the motion, and the normalised opposite direction is
        // stored for idle drift. For dx = 3, dy = 4 the stored direction is (-0.6, -0.8). Idle
        // drift applies only on frames without motion.
        if (Math.abs(dx) > 0.0001f || Math.abs(dy) > 0.0001f){
            dispFarX   -= dx * RATIO_FAR_X;
            dispFarY   -= dy * RATIO_FAR_Y;
            dispMidX   -= dx * RATIO_MID_X;
            dispMidY   -= dy * RATIO_MID_Y;
            dispCrownX -= dx * RATIO_CROWN_X;
            dispCrownY -= dy * RATIO_CROWN_Y;

            float optDx = -dx;
            float optDy = -dy;
            float len = (float)Math.sqrt(optDx * optDx + optDy * optDy);
            if (len > 0.0001f){
                lastDirX = optDx / len;
                lastDirY = optDy / len;
            }
        } else {
            dispFarX   += lastDirX * IDLE_DRIFT_FAR   * Game.elapsed;
            dispFarY   += lastDirY * IDLE_DRIFT_FAR   * Game.elapsed;
            dispMidX   += lastDirX * IDLE_DRIFT_MID   * Game.elapsed;
            dispMidY   += lastDirY * IDLE_DRIFT_MID   * Game.elapsed;
            dispCrownX += lastDirX * IDLE_DRIFT_CROWN * Game.elapsed;
            dispCrownY += lastDirY * IDLE_DRIFT_CROWN * Game.elapsed;
        }

        // Each layer uses its own span and margins; crown clouds go to the foreground batch so
        // they draw over whatever lies between the two groups.
        for (int i = 0; i < farClouds.size(); i++){
            float targetX = FAR_BASE_XS[i % FAR_BASE_XS.length];
            float targetY = FAR_BASE_YS[i % FAR_BASE_YS.length];

            float relX = wrapCoord(dispFarX + targetX, SPAN_FAR_X, 16f);
            float relY = wrapCoord(dispFarY + targetY, SPAN_FAR_Y, 8f);
            emitCloud2D(farClouds.get(i), relX, relY, bgBatch);
        }

        for (int i = 0; i < midClouds.size(); i++){
            float targetX = MID_BASE_XS[i % MID_BASE_XS.length];
            float targetY = MID_BASE_YS[i % MID_BASE_YS.length];

            float relX = wrapCoord(dispMidX + targetX, SPAN_MID_X, 18f);
            float relY = wrapCoord(dispMidY + targetY, SPAN_MID_Y, 10f);
            emitCloud2D(midClouds.get(i), relX, relY, bgBatch);
        }

        for (int i = 0; i < crownClouds.size(); i++){
            float targetX = CROWN_BASE_XS[i % CROWN_BASE_XS.length];
            float targetY = CROWN_BASE_YS[i % CROWN_BASE_YS.length];

            float relX = wrapCoord(dispCrownX + targetX, SPAN_CROWN_X, 12f);
            float relY = wrapCoord(dispCrownY + targetY, SPAN_CROWN_Y, 6f);
            emitCloud2D(crownClouds.get(i), relX, relY, fgBatch);
        }
    }

    // wraps val into [-margin, span + margin)
    private static float wrapCoord(float val, float span, float margin) {
        float total = span + margin * 2.0f;
        float mod = (val + margin) % total;
        if (mod < 0f) mod += total;
        return mod - margin;
    }

    /**
     * Each edge the cloud crosses gets a fade equal to the part still inside divided by size + 1.
     * The smallest is smoothstepped into alpha, and clouds below 0.002 are skipped. For a cloud 13
     * wide at relX -6, the fade is 7/14 = 0.5 and alpha stays 0.5. At relX -10 it is 3/14 ≈ 0.214,
     * giving about 0.118.
     */
    private void emitCloud2D(MasterpieceCloud cloud, float relX, float relY, SkyQuadBatch batch){
        float w = cloud.width();
        float h = cloud.height();

        float fadeLeft = 1.0f;
        if (relX < 0.0f){
            fadeLeft = Math.max(0.0f, Math.min(1.0f, (relX + w) / (w + 1.0f)));
            if (fadeLeft <= 0.002f) return;
        }

        float fadeRight = 1.0f;
        if (relX + w > VIEW_W){
            fadeRight = Math.max(0.0f, Math.min(1.0f, (VIEW_W - relX) / (w + 1.0f)));
            if (fadeRight <= 0.002f) return;
        }

        float fadeTop = 1.0f;
        if (relY < 0.0f){
            fadeTop = Math.max(0.0f, Math.min(1.0f, (relY + h) / (h + 1.0f)));
            if (fadeTop <= 0.002f) return;
        }

        float fadeBottom = 1.0f;
        if (relY + h > VIEW_H){
            fadeBottom = Math.max(0.0f, Math.min(1.0f, (VIEW_H - relY) / (h + 1.0f)));
            if (fadeBottom <= 0.002f) return;
        }

        // smoothstep of the strongest edge fade
        float combinedEdge = Math.min(Math.min(fadeLeft, fadeRight), Math.min(fadeTop, fadeBottom));
        float smoothAlpha = combinedEdge * combinedEdge * (3.0f - 2.0f * combinedEdge);

        if (smoothAlpha <= 0.002f) return;

        cloud.emitToBatch(x + relX, y + relY, smoothAlpha, batch);
    }

    /**
     * Replaces position and size directly and then runs layout; stars, the shooting star and
     * clouds are placed relative to the new x and y.
     */
    public void setViewRect(float vx, float vy, float vw, float vh){
        x = vx;
        y = vy;
        width  = vw;
        height = vh;
        layout();
    }

    /**
     * Holds up to maxQuads rectangles as 32 floats each: four vertices of x, y, u, v, r, g, b, a.
     * The direct native-order buffer is what drawQuadSet receives. The model matrix stays identity
     * because emitted coordinates already include the view's offset.
     */
    private static final class SkyQuadBatch extends Visual {
        private final int maxQuads;
        private final float[] quadData;
        private final FloatBuffer vertices;
        private final float[] identityMatrix = new float[16];
        private int quadCount = 0;

        SkyQuadBatch(int maxQuads){
            super(0, 0, 0, 0);
            this.maxQuads  = maxQuads;
            this.quadData  = new float[maxQuads * 32];
            this.vertices  = ByteBuffer.allocateDirect(maxQuads * 32 * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            Matrix.setIdentity(identityMatrix);
        }

        /**
         * An empty batch reports itself invisible, so it is not drawn.
         */
        @Override
        public boolean isVisible(){ return visible && quadCount > 0; }

        void resetQuads(){ quadCount = 0; }

        /**
         * Drops near-transparent, zero-sized or over-capacity rectangles and clamps alpha to 1.
         * Channels are split from 0xRRGGBB into 0–1, so 0xFFFFFF gives 1, 1, 1. Vertices run
         * top-left, top-right, bottom-right, bottom-left with matching u, v corners.
         */
        void addRect(float rx, float ry, float rw, float rh, int rgb, float alpha){
            if (alpha <= 0.003f || rw <= 0f || rh <= 0f || quadCount >= maxQuads) return;
            final float a = alpha > 1f ? 1f : alpha;
            final float r = ((rgb >> 16) & 0xFF) / 255f;
            final float g = ((rgb >>  8) & 0xFF) / 255f;
            final float b = ( rgb        & 0xFF) / 255f;
            final float x1 = rx + rw;
            final float y1 = ry + rh;
            final int   o  = quadCount * 32;
            final float[] d = quadData;

            d[o   ] = rx;  d[o+ 1] = ry;  d[o+ 2] = 0f; d[o+ 3] = 0f;
            d[o+ 4] = r;   d[o+ 5] = g;   d[o+ 6] = b;  d[o+ 7] = a;

            d[o+ 8] = x1;  d[o+ 9] = ry;  d[o+10] = 1f; d[o+11] = 0f;
            d[o+12] = r;   d[o+13] = g;   d[o+14] = b;  d[o+15] = a;

            d[o+16] = x1;  d[o+17] = y1;  d[o+18] = 1f; d[o+19] = 1f;
            d[o+20] = r;   d[o+21] = g;   d[o+22] = b;  d[o+23] = a;

            d[o+24] = rx;  d[o+25] = y1;  d[o+26] = 0f; d[o+27] = 1f;
            d[o+28] = r;   d[o+29] = g;   d[o+30] = b;  d[o+31] = a;

            quadCount++;
        }

        @Override
        public void draw(){
            // Uses the SnowScript shader with this Visual's camera and colour multipliers, under
            // normal alpha blending.
            if (!visible || quadCount <= 0) return;
            SnowScript script = SnowScript.get();
            script.camera(camera());
            script.uModel.valueM4(identityMatrix);
            script.lighting(rm, gm, bm, am, ra, ga, ba, aa);
            Blending.enable();
            Blending.setNormalMode();
            script.drawQuadSet(quadData, vertices, quadCount);
        }
    }

    /**
     * Twinkle cycle: a negative timer means waiting, then brightness follows sin(progress·π),
     * peaking halfway through the lifetime.
     */
    public static class DiamondStar extends Component {
        private float relX, relY, lifetime, timer;
        private static final float CROSS_BASE_ALPHA = 0.53333336f;

        /**
         * respawn zeroes the timer, so the negative delay must be set after it.
         */
        public DiamondStar(float initialDelay){
            super();
            respawn();
            timer = -initialDelay;
        }

        /**
         * Picks a spot in [2, 18) on both axes and retries up to 10 times while it falls in the
         * upper-right zone (relX > 12, relY < 6.5). If every try lands there, the last one is
         * kept. Lifetime is 1 to 2.5 s.
         */
        public void respawn(){
            for (int i = 0; i < 10; i++) {
                relX = 2f + (float)Math.random() * 16f;
                relY = 2f + (float)Math.random() * 16f;
                if (!(relX > 12f && relY < 6.5f)) break;
            }
            lifetime = 1.0f + (float)Math.random() * 1.5f;
            timer = 0f;
        }

        void updateAndEmit(float elapsed, float parentX, float parentY, SkyQuadBatch batch){
            timer += elapsed;
            if (timer < 0f) return;

            if (timer >= lifetime) {
                respawn();
                // An expired star moves immediately but stays dark for 0.2 to 1.4 s.
                timer = -(0.2f + (float)Math.random() * 1.2f);
                return;
            }

            float progress = timer / lifetime;
            float brightness = (float)Math.sin(progress * Math.PI);
            // Cross arms show only above brightness 0.4. At full brightness their alpha is 0.6 ×
            // 1.6 × 0.533 ≈ 0.512; at 0.5 it is about 0.085.
            float crossAlpha = Math.max(0f, (brightness - 0.4f) * 1.6f) * CROSS_BASE_ALPHA;

            float cx = parentX + relX;
            float cy = parentY + relY;

            if (crossAlpha > 0.003f){
                batch.addRect(cx - 1f, cy,      3f, 1f, 0xFFFFFF, crossAlpha);
                batch.addRect(cx,      cy - 1f, 1f, 3f, 0xFFFFFF, crossAlpha);
            }
            batch.addRect(cx, cy, 1f, 1f, 0xFFFFFF, brightness);
        }
    }

    /**
     * A cloud is a list of one-pixel-high horizontal spans. Each span's colour level indexes the
     * palette, from 0 (shade) to 3 (high). Width and height set here drive edge fading in
     * emitCloud2D.
     */
    public static class MasterpieceCloud extends Component {
        public static final int SHAPE_MAJESTIC_CUMULUS = 0;
        public static final int SHAPE_PUFFY_CLOUDLET   = 1;
        public static final int SHAPE_CIRRUS_HIGH      = 2;
        public static final int SHAPE_CROWN_FEATHER    = 3;

        private static final class PixelSpan {
            final int relX, relY, len, colorLevel;
            PixelSpan(int rx, int ry, int len, int lvl){
                relX = rx; relY = ry; this.len = len; colorLevel = lvl;
            }
        }

        private final PixelSpan[] spans;
        private float baseAlpha = 1.0f;
        private final int[] currentPalette = new int[4];

        public MasterpieceCloud(int shapeType){
            super();
            ArrayList<PixelSpan> list = new ArrayList<>(16);
            switch (shapeType){
                case SHAPE_MAJESTIC_CUMULUS:
                    width = 16f; height = 7f;
                    buildMajesticCumulus(list);
                    break;
                case SHAPE_PUFFY_CLOUDLET:
                    width = 11f; height = 5f;
                    buildPuffyCloudlet(list);
                    break;
                case SHAPE_CIRRUS_HIGH:
                    width = 13f; height = 3f;
                    buildCirrusHigh(list);
                    break;
                // Any shape value other than 0 to 2 builds the crown feather.
                default:
                    width = 9f; height = 3f;
                    buildCrownFeather(list);
                    break;
            }
            spans = list.toArray(new PixelSpan[0]);
        }

        /**
         * Rows 0 to 6 fill a 16×7 box, with highlights on the rim, body and mid tones inside, and
         * a shade row at the bottom.
         */
        private static void buildMajesticCumulus(ArrayList<PixelSpan> out){
            out.add(new PixelSpan(5, 0, 4, 3));

            out.add(new PixelSpan(2, 1, 3, 3));
            out.add(new PixelSpan(5, 1, 4, 2));
            out.add(new PixelSpan(9, 1, 3, 3));

            out.add(new PixelSpan(1,  2, 2, 3));
            out.add(new PixelSpan(3,  2, 8, 2));
            out.add(new PixelSpan(11, 2, 3, 3));

            out.add(new PixelSpan(0,  3, 2, 3));
            out.add(new PixelSpan(2,  3, 11, 2));
            out.add(new PixelSpan(13, 3, 2, 3));

            out.add(new PixelSpan(0,  4, 1, 3));
            out.add(new PixelSpan(1,  4, 13, 2));
            out.add(new PixelSpan(14, 4, 1, 1));

            out.add(new PixelSpan(1,  5, 13, 1));
            out.add(new PixelSpan(3,  6, 9, 0));
        }

        private static void buildPuffyCloudlet(ArrayList<PixelSpan> out){
            out.add(new PixelSpan(3, 0, 4, 3));

            out.add(new PixelSpan(1, 1, 2, 3));
            out.add(new PixelSpan(3, 1, 4, 2));
            out.add(new PixelSpan(7, 1, 2, 3));

            out.add(new PixelSpan(0, 2, 2, 3));
            out.add(new PixelSpan(1, 2, 7, 2));
            out.add(new PixelSpan(9, 2, 1, 3));

            out.add(new PixelSpan(1, 3, 9, 1));
            out.add(new PixelSpan(2, 4, 6, 0));
        }

        private static void buildCirrusHigh(ArrayList<PixelSpan> out){
            out.add(new PixelSpan(3, 0, 6, 3));

            out.add(new PixelSpan(0, 1, 12, 2));

            out.add(new PixelSpan(2, 2, 7, 1));
            out.add(new PixelSpan(10, 2, 2, 1));
        }

        private static void buildCrownFeather(ArrayList<PixelSpan> out){
            out.add(new PixelSpan(2, 0, 4, 3));

            out.add(new PixelSpan(0, 1, 8, 2));

            out.add(new PixelSpan(2, 2, 5, 1));
        }

        /**
         * The palette is stored in reverse of the argument order, so level 3 is the highlight and
         * level 0 the shade. Far clouds pass one colour four times and render flat.
         */
        public void setPalette(int highCol, int bodyCol, int midCol, int shadeCol, float baseAlpha){
            this.baseAlpha = baseAlpha;
            currentPalette[3] = highCol;
            currentPalette[2] = bodyCol;
            currentPalette[1] = midCol;
            currentPalette[0] = shadeCol;
        }

        /**
         * Shade spans get 90% of the final alpha. With baseAlpha 0.95 and fade 0.5, other spans
         * draw at 0.475 and shade spans at 0.4275.
         */
        void emitToBatch(float cx, float cy, float fadeFactor, SkyQuadBatch batch){
            final float finalAlpha = baseAlpha * fadeFactor;
            if (finalAlpha <= 0.003f) return;
            final float shadeAlpha = finalAlpha * 0.90f;

            for (int i = 0; i < spans.length; i++){
                PixelSpan s = spans[i];
                final float lvlAlpha = (s.colorLevel == 0) ? shadeAlpha : finalAlpha;
                batch.addRect(cx + s.relX, cy + s.relY, s.len, 1f,
                        currentPalette[s.colorLevel], lvlAlpha);
            }
        }
    }
}
