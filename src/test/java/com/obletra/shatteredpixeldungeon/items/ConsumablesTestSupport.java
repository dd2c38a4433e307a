package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;

import java.util.concurrent.Callable;

/** Shared steps of the consumable-item tests: a run without wandering mobs, and waiting on game time. */
public final class ConsumablesTestSupport {

	private ConsumablesTestSupport() {}

	/** Starts a run and removes the floor's mobs, so that nothing else moves or acts near the hero. */
	public static void newQuietRun(HeroClass heroClass) {
		GameTestSupport.newRun(heroClass);
		GameTestSupport.onGameThread(() -> {
			for (Mob m : Dungeon.level.mobs.toArray(new Mob[0])) {
				m.destroy();
				if (m.sprite != null) m.sprite.killAndErase();
			}
		});
	}

	/** Lets the hero rest until the given number of game turns have passed. */
	public static void passTurns(int turns) {
		float end = GameTestSupport.onGameThread(Actor::now) + turns;
		for (int i = 0; i < 500 && GameTestSupport.onGameThread(Actor::now) < end; i++) {
			GameTestSupport.sleep(20);
			GameTestSupport.onGameThread(() -> { if (Dungeon.hero.ready) Dungeon.hero.rest(false); });
		}
	}

	/** Waits for the condition, checked on the game thread, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) {
		for (int i = 0; i < 500 && !GameTestSupport.onGameThread(condition); i++) {
			GameTestSupport.sleep(20);
		}
	}
}
