package com.obletra.shatteredpixeldungeon.levels.rooms.quest;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.StandardRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.entrance.EntranceRoom;
import com.watabou.utils.Random;

/** A smithy: a forge floor scattered with embers. Kept so that older saves still load it. */
public class BlacksmithRoom extends StandardRoom {

	@Override
	public int minWidth() {
		return Math.max( super.minWidth(), 6 );
	}

	@Override
	public int minHeight() {
		return Math.max( super.minHeight(), 6 );
	}

	@Override
	public void paint( Level level ) {
		paintPlain( level, Terrain.EMPTY_SP );
		for (int y = top + 1; y < bottom; y++) {
			for (int x = left + 1; x < right; x++) {
				if (Random.Int( 5 ) == 0) {
					Painter.set( level, x, y, Terrain.EMBERS );
				}
			}
		}
	}

	/** The entrance room of the smithy's floor, with embers from the forge around the stairs. */
	public static class QuestEntrance extends EntranceRoom {

		@Override
		public void paint( Level level ) {
			super.paint( level );
			for (int y = top + 1; y < bottom; y++) {
				for (int x = left + 1; x < right; x++) {
					int cell = x + y * level.width();
					if (level.map[cell] == Terrain.EMPTY && Random.Int( 6 ) == 0) {
						Painter.set( level, cell, Terrain.EMBERS );
					}
				}
			}
		}
	}
}
