/*
 * Raises the hero's evasion while they stand beside a wall. contributeStats answers only EVASION
 * requests for a Hero, and it calls isNearWall to scan the eight cells around the hero's position.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.watabou.utils.PathFinder;

/**
 * 贴墙疾行 (wall-runner): standing next to a wall multiplies evasion by 1.35.
 */
public class WallRunnerTrait extends Trait implements StatProvider {

	@Override
	public int icon() { return 2; }

	/** True if any of the 8 neighbouring cells is a wall or solid. */
	public static boolean isNearWall(Hero hero) {
		if (hero == null || Dungeon.level == null) return false;
		for (int n : PathFinder.NEIGHBOURS8) {
			int c = hero.pos + n;
			// Neighbour cells outside the map are skipped before map and solid are read.
			if (Dungeon.level.insideMap(c)) {
				int t = Dungeon.level.map[c];
				if (t == com.obletra.shatteredpixeldungeon.levels.Terrain.WALL
						|| t == com.obletra.shatteredpixeldungeon.levels.Terrain.WALL_DECO
						|| Dungeon.level.solid[c]) return true;
			}
		}
		return false;
	}

	@Override
	public void contributeStats(Char ch, StatType type, StatAccumulator out) {
		// Any other stat type, an inactive trait or a non-hero character adds nothing.
		if (type != StatType.EVASION || !isActive() || !(ch instanceof Hero)) return;
		if (Dungeon.level == null) return; // no level loaded
		Hero hero = (Hero) ch;
		// Only the single 1.35 multiplier labelled WallRunner is added, however many neighbouring
		// cells are walls.
		if (isNearWall(hero)) out.addMultiplier(this, "WallRunner", 1.35f);
	}
}
