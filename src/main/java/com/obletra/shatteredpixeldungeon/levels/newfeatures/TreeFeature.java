/*
 * Models a tree that covers several cells of a level as a custom tilemap. It records the cells it
 * covers, its type, its fruit state and its hit points, and turns hero clicks on those cells into
 * harvesting, chopping or walking closer. The canopy is a Tilemap built in create. Its per-frame
 * update fades the canopy when the hero stands behind it, runs a damped sway started by shake, and
 * drives rim and shadow overlays chosen from seven cached textures that are built pixel by pixel.
 * Sun direction pushed in through updateSunLighting overrides torch lighting for a quarter second
 * after each call. Felling, burning and remove all restore the stored terrain on every covered
 * cell, detach matching TreeShadow tiles and kill the visuals; state round-trips through a Bundle.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Light;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.SmokeParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.WoodParticle;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.materials.WoodMaterial;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.surface.WeatherCoat;
import com.obletra.shatteredpixeldungeon.weather.surface.WeatherSurface;
import com.obletra.shatteredpixeldungeon.weather.surface.WeatherSurfaces;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Tilemap;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class TreeFeature extends CustomTilemap implements WorldAndDropHook, WeatherSurface {

    /**
     * Answers true only for cells in occupiedCells, the same footprint list that clicks, findAt
     * and removal use.
     */
    @Override
    public boolean weatherGroundUnder(int cell) {
        return occupiedCells.contains(cell);
    }

    /**
     * Null only on an instance from the no-argument constructor before restoreFromBundle runs;
     * many methods fall back to width 1 or a default name while it is null.
     */
    public TreeType treeType;
    /**
     * Top-left cell of the footprint as a flat index (x + y * level width); the footprint grows
     * rightward and downward from it.
     */
    public int rootCell;
    /**
     * Starts true, so a new tree can be harvested once; harvest clears it and updateFrame then
     * shows the harvested frame.
     */
    public boolean hasFruit = true;
    /**
     * Starts at treeType.maxHp; chop subtracts damage and can push it below zero, which is why
     * messages clamp it with Math.max(0, hp).
     */
    public int hp;
    /**
     * Terrain that remove writes back into every occupied cell; burnDown overwrites it with EMBERS
     * first.
     */
    public int originalTerrain = Terrain.GRASS;

    /**
     * Flat cell indices covered by the tree, in the order the constructor adds them; saved as an
     * int array and rebuilt on restore if empty.
     */
    public ArrayList<Integer> occupiedCells = new ArrayList<>();

    /**
     * Overlay tilemap that uses the rim texture of currentSunBin; drawn after the canopy with
     * light blending and tinted by currentSunR/G/B.
     */
    public Tilemap rimVisual = null;
    /**
     * Created lazily on the first visible draw and destroyed in remove.
     */
    private WeatherCoat weatherCoat;
    /**
     * One-element frame array handed to the weather coat; updateFrame keeps its value equal to the
     * frame shown on the canopy.
     */
    private final int[] coatFrame = {0};
    /**
     * Overlay tilemap that uses the shadow texture of currentSunBin; drawn before the canopy with
     * normal blending.
     */
    public Tilemap shadowRimVisual = null;
    /**
     * Per-bin caches shared by every tree; each of the bins 0 to 6 maps to one light direction,
     * and a bin's texture is built on its first request.
     */
    private static final SmartTexture[] rimTextures = new SmartTexture[7];
    private static final SmartTexture[] shadowRimTextures = new SmartTexture[7];
    /**
     * -1 means no bin has been chosen yet, and create then uses bin 1; any later change swaps both
     * overlay textures.
     */
    public int currentSunBin = -1;
    /**
     * Tint applied to the rim overlay; set either by updateSunLighting or by the torch colours
     * picked in updateDynamicLighting.
     */
    public float currentSunR = 1f, currentSunG = 0.94f, currentSunB = 0.7f;
    /**
     * Scales both overlays' alpha; at 0.01 or below neither overlay is drawn.
     */
    public float lightIntensity = 0f;
    /**
     * Counts down from 0.25 s after each updateSunLighting call; while it is positive,
     * updateDynamicLighting changes nothing.
     */
    private float sunLightTimer = 0f;

    /**
     * Starts at 1, past swayDuration, so no sway runs until shake resets it to 0.
     */
    private float swayTime = 1f;
    private float swayDuration = 0.55f;
    private float maxSwayAngle = 0f;

    /**
     * Uses the same default intensity that harvest passes.
     */
    public void shake() {
        shake(4.2f);
    }

    /**
     * Restarts the swing from zero, so a shake during a running sway replaces it rather than
     * adding to it.
     */
    public void shake(float intensity) {
        swayTime = 0f;
        swayDuration = 0.55f;
        maxSwayAngle = intensity;
    }

    /**
     * Called every frame from the canopy's update. It advances by Game.elapsed and writes one
     * shared angle to all three tilemaps, so the overlays turn with the canopy.
     */
    private void updateSway() {
        if (swayTime < swayDuration) {
            swayTime += Game.elapsed;
            float progress = swayTime / swayDuration;
            
            if (progress >= 1f) {
                // Swing is finished: fully snap vanilla tilemaps back to true per-tile rotation (0)
                if (vis != null) vis.angle = 0f;
                if (rimVisual != null) rimVisual.angle = 0f;
                if (shadowRimVisual != null) shadowRimVisual.angle = 0f;
            } else {
                // The squared damping shrinks the swing to zero while the sine makes 3.5 full
                // cycles. At intensity 4.2 and progress 0.5, sin(3.5π) is -1 and damping is 0.25,
                // giving an angle of -1.05.
                float damping = (1f - progress) * (1f - progress);
                float currentAngle = (float) Math.sin(progress * Math.PI * 7.0) * maxSwayAngle * damping;
                
                if (vis != null) vis.angle = currentAngle;
                if (rimVisual != null) rimVisual.angle = currentAngle;
                if (shadowRimVisual != null) shadowRimVisual.angle = currentAngle;
            }
        }
    }

    /**
     * Canopy alpha used while isHeroBehindTree is true.
     */
    private static final float OCCLUDED_ALPHA = 0.35f;

    /**
     * Bundle keys; storeInBundle and restoreFromBundle must use the same strings.
     */
    private static final String ROOT_CELL = "root_cell";
    private static final String TREE_TYPE = "tree_type";
    private static final String HAS_FRUIT = "has_fruit";
    private static final String HP = "hp";
    private static final String ORIGINAL_TERRAIN = "original_terrain";
    private static final String OCCUPIED_CELLS = "occupied_cells";

    /**
     * Used for bundle restore: only the texture and a 1x1 tile size are set, and restoreFromBundle
     * later fills in the type, the footprint and the real size.
     */
    public TreeFeature() {
        super();
        this.texture = "fpd/png/large_trees.png";
        this.tileW = 1;
        this.tileH = 1;
    }

    /**
     * Sets up a fresh tree with full hp and fruit; levelWidth must be the level's width or the
     * footprint indices will be wrong.
     */
    public TreeFeature(TreeType treeType, int rootCell, int levelWidth) {
        super();
        this.treeType = treeType;
        this.rootCell = rootCell;
        this.hp = treeType.maxHp;
        this.texture = "fpd/png/large_trees.png";
        this.tileW = treeType.width;
        this.tileH = treeType.height;

        // Splits the flat index into column and row; root 205 on a 40-wide level gives x 5, y 5.
        int x = rootCell % levelWidth;
        int y = rootCell / levelWidth;
        pos(x, y);

        occupiedCells.clear();
        // A 2x1 tree at root 205 on a 40-wide level covers 205 and 206; a 1x2 tree there covers
        // 205 and 245.
        for (int dx = 0; dx < treeType.width; dx++) {
            for (int dy = 0; dy < treeType.height; dy++) {
                int c = rootCell + dx + (dy * levelWidth);
                occupiedCells.add(c);
            }
        }
    }

    /**
     * Falls back to bin 1, the same default create uses.
     */
    public static synchronized SmartTexture getRimTexture() {
        return getRimTexture(1); // Default sun bin if not specified
    }

    /**
     * Builds, caches and returns the rim-light overlay for one light direction. The bin is clamped
     * to 0..6, and a cached texture is returned at once. If the base tree sheet or its pixmap is
     * not available it returns null without caching, so a later call tries again; callers skip the
     * overlay on null.
     */
    public static synchronized SmartTexture getRimTexture(int bin) {
        bin = Math.max(0, Math.min(6, bin));
        if (rimTextures[bin] != null) return rimTextures[bin];

        String key = "TreeCanopyRimLight_bin" + bin;
        SmartTexture baseTx = TextureCache.get("fpd/png/large_trees.png");
        if (baseTx == null || baseTx.bitmap == null) return null;

        Pixmap src = baseTx.bitmap;
        int w = src.getWidth();
        int h = src.getHeight();

        // Safe TextureCache wrapper
        rimTextures[bin] = TextureCache.create(key, w, h);
        rimTextures[bin].filter(Texture.NEAREST, Texture.NEAREST);
        Pixmap pm = rimTextures[bin].bitmap;
        // With blending off, drawPixel replaces the destination pixel, so writing transparent
        // really clears it and rim pixels keep their exact alpha.
        pm.setBlending(Pixmap.Blending.None);

        // Start fully transparent
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pm.drawPixel(x, y, 0x00000000);
            }
        }

        // Normalised light direction for this bin. Bin 3 gives (0, -1), light from the top of the
        // frame. Bin 0 gives bx -0.9 and by -sqrt(1 - 0.81 * 0.65) ≈ -0.688, which normalises to
        // about (-0.79, -0.61). For bins 0 to 6 the value under the root stays above 0.47, so the
        // 0.12 floor is never reached.
        float bx = -0.9f + (bin * 0.3f);
        float by = -(float) Math.sqrt(Math.max(0.12f, 1f - bx * bx * 0.65f));
        float bd = (float) Math.hypot(bx, by);
        bx /= bd; by /= bd;

        // Works through the sheet in 32x32 frames, so each neighbour test below stays inside its
        // own frame and no glow spills into a neighbouring frame.
        for (int fy = 0; fy < h; fy += 32) {
            for (int fx = 0; fx < w; fx += 32) {
                for (int py = 0; py < 32; py++) {
                    for (int px = 0; px < 32; px++) {
                        int x = fx + px;
                        int y = fy + py;
                        int col = src.getPixel(x, y);
                        // libGDX pixmaps return RGBA8888, so the low byte is alpha.
                        int a = col & 0xFF;

                        // relX and relY run from -1 at the frame's left or top edge to just under
                        // 1. Their dot product with the light direction is positive on the lit
                        // side. In bin 3 the pixel at (16, 0) scores 1 and the pixel at (16, 8)
                        // scores 0.5.
                        float relX = (px - 16f) / 16f;
                        float relY = (py - 16f) / 16f;
                        float sunFacing = relX * bx + relY * by;

                        // An empty pixel gets a halo only if some pixel with alpha over 30 lies
                        // within distance 2 of it (a disc of 13 offsets) inside the same frame.
                        if (a < 30) {
                            // Transparent pixel, check if it's close to a tree pixel for a soft rim glow (Powder Effect)
                            boolean hasTreeNeighbor = false;
                            for (int dy = -2; dy <= 2; dy++) {
                                for (int dx = -2; dx <= 2; dx++) {
                                    if (dx*dx + dy*dy <= 4) {
                                        int nx = px + dx;
                                        int ny = py + dy;
                                        if (nx >= 0 && nx < 32 && ny >= 0 && ny < 32) {
                                            if ((src.getPixel(fx + nx, fy + ny) & 0xFF) > 30) {
                                                hasTreeNeighbor = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (hasTreeNeighbor) break;
                            }

                            // A halo pixel scoring 0.5 gets alpha (int)(235 * 0.5) = 117; pixels
                            // scoring 0.08 or less stay transparent.
                            if (hasTreeNeighbor && sunFacing > 0.08f) {
                                // Main sun rim glow (warm amber-orange)
                                int ha = Math.min(255, (int)(235 * (sunFacing / 1f)));
                                // Packed as RGBA, with ha in the low alpha byte.
                                int rimCol = (0xFF << 24) | (0xF5 << 16) | (0x80 << 8) | ha;
                                pm.drawPixel(x, y, rimCol);
                            }
                        } else {
                            // Check if solid pixel is on the edge
                            boolean isEdge = false;
                            // A solid pixel is an edge when any of its eight neighbours is nearly
                            // transparent or lies outside the frame, so pixels on a frame border
                            // always count as edges.
                            for (int dy = -1; dy <= 1; dy++) {
                                for (int dx = -1; dx <= 1; dx++) {
                                    int nx = px + dx;
                                    int ny = py + dy;
                                    if (nx < 0 || ny < 0 || nx >= 32 || ny >= 32 || (src.getPixel(fx + nx, fy + ny) & 0xFF) < 30) {
                                        isEdge = true;
                                        break;
                                    }
                                }
                                if (isEdge) break;
                            }

                            // Edge pixels need a score over only 0.06 and scale by 240, so a score
                            // of 0.5 gives alpha 120.
                            if (isEdge && sunFacing > 0.06f) {
                                // Clean solid outline rim glow
                                int ha = Math.min(255, (int)(240 * (sunFacing / 1f)));
                                int rimCol = (0xFF << 24) | (0xFA << 16) | (0x90 << 8) | ha;
                                pm.drawPixel(x, y, rimCol);
                            }
                        }
                    }
                }
            }
        }

        // Uploads the edited pixmap into the texture; without this, the drawn rim would not appear
        // when rendered.
        rimTextures[bin].reload();
        return rimTextures[bin];
    }

    public static synchronized SmartTexture getShadowRimTexture() {
        return getShadowRimTexture(1); // Default sun bin if not specified
    }

    /**
     * Built the same way as getRimTexture but with the light direction reversed, so the dark
     * fringe lands on the side facing away from the light. The clamp, cache and null return behave
     * the same way.
     */
    public static synchronized SmartTexture getShadowRimTexture(int bin) {
        bin = Math.max(0, Math.min(6, bin));
        if (shadowRimTextures[bin] != null) return shadowRimTextures[bin];

        String key = "TreeCanopyShadowRim_bin" + bin;
        SmartTexture baseTx = TextureCache.get("fpd/png/large_trees.png");
        if (baseTx == null || baseTx.bitmap == null) return null;

        Pixmap src = baseTx.bitmap;
        int w = src.getWidth();
        int h = src.getHeight();

        shadowRimTextures[bin] = TextureCache.create(key, w, h);
        shadowRimTextures[bin].filter(Texture.NEAREST, Texture.NEAREST);
        Pixmap pm = shadowRimTextures[bin].bitmap;
        pm.setBlending(Pixmap.Blending.None);

        // Fill with transparent background
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pm.drawPixel(x, y, 0x00000000);
            }
        }

        float bx = -0.9f + (bin * 0.3f);
        float by = -(float) Math.sqrt(Math.max(0.12f, 1f - bx * bx * 0.65f));
        float bd = (float) Math.hypot(bx, by);
        bx /= bd; by /= bd;

        // Shadow is drawn pointing in the exact opposite direction
        float sx = -bx;
        float sy = -by;

        for (int fy = 0; fy < h; fy += 32) {
            for (int fx = 0; fx < w; fx += 32) {
                for (int py = 0; py < 32; py++) {
                    for (int px = 0; px < 32; px++) {
                        int x = fx + px;
                        int y = fy + py;
                        int col = src.getPixel(x, y);
                        int a = col & 0xFF;

                        float relX = (px - 16f) / 16f;
                        float relY = (py - 16f) / 16f;
                        // Alignment with shadow direction
                        float shadowFacing = relX * sx + relY * sy;

                        if (a < 30) {
                            // Soft pixel-powder spill outward for the shadow
                            boolean hasTreeNeighbor = false;
                            for (int dy = -2; dy <= 2; dy++) {
                                for (int dx = -2; dx <= 2; dx++) {
                                    if (dx*dx + dy*dy <= 4) {
                                        int nx = px + dx;
                                        int ny = py + dy;
                                        if (nx >= 0 && nx < 32 && ny >= 0 && ny < 32) {
                                            if ((src.getPixel(fx + nx, fy + ny) & 0xFF) > 30) {
                                                hasTreeNeighbor = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (hasTreeNeighbor) break;
                            }

                            // The halo threshold here is 0.05, and a score of 0.5 gives alpha 120;
                            // edges below use a 0.10 threshold and a 190 scale, so the same score
                            // gives 95 there.
                            if (hasTreeNeighbor && shadowFacing > 0.05f) {
                                // Dark shadow contour outward, look highly defined and very dark
                                int ha = Math.min(255, (int)(240 * (shadowFacing / 1f)));
                                // ha fills the alpha byte, so the darkness fades with the facing
                                // score.
                                int occCol = (0x0A << 24) | (0x06 << 16) | (0x16 << 8) | ha;
                                pm.drawPixel(x, y, occCol);
                            }
                        } else {
                            // Contact shadows on edge pixels
                            boolean isEdge = false;
                            for (int dy = -1; dy <= 1; dy++) {
                                for (int dx = -1; dx <= 1; dx++) {
                                    int nx = px + dx;
                                    int ny = py + dy;
                                    if (nx < 0 || ny < 0 || nx >= 32 || ny >= 32 || (src.getPixel(fx + nx, fy + ny) & 0xFF) < 30) {
                                        isEdge = true;
                                        break;
                                    }
                                }
                                if (isEdge) break;
                            }

                            if (isEdge && shadowFacing > 0.10f) {
                                // Dark shadow contour on tree leaf boundaries facing away from sun
                                int ha = Math.min(255, (int)(190 * (shadowFacing / 1f)));
                                
                                int occCol = (0x0A << 24) | (0x06 << 16) | (0x16 << 8) | ha;
                                pm.drawPixel(x, y, occCol);
                            }
                        }
                    }
                }
            }
        }

        shadowRimTextures[bin].reload();
        return shadowRimTextures[bin];
    }

    /**
     * Sets overlay strength directly. Once the sun hold has expired, the next dynamic-lighting
     * pass eases it toward that pass's own target.
     */
    public void setLightIntensity(float intensity) { lightIntensity = intensity; }

    /**
     * Forwards with full intensity 1.
     */
    public void updateSunLighting(float dirSunX, float dirSunY, float r, float g, float b, float elevation) {
        updateSunLighting(dirSunX, dirSunY, r, g, b, elevation, 1f);
    }

    /**
     * Lets an outside sun source drive the overlays. It sets the intensity at once with no fade,
     * picks the bin from the horizontal light component, swaps textures only when the bin changes,
     * and stores the tint. The 0.25 s timer then pauses updateDynamicLighting, so a caller that
     * repeats within that window keeps control.
     */
    public void updateSunLighting(float dirSunX, float dirSunY, float r, float g, float b, float elevation, float intensity) {
        sunLightTimer = 0.25f;
        lightIntensity = intensity;

        // Bin the sun angle (-0.9 to 0.9) into rim texture bins (0 to 6)
        int targetBin = Math.max(0, Math.min(6, Math.round((dirSunX + 0.9f) / 1.8f * 6f)));
        if (targetBin != currentSunBin) {
            currentSunBin = targetBin;
            if (rimVisual != null) {
                SmartTexture rt = getRimTexture(currentSunBin);
                if (rt != null) rimVisual.texture(rt);
            }
            if (shadowRimVisual != null) {
                SmartTexture st = getShadowRimTexture(currentSunBin);
                if (st != null) shadowRimVisual.texture(st);
            }
        }

        currentSunR = r;
        currentSunG = g;
        currentSunB = b;
    }

    /**
     * Per-frame fallback lighting from nearby fire. It does nothing while the sun hold runs.
     * Otherwise it takes a target from the hero's Light buff, or failing that from nearby
     * WALL_DECO cells, turns the overlays toward that source and fades lightIntensity toward the
     * target. With no source the target is 0, so the overlays fade out but keep their last bin and
     * tint.
     */
    private void updateDynamicLighting() {
        if (sunLightTimer > 0f) {
            sunLightTimer -= Game.elapsed;
            return;
        }

        float targetIntensity = 0f;
        float sourceX = 0f, sourceY = 0f;
        float sr = 1f, sg = 0.82f, sb = 0.45f;
        boolean hasLightSource = false; // Keeps track of valid lighting match

        if (Dungeon.level != null && Dungeon.hero != null) {
            int lvlW = Dungeon.level.width();
            int tx = rootCell % lvlW;
            int ty = rootCell / lvlW;
            // The reference point is the horizontal centre of the footprint on the bottom edge of
            // the root row, in pixels.
            float treeX = (tx + (treeType != null ? treeType.width : 1) / 2f) * DungeonTilemap.SIZE;
            float treeY = (ty + 1f) * DungeonTilemap.SIZE;

            // 1. Hero's Torch (Light buff)
            if (Dungeon.hero.buff(Light.class) != null) {
                int hx = Dungeon.hero.pos % lvlW;
                int hy = Dungeon.hero.pos / lvlW;
                float hWorldX = (hx + 0.5f) * DungeonTilemap.SIZE;
                float hWorldY = (hy + 0.5f) * DungeonTilemap.SIZE;
                // A hero 56 px from the reference point gives a target of 1 - 56/112 = 0.5.
                float dist = (float) Math.hypot(hWorldX - treeX, hWorldY - treeY);
                float maxDist = 112f; // Covers roughly 7 tiles
                
                // Only activate lighting if the tree is in the hero's field of view
                if (dist < maxDist && Dungeon.level.heroFOV != null && rootCell < Dungeon.level.heroFOV.length && Dungeon.level.heroFOV[rootCell]) {
                    targetIntensity = Math.max(targetIntensity, 1f - (dist / maxDist));
                    sourceX = hWorldX;
                    sourceY = hWorldY;
                    sr = 1f; sg = 0.78f; sb = 0.38f; // Warm flame orange-gold
                    hasLightSource = true;
                }
            }

            // 2. Surrounding Placed Torches
            if (!hasLightSource) {
                // Runs only when the hero's light did not apply. It scans a 9x9 block around the
                // root and keeps the strongest WALL_DECO cell, with strength 1 -
                // dist/80.
                for (int dy = -4; dy <= 4; dy++) {
                    for (int dx = -4; dx <= 4; dx++) {
                        int cx = tx + dx;
                        int cy = ty + dy;
                        // Cells off the map are skipped, so near a border the 9x9 block is clipped
                        // instead of wrapping onto the next row.
                        if (cx >= 0 && cx < lvlW && cy >= 0 && cy < Dungeon.level.height()) {
                            int cell = cx + cy * lvlW;
                            if (Dungeon.level.map[cell] == Terrain.WALL_DECO) {
                                float pWorldX = (cx + 0.5f) * DungeonTilemap.SIZE;
                                float pWorldY = (cy + 0.5f) * DungeonTilemap.SIZE;
                                float dist = (float) Math.hypot(pWorldX - treeX, pWorldY - treeY);
                                float maxDist = 80f; // Roughly 5 tiles radius
                                if (dist < maxDist) {
                                    // A WALL_DECO cell 40 px away gives 0.5. Only a strictly
                                    // stronger cell replaces the current pick, so ties keep the
                                    // first one found, scanning rows from top to bottom.
                                    float s = 1f - (dist / maxDist);
                                    if (s > targetIntensity) {
                                        targetIntensity = s;
                                        sourceX = pWorldX;
                                        sourceY = pWorldY;
                                        sr = 1f; sg = 0.72f; sb = 0.35f; // Standard warm placed torch orange
                                        hasLightSource = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Diffuse & Dynamic Direction Update: Dynamically rotate lighting direction to match light source
        if (hasLightSource && targetIntensity > 0.01f) {
            // Points the overlays toward the chosen light with the same bin formula
            // updateSunLighting uses. A source within 1 px of the reference point gives no usable
            // direction, so bin and tint stay as they were.
            int lvlW = Dungeon.level != null ? Dungeon.level.width() : 32;
            float treeCenterX = (rootCell % lvlW + (treeType != null ? treeType.width : 1) / 2f) * DungeonTilemap.SIZE;
            float treeCenterY = (rootCell / lvlW + 1f) * DungeonTilemap.SIZE;
            
            float dx = sourceX - treeCenterX;
            float dy = sourceY - treeCenterY;
            float dist = (float) Math.hypot(dx, dy);
            if (dist > 1f) {
                float dirLightX = dx / dist;
                float dirLightY = dy / dist;
                
                // Bin sun angle based on active light direction
                int targetBin = Math.max(0, Math.min(6, Math.round((dirLightX + 0.9f) / 1.8f * 6f)));
                if (targetBin != currentSunBin) {
                    currentSunBin = targetBin;
                    if (rimVisual != null) {
                        SmartTexture rt = getRimTexture(currentSunBin);
                        if (rt != null) rimVisual.texture(rt);
                    }
                    if (shadowRimVisual != null) {
                        SmartTexture st = getShadowRimTexture(currentSunBin);
                        if (st != null) shadowRimVisual.texture(st);
                    }
                }
                
                currentSunR = sr;
                currentSunG = sg;
                currentSunB = sb;
            }
        }

        // Smooth lighting transitions (fade in/out at ~0.4s)
        if (lightIntensity < targetIntensity) {
            // Moves toward the target at 2.5 per second without overshooting, so a full change
            // from 0 to 1 takes 0.4 s.
            lightIntensity = Math.min(targetIntensity, lightIntensity + Game.elapsed * 2.5f);
        } else if (lightIntensity > targetIntensity) {
            lightIntensity = Math.max(targetIntensity, lightIntensity - Game.elapsed * 2.5f);
        }
    }

    /**
     * Puts all three tilemaps at one spot derived from tileX and tileY. Frames are 32 px wide.
     * With 16-px tiles, the 8-px shift for odd widths centres the frame over the footprint, and
     * the frame starts one tile above the root row.
     */
    public void updateVisualPosition() {
        if (vis == null) return;

        int px = tileX, py = tileY;
        int w = treeType != null ? treeType.width : 1;

        float vx = (w % 2 != 0) ? px * DungeonTilemap.SIZE - 8f : px * DungeonTilemap.SIZE;
        float vy = py * DungeonTilemap.SIZE - DungeonTilemap.SIZE;

        vis.x = vx;
        vis.y = vy;
        // The bottom centre of the 32x32 frame is the pivot, so sway rotates the tree about its
        // base.
        vis.origin.set(16, 32);

        if (rimVisual != null) {
            rimVisual.x = vx;
            rimVisual.y = vy;
            rimVisual.origin.set(16, 32);
        }

        if (shadowRimVisual != null) {
            shadowRimVisual.x = vx;
            shadowRimVisual.y = vy;
            shadowRimVisual.origin.set(16, 32);
        }
    }

    /**
     * Shows the fruited or harvested frame on the canopy, both overlays and the weather coat. It
     * does nothing until create has built vis and the type is known.
     */
    public void updateFrame() {
        if (vis == null || treeType == null) return;
        int frame = hasFruit ? treeType.fruitedFrame() : treeType.harvestedFrame();
        coatFrame[0] = frame;
        vis.map(new int[]{frame}, 1);
        if (rimVisual != null) {
            rimVisual.map(new int[]{frame}, 1);
        }
        if (shadowRimVisual != null) {
            shadowRimVisual.map(new int[]{frame}, 1);
        }
    }

    /**
     * True if the hero is in the row directly above the tree's top row,
     * within the tree's width, or the hero's sprite center lies in that area.
     * When this is true, the canopy is rendered above the hero and partially transparent
     * so the hero can be fully seen.
     */
    public boolean isHeroBehindTree() {
        if (Dungeon.hero == null || Dungeon.level == null) return false;
        int hpos = Dungeon.hero.pos;
        int lvlW = Dungeon.level.width();
        int hx = hpos % lvlW;
        int hy = hpos / lvlW;
        int w = (treeType != null ? treeType.width : 1);

        // 1. Check exact cell match in the row behind the tree (tileY - 1)
        if (hy == tileY - 1 && hx >= tileX && hx < tileX + w) {
            return true;
        }
        
        // 2. Check exact sprite pixel intersection if the hero is moving
        if (Dungeon.hero.sprite != null) {
            // Follows the drawn sprite as well as the logical cell. For a tree at tileX 5, tileY
            // 10 with width 2, hero cells (5, 9) and (6, 9) match above, and here a sprite centre
            // inside pixels x 80..112, y 144..160 matches when tiles are 16 px.
            float heroCenterX = Dungeon.hero.sprite.x + Dungeon.hero.sprite.width() / 2f;
            float heroCenterY = Dungeon.hero.sprite.y + Dungeon.hero.sprite.height() / 2f;
            
            float colLeft = tileX * DungeonTilemap.SIZE;
            float colRight = (tileX + w) * DungeonTilemap.SIZE;
            float behindTop = (tileY - 1) * DungeonTilemap.SIZE;
            float behindBottom = tileY * DungeonTilemap.SIZE;
            
            if (heroCenterX >= colLeft && heroCenterX < colRight && heroCenterY >= behindTop && heroCenterY < behindBottom) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Each frame it closes the fraction Game.elapsed * 12 of the gap between the canopy alpha and
     * 0.35 or 1 (0.2 at 60 fps), snapping once within 0.01. Only vis.am changes here; the overlays
     * follow because draw multiplies their alpha by am.
     */
    private void updateLayerAndAlpha() {
        if (vis == null) return;
        boolean heroBehind = isHeroBehindTree();
        
        // Move the canopy above or below the hero's layer
        GameScene.updateCustomVisualLayer(vis, heroBehind);
        
        // Animate alpha transitions
        float targetAlpha = heroBehind ? OCCLUDED_ALPHA : 1f;
        if (Math.abs(vis.am - targetAlpha) > 0.01f) {
            float t = Math.min(1f, Game.elapsed * 12f);
            vis.am = vis.am + (targetAlpha - vis.am) * t;
            if (Math.abs(vis.am - targetAlpha) < 0.01f) {
                vis.am = targetAlpha;
            }
        }
    }

    /**
     * Builds the canopy tilemap and both overlays, first killing any earlier ones so a repeated
     * create leaves no stale visuals behind. The anonymous subclass ties layering, sway and
     * lighting to the canopy's update and draws in this order: shadow, canopy, weather coat, rim.
     * Position and frame are set last because both need vis to exist.
     */
    @Override
    public Tilemap create() {
        if (vis != null && vis.alive) {
            vis.killAndErase();
        }
        if (rimVisual != null && rimVisual.alive) {
            rimVisual.killAndErase();
        }
        if (shadowRimVisual != null && shadowRimVisual.alive) {
            shadowRimVisual.killAndErase();
        }

        texture = "fpd/png/large_trees.png";

        // Create the sun rim light visual clone (rendered over the canopy)
        SmartTexture rimTx = getRimTexture(currentSunBin >= 0 ? currentSunBin : 1);
        if (rimTx != null) {
            rimVisual = new Tilemap(rimTx, new TextureFilm(rimTx, 32, 32));
        }

        // Create the shadow-only visual clone (dark, rendered under tree and leaves)
        SmartTexture occTx = getShadowRimTexture(currentSunBin >= 0 ? currentSunBin : 1);
        if (occTx != null) {
            shadowRimVisual = new Tilemap(occTx, new TextureFilm(occTx, 32, 32));
        }

        vis = new Tilemap(texture, new TextureFilm(texture, 32, 32)) {
            // Time accumulator that drives the pulsing of both overlays' alpha.
            private float breatheTime = 0f;
            
            @Override
            public void update() {
                super.update();
                updateLayerAndAlpha();
                breatheTime += Game.elapsed;
                updateSway();
                updateDynamicLighting();
            }

            @Override
            public void draw() {
                // Position, scale and angle are copied from the canopy on every draw, so the
                // shadow stays aligned even during a sway.
                if (shadowRimVisual != null && visible && lightIntensity > 0.01f && am > 0.05f) {
                    shadowRimVisual.x = this.x;
                    shadowRimVisual.y = this.y;
                    shadowRimVisual.scale.set(this.scale);
                    shadowRimVisual.angle = this.angle;
                    // Dynamic shadow depth pulsing to look like organic volume under leaves
                    float cloudPulse = 1f + 0.15f * (float) Math.sin(breatheTime * 0.8f);
                    shadowRimVisual.am = am * lightIntensity * Math.min(1f, 0.95f * cloudPulse);
                    
                    // Draw the dark shadow shape with normal blending
                    Blending.setNormalMode();
                    shadowRimVisual.draw();
                }
                
                super.draw();

                if (visible && am > 0.05f) {
                    // Built on the first visible draw and then reused each frame.
                    if (weatherCoat == null) {
                        weatherCoat = new WeatherCoat("fpd/png/large_trees.png", 32, 32);
                    }
                    // Draw the weather coat over the canopy
                    weatherCoat.drawOver(this, coatFrame, 1);
                }

                if (rimVisual != null && visible && lightIntensity > 0.01f && am > 0.05f) {
                    rimVisual.x = this.x;
                    rimVisual.y = this.y;
                    rimVisual.scale.set(this.scale);
                    rimVisual.angle = this.angle;
                    // Subtle shimmering pulse breathing for the sun rim
                    rimVisual.am = am * lightIntensity * (0.95f + 0.05f * (float) Math.sin(breatheTime * 2.2f));
                    rimVisual.rm = currentSunR;
                    rimVisual.gm = currentSunG;
                    rimVisual.bm = currentSunB;
                    // Light blending adds the tinted rim onto what is already drawn; normal mode
                    // is restored afterwards so later draws are not blended additively.
                    Blending.setLightMode();
                    rimVisual.draw();
                    Blending.setNormalMode();
                }
            }

            @Override
            protected NoosaScript script() {
                return NoosaScript.get();
            }
        };

        updateVisualPosition();
        updateFrame();

        return vis;
    }

    /**
     * Returns true for any click on the footprint, whether or not the tree acts right away. Next
     * to any covered cell (level distance 1 or less), the hero harvests a fruited tree or chops a
     * bare one. Otherwise curAction becomes an interaction with the nearest covered cell; ties go
     * to the first cell in occupiedCells order.
     */
    @Override
    public boolean onTileInteract(Hero hero, int clickedCell) {
        if (occupiedCells.contains(clickedCell)) {
            boolean adjacent = false;
            for (int c : occupiedCells) {
                if (Dungeon.level.distance(hero.pos, c) <= 1) {
                    adjacent = true;
                    break;
                }
            }

            if (adjacent) {
                if (hasFruit) {
                    harvest(hero, clickedCell);
                } else {
                    chop(hero, clickedCell);
                }
            } else {
                int targetCell = clickedCell;
                int minDist = Integer.MAX_VALUE;
                for (int c : occupiedCells) {
                    int d = Dungeon.level.distance(hero.pos, c);
                    if (d < minDist) {
                        minDist = d;
                        targetCell = c;
                    }
                }
                hero.curAction = new HeroAction.InteractTile(targetCell);
            }
            return true;
        }
        return false;
    }

    /**
     * Targets the root cell when the caller has no clicked cell.
     */
    public void harvest(Hero hero) {
        harvest(hero, this.rootCell);
    }

    /**
     * Does nothing once fruit is gone. Otherwise it clears hasFruit before anything else, so a
     * repeated call cannot drop fruit twice, then refreshes the frame, plays effects, drops
     * treeType.fruitCount fruits, logs and spends one turn.
     */
    public void harvest(Hero hero, int targetCell) {
        if (!hasFruit || treeType == null) return;
        hasFruit = false;
        updateFrame();

        Sample.INSTANCE.play("sounds/plant.mp3");
        shake(4.2f);

        // Sprite origin in world coordinates
        int px = tileX, py = tileY;
        int w = treeType != null ? treeType.width : 1;
        float cx = (w % 2 != 0) ? px * DungeonTilemap.SIZE - 8f : px * DungeonTilemap.SIZE;
        float cy = py * DungeonTilemap.SIZE - DungeonTilemap.SIZE;

        // Origin and dimensions for falling leaf particles
        float leafY = cy + 2f;
        float leafH = 8f;
        // Leaves come from two 10x8 areas near the left and right sides of the 32-px frame.
        float leftX = cx + 2f, leftW = 10f;
        float rightX = cx + 20f, rightW = 10f;

        // Cherry and peach trees use their own leaf factories.
        boolean isCherryOrPeach = (treeType == TreeType.CHERRY_TREE || treeType == TreeType.PEACH_TREE);
        com.watabou.noosa.particles.Emitter.Factory fLeft = isCherryOrPeach ? LeafParticle.FallingLeaf.FACTORY_CHERRY_LEFT : LeafParticle.FallingLeaf.FACTORY_LEFT;
        com.watabou.noosa.particles.Emitter.Factory fRight = isCherryOrPeach ? LeafParticle.FallingLeaf.FACTORY_CHERRY_RIGHT : LeafParticle.FallingLeaf.FACTORY_RIGHT;

        // Burst initial falling leaf particles on both sides
        com.watabou.noosa.particles.Emitter eL = GameScene.emitter();
        if (eL != null) {
            eL.pos(leftX, leafY, leftW, leafH);
            eL.burst(fLeft, 1);
        }
        com.watabou.noosa.particles.Emitter eR = GameScene.emitter();
        if (eR != null) {
            eR.pos(rightX, leafY, rightW, leafH);
            eR.burst(fRight, 1);
        }

        // Slow continuous stream of falling leaves on both sides inside the canopy
        com.watabou.noosa.particles.Emitter stream_L = GameScene.emitter();
        if (stream_L != null) {
            stream_L.pos(leftX, leafY, leftW, leafH);
            // Keeps emitting one leaf every 0.18 s until two have been made.
            stream_L.start(fLeft, 0.18f, 2); 
        }
        com.watabou.noosa.particles.Emitter stream_R = GameScene.emitter();
        if (stream_R != null) {
            stream_R.pos(rightX, leafY, rightW, leafH);
            stream_R.start(fRight, 0.18f, 2);
        }

        if (hero != null && hero.sprite != null) {
            hero.sprite.operate(targetCell);
        }

        // Fruit the hero cannot pick up lands on the hero's cell, or on targetCell when there is
        // no hero.
        int dropPos = (hero != null ? hero.pos : targetCell);
        for (int i = 0; i < treeType.fruitCount; i++) {
            Item fruit = treeType.createFruit();
            if (fruit != null && !fruit.collect()) {
                Heap h = Dungeon.level.drop(fruit, dropPos);
                h.sprite.drop();
            }
        }

        // A separate fruit is created only to read its name for the log message; it is never
        // dropped.
        Item sampleFruit = treeType.createFruit();
        String fName = sampleFruit != null ? sampleFruit.name() : Messages.get(TreeFeature.class, "fruit_fallback");
        GLog.p(Messages.get(TreeFeature.class, "harvest_msg", treeType.title(), treeType.fruitCount, fName));

        if (hero != null) hero.spendAndNext(1f);
    }

    public void chop(Hero hero) {
        chop(hero, this.rootCell);
    }

    /**
     * Deals random damage, plays the hit effects and spends the hero's turn. It fells the tree
     * once hp reaches 0 or below, and otherwise logs the remaining hp.
     */
    public void chop(Hero hero, int targetCell) {
        boolean isAxe = false;
        if (hero != null && hero.belongings != null && hero.belongings.weapon != null) {
            Item weapon = hero.belongings.weapon;
            // Any equipped weapon whose class simple name contains "axe" in any letter case counts
            // as an axe.
            String weaponName = weapon.getClass().getSimpleName().toLowerCase();
            if (weaponName.contains("axe")) {
                isAxe = true;
            }
        }

        // For a tree with 60 hp, an axe (16 to 26 per hit) needs 3 or 4 hits, while any other
        // weapon or bare hands (5 to 10) need 6 to 12.
        int dmg;
        if (isAxe) {
            dmg = Random.IntRange(16, 26);
        } else {
            dmg = Random.IntRange(5, 10);
        }

        hp -= dmg;

        // Wobble and shake the trunk when chopped, with reduced intensity
        Sample.INSTANCE.play("sounds/hit.mp3");
        shake(2.8f);

        // Shower of flying wood chips particles directly from the trunk
        int px = tileX, py = tileY;
        int w = treeType != null ? treeType.width : 1;
        float cx = (w % 2 != 0) ? px * DungeonTilemap.SIZE - 8f : px * DungeonTilemap.SIZE;
        float cy = py * DungeonTilemap.SIZE - DungeonTilemap.SIZE;
        // Launch wood chips from the center of the trunk's bottom
        com.watabou.noosa.particles.Emitter woodChips = GameScene.emitter();
        if (woodChips != null) {
            // Chips come from a 6x6 area at (cx + 13, cy + 22) in frame pixels.
            woodChips.pos(cx + 13f, cy + 22f, 6f, 6f);
            woodChips.burst(WoodParticle.FACTORY, Random.IntRange(5, 7));
        }

        // Falling leaf particles from left and right dynamic canopy bounds
        float leafY = cy + 2f;
        float leafH = 8f;
        float leftX = cx + 2f, leftW = 10f;
        float rightX = cx + 20f, rightW = 10f;

        boolean isCherryOrPeach = (treeType == TreeType.CHERRY_TREE || treeType == TreeType.PEACH_TREE);
        com.watabou.noosa.particles.Emitter.Factory fLeft = isCherryOrPeach ? LeafParticle.FallingLeaf.FACTORY_CHERRY_LEFT : LeafParticle.FallingLeaf.FACTORY_LEFT;
        com.watabou.noosa.particles.Emitter.Factory fRight = isCherryOrPeach ? LeafParticle.FallingLeaf.FACTORY_CHERRY_RIGHT : LeafParticle.FallingLeaf.FACTORY_RIGHT;

        com.watabou.noosa.particles.Emitter eL = GameScene.emitter();
        if (eL != null) {
            eL.pos(leftX, leafY, leftW, leafH);
            eL.burst(fLeft, 1);
        }
        com.watabou.noosa.particles.Emitter eR = GameScene.emitter();
        if (eR != null) {
            eR.pos(rightX, leafY, rightW, leafH);
            eR.burst(fRight, 1);
        }

        // Occasionally, small trailing falling leaves stream down during the hit wobble
        if (Random.Int(2) == 0) {
            com.watabou.noosa.particles.Emitter stream = GameScene.emitter();
            if (stream != null) {
                boolean leftSide = Random.Int(2) == 0;
                stream.pos(leftSide ? leftX : rightX, leafY, leftSide ? leftW : rightW, leafH);
                stream.start(leftSide ? fLeft : fRight, 0.15f, 1);
            }
        }

        if (hero != null && hero.sprite != null) {
            hero.sprite.attack(targetCell);
        }

        // The turn is spent before felled runs, so felling happens within the same action.
        if (hero != null) hero.spendAndNext(1f);

        if (hp <= 0) {
            felled(hero);
        } else {
            GLog.i(Messages.get(TreeFeature.class, "chop_msg", treeType.title(), Math.max(0, hp), treeType.maxHp));
        }
    }

    /**
     * Picks a fall side, records lighting and alpha while vis still exists, and chooses a loot
     * cell. It then removes the tree, drops wood and any remaining fruit, hides the new heap and
     * passes all of this to a TreeFellAnimation in the effect group.
     */
    public void felled(Hero hero) {
        int lvlW = Dungeon.level != null ? Dungeon.level.width() : 32;
        int w = treeType != null ? treeType.width : 1;

        // Determine fall direction based on hero position.
        // fallDirection: -1 = fall left, +1 = fall right.
        // Multi-cell trees still fall to one side only, picking left or right
        // by which side of the trunk's center the hero is on.
        int fallDirection = 1;
        // With root column 5 and width 2 the centre is 6.0: a hero in column 7 (7.5) makes the
        // tree fall left, and one in column 5 (5.5) makes it fall right. For width 1 at column 5
        // the centre is 5.5, so a hero in that column gets a random side. With no hero or level
        // the tree falls right.
        if (hero != null && Dungeon.level != null) {
            float heroCenterCol = (hero.pos % lvlW) + 0.5f;
            float centerOffset = w * 0.5f;
            float treeCenterCol = (rootCell % lvlW) + centerOffset;
            if (heroCenterCol > treeCenterCol + 0.01f) {
                fallDirection = -1; // Hero on the right -> fall left
            } else if (heroCenterCol < treeCenterCol - 0.01f) {
                fallDirection = 1; // Hero on the left  -> fall right
            } else {
                fallDirection = (Random.Int(2) == 0) ? -1 : 1;
            }
        }

        // Capture sun lighting info before removal for the falling animation.
        int fellSunBin = lightIntensity > 0.01f ? currentSunBin : -1;
        float fellIntensity = lightIntensity;
        // Read before remove kills vis.
        float initAlpha = vis != null ? vis.am : 1f;

        // Find the ground dropping tile under the fall side (Relocate active loot)
        int dropCell = rootCell;
        // For root (5, 10) and width 2, the candidate is (4, 10) when falling left and (7, 10)
        // when falling right. It must lie on the map and be passable; otherwise loot goes to the
        // root, or for a wide tree falling right to the cell right of the root.
        if (Dungeon.level != null) {
            int rootX = rootCell % lvlW;
            int rootY = rootCell / lvlW;
            int candX = (fallDirection < 0) ? (rootX - 1) : (rootX + w);
            int cand = candX + rootY * lvlW;
            if (candX >= 0 && candX < lvlW && cand >= 0 && cand < Dungeon.level.length() && Dungeon.level.passable[cand]) {
                dropCell = cand;
            } else {
                // Fall back to rootCell, or the cell right of it for wide trees falling right
                if (w > 1 && fallDirection > 0 && (rootX + 1) < lvlW) {
                    dropCell = rootCell + 1;
                }
            }
        }

        GLog.w(Messages.get(TreeFeature.class, "felled_msg",
                treeType != null ? treeType.title() : Messages.get(TreeFeature.class, "default_name"),
                hasFruit ? Messages.get(TreeFeature.class, "felled_with_fruit") : ""));
        // Removal comes before the drops, so covered cells already hold their restored terrain
        // when loot lands on the root cell.
        remove();

        Heap droppedHeap = null;
        // Checked after removal but before any drop, so it reflects only heaps that were already
        // there.
        boolean hadHeapBefore = Dungeon.level != null && Dungeon.level.heaps.get(dropCell) != null;
        if (Dungeon.level != null) {
            // Wide trees give 2 to 4 wood, single-cell trees 1 or 2.
            int woodCount = (w > 1) ? Random.IntRange(2, 4) : Random.IntRange(1, 2);
            for (int i = 0; i < woodCount; i++) {
                droppedHeap = Dungeon.level.drop(new WoodMaterial(), dropCell);
            }
            if (hasFruit && treeType != null) {
                for (int i = 0; i < treeType.fruitCount; i++) {
                    Item fruit = treeType.createFruit();
                    if (fruit != null) {
                        droppedHeap = Dungeon.level.drop(fruit, dropCell);
                    }
                }
            }
            // Only track heaps we newly add this call; if one already existed
            // before we dropped loot it's unrelated and must remain visible.
            if (!hadHeapBefore && droppedHeap != null && droppedHeap.sprite != null) {
                droppedHeap.sprite.hiddenForAnimation = true;
                droppedHeap.sprite.visible(false);
            } else {
                droppedHeap = null;
            }
        }

        // Play the falling tree animation
        TreeFellAnimation anim = new TreeFellAnimation(
                treeType, rootCell, lvlW,
                hasFruit, fallDirection,
                fellSunBin, fellIntensity,
                currentSunR, currentSunG, currentSunB,
                initAlpha, droppedHeap);
        GameScene.effectGroup(anim);
    }

    /**
     * Searches walls before tiles and returns the first tree whose footprint contains the cell;
     * returns null when nothing matches or there is no level.
     */
    public static TreeFeature findAt(Level level, int cell) {
        if (level == null) return null;
        if (level.customWalls != null) {
            for (com.obletra.shatteredpixeldungeon.tiles.CustomTilemap ct : level.customWalls) {
                if (ct instanceof TreeFeature && ((TreeFeature)ct).occupiedCells.contains(cell)) return (TreeFeature)ct;
            }
        }
        if (level.customTiles != null) {
            for (com.obletra.shatteredpixeldungeon.tiles.CustomTilemap ct : level.customTiles) {
                if (ct instanceof TreeFeature && ((TreeFeature)ct).occupiedCells.contains(cell)) return (TreeFeature)ct;
            }
        }
        return null;
    }

    /**
     * Smoke appears only on covered cells the hero can see; remove then lays EMBERS on every
     * covered cell.
     */
    public void burnDown() {
        // remove writes originalTerrain back into every occupied cell. Setting it first makes a
        // burnt tree leave EMBERS instead of the stored terrain.
        this.originalTerrain = Terrain.EMBERS;

        // Fire destruction particle bloom
        if (GameScene.scene != null && Dungeon.level != null && Dungeon.level.heroFOV != null) {
            for (int c : occupiedCells) {
                if (c >= 0 && c < Dungeon.level.heroFOV.length && Dungeon.level.heroFOV[c]) {
                    CellEmitter.get(c).burst(SmokeParticle.FACTORY, 3);
                }
            }
        }
        remove();
    }

    /**
     * Writes originalTerrain back into every covered cell and refreshes the map, then detaches
     * this tree and its matching shadows from the level. It kills all visuals, destroys the
     * weather coat, and finally calls WeatherSurfaces.invalidate and Dungeon.observe, after the
     * terrain and lists are updated.
     */
    public void remove() {
        for (int c : occupiedCells) {
            Level.set(c, this.originalTerrain, Dungeon.level);
            if (GameScene.scene != null) {
                GameScene.updateMap(c);
            }
        }

        if (Dungeon.level != null) {
            if (Dungeon.level.customWalls != null) {
                Dungeon.level.customWalls.remove(this);
            }
            if (Dungeon.level.customTiles != null) {
                Dungeon.level.customTiles.remove(this);
            }
            
            // Corresponding shadow tile clean-up
            java.util.ArrayList<CustomTilemap> tiles = new java.util.ArrayList<>(Dungeon.level.customTiles);
            // Loops over a copy because matching shadows are removed from customTiles inside the
            // loop; removing from the live list while iterating it would throw
            // ConcurrentModificationException.
            for (CustomTilemap ct : tiles) {
                if (ct instanceof TreeShadow) {
                    TreeShadow ts = (TreeShadow) ct;
                    int lvlW = Dungeon.level.width();
                    int rootX = rootCell % lvlW;
                    int rootY = rootCell / lvlW;
                    // A shadow belongs to this tree when its stored centre matches within 0.1 in
                    // tile units; root (5, 10) with width 2 gives (6.0, 11.0).
                    float treeCX = (float)(rootX + (treeType != null ? treeType.width : 1) / 2.0f);
                    float treeCY = (float)(rootY + 1.0f);
                    if (Math.abs(ts.treeCX - treeCX) < 0.1f && Math.abs(ts.treeCY - treeCY) < 0.1f) {
                        Dungeon.level.customTiles.remove(ts);
                        ts.destroyVisual();
                    }
                }
            }
        }

        if (vis != null && vis.alive) {
            vis.killAndErase();
        }
        if (rimVisual != null && rimVisual.alive) {
            rimVisual.killAndErase();
        }
        if (shadowRimVisual != null && shadowRimVisual.alive) {
            shadowRimVisual.killAndErase();
        }
        if (weatherCoat != null) {
            weatherCoat.destroy();
            weatherCoat = null;
        }
        WeatherSurfaces.invalidate();
        Dungeon.observe();
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(ROOT_CELL, rootCell);
        if (treeType != null) bundle.put(TREE_TYPE, treeType.name());
        bundle.put(HAS_FRUIT, hasFruit);
        bundle.put(HP, hp);
        bundle.put(ORIGINAL_TERRAIN, originalTerrain);
        int[] cells = new int[occupiedCells.size()];
        for (int i = 0; i < occupiedCells.size(); i++) cells[i] = occupiedCells.get(i);
        bundle.put(OCCUPIED_CELLS, cells);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        rootCell = bundle.getInt(ROOT_CELL);
        if (bundle.contains(TREE_TYPE)) {
            try {
                treeType = TreeType.valueOf(bundle.getString(TREE_TYPE));
            } catch (Exception e) {
                treeType = TreeType.APPLE_TREE;
            }
        } else {
            treeType = TreeType.APPLE_TREE;
        }

        hasFruit = bundle.getBoolean(HAS_FRUIT);
        hp = bundle.getInt(HP);
        originalTerrain = bundle.getInt(ORIGINAL_TERRAIN);

        occupiedCells.clear();
        int[] cells = bundle.getIntArray(OCCUPIED_CELLS);
        if (cells != null) {
            for (int c : cells) occupiedCells.add(c);
        }
        
        texture = "fpd/png/large_trees.png";
        tileW = treeType != null ? treeType.width : 1;
        tileH = treeType != null ? treeType.height : 1;
        if (Dungeon.level != null && rootCell <= 0) {
            rootCell = tileX + tileY * Dungeon.level.width();
        }
        if (occupiedCells.isEmpty() && treeType != null) {
            int lvlW = Dungeon.level != null ? Dungeon.level.width() : 32;
            for (int dx = 0; dx < treeType.width; dx++) {
                for (int dy = 0; dy < treeType.height; dy++) {
                    occupiedCells.add(rootCell + dx + (dy * lvlW));
                }
            }
        }
    }

    @Override
    public Image image(int tileX, int tileY) {
        if (treeType == null) return null;
        int frame = hasFruit ? treeType.fruitedFrame() : treeType.harvestedFrame();
        Image img = new Image(texture);
        TextureFilm film = new TextureFilm(texture, 32, 32);
        img.frame(film.get(frame));
        return img;
    }

    @Override
    public String name(int tileX, int tileY) {
        return treeType != null ? treeType.title() : Messages.get(TreeFeature.class, "default_name");
    }

    @Override
    public String desc(int tileX, int tileY) {
        if (treeType == null) return Messages.get(TreeFeature.class, "default_desc");
        
        return Messages.get(TreeFeature.class, "desc",
                treeType.title(),
                Math.max(0, hp),
                treeType.maxHp,
                hasFruit ? Messages.get(TreeFeature.class, "status_fruited") : Messages.get(TreeFeature.class, "status_harvested"));
    }
}
