/*
 * Draws either a pixel explosion over a 3x3 tile area or a short trail of exhaust puffs, as one
 * batch of coloured quads. In blast mode, show collects visibility and hit sprites on the game
 * side and builds the effect on the render thread. Each update then advances time, asks
 * YaliBlastRaster for the current frame's pixel runs, and copies them into a direct float buffer
 * that draw submits through SnowScript. Hit sprites get their colour back when the flash ends, and
 * again from kill or destroy if any are still flashing. Exhaust mode has no raster; it recomputes
 * puff positions from elapsed time on every update.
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
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class YaliBlastFX extends Visual {

    /**
     * Floats per vertex: two for position, two for texture coordinates and four for colour,
     * matching the eight puts per vertex in quad.
     */
    private static final int       STRIDE     = 8;
    /**
     * Seconds from the blast start during which hit sprites stay white; the first update at or
     * past this time restores them.
     */
    private static final float     FLASH_WHITE = 0.06f;
    private static final int       EXHAUST_COL = 0x8C8C94;
    private static final float     EXHAUST_A   = 0.6f;

    private YaliBlastRaster raster;
    private CharSprite[]    hitSprites = {};
    private int[]           flashState = {}; // 0 untouched 1 flashing 3 restored
    private float           time;
    private FloatBuffer     vertices;
    /**
     * Buffer capacity in quads; zero means no buffer yet, so ensure allocates on first use.
     */
    private int             maxQuads = 0;
    private int             quadCount;
    private final float[]   matrix   = new float[16];

    // exhaust mode: puffs behind a bike
    private Visual bike;
    /**
     * Start position and horizontal speed captured at creation; the puff trail comes from these
     * and elapsed time, not from where the bike later is.
     */
    private float  exSx, exSy, exVx;
    /**
     * Receives x,y pairs from YaliBlastRaster.exhaust, so at most 32 puffs fit.
     */
    private final int[] exOut = new int[64];

    public YaliBlastFX() {
        super(0, 0, 0, 0); // no texture
    }

    // snapshots the hero's view of the 3x3 blast area and the visible hit
    // sprites, then builds the effect on the render thread
    public static void show( final int cell, final int dir, List<Char> hit ){
        // The cell index is split into column and row, and vis is filled row by row from the top
        // left, the same 3x3 order the raster's visibleAt reads.
        int w = Dungeon.level.width(), h = Dungeon.level.height();
        final int ex = cell % w, ey = cell / w;
        final boolean[] vis = new boolean[9];
        boolean any = false;
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++){
                int cx = ex + dx, cy = ey + dy;
                // Cells beyond the level edge count as unseen, so a blast on the border masks off
                // its outside row or column.
                boolean v = cx >= 0 && cx < w && cy >= 0 && cy < h
                        && Dungeon.level.heroFOV[cy * w + cx];
                vis[(dy + 1) * 3 + (dx + 1)] = v;
                any |= v;
            }
        if (!any) return; // none of the blast area is visible: nothing to show
        ArrayList<CharSprite> sp = new ArrayList<>();
        for (Char ch : hit)
            if (ch.sprite != null && Dungeon.level.heroFOV[ch.pos]) sp.add(ch.sprite);
        final CharSprite[] sprites = sp.toArray(new CharSprite[0]);
        // Half of the raster's 16-pixel tile is added so the origin sits at the cell's centre,
        // which the scorch and visibility grids are laid out around.
        final int cx0 = ex * DungeonTilemap.SIZE + 8;
        final int cy0 = ey * DungeonTilemap.SIZE + 8;
        // The seed is drawn here on the game thread, so the raster's random field comes from the
        // game's random source.
        final long seed = Random.Long();
        // The lambda captures only final copies, so later changes to hit or to the level's view
        // don't reach the effect.
        Game.runOnRenderThread(() -> {
            YaliBlastFX fx = new YaliBlastFX();
            fx.resetBlast(cx0, cy0, dir, seed, vis, sprites);
            GameScene.effect(fx);
        });
    }

    // lives as long as the bike visual stays alive and attached
    public static YaliBlastFX exhaust( Visual bike, float sx, float sy, float vx ){
        YaliBlastFX fx = new YaliBlastFX();
        fx.bike = bike;
        fx.exSx = sx; fx.exSy = sy; fx.exVx = vx;
        fx.time = 0;
        // Uploading at time zero means the first draw already has one puff before any update runs.
        fx.uploadExhaust();
        return fx;
    }

    /**
     * Reuses this object for a new blast: revive brings back a killed visual, and running the
     * flash pass, frame(0) and upload now means the first draw shows white sprites and the opening
     * fireball instead of an empty buffer.
     */
    public void resetBlast( int cx, int cy, int dir, long seed, boolean[] cellVisible,
                            CharSprite[] sprites ){
        revive();
        raster = new YaliBlastRaster();
        raster.reset( cx, cy, dir, seed, cellVisible );
        hitSprites = sprites;
        flashState = new int[sprites.length];
        time = 0;
        quadCount = 0;
        visible = true;
        updateFlashes();
        raster.frame(0); // current frame before the first render
        upload();
    }

    @Override public Camera camera(){
        // The parent's camera is used only when there is no main camera.
        return Camera.main != null ? Camera.main : super.camera();
    }

    @Override public boolean isVisible(){
        // A hidden parent hides the effect as well, so draw is skipped with it.
        return visible && (parent == null || parent.isVisible());
    }

    @Override public void update(){
        super.update();
        // If super.update killed this visual, nothing more is done this frame.
        if (!alive) return;
        time += Game.elapsed;
        // A null raster marks exhaust mode, which has no duration check.
        if (raster == null){ // the exhaust-puff part
            if (bike == null || bike.parent == null || !bike.alive){
                killAndErase();
                return;
            }
            uploadExhaust();
            return;
        }
        // Flashes are handled before the duration check, so a sprite can be restored on the same
        // update the blast ends; kill restores any still flashing.
        updateFlashes();
        if (time >= raster.duration()){
            killAndErase();
            return;
        }
        raster.frame(time);
        upload();
    }

    // hit sprites are tinted white at the start of the blast, restored after
    private void updateFlashes(){
        for (int i = 0; i < hitSprites.length; i++){
            CharSprite s = hitSprites[i];
            // State 3 is final: with frames of 0.016 s, time 0.048 keeps the tint and time 0.064
            // restores it, after which the sprite is never touched again.
            if (s == null || flashState[i] == 3) continue;
            // A sprite no longer in a group is marked done without being restored.
            if (s.parent == null){
                flashState[i] = 3; // gone mid-blast: nothing to tint
            } else if (time < FLASH_WHITE){
                s.tint( 0xFFFFFF, 1f );
                flashState[i] = 1;
            } else {
                unflash(s);
                flashState[i] = 3;
            }
        }
    }

    private void restoreSprites(){
        // Only sprites still in state 1 need their colour back; every entry ends at 3, so a second
        // call does nothing.
        for (int i = 0; i < hitSprites.length; i++){
            if (flashState[i] == 1 && hitSprites[i] != null) unflash(hitSprites[i]);
            flashState[i] = 3;
        }
    }

    // sprites of dead chars don't get resetColor(); only the tint is cleared
    private static void unflash( CharSprite s ){
        if (s.ch != null && s.ch.isAlive()) s.resetColor();
        else {
            // For a dead char the tint fields are set straight back to their neutral values
            // instead.
            s.bm = s.gm = s.rm = 1f;
            s.ba = s.ga = s.ra = 0f;
        }
    }

    private void ensure( int quads ){
        if (quads > maxQuads){
            // Grows to at least 256 quads and at least double the old size: 10 quads on an empty
            // buffer gives 256, which is 256 × 4 vertices × 8 floats × 4 bytes = 32768 bytes. The
            // old buffer is dropped, not copied, since every upload rewrites it whole.
            maxQuads = Math.max(quads, Math.max(256, maxQuads * 2));
            vertices = ByteBuffer.allocateDirect( maxQuads * 4 * STRIDE * 4 )
                    .order( ByteOrder.nativeOrder() )
                    .asFloatBuffer();
        }
        // Resets the position to zero so the writes that follow start at the first vertex.
        vertices.clear();
    }

    // quad in buffer layout: position xy, texcoord uv, rgba
    private void quad( float x, float y, float w, float h,
                       float r, float g, float b, float a ){
        // Corners go top left, top right, bottom right, bottom left, each with its own uv corner.
        vertices.put(x).put(y).put(0).put(0).put(r).put(g).put(b).put(a);
        vertices.put(x + w).put(y).put(1).put(0).put(r).put(g).put(b).put(a);
        vertices.put(x + w).put(y + h).put(1).put(1).put(r).put(g).put(b).put(a);
        vertices.put(x).put(y + h).put(0).put(1).put(r).put(g).put(b).put(a);
    }

    private void upload(){
        // count is the number of runs from the raster's last frame; zero leaves the buffer as is
        // and draw returns early.
        int n = raster.count;
        if (n == 0){
            quadCount = 0;
            return;
        }
        ensure(n);
        double[] o = raster.out;
        for (int i = 0; i < n; i++){
            // Each run is eight doubles: x, y, width, height, then red, green and blue in 0 to 255
            // and alpha in 0 to 1. Colour is scaled to 0..1 here, and alpha is multiplied by this
            // visual's am, so fading the visual fades the blast.
            int p = i * 8;
            quad( (float)o[p], (float)o[p+1], (float)o[p+2], (float)o[p+3],
                    (float)(o[p+4] / 255), (float)(o[p+5] / 255), (float)(o[p+6] / 255),
                    (float)o[p+7] * am );
        }
        // Writing moved the position forward; rewinding lets drawQuadSet read from the first
        // vertex.
        vertices.position(0);
        quadCount = n;
    }

    private void uploadExhaust(){
        int n = YaliBlastRaster.exhaust( time, exSx, exSy, exVx, exOut );
        if (n == 0){
            quadCount = 0;
            return;
        }
        ensure(n);
        // The constant is split into red, green and blue bytes, each scaled to 0..1.
        float r = ((EXHAUST_COL >> 16) & 0xFF) / 255f;
        float g = ((EXHAUST_COL >> 8) & 0xFF) / 255f;
        float b = (EXHAUST_COL & 0xFF) / 255f;
        for (int i = 0; i < n; i++)
            quad( exOut[2*i], exOut[2*i+1], 3, 3, r, g, b, EXHAUST_A * am );
        vertices.position(0);
        quadCount = n;
    }

    @Override public void draw(){
        // Nothing is drawn before the first upload, after kill, or while hidden.
        if (!visible || quadCount <= 0 || vertices == null) return;
        SnowScript script = SnowScript.get();
        script.camera( camera() );
        // Vertex positions are already in world pixels, so the model matrix is identity.
        Matrix.setIdentity( matrix );
        script.uModel.valueM4( matrix );
        script.lighting( 1f, 1f, 1f, 1f, 0, 0, 0, 0 );
        Blending.enable();
        Blending.setNormalMode();
        vertices.position(0);
        script.drawQuadSet( vertices, quadCount );
    }

    @Override public void kill(){
        super.kill();
        // Zeroing quadCount stops any draw between kill and removal.
        quadCount = 0;
        restoreSprites();
    }

    @Override public void destroy(){
        // Restoring comes first, while the sprite references are still held; the arrays are then
        // emptied so a destroyed effect holds no sprite or bike.
        restoreSprites();
        super.destroy();
        quadCount = 0;
        vertices = null;
        maxQuads = 0;
        hitSprites = new CharSprite[0];
        flashState = new int[0];
        bike = null;
    }
}
