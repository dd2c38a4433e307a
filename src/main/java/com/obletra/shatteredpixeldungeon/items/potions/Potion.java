package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.items.relics.RelicHooks;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * A potion: drunk for its effect on the hero, or thrown to shatter on a cell. Until a kind is
 * known it shows only its colour, which is drawn at random per run.
 */
public class Potion extends LabelledItem {

	public static final String AC_DRINK = "DRINK";

	private static final float TIME_TO_DRINK = 1f;

	private static final Class<?>[] potions = {
			PotionOfHealing.class,
			PotionOfExperience.class,
			PotionOfToxicGas.class,
			PotionOfLiquidFlame.class,
			PotionOfStrength.class,
			PotionOfParalyticGas.class,
			PotionOfLevitation.class,
			PotionOfMindVision.class,
			PotionOfPurity.class,
			PotionOfInvisibility.class,
			PotionOfHaste.class,
			PotionOfFrost.class
	};

	private static final LinkedHashMap<String, Integer> colors = new LinkedHashMap<>();
	static {
		String[] names = {"crimson", "amber", "golden", "jade", "turquoise", "azure",
				"indigo", "magenta", "bistre", "charcoal", "silver", "ivory"};
		for (int i = 0; i < names.length; i++) {
			colors.put(names[i], ItemSpriteSheet.POTION_CRIMSON + i);
		}
	}

	protected static ItemStatusHandler<Potion> handler;

	protected String color;

	//index on the potion icon sheet, shown once the kind is known
	public int icon = -1;

	{
		stackable = true;
		defaultAction = AC_DRINK;
	}

	@SuppressWarnings("unchecked")
	public static void initColors() {
		handler = new ItemStatusHandler<>((Class<? extends Potion>[]) potions, colors);
	}

	public static void save(Bundle bundle) {
		handler.save(bundle);
	}

	@SuppressWarnings("unchecked")
	public static void restore(Bundle bundle) {
		handler = new ItemStatusHandler<>((Class<? extends Potion>[]) potions, colors, bundle);
	}

	public static HashSet<Class<? extends Potion>> getUnknown() {
		return handler.unknown();
	}

	public Potion() {
		super();
		reset();
	}

	//anonymous potions are always IDed, do not affect ID status,
	//and their sprite is replaced by a placeholder if they are not known
	public void anonymize() {
		if (!isKnown()) image = ItemSpriteSheet.POTION_CRIMSON;
		anonymous = true;
	}

	//sets the sprite and colour from this run's colour table
	public void reset() {
		if (handler != null && handler.contains(getClass())) {
			image = handler.image(getClass());
			color = handler.label(getClass());
		}
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_DRINK);
		return actions;
	}

	@Override
	public void execute(final Hero hero, String action) {
		super.execute(hero, action);
		if (action.equals(AC_DRINK)) {
			drink(hero);
		}
	}

	protected void drink(Hero hero) {
		detach(hero.belongings.backpack);

		hero.spend(TIME_TO_DRINK);
		hero.busy();
		apply(hero);

		Sample.INSTANCE.play(Assets.Sounds.DRINK);
		hero.sprite.operate(hero.pos);
	}

	@Override
	protected void onThrow(int cell) {
		if (Dungeon.level.map[cell] == com.obletra.shatteredpixeldungeon.levels.Terrain.WELL
				|| Dungeon.level.pit[cell]) {
			super.onThrow(cell);
		} else {
			Dungeon.level.pressCell(cell);
			shatter(cell);
		}
	}

	/** What drinking does. By default a drunk potion spills over the drinker's own cell. */
	public void apply(Hero hero) {
		shatter(hero.pos);
	}

	/** Breaks the potion on a cell; potions with an area effect release it there. */
	public void shatter(int cell) {
		splash(cell);
		if (Dungeon.level.heroFOV[cell]) {
			Sample.INSTANCE.play(Assets.Sounds.SHATTER);
		}
	}

	/** Scale of the gas a shattered potion releases; relics of the hero can raise it. */
	protected static float gasMultiplier() {
		return Dungeon.hero != null ? RelicHooks.gasPotionMultiplier(Dungeon.hero) : 1f;
	}

	/** Releases the blob on the cell and on each open cell next to it. */
	protected static void seedAround(int cell, int amount, Class<? extends Blob> blob) {
		for (int offset : PathFinder.NEIGHBOURS9) {
			int c = cell + offset;
			if (c >= 0 && c < Dungeon.level.length() && !Dungeon.level.solid[c]) {
				GameScene.add(Blob.seed(c, amount, blob));
			}
		}
	}

	protected void splash(int cell) {
		if (Dungeon.level.heroFOV[cell]) {
			Splash.at(cell, splashColor(), 5);
		}
	}

	protected int splashColor() {
		return anonymous ? 0x00AAFF : ItemSprite.pick(image, 5, 9);
	}

	@Override
	protected ItemStatusHandler<?> handler() {
		return handler;
	}

	@Override
	protected String label() {
		return color;
	}

	@Override
	protected Class<? extends LabelledItem> family() {
		return Potion.class;
	}

	//alchemy energy the potion is worth
	public int energyVal() {
		return 6 * quantity;
	}
}
