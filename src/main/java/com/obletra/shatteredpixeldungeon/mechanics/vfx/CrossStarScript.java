/*
 * Provides the shader program for CrossStarGlare, whose draw method sets the star uniforms each
 * frame. The vertex stage passes each vertex's local position through. The fragment stage builds a
 * star from horizontal and vertical spikes, two diagonal rays and a central orb, then fades it by
 * progress. get() activates the shared instance through Script.use.
 */
package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import com.watabou.glscripts.Script;
import com.watabou.glwrap.Uniform;
import com.watabou.noosa.Camera;
import com.watabou.noosa.NoosaScript;

public class CrossStarScript extends NoosaScript {

	/**
	 * x is the span, y the progress from 0 to 1 and z the base alpha; uStarColor is the RGB tint
	 * that bright pixels are mixed toward white from.
	 */
	public Uniform uStarParams = uniform("uStarParams");
	public Uniform uStarColor = uniform("uStarColor");

	public static CrossStarScript get() {
		return Script.use(CrossStarScript.class);
	}

	/**
	 * Also uploads the camera matrix when a camera with one is given, and always sets the
	 * desaturation for that camera.
	 */
	@Override
	public void camera(Camera camera) {
		super.camera(camera);
		if (camera != null && camera.matrix != null) {
			uCamera.valueM4(camera.matrix);
		}
		uDesaturate.value1f(getCameraDesaturation(camera));
	}

	@Override
	protected String shader() {
		// The "//" line separates the vertex source from the fragment source. Fragments farther
		// than 1.15 × span from the center, or dimmer than 0.005 in intensity, are discarded. Fade
		// rises linearly over the first 15% of progress, then falls as (1 − (p − 0.15) /
		// 0.85)^2.2; at p = 0.5 that is about 0.31. Alpha uses intensity capped at 1, and color
		// moves toward white by intensity × 0.55.
		return "" +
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
				"uniform vec4 uStarParams;\n" +
				"uniform vec4 uStarColor;\n" +
				"void main() {\n" +
				"  float span = uStarParams.x;\n" +
				"  float p = uStarParams.y;\n" +
				"  float baseAlpha = uStarParams.z;\n" +
				"  vec2 pos = vLocalPos;\n" +
				"  float r = length(pos);\n" +
				"  if (r > span * 1.15) discard;\n" +
				"\n" +
				"  float spikeH = exp(-abs(pos.y) * 0.65) * max(0.0, 1.0 - abs(pos.x) / span);\n" +
				"  float spikeV = exp(-abs(pos.x) * 0.65) * max(0.0, 1.0 - abs(pos.y) / span);\n" +
				"\n" +
				"  float d1 = abs(pos.x + pos.y) * 0.7071;\n" +
				"  float d2 = abs(pos.x - pos.y) * 0.7071;\n" +
				"  float diag = (exp(-d1 * 0.85) * max(0.0, 1.0 - d2 / (span * 0.45)) +\n" +
				"                exp(-d2 * 0.85) * max(0.0, 1.0 - d1 / (span * 0.45))) * 0.5;\n" +
				"\n" +
				"  float orb = exp(-r * 0.35);\n" +
				"\n" +
				"  float intensity = spikeH * 1.35 + spikeV * 1.35 + diag * 0.65 + orb * 2.2;\n" +
				"  if (intensity <= 0.005) discard;\n" +
				"\n" +
				"  float fade = p < 0.15 ? (p / 0.15) : pow(1.0 - (p - 0.15) / 0.85, 2.2);\n" +
				"  float alpha = baseAlpha * fade * min(1.0, intensity);\n" +
				"\n" +
				"  vec3 rgb = mix(uStarColor.rgb, vec3(1.0, 1.0, 1.0), clamp(intensity * 0.55, 0.0, 1.0));\n" +
				"  vec4 finalColor = vec4(rgb, 1.0) * uColorM + uColorA;\n" +
				"  finalColor.a *= alpha;\n" +
				"\n" +
				"  float gray = dot(finalColor.rgb, vec3(0.299, 0.587, 0.114));\n" +
				"  gl_FragColor = mix(finalColor, vec4(gray, gray, gray, finalColor.a), uDesaturate);\n" +
				"}\n";
	}
}
