/*
 * Draws one animated crescent slash inside an annulus around the model origin, entirely in the
 * fragment shader. The caller fills uParams (outer radius, thickness, centre angle, sweep in
 * radians) and uAnim (progress 0..1, alpha, direction sign), plus three colours. The fragment
 * shader finds each pixel's radius and angle, maps the angle to a 0..1 position along the arc, and
 * keeps only the part between the moving tip and tail for the current progress. The camera and
 * desaturation are set the same way as in the base script.
 */
package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import com.watabou.glscripts.Script;
import com.watabou.glwrap.Uniform;
import com.watabou.noosa.Camera;
import com.watabou.noosa.NoosaScript;

public class SlashScript extends NoosaScript {

	/**
	 * x = outer radius, y = band thickness, z = angle of the arc's centre, w = angular sweep;
	 * these are compared against the vertex's model-space position, so they are in the same units.
	 */
	public Uniform uParams = uniform("uParams");
	/**
	 * x = animation progress 0..1, y = overall alpha multiplier, z = direction; a negative z
	 * reverses which end of the arc the tip starts from.
	 */
	public Uniform uAnim = uniform("uAnim");
	/**
	 * Colours are blended by arc position: tail toward mid over the first 55% of the lit span,
	 * then toward core near the outer edge and at the leading end.
	 */
	public Uniform uColorCore = uniform("uColorCore");
	public Uniform uColorMid = uniform("uColorMid");
	public Uniform uColorTail = uniform("uColorTail");

	public static SlashScript get() {
		return Script.use(SlashScript.class);
	}

	/**
	 * Sets the base camera state, reloads uCamera only when a matrix exists, and always refreshes
	 * uDesaturate, so the final greyscale mix follows the camera.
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
		return SHADER;
	}

	/**
	 * Three progress phases. Below 0.20 the tip sweeps from 0 to 1 while the tail stays at 0,
	 * fading in over the first 0.05. Up to 0.45 the tail creeps forward at 0.35 per unit; for
	 * example p = 0.30 gives a tail of 0.035. After that the tail accelerates from 0.0875, which
	 * joins the middle phase with no jump, and the alpha falls off as (1 - outP)^2.2. Fragments
	 * more than 0.03 outside the tip-tail span, or outside the radius band with its soft margins,
	 * are discarded.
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
			"uniform vec4 uParams;\n" +
			"uniform vec4 uAnim;\n" +
			"uniform vec4 uColorCore;\n" +
			"uniform vec4 uColorMid;\n" +
			"uniform vec4 uColorTail;\n" +
			"void main() {\n" +
			"  float r = length(vLocalPos);\n" +
			"  float maxR = uParams.x;\n" +
			"  float thick = uParams.y;\n" +
			"  float minR = maxR - thick;\n" +
			"  if (r < minR - 3.5 || r > maxR + 3.5) discard;\n" +
			"\n" +
			"  float angle = atan(vLocalPos.y, vLocalPos.x);\n" +
			"  float baseAngle = uParams.z;\n" +
			"  float sweep = uParams.w;\n" +
			"  float dir = uAnim.z;\n" +
			"\n" +
			"  float diff = angle - baseAngle;\n" +
			"  diff = mod(diff + 3.14159265, 6.2831853) - 3.14159265;\n" +
			"\n" +
			"  float t = (diff / sweep) + 0.5;\n" +
			"  if (dir < 0.0) t = 1.0 - t;\n" +
			"  if (t < -0.04 || t > 1.04) discard;\n" +
			"\n" +
			"  float p = uAnim.x;\n" +
			"  float t_tip;\n" +
			"  float t_tail;\n" +
			"  float fade;\n" +
			"  if (p < 0.20) {\n" +
			"    t_tip = min(1.0, p / 0.20);\n" +
			"    t_tail = 0.0;\n" +
			"    fade = p < 0.05 ? (p / 0.05) : 1.0;\n" +
			"  } else if (p < 0.45) {\n" +
			"    t_tip = 1.0;\n" +
			"    t_tail = (p - 0.20) * 0.35;\n" +
			"    fade = 1.0;\n" +
			"  } else {\n" +
			"    float outP = (p - 0.45) / 0.55;\n" +
			"    t_tip = 1.0;\n" +
			"    t_tail = 0.0875 + pow(outP, 1.4) * 0.9125;\n" +
			"    fade = pow(1.0 - outP, 2.2);\n" +
			"  }\n" +
			"\n" +
			"  float activeSpan = max(0.01, t_tip - t_tail);\n" +
			"  if (t > t_tip + 0.03 || t < t_tail - 0.03) discard;\n" +
			"\n" +
			"  float swingMask = smoothstep(t_tip + 0.03, t_tip - 0.01, t) *\n" +
			"                    smoothstep(t_tail - 0.03, t_tail + 0.01, t);\n" +
			"\n" +
			"  float s = clamp((t - t_tail) / activeSpan, 0.0, 1.0);\n" +
			"\n" +
			"  float crescentEnvelope = sin(s * 3.14159265) * (0.25 + 0.75 * s);\n" +
			"  crescentEnvelope = clamp(crescentEnvelope, 0.0, 1.0);\n" +
			"\n" +
			"  float rOut = maxR - (1.0 - crescentEnvelope) * (thick * 0.20);\n" +
			"  float rIn = rOut - thick * crescentEnvelope;\n" +
			"\n" +
			"  float outerMask = smoothstep(rOut + 1.2, rOut - 0.3, r);\n" +
			"  float innerMask = smoothstep(rIn - 2.2, rIn + 0.8, r);\n" +
			"  float radialMask = outerMask * innerMask;\n" +
			"  if (radialMask <= 0.002) discard;\n" +
			"\n" +
			"  float u = clamp((r - rIn) / max(0.01, rOut - rIn), 0.0, 1.0);\n" +
			"  float edgeGlow = pow(u, 2.5);\n" +
			"  float hotCore = pow(u, 5.0) * pow(s, 1.0);\n" +
			"\n" +
			"  vec4 bladeColor = mix(uColorTail, uColorMid, smoothstep(0.0, 0.55, s));\n" +
			"  bladeColor = mix(bladeColor, uColorCore, edgeGlow * 0.80 + hotCore * 0.75);\n" +
			"\n" +
			"  float streaks = sin(diff * 36.0) * 0.06 + cos(r * 1.4) * 0.04;\n" +
			"  bladeColor.rgb += vec3(streaks) * edgeGlow;\n" +
			"\n" +
			"  float tailEnergy = smoothstep(0.0, 0.30, s);\n" +
			"  float alpha = uAnim.y * radialMask * swingMask * fade * (0.35 + 0.65 * tailEnergy);\n" +
			"\n" +
			"  vec4 finalColor = bladeColor * uColorM + uColorA;\n" +
			"  finalColor.a *= alpha;\n" +
			"\n" +
			"  float gray = dot(finalColor.rgb, vec3(0.299, 0.587, 0.114));\n" +
			"  gl_FragColor = mix(finalColor, vec4(gray, gray, gray, finalColor.a), uDesaturate);\n" +
			"}\n";
}
