/*
 * Scatters 2-pixel flakes outward at speed 12 to 28 with a light downward acceleration of 16,
 * fading linearly over 0.4 to 0.8 s. The factory recycles a pooled particle and resets it, with
 * default blending.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Random;

/**
 * Snow flakes scattered outwards.
 */
public class SnowDisperseParticle extends PixelParticle {

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit(Emitter emitter, int index, float x, float y) {
			emitter.recycle(SnowDisperseParticle.class).reset(x, y);
		}
	};

	public SnowDisperseParticle() {
		super();
	}

	public void reset(float x, float y) {
		revive();

		this.x = x;
		this.y = y;

		color(0xEEF4FF);
		size(this.size = 2);

		speed.polar(Random.Float(2 * 3.1415926f), Random.Float(12, 28));
		acc.set(0, 16);

		left = lifespan = Random.Float(0.4f, 0.8f);
		am = 1;
	}

	@Override
	public void update() {
		super.update();
		am = left / lifespan;
	}
}
