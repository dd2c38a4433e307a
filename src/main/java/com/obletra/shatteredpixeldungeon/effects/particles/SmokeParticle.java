/*
 * Raises dark puffs that fade in, then out, while they grow. The factory recycles and resets a
 * pooled particle, and update derives both alpha and size from the life that remains.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Random;

/**
 * Grey smoke rising and spreading.
 */
public class SmokeParticle extends PixelParticle {

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit(Emitter emitter, int index, float x, float y) {
			emitter.recycle(SmokeParticle.class).reset(x, y);
		}
	};

	public SmokeParticle() {
		super();
	}

	public void reset(float x, float y) {
		revive();

		this.x = x;
		this.y = y;

		color(0x222222);
		size(this.size = 4);

		speed.set(Random.Float(-4, 4), -Random.Float(8, 16));

		left = lifespan = Random.Float(0.6f, 1f);
		am = 1;
	}

	@Override
	public void update() {
		super.update();
		float p = left / lifespan;
		// p falls from 1 to 0. Above 0.8, alpha rises as (1 - p) * 5, so p 0.9 gives 0.5; after
		// that alpha follows p down to 0.
		am = p > 0.8f ? (1 - p) * 5 : p;
		// The base size field is never changed here, so the growth from 4 to 8 does not compound
		// from frame to frame.
		size(this.size * (2 - p));
	}
}
