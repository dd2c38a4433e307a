/*
 * Paints a quest room: a bookshelf-lined chamber with a machine custom tile at its center and a
 * branch exit one cell below it. Traps and characters are kept off the central 3x3 block. paint
 * first makes sure the quest state is initialized, then lays terrain from the outside in, so each
 * later fill overwrites part of the earlier one, and finally registers the tile and the level
 * transition on the level. The size overrides only raise the parent's limits and never lower them.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.quest;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.PageTypesetterTile;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.StandardRoom;
import com.obletra.shatteredpixeldungeon.levels.subfloor.ClockTowerLibraryQuest;
import com.watabou.utils.Point;

public class ClockTowerLibraryMachineRoom extends StandardRoom {
    @Override
    public int minWidth() {
        return Math.max(super.minWidth(), 9);
    }

    @Override
    public int minHeight() {
        return Math.max(super.minHeight(), 9);
    }

    @Override
    public int maxWidth() {
        return Math.max(super.maxWidth(), 11);
    }

    @Override
    public int maxHeight() {
        return Math.max(super.maxHeight(), 11);
    }

    @Override
    public void paint(Level level) {
        ClockTowerLibraryQuest.ensureInitialized();

        Painter.fill(level, this, Terrain.WALL);
        Painter.fill(level, this, 1, Terrain.BOOKSHELF);
        Painter.fill(level, this, 2, Terrain.EMPTY);

        Point c = center();
        if (width() >= 9 && height() >= 9) {
            int[][] cornerOffsets = {
                    {left + 2, top + 2},
                    {right - 2, top + 2},
                    {left + 2, bottom - 2},
                    {right - 2, bottom - 2}
            };
            for (int[] co : cornerOffsets) {
                // A corner shelf is placed only when it is at least two cells from the center on
                // both axes, so it never lands in the 3x3 special floor; for example, with the
                // center at x=4, a corner at x=2 is exactly 2 away and passes.
                if (Math.abs(co[0] - c.x) >= 2 && Math.abs(co[1] - c.y) >= 2) {
                    Painter.set(level, co[0], co[1], Terrain.BOOKSHELF);
                }
            }
        }

        Painter.fill(level, c.x - 1, c.y - 1, 3, 3, Terrain.EMPTY_SP);
        // Each door becomes a regular door and gets a special-floor path two cells inward, which
        // cuts through the bookshelf ring.
        for (Room.Door door : connected.values()) {
            door.set(Room.Door.Type.REGULAR);
            Painter.drawInside(level, this, door, 2, Terrain.EMPTY_SP);
        }

        // The machine cell is set to special floor before the tile is created on it.
        int machineCell = level.pointToCell(c);
        Painter.set(level, machineCell, Terrain.EMPTY_SP);
        PageTypesetterTile machine = new PageTypesetterTile(machineCell, level.width());
        level.customTiles.add(machine);

        // The exit replaces the special floor just below the machine, and its transition leads to
        // a branch entrance at the same depth on branch 11.
        int descendCell = level.pointToCell(new Point(c.x, c.y + 1));
        Painter.set(level, descendCell, Terrain.EXIT);
        level.transitions.add(new LevelTransition(level, descendCell, LevelTransition.Type.BRANCH_EXIT,
                Dungeon.depth, 11, LevelTransition.Type.BRANCH_ENTRANCE));
    }

    @Override
    public boolean canPlaceWater(Point p) {
        return false;
    }

    @Override
    public boolean canPlaceGrass(Point p) {
        return false;
    }

    @Override
    public boolean canPlaceTrap(Point p) {
        // Any point within one cell of the center on both axes is refused before deferring to the
        // parent; this 3x3 block holds the machine and the exit, and canPlaceCharacter uses the
        // same check.
        Point c = center();
        if (Math.abs(p.x - c.x) <= 1 && Math.abs(p.y - c.y) <= 1) {
            return false;
        }
        return super.canPlaceTrap(p);
    }

    @Override
    public boolean canPlaceCharacter(Point p, Level l) {
        Point c = center();
        if (Math.abs(p.x - c.x) <= 1 && Math.abs(p.y - c.y) <= 1) {
            return false;
        }
        return super.canPlaceCharacter(p, l);
    }
}
