/*
 * Paints a walled garden with a grass ring inside the walls around high grass, and locks its
 * single entrance. Width and height are both pinned at 10, because SpecialRoom's maximum is also
 * 10.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.quest;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;

/** An overgrown garden behind a locked door. Kept so that older saves still load it. */
public class RotGardenRoom extends SpecialRoom {

	@Override
	public int minWidth() {
		return 10;
	}

	@Override
	public int minHeight() {
		return 10;
	}

	@Override
	public void paint( Level level ) {
		Painter.fill( level, this, Terrain.WALL );
		Painter.fill( level, this, 1, Terrain.GRASS );
		Painter.fill( level, this, 2, Terrain.HIGH_GRASS );

		// entrance() is null until the room is connected, so paint only works on a connected room.
		Door entrance = entrance();
		entrance.set( Door.Type.LOCKED );
		Painter.drawInside( level, this, entrance, 1, Terrain.GRASS );
	}
}
