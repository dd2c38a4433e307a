package com.obletra.shatteredpixeldungeon.levels.rooms.standard;

import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.watabou.utils.Point;
import com.watabou.utils.Random;

/**
 * The Study: a special-floor ring inside the walls, bookshelf clusters in
 * large rooms, and a central pedestal holding a prize item or a random
 * potion or scroll.
 */
public class StudyRoom extends StandardRoom {
	@Override
	public int minWidth()  { return Math.max(super.minWidth(),  7); }
	@Override
	public int minHeight() { return Math.max(super.minHeight(), 7); }

	@Override
	public float[] sizeCatProbs() {
		// Weights per size category. Normal is twice as likely as large, and the last weight is
		// zero, so that category is never rolled.
		return new float[]{2, 1, 0};
	}

	@Override
	public void paint(Level level) {
		Painter.fill(level, this, Terrain.WALL);
		Painter.fill(level, this, 1, Terrain.BOOKSHELF);
		Painter.fill(level, this, 2, Terrain.EMPTY_SP);

		// Clear a path from each door through the shelves.
		for (Door d : connected.values()) {
			// Depth 2 carves through the shelf ring at inset 1 to reach the special floor at inset
			// 2, so no door opens onto a shelf.
			Painter.drawInside(level, this, d, 2, Terrain.EMPTY_SP);
			d.set(Door.Type.REGULAR);
		}

		if (sizeCat == SizeCategory.LARGE) {
			// Four bookcase clusters in the corners
			int pillarW = (width()  - 7) / 2;
			int pillarH = (height() - 7) / 2;
			Painter.fill(level, left+3,      top+3,       pillarW, 1, Terrain.BOOKSHELF);
			Painter.fill(level, left+3,      top+3,       1,       pillarH, Terrain.BOOKSHELF);
			Painter.fill(level, left+3,      bottom-2-1,  pillarW, 1, Terrain.BOOKSHELF);
			Painter.fill(level, left+3,      bottom-2-pillarH, 1, pillarH, Terrain.BOOKSHELF);
			Painter.fill(level, right-2-pillarW, top+3,        pillarW, 1, Terrain.BOOKSHELF);
			Painter.fill(level, right-2-1,   top+3,      1,     pillarH, Terrain.BOOKSHELF);
			Painter.fill(level, right-2-pillarW, bottom-2-1, pillarW,1, Terrain.BOOKSHELF);
			Painter.fill(level, right-2-1,   bottom-2-pillarH, 1, pillarH, Terrain.BOOKSHELF);
		}

		// Pedestal in the center
		Point c = center();
		Painter.set(level, c, Terrain.PEDESTAL);

		// Half the time a prize is asked for. If the level has none, the potion-or-scroll branch
		// still fills the pedestal.
		Item prize = Random.Int(2) == 0 ? level.findPrizeItem() : null;
		if (prize != null) {
			level.drop(prize, c.x + c.y * level.width());
		} else {
			level.drop(Generator.random(Random.oneOf(
					Generator.Category.POTION, Generator.Category.SCROLL)),
					c.x + c.y * level.width());
		}
	}
}
