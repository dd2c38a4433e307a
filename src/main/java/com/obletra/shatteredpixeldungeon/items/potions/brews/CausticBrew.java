/*
 * Shattering walks every level cell within RADIUS of the impact and skips solid ones. Visible
 * cells get a black splash, and any character standing there gets Ooze set to Ooze.DURATION.
 */
package com.obletra.shatteredpixeldungeon.items.potions.brews;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Ooze;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** A brew meant for throwing: it splashes caustic ooze over everything within 3 cells. */
public class CausticBrew extends Brew {

	public static final int RADIUS = 3;

	{
		image = ItemSpriteSheet.BREW_BLIZZARD;
		defaultAction = AC_THROW;
	}

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		for (int c = 0; c < Dungeon.level.length(); c++) {
			// Distance alone bounds the area, so a non-solid cell behind a wall but within 3 is
			// still hit.
			if (Dungeon.level.solid[c] || Dungeon.level.distance(cell, c) > RADIUS) continue;
			if (Dungeon.level.heroFOV[c]) {
				Splash.at(c, 0x000000, 5);
			}
			Char ch = Actor.findChar(c);
			// Any character in range is affected, the thrower included if it stands within 3
			// cells.
			if (ch != null) {
				Buff.affect(ch, Ooze.class).set(Ooze.DURATION);
			}
		}
	}
}
