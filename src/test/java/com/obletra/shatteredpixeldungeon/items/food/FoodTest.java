/*
 * Tests food on a shared quiet warrior run: eating ends hunger, and the cooking recipes turn a pot
 * of ingredients into a meat pie. Each test body runs on the game thread. The eating test uses the
 * Food the hero already carries, found with getItem, and makes the hero hungry by passing
 * -Hunger.HUNGRY to affectHunger. The cooking tests hand lists straight to
 * CookingRecipes.evaluatePot, so no cauldron or inventory takes part.
 */
package com.obletra.shatteredpixeldungeon.items.food;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.food.cooking.CookingRecipes;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class FoodTest {

	@BeforeClass
	public static void startRun() {
		ConsumablesTestSupport.newQuietRun(HeroClass.WARRIOR);
	}

	@Test
	public void eatingARationStillsTheHeroesHunger() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			Hunger hunger = Buff.affect(hero, Hunger.class);
			hunger.affectHunger(-Hunger.HUNGRY);
			assertTrue(hunger.isHungry());
			Food ration = hero.belongings.getItem(Food.class);
			ration.execute(hero, Food.AC_EAT);
			assertFalse(hunger.isHungry());
			assertFalse(hero.belongings.contains(ration));
		});
	}

	@Test
	public void theCauldronCooksMeatPastryAndFruitIntoAMeatPie() {
		GameTestSupport.onGameThread(() -> {
			ArrayList<Item> pot = new ArrayList<>(Arrays.asList(new MysteryMeat(), new Pasty(), new Berry()));
			assertTrue(CookingRecipes.evaluatePot(pot).product instanceof MeatPie);
			assertTrue(CookingRecipes.isCookable(new MysteryMeat()));
		});
	}

	@Test
	public void aBerryAheadOfTheRationStillMakesAMeatPie() {
		GameTestSupport.onGameThread(() -> {
			// This pot swaps the pastry for a ration and puts the berry before it, so the recipe
			// match is checked with a different order of ingredients.
			ArrayList<Item> pot = new ArrayList<>(Arrays.asList(new MysteryMeat(), new Berry(), new Food()));
			assertTrue(CookingRecipes.evaluatePot(pot).product instanceof MeatPie);
		});
	}
}
