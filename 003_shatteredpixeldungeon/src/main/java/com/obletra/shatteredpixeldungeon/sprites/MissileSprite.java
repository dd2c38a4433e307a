package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.items.Item;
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
			view( ItemSpriteSheet.SOMETHING, null );
		}
		this.callback = listener;

		// The picture is centred on the flight line.
		point( new PointF( from.x - width() / 2, from.y - height() / 2 ) );
		PointF dest = new PointF( to.x - width() / 2, to.y - height() / 2 );

		PointF d = PointF.diff( to, from );
		angle = (float) (Math.atan2( d.y, d.x ) * 180 / Math.PI) + 45;
		flipHorizontal = false;
		speed.set( 0 );
		acc.set( 0 );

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
	public void onComplete( Tweener tweener ) {
		kill();
		if (callback != null) {
			Callback cb = callback;
			callback = null;
			cb.call();
		}
	}
}
