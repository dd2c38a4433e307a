package com.obletra.shatteredpixeldungeon.items.weapon;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.GearEffect;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.traits.DustManipulationTrait;
import com.obletra.shatteredpixeldungeon.items.weapon.coating.WeaponCoating;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Blazing;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Chilling;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Grim;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Projecting;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Shocking;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

/**
 * A weapon with a strength requirement, an augment (speed or damage) and an enchantment that
 * procs on hit.
 */
abstract public class Weapon extends KindOfWeapon implements DamageType, Elements {

	public float ACC = 1f;	// Accuracy modifier
	public float DLY = 1f;	// Speed modifier
	public int RCH = 1;		// Reach modifier (only applies to melee hits)

	public enum Augment {
		SPEED(0.7f, 2 / 3f),
		DAMAGE(1.5f, 5 / 3f),
		NONE(1.0f, 1f);

		private final float damageFactor;
		private final float delayFactor;

		Augment(float dmg, float dly) {
			damageFactor = dmg;
			delayFactor = dly;
		}

		public int damageFactor(int dmg) {
			return Math.round(dmg * damageFactor);
		}

		public float delayFactor(float dly) {
			return dly * delayFactor;
		}
	}

	public Augment augment = Augment.NONE;

	//the physical damage type of this weapon's hits (see DamageType)
	private String damageTypeId = BLUNT_TYPE;

	public void setDamageTypeId(String id) {
		damageTypeId = id;
	}

	@Override
	public String getDamageType() {
		return damageTypeId;
	}

	//the element of this weapon's hits (see Elements)
	private String elementId = PHYSICAL_ELEMENT;

	@Override
	public void setElement(String element) {
		elementId = element;
	}

	@Override
	public String getElement() {
		return elementId;
	}

	//extra lines about this weapon's own stats, shown in its description; null when there are none
	public String statsInfo() {
		return null;
	}

	public Enchantment enchantment;
	//a hardened enchantment is marked as such in the weapon's description
	public boolean enchantHardened = false;
	//a potion of mastery lowers the strength the weapon needs by 2
	public boolean masteryPotionBonus = false;

	//the coating on the weapon, used up hit by hit
	public WeaponCoating coating;

	public boolean canApplyCoating() {
		return true;
	}

	public void applyCoating(WeaponCoating newCoating) {
		coating = newCoating;
		if (coating != null) {
			coating.initializeFor(this);
		}
		updateQuickslot();
	}

	//the weapon's own stats and its enchantment, once that is known, as paragraphs of its description
	protected String statsAndEnchantInfo() {
		String info = "";
		String stats = statsInfo();
		if (stats != null) {
			info += "\n\n" + stats;
		}
		if (enchantment != null && (cursedKnown || !enchantment.curse())) {
			info += "\n\n" + Messages.get(Weapon.class, "enchanted", enchantment.name());
			info += " " + enchantment.desc();
		}
		return info;
	}

	public String coatingInfo() {
		if (coating == null) return "";
		return "\n\n" + coating.name() + ": " + coating.desc();
	}

	@Override
	public int proc(Char attacker, Char defender, int damage) {

		if (enchantment != null && attacker.buff(MagicImmune.class) == null) {
			damage = enchantment.proc(this, attacker, defender, damage);
		}

		if (coating != null) {
			damage = coating.onHit(this, attacker, defender, damage);
			coating.uses--;
			if (coating.uses <= 0) {
				coating = null;
			}
			updateQuickslot();
		}

		//the hero's traits and other combat hooks act on each weapon hit
		damage = GameHooks.triggerWeaponHit(this, attacker, defender, damage);

		return super.proc(attacker, defender, damage);
	}

	private static final String ENCHANTMENT = "enchantment";
	private static final String AUGMENT = "augment";
	private static final String ENCHANT_HARDENED = "enchant_hardened";
	private static final String MASTERY_POTION_BONUS = "mastery_potion_bonus";
	private static final String COATING = "coating";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(ENCHANTMENT, enchantment);
		bundle.put(AUGMENT, augment.toString());
		bundle.put(ENCHANT_HARDENED, enchantHardened);
		bundle.put(MASTERY_POTION_BONUS, masteryPotionBonus);
		bundle.put(COATING, coating);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		enchantment = (Enchantment) bundle.get(ENCHANTMENT);
		if (bundle.contains(AUGMENT)) {
			augment = Augment.valueOf(bundle.getString(AUGMENT));
		}
		enchantHardened = bundle.getBoolean(ENCHANT_HARDENED);
		masteryPotionBonus = bundle.getBoolean(MASTERY_POTION_BONUS);
		coating = (WeaponCoating) bundle.get(COATING);
	}

	@Override
	public float accuracyFactor(Char owner, Char target) {
		return baseAccuracyFactor(owner);
	}

	//the weapon's own accuracy, lowered for each point of strength the wielder lacks
	public float baseAccuracyFactor(Char owner) {

		int encumbrance = 0;

		if (owner instanceof Hero) {
			encumbrance = STRReq() - ((Hero) owner).STR();
		}

		return encumbrance > 0 ? (float) (ACC / Math.pow(1.5, encumbrance)) : ACC;
	}

	@Override
	public float delayFactor(Char owner) {
		return weaponBaseDelay(owner);
	}

	//the delay of this weapon's attacks, from its speed, augment and the wielder's strength
	public float weaponBaseDelay(Char owner) {
		float delay = augment.delayFactor(this.DLY);
		if (owner instanceof Hero) {
			int encumbrance = STRReq() - ((Hero) owner).STR();
			if (encumbrance > 0) {
				delay *= Math.pow(1.2, encumbrance);
			}
		}

		return delay;
	}

	@Override
	public int reachFactor(Char owner) {
		int reach = hasEnchant(Projecting.class, owner) ? RCH + 1 : RCH;
		//the dust bridge form reaches one cell further
		if (owner instanceof Hero) {
			reach += DustManipulationTrait.bonusReach((Hero) owner);
		}
		return reach;
	}

	public int STRReq() {
		int req = STRReq(level());
		if (masteryPotionBonus) {
			req -= 2;
		}
		return req;
	}

	public abstract int STRReq(int lvl);

	protected static int STRReq(int tier, int lvl) {
		lvl = Math.max(0, lvl);

		//strength req decreases at +1,+3,+6,+10,etc.
		return (8 + tier * 2) - (int) (Math.sqrt(8 * lvl + 1) - 1) / 2;
	}

	@Override
	public Item upgrade() {
		return upgrade(false);
	}

	public Item upgrade(boolean enchant) {

		if (enchant) {
			if (enchantment == null || enchantment.curse()) {
				enchant(Enchantment.random());
			}
		} else if (enchantment != null && enchantment.curse() && Random.Int(3) == 0) {
			//upgrading may remove a curse
			enchant(null);
			cursed = false;
		}

		return super.upgrade();
	}

	@Override
	public String name() {
		return enchantment != null && (cursedKnown || !enchantment.curse()) ? enchantment.name(super.name()) : super.name();
	}

	@Override
	public Item random() {
		level(randomDropLevel());

		//30% chance to be cursed
		//10% chance to be enchanted
		float effectRoll = Random.Float();
		if (effectRoll < 0.3f) {
			enchant(Enchantment.randomCurse());
			cursed = true;
		} else if (effectRoll >= 0.9f) {
			enchant();
		}

		return this;
	}

	public Weapon enchant(Enchantment ench) {
		enchantment = ench;
		updateQuickslot();
		return this;
	}

	public Weapon enchant() {

		Class<? extends Enchantment> oldEnchantment = enchantment != null ? enchantment.getClass() : null;
		Enchantment ench = Enchantment.random(oldEnchantment);

		return enchant(ench);
	}

	public boolean hasEnchant(Class<? extends Enchantment> type, Char owner) {
		return enchantment != null && enchantment.getClass() == type && owner.buff(MagicImmune.class) == null;
	}

	public boolean hasGoodEnchant() {
		return enchantment != null && !enchantment.curse();
	}

	public boolean hasCurseEnchant() {
		return enchantment != null && enchantment.curse();
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return GearEffect.glowingOf(enchantment, cursedKnown);
	}

	/**
	 * An effect bound to a weapon that acts whenever the weapon hits.
	 */
	public static abstract class Enchantment extends GearEffect {

		//the enchantments that the random draws pick from
		private static final Class<?>[] common = new Class<?>[]{
				Blazing.class, Chilling.class, Shocking.class};

		private static final Class<?>[] rare = new Class<?>[]{
				Grim.class, Projecting.class};

		private static final Class<?>[] curses = new Class<?>[]{};

		public abstract int proc(Weapon weapon, Char attacker, Char defender, int damage);

		protected float procChanceMultiplier(Char attacker) {
			return genericProcChanceMultiplier(attacker);
		}

		public static float genericProcChanceMultiplier(Char attacker) {
			return 1f;
		}

		@Override
		protected String kindKey() {
			return "enchant";
		}

		@SuppressWarnings("unchecked")
		public static Enchantment random(Class<? extends Enchantment>... toIgnore) {
			java.util.ArrayList<Class<?>> pool = new java.util.ArrayList<>();
			//common enchantments are drawn three times as often as rare ones
			for (Class<?> c : common) {
				pool.add(c);
				pool.add(c);
				pool.add(c);
			}
			for (Class<?> c : rare) pool.add(c);
			for (Class<? extends Enchantment> c : toIgnore) {
				while (pool.remove(c)) ;
			}
			if (pool.isEmpty()) return null;
			return (Enchantment) Reflection.newInstance(Random.element(pool));
		}

		@SuppressWarnings("unchecked")
		public static Enchantment randomCurse(Class<? extends Enchantment>... toIgnore) {
			if (curses.length == 0) return null;
			return (Enchantment) Reflection.newInstance(Random.element(curses));
		}
	}
}
