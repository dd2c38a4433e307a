/*
 * Renders a time-of-day sunlight effect for a room holding a tree: four generated textures
 * (silhouette shadow, sunbeam strip, flank blob, soft glow) and a drawable that places them each
 * frame. TreeShadow holds the room rectangle in tiles and the tree foot point, saves them to a
 * bundle, and re-derives them from a TreeFeature in the level's custom tilemaps, else from the
 * first interior cell of terrain 101, else from the room center. create() reuses or paints the
 * cached textures and builds DynamicLightShadowVisual, whose update() follows the tree, fades with
 * the hero's presence and moves the sun on a wall-clock cycle before draw() renders it.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Halo;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Tilemap;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.function.Consumer;

/**
 * Tree silhouette shadow, sunbeam and floating sun motes for a room containing a TreeFeature.
 *
 * The shadow origin is taken from the tree feature's foot point; the sun moves on a
 * 12-minute cycle and its elevation changes the shadow length and the light color.
 */
public class TreeShadow extends CustomTilemap {

    /**
     * Tree foot point in tile units, possibly fractional; the visual multiplies it by
     * DungeonTilemap.SIZE to get pixels, and update() rewrites it from the bound feature each
     * frame.
     */
    public float treeCX;
    public float treeCY;
    /**
     * Tree footprint in tiles; of the two, update() reads only treeVisW, which sets the
     * silhouette's scale.
     */
    public float treeVisW;
    public float treeVisH;

    /**
     * Silhouette texture size; the Tilemap film uses the whole texture as its only frame.
     */
    private static final int SHADOW_TEX_W = 48;
    private static final int SHADOW_TEX_H = 40;
    /**
     * Pivot inside the silhouette texture where the trunk base is painted; the visual rotates and
     * scales the shadow around it and places it on the tree foot.
     */
    private static final float ORIGIN_X   = 24f;
    private static final float ORIGIN_Y   = 2f;

    /**
     * Beam texture: columns run across the beam's width, rows along its length.
     */
    private static final int BEAM_TEX_W = 64;
    private static final int BEAM_TEX_H = 128;

    private static final int SHADOW_R = 10;
    private static final int SHADOW_G = 8;
    private static final int SHADOW_B = 22;

    /**
     * If the two center keys are missing on restore, the fields keep their prior values and
     * ensureTreeCoordinates runs anyway.
     */
    private static final String BUNDLE_TCX = "ts_cx_v5";
    private static final String BUNDLE_TCY = "ts_cy_v6";
    private static final String BUNDLE_VW = "ts_vw";
    private static final String BUNDLE_VH = "ts_vh";

    /**
     * Leaves every tree field at zero; restoreFromBundle and ensureTreeCoordinates fill them in.
     */
    public TreeShadow() { }

    /**
     * Room position and size are in tiles; the tree values are tile-unit floats.
     */
    public TreeShadow(int roomX, int roomY, int roomW, int roomH,
                      float treeCX, float treeCY,
                      float treeVisW, float treeVisH) {
        this.tileX = roomX;
        this.tileY = roomY;
        this.tileW = roomW;
        this.tileH = roomH;
        this.treeCX = treeCX;
        this.treeCY = treeCY;
        // The clamps keep the visible size above zero: a width of 0.4 becomes 1, a height of 1
        // becomes 1.5.
        this.treeVisW = Math.max(1f, treeVisW);
        this.treeVisH = Math.max(1.5f, treeVisH);
    }

    @Override
    public void storeInBundle(Bundle b) {
        super.storeInBundle(b);
        b.put(BUNDLE_TCX, treeCX);
        b.put(BUNDLE_TCY, treeCY);
        b.put(BUNDLE_VW, treeVisW);
        b.put(BUNDLE_VH, treeVisH);
    }

    @Override
    public void restoreFromBundle(Bundle b) {
        super.restoreFromBundle(b);
        // Width and height are read under the same check as the center, so a bundle holding only
        // the center keys would read them as absent values.
        if (b.contains(BUNDLE_TCX) && b.contains(BUNDLE_TCY)) {
            treeCX = b.getFloat(BUNDLE_TCX);
            treeCY = b.getFloat(BUNDLE_TCY);
            treeVisW = b.getFloat(BUNDLE_VW);
            treeVisH = b.getFloat(BUNDLE_VH);
        }
        // Every branch of ensureTreeCoordinates rewrites the center, so only the stored sizes can
        // survive, and only when no TreeFeature is found.
        ensureTreeCoordinates();
    }

    // -----------------------------------------------------------------------
    // Wall side
    // -----------------------------------------------------------------------

    public enum WallSide { TOP, LEFT, RIGHT, BOTTOM }

    /** Returns the TreeFeature whose top-left tile lies inside this room, if any. */
    public TreeFeature findTreeFeature() {
        // With no level loaded there is nothing to search.
        if (Dungeon.level == null) return null;
        // customWalls is searched before customTiles, and in each list the first match in list
        // order wins. Only the feature's top-left tile is tested, against the half-open room
        // rectangle from tileX to tileX+tileW and tileY to tileY+tileH, so a tree hanging past the
        // room edge still counts.
        if (Dungeon.level.customWalls != null) {
            for (CustomTilemap ct : Dungeon.level.customWalls) {
                if (ct instanceof TreeFeature) {
                    TreeFeature tf = (TreeFeature) ct;
                    if (tf.tileX >= tileX && tf.tileX < tileX + tileW && tf.tileY >= tileY && tf.tileY < tileY + tileH) {
                        return tf;
                    }
                }
            }
        }
        // Same containment test over customTiles, reached only when no wall feature matched.
        if (Dungeon.level.customTiles != null) {
            for (CustomTilemap ct : Dungeon.level.customTiles) {
                if (ct instanceof TreeFeature) {
                    TreeFeature tf = (TreeFeature) ct;
                    if (tf.tileX >= tileX && tf.tileX < tileX + tileW && tf.tileY >= tileY && tf.tileY < tileY + tileH) {
                        return tf;
                    }
                }
            }
        }
        return null;
    }

    /** Updates the tree's foot point and size from the tree feature, the level map, or the room center. */
    public void ensureTreeCoordinates() {
        // Called on restore, from determineClosestWall and create, and from update() on every
        // frame where no feature is bound.
        TreeFeature tf = findTreeFeature();
        if (tf != null) {
            // Horizontally centered on the tree footprint, one tile below its top row.
            int w = (tf.treeType != null) ? tf.treeType.width : tf.tileW;
            // Example: a tree at tile (10, 4) of width 3 gives treeCX 11.5 and treeCY 5.0.
            treeCX = tf.tileX + w / 2f;
            treeCY = tf.tileY + 1f;
            treeVisW = w;
            // Falls back to the feature's own tile height when it has no tree type.
            treeVisH = (tf.treeType != null) ? tf.treeType.height : tf.tileH;
            return;
        }

        // No feature: use the first interior cell with terrain 101.
        if (Dungeon.level != null && Dungeon.level.map != null) {
            // Scans interior cells only, skipping the room's outer ring, row by row from the top,
            // so the match found is the top-most, then left-most.
            int lvlW = Dungeon.level.width();
            for (int ty = tileY + 1; ty < tileY + tileH - 1; ty++) {
                for (int tx = tileX + 1; tx < tileX + tileW - 1; tx++) {
                    int cell = tx + ty * lvlW;
                    // Guards the index against the map length before reading.
                    if (cell >= 0 && cell < Dungeon.level.map.length) {
                        if (Dungeon.level.map[cell] == 101) {
                            int nextCell = cell + 1;
                            // A second match directly to the right, still inside the interior,
                            // marks a two-cell tree: matches at tx 7 and 8 give treeCX 8.0, a lone
                            // match at 7 gives 7.5. treeVisH is left as it was on this path.
                            if (tx + 1 < tileX + tileW - 1 && nextCell < Dungeon.level.map.length && Dungeon.level.map[nextCell] == 101) {
                                treeCX = tx + 1.0f; // two-cell tree: center on the shared edge
                                treeVisW = 2;
                            } else {
                                treeCX = tx + 0.5f;
                                treeVisW = 1;
                            }
                            // Puts the foot one tile below the matched row, the same rule the
                            // feature branch uses.
                            treeCY = ty + 1f;
                            return;
                        }
                    }
                }
            }
        }

        // Fallback: room center.
        treeCX = tileX + tileW / 2f;
        treeCY = tileY + tileH / 2f;
        // Sizes are reset only when zero or negative, so values from the constructor or a bundle
        // stay.
        if (treeVisW <= 0) treeVisW = 2f;
        if (treeVisH <= 0) treeVisH = 2.5f;
    }

    /**
     * Calculate the room wall closest to the tile the tree stands on.
     */
    public WallSide determineClosestWall() {
        // Refreshes the foot point first so the answer matches the current tree.
        ensureTreeCoordinates();

        // The room's outer ring is taken as the walls.
        int wallTop = tileY;
        int wallBottom = tileY + tileH - 1;
        int wallLeft = tileX;
        int wallRight = tileX + tileW - 1;

        int treeTileX = (int) Math.floor(treeCX);
        // Subtracting 0.1 before flooring moves a treeCY lying exactly on a tile edge back to the
        // row above: 5.0 becomes row 4, the tree's top row under the feature rule.
        int treeTileY = (int) Math.floor(treeCY - 0.1f);

        int distTop = treeTileY - wallTop;
        int distBottom = wallBottom - treeTileY;
        int distLeft = treeTileX - wallLeft;
        int distRight = wallRight - treeTileX;

        // Distances are in whole tiles from the tree tile to each wall.
        int minDist = Math.min(distTop, Math.min(distBottom, Math.min(distLeft, distRight)));

        // The top wall wins even when it is one tile farther than the closest one.
        if (distTop <= minDist + 1) return WallSide.TOP;
        // After the top-wall bias, ties resolve left, then right, then bottom. Example: top 3,
        // bottom 2, left 4, right 2 gives a minimum of 2; top 3 is within 2 + 1, so TOP is chosen.
        if (distLeft == minDist) return WallSide.LEFT;
        if (distRight == minDist) return WallSide.RIGHT;
        return WallSide.BOTTOM;
    }

    @Override
    public Tilemap create() {
        // Removes any earlier visual so repeated create() calls do not leave a second copy in the
        // scene.
        if (vis != null && vis.alive) vis.killAndErase();
        ensureTreeCoordinates();
        // The side is computed once, at creation, and handed to the visual.
        WallSide side = determineClosestWall();

        // Starting light anchor in pixels, 32% across the room and half a tile down; update()
        // recomputes the light position every frame it runs past the fade check.
        float baseLightX = (tileX + tileW * 0.32f) * DungeonTilemap.SIZE;
        float baseLightY = (tileY + 0.5f) * DungeonTilemap.SIZE;

        // Generated textures are cached in TextureCache under these keys.
        String silKey = "TreeSilhouetteShadow_v15";
        // Each texture is painted only when its key is absent from the cache, so every later
        // TreeShadow shares the same pixels.
        SmartTexture shadowTx = sharedTexture(silKey, SHADOW_TEX_W, SHADOW_TEX_H, TreeShadow::renderSilhouettePixmap);

        String dgK = "DirectionalGodRay_v12";
        SmartTexture beamTx = sharedTexture(dgK, BEAM_TEX_W, BEAM_TEX_H, TreeShadow::renderGodRayPixmap);

        String flK = "TreeFlankShadow_v3";
        SmartTexture flankTx = sharedTexture(flK, 32, 32, TreeShadow::renderFlankPixmap);

        String rlK = "TreeRadialSoftGlow_v2";
        SmartTexture radialSoftTx = sharedTexture(rlK, 32, 32, TreeShadow::renderRadialSoftPixmap);

        DynamicLightShadowVisual visual = new DynamicLightShadowVisual(
                shadowTx, beamTx, flankTx, radialSoftTx, this, baseLightX, baseLightY, side);
        vis = visual;
        return vis;
    }

    /**
     * TextureCache.create allocates a blank texture of the given size, and the painter writes
     * straight into its bitmap before it is returned.
     */
    private static SmartTexture sharedTexture(String key, int w, int h, Consumer<Pixmap> painter) {
        if (TextureCache.contains(key)) return TextureCache.get(key);
        SmartTexture tx = TextureCache.create(key, w, h);
        painter.accept(tx.bitmap);
        return tx;
    }

    /**
     * Soft radial glow: opaque at the center, fading to transparent at the edge along a cosine curve.
     */
    private static void renderRadialSoftPixmap(Pixmap pm) {
        // With blending off, drawPixel replaces the pixel, alpha included, instead of compositing
        // over what is there.
        pm.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                // Maps each pixel to about -1..1 around the grid center 15.5, so the 32-pixel
                // square is symmetric; pixels at 15 or 16 sit 0.033 from center on that axis.
                float nx = (x - 15.5f) / 15.0f;
                float ny = (y - 15.5f) / 15.0f;
                float d = (float) Math.hypot(nx, ny);
                if (d < 1.0f) {
                    // cos(d·π/2) is 1 at the center and 0 at the rim; the 1.5 power steepens the
                    // drop. Example: d 0.5 gives cos 0.707, to the 1.5 about 0.595, alpha 151.
                    float val = (float) Math.pow(Math.cos(d * Math.PI * 0.5), 1.5);
                    int a = Math.min(255, Math.max(0, (int) (val * 255f)));
                    // The low byte of the RGBA8888 value carries the computed alpha; the upper
                    // bytes fix the color.
                    int col = 0xFFFFF000 | a;
                    pm.drawPixel(x, y, col);
                } else {
                    pm.drawPixel(x, y, 0);
                }
            }
        }
    }

    /**
     * Flank shadow: a dark, smooth round blob that fades out toward its edge.
     */
    private static void renderFlankPixmap(Pixmap pm) {
        pm.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                // Blob centered on pixel 16 with a 14-pixel radius.
                float nx = (x - 16.0f) / 14.0f;
                float ny = (y - 16.0f) / 14.0f;
                float d = (float) Math.hypot(nx, ny);
                if (d < 1.0f) {
                    // (1-d) to the 0.75 power stays fuller toward the rim than a straight ramp; d
                    // 0.5 gives about 0.595, alpha 151.
                    float val = (float) Math.pow(1f - d, 0.75);
                    int a = Math.min(255, Math.max(0, (int) (val * 255f)));
                    int col = 0x0A081600 | a; // dark shadow color
                    pm.drawPixel(x, y, col);
                } else {
                    pm.drawPixel(x, y, 0);
                }
            }
        }
    }

    /**
     * Sunbeam strip: fades in over the first 22% and out over the last 32% of its length,
     * with a horizontal envelope and several brighter ray bands across its width.
     */
    private static void renderGodRayPixmap(Pixmap pm) {
        pm.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < BEAM_TEX_H; y++) {
            // v goes from 0 at the first row to 1 at the last, along the beam length.
            float v = y / (float) (BEAM_TEX_H - 1);
            float distFade;
            // Sine ease-in over the first 22% and cosine ease-out over the last 32%, full strength
            // between. Example: v 0.11 gives sin(π/4) 0.707, to the 1.6 power about 0.574.
            if (v < 0.22f) {
                distFade = (float) Math.pow(Math.sin(v / 0.22f * Math.PI * 0.5), 1.6);
            } else if (v > 0.68f) {
                distFade = (float) Math.pow(Math.cos((v - 0.68f) / 0.32f * Math.PI * 0.5), 1.3);
            } else {
                distFade = 1f;
            }
            for (int x = 0; x < BEAM_TEX_W; x++) {
                // u maps columns to -1..1 across the width; only the two edge columns reach |u| =
                // 1 and are cleared.
                float u = x / (float) (BEAM_TEX_W - 1) * 2 - 1;
                float absU = Math.abs(u);
                if (absU >= 1f) {
                    pm.drawPixel(x, y, 0);
                    continue;
                }
                // A Gaussian in u times a cosine taper that reaches zero at both edges, so the
                // beam fades sideways.
                float envelope = (float) Math.exp(-u * u * 2.4f) * (float) Math.pow(Math.cos(absU * Math.PI * 0.5), 1.1);
                // One central ray and two symmetric pairs of side rays.
                float r1 = (float) Math.exp(-Math.pow(u / 0.30f, 2.0) * 1.6);
                float r2 = 0.78f * (float) Math.exp(-Math.pow((u - 0.42f) / 0.22f, 2.0) * 2.0);
                float r3 = 0.78f * (float) Math.exp(-Math.pow((u + 0.42f) / 0.22f, 2.0) * 2.0);
                float r4 = 0.45f * (float) Math.exp(-Math.pow((u - 0.72f) / 0.18f, 2.0) * 2.4);
                float r5 = 0.45f * (float) Math.exp(-Math.pow((u + 0.72f) / 0.18f, 2.0) * 2.4);
                // Taking the maximum instead of the sum keeps overlapping rays at or below 1;
                // naturalTone maps that to 0.65..1, so gaps between rays keep 65% brightness.
                float rays = Math.max(r1, Math.max(r2, Math.max(r3, Math.max(r4, r5))));
                float naturalTone = 0.65f + 0.35f * rays;
                float totalAlpha = distFade * envelope * naturalTone;
                // Below 0.003 the alpha would truncate to 0 anyway, so such pixels are written as
                // fully zero.
                if (totalAlpha > 0.003f) {
                    int a = Math.min(255, Math.max(0, (int) (totalAlpha * 255f)));
                    int col = 0xFFF6D400 | a; // pale yellow
                    pm.drawPixel(x, y, col);
                } else {
                    pm.drawPixel(x, y, 0);
                }
            }
        }
    }

    /**
     * Tree silhouette shadow: a tapered trunk column plus a canopy of rippled ellipse lobes,
     * with a couple of lighter dapple spots.
     */
    private static void renderSilhouettePixmap(Pixmap pm) {
        // Clears the texture first because the main pass below writes only pixels whose intensity
        // exceeds 0.02.
        pm.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < SHADOW_TEX_H; y++) {
            for (int x = 0; x < SHADOW_TEX_W; x++) {
                pm.drawPixel(x, y, 0);
            }
        }

        // Canopy lobes: {centerX, centerY, radius, phase}
        float[][] lobes = new float[][] {
                {24f, 18f, 14.0f, 0.0f},
                {17f, 16f, 10.0f, 1.2f},
                {31f, 16f, 10.0f, 2.7f},
                {19f, 25f, 9.5f,  3.5f},
                {29f, 25f, 9.5f,  5.1f},
                {24f, 29f, 8.5f,  2.1f}
        };
        for (int py = 0; py < SHADOW_TEX_H; py++) {
            for (int px = 0; px < SHADOW_TEX_W; px++) {
                // Coverage is the larger of trunk and canopy, then dimmed by the dapples.
                float intensity = 0f;
                // ---- Trunk ----
                float dx = px - ORIGIN_X;
                float dy = py - ORIGIN_Y;
                // The trunk spans from one row above the origin to 14 below, its half-width
                // growing from 7 to 13 pixels. Example: dy 7 gives t 0.5 and half-width 10; at dx
                // 5 the alpha is 0.88·(1-0.25) = 0.66.
                if (dy >= -1f && dy <= 14f) {
                    float t = Math.max(0f, dy) / 14f;
                    float hw = 7f + 6f * t;            // widens toward the canopy
                    if (Math.abs(dx) <= hw) {
                        float trunkAlpha = 0.88f * (1f - (float) Math.pow(Math.abs(dx) / hw, 2.0));
                        if (trunkAlpha > intensity) intensity = trunkAlpha;
                    }
                }
                // ---- Canopy lobes ----
                if (dy >= 3f) {
                    // Keeps the smallest distance-to-radius ratio over all lobes, so the union of
                    // lobes decides coverage.
                    float minNorm = 999f;
                    for (float[] lobe : lobes) {
                        float lx = lobe[0], ly = lobe[1], lr = lobe[2], phase = lobe[3];
                        float ldx = px - lx;
                        float ldy = (py - ly) * 1.15f;     // vertical squash
                        float dist = (float) Math.sqrt(ldx * ldx + ldy * ldy);
                        float angle = (float) Math.atan2(ldy, ldx);
                        // Six ripples around each lobe, changing its radius by up to 0.9 pixels;
                        // each lobe's phase shifts its ripple pattern.
                        float ripple = (float) (Math.sin(angle * 6.0f + phase) * 0.9f); // wavy leaf outline
                        float effR = lr + ripple;
                        float norm = dist / effR;
                        if (norm < minNorm) minNorm = norm;
                    }
                    // Full canopy alpha 0.72 inside 60% of the rippled radius, smoothstep fade to
                    // zero at 115%. Example: a ratio of 0.875 gives p 0.5, s 0.5, canopy 0.36.
                    if (minNorm < 1.15f) {
                        float canopy;
                        if (minNorm <= 0.60f) {
                            canopy = 0.72f;
                        } else {
                            float p = (minNorm - 0.60f) / (1.15f - 0.60f); // 0..1
                            float s = p * p * (3f - 2f * p);     // smoothstep
                            canopy = 0.72f * (1f - s);
                        }
                        if (canopy > intensity) intensity = canopy;
                    }
                }
                // Lighter gaps in the canopy.
                float[][] dapples = new float[][] { {22f, 17f, 1.8f}, {27f, 21f, 1.5f} };
                for (float[] dap : dapples) {
                    float ddx = px - dap[0];
                    float ddy = py - dap[1];
                    float ddist = (float) Math.sqrt(ddx * ddx + ddy * ddy);
                    // Scales intensity down by up to 55% at the dapple center, linearly less
                    // toward its radius; at the exact center pixel it keeps 45%.
                    if (ddist < dap[2]) {
                        intensity *= (1f - 0.55f * (1f - ddist / dap[2]));
                    }
                }
                // Pixels at or below 0.02 keep the transparent zero from the clearing pass.
                if (intensity > 0.02f) {
                    int a = Math.min(255, Math.max(0, (int) (intensity * 255f)));
                    int col = 0x0A081600 | a;
                    pm.drawPixel(px, py, col);
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // inner class: dynamic light source visual
    // -----------------------------------------------------------------------

    /**
     * Draws the sunbeam, motes, tree shadow and flank shadows; all positions are derived from the parent each frame.
     */
    public static class DynamicLightShadowVisual extends Tilemap {

        /**
         * The owning TreeShadow; update() writes the tree center and width back into it.
         */
        private final TreeShadow parent;
        /**
         * Light anchor refreshed in update(); curLightX and curLightY are what the beam, glow and
         * motes are positioned from.
         */
        private float baseLightX, baseLightY;
        private final WallSide side;
        private float curLightX, curLightY;

        // Tree foot point in pixels
        private float treeBottomCenterX, treeBottomCenterY;
        /**
         * Room center in pixels, fixed when the visual is built.
         */
        private final float roomCenterX;
        private final float roomCenterY;

        private final Halo wallGlow;
        /**
         * Seconds into the sun cycle: set from the wall clock, advanced by Game.elapsed, and reset
         * to the clock every 5 seconds.
         */
        private float time = 0f;
        /**
         * Fade factor in 0..1 applied to every alpha; it starts at 1, so a visual built while the
         * hero is outside fades out over half a second.
         */
        private float playerIntensity = 1f;

        private final SmartTexture naturalBeamTex;
        /**
         * One quad of the sunbeam trapezoid, rewritten each update.
         */
        private final FloatBuffer beamQuadBuf;

        /**
         * Plain white texture tinted by the shader to draw solid obstacle shadows.
         */
        private final SmartTexture solidWhiteTex;
        private final SmartTexture flankTex;
        private final FloatBuffer leftFlankBuf, rightFlankBuf;
        private final SmartTexture radialSoftTex;
        /**
         * Reused model matrix, set to identity before raw quad draws because their vertices are
         * already in world pixels.
         */
        private final float[] scratchMatrix = new float[16];

        // Dust motes floating along the sunbeam
        private final ArrayList<SunMote> motes = new ArrayList<>();
        /**
         * Seconds since the last clock sync.
         */
        private float syncTimer = 0f;

        private static class SunMote {
            /**
             * distNorm is the 0..1 position along the beam, lateralNorm a signed offset across it;
             * the rest drive speed, sway, bob, size and twinkle.
             */
            float distNorm, lateralNorm, speed, lateralSpeed, lateralAmp;
            float bobSpeed, bobAmp, size, phase, twinkleSpeed;
        }

        // Walls, grass and item heaps inside the room that could cast small shadows
        private static class ObstacleItem {
            /**
             * Pixel center of a cell and a shadow radius in pixels.
             */
            float x, y, radius;
        }
        private final ArrayList<ObstacleItem> secondaryObstacles = new ArrayList<>();
        /**
         * Set once a scan finishes, so the room is scanned only on the first update() that finds a
         * level loaded.
         */
        private boolean obstaclesScanned = false;

        /**
         * Scratch quad shared by the glow, each mote and each obstacle shadow; it is rewritten
         * before every draw.
         */
        private final FloatBuffer quadBuf;
        // Current sun color and elevation
        private float currentSunR = 1.0f, currentSunG = 0.94f, currentSunB = 0.70f;
        private float currentElevation = 0.5f;

        public DynamicLightShadowVisual(SmartTexture shadowTx, SmartTexture beamTx, SmartTexture flankTx, SmartTexture radialSoftTx,
                                         TreeShadow parent, float baseLightX, float baseLightY, WallSide side) {
            // The silhouette texture is the Tilemap's only frame.
            super(shadowTx, new TextureFilm(shadowTx, SHADOW_TEX_W, SHADOW_TEX_H));
            this.parent = parent;
            this.baseLightX = baseLightX;
            this.baseLightY = baseLightY;
            this.side = side;
            this.naturalBeamTex = beamTx;
            this.flankTex = flankTx;
            this.radialSoftTex = radialSoftTx;

            this.treeBottomCenterX = parent.treeCX * DungeonTilemap.SIZE;
            this.treeBottomCenterY = parent.treeCY * DungeonTilemap.SIZE;
            this.roomCenterX = (parent.tileX + parent.tileW / 2f) * DungeonTilemap.SIZE;
            this.roomCenterY = (parent.tileY + parent.tileH / 2f) * DungeonTilemap.SIZE;

            // A one-cell map holding frame 0 draws the silhouette once.
            map(new int[]{0}, 1);
            // The origin is the rotation and scale pivot at the trunk base; subtracting it from
            // the foot point in x and y places that pivot on the tree foot.
            origin.set(ORIGIN_X, ORIGIN_Y);
            x = treeBottomCenterX - ORIGIN_X;
            y = treeBottomCenterY - ORIGIN_Y;

            wallGlow = null;

            // A solid white texture, later tinted near-black for obstacle shadows.
            this.solidWhiteTex = TextureCache.createSolid(0xFFFFFFFF);
            // Each buffer holds one quad: 4 vertices of (x, y, u, v)
            this.beamQuadBuf = ByteBuffer.allocateDirect(4 * 4 * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
            this.leftFlankBuf  = ByteBuffer.allocateDirect(4 * 4 * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
            this.rightFlankBuf = ByteBuffer.allocateDirect(4 * 4 * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
            this.quadBuf = ByteBuffer.allocateDirect(4 * 4 * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();

            this.curLightX = baseLightX;
            this.curLightY = baseLightY;

            // Seeds time before the first update so the sun starts at the current point of the
            // cycle.
            syncWithRealTime();

            // Thirty-two motes with random start points spread along the beam; lateralNorm falls
            // in -0.95..0.95 and speed in 7..16 pixels per second along the beam.
            for (int i = 0; i < 32; i++) {
                SunMote m = new SunMote();
                m.distNorm = Random.Float();
                m.lateralNorm = (Random.Float() - 0.5f) * 1.9f;
                m.speed       = 7f + Random.Float() * 9f;
                m.lateralSpeed = 0.5f + Random.Float() * 1.1f;
                m.lateralAmp   = 2.5f + Random.Float() * 3.0f;
                m.bobSpeed     = 0.8f + Random.Float() * 1.2f;
                m.bobAmp       = 1.2f + Random.Float() * 1.6f;
                m.size         = 1.3f + Random.Float() * 0.8f;
                m.phase        = Random.Float() * 6.28f;
                m.twinkleSpeed = 1.5f + Random.Float() * 2.0f;
                motes.add(m);
            }
        }

        // Maps the wall clock onto the 720-second (12-minute) sun cycle.
        public void syncWithRealTime() {
            // Only minute, second and millisecond are used, so the cycle repeats every 12 clock
            // minutes. Example: minute 27, second 30, 250 ms gives (27 % 12)·60 + 30.25 = 210.25
            // seconds. Any exception leaves time unchanged.
            try {
                Calendar cal = Calendar.getInstance();
                int minute = cal.get(Calendar.MINUTE);
                int second = cal.get(Calendar.SECOND);
                int millis = cal.get(Calendar.MILLISECOND);
                time = (minute % 12) * 60f + second + millis / 1000f;
            } catch (Exception ignored) {}
        }

        @Override
        public Camera camera() {
            // Draws through the main camera so the world-pixel quads line up with the level.
            return Camera.main;
        }

        // Collects obstacles inside the room, skipping the cells around the tree.
        private void scanSecondaryObstacles() {
            // Without a level nothing is scanned and the flag stays false, so the scan runs again
            // later.
            if (Dungeon.level == null) return;
            secondaryObstacles.clear();
            int lvlW = Dungeon.level.width();
            // Interior cells only, skipping the room's outer ring.
            for (int ty = parent.tileY + 1; ty < parent.tileY + parent.tileH - 1; ty++) {
                for (int tx = parent.tileX + 1; tx < parent.tileX + parent.tileW - 1; tx++) {
                    // Skips cells within 1.2 tiles of the trunk column and of row floor(treeCY -
                    // 0.5). Example: treeCX 11.5 and treeCY 5.0 skip columns 11 and 12 and rows 3
                    // to 5 together.
                    if (Math.abs(tx - parent.treeCX) < 1.2f && Math.abs(ty - Math.floor(parent.treeCY - 0.5f)) < 1.2f) continue;

                    int c = tx + ty * lvlW;
                    boolean isObstacle = false;
                    float r = 4f;

                    // HIGH_GRASS and GRASS get radii of 5 and 3.5. Any other cell counts only
                    // if it holds a non-empty heap.
                    if (Dungeon.level.map[c] == Terrain.HIGH_GRASS) {
                        isObstacle = true;
                        r = 5f;
                    } else if (Dungeon.level.map[c] == Terrain.GRASS) {
                        isObstacle = true;
                        r = 3.5f;
                    } else {
                        // The heap is looked up by cell index; an empty heap does not count.
                        Heap h = Dungeon.level.heaps.get(c);
                        if (h != null && !h.isEmpty()) {
                            isObstacle = true;
                            r = 4f;
                        }
                    }

                    if (isObstacle) {
                        ObstacleItem obs = new ObstacleItem();
                        // Obstacle position is the cell center in pixels.
                        obs.x = (tx + 0.5f) * DungeonTilemap.SIZE;
                        obs.y = (ty + 0.5f) * DungeonTilemap.SIZE;
                        obs.radius = r;
                        secondaryObstacles.add(obs);
                    }
                }
            }
            obstaclesScanned = true;
        }

        @Override
        public void update() {
            super.update();
            // Advances the sun cycle by real frame time between clock syncs.
            time += Game.elapsed;

            if (!obstaclesScanned && Dungeon.level != null) {
                scanSecondaryObstacles();
            }

            // Follow the bound tree feature and sync its foot point back to the parent.
            TreeFeature boundTree = parent.findTreeFeature();
            if (boundTree != null) {
                // Same foot point rule as ensureTreeCoordinates, reapplied each frame so a moved
                // or retyped tree is followed; treeVisH is not touched here.
                int w = (boundTree.treeType != null) ? boundTree.treeType.width : boundTree.tileW;
                treeBottomCenterX = (boundTree.tileX + w / 2f) * DungeonTilemap.SIZE;
                treeBottomCenterY = (boundTree.tileY + 1f) * DungeonTilemap.SIZE;

                parent.treeCX = boundTree.tileX + w / 2f;
                parent.treeCY = boundTree.tileY + 1f;
                parent.treeVisW = w;

                // Anchor 48 pixels left of the foot and 0.4 tiles below the room's top edge.
                baseLightX = treeBottomCenterX - 48f;
                baseLightY = (parent.tileY + 0.40f) * DungeonTilemap.SIZE;
            } else {
                // With no bound feature, the terrain scan or room center supplies the foot point
                // each frame.
                parent.ensureTreeCoordinates();
                treeBottomCenterX = parent.treeCX * DungeonTilemap.SIZE;
                treeBottomCenterY = parent.treeCY * DungeonTilemap.SIZE;
                baseLightX = treeBottomCenterX - 48f;
                baseLightY = (parent.tileY + 0.40f) * DungeonTilemap.SIZE;
            }

            // The effect is shown only while the hero is inside the room; the whole room is then revealed.
            boolean nearRoom = false;
            if (Dungeon.hero != null && Dungeon.level != null) {
                 int pos = Dungeon.hero.pos;
                 int w = Dungeon.level.width();
                 // Splits the hero cell into column and row using the level width.
                 int hx = pos % w;
                 int hy = pos / w;
                 nearRoom = (hx >= parent.tileX && hx < parent.tileX + parent.tileW && hy >= parent.tileY && hy < parent.tileY + parent.tileH);

                 if (nearRoom) {
                     boolean updated = false;
                     // Marks every cell of the room, walls included, as seen, visited and mapped;
                     // the fog refresh runs only when at least one cell changed.
                     for (int ry = parent.tileY; ry < parent.tileY + parent.tileH; ry++) {
                         for (int rx = parent.tileX; rx < parent.tileX + parent.tileW; rx++) {
                             int c = rx + ry * w;
                             // Keeps the index inside the level arrays.
                             if (c >= 0 && c < Dungeon.level.length()) {
                                 if (!Dungeon.level.heroFOV[c] || !Dungeon.level.visited[c]) {
                                     Dungeon.level.heroFOV[c] = true;
                                     Dungeon.level.visited[c] = true;
                                     Dungeon.level.mapped[c] = true;
                                     updated = true;
                                 }
                             }
                         }
                     }
                     if (updated) {
                         GameScene.updateFog(parent.tileX, parent.tileY, parent.tileW, parent.tileH);
                     }
                 }
            }

            // Re-sync with the wall clock every 5 seconds.
            syncTimer += Game.elapsed;
            // Syncing only every 5 seconds keeps Calendar lookups off most frames.
            if (syncTimer >= 5.0f) {
                syncTimer = 0f;
                syncWithRealTime();
            }

            // Fade in / out
            float target = nearRoom ? 1f : 0f;
            if (playerIntensity < target) {
                playerIntensity = Math.min(target, playerIntensity + Game.elapsed * 2.5f);
            } else if (playerIntensity > target) {
                playerIntensity = Math.max(target, playerIntensity - Game.elapsed * 2.0f);
            }

            // Fully faded out: hide everything and turn off the tree's lighting.
            if (playerIntensity <= 0.005f) {
                // Zeroes the silhouette's alpha multiplier.
                am = 0f;
                if (wallGlow != null) ((Halo)wallGlow).visible = false;
                TreeFeature tf = parent.findTreeFeature();
                if (tf != null) tf.setLightIntensity(0f);
                // Returning here skips the light, mesh and tree-lighting updates, so the quads
                // keep their last frame until the hero returns.
                return;
            }

            // The light source sits above the room, to the right of the tree.
            float baseSkylightX = treeBottomCenterX + 26f;
            float baseSkylightY = (parent.tileY - 0.7f) * DungeonTilemap.SIZE;

            this.curLightX = baseSkylightX;
            this.curLightY = baseSkylightY;

            // 720-second day cycle
            float cycleDuration = 720f;
            // Phase runs 0..2π over 720 s; sin(phase - π/2) equals -cos(phase), giving -1 at 0 s,
            // 0 at 180 s, +1 at 360 s and 0 at 540 s.
            float cyclePhase = (time % cycleDuration) / cycleDuration * (float)(2.0 * Math.PI);
            float normTime = (float)Math.sin(cyclePhase - Math.PI / 2.0);

            // Elevation in [0.5, 1]
            float elevation = 0.5f + 0.5f * (1f - Math.abs(normTime));
            // Example: at 180 s the zero normTime gives elevation 1; at 0 or 360 s it is 0.5, so
            // the sun peaks twice per cycle.
            currentElevation = elevation;
            // Warmer light at low elevation
            currentSunR = 1.0f;
            // At elevation 0.5 the color is (1, 0.87, 0.675); at 1 it is (1, 0.98, 0.90).
            currentSunG = 0.76f + 0.22f * elevation;
            currentSunB = 0.45f + 0.45f * elevation;

            // Vector from the light to a point 2 pixels left of and 14 above the foot, shared by
            // the shadow angle, beam and motes.
            float ldx = treeBottomCenterX - 2f - curLightX;
            float ldy = treeBottomCenterY - 14f - curLightY;
            float beamDist = (float)Math.hypot(ldx, ldy);
            // The floor of 1 keeps the later divisions finite when the light sits on the target.
            if (beamDist < 1f) beamDist = 1f;

            // atan2(ldx, ldy) measures from the +y axis toward +x, so a light straight above the
            // target gives 0 and an unrotated shadow; the sign flips for angle.
            float shadowAngle = (float)Math.toDegrees(Math.atan2(ldx, ldy));

            this.x = treeBottomCenterX - ORIGIN_X;
            this.y = treeBottomCenterY - ORIGIN_Y;
            this.angle = -shadowAngle;

            // Shadow scale follows the tree width; lower sun gives a longer shadow.
            float uniformScale = Math.max(1f, parent.treeVisW / 2f * 1.5f);
            // Ranges from 1.025 at elevation 0.5 down to 0.75 at 1, and stretches only the
            // vertical axis.
            float lengthFactor = 0.75f + 0.55f * (1f - elevation);
            this.scale.set(uniformScale, uniformScale * lengthFactor);

            this.am = playerIntensity;

            // Pass the sun direction and color to the tree feature.
            TreeFeature tf = parent.findTreeFeature();
            if (tf != null) {
                // Direction from 16 pixels above the foot toward the light, divided by beamDist.
                float dirSunX = (curLightX - treeBottomCenterX) / beamDist;
                float dirSunY = (curLightY - (treeBottomCenterY - 16f)) / beamDist;
                tf.updateSunLighting(dirSunX, dirSunY, currentSunR, currentSunG, currentSunB, elevation, playerIntensity);
            }

            updateDirectionalGodRayMesh(ldx, ldy, beamDist);

            // With cloudScale 1, every (2 - cloudScale) factor in the flank sizes reduces to 1.
            updateFlankShadowMeshes(ldx, ldy, shadowAngle, 1f);
        }

        /**
         * Builds the sunbeam quad: a trapezoid starting at the light source and widening
         * along the direction toward the tree, extending past it.
         */
        private void updateDirectionalGodRayMesh(float ldx, float ldy, float beamDist) {
            float dirX = ldx / beamDist;
            float dirY = ldy / beamDist;
            // The direction rotated 90 degrees, used for the beam's width.
            float perpX = -dirY;
            float perpY =  dirX;

            float beamOverhang = 110f;                         // length past the tree
            float topHalfW   = 44f;
            float botHalfW   = 90f;
            float totalLen   = beamDist + beamOverhang;

            // Top edge 88 pixels wide on the light, bottom edge 180 wide and 110 pixels past the
            // target. Vertices run top-left, top-right, bottom-right, bottom-left, with u across
            // and v along as the beam texture is painted.
            float x1 = curLightX - perpX * topHalfW,         y1 = curLightY - perpY * topHalfW;
            float x2 = curLightX + perpX * topHalfW,         y2 = curLightY + perpY * topHalfW;
            float x3 = curLightX + dirX * totalLen + perpX * botHalfW,    y3 = curLightY + dirY * totalLen + perpY * botHalfW;
            float x4 = curLightX + dirX * totalLen - perpX * botHalfW,    y4 = curLightY + dirY * totalLen - perpY * botHalfW;

            beamQuadBuf.position(0);
            beamQuadBuf.put(x1).put(y1).put(0f).put(0f);
            beamQuadBuf.put(x2).put(y2).put(1f).put(0f);
            beamQuadBuf.put(x3).put(y3).put(1f).put(1f);
            beamQuadBuf.put(x4).put(y4).put(0f).put(1f);
            // Rewinds so drawQuad reads the quad from the start.
            beamQuadBuf.position(0);
        }

        /**
         * Builds the left and right flank shadow quads beside the tree foot; their size
         * depends on the horizontal offset of the light.
         */
        private void updateFlankShadowMeshes(float ldx, float ldy, float shadowAngle, float cloudScale) {
            // ldx over 60 pixels, clamped to -1..1: negative when the light is right of the
            // target. With the light 26 pixels right of the foot, ldx is -28 and clamped is about
            // -0.467.
            float clamped = Math.max(-1f, Math.min(1f, ldx / 60f));

            // The two flanks swap formulas by sign, so the one away from the light grows. At
            // -0.467: left half-width about 27.1, half-length 41.1; right half-width 10.1,
            // half-length 13.2.
            float lWidth = clamped >= 0 ? 14f * Math.max(0.28f, 1f - clamped * 0.6f) * (2f - cloudScale) : 22f * (1f + clamped * -0.5f) * cloudScale;
            float lLength = clamped >= 0 ? 18f * (0.85f - clamped * 0.25f) * cloudScale : 34f * (1f + clamped * -0.45f) * cloudScale;
            float lx = treeBottomCenterX - 9f, ly = treeBottomCenterY - 1f;
            // The left flank turns with 0.65 of the shadow angle and the right with 1.15.
            fillRotatedQuad(leftFlankBuf, lx, ly, lWidth, lLength, -shadowAngle * 0.65f);

            float rWidth = clamped >= 0 ? 22f * (1f + clamped * 0.5f) * cloudScale : 14f * Math.max(0.28f, 1f + clamped * 0.6f) * (2f - cloudScale);
            float rLength = clamped >= 0 ? 34f * (1f + clamped * 0.45f) * cloudScale : 18f * (0.85f + clamped * 0.25f) * cloudScale;
            float rx = treeBottomCenterX + 12f, ry = treeBottomCenterY + 6f;
            fillRotatedQuad(rightFlankBuf, rx, ry, rWidth, rLength, -shadowAngle * 1.15f);
        }

        /** Writes a quad centered at (cx, cy) with half sizes hw/hl, rotated by deg degrees. */
        private static void fillRotatedQuad(FloatBuffer buf, float cx, float cy, float hw, float hl, float deg) {
            // Standard 2D rotation of each corner offset before adding the center.
            float rad = (float) Math.toRadians(deg);
            float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
            // (-hw,-hl) (hw,-hl) (hw,hl) (-hw,hl)
            float x1 = cx + (-hw * cos - (-hl) * sin), y1 = cy + (-hw * sin + (-hl) * cos);
            float x2 = cx + ( hw * cos - (-hl) * sin), y2 = cy + ( hw * sin + (-hl) * cos);
            float x3 = cx + ( hw * cos - ( hl) * sin), y3 = cy + ( hw * sin + ( hl) * cos);
            float x4 = cx + (-hw * cos - ( hl) * sin), y4 = cy + (-hw * sin + ( hl) * cos);
            // Rewinds before and after writing so drawQuad starts at the first vertex.
            buf.position(0);
            buf.put(x1).put(y1).put(0f).put(0f);
            buf.put(x2).put(y2).put(1f).put(0f);
            buf.put(x3).put(y3).put(1f).put(1f);
            buf.put(x4).put(y4).put(0f).put(1f);
            buf.position(0);
        }

        @Override
        public void draw() {
            // Draws nothing while faded out, matching the early return in update().
            if (playerIntensity <= 0.005f) return;

            // 1. Sunbeam
            drawDirectionalGodRay();

            // 2. Dust motes
            drawSunMotes();

            // 3. Tree shadow and flank shadows, only while a tree feature exists
            if (parent.findTreeFeature() != null) {
                Blending.setNormalMode();
                // Renders the silhouette with the angle, scale and alpha set in update().
                super.draw();

                drawFlankShadows();
            }
        }

        private void drawFlankShadows() {
            // Flank quads are drawn raw in world pixels with the flank texture.
            NoosaScript script = NoosaScript.get();
            flankTex.bind();
            script.camera(camera());
            Matrix.setIdentity(scratchMatrix);
            script.uModel.valueM4(scratchMatrix);

            Blending.setNormalMode();

            // The right flank is drawn darker, 0.88 against 0.78, and after the left.
            float lAlpha = 0.78f * playerIntensity;
            // The first four values multiply the texture's color and alpha; the last four are
            // added, here zero.
            script.lighting(0.04f, 0.03f, 0.08f, lAlpha, 0f, 0f, 0f, 0f);
            script.drawQuad(leftFlankBuf);

            float rAlpha = 0.88f * playerIntensity;
            script.lighting(0.04f, 0.03f, 0.08f, rAlpha, 0f, 0f, 0f, 0f);
            script.drawQuad(rightFlankBuf);
        }

        /** Draws the sunbeam and a soft glow at the light source, additively blended. */
        private void drawDirectionalGodRay() {
            NoosaScript script = NoosaScript.get();

            // The beam quad is in world pixels, so the model matrix is identity.
            naturalBeamTex.bind();
            Matrix.setIdentity(scratchMatrix);
            script.uModel.valueM4(scratchMatrix);
            // Beam alpha is 0.34 at elevation 0.5 and 0.40 at 1, times the fade.
            float rayAlpha = (0.28f + 0.12f * currentElevation) * playerIntensity;
            script.lighting(currentSunR, currentSunG, currentSunB, rayAlpha, 0f, 0f, 0f, 0f);
            script.camera(camera());

            // Light mode blends additively, so the beam brightens whatever lies beneath.
            Blending.setLightMode();

            script.drawQuad(beamQuadBuf);

            radialSoftTex.bind();
            float glowAlpha = 0.22f * playerIntensity;
            script.lighting(currentSunR, currentSunG, currentSunB, glowAlpha, 0f, 0f, 0f, 0f);
            // A 96 by 32 pixel glow centered 8 pixels below the light.
            fillRotatedQuad(quadBuf, curLightX, curLightY + 8f, 48f, 16f, 0f);
            script.drawQuad(quadBuf);

            // Restores normal blending so later draws are not added.
            Blending.setNormalMode();
        }

        /** Moves the dust motes along the beam and draws them, brightest in the middle of the beam. */
        private void drawSunMotes() {
            // With no motes, the texture bind and matrix setup are skipped.
            if (motes.isEmpty()) return;
            NoosaScript script = NoosaScript.get();
            radialSoftTex.bind();
            script.camera(camera());
            Matrix.setIdentity(scratchMatrix);
            script.uModel.valueM4(scratchMatrix);

            // Repeats the beam geometry from update() and the mesh so motes stay inside the
            // trapezoid.
            float ldx = treeBottomCenterX - 2f - curLightX;
            float ldy = treeBottomCenterY - 14f - curLightY;
            float beamDist = (float)Math.hypot(ldx, ldy);
            if (beamDist < 1f) beamDist = 1f;

            float dirX = ldx / beamDist;
            float dirY = ldy / beamDist;
            float perpX = -dirY;  // across the beam
            float perpY =  dirX;

            float totalLen = beamDist + 110f;
            float topHalfW = 44f;
            float botHalfW = 90f;

            for (SunMote m : motes) {
                    // Advances by speed pixels per second along the beam and wraps past 1.
                    // Example: speed 10, beam length 200, 0.1 s elapsed adds 0.005.
                    m.distNorm += Game.elapsed * m.speed / totalLen;
                    if (m.distNorm > 1.0f) {
                        m.distNorm -= 1.0f;
                    }

                    float distAlong = m.distNorm * totalLen;
                    // Equals distNorm, used as the 0..1 position along the beam.
                    float progress = distAlong / totalLen; // 0 ~ 1

                // Beam half-width at this point, interpolated from 44 to 90 like the trapezoid.
                float curHalfW = topHalfW + (botHalfW - topHalfW) * progress;
                float sway = (float)Math.sin(time * m.lateralSpeed + m.phase) * m.lateralAmp;
                float bob = (float)Math.cos(time * m.bobSpeed + m.phase * 1.5f) * m.bobAmp;

                // The base offset stays within 78% of the local half-width; sway adds up to about
                // 5.5 pixels more.
                float perpOffset = m.lateralNorm * curHalfW * 0.78f + sway;
                float wx = curLightX + dirX * distAlong + perpX * perpOffset;
                float wy = curLightY + dirY * distAlong + perpY * perpOffset + bob;

                float twinkle = 0.75f + 0.25f * (float)Math.sin(time * m.twinkleSpeed + m.phase);
                // sin(progress·π) fades motes in near the light and out at the far end; peak alpha
                // is 0.35 times the fade.
                float alpha = (float)Math.sin(progress * Math.PI) * twinkle * 0.35f * playerIntensity;

                    // Faint motes are skipped without a draw call.
                    if (alpha <= 0.02f) continue;

                script.lighting(currentSunR, currentSunG * 0.92f, currentSunB * 0.60f, alpha, 0f, 0f, 0f, 0f);

                quadBuf.position(0);
                float s = m.size;
                // A square of side size anchored at its top-left corner.
                quadBuf.put(wx).put(wy).put(0f).put(0f);
                quadBuf.put(wx + s).put(wy).put(1f).put(0f);
                quadBuf.put(wx + s).put(wy + s).put(1f).put(1f);
                quadBuf.put(wx).put(wy + s).put(0f).put(1f);
                quadBuf.position(0);

                // Blending is switched per mote and restored after each draw.
                Blending.setLightMode();
                script.drawQuad(quadBuf);
                Blending.setNormalMode();
            }
        }

        /**
         * Draws a short shadow behind each scanned obstacle, pointing away from the light.
         */
        private void drawSecondaryObstacleShadows() {
            // Uses the list filled by scanSecondaryObstacles.
            if (secondaryObstacles.isEmpty()) return;

            NoosaScript script = NoosaScript.get();
            solidWhiteTex.bind();
            script.camera(camera());

            // One faint near-black tint applies to every obstacle shadow.
            float shadowAlpha = 0.25f * playerIntensity;
            script.lighting(0.04f, 0.03f, 0.08f, shadowAlpha, 0f, 0f, 0f, 0f);
            Blending.setNormalMode();

            for (ObstacleItem obs : secondaryObstacles) {
                float odx = obs.x - curLightX;
                float ody = obs.y - curLightY;
                float odist = (float)Math.sqrt(odx*odx + ody*ody);
                // Skips obstacles within a pixel of the light, where the direction is undefined.
                if (odist < 1f) continue;

                float dirX = odx / odist;
                float dirY = ody / odist;
                float perpX = -dirY;
                float perpY =  dirX;

                float r = obs.radius;
                // Length is 2.2 times the radius: high grass with radius 5 gives 11 pixels,
                // widening from 10 pixels at the obstacle to 14 at the far end.
                float len = r * 2.2f;

                float x1 = obs.x - perpX * r,           y1 = obs.y - perpY * r;
                float x2 = obs.x + perpX * r,           y2 = obs.y + perpY * r;
                float x3 = x2 + dirX * len + perpX * (r * 0.4f), y3 = y2 + dirY * len + perpY * (r * 0.4f);
                float x4 = x1 + dirX * len - perpX * (r * 0.4f), y4 = y1 + dirY * len - perpY * (r * 0.4f);

                quadBuf.position(0);
                quadBuf.put(x1).put(y1).put(0f).put(0f);
                quadBuf.put(x2).put(y2).put(1f).put(0f);
                quadBuf.put(x3).put(y3).put(1f).put(1f);
                quadBuf.put(x4).put(y4).put(0f).put(1f);
                quadBuf.position(0);

                // Quads are in world pixels, so the model matrix is identity.
                Matrix.setIdentity(scratchMatrix);
                script.uModel.valueM4(scratchMatrix);

                script.drawQuad(quadBuf);
            }
        }

        @Override
        public void destroy() {
            super.destroy();
            // Removes the glow halo if one was set.
            if (wallGlow != null) wallGlow.killAndErase();
        }

        /**
         * Returns the shared NoosaScript, the same one the raw quad draws use.
         */
        @Override
        protected NoosaScript script() { return NoosaScript.get(); }
    }
}
