/*
 * Looks up anvil recipes by the class of their sample output and checks crafting and decomposing
 * against the hero's backpack, each test inside one game-thread task. The crafting test runs three
 * recipes in turn on the same backpack, so the iron chunk left over from the riveted mail is what
 * the bolt recipe consumes. The decompose test fixes the success rate and the energy before it
 * rolls, so the outcome and the energy spent are known in advance.
 */
package com.obletra.shatteredpixeldungeon.crafting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.ItemsTestSupport;
import com.obletra.shatteredpixeldungeon.items.armor.MailArmor;
import com.obletra.shatteredpixeldungeon.items.armor.RivetedMailArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.QuiltedArmor;
import com.obletra.shatteredpixeldungeon.items.materials.ClothMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.IronChunk;
import com.obletra.shatteredpixeldungeon.items.materials.MaterialItem;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Mace;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.CrossbowBolt;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

/**
 * Crafting at the anvil: recipes take their ingredients from the backpack and give the product,
 * a recipe without its ingredients makes nothing, and decomposing breaks gear into materials.
 */
public class AnvilRecipesTest {

	@Before
	public void inAGame() {
		ItemsTestSupport.inAGame();
	}

	/**
	 * This returns the first recipe whose sample output is an instance of the class, searching
	 * armour recipes before material recipes, so an output of a subclass also matches.
	 */
	private static CraftingRecipe recipeMaking(Class<? extends Item> product) {
		for (CraftingRecipe r : AnvilRecipes.getArmorRecipes()) {
			if (product.isInstance(r.createSampleOutput())) return r;
		}
		for (CraftingRecipe r : AnvilRecipes.getMaterialRecipes()) {
			if (product.isInstance(r.createSampleOutput())) return r;
		}
		throw new AssertionError("no recipe for " + product.getSimpleName());
	}

	@Test
	public void recipesUseTheirIngredientsAndGiveTheProduct() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			CraftingRecipe quilted = recipeMaking(QuiltedArmor.class);
			// Before any cloth is added, both canCraft and craft refuse.
			assertFalse("nothing to craft from", quilted.canCraft(hero));
			assertFalse(quilted.craft(hero));

			new ClothMaterial().quantity(2).collect(hero.belongings.backpack);
			assertTrue(quilted.craft(hero));
			assertNotNull(hero.belongings.getItem(QuiltedArmor.class));
			// Two cloth go in and one is left, so the quilted recipe uses one cloth.
			assertEquals(1, hero.belongings.getItem(ClothMaterial.class).quantity());

			//riveted mail: mail armour and an iron chunk
			CraftingRecipe rivet = recipeMaking(RivetedMailArmor.class);
			new MailArmor().collect(hero.belongings.backpack);
			new IronChunk().quantity(2).collect(hero.belongings.backpack);
			assertTrue(rivet.craft(hero));
			assertNotNull(hero.belongings.getItem(RivetedMailArmor.class));
			// The mail armour is used up by the riveting.
			assertNull(hero.belongings.getItem(MailArmor.class));

			//one iron chunk becomes a stack of five bolts
			CraftingRecipe bolts = recipeMaking(CrossbowBolt.class);
			// The chunk count is read now, after the riveting, so the bolt recipe's cost can be
			// measured.
			int chunks = hero.belongings.getItem(IronChunk.class).quantity();
			assertTrue(bolts.craft(hero));
			assertEquals(5, hero.belongings.getItem(CrossbowBolt.class).quantity());
			Item left = hero.belongings.getItem(IronChunk.class);
			// A used-up stack leaves getItem returning null, which counts as 0; for example, 1
			// chunk before and none after still passes.
			assertEquals(chunks - 1, left == null ? 0 : left.quantity());
		});
	}

	@Test
	public void decomposingAWeaponTakesItAndGivesMaterialsOnSuccess() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			Mace mace = new Mace();
			mace.collect(hero.belongings.backpack);
			AnvilRecipes.DecomposeItemOption option = null;
			for (AnvilRecipes.DecomposeItemOption o : AnvilRecipes.getDecomposableItems(hero)) {
				// The option is matched by identity with this very mace, not by its class.
				if (o.targetItem == mace) option = o;
			}
			assertNotNull("a mace can be decomposed", option);
			List<MaterialItem> outputs = option.info.createFullOutputs(mace);
			assertEquals("a mace gives two iron chunks", 2, outputs.size());

			//alchemy energy adds 0.3 to the rate: at 0.95 the roll cannot fail
			AnvilRecipes.decomposeSuccessRate = 0.95f;
			// 2 energy is set so the check below can expect exactly 0 after the decompose.
			Dungeon.energy = 2;
			Item chunks = hero.belongings.getItem(IronChunk.class);
			// The count is taken before the decompose, so the +2 check holds whether or not chunks
			// were already carried.
			int before = chunks == null ? 0 : chunks.quantity();
			assertTrue(AnvilRecipes.decompose(hero, option, true));
			assertFalse("the mace is used up", hero.belongings.backpack.contains(mace));
			assertEquals("the energy is spent", 0, Dungeon.energy);
			assertEquals("the mace gives its chunks", before + 2, hero.belongings.getItem(IronChunk.class).quantity());
		});
	}
}
