/*
 * Lifts black 3-pixel particles upward at speed 8 to 24, with a sideways drift of up to 4 either
 * way, for 0.4 to 0.8 s. The UP factory recycles a pooled particle and resets it, with default
 * blending since it does not override lightMode.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Random;

/**
 * Dark wisps rising.
 */
public class ShadowParticle extends PixelParticle.Shrinking {

	public static final Emitter.Factory UP = new Emitter.Factory() {
		@Override
		public void emit(Emitter emitter, int index, float x, float y) {
			emitter.recycle(ShadowParticle.class).reset(x, y);
		}
	};

	public ShadowParticle() {
		super();
	}

	public void reset(float x, float y) {
		revive();

		this.x = x;
		this.y = y;

		color(0x000000);
		size(this.size = 3);

		speed.set(Random.Float(-4, 4), -Random.Float(8, 24));

		left = lifespan = Random.Float(0.4f, 0.8f);
		am = 1;
	}
}
