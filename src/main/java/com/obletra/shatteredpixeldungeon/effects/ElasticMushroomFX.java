package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;

/**
 * Effect of a triggered elastic mushroom: tracks the launched char's sprite, lifts it while it
 * flies, and draws the mushroom and the ground/overlay quads produced by ElasticMushroomRaster.
 */
public class ElasticMushroomFX extends Visual {

    private static final int WIN = 6;       // visibility window radius in tiles
    private static final float LAUNCH_MIN = 0.09f, WAIT_LIMIT = 0.6f;   // earliest launch detection; give up waiting after
    private static final float HARD_END = 3f;   // lifetime cap
    private static TextureFilm film;

    private final ElasticMushroomRaster raster = new ElasticMushroomRaster();
    private final PixelQuads ground = new PixelQuads();                    // drawn below hero
    final PixelQuads.Layer over = new PixelQuads.Layer();                  // drawn over hero
    private final Image mush = new Image("fpd/png/elastic_mushroom.png");

    private int cell, winX0, winY0;
    /**
     * 169 = 13 * 13, the (2*WIN+1) square window around the cell.
     */
    private final boolean[] vis = new boolean[169];
    private CharSprite sprite;      // launched char's sprite
    private PointF base;            // sprite position on the cell; offset = sprite.x,y - base
    private double dirX, dirY;      // unit launch direction
    private float time, launchT;    // time: live elapsed; launchT: time the flight started


    public ElasticMushroomFX() {
        super(0, 0, 0, 0);
    }

    static TextureFilm film() {
        if (film == null) {
            film = new TextureFilm("fpd/png/elastic_mushroom.png", 20, 20);
        }
        return film;
    }

    /** @param dx dy launch direction */
    public static void show(final int cell, final Char ch, final int dx, final int dy) {
        // The level is checked again on the render thread because it may change before the
        // runnable executes.
        if (Dungeon.level == null) return;
        // The sprite is read on the calling thread, before the hand-off to the render thread.
        final CharSprite sp = ch != null ? ch.sprite : null;
        Game.runOnRenderThread(() -> {
            if (Dungeon.level == null) return;
            // the layer stops drawing this mushroom, the effect draws it from now on
            ElasticMushroomLayer.handOff(cell);
            ElasticMushroomFX fx = new ElasticMushroomFX();
            fx.reset(cell, sp, dx, dy);
            GameScene.floorEffect(fx);  // -> ground PixelQuads: under the hero
            GameScene.effect(fx.over);  // -> over PixelQuads: over the hero
        });
    }

    public void reset(int cell, CharSprite sp, double dx, double dy) {
        revive();
        this.cell = cell;
        int w = Dungeon.level.width(), ts = 16;
        // These are the pixel coordinates of the cell's top-left corner.
        raster.reset(cell % w * ts, cell / w * ts, dx, dy);
        winX0 = cell % w - WIN;
        winY0 = cell / w - WIN;
        // vis is refilled in place by refreshVisibility and never replaced.
        raster.setVisibility(winX0, winY0, 2*WIN + 1, 2*WIN + 1, vis, ts);
        // Only a sprite attached to a parent is tracked.
        sprite = sp != null && sp.parent != null ? sp : null;
        base = sprite != null ? sprite.worldToCamera(cell) : null;
        double len = Math.hypot(dx, dy);
        // A zero direction falls back to +x.
        dirX = len > 0 ? dx/len : 1;
        dirY = len > 0 ? dy/len : 0;
        time = 0; launchT = -1;
        over.revive();
        visible = true;
        refreshVisibility();
        track();
        upload();
    }

    // use the main camera when there is one
    @Override  public Camera camera() {
        return Camera.main != null ? Camera.main : super.camera();
    }

    @Override public boolean isVisible() {
        return visible && (parent == null || parent.isVisible());
    }

    @Override
    public void update() {
        super.update();
        if (!alive) return;
        time += Game.elapsed;
        refreshVisibility();
        track();
        // Because && binds first, this ends when the raster is finished with no sprite tracked, or
        // after HARD_END regardless.
        if (raster.finished(time) && sprite == null || time > HARD_END) {
            over.killAndErase();  killAndErase();
            return;
        }
        upload();
    }

    private void refreshVisibility() {
        if (Dungeon.level == null || Dungeon.level.heroFOV == null) return;
        int w = Dungeon.level.width(), h = Dungeon.level.height(), n = 2*WIN + 1;
        boolean[] fov = Dungeon.level.heroFOV;
        for (int gy = 0; gy < n; gy++) for (int gx = 0; gx < n; gx++) {
            int x = winX0 + gx, y = winY0 + gy, c = y*w + x;
            // Cells outside the level count as hidden. The x bounds stop a window cell from
            // wrapping into the neighboring row.
            vis[gy*n + gx] = x >= 0 && y >= 0 && x < w && y < h && c < fov.length && fov[c];
        }
    }

    private void track() {
        CharSprite s = sprite;
        if (s == null) return;
        if (s.parent == null) { release(); return; }
        float ox = s.x - base.x, oy = s.y - base.y; // sprite offset from the cell, rounded below
        int ix = Math.round(ox), iy = Math.round(oy);
        if (!raster.launched()) {
            // A launch counts only after LAUNCH_MIN and once the sprite has moved at least 1 px
            // along the launch direction.
            if (!(time >= LAUNCH_MIN && ox*dirX + oy*dirY >= 1)) {
                if (time > WAIT_LIMIT) { release(); return; }   // no launch seen in time: stop tracking
                // bob the sprite while it still sits on the mushroom
                boolean onCell = Math.abs(ox) + Math.abs(oy) < 1;
                s.lift = onCell ? ElasticMushroomRaster.sitLift(time) : 0;
                return;
            }
            // The launch is backdated to the start of this frame, when the movement began.
            launchT = Math.max(0, time - Game.elapsed);
            raster.launch(launchT);
        }
        if (raster.landed()) { release(); return; }
        // The flight lasts 0.45 s. tau is the elapsed fraction of it.
        float tau = (float)((time - launchT) / 0.45);
        // The landing is stamped at the exact end of the flight, not at the current time.
        if (tau >= 1) { raster.land(launchT + 0.45, ix, iy); release(); return; }
        float u = 1 - tau;
        // For example, tau = 0.5 gives p = 0.875.
        double p = 1 - u * u * u;    // p: ease-out flight progress
        raster.flight(p, ix, iy);
        s.lift = ElasticMushroomRaster.flightLift(p);
    }

    // stops lifting and tracking the sprite
    private void release() {
        if (sprite != null) sprite.lift = 0;
        sprite = null;
    }

    private void upload() {
        // Pass 1 feeds the ground quads and pass 2 the overlay, each uploaded right after its own
        // frame call.
        raster.frame(time, 1);
        ground.upload(raster.out, raster.count, am);

        int f = raster.mushFrame;
        if (f >= 0) {
            mush.frame(film().get(f));
            mush.x = raster.mushX;
            mush.y = raster.mushY;
            mush.alpha((float)raster.mushAlpha * am);
            mush.visible = true;
        } else mush.visible = false;

        raster.frame(time, 2);
        over.quads.upload(raster.out, raster.count, am);
    }

    @Override
    public void draw() {
        if (!visible) return;
        // The mushroom image is drawn before the ground quads, so the quads cover it.
        if (mush.visible) { mush.camera = camera(); mush.draw(); }
        ground.draw(camera());
        // over draws from its own GameScene layer
    }

    @Override public void kill() { super.kill(); release(); ground.clear(); over.kill(); }
    @Override public void destroy() { super.destroy(); release(); ground.release(); over.killAndErase(); }
}
