/*
 * KindOfWeapon is the base for weapons held in the hero's primary or secondary slot. Equipping
 * takes the weapon out of the backpack and swaps out the old primary weapon. If the old one can't
 * be removed, the new one goes back to the backpack. Damage is rolled from min and max at the
 * buffed level. canReach first rejects targets beyond reach, then requires a path of at most that
 * many steps around walls and other characters.
 */
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

/**
 * Anything the hero fights with from the weapon slot: damage range, accuracy, delay, reach and
 * the on-hit proc.
 */
abstract public class KindOfWeapon extends EquipableItem {

	protected String hitSound = "sounds/hit.mp3";
	protected float hitSoundPitch = 1f;

	@Override
	public boolean isEquipped(Hero hero) {
		// Counts as equipped in either slot.
		return hero != null && (hero.belongings.weapon() == this || hero.belongings.secondWep() == this);
	}

	@Override
	public boolean doEquip(Hero hero) {

		detachAll(hero.belongings.backpack);

		// The old weapon must unequip first; the true argument is passed to its two-argument
		// doUnequip.
		if (hero.belongings.weapon == null || hero.belongings.weapon.doUnequip(hero, true)) {

			hero.belongings.weapon = this;
			activate(hero);
			updateQuickslot();

			// Equipping always reveals whether the weapon is cursed.
			cursedKnown = true;
			if (cursed) {
				equipCursed(hero);
				GLog.n(Messages.get(KindOfWeapon.class, "equip_cursed"));
			}

			hero.spendAndNext(timeToEquip(hero));
			return true;

		} else {

			// On failure the weapon returns to the backpack and no time is spent.
			collect(hero.belongings.backpack);
			return false;
		}
	}

	@Override
	public boolean doUnequip(Hero hero, boolean collect, boolean single) {
		// The secondary slot is checked first so the right slot gets cleared.
		boolean second = hero.belongings.secondWep() == this;

		if (second) {
			//the secondary weapon is unequipped without the time cost of the primary one
			if (super.doUnequip(hero, collect, single)) {
				hero.belongings.secondWep = null;
				return true;
			}
			return false;
		}

		if (super.doUnequip(hero, collect, single)) {
			hero.belongings.weapon = null;
			return true;
		} else {
			return false;
		}
	}

	public int min() {
		return min(buffedLvl());
	}

	public int max() {
		return max(buffedLvl());
	}

	abstract public int min(int lvl);

	abstract public int max(int lvl);

	public int damageRoll(Char owner) {
		// Damage is spread between min and max at the current buffed level.
		return Random.NormalIntRange(min(), max());
	}

	public float accuracyFactor(Char owner, Char target) {
		return 1f;
	}

	public float delayFactor(Char owner) {
		return 1f;
	}

	public int reachFactor(Char owner) {
		return 1;
	}

	public boolean canReach(Char owner, int target) {
		int reach = reachFactor(owner);
		// A cheap distance check rejects far targets before pathfinding.
		if (Dungeon.level.distance(owner.pos, target) > reach) {
			return false;
		} else {
			// Solid cells and every other character's cell block the path; the owner's own cell
			// stays open.
			boolean[] passable = com.watabou.utils.BArray.not(Dungeon.level.solid, null);
			for (Char ch : com.obletra.shatteredpixeldungeon.actors.Actor.chars()) {
				if (ch != owner) passable[ch.pos] = false;
			}

			// Distances are measured outward from the target, capped at reach, and then read at
			// the owner's cell.
			com.watabou.utils.PathFinder.buildDistanceMap(target, passable, reach);

			return com.watabou.utils.PathFinder.distance[owner.pos] <= reach;
		}
	}

	public int defenseFactor(Char owner) {
		return 0;
	}

	public int proc(Char attacker, Char defender, int damage) {
		return damage;
	}

	public void hitSound(float pitch) {
		// The given pitch is scaled by the weapon's own pitch factor.
		Sample.INSTANCE.play(hitSound, 1, pitch * hitSoundPitch);
	}
}
