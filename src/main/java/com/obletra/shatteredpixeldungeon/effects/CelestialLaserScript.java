/*
 * Draws a fan-shaped beam from the origin of the model it is drawn on. The vertex stage passes
 * each vertex's model-space xy through. The fragment stage turns that into a radius and an angle,
 * discards pixels outside the arc, behind the origin or beyond an advancing front, and paints a
 * day sky with clouds or a night sky with nebulae and stars. Callers set the public uniforms,
 * camera() fills uCamera and uDesaturate, and get() returns the shared instance to bind before
 * drawing.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.watabou.glscripts.Script;
import com.watabou.glwrap.Uniform;
import com.watabou.noosa.Camera;
import com.watabou.noosa.NoosaScript;

/**
 * Pixels are kept only where x ≥ -0.1 and radius ≥ 0.5, and alpha is the product of three masks:
 * the arc edge, fading over 0.038 rad inside half of uArcRad; the front, fading over 6 units
 * inside frontR; and the muzzle, ramping up over the first 4 units. frontR = uRange·min(1,
 * uProgress·2.2 + 0.12). With uRange 80, the front starts at 9.6 units at progress 0 and reaches
 * 80 at progress 0.4, where it stays.
 */
public class CelestialLaserScript extends NoosaScript {

	/**
	 * Handles for the fragment uniforms of the same names: uArcRad is the full arc width in
	 * radians, uRange the beam length in model units, and uIsNight blends the day scene (0) into
	 * the night scene (1).
	 */
	public Uniform uTime      = uniform("uTime");
	public Uniform uRange     = uniform("uRange");
	public Uniform uArcRad    = uniform("uArcRad");
	public Uniform uIsNight   = uniform("uIsNight");
	public Uniform uProgress  = uniform("uProgress");
	public Uniform uAlpha     = uniform("uAlpha");

	/**
	 * The line holding only // divides the vertex source from the fragment source. Colour picks
	 * one of three gradient bands of normR = r/uRange, split at 0.35 and 0.70, then adds a crest
	 * that peaks at 0.8 exactly at frontR and rails within 0.045 rad of the arc edges. Stars sit
	 * on a grid of cells about 7.7 units wide, one per cell whose hash is at least 0.65. The
	 * blended scene ripples by ±8%, is greyed toward its luminance by uDesaturate, then multiplied
	 * by uColorM and offset by uColorA.
	 */
	private static final String SHADER =
			// 顶点着色器：额外传递局部坐标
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
			// 角度扇面着色器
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
			"uniform float uRange;\n" +
			"uniform float uArcRad;\n" +
			"uniform float uIsNight;\n" +
			"uniform float uProgress;\n" +
			"uniform float uAlpha;\n" +
			"void main() {\n" +
			// 局部坐标极坐标
			"  float r = length(vLocalPos);\n" +
			"  if (vLocalPos.x < -0.1 || r < 0.5) discard;\n" +
			"  float theta = atan(vLocalPos.y, vLocalPos.x);\n" +
			"  float absTheta = abs(theta);\n" +
			// 角度遮罩（扇面边缘羽化）
			"  float halfArc = uArcRad * 0.5;\n" +
			"  float edgeFeather = 0.038;\n" +
			"  float edgeMask = smoothstep(halfArc, halfArc - edgeFeather, absTheta);\n" +
			"  if (edgeMask <= 0.001) discard;\n" +
			// 推进前沿遮罩（径向）
			"  float frontR = uRange * min(1.0, uProgress * 2.2 + 0.12);\n" +
			"  float frontFeather = 6.0;\n" +
			"  float frontMask = smoothstep(frontR, frontR - frontFeather, r);\n" +
			"  if (frontMask <= 0.001) discard;\n" +
			// 推进前沿高光（在前沿两侧加亮）
			"  float frontCrest = exp(-abs(r - frontR) * 0.45) * 0.80;\n" +
			// 枪口附近的径向羽化
			"  float muzzleMask = smoothstep(0.0, 4.0, r);\n" +
			"  float mask = edgeMask * frontMask * muzzleMask;\n" +
			// 归一化半径（0=枪口 1=最远）
			"  float normR = clamp(r / uRange, 0.0, 1.0);\n" +
			// 白天场景
			"  vec3 skyBase;\n" +
			"  if (normR < 0.35) {\n" +
			"    skyBase = mix(vec3(0.141, 0.376, 0.651), vec3(0.239, 0.502, 0.792), normR / 0.35);\n" +
			"  } else if (normR < 0.70) {\n" +
			"    skyBase = mix(vec3(0.239, 0.502, 0.792), vec3(0.416, 0.655, 0.902), (normR - 0.35) / 0.35);\n" +
			"  } else {\n" +
			"    skyBase = mix(vec3(0.416, 0.655, 0.902), vec3(0.745, 0.878, 0.973), (normR - 0.70) / 0.30);\n" +
			"  }\n" +
			"  vec2 cloudCoord = vec2(vLocalPos.x * 0.045 - uTime * 2.0, vLocalPos.y * 0.065);\n" +
			"  float c1 = sin(cloudCoord.x * 3.14 + cloudCoord.y * 2.4);\n" +
			"  float c2 = cos(cloudCoord.x * 5.6 - cloudCoord.y * 4.1 + uTime * 1.1);\n" +
			"  float c3 = sin((cloudCoord.x + cloudCoord.y) * 8.4 - uTime * 1.8);\n" +
			"  float cloudDensity = c1 * 0.50 + c2 * 0.35 + c3 * 0.15;\n" +
			"  vec3 cloudTone;\n" +
			"  if (cloudDensity > 0.38) {\n" +
			"    cloudTone = mix(vec3(0.957, 0.973, 0.988), vec3(1.0, 1.0, 1.0), (cloudDensity - 0.38) / 0.62);\n" +
			"  } else if (cloudDensity > 0.05) {\n" +
			"    cloudTone = mix(vec3(0.776, 0.863, 0.941), vec3(0.957, 0.973, 0.988), (cloudDensity - 0.05) / 0.33);\n" +
			"  } else {\n" +
			"    cloudTone = mix(vec3(0.573, 0.722, 0.855), vec3(0.776, 0.863, 0.941), clamp((cloudDensity + 0.30) / 0.35, 0.0, 1.0));\n" +
			"  }\n" +
			"  float cloudAlpha = smoothstep(-0.25, 0.18, cloudDensity) * 0.88;\n" +
			"  vec3 dayScene = mix(skyBase, cloudTone, cloudAlpha);\n" +
			"  float sunWarmth = exp(-r * 0.015) * 0.22;\n" +
			"  dayScene = mix(dayScene, vec3(1.0, 0.96, 0.82), sunWarmth * (1.0 - cloudAlpha * 0.45));\n" +
			"  dayScene += vec3(1.0, 0.96, 0.80) * frontCrest * 0.80;\n" +
			"  float dayRail = pow(smoothstep(halfArc - 0.045, halfArc - 0.008, absTheta), 3.0);\n" +
			"  dayScene = mix(dayScene, vec3(1.0, 0.98, 0.90), dayRail * 0.90);\n" +
			// 夜空场景
			"  vec3 voidBase;\n" +
			"  if (normR < 0.35) {\n" +
			"    voidBase = mix(vec3(0.008, 0.018, 0.042), vec3(0.020, 0.045, 0.095), normR / 0.35);\n" +
			"  } else if (normR < 0.70) {\n" +
			"    voidBase = mix(vec3(0.020, 0.045, 0.095), vec3(0.045, 0.085, 0.155), (normR - 0.35) / 0.35);\n" +
			"  } else {\n" +
			"    voidBase = mix(vec3(0.045, 0.085, 0.155), vec3(0.075, 0.130, 0.220), (normR - 0.70) / 0.30);\n" +
			"  }\n" +
			"  vec2 nebCoord = vec2(vLocalPos.x * 0.032 - uTime * 1.0, vLocalPos.y * 0.055);\n" +
			"  float n1 = sin(nebCoord.x * 2.8 + nebCoord.y * 2.2 + uTime * 0.5);\n" +
			"  float n2 = cos(nebCoord.x * 4.6 - nebCoord.y * 3.4 - uTime * 0.7);\n" +
			"  float nebCyan = smoothstep(0.08, 0.85, n1 * 0.6 + n2 * 0.4);\n" +
			"  float nebViolet = smoothstep(0.18, 0.90, sin(nebCoord.x * 3.6 - nebCoord.y * 4.2 + 1.6) * 0.7 + n1 * 0.3);\n" +
			"  vec3 nightScene = voidBase;\n" +
			"  nightScene += vec3(0.08, 0.36, 0.70) * (nebCyan * 0.80);\n" +
			"  nightScene += vec3(0.46, 0.16, 0.65) * (nebViolet * 0.68);\n" +
			"  vec2 starCell = vLocalPos * 0.13;\n" +
			"  vec2 starId = floor(starCell);\n" +
			"  vec2 starFract = fract(starCell) - 0.5;\n" +
			"  float starHash = fract(sin(starId.x * 12.9898 + starId.y * 78.233) * 437.585);\n" +
			"  float hasStar = step(0.65, starHash);\n" +
			"  vec2 starOffset = vec2(fract(starHash * 17.1) - 0.5, fract(starHash * 31.3) - 0.5) * 0.65;\n" +
			"  vec2 starDelta = starFract - starOffset;\n" +
			"  float starDist = length(starDelta);\n" +
			"  float twinkle = 0.5 + 0.5 * sin(uTime * (4.0 + starHash * 7.0) + starHash * 6.2831);\n" +
			"  float starPoint = exp(-starDist * 22.0) * (0.70 + 0.30 * twinkle);\n" +
			"  float spikeH = max(0.0, 1.0 - abs(starDelta.x) * 14.0) * max(0.0, 1.0 - abs(starDelta.y) * 55.0);\n" +
			"  float spikeV = max(0.0, 1.0 - abs(starDelta.y) * 14.0) * max(0.0, 1.0 - abs(starDelta.x) * 55.0);\n" +
			"  float starSpikes = (spikeH + spikeV) * 0.95 * twinkle;\n" +
			"  float starBrightness = (starPoint + starSpikes) * hasStar;\n" +
			"  vec3 starTone = mix(vec3(0.85, 0.93, 1.0), vec3(1.0, 1.0, 0.92), fract(starHash * 7.7));\n" +
			"  nightScene += starTone * (starBrightness * 1.8);\n" +
			"  nightScene += vec3(0.75, 0.92, 1.0) * frontCrest * 0.85;\n" +
			"  float nightRail = pow(smoothstep(halfArc - 0.045, halfArc - 0.008, absTheta), 3.0);\n" +
			"  nightScene = mix(nightScene, vec3(0.70, 0.90, 1.0), nightRail * 0.90);\n" +
			// 融合、条纹抖动、去饱和、输出
			"  float laserFringe = 0.92 + 0.08 * sin(r * 1.25 - uTime * 24.0);\n" +
			"  vec3 scene = mix(dayScene, nightScene, uIsNight) * laserFringe;\n" +
			"  float gray = dot(scene, vec3(0.299, 0.587, 0.114));\n" +
			"  scene = mix(scene, vec3(gray), uDesaturate);\n" +
			"  vec3 finalRgb = scene * uColorM.rgb + uColorA.rgb;\n" +
			"  float finalAlpha = mask * uAlpha * uColorM.a;\n" +
			"  gl_FragColor = vec4(finalRgb, finalAlpha);\n" +
			"}\n";

	/**
	 * Script.use caches one instance per class and makes it the active program, so the uniforms
	 * should be set after this call.
	 */
	public static CelestialLaserScript get() {
		return Script.use(CelestialLaserScript.class);
	}

	@Override
	public void camera(Camera camera) {
		// The matrix is written only when one exists, so a null camera or matrix leaves uCamera as
		// the superclass set it.
		super.camera(camera);
		if (camera != null && camera.matrix != null) {
			uCamera.valueM4(camera.matrix);
		}
		// Desaturation is written on every call, outside the null checks above.
		uDesaturate.value1f(getCameraDesaturation(camera));
	}

	@Override
	protected String shader() {
		return SHADER;
	}
}
