package com.obletra.shatteredpixeldungeon.items.traits;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SaveAliases;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.SpiritBow;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Trait pool: tagging of trait classes and selection of trait offers.
 * <p>
 * Tags are used only to choose which traits get offered.
 */
public class TraitPool {

	public enum Tag {
		MELEE("tag_melee"),
		RANGED("tag_ranged"),
		GUN("tag_gun"),
		WAND("tag_wand"),
		SUMMON("tag_summon"),
		ELEMENT("tag_element"),
		GENERIC("tag_generic");

		private final String key;
		Tag(String key) { this.key = key; }
		public String title() {
			// Without a running application there is no message bundle, so the raw key such as
			// "tag_melee" is returned instead of translated text.
			return Gdx.app == null ? key : Messages.get(TraitPool.class, key);
		}
	}

	// ========== TAG TABLE ==========

	private static final HashMap<Class<? extends Trait>, Tag> TAGS = new HashMap<>();
	static {
		// 🗡 近战
		TAGS.put(ForesightCounterTrait.class, Tag.MELEE);
		TAGS.put(InterceptionThrustTrait.class, Tag.MELEE);
		TAGS.put(BlindspotAssassinTrait.class, Tag.MELEE);
		TAGS.put(BonebreakCrashTrait.class, Tag.MELEE);
		TAGS.put(VengefulPressureTrait.class, Tag.MELEE);
		TAGS.put(MissMaryTrait.class, Tag.MELEE);
		TAGS.put(ParryMasterTrait.class, Tag.MELEE);
		TAGS.put(WallBastionTrait.class, Tag.MELEE);
		// 🏹 远程
		TAGS.put(ThrowingMasterTrait.class, Tag.RANGED);
		TAGS.put(BondEnergyTrait.class, Tag.RANGED);
		TAGS.put(SeaOdeTrait.class, Tag.RANGED);
		TAGS.put(DeftBowstringTrait.class, Tag.RANGED);
		TAGS.put(AfterimageDuplicationTrait.class, Tag.RANGED);
		// 🔫 枪械
		TAGS.put(GunKataTrait.class, Tag.GUN);
		TAGS.put(PointBlankShotTrait.class, Tag.GUN);
		TAGS.put(QuicksandTrait.class, Tag.GUN);
		TAGS.put(FinishingShotTrait.class, Tag.GUN);
		// 🪄 法杖
		TAGS.put(SpellshiftTrait.class, Tag.WAND);
		TAGS.put(EchoTrait.class, Tag.WAND);
		TAGS.put(SpellCorrectionTrait.class, Tag.WAND);
		TAGS.put(ArcaneFocusTrait.class, Tag.WAND);
		TAGS.put(OverflowingOverloadTrait.class, Tag.WAND);
		TAGS.put(InstantSpellbladeTrait.class, Tag.WAND);
		TAGS.put(ElementalistTrait.class, Tag.ELEMENT);
		TAGS.put(ElementalBladeTrait.class, Tag.ELEMENT);
		TAGS.put(BloodfireBurstTrait.class, Tag.ELEMENT);
		TAGS.put(CovertCastingTrait.class, Tag.WAND);
		TAGS.put(SilentEnduranceTrait.class, Tag.GENERIC);
		TAGS.put(MagicPenetrationTrait.class, Tag.WAND);
		TAGS.put(EnergySiphonTrait.class, Tag.WAND);
		// 👥 协战 / 召唤
		TAGS.put(PincerResonanceTrait.class, Tag.SUMMON);
		TAGS.put(SoulcoreScapegoatTrait.class, Tag.SUMMON);
		TAGS.put(AllOutRallyTrait.class, Tag.SUMMON);
		TAGS.put(PsionicNourishmentTrait.class, Tag.SUMMON);
		// 🔰 通用
		TAGS.put(WallRunnerTrait.class, Tag.GENERIC);
		TAGS.put(CatsPawTrait.class, Tag.GENERIC);
		TAGS.put(IncorporealTrait.class, Tag.GENERIC);
		TAGS.put(AgilityTrait.class, Tag.GENERIC);
		TAGS.put(RefractionShieldTrait.class, Tag.GENERIC);
		TAGS.put(StandFirmTrait.class, Tag.GENERIC);
		TAGS.put(RobustTrait.class, Tag.GENERIC);
	}

	/**
	 * A trait class missing from TAGS counts as GENERIC, so a new trait is offered in the GENERIC
	 * slot until it is tagged here.
	 */
	public static Tag tagOf(Class<? extends Trait> cls) {
		Tag t = TAGS.get(cls);
		return t == null ? Tag.GENERIC : t;
	}

	// ========== PLAY-STYLE USAGE ==========
	// Usage = per-tag counters of how the hero fights (weapon hits, gun shots,
	// wand casts, ally damage), incremented by the record* hooks below.
	public static class Usage {
		/**
		 * Indexed by Tag ordinal and saved as a plain array, so reordering or inserting Tag
		 * constants shifts the meaning of saved scores.
		 */
		public float[] score = new float[Tag.values().length];

		public void add(Tag tag, float amount) { score[tag.ordinal()] += amount; }

		/**
		 * Only the play-style tags are summed; ELEMENT and GENERIC never reach the trust
		 * threshold.
		 */
		public float total() {
			float s = 0;
			for (Tag t : PLAYSTYLE_TAGS) s += score[t.ordinal()];
			return s;
		}

		/** Halve after every offer, so the profile forgets old habits over time. */
		public void decay() {
			// Example: a MELEE score of 12 becomes 6 after one offer and 3 after the next.
			for (int i = 0; i < score.length; i++) score[i] *= 0.5f;
		}

		public void store(Bundle b) { b.put("trait_usage", score); }

		public void restore(Bundle b) {
			// With no saved key all scores stay at zero, which sends matchedTag to the gear
			// fallback.
			if (!b.contains("trait_usage")) return;
			float[] s = b.getFloatArray("trait_usage");
			// Copies only the overlapping length: a shorter saved array leaves the remaining tags
			// at zero, and a longer one is cut off.
			for (int i = 0; i < Math.min(s.length, score.length); i++) score[i] = s[i];
		}
	}

	/** Tags that reflect HOW the hero fights — the ones the counters can detect. */
	private static final Tag[] PLAYSTYLE_TAGS = {Tag.MELEE, Tag.RANGED, Tag.GUN, Tag.WAND, Tag.SUMMON};

	private static Usage usage(Hero hero) {
		return (hero == null || hero.belongings == null) ? null : hero.belongings.traitUsage;
	}

	/** A landed weapon hit — firearm shots are not counted here. */
	public static void recordWeaponHit(Hero hero, Item weapon) {
		Usage u = usage(hero);
		// Firearm hits are skipped here; GUN only grows through recordGunShot.
		if (u == null || weapon == null || weapon instanceof Firearm) return;
		// Anything not recognised as ranged counts as MELEE.
		if (isRangedWeapon(weapon)) u.add(Tag.RANGED, 1); else u.add(Tag.MELEE, 1);
	}

	public static void recordGunShot(Hero hero) {
		Usage u = usage(hero);
		if (u != null) u.add(Tag.GUN, 1);
	}

	public static void recordWandCast(Hero hero) {
		Usage u = usage(hero);
		if (u != null) u.add(Tag.WAND, 1);
	}

	/** Damage dealt by an ally counts half. */
	public static void recordAllyDamage(Char ally) {
		Usage u = usage(Dungeon.hero);
		// The hero itself is excluded even when the hero is passed in, and only ALLY-aligned
		// characters count.
		if (u != null && ally != null && ally != Dungeon.hero && ally.alignment == Char.Alignment.ALLY)
			u.add(Tag.SUMMON, 0.5f);
	}

	private static boolean isRangedWeapon(Item weapon) {
		// Two of the tests match on class names, so renaming or moving a weapon class can switch
		// it between RANGED and MELEE.
		return weapon instanceof MissileWeapon
				|| weapon instanceof SpiritBow
				|| weapon.getClass().getName().contains(".bowstring.")
				|| weapon.getClass().getSimpleName().toLowerCase().contains("bow");
	}

	// ========== TARGETED PICK — bias toward the current build ==========
	// Once the counters have seen enough play they decide the matched tag;
	// until then the hero's current gear and allies decide it.

	/** Minimum action count before the counters replace the equipped-gear hint. */
	private static final float TRUST_ACTIONS = 10f;

	/** The play-style tag whose trait fits this hero's current build. */
	public static Tag matchedTag(Hero hero) {
		Usage u = usage(hero);
		// Too few counted actions: fall back to whatever the hero currently carries.
		if (u == null || u.total() < TRUST_ACTIONS) return tagFromGear(hero);
		// The strict comparison keeps the earlier tag on ties, so with MELEE 6 and GUN 6 the
		// result is MELEE.
		Tag best = Tag.MELEE;
		for (Tag t : PLAYSTYLE_TAGS) if (u.score[t.ordinal()] > u.score[best.ordinal()]) best = t;
		return best;
	}

	/** Fallback when there is no track record yet: what the hero currently carries. */
	private static Tag tagFromGear(Hero hero) {
		if (hero == null || hero.belongings == null) return Tag.MELEE;
		int allies = 0;
		if (Dungeon.level != null)
			for (Mob m : Dungeon.level.mobs)
				if (m.alignment == Char.Alignment.ALLY) allies++;
		// Two or more allies on the level outrank any equipped weapon.
		if (allies >= 2) return Tag.SUMMON;
		KindOfWeapon w = hero.belongings.weapon();
		// Order matters: firearm, then staff, then ranged weapon, and a wand count only when none
		// of these is equipped.
		if (w instanceof Firearm)    return Tag.GUN;
		if (w instanceof MagesStaff) return Tag.WAND;
		if (w != null && isRangedWeapon(w)) return Tag.RANGED;
		int wands = 0;
		for (Item i : hero.belongings) {
			if (i instanceof Wand) wands++;
		}
		// A single wand is not enough; at least two anywhere in the belongings are needed.
		if (wands >= 2) return Tag.WAND;
		return Tag.MELEE;
	}

	// ========== POOL + ROLL ==========

	/** Classes of {@code tag} this hero doesn't already carry, minus {@code exclude} entries. */
	public static ArrayList<Class<? extends Trait>> available(Hero hero, Tag tag, ArrayList<Class<? extends Trait>> exclude) {
		ArrayList<Class<? extends Trait>> list = new ArrayList<>();
		for (Class<? extends Trait> cls : Trait.ALL_TRAIT_CLASSES) {
			// Owned traits are never offered again.
			if (Trait.getTrait(hero, cls) != null) continue;
			if (exclude != null && exclude.contains(cls)) continue;
			// A null tag means any tag.
			if (tag != null && tagOf(cls) != tag) continue;
			list.add(cls);
		}
		return list;
	}

	/** Tags that still have at least one undrawn, unowned trait for this hero. */
	public static ArrayList<Tag> tagsWithTraits(Hero hero, ArrayList<Class<? extends Trait>> exclude) {
		ArrayList<Tag> tags = new ArrayList<>();
		for (Tag t : Tag.values()) if (!available(hero, t, exclude).isEmpty()) tags.add(t);
		return tags;
	}

	private static Class<? extends Trait> pick(Hero hero, Tag tag, ArrayList<Class<? extends Trait>> taken) {
		ArrayList<Class<? extends Trait>> list = available(hero, tag, taken);
		// Relaxing to any tag means a slot can hold a trait of another tag; null only when no
		// unowned, untaken trait is left at all.
		if (list.isEmpty()) list = available(hero, null, taken); // tag exhausted → relax to any
		if (list.isEmpty()) return null;
		Class<? extends Trait> c = Random.element(list);
		// Recorded so later slots in the same offer cannot repeat this trait.
		taken.add(c);
		return c;
	}

	/**
	 * Draw one offer. Fixed layout: a trait of a random tag, a GENERIC trait,
	 * then one trait of the matched tag. With tag-select active the last slot
	 * becomes the TAG_SELECT sentinel, which the player resolves to a tag later.
	 */
	public static ArrayList<String> rollOffer(Hero hero) {
		ArrayList<Class<? extends Trait>> taken = new ArrayList<>();
		ArrayList<String> offer = new ArrayList<>();
		Tag matched = matchedTag(hero);

		// Slot 1: random non-GENERIC tag; the matched tag is skipped unless tag-select is on or it is the only one left.
		boolean tagSelect = Random.Float() < TAG_SELECT_CHANCE;
		ArrayList<Tag> randomTags = tagsWithTraits(hero, taken);
		randomTags.remove(Tag.GENERIC);
		// The matched tag is removed only while another tag remains, so slot 1 can still share the
		// matched tag.
		if (!tagSelect && randomTags.size() > 1) randomTags.remove(matched);
		// With no candidate tag, a null tag lets the draw use any tag, GENERIC included.
		Class<? extends Trait> c1 = pick(hero, randomTags.isEmpty() ? null : Random.element(randomTags), taken);
		// An empty draw adds nothing, so an offer can hold fewer than three entries.
		if (c1 != null) offer.add(c1.getName());

		// Slot 2: forced GENERIC.
		Class<? extends Trait> c2 = pick(hero, Tag.GENERIC, taken);
		if (c2 != null) offer.add(c2.getName());

		// Slot 3: tag-select OR tag-optimal.
		if (tagSelect && !tagsWithTraits(hero, taken).isEmpty()) {
			offer.add(TAG_SELECT);
		} else {
			Class<? extends Trait> c3 = pick(hero, matched, taken);
			if (c3 != null) offer.add(c3.getName());
		}

		Usage u = usage(hero);
		// Decay runs once per offer and after matchedTag was read, so this offer still uses the
		// undecayed scores.
		if (u != null) u.decay();
		return offer;
	}

	/** Third-pick resolution for a tag-select offer. */
	public static String resolveTagSelect(Hero hero, ArrayList<String> offer, Tag tag) {
		// Rebuilding taken from the offer keeps the resolved pick distinct from slots 1 and 2.
		ArrayList<Class<? extends Trait>> taken = classes(offer);
		Class<? extends Trait> c = pick(hero, tag, taken);
		return c == null ? null : c.getName();
	}

	// ========== CLASS RESOLUTION ==========

	/** class name → class, resolved through the save aliases; the tag-select sentinel is skipped. */
	public static ArrayList<Class<? extends Trait>> classes(ArrayList<String> offer) {
		ArrayList<Class<? extends Trait>> list = new ArrayList<>();
		if (offer == null) return list;
		for (String s : offer) {
			if (s == null || TAG_SELECT.equals(s)) continue;
			// Names saved under old class names are mapped through the aliases before lookup.
			String resolved = SaveAliases.resolveAlias(s);
			Class<?> c = Reflection.forName(resolved);
			// Unknown names and classes that are not traits are dropped without error.
			if (c != null && Trait.class.isAssignableFrom(c)) list.add((Class<? extends Trait>) c);
		}
		return list;
	}

	public static Talent overlapTalent(Hero hero, Class<? extends Trait> cls) {
		Object[] e = TALENT_OVERLAP.get(cls);
		if (e == null || hero == null) return null;
		// The first talent in array order that the hero has is the one reported.
		for (Talent t : (Talent[]) e[1]) if (hero.hasTalent(t)) return t;
		return null;
	}

	public static String overlapNote(Hero hero, Class<? extends Trait> cls) {
		Talent t = overlapTalent(hero, cls);
		if (t == null) return null;
		// Entry layout is {message key, Talent[]}; the key is formatted with the overlapping
		// talent's title.
		return Messages.get(TraitPool.class, (String) TALENT_OVERLAP.get(cls)[0], t.title());
	}

	public static String offerReason(Hero hero, ArrayList<String> offer, Class<? extends Trait> cls) {
		// Positions follow rollOffer: 0 random, 1 GENERIC, 2 matched or tag-selected; -1 when
		// absent falls through to the random reason.
		int slot = offer == null ? -1 : offer.indexOf(cls.getName());
		Tag tag = tagOf(cls);
		if (slot == 1 && tag == Tag.GENERIC) return Messages.get(TraitPool.class, "reason_generic");
		if (slot == 2) {
			// The matched tag is recomputed now, not taken from roll time.
			if (tag == matchedTag(hero)) return Messages.get(TraitPool.class, "reason_matched");
			return Messages.get(TraitPool.class, "reason_chosen", tag.title());
		}
		return Messages.get(TraitPool.class, "reason_random", tag.title());
	}

	public static Trait instantiate(String className) {
		// The tag-select sentinel and null never produce a trait.
		if (className == null || TAG_SELECT.equals(className)) return null;
		String resolved = SaveAliases.resolveAlias(className);
		Class<?> c = Reflection.forName(resolved);
		return (c != null && Trait.class.isAssignableFrom(c))
				? (Trait) Reflection.newInstance(c) : null;
	}

	// Trait-vs-Talent overlap: message key of the note, and the talents whose
	// effect overlaps the trait.
	private static final HashMap<Class<? extends Trait>, Object[]> TALENT_OVERLAP = new HashMap<>();
	static {
		TALENT_OVERLAP.put(PointBlankShotTrait.class, new Object[]{"overlap_point_blank", new Talent[]{Talent.POINT_BLANK}});
		TALENT_OVERLAP.put(AgilityTrait.class, new Object[]{"overlap_agility", new Talent[]{Talent.EVASIVE_ARMOR}});
		TALENT_OVERLAP.put(InstantSpellbladeTrait.class, new Object[]{"overlap_spellblade", new Talent[]{Talent.EMPOWERED_STRIKE}});
		TALENT_OVERLAP.put(OverflowingOverloadTrait.class, new Object[]{"overlap_overload", new Talent[]{Talent.EXCESS_CHARGE}});
		TALENT_OVERLAP.put(BlindspotAssassinTrait.class, new Object[]{"overlap_blindspot", new Talent[]{Talent.SUCKER_PUNCH}});
		TALENT_OVERLAP.put(CovertCastingTrait.class, new Object[]{"overlap_covert",
				new Talent[]{Talent.INSCRIBED_STEALTH, Talent.PROTECTIVE_SHADOWS}});
		TALENT_OVERLAP.put(RefractionShieldTrait.class, new Object[]{"overlap_refraction",
				new Talent[]{Talent.IRON_WILL, Talent.BACKUP_BARRIER, Talent.AGGRESSIVE_BARRIER, Talent.PROTECTIVE_SHADOWS}});
		TALENT_OVERLAP.put(RobustTrait.class, new Object[]{"overlap_robust", new Talent[]{Talent.STRONGMAN}});
	}

	/**
	 * Chance per offer that the third slot becomes a player-chosen tag.
	 */
	public static final float TAG_SELECT_CHANCE = 0.15f;
	/**
	 * '@' cannot occur in a Java class name, so this never resolves to a trait class.
	 */
	public static final String TAG_SELECT = "@tag_select";
}
