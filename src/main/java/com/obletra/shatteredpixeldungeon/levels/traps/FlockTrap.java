package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.Sheep;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;

/** Conjures a flock of sheep around the trap that hems in whoever set it off for a while. */
public class FlockTrap extends Trap {

	{
		color = 6;
		shape = 1;
	}

	@Override
	public void activate() {
		for (int i : PathFinder.NEIGHBOURS9) {
			int cell = pos + i;
			if (Actor.findChar( cell ) == null && Dungeon.level.passable[cell] && !Dungeon.level.pit[cell]) {
				Sheep sheep = new Sheep();
				sheep.lifespan = 10 + Dungeon.scalingDepth() / 2f;
				sheep.pos = cell;
				GameScene.add( sheep );
			}
		}
	}
}
