/*
 * Thrown, it clears blobs near the impact cell; drunk, it grants BlobImmunity for 20. The static
 * purify takes the distance as a parameter, so other potions can reuse it with a wider reach.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.buffs.BlobImmunity;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class PotionOfPurity extends Potion {

	public static final int DISTANCE = 3;

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		if (Dungeon.level.heroFOV[cell]) identify();
		purify(cell, DISTANCE);
	}

	/** Clears every gas and fire within the given distance of the cell. */
	public static void purify(int cell, int distance) {
		// A level without a blob map has nothing to clear.
		if (Dungeon.level.blobs == null) return;
		// Iterates over an array copy of the blob collection, so the loop does not walk the live
		// collection while clearing.
		for (Blob blob : Dungeon.level.blobs.values().toArray(new Blob[0])) {
			for (int c = 0; c < Dungeon.level.length(); c++) {
				// Only cells that hold some of this blob are cleared, and the bound is level
				// distance alone, with no wall check here; with DISTANCE 3, a cell 3 away is
				// cleared and one 4 away is not.
				if (blob.cur[c] > 0 && Dungeon.level.distance(cell, c) <= distance) {
					blob.clear(c);
				}
			}
		}
	}

	@Override
	public void apply(Hero hero) {
		identify();
		Buff.prolong(hero, BlobImmunity.class, 20f);
		GLog.i(Messages.get(this, "protected"));
	}
}
