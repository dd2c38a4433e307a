package com.obletra.shatteredpixeldungeon.items.wands;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.relics.RelicHooks;
import com.obletra.shatteredpixeldungeon.items.traits.SwiftChargeTrait;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

import java.util.ArrayList;

/**
 * A wand: zapped at a cell, it spends charges and fires a bolt whose effect is onZap. Charges come
 * back over time while the wand is carried (its Charger buff on the owner). Embedded in a mage's
 * staff it also procs onHit on melee hits. Its damage carries its element (physical unless a wand
 * says otherwise).
 */
public abstract class Wand extends Item implements Elements {

	public static final String AC_ZAP = "ZAP";

	private static final float TIME_TO_ZAP = 1f;

	public int maxCharges = initialCharges();
	public int curCharges = maxCharges;
	public float partialCharge = 0f;

	protected Charger charger;

	public boolean curChargeKnown = false;

	protected int collisionProperties = Ballistica.MAGIC_BOLT;

	{
		defaultAction = AC_ZAP;
		usesTargeting = true;
		bones = true;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		if (curCharges > 0 || !curChargeKnown) {
			actions.add(AC_ZAP);
		}
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if (action.equals(AC_ZAP)) {
			curUser = hero;
			curItem = this;
			GameScene.selectCell(zapper);
		}
	}

	/** What the bolt does where it lands. */
	public abstract void onZap(Ballistica attack);

	/** Effect of a melee hit with a mage's staff holding this wand. */
	public abstract void onHit(MagesStaff staff, Char attacker, Char defender, int damage);

	public boolean tryToZap(Hero owner, int target) {
		if (owner.buff(MagicImmune.class) != null) {
			GLog.w(Messages.get(Wand.class, "no_magic"));
			return false;
		}
		if (curCharges >= chargesPerCast()) {
			return true;
		}
		GLog.w(Messages.get(Wand.class, "fizzles"));
		return false;
	}

	@Override
	public boolean collect(Bag container) {
		if (super.collect(container)) {
			// Only a wand in the hero's own belongings recharges on the hero.
			if (Dungeon.hero != null && Dungeon.hero.belongings.contains(this)) {
				charge(Dungeon.hero);
			}
			return true;
		}
		return false;
	}

	/** Starts recharging while carried by the given character. */
	public void charge(Char owner) {
		if (charger == null) charger = new Charger();
		charger.attachTo(owner);
	}

	@Override
	public void onDetach() {
		stopCharging();
	}

	public void stopCharging() {
		if (charger != null) {
			charger.detach();
			charger = null;
		}
	}

	public void gainCharge(float amt) {
		partialCharge += amt;
		while (partialCharge >= 1) {
			curCharges = Math.min(maxCharges, curCharges + 1);
			partialCharge--;
		}
		if (curCharges == maxCharges) partialCharge = 0;
		updateQuickslot();
	}

	@Override
	public Item identify(boolean byHero) {
		curChargeKnown = true;
		super.identify(byHero);
		updateQuickslot();
		return this;
	}

	@Override
	public String info() {
		String desc = desc();
		if (levelKnown) {
			desc += "\n\n" + statsDesc();
		} else {
			desc += "\n\n" + Messages.get(Wand.class, "unknown_stats");
		}
		if (cursed && cursedKnown) {
			desc += "\n\n" + Messages.get(Wand.class, "cursed");
		}
		return desc;
	}

	public String statsDesc() {
		return Messages.get(this, "stats_desc");
	}

	/** Text of the first stat at the given level, for the upgrade preview. */
	public String upgradeStat1(int level) {
		return null;
	}

	/** Text of the second stat at the given level, for the upgrade preview. */
	public String upgradeStat2(int level) {
		return null;
	}

	@Override
	public boolean isIdentified() {
		return super.isIdentified() && curChargeKnown;
	}

	@Override
	public String status() {
		if (levelKnown) {
			return (curChargeKnown ? curCharges : "?") + "/" + maxCharges;
		} else {
			return null;
		}
	}

	@Override
	public void level(int value) {
		super.level(value);
		updateLevel();
	}

	@Override
	public Item upgrade() {
		super.upgrade();
		updateLevel();
		curCharges = Math.min(curCharges + 1, maxCharges);
		updateQuickslot();
		return this;
	}

	public void updateLevel() {
		maxCharges = Math.min(initialCharges() + level(), 10);
		curCharges = Math.min(curCharges, maxCharges);
	}

	protected int initialCharges() {
		return 2;
	}

	protected int chargesPerCast() {
		return 1;
	}

	public int collisionProperties(int target) {
		return collisionProperties;
	}

	public void fx(Ballistica bolt, Callback callback) {
		// Type 0 is the plain magic-missile bolt.
		MagicMissile.boltFromChar(curUser.sprite.parent, 0, curUser.sprite, bolt.collisionPos, callback);
		Sample.INSTANCE.play(Assets.Sounds.ZAP);
	}

	/** Colours the particles of a mage's staff holding this wand. */
	public void staffFx(MagesStaff.StaffParticle particle) {
		particle.color(0xFFFFFF);
		particle.am = 0.3f;
		particle.setLifespan(1f);
		particle.speed.polar(com.watabou.utils.Random.Float(6.283185f), 2f);
		particle.setSize(1f, 2f);
		particle.radiateXY(0.5f);
	}

	/** The per-hit effects of this wand on a struck character. */
	protected void wandProc(Char target, int chargesUsed) {
		wandProc(target, buffedLvl(), chargesUsed);
	}

	/** A struck mob becomes aware of the magic that hit it. */
	public static void wandProc(Char target, int wandLevel, int chargesUsed) {
		if (target instanceof Mob && target.isAlive() && target.alignment == Char.Alignment.ENEMY) {
			((Mob) target).notice();
		}
	}

	protected void wandUsed() {
		if (!isIdentified()) {
			// Using a wand reveals its charge count.
			curChargeKnown = true;
		}
		int spent = chargesPerCast();
		if (curUser instanceof Hero) {
			spent = GameHooks.triggerWandChargesPerCast(curUser, this, spent);
		}
		curCharges = Math.max(0, curCharges - spent);

		if (!GameHooks.shouldPreventInvisDispelOnWandCast(curUser, this)) {
			Invisibility.dispel();
		}
		updateQuickslot();

		float time = TIME_TO_ZAP;
		if (curUser instanceof Hero) {
			time = GameHooks.triggerWandZapTime(curUser, this, time);
		}
		curUser.spendAndNext(time);
	}

	private static final String CUR_CHARGES = "curCharges";
	private static final String CUR_CHARGE_KNOWN = "curChargeKnown";
	private static final String PARTIALCHARGE = "partialCharge";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(CUR_CHARGES, curCharges);
		bundle.put(CUR_CHARGE_KNOWN, curChargeKnown);
		bundle.put(PARTIALCHARGE, partialCharge);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		updateLevel();
		curCharges = bundle.getInt(CUR_CHARGES);
		curChargeKnown = bundle.getBoolean(CUR_CHARGE_KNOWN);
		partialCharge = bundle.getFloat(PARTIALCHARGE);
	}

	@Override
	public int value() {
		int price = 75;
		if (cursed && cursedKnown) {
			price /= 2;
		}
		if (levelKnown) {
			if (level() > 0) {
				price *= (level() + 1);
			} else if (level() < 0) {
				price /= (1 - level());
			}
		}
		return Math.max(1, price);
	}

	protected static CellSelector.Listener zapper = new CellSelector.Listener() {

		@Override
		public void onSelect(Integer target) {
			if (target == null) return;

			final Wand curWand = (Wand) Wand.curItem;
			final Hero hero = curUser;

			if (target == hero.pos) {
				GLog.i(Messages.get(Wand.class, "self_target"));
				return;
			}

			final Ballistica shot = new Ballistica(hero.pos, target, curWand.collisionProperties(target));

			hero.sprite.zap(shot.collisionPos);

			if (curWand.tryToZap(hero, target)) {
				hero.busy();
				if (curWand.cursed) {
					// A cursed wand misfires instead of casting its own spell.
					curWand.cursedKnown = true;
					CursedWand.cursedZap(curWand, hero, shot, new Callback() {
						public void call() {
							curWand.wandUsed();
						}
					});
					return;
				}
				curWand.fx(shot, new Callback() {
					public void call() {
						curWand.onZap(shot);
						GameHooks.triggerWandCast(hero, curWand);
						if (GameHooks.triggerWandEcho(hero, curWand, shot)) {
							// A hook asked for an echo: the same shot fires once more for free.
							curWand.fx(shot, new Callback() {
								public void call() {
									curWand.onZap(shot);
									GameHooks.triggerAfterWandEcho(hero, curWand, shot);
									GameHooks.triggerWandCast(hero, curWand);
									curWand.wandUsed();
								}
							});
						} else {
							curWand.wandUsed();
						}
					}
				});
			}
		}

		@Override
		public String prompt() {
			return Messages.get(Wand.class, "prompt");
		}
	};

	/**
	 * Recharges the wand while it is carried. A charge takes longer the fuller the wand is;
	 * the Recharging buff quadruples the rate, relics can scale it and so can the swift charge trait.
	 */
	public class Charger extends Buff {

		private static final float BASE_CHARGE_DELAY = 10f;
		private static final float SCALING_CHARGE_ADDITION = 30f;

		@Override
		public boolean attachTo(Char target) {
			if (super.attachTo(target)) {
				// Acts before the hero so charges are up to date on the hero's turn.
				actPriority = HERO_PRIO + 1;
				return true;
			}
			return false;
		}

		@Override
		public boolean act() {
			if (curCharges < maxCharges && target.buff(MagicImmune.class) == null) {
				recharge();
			}
			while (partialCharge >= 1 && curCharges < maxCharges) {
				partialCharge--;
				curCharges++;
				updateQuickslot();
			}
			if (curCharges == maxCharges) {
				partialCharge = 0;
			}
			spend(TICK);
			return true;
		}

		private void recharge() {
			int missing = maxCharges - curCharges;
			// An empty wand recharges fastest: 10 + 30/missing turns per charge.
			float turnsToCharge = BASE_CHARGE_DELAY + SCALING_CHARGE_ADDITION / Math.max(1, missing);
			float rate = 1f / turnsToCharge;
			rate *= RelicHooks.wandRechargeMultiplier(target);
			rate *= SwiftChargeTrait.chargeMultiplier(target);
			if (target.buff(Recharging.class) != null) {
				rate *= 4f;
			}
			partialCharge += rate;
		}
	}
}
