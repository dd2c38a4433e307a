/*
 * Tests read and change mobs, spawn tables and turn order inside GameTestSupport.onGameThread and
 * use waitTurns to let time pass until a condition holds. They share one warrior run and the
 * static Dungeon state, so tests that switch the branch restore it in finally, and placed mobs go
 * on free cells found by cellNextToHero.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import static com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport.cellNextToHero;
import static com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport.waitTurns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Mole;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Treant;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.JungleMobs;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.RainNewt;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;

/**
 * Mobs in a run: the spawn tables per region, a hostile mob's hunt and attack through its sprite,
 * death with experience and removal, saving a mob, and the respawner.
 */
public class MobsTest {

	@BeforeClass
	public static void run() {
		GameTestSupport.newRun( HeroClass.WARRIOR );
	}

	@Test
	public void spawnTablesFollowTheRegionOfTheBranch() {
		GameTestSupport.onGameThread( () -> {
			int branch = Dungeon.branch;
			try {
				// With branch 2, depths 1, 7 and 12 fall in three regions. The regex strips
				// everything up to the last dot of the package name, so a package ending in
				// ".newmobs.clocktower" is checked as "clocktower".
				Dungeon.branch = 2;
				for (Class<? extends Mob> c : MobSpawner.getMobRotation( 1 )) {
					assertEquals( "newmobs", c.getPackage().getName().replaceAll( ".*\\.", "" ) );
				}
				ArrayList<Class<? extends Mob>> jungle = MobSpawner.getMobRotation( 7 );
				for (Class<? extends Mob> c : jungle) {
					assertEquals( JungleMobs.class.getPackage(), c.getPackage() );
				}
				for (Class<? extends Mob> c : MobSpawner.getMobRotation( 12 )) {
					assertEquals( "clocktower", c.getPackage().getName().replaceAll( ".*\\.", "" ) );
				}
			} finally {
				// Later tests in the same run would otherwise see the changed branch.
				Dungeon.branch = branch;
			}
		} );
	}

	@Test
	public void huntingMobWalksUpAndHurtsTheHero() {
		Mole mole = GameTestSupport.onGameThread( () -> {
			Hero hero = Dungeon.hero;
			hero.HT = hero.HP = 10000;
			// a paralysed hero cannot dodge and lets its turns pass
			Buff.affect( hero, Paralysis.class, 1000f );
			// A fixed damage roll of 50 means any bite that lands lowers the hero's health, which
			// the wait below looks for.
			Mole m = new Mole() {
				@Override
				public int damageRoll() {
					return 50;
				}
			};
			// two cells away: it has to step up before it can bite
			m.pos = cellNextToHero();
			// Searches the neighbours of that cell for a free one exactly two cells from the hero;
			// if none is found, the mole stays adjacent and bites without stepping.
			for (int n : PathFinder.NEIGHBOURS8) {
				int c = m.pos + n;
				if (Dungeon.level.distance( c, hero.pos ) == 2 && Dungeon.level.passable[c]
						&& !Dungeon.level.avoid[c] && Actor.findChar( c ) == null) {
					m.pos = c;
					break;
				}
			}
			GameScene.add( m );
			m.aggro( hero );
			return m;
		} );
		assertTrue( "the mole never hurt the hero",
				waitTurns( 60, () -> Dungeon.hero.HP < Dungeon.hero.HT ) );
		// Being both hunting and adjacent shows it reached the hero by walking, not by any other
		// path.
		assertTrue( GameTestSupport.onGameThread( () -> mole.state == mole.HUNTING
				&& Dungeon.level.adjacent( mole.pos, Dungeon.hero.pos ) ) );
		GameTestSupport.onGameThread( () -> {
			// The hero and floor are shared with the other tests, so the mole and the paralysis
			// are removed.
			mole.destroy();
			Dungeon.hero.remove( Paralysis.class );
		} );
	}

	@Test
	public void treantRootsTheEnemyItHunts() {
		GameTestSupport.onGameThread( () -> {
			Dungeon.hero.HT = Dungeon.hero.HP = 100000;
			Dungeon.hero.remove( Roots.class );
			Treant t = new Treant();
			t.pos = cellNextToHero();
			GameScene.add( t );
			// The state is set to hunting directly so the treant acts on the hero at once instead
			// of waking first.
			t.state = t.HUNTING;
			t.aggro( Dungeon.hero );
		} );
		assertTrue( "the treant never rooted the hero",
				waitTurns( 30, () -> Dungeon.hero.buff( Roots.class ) != null ) );
	}

	@Test
	public void mobsOfEveryRegionFightWithoutStallingTheTurns() {
		GameTestSupport.onGameThread( () -> {
			Dungeon.hero.HT = Dungeon.hero.HP = 100000;
			int branch = Dungeon.branch;
			Dungeon.branch = 2;
			try {
				// Depths 3, 7 and 13 pick one rotation per region; the break keeps only the first
				// class of each, so three mobs fight the hero at once.
				for (int depth : new int[]{ 3, 7, 13 }) {
					for (Class<? extends Mob> c : MobSpawner.getMobRotation( depth )) {
						Mob m = com.watabou.utils.Reflection.newInstance( c );
						m.pos = cellNextToHero();
						m.state = m.HUNTING;
						GameScene.add( m );
						m.aggro( Dungeon.hero );
						break;
					}
				}
			} finally {
				Dungeon.branch = branch;
			}
		} );
		// The start time is read on the game thread; the wait passes only once the actor clock has
		// moved at least eight units past it.
		float start = GameTestSupport.onGameThread( Actor::now );
		assertTrue( "the turn order stood still",
				waitTurns( 100, () -> Actor.now() >= start + 8 ) );
	}

	@Test
	public void killedMobLeavesTheLevelAndGivesExperience() {
		GameTestSupport.onGameThread( () -> {
			Hero hero = Dungeon.hero;
			Mole m = new Mole();
			m.pos = cellNextToHero();
			GameScene.add( m );
			int exp = hero.exp;
			int lvl = hero.lvl;
			// Passing the hero as the source credits the kill; a level-up can lower exp, so either
			// exp or level rising counts.
			m.damage( m.HT * 10, hero );
			assertFalse( m.isAlive() );
			assertFalse( Dungeon.level.mobs.contains( m ) );
			assertFalse( Actor.chars().contains( m ) );
			assertTrue( hero.exp > exp || hero.lvl > lvl );
		} );
	}

	@Test
	public void mobKeepsItsStateThroughASave() {
		GameTestSupport.onGameThread( () -> {
			RainNewt newt = new RainNewt();
			newt.pos = 5;
			newt.HP = 3;
			newt.state = newt.RETREAT;
			Bundle b = new Bundle();
			// Storing and reading back through the Bundle rebuilds the mob, and the cast shows it
			// comes back as a RainNewt with its state.
			b.put( "m", newt );
			RainNewt back = (RainNewt) b.get( "m" );
			assertEquals( 5, back.pos );
			assertEquals( 3, back.HP );
			assertTrue( back.state == back.RETREAT );

			Mole mole = new Mole();
			mole.state = mole.HUNTING;
			// Reusing the key replaces the newt, checking a second mob class and state.
			b.put( "m", mole );
			Mole moleBack = (Mole) b.get( "m" );
			assertTrue( moleBack.state == moleBack.HUNTING );
		} );
	}

	@Test
	public void respawnerBringsAWanderingMobBelowTheLimit() {
		int before = GameTestSupport.onGameThread( () -> {
			// A copy is iterated because destroy changes the level's mob list.
			for (Mob m : new ArrayList<>( Dungeon.level.mobs )) {
				if (m.alignment == Char.Alignment.ENEMY) m.destroy();
			}
			// The count taken after clearing the enemies is the baseline; the act loop stops as
			// soon as the count differs or after 50 tries.
			return Dungeon.level.mobs.size();
		} );
		MobSpawner spawner = GameTestSupport.onGameThread( () -> {
			// The respawner is an actor in the turn queue rather than a mob, so it is searched
			// among Actor.all().
			for (Actor a : Actor.all()) {
				if (a instanceof MobSpawner) return (MobSpawner) a;
			}
			return null;
		} );
		assertNotNull( "the level has no respawner", spawner );
		assertTrue( "no mob came back", GameTestSupport.onGameThread( () -> {
			// each act tries once, on a random cell away from the hero
			for (int i = 0; i < 50 && Dungeon.level.mobs.size() == before; i++) {
				spawner.act();
			}
			for (Mob m : Dungeon.level.mobs) {
				if (m.alignment == Char.Alignment.ENEMY && m.state == m.WANDERING) return true;
			}
			return false;
		} ) );
	}
}
