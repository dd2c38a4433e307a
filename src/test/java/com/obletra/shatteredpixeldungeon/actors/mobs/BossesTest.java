package com.obletra.shatteredpixeldungeon.actors.mobs;

import static com.obletra.shatteredpixeldungeon.GameTestSupport.onGameThread;
import static com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport.jumpTo;
import static com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport.mobOf;
import static com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport.waitTurns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.LockedFloor;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ClockTowerBossEncounter;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.DraftPaperSpirit;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.PenNibSpirit;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MurkyWater;
import com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport;
import com.obletra.shatteredpixeldungeon.items.ItemsTestSupport;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.levels.ForestBossLevel;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleBossLevel;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The boss of each region in its arena, through the turns of the game: a phase rule of each runs
 * when the fight reaches it.
 */
public class BossesTest {

	@BeforeClass
	public static void run() {
		GameTestSupport.newRun( HeroClass.WARRIOR );
	}

	@Before
	public void sturdyHero() {
		onGameThread( () -> { Dungeon.hero.HT = Dungeon.hero.HP = 1000000; } );
	}

	@Test
	public void forestBossHoldsAtHalfHealthThenShiftsTheArenaInPhaseTwo() {
		jumpTo( 5 );
		Yuhuaqi boss = onGameThread( () -> {
			assertTrue( Dungeon.level instanceof ForestBossLevel );
			return mobOf( Yuhuaqi.class );
		} );
		assertNotNull( boss );
		int w = onGameThread( () -> Dungeon.level.width() );

		//the hero walks up past row 15: the boss seals the arena
		onGameThread( () -> {
			Dungeon.hero.pos = 8 + 14 * w;
			Dungeon.hero.sprite.place( Dungeon.hero.pos );
		} );
		assertTrue( "the arena was not sealed", waitTurns( 20, () -> Dungeon.level.locked ) );
		assertNotNull( "a sealed floor locks the hero's regeneration to the fight",
				onGameThread( () -> Dungeon.hero.buff( LockedFloor.class ) ) );

		//phase one: no hit takes it below half its health
		onGameThread( () -> {
			boss.damage( boss.HT * 10, null );
			assertEquals( boss.HT / 2, boss.HP );
		} );
		//phase two on its next turn: the hero is thrown back to row 18 with a short view
		assertTrue( "phase two never began", waitTurns( 20, () -> Dungeon.hero.pos == 8 + 18 * w ) );
		onGameThread( () -> {
			assertEquals( 2, Dungeon.level.viewDistance );
			//out of rows 1 to 3 the hero can't hurt it
			int hp = boss.HP;
			boss.damage( 10, null );
			assertEquals( hp, boss.HP );

			//from rows 1 to 3 it falls: the floor opens and the way on appears where it stood
			Dungeon.hero.pos = 8 + 2 * w;
			int at = boss.pos;
			boss.damage( boss.HT * 10, null );
			assertFalse( boss.isAlive() );
			assertFalse( Dungeon.level.locked );
			assertNull( Dungeon.hero.buff( LockedFloor.class ) );
			assertEquals( Terrain.EXIT, Dungeon.level.map[at] );
		} );
	}

	@Test
	public void jungleBossMoltsAtHalfHealthIntoPhaseTwo() {
		jumpTo( 10 );
		MudAnaconda boss = onGameThread( () -> {
			assertTrue( Dungeon.level instanceof JungleBossLevel );
			return MudAnaconda.find();
		} );
		assertNotNull( boss );
		onGameThread( () -> {
			//the hero steps into the arena: it closes and the snake wakes
			int w = Dungeon.level.width();
			for (int c = 20 * w; c < 21 * w; c++) {
				if (Dungeon.level.passable[c] && Actor.findChar( c ) == null) {
					Dungeon.hero.move( c );
					break;
				}
			}
			assertTrue( Dungeon.level.locked );
			assertTrue( boss.state == boss.HUNTING );

			assertEquals( 1, boss.phase );
			boss.damage( boss.HT * 10, null );
			assertEquals( boss.HT / 2, boss.HP );
			assertTrue( "no molt", boss.moltStage > 0 );
			//while it molts, nothing hurts it
			boss.damage( 50, null );
			assertEquals( boss.HT / 2, boss.HP );
		} );
		assertTrue( "the molt never ended", waitTurns( 20, () -> boss.phase == 2 && boss.moltStage == 0 ) );
	}

	@Test
	public void aBlastWaveOnTheSleepingAnacondaShovesItsBody() {
		jumpTo( 10 );
		WandOfBlastWave wand = new WandOfBlastWave();
		Char part = ItemsTestSupport.onHerosTurn( () -> {
			//the hero, three cells below the fifth segment, zaps it
			int w = Dungeon.level.width();
			Dungeon.hero.pos = 11 + 6 * w;
			wand.identify().collect();
			wand.execute( Dungeon.hero, Wand.AC_ZAP );
			GameScene.cellSelector.select( 11 + 3 * w );
			return Actor.findChar( 11 + 3 * w );
		} );
		ConsumablesTestSupport.waitFor( () -> wand.curCharges < wand.maxCharges );
		onGameThread( () -> {
			assertTrue( MudAnaconda.isPart( part ) );
			//the struck segment is shoved a cell on, away from the hero
			assertEquals( 11 + 2 * Dungeon.level.width(), part.pos );
		} );
	}

	@Test
	public void aBoltPassesAnAnacondaPartHiddenInMurkyWater() {
		jumpTo( 10 );
		onGameThread( () -> {
			int w = Dungeon.level.width();
			//the fifth segment lies in murky water, three cells from the hero
			int cell = 11 + 3 * w;
			Level.set( cell, Terrain.WATER );
			MurkyWater.set( cell, 5 );
			Dungeon.hero.pos = cell + 3 * w;
			assertTrue( MudAnaconda.isPart( Actor.findChar( cell ) ) );
			//it flies on to the top wall
			assertEquals( cell - 2 * w, (int)new Ballistica( Dungeon.hero.pos, cell, Ballistica.MAGIC_BOLT ).collisionPos );
		} );
	}

	@Test
	public void clockTowerTwinsSwingThePendulumAndBreakTheChainWhenOneFalls() {
		jumpTo( 15 );
		ClockTowerBossEncounter enc = onGameThread( () -> {
			ClockTowerBossLevel level = (ClockTowerBossLevel) Dungeon.level;
			level.triggerStage2Ambush( Dungeon.hero );
			return level.getEncounter();
		} );
		assertTrue( "the fight never started",
				waitTurns( 60, () -> enc.getPhase() == ClockTowerBossEncounter.Phase.PAPER_ASCENDANT ) );

		onGameThread( () -> {
			DraftPaperSpirit paper = enc.findPaper();
			PenNibSpirit pen = enc.findPen();
			//damage on the twin holding the bridge drives the pendulum; six beats bring it to zero
			paper.damage( ClockTowerBossEncounter.DAMAGE_PER_BEAT * ClockTowerBossEncounter.PENDULUM_MAX_BEATS, null );
			assertTrue( paper.isAlive() );
			assertEquals( ClockTowerBossEncounter.Phase.PENDULUM_ZERO, enc.getPhase() );

			//one twin falls: the other fights on alone
			pen.damage( pen.HT * 100, null );
			assertEquals( ClockTowerBossEncounter.Phase.P2_PAPER_INKED, enc.getPhase() );
			assertTrue( enc.isChainBroken() );
		} );
	}
}
