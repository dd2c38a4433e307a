/*
 * Tests artifacts, rings and wands on one quiet warrior run that is started once for the whole
 * class, so items a test collects stay in the hero's belongings afterwards. Game state is changed
 * in short game-thread calls, with passTurns between them so the hero rests until the game clock
 * has moved on before the next call. The loading test saves with Dungeon.saveAll and goes to the
 * title scene. It then continues through InterlevelScene in CONTINUE mode, waiting for each scene
 * to appear, and finally checks the buffs that the worn and carried items give.
 */
package com.obletra.shatteredpixeldungeon.items.artifacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfMight;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.InterlevelScene;
import com.obletra.shatteredpixeldungeon.scenes.TitleScene;
import org.junit.BeforeClass;
import org.junit.Test;

public class ArtifactsTest {

	@BeforeClass
	public static void startRun() {
		ConsumablesTestSupport.newQuietRun(HeroClass.WARRIOR);
	}


	@Test
	public void lloydsBeaconReturnsTheHeroToItsMarkAndGainsChargesFromBosses() {
		LloydsBeacon beacon = new LloydsBeacon();
		// The beacon is equipped and the hero's cell is recorded, since that cell becomes the mark
		// set next.
		int mark = GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			beacon.collect();
			beacon.execute(hero, EquipableItem.AC_EQUIP);
			return hero.pos;
		});
		ConsumablesTestSupport.passTurns(1);
		GameTestSupport.onGameThread(() -> beacon.execute(Dungeon.hero, LloydsBeacon.AC_SET));
		ConsumablesTestSupport.passTurns(1);
		GameTestSupport.onGameThread(() -> {
			// Moves the hero to a passable, empty neighbour; because of the check that the hero is
			// still on the mark, only the first such cell is used.
			for (int dir : com.watabou.utils.PathFinder.NEIGHBOURS8) {
				int c = mark + dir;
				if (Dungeon.hero.pos == mark && Dungeon.level.passable[c]
						&& com.obletra.shatteredpixeldungeon.actors.Actor.findChar(c) == null) {
					ScrollOfTeleportation.appear(Dungeon.hero, c);
				}
			}
			assertNotEquals(mark, Dungeon.hero.pos);
			beacon.execute(Dungeon.hero, LloydsBeacon.AC_RETURN);
			assertEquals(mark, Dungeon.hero.pos);
			// Returning used up the beacon's charge, so the upgrade below must raise it from 0 to
			// 2.
			assertEquals(0, beacon.charge);
			// what a defeated boss does to the hero's beacon
			Dungeon.hero.belongings.getItem(LloydsBeacon.class).upgrade();
			assertEquals(2, beacon.charge);
		});
		ConsumablesTestSupport.passTurns(1);
	}

	@Test
	public void wornRingsAndArtifactsAndCarriedWandsWorkAgainAfterLoading() throws Exception {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			RingOfMight ring = new RingOfMight();
			ring.collect();
			ring.execute(hero, EquipableItem.AC_EQUIP);
			new WandOfBlastWave().collect();
			HornOfPlenty horn = new HornOfPlenty();
			horn.collect();
			horn.execute(hero, EquipableItem.AC_EQUIP);
		});
		ConsumablesTestSupport.passTurns(1);
		// leave the run and continue it, as the title screen does
		GameTestSupport.onGameThread(() -> {
			try {
				Dungeon.saveAll();
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
			ObleTraDungeon.switchScene(TitleScene.class);
		});
		GameTestSupport.waitForScene(TitleScene.class);
		GameTestSupport.onGameThread(() -> {
			InterlevelScene.mode = InterlevelScene.Mode.CONTINUE;
			ObleTraDungeon.switchScene(InterlevelScene.class);
		});
		GameTestSupport.waitForScene(GameScene.class);
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			// A Might bonus of 1 comes from the worn ring, and the charger and recharge buffs show
			// that the wand and horn are working again after loading.
			assertEquals(1, Ring.getBonus(hero, RingOfMight.Might.class));
			assertNotNull(hero.buff(Wand.Charger.class));
			assertNotNull(hero.buff(HornOfPlenty.hornRecharge.class));
		});
	}
}
