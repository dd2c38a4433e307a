/*
 * Starts an EI_V run and checks its starting kit, its two innate traits and that its dust charge
 * is ready. It then moves the first mob on the level next to the hero at 1 HP and taps that mob
 * until it dies. The tap is issued only when the hero is ready and handle accepts it, followed by
 * Actor.next. A 20 ms sleep between polls lets frames play the attack, and after 15 seconds the
 * test fails.
 */
package com.obletra.shatteredpixeldungeon.actors.hero;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.traits.DivinityTrait;
import com.obletra.shatteredpixeldungeon.items.traits.DustManipulationTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingPocketWatch;
import com.watabou.utils.PathFinder;

import org.junit.Test;

/** The content's own hero class: its kit, its innate dust traits, and a melee hit through a ready dust form. */
public class EivHeroTest {

	@Test
	public void eivStartsWithItsDustKitAndStrikesThroughAReadyDustForm() {
		// The new run for this class replaces whichever run other test classes left behind.
		GameTestSupport.newRun(HeroClass.EI_V);
		Mob mob = GameTestSupport.onGameThread(() -> {
			Hero h = Dungeon.hero;
			assertNotNull(h.belongings.getItem(ThrowingPocketWatch.class));
			assertTrue(Trait.hasTrait(h, DivinityTrait.class));
			assertTrue(Trait.hasTrait(h, DustManipulationTrait.class));
			DustChargeBuff dust = h.buff(DustChargeBuff.class);
			assertNotNull(dust);
			assertTrue(dust.isReady());

			Mob m = Dungeon.level.mobs.iterator().next();
			// Takes the first free orthogonal neighbour. If none is free, the mob stays where it
			// was.
			for (int n : PathFinder.NEIGHBOURS4) {
				int c = h.pos + n;
				if (Dungeon.level.passable[c] && Actor.findChar(c) == null) {
					m.pos = c;
					break;
				}
			}
			// The sprite, when there is one, is moved too, so the scene shows the mob on its new
			// cell.
			if (m.sprite != null) m.sprite.place(m.pos);
			m.HP = 1;
			// Recomputes what the hero sees now that the mob has moved next to it.
			Dungeon.observe();
			return m;
		});
		long end = System.currentTimeMillis() + 15000;
		while (GameTestSupport.onGameThread(mob::isAlive)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the enemy survived");
			GameTestSupport.onGameThread(() -> {
				if (Dungeon.hero.ready && Dungeon.hero.handle(mob.pos)) Actor.next();
			});
			GameTestSupport.sleep(20);
		}
		assertFalse(GameTestSupport.onGameThread(mob::isAlive));
	}
}
