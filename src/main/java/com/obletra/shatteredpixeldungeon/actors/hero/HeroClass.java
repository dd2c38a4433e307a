/*
 * Each constant carries the subclasses a hero of that class may later pick, and switches on the
 * constant decide its starting kit, armour abilities and sprite sheet. initHero sets the class on
 * the hero and seeds its talent tiers through Talent.initClassTalents. It then equips cloth armour
 * and a class weapon and activates both. Next it adds an optional extra item and a food ration to
 * the backpack, and last it grants innate traits and the test-mode bag. Title and description text
 * come from message keys built from the constant's name.
 */
package com.obletra.shatteredpixeldungeon.actors.hero;

import com.obletra.shatteredpixeldungeon.actors.hero.abilities.ArmorAbility;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.eiv.DustStepAbility;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.eiv.DustSurge;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.eiv.DustVeil;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.huntress.NaturesPower;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.mage.WildMagic;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.warrior.Endure;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestModeBridge;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.armor.ClothArmor;
import com.obletra.shatteredpixeldungeon.items.food.Food;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.weapon.SpiritBow;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Dagger;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Gloves;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Rapier;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.WornShortsword;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingKnife;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingPocketWatch;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingStone;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * The hero's class: its starting kit, innate traits, talents, subclasses and armour abilities.
 */
public enum HeroClass {

	/**
	 * WARRIOR lists two subclasses, HUNTRESS one, and MAGE, ROGUE and DUELIST none, so
	 * subClasses() returns an empty array for those three.
	 */
	WARRIOR( HeroSubClass.BERSERKER, HeroSubClass.GLADIATOR ),
	MAGE(),
	ROGUE(),
	HUNTRESS( HeroSubClass.SNIPER ),
	DUELIST(),
	EI_V( HeroSubClass.DUST_WANDERER, HeroSubClass.DUST_STRIDER );

	private final HeroSubClass[] subClasses;

	/**
	 * Through varargs, a constant written with no arguments gets an empty array rather than null.
	 */
	HeroClass( HeroSubClass... subClasses ) {
		this.subClasses = subClasses;
	}

	/** Gives a new hero its class, talents, starting kit and innate traits. */
	public void initHero( Hero hero ) {

		hero.heroClass = this;
		// initClassTalents pads hero.talents to four tier maps and fills the first three; subclass
		// talents are later written into index 2 without padding, so this call has to come first.
		Talent.initClassTalents(this, hero.talents);

		hero.belongings.armor = new ClothArmor();
		hero.belongings.armor.identify();

		KindOfWeapon weapon;
		Item extra = null;
		switch (this) {
			// The default shares WARRIOR's kit, and it also lets the compiler see that weapon is
			// assigned on every path.
			case WARRIOR: default:
				weapon = new WornShortsword();
				extra = new ThrowingStone().quantity(3);
				break;
			case MAGE:
				weapon = new MagesStaff();
				break;
			case ROGUE:
				weapon = new Dagger();
				extra = new ThrowingKnife().quantity(3);
				break;
			case HUNTRESS:
				weapon = new Gloves();
				extra = new SpiritBow();
				break;
			case DUELIST:
				weapon = new Rapier();
				break;
			case EI_V:
				weapon = new Dagger();
				extra = new ThrowingPocketWatch();
				break;
		}
		hero.belongings.weapon = weapon;
		weapon.identify();
		weapon.activate(hero);
		hero.belongings.armor.activate(hero);

		// MAGE and DUELIST leave extra null and get no second item; identify() returns the item,
		// so collect can be chained onto it.
		if (extra != null) {
			extra.identify().collect(hero.belongings.backpack);
		}
		new Food().identify().collect(hero.belongings.backpack);

		Trait.grantInnate(hero);
		TestModeBridge.initHeroTestBag(hero);
	}

	public String title() {
		// The key is the bare constant name, for example "ROGUE"; desc() uses "ROGUE_desc".
		return Messages.get(HeroClass.class, name());
	}

	public String desc() {
		return Messages.get(HeroClass.class, name() + "_desc");
	}

	public HeroSubClass[] subClasses() {
		return subClasses;
	}

	/**
	 * Each call builds a new array with fresh ability instances; ROGUE and DUELIST fall to the
	 * default and get an empty array.
	 */
	public ArmorAbility[] armorAbilities() {
		switch (this) {
			case WARRIOR:
				return new ArmorAbility[]{new Endure()};
			case MAGE:
				return new ArmorAbility[]{new WildMagic()};
			case HUNTRESS:
				return new ArmorAbility[]{new NaturesPower()};
			case EI_V:
				return new ArmorAbility[]{new DustSurge(), new DustVeil(), new DustStepAbility()};
			default:
				return new ArmorAbility[0];
		}
	}

	/**
	 * The default builds the path from the lower-cased name, so DUELIST gives
	 * "sprites/duelist.png".
	 */
	public String spritesheet() {
		switch (this) {
			case EI_V:
				return "sprites/ei_v.png";
			default:
				return "sprites/" + name().toLowerCase() + ".png";
		}
	}
}
