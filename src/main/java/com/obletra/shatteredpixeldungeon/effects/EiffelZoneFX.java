/*
 * Draws an animated zone over a rectangle of cells together with a tower image, using
 * `EiffelZoneRaster` for the rectangle list and the same upload and draw path as `CompassFX`. The
 * constructor clamps the rectangle to the level, loads the tower pixels once into a static cache,
 * resets the raster in world pixels, and renders the first frame at once. `step` passes the pixel
 * centres of a move to the raster, stamped with the current clock, and `end` stamps the finish
 * time. `update` removes the effect once the clock reaches `raster.doneAt()`.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class EiffelZoneFX extends Visual {
    private static final int STRIDE = 8;

    public final GameHooks.EiffelTowerRect rect;

    private final EiffelZoneRaster raster = new EiffelZoneRaster();

    private double time;
    private FloatBuffer vertices;
    private int maxQuads = 0;
    private int quadCount;
    private final float[] matrix = new float[16];

    /**
     * Shared by all instances and filled on first use; after a load failure it holds an empty
     * array, so the load is not retried.
     */
    private static int[] towerPixels;
    private static int towerW, towerH;

    public EiffelZoneFX(GameHooks.EiffelTowerRect rect, boolean built) {
        super(0, 0, 0, 0);
        this.rect = rect;

        int mapW = Dungeon.level.width();
        int mapH = Dungeon.level.height();
        // Clamps the rectangle to the map; a rectangle reaching column -2 on a 32-wide level
        // becomes columns 0 onward.
        int minX = Math.max(0, rect.minX);
        int maxX = Math.min(mapW - 1, rect.maxX);
        int minY = Math.max(0, rect.minY);
        int maxY = Math.min(mapH - 1, rect.maxY);
        // The centre cell becomes a column and row, then is passed relative to the clamped corner.
        int ccx = rect.centerCell % mapW;
        int ccy = rect.centerCell / mapW;

        loadTower();
        // Origin is passed in pixels, size in cells, and the tower centre in cells from that
        // origin.
        raster.reset(minX * DungeonTilemap.SIZE, minY * DungeonTilemap.SIZE,
                maxX - minX + 1, maxY - minY + 1,
                ccx - minX, ccy - minY, towerPixels, towerW, towerH);

        // An already built tower starts one second into the animation.
        time = built ? 1.0 : 0;
        raster.frame(time);
        upload();
    }

    private static void loadTower() {
        if (towerPixels != null) return;
        try {
            SmartTexture tex = TextureCache.get("fpd/png/trinket_u_d.png");
            RectF f = TrinketUDSpriteSheet.film.get(4);
            // Film frames are fractions of the texture, so multiplying by the texture size gives
            // the pixel rectangle to copy row by row.
            int x0 = Math.round(f.left * tex.width);
            int y0 = Math.round(f.top * tex.height);
            int w = Math.round(f.width() * tex.width);
            int h = Math.round(f.height() * tex.height);
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    px[y * w + x] = tex.getPixel(x0 + x, y0 + y);
                }
            }
            towerW = w;
            towerH = h;
            towerPixels = px;
        } catch (Exception e) {
            Game.reportException(e);
            // Zero size and an empty array mark the tower as absent for every later instance.
            towerW = towerH = 0;
            towerPixels = new int[0];
        }
    }

    public void step(int from, int to) {
        // Moves are ignored after `end` has been reached or when no level is loaded.
        if (raster.ended() || Dungeon.level == null) return;
        int w = Dungeon.level.width();
        // Cells are treated as 16 pixels and +s/2 picks the middle: cell 70 on a 32-wide level
        // maps to (104, 40).
        int s = 16;
        raster.addStep(time,
                (from % w) * s + s / 2, (from / w) * s + s / 2,
                (to % w) * s + s / 2, (to / w) * s + s / 2);
    }

    public void end() {
        raster.end(time);
    }

    @Override
    public Camera camera() {
        return Camera.main != null ? Camera.main : super.camera();
    }

    @Override
    public boolean isVisible() {
        return visible && (parent == null || parent.isVisible());
    }

    @Override
    public void update() {
        super.update();
        if (!alive) return;
        time += Game.elapsed;

        // Lifetime is decided entirely by the raster, including any end time set by `end`.
        if (time >= raster.doneAt()) {
            killAndErase();
            return;
        }
        raster.frame(time);
        upload();
    }

    private void upload() {
        int n = raster.count;
        if (n == 0) {
            quadCount = 0;
            return;
        }
        if (n > maxQuads) {
            // Same growth rule as in `CompassFX`: at least 256 quads, then doubling.
            maxQuads = Math.max(n, Math.max(256, maxQuads * 2));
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
            float r = (float) (o[p + 4] / 255f);
            float g = (float) (o[p + 5] / 255f);
            float b = (float) (o[p + 6] / 255f);
            // Alpha is scaled by this visual's own `am` on every upload.
            float a = (float) o[p + 7] * this.am;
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
    }

    @Override
    public void destroy() {
        super.destroy();
        quadCount = 0;
        // With `maxQuads` also reset, a later upload would allocate a fresh buffer.
        vertices = null;
        maxQuads = 0;
    }
}
