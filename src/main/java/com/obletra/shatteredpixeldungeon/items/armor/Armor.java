/*
 * Armour whose numbers all come from tier and level: damage reduction, strength requirement, and
 * the augment's evasion and defence shifts. doEquip and doUnequip keep hero.belongings.armor and
 * the seal buff's armour reference in step. When the wearer is hit, proc passes the damage through
 * the glyph. evasionFactor and speedFactor penalise a hero weaker than STRReq. The augment, glyph
 * and seal are stored in the bundle alongside the superclass state.
 */
package com.obletra.shatteredpixeldungeon.items.armor;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.BrokenSeal;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.GearEffect;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.AntiMagic;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Brimstone;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Stone;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Viscosity;
import com.obletra.shatteredpixeldungeon.items.relics.RelicHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

/**
 * Body armour of a tier (1 to 5): damage reduction, strength requirement, an augment (evasion or
 * defence), a glyph that procs when the wearer is hit, and an optional broken seal.
 */
public class Armor extends EquipableItem {

	//set by the test tools to leave armour out of the defence skill
	public static boolean testingNoArmDefSkill = false;

	/**
	 * Each augment shifts evasion and defence by (2 + level) times its factors. At level 1,
	 * EVASION gives +6 evasion and -3 defence, DEFENSE gives the reverse, and NONE gives nothing.
	 */
	public enum Augment {
		EVASION(2f, -1f),
		DEFENSE(-2f, 1f),
		NONE(0f, 0f);

		private final float evasionFactor;
		private final float defenceFactor;

		Augment(float eva, float df) {
			evasionFactor = eva;
			defenceFactor = df;
		}

		public int evasionFactor(int level) {
			return Math.round((2 + level) * evasionFactor);
		}

		public int defenseFactor(int level) {
			return Math.round((2 + level) * defenceFactor);
		}
	}

	public Augment augment = Augment.NONE;

	public Glyph glyph;

	protected BrokenSeal seal;

	public int tier;

	public Armor(int tier) {
		this.tier = tier;
	}

	private static final String AUGMENT = "augment";
	private static final String GLYPH = "glyph";
	private static final String SEAL = "seal";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(AUGMENT, augment.toString());
		bundle.put(GLYPH, glyph);
		bundle.put(SEAL, seal);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// A bundle without an augment key leaves the augment at NONE.
		if (bundle.contains(AUGMENT)) {
			augment = Augment.valueOf(bundle.getString(AUGMENT));
		}
		// The glyph goes through inscribe, so the quickslot is refreshed as well.
		inscribe((Glyph) bundle.get(GLYPH));
		seal = (BrokenSeal) bundle.get(SEAL);
	}

	@Override
	public boolean doEquip(Hero hero) {

		// The armour leaves the backpack first. If the armour already worn cannot be removed, this
		// armour is collected back and the call returns false.
		detach(hero.belongings.backpack);

		if (hero.belongings.armor == null || hero.belongings.armor.doUnequip(hero, true, false)) {

			hero.belongings.armor = this;

			// Equipping always reveals whether the armour is cursed.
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
	protected float timeToEquip(Hero hero) {
		return 2f;
	}

	@Override
	public boolean doUnequip(Hero hero, boolean collect, boolean single) {
		if (super.doUnequip(hero, collect, single)) {

			hero.belongings.armor = null;
			// The seal's shield buff holds a reference to the worn armour; it is cleared here so
			// it no longer points at armour that is off.
			if (seal != null) {
				BrokenSeal.WarriorShield sealBuff = hero.buff(BrokenSeal.WarriorShield.class);
				if (sealBuff != null) sealBuff.setArmor(null);
			}

			return true;

		} else {

			return false;

		}
	}

	@Override
	public boolean isEquipped(Hero hero) {
		return hero != null && hero.belongings.armor() == this;
	}

	public void affixSeal(BrokenSeal seal) {
		this.seal = seal;
		// A seal with a level raises the armour by one level, and a glyph carried by the seal
		// replaces whatever glyph the armour had.
		if (seal.level() > 0) {
			//doesn't trigger upgrading logic such as affecting curses/glyphs
			level(level() + 1);
		}
		if (seal.getGlyph() != null) {
			inscribe(seal.getGlyph());
		}
	}

	public BrokenSeal checkSeal() {
		return seal;
	}

	public final int DRMax() {
		return DRMax(buffedLvl());
	}

	public int DRMax(int lvl) {
		// Tier times (2 + level), plus the augment's defence shift: tier 3 at level 2 with no
		// augment gives 3 * 4 + 0 = 12.
		int max = tier * (2 + lvl) + augment.defenseFactor(lvl);
		//relics of the hero add to the armour the hero wears
		if (Dungeon.hero != null && isEquipped(Dungeon.hero)) {
			max += RelicHooks.armorDRMaxBonus(Dungeon.hero, this, lvl);
		}
		if (lvl > max) {
			return ((lvl - max) + 1) / 2;
		} else {
			return max;
		}
	}

	public final int DRMin() {
		return DRMin(buffedLvl());
	}

	public int DRMin(int lvl) {
		// The minimum is the level itself while it is below the maximum: tier 3 at level 2 gives
		// DRMin 2 against DRMax 12.
		int max = DRMax(lvl);
		if (lvl >= max) {
			return (lvl - max);
		} else {
			return lvl;
		}
	}

	public float evasionFactor(Char owner, float evasion) {

		// The Stone glyph removes all evasion, except while Stone reports that it is measuring
		// evasion for itself.
		if (hasGlyph(Stone.class, owner) && !Stone.testingEvasion()) {
			return 0;
		}

		if (owner instanceof Hero) {
			// Each point of strength below the requirement divides evasion by 1.5, so two points
			// short divides it by 2.25. The augment shift is added after this penalty.
			int aEnc = STRReq() - ((Hero) owner).STR();
			if (aEnc > 0) evasion /= Math.pow(1.5, aEnc);
		}

		return evasion + augment.evasionFactor(buffedLvl());
	}

	public float speedFactor(Char owner, float speed) {

		if (owner instanceof Hero) {
			int aEnc = STRReq() - ((Hero) owner).STR();
			// Uses the same shortfall as evasionFactor, with a gentler divisor of 1.2 per point.
			if (aEnc > 0) speed /= Math.pow(1.2, aEnc);
		}

		return speed;
	}

	public float stealthFactor(Char owner, float stealth) {
		return stealth;
	}

	@Override
	public Item upgrade() {
		return upgrade(false);
	}

	public Item upgrade(boolean inscribe) {

		// With inscribe set, a random glyph replaces a curse glyph or fills an empty slot, while
		// an existing good glyph is kept. Without it, a curse glyph has a 1 in 3 chance to be
		// removed along with the curse.
		if (inscribe) {
			if (glyph == null || glyph.curse()) {
				inscribe(Glyph.random());
			}
		} else if (glyph != null && glyph.curse() && Random.Int(3) == 0) {
			//upgrading may remove a curse glyph
			inscribe(null);
			cursed = false;
		}

		return super.upgrade();
	}

	public int proc(Char attacker, Char defender, int damage) {

		// A magic-immune defender suppresses the glyph and takes the damage unchanged.
		if (glyph != null && defender.buff(MagicImmune.class) == null) {
			damage = glyph.proc(this, attacker, defender, damage);
		}

		return damage;
	}

	@Override
	public String name() {
		// A curse glyph's name stays hidden until the curse is known; good glyphs always show
		// their name.
		return glyph != null && (cursedKnown || !glyph.curse()) ? glyph.name(super.name()) : super.name();
	}

	@Override
	public String info() {
		String info = desc();

		// When the level is unknown, the level-0 figures are shown so the real level is not
		// revealed.
		if (levelKnown) {
			info += "\n\n" + Messages.get(Armor.class, "curr_absorb", tier, DRMin(), DRMax(), STRReq());
		} else {
			info += "\n\n" + Messages.get(Armor.class, "avg_absorb", tier, DRMin(0), DRMax(0), STRReq(0));
		}

		if (glyph != null && (cursedKnown || !glyph.curse())) {
			info += "\n\n" + Messages.get(Armor.class, "inscribed", glyph.name());
			info += " " + glyph.desc();
		}

		if (cursed && isEquipped(curUser)) {
			info += "\n\n" + Messages.get(Armor.class, "cursed_worn");
		} else if (cursedKnown && cursed) {
			info += "\n\n" + Messages.get(Armor.class, "cursed");
		}

		if (seal != null) {
			info += "\n\n" + Messages.get(Armor.class, "seal_attached");
		}

		return info;
	}

	@Override
	public String tierName() {
		return tierName(tier);
	}

	@Override
	public Armor random() {
		level(randomDropLevel());

		//30% chance to be cursed
		//15% chance to be inscribed
		float effectRoll = Random.Float();
		// Cursed and inscribed never both happen: rolls from 0.3 up to 0.85 give neither.
		if (effectRoll < 0.3f) {
			cursed = true;
		} else if (effectRoll >= 0.85f) {
			inscribe();
		}

		return this;
	}

	public int STRReq() {
		return STRReq(level());
	}

	public int STRReq(int lvl) {
		return STRReq(tier, lvl);
	}

	/**
	 * Tier 3 needs 8 + 6 = 14 at level 0. At level 2, sqrt(17) - 1 truncates to 3 and halves to 1,
	 * giving 13. At level 3, (5 - 1) / 2 = 2, giving 12.
	 */
	protected static int STRReq(int tier, int lvl) {
		// Negative levels count as 0, so a degraded item never needs more strength than it does at
		// level 0.
		lvl = Math.max(0, lvl);

		//strength req decreases at +1,+3,+6,+10,etc.
		return (8 + Math.round(tier * 2)) - (int) (Math.sqrt(8 * lvl + 1) - 1) / 2;
	}

	@Override
	public int value() {
		// Armour carrying a seal has no sale value.
		if (seal != null) return 0;
		return gearValue(tier, hasGoodGlyph(), hasCurseGlyph());
	}

	public Armor inscribe(Glyph glyph) {
		this.glyph = glyph;
		updateQuickslot();
		return this;
	}

	public Armor inscribe() {

		// The new glyph is drawn with the current glyph's class excluded, so re-inscribing changes
		// the glyph type whenever another type exists.
		Class<? extends Glyph> oldGlyphClass = glyph != null ? glyph.getClass() : null;
		Glyph gl = Glyph.random(oldGlyphClass);

		return inscribe(gl);
	}

	public boolean hasGlyph(Class<? extends Glyph> type, Char owner) {
		// Needs an exact class match, and a magic-immune wearer counts as having no glyph.
		return glyph != null && glyph.getClass() == type && owner.buff(MagicImmune.class) == null;
	}

	public boolean hasGoodGlyph() {
		return glyph != null && !glyph.curse();
	}

	public boolean hasCurseGlyph() {
		return glyph != null && glyph.curse();
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return GearEffect.glowingOf(glyph, cursedKnown);
	}

	/**
	 * An effect inscribed on armour that acts when the wearer is hit.
	 */
	public static abstract class Glyph extends GearEffect {

		/**
		 * The pool that random draws from; a glyph type must be listed here to appear at random.
		 */
		private static final Class<?>[] glyphs = new Class<?>[]{
				AntiMagic.class, Brimstone.class, Stone.class, Viscosity.class};

		public abstract int proc(Armor armor, Char attacker, Char defender, int damage);

		protected float procChanceMultiplier(Char defender) {
			return 1f;
		}

		@Override
		protected String kindKey() {
			return "glyph";
		}

		@SuppressWarnings("unchecked")
		public static Glyph random(Class<? extends Glyph>... toIgnore) {
			// The pool is copied so removals leave the shared array intact. random returns null
			// only when every glyph type is ignored.
			java.util.ArrayList<Class<?>> pool = new java.util.ArrayList<>(java.util.Arrays.asList(glyphs));
			for (Class<? extends Glyph> c : toIgnore) {
				pool.remove(c);
			}
			if (pool.isEmpty()) return null;
			return (Glyph) Reflection.newInstance(Random.element(pool));
		}
	}
}
