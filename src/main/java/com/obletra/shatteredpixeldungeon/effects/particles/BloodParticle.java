/*
 * Red one-pixel drops that fall with a downward acceleration of 40 and fade linearly over 0.8 s.
 * FACTORY emits them starting at rest. BURST resets them the same way and then throws them
 * sideways and upward.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Random;

/**
 * Blood drops: a slow trickle (FACTORY) or a burst from a wound (BURST).
 */
public class BloodParticle extends PixelParticle {

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit(Emitter emitter, int index, float x, float y) {
			emitter.recycle(BloodParticle.class).reset(x, y);
		}
	};

	public static final Emitter.Factory BURST = new Emitter.Factory() {
		@Override
		public void emit(Emitter emitter, int index, float x, float y) {
			emitter.recycle(BloodParticle.class).resetBurst(x, y);
		}
	};

	public BloodParticle() {
		super();
	}

	public void reset(float x, float y) {
		revive();

		this.x = x;
		this.y = y;

		color(0xCC0000);
		size(this.size = 1);

		speed.set(0);
		acc.set(0, +40);

		left = lifespan = 0.8f;
		am = 1;
	}

	private void resetBurst(float x, float y) {
		reset(x, y);
		// Called after reset(), so only the speed differs: up to 40 pixels per second left or
		// right, and up to 40 upward.
		speed.set(Random.Float(-40, 40), Random.Float(-40, 0));
	}

	@Override
	public void update() {
		super.update();
		am = left / lifespan;
	}
}
