/*
 * Sprays 2-pixel droplets from a point in every direction at speed 16 to 32, pulled down by an
 * acceleration of 48, and each lives 0.6 s. The SPLASH factory recycles a pooled particle, resets
 * it and asks for light blending.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.ColorMath;
import com.watabou.utils.Random;

/**
 * Green poison droplets splashing out.
 */
public class PoisonParticle extends PixelParticle.Shrinking {

	public static final Emitter.Factory SPLASH = new Emitter.Factory() {
		@Override
		public void emit(Emitter emitter, int index, float x, float y) {
			emitter.recycle(PoisonParticle.class).reset(x, y);
		}

		@Override
		public boolean lightMode() {
			return true;
		}
	};

	public PoisonParticle() {
		super();
	}

	public void reset(float x, float y) {
		revive();

		this.x = x;
		this.y = y;

		color(ColorMath.random(0x00FF00, 0x8844FF));
		size(this.size = 2);

		speed.polar(Random.Float(2 * 3.1415926f), Random.Float(16, 32));
		// Only the vertical acceleration is set, so droplets curve downward whatever their launch
		// angle.
		acc.set(0, +48);

		left = lifespan = 0.6f;
		am = 1;
	}
}
