/*
 * Keeps the hero's danmaku-pact state in one persistent buff. That state is four parallel card
 * arrays indexed by slot, affix tiers, focus, stacking counters, trade tiers and the direction
 * used for aimed shots. Combat hooks report weapon, missile, wand and danmaku hits, dodges, kills
 * and incoming damage; they read affix tiers to roll pursuit shots, grant barrier, move focus and
 * grow stacks. act() ticks card cooldowns and decays overload once per turn. Shooting is delegated
 * to a lazily built DanmakuFiringEngine, and stat and elemental hooks turn trade tiers, affixes
 * and slot mutations into multipliers.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.TimeStasis;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.FocusAbsorbEffect;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.artifacts.TimekeepersHourglass;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ConditionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ContainerEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuFiringEngine;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.DanmakuText;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.ElementalHook;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Implementing Hero.Doom lets modifyDamageTaken pass this buff to hero.die, so onDeath below
 * reports the pact as the cause of death.
 */
public class DanmakuPactBuff extends Buff implements Hero.Doom, CombatHook, ElementalHook, StatProvider {
    /**
     * Per-slot keys are formed by appending the slot index, so hook slot 2 is saved as HOOKS_KEY
     * followed by 2; renaming these constants leaves saved cards under keys that are no longer
     * read.
     */
    private static final String SLOTS_KEY = "slots";

    private static final String HOOKS_KEY = "hooks";
    private static final String EFFECTORS_KEY = "effectors";
    private static final String SUB_DANMAKUS_KEY = "subDanmakus";
    private static final String MAX_SLOTS_KEY = "maxSlots";
    private static final String PREPARED_INDEX_KEY = "preparedIndex";
    private static final String FIRE_DIRECTION_KEY = "fireDirection";
    private static final String TRADE_SPEED_TIER_KEY = "tradeSpeedTier";
    private static final String TRADE_DAMAGE_TIER_KEY = "tradeDamageTier";
    private static final String TRADE_SLOT_TIER_KEY = "tradeSlotTier";
    private static final String TRADE_EVASION_TIER_KEY = "tradeEvasionTier";
    private static final String TRADE_STONE_TIER_KEY = "tradeStoneTier";

    /**
     * Length of slots, hooks, effectors and subDanmakus. The constructor sizes them from the
     * default 3, and restoreFromBundle reads this before rebuilding them, so assigning it alone
     * does not resize the arrays.
     */
    public int maxSlots = 3;
    /**
     * Slot from which the next independent card is searched; validatePreparedIndex moves it onto a
     * fireable slot, or to 0 when none exists.
     */
    public int preparedIndex = 0;
    public int fireDirection = 0; // legacy 8-direction index (0-7)
    public int fireDirection24 = 0; // 24-direction index (0-23) for fine compass
    public boolean is24Direction = false; // true if fine compass is unlocked

    /**
     * An affix with no entry reads as tier 0 through getAffixTier; setAffixTier keeps stored
     * values within 0..maxTier.
     */
    public EnumMap<DanmakuPactAffix, Integer> affixes = new EnumMap<>(DanmakuPactAffix.class);

    // ===== 符卡契约：可刷新的词条候选（每 5 级获得 1 次刷新机会）=====
    public ArrayList<DanmakuPactAffix> offeredAffixes = new ArrayList<>();
    public HashSet<DanmakuPactAffix> lockedAffixes = new HashSet<>();
    /**
     * Subtracted from level-earned refreshes in getAvailableRefreshes; this class only reads,
     * saves and restores it.
     */
    public int pactRefreshesUsed = 0;

    /**
     * focus drops by one per qualifying mob hit in modifyDamageTaken, and the hero dies when it
     * reaches 0; kills can refill it up to maxFocus.
     */
    public int maxFocus = 15;
    public int focus = 15;

    /**
     * Capped at twice the ROUND_OVERLOAD tier in onDanmakuHit and lowered by one in act() on each
     * turn not flagged by firedDanmakuLastTurn.
     */
    public int overloadStacks = 0; // Round Overload
    public int bigShotCharge = 0; // 符卡充能槽（最大5）
    public static final int BIG_SHOT_CHARGE_MAX = 5;
    public static final float BIG_SHOT_CHARGE_BONUS = 0.15f;

    /**
     * Scans the whole slots array, not only the first maxSlots entries, skipping nulls.
     */
    public boolean hasBigShot() {
        for (SpellCard c : slots) {
            if (c != null && c.isBigShot())
                return true;
        }
        return false;
    }

    /**
     * Charge only builds while a big-shot card is slotted and stops at BIG_SHOT_CHARGE_MAX; the
     * full status shows only on the increment that reaches the cap, and only if the target has a
     * sprite.
     */
    public void addBigShotCharge() {
        if (bigShotCharge < BIG_SHOT_CHARGE_MAX && hasBigShot()) {
            bigShotCharge++;
            if (bigShotCharge == BIG_SHOT_CHARGE_MAX && target != null && target.sprite != null)
                target.sprite.showStatus(0x00FF00, DanmakuText.get("big_shot_full"));
        }
    }

    /**
     * Capped at 3 in onHeroDodge.
     */
    public int grazeMomentumStacks = 0; // Graze + Momentum
    /**
     * Only saved and restored in this class.
     */
    public int rhythmShotCount = 0; // Rhythm Bonus

    /**
     * Barrier granted by DEF_BARRAGE_FIELD since the last act(); checked against the per-turn cap
     * in onDanmakuHit and zeroed each turn.
     */
    public int shieldGainedThisTurn = 0;

    // Trading Progress
    public int tradeDamageTier = 0;
    public int tradeSlotTier = 0;
    public int tradeEvasionTier = 0;
    public int tradeStoneTier = 0;
    public int tradeSpeedTier = 0;

    /**
     * Index i of each of the four arrays describes slot i. findNextIndependentSlot treats slot i
     * as a chain when slots, hooks and effectors are all filled there.
     */
    public SpellCard[] slots;
    public SpellCard[] hooks; // Hook Slots
    public SpellCard[] effectors; // Effector slots
    public SpellCard[] subDanmakus;

    // ===== 符卡变化系统 =====
    public enum MutationType {
        NONE,
        OVERCLOCK,
        IMPACT,
        ACCELERATION,
        ECHO,
        PIERCING,
        HOMING,
        ELEMENTAL, // 元素转化倍率提升至 4 倍
        CHAOS;

        public String title() {
            return Messages.get(MutationType.class, name());
        }

        public String effect() {
            return Messages.get(MutationType.class, name() + "_effect");
        }

        public String desc() {
            // NONE has no effect text, so only its title is shown; every other kind reads as
            // title, colon, effect.
            return this == NONE ? title() : title() + ": " + effect();
        }
    }

    /**
     * Keyed by slot index, not by card, so a card moved to another slot leaves its mutation on the
     * old index.
     */
    public HashMap<Integer, MutationType> mutatedSlots = new HashMap<>();

    // Affix Helpers (EnumMap version)
    public int getAffixTier(DanmakuPactAffix affix) {
        if (affix == null)
            return 0;
        return affixes.getOrDefault(affix, 0);
    }

    public void setAffixTier(DanmakuPactAffix affix, int tier) {
        if (affix == null)
            return;
        // Clamps into 0..maxTier: with maxTier 3, a request for 5 stores 3 and a request for -1
        // stores 0.
        affixes.put(affix, Math.min(affix.maxTier, Math.max(0, tier)));
    }

    // ===== 符卡契约：刷新机会与锁定 =====
    public int getAvailableRefreshes(Hero hero) {
        int totalEarned = (hero != null) ? (hero.lvl / 5) : 0;
        return Math.max(0, totalEarned - pactRefreshesUsed);
    }

    public boolean isAffixLocked(DanmakuPactAffix affix) {
        return affix != null && lockedAffixes != null && lockedAffixes.contains(affix);
    }

    /**
     * Returns the lock state after the toggle: true when the affix was just locked, false when it
     * was unlocked or is null.
     */
    public boolean toggleAffixLock(DanmakuPactAffix affix) {
        if (affix == null)
            return false;
        if (lockedAffixes == null)
            lockedAffixes = new HashSet<>();
        if (lockedAffixes.contains(affix)) {
            lockedAffixes.remove(affix);
            return false;
        } else {
            lockedAffixes.add(affix);
            return true;
        }
    }

    /**
     * Rolls only when the list is empty, so reopening the offer keeps the same candidates; neither
     * this nor rerollOfferedAffixes touches pactRefreshesUsed.
     */
    public void ensureOfferedAffixes() {
        if (offeredAffixes == null)
            offeredAffixes = new ArrayList<>();
        if (offeredAffixes.isEmpty()) {
            rerollOfferedAffixes();
        }
    }

    public void rerollOfferedAffixes() {
        if (offeredAffixes == null)
            offeredAffixes = new ArrayList<>();
        if (lockedAffixes == null)
            lockedAffixes = new HashSet<>();

        // A locked candidate that has reached its max tier is dropped here, which frees its place
        // for a new roll.
        ArrayList<DanmakuPactAffix> kept = new ArrayList<>();
        for (DanmakuPactAffix a : offeredAffixes) {
            if (lockedAffixes.contains(a) && getAffixTier(a) < a.maxTier) {
                kept.add(a);
            }
        }

        // The pool holds every affix below its max tier that is not already kept, so no affix can
        // be offered twice.
        ArrayList<DanmakuPactAffix> pool = new ArrayList<>();
        for (DanmakuPactAffix a : DanmakuPactAffix.values()) {
            if (getAffixTier(a) < a.maxTier && !kept.contains(a)) {
                pool.add(a);
            }
        }
        // Collections.shuffle without an argument uses java.util's own random source, not the
        // game's Random.
        Collections.shuffle(pool);

        offeredAffixes.clear();
        offeredAffixes.addAll(kept);

        // Fills up to five entries: with 2 kept and a pool of 10, need is 3; with 2 kept and only
        // 1 affix left in the pool, the list ends with 3 entries.
        int need = Math.min(5 - kept.size(), pool.size());
        for (int i = 0; i < need; i++) {
            offeredAffixes.add(pool.get(i));
        }
    }

    // ===== 使用区域：方向锁与逻辑射线 =====
    public double getFireAngle() {
        // The fine compass needs both a nonzero AIM_FINE_COMPASS tier and the is24Direction flag;
        // otherwise the 8-way index is used. Index 2 of 8 and index 6 of 24 both give PI/2.
        if (getAffixTier(DanmakuPactAffix.AIM_FINE_COMPASS) > 0 && is24Direction) {
            // 24-direction mode (15-degree increments)
            return fireDirection24 * (Math.PI / 12.0);
        } else {
            // Legacy 8-direction mode (45-degree increments)
            return fireDirection * (Math.PI / 4.0);
        }
    }

    /**
     * Projects range tiles from the hero along getFireAngle and returns a cell index; returns 0
     * when there is no hero.
     */
    public int getTargetCellAlongFireAngle(int range) {
        if (Dungeon.hero == null)
            return 0;
        int w = Dungeon.level.width();
        int h = Dungeon.level.height();
        // Cells are row-major, so y grows downward and a positive sine points toward higher rows.
        int heroX = Dungeon.hero.pos % w;
        int heroY = Dungeon.hero.pos / w;

        double angle = getFireAngle();
        double targetX = heroX + range * Math.cos(angle);
        double targetY = heroY + range * Math.sin(angle);

        // Rounds, then clamps into the map. With width 32, hero cell 100 (x 4, y 3), angle 0 and
        // range 5, the target is (9, 3), cell 105. A ray past the edge stops on the border column
        // or row.
        int clampX = (int) Math.max(0, Math.min(w - 1, Math.round(targetX)));
        int clampY = (int) Math.max(0, Math.min(h - 1, Math.round(targetY)));

        return clampX + clampY * w;
    }

    /**
     * Looks only at the main slots and ignores whether a slot is a parameter slot.
     */
    public SpellCard findFirstDanmakuCard() {
        for (int i = 0; i < maxSlots; i++) {
            if (slots[i] != null && slots[i].isDanmaku()) {
                return slots[i];
            }
        }
        return null;
    }

    public void tryPursuit(Char defender, DanmakuPactAffix triggerAffix, SpellCard overrideCard) {
        if (defender == null || !defender.isAlive() || Dungeon.hero == null || !Dungeon.hero.isAlive())
            return;
        if (defender == Dungeon.hero)
            return;

        // A null affix reads as tier 0 and returns here, so the title() call below never sees
        // null.
        int tier = getAffixTier(triggerAffix);
        if (tier <= 0)
            return;

        float chance = 0;
        String affixName = triggerAffix.title();
        // Affixes other than these five leave chance at 0, so they never fire a pursuit.
        switch (triggerAffix) {
            case PURSUIT_DEBUFF:
                int debuffCount = 0;
                for (Buff b : defender.buffs()) {
                    if (b.type == Buff.buffType.NEGATIVE)
                        debuffCount++;
                }
                // Scales with the target's negative buffs: three debuffs at tier 2 give 3 * 0.10 =
                // 30%. With no debuffs the chance is 0.
                chance = debuffCount * (0.05f * tier); // 5% * 层数 每个负面状态
                break;
            case PURSUIT_MELEE:
                chance = 0.10f * tier;
                break; // 10% * 层数
            case PURSUIT_MISSILE:
                chance = 0.06f * tier;
                break; // 6% * 层数
            case PURSUIT_WAND:
                chance = 0.08f * tier;
                break; // 8% * 层数
            case PURSUIT_COMBO:
                chance = 0.04f * tier;
                break; // 4% * 层数
        }

        if (chance > 0 && Random.Float() < chance) {
            firePursuit(defender, overrideCard, affixName);
        }
    }

    /**
     * True when some slot holds a card that is not marked as a parameter slot; it scans every
     * slot, starting from preparedIndex.
     */
    public boolean hasAnyDanmaku() {
        return findNextIndependentSlot(preparedIndex) != -1;
    }

    public void firePursuit(Char defender, SpellCard overrideCard) {
        firePursuit(defender, overrideCard, null);
    }

    /**
     * Fires a free pursuit shot at the defender's cell. The defender must be alive and not the
     * hero, and the hero must be alive.
     */
    public void firePursuit(Char defender, SpellCard overrideCard, String sourceName) {
        if (defender == null || !defender.isAlive() || Dungeon.hero == null || !Dungeon.hero.isAlive() || defender == Dungeon.hero)
            return;

        // getSlotForCard matches the card in any of the four arrays; the subDanmakus loop after it
        // only runs when that search returns -1.
        int overrideSlot = -1;
        if (overrideCard != null) {
            overrideSlot = getSlotForCard(overrideCard);
            if (overrideSlot < 0) {
                for (int i = 0; i < maxSlots; i++) {
                    if (subDanmakus[i] == overrideCard) {
                        overrideSlot = i;
                        break;
                    }
                }
            }
        }

        // The override slot counts only if it is in range and holds a main or sub card; otherwise
        // the next independent slot from preparedIndex is used.
        int toFire = (overrideSlot >= 0 && overrideSlot < maxSlots &&
                (slots[overrideSlot] != null || (overrideSlot < subDanmakus.length && subDanmakus[overrideSlot] != null)))
                ? overrideSlot
                : findNextIndependentSlot(preparedIndex);
        SpellCard toCast = (toFire >= 0 && toFire < maxSlots) ? slots[toFire] : (toFire >= 0 && toFire < subDanmakus.length ? subDanmakus[toFire] : null);

        int cell = defender.pos;
        String msg = sourceName != null ? DanmakuText.get("pursuit_named", sourceName) : DanmakuText.get("pursuit");
        // The engine receives overrideSlot itself, which is -1 when no override card was matched,
        // with isPursuit and isFreeShot set and no delay.
        fireInternal(cell, true, true, 0f, overrideSlot, msg);
    }

    public void firePilotDanmaku(double angle) {
        int calTier = getAffixTier(DanmakuPactAffix.AIM_FAST_CALIBRATION);
        // Each AIM_FAST_CALIBRATION tier cuts 15% of a 2-turn delay: tier 2 gives 2 * (1 - 0.30) =
        // 1.4.
        float delay = 2f * (1f - 0.15f * calTier); // Reduced calibration delay
        firePilotDanmaku(angle, delay);
    }

    public void firePilotDanmaku(double angle, float calibrationDelay) {
        if (Dungeon.hero == null || !Dungeon.hero.isAlive())
            return;

        // Gives up silently when no independent slot holds a card.
        int toFire = findNextIndependentSlot(preparedIndex);
        if (toFire == -1)
            return;
        SpellCard toCast = slots[toFire];
        if (toCast == null) {
            return;
        }

        // The card's own range sets how far along the fire angle the target cell lies.
        int range = toCast.range();
        int cell = getTargetCellAlongFireAngle(range);

        fireInternal(cell, true, true, calibrationDelay, -1, DanmakuText.get("pilot"));
    }

    /**
     * Arrays are sized from the default maxSlots of 3. revivePersists keeps the buff through a
     * revive, which matches the half-focus reset done before hero.die.
     */
    public DanmakuPactBuff() {
        slots = new SpellCard[maxSlots];
        hooks = new SpellCard[maxSlots];
        effectors = new SpellCard[maxSlots];
        subDanmakus = new SpellCard[maxSlots];
        revivePersists = true;
    }


    @Override
    public void detach() {
        // This buff is never detached
    }

    @Override
    public String toString() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        // The description shows current and maximum focus.
        return Messages.get(this, "desc", focus, maxFocus);
    }

    /**
     * A card whose collect() fails stays in place and false is returned; after a removal,
     * preparedIndex is re-checked in case the chain layout changed.
     */
    public boolean removeSlotCard(int idx) {
        if (slots[idx] != null) {
            if (!slots[idx].collect())
                return false;
            slots[idx] = null;
        }
        validatePreparedIndex();
        return true;
    }

    public boolean removeHookCard(int i) {
        if (hooks[i] != null) {
            if (!hooks[i].collect())
                return false;
            hooks[i] = null;
        }
        validatePreparedIndex();
        return true;
    }

    public boolean removeEffectorCard(int i) {
        if (effectors[i] != null) {
            if (!effectors[i].collect())
                return false;
            effectors[i] = null;
        }
        validatePreparedIndex();
        return true;
    }

    /**
     * When true, the next act() clears it instead of decaying overload, so one flagged turn saves
     * one decay.
     */
    public boolean firedDanmakuLastTurn = false;
    /**
     * Transient, so it is never saved; engine() rebuilds it on first use after a load.
     */
    private transient DanmakuFiringEngine engine;

    @Override
    public boolean act() {
        // Handle per-turn logic (cooldowns, resets, buff decay)
        for (SpellCard card : slots) {
            if (card != null && card.cooldown > 0) {
                card.cooldown--;
            }
        }

        // Resets the DEF_BARRAGE_FIELD per-turn cap.
        shieldGainedThisTurn = 0;

        if (firedDanmakuLastTurn) {
            firedDanmakuLastTurn = false;
            // Saved from decay
        } else {
            if (overloadStacks > 0)
                overloadStacks--;
        }

        // Spending TICK makes this buff act once per game turn.
        spend(TICK);
        return true;
    }

    @Override
    public int modifyDamageTaken(Hero hero, Object src, int damage) {
        // Only positive damage from a Mob costs focus, and only while the hero is alive, not
        // invulnerable to that source and not inside either time-stasis buff.
        if (damage > 0 && src instanceof Mob && hero.isAlive() && !hero.isInvulnerable(src.getClass())
                && hero.buff(TimekeepersHourglass.timeStasis.class) == null
                && hero.buff(TimeStasis.class) == null) {
            focus--;
            // 紧急障壁：集中力被扣除时获得护盾
            int ebTier = getAffixTier(DanmakuPactAffix.DEF_EMERGENCY_BARRIER);
            if (ebTier > 0) {
                int sGain = 3 * ebTier;
                Barrier b = Buff.affect(hero, Barrier.class);
                b.setShield(b.shielding() + sGain);
                if (hero.sprite != null)
                    hero.sprite.showStatus(0x00FF00, DanmakuText.get("emergency_shield", sGain));
            }
            // On reaching 0 focus, it is reset to half of maxFocus (at least 1) before hero.die,
            // so a revived hero resumes with 7 of 15. Returning 0 stops further damage, since HP
            // is already 0.
            if (focus <= 0) {
                GLog.n(Messages.get(this, "ondeath"));
                focus = Math.max(1, maxFocus / 2);
                hero.HP = 0;
                hero.die(this);
                return 0;
            }
            // Warns with a red screen flash each time focus is 4 or lower after a hit.
            if (focus <= 4) {
                GLog.w(DanmakuText.get("focus_low", focus, maxFocus));
                com.obletra.shatteredpixeldungeon.scenes.GameScene.flash(0x60FF0000);
            }
        }
        return damage;
    }

    @Override
    public void onDeath() {
        // Passing this buff to Dungeon.fail records the pact as the cause of the run's end.
        Dungeon.fail(this);
        GLog.n(Messages.get(this, "ondeath"));
    }

    @Override
    public int onWeaponHit(Hero hero, com.obletra.shatteredpixeldungeon.items.weapon.Weapon weapon, Char defender,
            int damage, boolean isRanged) {
        // Only melee hits roll PURSUIT_MELEE; ranged weapon hits are left to onMissileHit.
        if (!isRanged && getAffixTier(DanmakuPactAffix.PURSUIT_MELEE) > 0) {
            tryPursuit(defender, DanmakuPactAffix.PURSUIT_MELEE, null);
        }
        return damage;
    }

    @Override
    public void onMissileHit(Hero hero, com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon weapon, Char defender) {
        if (getAffixTier(DanmakuPactAffix.PURSUIT_MISSILE) > 0) {
            tryPursuit(defender, DanmakuPactAffix.PURSUIT_MISSILE, null);
        }
    }

    @Override
    public void onWandHit(Hero hero, com.obletra.shatteredpixeldungeon.items.wands.Wand wand, Char defender,
            int damage) {
        if (getAffixTier(DanmakuPactAffix.PURSUIT_WAND) > 0) {
            tryPursuit(defender, DanmakuPactAffix.PURSUIT_WAND, null);
        }
    }

    @Override
    public void onDanmakuHit(Hero hero, SpellCard card, Char defender, int damage, boolean isPursuit) {
        // Pursuit hits skip both pursuit triggers, so a pursuit cannot start another pursuit;
        // overload, barrage and attunement still apply to them.
        if (!isPursuit) {
            if (getAffixTier(DanmakuPactAffix.PURSUIT_DEBUFF) > 0) {
                tryPursuit(defender, DanmakuPactAffix.PURSUIT_DEBUFF, null);
            }
            if (getAffixTier(DanmakuPactAffix.PURSUIT_COMBO) > 0) {
                // Finds the next independent slot after the hitting card's slot. With the card in
                // slot 0, slot 1 empty and slot 2 filled, the combo card is slot 2; if only the
                // hitting slot qualifies, nothing fires.
                int sIdx = getSlotForCard(card);
                int nIdx = sIdx >= 0 ? findNextIndependentSlot((sIdx + 1) % maxSlots) : -1;
                SpellCard subCard = (nIdx >= 0 && nIdx != sIdx) ? slots[nIdx] : null;
                if (subCard != null)
                    tryPursuit(defender, DanmakuPactAffix.PURSUIT_COMBO, subCard);
            }
        }

        // Round Overload：每次弹幕命中时叠加层数
        int ovTier = getAffixTier(DanmakuPactAffix.ROUND_OVERLOAD);
        if (ovTier > 0) {
            // Each hit adds one stack up to twice the tier: tier 2 caps at 4.
            overloadStacks = Math.min(2 * ovTier, overloadStacks + 1);
            if (hero.sprite != null)
                hero.sprite.showStatus(0x00FF00, DanmakuText.get("overload", overloadStacks));
        }

        // 蓄能壁垒：每次弹幕命中时获得护盾（每回合上限）
        int bfTier = getAffixTier(DanmakuPactAffix.DEF_BARRAGE_FIELD);
        if (bfTier > 0) {
            // Tier 2 gives 2 shield per hit and caps at 8 per turn, so a fifth hit in the same
            // turn adds nothing until act() resets the count.
            int shieldPerHit = 1 * bfTier;
            int maxTurnCap = 4 * bfTier;
            int toAdd = Math.min(shieldPerHit, maxTurnCap - shieldGainedThisTurn);
            if (toAdd > 0) {
                shieldGainedThisTurn += toAdd;
                Barrier b = Buff.affect(hero, Barrier.class);
                b.setShield(b.shielding() + toAdd);
            }
        }

        // 元素亲和：弹幕命中时概率提升对应元素抗性
        int eaTier = getAffixTier(DanmakuPactAffix.ELEM_ATTUNEMENT);
        // Each danmaku hit with an elemental card has a 2%-per-tier chance to raise that
        // resistance by 0.01, stopping at 0.5; the log shows the new value as a percent.
        if (eaTier > 0 && card.element != null) {
            float prob = 0.02f * eaTier;
            if (Random.Float() < prob) {
                float curRes = hero.getElementalResistance(card.element.elementStr);
                if (curRes < 0.5f) {
                    hero.setElementalResistance(card.element.elementStr, Math.min(0.5f, curRes + 0.01f));
                    GLog.p(DanmakuText.get("attune", card.element.title(), Math.round((curRes + 0.01f) * 100)));
                }
            }
        }
    }

    @Override
    public void onHeroDodge(Hero hero, Char attacker) {
        // 弹幕擦边：闪避时概率获得短暂加速
        int graTier = getAffixTier(DanmakuPactAffix.DEF_GRAZE_ADRENALINE);
        // Each DEF_GRAZE_ADRENALINE tier adds 20% to the chance of one turn of Adrenaline per
        // dodge.
        if (graTier > 0 && Random.Float() < 0.20f * graTier) {
            com.obletra.shatteredpixeldungeon.actors.buffs.Buff.affect(hero,
                    com.obletra.shatteredpixeldungeon.actors.buffs.Adrenaline.class, 1f);
            if (hero.sprite != null)
                hero.sprite.showStatus(0x00FF00, DanmakuText.get("graze_rush"));
        }
        // 擦弹连闪：闪避时叠加层数
        int grmTier = getAffixTier(DanmakuPactAffix.DEF_GRAZE_MOMENTUM);
        if (grmTier > 0) {
            grazeMomentumStacks = Math.min(3, grazeMomentumStacks + 1);
            if (hero.sprite != null)
                hero.sprite.showStatus(0x00FF00, DanmakuText.get("momentum", grazeMomentumStacks));
        }
    }

    @Override
    public void onHeroDealtDamage(Hero hero, Char enemy, int dmg) {
        // 集中力恢复：击杀时随机恢复 1-3 点集中力
        if (enemy.HP + enemy.shielding() <= dmg) {
            int restTier = getAffixTier(DanmakuPactAffix.FOC_RESTORE_PROB);

            // expectedGain is the mean focus per kill: the three bands below give 3, 2 and 1 with
            // probabilities 0.046875, 0.171875 and 0.515625 times it, and these weigh to exactly
            // 1.0 times it. Tier 0 averages 0.2 per kill; at tier 2 (0.44) about 32% of kills give
            // focus.
            float expectedGain = 0.2f + 0.12f * restTier;
            float roll = Random.Float();
            int gain = 0;
            if (roll < 0.046875f * expectedGain)
                gain = 3;
            else if (roll < 0.21875f * expectedGain)
                gain = 2;
            else if (roll < 0.734375f * expectedGain)
                gain = 1;

            if (gain > 0) {
                // Fullness is read before adding, so the kill that fills focus does not trigger
                // the overflow effects; only later kills at full focus do.
                boolean isFull = focus >= maxFocus;
                if (!isFull) {
                    focus = Math.min(maxFocus, focus + gain);
                    if (hero.sprite != null) hero.sprite.showStatus(0x00FF00, DanmakuText.get("focus_gain", gain));
                }

                // Focus absorb visual effect
                if (hero.sprite != null && hero.sprite.parent != null) {
                    // The effect starts at the enemy sprite's centre, or at its tile centre when
                    // it has no sprite; one effect is spawned per point of gain, even when focus
                    // is already full.
                    PointF startP = enemy.sprite != null ? enemy.sprite.center() : DungeonTilemap.tileCenterToWorld(enemy.pos);
                    for (int i = 0; i < gain; i++) {
                        FocusAbsorbEffect effect = new FocusAbsorbEffect(startP, hero, i, gain, isFull);
                        hero.sprite.parent.add(effect);
                    }
                }

                if (isFull) {
                    // 集中力溢出转化护盾
                    int ovfShieldTier = getAffixTier(DanmakuPactAffix.FOC_OVERFLOW_SHIELD);
                    if (ovfShieldTier > 0) {
                        int sGain = 3 * ovfShieldTier;
                        Barrier b = Buff.affect(hero, Barrier.class);
                        b.setShield(b.shielding() + sGain);
                        if (hero.sprite != null)
                            hero.sprite.showStatus(0x00FF00, DanmakuText.get("overflow_shield", sGain));
                    }
                    // 奥术溢出：集中力满时概率获得神器充能
                    int arcOvfTier = getAffixTier(DanmakuPactAffix.FOC_ARCANE_OVERFLOW);
                    // ARCANE_OVERFLOW rolls only on kills that rolled a gain while focus was full.
                    if (arcOvfTier > 0 && Random.Float() < 0.05f * arcOvfTier) {
                        com.obletra.shatteredpixeldungeon.actors.buffs.Buff.affect(hero,
                                com.obletra.shatteredpixeldungeon.actors.buffs.ArtifactRecharge.class, 1f);
                        if (hero.sprite != null)
                            hero.sprite.showStatus(0x00FF00, DanmakuText.get("arcane_overflow"));
                    }
                }
            }

            // 魔力汲取：击杀时概率恢复 1 格法杖充能
            int mdTier = getAffixTier(DanmakuPactAffix.ELEM_MANA_DRAIN);
            // Restores one charge to the first wand found that is below its maximum, then stops.
            if (mdTier > 0 && Random.Float() < 0.20f * mdTier && hero.belongings != null) {
                for (Item it : hero.belongings) {
                    if (it instanceof Wand) {
                        Wand w = (Wand) it;
                        if (w.curCharges < w.maxCharges) {
                            w.curCharges++;
                            Wand.updateQuickslot();
                            if (hero.sprite != null)
                                hero.sprite.showStatus(0x00FF00, DanmakuText.get("mana_drain"));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first index whose main, hook, effector or sub card is this exact object; it
     * compares by identity, so an equal but different card returns -1.
     */
    private int getSlotForCard(SpellCard card) {
        if (card == null)
            return -1;
        for (int i = 0; i < maxSlots; i++) {
            if (slots[i] == card || hooks[i] == card || effectors[i] == card || subDanmakus[i] == card)
                return i;
        }
        return -1;
    }

    @Override
    public float modifyElementLayerConversion(Hero hero, String element, Object src, float currentMultiplier) {
        if (src instanceof SpellCard) {
            SpellCard card = (SpellCard) src;
            int slotIdx = getSlotForCard(card);
            float baseMult = 2.0f;
            if (slotIdx >= 0 && mutatedSlots.get(slotIdx) == MutationType.ELEMENTAL) {
                if (card.element != null)
                    baseMult = 4.0f;
            }

            // 共鸣放大：符卡附魔属性层数提高
            int surgeTier = getAffixTier(DanmakuPactAffix.ELEM_SURGE);
            if (surgeTier > 0) {
                baseMult *= (1.0f + 0.20f * surgeTier);
            }
            return currentMultiplier * baseMult;
        }
        return currentMultiplier;
    }

    @Override
    public float modifyElementIntensityConversion(Hero hero, String element, Object src, float currentMultiplier) {
        // Only applies to spell cards
        if (src instanceof SpellCard) {
            SpellCard card = (SpellCard) src;
            int slotIdx = getSlotForCard(card);
            float baseMult = 2.0f;
            if (slotIdx >= 0 && mutatedSlots.get(slotIdx) == MutationType.ELEMENTAL) {
                if (card.element != null)
                    baseMult = 4.0f;
            }
            // 共鸣放大：符卡附魔属性层数提高
            int surgeTier = getAffixTier(DanmakuPactAffix.ELEM_SURGE);
            if (surgeTier > 0) {
                baseMult *= (1.0f + 0.20f * surgeTier);
            }
            return currentMultiplier * baseMult;
        }
        return currentMultiplier;
    }

    public void fire() {
    }

    // Check if an effector or any of its nested effectors needs a parameter
    public static boolean effectorNeedsParameter(SpellCard e, int depth) {
        if (e == null || depth > 8)
            return false;
        if (e.needsParameter())
            return true;
        if (e instanceof ContainerEffectorCard) {
            ContainerEffectorCard c = (ContainerEffectorCard) e;
            return effectorNeedsParameter(c.nestedEffector1, depth + 1) ||
                    effectorNeedsParameter(c.nestedEffector2, depth + 1);
        }
        if (e instanceof ConditionEffectorCard) {
            return effectorNeedsParameter(((ConditionEffectorCard) e).nestedEffector, depth + 1);
        }
        return false;
    }

    /**
     * Slot i with a card, hook and effector whose effector needs a parameter marks slot i + 1 as
     * its parameter, and marked slots are skipped. With 3 slots and that chain in slot 0, a search
     * from 1 skips slot 1 and returns 2 if it holds a card, or wraps to 0.
     */
    public int findNextIndependentSlot(int start) {
        boolean[] isParameter = new boolean[maxSlots];
        // The last slot is never the source of a mark because no slot follows it.
        for (int i = 0; i < maxSlots - 1; i++) {
            if (slots[i] != null && hooks[i] != null && effectors[i] != null) {
                if (effectorNeedsParameter(effectors[i], 0)) {
                    isParameter[i + 1] = true;
                }
            }
        }

        for (int i = 0; i < maxSlots; i++) {
            int idx = (start + i) % maxSlots;
            if (slots[idx] != null && !isParameter[idx]) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Leaves preparedIndex at 0 when no slot can fire.
     */
    public void validatePreparedIndex() {
        int idx = findNextIndependentSlot(preparedIndex);
        if (idx != -1) {
            preparedIndex = idx;
        } else {
            preparedIndex = 0;
        }
    }

    /**
     * Created on first use and reused after that; every firing call in this class goes through
     * here.
     */
    public DanmakuFiringEngine engine() {
        if (engine == null) engine = new DanmakuFiringEngine(this);
        return engine;
    }

    public void fire(int cell) {
        engine().fire(cell);
    }

    public void fireInternal(int cell, boolean isPursuit, boolean isFreeShot, float fixedDelay, int overrideSlot,
            String statusMsg) {
        engine().fireInternal(cell, isPursuit, isFreeShot, fixedDelay, overrideSlot, statusMsg);
    }

    public void releaseFrozenDanmaku(List<int[]> queue) {
        engine().releaseFrozenDanmaku(queue);
    }

    public static boolean holdActorThread() {
        return DanmakuFiringEngine.holdActorThread();
    }

    // ==================== Serialization ====================

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);

        bundle.put(MAX_SLOTS_KEY, maxSlots);

        // Storing basic status
        bundle.put("fired_last_turn", firedDanmakuLastTurn);
        bundle.put("shield_this_turn", shieldGainedThisTurn);
        bundle.put(PREPARED_INDEX_KEY, preparedIndex);
        bundle.put(FIRE_DIRECTION_KEY, fireDirection);
        bundle.put("fireDirection24", fireDirection24);
        bundle.put("is24Direction", is24Direction);

        bundle.put("focus", focus);
        bundle.put("maxFocus", maxFocus);
        bundle.put("pactRefreshesUsed", pactRefreshesUsed);
        bundle.put("overloadStacks", overloadStacks);
        bundle.put("bigShotCharge", bigShotCharge);
        bundle.put("grazeMomentumStacks", grazeMomentumStacks);
        bundle.put("rhythmShotCount", rhythmShotCount);

        // Storing Traded Stats
        bundle.put(TRADE_SPEED_TIER_KEY, tradeSpeedTier);
        bundle.put(TRADE_DAMAGE_TIER_KEY, tradeDamageTier);
        bundle.put(TRADE_SLOT_TIER_KEY, tradeSlotTier);
        bundle.put(TRADE_EVASION_TIER_KEY, tradeEvasionTier);
        bundle.put(TRADE_STONE_TIER_KEY, tradeStoneTier);

        for (int i = 0; i < maxSlots; i++) {
            if (slots[i] != null)
                bundle.put(SLOTS_KEY + i, slots[i]);
            if (hooks[i] != null)
                bundle.put(HOOKS_KEY + i, hooks[i]);
            if (effectors[i] != null)
                bundle.put(EFFECTORS_KEY + i, effectors[i]);
            if (subDanmakus[i] != null)
                bundle.put(SUB_DANMAKUS_KEY + i, subDanmakus[i]);
        }

        // Save MutationType
        bundle.put("mutatedSlots_size", mutatedSlots.size());
        int mIdx = 0;
        for (java.util.Map.Entry<Integer, MutationType> entry : mutatedSlots.entrySet()) {
            bundle.put("mutatedSlots_k_" + mIdx, entry.getKey());
            bundle.put("mutatedSlots_v_" + mIdx, entry.getValue().name());
            mIdx++;
        }

        // Save Affixes (EnumMap)
        bundle.put("affixes_count", affixes.size());
        int aIdx = 0;
        for (java.util.Map.Entry<DanmakuPactAffix, Integer> e : affixes.entrySet()) {
            bundle.put("affix_k_" + aIdx, e.getKey().name());
            bundle.put("affix_v_" + aIdx, e.getValue());
            aIdx++;
        }

        // ===== 词条契约：候选 + 锁定 =====
        bundle.put("offered_count", offeredAffixes.size());
        for (int i = 0; i < offeredAffixes.size(); i++) {
            bundle.put("offered_k_" + i, offeredAffixes.get(i).name());
        }
        bundle.put("locked_count", lockedAffixes.size());
        int lIdx = 0;
        for (DanmakuPactAffix a : lockedAffixes) {
            bundle.put("locked_k_" + lIdx, a.name());
            lIdx++;
        }
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);

        // A restored cooldown above 100000 is reset through clearTime before the rest of the state
        // is read.
        if (cooldown() > 100000f) {
            clearTime();
        }

        firedDanmakuLastTurn = bundle.getBoolean("fired_last_turn");
        shieldGainedThisTurn = bundle.getInt("shield_this_turn");

        // maxSlots must be read before the arrays are rebuilt below, or saved cards in higher
        // slots would be skipped.
        if (bundle.contains(MAX_SLOTS_KEY)) {
            maxSlots = bundle.getInt(MAX_SLOTS_KEY);
        }

        preparedIndex = bundle.getInt(PREPARED_INDEX_KEY);
        fireDirection = bundle.getInt(FIRE_DIRECTION_KEY);
        if (bundle.contains("fireDirection24")) {
            fireDirection24 = bundle.getInt("fireDirection24");
        }
        if (bundle.contains("is24Direction")) {
            is24Direction = bundle.getBoolean("is24Direction");
        }

        // 优先尝试读取 maxFocus
        if (bundle.contains("maxFocus")) {
            maxFocus = bundle.getInt("maxFocus");
        } else {
            maxFocus = 15;
        }

        if (bundle.contains("focus")) {
            focus = bundle.getInt("focus");
        }

        if (bundle.contains("pactRefreshesUsed")) {
            pactRefreshesUsed = bundle.getInt("pactRefreshesUsed");
        }

        if (bundle.contains("overloadStacks")) {
            overloadStacks = bundle.getInt("overloadStacks");
            bigShotCharge = bundle.contains("bigShotCharge") ? bundle.getInt("bigShotCharge") : 0;
        }
        if (bundle.contains("grazeMomentumStacks")) {
            grazeMomentumStacks = bundle.getInt("grazeMomentumStacks");
        }
        if (bundle.contains("rhythmShotCount")) {
            rhythmShotCount = bundle.getInt("rhythmShotCount");
        }

        // Data Migration for Stats
        if (bundle.contains("tradeSpeedHP") && bundle.getInt("tradeSpeedHP") > 0)
            tradeSpeedTier = 1;
        if (bundle.contains("tradeDamageDone") && bundle.getBoolean("tradeDamageDone"))
            tradeDamageTier = 1;
        if (bundle.contains("tradeSlotDone") && bundle.getBoolean("tradeSlotDone"))
            tradeSlotTier = 1;

        if (bundle.contains("tradeSpeedTier"))
            tradeSpeedTier = bundle.getInt("tradeSpeedTier");
        if (bundle.contains("tradeDamageTier"))
            tradeDamageTier = bundle.getInt("tradeDamageTier");
        if (bundle.contains("tradeSlotTier"))
            tradeSlotTier = bundle.getInt("tradeSlotTier");
        if (bundle.contains("tradeEvasionTier"))
            tradeEvasionTier = bundle.getInt("tradeEvasionTier");
        if (bundle.contains("tradeStoneTier"))
            tradeStoneTier = bundle.getInt("tradeStoneTier");

        // The arrays are rebuilt at the restored size, which drops whatever the constructor made.
        slots = new SpellCard[maxSlots];
        hooks = new SpellCard[maxSlots];
        effectors = new SpellCard[maxSlots];
        subDanmakus = new SpellCard[maxSlots];

        for (int i = 0; i < maxSlots; i++) {
            if (bundle.contains(SLOTS_KEY + i))
                slots[i] = (SpellCard) bundle.get(SLOTS_KEY + i);
            if (bundle.contains(HOOKS_KEY + i))
                hooks[i] = (SpellCard) bundle.get(HOOKS_KEY + i);
            if (bundle.contains(EFFECTORS_KEY + i))
                effectors[i] = (SpellCard) bundle.get(EFFECTORS_KEY + i);
            if (bundle.contains(SUB_DANMAKUS_KEY + i))
                subDanmakus[i] = (SpellCard) bundle.get(SUB_DANMAKUS_KEY + i);
        }

        // Restore MutationType
        mutatedSlots.clear();
        if (bundle.contains("mutatedSlots_size")) {
            int mSize = bundle.getInt("mutatedSlots_size");
            for (int j = 0; j < mSize; j++) {
                int k = bundle.getInt("mutatedSlots_k_" + j);
                String v = bundle.getString("mutatedSlots_v_" + j);
                try {
                    mutatedSlots.put(k, MutationType.valueOf(v));
                } catch (Exception ignored) {
                }
            }
        }

        // Restore Affixes (EnumMap)
        affixes.clear();

        if (bundle.contains("affixes_count")) {
            int aCount = bundle.getInt("affixes_count");
            for (int i = 0; i < aCount; i++) {
                String k = bundle.getString("affix_k_" + i);
                int v = bundle.getInt("affix_v_" + i);
                try {
                    affixes.put(DanmakuPactAffix.valueOf(k), v);
                } catch (Exception ignored) {
                }
            }
        }

        // ===== 词条契约：候选 + 锁定 =====
        offeredAffixes.clear();
        if (bundle.contains("offered_count")) {
            int oCount = bundle.getInt("offered_count");
            for (int i = 0; i < oCount; i++) {
                String k = bundle.getString("offered_k_" + i);
                try {
                    offeredAffixes.add(DanmakuPactAffix.valueOf(k));
                } catch (Exception ignored) {
                }
            }
        }

        lockedAffixes.clear();
        if (bundle.contains("locked_count")) {
            int lCount = bundle.getInt("locked_count");
            for (int i = 0; i < lCount; i++) {
                String k = bundle.getString("locked_k_" + i);
                try {
                    lockedAffixes.add(DanmakuPactAffix.valueOf(k));
                } catch (Exception ignored) {
                }
            }
        }

        preparedIndex = bundle.getInt(PREPARED_INDEX_KEY);
        fireDirection = bundle.getInt(FIRE_DIRECTION_KEY);

        // getInt gives 0 for a missing key, so an old save without focus starts at maxFocus
        // instead of 0.
        focus = bundle.getInt("focus");
        if (focus == 0 && !bundle.contains("focus")) { // 缺少该字段时取上限
            focus = maxFocus;
        }
    }

    @Override
    public void contributeStats(Char ch, com.obletra.shatteredpixeldungeon.mechanics.stats.StatType type, com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator out) {
        if (ch instanceof Hero) {
            Hero hero = (Hero) ch;
            if (type == com.obletra.shatteredpixeldungeon.mechanics.stats.StatType.SPEED) {
                // 交易：速度 +50%/层
                if (tradeSpeedTier > 0) {
                    out.addMultiplier(this, "DanmakuSpeed", 1f + 0.50f * tradeSpeedTier);
                }
                // 飞行：飞行时速度额外提升
                boolean isFlying = hero.flying || hero.buff(com.obletra.shatteredpixeldungeon.actors.buffs.Levitation.class) != null;
                int levSpdTier = getAffixTier(DanmakuPactAffix.BUFF_LEVITATION_SPEED);
                if (isFlying && levSpdTier > 0) {
                    out.addMultiplier(this, "DanmakuLevSpeed", 1f + 0.10f * levSpdTier);
                }
            } else if (type == com.obletra.shatteredpixeldungeon.mechanics.stats.StatType.ATTACK_DAMAGE) {
                // 交易：攻击伤害 +15%/层
                if (tradeDamageTier > 0) {
                    out.addMultiplier(this, "DanmakuDamage", 1f + 0.15f * tradeDamageTier);
                }
            } else if (type == com.obletra.shatteredpixeldungeon.mechanics.stats.StatType.EVASION) {
                // 交易：闪避 +15%/层
                if (tradeEvasionTier > 0) {
                    out.addMultiplier(this, "DanmakuEvasion", 1f + 0.15f * tradeEvasionTier);
                }
                // 灵巧步法：闪避率 +8%/层
                int evaTier = getAffixTier(DanmakuPactAffix.DEF_NIMBLE_STEP);
                if (evaTier > 0) {
                    out.addMultiplier(this, "DanmakuNimble", 1f + 0.08f * evaTier);
                }
            }
        }
    }
}
