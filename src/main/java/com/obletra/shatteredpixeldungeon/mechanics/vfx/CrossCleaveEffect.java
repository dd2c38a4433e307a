/*
 * Plays a two-slash cross hit at a point as a Gizmo that, once reset, adds each frame's delta to a
 * timer and fires three one-shot stages: a slash at 0 s, a second slash at 0.05 s and a star burst
 * at 0.10 s. After those, it runs the callback and removes itself at DURATION. Each slash recycles
 * a SlashArc and a ShockwaveRing into the scene, plays a sound and shakes the screen. starBurst
 * adds a CrossStarGlare quad, drawn with CrossStarScript, plus four Splash sprays. The static at()
 * recycles an instance from the hero sprite's parent, and reset must run before use because a
 * recycled instance keeps its old timer and flags.
 */
package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

public class CrossCleaveEffect extends Gizmo {

    /**
     * Total lifetime in seconds, longer than the last stage at 0.10 s, so every stage has fired
     * before the callback runs.
     */
    public static final float DURATION = 0.42f;

    private PointF center = new PointF();
    private float scale = 1f;
    private ColorGradient grad1 = ColorGradient.BLEED_CRIMSON;
    private ColorGradient grad2 = ColorGradient.INK_SINKING;
    private Callback onComplete = null;

    /**
     * The timer is in seconds since reset; the three flags let each stage fire once even though
     * the timer stays past its threshold on every later frame.
     */
    private float timer = 0f;
    private boolean slash1Done = false;
    private boolean slash2Done = false;
    private boolean burstDone = false;

    /**
     * Revives a recycled instance and restores all state; a non-positive scale falls back to 1 and
     * null gradients to the defaults, so at(pos, 0, null, null, cb) looks like a scale-1 default
     * cleave.
     */
    public void reset(PointF targetPos, float scale, ColorGradient g1, ColorGradient g2, Callback onComplete) {
        revive();
        this.center.set(targetPos);
        this.scale = scale > 0 ? scale : 1f;
        this.grad1 = g1 != null ? g1 : ColorGradient.BLEED_CRIMSON;
        this.grad2 = g2 != null ? g2 : ColorGradient.INK_SINKING;
        this.onComplete = onComplete;
        this.timer = 0f;
        this.slash1Done = false;
        this.slash2Done = false;
        this.burstDone = false;
    }

    @Override
    public void update() {
        super.update();
        timer += Game.elapsed;

        // Uses the effect's own parent, or else the hero sprite's parent; with neither, the method
        // returns before the DURATION check too, so the effect neither completes nor removes
        // itself until a scene is found.
        Group scene = (parent != null) ? parent
                : (Dungeon.hero != null && Dungeon.hero.sprite != null ? ((CharSprite) Dungeon.hero.sprite).parent : null);
        if (scene == null) return;

        // The timer is never negative, so the first slash fires on the first update that finds a
        // scene.
        if (!slash1Done && timer >= 0.0f) {
            slash1Done = true;
            Sample.INSTANCE.play("sounds/hit_slash.mp3", 1.25f, 1.05f);
            // Outer slash radius; with at()'s default scale 1.15 it is 46, and the inner radius
            // passed next is 0.35 × 46 = 16.1.
            float r = 40f * scale;
            SlashArc s1 = (SlashArc) scene.recycle(SlashArc.class);
            scene.bringToFront(s1);
            s1.reset(center, -35f, 150f, r * 0.35f, r, 0.28f, grad1);
            s1.direction(1f);
            s1.blend(ParticleSpec.BlendMode.SCREEN);

            ShockwaveRing rr1 = (ShockwaveRing) scene.recycle(ShockwaveRing.class);
            scene.bringToFront(rr1);
            rr1.reset(center, -35f, 140f, 38f * scale, 8f * scale, 0.55f, 0.25f, grad1);
            PixelScene.shake(1.2f, 0.06f);
        }

        // The second slash is 90 degrees from the first (55 vs -35), slightly larger, sweeps with
        // the opposite direction sign and shakes harder, which together form the cross.
        if (!slash2Done && timer >= 0.05f) {
            slash2Done = true;
            Sample.INSTANCE.play("sounds/hit_strong.mp3", 1.25f, 0.95f);
            float r = 42f * scale;
            SlashArc s2 = (SlashArc) scene.recycle(SlashArc.class);
            scene.bringToFront(s2);
            s2.reset(center, 55f, 150f, r * 0.35f, r, 0.28f, grad2);
            s2.direction(-1f);
            s2.blend(ParticleSpec.BlendMode.SCREEN);

            ShockwaveRing rr2 = (ShockwaveRing) scene.recycle(ShockwaveRing.class);
            scene.bringToFront(rr2);
            rr2.reset(center, 55f, 140f, 40f * scale, 8f * scale, 0.55f, 0.25f, grad2);
            PixelScene.shake(1.8f, 0.08f);
        }

        // The burst is tinted with the first gradient only.
        if (!burstDone && timer >= 0.10f) {
            burstDone = true;
            starBurst(center, scale, grad1);
        }

        // Stages are checked before this, so a frame long enough to jump past DURATION still fires
        // every pending stage before the callback and removal.
        if (timer >= DURATION) {
            if (onComplete != null) onComplete.call();
            killAndErase();
        }
    }

    /**
     * Adds a glare and splashes at a point; it always uses the hero sprite's parent, not the
     * cleave's parent, and does nothing if that is missing.
     */
    public static void starBurst(PointF center, float scale, ColorGradient tint) {
        Group scene = (Dungeon.hero != null && Dungeon.hero.sprite != null && ((CharSprite) Dungeon.hero.sprite).parent != null)
                ? ((CharSprite) Dungeon.hero.sprite).parent : null;
        if (scene == null) return;

        Sample.INSTANCE.play("sounds/ray.mp3", 1.35f);
        Sample.INSTANCE.play("sounds/blast.mp3", 0.85f, 1.4f);

        CrossStarGlare star = (CrossStarGlare) scene.recycle(CrossStarGlare.class);
        scene.bringToFront(star);
        // The glare spans 48 × scale for 0.30 s, falling back to the default gradient when the
        // tint is null.
        star.reset(center, 48f * scale, 0.30f, tint != null ? tint : ColorGradient.BLEED_CRIMSON);

        final float OFFSET = (float) Math.PI / 4f;
        final int COLOR_C1 = 0xDD1122;
        final int COLOR_C2 = 0x1166CC;

        // Sprays go along both slash angles and their opposites (145 = -35 + 180, -125 = 55 -
        // 180); the last argument is 6 for the slash directions and 4 for the opposites.
        Splash.at(center, (float) Math.toRadians(-35), OFFSET, COLOR_C1, 6);
        Splash.at(center, (float) Math.toRadians(55),  OFFSET, COLOR_C2, 6);
        Splash.at(center, (float) Math.toRadians(145), OFFSET, COLOR_C1, 4);
        Splash.at(center, (float) Math.toRadians(-125), OFFSET, COLOR_C2, 4);

        PixelScene.shake(2.8f, 0.16f);
    }

    /**
     * A solid white image whose quad is rewritten around its own origin, so the shader receives
     * local coordinates centered on the hit point and draws the star procedurally.
     */
    public static class CrossStarGlare extends Image {
        private float maxSpan;
        private float duration;
        private float lifeLeft;

        private final float[] starColor = {1f, 0.95f, 0.85f, 1f};

        public CrossStarGlare() {
            // The white texture leaves all coloring to the shader; a zero origin makes the model
            // matrix place local (0,0) at x,y.
            super(TextureCache.createSolid(0xFFFFFFFF));
            origin.set(0, 0);
        }

        public void reset(PointF pos, float span, float duration, ColorGradient tint) {
            revive();
            x = pos.x; y = pos.y;
            maxSpan = span;
            lifeLeft = duration;
            this.duration = duration;

            // The quad half-size is 1.25 × span, larger than the shader's discard radius of 1.15 ×
            // span, so the star is never clipped by the quad edges; for span 55.2 that gives S =
            // 69 against a cutoff of 63.48.
            float S = span * 1.25f;
            width = S * 2;
            height = S * 2;
            origin.set(0, 0);

            // Each vertex is x, y, u, v; the corners run from -S to S instead of 0 to width, which
            // is what centres the star on the position.
            vertices[0]  = -S; vertices[1]  = -S; vertices[2]  = 0; vertices[3]  = 0;
            vertices[4]  =  S; vertices[5]  = -S; vertices[6]  = 1; vertices[7]  = 0;
            vertices[8]  =  S; vertices[9]  =  S; vertices[10] = 1; vertices[11] = 1;
            vertices[12] = -S; vertices[13] =  S; vertices[14] = 0; vertices[15] = 1;
            dirty = true;

            if (tint != null) {
                // Samples the tint at 0.15, then pulls each channel toward white with c × 0.35 +
                // 0.65, so 0.4 becomes 0.79; alpha is forced to 1.
                tint.eval(0.15f, starColor);
                starColor[0] = Math.min(1f, starColor[0] * 0.35f + 0.65f);
                starColor[1] = Math.min(1f, starColor[1] * 0.35f + 0.65f);
                starColor[2] = Math.min(1f, starColor[2] * 0.35f + 0.65f);
                starColor[3] = 1f;
            } else {
                starColor[0] = 1f; starColor[1] = 0.95f; starColor[2] = 0.85f; starColor[3] = 1f;
            }
        }

        @Override
        public void update() {
            super.update();
            lifeLeft -= Game.elapsed;
            // Removes the glare once its countdown reaches zero.
            if (lifeLeft <= 0) killAndErase();
        }

        @Override
        public void draw() {
            // Skips drawing after expiry, which also keeps the progress division below from
            // running with a non-positive lifeLeft.
            if (!visible || lifeLeft <= 0 || texture == null) return;

            // Uploads vertices only after reset marks them dirty, creating the GPU buffer on first
            // use and updating it afterwards.
            if (dirty) {
                verticesBuffer.position(0);
                verticesBuffer.put(vertices);
                if (buffer == null) buffer = new Vertexbuffer(verticesBuffer);
                else buffer.updateVertices(verticesBuffer);
                dirty = false;
            }

            CrossStarScript script = CrossStarScript.get();
            texture.bind();
            script.camera(camera());
            updateMatrix();
            script.uModel.valueM4(matrix);

            script.lighting(rm, gm, bm, am, ra, ga, ba, aa);

            // Progress from 0 to 1 over the lifetime; with duration 0.30 and 0.15 s left, p is
            // 0.5.
            float p = 1f - (lifeLeft / duration);
            // x is the span, y the progress and z the image alpha; the shader does not read w.
            script.uStarParams.value4f(maxSpan, p, am, 0);
            script.uStarColor.value4f(starColor[0], starColor[1], starColor[2], starColor[3]);

            // Additive light blending for the glow, restored to normal right after so later
            // sprites draw as usual.
            Blending.setLightMode();
            script.drawQuad(buffer);
            Blending.setNormalMode();
        }

        @Override
        public void destroy() {
            super.destroy();
            if (buffer != null) {
                buffer.delete();
                buffer = null;
            }
        }
    }

    /**
     * Default cleave at scale 1.15 with no completion callback.
     */
    public static CrossCleaveEffect at(PointF worldPos) {
        return at(worldPos, 1.15f, ColorGradient.BLEED_CRIMSON, ColorGradient.INK_SINKING, null);
    }

    /**
     * Returns null when the hero sprite has no parent, so callers must check the result before
     * using it.
     */
    public static CrossCleaveEffect at(PointF worldPos, float scale, ColorGradient g1, ColorGradient g2, Callback onComplete) {
        Group parent = (Dungeon.hero != null && Dungeon.hero.sprite != null && ((CharSprite) Dungeon.hero.sprite).parent != null)
                ? ((CharSprite) Dungeon.hero.sprite).parent : null;
        if (parent == null) return null;

        CrossCleaveEffect fx = (CrossCleaveEffect) parent.recycle(CrossCleaveEffect.class);
        parent.bringToFront(fx);
        fx.reset(worldPos, scale, g1, g2, onComplete);
        return fx;
    }

}
