/*
 * Computes the hero's live movement speed, evasion, strength, action time scale, healing
 * multiplier, attack damage modifiers, accuracy and view distance as ordered chains, recording
 * each change as a StatStep so a display can attribute the final number to its sources. Each
 * evaluate method seeds a running value and passes it through buff, item, talent, trait and
 * weather checks in a fixed order. Some also pass it through hooks from GameHooks.snapshot. All of
 * them pass it through StatProviders via applyStatProviders and then clamp or round it. recordStep
 * is the single write path: it appends a step only when the value really changed and returns the
 * new value, so every stage can assign its result unconditionally. Every method is static and
 * keeps no state between calls, and a null hero yields a fixed default result with no steps.
 */
package com.obletra.shatteredpixeldungeon.mechanics.stats;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Steam;
import com.obletra.shatteredpixeldungeon.actors.buffs.Adrenaline;
import com.obletra.shatteredpixeldungeon.actors.buffs.AdrenalineSurge;
import com.obletra.shatteredpixeldungeon.actors.buffs.AscensionChallenge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dread;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dry;
import com.obletra.shatteredpixeldungeon.actors.buffs.FrostStiff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Haste;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.actors.buffs.Light;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.buffs.Momentum;
import com.obletra.shatteredpixeldungeon.actors.buffs.MonkEnergy;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.buffs.Speed;
import com.obletra.shatteredpixeldungeon.actors.buffs.Stamina;
import com.obletra.shatteredpixeldungeon.actors.buffs.Wet;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BindBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StickyBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StrengthBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StrengthDown;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.huntress.NaturesPower;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Stone;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfAccuracy;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfEvasion;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfForce;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfHaste;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfMight;
import com.obletra.shatteredpixeldungeon.items.traits.DivinityTrait;
import com.obletra.shatteredpixeldungeon.items.traits.DustManipulationTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.trinkets.EyeOfNewt;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Crossbow;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Flail;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Quarterstaff;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Scimitar;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.Predator;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.HookSnapshot;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 主角实时属性算子链（固定顺序链式归因管线）
 *
 * 设计说明：
 *  - 按固定顺序计算主角实时属性，并通过 StatStep 记录每一步对属性的影响。
 */
public final class HeroStatPipeline {

    /**
     * Private constructor: the class only holds static evaluation methods and nested result types,
     * so it is never instantiated.
     */
    private HeroStatPipeline() {}

    /** 影响来源类别，驱动 UI 的图标与名称装饰。 */
    public enum StepKind {
        /**
         * BUFF, ITEM, TRAIT, TALENT and HOOK steps normally carry a source object. BUFF_ICON steps
         * carry a label and an explicit icon index instead, as for deep snow, paralysis or steam.
         * TEXT is used for label-only steps such as the unattributed ring share and the
         * eye_of_newt fallback. WEATHER carries the WeatherType itself as its source.
         */
        ITEM, BUFF, BUFF_ICON, TRAIT, TALENT, WEATHER, HOOK, TEXT
    }

    /** 链上的一步，记录是来自哪个实体 / 多乘 / 系数调整。 */
    public static final class StatStep {
        /** 该步所属实体的语义归类，UI 据此选择图标渲染方式。 */
        public final StepKind kind;
        /** 具体来源对象：Item / Buff / Trait / Talent / WeatherType / 钩子 / StatProvider 等，可为空。 */
        public final Object sourceRaw;
        /** 展示名称，可为空。 */
        public final String label;
        /** 图标索引；默认值为 127。 */
        public final int iconIndex;
        /** 作用前的属性值。 */
        public final float beforeValue;
        /** 作用后的属性值（已累乘、已加算）。 */
        public final float afterValue;

        /**
         * Plain value holder. Because it stores the running value on both sides of the step, a
         * reader can recover an additive delta (after minus before) or a factor (after divided by
         * before) without knowing which kind of change the step was.
         */
        public StatStep(StepKind kind, Object sourceRaw, String label, int iconIndex, float beforeValue, float afterValue) {
            this.kind = kind;
            this.sourceRaw = sourceRaw;
            this.label = label;
            this.iconIndex = iconIndex;
            this.beforeValue = beforeValue;
            this.afterValue = afterValue;
        }
    }

    /** 整条链的运行结果：基础值、最终值与完整的算子链。 */
    public static final class StatEvalResult {
        /** 第一个算子接收到的基础值。 */
        public final float baseValue;
        /** 全部算子作用完成之后的最终值（含下限 clamp）。 */
        public final float finalValue;
        /** 有序的中间步骤列表。 */
        public final List<StatStep> steps;

        /**
         * The list is wrapped in an unmodifiable view rather than copied. Every evaluate method
         * builds a fresh ArrayList per call and never touches it again after handing it over.
         */
        public StatEvalResult(float baseValue, float finalValue, List<StatStep> steps) {
            this.baseValue = baseValue;
            this.finalValue = finalValue;
            this.steps = Collections.unmodifiableList(steps);
        }
    }

    // =========================================================
    // 移动速度
    // =========================================================

    public static StatEvalResult evaluateMoveSpeed(Hero hero) {
        // A null hero yields a neutral factor of 1 with no steps rather than throwing, so the
        // method can be called before a hero exists.
        if (hero == null) return new StatEvalResult(1f, 1f, Collections.emptyList());

        // baseValue of the result stays this raw base speed, while every later stage only changes
        // cur.
        float base = hero.baseSpeed();
        float cur = base;
        ArrayList<StatStep> steps = new ArrayList<>();

        // 链式顺序必须和实际应用顺序保持一致。
        // ① 基础速度视作起点不入链。

        // ② Buff 阶段
        Cripple cripple = hero.buff(Cripple.class);
        // Each buff multiplies the running value. For example, base 1 with Cripple gives 0.5, and
        // Haste on top then gives 1.5.
        if (cripple != null) cur = recordStep(steps, StepKind.BUFF, cripple, null, 127, cur, cur / 2f);

        FrostStiff frostStiff = hero.buff(FrostStiff.class);
        if (frostStiff != null) cur = recordStep(steps, StepKind.BUFF, frostStiff, null, 127, cur, cur * 0.9f);

        Stamina stamina = hero.buff(Stamina.class);
        if (stamina != null) cur = recordStep(steps, StepKind.BUFF, stamina, null, 127, cur, cur * 1.5f);

        Adrenaline adrenaline = hero.buff(Adrenaline.class);
        if (adrenaline != null) cur = recordStep(steps, StepKind.BUFF, adrenaline, null, 127, cur, cur * 2f);
        Haste haste = hero.buff(Haste.class);
        if (haste != null) cur = recordStep(steps, StepKind.BUFF, haste, null, 127, cur, cur * 3f);
        Dread dread = hero.buff(Dread.class);
        if (dread != null) cur = recordStep(steps, StepKind.BUFF, dread, null, 127, cur, cur * 2f);

        // Levitation only counts when its speedFactor exceeds 1; at or below 1 no step is added.
        // The same lev reference also gates the deep snow check below.
        Levitation lev = hero.buff(Levitation.class);
        if (lev != null && lev.speedFactor > 1f) {
            cur = recordStep(steps, StepKind.BUFF, lev, null, 127, cur, cur * lev.speedFactor);
        }

        // Deep snow applies its 0.85 factor only when the hero is on foot: not flying, not
        // levitating, on a non-negative cell and with a level loaded.
        if (!hero.flying && lev == null && hero.pos >= 0
                && Dungeon.level != null
                && WeatherManager.hasDeepSnow(hero.pos)) {
            cur = recordStep(steps, StepKind.BUFF_ICON, null, "deep_snow", 15, cur, cur * 0.85f);
        }

        // Each ring-of-haste bonus point multiplies speed by 1.175, so a +2 ring turns 1 into
        // about 1.38.
        cur = applyRingMultiplier(hero, RingOfHaste.class, RingOfHaste.Haste.class, 1.175, cur, steps);

        Armor armor = hero.belongings != null ? hero.belongings.armor() : null;
        if (armor != null) {
            // speedFactor receives the running speed and returns the new speed directly rather
            // than a factor, so the step records whatever change the armour computes.
            float after = armor.speedFactor(hero, cur);
            cur = recordStep(steps, StepKind.ITEM, armor, null, 127, cur, after);
        }

        Momentum momentum = hero.buff(Momentum.class);
        if (momentum != null) {
            float after = cur * momentum.speedMultiplier();
            cur = recordStep(steps, StepKind.BUFF, momentum, null, 127, cur, after);
        }

        NaturesPower.naturesPowerTracker natStrength = hero.buff(NaturesPower.naturesPowerTracker.class);
        if (natStrength != null) {
            // The factor is 2 plus 0.25 per GROWING_POWER point, so 2 points give 2.5 and a speed
            // of 1 becomes 2.5.
            float after = cur * (2f + 0.25f * hero.pointsInTalent(Talent.GROWING_POWER));
            cur = recordStep(steps, StepKind.BUFF, natStrength, null, 127, cur, after);
        }

        KindOfWeapon wep = hero.belongings != null ? hero.belongings.weapon() : null;
        // Only a Firearm in the weapon slot applies an encumbrance factor; any other weapon leaves
        // speed unchanged.
        if (wep instanceof Firearm) {
            float after = cur * ((Firearm) wep).encumbranceSpeedFactor();
            cur = recordStep(steps, StepKind.ITEM, wep, null, 127, cur, after);
        }

        // modifyHeroSpeed is always called, but a step is only added when it changed the value. If
        // the hero carries the AscensionChallenge buff, the step is attributed to that buff.
        // Otherwise it becomes a BUFF_ICON step labelled ascension.
        float afterAsc = AscensionChallenge.modifyHeroSpeed(cur);
        if (Float.compare(afterAsc, cur) != 0) {
            AscensionChallenge asc = hero.buff(AscensionChallenge.class);
            if (asc != null) {
                cur = recordStep(steps, StepKind.BUFF, asc, null, 127, cur, afterAsc);
            } else {
                cur = recordStep(steps, StepKind.BUFF_ICON, null, "ascension", 59, cur, afterAsc);
            }
        }

        BindBuff bind = hero.buff(BindBuff.class);
        if (bind != null) {
            cur = recordStep(steps, StepKind.BUFF, bind, null, 127, cur, cur * bind.speedFactor());
        }

        // ③ 链外钩子
        HookSnapshot snap = GameHooks.snapshot(hero);
        // Hooks run in snapshot order, each receiving the previous hook's output; recordStep drops
        // any hook that returns the same value.
        for (MovementHook hook : snap.movementHooks) {
            float afterHook = hook.modifySpeed(hero, cur);
            cur = recordStep(steps, StepKind.HOOK, hook, null, 127, cur, afterHook);
        }

        // StatProviders run after all hooks, so they see the hook-adjusted speed.
        cur = applyStatProviders(hero, StatType.SPEED, cur, steps);

        // 最终 clamp
        float clamped = Math.max(0.1f, cur);
        // The 0.1 floor keeps speed positive even when a hook or provider drives it to zero or
        // below. The clamp is not recorded as a step, so finalValue can differ from the last
        // step's afterValue.
        return new StatEvalResult(base, clamped, steps);
    }

    // =========================================================
    // 闪避 / 防御技能
    // =========================================================

    public static StatEvalResult evaluateDefenseSkill(Hero hero) {
        // A null hero yields 0 with no steps.
        if (hero == null) return new StatEvalResult(0f, 0f, Collections.emptyList());

        int base = hero.baseDefenseSkill();
        float cur = base;
        ArrayList<StatStep> steps = new ArrayList<>();

        // ① 基础值不入链。

        // ② 加法阶段 — DivinityTrait
        int divinity = DivinityTrait.skillBonus(hero);
        // Divinity is added before the ring multiplier, so the multiplier scales it too. For
        // example, base 10 plus 2 gives 12, and a +2 ring of evasion then makes 12 × 1.125² ≈
        // 15.19.
        if (divinity != 0) {
            // The step is attributed to the first active DivinityTrait, using its icon. When none
            // is found, the bonus is still recorded under the divinity label.
            Trait divTrait = findTrait(hero, DivinityTrait.class);
            if (divTrait != null) {
                cur = recordStep(steps, StepKind.TRAIT, divTrait, null, divTrait.icon(), cur, cur + divinity);
            } else {
                cur = recordStep(steps, StepKind.TRAIT, 49, "divinity", 49, cur, cur + divinity);
            }
        }

        // ③ 乘法阶段
        cur = applyRingMultiplier(hero, RingOfEvasion.class, RingOfEvasion.Evasion.class,
                1.125f, cur, steps);

        // 门控 buff/talent
        Talent.LiquidAgilEVATracker liqEva = hero.buff(Talent.LiquidAgilEVATracker.class);
        // The ×3 applies only with exactly one LIQUID_AGILITY point while the evasion tracker is
        // active; with any other point count the tracker adds nothing here.
        if (liqEva != null && hero.pointsInTalent(Talent.LIQUID_AGILITY) == 1) {
            cur = recordStep(steps, StepKind.TALENT, Talent.LIQUID_AGILITY, null, 127, cur, cur * 3f);
        }

        Quarterstaff.DefensiveStance stance = hero.buff(Quarterstaff.DefensiveStance.class);
        if (stance != null) {
            cur = recordStep(steps, StepKind.BUFF, stance, null, 127, cur, cur * 3f);
        }

        // Any positive paralysed counter halves evasion.
        if (hero.paralysed > 0) {
            cur = recordStep(steps, StepKind.BUFF_ICON, null, "paralysis", 4, cur, cur / 2f);
        }

        // ④ 防具 — 可拆出多段：石化修正、encumbrance、动量、augment
        Armor armor = hero.belongings != null ? hero.belongings.armor() : null;
        // The armour stage is skipped entirely when there is no armour or
        // Armor.testingNoArmDefSkill is set. A Stone glyph drives evasion to 0 unless
        // Stone.testingEvasion() returns true, and the encumbrance, momentum and augment steps are
        // then skipped; later multipliers act on 0, but hooks and providers can still add.
        if (armor != null && !Armor.testingNoArmDefSkill) {
            if (armor.hasGlyph(Stone.class, hero) && !Stone.testingEvasion()) {
                cur = recordStep(steps, StepKind.ITEM, armor, null, 127, cur, 0f);
            } else {
                // aEnc is the strength requirement minus the hero's strength. A positive value
                // means the armour is too heavy; a negative value means spare strength.
                int aEnc = armor.STRReq() - hero.STR();
                if (aEnc > 0) {
                    // encumbrance 1.5^n 折减
                    float encAfter = (float) (cur / Math.pow(1.5, aEnc));
                    cur = recordStep(steps, StepKind.ITEM, armor, null, 127, cur, encAfter);
                }
                Momentum momentum = hero.buff(Momentum.class);
                if (momentum != null) {
                    // The momentum bonus is additive. It receives the hero level and the spare
                    // strength, which is clamped to 0 when the armour is too heavy.
                    int mBonus = momentum.evasionBonus(hero.lvl, Math.max(0, -aEnc));
                    if (mBonus != 0) {
                        cur = recordStep(steps, StepKind.BUFF, momentum, null, 127, cur, cur + mBonus);
                    }
                }
                // The augment contribution is additive and depends on the armour's buffed level.
                // It shares the armour as its source with the encumbrance step, so the same item
                // can appear twice.
                int augEva = armor.augment.evasionFactor(armor.buffedLvl());
                if (augEva != 0) {
                    cur = recordStep(steps, StepKind.ITEM, armor, null, 127, cur, cur + augEva);
                }
            }
        }

        // ⑤ 天赋的闪避乘法（独立系数）
        float dustMult = Talent.dustEvasionMultiplier(hero);
        if (Float.compare(dustMult, 1f) != 0) {
            cur = recordStep(steps, StepKind.TALENT, Talent.EIV_T3_B, null, 127, cur, cur * dustMult);
        }

        // ⑥ 链外钩子
        HookSnapshot snap = GameHooks.snapshot(hero);
        // Combat hooks adjust evasion in snapshot order, each seeing the previous result.
        for (CombatHook hook : snap.combatHooks) {
            float afterHook = hook.modifyEvasion(hero, cur);
            cur = recordStep(steps, StepKind.HOOK, hook, null, 127, cur, afterHook);
        }

        cur = applyStatProviders(hero, StatType.EVASION, cur, steps);

        // Negative evasion is floored at 0 without adding a step.
        float clamped = Math.max(0f, cur);
        return new StatEvalResult(base, clamped, steps);
    }

    // =========================================================
    // 力量值
    // =========================================================

    public static StatEvalResult evaluateStrength(Hero hero) {
        if (hero == null) return new StatEvalResult(0f, 0f, Collections.emptyList());

        // The base is the stored STR field, not the STR() method used for armour encumbrance.
        // Every later step is additive, so steps read as plus or minus deltas.
        int base = hero.STR;
        float cur = base;
        ArrayList<StatStep> steps = new ArrayList<>();

        // MagicImmune suppresses the whole ring-of-might stage. Unlike applyRingMultiplier, this
        // stage uses Ring.getBonus and soloBonus, and each bonus point adds one strength instead
        // of multiplying.
        if (hero.buff(MagicImmune.class) == null) {
            int totalBonus = Ring.getBonus(hero, RingOfMight.Might.class);
            if (totalBonus != 0) {
                // 把总加成拆成两段展示，避免重复归因：
                //   - 槽位戒指的 soloBonus 归为 ITEM
                //   - 剩下的残差归为 BUFF_ICON
                int matched = 0;
                if (hero.belongings != null) {
                    Ring r1 = hero.belongings.ring();
                    if (r1 instanceof RingOfMight) {
                        int solo = r1.soloBonus();
                        if (solo != 0) {
                            matched += solo;
                            cur = recordStep(steps, StepKind.ITEM, r1, null, 127, cur, cur + solo);
                        }
                    }
                    if (hero.belongings.misc() instanceof RingOfMight) {
                        Ring r2 = (Ring) hero.belongings.misc();
                        int solo = r2.soloBonus();
                        if (solo != 0) {
                            matched += solo;
                            cur = recordStep(steps, StepKind.ITEM, r2, null, 127, cur, cur + solo);
                        }
                    }
                }
                // Whatever part of the total the two slot rings' solo bonuses do not explain goes
                // to one ring_of_might step. For example, a total of 3 with a +2 ring in the ring
                // slot records +2 for the item and +1 here.
                int leftover = totalBonus - matched;
                if (leftover != 0) {
                    cur = recordStep(steps, StepKind.BUFF_ICON, null, "ring_of_might",
                            50, cur, cur + leftover);
                }
            }
        }

        AdrenalineSurge surge = hero.buff(AdrenalineSurge.class);
        if (surge != null && surge.boost() != 0) {
            cur = recordStep(steps, StepKind.BUFF, surge, null, 127, cur, cur + surge.boost());
        }

        StrengthBuff sBuff = hero.buff(StrengthBuff.class);
        if (sBuff != null && sBuff.intensity != 0) {
            cur = recordStep(steps, StepKind.BUFF, sBuff, null, 127, cur, cur + sBuff.intensity);
        }

        StrengthDown sDown = hero.buff(StrengthDown.class);
        if (sDown != null && sDown.intensity != 0) {
            // StrengthDown subtracts its intensity, so a positive intensity lowers strength.
            cur = recordStep(steps, StepKind.BUFF, sDown, null, 127, cur, cur - sDown.intensity);
        }

        if (hero.hasTalent(Talent.STRONGMAN)) {
            // STRONGMAN scales from base STR, not the running value, and floors the result. With
            // 10 STR, 2 points give floor(10 × 0.13) = 1, while 1 point gives floor(0.8) = 0, so
            // no step is added.
            int bonus = (int) Math.floor(hero.STR * (0.03f + 0.05f * hero.pointsInTalent(Talent.STRONGMAN)));
            if (bonus != 0) {
                cur = recordStep(steps, StepKind.TALENT, Talent.STRONGMAN, null, 127, cur, cur + bonus);
            }
        }

        cur = applyStatProviders(hero, StatType.STRENGTH, cur, steps);

        // The value is rounded to the nearest integer with a minimum of 1. finalValue therefore
        // holds a whole number even though it is typed as float.
        int total = Math.max(1, Math.round(cur));
        return new StatEvalResult(base, total, steps);
    }

    // =========================================================
    // 动作时间倍率
    // =========================================================

    public static StatEvalResult evaluateActionTimeScale(Hero hero) {
        if (hero == null) return new StatEvalResult(1f, 1f, Collections.emptyList());

        // Action time scale has no hero-derived base: it starts from 1, and the returned baseValue
        // is 1.
        float cur = 1f;
        ArrayList<StatStep> steps = new ArrayList<>();

        Slow slow = hero.buff(Slow.class);
        Chill chill = hero.buff(Chill.class);
        // Slow and Chill are exclusive. Slow halves the scale, and while Slow is present Chill's
        // speedFactor is not applied at all.
        if (slow != null) {
            cur = recordStep(steps, StepKind.BUFF, slow, null, 127, cur, cur * 0.5f);
        } else if (chill != null) {
            cur = recordStep(steps, StepKind.BUFF, chill, null, 127, cur, cur * chill.speedFactor());
        }

        Speed speed = hero.buff(Speed.class);
        if (speed != null) {
            cur = recordStep(steps, StepKind.BUFF, speed, null, 127, cur, cur * 2f);
        }

        StickyBuff sticky = hero.buff(StickyBuff.class);
        if (sticky != null) {
            cur = recordStep(steps, StepKind.BUFF, sticky, null, 127, cur, cur * sticky.speedFactor());
        }

        BindBuff bind = hero.buff(BindBuff.class);
        // BindBuff also multiplies movement speed in evaluateMoveSpeed; both chains apply its
        // speedFactor independently.
        if (bind != null) {
            cur = recordStep(steps, StepKind.BUFF, bind, null, 127, cur, cur * bind.speedFactor());
        }

        cur = applyStatProviders(hero, StatType.ACTION_TIME_SCALE, cur, steps);
        // The 0.01 floor keeps the scale positive; the clamp adds no step.
        return new StatEvalResult(1f, Math.max(0.01f, cur), steps);
    }

    // =========================================================
    // 治疗倍率 / 伤害修正
    // =========================================================

    public static StatEvalResult evaluateHealingMultiplier(Hero hero) {
        if (hero == null) return new StatEvalResult(1f, 1f, Collections.emptyList());

        float cur = 1f;
        ArrayList<StatStep> steps = new ArrayList<>();
        // Only StatProviders contribute; the neutral start is 1 and negative results are floored
        // at 0.
        cur = applyStatProviders(hero, StatType.HEALING_MULTIPLIER, cur, steps);
        return new StatEvalResult(1f, Math.max(0f, cur), steps);
    }

    /** 消费方把基础伤害作为参数传入。 */
    public static StatEvalResult evaluateAttackDamageModifiers(Hero hero, float baseDamage) {
        // A null hero returns the caller's damage unchanged, with no steps.
        if (hero == null) return new StatEvalResult(baseDamage, baseDamage, Collections.emptyList());

        ArrayList<StatStep> steps = new ArrayList<>();
        // The provider chain is seeded with the caller's baseDamage, so each step's before and
        // after values are in damage units.
        float cur = applyStatProviders(hero, StatType.ATTACK_DAMAGE, baseDamage, steps);
        return new StatEvalResult(baseDamage, Math.max(0f, cur), steps);
    }

    // =========================================================
    // Accuracy（命中率）
    // =========================================================

    public static final class AccuracyEvalResult {
        /**
         * The numeric chain is kept even when infinite is true, so the steps remain available for
         * attribution.
         */
        public final StatEvalResult eval;
        /** true 表示必中，UI 应用 ∞ 覆盖最终值显示。 */
        public final boolean infinite;
        public AccuracyEvalResult(StatEvalResult eval, boolean infinite) {
            this.eval = eval;
            this.infinite = infinite;
        }
    }

    /**
     * infinite only ever switches from false to true and is never reset. Later stages keep
     * computing cur after it is set, and the guaranteed-hit flag travels separately from the
     * number.
     */
    public static AccuracyEvalResult evaluateAccuracy(Hero hero) {
        if (hero == null) return new AccuracyEvalResult(new StatEvalResult(0, 0, Collections.emptyList()), false);

        int base = hero.baseAttackSkill();
        float cur = base;
        ArrayList<StatStep> steps = new ArrayList<>();
        boolean infinite = false;

        // An invisible hero who can surprise attack guarantees a hit, but the chain still
        // continues.
        boolean invisSurprise = hero.invisible > 0 && hero.canSurpriseAttack();
        if (invisSurprise) infinite = true;

        // ② DivinityTrait
        int divinity = DivinityTrait.skillBonus(hero);
        if (divinity != 0) {
            Trait divTrait = findTrait(hero, DivinityTrait.class);
            if (divTrait != null) {
                cur = recordStep(steps, StepKind.TRAIT, divTrait, null, divTrait.icon(), cur, cur + divinity);
            } else {
                cur = recordStep(steps, StepKind.TRAIT, 49,
                        "divinity", 49, cur, cur + divinity);
            }
        }

        // ③ RingOfAccuracy 乘法
        cur = applyRingMultiplier(hero, RingOfAccuracy.class, RingOfAccuracy.Accuracy.class,
                1.3, cur, steps);

        // ④ 武器准确率影响阶段
        KindOfWeapon wep = hero.belongings != null ? hero.belongings.attackingWeapon() : null;
        // unarmed is true without belongings or when RingOfForce reports unarmed fighting. It only
        // gates the weapon-factor stage at the end.
        boolean unarmed = hero.belongings == null || RingOfForce.fightingUnarmed(hero);

        // A null weapon is not a MissileWeapon, so the talent block below can also run with no
        // weapon.
        if (!(wep instanceof MissileWeapon)) {
            boolean hasPreciseAssault = hero.hasTalent(Talent.PRECISE_ASSAULT);
            boolean hasLiquid = hero.hasTalent(Talent.LIQUID_AGILITY);
            // The talent block runs only when the hero has either talent, the attacking weapon is
            // not the ability weapon and no unarmed-ability tracker is active.
            if ((hasPreciseAssault || hasLiquid)
                    && (hero.belongings == null || hero.belongings.abilityWeapon != wep)
                    && hero.buff(MonkEnergy.MonkAbility.UnarmedAbilityTracker.class) == null) {

                // Outside the Duelist class, PRECISE_ASSAULT adds 10% per point, so 3 points
                // multiply by 1.3.
                if (hero.hasTalent(Talent.PRECISE_ASSAULT) && hero.heroClass != HeroClass.DUELIST) {
                    cur = recordStep(steps, StepKind.TALENT, Talent.PRECISE_ASSAULT, null, 127,
                            cur, cur * (1f + 0.1f * hero.pointsInTalent(Talent.PRECISE_ASSAULT)));
                }

                // Flail 旋转 / Crossbow 蓄力射击期间不计入追踪器效果
                if ((!(wep instanceof Flail) || hero.buff(Flail.SpinAbilityTracker.class) == null)
                        && (!(wep instanceof Crossbow) || hero.buff(Crossbow.ChargedShot.class) == null)) {
                    // PreciseAssaultTracker takes precedence over LiquidAgilACCTracker. With 3 or
                    // more points it guarantees a hit and adds no step; with 2 points it
                    // multiplies by 5; with any other count it multiplies by 2.
                    if (hero.buff(Talent.PreciseAssaultTracker.class) != null) {
                        int pts = hero.pointsInTalent(Talent.PRECISE_ASSAULT);
                        if (pts >= 3) {
                            infinite = true;
                        } else {
                            cur = recordStep(steps, StepKind.TALENT, Talent.PRECISE_ASSAULT, null, 127,
                                    cur, cur * (pts == 2 ? 5f : 2f));
                        }
                    } else if (hero.buff(Talent.LiquidAgilACCTracker.class) != null) {
                        // Exactly 2 LIQUID_AGILITY points guarantee a hit; any other count
                        // multiplies by 3.
                        if (hero.pointsInTalent(Talent.LIQUID_AGILITY) == 2) {
                            infinite = true;
                        } else {
                            cur = recordStep(steps, StepKind.TALENT, Talent.LIQUID_AGILITY, null, 127,
                                    cur, cur * 3f);
                        }
                    }
                }
            }
        }

        // Scimitar SwordDance
        Scimitar.SwordDance dance = hero.buff(Scimitar.SwordDance.class);
        if (dance != null) {
            // A sword dance multiplies accuracy by 1.5 whatever weapon is held.
            cur = recordStep(steps, StepKind.BUFF, dance, null, 127, cur, cur * 1.5f);
        }

        // Wet/Dry
        Wet wet = hero.buff(Wet.class);
        if (wet != null) {
            // The wet and dry factors apply whatever weapon is held, and both apply when both
            // buffs are present.
            cur = recordStep(steps, StepKind.BUFF, wet, null, 127, cur, cur * wet.accuracyFactor());
        }
        Dry dry = hero.buff(Dry.class);
        if (dry != null) {
            cur = recordStep(steps, StepKind.BUFF, dry, null, 127, cur, cur * dry.accuracyFactor());
        }

        if (!(wep instanceof MissileWeapon)) {
            // DustManipulationTrait：guaranteedHit 走 infinite；accuracyMultiplier 走乘法段
            if (DustManipulationTrait.guaranteedHit(hero)) {
                infinite = true;
            }
            float dustAcc = DustManipulationTrait.accuracyMultiplier(hero);
            if (Float.compare(dustAcc, 1f) != 0) {
                Trait dustTrait = findTrait(hero, DustManipulationTrait.class);
                if (dustTrait != null) {
                    cur = recordStep(steps, StepKind.TRAIT, dustTrait, null, dustTrait.icon(), cur, cur * dustAcc);
                } else {
                    cur = recordStep(steps, StepKind.TRAIT, 50,
                            "dust_manipulation", 50, cur, cur * dustAcc);
                }
            }
        }

        // ⑤ StatProvider 乘法
        cur = applyStatProviders(hero, StatType.ACCURACY, cur, steps);

        // ⑥ 武器 baseAccuracyFactor + Predator / maxStacks 门控
        if (!unarmed && wep instanceof Weapon) {
            Weapon w = (Weapon) wep;
            // A Flail spinning, a Crossbow with a charged shot or a Predator at max stacks forces
            // a hit. In that case baseAccuracyFactor is skipped, so cur excludes the weapon
            // factor.
            boolean forcedInfinite = (w instanceof Flail && hero.buff(Flail.SpinAbilityTracker.class) != null)
                    || (w instanceof Crossbow && hero.buff(Crossbow.ChargedShot.class) != null)
                    || (w instanceof Predator && ((Predator) w).hasMaxStacks());
            if (forcedInfinite) {
                infinite = true;
            } else {
                float wf = w.baseAccuracyFactor(hero);
                if (Float.compare(wf, 1f) != 0) {
                    cur = recordStep(steps, StepKind.ITEM, w, null, 127, cur, cur * wf);
                }
            }
        }

        // Negative accuracy is floored at 0; baseValue is the hero's raw attack skill.
        return new AccuracyEvalResult(new StatEvalResult(base, Math.max(0f, cur), steps), infinite);
    }

    // =========================================================
    // View distance（视野距离）
    // =========================================================

    public static StatEvalResult evaluateViewDistance(Hero hero) {
        if (hero == null) return new StatEvalResult(8f, 8f, Collections.emptyList());

        // The base comes from the current level, or 8 when no level is loaded; a null hero also
        // reports 8.
        int base = Dungeon.level != null ? Dungeon.level.viewDistance : 8;
        float cur = base;
        ArrayList<StatStep> steps = new ArrayList<>();

        // ① base 来自 level。② Light buff 覆盖
        Light light = hero.buff(Light.class);
        // Light raises a base below 6 up to exactly 6 by setting the value rather than multiplying
        // it. A base of 6 or more is left untouched.
        if (light != null && 6 > base) {
            cur = recordStep(steps, StepKind.BUFF, light, null, 127, cur, 6f);
        }

        // Any steam volume on the hero's cell halves view distance.
        if (Dungeon.level != null && Steam.volumeAt(hero.pos, Steam.class) > 0) {
            cur = recordStep(steps, StepKind.BUFF_ICON, null, "steam", 16, cur, cur / 2f);
        }

        // Fog multiplies by 0.67, so 8 becomes 5.36; 2 FARSIGHT points then multiply by 1.5,
        // giving 8.04.
        if (WeatherManager.has(WeatherType.FOG)) {
            cur = recordStep(steps, StepKind.WEATHER, WeatherType.FOG, "fog", 127, cur, cur * 0.67f);
        }

        if (hero.hasTalent(Talent.FARSIGHT)) {
            cur = recordStep(steps, StepKind.TALENT, Talent.FARSIGHT, null, 127,
                    cur, cur * (1f + 0.25f * hero.pointsInTalent(Talent.FARSIGHT)));
        }

        EyeOfNewt newt = hero.belongings != null ? hero.belongings.getItem(EyeOfNewt.class) : null;
        // When the trinket is not carried, -1 is passed as its level. If that still yields a
        // factor other than 1, the step is recorded as TEXT under eye_of_newt with no item source.
        float newtMult = EyeOfNewt.visionRangeMultiplier(newt != null ? newt.buffedLvl() : -1);
        if (Float.compare(newtMult, 1f) != 0) {
            if (newt != null) {
                cur = recordStep(steps, StepKind.ITEM, newt, null, 127, cur, cur * newtMult);
            } else {
                cur = recordStep(steps, StepKind.TEXT, null, "eye_of_newt", 127, cur, cur * newtMult);
            }
        }

        // ③ 链外钩子（两段：先 normal 再 bonus-only）
        int hookDist = Math.round(cur);
        HookSnapshot snap = GameHooks.snapshot(hero);
        for (MovementHook h : snap.movementHooks) {
            // The first pass runs only normal hooks in snapshot order. Bonus-only hooks wait until
            // after the providers, so they see the provider-adjusted value.
            if (h.isBonusViewDistanceOnly()) continue;
            int next = h.modifyViewDistance(hero, hookDist);
            if (next != hookDist) {
                // The return value of recordStep is ignored because hookDist is updated
                // explicitly, and the next != hookDist test already guarantees a real change.
                recordStep(steps, StepKind.HOOK, h, null, 127, hookDist, next);
                hookDist = next;
            }
        }
        // Providers receive the integer distance widened to float. Their result is rounded again
        // with a floor of 1 before the bonus-only hooks run.
        float afterStat = applyStatProviders(hero, StatType.VIEW_DISTANCE, hookDist, steps);
        hookDist = Math.max(1, Math.round(afterStat));
        for (MovementHook h : snap.movementHooks) {
            if (!h.isBonusViewDistanceOnly()) continue;
            int next = h.modifyViewDistance(hero, hookDist);
            if (next != hookDist) {
                recordStep(steps, StepKind.HOOK, h, null, 127, hookDist, next);
                hookDist = next;
            }
        }

        // The final distance is at least 1. baseValue is the level base from before Light or any
        // other step.
        return new StatEvalResult(base, Math.max(1, hookDist), steps);
    }

    // =========================================================
    // 工具函数
    // =========================================================

    private static float applyStatProviders(Hero hero, StatType type, float cur, List<StatStep> steps) {
        // Shared final stage of every evaluate method. It returns the running value after all
        // providers, appending one step per provider that changed it.
        HookSnapshot snap = GameHooks.snapshot(hero);
        for (StatProvider sp : snap.statProviders) {
            // Each provider gets a fresh accumulator seeded with the running value. Providers
            // therefore chain, with the second seeing the first's output.
            StatAccumulator acc = new StatAccumulator(cur);
            sp.contributeStats(hero, type, acc);
            float after = acc.finalValue();
            if (Float.compare(cur, after) != 0) {
                Object src = resolveContributionSource(acc, sp);
                // The step kind comes from the resolved source, checked in order: Trait, then
                // Buff, then Item, otherwise HOOK. Only a Trait supplies its own icon.
                StepKind kind = src instanceof Trait ? StepKind.TRAIT
                        : src instanceof Buff ? StepKind.BUFF
                        : src instanceof Item ? StepKind.ITEM
                        : StepKind.HOOK;
                int iconIdx = src instanceof Trait ? ((Trait) src).icon() : 127;
                cur = recordStep(steps, kind, src, null, iconIdx, cur, after);
            }
        }
        return cur;
    }

    /**
     * Walks the contributions from newest to oldest, skips BASE entries and returns the first
     * non-null source. If none is found, the provider itself is the source.
     */
    private static Object resolveContributionSource(StatAccumulator acc, StatProvider fallback) {
        List<StatContribution> list = acc.contributions();
        for (int i = list.size() - 1; i >= 0; i--) {
            StatContribution c = list.get(i);
            if (c.kind == StatContribution.Kind.BASE) continue;
            if (c.source != null) return c.source;
        }
        return fallback;
    }

    private static float recordStep(List<StatStep> steps, StepKind kind, Object raw, String label,
                                    int iconIndex, float beforeVal, float afterVal) {
        // Float.compare treats 0.0 and -0.0 as different and NaN as equal to itself, so only an
        // identical value counts as no change. afterVal is returned either way, so callers assign
        // it back unconditionally.
        if (Float.compare(beforeVal, afterVal) == 0) return afterVal;
        steps.add(new StatStep(kind, raw, label, iconIndex, beforeVal, afterVal));
        return afterVal;
    }

    /**
     * 把戒指的乘法加成拆成槽位戒指各自的 ITEM step，剩余部分记为一段 TEXT step。
     */
    private static <R extends Ring, B extends Ring.RingBuff> float applyRingMultiplier(
            Hero hero, Class<R> ringCls, Class<B> buffCls, double powBase, float cur, List<StatStep> steps) {
        // Returns cur untouched under MagicImmune, without belongings, or when the buffed total is
        // 0.
        if (hero.buff(MagicImmune.class) != null) return cur;
        if (hero.belongings == null) return cur;
        int totalBonus = Ring.getBuffedBonus(hero, buffCls);
        if (totalBonus == 0) return cur;

        int matched = 0;
        Ring r1 = hero.belongings.ring();
        if (ringCls.isInstance(r1)) {
            int solo = r1.soloBuffedBonus();
            if (solo != 0) {
                matched += solo;
                // Each bonus point multiplies by powBase. For example, with 1.175 a solo bonus of
                // 2 turns 1 into 1.380625.
                float after = cur * (float) Math.pow(powBase, solo);
                cur = recordStep(steps, StepKind.ITEM, r1, null, 127, cur, after);
            }
        }
        if (ringCls.isInstance(hero.belongings.misc())) {
            Ring r2 = (Ring) hero.belongings.misc();
            int solo = r2.soloBuffedBonus();
            if (solo != 0) {
                matched += solo;
                float after = cur * (float) Math.pow(powBase, solo);
                cur = recordStep(steps, StepKind.ITEM, r2, null, 127, cur, after);
            }
        }
        // The leftover is the buffed total minus what the slot rings account for, and it may be
        // negative. It is applied as one extra power of powBase, so the combined product equals
        // powBase raised to the total.
        int leftover = totalBonus - matched;
        if (leftover != 0) {
            float after = cur * (float) Math.pow(powBase, leftover);
            cur = recordStep(steps, StepKind.TEXT, null, "ring_effect", 127, cur, after);
        }
        return cur;
    }

    /**
     * Returns the first active trait of the requested class in list order, skipping inactive ones.
     * It returns null when there are no belongings, no trait list or no match.
     */
    private static <T extends Trait> T findTrait(Hero hero, Class<T> cls) {
        if (hero.belongings == null || hero.belongings.traits == null) return null;
        for (Trait t : hero.belongings.traits) {
            if (cls.isInstance(t) && t.isActive()) {
                return cls.cast(t);
            }
        }
        return null;
    }
}
