/*
 * Paints a small locked reading room with walls, a ring of bookshelves one cell in and special
 * floor inside. The entrance is locked, and an iron key for the current depth is queued to spawn
 * on the level.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.special;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.keys.IronKey;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;

public class AtticShelfRoom extends SpecialRoom {
    @Override
    public int minWidth() {
        return 7;
    }

    @Override
    public int maxWidth() {
        return 8;
    }

    @Override
    public int minHeight() {
        return 7;
    }

    @Override
    public int maxHeight() {
        return 8;
    }

    @Override
    public void paint(Level level) {
        Painter.fill(level, this, Terrain.WALL);
        Painter.fill(level, this, 1, Terrain.BOOKSHELF);
        Painter.fill(level, this, 2, Terrain.EMPTY_SP);

        Room.Door entrance = entrance();
        // A one-cell special-floor path replaces the bookshelf just inside the door, so the locked
        // entrance is not walled off by shelves.
        Painter.drawInside(level, this, entrance, 1, Terrain.EMPTY_SP);
        entrance.set(Room.Door.Type.LOCKED);
        level.addItemToSpawn(new IronKey(Dungeon.depth));
    }
}
