/*
 * Throws 1-pixel sparks upward in an arc that falls back under an acceleration of 100, each living
 * 0.5 to 1 s. FACTORY recycles a particle, resets it and asks for light blending, while
 * resetStatic sets up a spark that does not move.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Random;

/**
 * Bright sparks flying out and falling.
 */
public class SparkParticle extends PixelParticle.Shrinking {

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit(Emitter emitter, int index, float x, float y) {
			emitter.recycle(SparkParticle.class).reset(x, y);
		}

		@Override
		public boolean lightMode() {
			return true;
		}
	};

	public SparkParticle() {
		super();
	}

	public void reset(float x, float y) {
		revive();

		this.x = x;
		this.y = y;

		color(0xFFFFFF);
		size(this.size = 1);

		// The angle lies between -π and 0, so the vertical speed is never positive; negative y is
		// up here, so no spark is launched downward.
		speed.polar(-Random.Float(3.1415926f), Random.Float(20, 40));
		acc.set(0, +100);

		left = lifespan = Random.Float(0.5f, 1.0f);
		am = 1;
	}

	/** A spark standing still where it is placed (for trails), fading away. */
	public void resetStatic(float x, float y) {
		revive();

		this.x = x;
		this.y = y;

		size(this.size = 1);
		speed.set(0);
		acc.set(0);

		left = lifespan = 0.5f;
	}
}
