package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.Recipe;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;

import java.util.ArrayList;

/**
 * The alchemy pot: the hero puts items from the backpack in, each recipe those items make is
 * offered with its energy cost, and brewing one uses up its ingredients and the energy.
 */
public class WndAlchemy extends Window {

	private static final int WIDTH = 120;
	private static final int BTN_HEIGHT = 18;
	private static final int GAP = 2;

	//the backpack items put into the pot; they stay in the backpack until a brew uses them up
	private final ArrayList<Item> ingredients;

	public WndAlchemy() {
		this(new ArrayList<>());
	}

	private WndAlchemy(ArrayList<Item> ingredients) {
		super();
		this.ingredients = ingredients;

		StringBuilder names = new StringBuilder();
		for (Item i : ingredients) {
			names.append(i.quantity()).append("x ").append(i.name()).append('\n');
		}
		RenderedTextBlock text = PixelScene.renderTextBlock(6);
		text.text(Messages.get(this, "energy", Dungeon.energy) + "\n" + names, WIDTH);
		text.setPos(0, 0);
		add(text);
		float pos = text.bottom() + 2 * GAP;

		RedButton put = new RedButton(Messages.get(this, "add")) {
			@Override
			protected void onClick() {
				hide();
				GameScene.selectItem(new WndBag.ItemSelector() {
					@Override
					public boolean itemSelectable(Item item) {
						return !ingredients.contains(item);
					}

					@Override
					public void onSelect(Item item) {
						if (item != null) ingredients.add(item);
						GameScene.show(new WndAlchemy(ingredients));
					}
				});
			}
		};
		pos = place(put, pos);

		for (Recipe recipe : Recipe.findRecipes(ingredients)) {
			Item sample = recipe.sampleOutput(ingredients);
			int cost = recipe.cost(ingredients);
			RedButton brew = new RedButton(Messages.get(this, "brew", sample.quantity(), sample.name(), cost)) {
				@Override
				protected void onClick() {
					hide();
					brew(recipe, ingredients);
					GameScene.show(new WndAlchemy());
				}
			};
			brew.enable(Dungeon.energy >= cost);
			pos = place(brew, pos);
		}

		resize(WIDTH, (int) (pos - GAP));
	}

	private float place(RedButton btn, float pos) {
		btn.multiline = true;
		add(btn);
		btn.setRect(0, pos, WIDTH, BTN_HEIGHT);
		return pos + BTN_HEIGHT + GAP;
	}

	/** Brews the recipe from the backpack items: uses them and the energy up, and gives the product. */
	public static Item brew(Recipe recipe, ArrayList<Item> ingredients) {
		int cost = recipe.cost(ingredients);
		Item result = recipe.brew(ingredients);
		if (result == null) return null;
		Dungeon.energy -= cost;
		for (Item i : ingredients) {
			if (i.quantity() <= 0) i.detachAll(Dungeon.hero.belongings.backpack);
		}
		Item.updateQuickslot();
		if (!result.collect()) {
			Dungeon.level.drop(result, Dungeon.hero.pos).sprite.drop();
		}
		GLog.p(Messages.get(WndAlchemy.class, "brewed", result.name()));
		return result;
	}
}
