/*
 * Recolours each opaque texel of a sprite with a looping six-stop colour gradient. The gradient
 * phase moves with uTime and shifts along a slanted line across the sprite's local space. Texture
 * luminance scales the colour and adds a highlight on the wave crests. Callers take the instance
 * from get() and set uTime and uSize, while camera() uploads the camera matrix and a grey-mix
 * factor that blends the final colour toward grey.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.glscripts.Script;
import com.watabou.glwrap.Uniform;
import com.watabou.noosa.Camera;
import com.watabou.noosa.NoosaScript;

/**
 * Gentle diagonal caustic wave.
 * A broad iridescent band of crystal gradient colours slides across the sprite
 * at a fixed 25-degree slant, shaded by the texture's luminance, with a soft
 * sparkle on the wave crests.
 */
public class PrismaticWaveScript extends NoosaScript {

	/**
	 * Gradient phase: each 1.0 moves one colour stop, and 6.0 is one full cycle back to the start
	 * colour.
	 */
	public Uniform uTime = uniform("uTime");
	/**
	 * Local vertex positions are divided by this, so it must be in the same units as the vertex
	 * coordinates; a zero component divides by zero.
	 */
	public Uniform uSize = uniform("uSize");

	/**
	 * Returns the instance that Script.use keeps for this class.
	 */
	public static PrismaticWaveScript get() {
		return Script.use(PrismaticWaveScript.class);
	}

	@Override
	public void camera(Camera camera) {
		super.camera(camera);
		// The matrix is uploaded only when the camera and its matrix are non-null.
		if (camera != null && camera.matrix != null) uCamera.valueM4(camera.matrix);
		// Fragment stage mixes toward grey by this factor: 0 keeps the colour and 1 gives full
		// grey.
		uDesaturate.value1f(getCameraDesaturation(camera));
	}

	@Override
	protected String shader() {
		return SHADER;
	}

	/**
	 * Fully transparent texels are discarded. At normPos (0,0) the phase is uTime; at (1,1) diag
	 * is 1.45, so the phase lags by 1.74 stops. The smoothstep eases each gradient segment.
	 * Luminance 0 gives shading 0.60, and 0.47 gives 1.15. sin(phase·π/3) has period 6, matching
	 * the gradient, so the crest peaks at phase 1.5 mod 6, between the second and third stops.
	 */
	private static final String SHADER =
		"uniform mat4 uCamera;\n" +
		"uniform mat4 uModel;\n" +
		"attribute vec4 aXYZW;\n" +
		"attribute vec2 aUV;\n" +
		"varying vec2 vUV;\n" +
		"varying vec2 vLocalPos;\n" +
		"void main() {\n" +
		"  gl_Position = uCamera * uModel * aXYZW;\n" +
		"  vUV = aUV;\n" +
		"  vLocalPos = aXYZW.xy;\n" +
		"}\n" +
		"//\n" +
		"#ifdef GL_ES\n" +
		"  precision mediump float;\n" +
		"#endif\n" +
		"varying vec2 vUV;\n" +
		"varying vec2 vLocalPos;\n" +
		"uniform sampler2D uTex;\n" +
		"uniform vec4 uColorM;\n" +
		"uniform vec4 uColorA;\n" +
		"uniform float uDesaturate;\n" +
		"uniform float uTime;\n" +
		"uniform vec2 uSize;\n" +
		"vec3 sampleCrystalGradient(float t) {\n" +
		"  vec3 c0 = vec3(0.94, 0.94, 0.98);\n" +
		"  vec3 c1 = vec3(0.82, 0.94, 0.84);\n" +
		"  vec3 c2 = vec3(0.48, 0.76, 0.92);\n" +
		"  vec3 c3 = vec3(0.62, 0.52, 0.88);\n" +
		"  vec3 c4 = vec3(0.74, 0.58, 0.92);\n" +
		"  vec3 c5 = vec3(0.95, 0.68, 0.95);\n" +
		"  float p = mod(t, 6.0);\n" +
		"  if (p < 0.0) p += 6.0;\n" +
		"  float f = fract(p);\n" +
		"  f = f * f * (3.0 - 2.0 * f);\n" +
		"  if (p < 1.0) return mix(c0, c1, f);\n" +
		"  if (p < 2.0) return mix(c1, c2, f);\n" +
		"  if (p < 3.0) return mix(c2, c3, f);\n" +
		"  if (p < 4.0) return mix(c3, c4, f);\n" +
		"  if (p < 5.0) return mix(c4, c5, f);\n" +
		"  return mix(c5, c0, f);\n" +
		"}\n" +
		"void main() {\n" +
		"  vec4 tex = texture2D(uTex, vUV);\n" +
		"  if (tex.a <= 0.0) discard;\n" +
		"  vec2 normPos = vLocalPos / uSize;\n" +
		"  // Gentle, broad diagonal wave: 25-degree slant, low spatial frequency\n" +
		"  float diag = normPos.y * 1.0 + normPos.x * 0.45;\n" +
		"  float wavePhase = uTime - diag * 1.2;\n" +
		"  vec3 wave = sampleCrystalGradient(wavePhase);\n" +
		"  // Soft luminance-preserving facet shading\n" +
		"  float lum = dot(tex.rgb, vec3(0.299, 0.587, 0.114));\n" +
		"  float facetShading = 0.60 + 0.55 * (lum / 0.470);\n" +
		"  vec3 baseColor = wave * facetShading;\n" +
		"  // Smooth specular diamond caustic sparkle\n" +
		"  float crest = max(0.0, sin(wavePhase * 1.0471975));\n" +
		"  float gleam = pow(crest, 6.0) * 0.22 * (lum / 0.470);\n" +
		"  vec3 modulated = baseColor * uColorM.rgb + gleam * vec3(0.98, 0.98, 1.0) * uColorM.a + uColorA.rgb;\n" +
		"  float alpha = tex.a * uColorM.a;\n" +
		"  float gray = dot(modulated, vec3(0.299, 0.587, 0.114));\n" +
		"  gl_FragColor = vec4(mix(modulated, vec3(gray, gray, gray), uDesaturate), alpha);\n" +
		"}\n";
}
