/*
 * Runs as a one-shot actor at effect priority that moves a character's sprite to another cell. If
 * either cell is in the hero's view and the sprite has a parent, act() adds an Effect and returns
 * false so the turn queue waits. The Effect first waits out the delay, then slides the sprite
 * while decelerating. It then snaps the sprite to the end, resumes the queue with Actor.next() and
 * calls the callback. In any other case the sprite is placed at once and the callback runs
 * immediately.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

/**
 * A character shoved from one cell to another: its sprite slides over (after an optional
 * delay) while the turn queue waits, then the callback runs.
 */
public class Pushing extends Actor {

	private static final float DEFAULT_DURATION = 0.15f;

	private final CharSprite sprite;
	private final int from;
	private final int to;

	private final Callback callback;
	private final float duration;
	private final float delay;

	{
		actPriority = VFX_PRIO;
	}

	public Pushing(Char ch, int from, int to) {
		this(ch, from, to, null);
	}

	public Pushing(Char ch, int from, int to, Callback callback) {
		this(ch, from, to, callback, DEFAULT_DURATION, 0);
	}

	public Pushing(Char ch, int from, int to, Callback callback, float duration, float delay) {
		this.sprite = ch.sprite;
		this.from = from;
		this.to = to;
		this.callback = callback;
		this.duration = duration;
		this.delay = delay;
	}

	@Override
	protected boolean act() {

		// The actor is removed first, so it acts only once whichever branch follows.
		Actor.remove(this);

		if (sprite != null && sprite.parent != null
				&& (Dungeon.level.heroFOV[from] || Dungeon.level.heroFOV[to])) {
			sprite.parent.add(new Effect());
			//the queue waits until the slide is over
			return false;
		}

		if (sprite != null) sprite.place(to);
		if (callback != null) callback.call();
		return true;
	}

	/** Moves the sprite along the line between the two cells. */
	private class Effect extends Visual {

		private final PointF end;

		private float waited = 0;
		private float time = 0;

		Effect() {
			super(0, 0, 0, 0);

			point(sprite.worldToCamera(from));
			end = sprite.worldToCamera(to);

			// A start speed of 2d/T with a deceleration of 2d/T² covers exactly d in time T and
			// ends at rest. For 32 pixels in 0.15 s, the start speed is about 427 and the sprite
			// stops at the end point.
			speed.set(2 * (end.x - x) / duration, 2 * (end.y - y) / duration);
			acc.set(-speed.x / duration, -speed.y / duration);
		}

		@Override
		public void update() {
			if (waited < delay) {
				waited += Game.elapsed;
				return;
			}

			super.update();

			if ((time += Game.elapsed) < duration) {

				sprite.x = x;
				sprite.y = y;

			} else {

				sprite.point(end);

				killAndErase();
				Actor.next();
				if (callback != null) {
					callback.call();
				}
			}
		}
	}
}
