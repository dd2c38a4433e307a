/*
 * Emits shrinking particles in light mode. Each reset gives a size-4 square a fixed colour and
 * sends it upward at 16 to 32 pixels per second, with a downward pull of 32.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Random;

/**
 * Dark grey debris of an explosion, flying out and shrinking.
 */
public class BlastParticle extends PixelParticle.Shrinking {

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit(Emitter emitter, int index, float x, float y) {
			emitter.recycle(BlastParticle.class).reset(x, y);
		}

		@Override
		public boolean lightMode() {
			return true;
		}
	};

	public BlastParticle() {
		super();
	}

	public void reset(float x, float y) {
		revive();

		this.x = x;
		this.y = y;

		color(0xEE7722);
		size(this.size = 4);

		speed.polar(-Random.Float(3.1415926f), Random.Float(16, 32));
		acc.set(0, 32);

		// The lifespan is a random value below one second. A value near 0 makes the particle
		// vanish almost at once.
		left = lifespan = Random.Float();
		am = 1;
	}
}
