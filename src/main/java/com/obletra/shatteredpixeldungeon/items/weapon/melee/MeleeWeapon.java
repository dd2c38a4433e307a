/*
 * Builds a melee weapon from a tier that sets its damage range, strength requirement, tier name
 * and value. Subclasses attach weapon types in their initializers through addWeaponType. Each
 * type's skill buff goes on the hero when the weapon is equipped and comes off when it is
 * unequipped, its damage magnifier feeds damageRoll, and its effect fires in proc. The ability
 * action is offered only while the weapon is equipped and a subclass declares duelistAbility.
 * execute then runs that ability at once, or after the player picks a cell. A socketed gem's class
 * is saved and restored by name.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.materials.gems.GemItem;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.WeaponType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * A melee weapon of a tier (1 to 5) that sets its damage and strength requirement, with weapon
 * types whose effects trigger on every hit, an optional socketed gem and a weapon ability.
 */
public class MeleeWeapon extends Weapon {

	/**
	 * Listed by actions only while equipped and hasAbility is true, and acted on in execute.
	 */
	public static final String AC_ABILITY = "ABILITY";

	/**
	 * Set by each subclass initializer; min, max, STRReq, tierName and value all read it.
	 */
	public int tier;

	/**
	 * weaponTypes() returns this same list rather than a copy, so a change made through it changes
	 * the weapon.
	 */
	protected final ArrayList<WeaponType> weaponTypes = new ArrayList<>();

	//class of the gem socketed into this weapon, if any
	public Class<? extends GemItem> gem = null;

	/**
	 * Duplicates are not checked, so adding a type twice counts its magnifier twice and fires its
	 * effect twice per hit.
	 */
	protected void addWeaponType(WeaponType type) {
		weaponTypes.add(type);
	}

	/**
	 * Uses isInstance, so a subclass of the requested type also matches.
	 */
	public boolean hasWeaponType(Class<? extends WeaponType> type) {
		for (WeaponType t : weaponTypes) {
			if (type.isInstance(t)) return true;
		}
		return false;
	}

	public ArrayList<WeaponType> weaponTypes() {
		return weaponTypes;
	}

	//the skills of this weapon's types come with it when equipped and go when it is taken off
	@Override
	public boolean doEquip(Hero hero) {
		boolean equipped = super.doEquip(hero);
		if (equipped) {
			for (WeaponType t : weaponTypes) {
				// The buff is added only when the hero does not already hold it.
				if (t.skillBuff() != null && hero.buff(t.skillBuff()) == null) Buff.affect(hero, t.skillBuff());
			}
		}
		return equipped;
	}

	@Override
	public boolean doUnequip(Hero hero, boolean collect, boolean single) {
		boolean unequipped = super.doUnequip(hero, collect, single);
		if (unequipped) {
			for (WeaponType t : weaponTypes) {
				// Detaches every type's skill buff without checking where the buff came from.
				if (t.skillBuff() != null) Buff.detach(hero, t.skillBuff());
			}
		}
		return unequipped;
	}

	//a weapon holds one gem; socketing it raises the weapon by one level
	public boolean applyGem(GemItem gemItem) {
		// A second gem, or a null one, is refused without any change. Only the gem's class is
		// kept, not the item.
		if (gem != null || gemItem == null) return false;
		gem = gemItem.getClass();
		upgrade();
		return true;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		if (isEquipped(hero) && hasAbility()) {
			actions.add(AC_ABILITY);
		}
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);

		if (action.equals(AC_ABILITY)) {
			// Ends without effect if the weapon is no longer equipped when the action runs.
			if (!isEquipped(hero)) return;
			// The cell listener runs after execute has returned and reads curUser then, so curUser
			// is set before the prompt opens.
			curUser = hero;
			curItem = this;
			// A null prompt means the ability needs no target, so it gets the hero's own cell.
			if (targetingPrompt() == null) {
				duelistAbility(hero, hero.pos);
			} else {
				GameScene.selectCell(new CellSelector.Listener() {
					@Override
					public void onSelect(Integer cell) {
						// A null cell means the selection was cancelled, and nothing happens.
						if (cell != null) {
							duelistAbility(curUser, cell);
						}
					}

					@Override
					public String prompt() {
						return targetingPrompt();
					}
				});
			}
		}
	}

	//whether the weapon, or a weapon class between it and MeleeWeapon, has an ability of its own
	protected boolean hasAbility() {
		// Climbs from the runtime class up to, but not including, MeleeWeapon, because
		// getDeclaredMethod sees only one class's own methods. The empty base version is never
		// counted. Quarterstaff declares the method and returns true; Sword declares none and
		// reaches MeleeWeapon, so it returns false.
		for (Class<?> c = getClass(); c != null && c != MeleeWeapon.class; c = c.getSuperclass()) {
			try {
				c.getDeclaredMethod("duelistAbility", Hero.class, Integer.class);
				return true;
			} catch (NoSuchMethodException e) {
				//not declared here, look further up
			}
		}
		return false;
	}

	/**
	 * A non-null result makes execute ask for a target cell and shows this text.
	 */
	public String targetingPrompt() {
		return null;
	}

	/**
	 * Does nothing here; declaring it in a subclass is what makes hasAbility true.
	 */
	protected void duelistAbility(Hero hero, Integer target) {
	}

	/**
	 * Marks this weapon as the one whose ability is in use; afterAbilityUsed clears that mark, so
	 * the two calls wrap each ability.
	 */
	protected void beforeAbilityUsed(Hero hero, Char target) {
		hero.belongings.abilityWeapon = this;
	}

	protected void afterAbilityUsed(Hero hero) {
		hero.belongings.abilityWeapon = null;
		updateQuickslot();
	}

	public String abilityInfo() {
		return Messages.get(this, "ability_desc");
	}

	public String upgradeAbilityStat(int level) {
		return null;
	}

	@Override
	public int min(int lvl) {
		// Tier 3 at level 2 gives 3 + 2 = 5.
		return tier +  //base
				lvl;    //level scaling
	}

	@Override
	public int max(int lvl) {
		// Tier 3 gives 20 at level 0 and 20 + 2 × 4 = 28 at level 2.
		return 5 * (tier + 1) +    //base
				lvl * (tier + 1);   //level scaling
	}

	@Override
	public int STRReq(int lvl) {
		return STRReq(tier, lvl);
	}

	@Override
	public int damageRoll(Char owner) {
		// The augment scales the base roll before the strength bonus is added.
		int damage = augment.damageFactor(super.damageRoll(owner));

		if (owner instanceof Hero) {
			// With STR 14 and a requirement of 12, from 0 to 2 is added; without excess strength
			// nothing is added.
			int exStr = ((Hero) owner).STR() - STRReq();
			if (exStr > 0) {
				damage += Random.IntRange(0, exStr);
			}
		}

		// The magnifiers are summed, not multiplied. Types giving 0.2 and 0.1 turn 10 damage into
		// round(10 × 1.3) = 13.
		float mag = 0;
		for (WeaponType t : weaponTypes) {
			mag += t.damageMag(damage);
		}
		return Math.round(damage * (1f + mag));
	}

	@Override
	public int proc(Char attacker, Char defender, int damage) {
		// Types see the damage after the base proc, and their effects cannot change the returned
		// value.
		damage = super.proc(attacker, defender, damage);
		for (WeaponType t : weaponTypes) {
			t.triggerEffect(attacker, defender, damage);
		}
		return damage;
	}

	@Override
	public String info() {

		String info = desc();

		// A known level shows the current augmented range; an unknown level shows level 0 values
		// without the augment.
		if (levelKnown) {
			info += "\n\n" + Messages.get(MeleeWeapon.class, "stats_known", tier, augment.damageFactor(min()), augment.damageFactor(max()), STRReq());
		} else {
			info += "\n\n" + Messages.get(MeleeWeapon.class, "stats_unknown", tier, min(0), max(0), STRReq(0));
		}

		info += statsAndEnchantInfo();

		// The worn-curse text shows while curUser has it equipped, even if the curse is not yet
		// known.
		if (cursed && isEquipped(curUser)) {
			info += "\n\n" + Messages.get(Weapon.class, "cursed_worn");
		} else if (cursedKnown && cursed) {
			info += "\n\n" + Messages.get(Weapon.class, "cursed");
		}

		if (hasAbility()) {
			info += "\n\n" + abilityInfo();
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
		return gearValue(tier, hasGoodEnchant(), hasCurseEnchant());
	}

	private static final String GEM = "gem";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		// Stored by the fully qualified class name, and only when a gem is socketed.
		if (gem != null) bundle.put(GEM, gem.getName());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		if (bundle.contains(GEM)) {
			try {
				// An unknown name leaves no gem. A missing key leaves the field as it was.
				gem = (Class<? extends GemItem>) Class.forName(bundle.getString(GEM));
			} catch (ClassNotFoundException e) {
				gem = null;
			}
		}
	}
}
