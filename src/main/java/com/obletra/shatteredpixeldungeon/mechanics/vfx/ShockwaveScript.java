/*
 * Holds the shader program that turns a quad into a soft, fading shockwave ring, and exposes its
 * four ring uniforms. ShockwaveRing fetches it with get, sets the camera, model matrix, lighting
 * and these uniforms, then draws its quad. The vertex stage passes each vertex's local xy through.
 * The fragment stage uses that position to decide, per pixel, whether the pixel lies in the ring
 * band and sector and how bright it is.
 */
package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import com.watabou.glscripts.Script;
import com.watabou.glwrap.Uniform;
import com.watabou.noosa.Camera;
import com.watabou.noosa.NoosaScript;

public class ShockwaveScript extends NoosaScript {

    public Uniform uRingParams;   // (maxRadius, initThickness, baseAngle, sweepAngle)
    public Uniform uAnim;         // (progress, alphaBase, aspectY, 0)
    public Uniform uRingColor;    // rgba
    public Uniform uRingCore;     // rgba (核心白色发光)

    public ShockwaveScript() {
        // Each uniform is looked up by name, so each name must match a uniform declared in the
        // fragment source that shader returns.
        uRingParams = uniform("uRingParams");
        uAnim       = uniform("uAnim");
        uRingColor  = uniform("uRingColor");
        uRingCore   = uniform("uRingCore");
    }

    /**
     * Script.use makes this program current and returns its shared instance, so uniforms set
     * afterward go to it.
     */
    public static ShockwaveScript get() { return Script.use(ShockwaveScript.class); }

    @Override
    public void camera(Camera camera) {
        super.camera(camera);
        // uCamera is set a second time only when a camera and its matrix exist; desaturation is
        // set in every case.
        if (camera != null && camera.matrix != null) {
            uCamera.valueM4(camera.matrix);
        }
        uDesaturate.value1f(getCameraDesaturation(camera));
    }

    /**
     * Vertex and fragment sources come back as one string that the base Script splits at the //\n
     * line; the fragment stage ends by blending toward luminance gray by uDesaturate.
     */
    @Override
    protected String shader() {
        // Before measuring radius and angle, the fragment stage divides local y by aspectY and
        // wraps the angle to within pi of baseAngle. A sweep under 6.20 rad gets soft side edges
        // and an envelope that pulls rOut inward and thins the band toward the sector's ends; a
        // wider sweep counts as a full circle. Radius grows as 1-(1-p)^3 and thickness shrinks to
        // 30% at p=1, so p=0.5 gives 87.5% of maxR and 65% thickness. Pixels near rOut lean toward
        // the core colour, and alpha fades as (1-p)^2.2.
        return
        // ===== Vertex =====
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

        // ===== Fragment =====
        "#ifdef GL_ES\n" +
        "  precision mediump float;\n" +
        "#endif\n" +

        "varying vec2 vUV;\n" +
        "varying vec2 vLocalPos;\n" +

        "uniform sampler2D uTex;\n" +
        "uniform vec4 uColorM;\n" +
        "uniform vec4 uColorA;\n" +
        "uniform float uDesaturate;\n" +

        "uniform vec4 uRingParams;\n" + // maxR, initThick, baseAngle(rad), sweepAngle(rad)
        "uniform vec4 uAnim;\n" +       // progress(0..1), alphaBase, aspectY, (pad)
        "uniform vec4 uRingColor;\n" +  // 外层颜色
        "uniform vec4 uRingCore;\n" +   // 内层发光色（更亮、更白）

        "void main() {\n" +
        "  float maxR = uRingParams.x;\n" +
        "  float initThick = uRingParams.y;\n" +
        "  float baseAngle = uRingParams.z;\n" +
        "  float sweepAngle = uRingParams.w;\n" + // 弧度
        "\n" +

        "  float p = uAnim.x;\n" +
        "  float baseAlpha = uAnim.y;\n" +
        "  float aspectY = uAnim.z;\n" +
        "\n" +

        // 等轴测距离
        "  vec2 isoPos = vec2(vLocalPos.x, vLocalPos.y / aspectY);\n" +
        "  float rIso = length(isoPos);\n" +
        "\n" +

        // 扇形遮罩
        "  float angle = atan(isoPos.y, isoPos.x);\n" +
        "  float diff = angle - baseAngle;\n" +
        "  diff = mod(diff + 3.14159265, 6.2831853) - 3.14159265;\n" +
        "  float halfSweep = sweepAngle * 0.5;\n" +
        "  float absDiff = abs(diff);\n" +
        "\n" +
        // 对于小扇形才快速跳过不必要像素；>=约355° 视为近全圆，跳过硬阈值以避免边界剪裁
        "  if (sweepAngle < 6.20 && absDiff > halfSweep + 0.10) discard;\n" +
        "\n" +
        // 角向抗锯齿：在 halfSweep 附近做平滑过渡（近全圆时为常数 1）
        "  float angleMask = sweepAngle >= 6.20 ? 1.0 : smoothstep(halfSweep + 0.08, halfSweep - 0.06, absDiff);\n" +
        // 角向包络：越靠近扇口越收窄
        "  float angleEnvelope = sweepAngle >= 6.20 ? 1.0 : cos(clamp(absDiff / halfSweep * 1.45, 0.0, 1.57));\n" +
        "\n" +

        // 半径环（有厚度），边缘软化
        "  float expand = 1.0 - pow(1.0 - p, 3.0);\n" + // 外扩
        "  float currR = maxR * expand;\n" +
        "  float thick = initThick * (1.0 - p * 0.70);\n" +  // 厚度快速变薄
        "\n" +

        // 为“扇口封口”减少开放端发虚，用 rIn 向中心延伸作弱化（仅在小扇形时生效）
        "  float rOut = currR * (0.82 + 0.18 * angleEnvelope);\n" +
        "  float rIn = max(0.0, rOut - thick * angleEnvelope);\n" +
        // 超出环带范围 [rIn-3.5, rOut+2.5] 的像素提前丢弃
        "  if (rIso < rIn - 3.5 || rIso > rOut + 2.5) discard;\n" +
        "\n" +

        // 靠近内外沿双边缘软化（负向裁切-外缘收紧）
        "  float outerEdge = smoothstep(rOut + 1.5, rOut - 0.3, rIso);\n" +
        "  float innerEdge = smoothstep(rIn - 2.2, rIn + 0.8, rIso);\n" +
        "  float ringMask = outerEdge * innerEdge * angleMask;\n" +
        "  if (ringMask <= 0.002) discard;\n" +
        "\n" +

        // 外边缘附近更亮（沿外边缘做指数高光）
        "  float crest = exp(-abs(rIso - rOut) / max(0.6, thick * 0.25));\n" +
        "\n" +

        // 透明度：随时间快速衰减，整体偏明亮
        "  float fade = pow(1.0 - p, 2.2);\n" +
        "  float alpha = baseAlpha * uRingColor.a * ringMask * fade;\n" +
        "\n" +

        // 颜色渐变（核心发白→外缘染色）
        // 更偏向核心发白，但外沿更“实”
        "  vec3 rgb = mix(uRingColor.rgb, uRingCore.rgb, crest * 0.85);\n" +

        "  vec4 finalColor = vec4(rgb, 1.0) * uColorM + uColorA;\n" +
        "  finalColor.a *= alpha;\n" +
        "\n" +

        // 去饱和
        "  float gray = dot(finalColor.rgb, vec3(0.299, 0.587, 0.114));\n" +
        "  gl_FragColor = mix(finalColor, vec4(gray, gray, gray, finalColor.a), uDesaturate);\n" +
        "}\n";
    }
}
