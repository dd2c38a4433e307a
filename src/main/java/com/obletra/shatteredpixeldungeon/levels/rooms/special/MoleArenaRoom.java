/*
 * Paints a plain floor, scatters decoration over the inner tiles, and places up to three mole
 * miners on distinct random cells. Traps are never allowed in the room.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.special;

import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.MoleMiner;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.watabou.utils.Point;
import com.watabou.utils.Random;

/** The ranger's mole quest: a dug-up room where three mole miners are at work. */
public class MoleArenaRoom extends SpecialRoom {

	@Override
	public int minWidth() {
		return 7;
	}

	@Override
	public int minHeight() {
		return 7;
	}

	@Override
	public void paint( Level level ) {
		paintPlain( level, Terrain.EMPTY );

		// Each tile strictly inside the room bounds has a one-in-four chance. With left 0 and
		// right 6, x runs from 1 to 5.
		for (int y = top + 1; y < bottom; y++) {
			for (int x = left + 1; x < right; x++) {
				if (Random.Int( 4 ) == 0) {
					Painter.set( level, x, y, Terrain.EMPTY_DECO );
				}
			}
		}

		int placed = 0;
		// The loop ends once three moles are placed or after 50 tries. A try that lands on an
		// occupied cell still counts, so a crowded room can end up with fewer than three.
		for (int tries = 0; placed < 3 && tries < 50; tries++) {
			Point p = random( 1 );
			int cell = level.pointToCell( p );
			// findMob keeps two moles from sharing one cell.
			if (level.findMob( cell ) != null) continue;
			MoleMiner mole = new MoleMiner();
			mole.pos = cell;
			level.mobs.add( mole );
			placed++;
		}
	}

	@Override
	public boolean canPlaceTrap( Point p ) {
		return false;
	}
}
