package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.journal.Notes;

/**
 * A non-hostile character the hero talks to. It stands still, gives no experience and does not
 * answer to noise.
 */
public abstract class NPC extends Mob {

	{
		HP = HT = 1;
		EXP = 0;

		alignment = Alignment.NEUTRAL;
		state = PASSIVE;
	}

	@Override
	protected boolean act() {
		// The hero's journal marks where it met this character.
		if (landmark() != null && Dungeon.level != null && Dungeon.level.heroFOV[pos]) {
			Notes.add( landmark() );
		}
		return super.act();
	}

	@Override
	public void beckon( int cell ) {
	}

	/** The journal entry this character marks on its floor, if any. */
	public Notes.Landmark landmark() {
		return null;
	}
}
