/*
 * Tests potions on one quiet warrior run started for the whole class, so identification, strength,
 * buffs and gas left by a test stay for the tests after it. Where an effect spreads over turns, as
 * healing does, the test drinks on the game thread and lets passTurns move time on before
 * checking. The thrown potion is checked only after waitFor sees its gas. Tests that would leave
 * boosts or harm on the shared hero or floor undo them: the Might boost and its strength are taken
 * back, and gas is cleared with fullyClear.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.blobs.ParalyticGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ShadowWalk;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfMight;
import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotion;
import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotionOfFrost;
import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotionOfHaste;
import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotionOfHealing;
import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotionOfInvisibility;
import com.obletra.shatteredpixeldungeon.items.relics.ApothecaryGlove;
import com.obletra.shatteredpixeldungeon.items.traits.JungleRecipeTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.plants.Sungrass;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;

public class PotionsTest {

	@BeforeClass
	public static void startRun() {
		ConsumablesTestSupport.newQuietRun(HeroClass.WARRIOR);
	}


	@Test
	public void drinkingAPotionUsesItUpIdentifiesItsKindAndTakesEffect() {
		Potion potion = GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			// At HP 3, any HP above HT / 2 afterwards can only come from the potion's healing.
			hero.HP = 3;
			PotionOfHealing p = new PotionOfHealing();
			p.collect();
			// A freshly made potion's kind is unknown until drunk; afterwards a new
			// PotionOfHealing reports itself known, because knowledge is kept for the kind and not
			// for the single item.
			assertFalse(p.isKnown());
			p.execute(hero, Potion.AC_DRINK);
			return p;
		});
		ConsumablesTestSupport.passTurns(4);
		GameTestSupport.onGameThread(() -> {
			assertFalse(Dungeon.hero.belongings.contains(potion));
			assertTrue(new PotionOfHealing().isKnown());
			assertTrue("healed over turns, HP " + Dungeon.hero.HP, Dungeon.hero.HP > Dungeon.hero.HT / 2);
		});
	}

	@Test
	public void theWarriorsInnatePotentStrengthDoublesAPotionOfStrength() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			int str = hero.STR;
			PotionOfStrength p = new PotionOfStrength();
			p.collect();
			p.execute(hero, Potion.AC_DRINK);
			assertEquals(str + 2, hero.STR);
		});
	}

	@Test
	public void aSecondElixirOfMightRenewsTheMaxHpBoostInsteadOfAddingToIt() {
		int[] ht = GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			ElixirOfMight first = new ElixirOfMight();
			first.collect();
			first.execute(hero, Potion.AC_DRINK);
			int once = hero.HT;
			ElixirOfMight second = new ElixirOfMight();
			second.collect();
			second.execute(hero, Potion.AC_DRINK);
			int after = hero.HT;
			// Undoes both drinks on the shared hero: the boost buff is removed, 2 is taken off STR
			// and updateHT recomputes max HP.
			Buff.detach(hero, ElixirOfMight.HTBoost.class);
			hero.STR -= 2;
			hero.updateHT(false);
			return new int[]{ once, after };
		});
		ConsumablesTestSupport.passTurns(2);
		// The same max HP after one elixir and after two shows that the second elixir did not add
		// to the first.
		assertEquals(ht[0], ht[1]);
	}

	@Test
	public void potionColoursAndIdentificationSurviveSaveAndLoad() {
		GameTestSupport.onGameThread(() -> {
			new PotionOfParalyticGas().identify();
			int image = new PotionOfParalyticGas().image;
			int levitation = new PotionOfLevitation().image;
			Bundle saved = new Bundle();
			// Potion.save writes the class-wide colours and known kinds, and initColors runs
			// before restore, so matching images show that restore, not a fresh setup, decided the
			// colours.
			Potion.save(saved);

			Potion.initColors();
			Potion.restore(saved);
			assertTrue(new PotionOfParalyticGas().isKnown());
			assertFalse(new PotionOfLevitation().isKnown());
			assertEquals(image, new PotionOfParalyticGas().image);
			assertEquals(levitation, new PotionOfLevitation().image);
		});
	}

	@Test
	public void enhancedPotionsShareIdentificationWithTheirRegularPotion() {
		GameTestSupport.onGameThread(() -> {
			assertFalse(new EnhancedPotionOfFrost().isKnown());
			new PotionOfFrost().identify();
			assertTrue(new EnhancedPotionOfFrost().isKnown());
			assertFalse(new EnhancedPotionOfHaste().isKnown());
		});
	}

	@Test
	public void enhancedPotionIsBrewedFromAPotionAndTwoSeedsOnceTheRecipeIsKnown() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			ArrayList<Item> ingredients = new ArrayList<>();
			Item potion = new PotionOfHealing();
			Item seeds = new Sungrass.Seed().quantity(3);
			ingredients.add(potion);
			ingredients.add(seeds);
			EnhancedPotion.PotionToEnhanced recipe = new EnhancedPotion.PotionToEnhanced();

			// Without JungleRecipeTrait the recipe refuses these ingredients; once addTrait
			// returns true, it accepts the same list.
			assertFalse(recipe.testIngredients(ingredients));
			assertTrue(Trait.addTrait(hero, new JungleRecipeTrait()));
			assertTrue(recipe.testIngredients(ingredients));

			// Brewing uses up the healing potion and 2 of the 3 seeds, so the quantities go from 1
			// to 0 and from 3 to 1.
			Item brewed = recipe.brew(ingredients);
			assertTrue(brewed instanceof EnhancedPotionOfHealing);
			assertEquals(0, potion.quantity());
			assertEquals(1, seeds.quantity());
		});
	}

	@Test
	public void drinkingEnhancedInvisibilityPutsTheHeroInShadowWalk() {
		GameTestSupport.onGameThread(() -> {
			Item p = new EnhancedPotionOfInvisibility();
			p.collect();
			p.execute(Dungeon.hero, Potion.AC_DRINK);
			assertNotNull(Dungeon.hero.buff(ShadowWalk.class));
		});
		ConsumablesTestSupport.passTurns(1);
	}

	@Test
	public void aThrownPotionShattersWhereItLandsAndReleasesItsGas() {
		int landing = GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			// a free floor cell next to the hero: the flight cannot be stopped short
			int target = -1;
			for (int dir : PathFinder.NEIGHBOURS8) {
				int c = hero.pos + dir;
				// Later matches overwrite earlier ones, so the last free, non-pit neighbour is
				// chosen; -1 means none was found.
				if (Dungeon.level.passable[c] && !Dungeon.level.pit[c] && Actor.findChar(c) == null) target = c;
			}
			assertTrue(target >= 0);
			Item p = new PotionOfParalyticGas();
			p.collect();
			p.cast(hero, target);
			return target;
		});
		// The gas is not checked right after cast but waited for, polled for up to ten seconds.
		ConsumablesTestSupport.waitFor(() -> Dungeon.level.blobs.get(ParalyticGas.class) != null);
		GameTestSupport.onGameThread(() -> {
			assertNotNull(Dungeon.level.blobs.get(ParalyticGas.class));
			assertTrue(Dungeon.level.blobs.get(ParalyticGas.class).volume > 0);
			// The potion must not be lying unbroken on the cell where it landed.
			assertFalse(Dungeon.level.heaps.get(landing) != null
					&& Dungeon.level.heaps.get(landing).peek() instanceof PotionOfParalyticGas);
			Dungeon.level.blobs.get(ParalyticGas.class).fullyClear();
		});
	}

	@Test
	public void thrownGasPotionReleasesMoreGasWithTheApothecaryGlove() {
		int[] volumes = GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			int cell = hero.pos;
			// Toxic gas may already be on the level, so the gas each shatter adds is measured as a
			// difference in volume.
			int before = Dungeon.level.blobs.get(ToxicGas.class) == null ? 0 : Dungeon.level.blobs.get(ToxicGas.class).volume;
			new PotionOfToxicGas().shatter(cell);
			int plain = Dungeon.level.blobs.get(ToxicGas.class).volume - before;
			// obtain returns true once the glove is taken; from then on, the volume before the
			// second shatter is the baseline.
			assertTrue(new ApothecaryGlove().obtain(hero, false));
			int mid = Dungeon.level.blobs.get(ToxicGas.class).volume;
			new PotionOfToxicGas().shatter(cell);
			int[] result = {plain, Dungeon.level.blobs.get(ToxicGas.class).volume - mid};
			// cleared again, so the gas cannot harm the hero in the other tests
			Dungeon.level.blobs.get(ToxicGas.class).fullyClear();
			return result;
		});
		assertEquals(1000, volumes[0]);
		// A plain shatter adds 1000, and with the glove it adds 1000 * ApothecaryGlove.BONUS,
		// rounded.
		assertEquals(Math.round(1000 * ApothecaryGlove.BONUS), volumes[1]);
	}
}
