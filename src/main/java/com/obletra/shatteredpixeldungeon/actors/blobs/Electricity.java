/*
 * Charge that spreads by its own rule. Each evolve pass scans the area plus a one-cell border.
 * Charge flows one step lower into 4-neighbour water cells. Chars in charged cells are paralysed,
 * and on odd amounts they are also damaged. Each cell then keeps one less than it had, and volume
 * is recounted from off.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

/**
 * Electric charge in the air: stuns and shocks whoever stands in it, and runs along water.
 */
public class Electricity extends Blob implements Elements, Hero.Doom {

	@Override
	protected void evolve() {

		boolean[] water = Dungeon.level.water;
		int cell;
		for (int i = area.left - 1; i <= area.right; i++) {
			for (int j = area.top - 1; j <= area.bottom; j++) {
				cell = i + j * Dungeon.level.width();
				if (!Dungeon.level.insideMap( cell )) continue;
				if (cur[cell] > 0) {

					// current runs through water to the neighbouring water cells
					if (water[cell]) {
						for (int n : PathFinder.NEIGHBOURS4) {
							// A water neighbour takes charge only if both its current and its next
							// amount are below the source minus one. For example, charge 5 gives 4
							// to a neighbour that holds under 5 and has no next amount of 4 or
							// more yet.
							if (water[cell + n] && cur[cell + n] < cur[cell] && off[cell + n] < cur[cell] - 1) {
								off[cell + n] = cur[cell] - 1;
								// The area is widened to include the newly charged cell so it
								// falls inside the scanned bounds.
								area.union( (cell + n) % Dungeon.level.width(), (cell + n) / Dungeon.level.width() );
							}
						}
					}

					Char ch = Actor.findChar( cell );
					if (ch != null && !ch.isImmune( this.getClass() )) {
						Buff.prolong( ch, Paralysis.class, 1f );
						// Only odd amounts deal damage, so a cell losing one per turn hurts every
						// other turn. The damage is a random float below 2 plus a fifth of scaling
						// depth, rounded.
						if (cur[cell] % 2 == 1) {
							ch.damage( Math.round( Random.Float( 2 + Dungeon.scalingDepth() / 5f ) ), this );
						}
					}

					off[cell] = Math.max( off[cell], cur[cell] - 1 );
				}
			}
		}

		// Volume is summed afresh after all writes, since water flow can raise off in cells the
		// first loop already passed.
		volume = 0;
		for (int i = area.left - 1; i <= area.right; i++) {
			for (int j = area.top - 1; j <= area.bottom; j++) {
				cell = i + j * Dungeon.level.width();
				if (Dungeon.level.insideMap( cell )) volume += off[cell];
			}
		}
	}

	@Override
	public void onDeath() {
		Dungeon.fail( this );
		GLog.n( Messages.get( this, "ondeath" ) );
	}

	@Override
	public String getElement() {
		return ELECTRICITY_ELEMENT;
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
