/*
 * Each constant carries an icon index and a maximum point count, which is 2 unless a second
 * argument is given. A hero's talents are a list of per-tier ordered maps from talent to points
 * spent. initClassTalents, initSubclassTalents and initArmorTalents fill those maps with
 * zero-point entries, and the bundle methods save the nonzero entries and write them back onto
 * freshly seeded maps. The nested buff classes mark short-lived talent effects, and the static
 * hooks apply talent bonuses to attacks, evasion and upgrades.
 */
package com.obletra.shatteredpixeldungeon.actors.hero;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The hero's talents. Each talent belongs to one tier of a class, a subclass or an armour
 * ability; the hero spends talent points on it up to its maximum.
 */
public enum Talent {

	//warrior
	IRON_STOMACH(0), IRON_WILL(1), STRONGMAN(2), EVASIVE_ARMOR(3),
	//gladiator
	ENHANCED_COMBO(4, 3),

	//mage
	ENERGIZING_MEAL(5), EMPOWERED_STRIKE(6), BACKUP_BARRIER(7), WEAPON_RECHARGING(8), EXCESS_CHARGE(9, 3),

	//rogue
	MYSTICAL_MEAL(10), SUCKER_PUNCH(11), PROTECTIVE_SHADOWS(12), INSCRIBED_STEALTH(13), LIGHT_CLOAK(14, 3),

	//huntress
	INVIGORATING_MEAL(15), FARSIGHT(16), POINT_BLANK(17, 3),
	//sniper
	SHARED_UPGRADES(18, 3),

	//duelist
	FOCUSED_MEAL(19), AGGRESSIVE_BARRIER(20), LIQUID_AGILITY(21), PRECISE_ASSAULT(22, 3),

	//EI-V
	FEAST_CONDENSATION(23), PETAL_DUST_SHIELD(24), DUST_STEP(25), CLOCKWORK_WARD(26), CHAIN_INERTIA(27),
	EIV_T3_A(28, 3), EIV_T3_B(29, 3), CHAIN_ECHO(30, 3),
	//dust wanderer
	WANDERER_T3_1(31, 3), WANDERER_T3_2(32, 3), WANDERER_T3_3(33, 3),
	//dust strider
	STRIDER_T3_1(34, 3), STRIDER_T3_2(35, 3), STRIDER_T3_3(36, 3),

	//armour abilities
	GROWING_POWER(37, 4),
	EIV_T4_A1(38, 4), EIV_T4_A2(39, 4), EIV_T4_A3(40, 4),
	EIV_T4_B1(41, 4), EIV_T4_B2(42, 4), EIV_T4_B3(43, 4),
	EIV_T4_C1(44, 4), EIV_T4_C2(45, 4), EIV_T4_C3(46, 4),
	HEROIC_ENERGY(47, 4);

	/** Hero levels at which the tiers open: tier 1 from level 2, tier 2 from 7, ... */
	public static final int[] tierLevelThresholds = new int[]{0, 2, 7, 13, 21, 31};

	/**
	 * This is the number of tier maps the hero's list is padded to: indexes 0 to 2 hold the class
	 * and subclass tiers, and index 3 holds the armour-ability tier.
	 */
	public static final int MAX_TALENT_TIERS = 4;

	private final int icon;
	private final int maxPoints;

	/**
	 * One-argument constants get the default maximum of 2 points.
	 */
	Talent( int icon ){
		this(icon, 2);
	}

	Talent( int icon, int maxPoints ){
		this.icon = icon;
		this.maxPoints = maxPoints;
	}

	public int icon(){
		return icon;
	}

	public int maxPoints(){
		return maxPoints;
	}

	public String title(){
		return Messages.get(this, name() + ".title");
	}

	public String desc(){
		return Messages.get(this, name() + ".desc");
	}

	/** One precise-assault attack with raised accuracy. */
	public static class PreciseAssaultTracker extends FlavourBuff {
		{
			type = buffType.POSITIVE;
		}
	}

	/** Raised accuracy for a number of attacks after liquid agility. */
	public static class LiquidAgilACCTracker extends FlavourBuff {

		/**
		 * This is the remaining count of boosted attacks; it is saved and restored under USES, so
		 * the count survives a save and reload.
		 */
		public int uses;

		{
			type = buffType.POSITIVE;
		}

		private static final String USES = "uses";

		@Override
		public void storeInBundle( Bundle bundle ) {
			// super runs first so the flavour buff's own saved state is kept alongside the count.
			super.storeInBundle(bundle);
			bundle.put(USES, uses);
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle(bundle);
			uses = bundle.getInt(USES);
		}
	}

	/** Raised evasion after liquid agility. */
	public static class LiquidAgilEVATracker extends FlavourBuff {
		{
			type = buffType.POSITIVE;
		}
	}

	/** The next attack takes no time. */
	public static class LethalMomentumTracker extends FlavourBuff {
		{
			type = buffType.POSITIVE;
		}
	}

	/** Marks an enemy that already took the sucker punch. */
	public static class SuckerPunchTracker extends Buff {
		{
			revivePersists = true;
		}
	}

	/** Talent effects of a hero's attack, before the weapon's own proc. */
	public static int onAttackProc( Hero hero, Char enemy, int dmg ){
		// The bonus needs the talent, a mob that is surprised by the hero and no existing
		// SuckerPunchTracker, so each enemy gets it at most once.
		if (hero.hasTalent(SUCKER_PUNCH)
				&& enemy instanceof Mob && ((Mob) enemy).surprisedBy(hero)
				&& enemy.buff(SuckerPunchTracker.class) == null){
			// IntRange is inclusive: 1 point adds 1 or 2 damage, while 2 points always add exactly
			// 2.
			dmg += Random.IntRange(hero.pointsInTalent(SUCKER_PUNCH), 2);
			// The mark is what makes later surprise hits on this enemy skip the bonus.
			Buff.affect(enemy, SuckerPunchTracker.class);
		}
		return dmg;
	}

	/**
	 * Evasion factor of EIV_T3_B: +10% per point while the hero's dust charge is ready.
	 */
	public static float dustEvasionMultiplier( Hero hero ){
		// With no hero or no points in EIV_T3_B, the factor stays neutral at 1.
		if (hero == null || !hero.hasTalent(EIV_T3_B)) return 1f;
		DustChargeBuff dust = hero.buff(DustChargeBuff.class);
		if (dust == null || !dust.isReady()) return 1f;
		// For example, 2 points with a ready charge give 1 + 0.1 × 2 = 1.2, and 3 points give 1.3.
		return 1f + 0.1f * hero.pointsInTalent(EIV_T3_B);
	}

	/** Called after a point was spent on a talent. */
	public static void onTalentUpgraded( Hero hero, Talent talent ){
		// The talent argument is not read; any upgrade notifies the hero's dust charge buff if it
		// has one.
		DustChargeBuff dust = hero.buff(DustChargeBuff.class);
		if (dust != null) dust.onTalentChanged();
	}

	public static void initClassTalents( HeroClass cls, ArrayList<LinkedHashMap<Talent, Integer>> talents ){
		// Padding only adds maps, so tiers that already exist keep their entries; a fresh empty
		// list ends up with indexes 0 to 3.
		while (talents.size() < MAX_TALENT_TIERS){
			talents.add(new LinkedHashMap<>());
		}

		Talent[][] tiers;
		switch (cls){
			// The default shares the warrior rows, which also keeps tiers definitely assigned.
			case WARRIOR: default:
				tiers = new Talent[][]{{IRON_STOMACH, IRON_WILL}, {STRONGMAN}, {EVASIVE_ARMOR}};
				break;
			case MAGE:
				tiers = new Talent[][]{{ENERGIZING_MEAL, EMPOWERED_STRIKE, BACKUP_BARRIER}, {WEAPON_RECHARGING}, {EXCESS_CHARGE}};
				break;
			case ROGUE:
				tiers = new Talent[][]{{MYSTICAL_MEAL, SUCKER_PUNCH, PROTECTIVE_SHADOWS}, {INSCRIBED_STEALTH}, {LIGHT_CLOAK}};
				break;
			case HUNTRESS:
				tiers = new Talent[][]{{INVIGORATING_MEAL}, {FARSIGHT}, {POINT_BLANK}};
				break;
			case DUELIST:
				tiers = new Talent[][]{{FOCUSED_MEAL, AGGRESSIVE_BARRIER}, {LIQUID_AGILITY}, {PRECISE_ASSAULT}};
				break;
			case EI_V:
				tiers = new Talent[][]{{FEAST_CONDENSATION, PETAL_DUST_SHIELD}, {DUST_STEP, CLOCKWORK_WARD, CHAIN_INERTIA}, {EIV_T3_A, EIV_T3_B, CHAIN_ECHO}};
				break;
		}
		// Row i goes into map i; put with 0 overwrites an existing entry, so calling this on a
		// hero with spent points resets those class talents to zero.
		for (int i = 0; i < tiers.length; i++){
			for (Talent t : tiers[i]){
				talents.get(i).put(t, 0);
			}
		}
	}

	public static void initSubclassTalents( HeroSubClass cls, ArrayList<LinkedHashMap<Talent, Integer>> talents ){
		// NONE contributes nothing, so it returns before touching the list.
		if (cls == HeroSubClass.NONE) return;
		for (Talent t : cls.talents()){
			// Subclass talents join index 2, next to the class's third-tier talents; this relies
			// on the list already being padded.
			talents.get(2).put(t, 0);
		}
	}

	public static void initArmorTalents( com.obletra.shatteredpixeldungeon.actors.hero.abilities.ArmorAbility abil,
										 ArrayList<LinkedHashMap<Talent, Integer>> talents ){
		// Unlike the subclass variant, this pads the list itself, so it works even if no class
		// talents were seeded.
		if (abil == null) return;
		while (talents.size() < MAX_TALENT_TIERS){
			talents.add(new LinkedHashMap<>());
		}
		for (Talent t : abil.talents()){
			talents.get(3).put(t, 0);
		}
	}

	/**
	 * Tiers are saved 1-based, as "talents_tier_1" through "talents_tier_4".
	 */
	private static final String TALENT_TIER = "talents_tier_";

	public static void storeTalentsInBundle( Bundle bundle, Hero hero ){
		for (int i = 0; i < hero.talents.size(); i++){
			LinkedHashMap<Talent, Integer> tier = hero.talents.get(i);
			Bundle tierBundle = new Bundle();
			for (Talent talent : tier.keySet()){
				// Only talents with points are written; zero entries are rebuilt on restore by the
				// init methods.
				if (tier.get(talent) > 0){
					tierBundle.put(talent.name(), tier.get(talent));
				}
			}
			bundle.put(TALENT_TIER + (i + 1), tierBundle);
		}
	}

	public static void restoreTalentsFromBundle( Bundle bundle, Hero hero ){
		// The maps are rebuilt from class, subclass and armour ability first, so points are only
		// restored onto talents the hero can currently hold.
		if (hero.heroClass != null) initClassTalents(hero.heroClass, hero.talents);
		if (hero.subClass != null) initSubclassTalents(hero.subClass, hero.talents);
		if (hero.armorAbility != null) initArmorTalents(hero.armorAbility, hero.talents);

		for (int i = 0; i < hero.talents.size(); i++){
			LinkedHashMap<Talent, Integer> tier = hero.talents.get(i);
			// A tier missing from the bundle keeps its freshly seeded zeros.
			Bundle tierBundle = bundle.contains(TALENT_TIER + (i + 1)) ? bundle.getBundle(TALENT_TIER + (i + 1)) : null;
			if (tierBundle == null) continue;
			// Scanning every constant rather than the bundle keys means saved names that are not
			// constants, or not in this tier, are ignored.
			for (Talent talent : values()){
				if (tierBundle.contains(talent.name()) && tier.containsKey(talent)){
					// Saved points are capped at the talent's maximum; a saved 3 on a 2-point
					// talent restores as 2.
					tier.put(talent, Math.min(tierBundle.getInt(talent.name()), talent.maxPoints()));
				}
			}
		}
	}
}
