/*
 * Produces random loot. random() first draws a category by each Category's firstProb.
 * random(Category) then sends weapons, armour, missiles and artifacts to their own pickers and
 * every other category to randomUsingDefaults, which draws a class by the category's probs.
 * Weapons and armour instead draw a tier from floorSetTierProbs for the region depth / 5 and take
 * their class from that tier's place in the class array. Every picker builds its item by
 * reflection and returns it through the item's own random(), or returns null when building fails.
 */
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.armor.ClothArmor;
import com.obletra.shatteredpixeldungeon.items.armor.LeatherArmor;
import com.obletra.shatteredpixeldungeon.items.armor.MailArmor;
import com.obletra.shatteredpixeldungeon.items.armor.PlateArmor;
import com.obletra.shatteredpixeldungeon.items.armor.ScaleArmor;
import com.obletra.shatteredpixeldungeon.items.artifacts.Artifact;
import com.obletra.shatteredpixeldungeon.items.artifacts.ChaliceOfBlood;
import com.obletra.shatteredpixeldungeon.items.artifacts.DriedRose;
import com.obletra.shatteredpixeldungeon.items.artifacts.HornOfPlenty;
import com.obletra.shatteredpixeldungeon.items.artifacts.LloydsBeacon;
import com.obletra.shatteredpixeldungeon.items.artifacts.TimekeepersHourglass;
import com.obletra.shatteredpixeldungeon.items.food.Food;
import com.obletra.shatteredpixeldungeon.items.food.MysteryMeat;
import com.obletra.shatteredpixeldungeon.items.food.Pasty;
import com.obletra.shatteredpixeldungeon.items.food.SmallRation;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfExperience;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfFrost;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHaste;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfInvisibility;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfLevitation;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfLiquidFlame;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfMindVision;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfParalyticGas;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfPurity;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfStrength;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfToxicGas;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfAccuracy;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfElements;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfEnergy;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfEvasion;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfForce;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfFuror;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfHaste;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfMight;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfIdentify;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfLullaby;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfMagicMapping;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfMirrorImage;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRage;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRecharging;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRemoveCurse;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRetribution;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTerror;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTransmutation;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfUpgrade;
import com.obletra.shatteredpixeldungeon.items.stones.StoneOfBlink;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfFireblast;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfLivingEarth;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfPrismaticLight;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfWarding;
import com.obletra.shatteredpixeldungeon.items.wands.newwands.WandOfGravity;
import com.obletra.shatteredpixeldungeon.items.wands.newwands.WandOfRepulsion;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.bowstring.Gemini;
import com.obletra.shatteredpixeldungeon.items.weapon.bowstring.HuntingCrossbow;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.ActiveLaser;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.CrystalBow;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.AssassinsBlade;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.BattleAxe;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Crossbow;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Dagger;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Dirk;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Flail;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Glaive;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Gloves;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Greataxe;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Greatshield;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Greatsword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.HandAxe;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Katana;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Longsword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Mace;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Quarterstaff;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Rapier;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.RoundShield;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.RunicBlade;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sai;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Scimitar;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Shortsword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sickle;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Spear;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.WarHammer;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.WarScythe;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Whip;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.WornShortsword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.BladeWhip;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.DeadBranch;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.Predator;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.RegrowthWhip;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.SakuraUmbrella;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.ThreadSpool;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.VineUmbrella;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Bolas;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.CrossbowBolt;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ForceCube;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.HeavyBoomerang;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Javelin;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Shuriken;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingClub;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingHammer;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingKnife;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingStone;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Tomahawk;
import com.obletra.shatteredpixeldungeon.plants.Blindweed;
import com.obletra.shatteredpixeldungeon.plants.Earthroot;
import com.obletra.shatteredpixeldungeon.plants.Fadeleaf;
import com.obletra.shatteredpixeldungeon.plants.Firebloom;
import com.obletra.shatteredpixeldungeon.plants.Icecap;
import com.obletra.shatteredpixeldungeon.plants.Mageroyal;
import com.obletra.shatteredpixeldungeon.plants.Rotberry;
import com.obletra.shatteredpixeldungeon.plants.Sorrowmoss;
import com.obletra.shatteredpixeldungeon.plants.Starflower;
import com.obletra.shatteredpixeldungeon.plants.Stormvine;
import com.obletra.shatteredpixeldungeon.plants.Sungrass;
import com.obletra.shatteredpixeldungeon.plants.Swiftthistle;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

/**
 * Random item drops. Each category holds the item classes it can give with their weights; a
 * random drop first picks a category, then a class. Weapons and armour pick their tier from the
 * depth.
 */
public class Generator {

	/**
	 * The constructor arguments are the weights used by random(). They total 30, so a potion comes
	 * up 8 times in 30 and gold 5 in 30. ARTIFACT, at 0, is never drawn there; it is reached only
	 * through random(ARTIFACT) or randomArtifact.
	 */
	public enum Category {
		WEAPON(2),
		ARMOR(1),
		MISSILE(1),
		WAND(1),
		RING(1),
		ARTIFACT(0),
		FOOD(1),
		POTION(8),
		SEED(1),
		SCROLL(8),
		STONE(1),
		GOLD(5);

		/**
		 * Parallel to probs: the weight at index i belongs to the class at index i, so both arrays
		 * must keep the same length and order. Both are static and shared, filled once when
		 * Category loads.
		 */
		public Class<?>[] classes;
		public float[] probs;

		//weight of the category itself in a random drop
		public final float firstProb;

		Category(float prob) {
			this.firstProb = prob;
		}

		static {
			//by tier: 1 from index 0, 2 from 4, 3 from 10, 4 from 21, 5 from 31 (see WEAPON_TIER_START)
			WEAPON.classes = new Class<?>[]{
					WornShortsword.class, Gloves.class, Dagger.class, Rapier.class,
					Shortsword.class, HandAxe.class, Spear.class, Quarterstaff.class, Dirk.class, Sickle.class,
					Sword.class, Mace.class, Scimitar.class, RoundShield.class, Sai.class, Whip.class,
					Predator.class, SakuraUmbrella.class, VineUmbrella.class, CrystalBow.class, HuntingCrossbow.class,
					Longsword.class, BattleAxe.class, Flail.class, RunicBlade.class, AssassinsBlade.class, Crossbow.class, Katana.class,
					DeadBranch.class, RegrowthWhip.class, BladeWhip.class,
					Greatsword.class, WarHammer.class, Glaive.class, Greataxe.class, Greatshield.class, WarScythe.class,
					ThreadSpool.class, ActiveLaser.class, Gemini.class};
			// Every weapon gets weight 1, but randomWeapon ignores these weights and picks
			// uniformly within a tier's slice; only randomUsingDefaults(WEAPON) would read them.
			WEAPON.probs = new float[WEAPON.classes.length];
			java.util.Arrays.fill(WEAPON.probs, 1);

			ARMOR.classes = new Class<?>[]{
					ClothArmor.class, LeatherArmor.class, MailArmor.class, ScaleArmor.class, PlateArmor.class};
			// random(ARMOR) does not use these weights, because randomArmor takes the class at
			// index tier - 1. The array order alone is what maps a tier to an armour class.
			ARMOR.probs = new float[]{1, 1, 1, 1, 1};

			MISSILE.classes = new Class<?>[]{
					ThrowingStone.class, ThrowingKnife.class,
					Shuriken.class, ThrowingClub.class,
					Bolas.class, ThrowingHammer.class,
					Javelin.class, Tomahawk.class, HeavyBoomerang.class,
					ForceCube.class, CrossbowBolt.class};
			// The weights total 25, so each of the first four comes up 3 times in 25 (12%) and
			// ForceCube once in 25 (4%).
			MISSILE.probs = new float[]{3, 3, 3, 3, 2, 2, 2, 2, 2, 1, 2};

			WAND.classes = new Class<?>[]{
					WandOfBlastWave.class, WandOfFireblast.class, WandOfLivingEarth.class,
					WandOfPrismaticLight.class, WandOfWarding.class, WandOfGravity.class, WandOfRepulsion.class};
			// The weights total 19, so each of the first five wands has 3/19 and each of the last
			// two has 2/19.
			WAND.probs = new float[]{3, 3, 3, 3, 3, 2, 2};

			RING.classes = new Class<?>[]{
					RingOfAccuracy.class, RingOfElements.class, RingOfEnergy.class, RingOfEvasion.class,
					RingOfForce.class, RingOfFuror.class, RingOfHaste.class, RingOfMight.class};
			// The weights are equal, so each of the eight rings is 1 in 8.
			RING.probs = new float[]{3, 3, 3, 3, 3, 3, 3, 3};

			ARTIFACT.classes = new Class<?>[]{
					ChaliceOfBlood.class, DriedRose.class, HornOfPlenty.class,
					LloydsBeacon.class, TimekeepersHourglass.class};
			// randomArtifact does not use these weights; it picks uniformly among the artifacts
			// the hero lacks. Only randomUsingDefaults(ARTIFACT) would read them.
			ARTIFACT.probs = new float[]{1, 1, 1, 1, 1};

			FOOD.classes = new Class<?>[]{
					Food.class, Pasty.class, MysteryMeat.class, SmallRation.class};
			// MysteryMeat has weight 0 and is never drawn here, and Food comes up 4 times in 7.
			FOOD.probs = new float[]{4, 1, 0, 2};

			POTION.classes = new Class<?>[]{
					PotionOfStrength.class, PotionOfHealing.class, PotionOfMindVision.class,
					PotionOfFrost.class, PotionOfLiquidFlame.class, PotionOfToxicGas.class,
					PotionOfHaste.class, PotionOfInvisibility.class, PotionOfLevitation.class,
					PotionOfParalyticGas.class, PotionOfPurity.class, PotionOfExperience.class};
			// Strength has weight 0, so it is never a random potion. The rest total 14, giving
			// Healing 3/14.
			POTION.probs = new float[]{0, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1};

			SEED.classes = new Class<?>[]{
					Rotberry.Seed.class, Sungrass.Seed.class, Fadeleaf.Seed.class, Icecap.Seed.class,
					Firebloom.Seed.class, Sorrowmoss.Seed.class, Swiftthistle.Seed.class, Blindweed.Seed.class,
					Stormvine.Seed.class, Earthroot.Seed.class, Mageroyal.Seed.class, Starflower.Seed.class};
			// Rotberry's seed has weight 0 and is never drawn. Of the total of 41, each weight-4
			// seed has 4/41 and Starflower 1/41.
			SEED.probs = new float[]{0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1};

			SCROLL.classes = new Class<?>[]{
					ScrollOfUpgrade.class, ScrollOfIdentify.class, ScrollOfRemoveCurse.class,
					ScrollOfMirrorImage.class, ScrollOfRecharging.class, ScrollOfTeleportation.class,
					ScrollOfLullaby.class, ScrollOfMagicMapping.class, ScrollOfRage.class,
					ScrollOfRetribution.class, ScrollOfTerror.class, ScrollOfTransmutation.class};
			// Upgrade has weight 0. The rest total 15, so Identify comes up one time in five.
			SCROLL.probs = new float[]{0, 3, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1};

			// With a single class of weight 1, the draw always yields that class.
			STONE.classes = new Class<?>[]{StoneOfBlink.class};
			STONE.probs = new float[]{1};

			GOLD.classes = new Class<?>[]{Gold.class};
			GOLD.probs = new float[]{1};
		}
	}

	//chances of tiers 1 to 5 for the weapons and armour of a random drop, by region of five floors
	private static final float[][] floorSetTierProbs = new float[][]{
			{50, 35, 12, 3, 0},
			{10, 45, 35, 8, 2},
			{0, 20, 45, 30, 5},
			{0, 5, 25, 45, 25},
			{0, 0, 10, 40, 50}
	};

	/**
	 * These are slice bounds into WEAPON.classes: tier t takes the indices from entry t - 1 up to,
	 * but not including, entry t. So tier 1 is indices 0 to 3 and tier 3 is 10 to 20. The last
	 * entry equals the array length of 40, so adding a weapon means shifting the bounds that
	 * follow it.
	 */
	private static final int[] WEAPON_TIER_START = {0, 4, 10, 21, 31, 40};

	public static Item random() {
		// The weights are rebuilt from firstProb on each call and indexed by ordinal, so they line
		// up with Category.values().
		float[] probs = new float[Category.values().length];
		for (Category cat : Category.values()) {
			probs[cat.ordinal()] = cat.firstProb;
		}
		int i = Random.chances(probs);
		// If chances returns -1, the drop falls back to gold.
		if (i == -1) {
			return random(Category.GOLD);
		}
		return random(Category.values()[i]);
	}

	public static Item random(Category cat) {
		// Only these four categories bypass the class weights, and a category that needs its own
		// picker needs a case here.
		switch (cat) {
			case ARMOR:
				return randomArmor();
			case WEAPON:
				return randomWeapon();
			case MISSILE:
				return randomMissile();
			case ARTIFACT:
				return randomArtifact();
			default:
				return randomUsingDefaults(cat);
		}
	}

	//draws by the category's weights alone, ignoring the depth
	public static Item randomUsingDefaults(Category cat) {
		// If chances returns -1, the draw falls back to the first class.
		int i = Random.chances(cat.probs);
		if (i == -1) i = 0;
		Item item = (Item) Reflection.newInstance(cat.classes[i]);
		// A null instance is passed on as null; otherwise the item is returned from its own
		// random().
		return item == null ? null : item.random();
	}

	public static Armor randomArmor() {
		// Integer division maps depths 0 to 4 to region 0, depths 5 to 9 to region 1, and so on.
		return randomArmor(Dungeon.depth / 5);
	}

	public static Armor randomArmor(int floorSet) {
		// gate clamps the region to 0..4, so depth 27 (region 5) uses the deepest row.
		floorSet = (int) com.watabou.utils.GameMath.gate(0, floorSet, floorSetTierProbs.length - 1);
		// Each row sums to 100, so in region 1 (depths 5 to 9) tier 2 comes up 45% of the time.
		// chances gives a 0-based index, hence the + 1.
		int tier = Random.chances(floorSetTierProbs[floorSet]) + 1;
		Armor a = (Armor) Reflection.newInstance(Category.ARMOR.classes[tier - 1]);
		return a == null ? null : (Armor) a.random();
	}

	public static Weapon randomWeapon() {
		return randomWeapon(Dungeon.depth / 5);
	}

	//the weapon tier always follows the current depth, whatever useDefaults says
	public static Weapon randomWeapon(boolean useDefaults) {
		return randomWeapon(Dungeon.depth / 5);
	}

	public static Weapon randomWeapon(int floorSet) {
		floorSet = (int) com.watabou.utils.GameMath.gate(0, floorSet, floorSetTierProbs.length - 1);
		int tier = Random.chances(floorSetTierProbs[floorSet]) + 1;
		int from = WEAPON_TIER_START[tier - 1];
		int to = WEAPON_TIER_START[tier];
		// Random.Int(from, to) excludes to, so a tier-3 roll picks uniformly among the 11 weapons
		// at indices 10 to 20.
		Weapon w = (Weapon) Reflection.newInstance(Category.WEAPON.classes[Random.Int(from, to)]);
		return w == null ? null : (Weapon) w.random();
	}

	public static Item randomMissile() {
		// Missiles are drawn only by MISSILE.probs, with no depth scaling.
		return randomUsingDefaults(Category.MISSILE);
	}

	//a random artifact the hero does not carry yet; null when there is none left
	@SuppressWarnings("unchecked")
	public static Artifact randomArtifact() {
		java.util.ArrayList<Class<?>> left = new java.util.ArrayList<>();
		for (Class<?> c : Category.ARTIFACT.classes) {
			// With no hero yet, every artifact counts as available; otherwise any class already
			// among the hero's belongings is skipped.
			if (Dungeon.hero == null || Dungeon.hero.belongings.getItem((Class<? extends Item>) c) == null) {
				left.add(c);
			}
		}
		if (left.isEmpty()) return null;
		// Random.element picks uniformly, so ARTIFACT.probs play no part here.
		Artifact a = (Artifact) Reflection.newInstance(Random.element(left));
		return a == null ? null : (Artifact) a.random();
	}
}
