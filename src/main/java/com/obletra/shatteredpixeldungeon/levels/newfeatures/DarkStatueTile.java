/*
 * Draws a statue cell as a dark, pulsing variant built at runtime from the current level's terrain
 * texture. ensureStatueTextures cuts the statue body, overhang and floor tiles out of the tile
 * sheet and drops body pixels that match the floor through a flood fill from the border. It writes
 * a recolored texture and a highlight texture into TextureCache, keyed by texture and SP flag; a
 * shared aura ring texture is cached separately. create() returns a Tilemap whose update retries
 * setup until terrain is ready, animates alpha and emits wisps while the hero sees the cell; a
 * second registered layer draws the top half.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.CityLevel;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTerrainTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTileSheet;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Tilemap;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Bundle;
import com.watabou.utils.ColorMath;
import com.watabou.utils.GameMath;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.ArrayDeque;

// 运行时由当前地形纹理生成的暗色雕像装饰。
public class DarkStatueTile extends CustomTilemap {

    /**
     * Index into Dungeon.level.map; the two-argument constructor derives the tile position from
     * it, e.g. mapWidth 32 and cell 70 give tile (6, 2).
     */
    public int cell;
    /**
     * Persisted in the bundle alongside cell.
     */
    public int color = 0;

    // 雕像顶部（上一格）的独立覆盖层，单独挂入场景绘制。
    private Tilemap overhangVis = null;

    /**
     * A random starting phase keeps neighbouring statues from pulsing in step.
     */
    private float animTime = Random.Float(0f, (float) Math.PI * 2f);

    private static final String AURA_KEY = "DarkStatue_aura_v1";

    /**
     * The key joins the texture's string form with the SP flag, so each tile sheet and statue
     * variant gets its own cached pair, and ensureStatueTextures does no work once both keys
     * exist.
     */
    private static String obsidianKey(Object tilesTex, boolean isSp) {
        return "DarkStatue_obsidian_v2:" + tilesTex + ":" + (isSp ? "sp" : "std");
    }
    private static String pulseKey(Object tilesTex, boolean isSp) {
        return "DarkStatue_pulse_v2:" + tilesTex + ":" + (isSp ? "sp" : "std");
    }

    public DarkStatueTile() {
        super();
        tileW = 1;
        tileH = 1;
    }

    public DarkStatueTile(int cell, int mapWidth) {
        this();
        this.cell = cell;
        pos(cell % mapWidth, cell / mapWidth);
    }

    // ── 地面光晕纹理（椭圆光环）─────────────────────
    private static SmartTexture getOrBuildAuraTexture() {
        // Built once, then every later call returns the cached texture.
        if (TextureCache.contains(AURA_KEY)) return TextureCache.get(AURA_KEY);

        final int w = 24, h = 16;
        SmartTexture tx = TextureCache.create(AURA_KEY, w, h);
        tx.filter(Texture.NEAREST, Texture.NEAREST);
        Pixmap pm = tx.bitmap;
        pm.setBlending(Pixmap.Blending.None);
        pm.setColor(0);
        pm.fill();

        // The ellipse is centred low in the 24×16 image, so when create offsets the image by (-4,
        // -2) the ring lies around the statue's base.
        final float cx = 11.5f;
        final float cy = 11.5f;
        final float rx = 6.8f;
        final float ry = 3.4f;

        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                float nx = (px - cx) / rx;
                float ny = (py - cy) / ry;
                float d = (float) Math.sqrt(nx * nx + ny * ny);

                // Pixels inside the ring band get an alpha that peaks at d = 0.86 (115) and falls
                // to 0 at 0.62 and 1.1; e.g. d = 0.74 gives ring 0.5 and alpha 57. Pixels inside
                // the band get a faint fixed fill; pixels outside it stay clear.
                if (d >= 0.62f && d <= 1.1f) {
                    float ring = 1f - Math.abs(d - 0.86f) / 0.24f;
                    int alpha = Math.max(0, Math.min(255, (int) (GameMath.gate(0f, ring, 1f) * 115f)));
                    // 紫色光环，透明度随与环中心的距离衰减
                    pm.drawPixel(px, py, 0x7830be00 | alpha);
                } else if (d < 0.62f) {
                    pm.drawPixel(px, py, 0x10081c48);
                }
            }
        }

        // Uploads the edited pixmap so the GPU texture matches it.
        tx.reload();
        return tx;
    }

    // ── 运行时像素变换：从地形纹理取雕像主体与顶部，转为暗色调，并生成脉冲高光纹理
    private static synchronized void ensureStatueTextures(Object tilesTex, boolean isSp) {
        // Every early return leaves the cache keys missing; callers check TextureCache.contains
        // afterwards and skip drawing, and create's visual retries on the next frame.
        if (tilesTex == null) return;
        String obsKey = obsidianKey(tilesTex, isSp);
        String plsKey = pulseKey(tilesTex, isSp);
        if (TextureCache.contains(obsKey) && TextureCache.contains(plsKey)) return;

        SmartTexture baseTx = TextureCache.get(tilesTex);
        if (baseTx == null || baseTx.bitmap == null) return;
        Pixmap src = baseTx.bitmap;

        // The sheet is a grid of 16 px tiles, so a slot index maps to a column and a row; e.g. 16
        // columns and slot 35 give pixel (48, 32). max(1) avoids dividing by zero on a sheet
        // narrower than one tile.
        final int texCols = Math.max(1, src.getWidth() / 16);
        final int bodySlot    = isSp ? DungeonTileSheet.RAISED_STATUE_SP : DungeonTileSheet.RAISED_STATUE;
        final int overSlot    = isSp ? DungeonTileSheet.STATUE_SP_OVERHANG : DungeonTileSheet.STATUE_OVERHANG;
        final int floorSlot   = isSp ? DungeonTileSheet.FLOOR_SP : DungeonTileSheet.FLOOR;
        // 各图块在纹理中的像素坐标
        final int bodySrcX  = (bodySlot % texCols) * 16;
        final int bodySrcY  = (bodySlot / texCols) * 16;
        final int overSrcX  = (overSlot % texCols) * 16;
        final int overSrcY  = (overSlot / texCols) * 16;
        final int floorSrcX = (floorSlot % texCols) * 16;
        final int floorSrcY = (floorSlot / texCols) * 16;
        // If any of the three tiles lies outside the sheet, no textures are created.
        if (bodySrcX + 16 > src.getWidth() || bodySrcY + 16 > src.getHeight()
                || overSrcX + 16 > src.getWidth() || overSrcY + 16 > src.getHeight()
                || floorSrcX + 16 > src.getWidth() || floorSrcY + 16 > src.getHeight()) {
            return;
        }

        // 泛洪标记主体图块中与地板相同的像素：只从边界开始，避免误删雕像内部的暗色细节
        boolean[][] isFloor = new boolean[16][16];
        java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int sp = src.getPixel(bodySrcX + x, bodySrcY + y);
                // Nearly transparent body pixels count as floor but are not queued, so the fill
                // never spreads out from them.
                if ((sp & 0xff) < 10) {
                    isFloor[y][x] = true;
                } else if (x == 0 || x == 15 || y == 0 || y == 15) {
                    int fp = src.getPixel(floorSrcX + x, floorSrcY + y);
                    if (sp == fp) {
                        isFloor[y][x] = true;
                        queue.add(y * 16 + x);
                    }
                }
            }
        }
        int[] dx4 = {1, -1, 0, 0}, dy4 = {0, 0, 1, -1};
        // Breadth-first over four neighbours: a body pixel becomes floor only if it equals the
        // floor pixel at the same position and connects to a seed.
        while (!queue.isEmpty()) {
            int cur = queue.poll();
            int cx = cur % 16, cy = cur / 16;
            for (int i = 0; i < 4; i++) {
                int nx = cx + dx4[i], ny = cy + dy4[i];
                if (nx < 0 || nx >= 16 || ny < 0 || ny >= 16) continue;
                if (isFloor[ny][nx]) continue;
                int sp = src.getPixel(bodySrcX + nx, bodySrcY + ny);
                int fp = src.getPixel(floorSrcX + nx, floorSrcY + ny);
                if (sp == fp) {
                    isFloor[ny][nx] = true;
                    queue.add(ny * 16 + nx);
                }
            }
        }

        // 两张纹理均为 16×32：上半为顶部，下半为主体
        SmartTexture obsTx = TextureCache.create(obsKey, 16, 32);
        obsTx.filter(Texture.NEAREST, Texture.NEAREST);
        Pixmap obsPm = obsTx.bitmap;
        obsPm.setBlending(Pixmap.Blending.None);
        obsPm.setColor(0);
        obsPm.fill();

        // Same 16×32 layout as the dark texture; both start fully transparent because blending is
        // off during the fill.
        SmartTexture plsTx = TextureCache.create(pulseKey(tilesTex, isSp), 16, 32);
        plsTx.filter(Texture.NEAREST, Texture.NEAREST);
        Pixmap plsPm = plsTx.bitmap;
        plsPm.setBlending(Pixmap.Blending.None);
        plsPm.setColor(0);
        plsPm.fill();

        // Stays -1 until a candidate pixel is found in the overhang search window.
        int bestGlowX = -1;
        int bestGlowY = -1;
        int bestGlowScore = -1;

        // Half 0 copies the overhang into rows 0–15 and half 1 copies the body into rows 16–31.
        // The floor mask applies only to the body half.
        for (int half = 0; half < 2; half++) {
            int sxBase = (half == 0) ? overSrcX : bodySrcX;
            int syBase = (half == 0) ? overSrcY : bodySrcY;
            int dstYOff = half * 16;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    if (half == 1 && isFloor[y][x]) continue;
                    int col = src.getPixel(sxBase + x, syBase + y);
                    int alpha = col & 0xff;
                    // Pixels with alpha below 10 stay transparent in both outputs.
                    if (alpha < 10) continue;

                    int r = (col >>> 24) & 0xff;
                    int g = (col >>> 16) & 0xff;
                    int b = (col >>> 8) & 0xff;

                    // Rec. 601 luminance is remapped into a dark violet range with the source
                    // alpha kept; lum 1 gives c 0.96 and the color (82, 68, 116), and lum 0 gives
                    // (13, 11, 20).
                    float lum = (0.299f * r + 0.587f * g + 0.114f * b) / 255f;
                    float c = GameMath.gate(0f, (float) Math.pow(lum, 0.9) * 0.96f, 1f);
                    int nr = Math.min(255, (int) (13f + c * 72f));
                    int ng = Math.min(255, (int) (11f + c * 60f));
                    int nb = Math.min(255, (int) (20f + c * 100f));
                    obsPm.drawPixel(x, dstYOff + y, (nr << 24) | (ng << 16) | (nb << 8) | alpha);

                    // Highlights appear only where luminance exceeds 0.38; at lum 1 and full
                    // alpha, pa reaches 120.
                    float edgeGlow = GameMath.gate(0f, (lum - 0.38f) / 0.62f, 1f);
                    if (edgeGlow > 0.01f) {
                        int pa = Math.min(255, (int) (edgeGlow * 120f * (alpha / 255f)));
                        // 亮部边缘的紫色高光
                        plsPm.drawPixel(x, dstYOff + y, (0xbc60ff << 8) | pa);
                    }

                    // 在顶部下方中间区域找最亮的像素作为发光点
                    if (half == 0 && y >= 11 && x >= 4 && x <= 11) {
                        // The window is the bottom five overhang rows, x 4–11. The strict
                        // comparison keeps the first brightest pixel in row-major order.
                        int score = r + g + b;
                        if (score > bestGlowScore) {
                            bestGlowScore = score;
                            bestGlowX = x;
                            bestGlowY = dstYOff + y;
                        }
                    }
                }
            }
        }

        // If the window held no opaque pixel, the glow falls back to x 7, y 17, the second row of
        // the body half.
        if (bestGlowX < 0) {
            bestGlowX = 7;
            bestGlowY = 17;
        }

        // 发光点及其四邻
        plsPm.setBlending(Pixmap.Blending.SourceOver);
        // Blending is switched to SourceOver so the glow dot and its four neighbours blend onto
        // any highlight already drawn there. The neighbours are bounds-checked against the 16×32
        // texture.
        plsPm.drawPixel(bestGlowX, bestGlowY, 0xcd78ffe1);
        for (int i = 0; i < 4; i++) {
            int nx = bestGlowX + dx4[i];
            int ny = bestGlowY + dy4[i];
            if (nx >= 0 && nx < 16 && ny >= 0 && ny < 32) {
                plsPm.drawPixel(nx, ny, 0x963ce655);
            }
        }

        // Both textures are uploaded only after all pixels are written.
        obsTx.reload();
        plsTx.reload();
    }

    // ── 粒子发射器（基于像素粒子）────────────────────────────
    public static final Emitter.Factory DARK_WISP = new Emitter.Factory() {
        @Override
        public void emit(Emitter emitter, int index, float x, float y) {
            ((DarkWispParticle) emitter.recycle(DarkWispParticle.class)).reset(x, y);
        }
    };

    /**
     * The particle rises at 16–24 px/s. It sways sideways on a sine wave and fades from light
     * violet at birth to dark violet at death. Its alpha is 0 at both ends of its life and peaks
     * at 0.85 halfway through.
     */
    public static class DarkWispParticle extends PixelParticle.Shrinking {
        private float baseX;
        private float age;
        private float swayPhase;
        private float swayAmp;

        public void reset(float x, float y) {
            revive();
            baseX = x;
            this.x = x;
            this.y = y;
            // Negative y speed moves the particle up the screen.
            speed.set(0, Random.Float(-16, -24));
            size = Random.Float(1.3f, 2.1f);
            left = lifespan = Random.Float(0.75f, 1.15f);
            age = 0;
            swayPhase = Random.Float(0f, (float) Math.PI * 2f);
            swayAmp = Random.Float(3.5f, 6.5f);
        }

        @Override
        public void update() {
            super.update();
            age += Game.elapsed;
            speed.x = (float) Math.sin(age * 5.5f + swayPhase) * swayAmp;
            // p runs from 1 at spawn down to 0 when the particle's remaining life runs out.
            float p = GameMath.gate(0f, left / lifespan, 1f);
            color(ColorMath.interpolate(0x230a46, 0xaf4bf5, p));
            am = (float) Math.sin((1f - p) * Math.PI) * 0.85f;
        }
    }

    /**
     * Wraps a pixel rectangle of a texture as an Image through its UV rectangle.
     */
    private Image frameRegion(SmartTexture tx, int x, int y, int w, int h) {
        Image img = new Image(tx);
        img.frame(tx.uvRect(x, y, x + w, y + h));
        return img;
    }

    // ── Visual layer ─────────────────────────────────────────
    @Override
    public Tilemap create() {
        // 使用当前关卡的地形纹理
        if (Dungeon.level != null) {
            // Without a level, the previously set texture is kept.
            texture = Dungeon.level.tilesTex();
        }
        // 匿名类中用到的字段值先存为局部变量
        final int capturedCell  = cell;
        final int capturedTileX = tileX;
        final int capturedTileY = tileY;

        // Removes any earlier overhang layer so that calling create again does not leave a stale
        // top half drawn.
        destroyVisual();

        // The Tilemap maps one tile but overrides draw, so only the child images are rendered, in
        // the order aura, body, body highlight.
        vis = new Tilemap(texture, new TextureFilm(texture, 16, 16)) {

            private com.watabou.noosa.Image auraImage = null;
            private com.watabou.noosa.Image bodyImage = null;      // 雕像主体
            private com.watabou.noosa.Image bodyPulseImage = null;   // 主体脉冲高光
            private com.watabou.noosa.Image overImage = null;       // 顶部（上一格）
            private com.watabou.noosa.Image overPulseImage = null;
            private float particleTimer = Random.Float(0.15f, 0.4f);
            private boolean visualsReady = false;

            {
                // Runs at construction; if that fails, update calls it again every frame until
                // visualsReady is set.
                tryInitVisuals();
            }

            // 构造时地形可能尚未就绪；未就绪则在 update() 中重试
            private void tryInitVisuals() {
                if (visualsReady) return;
                if (!DungeonTerrainTilemap.isReady()) return;
                if (Dungeon.level == null) return;
                // An out-of-range cell returns before visualsReady is set, so the visual draws
                // nothing and keeps retrying.
                if (capturedCell < 0 || capturedCell >= Dungeon.level.map.length) return;

                Object tilesTex = Dungeon.level.tilesTex();
                // STATUE_SP cells use the SP tile slots.
                boolean isSp = (Dungeon.level.map[capturedCell] == Terrain.STATUE_SP);
                // 1) 确保雕像像素变换纹理已生成到 TextureCache
                ensureStatueTextures(tilesTex, isSp);

                String obsKey = obsidianKey(tilesTex, isSp);
                String plsKey = pulseKey(tilesTex, isSp);
                // Generation can fail (null texture, missing bitmap, slots off the sheet); in that
                // case this visual stays empty.
                if (!TextureCache.contains(obsKey) || !TextureCache.contains(plsKey)) return;

                SmartTexture obsTx = TextureCache.get(obsKey);
                SmartTexture plsTx = TextureCache.get(plsKey);
                SmartTexture auraTx = getOrBuildAuraTexture();

                final float worldX = capturedTileX * (float) DungeonTilemap.SIZE;
                final float worldY = capturedTileY * (float) DungeonTilemap.SIZE;

                // 2) 构建所有子 Image
                auraImage = frameRegion(auraTx, 0, 0, 24, 16);
                // 24 px wide and shifted 4 px left, so the aura is centred on the 16 px tile.
                auraImage.x = worldX - 4f;
                auraImage.y = worldY - 2f;

                bodyImage = frameRegion(obsTx, 0, 16, 16, 16);
                bodyImage.x = worldX;
                bodyImage.y = worldY;

                bodyPulseImage = frameRegion(plsTx, 0, 16, 16, 16);
                bodyPulseImage.x = worldX;
                bodyPulseImage.y = worldY;

                // 3) 顶部半张由独立的覆盖层绘制
                if (capturedTileY > 0 && GameScene.scene != null) {
                    // Created only when the statue is not in the top row and a scene exists;
                    // otherwise the top half is never drawn.
                    overImage = frameRegion(obsTx, 0, 0, 16, 16);
                    overImage.x = worldX;
                    overImage.y = worldY - 16f;

                    overPulseImage = frameRegion(plsTx, 0, 0, 16, 16);
                    overPulseImage.x = worldX;
                    overPulseImage.y = worldY - 16f;

                    // A layer left from an earlier initialisation is killed before being replaced.
                    if (overhangVis != null && overhangVis.alive) {
                        overhangVis.killAndErase();
                    }
                    // This layer draws just the two top images with its own camera, and its update
                    // also drives their updates.
                    overhangVis = new Tilemap(tilesTex, new TextureFilm(tilesTex, 16, 16)) {
                        @Override protected com.watabou.noosa.NoosaScript script() {
                            return com.watabou.noosa.NoosaScript.get();
                        }
                        @Override
                        public void update() {
                            super.update();
                            if (overImage != null) {
                                overImage.update();
                            }
                            if (overPulseImage != null) {
                                overPulseImage.update();
                            }
                        }
                        @Override
                        public void draw() {
                            Camera cam = camera();
                            if (overImage != null && overImage.alive) {
                                overImage.camera = cam;
                                overImage.draw();
                            }
                            if (overPulseImage != null && overPulseImage.alive) {
                                overPulseImage.camera = cam;
                                overPulseImage.draw();
                            }
                        }
                    };
                    overhangVis.x = worldX;
                    overhangVis.y = worldY - 16f;
                    // One placeholder tile gives the Tilemap a valid map.
                    overhangVis.map(new int[]{0}, 1);
                    // If the layer loses its parent, the main visual's update registers it again.
                    GameScene.updateCustomVisualLayer(overhangVis, true);
                }

                visualsReady = true;
            }

            @Override protected com.watabou.noosa.NoosaScript script() {
                return com.watabou.noosa.NoosaScript.get();
            }

            @Override
            public void update() {
                super.update();
                tryInitVisuals();

                // Re-registers the overhang layer whenever it has been detached while a scene
                // exists.
                if (overhangVis != null && overhangVis.parent == null && GameScene.scene != null) {
                    GameScene.updateCustomVisualLayer(overhangVis, true);
                }

                // 2.6179938 rad/s gives a 2.4 s pulse cycle; pulse swings from 0 to 1. The aura
                // then varies between alpha 0.55 and 1, and both highlights between 0.22 and 1.
                animTime += Game.elapsed * 2.6179938f;
                float pulse = 0.5f - 0.5f * (float) Math.cos(animTime);

                if (auraImage != null) {
                    auraImage.alpha(0.55f + 0.45f * pulse);
                    auraImage.update();
                }
                if (bodyImage != null) {
                    bodyImage.update();
                }
                if (bodyPulseImage != null) {
                    bodyPulseImage.alpha(0.22f + 0.78f * pulse);
                    bodyPulseImage.update();
                }
                // Only the alpha is set here, because overhangVis.update updates this image.
                if (overPulseImage != null) {
                    overPulseImage.alpha(0.22f + 0.78f * pulse);
                }

                // Wisps spawn only while the hero can see the cell, one every 0.24–0.44 s. Each
                // spawns somewhere in a 12×7 area starting 2 px right and 6 px down within the
                // tile.
                if (Dungeon.level != null && Dungeon.level.heroFOV != null
                        && capturedCell >= 0 && capturedCell < Dungeon.level.heroFOV.length
                        && Dungeon.level.heroFOV[capturedCell]) {
                    particleTimer -= Game.elapsed;
                    if (particleTimer <= 0f) {
                        particleTimer = Random.Float(0.24f, 0.44f);
                        PointF p = DungeonTilemap.tileToWorld(capturedCell);
                        Emitter e = GameScene.emitter();
                        if (e != null) {
                            e.pos(p.x + 2f, p.y + 6f, 12f, 7f);
                            e.burst(DARK_WISP, 1);
                        }
                    }
                }
            }

            @Override
            public void draw() {
                // The parent's camera is copied to each child image so they draw in the same view.
                Camera cam = camera();
                if (auraImage != null && auraImage.alive) {
                    auraImage.camera = cam;
                    auraImage.draw();
                }
                if (bodyImage != null && bodyImage.alive) {
                    bodyImage.camera = cam;
                    bodyImage.draw();
                }
                if (bodyPulseImage != null && bodyPulseImage.alive) {
                    bodyPulseImage.camera = cam;
                    bodyPulseImage.draw();
                }
                // 顶部由 overhangVis 自行绘制
            }
        };
        // Placed on the same tile as the statue's tile position.
        vis.x = tileX * DungeonTilemap.SIZE;
        vis.y = tileY * DungeonTilemap.SIZE;
        vis.map(new int[]{0}, 1);

        return vis;
    }

    @Override
    public void destroyVisual() {
        super.destroyVisual();
        // Also removes the separate overhang layer, which super knows nothing about.
        if (overhangVis != null && overhangVis.alive) {
            overhangVis.killAndErase();
        }
        overhangVis = null;
    }

    // ── Info image ───────────────────────────────────────────
    @Override
    public Image image(int tileX, int tileY) {
        // The info image shows the dark body half; if the level, cell or texture is unavailable,
        // it falls back to super.image.
        if (Dungeon.level != null && cell >= 0 && cell < Dungeon.level.map.length) {
            Object tilesTex = Dungeon.level.tilesTex();
            boolean isSp = (Dungeon.level.map[cell] == Terrain.STATUE_SP);
            ensureStatueTextures(tilesTex, isSp);
            String obsKey = obsidianKey(tilesTex, isSp);
            if (TextureCache.contains(obsKey)) {
                return frameRegion(TextureCache.get(obsKey), 0, 16, 16, 16);
            }
        }
        return super.image(tileX, tileY);
    }

    // ── Bundle ───────────────────────────────────────────────
    private static final String CELL  = "cell";
    private static final String COLOR = "color";

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // The texture follows the current level's tiles and the 1×1 size is set again after
        // loading.
        cell  = bundle.getInt(CELL);
        color = bundle.getInt(COLOR);
        // 纹理与地图 tiles 同源，读档后重新绑定
        if (Dungeon.level != null) {
            texture = Dungeon.level.tilesTex();
        }
        tileW = 1;
        tileH = 1;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        // Only cell and color are saved; all textures and visuals are rebuilt from the level.
        bundle.put(CELL,  cell);
        bundle.put(COLOR, color);
    }

    // ── Tooltip ──────────────────────────────────────────────
    @Override
    public String name(int tileX, int tileY) {
        // Reuses the CityLevel statue name key.
        return Messages.get(CityLevel.class, "statue_name");
    }

    @Override
    public String desc(int tileX, int tileY) {
        return Messages.get(DarkStatueTile.class, "desc");
    }
}
