package com.obletra.shatteredpixeldungeon.levels.newrooms;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.DarkStatueTile;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.watabou.utils.Point;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

/** A dark statue keeps watch over a trinket laid on a pedestal before it. */
public class StatueTrinketRoom extends SmallSpecialRoom {

	@Override
	protected void paintInside( Level level, Door entrance ) {
		Point c = center();
		//the statue stands on the far side of the centre from the door, the pedestal before it
		int dy = (entrance != null && entrance.y == bottom) ? -1 : 1;
		Point statue = new Point( c.x, c.y + dy );
		int statueCell = level.pointToCell( statue );
		Painter.set( level, statueCell, Terrain.STATUE_SP );
		level.customTiles.add( new DarkStatueTile( statueCell, level.width() ) );

		int pedestal = level.pointToCell( c );
		Painter.set( level, pedestal, Terrain.PEDESTAL );

		Class<?>[] pool = EquipTrinket.randomPool();
		if (pool.length > 0) {
			Item trinket = ((Item) Reflection.newInstance( pool[Random.Int( pool.length )] )).random();
			level.drop( trinket, pedestal );
		}
	}
}
