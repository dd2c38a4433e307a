package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

/**
 * Drops of a colour bursting from a point, in every direction or within a cone round a
 * direction (liquid, blood, sparks of a hit).
 */
public class Splash {

	public static void at(int cell, final int color, int n) {
		at(DungeonTilemap.tileCenterToWorld(cell), color, n);
	}

	public static void at(PointF p, final int color, int n) {
		at(p, -3.1415926f / 2, 3.1415926f * 2, color, n);
	}

	public static void at(int cell, float dir, float cone, final int color, int n) {
		at(DungeonTilemap.tileCenterToWorld(cell), dir, cone, color, n);
	}

	/** n drops flying out within 'cone' radians round the angle 'dir'. */
	public static void at(PointF p, final float dir, final float cone, final int color, int n) {

		if (n <= 0) {
			return;
		}

		Emitter emitter = GameScene.emitter();
		if (emitter == null) return;
		emitter.pos(p);

		emitter.burst(new SplashFactory(color, dir, cone), n);
	}

	private static class SplashFactory extends Emitter.Factory {

		private final int color;
		private final float dir;
		private final float cone;

		SplashFactory(int color, float dir, float cone) {
			this.color = color;
			this.dir = dir;
			this.cone = cone;
		}

		@Override
		public void emit(Emitter emitter, int index, float x, float y) {
			PixelParticle p = (PixelParticle) emitter.recycle(PixelParticle.Shrinking.class);

			p.reset(x, y, color, 4, Random.Float(0.5f, 1.0f));
			p.speed.polar(Random.Float(dir - cone / 2, dir + cone / 2), Random.Float(40, 80));
			p.acc.set(0, +100);
		}
	}
}
