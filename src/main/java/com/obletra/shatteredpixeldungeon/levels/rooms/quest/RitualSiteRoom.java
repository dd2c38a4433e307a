package com.obletra.shatteredpixeldungeon.levels.rooms.quest;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.StandardRoom;
import com.watabou.utils.Point;

/** A ring of candles around a marked floor. Kept so that older saves still load it. */
public class RitualSiteRoom extends StandardRoom {

	@Override
	public int minWidth() {
		return Math.max( super.minWidth(), 5 );
	}

	@Override
	public int minHeight() {
		return Math.max( super.minHeight(), 5 );
	}

	@Override
	public void paint( Level level ) {
		paintPlain( level, Terrain.EMPTY );

		Point c = center();
		RitualMarker vis = new RitualMarker();
		vis.pos( c.x - 1, c.y - 1 );
		vis.tileW = 3;
		vis.tileH = 3;
		level.customTiles.add( vis );
		Painter.fill( level, c.x - 1, c.y - 1, 3, 3, Terrain.EMPTY_DECO );
	}

	/** The marking on the ritual floor. */
	public static class RitualMarker extends FloorMarking {
	}
}
