/*
 * Draws one expanding ring, or ring sector, as a single textured quad whose shape ShockwaveScript
 * works out per pixel. reset stores the centre, the angles in radians, the radii, the aspect and
 * the lifetime, then writes the quad's corners and derives two colours. update counts timeLeft
 * down and removes the ring at zero. draw uploads the quad when it is dirty, then passes progress,
 * ring parameters and colours to the shader under the chosen blend mode. The static factories take
 * an instance from the hero sprite's parent group and call reset, so a ring only appears while
 * that group exists.
 */
package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.utils.PointF;

/**
 * 冲击波环（GPU）。
 * - 生成一枚 360° 圆环或扇环；
 * - 从中心扩张到 maxRadius，厚度随时间衰减；
 * - 亮度随时间渐变，尾部更柔和；
 * - 支持扇形（baseAngle + sweep）。
 */
public class ShockwaveRing extends Image {

    private float baseAngleRad = 0f;       // 扇环朝向（弧度）
    private float sweepAngleRad = (float)(2*Math.PI); // 扇环角宽（默认 360°）
    private float maxRadius;               // 最大半径（世界单位）
    private float initialThickness;        // 初始厚度（世界单位）
    /**
     * The shader divides local y by this, so the ring is drawn as an ellipse whose vertical radius
     * is aspectY times its horizontal one; reset replaces zero or negative values with 0.55.
     */
    private float aspectY = 0.55f;         // 等轴测压缩
    private float duration;                // 总时长
    /**
     * Counts down from duration; draw derives progress as 1 - timeLeft/duration, so this value
     * also sets how far the ring has grown.
     */
    private float timeLeft;
    /**
     * reset does not touch this, so a recycled ring keeps the mode from its last blend call.
     */
    private ParticleSpec.BlendMode blendMode = ParticleSpec.BlendMode.LIGHT;

    /**
     * Edge colour and brighter core colour, both filled by reset and sent to the shader on every
     * draw.
     */
    private final float[] cColor = new float[4];
    private final float[] cCore  = new float[4];

    public ShockwaveRing() {
        super(TextureCache.createSolid(0xFFFFFFFF));
        origin.set(0, 0);
    }

    /** 重新配置并激活 */
    public void reset(PointF centerPos, float baseAngleDeg, float sweepDeg, float maxRadius, float thickness, float aspectY, float duration, ColorGradient grad) {
        revive();
        x = centerPos.x;
        y = centerPos.y;
        this.baseAngleRad = (float)Math.toRadians(baseAngleDeg);
        this.sweepAngleRad = (float)Math.toRadians(sweepDeg);
        this.maxRadius = maxRadius;
        this.initialThickness = thickness;
        this.aspectY = aspectY > 0 ? aspectY : 0.55f;
        // The 0.1 floor keeps the progress division in draw away from zero.
        this.duration = Math.max(0.1f, duration);
        this.timeLeft = this.duration;

        // 铺一枚足够大的四边形（安全边界 25%）
        float R = maxRadius * 1.25f;
        width = R * 2;
        height = R * 2;
        origin.set(0, 0);

        // Each vertex is x, y, u, v with corners at ±R around the local origin, so local (0,0) is
        // the ring centre placed at x, y; setting dirty makes draw upload them again.
        vertices[0] = -R; vertices[1] = -R; vertices[2] = 0;   vertices[3] = 0;
        vertices[4] =  R; vertices[5] = -R; vertices[6] = 1;   vertices[7] = 0;
        vertices[8] =  R; vertices[9] =  R; vertices[10] = 1; vertices[11] = 1;
        vertices[12]= -R; vertices[13]=  R; vertices[14] = 0; vertices[15] = 1;
        dirty = true;

        if (grad != null) {
            // The core colour moves each channel of the gradient sample at 0.35 toward 1, so 0.2
            // becomes 0.72; Math.min caps samples above 1.
            grad.eval(0.35f, cColor);
            cCore[0] = Math.min(1f, cColor[0] * 0.35f + 0.65f);
            cCore[1] = Math.min(1f, cColor[1] * 0.35f + 0.65f);
            cCore[2] = Math.min(1f, cColor[2] * 0.35f + 0.65f);
            cCore[3] = 1f;
        } else {
            cColor[0] = 1f; cColor[1] = 0.2f; cColor[2] = 0.3f; cColor[3] = 0.9f;
            cCore[0]  = 1f; cCore[1]  = 1f;   cCore[2]  = 1f;   cCore[3]  = 1f;
        }
    }

    /** 简化版 reset - 默认 360° 圆环 */
    public void reset(PointF centerPos, float maxRadius, float thickness, float aspectY, float duration, ColorGradient grad) {
        reset(centerPos, 0f, 360f, maxRadius, thickness, aspectY, duration, grad);
    }

    /**
     * Returns this so the call can be chained onto reset or onto a factory's result.
     */
    public ShockwaveRing blend(ParticleSpec.BlendMode mode) { this.blendMode = mode; return this; }

    @Override
    public void update() {
        super.update();
        timeLeft -= Game.elapsed;
        // killAndErase also takes the ring out of its group, so a finished ring stops drawing.
        if (timeLeft <= 0f) killAndErase();
    }

    @Override
    public void draw() {
        if (!visible || timeLeft <= 0f || texture == null) return;

        // Vertices go to the GPU only after reset marks them dirty; the first upload creates the
        // buffer and later uploads overwrite it.
        if (dirty) {
            verticesBuffer.position(0);
            verticesBuffer.put(vertices);
            if (buffer == null) buffer = new Vertexbuffer(verticesBuffer);
            else buffer.updateVertices(verticesBuffer);
            dirty = false;
        }

        ShockwaveScript s = ShockwaveScript.get();
        texture.bind();
        s.camera(camera());
        updateMatrix();
        s.uModel.valueM4(matrix);
        s.lighting(rm, gm, bm, am, ra, ga, ba, aa);

        // For example, duration 0.28 with 0.07 left gives p = 0.75.
        float p = 1f - timeLeft / duration;
        s.uRingParams.value4f(maxRadius, initialThickness, baseAngleRad, sweepAngleRad);
        // am is passed as the base alpha and also scales both colour alphas, so the sprite's alpha
        // multiplies into the shader's alpha twice.
        s.uAnim.value4f(p, am, aspectY, 0f);
        s.uRingColor.value4f(cColor[0], cColor[1], cColor[2], cColor[3] * am);
        s.uRingCore.value4f(cCore[0], cCore[1], cCore[2], cCore[3] * am);

        switch (blendMode) {
            case LIGHT: Blending.setLightMode(); break;
            case SCREEN: Blending.setScreenMode(); break;
            case MULTIPLY: Blending.setMultiplyMode(); break;
            default: Blending.setNormalMode(); break;
        }
        s.drawQuad(buffer);
        // Restores normal blending so later draws are not affected by this ring's mode.
        Blending.setNormalMode();
    }

    @Override
    public void destroy() {
        super.destroy();
        if (buffer != null) { buffer.delete(); buffer = null; }
    }

    // ---------- 便捷静态方法 ----------

    /** 1. 扇形扫掠 */
    public static ShockwaveRing sweep(PointF worldPos, float angleDeg, float sweepDeg, float maxRadius, float thickness, float duration, ColorGradient grad) {
        // Rings join the group that holds the hero's sprite; with no hero, sprite or parent the
        // factory returns null, so callers must check before chaining.
        Group g = (Dungeon.hero != null && Dungeon.hero.sprite != null && ((CharSprite)Dungeon.hero.sprite).parent != null)
                ? ((CharSprite)Dungeon.hero.sprite).parent : null;
        if (g == null) return null;

        // recycle hands back a dead ring of this class when the group has one, otherwise a new
        // ring, and bringToFront draws it above the group's other members.
        ShockwaveRing r = (ShockwaveRing)g.recycle(ShockwaveRing.class);
        g.bringToFront(r);
        r.reset(worldPos, angleDeg, sweepDeg, maxRadius, thickness, 0.55f, duration, grad);
        return r;
    }

    /** 2. 快速扇形扫掠：默认参数 */
    public static ShockwaveRing sweep(PointF worldPos, float angleDeg, float maxRadius, ColorGradient grad) {
        // Defaults are a 140° sweep, thickness 0.28 of the radius and 0.24 s; for example, radius
        // 40 gives thickness 11.2.
        return sweep(worldPos, angleDeg, 140f, maxRadius, maxRadius * 0.28f, 0.24f, grad);
    }

    /** 3. 经典 360° 冲击波 */
    public static ShockwaveRing at(PointF worldPos, float maxRadius, ColorGradient grad) {
        // Uses the same thickness ratio as the sweep default but a 0.28 s lifetime.
        return at(worldPos, maxRadius, maxRadius * 0.28f, 0.28f, grad);
    }

    /** 4. 经典 360° 冲击波（完整参数） */
    public static ShockwaveRing at(PointF worldPos, float maxRadius, float thickness, float duration, ColorGradient grad) {
        Group g = (Dungeon.hero != null && Dungeon.hero.sprite != null && ((CharSprite)Dungeon.hero.sprite).parent != null)
                ? ((CharSprite)Dungeon.hero.sprite).parent : null;
        if (g == null) return null;

        ShockwaveRing r = (ShockwaveRing)g.recycle(ShockwaveRing.class);
        g.bringToFront(r);
        r.reset(worldPos, maxRadius, thickness, 0.55f, duration, grad);
        return r;
    }
}
