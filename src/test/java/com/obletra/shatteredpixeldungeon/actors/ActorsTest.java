/*
 * Runs a live mage run at depth 1 and checks turns, timed buffs, damage over time, gases, death
 * and saving against it. Game state is read and changed inside GameTestSupport.onGameThread
 * blocks. Where turns must pass, the hero rests and the test then polls until the hero is ready
 * again, so the game screen can run the queue between polls. The two tests that kill the hero save
 * first and start a fresh run in a finally block, so later tests still find a living hero. Saving
 * is checked by writing a Bundle to bytes and reading it back through the read and write helpers
 * at the end.
 */
package com.obletra.shatteredpixeldungeon.actors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.Rankings;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.CorrosiveGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Haste;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.buffs.ToxicImbue;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ex.RunawayCombustion;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The turn queue, timed buffs, damage over time, blobs, death and saving of chars, in a run at
 * depth 1.
 */
public class ActorsTest {

	/**
	 * One run serves the whole class, so its hero, level and clock are shared. Later tests see
	 * whatever earlier ones leave behind, which is why several of them clear their gas, buffs and
	 * HP changes at the end.
	 */
	@BeforeClass
	public static void run() {
		GameTestSupport.newRun(HeroClass.MAGE);
	}

	/** Waits until the turn queue stands still again with the hero waiting for input. */
	private static void waitForHero() {
		// A ten-second cap makes a queue that never hands control back fail the test instead of
		// hanging it. The 5 ms sleep between checks leaves the game thread free to run frames.
		long end = System.currentTimeMillis() + 10000;
		// A dead hero also ends the wait, so a test where the hero dies goes on to its checks
		// instead of running into the timeout.
		while (!GameTestSupport.onGameThread(() -> Dungeon.hero.ready || !Dungeon.hero.isAlive())) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the hero never got a turn");
			GameTestSupport.sleep(5);
		}
	}

	/**
	 * Each iteration spends one hero turn with rest(false), then blocks in waitForHero until
	 * control is back with the hero. Waiting after every rest keeps the next rest from being
	 * issued while the hero is not ready.
	 */
	private static void rest( int turns ) {
		for (int i = 0; i < turns; i++) {
			GameTestSupport.onGameThread(() -> Dungeon.hero.rest( false ));
			waitForHero();
		}
	}

	@Test
	public void restingPassesTimeAndATimedBuffRunsOut() {
		float start = GameTestSupport.onGameThread(() -> {
			// Haste lasts 3 turns from the time read on the next line, so its expiry falls between
			// the second and the fourth rest.
			Buff.prolong( Dungeon.hero, Haste.class, 3f );
			return Actor.now();
		});
		// After 2 of its 3 turns, Haste must still be on the hero.
		rest( 2 );
		assertNotNull( GameTestSupport.onGameThread(() -> Dungeon.hero.buff( Haste.class )) );
		// Two more rests bring the total to 4 turns, past the 3-turn duration, so the buff must be
		// gone.
		rest( 2 );
		assertNull( GameTestSupport.onGameThread(() -> Dungeon.hero.buff( Haste.class )) );
		// The assertion expects each rest to cost exactly one unit of time, so four rests move the
		// clock from start to start + 4. The 0.01 tolerance absorbs float rounding.
		assertEquals( start + 4, GameTestSupport.onGameThread(() -> Actor.now()), 0.01f );
	}

	@Test
	public void aParalysedHeroLosesTurnsWithoutInput() {
		GameTestSupport.onGameThread(() -> {
			float start = Actor.now();
			Buff.prolong( Dungeon.hero, Paralysis.class, 3f );
			// the hero was waiting for input; the queue goes on without any, as the game screen runs it
			Actor.next();
			Actor.process();

			assertTrue( Dungeon.hero.ready );
			assertEquals( 0, Dungeon.hero.paralysed );
			assertNull( Dungeon.hero.buff( Paralysis.class ) );
			assertTrue( Actor.now() >= start + 3 );
		});
	}

	@Test
	public void poisonHurtsEveryTurnUntilItRunsOut() {
		// The helper gives the mole 500 HP and a passive state, so only the poison changes its
		// health while the hero rests.
		Mob m = GameTestSupport.onGameThread(() -> ActorsTestSupport.passiveMole( 4 ));
		int before = GameTestSupport.onGameThread(() -> {
			Buff.affect( m, Poison.class ).set( 4f );
			// incomingDOT is the total damage the poison has still to deal, here 6. The HP check
			// after the rests expects exactly that loss.
			assertEquals( 6, m.incomingDOT() );
			return m.HP;
		});
		// Five rests are one more than the poison's 4 turns, so its last tick has run and the buff
		// has detached.
		rest( 5 );
		GameTestSupport.onGameThread(() -> {
			// 4 turns left: 2 + 2 + 1 + 1
			assertEquals( before - 6, m.HP );
			assertNull( m.buff( Poison.class ) );
		});
	}

	@Test
	public void aHeroKilledByPoisonEndsTheRun() {
		int ranked = GameTestSupport.onGameThread(() -> {
			// The save is written first so the later hasSavedGame check proves the death deleted
			// it, not that there never was one. Loading Rankings makes totalNumber the count from
			// before this death.
			Dungeon.saveAll();
			Rankings.INSTANCE.load();
			// With 1 HP left, the poison can end the hero within the three turns waited for below.
			Dungeon.hero.HP = 1;
			Buff.affect( Dungeon.hero, Poison.class ).set( 5f );
			return Rankings.INSTANCE.totalNumber;
		});
		try {
			assertTrue( MobsTestSupport.waitTurns( 3, () -> !Dungeon.hero.isAlive() ) );
			GameTestSupport.onGameThread(() -> {
				//as after a mob's blow: the save is gone and the run is ranked
				assertFalse( Dungeon.hasSavedGame() );
				assertEquals( ranked + 1, Rankings.INSTANCE.totalNumber );
				// The newest record, found by lastRecord, must name the Poison class as its cause.
				assertEquals( Poison.class, Rankings.INSTANCE.records.get( Rankings.INSTANCE.lastRecord ).cause );
			});
		} finally {
			//a new run for the other tests
			GameTestSupport.newRun(HeroClass.MAGE);
		}
	}

	@Test
	public void aHeroKilledByASourceThatRanksNothingLeavesNoRunToContinue() {
		GameTestSupport.onGameThread(() -> {
			Dungeon.saveAll();
			Dungeon.hero.HP = 1;
			// This is the poison death's setup, but the killer is RunawayCombustion, so only the
			// removal of the save is checked and nothing about rankings.
			Buff.affect( Dungeon.hero, RunawayCombustion.class ).set( 5f, 10f );
			return null;
		});
		try {
			assertTrue( MobsTestSupport.waitTurns( 3, () -> !Dungeon.hero.isAlive() ) );
			GameTestSupport.onGameThread(() -> assertFalse( Dungeon.hasSavedGame() ));
		} finally {
			GameTestSupport.newRun(HeroClass.MAGE);
		}
	}

	@Test
	public void toxicGasSpreadsHurtsAndThins() {
		// the hero rests in place, so the gas seeded on it stays around it
		int before = GameTestSupport.onGameThread(() -> {
			// 100 units are seeded on the hero's own cell. Adding the blob to the scene gives it
			// turns in the queue alongside the hero.
			GameScene.add( Blob.seed( Dungeon.hero.pos, 100, ToxicGas.class ) );
			return Dungeon.hero.HP;
		});
		// the gas takes its turn after the hero's, so two rests make sure it has acted
		rest( 2 );
		int volume = GameTestSupport.onGameThread(() -> {
			assertTrue( Dungeon.hero.HP < before );
			int around = 0;
			// Volume on the four orthogonal neighbours shows that the gas has spread out of the
			// seeded cell.
			for (int n : PathFinder.NEIGHBOURS4) around += Blob.volumeAt( Dungeon.hero.pos + n, ToxicGas.class );
			assertTrue( around > 0 );
			// The total volume is read on the game thread. Comparing it with the seeded 100 only
			// needs the returned int, so that check runs outside.
			return Dungeon.level.blobs.get( ToxicGas.class ).volume;
		});
		assertTrue( volume < 100 );
		rest( 2 );
		GameTestSupport.onGameThread(() -> {
			// Two more turns must thin the gas below the volume returned earlier.
			assertTrue( Dungeon.level.blobs.get( ToxicGas.class ).volume < volume );
			// The gas is cleared and HP restored so later tests in the shared run start gas-free
			// and unhurt.
			Dungeon.level.blobs.get( ToxicGas.class ).fullyClear();
			Dungeon.hero.HP = Dungeon.hero.HT;
		});
	}

	@Test
	public void aWeakCorrosiveGasAfterAStrongOneHasRunOutCorrodesWeakly() {
		GameTestSupport.onGameThread(() -> {
			Mob m = ActorsTestSupport.passiveMole( 2 );
			// too thin to spread, the strong gas runs out on its first turn
			CorrosiveGas gas = Blob.seed( m.pos, 1, CorrosiveGas.class ).setStrength( 5 );
			// The gas acts by hand rather than through the queue, so each call is exactly one gas
			// turn.
			gas.act();
			assertNull( m.buff( Corrosion.class ) );
			// The test acts the first gas object again afterwards, so it expects this weaker seed
			// to land in that same blob and its strength of 1 to apply.
			Blob.seed( m.pos, 10, CorrosiveGas.class ).setStrength( 1 );
			gas.act();
			int hp = m.HP;
			// One act of the Corrosion must cost exactly 1 HP, matching strength 1 rather than the
			// earlier 5.
			m.buff( Corrosion.class ).act();
			assertEquals( 1, hp - m.HP );
			Buff.detach( m, Corrosion.class );
			gas.fullyClear();
		});
	}

	@Test
	public void aKilledCharLeavesTheTurnQueue() {
		GameTestSupport.onGameThread(() -> {
			Mob m = ActorsTestSupport.passiveMole( 2 );
			// The damage equals the full HP and comes from a plain Object. The char must then be
			// dead, gone from Actor.chars, and no longer found at its cell.
			m.damage( m.HP, new Object() );
			assertFalse( m.isAlive() );
			assertFalse( Actor.chars().contains( m ) );
			assertNull( Actor.findChar( m.pos ) );
		});
	}

	@Test
	public void aSavedCharKeepsHealthBuffsAndResistances() {
		GameTestSupport.onGameThread(() -> {
			Mob m = ActorsTestSupport.passiveMole( 2 );
			// 321 differs from the mole's 500 maximum, so a restore that reset HP to HT would fail
			// the check.
			m.HP = 321;
			m.setElementalResistance( Elements.FIRE_ELEMENT, 0.25f );
			Buff.affect( m, Poison.class ).set( 7f );
			Buff.prolong( m, Haste.class, 5f );
			ToxicImbue imbue = Buff.affect( m, ToxicImbue.class );
			// One act changes the imbue's state before saving, so its icon text can be compared
			// afterwards. The ToxicGas it leaves is cleared on the next line.
			imbue.act();
			Dungeon.level.blobs.get( ToxicGas.class ).fullyClear();

			Bundle bundle = new Bundle();
			bundle.put( "mob", m );
			// The bundle goes through bytes rather than staying in memory, so the written form
			// itself is what gets checked.
			Mob copy = (Mob)read( write( bundle ) ).get( "mob" );

			assertEquals( 321, copy.HP );
			assertEquals( m.pos, copy.pos );
			assertEquals( 0.25f, copy.getElementalResistance( Elements.FIRE_ELEMENT ), 0.001f );
			assertEquals( m.buff( Poison.class ).totalIncomingDMG(), copy.buff( Poison.class ).totalIncomingDMG() );
			assertEquals( 5f, copy.buff( Haste.class ).cooldown(), 0.01f );
			assertEquals( imbue.iconTextDisplay(), copy.buff( ToxicImbue.class ).iconTextDisplay() );
		});
	}

	@Test
	public void aSavedGasKeepsItsCells() {
		GameTestSupport.onGameThread(() -> {
			Mob m = ActorsTestSupport.passiveMole( 2 );
			ToxicGas gas = Blob.seed( m.pos, 80, ToxicGas.class );
			// The two cells hold different amounts, 80 and 30, so the copy must restore each cell
			// and not only the total.
			gas.seed( Dungeon.level, m.pos + 1, 30 );

			Bundle bundle = new Bundle();
			bundle.put( "gas", gas );
			Blob copy = (Blob)read( write( bundle ) ).get( "gas" );

			assertEquals( gas.volume, copy.volume );
			assertEquals( gas.cur[m.pos], copy.cur[m.pos] );
			assertEquals( gas.cur[m.pos + 1], copy.cur[m.pos + 1] );
			gas.fullyClear();
		});
	}

	private static Bundle read( byte[] data ) {
		try {
			// The IOException is wrapped as an AssertionError so callers inside lambdas need no
			// checked-exception handling and a bad read still fails the test.
			return Bundle.read( new java.io.ByteArrayInputStream( data ) );
		} catch (java.io.IOException e) {
			throw new AssertionError( e );
		}
	}

	private static byte[] write( Bundle bundle ) {
		// Writes the bundle into memory, and read above parses those bytes back.
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		Bundle.write( bundle, out );
		return out.toByteArray();
	}
}
