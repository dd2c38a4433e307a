/*
 * Flies an item picture between two world points and runs a callback on arrival. Each reset
 * overload turns cells into raised tile centres and visuals into their centres, then hands off to
 * the PointF version, which sets the picture, angle and a PosTweener. While flying, update ripples
 * water under the path; onComplete ends the flight, kills the sprite and fires the callback.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.MissileWaterWake;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Visual;
import com.watabou.noosa.tweeners.PosTweener;
import com.watabou.noosa.tweeners.Tweener;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

/**
 * A thrown or shot item in flight: it flies from one point to another, turned along its path, and
 * calls back when it lands.
 */
public class MissileSprite extends ItemSprite implements Tweener.Listener {

	/** Flight speed in pixels per second. */
	private static final float SPEED = 240f;

	public Item item;
	protected Callback callback;

	// Wake left on water under the flight.
	private static final float WAKE_STEP = 6f;
	private boolean inFlight = false;
	private PointF lastCenter;
	private int lastWaterCell = -1;
	private float sinceWake = 0;

	public void reset( int from, int to, Item item, Callback listener ) {
		reset( DungeonTilemap.raisedTileCenterToWorld( from ), DungeonTilemap.raisedTileCenterToWorld( to ), item, listener );
	}

	public void reset( int from, Visual to, Item item, Callback listener ) {
		reset( DungeonTilemap.raisedTileCenterToWorld( from ), to.center(), item, listener );
	}

	public void reset( Visual from, int to, Item item, Callback listener ) {
		reset( from.center(), DungeonTilemap.raisedTileCenterToWorld( to ), item, listener );
	}

	public void reset( Visual from, Visual to, Item item, Callback listener ) {
		reset( from.center(), to.center(), item, listener );
	}

	public void reset( PointF from, PointF to, Item item, Callback listener ) {
		revive();

		this.item = item;
		if (item != null) {
			view( item );
		} else {
			// Without an item the SOMETHING placeholder frame is shown.
			view( ItemSpriteSheet.SOMETHING, null );
		}
		this.callback = listener;

		// The picture is centred on the flight line.
		point( new PointF( from.x - width() / 2, from.y - height() / 2 ) );
		// Offset so the picture's centre ends exactly on to.
		PointF dest = new PointF( to.x - width() / 2, to.y - height() / 2 );

		PointF d = PointF.diff( to, from );
		// Degrees of the flight line plus 45: flying right gives 45, flying down gives 135, since
		// y grows downward.
		angle = (float) (Math.atan2( d.y, d.x ) * 180 / Math.PI) + 45;
		flipHorizontal = false;
		// Clears motion left from an earlier flight so only the tweener moves the sprite.
		speed.set( 0 );
		acc.set( 0 );

		inFlight = true;
		lastCenter = center();
		lastWaterCell = -1;
		sinceWake = 0;

		// Distance over 240 px/s, at least 0.05 s: 48 px takes 0.2 s, a zero-length throw 0.05 s.
		float time = Math.max( 0.05f, d.length() / SPEED );
		PosTweener tweener = new PosTweener( this, dest, time );
		tweener.listener = this;
		if (parent != null) {
			parent.add( tweener );
		} else {
			point( dest );
			onComplete( tweener );
		}
	}

	@Override
	public void update() {
		super.update();
		if (inFlight && Dungeon.level != null) {
			leaveWake();
		}
	}

	/** Ripples the water the missile passes over: a splash on entering a water cell, then a trail. */
	private void leaveWake() {
		PointF c = center();
		float dx = c.x - lastCenter.x;
		float dy = c.y - lastCenter.y;
		lastCenter = c;

		int w = Dungeon.level.width();
		int col = (int) Math.floor( c.x / DungeonTilemap.SIZE );
		int row = (int) Math.floor( c.y / DungeonTilemap.SIZE );
		int cell = col + row * w;
		// The column is checked alone because col = w would wrap into the next row; cells past the
		// last row fail the length test.
		if (col < 0 || col >= w || row < 0 || cell >= Dungeon.level.length() || !Dungeon.level.water[cell]) {
			lastWaterCell = -1;
			return;
		}

		MissileWaterWake wake = GameScene.waterWake();
		if (wake == null) return;

		boolean entered = cell != lastWaterCell;
		sinceWake += (float) Math.hypot( dx, dy );
		// Besides the splash on entering, a mark every 6 px: at 4 px a frame, one mark every
		// second frame.
		if (entered || sinceWake >= WAKE_STEP) {
			wake.addWake( c.x, c.y, dx, dy, entered, entered );
			sinceWake = 0;
		}
		lastWaterCell = cell;
	}

	@Override
	public void onComplete( Tweener tweener ) {
		inFlight = false;
		kill();
		if (callback != null) {
			// Cleared before calling, so a second onComplete cannot run the same callback again.
			Callback cb = callback;
			callback = null;
			cb.call();
		}
	}
}
