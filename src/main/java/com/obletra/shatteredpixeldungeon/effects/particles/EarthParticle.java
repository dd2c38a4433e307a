/*
 * Spawns short-lived crumbs that rise and fall back under gravity while fading out. Each factory
 * takes a pooled particle from the emitter through recycle and sets it up with reset. The update
 * override then ties alpha to the life that remains.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.ColorMath;
import com.watabou.utils.Random;

/**
 * Dirt crumbs falling from the ground; SMALL ones are finer.
 */
public class EarthParticle extends PixelParticle {

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit(Emitter emitter, int index, float x, float y) {
			emitter.recycle(EarthParticle.class).reset(x, y);
		}
	};

	public static final Emitter.Factory SMALL = new Emitter.Factory() {
		@Override
		public void emit(Emitter emitter, int index, float x, float y) {
			EarthParticle p = emitter.recycle(EarthParticle.class);
			p.reset(x, y);
			// This has to stay after reset, which always sets size 2, or the smaller size would be
			// overwritten.
			p.size(p.size = 1);
		}
	};

	public EarthParticle() {
		super();
	}

	public void reset(float x, float y) {
		revive();

		this.x = x;
		this.y = y;

		color(ColorMath.random(0x444444, 0x777766));
		size(this.size = 2);

		speed.set(Random.Float(-8, 8), Random.Float(-24, -8));
		acc.set(0, 64);

		left = lifespan = 0.5f;
		am = 1;
	}

	@Override
	public void update() {
		super.update();
		// Alpha falls linearly with remaining life; 0.25 s left of 0.5 s gives am 0.5.
		am = left / lifespan;
	}
}
