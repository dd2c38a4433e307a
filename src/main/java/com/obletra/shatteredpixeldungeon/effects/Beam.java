/*
 * A beam image stretched and turned from a start point to an end point, tinted and drawn
 * additively. Each frame it thins and fades together until its duration runs out, then removes
 * itself. The two nested classes fix its colour and duration.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Assets;
import com.watabou.glwrap.Blending;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.PointF;

/**
 * A ray stretched from one point to another that narrows and fades: a death ray or a light ray.
 */
public class Beam extends Image {

	/**
	 * Degrees per radian, to turn the result of atan2 into the angle the image uses.
	 */
	private static final double A = 180 / Math.PI;

	private final float duration;

	private float timeLeft;

	private Beam(PointF s, PointF e, int color, float duration) {
		super(Assets.Effects.EFFECTS, 0, 0, 16, 8);

		// The origin sits at the left middle of the frame, so the image rotates about the start
		// point and stretches away from it.
		origin.set(0, height / 2);

		x = s.x - origin.x;
		y = s.y - origin.y;

		float dx = e.x - s.x;
		float dy = e.y - s.y;
		angle = (float) (Math.atan2(dy, dx) * A);
		// Stretches the 16-wide frame to the full distance: a 48-pixel span gives a scale of 3.
		scale.x = (float) Math.sqrt(dx * dx + dy * dy) / width;

		hardlight(color);

		timeLeft = this.duration = duration;
	}

	public static class DeathRay extends Beam {
		public DeathRay(PointF s, PointF e) {
			super(s, e, 0xFF6666, 0.5f);
		}
	}

	public static class LightRay extends Beam {
		public LightRay(PointF s, PointF e) {
			super(s, e, 0xFFFFCC, 1f);
		}
	}

	@Override
	public void update() {
		super.update();

		// Share of time left, from 1 down to 0; it drives both alpha and thickness, so at half
		// time the beam is half as thick and half as opaque.
		float p = timeLeft / duration;
		alpha(p);
		scale.set(scale.x, p);

		if ((timeLeft -= Game.elapsed) <= 0) {
			killAndErase();
		}
	}

	@Override
	public void draw() {
		// Normal blending is restored after drawing so later visuals aren't drawn additively.
		Blending.setLightMode();
		super.draw();
		Blending.setNormalMode();
	}
}
