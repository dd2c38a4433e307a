/*
 * Draws the spent husk of the ten-cell anaconda body as one overlay image, rendered into a 224x224
 * texture. Each frame, update() calls refresh(), which picks up the cell chain published by the
 * anaconda from MudAnaconda.find() and reads each cell's value from AnacondaHusk. When a value
 * falls to zero, refresh() starts a burn or crumble dissolve for that segment. It redraws through
 * AnacondaRaster only when the chain, the gone segments, hero knowledge, water or a running
 * dissolve calls for it. upload() then copies the raster pixels into the GL texture, and the image
 * moves to the raster origin.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.AnacondaHusk;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.ConcurrentModificationException;

public class AnacondaHuskVisual extends Image {

    private static final String KEY      = "fpd_anaconda_husk";
    public static final float CRUMBLE_DUR = 1.0f;
    /** Duration of the burn variant of the dissolve. */
    public static final float BURN_DUR    = 0.9f;
    public static final float FRAME       = 1f / 30f;
    /**
     * Segment count. A chain is only adopted when its length equals N, and the state mask packs N
     * bits from bit 0 and again from bit 16, so N must stay at most 16.
     */
    private static final int N = 10;

    private final AnacondaRaster raster = new AnacondaRaster();
    private SmartTexture tex;

    /**
     * True for a segment that is spent and not dissolving; gone segments are left out of the
     * drawing.
     */
    private final boolean[] gone     = new boolean[N];
    /**
     * The gone state as of the last redraw. A difference from gone marks a structural change that
     * forces a redraw, and the crumble pass uses it to skip segments already hidden.
     */
    private final boolean[] lastGone = new boolean[N];

    private final int[]     chain    = new int[N];
    private boolean         haveChain = false;

    /**
     * The anaconda's own array, compared by identity to notice when a new one is published; chain
     * holds the copied cells.
     */
    private int[] chainRef;

    /**
     * Value read on the previous refresh; a drop from a positive value to zero or below is what
     * starts a dissolve.
     */
    private final int[]     lastVal  = new int[N];

    /**
     * Seconds into each segment's dissolve: -1 idle, 0 or more running, -2 finished.
     */
    private final float[]   disT     = new float[N];

    // Indexed by husk slot; true = burn variant, false = classic fade.
    private final boolean[] disBurn  = new boolean[N];

    /**
     * Time gathered since the last redraw while a dissolve runs, used to space animation redraws
     * at least FRAME apart.
     */
    private float acc = 0f;
    /**
     * Whether a dissolve was running on the previous refresh. Dissolves only gain time when this
     * is true, so a freshly started one is first drawn at t = 0.
     */
    private boolean wasActive = false;
    private boolean chainDirty = true;
    /**
     * -1 never equals a real mask, so the next visible refresh is forced to redraw.
     */
    private int lastStateMask = -1;

    // Actor time seen by the previous refresh(); NaN right after a chain is adopted.
    // Used to tell how many turns passed since the last values were read.
    private float lastSeenTurn = Float.NaN;

    /**
     * Per-cell buffer reused across redraws, reallocated only when the level length changes.
     */
    private boolean[] seenMask;

    public AnacondaHuskVisual() {
        visible = false;
        Arrays.fill(disT, -1f);
    }

    private void ensureTexture() {
        // Recreated when the cache no longer holds KEY; chainDirty then forces a full redraw into
        // the new texture.
        if (tex == null || !TextureCache.contains(KEY)) {
            tex = TextureCache.create(KEY, 224, 224);
            tex.filter(Texture.NEAREST, Texture.NEAREST);
            texture(tex);
            chainDirty = true;
        }
    }

    @Override
    public void update() {
        super.update();
        // A ConcurrentModificationException thrown during refresh ends that refresh early and
        // leaves the image as it was.
        try {
            refresh();
        } catch (ConcurrentModificationException ignored) {

        }
    }

    /**
     * Seeds lastVal with the current values, so cells already at zero when adopted never start a
     * dissolve; running dissolves are cleared and the turn clock restarts.
     */
    private void adopt(int[] bc) {
        System.arraycopy(bc, 0, chain, 0, N);
        chainRef = bc;
        haveChain = true;
        chainDirty = true;
        lastSeenTurn = Float.NaN;
        for (int i = 0; i < N; i++) {
            lastVal[i] = AnacondaHusk.valueAt(chain[i]);
            disT[i] = -1f;
        }
    }

    private void refresh() {
        Level l = Dungeon.level;
        if (l == null) {
            haveChain = false;
            visible = false;
            return;
        }

        MudAnaconda boss = MudAnaconda.find();
        int[] bc = boss == null ? null : boss.huskChain;

        // Re-adopt when the boss publishes a chain with different cells;
        // an identical chain only updates the reference.
        if (bc != null && bc.length == N && (!haveChain || bc != chainRef)) {
            boolean same = haveChain;
            for (int i = 0; same && i < N; i++) if (bc[i] != chain[i]) same = false;
            if (same) {
                chainRef = bc;
            } else {
                adopt(bc);
            }
        }

        if (!haveChain) { visible = false; return; }

        float now = Actor.now();
        // Actor time since the previous refresh, never negative, and 0 on the first refresh after
        // adoption. For example, last 10 and now 12 gives 2.
        float turns = Float.isNaN(lastSeenTurn) ? 0f : Math.max(0f, now - lastSeenTurn);
        lastSeenTurn = now;

        // --- dissolution trigger ---
        // A segment whose value just dropped to zero starts dissolving. While the
        // boss is alive and more than one turn of value remained beyond the turns
        // elapsed, it burns on its own; otherwise the whole husk crumbles.
        boolean bossCleared = boss == null || !boss.isAlive() || bc == null;
        boolean crumble = false;
        for (int i = 0; i < N; i++) {
            int v = AnacondaHusk.valueAt(chain[i]);
            // Example: lastVal 3 with 1 turn elapsed gives 2 > 1.001, so that segment burns alone;
            // lastVal 1 after 0 turns gives 1 <= 1.001 and triggers the crumble.
            if (lastVal[i] > 0 && v <= 0 && disT[i] < 0f) {
                if (bossCleared || lastVal[i] - turns <= 1.001f) {
                    crumble = true;
                } else {
                    disT[i] = 0f;
                    disBurn[i] = true;
                }
            }
            lastVal[i] = v;
        }
        if (crumble) {
            // Every spent segment still shown falls together with the crumble.
            for (int i = 0; i < N; i++) {
                // Segments already dissolving are left as they are; spent segments that are still
                // drawn (not lastGone) start the classic fade.
                if (disT[i] >= 0f) continue;
                if (lastVal[i] <= 0 && !lastGone[i]) {
                    disT[i] = 0f;
                    disBurn[i] = false;
                }
            }
        }

        // Advance animations; a dissolve started this frame begins advancing next frame
        boolean active = false;
        boolean any = false;
        float dt = Game.elapsed;
        for (int i = 0; i < N; i++) {
            if (disT[i] >= 0) {
                disT[i] += wasActive ? dt : 0f;
                // finished dissolves are marked with -2
                float dur = disBurn[i] ? BURN_DUR : CRUMBLE_DUR;
                if (disT[i] >= dur) disT[i] = -2f; else active = true;
            }
            boolean dissolving = disT[i] >= 0;
            gone[i] = !dissolving && lastVal[i] <= 0;
            if (!gone[i]) any = true;
        }
        wasActive = active;

        boolean structural = false;
        for (int i = 0; i < N; i++) if (gone[i] != lastGone[i]) structural = true;

        // Nothing left to draw: the image is hidden and lastStateMask reset so the next visible
        // refresh redraws. The chain is dropped only when the anaconda publishes none.
        if (!any) {
            System.arraycopy(gone, 0, lastGone, 0, N);
            visible = false;
            lastStateMask = -1;
            if (bc == null) haveChain = false;
            return;
        }

        // Low bits: segment cell is known to the hero; bits from 16: segment cell is water
        int stateMask = 0;
        int len = l.length();
        for (int i = 0; i < N; i++) {
            int c = chain[i];
            // Cells outside the level are skipped, so both of their bits stay clear.
            if (c < 0 || c >= len) continue;
            if (l.visited[c] || l.mapped[c] || l.heroFOV[c]) stateMask |= (1 << i);
            if (l.water[c])                               stateMask |= (1 << (i + 16));
        }
        ensureTexture();

        boolean changed = chainDirty || structural || stateMask != lastStateMask || !visible;
        if (active) {
            acc += dt;
            // While a dissolve runs, a redraw is forced once at least FRAME of time has gathered
            // since the last one.
            if (acc >= FRAME) changed = true;
        }
        if (!changed) return;
        acc = 0f;
        chainDirty = false;
        lastStateMask = stateMask;
        System.arraycopy(gone, 0, lastGone, 0, N);

        int w = l.width();
        for (int i = 0; i < N; i++) {
            // Segment centre in pixels: column chain[i] % w and row chain[i] / w, each plus half a
            // tile, times the tile size.
            raster.setSegment(i, (chain[i] % w + 0.5) * DungeonTilemap.SIZE,
                                 (chain[i] / w + 0.5) * DungeonTilemap.SIZE, false);
            if (disT[i] >= 0) {
                float dur = disBurn[i] ? BURN_DUR : CRUMBLE_DUR;
                // Dissolve progress is elapsed over duration, capped at 1; -1 tells the raster the
                // segment is not dissolving.
                raster.setDissolve(i, Math.min(1f, disT[i] / dur), disBurn[i]);
            } else {
                raster.setDissolve(i, -1.0, false);
            }
        }

        int n = l.length();
        if (seenMask == null || seenMask.length != n) seenMask = new boolean[n];
        for (int c = 0; c < n; c++) seenMask[c] = l.visited[c] || l.mapped[c] || l.heroFOV[c];

        raster.setMap(l.water, w, l.height());
        raster.setPalette(AnacondaRaster.PAL_HUSK);
        raster.setOpacity(0.72);
        raster.setTongue(false);
        raster.setSegmentsGone(gone);

        // The raster places its image at (ox, oy), which becomes this image's position after the
        // upload.
        raster.render(0.0, false, 0.0, seenMask);
        upload();
        x = raster.ox;
        y = raster.oy;
        visible = true;
    }

    /**
     * Writes each packed int of raster.px into the pixmap as four bytes, highest byte first, then
     * pushes the whole pixmap with glTexSubImage2D. A texture that has no GL id yet (-1) is only
     * bound.
     */
    private void upload() {
        Pixmap pm = tex.bitmap;
        if (pm == null) return;
        ByteBuffer bb = pm.getPixels();
        int[] src = raster.px;
        bb.position(0);
        for (int i = 0; i < src.length; i++) {
            int c = src[i];
            bb.put((byte)(c >>> 24)).put((byte)(c >>> 16)).put((byte)(c >>> 8)).put((byte)c);
        }
        bb.position(0);
        if (tex.id == -1) { tex.bind(); return; }
        tex.bind();
        Gdx.gl.glPixelStorei(0x0CF5, 1);
        Gdx.gl.glTexSubImage2D(
                com.badlogic.gdx.graphics.GL20.GL_TEXTURE_2D, 0, 0, 0,
                pm.getWidth(), pm.getHeight(),
                pm.getGLFormat(), pm.getGLType(), bb);
        bb.position(0);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Removes the cached texture under KEY, so a later instance creates a fresh one.
        if (tex != null) { TextureCache.remove(KEY); tex = null; }
    }
}
