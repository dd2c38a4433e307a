/*
 * Places passive moles with ActorsTestSupport and checks the content's own buffs and blobs on top
 * of the buff and blob bases. Each buff or blob is stepped by calling act directly on the game
 * thread, so one call is one turn and no queue timing is involved. Because the run is shared, the
 * blobs and buffs the tests add are cleared or detached before they finish.
 */
package com.obletra.shatteredpixeldungeon.actors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Glue;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Wet;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BloomBleed;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StickyBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The content's own buffs and blobs running on the buff and blob bases.
 */
public class NewBuffsAndBlobsTest {

	@BeforeClass
	public static void run() {
		GameTestSupport.newRun(HeroClass.MAGE);
	}

	@Test
	public void glueStaysWhereItIsAndMakesWhoeverIsInItSticky() {
		GameTestSupport.onGameThread(() -> {
			Mob m = ActorsTestSupport.passiveMole( 2 );
			// 10 units are placed on the mole's cell, and the two acts give the glue the chance to
			// spread if it would.
			Glue glue = Blob.seed( m.pos, 10, Glue.class );
			GameScene.add( glue );
			glue.act();
			glue.act();

			// The glue's cell still holds exactly 10 and all 8 neighbours hold 0, so the glue
			// neither spreads nor thins.
			assertEquals( 10, glue.cur[m.pos] );
			for (int n : PathFinder.NEIGHBOURS8) assertEquals( 0, glue.cur[m.pos + n] );
			assertNotNull( m.buff( StickyBuff.class ) );

			// fire in the cell burns the glue away
			Blob.seed( m.pos, 4, Fire.class );
			// One glue turn with fire in the cell must empty the glue there.
			glue.act();
			assertEquals( 0, glue.cur[m.pos] );
			Dungeon.level.blobs.get( Fire.class ).fullyClear();
			Buff.detach( m, StickyBuff.class );
			Buff.detach( m, Burning.class );
		});
	}

	@Test
	public void aBloomBleedingMobThatStandsStillLosesNoHealth() {
		GameTestSupport.onGameThread(() -> {
			Mob m = ActorsTestSupport.passiveMole( 2 );
			BloomBleed bleed = Buff.affect( m, BloomBleed.class );
			// The bleed gets three stacks. The mole has not moved, so one act must not cost any
			// HP.
			bleed.stacks = 3;
			int hp = m.HP;
			bleed.act();
			assertEquals( hp, m.HP );
			Buff.detach( m, BloomBleed.class );
		});
	}

	@Test
	public void gettingWetPutsOutBurning() {
		GameTestSupport.onGameThread(() -> {
			Mob m = ActorsTestSupport.passiveMole( 2 );
			// Wet already on the mole would quench the fire before the Burning check below could
			// see it.
			Buff.detach( m, Wet.class );
			// one layer of wetness quenches one turn of burning
			Buff.affect( m, Burning.class ).reignite( m, 1f );
			assertNotNull( m.buff( Burning.class ) );
			// Applying Wet must remove the Burning at once.
			Buff.affect( m, Wet.class );
			assertNull( m.buff( Burning.class ) );
		});
	}

	@Test
	public void burningHurtsEachTurnUntilItBurnsOut() {
		GameTestSupport.onGameThread(() -> {
			Mob m = ActorsTestSupport.passiveMole( 2 );
			Burning burning = Buff.affect( m, Burning.class );
			// Three turns of burning: the first act must hurt, and after the third the buff must
			// be gone.
			burning.reignite( m, 3f );
			int hp = m.HP;
			burning.act();
			assertTrue( m.HP < hp );
			burning.act();
			burning.act();
			assertNull( m.buff( Burning.class ) );
			// Clears every blob on the level, whatever the burning left on the floor.
			for (Blob b : Dungeon.level.blobs.values()) b.fullyClear();
		});
	}

	@Test
	public void aSecondChillOnAChilledMobStacksALayer() {
		GameTestSupport.onGameThread(() -> {
			Mob m = ActorsTestSupport.passiveMole( 2 );
			Buff.detach( m, Chill.class );
			// as a frost potion's shards chill whatever they hit
			Buff.prolong( m, Chill.class, 6f );
			Buff.prolong( m, Chill.class, 6f );
			// Two prolongs on an already chilled mole must give 2 layers, not a single longer
			// Chill.
			assertEquals( 2, m.buff( Chill.class ).layers );
			Buff.detach( m, Chill.class );
		});
	}
}
