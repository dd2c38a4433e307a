package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * An item the hero wears or wields: it is equipped and unequipped through actions, costs time to
 * put on, and cannot come off while it is cursed.
 */
public abstract class EquipableItem extends Item {

	public static final String AC_EQUIP = "EQUIP";
	public static final String AC_UNEQUIP = "UNEQUIP";

	{
		bones = true;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(isEquipped(hero) ? AC_UNEQUIP : AC_EQUIP);
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {

		super.execute(hero, action);

		if (action.equals(AC_EQUIP)) {
			//In case the item was selected from the quickslot, move it to the backpack first
			doEquip(hero);
		} else if (action.equals(AC_UNEQUIP)) {
			doUnequip(hero, true);
		}
	}

	@Override
	public void doDrop(Hero hero) {
		if (!isEquipped(hero) || doUnequip(hero, false, false)) {
			super.doDrop(hero);
		}
	}

	@Override
	public void cast(final Hero user, int dst) {

		if (isEquipped(user)) {
			if (quantity == 1 && !this.doUnequip(user, false, false)) {
				return;
			}
		}

		super.cast(user, dst);
	}

	public static void equipCursed(Hero hero) {
		hero.sprite.showStatus(0x000000, Messages.get(EquipableItem.class, "cursed"));
		Sample.INSTANCE.play("sounds/cursed.mp3");
	}

	protected float timeToEquip(Hero hero) {
		return 1f;
	}

	public abstract boolean doEquip(Hero hero);

	public boolean doUnequip(Hero hero, boolean collect, boolean single) {

		if (cursed) {
			GLog.w(Messages.get(EquipableItem.class, "unequip_cursed"));
			return false;
		}

		if (single) {
			hero.spendAndNext(timeToEquip(hero));
		} else {
			hero.spend(timeToEquip(hero));
		}

		if (!collect || !collect(hero.belongings.backpack)) {
			onDetach();
			if (collect) {
				com.obletra.shatteredpixeldungeon.Dungeon.level.drop(this, hero.pos).sprite.drop();
			}
		}

		return true;
	}

	final public boolean doUnequip(Hero hero, boolean collect) {
		return doUnequip(hero, collect, true);
	}

	public void activate(Char ch) {
	}

	//the level of a random drop: +0 75% (3/4), +1 20% (4/20), +2 5% (1/20)
	protected static int randomDropLevel() {
		int n = 0;
		if (Random.Int(4) == 0) {
			n++;
			if (Random.Int(5) == 0) {
				n++;
			}
		}
		return n;
	}

	//the price of tiered gear: 20 a tier, half again with a good effect, halved when a known curse
	//lies on it, times its level + 1 once the level is known
	protected int gearValue(int tier, boolean goodEffect, boolean curseEffect) {
		int price = 20 * tier;
		if (goodEffect) {
			price *= 1.5;
		}
		if (cursedKnown && (cursed || curseEffect)) {
			price /= 2;
		}
		if (levelKnown && level() > 0) {
			price *= (level() + 1);
		}
		return Math.max(1, price);
	}
}
