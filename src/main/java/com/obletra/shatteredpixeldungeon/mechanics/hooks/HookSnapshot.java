/*
 * Builds an immutable snapshot of a hook list, split by hook interface into read-only lists,
 * together with the hero, level, time and epoch it was taken for and a record of the hero's
 * belongings and the current level's element counts. The constructor sorts hooks into the typed
 * lists, then reads buffs, bag contents, traits, equipment slots and `Dungeon.level` counts. Any
 * `IndexOutOfBoundsException`, `ConcurrentModificationException` or `NullPointerException` along
 * the way sets `concurrentAnomaly`. Callers check reuse with `matchesFrameFast` (a cheap subset of
 * checks) or `matches` (every recorded value), and both reject any snapshot carrying that flag.
 */
package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 훅 + 디스패치 컨텍스트 + 부위별 인벤토리 히스토그램을 묶은 스냅샷.
 * hero/buffCount/bag/trait/weapon/level 카운트 포함.
 */
public final class HookSnapshot {

    /**
     * Every non-null hook from the raw list, in input order; a hook implementing several
     * interfaces also lands in each matching typed list below.
     */
    public final List<GameHook>          allHooks;
    public final List<CombatHook>        combatHooks;
    /**
     * Same members as `combatHooks`, ordered highest `hookPriority` first. `List.sort` is stable,
     * so priorities 5, 10, 5 in hooks A, B, C come out as B, A, C.
     */
    public final List<CombatHook>        combatHooksByPriority;
    /**
     * Unlike `combatHooks`, this list itself is sorted by descending `hookPriority`.
     */
    public final List<MovementHook>      movementHooks;
    public final List<FirearmHook>       firearmHooks;
    public final List<ElementalHook>     elementalHooks;
    public final List<SpriteRenderHook>  spriteRenderHooks;
    public final List<InnerArmorHook>    innerArmorHooks;
    public final List<WandHook> wandHooks;
    public final List<FieldHook> fieldHooks;
    public final List<WorldAndDropHook> worldAndDropHooks;
    public final List<StatProvider> statProviders;

    // ── dispatch 컨텍스트 ─────────────────────────────────
    final Hero   hero;
    /**
     * Kept only for reference comparison in the match methods; the level counts below are read
     * from `Dungeon.level`, not from this object.
     */
    final Object level;
    final float  time;
    /**
     * Time and epoch must match exactly; time is compared with `Float.compare`, so NaN equals NaN
     * and 0.0 differs from -0.0.
     */
    final long   epoch;

    final AtomicInteger frames = new AtomicInteger(0);

    // ── hero 버프 카운트 ───────────────────────────────────
    final int buffCount;
    // ── belongings 상태 ──────────────────────────────────
    final boolean lostInventory;
    // ── 동시 수정 감지 여부 ───────────────────────────────
    final boolean concurrentAnomaly;

    // ── 부위 내부 인벤토리 디테일 ────────────────────────────────
    final int backpackSize;
    /**
     * Recursive count of non-null items, including nested bags and their contents. -1 means no
     * hero or an exception before it was read; -2 means the traversal itself failed.
     */
    final int backpackTotalCount;
    final int trinketCount;
    final int relicCount;
    final int traitCount;
    /**
     * 0 when there is no hero or the trait list is null; `Integer.MIN_VALUE` would mean the hash
     * failed, which also sets the anomaly flag.
     */
    final int activeTraitMask;
    /**
     * Combined auxiliary hash of the `weapon` and `secondWep` slots; 0 when there is no hero or
     * neither slot holds a Firearm with modules or a MagesStaff.
     */
    final int weaponAuxHash;

    // ── 장비 슬롯 종합 (null=슬롯 비어있음) ────────────────────
    final Object weapon;
    /**
     * Equipment slots are compared by reference only, so replacing an item with a different but
     * equal object counts as a change.
     */
    final Object armor;
    final Object innerArmor;
    final Object ring;
    final Object artifact;
    final Object misc;
    final Object secondWep;
    final Object thrownWeapon;
    final Object abilityWeapon;

    // ── 레벨 요소 카운트 ─────────────────────────────────────
    final int blobCount;
    /**
     * Level counts use -1 for a null collection, a non-Level `Dungeon.level`, no hero, or an
     * exception before they were read.
     */
    final int customTileCount;
    final int customWallCount;

    /**
     * Uses the empty flag with a null hero, so every list is empty and every count is -1. Any
     * match call on it either fails the hero identity test or throws on `h.buffCount()` and
     * returns false, so it never matches.
     */
    public static final HookSnapshot EMPTY =
    new HookSnapshot(Collections.emptyList(), null, null, 0f, 0L, true);

    /**
     * 평상시 경로.
     */
    HookSnapshot(List<GameHook> raw, Hero hero, Object level, float time, long epoch) {
        // The normal path always scans `raw`; only `EMPTY` skips the scan.
        this(raw, hero, level, time, epoch, false);
    }

    /**
     * Hook lists are built first, then hero and level state; the anomaly flag collects failures
     * from both phases.
     */
    private HookSnapshot(List<GameHook> raw, Hero hero, Object level, float time, long epoch, boolean empty) {
        this.hero = hero; this.level = level; this.time = time; this.epoch = epoch;

        // ── hook list 히스토그램 ───────────────────────────────
        boolean anomaly = false;
        // Defaults stay empty if the scan is skipped or throws, so the fields never hold a
        // half-built list.
        List<GameHook>             safeAll          = Collections.emptyList();
        List<CombatHook>           safeCombat       = Collections.emptyList();
        List<CombatHook>           safePrioCombat   = Collections.emptyList();
        List<MovementHook>         safeMovement     = Collections.emptyList();
        List<FirearmHook>          safeFirearm      = Collections.emptyList();
        List<ElementalHook>        safeElemental    = Collections.emptyList();
        List<SpriteRenderHook>     safeSprite       = Collections.emptyList();
        List<InnerArmorHook>       safeInnerArmor   = Collections.emptyList();
        List<WandHook> safeWand = Collections.emptyList();
        List<FieldHook> safeField = Collections.emptyList();
        List<WorldAndDropHook> safeWorldDrop = Collections.emptyList();
        List<StatProvider> safeStats = Collections.emptyList();

        // A null or empty raw list yields empty lists without touching anything else.
        if (!empty && raw != null && !raw.isEmpty()) {
            try {
                ArrayList<GameHook>         all        = new ArrayList<>(raw.size());
                ArrayList<CombatHook>       combat     = new ArrayList<>();
                ArrayList<MovementHook>     movement   = new ArrayList<>();
                ArrayList<FirearmHook>      firearm    = new ArrayList<>();
                ArrayList<ElementalHook>    elemental  = new ArrayList<>();
                ArrayList<SpriteRenderHook> sprite     = new ArrayList<>();
                ArrayList<InnerArmorHook>   innerArmor = new ArrayList<>();
                ArrayList<WandHook> wand = new ArrayList<>();
                ArrayList<FieldHook> field = new ArrayList<>();
                ArrayList<WorldAndDropHook> worldDrop = new ArrayList<>();
                ArrayList<StatProvider> stats = new ArrayList<>();

                // Size is captured once, so if `raw` shrinks during the loop, `get` throws
                // `IndexOutOfBoundsException` and the catch below flags an anomaly.
                int n = raw.size();
                for (int i = 0; i < n; i++) {
                    GameHook h = raw.get(i);
                    // Null entries are dropped from every list, including `allHooks`.
                    if (h == null) continue;
                    all.add(h);
                    // These tests are independent ifs rather than else-ifs, so one hook may be
                    // added to several lists.
                    if (h instanceof CombatHook c)       combat.add(c);
                    if (h instanceof MovementHook m)     movement.add(m);
                    if (h instanceof FirearmHook f)      firearm.add(f);
                    if (h instanceof ElementalHook e)    elemental.add(e);
                    if (h instanceof SpriteRenderHook s) sprite.add(s);
                    if (h instanceof InnerArmorHook ia)  innerArmor.add(ia);
                    if (h instanceof WandHook w) wand.add(w);
                    if (h instanceof FieldHook fd) field.add(fd);
                    if (h instanceof WorldAndDropHook wd) worldDrop.add(wd);
                    if (h instanceof StatProvider sp) stats.add(sp);
                }

                // Sorting a copy leaves `combatHooks` in input order while `combatHooksByPriority`
                // gets the ordered view.
                ArrayList<CombatHook> prioSorted = new ArrayList<>(combat);
                if (prioSorted.size() > 1) {
                    prioSorted.sort((a, b) -> Integer.compare(b.hookPriority(), a.hookPriority()));
                }
                // Movement hooks are sorted in place, so no input-order movement list is kept.
                if (movement.size() > 1) {
                    movement.sort((a, b) -> Integer.compare(b.hookPriority(), a.hookPriority()));
                }

                // Assigned only after every list is complete, so an exception anywhere in the scan
                // leaves all twelve lists empty.
                safeAll        = Collections.unmodifiableList(all);
                safeCombat     = Collections.unmodifiableList(combat);
                safePrioCombat = Collections.unmodifiableList(prioSorted);
                safeMovement   = Collections.unmodifiableList(movement);
                safeFirearm    = Collections.unmodifiableList(firearm);
                safeElemental  = Collections.unmodifiableList(elemental);
                safeSprite     = Collections.unmodifiableList(sprite);
                safeInnerArmor = Collections.unmodifiableList(innerArmor);
                safeWand = Collections.unmodifiableList(wand);
                safeField = Collections.unmodifiableList(field);
                safeWorldDrop = Collections.unmodifiableList(worldDrop);
                safeStats = Collections.unmodifiableList(stats);
            } catch (IndexOutOfBoundsException | java.util.ConcurrentModificationException | NullPointerException e) {
                // The lists keep their empty defaults; the flag is stored later on both the
                // no-hero and hero paths.
                anomaly = true;
            }
        }

        this.allHooks              = safeAll;
        this.combatHooks           = safeCombat;
        this.combatHooksByPriority = safePrioCombat;
        this.movementHooks         = safeMovement;
        this.firearmHooks          = safeFirearm;
        this.elementalHooks        = safeElemental;
        this.spriteRenderHooks     = safeSprite;
        this.innerArmorHooks       = safeInnerArmor;
        this.wandHooks             = safeWand;
        this.fieldHooks            = safeField;
        this.worldAndDropHooks     = safeWorldDrop;
        this.statProviders         = safeStats;

        // Without a hero, every belongings and level value takes its sentinel, but an anomaly from
        // the hook scan is still recorded.
        if (hero == null) {
            this.buffCount          = -1;
            this.lostInventory      = false;
            this.concurrentAnomaly  = anomaly;
            this.traitCount         = -1;
            this.relicCount         = -1;
            this.trinketCount       = -1;
            this.backpackTotalCount = -1;
            this.backpackSize       = -1;
            this.activeTraitMask    = 0;
            this.weaponAuxHash      = 0;
            this.misc               = null;
            this.artifact           = null;
            this.ring               = null;
            this.innerArmor         = null;
            this.armor              = null;
            this.weapon             = null;
            this.abilityWeapon      = null;
            this.thrownWeapon       = null;
            this.secondWep          = null;
            this.customWallCount    = -1;
            this.customTileCount    = -1;
            this.blobCount          = -1;
            return;
        }

        // ── hero / belongings / level 상태 ──────────────────────
        int bCount      = -1;
        boolean lostInv = false;
        int bpSize      = -1;
        int bpTotal     = -1;
        int trCount     = -1;
        int rlCount     = -1;
        int trtCount    = -1;
        int trtMask     = 0;
        int wAuxHash    = 0;
        Object wep      = null;
        Object arm      = null;
        Object inArm    = null;
        Object rng      = null;
        Object art      = null;
        Object msc      = null;
        Object secWep   = null;
        Object thrWep   = null;
        Object abilWep  = null;
        int blCount     = -1;
        int ctCount     = -1;
        int cwCount     = -1;

        try {
            bCount  = hero.buffCount();

            if (hero.belongings != null) {
                lostInv = hero.belongings.lostInventory();

                // Counts only the backpack's direct items; -1 if the backpack or its item list is
                // null.
                bpSize = hero.belongings.backpack != null
                ? hero.belongings.backpack.items != null
                ? hero.belongings.backpack.items.size() : -1 : -1;

                // `countBagItems` returns 0 for a null backpack, so `backpackSize` -1 can pair
                // with `backpackTotalCount` 0. A -2 result is stored as-is and also flags the
                // anomaly.
                bpTotal = countBagItems(hero.belongings.backpack, 0);
                if (bpTotal == -2) { anomaly = true; }

                trCount  = hero.belongings.equippedTrinkets != null
                ? hero.belongings.equippedTrinkets.size() : -1;
                rlCount  = hero.belongings.relics != null
                ? hero.belongings.relics.size() : -1;
                trtCount = hero.belongings.traits != null
                ? hero.belongings.traits.size() : -1;
                // Computed even when traits is null, in which case the mask is 0 while
                // `traitCount` is -1.
                trtMask  = computeActiveTraitMask(hero.belongings.traits);
                if (trtMask == Integer.MIN_VALUE) { anomaly = true; }

                wep      = hero.belongings.weapon;
                arm      = hero.belongings.armor;
                inArm    = hero.belongings.innerArmor;
                rng      = hero.belongings.ring;
                art      = hero.belongings.artifact;
                msc      = hero.belongings.misc;
                secWep   = hero.belongings.secondWep;
                thrWep   = hero.belongings.thrownWeapon;
                abilWep  = hero.belongings.abilityWeapon;
                // Hashes the slot values just read, so the hash and the stored references describe
                // the same items.
                wAuxHash = computeWeaponAuxHash(wep, secWep);
                if (wAuxHash == Integer.MIN_VALUE) { anomaly = true; }
            }

            // Level counts come from the global current level, independent of the level argument
            // passed in.
            Object curLvl = Dungeon.level;
            if (curLvl instanceof Level) {
                Level dl = (Level) curLvl;
                blCount = dl.blobs       != null ? dl.blobs.size()        : -1;
                ctCount = dl.customTiles != null ? dl.customTiles.size()  : -1;
                cwCount = dl.customWalls != null ? dl.customWalls.size()  : -1;
            }
        } catch (IndexOutOfBoundsException | java.util.ConcurrentModificationException | NullPointerException e) {
            // Caught exceptions leave the remaining locals at their sentinels; the partially read
            // state is still stored below.
            anomaly = true;
        }

        this.buffCount          = bCount;
        this.lostInventory      = lostInv;
        this.concurrentAnomaly  = anomaly;
        this.backpackSize       = bpSize;
        this.backpackTotalCount = bpTotal;
        this.trinketCount       = trCount;
        this.relicCount         = rlCount;
        this.traitCount         = trtCount;
        this.activeTraitMask    = trtMask;
        this.weapon             = wep;
        this.armor              = arm;
        this.innerArmor         = inArm;
        this.ring               = rng;
        this.artifact           = art;
        this.misc               = msc;
        this.secondWep          = secWep;
        this.thrownWeapon       = thrWep;
        this.abilityWeapon      = abilWep;
        this.weaponAuxHash      = wAuxHash;
        this.blobCount          = blCount;
        this.customTileCount    = ctCount;
        this.customWallCount    = cwCount;
    }

    /**
     * Bag 내부 아이템을 **재귀적으로** 카운트. nested Bag도 포함.
     * Self-reference나 비정상적 깊이는 max-depth 제한으로 차단.
     * 순회 중 동시 수정이 감지되면 {@code BAG_CONCURRENT_ANOMALY}를 반환.
     */
    private static final int BAG_CONCURRENT_ANOMALY = -2;

    /**
     * Counts each non-null item, and for a nested bag adds its own contents too. A backpack
     * holding three items, one of them a bag with two items, gives 3 + 2 = 5. Recursion returns 0
     * past depth 8, so only nesting levels 0 through 8 are counted. The `nested != bag` check
     * catches only a bag directly containing itself; longer cycles stop at the depth guard.
     */
    private static int countBagItems(com.obletra.shatteredpixeldungeon.items.bags.Bag bag, int depth) {
        if (bag == null || bag.items == null || depth > 8) return 0; // depth guard — 깊은 중첩은 비정상
        try {
            ArrayList<com.obletra.shatteredpixeldungeon.items.Item> items = bag.items;
            int count = 0, n = items.size();
            for (int i = 0; i < n; i++) {
                com.obletra.shatteredpixeldungeon.items.Item item = items.get(i);
                if (item == null) continue;
                count++;
                if (item instanceof com.obletra.shatteredpixeldungeon.items.bags.Bag) {
                    com.obletra.shatteredpixeldungeon.items.bags.Bag nested =
                            (com.obletra.shatteredpixeldungeon.items.bags.Bag) item;
                    if (nested != bag) { // self-ref 회피
                        int sub = countBagItems(nested, depth + 1);
                        // A failure anywhere in a nested bag aborts the whole count rather than
                        // returning a partial sum.
                        if (sub == BAG_CONCURRENT_ANOMALY) return BAG_CONCURRENT_ANOMALY;
                        count += sub;
                    }
                }
            }
            return count;
        } catch (IndexOutOfBoundsException | java.util.ConcurrentModificationException | NullPointerException e) {
            // -2 cannot be a real count, so callers test for it to detect a failed traversal.
            return BAG_CONCURRENT_ANOMALY;
        }
    }

    /**
     * trait 활성 상태를 해시. trait 개수가 같아도 활성 상태가 다르면 mask가 달라진다.
     * 예외 시 Integer.MIN_VALUE.
     */
    private static int computeActiveTraitMask(List<com.obletra.shatteredpixeldungeon.items.traits.Trait> traits) {
        // A null list gives 0, while an empty list gives 1 (the seed), so the two are
        // distinguishable.
        if (traits == null) return 0;
        try {
            int h = 1, n = traits.size();
            for (int i = 0; i < n; i++) {
                com.obletra.shatteredpixeldungeon.items.traits.Trait t = traits.get(i);
                // Polynomial hash over each trait's active bit, in list order. For [active,
                // inactive], h = 31·1 + 1 = 32, then 31·32 + 0 = 992. A null trait counts as
                // inactive.
                h = 31 * h + (t != null && t.isActive() ? 1 : 0);
            }
            // `Integer.MIN_VALUE` is reserved as the error signal, so a real hash equal to it is
            // shifted to `MIN_VALUE + 1`.
            return h == Integer.MIN_VALUE ? -2147483647 : h;
        } catch (IndexOutOfBoundsException | java.util.ConcurrentModificationException | NullPointerException e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * 무기 보조 상태(firearm 모듈 집합 + mage staff wand identity)를 시그니처 해시로 반환.
     * weapon/secondWep 두 슬롯 합산. 예외 시 Integer.MIN_VALUE.
     */
    private static int computeWeaponAuxHash(Object w1, Object w2) {
        int h1 = hashWeaponAux(w1);
        if (h1 == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        int h2 = hashWeaponAux(w2);
        if (h2 == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        // Order matters: swapping the two weapons changes the result unless both hashes are equal.
        // Two plain weapons give 31·0 + 0 = 0.
        int combined = 31 * h1 + h2;
        return combined == Integer.MIN_VALUE ? -2147483647 : combined;
    }

    /**
     * A Firearm with a non-null module list hashes from seed 17 over each module's identity hash
     * in order. A MagesStaff hashes the identity of `wand()`, which is 0 when that is null.
     * Anything else, including null or a Firearm with null modules, returns 0.
     */
    private static int hashWeaponAux(Object w) {
        try {
            if (w instanceof com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm
                    && ((com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm) w).modules != null) {
                com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm f =
                        (com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm) w;
                int h = 17, n = f.modules.size();
                for (int i = 0; i < n; i++) {
                    // Identity hashes make replacing a module with a distinct object, even an
                    // equal one, change the signature.
                    h = 31 * h + System.identityHashCode(f.modules.get(i));
                }
                return h == Integer.MIN_VALUE ? -2147483647 : h;
            }
            if (w instanceof com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff) {
                com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff s =
                        (com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff) w;
                int h = System.identityHashCode(s.wand());
                return h == Integer.MIN_VALUE ? -2147483647 : h;
            }
            return 0;
        } catch (IndexOutOfBoundsException | java.util.ConcurrentModificationException | NullPointerException e) {
            return Integer.MIN_VALUE;
        }
    }

    // ── Fast-path: trait mask / weapAux / bag 재귀 카운트 비교를 생략 ──
    //
    //   hero/level identity, time, epoch가 모두 일치할 때만 다음 필드를 비교한다:
    //     - buffCount
    //     - lostInventory
    //     - trinketCount/relicCount/traitCount
    //     - weapon/armor/innerArmor/ring/artifact/misc/secondWep/thrownWeapon/abilityWeapon
    //       (참조 식별자만 비교)
    //   belongings가 없으면 backpackSize == -1 여부만 본다.
    //
    //   이 중 하나라도 다르면 false.

    boolean matchesFrameFast(Hero h, Object lvl, float now, long currentEpoch) {
        // A snapshot taken during a failed read is never reused.
        if (concurrentAnomaly) return false;
        if (hero != h || level != lvl || Float.compare(time, now) != 0 || epoch != currentEpoch) return false;

        try {
            if (buffCount != h.buffCount()) return false;
            // Without belongings, this is a match only if the stored backpack size is -1. That
            // value also results from a null backpack when belongings existed, so that case passes
            // here too.
            if (h.belongings == null) return backpackSize == -1;

            if (lostInventory != h.belongings.lostInventory()) return false;

            int tr = h.belongings.equippedTrinkets != null ? h.belongings.equippedTrinkets.size() : -1;
            int rl = h.belongings.relics != null ? h.belongings.relics.size() : -1;
            int ta = h.belongings.traits != null ? h.belongings.traits.size() : -1;
            // Only collection sizes are compared here; trait active states are not rechecked on
            // this path.
            if (trinketCount != tr || relicCount != rl || traitCount != ta) return false;

            // 슬롯 식별자 비교 (참조)
            if (weapon != h.belongings.weapon
             || armor != h.belongings.armor
             || innerArmor != h.belongings.innerArmor
             || ring != h.belongings.ring
             || artifact != h.belongings.artifact
             || misc != h.belongings.misc
             || secondWep != h.belongings.secondWep
             || thrownWeapon != h.belongings.thrownWeapon
             || abilityWeapon != h.belongings.abilityWeapon) return false;

            // Reaching here skips the backpack counts, trait mask, weapon auxiliary hash and level
            // element counts that `matches` also checks.
            return true;
        } catch (IndexOutOfBoundsException | java.util.ConcurrentModificationException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Recomputes every recorded value with the same helpers the constructor used, so any
     * difference in bags, traits, slots, weapon modules or level counts rejects the snapshot.
     */
    boolean matches(Hero h, Object lvl, float now, long currentEpoch) {
        if (concurrentAnomaly) return false;
        if (hero != h || level != lvl || Float.compare(time, now) != 0 || epoch != currentEpoch) return false;
        try {
            if (buffCount != h.buffCount()) return false;
            if (h.belongings != null) {
                if (lostInventory != h.belongings.lostInventory()) return false;

                // Must mirror the constructor's nested null checks exactly, or a null backpack
                // (-1) would never compare equal.
                int bp  = h.belongings.backpack != null
                ? h.belongings.backpack.items != null
                ? h.belongings.backpack.items.size() : -1 : -1;
                // A failed recount returns false instead of comparing -2 against the stored total.
                int bpTotal = countBagItems(h.belongings.backpack, 0);
                if (bpTotal == BAG_CONCURRENT_ANOMALY) return false;

                int tr  = h.belongings.equippedTrinkets != null
                ? h.belongings.equippedTrinkets.size() : -1;
                int rl  = h.belongings.relics != null
                ? h.belongings.relics.size() : -1;
                int ta  = h.belongings.traits != null
                ? h.belongings.traits.size() : -1;
                int tMask = computeActiveTraitMask(h.belongings.traits);
                if (tMask == Integer.MIN_VALUE) return false;

                if (backpackSize != bp || backpackTotalCount != bpTotal || trinketCount != tr || relicCount != rl
                 || traitCount != ta || activeTraitMask != tMask) return false;

                // The hash is computed before the slot checks, so a hashing exception rejects the
                // snapshot even when the slots would match.
                int auxHash = computeWeaponAuxHash(h.belongings.weapon, h.belongings.secondWep);
                if (auxHash == Integer.MIN_VALUE) return false;
                if (weapon != h.belongings.weapon) return false;
                if (armor != h.belongings.armor) return false;
                if (innerArmor != h.belongings.innerArmor) return false;
                if (ring != h.belongings.ring) return false;
                if (artifact != h.belongings.artifact) return false;
                if (misc != h.belongings.misc) return false;
                if (secondWep != h.belongings.secondWep) return false;
                if (thrownWeapon != h.belongings.thrownWeapon) return false;
                if (abilityWeapon != h.belongings.abilityWeapon) return false;
                if (weaponAuxHash != auxHash) return false;
            } else {
                if (backpackSize != -1) return false;
            }
            // Reads the global level again, matching how the constructor filled these counts.
            Object curLvl = Dungeon.level;
            if (curLvl instanceof Level) {
                Level dl = (Level) curLvl;
                int bl = dl.blobs       != null ? dl.blobs.size()        : -1;
                int ct = dl.customTiles != null ? dl.customTiles.size()  : -1;
                int cw = dl.customWalls != null ? dl.customWalls.size()  : -1;
                if (blobCount != bl || customTileCount != ct || customWallCount != cw) return false;
            } else {
                // When the current level is not a Level, only `blobCount` is checked against -1;
                // the tile and wall counts are not compared.
                if (blobCount != -1) return false;
            }
            return true;
        } catch (IndexOutOfBoundsException | java.util.ConcurrentModificationException | NullPointerException e) {
            return false;
        }
    }
}
