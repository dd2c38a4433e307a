package com.obletra.shatteredpixeldungeon.levels.rooms.quest;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/** A room strewn with old bones behind a barricade. Kept so that older saves still load it. */
public class MassGraveRoom extends SpecialRoom {

	@Override
	public void paint( Level level ) {
		Painter.fill( level, this, Terrain.WALL );
		Painter.fill( level, this, 1, Terrain.EMPTY_SP );

		Door entrance = entrance();
		entrance.set( Door.Type.BARRICADE );

		Bones b = new Bones();
		b.setRect( left + 1, top, width() - 2, height() - 1 );
		level.customTiles.add( b );
	}

	/** The bones lying over the room's floor. */
	public static class Bones extends FloorMarking {

		@Override
		public String desc( int tileX, int tileY ) {
			return Messages.get( this, "desc" );
		}
	}
}
