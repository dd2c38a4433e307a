/*
 * Flies a particle emitter in a straight line from a start point to a target, pouring coloured
 * MagicParticles every 0.01 s along the way. reset() places the emitter, stores the target, gets
 * the velocity and flight time from setSpeed(), and starts the trail. update() moves the emitter
 * each frame. When the flight time runs out, update() switches emission off and calls the
 * callback. The nested particle classes also offer factories for use by other emitters.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Visual;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

/**
 * A bolt of magic flying from one point to another, trailing particles of its type; the
 * callback runs on arrival.
 */
public class MagicMissile extends Emitter {

	private static final float SPEED = 200f;

	private Callback callback;

	private float sx;
	private float sy;
	private float time;
	/**
	 * setSpeed() measures from the current position to this point, so reset() must set it before
	 * setSpeed() is called.
	 */
	private PointF target;

	//missile types
	public static final int MAGIC_MISSILE = 0;
	public static final int FROST = 1;
	public static final int FIRE = 2;
	public static final int CORROSION = 3;
	public static final int FOLIAGE = 4;
	public static final int FORCE = 5;
	public static final int BEACON = 6;
	public static final int SHADOW = 7;
	public static final int RAINBOW = 8;
	public static final int EARTH = 9;
	public static final int WARD = 10;

	/** The trail colour of each type. */
	private static final int[] COLORS = {
			0xFFFFFF, 0x88CCFF, 0xFF6600, 0xAAAA44, 0x44CC44,
			0xDDDDDD, 0xFFFF88, 0x6600AA, 0xFF88FF, 0x886633, 0x8888FF
	};

	/**
	 * Here from and to are cell indices, converted to world points at the raised centre of their
	 * tiles.
	 */
	public void reset(int type, int from, int to, Callback callback) {
		reset(type,
				DungeonTilemap.raisedTileCenterToWorld(from),
				DungeonTilemap.raisedTileCenterToWorld(to),
				callback);
	}

	public void reset(int type, Visual from, int to, Callback callback) {
		reset(type,
				from.center(),
				DungeonTilemap.raisedTileCenterToWorld(to),
				callback);
	}

	public void reset(int type, PointF from, PointF to, Callback callback) {

		this.callback = callback;

		revive();

		x = from.x;
		y = from.y;
		// A zero-size emitter pours particles from a single point; size() can widen it afterwards.
		width = 0;
		height = 0;

		target = new PointF(to);
		setSpeed(SPEED);

		// Negative types fall back to the first colour, and types past the end of the table wrap
		// around. For example, type 12 uses COLORS[1].
		final int color = COLORS[Math.max(0, type) % COLORS.length];
		pour(new Emitter.Factory() {
			@Override
			public void emit(Emitter emitter, int index, float x, float y) {
				MagicParticle p = emitter.recycle(MagicParticle.class);
				p.reset(x, y);
				p.hardlight(color);
			}

			@Override
			public boolean lightMode() {
				return true;
			}
		}, 0.01f);
	}

	/** Sets the bolt's speed in pixels per second, for the rest of its flight. */
	public void setSpeed(float speed) {
		// The velocity points from the current position to the target, with length equal to speed.
		// The time is distance divided by speed, so 100 pixels at 200 gives 0.5 s. Called
		// mid-flight, this recomputes both values from the bolt's current position.
		PointF d = PointF.diff(target, new PointF(x, y));
		PointF v = new PointF(d).normalize().scale(speed);
		sx = v.x;
		sy = v.y;
		time = d.length() / speed;
	}

	public void size(float size) {
		// Shifts the corner by half the size so the emitter's area stays centred on the old point.
		x -= size / 2;
		y -= size / 2;
		width = height = size;
	}

	@Override
	public void update() {
		super.update();
		if (on) {
			float d = Game.elapsed;
			x += sx * d;
			y += sy * d;
			// Clearing on stops both the movement and further emission before the callback runs.
			if ((time -= d) <= 0) {
				on = false;
				if (callback != null) callback.call();
			}
		}
	}

	/** Shoots a bolt from a sprite to a cell, in the sprite's group. */
	public static MagicMissile boltFromChar(Group group, int type, Visual sprite, int to, Callback callback) {
		// Takes a dead missile from the group if one exists, otherwise creates a new one.
		MagicMissile missile = group.recycle(MagicMissile.class);
		missile.reset(type, sprite, to, callback);
		return missile;
	}

	/** A bright mote that fades; ATTRACTING motes fly in towards their point instead. */
	public static class MagicParticle extends PixelParticle {

		public static final Emitter.Factory FACTORY = new Factory() {
			@Override
			public void emit(Emitter emitter, int index, float x, float y) {
				emitter.recycle(MagicParticle.class).reset(x, y);
			}

			@Override
			public boolean lightMode() {
				return true;
			}
		};

		public static final Emitter.Factory ATTRACTING = new Factory() {
			@Override
			public void emit(Emitter emitter, int index, float x, float y) {
				emitter.recycle(MagicParticle.class).resetAttracting(x, y);
			}

			@Override
			public boolean lightMode() {
				return true;
			}
		};

		public MagicParticle() {
			super();

			color(0x88CCFF);
			lifespan = 0.5f;

			// The drift is chosen once per instance. reset() leaves speed unchanged, while
			// resetAttracting() overwrites it.
			speed.set(Random.Float(-10, +10), Random.Float(-10, +10));
		}

		public void reset(float x, float y) {
			revive();

			this.x = x;
			this.y = y;

			left = lifespan;
		}

		public void resetAttracting(float x, float y) {
			revive();

			//the mote starts at a distance and flies to the point
			PointF to = new PointF(x, y);
			float dist = Random.Float(16, 32);
			float angle = Random.Float(2 * 3.1415926f);
			this.x = to.x + (float) Math.cos(angle) * dist;
			this.y = to.y + (float) Math.sin(angle) * dist;
			// Speed is the offset divided by the lifespan, so the mote reaches the point just as
			// it expires. For example, a distance of 20 with a lifespan of 0.5 gives 40 pixels per
			// second.
			speed.set(to.x - this.x, to.y - this.y).scale(1 / lifespan);

			left = lifespan;
		}

		@Override
		public void update() {
			super.update();
			// alpha: 1 -> 0; size: 1 -> 4
			size(4 - (am = left / lifespan) * 3);
		}
	}

	/** A white mote that fades and shrinks. */
	public static class WhiteParticle extends PixelParticle {

		public static final Emitter.Factory FACTORY = new Factory() {
			@Override
			public void emit(Emitter emitter, int index, float x, float y) {
				emitter.recycle(WhiteParticle.class).reset(x, y);
			}

			@Override
			public boolean lightMode() {
				return true;
			}
		};

		public WhiteParticle() {
			super();

			lifespan = 0.4f;

			// Opacity is set once here and never changed by update().
			am = 0.5f;
		}

		public void reset(float x, float y) {
			revive();

			this.x = x;
			this.y = y;

			left = lifespan;
		}

		@Override
		public void update() {
			super.update();
			// size: 3 -> 0
			size((left / lifespan) * 3);
		}
	}
}
