/*
 * Each test moves to a fresh depth-10 floor, makes the hero nearly unkillable and forces the
 * MudAnaconda to swallow them, then checks that a gas potion, a bomb and a thrown scroll released
 * while swallowed stay with the hero or the snake. Game state is read and changed only inside
 * onGameThread, and waitTurns lets the hero rest a turn at a time until the condition holds.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import static com.obletra.shatteredpixeldungeon.GameTestSupport.onGameThread;
import static com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport.cellNextToHero;
import static com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport.jumpTo;
import static com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport.waitTurns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bombs.Bomb;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfToxicGas;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfIdentify;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Method;

/** The hero swallowed by the jungle boss: what is let loose inside stays in the belly. */
public class AnacondaBellyTest {

	@BeforeClass
	public static void run() {
		// One run serves every test; each test swaps in a fresh floor through jumpTo instead of
		// starting a new run.
		GameTestSupport.newRun( HeroClass.WARRIOR );
	}

	/** A fresh boss floor where the snake swallows the hero, as its coil does in phase two. */
	private static MudAnaconda swallowed() {
		jumpTo( 10 );
		return onGameThread( () -> {
			// The huge pool of health keeps the hero alive through the bomb on their own cell and
			// the turns spent waiting.
			Dungeon.hero.HT = Dungeon.hero.HP = 1000000;
			MudAnaconda boss = MudAnaconda.find();
			// The method is private, so getDeclaredMethod with setAccessible calls it directly;
			// asserting its true result ensures the later checks really run with the hero inside.
			Method swallow = MudAnaconda.class.getDeclaredMethod( "swallow" );
			swallow.setAccessible( true );
			assertTrue( (Boolean)swallow.invoke( boss ) );
			return boss;
		} );
	}

	@Test
	public void gasShatteredInTheBellyGoesIntoTheSnake() {
		MudAnaconda boss = swallowed();
		onGameThread( () -> {
			new PotionOfToxicGas().shatter( Dungeon.hero.pos );
			// A zero volume on the hero's cell shows the gas never reached the floor, and the
			// snake's Poison shows where it went.
			assertEquals( 0, Blob.volumeAt( Dungeon.hero.pos, ToxicGas.class ) );
			assertNotNull( boss.buff( Poison.class ) );
		} );
	}

	@Test
	public void aBombGoingOffInTheBellyLeavesTheFloorAround() {
		MudAnaconda boss = swallowed();
		Heap beside = onGameThread( () -> {
			Bomb bomb = new Bomb();
			Dungeon.level.drop( bomb, Dungeon.hero.pos );
			// Added with a delay of 2, the fuse goes off two turns later, while waitTurns is
			// resting the hero.
			Actor.addDelayed( bomb.fuse = new Bomb.Fuse().ignite( bomb ), 2 );
			return Dungeon.level.drop( new ScrollOfIdentify(), cellNextToHero() );
		} );
		assertTrue( "the bomb never hurt the snake", waitTurns( 10, () -> boss.HP < boss.HT ) );
		// The scroll sits on a neighbouring cell, which a blast on the floor would reach, so a
		// non-empty heap shows the blast stayed inside.
		onGameThread( () -> assertFalse( "the blast burnt the scroll beside", beside.isEmpty() ) );
	}

	@Test
	public void aSwallowedHeroThrowsOntoTheirOwnCell() {
		swallowed();
		Item scroll = new ScrollOfIdentify();
		int cell = onGameThread( () -> {
			scroll.collect();
			// The target is the level entrance, away from the hero, yet the scroll is expected
			// back on the hero's own cell.
			scroll.cast( Dungeon.hero, Dungeon.level.entrance() );
			return Dungeon.hero.pos;
		} );
		// The throw finishes over later turns, so the test waits until the scroll has left the
		// hero's belongings.
		assertTrue( "the scroll never landed", waitTurns( 10, () -> !Dungeon.hero.belongings.contains( scroll ) ) );
		onGameThread( () -> {
			Heap heap = Dungeon.level.heaps.get( cell );
			assertTrue( "the scroll flew off the hero's cell", heap != null && heap.items.contains( scroll ) );
		} );
	}
}
