/*
 * Builds a fixed 300-by-300 level with a one-cell wall ring around empty floor. The entrance sits
 * at the centre and the exit on the cell to its right, and each is registered as a transition. No
 * mobs or items are generated.
 */
package com.obletra.shatteredpixeldungeon.levels.fantasticlevels;

import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;

public class HugeEmptyRoomLevel extends Level {
    public static final int WIDTH = 300;
    public static final int HEIGHT = 300;

    {
        color1 = 0x485860;
        color2 = 0x8898A0;
        viewDistance = 8;
    }

    @Override
    public String tilesTex() {
        return "environment/tiles_halls.png";
    }

    @Override
    public String waterTex() {
        return "environment/water4.png";
    }

    @Override
    protected boolean build() {
        setSize(WIDTH, HEIGHT);

        for (int y = 0; y < HEIGHT; ++y) {
            final int stride = WIDTH;
            for (int x = 0; x < WIDTH; ++x) {
                final int pos = x + y * stride;
                // Only the outermost row and column on each side become wall, which leaves a
                // 298-by-298 interior.
                if (x == 0 || x == WIDTH - 1 || y == 0 || y == HEIGHT - 1) {
                    map[pos] = Terrain.WALL; // wall on the border
                } else {
                    map[pos] = Terrain.EMPTY; // empty floor inside
                }
            }
        }

        final int cx = WIDTH / 2;
        final int cy = HEIGHT / 2;
        final int stride = WIDTH;

        // With both sizes 300 the centre is (150, 150), so the entrance is cell 150 + 150 * 300 =
        // 45150 and the exit is 45151.
        entrance = cx + cy * stride;
        map[entrance] = Terrain.ENTRANCE;
        transitions.add(new LevelTransition(this, entrance, LevelTransition.Type.REGULAR_ENTRANCE, 1001, 0, LevelTransition.Type.REGULAR_EXIT));

        exit = cx + 1 + cy * stride;
        map[exit] = Terrain.EXIT;
        transitions.add(new LevelTransition(this, exit, LevelTransition.Type.BRANCH_EXIT, 1, 0, LevelTransition.Type.REGULAR_ENTRANCE));

        // These calls come after every terrain write, so they work on the finished map.
        cleanWalls();
        buildFlagMaps();

        return true;
    }

    @Override
    public Mob createMob() {
        return null;
    }

    @Override
    protected void createMobs() {
        return;
    }

    @Override
    protected void createItems() {
        return;
    }
}
