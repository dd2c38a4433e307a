package com.obletra.shatteredpixeldungeon.actors;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Mole;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/**
 * Setup shared by the tests of the actors.
 */
final class ActorsTestSupport {

	private ActorsTestSupport() {
	}

	/**
	 * A mole made sturdy and passive (it stays put), placed on the first free dry floor cell at
	 * least minDist from the hero, so that no roll of the level decides the test.
	 */
	static Mob passiveMole( int minDist ) {
		Mob m = new Mole();
		for (int cell = 0; cell < Dungeon.level.length(); cell++) {
			if (Dungeon.level.passable[cell] && !Dungeon.level.water[cell] && !Dungeon.level.pit[cell]
					&& Dungeon.level.map[cell] != Terrain.EMBERS && Actor.findChar( cell ) == null
					&& Dungeon.level.distance( cell, Dungeon.hero.pos ) >= minDist) {
				m.pos = cell;
				break;
			}
		}
		m.HT = m.HP = 500;
		m.state = m.PASSIVE;
		GameScene.add( m );
		return m;
	}
}
