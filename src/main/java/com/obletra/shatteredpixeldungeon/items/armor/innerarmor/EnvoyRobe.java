/*
 * A unique inner garment that gives no damage reduction and wears out only with time, counting
 * down 500 turns and then deleting itself. While the hero holds it, equipped or in the backpack,
 * the EnvoyRobeDecay buff removes one turn per tick. When it is dropped or unequipped, the current
 * Statistics.duration is stamped in lastTickTime. The time spent away is charged in one step by
 * syncElapsedWorldTime on the next pickup, equip or activate. Each change that can alter
 * isActiveOn asks DustChargeBuff to recompute through onTalentChanged.
 */
package com.obletra.shatteredpixeldungeon.items.armor.innerarmor;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.InnerArmorSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

public class EnvoyRobe extends InnerArmor {

	/**
	 * Used as both durability and maxDurability, so durability is the number of turns left.
	 */
	public static final float MAX_TURNS = 500f;
	/**
	 * Only shown here, in info, as a rounded percentage: 0.25 becomes 25.
	 */
	public static final float CD_REDUCTION_FACTOR = 0.25f;

	private static final String LAST_TICK_TIME = "last_tick_time";

	/**
	 * -1 means no stamp yet; the first sync records the current time instead of charging any
	 * turns.
	 */
	private float lastTickTime = -1f;

	{
		image = InnerArmorSpriteSheet.ENVOY_ROBE;
		unique = true;
		bones = false;
		minDR = 0;
		maxDR = 0;
		strReq = 0;
		durability = MAX_TURNS;
		maxDurability = MAX_TURNS;
	}

	/**
	 * True only for a robe in the inner armor slot with turns left; a carried robe or a null hero
	 * or belongings gives false.
	 */
	public static boolean isActiveOn(Hero hero) {
		if (hero == null || hero.belongings == null) {
			return false;
		}

		InnerArmor inner = hero.belongings.innerArmor();
		return inner instanceof EnvoyRobe && inner.durability > 0f;
	}

	public int remainingTurns() {
		// Rounds up, so 0.3 turns left shows as 1; never negative.
		return Math.max(0, (int) Math.ceil(durability));
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public boolean isRepairable() {
		return false;
	}

	@Override
	public boolean isRecyclable() {
		return false;
	}

	@Override
	public int value() {
		return 0;
	}

	@Override
	public Integer slotStrengthReq() {
		return null;
	}

	/**
	 * Zero reductions and an empty onTakeDamage mean combat never adds defense and never wears the
	 * robe; only elapsed turns do.
	 */
	@Override
	public int effectiveDRMin(DamageType type) {
		return 0;
	}

	@Override
	public int effectiveDRMax(DamageType type) {
		return 0;
	}

	@Override
	public int drRoll(DamageType type) {
		return 0;
	}

	@Override
	public void onTakeDamage(DamageType type, int damage) {
	}

	@Override
	public String status() {
		return "" + remainingTurns();
	}

	@Override
	public String info() {
		String info = Messages.get(this, "desc");
		int cdPct = Math.round(CD_REDUCTION_FACTOR * 100f);
		info += "\n\n" + Messages.get(this, "stats", cdPct, remainingTurns(), (int) maxDurability);
		return info;
	}

	@Override
	public void activate(Char ch) {
		super.activate(ch);
		if (ch instanceof Hero) {
			Hero hero = (Hero) ch;
			syncElapsedWorldTime(hero);
			if (durability > 0f) {
				ensureDecayBuff(hero);
				syncDustCooldown(hero);
			}
		}
	}

	@Override
	public boolean doEquip(Hero hero) {
		// Charging time first can make the robe vanish here, in which case equipping is refused.
		syncElapsedWorldTime(hero);
		if (durability <= 0f) {
			return false;
		}

		boolean equipped = super.doEquip(hero);
		if (equipped) {
			syncDustCooldown(hero);
		}
		return equipped;
	}

	@Override
	public boolean doUnequip(Hero hero, boolean collect, boolean single) {
		boolean unequipped = super.doUnequip(hero, collect, single);
		if (unequipped) {
			// Stamping lets the next sync charge the time spent unequipped. A robe collected into
			// the backpack still needs the decay buff, because findOnHero also searches the
			// backpack.
			lastTickTime = Statistics.duration;
			if (collect && durability > 0f) {
				ensureDecayBuff(hero);
			}
			syncDustCooldown(hero);
		}
		return unequipped;
	}

	@Override
	public void doDrop(Hero hero) {
		// Stamped before super so the time spent on the floor is charged at pickup.
		lastTickTime = Statistics.duration;
		super.doDrop(hero);
		syncDustCooldown(hero);
	}

	@Override
	public boolean doPickUp(Hero hero, int pos) {
		syncElapsedWorldTime(hero);
		if (durability <= 0f) {
			// An expired robe reports success without calling super, so it is never collected.
			return true;
		}

		boolean picked = super.doPickUp(hero, pos);
		if (picked) {
			ensureDecayBuff(hero);
		}
		return picked;
	}

	/**
	 * Adds at most one decay buff and sets a stamp if none exists, so later syncs have a starting
	 * point.
	 */
	private void ensureDecayBuff(Hero hero) {
		if (hero == null) {
			return;
		}
		if (lastTickTime < 0f) {
			lastTickTime = Statistics.duration;
		}
		if (hero.buff(EnvoyRobeDecay.class) == null) {
			Buff.affect(hero, EnvoyRobeDecay.class);
		}
	}

	private void syncElapsedWorldTime(Hero hero) {
		if (lastTickTime < 0f) {
			lastTickTime = Statistics.duration;
			return;
		}

		// Example: stamp 100, duration 140, so 40 turns are removed and 500 becomes 460.
		float elapsed = Statistics.duration - lastTickTime;
		if (elapsed > 0f) {
			advanceTurns(hero, elapsed);
		}
	}

	/**
	 * Returns whether the robe is used up; a non-positive amount changes nothing and only reports
	 * that state.
	 */
	public boolean advanceTurns(Hero hero, float turns) {
		if (turns <= 0f) {
			return durability <= 0f;
		}

		durability = Math.max(0f, durability - turns);
		// Restamping on every tick keeps a later sync from charging the same turns twice.
		lastTickTime = Statistics.duration;
		if (durability <= 0f) {
			vanish(hero);
			return true;
		}
		return false;
	}

	/**
	 * Clears the inner slot only when it holds this robe and detaches every copy from the
	 * backpack. The warning is logged only when a libGDX application is running.
	 */
	private void vanish(Hero hero) {
		durability = 0f;

		if (hero != null && hero.belongings != null) {
			if (hero.belongings.innerArmor == this) {
				hero.belongings.innerArmor = null;
			}
			if (hero.belongings.backpack != null) {
				detachAll(hero.belongings.backpack);
			}
		}

		syncDustCooldown(hero);
		updateQuickslot();

		if (Gdx.app != null) {
			GLog.w(Messages.get(EnvoyRobe.class, "vanish"));
		}
	}

	private static void syncDustCooldown(Hero hero) {
		if (hero == null) {
			return;
		}
		DustChargeBuff dust = hero.buff(DustChargeBuff.class);
		if (dust != null) {
			// Lets the dust buff recompute its cooldown now that the robe's presence has changed.
			dust.onTalentChanged();
		}
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(LAST_TICK_TIME, lastTickTime);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		// The stats are forced back to their fixed values after InnerArmor restores the saved
		// ones. A save without the stamp gets -1, so the next sync only records the time.
		super.restoreFromBundle(bundle);
		minDR = 0;
		maxDR = 0;
		strReq = 0;
		maxDurability = MAX_TURNS;
		lastTickTime = bundle.contains(LAST_TICK_TIME) ? bundle.getFloat(LAST_TICK_TIME) : -1f;
	}

	public static class EnvoyRobeDecay extends Buff {

		{
			// A negative priority orders this buff after actors with higher priority that act at
			// the same time.
			actPriority = -30;
		}

		@Override
		public boolean act() {
			// The buff detaches itself when it has no hero, when no robe is found, or when this
			// tick uses up the robe; otherwise it waits one TICK.
			if (!( target instanceof Hero)) {
				detach();
				return true;
			}

			Hero hero = (Hero) target;
			EnvoyRobe robe = findOnHero(hero);
			if (robe == null) {
				detach();
				return true;
			}

			boolean vanished = robe.advanceTurns(hero, 1f);
			if (vanished) {
				detach();
				return true;
			}

			spend(TICK);
			return true;
		}

		/**
		 * Prefers the equipped robe, then searches the backpack; returns null when neither holds
		 * one.
		 */
		private static EnvoyRobe findOnHero(Hero hero) {
			if (hero == null || hero.belongings == null) {
				return null;
			}
			if (hero.belongings.innerArmor instanceof EnvoyRobe) {
				return (EnvoyRobe) hero.belongings.innerArmor;
			}
			if (hero.belongings.backpack != null) {
				return hero.belongings.getItem(EnvoyRobe.class);
			}
			return null;
		}
	}
}
