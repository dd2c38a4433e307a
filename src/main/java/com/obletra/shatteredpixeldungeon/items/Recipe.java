package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotion;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.ExplosiveBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.FelBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.GooBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.HighViscousBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.NightBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.ViscousBullet;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * An alchemy recipe: it tests a set of ingredients, tells its energy cost, and brews the product
 * from them, using up what it takes.
 */
public abstract class Recipe {

	public abstract boolean testIngredients(ArrayList<Item> ingredients);

	public abstract int cost(ArrayList<Item> ingredients);

	public abstract Item brew(ArrayList<Item> ingredients);

	public abstract Item sampleOutput(ArrayList<Item> ingredients);

	//the recipes an alchemy pot knows
	private static final Recipe[] recipes = new Recipe[]{
			new ViscousBullet.Recipe(),
			new HighViscousBullet.Recipe(),
			new GooBullet.Recipe(),
			new NightBullet.Recipe(),
			new FelBullet.Recipe(),
			new ExplosiveBullet.Recipe(),
			new EnhancedPotion.PotionToEnhanced()
	};

	/** Every recipe that the ingredients make (the slime ball ones share their inputs). */
	public static ArrayList<Recipe> findRecipes(ArrayList<Item> ingredients) {
		ArrayList<Recipe> found = new ArrayList<>();
		for (Recipe recipe : recipes) {
			if (recipe.testIngredients(ingredients)) {
				found.add(recipe);
			}
		}
		return found;
	}

	/**
	 * A recipe with fixed inputs: each class of inputs in the amount of the same index of
	 * inQuantity gives outQuantity of output, at a fixed cost.
	 */
	public static abstract class SimpleRecipe extends Recipe {

		//*** These elements must be filled in by subclasses
		protected Class<? extends Item>[] inputs; //each class should be unique
		protected int[] inQuantity;

		protected int cost;

		protected Class<? extends Item> output;
		protected int outQuantity;
		//***

		@Override
		public final boolean testIngredients(ArrayList<Item> ingredients) {

			int[] needed = inQuantity.clone();

			for (Item ingredient : ingredients) {
				if (!ingredient.isIdentified()) return false;
				for (int i = 0; i < inputs.length; i++) {
					if (ingredient.getClass() == inputs[i]) {
						needed[i] -= ingredient.quantity();
						break;
					}
				}
			}

			for (int i : needed) {
				if (i > 0) {
					return false;
				}
			}

			return true;
		}

		public final int cost(ArrayList<Item> ingredients) {
			return cost;
		}

		@Override
		public final Item brew(ArrayList<Item> ingredients) {
			if (!testIngredients(ingredients)) return null;

			int[] needed = inQuantity.clone();

			for (Item ingredient : ingredients) {
				for (int i = 0; i < inputs.length; i++) {
					if (ingredient.getClass() == inputs[i] && needed[i] > 0) {
						if (needed[i] <= ingredient.quantity()) {
							ingredient.quantity(ingredient.quantity() - needed[i]);
							needed[i] = 0;
						} else {
							needed[i] -= ingredient.quantity();
							ingredient.quantity(0);
						}
					}
				}
			}

			//sample output and real output are identical in this case.
			return sampleOutput(null);
		}

		//ingredients are ignored, as output doesn't vary
		public final Item sampleOutput(ArrayList<Item> ingredients) {
			Item result = Reflection.newInstance(output);
			result.quantity(outQuantity);
			return result;
		}
	}
}
