/*
 * Spawns 4-pixel flame particles that start out rising and are slowed by a downward pull. The
 * factory recycles a pooled particle, resets it at the spawn point and asks for light blending.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Random;

/**
 * A flame tongue rising and shrinking.
 */
public class FlameParticle extends PixelParticle.Shrinking {

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit(Emitter emitter, int index, float x, float y) {
			emitter.recycle(FlameParticle.class).reset(x, y);
		}

		@Override
		public boolean lightMode() {
			return true;
		}
	};

	public FlameParticle() {
		super();
	}

	public void reset(float x, float y) {
		revive();

		this.x = x;
		this.y = y;

		color(0xEE7722);
		size(this.size = 4);

		// With speed -40 and acceleration +80 the rise stops at t = 0.5 s, just before the 0.6 s
		// lifespan ends.
		speed.set(0, -40);
		acc.set(0, +80);

		left = lifespan = 0.6f;
		am = 1;
	}
}
