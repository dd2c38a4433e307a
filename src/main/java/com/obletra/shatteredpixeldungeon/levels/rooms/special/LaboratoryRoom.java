package com.obletra.shatteredpixeldungeon.levels.rooms.special;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.newrooms.SmallSpecialRoom;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;

/** A small room round an alchemy pot, where the hero brews the recipes. */
public class LaboratoryRoom extends SmallSpecialRoom {

	@Override
	protected void paintInside( Level level, Door entrance ) {
		Painter.set( level, level.pointToCell( center() ), Terrain.ALCHEMY );
	}
}
