package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;

/**
 * A portal that keeps working: the first time it goes off it picks a place on the floor, and
 * from then on it always sends whoever stands on or next to it there.
 */
public class GatewayTrap extends Trap {

	{
		color = 4;
		shape = 6;

		disarmedByActivation = false;
	}

	private int telePos = -1;

	@Override
	public void activate() {
		for (int i : PathFinder.NEIGHBOURS9) {
			Char ch = Actor.findChar( pos + i );
			if (ch == null || ch.properties().contains( Char.Property.IMMOVABLE )) continue;

			if (telePos == -1 || Dungeon.level.solid[telePos]) {
				telePos = Dungeon.level.randomRespawnCell( ch );
				if (telePos == -1) return;
			}
			int dest = telePos;
			if (Actor.findChar( dest ) != null) {
				dest = -1;
				for (int n : PathFinder.NEIGHBOURS8) {
					int c = telePos + n;
					if (Dungeon.level.passable[c] && !Dungeon.level.pit[c] && Actor.findChar( c ) == null) {
						dest = c;
						break;
					}
				}
				if (dest == -1) continue;
			}
			ScrollOfTeleportation.appear( ch, dest );
			Dungeon.level.occupyCell( ch );
		}
		if (Dungeon.hero != null) Dungeon.observe();
	}

	private static final String TELE_POS = "tele_pos";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( TELE_POS, telePos );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		telePos = bundle.getInt( TELE_POS );
	}
}
