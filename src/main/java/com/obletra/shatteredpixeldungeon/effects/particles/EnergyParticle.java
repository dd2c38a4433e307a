/*
 * Creates pale motes that move at speed 8 to 24 in a random direction, with no acceleration, and
 * fade out over 0.2 to 0.6 s. The factory recycles a pooled particle, resets it and asks for light
 * blending.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Random;

/**
 * Motes of energy drawn in towards their point.
 */
public class EnergyParticle extends PixelParticle {

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit(Emitter emitter, int index, float x, float y) {
			emitter.recycle(EnergyParticle.class).reset(x, y);
		}

		@Override
		public boolean lightMode() {
			return true;
		}
	};

	public EnergyParticle() {
		super();
	}

	public void reset(float x, float y) {
		revive();

		this.x = x;
		this.y = y;

		color(0xFFFFAA);
		size(this.size = 2);

		// A negative length points the velocity opposite the random angle, which is still a
		// uniformly random direction.
		speed.polar(Random.Float(2 * 3.1415926f), -Random.Float(8, 24));

		left = lifespan = Random.Float(0.2f, 0.6f);
		am = 1;
	}

	@Override
	public void update() {
		super.update();
		am = left / lifespan;
	}
}
