/*
 * Draws character sprites during the gravity wave with a GLSL program that adds a directional rim
 * light and a flat tint before the usual Noosa color multiply, color add and desaturate. Before
 * each sprite is drawn, setupLighting must fill its uniforms from the sprite's frame bounds,
 * texture size and flip state, and from the owning effect's time and hero chest position, with
 * intensities taken from GravityWaveModel. The fragment stage finds edge texels by sampling alpha
 * a quarter texel to each side, builds an outward normal from the transparent sides, and lights
 * only edges whose normal faces the given direction.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.glscripts.Script;
import com.watabou.glwrap.Uniform;
import com.watabou.noosa.Camera;
import com.watabou.noosa.NoosaScript;

public class GravityWaveSpriteScript extends NoosaScript {

    /**
     * Handles looked up once in the constructor; their values stay in the program until set again,
     * so setupLighting sets all eight in each branch.
     */
    public Uniform uFrameBounds;
    public Uniform uTexSize;
    public Uniform uFacingDir;
    public Uniform uRimColor;
    public Uniform uRimAlpha;
    public Uniform uTintColor;
    public Uniform uTintStrength;
    public Uniform uIsHero;

    /**
     * Scratch output reused for every non-hero sprite so evalCharacterKinematics allocates nothing
     * per frame; only index 2, the rim brightness, is read here.
     */
    private final double[] kinematics = new double[3];

    /**
     * Vertex stage above the lone // line, fragment stage below. Neighbors that fall outside
     * uFrameBounds count as transparent, so texels of adjacent frames on the sheet never hide an
     * edge. Example: a texel with transparent left and top neighbors gets normal (-0.707, -0.707);
     * against the hero's unflipped facing (-0.7071, -0.7071) the dot is about 1, giving a full
     * rim, while dots at or below 0.15 give none. For non-heroes, hWeight fades the rim in from
     * 40% to 90% of the frame height, e.g. 0.5 at relY 0.65.
     */
    private static final String SHADER =
            "uniform mat4 uCamera;\n" +
                    "uniform mat4 uModel;\n" +
                    "attribute vec4 aXYZW;\n" +
                    "attribute vec2 aUV;\n" +
                    "varying vec2 vUV;\n" +
                    "void main() {\n" +
                    "  gl_Position = uCamera * uModel * aXYZW;\n" +
                    "  vUV = aUV;\n" +
                    "}\n" +
                    "//\n" +
                    "#ifdef GL_ES\n" +
                    "  precision mediump float;\n" +
                    "#endif\n" +
                    "varying vec2 vUV;\n" +
                    "uniform sampler2D uTex;\n" +
                    "uniform vec4 uColorM;\n" +
                    "uniform vec4 uColorA;\n" +
                    "uniform float uDesaturate;\n" +
                    "uniform vec4 uFrameBounds;\n" +
                    "uniform vec2 uTexSize;\n" +
                    "uniform vec2 uFacingDir;\n" +
                    "uniform vec4 uRimColor;\n" +
                    "uniform float uRimAlpha;\n" +
                    "uniform vec4 uTintColor;\n" +
                    "uniform float uTintStrength;\n" +
                    "uniform float uIsHero;\n" +
                    "void main() {\n" +
                    "  vec4 baseColor = texture2D(uTex, vUV);\n" +
                    "  if (baseColor.a <= 0.001) {\n" +
                    "    discard;\n" +
                    "  }\n" +
                    "  vec2 dUV = vec2(0.25 / uTexSize.x, 0.25 / uTexSize.y);\n" +
                    "  float aLeft   = (vUV.x - dUV.x < uFrameBounds.x) ? 0.0 : texture2D(uTex, vec2(vUV.x - dUV.x, vUV.y)).a;\n" +
                    "  float aRight  = (vUV.x + dUV.x > uFrameBounds.z) ? 0.0 : texture2D(uTex, vec2(vUV.x + dUV.x, vUV.y)).a;\n" +
                    "  float aTop    = (vUV.y - dUV.y < uFrameBounds.y) ? 0.0 : texture2D(uTex, vec2(vUV.x, vUV.y - dUV.y)).a;\n" +
                    "  float aBottom = (vUV.y + dUV.y > uFrameBounds.w) ? 0.0 : texture2D(uTex, vec2(vUV.x, vUV.y + dUV.y)).a;\n" +

                    "  float nx = 0.0;\n" +
                    "  float ny = 0.0;\n" +
                    "  float cnt = 0.0;\n" +
                    "  if (aLeft <= 0.001)   { nx -= 1.0; cnt += 1.0; } \n" +
                    "  if (aRight <= 0.001)  { nx += 1.0; cnt += 1.0; } \n" +
                    "  if (aTop <= 0.001)    { ny -= 1.0; cnt += 1.0; } \n" +
                    "  if (aBottom <= 0.001) { ny += 1.0; cnt += 1.0; } \n" +

                    "  float dotVal = 0.0;\n" +
                    "  if (cnt > 0.0) {\n" +
                    "    float nLen = sqrt(nx * nx + ny * ny) + 1e-5;\n" +
                    "    vec2 normal = vec2(nx / nLen, ny / nLen);\n" +
                    "    dotVal = normal.x * uFacingDir.x + normal.y * uFacingDir.y;\n" +
                    "  }\n" +

                    "  float rimMask = (dotVal > 0.15) ? dotVal : 0.0;\n" +

                    "  float relY = (vUV.y - uFrameBounds.y) / max(1e-4, uFrameBounds.w - uFrameBounds.y);\n" +
                    "  float hWeight = (uIsHero > 0.5) ? 1.0 : clamp((relY - 0.40) / 0.50, 0.0, 1.0);\n" +

                    "  vec3 rgb = baseColor.rgb + uTintColor.rgb * uTintStrength;\n" +
                    "  float effAlpha = clamp(rimMask * uRimAlpha * hWeight, 0.0, 1.0);\n" +
                    "  rgb += uRimColor.rgb * effAlpha;\n" +

                    "  vec4 color = vec4(rgb, baseColor.a) * uColorM + uColorA;\n" +
                    "  float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
                    "  gl_FragColor = mix(color, vec4(gray, gray, gray, color.a), uDesaturate);\n" +
                    "}\n";

    /**
     * uniform resolves each name in the program that super() has already built from shader().
     */
    public GravityWaveSpriteScript() {
        super();
        uFrameBounds = uniform("uFrameBounds");
        uTexSize = uniform("uTexSize");
        uFacingDir = uniform("uFacingDir");
        uRimColor = uniform("uRimColor");
        uRimAlpha = uniform("uRimAlpha");
        uTintColor = uniform("uTintColor");
        uTintStrength = uniform("uTintStrength");
        uIsHero = uniform("uIsHero");
    }

    /**
     * Returns the instance shared through Script.use.
     */
    public static GravityWaveSpriteScript get() {
        return Script.use(GravityWaveSpriteScript.class);
    }

    /**
     * Clears the cached camera before super.camera so the camera matrix is sent to this program
     * again.
     */
    @Override
    public void camera(Camera camera) {
        resetCamera();
        super.camera(camera);
    }

    /**
     * Configures all shader uniform parameters representing the gravity wave lighting for a character sprite.
     * The rim light is aligned with a facing direction: a fixed diagonal for the hero, and the direction
     * towards the hero's chest for every other character.
     *
     * @param sprite  The character target
     * @param owner   The active parent GravityWaveEffect object
     * @param uMin    Minimum horizontal frame boundary mapped to the sheet
     * @param vMin    Minimum vertical frame boundary mapped to the sheet
     * @param uMax    Maximum horizontal frame boundary mapped to the sheet
     * @param vMax    Maximum vertical frame boundary mapped to the sheet
     */
    public void setupLighting(CharSprite sprite, GravityWaveEffect owner, float uMin, float vMin, float uMax, float vMax) {
        // On a null input nothing is set, so the uniforms keep the previous sprite's values.
        if (sprite == null || sprite.texture == null || owner == null) return;

        // Texture size sets the quarter-texel sampling step in the shader.
        float texW = sprite.texture.width;
        float texH = sprite.texture.height;
        uTexSize.value2f(texW, texH);

        // Bounds are in sheet UV space and clip the neighbor samples to this sprite's frame.
        uFrameBounds.value4f(uMin, vMin, uMax, vMax);

        double t = owner.time();
        Hero hero = owner.hero();
        float heroChestX = owner.getHeroChestX();
        float heroChestY = owner.getHeroChestY();

        // The hero is lit from a fixed up-left diagonal, mirrored by the flips so the lit edge
        // stays on the same side of the drawn image; at detonation the flash is 1, giving rim
        // alpha 0.4 and full tint.
        if (sprite.ch == hero) {
            uIsHero.value1f(1.0f);

            float fdx = -0.7071f;
            float fdy = -0.7071f;
            if (sprite.flipHorizontal) fdx = -fdx;
            if (sprite.flipVertical) fdy = -fdy;
            uFacingDir.value2f(fdx, fdy);

            float heroFlash = (float) GravityWaveModel.evalHeroFlash(t);
            uRimColor.value4f(0.6666667f, 0.84313726f, 1.0f, 1.0f);
            uRimAlpha.value1f(heroFlash * 0.4f);
            uTintColor.value4f(0.078431375f, 0.13725491f, 0.19607843f, 1.0f);
            uTintStrength.value1f(heroFlash);

        } else {
            uIsHero.value1f(0.0f);

            // Facing runs from the bottom center of the body toward the hero's chest; at near-zero
            // distance it falls back to the hero's diagonal.
            float feetX = sprite.bodyX() + 0.5f * sprite.bodyWidth();
            float feetY = sprite.bodyY() + sprite.bodyHeight();
            float dx = heroChestX - feetX;
            float dy = heroChestY - feetY;
            float dist = (float) Math.hypot(dx, dy);
            float fdx = dist > 0.0001f ? (dx / dist) : -0.7071f;
            float fdy = dist > 0.0001f ? (dy / dist) : -0.7071f;

            if (sprite.flipHorizontal) fdx = -fdx;
            if (sprite.flipVertical) fdy = -fdy;
            uFacingDir.value2f(fdx, fdy);

            // Passing -1 makes the model derive the hit time from distance: at distance 52 it is
            // 0.7 + 44/88 = 1.2 s, the rim stays 0 before that, and 0.1 s later it is exp(-0.6),
            // about 0.55.
            GravityWaveModel.evalCharacterKinematics(t, feetX, feetY, heroChestX, heroChestY, -1.0, kinematics);
            float rimLight = (float) kinematics[2];

            uRimColor.value4f(0.23529412f, 0.33333334f, 0.43137255f, 1.0f);
            uRimAlpha.value1f(rimLight);
            // Zero strength turns the tint term off for non-hero sprites.
            uTintColor.value4f(0.0f, 0.0f, 0.0f, 0.0f);
            uTintStrength.value1f(0.0f);
        }
    }

    /**
     * Supplies the combined source to the base script.
     */
    @Override
    protected String shader() {
        return SHADER;
    }
}
