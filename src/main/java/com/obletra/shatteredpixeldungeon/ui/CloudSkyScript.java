/*
 * Renders an animated night sky of gradient, aurora, cloud layers, stars and meteors as a fragment
 * shader, and in the full build adds a moon whose lit side and brightness follow the real lunar
 * phase. At class load two shader sources are assembled from shared GLSL pieces: a full-quality
 * one, and a cheaper one that the nested Lite subclass returns; active() picks between them from a
 * settings flag. The uniform handles looked up in the constructor are how Java code feeds colours,
 * time and darkness into either program. applyLunarPhase computes Sun and Moon positions from the
 * system clock, keeps the result in static state shared by both variants for the current second,
 * and uploads it as uMoonPhase.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.watabou.glscripts.Script;
import com.watabou.glwrap.Uniform;
import com.watabou.noosa.NoosaScript;

/**
 * Lunar state refreshed at most once per second.
 */
public class CloudSkyScript extends NoosaScript {

    /**
     * Seconds-like animation clock read by every moving layer; the shaders wrap phases with mod(…,
     * 6.2831853) before sin so large values keep their precision.
     */
    public Uniform uTime;
    /**
     * Width-to-height ratio; the fragment code multiplies vUV.x by it so noise and star cells stay
     * square, and clamps it to 0.55..2.50 where shapes depend on it.
     */
    public Uniform uAspect;
    /**
     * Fraction of darkening applied towards the bottom of the sky; the lite build uses it as is,
     * the full build scales it by 0.903.
     */
    public Uniform uDarkness;
    /**
     * xyz is a unit sun direction in the moon's local frame, w the illuminated fraction 0..1, both
     * produced by computeLunarPhaseState.
     */
    public Uniform uMoonPhase;
    /**
     * Sky gradient colours from the top down to the horizon; only their rgb parts are read.
     */
    public Uniform uSkyTop, uSkyMid, uSkyHor;
    /**
     * Cloud layer colours; the full shader also mixes uCirrusCol and uCloudRim into aurora, glow
     * and moonlight tints.
     */
    public Uniform uCloudFar, uCloudDark, uCloudMid, uCloudRim, uCirrusCol;
    /**
     * Star tint, also blended into meteors, moon face and motes.
     */
    public Uniform uStarCol;

    /**
     * Milliseconds from the Unix epoch to the J2000 reference instant, so d below counts days from
     * that instant.
     */
    private static final long J2000_MS = 946728000000L;
    /**
     * Fixed observer latitude, used only for the moon's altitude and parallactic angle, which
     * decide how its lit limb is tilted on screen.
     */
    private static final double OBSERVER_LAT_RAD = Math.toRadians(34.75);
    /**
     * East longitude in degrees, added to Greenwich sidereal time to get local sidereal time.
     */
    private static final double OBSERVER_LON_DEG = 113.62;
    /**
     * Second of the last computed state; Long.MIN_VALUE can never equal the current second, so the
     * first call always computes.
     */
    private static long lastMoonSec = Long.MIN_VALUE;
    /**
     * Static buffer shared by CloudSkyScript and Lite, overwritten in place by applyLunarPhase;
     * its start values are replaced before the first upload.
     */
    private static final float[] cachedMoonState =
            new float[] {-0.89f, 0.25f, 0.43f, 0.71f};

    /**
     * Fetches each uniform handle by its GLSL name; the strings must match the declarations in
     * FRAG_HEADER, or the handle points at no uniform.
     */
    public CloudSkyScript() {
        uTime       = uniform("uTime");
        uAspect     = uniform("uAspect");
        uDarkness   = uniform("uDarkness");
        uMoonPhase  = uniform("uMoonPhase");
        uSkyTop     = uniform("uSkyTop");
        uSkyMid     = uniform("uSkyMid");
        uSkyHor     = uniform("uSkyHor");
        uCloudFar   = uniform("uCloudFar");
        uCloudDark  = uniform("uCloudDark");
        uCloudMid   = uniform("uCloudMid");
        uCloudRim   = uniform("uCloudRim");
        uCirrusCol  = uniform("uCirrusCol");
        uStarCol    = uniform("uStarCol");
    }

    /**
     * Uploads the moon state for the current wall-clock second, recomputing the astronomy at most
     * when the second changes and otherwise reusing cachedMoonState.
     */
    public void applyLunarPhase() {

        // A negative location means the linked program has no active uMoonPhase; the lite main
        // never reads it, so the compiler may drop it, and then the trigonometry below is skipped
        // entirely.
        if (uMoonPhase.location() < 0) return;

        // Integer division truncates to whole seconds, so all calls inside one second share one
        // cache key.
        long sec = System.currentTimeMillis() / 1000L;
        if (sec != lastMoonSec) {
            // Passes the second-aligned time rather than the raw clock, so the cached state is
            // exactly the one computed for that second.
            float[] b = computeLunarPhaseState(sec * 1000L);
            // Copies into the existing array instead of replacing it, keeping the static final
            // buffer shared by both variants.
            System.arraycopy(b, 0, cachedMoonState, 0, 4);
            lastMoonSec = sec;
        }
        uMoonPhase.value4f(cachedMoonState[0], cachedMoonState[1],
                cachedMoonState[2], cachedMoonState[3]);
    }

    /**
     * Low-precision solar and lunar theory: mean elements plus a few periodic terms give ecliptic
     * longitudes, converted to equatorial coordinates to get the bright-limb position angle, then
     * turned for the observer's sky so the lit side matches how the moon looks from the fixed
     * site. The result is {x, y, z, illum}. (x, y, z) has unit length because |sinE|²·(sx²+sy²) +
     * cos²E = 1. Any epoch value is accepted, since all angles are wrapped.
     */
    public static float[] computeLunarPhaseState(long epochMillis) {

        final double DAY_MS = 86_400_000.0;
        final double DEG    = Math.PI / 180.0;

        // Fractional days since J2000; negative for earlier times, which modDeg handles.
        double d = (epochMillis - J2000_MS) / DAY_MS;

        // Sun's mean anomaly and mean longitude in degrees, wrapped to [0, 360).
        double gSun = modDeg(357.5291 + 0.98560028  * d);
        double qSun = modDeg(280.4665 + 0.98564736  * d);
        // Adds the equation of centre to get the Sun's apparent ecliptic longitude; it is not
        // wrapped, but every later use goes through sin, cos or modDeg.
        double lamSun = qSun + 1.915 * Math.sin(gSun * DEG)
                + 0.020 * Math.sin(2.0 * gSun * DEG);

        // Moon's mean longitude, mean anomaly and argument of latitude; dMoon is the mean
        // elongation from the Sun, used by the periodic terms.
        double lMoon = modDeg(218.316 + 13.176396   * d);
        double mMoon = modDeg(134.963 + 13.064993   * d);
        double fMoon = modDeg( 93.272 + 13.229350   * d);
        double dMoon = lMoon - qSun;

        // Ecliptic longitude with the largest periodic corrections in degrees; the biggest,
        // 6.289°, is the equation of centre for the moon's orbit.
        double lamMoon = lMoon
                + 6.289 * Math.sin(mMoon * DEG)
                + 1.274 * Math.sin((2.0 * dMoon - mMoon) * DEG)
                + 0.658 * Math.sin( 2.0 * dMoon         * DEG)
                + 0.214 * Math.sin( 2.0 * mMoon         * DEG)
                - 0.186 * Math.sin( gSun                * DEG);
        // Ecliptic latitude, at most about ±5.1°, which tilts the moon's equatorial position away
        // from the ecliptic.
        double betaMoon = 5.128 * Math.sin(fMoon * DEG);

        // Elongation E of Moon from Sun wrapped to [0, 360): 0 at new moon, 180 at full.
        double elongRad = modDeg(lamMoon - lamSun) * DEG;
        double cosElong = Math.cos(elongRad);
        // Absolute value so the sideways length depends only on how far from new or full the phase
        // is; which side is lit comes from chi below.
        double sinElongMag = Math.abs(Math.sin(elongRad));
        // Illuminated fraction: E = 180° gives (1 − (−1))/2 = 1, E = 90° gives 0.5, E = 0 gives 0.
        double illum = 0.5 * (1.0 - cosElong);

        // Obliquity of the ecliptic, the tilt between the ecliptic and equatorial frames.
        final double EPS    = 23.4393 * DEG;
        final double sinEps = Math.sin(EPS), cosEps = Math.cos(EPS);

        double lS = lamSun * DEG;
        // Sun right ascension and declination; its ecliptic latitude is taken as zero, so no
        // latitude terms appear.
        double raS  = Math.atan2(Math.sin(lS) * cosEps,  Math.cos(lS));
        double decS = Math.asin (sinEps * Math.sin(lS));

        double lM = lamMoon * DEG, bM = betaMoon * DEG;
        // Full ecliptic-to-equatorial conversion for the moon, including its latitude bM.
        double raM  = Math.atan2(Math.sin(lM) * cosEps - Math.tan(bM) * sinEps,
                Math.cos(lM));
        double decM = Math.asin (Math.sin(bM) * cosEps
                + Math.cos(bM) * sinEps * Math.sin(lM));

        double dra = raS - raM;
        // Position angle of the moon's bright limb, measured from celestial north towards east,
        // from the Sun's and Moon's equatorial coordinates.
        double chi = Math.atan2(
                Math.cos(decS) * Math.sin(dra),
                Math.sin(decS) * Math.cos(decM)
                        - Math.cos(decS) * Math.sin(decM) * Math.cos(dra));

        final double OBS_LAT = OBSERVER_LAT_RAD;
        // Greenwich mean sidereal time in degrees for day count d, then local sidereal time at the
        // observer; the hour angle haM is not wrapped, but it only feeds sin and cos.
        double gmstDeg = modDeg(280.46061837 + 360.98564736629 * d);
        double lstRad  = modDeg(gmstDeg + OBSERVER_LON_DEG) * DEG;
        double haM = lstRad - raM;

        // Moon's altitude above the observer's horizon in radians.
        double altM = Math.asin(Math.sin(OBS_LAT) * Math.sin(decM)
                + Math.cos(OBS_LAT) * Math.cos(decM) * Math.cos(haM));
        // Parallactic angle: how far celestial north at the moon is turned from the direction to
        // the zenith.
        double qInst = Math.atan2(Math.sin(haM),
                Math.tan(OBS_LAT) * Math.cos(decM) - Math.sin(decM) * Math.cos(haM));
        // Ramps from 0 at altitude 2° to 1 at 12°; for example 7° gives (7 − 2)/10 = 0.5, and
        // anything below the horizon gives 0.
        double visBlend = Math.max(0.0, Math.min(1.0, (altM / DEG - 2.0) / 10.0));
        // Blends the parallactic angle towards zero as a vector rather than linearly, so angles
        // near ±180° do not jump; with visBlend 0 the result is atan2(0, 1) = 0, leaving chi
        // measured from celestial north.
        double q = Math.atan2(visBlend * Math.sin(qInst),
                1.0 - visBlend + visBlend * Math.cos(qInst));

        // Bright-limb angle measured from the observer's zenith direction.
        double thetaZen = chi - q;

        // Minus signs match a shader frame where y grows downward (the sky-top colour sits at py
        // 0), so θ = 0 puts the lit side towards the top of the disc.
        double sx = -Math.sin(thetaZen);
        double sy = -Math.cos(thetaZen);
        // Scales the sideways part by |sinE| and sets z = −cosE, so at full moon the light faces
        // the viewer (z = 1) and at new moon it comes from behind (z = −1).
        return new float[] {
                (float)(sinElongMag * sx),
                (float)(sinElongMag * sy),
                (float)(-cosElong),
                (float)illum
        };
    }

    /**
     * Java's % keeps the dividend's sign, so negatives are shifted up: −30 % 360 = −30, returned
     * as 330.
     */
    private static double modDeg(double deg) {
        double r = deg % 360.0;
        return (r < 0) ? r + 360.0 : r;
    }

    @Override
    protected String shader() {
        return SHADER_HIGH;
    }

    /**
     * Returns the full-quality program whatever the settings say.
     */
    public static CloudSkyScript get() {
        return Script.use(CloudSkyScript.class);
    }

    /**
     * Chooses the program from the optimized-sky setting, so callers that want the user's choice
     * go through here rather than get().
     */
    public static CloudSkyScript active() {
        return SPDSettings.useOptimizedCloudSky()
                ? Script.use(Lite.class)
                : Script.use(CloudSkyScript.class);
    }

    /**
     * Differs only in shader(); it shares the uniform handles, applyLunarPhase and the static moon
     * cache with the parent.
     */
    public static class Lite extends CloudSkyScript {

        @Override
        protected String shader() {
            return SHADER_LITE;
        }
    }

    // Vertex shader.
    private static final String VERT =
        "uniform mat4 uCamera;\n" +
        "uniform mat4 uModel;\n" +
        "attribute vec4 aXYZW;\n" +
        "attribute vec2 aUV;\n" +
        "varying vec2 vUV;\n" +
        "void main() {\n" +
        "	gl_Position = uCamera * uModel * aXYZW;\n" +
        "	vUV = aUV;\n" +
        "}\n" +
        "//\n";

    /**
     * Uses high float precision on GLES when the fragment stage supports it, otherwise medium; the
     * uniforms declared here are the union of those read by both main functions.
     */
    private static final String FRAG_HEADER =
        "#ifdef GL_ES\n" +
        "	#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
        "		precision highp float;\n" +
        "	#else\n" +
        "		precision mediump float;\n" +
        "	#endif\n" +
        "#endif\n" +
        "varying vec2 vUV;\n" +
        "uniform vec4 uColorM;\n" +
        "uniform vec4 uColorA;\n" +
        "uniform float uDesaturate;\n" +
        "uniform float uTime;\n" +
        "uniform float uAspect;\n" +
        "uniform float uDarkness;\n" +
        "uniform vec4 uMoonPhase;\n" +
        "uniform vec4 uSkyTop;\n" +
        "uniform vec4 uSkyMid;\n" +
        "uniform vec4 uSkyHor;\n" +
        "uniform vec4 uCloudFar;\n" +
        "uniform vec4 uCloudDark;\n" +
        "uniform vec4 uCloudMid;\n" +
        "uniform vec4 uCloudRim;\n" +
        "uniform vec4 uCirrusCol;\n" +
        "uniform vec4 uStarCol;\n\n";

    /**
     * Hashes for the full build; reducing inputs mod 289 first keeps the fract products from
     * losing precision on large cell coordinates.
     */
    private static final String HASH_POLY =
        "// Sine-free polynomial hashes safe for GLES mediump precision\n" +
        "float hash12(vec2 p) {\n" +
        "	vec2 pm = mod(p, 289.0);\n" +
        "	vec3 p3 = fract(vec3(pm.xyx) * 0.1031);\n" +
        "	p3 += dot(p3, p3.yzx + 33.33);\n" +
        "	return fract((p3.x + p3.y) * p3.z);\n" +
        "}\n\n" +
        "float hash11(float p) {\n" +
        "	p = mod(p, 289.0);\n" +
        "	p = fract(p * 0.1031);\n" +
        "	p *= p + 33.33;\n" +
        "	p *= p + p;\n" +
        "	return fract(p);\n" +
        "}\n\n";

    /**
     * Lite variant of the same hashes without the mod step.
     */
    private static final String HASH_MOD =
        "// mod-free polynomial hashes; Archs wraps cloudTime safely\n" +
        "float hash12(vec2 p) {\n" +
        "	vec3 p3 = fract(vec3(p.xyx) * 0.1031);\n" +
        "	p3 += dot(p3, p3.yzx + 33.33);\n" +
        "	return fract((p3.x + p3.y) * p3.z);\n" +
        "}\n\n" +
        "float hash11(float p) {\n" +
        "	p = fract(p * 0.1031);\n" +
        "	p *= p + 33.33;\n" +
        "	p *= p + p;\n" +
        "	return fract(p);\n" +
        "}\n\n";

    /**
     * Value noise with the quintic fade 6f⁵ − 15f⁴ + 10f³ (f = 0.5 gives u = 0.5), so the blend
     * has continuous first and second derivatives across cell edges. nextOctave rotates by the
     * 0.8/0.6 matrix, scales by 2.04 and offsets so octaves do not line up. Each fbmN sums N
     * octaves with amplitudes 0.5·gainᵏ and multiplies by invNorm; for gain 0.5 the reciprocal of
     * the amplitude sum maps the peak to 1, e.g. fbm2: 0.5 + 0.25 = 0.75 → 1.3333333.
     */
    private static final String NOISE_FULL =
        "// Quintic C2-continuous value noise for silky grid-free volumetric billows\n" +
        "float vnoise(vec2 x) {\n" +
        "	vec2 i = floor(x);\n" +
        "	vec2 f = fract(x);\n" +
        "	vec2 u = f * f * f * (f * (f * 6.0 - 15.0) + 10.0);\n" +
        "	float a = hash12(i);\n" +
        "	float b = hash12(i + vec2(1.0, 0.0));\n" +
        "	float c = hash12(i + vec2(0.0, 1.0));\n" +
        "	float d = hash12(i + vec2(1.0, 1.0));\n" +
        "	return mix(mix(a, b, u.x), mix(c, d, u.x), u.y);\n" +
        "}\n\n" +
        "vec2 nextOctave(vec2 p) {\n" +
        "	return vec2(0.80 * p.x - 0.60 * p.y, 0.60 * p.x + 0.80 * p.y) * 2.04 + vec2(1.7, 9.2);\n" +
        "}\n\n" +
        "float fbm2(vec2 p, float gain, float invNorm) {\n" +
        "	float total = 0.5 * vnoise(p);\n" +
        "	p = nextOctave(p);\n" +
        "	total += (0.5 * gain) * vnoise(p);\n" +
        "	return total * invNorm;\n" +
        "}\n\n" +
        "float fbm3(vec2 p, float gain, float invNorm) {\n" +
        "	float total = 0.0, amp = 0.5;\n" +
        "	for (int i = 0; i < 3; i++) { total += amp * vnoise(p); p = nextOctave(p); amp *= gain; }\n" +
        "	return total * invNorm;\n" +
        "}\n\n" +
        "float fbm4(vec2 p, float gain, float invNorm) {\n" +
        "	float total = 0.0, amp = 0.5;\n" +
        "	for (int i = 0; i < 4; i++) { total += amp * vnoise(p); p = nextOctave(p); amp *= gain; }\n" +
        "	return total * invNorm;\n" +
        "}\n\n" +
        "float fbm5(vec2 p, float gain, float invNorm) {\n" +
        "	float total = 0.0, amp = 0.5;\n" +
        "	for (int i = 0; i < 5; i++) { total += amp * vnoise(p); p = nextOctave(p); amp *= gain; }\n" +
        "	return total * invNorm;\n" +
        "}\n\n" +
        "float fbm6(vec2 p, float gain, float invNorm) {\n" +
        "	float total = 0.0, amp = 0.5;\n" +
        "	for (int i = 0; i < 6; i++) { total += amp * vnoise(p); p = nextOctave(p); amp *= gain; }\n" +
        "	return total * invNorm;\n" +
        "}\n\n";

    /**
     * Cheaper noise for the lite build: cubic 3f² − 2f³ fade, octave scale 2.07 with no offset,
     * and no fbm6, since the lite main uses at most five octaves.
     */
    private static final String NOISE_LITE =
        "float vnoise(vec2 x) {\n" +
        "	vec2 i = floor(x);\n" +
        "	vec2 f = fract(x);\n" +
        "	vec2 u = f * f * (3.0 - 2.0 * f);\n" +
        "	float a = hash12(i);\n" +
        "	float b = hash12(i + vec2(1.0, 0.0));\n" +
        "	float c = hash12(i + vec2(0.0, 1.0));\n" +
        "	float d = hash12(i + vec2(1.0, 1.0));\n" +
        "	return mix(mix(a, b, u.x), mix(c, d, u.x), u.y);\n" +
        "}\n\n" +
        "vec2 nextOctave(vec2 p) {\n" +
        "	return vec2(0.80 * p.x - 0.60 * p.y, 0.60 * p.x + 0.80 * p.y) * 2.07;\n" +
        "}\n\n" +
        "float fbm2(vec2 p, float gain, float invNorm) {\n" +
        "	float total = 0.5 * vnoise(p);\n" +
        "	p = nextOctave(p);\n" +
        "	total += (0.5 * gain) * vnoise(p);\n" +
        "	return total * invNorm;\n" +
        "}\n\n" +
        "float fbm3(vec2 p, float gain, float invNorm) {\n" +
        "	float total = 0.0, amp = 0.5;\n" +
        "	for (int i = 0; i < 3; i++) { total += amp * vnoise(p); p = nextOctave(p); amp *= gain; }\n" +
        "	return total * invNorm;\n" +
        "}\n\n" +
        "float fbm4(vec2 p, float gain, float invNorm) {\n" +
        "	float total = 0.0, amp = 0.5;\n" +
        "	for (int i = 0; i < 4; i++) { total += amp * vnoise(p); p = nextOctave(p); amp *= gain; }\n" +
        "	return total * invNorm;\n" +
        "}\n\n" +
        "float fbm5(vec2 p, float gain, float invNorm) {\n" +
        "	float total = 0.0, amp = 0.5;\n" +
        "	for (int i = 0; i < 5; i++) { total += amp * vnoise(p); p = nextOctave(p); amp *= gain; }\n" +
        "	return total * invNorm;\n" +
        "}\n\n";

    /**
     * Tail shared by both builds: applies the inherited colour multiply and add, desaturates
     * towards Rec. 601 luma by uDesaturate, takes alpha from uColorM, and supplies the closing
     * brace that both main strings leave open.
     */
    private static final String MAIN_POST =
        "	col = col * uColorM.rgb + uColorA.rgb;\n" +
        "	float lum = dot(col, vec3(0.299, 0.587, 0.114));\n" +
        "	col = mix(col, vec3(lum), uDesaturate);\n" +
        "	gl_FragColor = vec4(col, uColorM.a);\n" +
        "}\n";

    /**
     * The fragment pieces these read are compile-time constant strings, so they are already set
     * when these initializers run.
     */
    private static final String SHADER_HIGH = buildShader(false);
    private static final String SHADER_LITE = buildShader(true);

    /**
     * Concatenates vertex and fragment source into one string; the pieces are ordered so each GLSL
     * function is declared before use: hashes, noise, samplers and effects, then main and
     * MAIN_POST.
     */
    private static String buildShader(final boolean lite) {

        // Both hash and noise pairs define the same function names, so the remaining code compiles
        // against either choice.
        final String hashes = lite ? HASH_MOD : HASH_POLY;
        final String noise  = lite ? NOISE_LITE : NOISE_FULL;

        // One star per grid cell, kept only where the cell hash is at least thresh (0.88 keeps
        // cells hashing 0.88..1). A second and third hash jitter the star inside its cell. Twinkle
        // runs 0.20..1.05 with a per-cell phase, and cells hashing at least 0.955 add cross
        // glints. For example radScale 680 at squared distance 0.001 gives a core of exp(−0.68) ≈
        // 0.51.
        final String starLayerLite =
                "float starLayer(vec2 p, float scale, float thresh, float radScale, float speed) {\n" +
                "	vec2 sp = p * scale;\n" +
                "	vec2 id = floor(sp);\n" +
                "	vec2 gv = fract(sp) - 0.5;\n" +
                "	float rnd = hash12(id);\n" +
                "	float keep = step(thresh, rnd);\n" +
                "	vec2 offs = vec2(hash12(id + vec2(17.3, 9.1)), hash12(id + vec2(41.9, 27.7))) - 0.5;\n" +
                "	gv -= offs * 0.54;\n" +
                "	float d2 = dot(gv, gv);\n" +
                "	float phase = mod(uTime * speed + rnd * 62.83185, 6.2831853);\n" +
                "	float tw = 0.5 + 0.5 * sin(phase);\n" +
                "	float twinkle = 0.20 + 0.85 * tw * tw;\n" +
                "	float glint = exp(-abs(gv.x) * 95.0) * exp(-abs(gv.y) * 14.0)\n" +
                "	            + exp(-abs(gv.y) * 95.0) * exp(-abs(gv.x) * 14.0);\n" +
                "	float core = exp(-d2 * radScale) + 0.35 * glint * step(0.955, rnd);\n" +
                "	return keep * core * twinkle;\n" +
                "}\n\n";

        // A meteor every 5.2 time units: cyc seeds start point and side, and lt is the position
        // within the period. It shows only while lt is about 0.16..0.46 and travels 0.22 units
        // over 0.30 of the period. When hash11 reaches 0.45 it starts at the right and moves left,
        // otherwise the reverse, always drifting downward. Distances are taken in aspect-corrected
        // space: along is signed distance ahead of the head, perp is distance off the line. The
        // tail is longest mid-flight: prog 0.5 gives 0.16, prog 0 gives 0.064.
        final String shootingLite =
                "float shootingStar(vec2 uv) {\n" +
                "	float period = 5.2;\n" +
                "	float cyc = floor(uTime / period);\n" +
                "	float lt = fract(uTime / period);\n" +
                "	float visWin = smoothstep(0.16, 0.21, lt) * (1.0 - smoothstep(0.38, 0.46, lt));\n" +
                "	if (visWin <= 0.001) return 0.0;\n" +
                "	float prog = clamp((lt - 0.16) / 0.30, 0.0, 1.0);\n" +
                "	float onRight = step(0.45, hash11(cyc * 3.1 + 1.0));\n" +
                "	float sx = mix(0.07 + 0.15 * hash11(cyc * 13.7 + 2.1), 0.73 + 0.16 * hash11(cyc * 13.7 + 2.1), onRight);\n" +
                "	float sy = 0.06 + 0.11 * hash11(cyc * 7.3 + 5.9);\n" +
                "	vec2 dir = normalize(vec2(mix(0.88, -0.88, onRight), 0.36));\n" +
                "	vec2 head = vec2(sx, sy) + dir * (prog * 0.22);\n" +
                "	float safeAspect = clamp(uAspect, 0.55, 2.50);\n" +
                "	vec2 rel = vec2((uv.x - head.x) * safeAspect, uv.y - head.y);\n" +
                "	vec2 dirAsp = normalize(vec2(dir.x * safeAspect, dir.y));\n" +
                "	float along = dot(rel, dirAsp);\n" +
                "	float perp = abs(rel.x * dirAsp.y - rel.y * dirAsp.x);\n" +
                "	float tailLen = 0.16 * (0.4 + 0.6 * sin(prog * 3.14159));\n" +
                "	float inTail = smoothstep(-tailLen, 0.002, along) * (1.0 - smoothstep(0.0, 0.007, along));\n" +
                "	float w = mix(0.0015, 0.0042, smoothstep(-tailLen, 0.0, along));\n" +
                "	float lineMask = smoothstep(w, 0.0, perp);\n" +
                "	float fadeTail = smoothstep(-tailLen, 0.0, along);\n" +
                "	fadeTail *= fadeTail;\n" +
                "	return visWin * inTail * lineMask * fadeTail * 0.92;\n" +
                "}\n\n";

        // Lite composition, back to front: gradient, aurora, then cirrus, far, main and foreground
        // clouds, then stars and meteor. centerClear thins aurora, cirrus and stars over the upper
        // middle; at the centre above py 0.28 it is 1 − 0.58 = 0.42. Each layer is computed only
        // inside the py band where its envelope is non-zero, and cirrus and far clouds are skipped
        // once the main cloud alpha reaches 0.97, since the main layer would hide them. The final
        // darkening falls to 1 − uDarkness at the bottom edge.
        final String mainLite =
                "void main() {\n" +
                "	float px = vUV.x * uAspect;\n" +
                "	float py = vUV.y;\n\n" +
                "	float t1 = smoothstep(0.0, 0.52, py);\n" +
                "	float t2 = smoothstep(0.42, 0.95, py);\n" +
                "	vec3 col = mix(mix(uSkyTop.rgb, uSkyMid.rgb, t1), uSkyHor.rgb, t2);\n\n" +
                "	float dxCenter = (px - uAspect * 0.5) / 0.38;\n" +
                "	float upperMask = 1.0 - smoothstep(0.28, 0.48, py);\n" +
                "	float centerClear = 1.0 - 0.58 * exp(-dxCenter * dxCenter) * upperMask;\n\n" +
                "	if (py < 0.65) {\n" +
                "		float ax = px * 0.95 - uTime * 0.032;\n" +
                "		float ay = py * 1.45 + uTime * 0.014;\n" +
                "		float aw = fbm2(vec2(ax * 0.9, ay * 0.9), 0.5, 1.3333333);\n" +
                "		float aPhase = mod(uTime * 0.35, 6.2831853);\n" +
                "		float wave = 0.5 + 0.5 * sin(px * 2.1 - py * 1.6 - aPhase + aw * 3.2);\n" +
                "		float aEnv = smoothstep(0.04, 0.24, py) * (1.0 - smoothstep(0.32, 0.62, py));\n" +
                "		float aurora = smoothstep(0.36, 0.84, aw) * wave * aEnv * centerClear * 0.16;\n" +
                "		col = mix(col, mix(uCirrusCol.rgb, uCloudRim.rgb, 0.45), aurora);\n" +
                "	}\n\n" +
                "	float mainAlpha = 0.0;\n" +
                "	vec3 cloudRgb = uCloudMid.rgb;\n" +
                "	if (py > 0.33) {\n" +
                "		float mx = px * 2.40 + 11.3 - uTime * 0.072;\n" +
                "		float my = py * 3.80 + 4.9;\n" +
                "		float qx = fbm2(vec2(mx * 0.65 - uTime * 0.028, my * 0.65 + uTime * 0.022), 0.5, 1.3333333);\n" +
                "		float qy = fbm2(vec2(mx * 0.65 + 5.2 + uTime * 0.024, my * 0.65 + 1.3 - uTime * 0.026), 0.5, 1.3333333);\n" +
                "		float wx = mx + 0.48 * qx;\n" +
                "		float wy = my + 0.38 * qy;\n" +
                "		float mainF = fbm5(vec2(wx, wy), 0.48, 1.0835574);\n" +
                "		float sunF = fbm3(vec2(wx - 0.06, wy - 0.11), 0.46, 1.1964585);\n" +
                "		mainAlpha = smoothstep(0.45, 0.67, mainF + (py - 0.48) * 0.62) * smoothstep(0.35, 0.50, py);\n" +
                "		float litDiff = clamp((mainF - sunF) * 2.7 + 0.43, 0.0, 1.0);\n" +
                "		float puffCore = smoothstep(0.36, 0.72, mainF);\n" +
                "		float topRim = smoothstep(0.40, 0.80, litDiff) * puffCore * (1.0 - smoothstep(0.60, 0.94, py) * 0.55);\n" +
                "		float midFill = smoothstep(0.22, 0.68, mainF);\n" +
                "		cloudRgb = mix(uCloudDark.rgb, uCloudMid.rgb, midFill);\n" +
                "		cloudRgb = mix(cloudRgb, uCloudRim.rgb, topRim * 0.86);\n" +
                "	}\n\n" +
                "	float cirrusAlpha = 0.0;\n" +
                "	if (py > 0.12 && py < 0.66 && mainAlpha < 0.97) {\n" +
                "		float cx = px * 1.45 + 3.1 - uTime * 0.026;\n" +
                "		float cy = py * 4.80 + 1.7 + uTime * 0.007;\n" +
                "		float cwarp = fbm2(vec2(cx * 0.7 - uTime * 0.015, cy * 0.5 + uTime * 0.012), 0.5, 1.3333333);\n" +
                "		float cirrusN = fbm4(vec2(cx + 0.92 * cwarp, cy + 0.40 * cwarp), 0.5, 1.0666667);\n" +
                "		float cirrusEnv = smoothstep(0.14, 0.34, py) * (1.0 - smoothstep(0.42, 0.64, py));\n" +
                "		cirrusAlpha = smoothstep(0.49, 0.74, cirrusN) * cirrusEnv * centerClear * 0.34;\n" +
                "	}\n\n" +
                "	float farAlpha = 0.0;\n" +
                "	if (py > 0.32 && mainAlpha < 0.97) {\n" +
                "		float fx = px * 2.10 + 7.4 - uTime * 0.042;\n" +
                "		float fy = py * 3.60 + 2.2;\n" +
                "		float fw = fbm2(vec2(fx * 0.8 + uTime * 0.018, fy * 0.8 - uTime * 0.014), 0.5, 1.3333333);\n" +
                "		float farN = fbm4(vec2(fx + 0.9 * fw, fy + 0.6 * fw), 0.5, 1.0666667);\n" +
                "		float farEnv = smoothstep(0.34, 0.55, py) * (1.0 - smoothstep(0.78, 1.0, py) * 0.28);\n" +
                "		farAlpha = smoothstep(0.41, 0.67, farN + (py - 0.42) * 0.38) * farEnv * 0.56;\n" +
                "	}\n\n" +
                "	float foreAlpha = 0.0;\n" +
                "	vec3 foreRgb = uCloudDark.rgb;\n" +
                "	if (py > 0.46) {\n" +
                "		float fx2 = px * 1.75 + 21.7 - uTime * 0.125;\n" +
                "		float fy2 = py * 3.30 + 8.4;\n" +
                "		float fw2 = fbm2(vec2(fx2 * 0.65 + uTime * 0.032, fy2 * 0.65 - uTime * 0.024), 0.5, 1.3333333);\n" +
                "		float fwx = fx2 + 0.42 * fw2;\n" +
                "		float fwy = fy2 + 0.32 * fw2;\n" +
                "		float foreF = fbm4(vec2(fwx, fwy), 0.48, 1.0983025);\n" +
                "		float foreSun = fbm2(vec2(fwx - 0.05, fwy - 0.09), 0.46, 1.3698630);\n" +
                "		foreAlpha = smoothstep(0.48, 0.72, foreF + (py - 0.64) * 0.76) * smoothstep(0.48, 0.70, py) * 0.84;\n" +
                "		float foreLit = clamp((foreF - foreSun) * 2.4 + 0.38, 0.0, 1.0) * smoothstep(0.36, 0.72, foreF);\n" +
                "		foreRgb = mix(uCloudDark.rgb, uCloudRim.rgb, foreLit * 0.58);\n" +
                "	}\n\n" +
                "	float starVis = 0.0, meteor = 0.0;\n" +
                "	if (py < 0.44) {\n" +
                "		vec2 starUv = vec2(px - uTime * 0.004, py);\n" +
                "		float s1 = starLayer(starUv, 13.0, 0.88, 680.0, 2.2);\n" +
                "		float s2 = starLayer(starUv + vec2(3.7, 1.9), 22.0, 0.90, 820.0, 3.1) * 0.75;\n" +
                "		float cloudOcc = clamp(cirrusAlpha * 1.4 + farAlpha + mainAlpha, 0.0, 1.0);\n" +
                "		float skyEnv = 1.0 - smoothstep(0.22, 0.43, py);\n" +
                "		starVis = clamp(max(s1, s2), 0.0, 1.0) * skyEnv * (1.0 - cloudOcc) * centerClear * 0.95;\n" +
                "		meteor = shootingStar(vUV) * (1.0 - clamp(cirrusAlpha * 1.2 + farAlpha + mainAlpha, 0.0, 1.0));\n" +
                "	}\n\n" +
                "	col = mix(col, uCirrusCol.rgb, cirrusAlpha);\n" +
                "	col = mix(col, uCloudFar.rgb, farAlpha);\n" +
                "	col = mix(col, cloudRgb, mainAlpha);\n" +
                "	col = mix(col, foreRgb, foreAlpha);\n" +
                "	col = mix(col, uStarCol.rgb, starVis);\n" +
                "	col += mix(uCloudRim.rgb, uStarCol.rgb, 0.55) * meteor;\n" +
                "	col *= (1.0 - smoothstep(0.28, 1.0, py) * uDarkness);\n";

        // Full-build star cell returning premultiplied tint in rgb and brightness in alpha; empty
        // cells return early. A faint wide halo adds 0.14·exp(−0.18·d2·radScale). Cells hashing at
        // least 0.955 get straight and diagonal glints scaled by spikeStrength. A further hash
        // mixes a cool and a warm tint per star.
        final String starLayerFull =
                "vec4 starLayerColored(vec2 p, float scale, float thresh, float radScale, float speed, float spikeStrength) {\n" +
                "	vec2 sp = p * scale;\n" +
                "	vec2 id = floor(sp);\n" +
                "	vec2 gv = fract(sp) - 0.5;\n" +
                "	float rnd = hash12(id);\n" +
                "	if (rnd < thresh) return vec4(0.0);\n" +
                "	vec2 offs = vec2(hash12(id + vec2(17.3, 9.1)), hash12(id + vec2(41.9, 27.7))) - 0.5;\n" +
                "	gv -= offs * 0.60;\n" +
                "	float d2 = dot(gv, gv);\n" +
                "	float phase = mod(uTime * speed + rnd * 62.83185, 6.2831853);\n" +
                "	float tw = 0.5 + 0.5 * sin(phase);\n" +
                "	float twinkle = 0.25 + 0.85 * tw * tw;\n" +
                "	float core = exp(-d2 * radScale) + 0.14 * exp(-d2 * radScale * 0.18);\n" +
                "	float isBright = step(0.955, rnd);\n" +
                "	float crossGlint = exp(-abs(gv.x) * 145.0) * exp(-abs(gv.y) * 18.0)\n" +
                "	                 + exp(-abs(gv.y) * 145.0) * exp(-abs(gv.x) * 18.0);\n" +
                "	vec2 dg = vec2(gv.x + gv.y, gv.x - gv.y) * 0.7071;\n" +
                "	float diagGlint = exp(-abs(dg.x) * 170.0) * exp(-abs(dg.y) * 32.0)\n" +
                "	                + exp(-abs(dg.y) * 170.0) * exp(-abs(dg.x) * 32.0);\n" +
                "	float intensity = (core + spikeStrength * isBright * (0.48 * crossGlint + 0.16 * diagGlint)) * twinkle;\n" +
                "	float temp = hash12(id + vec2(73.1, 19.7));\n" +
                "	vec3 coolTint = mix(uStarCol.rgb, uCirrusCol.rgb, 0.30) + vec3(-0.04, 0.01, 0.08);\n" +
                "	vec3 warmTint = mix(uStarCol.rgb, vec3(1.0, 0.93, 0.80), 0.35);\n" +
                "	return vec4(mix(coolTint, warmTint, temp) * intensity, intensity);\n" +
                "}\n\n";

        // Same meteor path as the lite one with its own timing (period 4.6, visible about
        // 0.14..0.50, right-side start when the hash reaches 0.68). It adds a soft glow around the
        // line and a Gaussian spark at the head; the spark is outside the tail mask, so it shows
        // even where inTail is zero.
        final String shootingFull =
                "float shootingStar(vec2 uv) {\n" +
                "	float period = 4.6;\n" +
                "	float cyc = floor(uTime / period);\n" +
                "	float lt = fract(uTime / period);\n" +
                "	float visWin = smoothstep(0.14, 0.19, lt) * (1.0 - smoothstep(0.42, 0.50, lt));\n" +
                "	if (visWin <= 0.001) return 0.0;\n" +
                "	float prog = clamp((lt - 0.14) / 0.34, 0.0, 1.0);\n" +
                "	float onRight = step(0.68, hash11(cyc * 3.1 + 1.0));\n" +
                "	float sx = mix(0.08 + 0.18 * hash11(cyc * 13.7 + 2.1), 0.58 + 0.08 * hash11(cyc * 13.7 + 2.1), onRight);\n" +
                "	float sy = 0.07 + 0.10 * hash11(cyc * 7.3 + 5.9);\n" +
                "	vec2 dir = normalize(vec2(mix(0.88, -0.88, onRight), 0.34));\n" +
                "	vec2 head = vec2(sx, sy) + dir * (prog * 0.24);\n" +
                "	float safeAspect = clamp(uAspect, 0.55, 2.50);\n" +
                "	vec2 rel = vec2((uv.x - head.x) * safeAspect, uv.y - head.y);\n" +
                "	vec2 dirAsp = normalize(vec2(dir.x * safeAspect, dir.y));\n" +
                "	float along = dot(rel, dirAsp);\n" +
                "	float perp = abs(rel.x * dirAsp.y - rel.y * dirAsp.x);\n" +
                "	float tailLen = 0.18 * (0.45 + 0.55 * sin(prog * 3.14159));\n" +
                "	float inTail = smoothstep(-tailLen, 0.002, along) * (1.0 - smoothstep(0.0, 0.007, along));\n" +
                "	float w = mix(0.0008, 0.0034, smoothstep(-tailLen, 0.0, along));\n" +
                "	float lineMask = smoothstep(w, 0.0, perp);\n" +
                "	float glowMask = exp(-perp * 220.0) * 0.26;\n" +
                "	float fadeTail = smoothstep(-tailLen, 0.0, along);\n" +
                "	fadeTail *= fadeTail;\n" +
                "	float headSpark = exp(-dot(rel, rel) * 24000.0) * 1.15;\n" +
                "	return visWin * ((inTail * (lineMask + glowMask) * fadeTail) + headSpark) * 0.92;\n" +
                "}\n\n";

        // Drifting, pulsing light motes (high quality only).
        final String atmosphericHigh =
                "float atmosphericMotes(vec2 p) {\n" +
                "	float acc = 0.0;\n" +
                "	for (int k = 0; k < 2; k++) {\n" +
                "		float fk = float(k);\n" +
                "		float sc = mix(10.0, 16.5, fk);\n" +
                "		vec2 mp = p * sc + vec2(-uTime * mix(0.11, 0.18, fk) + fk * 5.3, uTime * mix(0.04, 0.07, fk));\n" +
                "		vec2 id = floor(mp);\n" +
                "		vec2 gv = fract(mp) - 0.5;\n" +
                "		float r = hash12(id + fk * 31.7);\n" +
                "		if (r > 0.91) {\n" +
                "			vec2 off = vec2(sin(uTime * (0.55 + r * 0.6) + r * 20.0) * 0.26, cos(uTime * (0.48 + r * 0.5) + r * 17.0) * 0.26);\n" +
                "			float d2 = dot(gv - off, gv - off);\n" +
                "			float pulse = 0.25 + 0.75 * pow(0.5 + 0.5 * sin(uTime * (1.4 + r) + r * 40.0), 2.5);\n" +
                "			acc += exp(-d2 * mix(1600.0, 2600.0, fk)) * pulse * mix(0.38, 0.26, fk);\n" +
                "		}\n" +
                "	}\n" +
                "	return acc;\n" +
                "}\n\n";

        final String cloudSamplersHigh =
                "float mainCloudSample(vec2 p, float py) {\n" +
                "	float mx = p.x * 2.35 + 11.3 - uTime * 0.056;\n" +
                "	float my = py * 3.70 + 4.9;\n" +
                "	float qx = fbm3(vec2(mx * 0.60 - uTime * 0.020, my * 0.60 + uTime * 0.017), 0.5, 1.1428571);\n" +
                "	float qy = fbm3(vec2(mx * 0.60 + 5.2 + uTime * 0.018, my * 0.60 + 1.3 - uTime * 0.019), 0.5, 1.1428571);\n" +
                "	vec2 w1 = vec2(mx + 0.52 * qx, my + 0.38 * qy);\n" +
                "	float rx = fbm3(w1 * 1.18 + vec2(uTime * 0.024, -uTime * 0.016), 0.5, 1.1428571);\n" +
                "	vec2 w2 = w1 + vec2(0.18 * rx, -0.14 * rx);\n" +
                "	return fbm6(w2, 0.50, 1.0158730);\n" +
                "}\n\n" +
                "float mainCloudShadowSample(vec2 p, float py) {\n" +
                "	float mx = p.x * 2.35 + 11.3 - uTime * 0.056;\n" +
                "	float my = py * 3.70 + 4.9;\n" +
                "	float qx = vnoise(vec2(mx * 0.60 - uTime * 0.020, my * 0.60 + uTime * 0.017));\n" +
                "	float qy = vnoise(vec2(mx * 0.60 + 5.2 + uTime * 0.018, my * 0.60 + 1.3 - uTime * 0.019));\n" +
                "	return fbm4(vec2(mx + 0.45 * qx, my + 0.33 * qy), 0.48, 1.0983025);\n" +
                "}\n\n";

        // Full-quality composition around a moon fixed at (0.815·aspect, 0.17). Glow, corona and
        // moon-bow scale with illum; moonGlowGain runs from 0.14 at new moon to 1 at full. The
        // moon disc is shaded as a sphere lit from uMoonPhase.xyz, with earthshine on the dark
        // side. Main clouds are darkened by Beer–Lambert extinction of three shadow samples taken
        // towards the moon: optDepth 0.2 gives exp(−0.57) ≈ 0.57. God rays average six occlusion
        // samples along the line to the moon. Output passes a soft curve (col 1 → 1.14/1.28 ≈
        // 0.89) and a ±0.5/255 dither against banding.
        final String mainHigh =
                "void main() {\n" +
                "	float safeAspect = clamp(uAspect, 0.55, 2.50);\n" +
                "	float px = vUV.x * safeAspect;\n" +
                "	float py = vUV.y;\n" +
                "	vec2 pos = vec2(px, py);\n\n" +
                "	vec2 moonPos = vec2(safeAspect * 0.815, 0.170);\n" +
                "	vec2 toMoon = moonPos - pos;\n" +
                "	float moonDist = length(toMoon);\n" +
                "	vec2 dirToMoon = toMoon / max(moonDist, 0.0001);\n\n" +
                "	float t1 = smoothstep(0.0, 0.52, py);\n" +
                "	float t2 = smoothstep(0.42, 0.96, py);\n" +
                "	vec3 col = mix(mix(uSkyTop.rgb * 0.78, uSkyMid.rgb * 0.92, t1), uSkyHor.rgb * 0.96, t2);\n" +
                "	float horAzimuth = exp(-pow((px - moonPos.x) * 1.1, 2.0));\n" +
                "	float horBand = exp(-pow((py - 0.54) * 5.2, 2.0));\n" +
                "	col += mix(uSkyHor.rgb, uCirrusCol.rgb, 0.40) * horBand * (0.04 + 0.08 * horAzimuth);\n\n" +
                "	float dxCenter = (px - safeAspect * 0.5) / 0.36;\n" +
                "	float upperMask = 1.0 - smoothstep(0.24, 0.46, py);\n" +
                "	float centerClear = 1.0 - 0.62 * exp(-dxCenter * dxCenter) * upperMask;\n\n" +
                "	if (py < 0.54) {\n" +
                "		vec2 mwUv = vec2(px * 0.82 + py * 1.18 - safeAspect * 0.24, py * 1.38 - px * 0.46 + 0.14);\n" +
                "		float band = exp(-pow((mwUv.y - 0.24) * 5.2, 2.0));\n" +
                "		float mwDust = fbm5(mwUv * 2.8 + vec2(3.1, 7.4) - uTime * 0.0025, 0.52, 1.032);\n" +
                "		float mwRift = fbm3(mwUv * 5.6 + vec2(9.2, 1.5), 0.5, 1.1428571);\n" +
                "		float mwVal = smoothstep(0.42, 0.84, mwDust) * (1.0 - 0.68 * smoothstep(0.46, 0.72, mwRift));\n" +
                "		float mwEnv = (1.0 - smoothstep(0.26, 0.52, py)) * smoothstep(0.0, 0.08, py);\n" +
                "		col += mix(uSkyHor.rgb, uCirrusCol.rgb, 0.52) * band * mwVal * mwEnv * (0.085 + 0.035 * centerClear);\n" +
                "	}\n\n" +
                "	if (py < 0.58) {\n" +
                "		float ax = px * 0.90 - uTime * 0.026;\n" +
                "		float ay = py * 1.35 + uTime * 0.011;\n" +
                "		float warpA = fbm4(vec2(ax * 0.82, ay * 0.82), 0.5, 1.0666667);\n" +
                "		float r1 = 0.5 + 0.5 * sin(px * 2.1 - py * 1.35 - uTime * 0.28 + warpA * 4.4);\n" +
                "		float r2 = 0.5 + 0.5 * sin(px * 3.4 + py * 0.85 + uTime * 0.21 - warpA * 3.2 + 1.9);\n" +
                "		float curtain = 0.48 + 0.52 * sin(px * 18.0 + warpA * 10.5 - uTime * 0.42);\n" +
                "		float aMask1 = pow(smoothstep(0.32, 0.98, r1), 1.6) * smoothstep(0.38, 0.84, warpA);\n" +
                "		float aMask2 = pow(smoothstep(0.42, 0.98, r2), 1.8) * smoothstep(0.42, 0.86, warpA);\n" +
                "		float aEnv = smoothstep(0.04, 0.20, py) * (1.0 - smoothstep(0.28, 0.54, py));\n" +
                "		vec3 aurCol1 = mix(uCirrusCol.rgb, uCloudRim.rgb, 0.42);\n" +
                "		vec3 aurCol2 = mix(uCirrusCol.rgb, uStarCol.rgb, 0.28) + vec3(-0.02, 0.035, 0.05);\n" +
                "		float aInt = aEnv * centerClear * curtain;\n" +
                "		col += aurCol1 * aMask1 * aInt * 0.14 + aurCol2 * aMask2 * aInt * 0.095;\n" +
                "	}\n\n" +
                "	float illum = clamp(uMoonPhase.w, 0.0, 1.0);\n" +
                "	float moonGlowGain = 0.14 + 0.86 * illum;\n" +
                "	float cloudMoonGain = 0.45 + 0.55 * illum;\n" +
                "	vec3 moonGlowCol = mix(uCirrusCol.rgb, uStarCol.rgb, 0.62);\n" +
                "	float coronaWide = exp(-moonDist * 4.2)  * 0.11 * moonGlowGain;\n" +
                "	float coronaMid  = exp(-moonDist * 13.0) * 0.22 * moonGlowGain;\n" +
                "	float coronaCore = exp(-moonDist * 34.0) * 0.42 * moonGlowGain;\n" +
                "	float ringDist = abs(moonDist - 0.092);\n" +
                "	float moonbow = exp(-ringDist * ringDist * 1800.0) * 0.038 * illum;\n" +
                "	float moonRad = 0.027;\n" +
                "	float moonDisc = 1.0 - smoothstep(moonRad * 0.86, moonRad * 1.05, moonDist);\n" +
                "	vec3 moonAdd = vec3(0.0);\n" +
                "	if (moonDisc > 0.001) {\n" +
                "		vec2 mLocal = (pos - moonPos) / moonRad;\n" +
                "		float limb = sqrt(max(0.0, 1.0 - clamp(dot(mLocal, mLocal), 0.0, 1.0)));\n" +
                "		vec3 nMoon = vec3(mLocal, limb);\n" +
                "		float maria = fbm4(mLocal * 3.8 + vec2(4.4, 2.5), 0.5, 1.0666667);\n" +
                "		vec3 sDir = normalize(uMoonPhase.xyz + vec3(0.0, 0.0, 0.0001));\n" +
                "		float ndotl = dot(nMoon, sDir);\n" +
                "		float litMask = smoothstep(-0.04, 0.06, ndotl);\n" +
                "		float regolith = pow(max(ndotl, 0.0), 0.36);\n" +
                "		vec3 litFace = mix(uCloudRim.rgb, uStarCol.rgb, 0.82) * (0.74 + 0.26 * maria) * (0.82 + 0.18 * limb);\n" +
                "		float earthshine = (1.0 - illum) * 0.060 * (0.65 + 0.35 * limb);\n" +
                "		moonAdd = litFace * (litMask * regolith * 0.92 + earthshine);\n" +
                "	}\n" +
                "	col += moonGlowCol * (coronaWide + coronaMid + coronaCore) + mix(uCirrusCol.rgb, uCloudRim.rgb, 0.5) * moonbow;\n\n" +
                "	float cirrusAlpha = 0.0;\n" +
                "	vec3 cirrusRgb = uCirrusCol.rgb;\n" +
                "	if (py > 0.07 && py < 0.62) {\n" +
                "		float cx = px * 1.55 + 3.1 - uTime * 0.020;\n" +
                "		float cy = py * 5.60 + 1.7 + uTime * 0.005;\n" +
                "		float cwarp = fbm3(vec2(cx * 0.65 - uTime * 0.013, cy * 0.45 + uTime * 0.009), 0.5, 1.1428571);\n" +
                "		float cwarp2 = fbm3(vec2(cx * 1.3 + cwarp * 0.85, cy * 0.95 - uTime * 0.008), 0.5, 1.1428571);\n" +
                "		float cirrusN = fbm6(vec2(cx + 0.95 * cwarp + 0.24 * cwarp2, cy + 0.36 * cwarp), 0.50, 1.0158730);\n" +
                "		float cirrusEnv = smoothstep(0.09, 0.26, py) * (1.0 - smoothstep(0.40, 0.60, py));\n" +
                "		cirrusAlpha = smoothstep(0.54, 0.79, cirrusN) * cirrusEnv * mix(centerClear, 1.0, 0.18) * 0.46;\n" +
                "		float moonFwd = exp(-moonDist * 4.8) * moonGlowGain;\n" +
                "		cirrusRgb = mix(mix(uSkyHor.rgb, uCirrusCol.rgb, 0.62), mix(uCloudRim.rgb, uStarCol.rgb, 0.72), clamp(0.18 + moonFwd * 0.95, 0.0, 1.0));\n" +
                "	}\n\n" +
                "	float farAlpha = 0.0;\n" +
                "	vec3 farRgb = uCloudFar.rgb;\n" +
                "	if (py > 0.34) {\n" +
                "		float fx = px * 2.05 + 7.4 - uTime * 0.034;\n" +
                "		float fy = py * 3.90 + 2.2;\n" +
                "		float fw = fbm3(vec2(fx * 0.78 + uTime * 0.014, fy * 0.78 - uTime * 0.011), 0.5, 1.1428571);\n" +
                "		float farN = fbm5(vec2(fx + 0.86 * fw, fy + 0.54 * fw), 0.50, 1.0322581);\n" +
                "		float farLitSample = fbm4(vec2(fx + 0.86 * fw, fy + 0.54 * fw) + dirToMoon * 0.14, 0.48, 1.0983025);\n" +
                "		float farEnv = smoothstep(0.36, 0.54, py) * (1.0 - smoothstep(0.76, 1.0, py) * 0.28);\n" +
                "		farAlpha = smoothstep(0.45, 0.69, farN + (py - 0.46) * 0.38) * farEnv * 0.64;\n" +
                "		float farRim = clamp((farN - farLitSample) * 3.4 + 0.32, 0.0, 1.0) * smoothstep(0.40, 0.74, farN);\n" +
                "		farRgb = mix(mix(uSkyMid.rgb, uCloudFar.rgb, 0.68), uCloudRim.rgb, farRim * 0.60 * cloudMoonGain * (0.32 + 0.78 * exp(-moonDist * 2.0)));\n" +
                "	}\n\n" +
                "	float mainAlpha = 0.0;\n" +
                "	vec3 cloudRgb = uCloudMid.rgb;\n" +
                "	if (py > 0.34) {\n" +
                "		float mainF = mainCloudSample(pos, py);\n" +
                "		float elevBias = (py - 0.51) * 0.66;\n" +
                "		float mainDensityRaw = clamp(mainF + elevBias - 0.45, 0.0, 1.0);\n" +
                "		mainAlpha = smoothstep(0.45, 0.66, mainF + elevBias) * smoothstep(0.36, 0.52, py);\n" +
                "		if (mainAlpha > 0.002) {\n" +
                "			float s1 = mainCloudShadowSample(pos + dirToMoon * 0.030, py + dirToMoon.y * 0.030);\n" +
                "			float s2 = mainCloudShadowSample(pos + dirToMoon * 0.082, py + dirToMoon.y * 0.082);\n" +
                "			float s3 = mainCloudShadowSample(pos + dirToMoon * 0.160, py + dirToMoon.y * 0.160);\n" +
                "			float optDepth = max(0.0, s1 - 0.39) * 0.60 + max(0.0, s2 - 0.37) * 0.90 + max(0.0, s3 - 0.35) * 1.25;\n" +
                "			float beer = exp(-optDepth * 2.85);\n" +
                "			float powder = 1.0 - exp(-mainDensityRaw * 5.6);\n" +
                "			float directLit = beer * mix(0.36, 1.22, powder);\n" +
                "			float localRidge = clamp((mainF - s1) * 3.4 + 0.38, 0.0, 1.0);\n" +
                "			float forwardScatter = exp(-moonDist * 2.1) * moonGlowGain;\n" +
                "			float silverLining = smoothstep(0.34, 0.86, directLit) * smoothstep(0.30, 0.78, localRidge) * (1.0 - smoothstep(0.62, 0.95, py) * 0.58) * cloudMoonGain;\n" +
                "			float edgeGlow = smoothstep(0.03, 0.28, mainAlpha) * (1.0 - smoothstep(0.36, 0.88, mainAlpha)) * (0.28 + 1.05 * forwardScatter) * beer * (1.0 - smoothstep(0.56, 0.88, py));\n" +
                "			float heightGrad = clamp(1.0 - smoothstep(0.40, 0.88, py), 0.0, 1.0);\n" +
                "			float puffFill = smoothstep(0.20, 0.72, mainF * 0.76 + directLit * 0.34);\n" +
                "			vec3 deepShadow = mix(uSkyTop.rgb * 0.78, uCloudDark.rgb, 0.76);\n" +
                "			vec3 midBody = mix(uCloudDark.rgb, uCloudMid.rgb, 0.35 + 0.65 * puffFill);\n" +
                "			vec3 rimBright = mix(uCloudRim.rgb, uStarCol.rgb, 0.60 * forwardScatter) * 1.18;\n" +
                "			cloudRgb = mix(deepShadow, midBody, clamp(0.16 + 0.84 * beer + 0.22 * heightGrad, 0.0, 1.0));\n" +
                "			cloudRgb = mix(cloudRgb, rimBright, clamp(silverLining * (0.82 + 0.42 * forwardScatter) + edgeGlow * 0.72, 0.0, 0.98));\n" +
                "		}\n" +
                "	}\n\n" +
                "	float godRay = 0.0;\n" +
                "	if (py > 0.22 && py < 0.86 && moonDist < 1.10) {\n" +
                "		float rayAcc = 0.0;\n" +
                "		for (int i = 1; i <= 6; i++) {\n" +
                "			vec2 sp = mix(pos, moonPos, (float(i) / 6.5) * 0.72);\n" +
                "			float occMain = smoothstep(0.43, 0.69, mainCloudShadowSample(sp, sp.y) + (sp.y - 0.50) * 0.58) * smoothstep(0.34, 0.52, sp.y);\n" +
                "			rayAcc += (1.0 - occMain);\n" +
                "		}\n" +
                "		rayAcc /= 6.0;\n" +
                "		vec2 dm = pos - moonPos;\n" +
                "		float rayNoise = fbm3(vec2(atan(dm.y, dm.x + (moonDist < 0.001 ? 0.001 : 0.0)) * 3.8 + uTime * 0.015, moonDist * 1.4), 0.5, 1.1428571);\n" +
                "		float rayEnv = exp(-moonDist * 2.55) * smoothstep(0.26, 0.48, py) * (1.0 - smoothstep(0.62, 0.86, py));\n" +
                "		godRay = pow(rayAcc, 1.6) * smoothstep(0.34, 0.78, rayNoise) * rayEnv * 0.14 * moonGlowGain;\n" +
                "	}\n\n" +
                "	float foreAlpha = 0.0;\n" +
                "	vec3 foreRgb = uCloudDark.rgb;\n" +
                "	if (py > 0.46) {\n" +
                "		float fx2 = px * 1.72 + 21.7 - uTime * 0.105;\n" +
                "		float fy2 = py * 3.25 + 8.4;\n" +
                "		float fw2 = fbm3(vec2(fx2 * 0.65 + uTime * 0.028, fy2 * 0.65 - uTime * 0.022), 0.5, 1.1428571);\n" +
                "		float fwx = fx2 + 0.44 * fw2, fwy = fy2 + 0.34 * fw2;\n" +
                "		float foreF = fbm5(vec2(fwx, fwy), 0.49, 1.058);\n" +
                "		float foreSun = fbm4(vec2(fwx, fwy) + dirToMoon * 0.11, 0.46, 1.1643612);\n" +
                "		foreAlpha = smoothstep(0.49, 0.73, foreF + (py - 0.65) * 0.76) * smoothstep(0.48, 0.70, py) * 0.84;\n" +
                "		float foreLit = clamp((foreF - foreSun) * 2.9 + 0.34, 0.0, 1.0) * smoothstep(0.36, 0.74, foreF);\n" +
                "		foreRgb = mix(uCloudDark.rgb * 0.82, uCloudRim.rgb, foreLit * 0.62 * (0.42 + 0.65 * exp(-moonDist * 1.9)));\n" +
                "	}\n\n" +
                "	vec3 starLight = vec3(0.0);\n" +
                "	float meteor = 0.0;\n" +
                "	if (py < 0.50) {\n" +
                "		vec2 starUv = vec2(px - uTime * 0.0035, py);\n" +
                "		vec4 s1 = starLayerColored(starUv, 11.5, 0.880, 680.0, 1.9, 1.05);\n" +
                "		vec4 s2 = starLayerColored(starUv + vec2(3.7, 1.9), 21.0, 0.892, 920.0, 2.7, 0.55) * 0.80;\n" +
                "		vec4 s3 = starLayerColored(starUv + vec2(8.1, 4.3), 38.0, 0.910, 1300.0, 3.6, 0.0) * 0.46;\n" +
                "		float cloudOcc = clamp(cirrusAlpha * 1.45 + farAlpha * 1.15 + mainAlpha * 1.25, 0.0, 1.0);\n" +
                "		float moonOcc = 1.0 - smoothstep(moonRad * 1.25, moonRad * 3.4, moonDist);\n" +
                "		float skyEnv = 1.0 - smoothstep(0.26, 0.49, py);\n" +
                "		starLight = (s1.rgb + s2.rgb + s3.rgb) * skyEnv * (1.0 - cloudOcc) * (1.0 - moonOcc) * mix(centerClear, 1.0, 0.28) * 1.05;\n" +
                "		meteor = shootingStar(vUV) * (1.0 - clamp(cirrusAlpha * 1.15 + farAlpha + mainAlpha, 0.0, 1.0));\n" +
                "	}\n\n" +
                "	float moonBehindCloud = 1.0 - clamp(cirrusAlpha * 0.72 + farAlpha + mainAlpha, 0.0, 1.0);\n" +
                "	col += moonAdd * moonDisc * moonBehindCloud + starLight;\n" +
                "	col = mix(col, cirrusRgb, cirrusAlpha);\n" +
                "	col = mix(col, farRgb, farAlpha);\n" +
                "	col += moonGlowCol * godRay * (1.0 - mainAlpha * 0.40);\n" +
                "	col = mix(col, cloudRgb, mainAlpha);\n" +
                "	col += moonGlowCol * godRay * 0.35 * mainAlpha;\n" +
                "	col = mix(col, foreRgb, foreAlpha);\n" +
                "	col += mix(uCloudRim.rgb, uStarCol.rgb, 0.65) * meteor;\n" +
                "	float motes = atmosphericMotes(pos) * smoothstep(0.22, 0.48, py) * (1.0 - smoothstep(0.75, 1.0, py) * 0.6);\n" +
                "	col += mix(uCirrusCol.rgb, uStarCol.rgb, 0.72) * motes * 0.75;\n\n" +
                "	col *= (1.0 - smoothstep(0.32, 1.0, py) * (uDarkness * 0.903));\n" +
                "	col = max(col, vec3(0.0));\n" +
                "	col = col * (1.0 + 0.14 * col) / (1.0 + 0.28 * col);\n" +
                "	float dither = (hash12(gl_FragCoord.xy + fract(uTime) * 13.7) - 0.5) / 255.0;\n" +
                "	col = clamp(col + dither, 0.0, 1.0);\n";

        // Each main string leaves its brace open, so MAIN_POST must come last, and the noise must
        // precede any function that calls vnoise or fbm.
        return VERT + FRAG_HEADER
                + (lite ? (hashes + noise + starLayerLite + shootingLite
                        + mainLite + MAIN_POST)
                        : (hashes + noise + cloudSamplersHigh
                        + starLayerFull + shootingFull + atmosphericHigh
                        + mainHigh + MAIN_POST));
    }
}
