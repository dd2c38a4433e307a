/*
 * Draws a sword-swing arc as one quad that SlashScript shades per pixel, and keeps it in the scene
 * for a short lifetime. reset stores the origin, centre angle, sweep, inner and outer radii and
 * lifetime, then builds the quad and samples three colours from a gradient. draw converts the
 * angles to radians, derives the band thickness and progress, and passes them to the shader with
 * the direction sign and the colours. update removes the arc once its time runs out. The static
 * slash helpers spawn it in the hero sprite's group with fixed proportions and shake the scene.
 */
package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.utils.PointF;

/**
 * GPU-drawn slash arc that mimics a sword swing trail.
 * Handles long thin sweeps (including >180° spins) with soft edges/fade-out.
 * Uses a reusable Image with custom shader to avoid CPU mesh work.
 */
public class SlashArc extends Image {

	private float baseAngleDeg;
	private float sweepDeg;
	private float radiusInner;
	private float radiusOuter;
	private float duration;
	private float timeLeft;
	private float sweepDirection = 1f; // >0 counter-clockwise (basic), <0 clockwise (mirror)
	/**
	 * reset leaves this alone, so a recycled arc keeps its previous blend mode; the default is
	 * screen.
	 */
	private ParticleSpec.BlendMode blendMode = ParticleSpec.BlendMode.SCREEN;

	/**
	 * Three gradient samples, taken near the start, the middle and the end, sent to the shader
	 * unchanged on every draw.
	 */
	private final float[] cCore = new float[4];
	private final float[] cMid  = new float[4];
	private final float[] cTail = new float[4];

	public SlashArc() {
		super(TextureCache.createSolid(0xFFFFFFFF));
		origin.set(0, 0);
	}

	/**
	 * Reconfigure and activate the slash.
	 * sweepDeg can exceed 180° to create continuous spins.
	 */
	public void reset(PointF origin,
					  float centerAngleDeg,
					  float sweepDeg,
					  float radiusInner,
					  float radiusOuter,
					  float duration,
					  ColorGradient grad) {
		revive();
		this.x = origin.x;
		this.y = origin.y;
		this.baseAngleDeg = centerAngleDeg;
		this.sweepDeg = sweepDeg;
		this.radiusInner = radiusInner;
		this.radiusOuter = radiusOuter;
		// The 0.08 floor keeps the progress division in draw away from zero.
		this.duration = Math.max(0.08f, duration);
		this.timeLeft = this.duration;
		// Each reset sets the direction back to positive, so direction must be called after reset,
		// for example on the value slash returns.
		this.sweepDirection = 1f;

			// Full quad to protect shader coverage
			float R = radiusOuter * 1.25f;
			width = R * 2;
			height = R * 2;
			this.origin.set(0, 0);

		// Vertex layout is x, y, u, v with corners at ±R around the local origin, so the arc
		// centre sits at x, y.
		vertices[0]  = -R;  vertices[1]  = -R;  vertices[2]  = 0;  vertices[3]  = 0;
			vertices[4]  =  R;  vertices[5]  = -R; vertices[6]  = 1;  vertices[7]  = 0;
			vertices[8]  =  R;  vertices[9]  =  R; vertices[10] = 1;  vertices[11] = 1;
			vertices[12] = -R;  vertices[13] =  R; vertices[14] = 0;  vertices[15] = 1;
		dirty = true;

		if (grad != null) {
			// Core: brighter white to mimic hot edge
			grad.eval(0.05f, cCore);
			// Moves each channel toward 1, so 0.2 becomes 0.72; Math.min caps gradient values
			// above 1.
			cCore[0] = Math.min(1f, cCore[0] * 0.35f + 0.65f);
			cCore[1] = Math.min(1f, cCore[1] * 0.35f + 0.65f);
			cCore[2] = Math.min(1f, cCore[2] * 0.35f + 0.65f);
			cCore[3] = 1f;

			grad.eval(0.45f, cMid);
			grad.eval(0.95f, cTail);
			// soften the tail alpha
			cTail[3] *= 0.7f;
		} else {
			cCore[0] = 1f; cCore[1] = 1f; cCore[2] = 1f;  cCore[3] = 1f;
			cMid[0]  = 1f; cMid[1]  = 0.15f; cMid[2]  = 0.25f; cMid[3]  = 1f;
			cTail[0] = 0.25f; cTail[1] = 0.02f; cTail[2] = 0.05f; cTail[3] = 0.6f;
		}
	}

	/**
	 * Set sweep direction to mirror the slash.
	 * Positive -> CCW (base), Negative -> CW (mirrored).
	 */
	public SlashArc direction(float dir) {
		// Only the sign of dir matters, and zero counts as positive.
		this.sweepDirection = dir >= 0 ? 1f : -1f;
		return this;
	}

	public SlashArc blend(ParticleSpec.BlendMode mode) {
		this.blendMode = mode;
		return this;
	}

	@Override
	public void update() {
		super.update();
		timeLeft -= Game.elapsed;
		// killAndErase takes the arc out of its group once its time is up.
		if (timeLeft <= 0f) killAndErase();
	}

	@Override
	public void draw() {
		if (!visible || timeLeft <= 0f || texture == null) return;

		if (dirty) {
			verticesBuffer.position(0);
			verticesBuffer.put(vertices);
			if (buffer == null) buffer = new Vertexbuffer(verticesBuffer);
			else buffer.updateVertices(verticesBuffer);
			dirty = false;
		}

		SlashScript s = SlashScript.get();
		texture.bind();
		s.camera(camera());
		updateMatrix();
		s.uModel.valueM4(matrix);
		s.lighting(rm, gm, bm, am, ra, ga, ba, aa);

		// For example, duration 0.26 with 0.13 left gives p = 0.5.
		float p = 1f - (timeLeft / duration);
		float baseRad = (float)Math.toRadians(baseAngleDeg);
		float sweepRad = (float)Math.toRadians(sweepDeg);
		// Band width is the outer radius minus the inner one but never below 2, so an inner radius
		// at or beyond the outer one still gives 2.
		float thickness = Math.max(2f, radiusOuter - radiusInner);

		s.uParams.value4f(radiusOuter, thickness, baseRad, sweepRad);
		// Unlike ShockwaveRing, the colours go out without being multiplied by am; the sprite's
		// alpha reaches the shader only as uAnim.y and through lighting.
		s.uAnim.value4f(p, am, sweepDirection, 0f);
		s.uColorCore.value4f(cCore[0], cCore[1], cCore[2], cCore[3]);
		s.uColorMid.value4f(cMid[0],  cMid[1],  cMid[2],  cMid[3]);
		s.uColorTail.value4f(cTail[0], cTail[1], cTail[2], cTail[3]);

		switch (blendMode) {
			case LIGHT: Blending.setLightMode(); break;
			case SCREEN: Blending.setScreenMode(); break;
			case MULTIPLY: Blending.setMultiplyMode(); break;
			default: Blending.setNormalMode(); break;
		}
		s.drawQuad(buffer);
		// Returns to normal blending so the draws that follow are unaffected.
		Blending.setNormalMode();
	}

	@Override
	public void destroy() {
		super.destroy();
		if (buffer != null) { buffer.delete(); buffer = null; }
	}

	/**
	 * Convenience: spawn a short slash arc at world position.
	 * 输入的 radius 表示“外半径”，thickness 自动按比例取细，更接近武器刃长。
	 */
	public static SlashArc slash(PointF worldPos, float angleDeg, float radius, ColorGradient grad) {
		Group g = (Dungeon.hero != null && Dungeon.hero.sprite != null && ((CharSprite)Dungeon.hero.sprite).parent != null)
				? ((CharSprite)Dungeon.hero.sprite).parent : null;
		// Returns null when there is no hero, hero sprite or sprite parent, so callers must check
		// before chaining.
		if (g == null) return null;

		// Reuses a dead arc of this class from the group when one exists, and raises it above the
		// other members.
		SlashArc r = (SlashArc)g.recycle(SlashArc.class);
		g.bringToFront(r);
		// thinner ring + shorter duration，配合 140° 基础扫掠
		r.reset(worldPos, angleDeg, 140f, radius * 0.35f, radius, 0.26f, grad);
		// The reset above uses an inner radius of 0.35 times radius and 0.26 s, so radius 40 gives
		// inner radius 14 and a band of 26; every spawn also shakes the scene briefly.
		PixelScene.shake(1.2f, 0.08f);
		return r;
	}

	/**
	 * Convenience: spawn with explicit color.
	 */
	public static SlashArc slash(PointF worldPos, float angleDeg, float radius,
								 float r, float g, float b) {
		// Each of r, g and b must lie in 0..1 so every packed channel fits in 8 bits; the 0.35 key
		// uses full scale and the 0.85 key scales by 120, so r=1, g=0.5, b=0 gives 255,127,0 and
		// then 120,60,0.
		ColorGradient grad = new ColorGradient()
				.addKey(0f, 0xFFFFFF, 1f)
				.addKey(0.35f, (int)(r * 255) << 16 | (int)(g * 255) << 8 | (int)(b * 255), 1f)
				.addKey(0.85f, (int)(r * 120) << 16 | (int)(g * 120) << 8 | (int)(b * 120), 0.7f)
				.addKey(1f, 0x050505, 0f);
		return slash(worldPos, angleDeg, radius, grad);
	}
}
