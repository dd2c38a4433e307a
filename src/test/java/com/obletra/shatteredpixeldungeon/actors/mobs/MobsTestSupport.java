package com.obletra.shatteredpixeldungeon.actors.mobs;

import static org.junit.Assert.assertNotNull;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.UiTestSupport;
import com.obletra.shatteredpixeldungeon.ui.StyledButton;
import com.watabou.utils.PathFinder;

import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests of mobs, NPCs and floors do as a player: go to a floor, wait turns, click. */
public final class MobsTestSupport {

	private MobsTestSupport() {}

	/**
	 * Puts the hero on a fresh floor of the depth, on the branch the run's rules give it. The run
	 * gets a fixed seed first, so a test meets the same floor every time.
	 */
	public static void jumpTo( int depth ) {
		GameTestSupport.onGameThread( () -> {
			Dungeon.seed = 1217;
			Dungeon.depth = depth;
			Dungeon.branch = Dungeon.resolveBranch( depth, Dungeon.chapterOneBranch() );
			Dungeon.switchLevel( Dungeon.newLevel(), -1 );
			ObleTraDungeon.switchNoFade( GameScene.class );
		} );
		UiTestSupport.frames( 3 );
	}

	/** A free cell next to the hero (call on the game thread). */
	public static int cellNextToHero() {
		Hero hero = Dungeon.hero;
		for (int n : PathFinder.NEIGHBOURS8) {
			int cell = hero.pos + n;
			if (Dungeon.level.passable[cell] && !Dungeon.level.avoid[cell] && Actor.findChar( cell ) == null) {
				return cell;
			}
		}
		throw new AssertionError( "no free cell next to the hero" );
	}

	/** The first mob of the class on the floor, or null (call on the game thread). */
	public static <T extends Mob> T mobOf( Class<T> c ) {
		for (Mob m : Dungeon.level.mobs) {
			if (c.isInstance( m )) return c.cast( m );
		}
		return null;
	}

	/** Lets the hero wait a turn at a time until the condition holds (or the time is up). */
	public static boolean waitTurns( int turns, BooleanSupplier done ) {
		for (int i = 0; i < turns * 10; i++) {
			boolean ok = GameTestSupport.onGameThread( () -> {
				if (done.getAsBoolean()) return true;
				if (Dungeon.hero.ready) Dungeon.hero.rest( false );
				return false;
			} );
			if (ok) return true;
			GameTestSupport.sleep( 30 );
		}
		return GameTestSupport.onGameThread( done::getAsBoolean );
	}

	/** Waits for a window (or anything else) of the class to come on the screen, and hands it back. */
	public static <T> T waitFor( Class<T> c ) {
		for (int i = 0; i < 100; i++) {
			List<T> found = UiTestSupport.find( c );
			if (!found.isEmpty()) return found.get( found.size() - 1 );
			GameTestSupport.sleep( 20 );
		}
		throw new AssertionError( "no " + c.getSimpleName() + " came on the screen" );
	}

	/** Clicks the last button on the screen whose label holds the key (labels show their keys). */
	public static void clickButton( String key ) {
		StyledButton target = null;
		for (StyledButton b : UiTestSupport.find( StyledButton.class )) {
			if (b.text().contains( key )) target = b;
		}
		assertNotNull( "no button " + key, target );
		UiTestSupport.tap( target );
	}
}
