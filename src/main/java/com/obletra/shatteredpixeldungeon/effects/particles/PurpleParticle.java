/*
 * Bursts 2-pixel sparks outward in random directions at speed 16 to 32 with no acceleration. Each
 * spark gets a colour picked between the two given ones and fades linearly over a random life of
 * 0.3 to 0.6 s. The BURST factory recycles a pooled particle, resets it and asks for light
 * blending.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.ColorMath;
import com.watabou.utils.Random;

/**
 * Purple sparks bursting out.
 */
public class PurpleParticle extends PixelParticle {

	public static final Emitter.Factory BURST = new Emitter.Factory() {
		@Override
		public void emit(Emitter emitter, int index, float x, float y) {
			emitter.recycle(PurpleParticle.class).reset(x, y);
		}

		@Override
		public boolean lightMode() {
			return true;
		}
	};

	public PurpleParticle() {
		super();
	}

	public void reset(float x, float y) {
		revive();

		this.x = x;
		this.y = y;

		color(ColorMath.random(0x1c2a62, 0x8e3ebd));
		size(this.size = 2);

		speed.polar(Random.Float(2 * 3.1415926f), Random.Float(16, 32));

		left = lifespan = Random.Float(0.3f, 0.6f);
		am = 1;
	}

	@Override
	public void update() {
		super.update();
		am = left / lifespan;
	}
}
