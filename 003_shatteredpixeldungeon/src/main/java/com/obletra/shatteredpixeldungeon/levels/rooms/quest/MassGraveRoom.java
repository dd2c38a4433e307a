package com.obletra.shatteredpixeldungeon.levels.rooms.quest;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTileSheet;
import com.watabou.noosa.Tilemap;

import java.util.Arrays;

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
	public static class Bones extends CustomTilemap {

		{
			texture = Dungeon.level != null ? Dungeon.level.tilesTex() : null;
		}

		@Override
		public Tilemap create() {
			Tilemap v = super.create();
			int[] data = new int[tileW * tileH];
			Arrays.fill( data, DungeonTileSheet.FLOOR_DECO );
			v.map( data, tileW );
			return v;
		}

		@Override
		public String name( int tileX, int tileY ) {
			return Messages.get( this, "name" );
		}

		@Override
		public String desc( int tileX, int tileY ) {
			return Messages.get( this, "desc" );
		}
	}
}
