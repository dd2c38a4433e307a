/*
 * Plays a one-shot sweep effect around a centre cell and flashes each character it reaches. `show`
 * turns cell indices and hit characters into world-pixel coordinates on the calling thread, then
 * builds the effect and adds it to the scene on the render thread. Each `update` advances the
 * clock, tints hit sprites white and then red as the sweep passes them, asks `CompassRaster` for
 * the current list of coloured rectangles, and packs them into a direct float buffer that `draw`
 * hands to `SnowScript`. Once the clock passes `raster.duration()` the effect removes itself, and
 * `kill` or `destroy` put back any tint still applied.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

public class CompassFX extends Visual {
    /**
     * Eight values per entry on both sides: `raster.out` holds x, y, w, h, r, g, b, alpha for each
     * rectangle, and each vertex written to the buffer holds x, y, u, v, r, g, b, a.
     */
    private static final int STRIDE = 8;
    /**
     * Durations in seconds after a sprite's hit time: white for the first 0.08 s, then red until
     * 0.16 s.
     */
    private static final float FLASH_WHITE = 0.08f;
    private static final float FLASH_RED = 0.08f;
    private static final int FLASH_RED_COLOR = 0xD01020;

    private final CompassRaster raster = new CompassRaster();

    private CharSprite[] hitSprites = new CharSprite[0];
    /**
     * Parallel to `hitSprites`: 0 means not reached yet, 1 white, 2 red, and 3 finished, either
     * restored or with the sprite gone from the scene.
     */
    private int[] flashState = new int[0];
    private float time;

    private FloatBuffer vertices;
    private int maxQuads = 0;
    private int quadCount;
    private final float[] matrix = new float[16];

    public CompassFX() {
        super(0, 0, 0, 0);
    }

    public static void show(int center, int radiusCells, List<Integer> cells, List<Char> hit) {
        int[] cellPx = new int[cells.size() * 2];
        int w = Dungeon.level.width();
        for (int i = 0; i < cells.size(); i++) {
            int c = cells.get(i);
            // Cell index to the top-left pixel of its tile. For example, cell 70 on a 32-wide
            // level is column 6, row 2, giving (6*SIZE, 2*SIZE).
            cellPx[2 * i]     = (c % w) * DungeonTilemap.SIZE;
            cellPx[2 * i + 1] = (c / w) * DungeonTilemap.SIZE;
        }
        int[] hitPx = new int[hit.size() * 2];
        CharSprite[] sprites = new CharSprite[hit.size()];
        for (int i = 0; i < hit.size(); i++) {
            Char ch = hit.get(i);
            // The +8 moves the point to the middle of the tile, matching the 16-pixel cell quads
            // the raster draws.
            hitPx[2 * i]     = (ch.pos % w) * DungeonTilemap.SIZE + 8;
            hitPx[2 * i + 1] = (ch.pos / w) * DungeonTilemap.SIZE + 8;
            sprites[i] = ch.sprite;
        }
        int cx = (center % w) * DungeonTilemap.SIZE + 8;
        int cy = (center / w) * DungeonTilemap.SIZE + 8;
        // The circle reaches 6 pixels past `radiusCells` whole tiles.
        int radiusPx = radiusCells * DungeonTilemap.SIZE + 6;

        // Everything the lambda needs is computed before it, so it captures only the arrays and
        // numbers, and the effect itself is built and added on the render thread.
        Game.runOnRenderThread(() -> {
            CompassFX fx = new CompassFX();
            fx.reset(cx, cy, radiusPx, cellPx, hitPx, sprites);
            GameScene.effect(fx);
        });
    }

    public void reset(int cx, int cy, int radiusPx, int[] cellPx, int[] hitPx, CharSprite[] sprites) {
        // `revive` lets a killed instance be reused. The `frame(0)` and `upload` below fill the
        // buffer, so the first draw already has geometry before any update runs.
        revive();
        raster.reset(cx, cy, radiusPx, cellPx, hitPx);
        hitSprites = sprites;
        flashState = new int[sprites.length];
        time = 0f;
        quadCount = 0;
        visible = true;

        raster.frame(0);
        upload();
    }

    @Override
    public Camera camera() {
        return Camera.main != null ? Camera.main : super.camera();
    }

    @Override
    public boolean isVisible() {
        // Hidden whenever any ancestor is hidden, not only when this visual's own flag is off.
        return visible && (parent == null || parent.isVisible());
    }

    @Override
    public void update() {
        super.update();
        if (!alive) return;

        time += Game.elapsed;
        // Flashes are advanced before the lifetime check, and `killAndErase` goes through `kill`,
        // which restores whatever tint is left.
        updateFlashes();

        if (time >= raster.duration()) {
            killAndErase();
            return;
        }

        raster.frame(time);
        upload();
    }

    private void updateFlashes() {
        for (int i = 0; i < hitSprites.length; i++) {
            CharSprite s = hitSprites[i];
            if (s == null || flashState[i] == 3) continue;
            // Local time since the sweep reached this target; a negative value means the arm has
            // not got there yet.
            float lt = time - (float) raster.hitTime(i);
            if (lt < 0f) continue;
            // A sprite removed from the scene is marked finished without touching its colours.
            if (s.parent == null) {
                flashState[i] = 3;
            } else if (lt < FLASH_WHITE) {
                s.tint(0xFFFFFF, 1f);
                flashState[i] = 1;
            } else if (lt < FLASH_WHITE + FLASH_RED) {
                s.tint(FLASH_RED_COLOR, 0.6f);
                flashState[i] = 2;
            } else {
                unflash(s);
                flashState[i] = 3;
            }
        }
    }

    private void restoreSprites() {
        for (int i = 0; i < hitSprites.length; i++) {
            if (flashState[i] == 1 || flashState[i] == 2) {
                CharSprite s = hitSprites[i];
                if (s != null) unflash(s);
            }
            flashState[i] = 3;
        }
    }

    private static void unflash(CharSprite s) {
        // A living character's sprite gets `resetColor`; otherwise only the multiply and add
        // channels are set back by hand.
        if (s.ch != null && s.ch.isAlive()) {
            s.resetColor();
        } else {
            s.bm = s.gm = s.rm = 1f;
            s.ba = s.ga = s.ra = 0f;
        }
    }

    private void upload() {
        int n = raster.count;
        if (n == 0) {
            quadCount = 0;
            return;
        }
        if (n > maxQuads) {
            // Capacity starts at 256 quads and at least doubles, or jumps straight to `n` if that
            // is larger: from 0 with n=40 it becomes 256, and from 256 with n=300 it becomes 512.
            maxQuads = Math.max(n, Math.max(256, maxQuads * 2));
            // Bytes needed are quads × 4 vertices × 8 floats × 4 bytes, so 256 quads take 32768
            // bytes.
            vertices = ByteBuffer.allocateDirect(maxQuads * 4 * STRIDE * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        vertices.clear();
        double[] o = raster.out;
        for (int i = 0; i < n; i++) {
            int p = i * STRIDE;
            float x = (float) o[p];
            float y = (float) o[p + 1];
            float w = (float) o[p + 2];
            float h = (float) o[p + 3];
            // The raster stores colour channels as 0–255, so they are scaled to 0–1 here; alpha is
            // also multiplied by this visual's own `am`.
            float r = (float) (o[p + 4] / 255f);
            float g = (float) (o[p + 5] / 255f);
            float b = (float) (o[p + 6] / 255f);
            float a = (float) o[p + 7] * this.am;
            // Corners go top-left, top-right, bottom-right, bottom-left, with texture coordinates
            // running 0 to 1 across the quad.
            vertices.put(x    ).put(y    ).put(0f).put(0f).put(r).put(g).put(b).put(a);
            vertices.put(x + w).put(y    ).put(1f).put(0f).put(r).put(g).put(b).put(a);
            vertices.put(x + w).put(y + h).put(1f).put(1f).put(r).put(g).put(b).put(a);
            vertices.put(x    ).put(y + h).put(0f).put(1f).put(r).put(g).put(b).put(a);
        }
        vertices.position(0);
        quadCount = n;
    }

    @Override
    public void draw() {
        if (!visible || quadCount <= 0 || vertices == null) return;

        SnowScript script = SnowScript.get();
        script.camera(camera());

        // Identity model matrix, because the vertex positions are already world pixels.
        Matrix.setIdentity(matrix);
        script.uModel.valueM4(matrix);
        script.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);

        Blending.enable();
        Blending.setNormalMode();

        vertices.position(0);
        script.drawQuadSet(vertices, quadCount);
    }

    @Override
    public void kill() {
        super.kill();
        quadCount = 0;
        // Ending early, for example when the scene clears effects, still returns every flashed
        // sprite to normal.
        restoreSprites();
    }

    @Override
    public void destroy() {
        // This must come before the arrays are replaced with empty ones below, or no sprite would
        // be restored.
        restoreSprites();
        super.destroy();
        quadCount = 0;
        vertices = null;
        maxQuads = 0;
        hitSprites = new CharSprite[0];
        flashState = new int[0];
    }
}
