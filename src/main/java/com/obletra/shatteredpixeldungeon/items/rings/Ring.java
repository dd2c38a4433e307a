package com.obletra.shatteredpixeldungeon.items.rings;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.crystal.CrystalCraft;
import com.obletra.shatteredpixeldungeon.items.potions.ItemStatusHandler;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A ring, worn in the ring slot or the misc slot. While worn it gives its wearer a RingBuff whose
 * strength is the ring's bonus; until its kind is known it shows only its gem, drawn at random per
 * run. A crystal ring carries a limited lifespan (CrystalCraft).
 */
public class Ring extends EquipableItem implements CrystalCraft.Holder {

	protected Buff buff;

	private static final Class<?>[] rings = {
			RingOfAccuracy.class,
			RingOfElements.class,
			RingOfEnergy.class,
			RingOfEvasion.class,
			RingOfForce.class,
			RingOfFuror.class,
			RingOfHaste.class,
			RingOfMight.class
	};

	//gem names match the gem materials a ring breaks down into at the anvil
	private static final LinkedHashMap<String, Integer> gems = new LinkedHashMap<>();
	static {
		String[] names = {"garnet", "ruby", "topaz", "emerald", "onyx", "opal",
				"tourmaline", "sapphire", "amethyst", "quartz", "agate", "diamond"};
		for (String name : names) {
			gems.put(name, ItemSpriteSheet.RING_EMERALD);
		}
	}

	private static ItemStatusHandler<Ring> handler;

	private String gem;

	private CrystalCraft crystal;

	@SuppressWarnings("unchecked")
	public static void initGems() {
		handler = new ItemStatusHandler<>((Class<? extends Ring>[]) rings, gems);
	}

	public static void save(Bundle bundle) {
		handler.save(bundle);
	}

	@SuppressWarnings("unchecked")
	public static void restore(Bundle bundle) {
		handler = new ItemStatusHandler<>((Class<? extends Ring>[]) rings, gems, bundle);
	}

	public Ring() {
		super();
		reset();
	}

	public void reset() {
		image = ItemSpriteSheet.RING_HOLDER;
		if (handler != null && handler.contains(getClass())) {
			image = handler.image(getClass());
			gem = handler.label(getClass());
		}
	}

	/** The gem this ring is set with (lower-case gem name), or null for a ring of no known kind. */
	public String getGem() {
		return gem;
	}

	public boolean isKnown() {
		return handler != null && handler.isKnown(getClass());
	}

	public void setKnown() {
		if (!isKnown() && handler != null) {
			handler.know(getClass());
		}
		updateQuickslot();
	}

	@Override
	public String name() {
		return isKnown() ? super.name() : Messages.get(Ring.class, gem);
	}

	@Override
	public String desc() {
		return isKnown() ? super.desc() : Messages.get(Ring.class, "unknown_desc");
	}

	@Override
	public String info() {
		String desc = desc();
		if (cursed && isEquipped(Dungeon.hero)) {
			desc += "\n\n" + Messages.get(Ring.class, "cursed_worn");
		} else if (cursed && cursedKnown) {
			desc += "\n\n" + Messages.get(Ring.class, "curse_known");
		}
		if (crystal != null) {
			desc += "\n\n" + crystal.desc();
		}
		return desc;
	}

	@Override
	public boolean doEquip(Hero hero) {
		if (hero.belongings.ring != null && hero.belongings.misc != null) {
			GLog.w(Messages.get(Ring.class, "no_free_slot"));
			return false;
		}
		detach(hero.belongings.backpack);

		if (hero.belongings.ring == null) {
			hero.belongings.ring = this;
		} else {
			hero.belongings.misc = this;
		}

		activate(hero);

		cursedKnown = true;
		if (cursed) {
			equipCursed(hero);
			GLog.n(Messages.get(this, "equip_cursed"));
		}

		hero.spendAndNext(timeToEquip(hero));
		return true;
	}

	@Override
	public boolean doUnequip(Hero hero, boolean collect, boolean single) {
		if (super.doUnequip(hero, collect, single)) {
			if (hero.belongings.ring == this) {
				hero.belongings.ring = null;
			} else if (hero.belongings.misc == this) {
				hero.belongings.misc = null;
			}
			if (buff != null) {
				buff.detach();
				buff = null;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean isEquipped(Hero hero) {
		return hero != null && (hero.belongings.ring == this || hero.belongings.misc == this);
	}

	@Override
	public void activate(Char ch) {
		if (buff != null) {
			buff.detach();
			buff = null;
		}
		buff = buff();
		buff.attachTo(ch);
	}

	@Override
	public boolean collect(Bag container) {
		if (super.collect(container)) {
			// A crystal ring starts its countdown once the hero holds it.
			if (crystal != null && Dungeon.hero != null && Dungeon.hero.belongings.contains(this)) {
				crystal.onCollected(Dungeon.hero);
			}
			return true;
		}
		return false;
	}

	/** Gives this ring a crystal lifespan. */
	public void makeCrystal(CrystalCraft crystal) {
		this.crystal = crystal;
	}

	@Override
	public CrystalCraft crystal() {
		return crystal;
	}

	@Override
	public Item upgrade() {
		super.upgrade();
		// Upgrading may weaken a curse.
		if (cursed && level() >= 0) {
			cursed = false;
		}
		return this;
	}

	@Override
	public boolean isIdentified() {
		return super.isIdentified() && isKnown();
	}

	@Override
	public Item identify(boolean byHero) {
		setKnown();
		return super.identify(byHero);
	}

	@Override
	public int visiblyUpgraded() {
		return levelKnown ? level() : 0;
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

	/** The buff this ring gives while worn. */
	protected RingBuff buff() {
		return null;
	}

	/** This ring's own bonus: level + 1, or a penalty while cursed. */
	public int soloBonus() {
		if (cursed) {
			return Math.min(0, level() - 2);
		}
		return level() + 1;
	}

	/** This ring's own bonus counting temporary level boosts. */
	public int soloBuffedBonus() {
		if (cursed) {
			return Math.min(0, buffedLvl() - 2);
		}
		return buffedLvl() + 1;
	}

	/** Sum of the bonuses of all worn rings giving this kind of buff; 0 under magic immunity. */
	public static int getBonus(Char target, Class<? extends RingBuff> type) {
		if (target.buff(MagicImmune.class) != null) return 0;
		int bonus = 0;
		for (RingBuff buff : target.buffs(type)) {
			bonus += buff.level();
		}
		return bonus;
	}

	/** As getBonus, counting temporary level boosts. */
	public static int getBuffedBonus(Char target, Class<? extends RingBuff> type) {
		if (target.buff(MagicImmune.class) != null) return 0;
		int bonus = 0;
		for (RingBuff buff : target.buffs(type)) {
			bonus += buff.buffedLvl();
		}
		return bonus;
	}

	private static final String CRYSTAL = "crystal";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		if (crystal != null) bundle.put(CRYSTAL, crystal);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		if (bundle.contains(CRYSTAL)) crystal = (CrystalCraft) bundle.get(CRYSTAL);
	}

	/** The effect of a worn ring on its wearer; its level is the ring's bonus. */
	public class RingBuff extends Buff {

		{
			type = buffType.POSITIVE;
		}

		@Override
		public boolean act() {
			spend(TICK);
			return true;
		}

		public int level() {
			return Ring.this.soloBonus();
		}

		public int buffedLvl() {
			return Ring.this.soloBuffedBonus();
		}
	}
}
