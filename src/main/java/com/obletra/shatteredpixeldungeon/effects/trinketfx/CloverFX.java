/*
 * Shows a clover pop above an item heap that the hero can see. show checks the heap and level,
 * then, on the render thread, converts the heap cell to camera coordinates and starts a
 * CloverRaster at the item sprite's top centre.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.noosa.Game;
import com.watabou.utils.PointF;

public class CloverFX extends RasterFX {

	private CloverFX() {
		super( new CloverRaster() );
	}

	public static void show( Heap heap ) {
		if (heap == null || heap.sprite == null || Dungeon.level == null
				|| !Dungeon.level.heroFOV[heap.pos]) return;

		ItemSprite s = heap.sprite;
		int pos = heap.pos;
		Game.runOnRenderThread(() -> {
			// The sprite may have left the scene before this runs.
			if (s.parent == null) return;

			PointF p = s.worldToCamera( pos );
			CloverFX fx = new CloverFX();
			((CloverRaster)fx.raster).reset( Math.round( p.x + s.width() / 2f ), Math.round( p.y ) );
			fx.start();
		});
	}
}
