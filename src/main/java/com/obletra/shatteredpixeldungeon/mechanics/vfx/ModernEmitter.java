/*
 * Simulates and draws 2D particles on the CPU from a fixed pool of 384 reusable Particle objects.
 * burst spawns particles at once, while pour schedules timed single-particle bursts that update
 * drains. Each update ages particles, applies damping, gravity, force fields, the spec attractor
 * and curl-noise turbulence, then integrates position, and a dying particle can trigger a
 * sub-burst from its spec. draw turns each active particle into a rotated, tinted quad in one
 * shared vertex array, flushing a batch through TrailScript whenever texture or blend mode changes
 * between consecutive particles. Procedural shape textures are built once and kept in TextureCache
 * under fixed keys.
 */
package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import com.badlogic.gdx.graphics.Pixmap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * CPU particle emitter backed by a pre-allocated particle pool.
 *
 * <p>Features:
 * <ul>
 *   <li>Pre-allocated object pool; particles are reused instead of allocated</li>
 *   <li>Force fields: attractors and vortices with linear falloff, summed per particle</li>
 *   <li>Per-particle texture and blend mode, with a batch flush whenever either changes</li>
 *   <li>Fluent spec API: lifetime/speed/spread/rotation/turbulence/blend</li>
 *   <li>Turbulence: 2D curl noise, skipped entirely when strength is 0</li>
 *   <li>Shapes: procedural PIXEL/SOFT_CIRCLE/SPARK_CROSS/DIAMOND, cached in the TextureCache</li>
 *   <li>Ring spawn, inward emission with swirl, center attractor and on-death sub-bursts</li>
 * </ul>
 */
public class ModernEmitter extends Visual {

    /** One particle (read and written in place in the pool). */
    public static class Particle {
        /**
         * Position in world units; burst sets it to the emitter origin plus an optional ring
         * offset, and update integrates it with the velocity below.
         */
        public float x, y;
        public float vx, vy;
        /**
         * Seconds since spawn; reaching lifetime deactivates the particle, and age / lifetime is
         * the 0..1 progress used for size and color in draw.
         */
        public float age;
        public float lifetime;
        public float sizeStart;
        public float sizeEnd;
        /**
         * Rotation in degrees, converted to radians in draw; rotSpeed is added per second in
         * update.
         */
        public float rot;
        public float rotSpeed;
        /**
         * Random value in [0, 100) picked at spawn; update adds seed * 0.1 to the noise time so
         * particles at the same spot do not follow the same turbulence.
         */
        public float seed;
        /**
         * Shared, not copied: every particle from one burst points at the same spec, so changing a
         * spec's fields affects particles already in flight.
         */
        public ParticleSpec spec;
        /**
         * Only active particles are simulated and drawn; obtainParticle hands out the first
         * inactive slot.
         */
        public boolean active;
    }

    /** Force field: point attractor or vortex with linear falloff inside its radius. */
    public static class ForceField {
        public float x, y;
        public float strength;
        /**
         * Influence radius in world units; the force falls linearly from full strength at the
         * center to zero at this distance.
         */
        public float radius;
        public boolean isVortex; // false = centripetal pull, true = tangential swirl

        /**
         * Fields are stored as given with no validation; a radius of zero or less makes the field
         * never apply, since distSq can never be below radius squared.
         */
        public ForceField(float x, float y, float strength, float radius, boolean isVortex) {
            this.x = x; this.y = y;
            this.strength = strength; this.radius = radius;
            this.isVortex = isVortex;
        }
    }

    // Pool size; the constructor pre-allocates every particle
    public static final int MAX_PARTICLES = 384;

    /**
     * Filled in the constructor and never resized, so at most MAX_PARTICLES particles exist; extra
     * spawns are dropped once every slot is active.
     */
    private final Particle[] pool = new Particle[MAX_PARTICLES];
    /**
     * Scanned in insertion order for every active particle on every update; all fields stack
     * additively.
     */
    private final ArrayList<ForceField> forceFields;
    private SmartTexture defaultTexture; // fallback when spec has no texture
    
    /**
     * When true (default), automatically remove the emitter from parent
     * after all particles die. Disable for pour() mode to keep alive.
     */
    public boolean autoKill = true;

    // Continuous state (for pour/on compatibility)
    public boolean on = false;
    /**
     * pour state: the spec to emit, seconds between single-particle bursts, a carried-over timer,
     * and a target count, where a quantity of zero or less means no limit.
     */
    private ParticleSpec pourSpec;
    private float pourInterval;
    private float pourTimer;
    private int   pourQuantity;
    private int   pourCount;

    // Shared dynamic vertex/index buffers (max)
    private final FloatBuffer verticesBuffer;
    /**
     * Holds the fixed quad index pattern written once in the constructor; flushBatch only ever
     * reads a prefix of it.
     */
    private final ShortBuffer indicesBuffer;

    // MAX_PARTICLES * 4 vertices * 8 floats
    // Layout: position[2], texcoord[2], color[4] = 8 floats/vertex
    private final float[] vertexArray = new float[MAX_PARTICLES * 4 * 8];

    // Reusable buffer for turbulence curl noise
    private final float[] curlBuf = new float[2];

    /**
     * TextureCache keys for the generated shape textures, so each shape is rasterized once and
     * then looked up by key.
     */
    private static final String KEY_SOFT_CIRCLE = "ModernEmitter:soft_circle";
    private static final String KEY_SPARK_CROSS  = "ModernEmitter:spark_cross";
    private static final String KEY_DIAMOND      = "ModernEmitter:diamond";

    public ModernEmitter() {
        super( 0,0,0,0 );
        // Solid white texture bound by flushBatch when a batch has no texture.
        this.defaultTexture = TextureCache.createSolid(0xFFFFFFFF);

        forceFields = new ArrayList<>();
        // Allocating every particle up front means burst never creates objects; a slot is reused
        // by flipping its active flag.
        for (int i = 0; i < MAX_PARTICLES; i++) {
            pool[i] = new Particle();
        }

        // Direct buffers in native order for GL
        verticesBuffer = ByteBuffer.allocateDirect(MAX_PARTICLES * 4 * 8 * 4)
                                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // 6 indices of 2 bytes per particle; the vertex buffer above is 384 quads * 4 vertices * 8
        // floats * 4 bytes = 49152 bytes, both in native order as GL expects.
        indicesBuffer  = ByteBuffer.allocateDirect(MAX_PARTICLES * 6 * 2)
                                    .order(ByteOrder.nativeOrder()).asShortBuffer();

        short[] indexArray = new short[MAX_PARTICLES * 6];
        int idx = 0;
        for (int i = 0; i < MAX_PARTICLES; i++) {
            // Each quad uses four consecutive vertices; the largest base is 383 * 4 = 1532, which
            // fits in a short.
            short base = (short)(i * 4);
            // Two triangles per quad, (0,1,2) and (2,3,0), matching the top-left, top-right,
            // bottom-right, bottom-left order draw writes.
            indexArray[idx++] = base;
            indexArray[idx++] = (short)(base + 1);
            indexArray[idx++] = (short)(base + 2);
            indexArray[idx++] = (short)(base + 2);
            indexArray[idx++] = (short)(base + 3);
            indexArray[idx++] = base;
        }
        // Resets the write position so the whole index pattern lands at the start of the buffer.
        indicesBuffer.position(0);
        indicesBuffer.put(indexArray);
    }

    // =======================================================================
    //  Public emission API
    // =======================================================================

    public void burst(float originX, float originY, ParticleSpec spec, int count) {
        // Revives the emitter so a previously killed one becomes active again, and moves its
        // origin to the burst point; the spec attractor and later pour emissions use this origin.
        revive();
        x = originX; y = originY;
        for (int i = 0; i < count; i++) {
            Particle p = obtainParticle();
            // Pool exhausted: the remaining count is dropped silently rather than replacing live
            // particles.
            if (p == null) break;
            p.active  = true;
            p.spec    = spec;

            // Spawn position with optional ring distribution
            float px = originX, py = originY;
            float ang;
            // A positive max radius switches to ring spawning; with the defaults of 0 particles
            // start exactly at the origin.
            if (spec.spawnRadiusMax > 0f) {
                float r;
                // Equal bounds give a fixed-radius ring; spawnRing orders min and max, so a larger
                // min only happens when the fields are set directly.
                if (spec.spawnRadiusMin >= spec.spawnRadiusMax) {
                    r = spec.spawnRadiusMax;            // fixed-radius ring
                } else {
                    r = Random.Float(spec.spawnRadiusMin, spec.spawnRadiusMax);
                }
                float spawnAng = Random.Float(0f, (float) (Math.PI * 2));
                px += (float) Math.cos(spawnAng) * r;
                py += (float) Math.sin(spawnAng) * r;

                if (spec.inward) {
                    // Face center, with optional swirl offset
                    ang = spawnAng + (float) Math.PI + (float) Math.toRadians(spec.centripetalSwirl);
                } else {
                    ang = spec.randomAngleRad();
                }
            } else {
                ang = spec.randomAngleRad();
            }
            p.x = px; p.y = py;

            float spd = spec.randomSpeed();
            p.vx = (float) Math.cos(ang) * spd;
            p.vy = (float) Math.sin(ang) * spd;
            p.age = 0f;
            p.lifetime = spec.randomLifetime();
            p.sizeStart = spec.sizeStart;
            p.sizeEnd   = spec.sizeEnd;
            // Rotation and spin are in degrees, matching the toRadians conversion in draw.
            p.rot = spec.randomRotation();
            p.rotSpeed = spec.randomRotSpeed();
            p.seed = Random.Float(100f);
        }
    }

    /**
     * Only stores state; particles are emitted later by update at the emitter's current x and y,
     * one per elapsed interval.
     */
    public void pour(ParticleSpec spec, float interval, int quantity) {
        revive();
        pourSpec     = spec;
        pourInterval = interval;
        pourQuantity = quantity;
        pourCount    = 0;
        pourTimer    = 0f;
        on           = true;
    }

    // -----------------------------------------------------------------------
    //  Force fields
    // -----------------------------------------------------------------------

    /** Add a centripetal attractor at (x,y) with given strength and influence radius */
    public void addAttractor(float x, float y, float strength, float radius) {
        forceFields.add(new ForceField(x, y, strength, radius, false));
    }

    /** Add a tangential vortex at (x,y) with given strength and influence radius */
    public void addVortex(float x, float y, float strength, float radius) {
        forceFields.add(new ForceField(x, y, strength, radius, true));
    }

    /** Remove all force fields */
    public void clearForceFields() {
        forceFields.clear();
    }

    // -----------------------------------------------------------------------
    //  Internal particle recycling (zero-GC)
    // -----------------------------------------------------------------------

    private Particle obtainParticle() {
        // Linear scan from index 0, so freed low slots are reused first; the cost grows with the
        // number of active particles ahead of a free one.
        for (Particle p : pool) {
            if (!p.active) return p;
        }
        return null;
    }

    // -----------------------------------------------------------------------
    //  Update loop — zero-GC hot path
    // -----------------------------------------------------------------------

    @Override
    public void update() {
        super.update();

        // Frame time in seconds; every rate below (drag, gravity, forces, spin) is scaled by it,
        // so motion does not depend on frame rate.
        float dt = Game.elapsed;

        // 1) Pour emission: one particle per elapsed interval until the quantity is reached
        if (on && pourSpec != null) {
            pourTimer += dt;
            // The remainder is carried over: with interval 0.1 and dt 0.25, two particles are
            // emitted and 0.05 stays on the timer for the next frame.
            while (pourTimer >= pourInterval) {
                pourTimer -= pourInterval;
                burst(x, y, pourSpec, 1);
                pourCount++;
                // A quantity of zero or less never stops pouring here, so only setting on to false
                // ends it.
                if (pourQuantity > 0 && pourCount >= pourQuantity) {
                    on = false;
                    break;
                }
            }
        }

        // 2) Physics + lifetime recycling
        int alive = 0;
        // Particles spawned during this loop, by pour above or by death sub-bursts, land in the
        // first free slot; one placed ahead of the cursor is updated this same frame, one placed
        // behind waits until the next.
        for (Particle p : pool) {
            if (!p.active) continue;

            p.age += dt;
            if (p.age >= p.lifetime) {
                // Cleared before the sub-burst so the dying particle's own slot can be reused by
                // its first child.
                p.active = false;
                // Death rebirth (chain reaction) — no temp arrays
                if (p.spec.subSpec != null && p.spec.subCount > 0) {
                    // Children spawn at the death position; this also moves the emitter origin
                    // there, as burst sets x and y.
                    burst(p.x, p.y, p.spec.subSpec, p.spec.subCount);
                }
                continue;
            }
            alive++;

            // Exponential decay damping
            if (p.spec.damping > 0f) {
                // Frame-rate-independent decay: damping 2 at dt 1/60 multiplies velocity by about
                // 0.967 per frame, halving it in about 0.35 s.
                float drag = (float) Math.exp(-p.spec.damping * dt);
                p.vx *= drag;
                p.vy *= drag;
            }

            // Single gravity vector (gravityX/gravityY)
            p.vx += p.spec.gravityX * dt;
            p.vy += p.spec.gravityY * dt;

            // Force fields — counted loop, no iterator
            for (int i = 0; i < forceFields.size(); i++) {
                ForceField ff = forceFields.get(i);
                float dx = ff.x - p.x;
                float dy = ff.y - p.y;
                float distSq = dx * dx + dy * dy;
                // The lower bound skips particles sitting on the field center, which would
                // otherwise divide by a near-zero dist.
                if (distSq < ff.radius * ff.radius && distSq > 0.01f) {
                    float dist = (float) Math.sqrt(distSq);
                    // Linear falloff: radius 40 and distance 10 give 0.75, so strength 100 adds 75
                    // units per second squared.
                    float falloff = 1f - dist / ff.radius;
                    float force = ff.strength * falloff;

                    if (ff.isVortex) {
                        // Tangential swirl perpendicular to distance
                        p.vx += (-dy / dist) * force * dt;
                        p.vy += ( dx / dist) * force * dt;
                    } else {
                        // Centripetal pull
                        p.vx += (dx / dist) * force * dt;
                        p.vy += (dy / dist) * force * dt;
                    }
                }
            }

            // Spec attractor (spec.attractorStrength, pull toward emitter center)
            if (p.spec.attractorStrength > 0f) {
                float dx = x - p.x;
                float dy = y - p.y;
                float distSq = dx * dx + dy * dy;
                // Unlike force fields, this pull has no falloff; particles within one unit of the
                // origin are left alone to avoid jitter and division by zero.
                if (distSq > 1f) {
                    float dist = (float) Math.sqrt(distSq);
                    float force = p.spec.attractorStrength;
                    p.vx += (dx / dist) * force * dt;
                    p.vy += (dy / dist) * force * dt;
                }
            }

            // Turbulence — skipped when strength is 0
            if (p.spec.turbulenceStrength > 0f) {
                // A user frequency is scaled by 0.015, so 2 samples the noise at 0.03 per world
                // unit; 0 falls back to 0.035.
                float freq = p.spec.turbulenceFreq > 0f ? p.spec.turbulenceFreq * 0.015f : 0.035f;
                float px = p.x * freq;
                float py = p.y * freq;
                // Time input is age * 2 plus the per-particle seed offset, so the flow field
                // evolves as the particle ages.
                ProceduralNoise.curl2D(px, py, p.age * 2f + p.seed * 0.1f, curlBuf);
                p.vx += curlBuf[0] * p.spec.turbulenceStrength * 60f * dt;
                p.vy += curlBuf[1] * p.spec.turbulenceStrength * 60f * dt;
            }

            // Euler displacement
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            p.rot += p.rotSpeed * dt;
        }

        // 3) Auto-remove once pouring has stopped and no particles remain
        if (autoKill && !on && alive == 0) {
            for (Particle p : pool) {
                if (p.active) return;
            }
            killAndErase();
        }
    }

    // -----------------------------------------------------------------------
    //  Procedural shape textures
    // -----------------------------------------------------------------------

    public static SmartTexture getShapeTexture(ParticleSpec.Shape shape) {
        // A null shape falls back to the soft circle, as does any case not matched by the switch.
        if (shape == null) return getCircleTexture();
        switch (shape) {
            // PIXEL uses the same solid white texture the constructor takes as the default.
            case PIXEL:       return TextureCache.createSolid(0xFFFFFFFF);
            case SOFT_CIRCLE: return getCircleTexture();
            case SPARK_CROSS: return getSparkTexture();
            case DIAMOND:     return getDiamondTexture();
        }
        return getCircleTexture();
    }

    /**
     * Synchronized so the check-then-create on the shared TextureCache runs once; later calls just
     * return the cached texture.
     */
    private static synchronized SmartTexture getCircleTexture() {
        if (!TextureCache.contains(KEY_SOFT_CIRCLE)) {
            int size = 32;
            SmartTexture tx = TextureCache.create(KEY_SOFT_CIRCLE, size, size);
            tx.filter(Texture.NEAREST, Texture.NEAREST);
            Pixmap p = tx.bitmap;
            // 15.5 for a 32 pixel texture, so dx and dy reach about plus or minus 1 at the edges.
            float center = (size - 1) / 2f;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    float dx = (x - center) / center;
                    float dy = (y - center) / center;
                    float d = (float) Math.sqrt(dx * dx + dy * dy);
                    if (d < 1f) {
                        // Squared falloff makes a soft edge: d = 0.5 gives alpha 0.25, about 64 of
                        // 255.
                        float a = (1f - d) * (1f - d);
                        int alpha = Math.min(255, Math.max(0, Math.round(a * 255)));
                        // White RGB with the computed alpha in the low byte, the RGBA8888 layout
                        // Pixmap uses.
                        p.drawPixel(x, y, 0xFFFFFF00 | alpha);
                    } else {
                        p.drawPixel(x, y, 0x00000000);
                    }
                }
            }
            return tx;
        }
        return TextureCache.get(KEY_SOFT_CIRCLE);
    }

    private static synchronized SmartTexture getSparkTexture() {
        if (!TextureCache.contains(KEY_SPARK_CROSS)) {
            int size = 32;
            SmartTexture tx = TextureCache.create(KEY_SPARK_CROSS, size, size);
            tx.filter(Texture.NEAREST, Texture.NEAREST);
            Pixmap p = tx.bitmap;
            float center = (size - 1) / 2f;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    float dx = Math.abs(x - center) / center;
                    float dy = Math.abs(y - center) / center;
                    // Horizontal beam: fades along its length with 1 - dx and is cut off where dy
                    // reaches 0.25, giving a bar about a quarter of the half-size thick.
                    float beamH = Math.max(0, 1f - dx) * Math.max(0, 1f - dy * 4f);
                    float beamV = Math.max(0, 1f - dy) * Math.max(0, 1f - dx * 4f);
                    // The two beams add at the center, so alpha is clamped to 1.
                    float a = Math.min(1f, beamH + beamV);
                    int alpha = Math.min(255, Math.max(0, Math.round(a * 255)));
                    p.drawPixel(x, y, 0xFFFFFF00 | alpha);
                }
            }
            return tx;
        }
        return TextureCache.get(KEY_SPARK_CROSS);
    }

    private static synchronized SmartTexture getDiamondTexture() {
        if (!TextureCache.contains(KEY_DIAMOND)) {
            int size = 32;
            SmartTexture tx = TextureCache.create(KEY_DIAMOND, size, size);
            tx.filter(Texture.NEAREST, Texture.NEAREST);
            Pixmap p = tx.bitmap;
            float center = (size - 1) / 2f;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    float dx = Math.abs(x - center) / center;
                    float dy = Math.abs(y - center) / center;
                    // Manhattan distance gives diamond-shaped contours; alpha falls linearly from
                    // 1 at the center to 0 at the tips.
                    float d = dx + dy;
                    if (d < 1f) {
                        float a = 1f - d;
                        int alpha = Math.min(255, Math.max(0, Math.round(a * 255)));
                        p.drawPixel(x, y, 0xFFFFFF00 | alpha);
                    } else {
                        p.drawPixel(x, y, 0x00000000);
                    }
                }
            }
            return tx;
        }
        return TextureCache.get(KEY_DIAMOND);
    }

    // -----------------------------------------------------------------------
    //  Rendering — TrailScript + dynamic batch flush on texture/blend switch
    // -----------------------------------------------------------------------
    @Override
    public void draw() {
        if ( !visible )
            return;

        // Model matrix is identity because particle positions are written in world coordinates;
        // only the camera transform applies.
        TrailScript script = TrailScript.get();

        script.camera( camera() );

        Matrix.setIdentity( matrix );
        script.uModel.valueM4( matrix );

        script.lighting( 1f, 1f, 1f, 1f,
                0f, 0f, 0f, 0f );

        // Batch state - track texture + blend changes
        SmartTexture currentTex = null;
        ParticleSpec.BlendMode currentBlend = null;

        int particleIdx = 0;
        int vIdx        = 0;
        
        // Pre-allocated float[4] for gradient evaluation — avoid per-particle allocation
        float[] rgba = new float[4];

        // Particles are batched in pool order, so specs with different textures or blends
        // interleaved in the pool cause more flushes.
        for ( Particle p : pool ) {
            if ( !p.active )
                continue;

            // Current texture and blend per particle
            SmartTexture pTex = p.spec.resolveTexture();
            ParticleSpec.BlendMode pBlend = p.spec.blendMode;

            // Flush on texture/blend change
            if ( particleIdx > 0 && ( pTex != currentTex || pBlend != currentBlend ) ) {
                flushBatch( script, currentTex, currentBlend, particleIdx, vIdx );
                particleIdx = 0;
                vIdx        = 0;
            }

            currentTex = pTex;
            currentBlend = pBlend;

            // Clamped to 1 so easing and the gradient are never evaluated past the end of the
            // lifetime.
            float t = Math.min( 1f, p.age / p.lifetime );
            float curveT;
            if ( p.spec.sizeCurve == Easing.BURST_PULSE ) {
                // Pulse scales from the end size toward the start size
                float p1 = Easing.BURST_PULSE.get(t);
                // The pulse runs from sizeEnd toward sizeStart: with start 8, end 2 and a pulse
                // value of 0.5, the size is 5.
                curveT = p.sizeEnd + (p.sizeStart - p.sizeEnd) * p1;
            } else if ( p.spec.sizeCurve != null ) {
                float p1 = p.spec.sizeCurve.get(t);
                curveT = p.sizeStart + (p.sizeEnd - p.sizeStart) * p1;
            } else {
                // Linear default: start 4, end 0 at t = 0.5 gives size 2.
                curveT = p.sizeStart + (p.sizeEnd - p.sizeStart) * t;
            }

            // Half-size is clamped to 0.5, so a particle whose size shrinks to 0 still draws a
            // quad one unit wide.
            float hs = Math.max( 0.5f, curveT * 0.5f );

            // Reuse pre-allocated rgba array
            p.spec.gradient.eval(t, rgba);
            // Gradient color is multiplied by this Visual's own tint multipliers, so tinting the
            // emitter tints every particle.
            float cr = rgba[0] * rm;
            float cg = rgba[1] * gm;
            float cb = rgba[2] * bm;
            float ca = rgba[3] * am;

            // Rotation on CPU (sin/cos computed once for all 4 vertices)
            float rad = (float) Math.toRadians( p.rot );
            float cosR = (float) Math.cos( rad );
            float sinR = (float) Math.sin( rad );

            float hsCosR = hs * cosR;
            float hsSinR = hs * sinR;

            // Vertex layout [position:2][texcoord:2][color:4] = 8 floats
            // Vertex 0 — top-left
            vertexArray[vIdx++] = p.x - hsCosR + hsSinR;
            vertexArray[vIdx++] = p.y - hsSinR - hsCosR;
            vertexArray[vIdx++] = 0f;
            vertexArray[vIdx++] = 0f;
            vertexArray[vIdx++] = cr;
            vertexArray[vIdx++] = cg;
            vertexArray[vIdx++] = cb;
            vertexArray[vIdx++] = ca;

            // Vertex 1 — top-right
            vertexArray[vIdx++] = p.x + hsCosR + hsSinR;
            vertexArray[vIdx++] = p.y + hsSinR - hsCosR;
            vertexArray[vIdx++] = 1f;
            vertexArray[vIdx++] = 0f;
            vertexArray[vIdx++] = cr;
            vertexArray[vIdx++] = cg;
            vertexArray[vIdx++] = cb;
            vertexArray[vIdx++] = ca;

            // Vertex 2 — bottom-right
            vertexArray[vIdx++] = p.x + hsCosR - hsSinR;
            vertexArray[vIdx++] = p.y + hsSinR + hsCosR;
            vertexArray[vIdx++] = 1f;
            vertexArray[vIdx++] = 1f;
            vertexArray[vIdx++] = cr;
            vertexArray[vIdx++] = cg;
            vertexArray[vIdx++] = cb;
            vertexArray[vIdx++] = ca;

            // Vertex 3 — bottom-left
            vertexArray[vIdx++] = p.x - hsCosR - hsSinR;
            vertexArray[vIdx++] = p.y - hsSinR + hsCosR;
            vertexArray[vIdx++] = 0f;
            vertexArray[vIdx++] = 1f;
            vertexArray[vIdx++] = cr;
            vertexArray[vIdx++] = cg;
            vertexArray[vIdx++] = cb;
            vertexArray[vIdx++] = ca;

            particleIdx++;
        }

        if ( particleIdx > 0 ) {
            // Draws whatever remains after the last texture or blend change.
            flushBatch( script, currentTex, currentBlend, particleIdx, vIdx );
        }
    }

    private void flushBatch( TrailScript script, 
            SmartTexture tex,
            ParticleSpec.BlendMode blend, int pCount, int vCount ) {

        // Switch blend mode per batch
        if (blend != null) {
            // A null blend mode, or any mode without its own case, draws with the normal mode.
            switch (blend) {
                case LIGHT:    Blending.setLightMode();  break;
                case SCREEN:   Blending.setScreenMode(); break;
                case MULTIPLY: Blending.setMultiplyMode(); break;
                default:       Blending.setNormalMode(); break;
            }
        } else {
            Blending.setNormalMode();
        }

        verticesBuffer.position( 0 );
        // Vertices are always written from the start of the buffer, matching indices that start at
        // vertex 0 for each batch.
        verticesBuffer.put( vertexArray, 0, vCount );

        if ( tex != null ) {
            tex.bind();
        } else {
            defaultTexture.bind();
        }

        // Stride = 8 floats (2+2+4), 6 indices per particle quad
        script.drawElements( verticesBuffer, indicesBuffer, pCount * 6 );

        // Restore normal blend mode
        Blending.setNormalMode();
    }

    public void clear() {
        // Deactivates every particle without triggering their on-death sub-bursts; with autoKill
        // set and pouring off, the next update removes the emitter.
        for (Particle p : pool) p.active = false;
    }
}
