/*
 * Tests trinkets in a warrior run set up once for the class. A static trinket, the clover, is
 * equipped from the backpack into equippedTrinkets. A second one of the same kind is refused, and
 * GameHooks.triggerCloverCheck reports true only while the clover is worn. The dynamic Eiffel
 * tower trinket is equipped, and its ability is used through the static
 * EquipTrinket.globalTrinketButton and the scene's cell selector. The test then checks the buff it
 * places, that its cooldown falls over three turns, and that unequipping clears the button. The
 * necklace test expects toxic gas to deal its full damage while the necklace is worn.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.EiffelTowerBuff;
import com.obletra.shatteredpixeldungeon.scenes.UiTestSupport;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.EiffelTowerModel;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.CrystalNecklace;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.LuckyFourLeafClover;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.ui.MultiMethodButton;
import org.junit.BeforeClass;
import org.junit.Test;

public class TrinketsTest {

	@BeforeClass
	public static void startRun() {
		ConsumablesTestSupport.newQuietRun(HeroClass.WARRIOR);
	}

	@Test
	public void aStaticTrinketIsWornOnceOfEachKindAndActsOnlyWhileWorn() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			// At least one trinket slot must exist, or the first equip could not succeed.
			assertTrue(hero.belongings.trinketSlotCap() >= 1);
			LuckyFourLeafClover clover = new LuckyFourLeafClover();
			clover.collect();
			assertTrue(clover.doEquip(hero));
			assertTrue(hero.belongings.equippedTrinkets.contains(clover));
			// Equipping moves the trinket out of the backpack, not just into the worn list.
			assertFalse(hero.belongings.backpack.contains(clover));

			LuckyFourLeafClover second = new LuckyFourLeafClover();
			second.collect();
			// A second trinket of the same kind is refused, and the worn count stays at one.
			assertFalse(second.doEquip(hero));
			assertEquals(1, hero.belongings.equippedTrinkets.size());

			// its effect comes through the game's hooks, and only while it is worn
			assertTrue(GameHooks.triggerCloverCheck());
			// Removal must succeed so that the hook can be checked again with nothing worn.
			assertTrue(clover.doUnequip(hero, true, false));
			assertFalse(GameHooks.triggerCloverCheck());
		});
	}

	@Test
	public void aDynamicTrinketIsUsedFromTheTrinketButtonAndCoolsDownEachTurn() {
		EiffelTowerModel tower = new EiffelTowerModel();
		GameTestSupport.onGameThread(() -> {
			tower.collect();
			assertTrue(tower.doEquip(Dungeon.hero));
		});
		// The test waits until the hero is ready, so that the button tap lands on the hero's turn.
		ConsumablesTestSupport.waitFor(() -> Dungeon.hero.ready);
		// The global button is read on the game thread, where equipping the tower is expected to
		// have set it.
		MultiMethodButton button = GameTestSupport.onGameThread(() -> EquipTrinket.globalTrinketButton);
		assertNotNull(button);
		UiTestSupport.tap(button);
		// the ability asks for a cell in view: the hero's own
		int cell = GameTestSupport.onGameThread(() -> Dungeon.hero.pos);
		// Selecting through GameScene.cellSelector is the same path a player's tap on a cell
		// takes.
		GameTestSupport.onGameThread(() -> GameScene.cellSelector.select(cell));
		int cooldown = GameTestSupport.onGameThread(() -> {
			EiffelTowerBuff placed = Dungeon.hero.buff(EiffelTowerBuff.class);
			assertNotNull(placed);
			assertEquals(cell, placed.centerCell);
			// Right after use, the cooldown must sit within three of COOLDOWN_LIMIT, so three
			// turns of cooling are observable.
			assertTrue(tower.cooldown > EiffelTowerModel.COOLDOWN_LIMIT - 3);
			return tower.cooldown;
		});
		ConsumablesTestSupport.passTurns(3);
		GameTestSupport.onGameThread(() -> {
			// The cooldown is compared with the value recorded just after use, so any decrease
			// over the turns passes.
			assertTrue(tower.cooldown < cooldown);
			assertTrue(tower.doUnequip(Dungeon.hero, true, false));
			// Unequipping the dynamic trinket sets the static button back to null.
			assertNull(EquipTrinket.globalTrinketButton);
		});
	}

	@Test
	public void theCrystalNecklaceLetsToxicGasHurtInFull() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			int hp = hero.HP, ht = hero.HT;
			CrystalNecklace necklace = new CrystalNecklace();
			necklace.collect();
			assertTrue(necklace.doEquip(hero));
			// Health and maximum health are raised to 200, so the 40-point hit cannot kill the
			// hero.
			hero.HP = hero.HT = 200;
			hero.damage(40, new ToxicGas());
			int lost = 200 - hero.HP;
			assertTrue(necklace.doUnequip(hero, true, false));
			hero.HT = ht;
			hero.HP = hp;
			// The loss must be exactly 40, the full amount, with no reduction.
			assertEquals(40, lost);
		});
	}
}
