/*
 * Builds the combat rows of the hero stat summary: evasion, accuracy, damage, defense and attack
 * speed. Each builder starts from a base value, applies modifiers one at a time in a fixed order,
 * and records each change against its source in a fresh TermAccumulator. The running value is kept
 * both unrounded and rounded, and each term is the difference between consecutive rounded values.
 * That way the shown terms add up exactly to the shown total. Evasion and accuracy first replay
 * the steps produced by HeroStatPipeline, then finish with the shared Bless, Hex and Daze
 * multipliers.
 */
package com.obletra.shatteredpixeldungeon.windows.stats;

import com.obletra.shatteredpixeldungeon.actors.buffs.Adrenaline;
import com.obletra.shatteredpixeldungeon.actors.buffs.ArtifactRecharge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barkskin;
import com.obletra.shatteredpixeldungeon.actors.buffs.Berserk;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bless;
import com.obletra.shatteredpixeldungeon.actors.buffs.Combo;
import com.obletra.shatteredpixeldungeon.actors.buffs.Daze;
import com.obletra.shatteredpixeldungeon.actors.buffs.Fury;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hex;
import com.obletra.shatteredpixeldungeon.actors.buffs.HoldFast;
import com.obletra.shatteredpixeldungeon.actors.buffs.MonkEnergy;
import com.obletra.shatteredpixeldungeon.actors.buffs.PhysicalEmpower;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;
import com.obletra.shatteredpixeldungeon.actors.buffs.Weakness;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.warrior.Endure;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.TimeErosion;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.ArmorBite;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.InnerArmor;
import com.obletra.shatteredpixeldungeon.items.relics.Spool;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfForce;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfFuror;
import com.obletra.shatteredpixeldungeon.items.traits.FogStalkerTrait;
import com.obletra.shatteredpixeldungeon.items.traits.InstantSpellbladeTrait;
import com.obletra.shatteredpixeldungeon.items.traits.VengefulPressureTrait;
import com.obletra.shatteredpixeldungeon.items.trinkets.FerretTuft;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.RoundShield;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Scimitar;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.stats.HeroStatPipeline;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary;

import java.util.List;

/**
 * Holds only static builders; the private constructor below stops it from being instantiated.
 */
public final class CombatStatCollectors {
	private CombatStatCollectors() {
		// utility
	}

	/**
	 * Evasion is computed in three stages: the pipeline's defense-skill steps, an optional Ferret
	 * Tuft multiplier, and then Bless, Hex and Daze. The numeric total is replaced by "∞" plus a
	 * guaranteed-dodge note whenever a parry-style buff is active.
	 */
	public static HeroStatSummary.StatEntry buildEvasion(Hero hero) {
		HeroStatSummary.TermAccumulator acc = new HeroStatSummary.TermAccumulator();
		HeroStatPipeline.StatEvalResult eval = HeroStatPipeline.evaluateDefenseSkill(hero);

		// Each step's term is the rounded after-value minus the previous rounded value, so the
		// terms telescope back to the total. For example, base 10.4 shows as 10; a step ending at
		// 12.6 shows as 13, giving a +3 term.
		int base = Math.round(eval.baseValue);
		int prev = base;
		for (HeroStatPipeline.StatStep step : eval.steps) {
			int next = Math.round(step.afterValue);
			acc.addInt(StatCollectorSupport.stepToSourceRef(step), next - prev);
			prev = next;
		}

		float cur = eval.finalValue;
		// If the hero has no belongings or no tuft, -1 is passed as the level and
		// evasionMultiplier decides the factor for that case.
		FerretTuft tuft = hero.belongings != null ? hero.belongings.getItem(FerretTuft.class) : null;
		float tuftMult = FerretTuft.evasionMultiplier(tuft != null ? tuft.buffedLvl() : -1);
		if (tuftMult != 1f) {
			// If no tuft item is found, the term falls back to a text label with the backpack icon
			// so it still has a source.
			HeroStatSummary.SourceRef ref = tuft != null
					? HeroStatSummary.SourceRef.item(tuft)
					: HeroStatSummary.SourceRef.text(Messages.get(FerretTuft.class, "name"), Icons.BACKPACK);
			// The multiplier is applied to the unrounded pipeline result, not the rounded one. For
			// instance, if cur is 20.4 and the multiplier were 1.1, cur becomes 22.44, which shows
			// as 22 with a term of +2.
			cur *= tuftMult;
			int next = Math.round(cur);
			acc.addInt(ref, next - prev);
			prev = next;
		}

		Talent.LiquidAgilEVATracker liqEva = hero.buff(Talent.LiquidAgilEVATracker.class);
		// Any one of these buffs makes the displayed value infinite. Liquid Agility counts only
		// when its tracker is present and the talent has exactly 2 points.
		boolean infinite = hero.buff(Combo.ParryTracker.class) != null
				|| hero.buff(RoundShield.GuardTracker.class) != null
				|| hero.buff(MonkEnergy.MonkAbility.Focus.FocusBuff.class) != null
				|| (liqEva != null && hero.pointsInTalent(Talent.LIQUID_AGILITY) == 2);

		// Negative evasion is clamped to zero, and prev is re-derived from the clamped value, so
		// the Bless, Hex and Daze terms are measured from that figure.
		cur = Math.max(0f, cur);
		prev = Math.round(cur);
		prev = applyBlessHexDaze(hero, cur, prev, acc);

		int total = Math.max(0, prev);
		return new HeroStatSummary.StatEntry(Messages.get(HeroStatSummary.class, "stat_evasion"),
				infinite ? "∞" : Integer.toString(total),
				Integer.toString(base),
				acc.buildIntTerms(""),
				infinite ? Messages.get(CombatStatCollectors.class, "guaranteed_dodge") : null,
				false);
	}

	/**
	 * Same structure as evasion but without the tuft stage; whether the value is infinite comes
	 * straight from the pipeline's accuracy result.
	 */
	public static HeroStatSummary.StatEntry buildAccuracy(Hero hero) {
		HeroStatSummary.TermAccumulator acc = new HeroStatSummary.TermAccumulator();
		HeroStatPipeline.AccuracyEvalResult res = HeroStatPipeline.evaluateAccuracy(hero);
		HeroStatPipeline.StatEvalResult eval = res.eval;

		int base = Math.round(eval.baseValue);
		int prev = base;
		for (HeroStatPipeline.StatStep step : eval.steps) {
			int next = Math.round(step.afterValue);
			acc.addInt(StatCollectorSupport.stepToSourceRef(step), next - prev);
			prev = next;
		}

		float cur = Math.max(0f, eval.finalValue);
		prev = Math.round(cur);
		prev = applyBlessHexDaze(hero, cur, prev, acc);

		int total = Math.max(0, prev);
		return new HeroStatSummary.StatEntry(Messages.get(HeroStatSummary.class, "stat_accuracy"),
				res.infinite ? "∞" : Integer.toString(total),
				Integer.toString(base),
				acc.buildIntTerms(""),
				res.infinite ? Messages.get(CombatStatCollectors.class, "guaranteed_hit") : null,
				false);
	}

	/**
	 * Damage is tracked as a min/max pair. It starts from one of three bases: the equipped weapon,
	 * unarmed Ring of Force damage, or bare fists. Each modifier is then applied to both ends in a
	 * fixed order, and each change is recorded as a range term. Flat bonuses come before the
	 * multipliers, and each multiplier rounds both ends before the next one runs, so changing the
	 * order changes the shown numbers.
	 */
	public static HeroStatSummary.StatEntry buildDamage(Hero hero) {
		HeroStatSummary.TermAccumulator acc = new HeroStatSummary.TermAccumulator();
		KindOfWeapon wep = hero.belongings != null ? hero.belongings.attackingWeapon() : null;
		boolean unarmed = hero.belongings == null || RingOfForce.fightingUnarmed(hero);

		int minDmg;
		int maxDmg;
		String baseText = null;

		// Here the base range is recorded with the flag set to true, as starting ranges are
		// everywhere in this file; modifier deltas pass false.
		if (!unarmed && wep != null) {
			minDmg = wep.min();
			maxDmg = wep.max();
			acc.addRange(HeroStatSummary.SourceRef.item(wep), minDmg, maxDmg, true);

			// The ring's armed bonus is a flat amount added to both ends; for example, a 3-8
			// weapon with a bonus of 2 becomes 5-10.
			int forceBonus = RingOfForce.armedDamageBonus(hero);
			if (forceBonus != 0) {
				RingOfForce rof = StatCollectorSupport.findEquippedRing(hero, RingOfForce.class);
				HeroStatSummary.SourceRef ref = rof != null
						? HeroStatSummary.SourceRef.item(rof)
						: HeroStatSummary.SourceRef.text(Messages.get(RingOfForce.class, "name"), Icons.BACKPACK);
				minDmg += forceBonus;
				maxDmg += forceBonus;
				acc.addRange(ref, forceBonus, forceBonus, false);
			}
		} else if (RingOfForce.getBuffedBonus(hero, RingOfForce.Force.class) > 0) {
			minDmg = RingOfForce.minDamage(hero);
			maxDmg = RingOfForce.maxDamage(hero);
			// When allowed, the held weapon's augment also scales the unarmed range.
			if (RingOfForce.unarmedGetsWeaponAugment(hero) && wep instanceof Weapon) {
				minDmg = ((Weapon) wep).augment.damageFactor(minDmg);
				maxDmg = ((Weapon) wep).augment.damageFactor(maxDmg);
			}

			RingOfForce rof = StatCollectorSupport.findEquippedRing(hero, RingOfForce.class);
			HeroStatSummary.SourceRef ref = rof != null
					? HeroStatSummary.SourceRef.item(rof)
					: HeroStatSummary.SourceRef.text(Messages.get(RingOfForce.class, "name"), Icons.BACKPACK);
			acc.addRange(ref, minDmg, maxDmg, true);
		} else {
			// Bare-fist fallback: min 1 and max STR-8, never below 1. STR 10 gives 1-2, and STR 8
			// or less gives 1-1. Only this branch sets baseText; in the other branches the base
			// range appears as a term instead.
			minDmg = 1;
			maxDmg = Math.max(hero.STR() - 8, 1);
			baseText = StatCollectorSupport.rangeText(minDmg, maxDmg);
		}

		PhysicalEmpower emp = hero.buff(PhysicalEmpower.class);
		if (emp != null && emp.dmgBoost != 0) {
			minDmg += emp.dmgBoost;
			maxDmg += emp.dmgBoost;
			acc.addRange(HeroStatSummary.SourceRef.buff(emp), emp.dmgBoost, emp.dmgBoost, false);
		}

		if (hero.heroClass != HeroClass.DUELIST
				&& hero.hasTalent(Talent.WEAPON_RECHARGING)
				&& (hero.buff(Recharging.class) != null || hero.buff(ArtifactRecharge.class) != null)) {
			// Each talent point adds 2.5%: 1 point gives ×1.05 and 2 points give ×1.075. With 2
			// points, a 4-10 range becomes 4.3→4 and 10.75→11, giving a term of +0/+1.
			float mult = 1.025f + (0.025f * hero.pointsInTalent(Talent.WEAPON_RECHARGING));
			int nMin = Math.round(minDmg * mult);
			int nMax = Math.round(maxDmg * mult);
			acc.addRange(HeroStatSummary.SourceRef.talent(Talent.WEAPON_RECHARGING), nMin - minDmg, nMax - maxDmg, false);
			minDmg = nMin;
			maxDmg = nMax;
		}

		Berserk berserk = hero.buff(Berserk.class);
		if (berserk != null) {
			int nMin = Math.round(berserk.damageFactor(minDmg));
			int nMax = Math.round(berserk.damageFactor(maxDmg));
			// Berserk and Endure only get a term when rounding actually changes an end, so a
			// factor that changes nothing leaves no empty row.
			if (nMin != minDmg || nMax != maxDmg) {
				acc.addRange(HeroStatSummary.SourceRef.buff(berserk), nMin - minDmg, nMax - maxDmg, false);
				minDmg = nMin;
				maxDmg = nMax;
			}
		}

		Fury fury = hero.buff(Fury.class);
		if (fury != null) {
			// Fury multiplies by 1.5 with half-up rounding; for example, 3-7 becomes 5-11 (4.5→5,
			// 10.5→11).
			int nMin = Math.round(minDmg * 1.5f);
			int nMax = Math.round(maxDmg * 1.5f);
			acc.addRange(HeroStatSummary.SourceRef.buff(fury), nMin - minDmg, nMax - maxDmg, false);
			minDmg = nMin;
			maxDmg = nMax;
		}

		Endure.EndureTracker endure = hero.buff(Endure.EndureTracker.class);
		if (endure != null) {
			int nMin = Math.round(endure.damageFactor(minDmg));
			int nMax = Math.round(endure.damageFactor(maxDmg));
			if (nMin != minDmg || nMax != maxDmg) {
				acc.addRange(HeroStatSummary.SourceRef.buff(endure), nMin - minDmg, nMax - maxDmg, false);
				minDmg = nMin;
				maxDmg = nMax;
			}
		}

		Weakness weakness = hero.buff(Weakness.class);
		if (weakness != null) {
			// Weakness cuts to 67%; for example, 6-12 becomes 4-8.
			int nMin = Math.round(minDmg * 0.67f);
			int nMax = Math.round(maxDmg * 0.67f);
			acc.addRange(HeroStatSummary.SourceRef.buff(weakness), nMin - minDmg, nMax - maxDmg, false);
			minDmg = nMin;
			maxDmg = nMax;
		}

		VengefulPressureTrait.VengefulPressureBuff vp = hero.buff(VengefulPressureTrait.VengefulPressureBuff.class);
		if (vp != null && vp.stacks > 0) {
			// Each stack adds 10%, so 3 stacks multiply by 1.3.
			float mult = 1f + vp.stacks * 0.1f;
			int nMin = Math.round(minDmg * mult);
			int nMax = Math.round(maxDmg * mult);
			acc.addRange(HeroStatSummary.SourceRef.buff(vp), nMin - minDmg, nMax - maxDmg, false);
			minDmg = nMin;
			maxDmg = nMax;
		}

		// Both fog weather and the trait are required. When the trait item can't be found, the
		// term uses the trait's name with a fixed icon index.
		if (WeatherManager.has(WeatherType.FOG) && FogStalkerTrait.has(hero)) {
			FogStalkerTrait fogTrait = StatCollectorSupport.findTrait(hero, FogStalkerTrait.class);
			HeroStatSummary.SourceRef fogRef = fogTrait != null
					? HeroStatSummary.SourceRef.trait(fogTrait)
					: HeroStatSummary.SourceRef.traitIcon(Messages.get(FogStalkerTrait.class, "name"), 44);
			int nMin = Math.round(minDmg * 1.1f);
			int nMax = Math.round(maxDmg * 1.1f);
			acc.addRange(fogRef, nMin - minDmg, nMax - maxDmg, false);
			minDmg = nMin;
			maxDmg = nMax;
		}

		// The pipeline runs separately on the min and the max. Steps are paired by index only up
		// to the shorter list, and each pair is labelled with the max step's source.
		HeroStatPipeline.StatEvalResult minEval = HeroStatPipeline.evaluateAttackDamageModifiers(hero, minDmg);
		HeroStatPipeline.StatEvalResult maxEval = HeroStatPipeline.evaluateAttackDamageModifiers(hero, maxDmg);
		int stepCount = Math.min(minEval.steps.size(), maxEval.steps.size());
		for (int i = 0; i < stepCount; i++) {
			HeroStatPipeline.StatStep sMin = minEval.steps.get(i);
			HeroStatPipeline.StatStep sMax = maxEval.steps.get(i);
			int nMin = Math.round(sMin.afterValue);
			int nMax = Math.round(sMax.afterValue);
			acc.addRange(StatCollectorSupport.stepToSourceRef(sMax), nMin - minDmg, nMax - maxDmg, false);
			minDmg = nMin;
			maxDmg = nMax;
		}

		// The final clamp keeps the minimum non-negative and keeps the maximum from falling below
		// the minimum, so the shown range is never inverted.
		minDmg = Math.max(0, minDmg);
		maxDmg = Math.max(minDmg, maxDmg);
		return new HeroStatSummary.StatEntry(Messages.get(HeroStatSummary.class, "stat_damage"),
				StatCollectorSupport.rangeText(minDmg, maxDmg),
				baseText,
				acc.buildRangeTerms(),
				null,
				false);
	}

	/**
	 * Defense is a min/max damage-reduction range. Armor and inner armor add to both ends, while
	 * the weapon, Barkskin and Hold Fast add only to the max. Armor Bite and Time Erosion then
	 * reduce the total that has built up so far, so they have to stay last.
	 */
	public static HeroStatSummary.StatEntry buildDefense(Hero hero) {
		HeroStatSummary.TermAccumulator acc = new HeroStatSummary.TermAccumulator();
		int totalMin = 0;
		int totalMax = 0;

		Armor armor = hero.belongings != null ? hero.belongings.armor() : null;
		if (armor != null) {
			// Each point of STR below the requirement costs 2 DR on both ends; for example, STR 12
			// against a requirement of 14 costs 4.
			int strPenalty = hero.STR() < armor.STRReq() ? (2 * (armor.STRReq() - hero.STR())) : 0;
			int spoolBonus = 0;
			Spool spool = StatCollectorSupport.findRelic(hero, Spool.class);
			if (spool != null) {
				spoolBonus = spool.armorDRMaxBonus(hero, armor, armor.buffedLvl());
			}

			int armMin = Math.max(0, armor.DRMin() - strPenalty);
			int armMaxFull = Math.max(0, armor.DRMax() - strPenalty);
			// The Spool's share is split out of the armor's max. armMaxBase is never below armMin,
			// so the Spool term can be smaller than its nominal bonus. For example, min 2, full
			// max 10 and a bonus of 3 give an armor range of 2-7 plus a Spool term of 0-3. With
			// min 9 instead, the armor range is 9-9 and the Spool term is only 0-1.
			int armMaxBase = Math.max(armMin, armMaxFull - spoolBonus);
			int actualSpool = Math.max(0, armMaxFull - armMaxBase);

			totalMin += armMin;
			totalMax += armMaxBase;
			acc.addRange(HeroStatSummary.SourceRef.item(armor), armMin, armMaxBase, true);

			if (actualSpool > 0 && spool != null) {
				totalMax += actualSpool;
				acc.addRange(HeroStatSummary.SourceRef.item(spool), 0, actualSpool, false);
			}
		}

		InnerArmor inner = hero.belongings != null ? hero.belongings.innerArmor() : null;
		// Inner armor counts only while its durability is above zero. Its min is capped at its
		// max, and it adds no term when its max is 0.
		if (inner != null && inner.durability > 0f) {
			int strPenalty = hero.STR() < inner.STRReq() ? (2 * (inner.STRReq() - hero.STR())) : 0;
			int inMin = Math.max(0, inner.effectiveDRMin() - strPenalty);
			int inMax = Math.max(0, inner.effectiveDRMax() - strPenalty);
			if (inMin > inMax) {
				inMin = inMax;
			}
			if (inMax > 0) {
				totalMin += inMin;
				totalMax += inMax;
				acc.addRange(HeroStatSummary.SourceRef.item(inner), inMin, inMax, true);
			}
		}

		KindOfWeapon wep = hero.belongings != null ? hero.belongings.weapon() : null;
		// The weapon's defense is skipped when fighting unarmed. It is reduced by the same
		// 2-per-point STR penalty and adds a term only if the result stays positive.
		if (wep != null && !RingOfForce.fightingUnarmed(hero)) {
			int wepDef = wep.defenseFactor(hero);
			if (wep instanceof Weapon && hero.STR() < ((Weapon) wep).STRReq()) {
				wepDef -= (2 * (((Weapon) wep).STRReq() - hero.STR()));
			}
			if (wepDef > 0) {
				totalMax += wepDef;
				acc.addRange(HeroStatSummary.SourceRef.item(wep), 0, wepDef, false);
			}
		}

		Barkskin bark = hero.buff(Barkskin.class);
		int barkLvl = Barkskin.currentLevel(hero);
		if (bark != null && barkLvl > 0) {
			totalMax += barkLvl;
			acc.addRange(HeroStatSummary.SourceRef.buff(bark), 0, barkLvl, false);
		}

		HoldFast hold = hero.buff(HoldFast.class);
		if (hold != null && hold.armorBonus() > 0) {
			int hb = hold.armorBonus();
			totalMax += hb;
			acc.addRange(HeroStatSummary.SourceRef.buff(hold), 0, hb, false);
		}

		ArmorBite bite = hero.buff(ArmorBite.class);
		int biteRed = ArmorBite.reduction(hero);
		if (bite != null && biteRed > 0) {
			// Armor Bite subtracts a flat amount from both ends, clamped at zero; for example, 3-8
			// with a reduction of 5 becomes 0-3, giving a term of -3/-5.
			int nMin = Math.max(0, totalMin - biteRed);
			int nMax = Math.max(0, totalMax - biteRed);
			acc.addRange(HeroStatSummary.SourceRef.buff(bite), nMin - totalMin, nMax - totalMax, false);
			totalMin = nMin;
			totalMax = nMax;
		}

		TimeErosion erosion = hero.buff(TimeErosion.class);
		if (erosion != null && erosion.percent > 0) {
			int nMin = TimeErosion.apply(hero, totalMin);
			int nMax = TimeErosion.apply(hero, totalMax);
			acc.addRange(HeroStatSummary.SourceRef.buff(erosion), nMin - totalMin, nMax - totalMax, false);
			totalMin = nMin;
			totalMax = nMax;
		}

		List<HeroStatSummary.SourceTerm> terms = acc.buildRangeTerms();
		// "0" is shown as the base only when nothing contributed any term.
		String baseText = terms.isEmpty() ? "0" : null;
		return new HeroStatSummary.StatEntry(Messages.get(HeroStatSummary.class, "stat_defense"),
				StatCollectorSupport.rangeText(totalMin, totalMax),
				baseText,
				terms,
				null,
				false);
	}

	/**
	 * Attack speed is expressed as a percentage of the base rate, which starts at 100%. cur is a
	 * rate multiplier, so delay factors divide it and speed buffs multiply it. Each term is the
	 * change in the rounded percentage.
	 */
	public static HeroStatSummary.StatEntry buildAttackSpeed(Hero hero) {
		HeroStatSummary.TermAccumulator acc = new HeroStatSummary.TermAccumulator();
		float cur = 1f;
		int prevPct = 100;

		KindOfWeapon wep = hero.belongings != null ? hero.belongings.attackingWeapon() : null;
		boolean unarmed = hero.belongings == null || RingOfForce.fightingUnarmed(hero);
		if (unarmed) {
			// Unarmed attacks still pick up the held weapon's augment delay when Ring of Force
			// allows it; for example, a delay of 1.5 gives cur 0.667, which is 67%, a term of -33.
			if (RingOfForce.unarmedGetsWeaponAugment(hero) && hero.belongings != null && hero.belongings.weapon instanceof Weapon) {
				Weapon w = (Weapon) hero.belongings.weapon;
				float augDly = w.augment.delayFactor(1f);
				if (augDly != 1f) {
					cur /= augDly;
					int nextPct = Math.round(cur * 100f);
					acc.addInt(HeroStatSummary.SourceRef.item(w), nextPct - prevPct);
					prevPct = nextPct;
				}
			}

			cur = StatCollectorSupport.applyRingMultiplierPct(hero, RingOfFuror.class, RingOfFuror.Furor.class, 1.09051, cur, prevPct, acc);
			// The ring helper returns the new rate, and prevPct is re-derived from it so the next
			// term starts from the rounded figure.
			prevPct = Math.round(cur * 100f);

			Scimitar.SwordDance dance = hero.buff(Scimitar.SwordDance.class);
			if (dance != null) {
				float furor = RingOfFuror.attackSpeedMultiplier(hero);
				// Sword Dance scales the rate by (furor+0.6)/furor, which is ×1.6 at a Furor
				// multiplier of 1. The 0.01 floor keeps the division away from zero.
				cur *= (furor + 0.6f) / Math.max(0.01f, furor);
				int nextPct = Math.round(cur * 100f);
				acc.addInt(HeroStatSummary.SourceRef.buff(dance), nextPct - prevPct);
				prevPct = nextPct;
			}
		} else if (wep instanceof Weapon) {
			Weapon w = (Weapon) wep;
			float baseDly = w.weaponBaseDelay(hero);
			// Delays within 0.001 of 1 are treated as neutral and produce no term. A non-positive
			// delay is ignored rather than divided by.
			if (baseDly > 0f && Math.abs(baseDly - 1f) > 0.001f) {
				cur /= baseDly;
				int nextPct = Math.round(cur * 100f);
				acc.addInt(HeroStatSummary.SourceRef.item(w), nextPct - prevPct);
				prevPct = nextPct;
			}

			cur = StatCollectorSupport.applyRingMultiplierPct(hero, RingOfFuror.class, RingOfFuror.Furor.class, 1.09051, cur, prevPct, acc);
			prevPct = Math.round(cur * 100f);

			Scimitar.SwordDance dance = hero.buff(Scimitar.SwordDance.class);
			if (dance != null) {
				float furor = RingOfFuror.attackSpeedMultiplier(hero);
				cur *= (furor + 0.6f) / Math.max(0.01f, furor);
				int nextPct = Math.round(cur * 100f);
				acc.addInt(HeroStatSummary.SourceRef.buff(dance), nextPct - prevPct);
				prevPct = nextPct;
			}
		} else if (wep != null) {
			float dly = wep.delayFactor(hero);
			if (dly > 0f && Math.abs(dly - 1f) > 0.001f) {
				cur /= dly;
				int nextPct = Math.round(cur * 100f);
				acc.addInt(HeroStatSummary.SourceRef.item(wep), nextPct - prevPct);
				prevPct = nextPct;
			}
		}

		Adrenaline adrenaline = hero.buff(Adrenaline.class);
		if (adrenaline != null) {
			cur *= 1.5f;
			int nextPct = Math.round(cur * 100f);
			acc.addInt(HeroStatSummary.SourceRef.buff(adrenaline), nextPct - prevPct);
			prevPct = nextPct;
		}

		InstantSpellbladeTrait.InstantSpellbladeBuff spellblade = hero.buff(InstantSpellbladeTrait.InstantSpellbladeBuff.class);
		// The doubling applies only while the buff is armed and the attacking weapon isn't a
		// missile weapon.
		if (spellblade != null && spellblade.armed && !(wep instanceof MissileWeapon)) {
			cur *= 2f;
			int nextPct = Math.round(cur * 100f);
			acc.addInt(HeroStatSummary.SourceRef.buff(spellblade), nextPct - prevPct);
			prevPct = nextPct;
		}

		prevPct = VitalAndUtilityStatCollectors.applyActionTimeScalePct(hero, cur, prevPct, acc);
		return new HeroStatSummary.StatEntry(Messages.get(HeroStatSummary.class, "stat_atk_spd"),
				Math.max(1, prevPct) + "%",
				"100%",
				acc.buildIntTerms("%"),
				null,
				false);
	}

	/**
	 * Applies Bless ×1.25, Hex ×0.8 and Daze ×0.5 in that order, recording a term for each buff
	 * that is present, and returns the last rounded value. cur is a local copy, so the caller's
	 * float is left unchanged. For example, starting at 20 with all three buffs: 25 (+5), then 20
	 * (-5), then 10 (-10).
	 */
	private static int applyBlessHexDaze(Hero hero, float cur, int prev, HeroStatSummary.TermAccumulator acc) {
		Bless bless = hero.buff(Bless.class);
		if (bless != null) {
			cur *= 1.25f;
			int next = Math.round(cur);
			acc.addInt(HeroStatSummary.SourceRef.buff(bless), next - prev);
			prev = next;
		}
		Hex hex = hero.buff(Hex.class);
		if (hex != null) {
			cur *= 0.8f;
			int next = Math.round(cur);
			acc.addInt(HeroStatSummary.SourceRef.buff(hex), next - prev);
			prev = next;
		}
		Daze daze = hero.buff(Daze.class);
		if (daze != null) {
			cur *= 0.5f;
			int next = Math.round(cur);
			acc.addInt(HeroStatSummary.SourceRef.buff(daze), next - prev);
			prev = next;
		}
		return prev;
	}
}
