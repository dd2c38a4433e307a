/*
 * A second armor layer stored in belongings.innerArmor that adds a rolled reduction to the hero's
 * damage reduction through modifyInnerArmorDR. The strength penalty can lower that roll. Hits
 * reported through onInnerArmorTakeDamage wear down durability with a loss curve that levels off
 * at 10 per hit. Tier sets the strength requirement and loss efficiency, and at tier 5 scales the
 * reduction by the remaining durability, with floors. Durability, maximum, tier and both reduction
 * bounds are saved and restored.
 */
package com.obletra.shatteredpixeldungeon.items.armor.innerarmor;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.InnerArmorHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.InnerArmorSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.CustomItemSlotDisplay;
import com.obletra.shatteredpixeldungeon.ui.ItemSlot;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

public class InnerArmor extends EquipableItem implements CustomItemTexture, CustomItemSlotDisplay, InnerArmorHook {

	@Override
	public Object itemTexture() {
		return "fpd/png/inner_armor.png";
	}

	@Override
	public TextureFilm itemFilm() {
		return InnerArmorSpriteSheet.film;
	}

	@Override
	public Integer slotStatusColor() {
		return ItemSlot.getDurabilityColor(durRatio());
	}

	@Override
	public Integer slotStrengthReq() {
		return STRReq();
	}

	@Override
	public boolean slotCompactTopLabels() {
		return true;
	}

	/**
	 * Subclasses map these to multipliers in getDefenseMultiplier; the no-argument overloads use
	 * OTHER.
	 */
	public enum DamageType {
		BLUNT,
		SLASH,
		SLICE,
		PIERCE,
		OTHER
	}

	public int tier = 1;

	@Override
	public String tierName() {
		return Item.tierName(tier);
	}

	public int minDR = 0;
	public int maxDR = 0;
	/**
	 * Defaults that subclass initializer blocks replace; these run after the constructor body.
	 */
	public float durability = 100f;
	public float maxDurability = 100f;

	public int strReq = 8;

	private static final String DURABILITY = "durability";
	private static final String MAX_DURABILITY = "max_durability";
	private static final String TIER = "tier";
	private static final String MIN_DR = "min_dr";
	private static final String MAX_DR = "max_dr";

	public InnerArmor() {
		this(1);
	}

	public InnerArmor(int tier) {
		// strReq = 6 + 2*tier: tier 1 gives 8, tier 5 gives 16. Subclass initializers run later
		// and may replace image and strReq.
		super();
		image = ItemSpriteSheet.ARMOR_HOLDER;
		this.tier = tier;
		this.strReq = 6 + tier * 2;
	}

	public float getDefenseMultiplier(DamageType type) {
		return 1f;
	}

	/**
	 * Durability lost per point of damage before the curve. Tier 1 scales 5 up by the multiplier;
	 * tier 2 divides 5 by it and higher tiers divide 2.5. Example: tier 2 against PIERCE at 1.4
	 * gives 5/1.4 ≈ 3.57. A zero multiplier falls back to the unscaled value.
	 */
	public float getLossEfficiency(DamageType type) {
		float mult = getDefenseMultiplier(type);
		if (tier == 1) {
			return 5.0f * mult;
		} else if (tier == 2) {
			return mult != 0 ? 5.0f / mult : 5.0f;
		} else {
			return mult != 0 ? 2.5f / mult : 2.5f;
		}
	}

	public float durRatio() {
		// Never negative, and 0 when the maximum is not positive.
		return maxDurability > 0 ? Math.max(0f, durability / maxDurability) : 0f;
	}

	public boolean isRepairable() {
		return true;
	}

	public boolean isRecyclable() {
		return true;
	}

	/**
	 * At tier 5, example: minDR 10 at 50% durability gives 5, which the floor 6*mult raises to 6.
	 */
	public int effectiveDRMin(DamageType type) {
		float mult = getDefenseMultiplier(type);
		float val = minDR * mult;
		if (tier == 5) {
			val *= durRatio();
			val = Math.max(6f * mult, val);
		}
		return Math.round(val);
	}

	public int effectiveDRMin() {
		return effectiveDRMin(DamageType.OTHER);
	}

	public int effectiveDRMax(DamageType type) {
		float mult = getDefenseMultiplier(type);
		float val = maxDR * mult;
		if (tier == 5) {
			val *= durRatio();
			val = Math.max(12f * mult, val);
		}
		return Math.round(val);
	}

	public int effectiveDRMax() {
		return effectiveDRMax(DamageType.OTHER);
	}

	public int drRoll(DamageType type) {
		// A broken layer rolls 0. The swap keeps the range ordered before the normal-distribution
		// roll.
		if (durability <= 0f) {
			return 0;
		}
		int min = effectiveDRMin(type);
		int max = effectiveDRMax(type);
		if (min > max) {
			int tmp = min;
			min = max;
			max = tmp;
		}
		return Random.NormalIntRange(min, max);
	}

	public int drRoll() {
		return drRoll(DamageType.OTHER);
	}

	public void takeDurabilityDamage(float amount) {
		this.durability = Math.max(0f, this.durability - amount);
	}

	/**
	 * The loss rises with damage but levels off: with tier 3 and OTHER, 4 damage gives a base of
	 * 10 and a loss of 10*(1-e^-1) ≈ 6.32, never above 10.
	 */
	public void onTakeDamage(DamageType type, int damage) {
		if (this.durability <= 0f || damage <= 0) return;

		float baseLoss = damage * getLossEfficiency(type);

		float loss = (float)(10.0 * (1.0 - Math.exp(-baseLoss / 10.0)));

		loss = Math.min(10f, loss);
		takeDurabilityDamage(loss);
	}

	@Override
	public String info() {
		String info = super.info();
		int curMinDR = effectiveDRMin();
		int curMaxDR = effectiveDRMax();

		// Values shown are for OTHER damage. Durability fractions are truncated, then tier 5 wear,
		// excess weight and a worn curse are appended.
		info += "\n\n" + Messages.get(InnerArmor.class, "stats",
				tier, curMinDR, curMaxDR, STRReq(), (int) durability, (int) maxDurability);

		if (tier == 5 && durRatio() < 1f) {
			info += " " + Messages.get(InnerArmor.class, "tier5_degraded", (int) (durRatio() * 100f));
		}

		if (Dungeon.hero != null && STRReq() > Dungeon.hero.STR()) {
			info += " " + Messages.get(Armor.class, "too_heavy");
		}
		if (Dungeon.hero != null && cursed && isEquipped(Dungeon.hero)) {
			info += "\n\n" + Messages.get(Armor.class, "cursed_worn");
		}
		return info;
	}

	public int STRReq() {
		return strReq;
	}

	@Override
	public boolean doEquip(Hero hero) {
		// Taken out of the backpack first and put back if the current inner armor refuses to come
		// off. Success marks the curse as known, activates the item and spends the equip time.
		detach(hero.belongings.backpack);
		if (hero.belongings.innerArmor == null || hero.belongings.innerArmor.doUnequip(hero, true, false)) {
			hero.belongings.innerArmor = this;
			cursedKnown = true;
			if (cursed) {
				equipCursed(hero);
				GLog.n(Messages.get(Armor.class, "equip_cursed"));
			}
			activate(hero);
			hero.spendAndNext(timeToEquip(hero));
			return true;
		} else {
			collect(hero.belongings.backpack);
			return false;
		}
	}

	@Override
	public boolean doUnequip(Hero hero, boolean collect, boolean single) {
		// The slot is cleared only when the base unequip succeeds.
		if (super.doUnequip(hero, collect, single)) {
			hero.belongings.innerArmor = null;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isEquipped(Hero hero) {
		return hero.belongings.innerArmor() == this;
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(DURABILITY, durability);
		bundle.put(MAX_DURABILITY, maxDurability);
		bundle.put(TIER, tier);
		bundle.put(MIN_DR, minDR);
		bundle.put(MAX_DR, maxDR);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		// All five keys are read with no fallback, so they must have been stored by storeInBundle.
		super.restoreFromBundle(bundle);
		durability = bundle.getFloat(DURABILITY);
		maxDurability = bundle.getFloat(MAX_DURABILITY);
		tier = bundle.getInt(TIER);
		minDR = bundle.getInt(MIN_DR);
		maxDR = bundle.getInt(MAX_DR);
	}

	@Override
	public String status() {
		// Truncates, so 99.7 of 100 shows as 99/100.
		return (int) durability + "/" + (int) maxDurability;
	}

	@Override
	public int modifyInnerArmorDR( Hero hero, Char attacker, DamageType damageType, int currentDR ) {
		// The roll loses 2 per missing strength point. Example: requirement 12, STR 10, roll 5
		// adds 1. A zero or negative result is ignored, so the layer never lowers DR.
		if (isEquipped(hero)) {
			int innerDr = drRoll(damageType);
			if (hero.STR() < STRReq()) {
				innerDr -= 2 * (STRReq() - hero.STR());
			}
			if (innerDr > 0) {
				currentDR += innerDr;
			}
		}
		return currentDR;
	}

	@Override
	public void onInnerArmorTakeDamage( Hero hero, Char attacker, DamageType damageType, int damage ) {
		// Only worn layers wear down, and only from positive damage.
		if (isEquipped(hero) && damage > 0) {
			onTakeDamage(damageType, damage);
		}
	}
}
