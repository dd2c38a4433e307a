/*
 * Raises 2-pixel particles straight up at a random speed of 4 to 10 with no acceleration, fading
 * linearly over 0.5 to 1 s. The factory recycles a pooled particle, resets it and asks for light
 * blending.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Random;

/**
 * Motes of light drifting in a shaft of light.
 */
public class ShaftParticle extends PixelParticle {

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit(Emitter emitter, int index, float x, float y) {
			emitter.recycle(ShaftParticle.class).reset(x, y);
		}

		@Override
		public boolean lightMode() {
			return true;
		}
	};

	public ShaftParticle() {
		super();
	}

	public void reset(float x, float y) {
		revive();

		this.x = x;
		this.y = y;

		color(0xFFFFFF);
		size(this.size = 2);

		speed.set(0, -Random.Float(4, 10));

		left = lifespan = Random.Float(0.5f, 1f);
		am = 1;
	}

	@Override
	public void update() {
		super.update();
		// Alpha is the share of life left; 0.3 s left of 0.6 s gives half alpha.
		am = left / lifespan;
	}
}
