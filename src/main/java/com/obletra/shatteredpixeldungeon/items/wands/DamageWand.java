package com.obletra.shatteredpixeldungeon.items.wands;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Random;

/** A wand whose bolt deals direct damage between min(level) and max(level). */
public abstract class DamageWand extends Wand {

	public int min() {
		return min(buffedLvl());
	}

	public abstract int min(int lvl);

	public int max() {
		return max(buffedLvl());
	}

	public abstract int max(int lvl);

	public int damageRoll() {
		return Random.NormalIntRange(min(), max());
	}

	/** Deals this wand's damage to a target, passing it through the spell-damage hooks first. */
	protected int dealDamage(Char target, int damage) {
		if (curUser instanceof Hero) {
			damage = GameHooks.triggerSpellDamage(curUser, this, target, damage);
		}
		target.damage(damage, this);
		GameHooks.triggerWandHit(this, curUser, target, damage);
		return damage;
	}

	@Override
	public String statsDesc() {
		if (levelKnown) {
			return Messages.get(this, "stats_desc", min(), max());
		} else {
			return Messages.get(this, "stats_desc", min(0), max(0));
		}
	}

	@Override
	public String upgradeStat1(int level) {
		return min(level) + "-" + max(level);
	}
}
