package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.ColorGradient;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.ParticleSpec;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.ShockwaveRing;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.SlashArc;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.VFXPresets;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;

/**
 * One-shot crescent that grows outward and fades. Backed by
 * {@link Effects.Type#WOUND}; the growth is driven by {@code scale} over time.
 */
public class BladeArc extends Image {

	/**
	 * Lifetime in seconds after any delay.
	 */
	private static final float DURATION = 0.26f;

	private float time;
	private float delay = 0f;

	private float maxScaleX = 2.6f;
	private float maxScaleY = 1.1f;
	private float initialAlpha = 0.75f;

	public BladeArc() {
		super(Effects.get(Effects.Type.WOUND));
		// Centred origin makes scale and rotation pivot on the arc's middle.
		origin.set(width / 2, height / 2);
	}

	/**
	 * Re-fire a pooled instance.
	 *
	 * @param pos        world centre the arc sweeps across
	 * @param angleDeg   rotation in degrees
	 * @param r, g, b    tint
	 * @param sizeScale  multiplier applied to both axes; 1.0 = default
	 * @param alpha      peak alpha
	 * @param delay      seconds before the arc begins to appear
	 */
	public void reset(PointF pos, float angleDeg, float r, float g, float b,
	                  float sizeScale, float alpha, float delay) {
		revive();
		origin.set(width / 2, height / 2);
		// Places the image's centre on pos.
		x = pos.x - width / 2;
		y = pos.y - height / 2;
		angle = angleDeg;
		hardlight(r, g, b);
		time = DURATION;
		this.delay = delay;
		this.initialAlpha = alpha;
		maxScaleX = 2.6f * sizeScale;
		maxScaleY = 1.1f * sizeScale;
		scale.set(0.25f * sizeScale, 0.08f * sizeScale);
		// Stays hidden until update sets alpha.
		alpha(0);
	}

	@Override
	public void update() {
		super.update();

		// While waiting, alpha is held at 0; time only starts counting once the delay runs out.
		if (delay > 0) {
			delay -= Game.elapsed;
			if (delay > 0) {
				alpha(0);
				return;
			}
		}

		time -= Game.elapsed;
		if (time <= 0) {
			kill();
			return;
		}

		float progress = 1 - (time / DURATION); // 0 -> 1

		// Scale: thin and narrow at start, long and tall at end
		scale.x = 0.25f + progress * (maxScaleX - 0.25f);
		// Linear ramp; with sizeScale 1 at progress 0.5, scale.x = 0.25 + 0.5 × 2.35 = 1.425.
		scale.y = 0.08f + progress * (maxScaleY - 0.08f);

		// Alpha: fast fade-in (first 18%), then ease-out cubic fade-out
		float alphaRatio;
		// Peaks at progress 0.18, then falls cubically. At progress 0.59, fadeOut is 0.5 and alpha
		// is 0.125 of the peak.
		if (progress < 0.18f) {
			alphaRatio = progress / 0.18f;
		} else {
			float fadeOut = (progress - 0.18f) / 0.82f;
			alphaRatio = (1 - fadeOut) * (1 - fadeOut) * (1 - fadeOut);
		}
		alpha(initialAlpha * alphaRatio);
	}

	/**
	 * Fire a slash at the given visual's centre (1.2x scale).
	 */
	public static void slash(Visual target, float hitDir, float r, float g, float b) {
		// A detached target draws nothing.
		if (target == null || target.parent == null) return;
		slash(target.center(), hitDir, r, g, b, 1.2f);
	}

	/**
	 * Slash made of three layers:
	 * <ol>
	 *   <li>A bright {@link SlashArc}</li>
	 *   <li>A {@link ShockwaveRing} sweep over the same arc</li>
	 *   <li>A short {@link Splash} of sparks along the strike direction</li>
	 * </ol>
	 */
	public static void slash(PointF worldPos, float hitDir, float r, float g, float b, float scale) {
		// Layers are added to the hero sprite's group; without a hero sprite nothing is drawn.
		Group parent = (Dungeon.hero != null && Dungeon.hero.sprite != null)
				? ((CharSprite) Dungeon.hero.sprite).parent : null;
		if (parent == null) return;

		float baseAngle = (float) Math.toDegrees(hitDir);
		// Packs 0..1 channels into 0xRRGGBB; r=1, g=0.5, b=0 gives 0xFF7F00. Inputs above 1 would
		// spill into the next channel.
		int colorInt = ((int) (r * 255) << 16) | ((int) (g * 255) << 8) | (int) (b * 255);

		// Tonal ramp from a white core through the requested colour to black
		ColorGradient grad = new ColorGradient()
				.addKey(0f,    0xFFFFFF, 1.00f)
				.addKey(0.30f, colorInt, 0.95f)
				.addKey(0.75f, ((int) (r * 180) << 16) | ((int) (g * 180) << 8) | (int) (b * 180), 0.75f)
				.addKey(1f,    0x000000, 0.00f);

		// Layer 1: bright curved slash arc
		SlashArc arc = (SlashArc) parent.recycle(SlashArc.class);
		// A recycled arc may sit behind newer members, so it is raised to draw on top.
		parent.bringToFront(arc);
		arc.reset(worldPos, baseAngle,
				/*spread*/ 140f,
				/*innerR*/ 9f * scale,
				/*outerR*/ 26f * scale,
				/*duration*/ 0.26f,
				grad);
		arc.blend(ParticleSpec.BlendMode.SCREEN);

		// Layer 2: shockwave sweep with the same gradient
		ShockwaveRing.sweep(worldPos, baseAngle,
				/*spread*/ 140f,
				/*outerR*/ 26f * scale,
				/*innerR*/ 8f * scale,
				/*duration*/ 0.24f,
				grad);

		// Layer 3: short spark spray in the strike direction
		Splash.at(worldPos, hitDir, (float) Math.PI / 3, colorInt, 6);

		// Subtle camera jolt
		com.obletra.shatteredpixeldungeon.scenes.PixelScene.shake(1f, 0.06f);
	}

	/**
	 * Horizontal slash from {@code origin} toward {@code targetPos}: one arc
	 * sized to the distance, a shockwave sweep, and sparks at the target.
	 */
	public static void horizontalSweep(PointF origin, PointF targetPos, float hitDir, ColorGradient grad) {
		Group parent = (Dungeon.hero != null && Dungeon.hero.sprite != null)
				? ((CharSprite) Dungeon.hero.sprite).parent : null;
		if (parent == null) return;

		float baseAngle = (float) Math.toDegrees(hitDir);
		// A null gradient falls back to BLEED_CRIMSON.
		ColorGradient pathGrad = grad != null ? grad : ColorGradient.BLEED_CRIMSON;

		float dx = targetPos.x - origin.x;
		float dy = targetPos.y - origin.y;
		float dist = (float) Math.sqrt(dx * dx + dy * dy);
		// Reach grows with distance but never drops below 26; a distance of 40 gives 46.
		float radius = Math.max(26f, dist * 1.15f);

		SlashArc arc = (SlashArc) parent.recycle(SlashArc.class);
		parent.bringToFront(arc);
		arc.reset(origin, baseAngle, 140f, 8f, radius, 0.26f, pathGrad);
		arc.blend(ParticleSpec.BlendMode.SCREEN);

		ShockwaveRing.sweep(origin, baseAngle, 140f, radius * 1.05f, 8f, 0.24f, pathGrad);

		int cCore = pathGrad.evalRGB(0.30f);
		Splash.at(targetPos, hitDir, (float) Math.PI / 3, cCore, 8);
		com.obletra.shatteredpixeldungeon.scenes.PixelScene.shake(1.2f, 0.06f);
	}

	/**
	 * Vertical chop: a narrow crescent, a compact sink-coloured burst and
	 * directional sparks at the landing point, and a heavier camera shake.
	 */
	public static void verticalChop(PointF start, PointF end, float hitDir, ColorGradient grad) {
		Group parent = (Dungeon.hero != null && Dungeon.hero.sprite != null)
				? ((CharSprite) Dungeon.hero.sprite).parent : null;
		if (parent == null) return;

		float baseAngle = (float) Math.toDegrees(hitDir);
		// A null gradient falls back to INK_SINKING.
		ColorGradient chopGrad = grad != null ? grad : ColorGradient.INK_SINKING;

		float dx = end.x - start.x;
		float dy = end.y - start.y;
		float dist = (float) Math.sqrt(dx * dx + dy * dy);
		// Minimum reach is 36; a distance of 20 still gives 36, and 50 gives 54.
		float maxReach = Math.max(36f, dist * 1.08f);

		SlashArc arc = (SlashArc) parent.recycle(SlashArc.class);
		parent.bringToFront(arc);
		arc.reset(start, baseAngle, 45f, 8f, maxReach, 0.24f, chopGrad);
		// Arc direction follows the sign of horizontal travel; vertical-only moves count as
		// positive.
		arc.direction(dx >= 0 ? 1f : -1f);
		arc.blend(ParticleSpec.BlendMode.SCREEN);

		ShockwaveRing.sweep(start, baseAngle, 60f, maxReach, 7f, 0.22f, chopGrad);

		int cCore = chopGrad.evalRGB(0.35f);
		VFXPresets.sinkBurst(end.x, end.y, 14);
		Splash.at(end, hitDir, (float) Math.PI / 3, cCore, 8);
		com.obletra.shatteredpixeldungeon.scenes.PixelScene.shake(1.8f, 0.08f);
	}

	/**
	 * Path slash: one arc whose gradient runs from {@code (r1,g1,b1)} to
	 * {@code (r2,g2,b2)}, a shockwave at the target, and splashes at both
	 * ends. Falls back to {@link #slash(PointF, float, float, float, float, float)}
	 * when start and end coincide.
	 */
	public static void slashPathGradient(PointF start, PointF end,
	                                      float hitDir,
	                                      float r1, float g1, float b1,
	                                      float r2, float g2, float b2) {
		Group parent = (Dungeon.hero != null && Dungeon.hero.sprite != null)
				? ((CharSprite) Dungeon.hero.sprite).parent : null;
		if (parent == null) return;

		float dx = end.x - start.x;
		float dy = end.y - start.y;
		float dist = (float) Math.sqrt(dx * dx + dy * dy);
		// When start and end coincide, there is no path to colour, so a plain slash is used.
		if (dist <= 0f) {
			// Degenerate -- fall back to a plain slash in the first colour.
			slash(start, hitDir, r1, g1, b1, 1.0f);
			return;
		}

		float baseAngle = (float) Math.toDegrees(hitDir);

		int c1 = ((int) (r1 * 255) << 16) | ((int) (g1 * 255) << 8) | (int) (b1 * 255);
		int c2 = ((int) (r2 * 255) << 16) | ((int) (g2 * 255) << 8) | (int) (b2 * 255);

		// Bright white core, then c1 -> c2 across the blade, fading to
		// near-black at the tips. The crescent's reach is sized to the path
		// length.
		ColorGradient pathGrad = new ColorGradient()
				.addKey(0f,    0xFFFFFF, 1.00f)
				.addKey(0.25f, c1,       0.95f)
				.addKey(0.70f, c2,       0.85f)
				.addKey(1f,    0x050505, 0.00f);

		// A distance of 30 gives radius 31.5 and inner radius 0.35 × 31.5 ≈ 11.
		float arcRadius = Math.max(24f, dist * 1.05f);

		SlashArc arc = (SlashArc) parent.recycle(SlashArc.class);
		parent.bringToFront(arc);
		arc.reset(start, baseAngle,
				/*spread*/ 150f,
				/*innerR*/ arcRadius * 0.35f,
				/*outerR*/ arcRadius,
				/*duration*/ 0.28f,
				pathGrad);
		arc.blend(ParticleSpec.BlendMode.SCREEN);

		// Shockwave at the destination.
		ShockwaveRing.sweep(end, baseAngle,
				/*spread*/ 140f,
				/*outerR*/ 30f,
				/*innerR*/ 8f,
				/*duration*/ 0.25f,
				pathGrad);

		// Splashes: small one at the origin (where the swing started), a
		// fuller one at the contact (where the impact happened).
		Splash.at(start, hitDir, (float) Math.PI / 4, c1, 4);
		Splash.at(end,   hitDir, (float) Math.PI / 3, c2, 8);

		com.obletra.shatteredpixeldungeon.scenes.PixelScene.shake(1.2f, 0.08f);
	}
}
