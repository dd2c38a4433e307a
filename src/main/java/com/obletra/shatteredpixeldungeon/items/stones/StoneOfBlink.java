package com.obletra.shatteredpixeldungeon.items.stones;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** Carries its thrower to where it lands (the last free cell of its flight). */
public class StoneOfBlink extends Runestone {

	{
		image = ItemSpriteSheet.SOMETHING;
	}

	private static Ballistica throwPath;

	@Override
	public int throwPos(Hero user, int dst) {
		throwPath = new Ballistica(user.pos, dst, Ballistica.PROJECTILE);
		return super.throwPos(user, dst);
	}

	@Override
	protected void activate(int cell) {
		// A stone stopped by someone lands the thrower on the cell before them.
		if (Actor.findChar(cell) != null && throwPath != null && throwPath.dist > 0) {
			cell = throwPath.path.get(throwPath.dist - 1);
		}
		throwPath = null;
		if (Actor.findChar(cell) == null && Dungeon.level.passable[cell]) {
			ScrollOfTeleportation.appear(curUser, cell);
			Dungeon.level.occupyCell(curUser);
		}
	}
}
