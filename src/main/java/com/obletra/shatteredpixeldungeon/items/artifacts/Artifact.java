package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.ArtifactRecharge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

/**
 * An artifact: worn in the artifact slot (or the misc slot). While worn its passive buff works on
 * the wearer and it gathers charge; artifacts grow in level through use rather than scrolls.
 */
public class Artifact extends EquipableItem {

	protected Buff passiveBuff;
	protected Buff activeBuff;

	//level is used internally to track upgrades to artifacts, size/logic varies per artifact.
	//already inherited from item superclass
	//exp is used to count progress towards levels for some artifacts
	protected int exp = 0;
	//levelCap is the artifact's maximum level
	protected int levelCap = 0;

	//the current artifact charge
	protected int charge = 0;
	//the build towards next charge, usually rolls over at 1.
	protected float partialCharge = 0;
	//the maximum charge, varies per artifact, not all artifacts use this.
	protected int chargeCap = 0;

	//used by some artifacts to keep track of duration of effects or cooldowns to use.
	protected int cooldown = 0;

	{
		image = ItemSpriteSheet.ARTIFACT_HOLDER;
		unique = true;
		bones = false;
	}

	@Override
	public boolean doEquip(final Hero hero) {
		if (hero.belongings.artifact != null && hero.belongings.misc != null) {
			GLog.w(Messages.get(Artifact.class, "no_free_slot"));
			return false;
		}
		if (hero.belongings.artifact != null && hero.belongings.artifact.getClass() == getClass()
				|| hero.belongings.misc != null && hero.belongings.misc.getClass() == getClass()) {
			GLog.w(Messages.get(Artifact.class, "cannot_wear_two"));
			return false;
		}

		detach(hero.belongings.backpack);
		if (hero.belongings.artifact == null) {
			hero.belongings.artifact = this;
		} else {
			hero.belongings.misc = this;
		}

		activate(hero);

		cursedKnown = true;
		identify();
		if (cursed) {
			equipCursed(hero);
			GLog.n(Messages.get(this, "equip_cursed"));
		}

		hero.spendAndNext(timeToEquip(hero));
		return true;
	}

	@Override
	public void activate(Char ch) {
		if (passiveBuff != null) {
			passiveBuff.detach();
		}
		passiveBuff = passiveBuff();
		if (passiveBuff != null) {
			passiveBuff.attachTo(ch);
		}
	}

	@Override
	public boolean doUnequip(Hero hero, boolean collect, boolean single) {
		if (super.doUnequip(hero, collect, single)) {
			if (hero.belongings.artifact == this) {
				hero.belongings.artifact = null;
			} else if (hero.belongings.misc == this) {
				hero.belongings.misc = null;
			}
			if (passiveBuff != null) {
				passiveBuff.detach();
				passiveBuff = null;
			}
			if (activeBuff != null) {
				activeBuff.detach();
				activeBuff = null;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean isEquipped(Hero hero) {
		return hero != null && (hero.belongings.artifact == this || hero.belongings.misc == this);
	}

	@Override
	public int visiblyUpgraded() {
		return levelKnown ? Math.round((level() * 10) / (float) levelCap) : 0;
	}

	@Override
	public int buffedLvl() {
		//level isn't affected by buffs/debuffs
		return level();
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public String info() {
		if (cursed && cursedKnown && !isEquipped(com.obletra.shatteredpixeldungeon.Dungeon.hero)) {
			return desc() + "\n\n" + Messages.get(Artifact.class, "curse_known");
		}
		return desc();
	}

	@Override
	public String status() {
		//if the artifact isn't IDed, or is cursed, don't display anything
		if (!isIdentified() || cursed) {
			return null;
		}
		if (chargeCap > 0) {
			return charge + "/" + chargeCap;
		}
		return null;
	}

	@Override
	public int value() {
		int price = 100;
		if (level() > 0) price += 20 * visiblyUpgraded();
		if (cursed && cursedKnown) price /= 2;
		return Math.max(1, price);
	}

	/** The passive effect of this artifact while worn; null for none. */
	protected ArtifactBuff passiveBuff() {
		return null;
	}

	/** Charge gained per turn: boosted by artifact-recharging effects, stopped by magic immunity. */
	protected float chargeRate(Char target) {
		if (target.buff(MagicImmune.class) != null) return 0;
		return target.buff(ArtifactRecharge.class) != null ? 2f : 1f;
	}

	private static final String EXP = "exp";
	private static final String CHARGE = "charge";
	private static final String PARTIALCHARGE = "partialcharge";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(EXP, exp);
		bundle.put(CHARGE, charge);
		bundle.put(PARTIALCHARGE, partialCharge);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		exp = bundle.getInt(EXP);
		charge = bundle.getInt(CHARGE);
		partialCharge = bundle.getFloat(PARTIALCHARGE);
	}

	/** The passive effect of a worn artifact. */
	public class ArtifactBuff extends Buff {

		@Override
		public boolean act() {
			spend(TICK);
			return true;
		}

		public int itemLevel() {
			return level();
		}

		public boolean isCursed() {
			return cursed;
		}
	}
}
