package com.obletra.shatteredpixeldungeon.items.artifacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import org.junit.BeforeClass;
import org.junit.Test;

public class ArtifactsTest {

	@BeforeClass
	public static void startRun() {
		GameTestSupport.newRun(HeroClass.WARRIOR);
	}

	static void passTurns(int turns) {
		for (int i = 0; i < turns * 4; i++) {
			GameTestSupport.sleep(60);
			GameTestSupport.onGameThread(() -> { if (Dungeon.hero.ready) Dungeon.hero.rest(false); });
		}
	}

	@Test
	public void lloydsBeaconReturnsTheHeroToItsMarkAndGainsChargesFromBosses() {
		LloydsBeacon beacon = new LloydsBeacon();
		int mark = GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			beacon.collect();
			beacon.execute(hero, EquipableItem.AC_EQUIP);
			return hero.pos;
		});
		passTurns(1);
		GameTestSupport.onGameThread(() -> beacon.execute(Dungeon.hero, LloydsBeacon.AC_SET));
		passTurns(1);
		GameTestSupport.onGameThread(() -> {
			ScrollOfTeleportation.teleportChar(Dungeon.hero);
			assertNotEquals(mark, Dungeon.hero.pos);
			beacon.execute(Dungeon.hero, LloydsBeacon.AC_RETURN);
			assertEquals(mark, Dungeon.hero.pos);
			assertEquals(0, beacon.charge);
			// what a defeated boss does to the hero's beacon
			Dungeon.hero.belongings.getItem(LloydsBeacon.class).upgrade();
			assertEquals(2, beacon.charge);
		});
		passTurns(1);
	}
}
