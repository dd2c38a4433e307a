/*
 * Builds the hero stat-sheet entries for regeneration, movement speed, max health, strength, view
 * distance and stealth. Each builder starts from a base value and walks a chain of modifiers,
 * keeping a running value. It records each modifier's change as a delta in a TermAccumulator,
 * keyed by a SourceRef, so the terms lead from the base to the shown total. Movement speed,
 * strength, view distance and the healing multiplier come from HeroStatPipeline, whose steps
 * StatCollectorSupport turns into source refs; regeneration and health apply their modifiers
 * inline. buildMoveSpeed hands its running percentage to applyActionTimeScalePct, and buildStealth
 * can return null.
 */
package com.obletra.shatteredpixeldungeon.windows.stats;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Healing;
import com.obletra.shatteredpixeldungeon.actors.buffs.LockedFloor;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.buffs.Shadows;
import com.obletra.shatteredpixeldungeon.actors.buffs.Temperature;
import com.obletra.shatteredpixeldungeon.actors.buffs.WarmBelly;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.VitalRegeneration;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.artifacts.ChaliceOfBlood;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfAquaticRejuvenation;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfMight;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfEnergy;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfMight;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.FlowerMobCap;
import com.obletra.shatteredpixeldungeon.items.trinkets.SaltCube;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.stats.HeroStatPipeline;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Sungrass;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary;

import java.util.Collections;
import java.util.List;

/**
 * Holds only static builders and is never instantiated.
 */
public final class VitalAndUtilityStatCollectors {

    private VitalAndUtilityStatCollectors() {
    }

    /**
     * Gives HP per turn, starting from 0.1 in cur. Each multiplier records (after - cur) and
     * replaces cur, so the terms chain from base to total. Healing buffs are then added as flat
     * per-turn amounts.
     */
    public static HeroStatSummary.StatEntry buildRegen(Hero hero) {
        HeroStatSummary.TermAccumulator acc = new HeroStatSummary.TermAccumulator();

        float base = 1f / 10f;
        float cur = base;

        // Under magic immunity the whole chalice branch is skipped, and with it the Ring of Energy
        // and LIGHT_CLOAK terms nested inside it.
        boolean magicImmune = hero.buff(MagicImmune.class) != null;

        ChaliceOfBlood.chaliceRegen chaliceBuff = hero.buff(ChaliceOfBlood.chaliceRegen.class);
        if (chaliceBuff != null && !magicImmune) {
            // The equipped artifact is preferred as the term's source; the buff itself is used
            // when no chalice is found equipped.
            ChaliceOfBlood chalice = StatCollectorSupport.findEquippedArtifact(hero, ChaliceOfBlood.class);
            HeroStatSummary.SourceRef chaliceRef = chalice != null
                    ? HeroStatSummary.SourceRef.item(chalice)
                    : HeroStatSummary.SourceRef.buff(chaliceBuff);

            // A cursed chalice replaces the rate with 1/15, so from the 0.1 base the term is about
            // -0.033.
            if (chaliceBuff.isCursed()) {
                float after = 1f / 15f;
                acc.addFloat(chaliceRef, after - cur);
                cur = after;
            } else {
                // Example: item level 3 gives a delay of 10 - (1.33 + 2.001) = 6.669, a rate of
                // about 0.15 and a term of about +0.05. The 0.1 floor caps the rate at 10 per
                // turn.
                float chaliceDelay = Math.max(0.1f, 10f - (1.33f + chaliceBuff.itemLevel() * 0.667f));
                float afterChalice = 1f / chaliceDelay;
                acc.addFloat(chaliceRef, afterChalice - cur);
                cur = afterChalice;

                // Ring of Energy scales only the uncursed chalice rate; the helper records its own
                // term and returns the new running value.
                cur = StatCollectorSupport.applyRingMultiplierFloat(hero, RingOfEnergy.class, RingOfEnergy.Energy.class,
                        1.175, cur, acc);

                if (hero.heroClass != HeroClass.ROGUE && hero.hasTalent(Talent.LIGHT_CLOAK)) {
                    // Three points give 1 + 0.2 = 1.2; one point gives about 1.067.
                    float mult = 1f + 0.2f * hero.pointsInTalent(Talent.LIGHT_CLOAK) / 3f;
                    float afterTal = cur * mult;
                    acc.addFloat(HeroStatSummary.SourceRef.talent(Talent.LIGHT_CLOAK), afterTal - cur);
                    cur = afterTal;
                }
            }
        }

        SaltCube salt = hero.belongings != null ? hero.belongings.getItem(SaltCube.class) : null;
        // -1 is passed when no salt cube is carried. Any multiplier other than 1 is still applied,
        // and then it is labelled with the item's name text.
        float saltMult = SaltCube.healthRegenMultiplier(salt != null ? salt.buffedLvl() : -1);
        if (saltMult != 1f) {
            HeroStatSummary.SourceRef saltRef = salt != null
                    ? HeroStatSummary.SourceRef.item(salt)
                    : HeroStatSummary.SourceRef.text(Messages.get(SaltCube.class, "name"), Icons.BACKPACK);
            float afterSalt = cur * saltMult;
            acc.addFloat(saltRef, afterSalt - cur);
            cur = afterSalt;
        }
        // Only the first active FlowerMobCap counts, because of the break. It adds a flat 0.1
        // scaled by the salt multiplier and is skipped when that multiplier is zero or below.
        if (hero.belongings != null && saltMult > 0f) {
            for (EquipTrinket tr : hero.belongings.activeTrinkets()) {
                if (tr instanceof FlowerMobCap) {
                    float extra = 0.1f * saltMult;
                    acc.addFloat(HeroStatSummary.SourceRef.item(tr), extra);
                    cur += extra;
                    break;
                }
            }
        }

        Temperature temp = hero.buff(Temperature.class);
        // Cold or freezing cuts regen by 25% unless WarmBelly is active.
        if (temp != null && temp.isColdOrFreezing() && hero.buff(WarmBelly.class) == null) {
            float afterTemp = cur * 0.75f;
            acc.addFloat(HeroStatSummary.SourceRef.buff(temp), afterTemp - cur);
            cur = afterTemp;
        }

        HeroStatPipeline.StatEvalResult healMultEval = HeroStatPipeline.evaluateHealingMultiplier(hero);
        float healMult = healMultEval.finalValue;
        // Each step's afterValue is a cumulative multiplier applied to the regen as it stood
        // before this loop, not to cur. Example: cur 0.2 with steps 1.5 then 0.75 gives terms +0.1
        // and -0.15, ending at 0.15. Negative multipliers clamp to zero.
        if (cur > 0f && !healMultEval.steps.isEmpty()) {
            float baseRegenBeforeHealMult = cur;
            for (HeroStatPipeline.StatStep step : healMultEval.steps) {
                float afterStep = baseRegenBeforeHealMult * Math.max(0f, step.afterValue);
                acc.addFloat(StatCollectorSupport.stepToSourceRef(step), afterStep - cur);
                cur = afterStep;
            }
        }

        Healing activeHeal = hero.buff(Healing.class);
        if (activeHeal != null) {
            // Uses healMult, the pipeline's final value, even when no step was listed. Example: a
            // tick of 5 with multiplier 1.5 gives 7.5, which rounds to 8.
            int tickHeal = Math.max(0, Math.round(activeHeal.currentTickHeal() * healMult));
            if (tickHeal > 0) {
                acc.addFloat(HeroStatSummary.SourceRef.buff(activeHeal), tickHeal);
                cur += tickHeal;
            }
        }

        Sungrass.Health sungrass = hero.buff(Sungrass.Health.class);
        if (sungrass != null && hero.HT > 0) {
            // Example: HT 110 gives (40 + 110) / 150 = 1 per turn, times the healing multiplier.
            float rate = ((40f + hero.HT) / 150f) * Math.max(0f, healMult);
            if (rate > 0f) {
                acc.addFloat(HeroStatSummary.SourceRef.buff(sungrass), rate);
                cur += rate;
            }
        }

        ElixirOfAquaticRejuvenation.AquaHealing aqua = hero.buff(ElixirOfAquaticRejuvenation.AquaHealing.class);
        // The position is bounds-checked before indexing the water array. The term counts only
        // while the hero stands on water and is not flying.
        if (aqua != null
                && !hero.flying
                && Dungeon.level != null
                && hero.pos >= 0
                && hero.pos < Dungeon.level.water.length
                && Dungeon.level.water[hero.pos]) {
            // The rate is at least 1 per turn; HT 150 gives 3. It is not scaled by the healing
            // multiplier.
            float rate = Math.max(1f, hero.HT / 50f);
            acc.addFloat(HeroStatSummary.SourceRef.buff(aqua), rate);
            cur += rate;
        }

        VitalRegeneration vital = hero.buff(VitalRegeneration.class);
        // Counts only while HP is below HT.
        if (vital != null && vital.ratePerTurn() > 0f && hero.HP < hero.HT) {
            float rate = vital.ratePerTurn() * Math.max(0f, healMult);
            if (rate > 0f) {
                acc.addFloat(HeroStatSummary.SourceRef.buff(vital), rate);
                cur += rate;
            }
        }

        // Notes are tested in priority order and only the first match is kept. The floor-locked
        // note is the only one not flagged as danger.
        String note = null;
        boolean noteDanger = false;
        if (healMult <= 0f) {
            note = Messages.get(VitalAndUtilityStatCollectors.class, "note_no_heal");
            noteDanger = true;
        } else if (!GameHooks.canNaturalRegen(hero)) {
            note = Messages.get(VitalAndUtilityStatCollectors.class, "note_regen_blocked");
            noteDanger = true;
        } else if (saltMult == 0f) {
            note = Messages.get(VitalAndUtilityStatCollectors.class, "note_salt_blocked");
            noteDanger = true;
        } else if (hero.isStarving()) {
            note = Messages.get(VitalAndUtilityStatCollectors.class, "note_starving");
            noteDanger = true;
        } else if (hero.buff(LockedFloor.class) != null && !hero.buff(LockedFloor.class).regenOn()) {
            note = Messages.get(VitalAndUtilityStatCollectors.class, "note_floor_locked");
        }

        // The base shown is always the fixed 0.1, and the total carries the per-turn suffix.
        return new HeroStatSummary.StatEntry(
                Messages.get(HeroStatSummary.class, "stat_regen"),
                StatCollectorSupport.fmtFloat(cur) + Messages.get(HeroStatSummary.class, "per_turn_suffix"),
                StatCollectorSupport.fmtFloat(base),
                acc.buildFloatTerms(""),
                note,
                noteDanger);
    }

    /**
     * Works in whole percentages. Each term is the gap between consecutive rounded percentages, so
     * the terms add up exactly to the shown value. Example: base 1.0 is 100%, and a step to 1.25
     * gives a +25 term.
     */
    public static HeroStatSummary.StatEntry buildMoveSpeed(Hero hero) {
        HeroStatSummary.TermAccumulator acc = new HeroStatSummary.TermAccumulator();

        HeroStatPipeline.StatEvalResult eval = HeroStatPipeline.evaluateMoveSpeed(hero);
        int basePct = Math.round(eval.baseValue * 100f);
        int prevPct = basePct;
        for (HeroStatPipeline.StatStep step : eval.steps) {
            int nextPct = Math.round(step.afterValue * 100f);
            acc.addInt(StatCollectorSupport.stepToSourceRef(step), nextPct - prevPct);
            prevPct = nextPct;
        }

        float cur = eval.finalValue;
        // Recomputed from the final value so the action-time steps start from the rounded final
        // speed.
        prevPct = Math.round(cur * 100f);
        // Action-time scale steps are applied on top of the final move speed, and their terms go
        // into the same accumulator.
        prevPct = applyActionTimeScalePct(hero, cur, prevPct, acc);

        return new HeroStatSummary.StatEntry(
                Messages.get(HeroStatSummary.class, "stat_move_spd"),
                prevPct + "%",
                basePct + "%",
                acc.buildIntTerms("%"),
                null,
                false);
    }

    public static HeroStatSummary.StatEntry buildHealth(Hero hero) {
        HeroStatSummary.TermAccumulator acc = new HeroStatSummary.TermAccumulator();

        // Example: level 10 with 5 HP per level gives 20 + 5 * 9 = 65.
        int base = 20 + Hero.hpPerLevel(hero.heroClass) * (hero.lvl - 1);
        int cur = base;

        // raw buff icon indices: 21 and 20 for the labels, 127 for "no icon"
        if (hero.HTBoost != 0) {
            // The flat boost is added before the ring multiplier, so the ring also scales it.
            cur += hero.HTBoost;
            acc.addInt(HeroStatSummary.SourceRef.buffIcon(
                    Messages.get(VitalAndUtilityStatCollectors.class, "src_elixir_might"), 21),
                    hero.HTBoost);
        }

        float mult = RingOfMight.HTMultiplier(hero);
        // The ring section runs only when the wearer is not magic-immune and the multiplier
        // differs from 1.
        if (hero.buff(MagicImmune.class) == null && mult != 1f) {
            int totalBonus = Ring.getBuffedBonus(hero, RingOfMight.Might.class);
            int matched = 0;
            float fCur = cur;
            int prev = cur;
            // Each ring's bonus compounds 1.035^solo on an unrounded float, and terms come from
            // rounded gaps. Example: 100 with solo 2 gives 107.12, which rounds to 107, a +7 term.
            for (RingOfMight r : StatCollectorSupport.equippedRingsOf(hero, RingOfMight.class)) {
                int solo = r.soloBuffedBonus();
                if (solo != 0) {
                    matched += solo;
                    fCur *= (float) Math.pow(1.035, solo);
                    int next = Math.round(fCur);
                    acc.addInt(HeroStatSummary.SourceRef.item(r), next - prev);
                    prev = next;
                }
            }
            // Any part of the total buffed bonus not matched to a single equipped ring goes under
            // a generic Ring of Might label.
            int leftover = totalBonus - matched;
            if (leftover != 0) {
                fCur *= (float) Math.pow(1.035, leftover);
                int next = Math.round(fCur);
                acc.addInt(HeroStatSummary.SourceRef.buffIcon(Messages.get(RingOfMight.class, "name"), 21),
                        next - prev);
                prev = next;
            }
            // The rounded value goes forward, so later flat bonuses add to a whole number.
            cur = prev;
        }

        ElixirOfMight.HTBoost elixir = hero.buff(ElixirOfMight.HTBoost.class);
        // The elixir boost is added after the ring multiplier and is not scaled by it.
        if (elixir != null && elixir.boost() != 0) {
            cur += elixir.boost();
            HeroStatSummary.SourceRef elixirBuffRef = HeroStatSummary.SourceRef.buff(elixir);
            // When the buff has no icon of its own, its label is kept and a fixed icon is used.
            HeroStatSummary.SourceRef ref = elixir.icon() != 127
                    ? elixirBuffRef
                    : HeroStatSummary.SourceRef.buffIcon(elixirBuffRef.label, 21);
            acc.addInt(ref, elixir.boost());
        }

        int extra = hero.extraHP();
        if (extra > 0) {
            cur += extra;
            acc.addInt(HeroStatSummary.SourceRef.buffIcon(
                    Messages.get(VitalAndUtilityStatCollectors.class, "src_extra_hp"), 20),
                    extra);
        }

        // The numeric total is at least 1. When extra HP exists, the text is built from the live
        // hero.HT plus the extra instead of from cur.
        int total = Math.max(1, cur);
        String totalTxt = extra > 0 ? hero.HT + "+" + extra : Integer.toString(total);

        return new HeroStatSummary.StatEntry(
                Messages.get(HeroStatSummary.class, "stat_hp"),
                totalTxt,
                Integer.toString(base),
                acc.buildIntTerms(""),
                null,
                false);
    }

    /**
     * Each step's term is rounded from its own before/after gap rather than from running rounded
     * totals, and the total is rounded on its own.
     */
    public static HeroStatSummary.StatEntry buildStrength(Hero hero) {
        HeroStatSummary.TermAccumulator acc = new HeroStatSummary.TermAccumulator();

        HeroStatPipeline.StatEvalResult eval = HeroStatPipeline.evaluateStrength(hero);
        int base = Math.round(eval.baseValue);
        for (HeroStatPipeline.StatStep step : eval.steps) {
            acc.addInt(StatCollectorSupport.stepToSourceRef(step), Math.round(step.afterValue - step.beforeValue));
        }
        int total = Math.round(eval.finalValue);

        return new HeroStatSummary.StatEntry(
                Messages.get(HeroStatSummary.class, "stat_str"),
                Integer.toString(total),
                Integer.toString(base),
                acc.buildIntTerms(""),
                null,
                false);
    }

    public static HeroStatSummary.StatEntry buildViewDistance(Hero hero) {
        // Blindness or Shadows makes the entry read 0 tiles, with no base and a single term;
        // Blindness takes priority when both are present.
        boolean blinded = hero.buff(Blindness.class) != null || hero.buff(Shadows.class) != null;
        if (blinded) {
            Buff blockingBuff = hero.buff(Blindness.class) != null
                    ? hero.buff(Blindness.class)
                    : hero.buff(Shadows.class);
            HeroStatSummary.SourceRef bRef = HeroStatSummary.SourceRef.buff(blockingBuff);
            String blindLbl = Messages.get(VitalAndUtilityStatCollectors.class, "note_blind");
            List<HeroStatSummary.SourceTerm> single = Collections.singletonList(
                    new HeroStatSummary.SourceTerm(bRef, false, blindLbl,
                            Messages.get(VitalAndUtilityStatCollectors.class, "detail_blind", bRef.label), 8f));
            // This entry has a null base and flags the blind note as danger.
            return new HeroStatSummary.StatEntry(
                    Messages.get(HeroStatSummary.class, "stat_view"),
                    Messages.get(VitalAndUtilityStatCollectors.class, "tiles_fmt", 0),
                    null,
                    single,
                    blindLbl,
                    true);
        }

        HeroStatSummary.TermAccumulator acc = new HeroStatSummary.TermAccumulator();
        HeroStatPipeline.StatEvalResult eval = HeroStatPipeline.evaluateViewDistance(hero);
        int base = Math.round(eval.baseValue);
        int prev = base;
        // Terms are gaps between consecutive rounded step values, as in buildMoveSpeed.
        for (HeroStatPipeline.StatStep step : eval.steps) {
            int next = Math.round(step.afterValue);
            acc.addInt(StatCollectorSupport.stepToSourceRef(step), next - prev);
            prev = next;
        }
        // Only the shown total is clamped to at least 1; the base and the terms are not.
        int total = Math.max(1, Math.round(eval.finalValue));
        return new HeroStatSummary.StatEntry(
                Messages.get(HeroStatSummary.class, "stat_view"),
                Messages.get(VitalAndUtilityStatCollectors.class, "tiles_fmt", total),
                Integer.toString(base),
                acc.buildIntTerms(""),
                null,
                false);
    }

    /**
     * Returns null when stealth is within 0.05 of zero, so callers must accept a missing entry.
     */
    public static HeroStatSummary.StatEntry buildStealth(Hero hero) {
        float stealth = hero.stealth();
        if (Math.abs(stealth) < 0.05f) {
            return null;
        }

        HeroStatSummary.TermAccumulator acc = new HeroStatSummary.TermAccumulator();
        // The whole stealth value is credited to the worn armor; without armor the entry has no
        // terms.
        Armor armor = hero.belongings != null ? hero.belongings.armor() : null;
        if (armor != null) {
            acc.addFloat(HeroStatSummary.SourceRef.item(armor), stealth);
        }

        return new HeroStatSummary.StatEntry(
                Messages.get(HeroStatSummary.class, "stat_stealth"),
                StatCollectorSupport.fmtFloat(stealth),
                "0",
                acc.buildFloatTerms(""),
                null,
                false);
    }

    /**
     * Each step's afterValue is a cumulative scale applied to baseSpeed, and prevPct must be the
     * rounded percentage of baseSpeed for the first delta to be right. Example: speed 1.0 (100)
     * with a step to 0.5 gives 50, a -50 term. With no steps prevPct comes back unchanged.
     */
    public static int applyActionTimeScalePct(Hero hero, float baseSpeed, int prevPct, HeroStatSummary.TermAccumulator acc) {
        HeroStatPipeline.StatEvalResult scaleEval = HeroStatPipeline.evaluateActionTimeScale(hero);
        for (HeroStatPipeline.StatStep step : scaleEval.steps) {
            int nextPct = Math.round(baseSpeed * step.afterValue * 100f);
            acc.addInt(StatCollectorSupport.stepToSourceRef(step), nextPct - prevPct);
            prevPct = nextPct;
        }
        return prevPct;
    }
}
