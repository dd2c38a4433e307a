package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.utils.Random;

/**
 * Declarative particle spec — one spec drives one emission pulse.
 *
 * <p>Supports multi-texture, turbulence noise, blend mode switching,
 * and fluent chaining for common emission patterns.
 *
 * <h3>Fluent API reference</h3>
 * All setters return {@code this} for chaining:
 * <ul>
 *   <li>{@code lifetime(min,max)/lifetime(fixed)} — particle lifetime range</li>
 *   <li>{@code speed(min,max)/speed(fixed)} — initial velocity magnitude</li>
 *   <li>{@code spread(angleDeg, spreadDeg)} — direction cone; angleDeg=0 is rightward, 90 is downward</li>
 *   <li>{@code omniDirectional()} — 360° spread shortcut</li>
 *   <li>{@code damping(drag)} — exponential velocity decay per second (0=no drag, 2=heavy drag)</li>
 *   <li>{@code gravity(x, y)} — constant acceleration vector</li>
 *   <li>{@code size(start,end)/size(fixed)} — particle size lerp from start to end over lifetime</li>
 *   <li>{@code sizeCurve(Easing)} — easing curve applied to size lerp; null = linear</li>
 *   <li>{@code gradient(ColorGradient)} — color over lifetime</li>
 *   <li>{@code color(int 0xRRGGBB)} — shortcut: builds a fading gradient from one color</li>
 *   <li>{@code blend(BlendMode)} — particle blend mode (NORMAL/LIGHT/SCREEN/MULTIPLY); batches separate</li>
 *   <li>{@code rotation(startMin,startMax, spinMin,spinMax)} — initial rotation + angular velocity (deg/s)</li>
 *   <li>{@code turbulence(scale,strength)} — 2D curl noise; strength 0 = skipped</li>
 *   <li>{@code shape(Shape)} — built-in procedural shape: PIXEL/SOFT_CIRCLE/SPARK_CROSS/DIAMOND</li>
 *   <li>{@code texture(SmartTexture)} — override shape with custom texture (null = auto from shape)</li>
 *   <li>{@code onDeath(ParticleSpec, count)} — spawn this many child particles at death; supports composition chains</li>
 *   <li>{@code spawnRing(min,max)} — random spawn within annular region instead of burst from center</li>
 *   <li>{@code inward(boolean)} — particles emit toward center</li>
 *   <li>{@code centripetalSwirl(deg)} — angle offset in degrees applied to inward emission</li>
 *   <li>{@code attractor(strength)} — pull particles toward emitter center</li>
 * </ul>
 *
 * <h3>One-shot burst helpers on {@link ModernEmitter}</h3>
 * {@link ModernEmitter#burst(float, float, ParticleSpec, int)} fires N particles immediately.
 * {@link ModernEmitter#pour(ParticleSpec, float, int)} emits continuously at interval.
 */
public class ParticleSpec {

    // -----------------------------------------------------------------------
    //  Blend mode (per-particle switch, dynamic batch flush)
    // -----------------------------------------------------------------------
    public enum BlendMode { NORMAL, LIGHT, SCREEN, MULTIPLY }

    // -----------------------------------------------------------------------
    //  Shape
    // -----------------------------------------------------------------------
    /** Built-in particle shapes (procedurally generated, cached). */
    public enum Shape { PIXEL, SOFT_CIRCLE, SPARK_CROSS, DIAMOND }

    // -----------------------------------------------------------------------
    //  Public fields
    // -----------------------------------------------------------------------
    public float lifetimeMin = 0.4f, lifetimeMax = 0.6f;
    public float speedMin    = 20f,  speedMax    = 50f;
    /**
     * The default spread of 360 is omnidirectional; angleDeg matters only once spread is narrowed.
     */
    public float angleDeg    = 0f,   spreadDeg   = 360f;   // 0=right, spread=cone width
    public float damping     = 0f;                         // exponential decay rate
    public float gravityX    = 0f,   gravityY    = 0f;     // constant acceleration
    public float sizeStart   = 4f,   sizeEnd     = 0f;
    /**
     * Size-curve easing. Null means linear (sizeStart + (sizeEnd - sizeStart) * t).
     * {@link Easing#BURST_PULSE} scales from sizeEnd toward sizeStart by the pulse value.
     */
    public Easing.Ease sizeCurve = Easing.EASE_OUT_QUAD;

    /** Color gradient evaluated per particle over its lifetime. */
    public ColorGradient gradient   = ColorGradient.FIRE_RAMP;
    /**
     * The default blend is LIGHT, not NORMAL.
     */
    public BlendMode    blendMode   = BlendMode.LIGHT;

    /** Initial rotation + angular velocity. */
    public float rotationStartMin   = 0f,    rotationStartMax    = 360f;
    /**
     * The default spin range is 0, so particles keep their random start rotation.
     */
    public float rotSpeedMin        = 0f,    rotSpeedMax         = 0f;

    /** Turbulence. Strength 0 = disabled. */
    public float turbulenceFreq     = 0f;
    /**
     * Only values above 0 act; a negative strength is skipped like 0.
     */
    public float turbulenceStrength = 0f;

    /** Shape override. Ignored when customTexture is set. */
    public Shape shape = Shape.SOFT_CIRCLE;
    /** Custom texture. When set, overrides shape. */
    public SmartTexture customTexture = null;
    /** Asset path for a custom texture (alternative to inline SmartTexture). */
    public String texturePath = null;

    // -----------------------------------------------------------------------
    //  Spawn position distribution
    // -----------------------------------------------------------------------
    /**
     * Particle spawn ring — origin = emitter position + random polar
     * (radius ∈ [min,max], angle ∈ [0,2π]).
     */
    public float spawnRadiusMin = 0;
    /**
     * 0 disables ring spawn, and with it inward aim and swirl.
     */
    public float spawnRadiusMax = 0;

    /**
     * When {@code true}, particles emit inward (angle + π to the emitter center).
     */
    public boolean inward = false;

    /** Optional offset in degrees applied to the inward center-pointing angle. */
    public float centripetalSwirl = 0f;

    /**
     * Pull particles toward the emitter center, independent of the emitter's force fields.
     */
    public float attractorStrength = 0f;

    // Composition chain
    public ParticleSpec subSpec = null;
    /**
     * Both subSpec and subCount > 0 are needed for a death burst. Children share the parent's pool
     * and are dropped when it is full.
     */
    public int          subCount = 0;

    // -----------------------------------------------------------------------
    //  Fluent builders
    // -----------------------------------------------------------------------

    public ParticleSpec lifetime(float min, float max) { lifetimeMin = min; lifetimeMax = max; return this; }
    /**
     * Min and max are equal, so every particle gets exactly this lifetime.
     */
    public ParticleSpec lifetime(float fixed) { return lifetime(fixed, fixed); }

    public ParticleSpec speed(float min, float max) { speedMin = min; speedMax = max; return this; }
    public ParticleSpec speed(float fixed) { return speed(fixed, fixed); }

    /** angleDeg: 0 = right, 90 = down, negative = up. spreadDeg: cone width in degrees. */
    public ParticleSpec spread(float angleDeg, float spreadDeg) {
        // Degrees in screen space with y growing downward, so 90 points down.
        this.angleDeg = angleDeg; this.spreadDeg = spreadDeg; return this;
    }

    /**
     * Widens the cone only; angleDeg is kept.
     */
    public ParticleSpec omniDirectional() { this.spreadDeg = 360f; return this; }

    /**
     * Values of 0 or less disable damping entirely.
     */
    public ParticleSpec damping(float drag) { this.damping = drag; return this; }
    public ParticleSpec gravity(float gx, float gy) { this.gravityX = gx; this.gravityY = gy; return this; }

    public ParticleSpec size(float start, float end) { this.sizeStart = start; this.sizeEnd = end; return this; }
    public ParticleSpec size(float fixed) { return size(fixed, fixed); }
    /**
     * Null gives a linear size lerp. The default is EASE_OUT_QUAD, so a new spec is not linear.
     */
    public ParticleSpec sizeCurve(Easing.Ease curve) { this.sizeCurve = curve; return this; }

    public ParticleSpec gradient(ColorGradient g) { this.gradient = g; return this; }
    /**
     * Replaces any gradient set before.
     */
    public ParticleSpec color(int rgb) { this.gradient = ColorGradient.fadeColor(rgb); return this; }

    /** Set particle blend mode. */
    public ParticleSpec blend(BlendMode mode) { this.blendMode = mode; return this; }

    /** Set initial rotation range and angular velocity range. */
    public ParticleSpec rotation(float startMin, float startMax,
                                  float speedMin, float speedMax) {
        this.rotationStartMin = startMin; this.rotationStartMax = startMax;
        this.rotSpeedMin      = speedMin; this.rotSpeedMax      = speedMax;
        return this;
    }

    /** Set turbulence: frequency (noise scale) and strength (force magnitude). */
    public ParticleSpec turbulence(float freq, float strength) {
        this.turbulenceFreq = freq; this.turbulenceStrength = strength;
        return this;
    }

    /** Set particle shape (auto-generates cached texture). */
    public ParticleSpec shape(Shape shape) { this.shape = shape; return this; }

    /** Set custom texture (overrides shape). */
    public ParticleSpec texture(SmartTexture texture) {
        this.customTexture = texture; return this;
    }

    /** Set custom texture by asset path. */
    public ParticleSpec texture(String assetPath) {
        this.texturePath = assetPath;
        // Sets both fields. resolveTexture prefers customTexture, so the path is used only while
        // customTexture is null.
        this.customTexture = TextureCache.get(assetPath);
        return this;
    }

    /**
     * Resolve the active texture: explicit SmartTexture > path > shape-generated.
     */
    public SmartTexture resolveTexture() {
        // Order: explicit texture, then asset path, then shape. Shape is ignored once either of
        // the others is set.
        if (customTexture != null) return customTexture;
        if (texturePath != null) return TextureCache.get(texturePath);
        return ModernEmitter.getShapeTexture(shape);
    }

    public ParticleSpec onDeath(ParticleSpec sub, int count) {
        this.subSpec = sub; this.subCount = count; return this;
    }

    // -------------------------------------------------------------
    //  Spawn distribution
    // -------------------------------------------------------------

    /** Spawn particles within an annular ring (min/max radius). */
    public ParticleSpec spawnRing(float min, float max) {
        // Sorted, so argument order does not matter; equal values give a fixed-radius ring.
        this.spawnRadiusMin = Math.min(min, max);
        this.spawnRadiusMax = Math.max(min, max);
        return this;
    }

    /** Emit inward. (Initial angle +PI and optional swirl) */
    public ParticleSpec inward(boolean flag) { this.inward = flag; return this; }

    /**
     * Degrees, added to the center-facing angle. Only has an effect with inward true and a spawn
     * ring.
     */
    public ParticleSpec centripetalSwirl(float deg) { this.centripetalSwirl = deg; return this; }

    /** Pull particles toward the emitter center. */
    public ParticleSpec attractor(float strength) { this.attractorStrength = strength; return this; }

    // -----------------------------------------------------------------------
    //  Runtime helpers (zero-allocation)
    // -----------------------------------------------------------------------
    public float randomLifetime() { return Random.Float(lifetimeMin, lifetimeMax); }

    public float randomSpeed() { return Random.Float(speedMin, speedMax); }

    public float randomAngleRad() {
        float half = spreadDeg * 0.5f;
        // Uniform within ± half the spread, e.g. angle 90 and spread 60 give 60° to 120°.
        float deg = angleDeg + Random.Float(-half, half);
        return (float) Math.toRadians(deg);
    }

    public float randomRotation() { return Random.Float(rotationStartMin, rotationStartMax); }
    public float randomRotSpeed()  { return Random.Float(rotSpeedMin, rotSpeedMax); }
}
