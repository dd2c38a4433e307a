/*
 * Plays a one-shot animation of a tree or bush being felled at a level cell. The constructor
 * copies a 32x32 sprite frame, plus optional shadow and rim frames, from textures into a software
 * raster. It renders that raster into a 96x64 texture owned by this instance and shows it as an
 * Image. Each update advances a timer, fades the image in, plays a snap for trees, spawns arcing
 * leaves while the tree falls and fires a single impact with sound, shake and particles. When the
 * raster's render returns false, the group removes and destroys itself, freeing the texture and
 * revealing any heap held back until impact.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.particles.EarthParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.WoodParticle;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.RectF;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class TreeFellAnimation extends Group {

    private final TreeType treeType;
    private final int rootCell;
    private final int rootY;
    /**
     * The constructor stores -1 for any negative argument and +1 for anything else.
     */
    private final int fallDirection;         // -1 or +1

    private final TreeFellRaster raster = new TreeFellRaster();

    /**
     * Rendering happens only when floor(timer * 30) changes; for example, a timer of 0.1 gives
     * frame 3.
     */
    private static final float ANIM_FPS = 30f;

    private final float spriteX;
    private final float spriteY;

    private float timer = 0f;
    
    /**
     * Clamped to the range 0.20 to 1; update() raises the image's alpha from here to 1 over 0.22
     * seconds.
     */
    private final float initialAlpha;

    /**
     * A static counter shared by all instances, so each texKey gets a different number.
     */
    private static final AtomicInteger NEXT_TEX_ID =
            new AtomicInteger(1);

    private final String texKey;       // unique per-instance TextureCache key
    private SmartTexture tex;
    private Image rasterImg;

    /**
     * May be null; its sprite is shown and dropped only at impact or in destroy().
     */
    private final Heap deferredHeap;

    /**
     * A value of -1 means no frame has been uploaded; ensureTexture() resets it so the next update
     * renders and uploads again.
     */
    private int lastAnimFrame = -1;

    private float leafSpawnTimer = 0f;

    /**
     * Each flag latches once, so its effect runs a single time.
     */
    private boolean snapDone    = false;
    private boolean impactDone  = false;
    private boolean heapRevealed = false;

    public TreeFellAnimation(TreeType treeType, int rootCell, int levelWidth,
                             boolean hasFruit, int fallDirection, int sunBin,
                             float sunR, float sunG, float sunB) {
        // In this short form, light intensity is 1 when sunBin is non-negative and 0 otherwise,
        // with full opacity and no deferred heap.
        this(treeType, rootCell, levelWidth, hasFruit, fallDirection, sunBin,
                sunBin >= 0 ? 1f : 0f, sunR, sunG, sunB, 1f, null);
    }

    public TreeFellAnimation(TreeType treeType, int rootCell, int levelWidth,
                             boolean hasFruit, int fallDirection, int sunBin,
                             float lightIntensity, float sunR, float sunG, float sunB,
                             float initialAlpha, Heap deferredHeap) {
        this.treeType = treeType;
        this.rootCell = rootCell;
        // The row of the root cell; Math.max keeps a zero width from dividing by zero.
        this.rootY    = rootCell / Math.max(1, levelWidth);
        this.fallDirection = fallDirection < 0 ? -1 : 1;
        this.initialAlpha  = Math.max(0.20f, Math.min(1f, initialAlpha));
        this.deferredHeap = deferredHeap;
        this.texKey = "fpd_tree_fell_" + NEXT_TEX_ID.getAndIncrement();

        int curTileX = rootCell % Math.max(1, levelWidth);
        int curTileY = this.rootY;
        int w = (treeType != null) ? treeType.width : 1;

        // Odd-width trees start 8 px further left than even-width ones. The sprite's top sits one
        // tile above the root row.
        spriteX = (w % 2 != 0) ? (curTileX * DungeonTilemap.SIZE - 8f) : (curTileX * DungeonTilemap.SIZE);
        spriteY = curTileY * DungeonTilemap.SIZE - DungeonTilemap.SIZE;

        int frameIdx = 0;
        if (treeType != null) {
            frameIdx = hasFruit ? treeType.fruitedFrame()
                                : treeType.harvestedFrame();
        }

        int[] srcRGBA = extractFramePixels(TextureCache.get("fpd/png/large_trees.png"), frameIdx);
        // Shadow and rim frames load only when a sun bin is given and intensity exceeds 0.01;
        // otherwise the raster gets null for both.
        int[] occRGBA = (sunBin >= 0 && lightIntensity > 0.01f)
                ? extractFramePixels(TreeFeature.getShadowRimTexture(sunBin), frameIdx)
                : null;
        int[] rimRGBA = (sunBin >= 0 && lightIntensity > 0.01f)
                ? extractFramePixels(TreeFeature.getRimTexture(sunBin), frameIdx)
                : null;
        raster.init(srcRGBA, treeType, w, this.fallDirection,
                occRGBA, rimRGBA, lightIntensity, sunR, sunG, sunB);

        // Render the first frame
        raster.render(0f);

        // The texture must exist before upload(), because upload() does nothing when tex or its
        // bitmap is null.
        ensureTexture();
        upload();

        rasterImg = new Image(tex);
        // These offsets center the 96x64 raster on the 32x32 sprite box, shifting it 32 px left
        // and 16 px up.
        rasterImg.x = spriteX - (96 - 32) / 2f;
        rasterImg.y = spriteY - (64 - 32) / 2f;
        rasterImg.am = this.initialAlpha;

        // This attaches the image to a scene layer before the first update runs.
        updateVisualLayer();

        Sample.INSTANCE.play("sounds/hit.mp3");

        // Wood chips burst at the cut height, with a few leaves from the canopy.
        emitWoodChips(spriteX + 13f, spriteY + raster.cutY() - 2f, 6f, 4f, 7);
        emitCanopyLeaves(spriteX + 6f, spriteY + 4f, 20f, 10f, 2);
    }

    /**
     * Returns null when the texture, its bitmap or the frame is missing. The frame's normalized
     * coordinates are scaled by the texture size to get pixel offsets. Pixels outside the bitmap
     * stay 0.
     */
    private static int[] extractFramePixels(SmartTexture texture, int frameIdx) {
        if (texture == null || texture.bitmap == null) return null;
        Pixmap bm = texture.bitmap;
        TextureFilm film = new TextureFilm(texture, 32, 32);
        RectF frame = film.get(frameIdx);
        if (frame == null) return null;

        int fx = Math.round(frame.left * texture.width);
        int fy = Math.round(frame.top * texture.height);
        int bw = bm.getWidth();
        int bh = bm.getHeight();
        int[] out = new int[32 * 32];
        
        for (int y = 0; y < 32; y++) {
            int py = fy + y;
            if (py < 0 || py >= bh) continue;
            for (int x = 0; x < 32; x++) {
                int px = fx + x;
                if (px < 0 || px >= bw) continue;
                out[y * 32 + x] = bm.getPixel(px, py);
            }
        }
        return out;
    }

    private void ensureTexture() {
        // The texture is recreated when the cache no longer holds texKey, and the existing image
        // is pointed at the new texture.
        if (tex == null || !TextureCache.contains(texKey)) {
            tex = TextureCache.create(texKey, 96, 64);
            tex.filter(Texture.NEAREST, Texture.NEAREST);
            tex.wrap(Texture.CLAMP, Texture.CLAMP);
            if (rasterImg != null) rasterImg.texture(tex);
            lastAnimFrame = -1; // Force re-upload in update() when a new texture is created
        }
    }

    /**
     * Writes raster.px into the pixmap's bytes, high byte first; for example, 0xFF0000FF becomes
     * the bytes FF, 00, 00, FF.
     */
    private void upload() {
        if (tex == null || tex.bitmap == null) return;
        Pixmap pm = tex.bitmap;
        ByteBuffer bb = pm.getPixels();
        int[] src = raster.px;
        bb.position(0);
        for (int i = 0; i < src.length; i++) {
            int c = src[i];
            bb.put((byte)(c >>> 24))
              .put((byte)(c >>> 16))
              .put((byte)(c >>> 8))
              .put((byte) c);
        }
        bb.position(0);
        
        // Without a GL id the texture is only bound. Otherwise the whole image is replaced with
        // glTexSubImage2D, using an unpack alignment of 1 so rows are read tightly packed.
        if (tex.id == -1) {
            tex.bind();
        } else {
            tex.bind();
            Gdx.gl.glPixelStorei(com.badlogic.gdx.graphics.GL20.GL_UNPACK_ALIGNMENT, 1);
            Gdx.gl.glTexSubImage2D(com.badlogic.gdx.graphics.GL20.GL_TEXTURE_2D, 0, 0, 0, pm.getWidth(), pm.getHeight(), pm.getGLFormat(), pm.getGLType(), bb);
            bb.position(0);
        }
    }

    private void updateVisualLayer() {
        if (rasterImg == null) return;
        if (GameScene.scene != null) {
            boolean aboveMobs = false;
            // Before impact, the image goes above mobs when the hero's row is smaller than the
            // root row; for example, hero row 4 and root row 6 gives above. After impact it always
            // goes below mobs.
            if (!impactDone && Dungeon.hero != null && Dungeon.level != null) {
                int hy = Dungeon.hero.pos / Dungeon.level.width();
                aboveMobs = hy < rootY;
            }
            GameScene.updateCustomVisualLayer(rasterImg, aboveMobs);
        } else {
            // Without a game scene, the image becomes a child of this group, added only once.
            if (rasterImg.parent == null) add(rasterImg);
        }
    }

    @Override
    public void update() {
        super.update();
        timer += Game.elapsed;

        // The fade runs while alpha is below 1. For example, an initialAlpha of 0.2 at a timer of
        // 0.11 gives progress 0.5 and an alpha of 0.6.
        if (rasterImg != null && rasterImg.am < 1f) {
            float fadeProgress = Math.min(1f, timer / 0.22f);
            rasterImg.am = Math.min(1f, initialAlpha + (1f - initialAlpha) * fadeProgress);
        }

        float p1End   = raster.phase1End();
        float impact  = raster.impactTime();

        // The snap fires once, 0.06 seconds into the animation.
        if (!snapDone && !raster.isBushMode()) {
            // Only trees snap; bushes skip this
            if (timer >= 0.06f) {
                snapDone = true;
                Sample.INSTANCE.play("sounds/step.mp3", 0.55f, 1.35f);
                emitWoodChips(spriteX + 13f, spriteY + raster.cutY() - 2f, 6f, 4f, 3);
            }
        }

        // Between phase1End and impactTime, u runs from 0 to 1, and Math.max guards against a tiny
        // span. A leaf spawns at most every 0.09 s while u is between 0.16 and 0.88. For trees the
        // angle is 7.5 + 82.5 * u^2.2, so u = 0.5 gives about 25.5 degrees. Bushes use 24 * u.
        if (timer >= p1End && timer < impact) {
            float u = (timer - p1End) / Math.max(0.01f, impact - p1End);
            leafSpawnTimer += Game.elapsed;
            if (u >= 0.16f && u <= 0.88f && leafSpawnTimer >= 0.09f) {
                leafSpawnTimer = 0f;
                float fallU = (float) Math.pow(u, 2.2);
                float ang = fallDirection * (raster.isBushMode() ? 24f * u : 7.5f + 82.5f * fallU);
                spawnArcingLeaf(ang);
            }
        }

        // Impact fires the first time the timer reaches impactTime.
        if (!impactDone && timer >= impact) {
            triggerImpact();
        }

        updateVisualLayer();

        // Update graphics
        int animFrame = (int) Math.floor(timer * ANIM_FPS);
        // The raster is re-rendered only when the frame number changes, so rendering is capped at
        // 30 frames per second.
        if (animFrame != lastAnimFrame) {
            lastAnimFrame = animFrame;
            // A false result ends the animation; the return skips uploading after destroy() has
            // cleared the texture.
            if (!raster.render(timer)) {
                killAndErase();
                destroy();
                return;
            }
            // This recreates the texture first, in case its cache entry has been dropped.
            ensureTexture();
            upload();
        }
    }

    private void spawnArcingLeaf(float currentAngle) {
        // The pivot sits at the cut line in the sprite's center. The leaf starts 16 px along the
        // current angle: straight up at 0 degrees and level with the pivot at 90 degrees.
        float pivotX = spriteX + 16f;
        float pivotY = spriteY + raster.cutY();
        float rad = (float) Math.toRadians(currentAngle);
        float canopyX = pivotX + (float) Math.sin(rad) * 16f;
        float canopyY = pivotY - (float) Math.cos(rad) * 16f;

        // Cherry and peach trees use their own leaf factories, picked by the fall side.
        boolean isCherryOrPeach = treeType == TreeType.CHERRY_TREE || treeType == TreeType.PEACH_TREE;
        Emitter.Factory fact = fallDirection < 0
                ? (isCherryOrPeach ? LeafParticle.FallingLeaf.FACTORY_CHERRY_LEFT
                                   : LeafParticle.FallingLeaf.FACTORY_LEFT)
                : (isCherryOrPeach ? LeafParticle.FallingLeaf.FACTORY_CHERRY_RIGHT
                                   : LeafParticle.FallingLeaf.FACTORY_RIGHT);

        Emitter em = GameScene.emitter();
        if (em != null) {
            em.pos(canopyX - 3f, canopyY - 3f, 6f, 6f);
            em.burst(fact, 1);
        }
    }

    private void emitWoodChips(float x, float y, float w, float h, int count) {
        Emitter em = GameScene.emitter();
        if (em != null) {
            em.pos(x, y, w, h);
            em.burst(WoodParticle.FACTORY, count);
        }
    }

    private void emitCanopyLeaves(float x, float y, float w, float h, int count) {
        boolean isCherryOrPeach = treeType == TreeType.CHERRY_TREE || treeType == TreeType.PEACH_TREE;
        Emitter.Factory fact = fallDirection < 0
                ? (isCherryOrPeach ? LeafParticle.FallingLeaf.FACTORY_CHERRY_LEFT
                                   : LeafParticle.FallingLeaf.FACTORY_LEFT)
                : (isCherryOrPeach ? LeafParticle.FallingLeaf.FACTORY_CHERRY_RIGHT
                                   : LeafParticle.FallingLeaf.FACTORY_RIGHT);
        Emitter em = GameScene.emitter();
        if (em != null) {
            em.pos(x, y, w, h);
            em.burst(fact, count);
        }
    }

    private void triggerImpact() {
        // This guard keeps the impact effects from repeating if the method is called again.
        if (impactDone) return;
        impactDone = true;

        if (raster.isBushMode()) {
            Sample.INSTANCE.play("sounds/trample.mp3", 0.85f, 1f);
            PixelScene.shake(0.6f, 0.15f);
        } else {
            Sample.INSTANCE.play("sounds/rocks.mp3", 0.75f, 1f);
            PixelScene.shake(1.5f, 0.25f);
        }

        // The landing point is 18 px for a tree, or 8 px for a bush, to the fall side of the
        // sprite's center, near the raster's bottom row.
        float landX = spriteX + 16f + fallDirection * (raster.isBushMode() ? 8f : 18f);
        float landY = spriteY + raster.yBot() - 4f;

        emitCanopyLeaves(landX - 6f, landY - 4f, 12f, 8f, 7);
        emitWoodChips(landX - 4f, landY - 2f, 8f, 4f, 4);
        Emitter dustEm = GameScene.emitter();
        if (dustEm != null) {
            dustEm.pos(landX - 8f, landY - 2f, 16f, 4f);
            dustEm.burst(EarthParticle.SMALL, 4);
        }

        if (!raster.isBushMode()) {
            // Trees: add a little wood debris at the cut base too
            emitWoodChips(spriteX + 13f, spriteY + raster.yBot() - 3f, 6f, 4f, 4);
        }

        revealDeferredHeap();
    }

    /**
     * Runs only once. It clears hiddenForAnimation even for an empty heap, but shows and drops the
     * sprite only when the heap holds something.
     */
    private void revealDeferredHeap() {
        if (heapRevealed) return;
        heapRevealed = true;
        if (deferredHeap != null && deferredHeap.sprite != null) {
            deferredHeap.sprite.hiddenForAnimation = false;
            if (!deferredHeap.isEmpty()) {
                deferredHeap.sprite.visible(true);
                deferredHeap.sprite.drop(rootCell);
            }
        }
    }

    @Override
    public void destroy() {
        // Marking impact as done keeps the impact effects from firing after teardown.
        if (!impactDone) {
            impactDone = true;
        }
        revealDeferredHeap();
        if (rasterImg != null) { 
            rasterImg.killAndErase(); 
            rasterImg.destroy(); 
            rasterImg = null; 
        }
        // This removes this instance's entry from the shared texture cache.
        if (tex != null) { 
            TextureCache.remove(texKey); 
            tex = null; 
        }
        super.destroy();
    }
}
