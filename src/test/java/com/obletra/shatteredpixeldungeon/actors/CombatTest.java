/*
 * Sends attacks and damage through the content's pipeline on a mage run and checks what lands.
 * Most targets are passive 500 HP moles from ActorsTestSupport, so each expected health is simple
 * arithmetic from 500. Hit gives the pipeline a damage source that reports one element and one
 * damage type; the tests then check how shields, adhesions, resistances, champions, interceptors
 * and death hooks change the result. The later tests attach buffs that implement CombatHook or
 * FieldHook and expect the core to call them during knockback, ranged attacks and death. Tests
 * that change the hero's health, buffs, trinkets or the game clock put them back before finishing.
 */
package com.obletra.shatteredpixeldungeon.actors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Steam;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.ChampionEnemy;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DisplacementImmunity;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.MirrorCoatingBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Eye;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Mole;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.CrystalNecklaceFX;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.FeatherHat;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.items.wands.newwands.WandOfRepulsion;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageDispatcher;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptor;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.CrystalNecklace;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FieldHook;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.UiTestSupport;
import com.watabou.noosa.Game;
import com.watabou.utils.PathFinder;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.HashSet;

/**
 * Attacks and damage through the content's pipeline: shields, elements and their adhesions and
 * reactions, resistances, interceptors, death hooks, and the line of a shot.
 */
public class CombatTest {

	/**
	 * One run serves the whole class, so the hero is shared and changes made to it are undone
	 * inside the tests that make them.
	 */
	@BeforeClass
	public static void run() {
		GameTestSupport.newRun(HeroClass.MAGE);
	}

	/** A hit of one element (and optionally one damage type), like a wand's or a weapon's. */
	private static class Hit implements Elements, DamageType {
		/**
		 * The element name the pipeline matches against, either an Elements constant or a raw
		 * string like the high-energy one used below.
		 */
		private final String element;
		/**
		 * DamageType.NONE_TYPE is passed when only the element matters.
		 */
		private final String type;

		Hit( String element, String type ) {
			this.element = element;
			this.type = type;
		}

		@Override
		public String getElement() {
			return element;
		}

		@Override
		public String getDamageType() {
			return type;
		}
	}

	@Test
	public void shieldsTakeAMobsHitBeforeHealth() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			Mob m = ActorsTestSupport.passiveMole( 1 );
			// a paralysed hero can't dodge, so every attack lands
			Buff.affect( hero, Paralysis.class );
			// 100 shield points are expected to soak up the whole blow, which has multiplier 1 and
			// bonus 10, so health stays where it was.
			Buff.affect( hero, Barrier.class ).setShield( 100 );
			int hp = hero.HP;
			// Paralysis together with INFINITE_ACCURACY makes the blow land, so the assertions
			// test absorption and not the hit roll.
			assertTrue( m.attack( hero, 1f, 10f, Char.INFINITE_ACCURACY ) );
			assertEquals( hp, hero.HP );
			assertTrue( hero.shielding() < 100 );

			// With the barrier gone, the same blow must now reach health.
			Buff.detach( hero, Barrier.class );
			assertTrue( m.attack( hero, 1f, 10f, Char.INFINITE_ACCURACY ) );
			assertTrue( hero.HP < hp );
			hero.HP = hero.HT;
			Buff.detach( hero, Paralysis.class );
		});
	}

	@Test
	public void anElementalHitLeavesAdhesionAndFireMeetingIceMakesSteam() {
		GameTestSupport.onGameThread(() -> {
			Mob m = ActorsTestSupport.passiveMole( 1 );
			// 20 fire damage must set the mole burning and leave fire adhesion at 1.
			m.damage( 20, new Hit( Elements.FIRE_ELEMENT, DamageType.NONE_TYPE ) );
			Burning burning = m.buff( Burning.class );
			assertNotNull( burning );
			assertTrue( burning.layers > 0 );
			assertEquals( 1f, m.getElementAhesion( Elements.FIRE_ELEMENT ), 0.001f );

			// the ice adhesion reacts with the fire on it: both are spent and steam rises there
			m.damage( 40, new Hit( Elements.ICE_ELEMENT, DamageType.NONE_TYPE ) );
			assertNull( m.buff( Burning.class ) );
			assertTrue( Blob.volumeAt( m.pos, Steam.class ) > 0 );
			assertEquals( 0f, m.getElementAhesion( Elements.FIRE_ELEMENT ), 0.001f );
			// The ice hit leaves Chill on the mole, and it is detached here.
			Buff.detach( m, Chill.class );
		});
	}

	@Test
	public void aCrystalNecklaceHalvesAHighEnergyHitOnTheHeroAndShowsItsShell() {
		int[] lost = GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			int hp = hero.HP, ht = hero.HT;
			// The element is a raw string rather than an Elements constant, and the necklace is
			// expected to react to it.
			Hit beam = new Hit( "HIGH_ENERGY_ELEMENT", DamageType.NONE_TYPE );
			// This snapshot of the hero's buffs lets anything the hits add be told apart and
			// detached.
			HashSet<Buff> before = new HashSet<>( hero.buffs() );
			// At 200 HP a 40-point hit cannot kill, and both losses are measured from the same
			// starting health.
			hero.HP = hero.HT = 200;
			hero.damage( 40, beam );
			int plain = 200 - hero.HP;
			// what the first hit left on the hero would change the second
			for (Buff b : hero.buffs()) if (!before.contains( b )) b.detach();

			CrystalNecklace necklace = new CrystalNecklace();
			// The necklace is equipped only for the second hit and removed right after, so the
			// other tests never carry it.
			hero.belongings.equippedTrinkets.add( necklace );
			assertTrue( hero.hasCrystalNecklace() );
			hero.HP = 200;
			hero.damage( 40, beam );
			int shielded = 200 - hero.HP;
			hero.belongings.equippedTrinkets.remove( necklace );
			for (Buff b : hero.buffs()) if (!before.contains( b )) b.detach();
			hero.HT = ht;
			hero.HP = hp;
			// the game's clock stands still until the shell is seen, so a slow frame can't end it
			Game.timeScale = 0f;
			return new int[]{ plain, shielded };
		});
		// The hit taken while wearing the necklace must cost less than the plain hit.
		assertTrue( lost[1] < lost[0] );
		// the shell forms on the next frame
		GameTestSupport.onGameThread(() -> {});
		// A CrystalNecklaceFX must now be in the scene. It is searched for outside the game thread
		// once that frame has run.
		assertFalse( UiTestSupport.find( CrystalNecklaceFX.class ).isEmpty() );
		// Restores normal game speed for the tests that follow.
		GameTestSupport.onGameThread(() -> { Game.timeScale = 1f; });
	}

	@Test
	public void resistancesScaleDamageByElementAndByDamageType() {
		GameTestSupport.onGameThread(() -> {
			Mob m = ActorsTestSupport.passiveMole( 1 );
			m.setElementalResistance( Elements.DARK_ELEMENT, 0.5f );
			// Damage types go through the same resistance setter as elements. A negative value
			// makes the mole take more damage.
			m.setElementalResistance( DamageType.PIERCE_TYPE, -0.5f );

			// Dark resistance of 0.5 halves 40 to 20, so HP goes from 500 to 480.
			m.damage( 40, new Hit( Elements.DARK_ELEMENT, DamageType.NONE_TYPE ) );
			assertEquals( 480, m.HP );
			// the dark adhesion left by that hit would change the next one
			for (Buff b : m.buffs()) b.detach();
			// Pierce at -0.5 raises 40 to 60, so HP goes from 480 to 420.
			m.damage( 40, new Hit( Elements.PHYSICAL_ELEMENT, DamageType.PIERCE_TYPE ) );
			assertEquals( 420, m.HP );
		});
	}

	@Test
	public void anAntiMagicChampionShrugsOffAWandsBolt() {
		GameTestSupport.onGameThread(() -> {
			Mob m = ActorsTestSupport.passiveMole( 1 );
			// The bolt's source is a WandOfRepulsion instance, so its damage counts as a wand's.
			// The AntiMagic champion must ignore all of it.
			Buff.affect( m, ChampionEnemy.AntiMagic.class );
			int hp = m.HP;
			m.damage( 20, new WandOfRepulsion() );
			assertEquals( hp, m.HP );
		});
	}

	@Test
	public void aGlobalInterceptorChangesTheDamageDealt() {
		GameTestSupport.onGameThread(() -> {
			Mob m = ActorsTestSupport.passiveMole( 1 );
			// The interceptor edits the damage parcel in place: 100 halves to 50, so 500 falls to
			// 450.
			DamageInterceptor halve = parcel -> parcel.damage /= 2;
			DamageDispatcher.registerGlobal( halve );
			try {
				m.damage( 100, new Object() );
			} finally {
				DamageDispatcher.unregisterGlobal( halve );
			}
			assertEquals( 450, m.HP );
		});
	}

	/** A buff whose death hook saves its target once. */
	public static class LastStand extends Buff implements CombatHook {
		/**
		 * Returning true is how this hook keeps the char alive. Detaching first limits the rescue
		 * to one death.
		 */
		@Override
		public boolean onCharDie( Char ch, Object cause ) {
			// The hook ignores any char it is not attached to and returns false for it.
			if (ch != target) return false;
			// With 1 HP the char counts as alive again, which is what the first assertion after
			// the killing blow checks.
			ch.HP = 1;
			detach();
			return true;
		}
	}

	@Test
	public void aDeathHookCanKeepACharAlive() {
		GameTestSupport.onGameThread(() -> {
			Mob m = ActorsTestSupport.passiveMole( 1 );
			Buff.affect( m, LastStand.class );
			// 1000 is twice the mole's 500 HP, so the blow is lethal and only the hook keeps the
			// mole in the queue.
			m.damage( 1000, new Object() );
			assertTrue( m.isAlive() );
			assertTrue( Actor.chars().contains( m ) );

			// The hook detached itself on the first rescue, so this second lethal blow kills the
			// mole for good.
			m.damage( 1000, new Object() );
			assertFalse( m.isAlive() );
			assertFalse( Actor.chars().contains( m ) );
		});
	}

	@Test
	public void aBoltStopsAtTheFirstCharAndItsPathGoesOn() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			int w = Dungeon.level.width();
			// a mole two steps east of a cell whose east line is open floor
			int from = -1;
			for (int c = 0; c < Dungeon.level.length() && from < 0; c++) {
				// c + 4 must be on the map. The inner loop then requires cells c to c + 4 to be
				// open floor with no char on them, and the division by width keeps all of them on
				// c's row so the line never wraps.
				boolean open = Dungeon.level.insideMap( c + 4 );
				for (int i = 0; i <= 4 && open; i++) {
					open = Dungeon.level.passable[c + i] && !Dungeon.level.solid[c + i] && Actor.findChar( c + i ) == null
							&& (c + i) / w == c / w;
				}
				if (open) from = c;
			}
			Mob m = ActorsTestSupport.passiveMole( 1 );
			// The mole is placed two cells east of the start of the open row.
			m.pos = from + 2;

			// MAGIC_BOLT stops at the first char, so the collision is at from + 2 after 2 steps.
			// The path still lists the cell beyond, from + 3, at index dist + 1.
			Ballistica bolt = new Ballistica( from, from + 4, Ballistica.MAGIC_BOLT );
			assertEquals( from + 2, (int)bolt.collisionPos );
			assertEquals( 2, (int)bolt.dist );
			assertEquals( from + 3, (int)bolt.path.get( bolt.dist + 1 ) );

			// a line that only stops at its target passes the mole
			Ballistica through = new Ballistica( from, from + 4, Ballistica.STOP_TARGET );
			assertEquals( from + 4, (int)through.collisionPos );
			// The mole is removed so later tests don't find it on that row.
			m.destroy();
		});
	}

	// *** Hooks of the first commit the core calls ***

	/** A blast wave's knockback of one cell onto open floor; over is set once it is done. */
	private static void knockBack( Mob mole, boolean[] over ) {
		// Keeps the last open, empty neighbour in NEIGHBOURS8 order. If none qualifies, dir stays
		// 0 and the line runs from the mole's cell to itself.
		int dir = 0;
		for (int n : PathFinder.NEIGHBOURS8) {
			if (Dungeon.level.passable[mole.pos + n] && !Dungeon.level.solid[mole.pos + n] && Actor.findChar( mole.pos + n ) == null) dir = n;
		}
		Ballistica line = new Ballistica( mole.pos, mole.pos + dir, Ballistica.MAGIC_BOLT );
		// The mole is thrown one cell. The final callback sets over[0] once the throw is done, and
		// the callers wait on that flag.
		WandOfBlastWave.throwChar( mole, line, 1, false, true, new WandOfBlastWave(), () -> over[0] = true );
	}

	@Test
	public void aMobThatMayNotBeDisplacedIsNotKnockedBack() {
		boolean[] over = { false };
		Mob m = GameTestSupport.onGameThread(() -> {
			Mob mole = ActorsTestSupport.passiveMole( 1 );
			// Immunity is given for its full DURATION, so it is still active when the throw is
			// tried.
			Buff.affect( mole, DisplacementImmunity.class, DisplacementImmunity.DURATION );
			knockBack( mole, over );
			return mole;
		});
		// The mole's cell is read here and must be unchanged once the throw reports it is over.
		int from = GameTestSupport.onGameThread( () -> m.pos );
		ConsumablesTestSupport.waitFor( () -> over[0] );
		GameTestSupport.onGameThread(() -> {
			assertTrue( over[0] );
			assertEquals( from, m.pos );
			m.destroy();
		});
	}

	/** A field around the hero that turns back shots from afar and counts who is pushed in it. */
	public static class Field extends Buff implements CombatHook, FieldHook {
		/**
		 * Holds -1 until a push happens, then the cell the pushed char stands on when the hook
		 * runs.
		 */
		int pushed = -1;

		@Override
		public boolean tryInterceptEnemyRangedPhysical( Char attacker, Hero defender, float dmgMulti, float dmgBonus ) {
			return true;
		}

		@Override
		public void onDisplacementInField( Char ch, Object cause ) {
			pushed = ch.pos;
		}
	}

	@Test
	public void aFieldTurnsBackAShotFromAfarAndSeesAPushInIt() {
		boolean[] over = { false };
		Mob m = GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			Field field = Buff.affect( hero, Field.class );
			// The mole is at least 2 cells away, so its blow counts as a shot from afar for the
			// field.
			Mob mole = ActorsTestSupport.passiveMole( 2 );
			int hp = hero.HP;
			// a paralysed hero can't dodge: only the field keeps the hit off
			Buff.affect( hero, Paralysis.class );
			// attack must return false, because the field, not a dodge, took the shot.
			assertFalse( mole.attack( hero, 1f, 10f, Char.INFINITE_ACCURACY ) );
			assertEquals( hp, hero.HP );
			Buff.detach( hero, Paralysis.class );

			knockBack( mole, over );
			return mole;
		});
		// the push is shown on the next turns
		assertTrue( MobsTestSupport.waitTurns( 5, () -> over[0] ) );
		GameTestSupport.onGameThread(() -> {
			// The cell recorded by the hook must be where the mole ended, so the hook saw the
			// mole's position after the push.
			assertEquals( m.pos, Dungeon.hero.buff( Field.class ).pushed );
			Buff.detach( Dungeon.hero, Field.class );
			m.destroy();
		});
	}

	@Test
	public void aFallLeavesTheHeroBleedingLessUnderAFeatherHat() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			int hp = hero.HP, ht = hero.HT;
			hero.HT = hero.HP = 200;
			// Any earlier bleeding is cleared so the buff checked below comes from this fall.
			Buff.detach( hero, Bleeding.class );
			FeatherHat hat = new FeatherHat();
			hero.belongings.equippedTrinkets.add( hat );
			Chasm.heroLand();
			// The hat is only needed while landing, so it is taken off before anything is
			// asserted.
			hero.belongings.equippedTrinkets.remove( hat );
			Bleeding bleed = hero.buff( Bleeding.class );
			assertNotNull( bleed );
			// a fall of a 200 HP hero bleeds 10 a turn; the hat takes 80% of it
			assertEquals( 2f, bleed.level(), 0.001f );
			bleed.detach();
			hero.HT = ht;
			hero.HP = hp;
		});
	}

	@Test
	public void aMirrorCoatedHeroStopsAnEyesBeamBeforeWhoeverStandsBehind() throws Exception {
		// beamTarget is private, so reflection sets where the beam aims without the eye having to
		// charge it on its own turn.
		java.lang.reflect.Field target = Eye.class.getDeclaredField( "beamTarget" );
		target.setAccessible( true );
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			int hp = hero.HP, ht = hero.HT;
			hero.HT = hero.HP = 1000;
			// the eye, the hero and a mole in a row
			int dir = 0;
			for (int n : PathFinder.NEIGHBOURS4) {
				// Finds an orthogonal direction where the cells on both sides of the hero are open
				// and empty, for the eye on one side and the mole on the other.
				if (Dungeon.level.passable[hero.pos - n] && Actor.findChar( hero.pos - n ) == null
						&& Dungeon.level.passable[hero.pos + n] && Actor.findChar( hero.pos + n ) == null) dir = n;
			}
			assertTrue( dir != 0 );
			Eye eye = new Eye();
			eye.pos = hero.pos - dir;
			// Passive, so the eye does nothing on its own and only the forced deathGaze fires.
			eye.state = eye.PASSIVE;
			GameScene.add( eye );
			Mob mole = ActorsTestSupport.passiveMole( 1 );
			mole.pos = hero.pos + dir;
			// a paralysed mole can't dodge the beam
			Buff.affect( mole, Paralysis.class, 10f );
			MirrorCoatingBuff.applyTo( hero );

			// beamCharged is forced on and the target set to the hero's cell, so deathGaze fires
			// along the line eye, hero, mole.
			eye.beamCharged = true;
			target.set( eye, hero.pos );
			eye.deathGaze();
			// The mole is still at its full 500, so the mirror-coated hero stopped the beam before
			// it.
			assertEquals( 500, mole.HP );

			// Removes the coating, the eye and the mole, and restores health, so later tests see
			// the hero as before.
			Buff.detach( hero, MirrorCoatingBuff.class );
			eye.destroy();
			mole.destroy();
			hero.HT = ht;
			hero.HP = hp;
			return null;
		});
	}

	@Test
	public void aMobsBiteEndsItsTurnWhenTheScreenIsRebuiltMidSwing() {
		boolean[] bit = { false };
		int[] health = GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			int[] was = { hero.HP, hero.HT };
			hero.HT = hero.HP = 1000;
			Mole m = new Mole() {
				@Override
				protected boolean doAttack( Char enemy ) {
					// The real attack runs first. A false result means the bite is still playing
					// and the turn has not ended yet.
					boolean done = super.doAttack( enemy );
					// the screen is made again (as a change of UI theme does) while the bite plays
					if (!done && !bit[0]) ObleTraDungeon.seamlessResetScene();
					// The flag is set after the first call, so the scene is rebuilt at most once.
					bit[0] = true;
					return done;
				}
			};
			// The mole sits next to the hero and is made to hunt it, so it bites on its own turns.
			m.pos = MobsTestSupport.cellNextToHero();
			GameScene.add( m );
			m.aggro( hero );
			m.state = m.HUNTING;
			return was;
		});
		// Up to twenty turns are allowed; the hero must be ready again after the bite, proving its
		// turn was not lost when the scene was rebuilt.
		assertTrue( "the hero's turn came back after the bite",
				MobsTestSupport.waitTurns( 20, () -> bit[0] && Dungeon.hero.ready ) );
		GameTestSupport.onGameThread(() -> {
			// Every mob on the level is destroyed. They are copied to an array first so the loop
			// is not walking the set that destroy may change.
			for (Mob m : Dungeon.level.mobs.toArray( new Mob[0] )) m.destroy();
			Dungeon.hero.HT = health[1];
			Dungeon.hero.HP = health[0];
		});
	}
}
