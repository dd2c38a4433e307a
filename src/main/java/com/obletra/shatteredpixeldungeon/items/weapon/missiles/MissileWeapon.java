package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.traits.ThrowingMasterTrait;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.coating.WeaponCoating;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * A thrown weapon. It comes in stacks, wears down with each hit (baseUses hits per item at +0)
 * and lands where it was thrown unless it breaks.
 */
abstract public class MissileWeapon extends Weapon {

	{
		stackable = true;
		levelKnown = true;

		bones = true;

		defaultAction = AC_THROW;
		usesTargeting = true;
	}

	protected boolean sticky = true;

	public static final float MAX_DURABILITY = 100;
	protected float durability = MAX_DURABILITY;
	protected float baseUses = 10;

	public int tier;

	//the stack a thrown item was split from; it is returned to that stack when picked up
	protected MissileWeapon parent;

	@Override
	public int min() {
		return Math.max(0, min(buffedLvl()));
	}

	@Override
	public int min(int lvl) {
		return 2 * tier +    //base
				(tier == 1 ? lvl : 2 * lvl); //level scaling
	}

	@Override
	public int max() {
		return Math.max(0, max(buffedLvl()));
	}

	@Override
	public int max(int lvl) {
		return 5 * tier +                      //base
				(tier == 1 ? 2 * lvl : tier * lvl); //level scaling
	}

	@Override
	public int STRReq(int lvl) {
		return STRReq(tier, lvl) - 1; //1 less str than normal for their tier
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.remove(AC_EQUIP);
		return actions;
	}

	@Override
	public boolean isEquipped(Hero hero) {
		return false;
	}

	@Override
	public boolean doEquip(Hero hero) {
		return false;
	}

	@Override
	public int damageRoll(Char owner) {
		int damage = augment.damageFactor(super.damageRoll(owner));

		if (owner instanceof Hero) {
			int exStr = ((Hero) owner).STR() - STRReq();
			if (exStr > 0) {
				damage += Random.IntRange(0, exStr);
			}
		}

		return damage;
	}

	@Override
	public float castDelay(Char user, int dst) {
		return delayFactor(user);
	}

	@Override
	protected void onThrow(int cell) {
		Char enemy = Actor.findChar(cell);
		if (enemy == null || enemy == curUser) {
			parent = null;
			super.onThrow(cell);
		} else {
			if (!curUser.shoot(enemy, this)) {
				rangedMiss(cell);
			} else {
				rangedHit(enemy, cell);
			}
		}
	}

	protected void rangedHit(Char enemy, int cell) {
		decrementDurability();
		if (durability > 0 && !circlesBack(cell)) {
			//the weapon drops where the target stood
			Dungeon.level.drop(this, cell).sprite.drop();
		}
	}

	protected void rangedMiss(int cell) {
		parent = null;
		if (!circlesBack(cell)) {
			super.onThrow(cell);
		}
	}

	//a hero with the throwing master trait has a spinning weapon come back instead of dropping
	private boolean circlesBack(int cell) {
		return curUser instanceof Hero && ThrowingMasterTrait.handleCircleBack(curUser, this, cell);
	}

	public float durabilityLeft() {
		return durability;
	}

	public void repair(float amount) {
		durability += amount;
		durability = Math.min(durability, MAX_DURABILITY);
	}

	public float durabilityPerUse() {
		//classes that override durabilityPerUse can turn rounding off, to do their own stack
		// handling
		float usages = baseUses * (float) (Math.pow(3, level()));

		//+50% durability for each hit the item has left over, so that it doesn't break too fast
		if (usages >= 1000) return 0;

		return MAX_DURABILITY / usages;
	}

	//wears the weapon down by one use
	public void consumeDurability() {
		decrementDurability();
	}

	protected void decrementDurability() {
		//if this weapon was thrown from a source stack, degrade that stack.
		//unless a weapon is about to break, then break the one being thrown
		if (parent != null) {
			if (parent.durability <= parent.durabilityPerUse()) {
				durability = 0;
				parent.durability = MAX_DURABILITY;
				if (parent.durabilityPerUse() < MAX_DURABILITY) {
					GLog.n(Messages.get(MissileWeapon.class, "has_broken"));
				}
			} else {
				parent.durability -= parent.durabilityPerUse();
				if (parent.durability > 0 && parent.durability <= parent.durabilityPerUse()) {
					GLog.w(Messages.get(MissileWeapon.class, "about_to_break"));
				}
			}
			parent = null;
		} else {
			durability -= durabilityPerUse();
			if (durability > 0 && durability <= durabilityPerUse()) {
				GLog.w(Messages.get(MissileWeapon.class, "about_to_break"));
			} else if (durabilityPerUse() < MAX_DURABILITY && durability <= 0) {
				GLog.n(Messages.get(MissileWeapon.class, "has_broken"));
			}
		}
	}

	@Override
	public Item split(int amount) {
		Item split = super.split(amount);

		//unlike the rest of the stack, a split item is fully intact and remembers its stack
		if (split instanceof MissileWeapon) {
			MissileWeapon m = (MissileWeapon) split;
			m.durability = MAX_DURABILITY;
			m.parent = this;
		}

		return split;
	}

	//splits n items off the stack and coats them; the rest of the stack stays as it was
	public MissileWeapon splitCoatedStack(int n, WeaponCoating newCoating) {
		MissileWeapon out = (MissileWeapon) split(n);
		if (out == null) return null;
		out.parent = null;
		out.applyCoating(newCoating);
		return out;
	}

	@Override
	public boolean doPickUp(Hero hero, int pos) {
		parent = null;
		return super.doPickUp(hero, pos);
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public Item merge(Item other) {
		super.merge(other);
		if (isSimilar(other)) {
			durability += ((MissileWeapon) other).durability;
			durability -= MAX_DURABILITY;
			while (durability <= 0) {
				quantity -= 1;
				durability += MAX_DURABILITY;
			}
		}
		return this;
	}

	@Override
	public boolean collect(Bag container) {
		parent = null;
		return super.collect(container);
	}

	@Override
	public boolean isSimilar(Item item) {
		return super.isSimilar(item) && level() == item.level()
				&& ((MissileWeapon) item).augment == augment
				&& ((MissileWeapon) item).enchantment == null == (enchantment == null)
				&& (coating == null ? ((MissileWeapon) item).coating == null : coating.sameType(((MissileWeapon) item).coating));
	}

	@Override
	public MissileWeapon random() {
		level(randomDropLevel());
		quantity = Random.IntRange(3, 4);
		return this;
	}

	@Override
	public String info() {

		String info = desc();

		info += "\n\n" + Messages.get(MissileWeapon.class, "stats",
				tierName(),
				Math.round(augment.damageFactor(min())),
				Math.round(augment.damageFactor(max())),
				STRReq());

		info += statsAndEnchantInfo();

		if (durabilityPerUse() > 0) {
			info += "\n\n" + Messages.get(this, "durability");
			info += " " + Messages.get(this, "uses_left",
					(int) Math.ceil(durability / durabilityPerUse()),
					(int) Math.ceil(MAX_DURABILITY / durabilityPerUse()));
		} else {
			info += "\n\n" + Messages.get(this, "unlimited_uses");
		}

		info += coatingInfo();

		return info;
	}

	@Override
	public String tierName() {
		return tierName(tier);
	}

	@Override
	public int value() {
		return 6 * tier * quantity * (level() + 1);
	}

	private static final String DURABILITY = "durability";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(DURABILITY, durability);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		durability = bundle.getFloat(DURABILITY);
	}
}
