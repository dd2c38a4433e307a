/*
 * Bursts 2-pixel sparks outward in random directions at speed 16 to 32, fading linearly over 0.5
 * s. BURST recycles a pooled particle, resets it and asks for light blending.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Random;

/**
 * Sparks of every colour bursting out.
 */
public class RainbowParticle extends PixelParticle {

	public static final Emitter.Factory BURST = new Emitter.Factory() {
		@Override
		public void emit(Emitter emitter, int index, float x, float y) {
			emitter.recycle(RainbowParticle.class).reset(x, y);
		}

		@Override
		public boolean lightMode() {
			return true;
		}
	};

	public RainbowParticle() {
		super();
	}

	public void reset(float x, float y) {
		revive();

		this.x = x;
		this.y = y;

		// Any value below 0x1000000 fits the 24-bit RGB range, so each spark gets its own random
		// colour.
		color(Random.Int(0x1000000));
		size(this.size = 2);

		speed.polar(Random.Float(2 * 3.1415926f), Random.Float(16, 32));

		left = lifespan = 0.5f;
		am = 1;
	}

	@Override
	public void update() {
		super.update();
		am = left / lifespan;
	}
}
