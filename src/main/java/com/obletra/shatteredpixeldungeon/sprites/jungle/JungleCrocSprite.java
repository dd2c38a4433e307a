package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.AlbinoCroc;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.JungleCroc;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.utils.Callback;

/**
 * The croc reads in three idle states, all from croc.png (58x26 frames):
 *
 *   surfaced  (row 0) -- slowly turning, scanning.
 *   submerged (row 3, frames 0-1) -- only the eyes break the water.
 *   warned    (row 3, frame 2) -- eyes up, watching.
 */
public class JungleCrocSprite extends JungleSprite {

	private Animation surfaceIdle, submergedIdle, warnIdle;
	private Animation snap, roll;

	/** Seconds of slide per cell of distance. */
	public static final float SLIDE_TIME_PER_CELL = 0.08f;

	public JungleCrocSprite() {
		super();

		// The frame size is 58x26, and the body box is measured from row 0, the surfaced loop.
		sheet("croc.png", 58, 26);
		displayScale(0.75f);

		surfaceIdle   = row (5f, true, 0, 4); // slow turn, scanning
		submergedIdle = frames(2f, true, 3, 0, 1); // the eyes drift
		warnIdle      = frames(1f, true, 3, 2); // eyes up, watching
		idle = surfaceIdle;

		run = row(12f, true, 1, 8);     // the glide (8 frames)
		attack = row(12f, false, 2, 4); // a snap
		// This is a separate instance from attack, so only the bite is marked one-shot and returns
		// to idle on completion.
		snap = oneShot(row(12f, false, 2, 4)); // the bite, one-shot
		roll = row(14f, false, 2, 4);          // the death roll

		die = row(4f, false, 4, 3);

		play(idle);
	}

	@Override
	public void linkVisuals(Char ch) {
		super.linkVisuals(ch);

		// the albino uses its own pale texture
		if (ch instanceof AlbinoCroc) {
			// The film is still cut from croc.png, so the albino sheet must share its frame layout
			// and size.
			texture(DIR + "croc_albino.png");
			play(idle, true);
		}

		// state is derived from the mob on every (re)bind.
		if (ch instanceof JungleCroc) {
			JungleCroc croc = (JungleCroc)ch;
			if (croc.isWarned()) {
				warn();
			} else {
				setSubmerged(croc.submerged);
			}
		}
	}

	/** Switches the idle loop between surfaced and submerged. */
	public void setSubmerged(boolean sub) {
		idle = sub ? submergedIdle : surfaceIdle;
		play(idle, true);
	}

	/** Idle with eyes up. */
	public void warn() {
		idle = warnIdle;
		play(idle, true);
	}

	/** True between slide()/snap()/deathRoll() and their callback. */
	private boolean waitingNext = false;

	/**
	 * Animates a slide as timed jumps along the path (start cell first).
	 * onArrive runs when it stops.
	 */
	public void slide(final int[] path, final int count, final Callback onArrive) {
		// Idle is set to surfaced so that whatever follows the move settles into the surfaced
		// loop, not submerged or warned.
		idle = surfaceIdle;
		waitingNext = true;
		slideFrom(path, 0, count, onArrive);
	}

	private void slideFrom(final int[] path, final int i, final int count, final Callback onArrive) {
		// A path of count cells makes count-1 hops. A count of 0 or 1 still clears waitingNext and
		// runs onArrive at once.
		if (i + 1 >= count) {
			waitingNext = false;
			if (onArrive != null) onArrive.call();
			return;
		}
		play(run);
		// The distance is floored at one cell, so a 3-cell hop takes 0.24s and even a zero-length
		// hop takes 0.08s.
		float d = Math.max(1f, Dungeon.level.trueDistance(path[i], path[i + 1]));
		jump(path[i], path[i + 1], 0, d * SLIDE_TIME_PER_CELL, new Callback() {
			@Override
			public void call() {
				// Each hop starts only when the previous jump lands, so hops never overlap.
				slideFrom(path, i + 1, count, onArrive);
			}
		});
	}

	/** The strike: one snap animation, onBite when it finishes. */
	public synchronized void snap(int cell, final Callback onBite) {
		idle = surfaceIdle;
		if (ch != null) turnTo(ch.pos, cell);
		waitingNext = true;
		animCallback = new Callback() {
			@Override
			public void call() {
				waitingNext = false;
				idle();
				if (onBite != null) onBite.call();
			}
		};
		play(snap, true);
	}

	/**
	 * The death roll: two rolls. onFirst runs after the first; if the croc
	 * and the victim are both still alive, the croc turns on the victim and
	 * rolls again, then onSecond runs. Otherwise onSecond runs at once.
	 */
	public synchronized void deathRoll(final Char victim, final Callback onFirst, final Callback onSecond) {
		idle = surfaceIdle;
		if (ch != null && victim != null) turnTo(ch.pos, victim.pos);
		waitingNext = true;
		animCallback = new Callback() {
			@Override
			public void call() {
				if (onFirst != null) onFirst.call();
				// either side gone: finish without the second roll
				if (ch == null || !ch.isAlive() || victim == null || !victim.isAlive()) {
					waitingNext = false;
					// Only a living croc is sent to idle, so a dying croc keeps its death
					// animation.
					if (ch != null && ch.isAlive()) idle();
					if (onSecond != null) onSecond.call();
					return;
				}
				// This takes the same lock as snap() and deathRoll() while the second stage is
				// installed.
				synchronized (JungleCrocSprite.this) {
					turnTo(ch.pos, victim.pos);
					if (visible) PixelScene.shake(1f, 0.22f);
					animCallback = new Callback() {
						@Override
						public void call() {
							waitingNext = false;
							idle();
							if (onSecond != null) onSecond.call();
						}
					};
					play(roll, true);
				}
			}
		};
		play(roll, true);
	}

	@Override
	public void kill() {
		// The flag is read before clearing, because the pending callback is dropped and ch.next()
		// is called in its place.
		boolean release = waitingNext;
		waitingNext = false;
		animCallback = null;
		super.kill();
		if (release && ch != null) ch.next();
	}

	@Override
	public void destroy() {
		// Unlike kill(), this drops any pending callback without calling ch.next().
		waitingNext = false;
		animCallback = null;
		super.destroy();
	}
}
