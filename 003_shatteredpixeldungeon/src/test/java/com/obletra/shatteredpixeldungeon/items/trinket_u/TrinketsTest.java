package com.obletra.shatteredpixeldungeon.items.trinket_u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.LuckyFourLeafClover;
import org.junit.BeforeClass;
import org.junit.Test;

public class TrinketsTest {

	@BeforeClass
	public static void startRun() {
		ConsumablesTestSupport.newQuietRun(HeroClass.WARRIOR);
	}

	@Test
	public void aTrinketIsWornInTheTrinketSlotAndOnlyOnceOfEachKind() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			assertTrue(hero.belongings.trinketSlotCap() >= 1);
			LuckyFourLeafClover clover = new LuckyFourLeafClover();
			clover.collect();
			assertTrue(clover.doEquip(hero));
			assertTrue(hero.belongings.equippedTrinkets.contains(clover));
			assertFalse(hero.belongings.backpack.contains(clover));

			LuckyFourLeafClover second = new LuckyFourLeafClover();
			second.collect();
			assertFalse(second.doEquip(hero));
			assertEquals(1, hero.belongings.equippedTrinkets.size());
		});
	}
}
