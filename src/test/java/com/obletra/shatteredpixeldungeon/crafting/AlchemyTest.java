/*
 * Sets an alchemy pot beside the hero, adds one slime ball, 60 basic bullets and 2 energy, and
 * selects the pot cell, all in one task on the hero's turn. The brew is then driven through the
 * window as a player would: two add-and-pick rounds, then the brew button. The results are checked
 * once viscous bullets show up in the backpack.
 */
package com.obletra.shatteredpixeldungeon.crafting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport;
import com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.ItemsTestSupport;
import com.obletra.shatteredpixeldungeon.items.food.newfood.SlimeBall;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.BasicBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.ViscousBullet;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndAlchemy;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import org.junit.Before;
import org.junit.Test;

/**
 * Brewing at an alchemy pot: a tap on the pot opens its window, the ingredients go in from the
 * backpack, and the recipe they make is brewed for its energy.
 */
public class AlchemyTest {

	@Before
	public void inAGame() {
		ItemsTestSupport.inAGame();
	}

	//puts the chosen backpack item into the pot through the window's "add" button and the bag
	private static void putIn(Class<? extends Item> c) {
		// This waits for the bag to show before picking, and for the alchemy window to show again
		// afterwards, so the next putIn or brew click finds it.
		MobsTestSupport.clickButton("wndalchemy.add");
		WndBag bag = ItemsTestSupport.waitForShown(WndBag.class);
		GameTestSupport.onGameThread(() -> assertTrue(ItemsTestSupport.pick(bag, Dungeon.hero.belongings.getItem(c))));
		ItemsTestSupport.waitForShown(WndAlchemy.class);
	}

	@Test
	public void thePotBrewsViscousBulletsFromASlimeBallAndBullets() {
		int pot = ItemsTestSupport.onHerosTurn(() -> {
			Hero hero = Dungeon.hero;
			int cell = ItemsTestSupport.freeCellNextToHero();
			Level.set(cell, Terrain.ALCHEMY);
			GameScene.updateMap(cell);
			new SlimeBall().collect(hero.belongings.backpack);
			new BasicBullet().quantity(60).collect(hero.belongings.backpack);
			// Exactly 2 energy is set, so the check below expects 0 after a brew that costs 2.
			Dungeon.energy = 2;
			GameScene.cellSelector.select(cell);
			return cell;
		});
		assertNotNull("a tap on the pot opens its window", ItemsTestSupport.waitForShown(WndAlchemy.class));
		putIn(SlimeBall.class);
		putIn(BasicBullet.class);
		MobsTestSupport.clickButton("wndalchemy.brew");
		ConsumablesTestSupport.waitFor(() -> Dungeon.hero.belongings.getItem(ViscousBullet.class) != null);
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			// The pot is still on its cell after brewing.
			assertEquals(Terrain.ALCHEMY, Dungeon.level.map[pot]);
			assertNotNull("the brew gives the bullets", hero.belongings.getItem(ViscousBullet.class));
			// 60 bullets go in and 60 viscous bullets come out.
			assertEquals(60, hero.belongings.getItem(ViscousBullet.class).quantity());
			assertNull("the slime ball is used up", hero.belongings.getItem(SlimeBall.class));
			assertNull("and so are the bullets", hero.belongings.getItem(BasicBullet.class));
			assertEquals("the brew costs its energy", 0, Dungeon.energy);
		});
	}
}
