package com.obletra.shatteredpixeldungeon.levels.jungle;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.RegularPainter;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class JunglePainter extends RegularPainter {

	@Override
	protected void decorate(Level level, ArrayList<Room> rooms) {
		int[] map = level.map;
		int w = level.width();

		// break up long straight runs of mound tiles, horizontally and then vertically.
		thinMounds(level, 1);
		thinMounds(level, w);

		// sparse decoration on plain floor away from doors
		for (int i = w + 1; i < level.length() - w - 1; i++) {
			if (map[i] == Terrain.EMPTY) {
				boolean nearDoor = false;
				for (int d : new int[]{1, -1, w, -w}) {
					int t = map[i + d];
					if (t == Terrain.DOOR || t == Terrain.OPEN_DOOR || t == Terrain.LOCKED_DOOR || t == Terrain.CRYSTAL_DOOR) {
						nearDoor = true;
					}
				}
				// Roughly one qualifying floor cell in five.
				if (!nearDoor && Random.Int(5) == 0) {
					map[i] = Terrain.EMPTY_DECO;
				}
			}
		}
	}

	/** Break up runs of three or more REGION_DECO cells: along the x axis when
	 *  step == 1, down it when step == w. Keeps one cell every 2-4 and turns the rest
	 *  into high grass or decorated floor, so mound patches stay compact. */
	private void thinMounds(Level level, int step) {
		int[] map = level.map;
		int w = level.width();
		int n = level.length();
		boolean[] seen = new boolean[n];
		for (int i = 0; i < n; i++){
			if (map[i] != Terrain.REGION_DECO || seen[i]) continue;
			ArrayList<Integer> run = new ArrayList<>();
			for (int c = i; c < n && map[c] == Terrain.REGION_DECO
					&& (step != 1 || (c / w) == (i / w)); c += step){
				run.add(c);
				// Every cell of the run is marked, even in runs too short to thin, so no run is
				// rescanned from its middle.
				seen[c] = true;
			}
			if (run.size() < 3) continue;
			// Example: keep = 1, then a roll of 1 puts the next survivor at 4.
			int keep = Random.Int(2); // where the first survivor sits in the run
			for (int j = 0; j < run.size(); j++){
				if (j == keep) { keep += 2 + Random.Int(3); continue; } // next survivor 2-4 cells on, so they never touch
				// the rest become high grass (3 in 5) or decorated floor.
				int cell = run.get(j);
				map[cell] = Random.Int(5) < 3 ? Terrain.HIGH_GRASS : Terrain.EMPTY_DECO;
			}
		}
	}
}
