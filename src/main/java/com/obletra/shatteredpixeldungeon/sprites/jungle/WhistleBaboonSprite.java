package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.BlowDartFX;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

// Sheet baboon.png, 46x30 frames, drawn at 0.75 scale. Rows: 0 idle,
// 1 run, 2 whistle, 3 shot, 4 hop, 5 death.
// Non-adjacent attacks throw a blow dart from the muzzle. A hop rides
// jump() and can carry a queued shot that fires on landing.
public class WhistleBaboonSprite extends JungleSprite {

	// hop frame at which the jump starts
	private static final int HOP_LIFTOFF = 2;
	private static final int HOP_LAND = 5;

	// muzzle position in frame pixels
	private static final float MUZZLE_X = 43f;
	private static final float MUZZLE_Y = 16f;

	// dart flight time, in frames of the shot animation
	private static final int SHOT_RELEASE_FRAME = 3;

	private Animation whistle, shot, hop;

	// -1 when unset
	private int hopFrom = -1, hopTo = -1, shotCell = -1;

	public WhistleBaboonSprite() {
		super();

		sheet("baboon.png", 46, 30);
		displayScale(0.75f);

		idle = row(6, true, 0, 8);
		run = row(12, true, 1, 4);
		whistle = oneShot(row(10, false, 2, 8));
		shot = oneShot(row(16, false, 3, 8));
		hop = anchored(oneShot(row(16, false, 4, 8)));
		attack = frames(14, false, 3, 0,1,2,7);
		die = row(10, false, 5, 12);

		play(idle);
	}

	public void whistle( int cell ) {
		playOnce(whistle, cell);
	}

	public void hop( int from, int to ) {
		turnTo(to, from);
		// the jump itself is started from update() once the liftoff frame is reached
		play(hop, true);
		hopFrom = from;
		hopTo = to;
		// Set under the sprite's monitor, matching the notifyAll calls that clear it.
		synchronized (this) {
			isMoving = true;
		}
	}

	public void hopShot( int from, int to, int cell ) {
		// Queued before hop() so the shot is pending when the landing callback runs.
		shotCell = cell;
		hop(from, to);
	}

	// Fires the shot queued by hopShot, if any.
	private void fireQueuedShot() {
		int cell = shotCell;
		// Cleared before use so a queued shot fires at most once.
		shotCell = -1;
		if (cell == -1) return;
		if (ch == null) return;
		// A dead baboon skips the shot; next() still releases its turn.
		if (!ch.isAlive()) {
			ch.next();
			return;
		}
		if (parent == null) {
			// With no parent there is nothing to draw, so the attack completes right away.
			ch.onAttackComplete();
			return;
		}
		shoot(cell);
	}

	// Releases any pending hop and queued shot so the actor is not left waiting.
	@Override
	public void kill() {
		if (hopTo != -1) {
			hopTo = -1;
			hopFrom = -1;
			synchronized (this) {
				isMoving = false;
				notifyAll();
			}
		}
		if (shotCell != -1) {
			shotCell = -1;
			if (ch != null) ch.next();
		}
		super.kill();
	}

	private void shoot( int cell ) {
		// owner is captured for the callbacks below
		Char owner = ch;
		// the attack completes once the dart lands
		Callback done = new Callback() {
			public void call() {
				// Uses the captured owner, so the attack completes for this char even if ch
				// changes before the dart lands.
				if (owner != null) owner.onAttackComplete();
			}
		};
		if (owner == null || parent == null) {
			// Nothing to animate; completing at once keeps the actor from waiting.
			done.call();
			return;
		}

		turnTo(owner.pos, cell);
		play(shot, true);
		Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_baboon_dart.mp3", 0.92f, Random.Float(0.95f,1.05f));

		// muzzle in world px: sprite origin plus the frame-px offset times the render scale
		float ox = Math.round(x + drawOffsetX());
		float oy = Math.round(y);
		// Flipped frames mirror the muzzle: 46 - 43 = 3px from the left edge.
		float fx = flipHorizontal ? frameW - MUZZLE_X : MUZZLE_X;
		// At scale 0.75 the muzzle sits 43 * 0.75 = 32.25px right of ox.
		float mx = ox + fx * scale.x;
		float my = oy + MUZZLE_Y * scale.y;

		// aim at the occupant's sprite if there is one, else at the tile center
		float tx, ty;
		Char target = Actor.findChar(cell);
		if (target != null && target.sprite != null && target.sprite.parent != null) {
			PointF c = target.sprite.center();
			tx = c.x;
			ty = c.y;
		} else {
			PointF c = DungeonTilemap.tileToWorld(cell);
			tx = c.x + 8f;
			// One pixel above the tile center.
			ty = c.y + 8f - 1f;
		}
		BlowDartFX dart = (BlowDartFX) parent.recycle( BlowDartFX.class );
		if (GameHooks.tryBeginProjectileVisualIntercept(owner, cell, false)) {
			// intercepted: the dart flies to the midpoint, then back to the muzzle
			float midX = (mx + tx) * 0.5f;
			float midY = (my + ty) * 0.5f;
			float backX = mx;
			float backY = my;
			// Captured so the return dart is added to the same group the shot started in.
			Group hostGroup = parent;
			dart.reset(mx, my, midX, midY, SHOT_RELEASE_FRAME * shot.delay, new Callback() {
				@Override
				public void call() {
					GameHooks.onProjectileGateReached(owner, midX, midY);
					if (hostGroup != null) {
						BlowDartFX ret = (BlowDartFX) hostGroup.recycle(BlowDartFX.class);
						ret.reset(midX, midY, backX, backY, 0f, done);
					} else {
						done.call();
					}
				}
			});
		} else {
			// Flight lasts three shot frames: 3 * (1/16 s) = 0.1875 s.
			dart.reset(mx, my, tx, ty, SHOT_RELEASE_FRAME * shot.delay, done);
		}
	}

	@Override
	public void update() {
		super.update();
		// start the jump at the liftoff frame, or at once if the hop
		// animation was replaced or the sprite is paused
		if (hopTo != -1 && (paused || curAnim != hop || curFrame >= HOP_LIFTOFF)) {
			startHopJump();
		}
	}

	private void startHopJump() {
		int from = hopFrom, to = hopTo;
		// Cleared first so the jump starts only once per hop.
		hopTo = -1;
		hopFrom = -1;

		// keep the facing set in hop()
		boolean facing = flipHorizontal;
		jump( from, to, 2f, SHOT_RELEASE_FRAME * hop.delay, new Callback() {
			public void call() {
				synchronized (WhistleBaboonSprite.this) {
					isMoving = false;
					WhistleBaboonSprite.this.notifyAll();
				}
				// isMoving is cleared and waiters woken before the queued shot fires.
				fireQueuedShot();
			}
		});
		// jump() may change the facing; this restores it.
		flipHorizontal = facing;
	}

	@Override
	public void place( int cell ) {
		// placing the sprite cancels any pending hop
		if (hopTo != -1) {
			hopTo = -1;
			hopFrom = -1;
			synchronized (this) {
				isMoving = false;
				notifyAll();
			}
		}
		super.place(cell);
		// Snapping into place also fires any queued shot at once.
		fireQueuedShot();
	}

	@Override
	public void attack( int cell ) {
		// non-adjacent targets get a dart, adjacent ones the normal attack
		if (ch != null && parent != null && !Dungeon.level.adjacent(cell, ch.pos)) {
			shoot(cell);
		} else {
			super.attack(cell);
		}
	}
}
