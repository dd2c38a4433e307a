/*
 * Each particle is a small, rotating brown rectangle thrown sideways and upward, pulled down by
 * constant acceleration into an arc, then faded over the last part of its life. FACTORY recycles
 * pooled instances and reinitializes them through reset.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Random;

/**
 * 木屑粒子：往侧上方喷出几粒棕色木块，
 * 沿抛物线落下并渐隐淡出。
 */
public class WoodParticle extends PixelParticle {

	// 木块棕色调
	public static final int[] WOOD_COLORS = {
			0xE8AC68, 0xD49454, 0xC27E3E, 0xA8652E,
			0x8A4E20, 0x6D3B16, 0x52290D, 0xF0BF82
	};

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
			( (WoodParticle)emitter.recycle(WoodParticle.class) ).reset( x, y );
		}
	};

	public WoodParticle() {
		super();
		origin.set( 0.5f );
	}

	public void reset( float x, float y ) {
		revive();

		this.x = x;
		this.y = y;

		// 随机木块色 + 参差大小
		color( WOOD_COLORS[Random.Int( WOOD_COLORS.length )] );
		float w = Random.Float( 1.1f, 1.6f );
		float h = Random.Float( 1.6f, 2.5f );
		size( w, h );

		lifespan = Random.Float( 0.35f, 0.55f );
		left = lifespan;

		// 沿水平散开 + 略向上飞 → 抛物线落下
		speed.x = Random.Float( -38, 38 );
		speed.y = Random.Float( -65, -25 );
		acc.set( 0, 160 );

		angle = Random.Float( 360 );
		angularSpeed = Random.Float( -360, 360 );

		// Alpha must be reset because a recycled particle keeps the faded value from its previous
		// life.
		am = 1;
	}

	@Override
	public void update() {
		super.update();
		// 最后 40% 生命线性淡出
		if (left < lifespan * 0.4f) {
			// E.g. with lifespan 0.5, fading starts once left drops below 0.2, and left 0.1 gives
			// alpha 0.5.
			am = left / (lifespan * 0.4f);
		}
	}
}
