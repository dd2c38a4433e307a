/*
 * Abstract base for the berries that correspond to plant seeds. It fixes their energy at 100,
 * makes them stackable and excludes them from bones. Eating one changes only hunger, scaled by the
 * no-food challenge and by a cursed Horn of Plenty. A static table maps each seed class to one
 * berry class, and forSeed turns a seed instance into a new berry through reflection. Subclasses
 * call super.satisfy and then add their own effect.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.Challenges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.items.artifacts.HornOfPlenty;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Blindweed;
import com.obletra.shatteredpixeldungeon.plants.Earthroot;
import com.obletra.shatteredpixeldungeon.plants.Fadeleaf;
import com.obletra.shatteredpixeldungeon.plants.Firebloom;
import com.obletra.shatteredpixeldungeon.plants.Icecap;
import com.obletra.shatteredpixeldungeon.plants.Mageroyal;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.obletra.shatteredpixeldungeon.plants.Rotberry;
import com.obletra.shatteredpixeldungeon.plants.Sorrowmoss;
import com.obletra.shatteredpixeldungeon.plants.Starflower;
import com.obletra.shatteredpixeldungeon.plants.Stormvine;
import com.obletra.shatteredpixeldungeon.plants.Sungrass;
import com.obletra.shatteredpixeldungeon.plants.Swiftthistle;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Reflection;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class DungeonBerry extends NewFood {

	public static final float BERRY_ENERGY = 100f;
	public static final float BERRY_EAT_TIME = 1f;

	/**
	 * Built once in the static block and then wrapped so it cannot be modified. LinkedHashMap
	 * keeps the entries in the order they were inserted.
	 */
	private static final Map<Class<? extends Plant.Seed>, Class<? extends DungeonBerry>> SEED_TO_BERRY;

	static {
		Map<Class<? extends Plant.Seed>, Class<? extends DungeonBerry>> map = new LinkedHashMap<>();
		map.put(Rotberry.Seed.class, RotberryFruit.class);
		map.put(Firebloom.Seed.class, MoltenPepper.class);
		map.put(Swiftthistle.Seed.class, SwiftSeabuckthorn.class);
		map.put(Sungrass.Seed.class, SpringKumquat.class);
		map.put(Icecap.Seed.class, FrostPlum.class);
		map.put(Stormvine.Seed.class, CloudGrape.class);
		map.put(Sorrowmoss.Seed.class, BoneEaterCucumber.class);
		map.put(Mageroyal.Seed.class, DewPear.class);
		map.put(Earthroot.Seed.class, LeylineChestnut.class);
		map.put(Starflower.Seed.class, StarfallFruit.class);
		map.put(Fadeleaf.Seed.class, VoidMint.class);
		map.put(Blindweed.Seed.class, MoonLemon.class);
		SEED_TO_BERRY = Collections.unmodifiableMap(map);
	}

	{
		energy = BERRY_ENERGY;
		stackable = true;
		// Berries never appear in bones piles.
		bones = false;
	}

	public DungeonBerry() {
		super();
	}

	@Override
	protected float eatingTime() {
		//any of the meal talents makes berries instant to eat
		if (Dungeon.hero != null && (
				Dungeon.hero.hasTalent(Talent.IRON_STOMACH)
						|| Dungeon.hero.hasTalent(Talent.ENERGIZING_MEAL)
						|| Dungeon.hero.hasTalent(Talent.MYSTICAL_MEAL)
						|| Dungeon.hero.hasTalent(Talent.INVIGORATING_MEAL)
						|| Dungeon.hero.hasTalent(Talent.FOCUSED_MEAL)
						|| Dungeon.hero.hasTalent(Talent.FEAST_CONDENSATION)
		)) {
			// Having any one of the listed talents is enough. Without a hero, the 1-turn time
			// applies.
			return 0;
		} else {
			return BERRY_EAT_TIME;
		}
	}

	@Override
	protected void satisfy(Hero hero) {
		// Replaces the parent's satisfy with the hunger gain alone, so subclasses build their
		// effects on top of it.
		satisfyHungerOnly(hero);
	}

	protected void satisfyHungerOnly(Hero hero) {
		float foodVal = energy;
		// Zero or negative energy restores nothing, and no cursed-horn message is shown.
		if (foodVal <= 0) return;

		if (Dungeon.isChallenged(Challenges.NO_FOOD)) {
			// With the challenge on, 100 energy becomes about 33.3.
			foodVal /= 3f;
		}

		HornOfPlenty.hornRecharge hornRecharge = hero.buff(HornOfPlenty.hornRecharge.class);
		if (hornRecharge != null && hornRecharge.isCursed()) {
			// A cursed horn cuts the gain to 67%: 100 becomes 67, or about 22.3 when the challenge
			// also applies.
			foodVal *= 0.67f;
			GLog.n(Messages.get(Hunger.class, "cursedhorn"));
		}
		// Affect creates the Hunger buff if the hero has none, so the satisfy call always has a
		// target.
		Buff.affect(hero, Hunger.class).satisfy(foodVal);
	}

	@Override
	public int value() {
		return 10 * quantity;
	}

	/**
	 * A null seed class returns null. Lookup is by exact class, so unmapped classes, subclasses
	 * included, also return null.
	 */
	public static Class<? extends DungeonBerry> berryClassForSeed(Class<? extends Plant.Seed> seedClass) {
		return seedClass == null ? null : SEED_TO_BERRY.get(seedClass);
	}

	public static DungeonBerry forSeed(Plant.Seed seed) {
		if (seed == null) return null;
		Class<? extends DungeonBerry> berryClass = berryClassForSeed(seed.getClass());
		// Each call creates a new berry instance. Unmapped seeds give null.
		return berryClass == null ? null : Reflection.newInstance(berryClass);
	}
}
