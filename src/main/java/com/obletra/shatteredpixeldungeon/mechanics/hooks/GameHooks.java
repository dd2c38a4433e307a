/*
 * Gathers every object that acts as a GameHook for the hero and routes game events to handler
 * classes. Hooks come from the hero's items, relics, active traits, buffs, the current level, its
 * blobs, custom tiles and custom walls. The collected list is cached as a HookSnapshot under a
 * global mutation epoch: invalidateListenerCache bumps the epoch and drops both caches, and a
 * rebuilt snapshot is stored only if the epoch did not move while it was built. The file also
 * keeps a locked registry of square tower zones that forbid diagonal steps, a sector test, a
 * one-shot damage-intercept flag and rules for classifying damage sources. Most trigger methods
 * pass their arguments straight to CombatHooks, FirearmHooks, MovementAndFieldHooks or
 * WorldAndElementalHooks.
 */
package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.VectorInversionBlob;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.MirrorCoatingBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.InnerArmor;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.CrystalNecklace;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.rules.MovementRule;
import com.obletra.shatteredpixeldungeon.mechanics.rules.MovementRules;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class GameHooks {
    
    // --- Helper: Snapshot (Internal) ---
    private static final AtomicLong mutationEpoch = new AtomicLong(0);
    /**
     * Counts each non-null rebuild in snapshot(), even when the result is not stored. Calls that
     * run out of retries and return EMPTY are not counted.
     */
    private static final AtomicLong logicCacheMisses = new AtomicLong(0);
    /**
     * Each cache hit in spriteFrameSnapshot increments the cached snapshot's frame counter. Once
     * the counter goes past 30, the frame snapshot is rebuilt even if hero, level, time and epoch
     * still match.
     */
    private static final int CACHE_MAX_FRAMES = 30;

    /** Total number of snapshot rebuilds triggered by mutations/state drift. */
    public static long logicCacheMissCount() {
        return logicCacheMisses.get();
    }

    // 1) 逻辑层快照缓存：按 actor/epoch/level 失效
    private static volatile HookSnapshot logicCache = null;
    // 2) 渲染层快照缓存：按 frame 聚合
    private static volatile HookSnapshot spriteCache = null;

    /**
     * Returns the shared EMPTY snapshot for a null hero. Otherwise it either reuses logicCache,
     * when HookSnapshot.matches accepts the current hero, level, actor time and epoch, or collects
     * a fresh one.
     */
    public static HookSnapshot snapshot(Hero hero) {
        if (hero == null) return HookSnapshot.EMPTY;

        // Time, epoch and level are read once, before the cache check. The check and any rebuild
        // therefore judge the same state, and the epoch read here is the one the new snapshot is
        // tagged with.
        float now = Actor.now();
        long epochBefore = mutationEpoch.get();
        Object currentLevel = Dungeon.level;

        // Reads the volatile field into a local once. A concurrent invalidateListenerCache that
        // nulls logicCache therefore cannot cause a null dereference between the match and the
        // return.
        HookSnapshot cache = logicCache;
        // 热路径：epoch + level 都没变，才允许命中逻辑缓存。
        if (cache != null && cache.matches(hero, currentLevel, now, epochBefore)) {
            return cache;
        }

        // 冷路径：重新收集监听器，并用“遍历期间是否撞并发异常”判定这次快照是否可信。
        HookSnapshot fresh = collectListenersWithRetry(hero, currentLevel, now, epochBefore);
        // A null result means all three collection attempts failed or were flagged as anomalous.
        if (fresh == null) {
            // 连续重试仍不稳定时返回空快照；调用点会按“当前无监听器”安全继续执行。
            return HookSnapshot.EMPTY;
        }

        logicCacheMisses.incrementAndGet();
        // 收集期间若 epoch 已变化，当前快照不写入缓存。
        if (mutationEpoch.get() == epochBefore) {
            // If another thread bumped the epoch during collection, the fresh snapshot is still
            // returned to this caller but is not stored. The next call then rebuilds instead of
            // reusing a list collected before the change.
            logicCache = fresh;
        }
        return fresh;
    }

    /**
     * Frame-level cache used by sprite code. It is built on top of the logic snapshot and shares
     * the same epoch. On a miss it falls back in stages: logic snapshot, then a frame snapshot
     * derived from it.
     */
    static HookSnapshot spriteFrameSnapshot(Hero hero) {
        if (hero == null) return HookSnapshot.EMPTY;

        float now = Actor.now();
        long currentEpoch = mutationEpoch.get();
        Object currentLevel = Dungeon.level;

        HookSnapshot cache = spriteCache;
        long epochBeforeMatch = currentEpoch;
        // matchesFrameFast is the cheaper match used per frame. The counter is only incremented
        // when the match succeeded, because && short-circuits.
        boolean matched = cache != null && cache.matchesFrameFast(hero, currentLevel, now, epochBeforeMatch);
        if (matched && cache.frames.incrementAndGet() <= CACHE_MAX_FRAMES) {
            // 渲染层缓存最多复用 CACHE_MAX_FRAMES 帧，之后重建。
            return cache;
        }

        // This call may hit the logic cache or rebuild it, and can count a miss in
        // logicCacheMisses.
        HookSnapshot base = snapshot(hero);
        // With an empty base there is nothing to aggregate. spriteCache is left as it was and
        // EMPTY is returned.
        if (base == HookSnapshot.EMPTY) return base;

        // The frame snapshot reuses base.allHooks and is tagged with base.epoch rather than
        // currentEpoch. It is then valid exactly as long as the logic snapshot it came from.
        HookSnapshot fresh = buildFrameSnapshotWithRetry(base.allHooks, hero, currentLevel, now, base.epoch);
        if (fresh == null) {
            // 渲染快照同样遵循“宁少刷新一次，也不硬吃脏列表”的原则。
            return base;
        }
        // 只有在基准快照仍有效时，才把渲染聚合结果提升为 spriteCache。
        if (mutationEpoch.get() == base.epoch) {
            // Stored only while base.epoch is still current, the same rule snapshot() uses for
            // logicCache.
            spriteCache = fresh;
        }
        return fresh;
    }

    // --- Helper: Listener Collection (Source of Truth) ---

    public static ArrayList<GameHook> getActiveListeners(Hero hero) {
        // A null hero gets a new empty, mutable list rather than EMPTY's list. In every case the
        // caller receives its own ArrayList, so adding or removing entries never touches the
        // cached snapshot.
        if (hero == null) return new ArrayList<>();

        // 复用统一快照缓存，返回其副本。
        return new ArrayList<>(snapshot(hero).allHooks);
    }
    
    /**
     * Call this whenever a hook source is added, removed or changed. The epoch is bumped before
     * the caches are cleared, so a snapshot being built at that moment fails its epoch check and
     * is not stored.
     */
    public static void invalidateListenerCache() {
        // 递增全局 epoch，并显式清空两层缓存引用，
        // 让下一次读取无需比较旧快照内容，直接重建。
        mutationEpoch.incrementAndGet();
        spriteCache = null;
        logicCache = null;
    }

    // ===== 类型化 Hook 收集 =====

    static <H extends GameHook> List<H> collectCharHooks(Char target, Class<H> type) {
        // Same as the three-argument form with includeBlobs set to false.
        return collectCharHooks(target, type, false);
    }

    /**
     * Returns the target's hooks of the given type. A null target gets Collections.emptyList(),
     * which is immutable, while other results are new ArrayLists. Buffs come first, in buffs()
     * order. A hero then gets every other hook from its snapshot. For a hero the includeBlobs flag
     * has no effect, because the snapshot already contains level blobs.
     */
    static <H extends GameHook> List<H> collectCharHooks(Char target, Class<H> type, boolean includeBlobs) {
        if (target == null) return Collections.emptyList();

        ArrayList<H> out = new ArrayList<>();

        // 所有 Char 都遍历 buffs
        for (Buff b : target.buffs()) {
            // isInstance plus cast filters by runtime type, so a Buff that does not implement type
            // is skipped rather than throwing.
            if (type.isInstance(b)) out.add(type.cast(b));
        }

        // For a Hero, the snapshot is consulted in addition to buffs().
        if (target instanceof Hero) {
            // Hero 分支复用监听器快照，跳过上面已收集的 Buff。
            for (GameHook hook : snapshot((Hero) target).allHooks) {
                // collectListeners also adds hero buffs to the snapshot. Skipping Buff instances
                // here keeps them from appearing twice.
                if (!(hook instanceof Buff)) {
                    if (type.isInstance(hook)) out.add(type.cast(hook));
                }
            }
        } else if (includeBlobs && Dungeon.level != null && Dungeon.level.blobs != null) {
            // 非 Hero 且显式要求时，遍历当前 level 的 blobs
            for (Object o : Dungeon.level.blobs.values().toArray()) {
                // Blobs are read from a toArray copy of the level's blob map values, like the
                // other level sources.
                if (type.isInstance(o)) out.add(type.cast(o));
            }
        }

        return out;
    }

    /**
     * Each attempt collects from scratch. It returns on the first snapshot whose concurrentAnomaly
     * flag is clear. The three listed exceptions are swallowed and retried, and null is returned
     * after the third failure.
     */
    private static HookSnapshot collectListenersWithRetry(Hero hero, Object currentLevel, float now, long epochBefore) {
        // 遍历期间若发生并发 add/remove，快照会被标记为 concurrentAnomaly；最多尝试 3 次。
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                ArrayList<GameHook> collected = collectListeners(hero);
                HookSnapshot snap = new HookSnapshot(collected, hero, currentLevel, now, epochBefore);
                // A snapshot flagged as anomalous is dropped, and the loop tries again.
                if (!snap.concurrentAnomaly) return snap;
            } catch (ConcurrentModificationException | IndexOutOfBoundsException | NullPointerException ignored) {
                // 并发修改导致的遍历异常：重试
            }
        }
        return null;
    }

    /**
     * The same hooks list is reused on every attempt. Only the HookSnapshot construction is
     * retried, and null tells spriteFrameSnapshot to fall back to the logic snapshot.
     */
    private static HookSnapshot buildFrameSnapshotWithRetry(List<GameHook> hooks, Hero hero, Object currentLevel, float now, long epoch) {
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                HookSnapshot snap = new HookSnapshot(hooks, hero, currentLevel, now, epoch);
                if (!snap.concurrentAnomaly) return snap;
            } catch (ConcurrentModificationException | IndexOutOfBoundsException | NullPointerException ignored) {
                // 出现异常时重试，全部失败则由调用方退回逻辑快照。
            }
        }
        return null;
    }

    /**
     * Builds the raw hook list in a fixed order. The order is: carried items with their embedded
     * wand or modules, relics, active traits, hero buffs, the level itself, blobs, custom tiles,
     * then custom walls. Duplicates are not removed here.
     */
    private static ArrayList<GameHook> collectListeners(Hero hero) {
        ArrayList<GameHook> listeners = new ArrayList<>();
        if (hero.belongings != null) {
            // When the inventory is lost, only items whose keptThroughLostInventory() returns true
            // are considered. Relics, traits and buffs below are not filtered this way.
            boolean lostInvent = hero.belongings.lostInventory();
            // Filtering into a separate list first means the trinket, staff and firearm checks
            // below only see items that survived the lost-inventory rule.
            ArrayList<Item> items = new ArrayList<>();
            for (Item item : hero.belongings) {
                if (item == null) continue;
                // lostInventory 语义以 Item 自己的 keptThroughLostInventory() 为准。
                if (!lostInvent || item.keptThroughLostInventory()) {
                    items.add(item);
                }
            }

            // Each match is removed from this list. As a result, each entry of activeTrinkets lets
            // through at most one carried trinket.
            ArrayList<EquipTrinket> activeTrinkets = hero.belongings.activeTrinkets();
            for (Item item : items) {
                // 物品本身即 Hook
                if (item instanceof GameHook) {
                    // 饰品 Hook 必须走 activeTrinkets() 白名单，未激活的饰品不生效。
                    if (item instanceof EquipTrinket && !activeTrinkets.remove(item)) continue;
                    // The check above only covers EquipTrinket. Any other item that implements
                    // GameHook is added unconditionally.
                    listeners.add((GameHook) item);
                }

                // MagesStaff 内嵌法杖的 Hook
                if (item instanceof MagesStaff) {
                    // The staff's wand is added even when the staff itself is not a GameHook.
                    // wand() is called twice, once for the type test and once for the add.
                    MagesStaff staff = (MagesStaff) item;
                    if (staff.wand() instanceof GameHook) {
                        listeners.add((GameHook) staff.wand());
                    }
                }
                // Firearm 内嵌 Modules 的 Hook
                if (item instanceof Firearm) {
                   // Modules are only inspected on Firearm items that survived the lost-inventory
                   // filter.
                   Firearm firearm = (Firearm) item;
                       if (firearm.modules != null) {
                           // 遍历副本，防止并发遍历
                           for (Object module : firearm.modules.toArray()) {
                               // Modules that are not GameHook instances are skipped silently.
                               if (module instanceof GameHook) listeners.add((GameHook) module);
                           }
                       }
                }

            }
            
            // Relics
            // 遍历副本
            if (hero.belongings.relics != null) {
                // Relics are read from a toArray copy of the list and are not subject to the
                // lost-inventory filter.
                for (Object o : hero.belongings.relics.toArray()) {
                    if (o instanceof GameHook) listeners.add((GameHook) o);
                }
            }
            
            // Traits
            if (hero.belongings.traits != null) {
                // 遍历副本
                for (Object o : hero.belongings.traits.toArray()) {
                    // Every entry of traits is cast to Trait before any type test.
                    Trait trait = (Trait) o;
                    // Null traits and traits whose isActive() is false contribute nothing to this
                    // snapshot. A trait that changes state only takes effect after the next
                    // rebuild.
                    if (trait == null || !trait.isActive()) continue;
                    // 仅收集处于激活状态的 Trait
                    if (trait instanceof GameHook) listeners.add((GameHook) trait);
                }
            }
        }
        
        // Buffs
        for (Buff buff : hero.buffs()) {
            // Buffs are iterated directly from buffs(). An exception during that loop is caught by
            // the retry wrappers.
            if (buff instanceof GameHook) listeners.add((GameHook) buff);
        }
        
        // Level objects
        if (Dungeon.level != null) {
            // Level Listener
            if (Dungeon.level instanceof GameHook) listeners.add((GameHook) Dungeon.level);
            
            // Blobs
            if (Dungeon.level.blobs != null) {
                // 遍历副本
                for (Object blob : Dungeon.level.blobs.values().toArray()) {
                    // Only blob values that implement GameHook are kept. Map keys are ignored.
                    if (blob instanceof GameHook) listeners.add((GameHook) blob);
                }
            }
            // Custom tiles
            // 遍历副本
            if (Dungeon.level.customTiles != null) {
                // Custom tiles that do not implement GameHook are skipped.
                for (Object tile : Dungeon.level.customTiles.toArray()) {
                    if (tile instanceof GameHook) {
                        listeners.add((GameHook) tile);
                    }
                }
            }
            // Walls - CustomWalls
            // 遍历副本
            if (Dungeon.level.customWalls != null) {
                // Custom walls are handled the same way as custom tiles: copied, type-tested, then
                // appended last.
                for (Object wall : Dungeon.level.customWalls.toArray()) {
                    if (wall instanceof GameHook) {
                        listeners.add((GameHook) wall);
                    }
                }
            }
        }
        
        // The returned list is new and owned by the caller. snapshot() wraps it in a HookSnapshot.
        return listeners;
    }

    // 瞄准信息颜色载荷
    public static class AimingColors {
        /**
         * Mutable payload passed through triggerAimingColors. Colors are held as int values and
         * each has a separate float alpha.
         */
        public int lineColor;
        public int dotColor;
        public int reticleColor;
        public float lineAlpha;
        public float dotAlpha;
        public float reticleAlpha;
        /**
         * Arguments map in order to the line, dot and reticle colors, then the line, dot and
         * reticle alphas.
         */
        public AimingColors(int line, int dot, int reticle, float la, float da, float ra) {
            this.lineColor = line; this.dotColor = dot; this.reticleColor = reticle;
            this.lineAlpha = la; this.dotAlpha = da; this.reticleAlpha = ra;
        }
    }

    public static class FirearmIndicatorState {
        /**
         * Boxed so it can stay null, unlike the badge colors, which always hold an int value.
         */
        public Integer reticleColor = null;
        public String leftBadgeText = null;
        /**
         * Both badge colors start at 0xFFFFFFFF, and both badge texts start as null.
         */
        public int leftBadgeColor = 0xFFFFFFFF;
        public String rightBadgeText = null;
        public int rightBadgeColor = 0xFFFFFFFF;
    }

    /**
     * Result type of tryOverrideMobMove.
     */
    public enum MoveOverride {
        PASS,
        MOVED,
        BLOCKED
    }

    public enum GrassLoot {
        SEED,
        DEW
    }

    /**
     * Classification returned by killSourceOf. OTHER is also the fallback when no hero exists or
     * the cause is null.
     */
    public enum KillSource {
        HERO_MELEE,
        HERO_MISSILE,
        HERO_GUN,
        HERO_WAND,
        ALLY,
        OTHER
    }

    // 埃菲尔铁塔区域定义
    public static class EiffelTowerRect { 
        /**
         * Zone centre as a flat cell index, which is also the key used to replace, remove and
         * update zones.
         */
        public int centerCell; 
        /**
         * Stored and updated through updateEiffelTowerDuration. Nothing in this file counts it
         * down or expires a zone.
         */
        public int duration; 
        public int minX, maxX, minY, maxY; 
        
        public EiffelTowerRect(int centerCell, int duration) { 
            // Default size 5, which gives a radius of 2 and a 5x5 box.
            this(centerCell, duration, 5); 
        } 

        /**
         * Converts the centre cell to x,y using the current level width and stores an inclusive
         * square box. The radius is max(1, size/2), so size 5 or 4 gives 5x5 and size 2 or 1 gives
         * 3x3. Example: width 10, centre 45, size 5 gives cx=5, cy=4, x 3..7 and y 2..6. Without a
         * level, all four bounds keep their default of 0.
         */
        public EiffelTowerRect(int centerCell, int duration, int size) { 
            this.centerCell = centerCell;
            this.duration = duration;
            if (Dungeon.level != null) { 
                int w = Dungeon.level.width(); 
                int cx = centerCell % w; 
                int cy = centerCell / w; 
                int r = Math.max(1, size / 2); 
                this.minX = cx - r; this.maxX = cx + r; 
                // The box is not clamped to the map, so near an edge it simply extends past cells
                // that do not exist.
                this.minY = cy - r; this.maxY = cy + r; 
            } 
        } 
        
        /**
         * Decodes the cell with the width at the time of the call and tests the inclusive box.
         * Returns false when there is no level.
         */
        public boolean contains(int cell) { 
            if (Dungeon.level == null) return false; 
            int w = Dungeon.level.width(); 
            int x = cell % w; 
            int y = cell / w; 
            return x >= minX && x <= maxX && y >= minY && y <= maxY; 
        } 
    } 
    /**
     * Shared mutable list of zones. Every method in this file that reads or changes it
     * synchronizes on the list itself, and other code touching it should do the same.
     */
    public static ArrayList<EiffelTowerRect> activeEiffelTowers = new ArrayList<>(); 
    
    // 埃菲尔铁塔区域内禁止斜向移动的规则
    private static final MovementRule EIFFEL_MOVEMENT_RULE = GameHooks::isEiffelTowerRestricted;

    static {
        // Runs once when the class is loaded, so the movement rule is offered to MovementRules
        // before any zone exists.
        ensureMovementRuleRegistered();
    }

    public static void ensureMovementRuleRegistered() { 
        // addEiffelTower calls this again each time a zone is added.
        MovementRules.register(EIFFEL_MOVEMENT_RULE); 
    } 

    public static void addEiffelTower(int centerCell, int duration) { 
        // Uses the default size of 5.
        addEiffelTower(centerCell, duration, 5); 
    } 

    public static void addEiffelTower(int centerCell, int duration, int size) { 
        // Registration is requested again before the lock is taken.
        ensureMovementRuleRegistered(); 
        synchronized(activeEiffelTowers) { 
            // Removing any zone with the same centre first means a centre has at most one zone.
            // Re-adding replaces its size and duration. Java monitors are reentrant, so the nested
            // synchronized in removeEiffelTower does not deadlock.
            removeEiffelTower(centerCell); 
            activeEiffelTowers.add(new EiffelTowerRect(centerCell, duration, size)); 
        } 
    } 

    /**
     * Removes only the first zone with this centre. The break right after remove(i) avoids
     * continuing with shifted indices.
     */
    public static void removeEiffelTower(int centerCell) { 
        synchronized(activeEiffelTowers) { 
            for (int i = 0; i < activeEiffelTowers.size(); i++) { 
                if (activeEiffelTowers.get(i).centerCell == centerCell) { 
                    activeEiffelTowers.remove(i); 
                    break; 
                } 
            } 
        } 
    } 

    /**
     * Changes only the first zone with this centre. If no zone matches, nothing happens.
     */
    public static void updateEiffelTowerDuration(int centerCell, int duration) { 
        synchronized(activeEiffelTowers) { 
            for (EiffelTowerRect rect : activeEiffelTowers) { 
                if (rect.centerCell == centerCell) { 
                    rect.duration = duration; 
                    break; 
                } 
            } 
        } 
    } 

    /**
     * True when any zone's box contains the cell.
     */
    public static boolean isInEiffelTower(int cell) { 
        synchronized(activeEiffelTowers) { 
            if (activeEiffelTowers.isEmpty()) return false; 
            for (EiffelTowerRect rect : activeEiffelTowers) { 
                if (rect.contains(cell)) return true; 
            } 
            return false; 
        } 
    } 

    /**
     * Plays the step animation only for a visible character making a single orthogonal step that
     * starts and ends inside the same zone, when the hero can see either cell.
     */
    public static void onEiffelStep(Char ch, int from, int to) { 
        if (ch == null || Dungeon.level == null) return; 
        // Characters with invisible > 0 produce no animation.
        if (ch.invisible > 0) return; 
        
        int w = Dungeon.level.width(); 
        // Manhattan distance on the grid. With width 10, a step from 23 to 24 gives 1+0=1 and
        // passes, while 23 to 34 gives 1+1=2 and returns. A row wrap such as 29 to 30 gives 9+1=10
        // and also returns.
        int diff = Math.abs(from % w - to % w) + Math.abs(from / w - to / w); 
        if (diff != 1) return; // 确保是单步移动 
        
        // The range check comes before heroFOV is indexed, so out-of-range cells return here
        // instead of throwing.
        if (from < 0 || to < 0 || from >= Dungeon.level.length() || to >= Dungeon.level.length()) return; 
        // 起点和终点都不在视野内时不播放动画
        if (!Dungeon.level.heroFOV[from] && !Dungeon.level.heroFOV[to]) return; 
        
        boolean inside = false; 
        synchronized(activeEiffelTowers) { 
            for (EiffelTowerRect rect : activeEiffelTowers) { 
                // Both cells must lie in one zone. A step between two touching zones does not
                // animate.
                if (rect.contains(from) && rect.contains(to)) { 
                    inside = true; 
                    break; 
                } 
            } 
        } 
        
        if (inside) {
            com.obletra.shatteredpixeldungeon.scenes.GameScene.eiffelStep(from, to);
        }
    } 

    /**
     * The MovementRule registered above. It returns true only for a diagonal move where either
     * endpoint lies in any zone. Example with width 10: 23 to 34 changes both column (3 to 4) and
     * row (2 to 3), so it is diagonal, while 23 to 24 is not.
     */
    public static boolean isEiffelTowerRestricted(int from, int to) { 
        synchronized(activeEiffelTowers) { 
            if (activeEiffelTowers.isEmpty() || Dungeon.level == null) return false; 
            int w = Dungeon.level.width(); 
            // A move counts as diagonal when both column and row change, regardless of distance.
            boolean isDiagonal = (from % w != to % w) && (from / w != to / w); 
            if (!isDiagonal) return false; 
            for (EiffelTowerRect rect : activeEiffelTowers) { 
                if (rect.contains(from) || rect.contains(to)) return true; 
            } 
            return false; 
        } 
    } 

    // 最近一次移动方向（默认向南）；提供扇区判定 
    public static int lastMovedDx = 0, lastMovedDy = 1;
    /**
     * Restores the default direction (0,1).
     */
    public static void resetLastMovedDir() {
        lastMovedDx = 0;
        lastMovedDy = 1;
    }
    /**
     * Tests whether target (tx,ty) lies in a narrow cone from (cx,cy) along direction (dx,dy). The
     * target's own centre and a zero direction both count as inside. Example: direction (1,0),
     * target offset (5,1) gives cos 5/sqrt(26) ≈ 0.981 and fails, while offset (10,1) gives about
     * 0.995 and passes.
     */
    public static boolean isInSector(int cx, int cy, int tx, int ty, int dx, int dy) { 
        if (tx == cx && ty == cy) return true; 
        if (dx == 0 && dy == 0) return true; 
        double vx = tx - cx, vy = ty - cy; 
        double dot = vx*dx + vy*dy; 
        // Rejects targets behind or exactly perpendicular before any square root. Since v and d
        // are non-zero past the earlier checks, the division below is also safe.
        if (dot <= 0) return false; 
        double v = Math.sqrt(vx*vx + vy*vy); 
        double d = Math.sqrt((double) dx*dx + (double) dy*dy); 
        double cosv = dot / (v*d); 
        // 约 10° 半角
        return cosv >= 0.9848; 
    }

    // =========================================================================================
    //  核心控制流 Hook (Dispatcher)
    // =========================================================================================

    // --- Combat ---
    // 英雄受到的伤害被拦截时的一次性标记
    private static boolean lastHeroDamageIntercepted = false;

    /**
     * These three only set, clear or read the flag. consumeInterceptedHit reads and clears it in
     * one call.
     */
    public static void markHeroDamageIntercepted() { lastHeroDamageIntercepted = true; }
    public static void clearHeroDamageIntercepted() { lastHeroDamageIntercepted = false; }
    public static boolean isHeroDamageIntercepted() { return lastHeroDamageIntercepted; }
    /** 一次性读取：目标为英雄且标记已设置时返回 true；无论结果都复位标记 */
    public static boolean consumeInterceptedHit(com.obletra.shatteredpixeldungeon.actors.Char defender) {
        // Only a hero defender can consume a true result. The flag is still cleared below for any
        // defender, so a hit on another character discards a pending mark.
        boolean res = (defender == Dungeon.hero) && lastHeroDamageIntercepted;
        lastHeroDamageIntercepted = false;
        return res;
    }

    /**
     * The checks run in order. The hero itself counts. Any MissileWeapon or SpellCard counts
     * whoever holds it. Other items count if they are carried, and a wand also counts if it is
     * mounted in a carried MagesStaff. A Buff counts if it targets the hero. A Class object counts
     * if its fully qualified name contains "trinket_u". Everything else is false.
     */
    public static boolean isHeroSource(Object src) {
        if (src == Dungeon.hero) return true;
        if (src instanceof Item) {
            if (src instanceof MissileWeapon || src instanceof SpellCard) return true;
            Hero hero = Dungeon.hero;
            if (hero == null || hero.belongings == null) return false;
            // contains is checked before the staff scan, so a loose wand in the bag is found
            // without looping.
            if (hero.belongings.contains((Item) src)) return true;
            if (src instanceof Wand) {
                // Wand 可能嵌入 MagesStaff
                for (Item i : hero.belongings) {
                    if (i instanceof MagesStaff && ((MagesStaff) i).wand() == src) return true;
                }
            }
        }
        if (src instanceof Buff) {
            Buff b = (Buff) src;
            return b.target == Dungeon.hero;
        }
        if (src instanceof Class) {
            // Matches any class whose name contains that package segment, for example one under
            // items.trinket_u.
            return ((Class<?>) src).getName().contains("trinket_u");
        }
        return false;
    }

    public static boolean isCrystalNecklaceEquippedAndHighEnergy(Hero hero, Object src) {
        // All four conditions short-circuit. isHighEnergy runs only when the hero has a necklace
        // and src is non-null.
        return hero != null && src != null && hero.hasCrystalNecklace() && CrystalNecklace.isHighEnergy(src);
    }

    /**
     * Order of checks matters: Bullet is tested before MissileWeapon, and a Wand must pass
     * isHeroSource. Then the hero, any Weapon, an Enchantment or the equipped weapon is refined
     * using attackingWeapon(). For example, cause == hero while a MissileWeapon is the attacking
     * weapon gives HERO_MISSILE. Allied characters give ALLY. When no hero exists, every cause
     * returns OTHER.
     */
    public static KillSource killSourceOf(Object cause) {
        Hero hero = Dungeon.hero;
        if (hero == null || cause == null) return KillSource.OTHER;
        if (cause instanceof Bullet) return KillSource.HERO_GUN;
        if (cause instanceof MissileWeapon) return KillSource.HERO_MISSILE;
        // A wand that fails isHeroSource keeps falling through and usually ends at OTHER.
        if (cause instanceof Wand && isHeroSource(cause)) return KillSource.HERO_WAND;
        if (cause instanceof Firearm) return KillSource.HERO_GUN;
        if (cause == hero || cause instanceof Weapon || cause instanceof Weapon.Enchantment
                || (hero.belongings != null && cause == hero.belongings.weapon())) {
            if (hero.belongings != null) {
                KindOfWeapon w = hero.belongings.attackingWeapon();
                if (w instanceof Bullet) return KillSource.HERO_GUN;
                if (w instanceof com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon) return KillSource.HERO_MISSILE;
            }
            return KillSource.HERO_MELEE;
        }
        // An allied Char other than the hero becomes ALLY. Enemies and neutral characters end as
        // OTHER.
        if (cause instanceof Char && ((Char) cause) != hero && ((Char) cause).alignment == Char.Alignment.ALLY) {
            return KillSource.ALLY;
        }
        return KillSource.OTHER;
    }

    /**
     * 英雄失去 HP 时触发
     */
    public static void triggerHeroHPLost(Hero hero, Object source, int damage) {
        // This and the combat methods below are one-line forwards to CombatHooks. They keep the
        // argument order, and where they return something it is CombatHooks' result.
        CombatHooks.triggerHeroHPLost(hero, source, damage);
    }
    public static void triggerHeroRemovedHP(Hero hero, Char enemy, int dmg) {
        CombatHooks.triggerHeroRemovedHP(hero, enemy, dmg);
    }

    /**
     * 触发对敌伤害变换。
     */
    public static int triggerDamageDealt(Hero hero, Char enemy, int dmg) {
        return CombatHooks.triggerDamageDealt(hero, enemy, dmg);
    }

    public static float triggerEvasion(Hero hero, float evasion) {
        return CombatHooks.triggerEvasion(hero, evasion);
    }

    public static void triggerHeroKill(Hero hero, Char victim) {
        CombatHooks.triggerHeroKill(hero, victim);
    }
    // 敌人被击杀时分发
    public static void triggerEnemyKilled(Char victim, Object cause) {
        CombatHooks.triggerEnemyKilled(victim, cause);
    }

    public static int triggerWeaponHit(Weapon weapon, Char attacker, Char defender, int damage) {
        return CombatHooks.triggerWeaponHit(weapon, attacker, defender, damage);
    }

    public static void triggerMissileHit(com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon missile, Char attacker, Char defender) {
        CombatHooks.triggerMissileHit(missile, attacker, defender);
    }

    public static void triggerWandHit(com.obletra.shatteredpixeldungeon.items.wands.Wand wand, Char attacker, Char defender, int damage) {
        CombatHooks.triggerWandHit(wand, attacker, defender, damage);
    }

    public static void triggerDanmakuHit(com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard card, com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, Char defender, int damage, boolean phantom) {
        CombatHooks.triggerDanmakuHit(card, hero, defender, damage, phantom);
    }

    public static float triggerWeaponChargeTime(Hero hero, Weapon weapon, float baseCharge) {
        return CombatHooks.triggerWeaponChargeTime(hero, weapon, baseCharge);
    }

    public static int triggerDamageTaken(Hero hero, Object source, int damage) {
        return CombatHooks.triggerDamageTaken(hero, source, damage);
    }

    public static int triggerBleedFallDamage(Hero hero, int damage) {
        return CombatHooks.triggerBleedFallDamage(hero, damage);
    }
    
    public static void triggerHeroDealtDamage(Hero hero, Char target, int damage) {
        CombatHooks.triggerHeroDealtDamage(hero, target, damage);
    }

    public static int triggerHeroDefend(Hero hero, Char attacker, int damage) {
        return CombatHooks.triggerHeroDefend(hero, attacker, damage);
    }
    
    public static void triggerHeroDodge(Hero hero, Char attacker) {
        CombatHooks.triggerHeroDodge(hero, attacker);
    }

    public static boolean triggerCharDie(Char target, Object cause) {
        return CombatHooks.triggerCharDie(target, cause);
    }

    public static int triggerFinalDamage(Char target, Object source, int damage) {
        return CombatHooks.triggerFinalDamage(target, source, damage);
    }

    // --- Stats ---
    public static int triggerShieldAbsorption(Char target, Object source, int dmg) {
        return CombatHooks.triggerShieldAbsorption(target, source, dmg);
    }

    public static int triggerShieldingValue(Char target, int shielding) {
        return CombatHooks.triggerShieldingValue(target, shielding);
    }

    // --- ExtraHP (额外HP) ---
    public static int getExtraHP(Char target) {
        return CombatHooks.getExtraHP(target);
    }

    public static void triggerExtraHPAdded(Char target, int amount) {
        CombatHooks.triggerExtraHPAdded(target, amount);
    }

    public static void triggerExtraHPLost(Char target, int lost) {
        CombatHooks.triggerExtraHPLost(target, lost);
    }

    public static int triggerModifyHPDamage(Char target, Object source, int damage) {
        return CombatHooks.triggerModifyHPDamage(target, source, damage);
    }

    public static void triggerMaxHPReduced(Char target, int amount) {
        CombatHooks.triggerMaxHPReduced(target, amount);
    }

    /**
     * 为指定单位增加ExtraHP；目标为空或数量不为正时忽略。
     */
    public static void addExtraHP(Char target, int amount) {
        // Non-positive amounts and null targets are ignored without calling Char.
        if (target == null || amount <= 0) return;
        target.addExtraHP(amount);
    }

    /**
     * 减少指定单位的ExtraHP，返回实际减少量。
     */
    public static int reduceExtraHP(Char target, int amount) {
        // Returns 0 without touching the target for a null target or non-positive amount.
        // Otherwise it returns whatever Char.reduceExtraHP reports.
        if (target == null || amount <= 0) return 0;
        return target.reduceExtraHP(amount);
    }

    public static int reduceMaxHP(Char target, int amount) {
        // Guarded the same way as reduceExtraHP, returning 0 for null or non-positive input.
        if (target == null || amount <= 0) return 0;
        return target.reduceMaxHP(amount);
    }

    /**
     * 触发最低HP调整。
     */
    public static int triggerMinHP(Char ch) {
        return CombatHooks.triggerMinHP(ch);
    }

    // --- Movement & Alignment ---
    public static boolean isDisplacementImmune(Char target, Object source) {
        return CombatHooks.isDisplacementImmune(target, source);
    }

    public static void triggerKnockbackCollision(Char target, Object source) {
        CombatHooks.triggerKnockbackCollision(target, source);
    }

    public static boolean triggerPreventKnockback(Char target, Object source) {
        return CombatHooks.triggerPreventKnockback(target, source);
    }

    public static void triggerHeroCrit(Hero hero, Char target) {
        CombatHooks.triggerHeroCrit(hero, target);
    }

    // --- Ally 相关 ---
    public static int triggerAllyAttack(Char ally, Char target, int damage) {
        return CombatHooks.triggerAllyAttack(ally, target, damage);
    }
    public static void triggerAllyDealtDamage(Char ally, Char target, int damage) {
        CombatHooks.triggerAllyDealtDamage(ally, target, damage);
    }

    public static boolean tryInterceptEnemyRangedPhysical(Char attacker, Hero defender, float dmgMulti, float dmgBonus) {
        return CombatHooks.tryInterceptEnemyRangedPhysical(attacker, defender, dmgMulti, dmgBonus);
    }

    public static boolean isInterceptHitGuaranteed(Char attacker, Char defender) {
        return CombatHooks.isInterceptHitGuaranteed(attacker, defender);
    }

    // =========================================================================================
    //  离散事件/能力 Hook
    // =========================================================================================

    // --- Firearm & Bullet (枪械与子弹物理) ---
    public static String triggerFirearmSound(Hero hero, Firearm firearm, String baseSound) {
        // This and the firearm methods below forward unchanged to FirearmHooks. Each passes in a
        // base value and returns the possibly modified one.
        return FirearmHooks.triggerFirearmSound(hero, firearm, baseSound);
    }

    public static void triggerFirearmMuzzleFlash(Hero hero, Firearm firearm) {
        FirearmHooks.triggerFirearmMuzzleFlash(hero, firearm);
    }

    public static com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle triggerFirearmFireStyle(Hero hero, Firearm firearm, com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle baseStyle) {
        return FirearmHooks.triggerFirearmFireStyle(hero, firearm, baseStyle);
    }

    public static com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle triggerFirearmReloadStyle(Hero hero, Firearm firearm, com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle baseStyle) {
        return FirearmHooks.triggerFirearmReloadStyle(hero, firearm, baseStyle);
    }

    public static boolean triggerFirearmReload(Hero hero, Firearm firearm) {
        return FirearmHooks.triggerFirearmReload(hero, firearm);
    }

    public static int triggerFirearmMaxAmmo(Hero hero, Firearm firearm, int maxAmmo) {
        return FirearmHooks.triggerFirearmMaxAmmo(hero, firearm, maxAmmo);
    }

    public static float triggerFirearmFiringSpeed(Hero hero, Firearm firearm, float fireSpeed) {
        return FirearmHooks.triggerFirearmFiringSpeed(hero, firearm, fireSpeed);
    }

    public static int triggerFirearmBulletDamage(Hero hero, Firearm firearm, int bulletDamage) {
        return FirearmHooks.triggerFirearmBulletDamage(hero, firearm, bulletDamage);
    }

    public static int triggerFirearmBulletImage(Hero hero, Firearm firearm, int bulletImage) {
        return FirearmHooks.triggerFirearmBulletImage(hero, firearm, bulletImage);
    }

    public static int triggerFirearmBulletTrail(Hero hero, Firearm firearm, int trajType) {
        return FirearmHooks.triggerFirearmBulletTrail(hero, firearm, trajType);
    }

    public static int triggerFirearmMeleeDamage(Hero hero, Firearm firearm, int baseDamage) {
        return FirearmHooks.triggerFirearmMeleeDamage(hero, firearm, baseDamage);
    }

    public static float triggerFirearmSpreadAngle(Hero hero, Firearm firearm, float spreadAngle) {
        return FirearmHooks.triggerFirearmSpreadAngle(hero, firearm, spreadAngle);
    }

    public static float triggerFirearmMinSpreadAngle(Hero hero, Firearm firearm, float minAngle) {
        return FirearmHooks.triggerFirearmMinSpreadAngle(hero, firearm, minAngle);
    }

    public static float triggerFirearmMaxSpreadAngle(Hero hero, Firearm firearm, float maxAngle) {
        return FirearmHooks.triggerFirearmMaxSpreadAngle(hero, firearm, maxAngle);
    }

    public static float triggerFirearmReloadSpeed(Hero hero, Firearm firearm, float reloadSpeed) {
        return FirearmHooks.triggerFirearmReloadSpeed(hero, firearm, reloadSpeed);
    }

    public static float triggerFirearmRecoilAngle(Hero hero, Firearm firearm, float recoilAngle) {
        return FirearmHooks.triggerFirearmRecoilAngle(hero, firearm, recoilAngle);
    }

    public static float triggerFirearmDecaySpeed(Hero hero, Firearm firearm, float decaySpeed) {
        return FirearmHooks.triggerFirearmDecaySpeed(hero, firearm, decaySpeed);
    }

    public static float triggerFirearmMovePenalty(Hero hero, Firearm firearm, float movePenalty) {
        return FirearmHooks.triggerFirearmMovePenalty(hero, firearm, movePenalty);
    }

    public static int triggerFirearmNoiseRange(Hero hero, Firearm firearm, int noiseRange) {
        return FirearmHooks.triggerFirearmNoiseRange(hero, firearm, noiseRange);
    }

    public static int triggerFirearmSTRReq(Hero hero, Firearm firearm, int strReq) {
        return FirearmHooks.triggerFirearmSTRReq(hero, firearm, strReq);
    }

    public static int triggerFirearmDR(Hero hero, int DR) {
        return FirearmHooks.triggerFirearmDR(hero, DR);
    }

    public static AimingColors triggerAimingColors(Hero hero, Firearm firearm, AimingColors baseColors) {
        return FirearmHooks.triggerAimingColors(hero, firearm, baseColors);
    }

    public static FirearmIndicatorState triggerFirearmIndicator(Hero hero, Firearm firearm) {
        return FirearmHooks.triggerFirearmIndicator(hero, firearm);
    }

    public static boolean triggerBulletHitCell(Hero hero, Bullet bullet, int cell, Char ch, Callback callback) {
        return FirearmHooks.triggerBulletHitCell(hero, bullet, cell, ch, callback);
    }
    public static boolean triggerBulletHitCell(Hero hero, Bullet bullet, int cell, Char ch) {
        // Convenience overload that forwards a null callback.
        return triggerBulletHitCell(hero, bullet, cell, ch, null);
    }

    public static void triggerFirearmReloaded(Hero hero, Firearm firearm) {
        FirearmHooks.triggerFirearmReloaded(hero, firearm);
    }

    // --- Movement & World (移动与场地) ---
    public static boolean triggerStep(Hero hero) {
        // Movement and field methods from here forward to MovementAndFieldHooks.
        return MovementAndFieldHooks.triggerStep(hero);
    }

    public static void triggerHeroMoved(Hero hero) {
        MovementAndFieldHooks.triggerHeroMoved(hero);
    }

    public static void triggerCharMove(Char ch, int newPos) {
        // Uses ch.pos as the old position, so this overload is only correct before the character's
        // pos is updated. With a null character, newPos is passed as both positions.
        int oldPos = ch != null ? ch.pos : newPos;
        MovementAndFieldHooks.triggerCharMove(ch, oldPos, newPos);
    }

    public static void triggerCharMove(Char ch, int oldPos, int newPos) {
        MovementAndFieldHooks.triggerCharMove(ch, oldPos, newPos);
    }

    public static float triggerSpeed(Hero hero, float speed) {
        return MovementAndFieldHooks.triggerSpeed(hero, speed);
    }

    public static float triggerActionTimeScale(Char ch, float timeScale) {
        return MovementAndFieldHooks.triggerActionTimeScale(ch, timeScale);
    }

    public static int triggerViewDistance(Hero hero, int viewDistance) {
        // The two view-distance methods share one evaluator. The final boolean is true for the
        // current distance and false for the base distance.
        return MovementAndFieldHooks.evalViewDistance(hero, viewDistance, true);
    }

    public static int triggerBaseViewDistance(Hero hero, int baseViewDistance) {
        return MovementAndFieldHooks.evalViewDistance(hero, baseViewDistance, false);
    }

    public static void postProcessHeroFOV(boolean[] fieldOfView) {
        // Short form passes no transparency array, -1 as the base distance and 1 as the view
        // distance.
        MovementAndFieldHooks.postProcessHeroFOV(fieldOfView, null, -1, 1);
    }

    public static void postProcessHeroFOV(boolean[] fieldOfView, boolean[] transparentCells, int baseViewDist, int viewDistance) {
        MovementAndFieldHooks.postProcessHeroFOV(fieldOfView, transparentCells, baseViewDist, viewDistance);
    }

    public static boolean triggerTrapTrigger(Hero hero, com.obletra.shatteredpixeldungeon.levels.traps.Trap trap, int pos) {
        return MovementAndFieldHooks.triggerTrapTrigger(hero, trap, pos);
    }

    public static boolean triggerPreserveTallGrass(Char trampler, int pos) {
        return MovementAndFieldHooks.triggerPreserveTallGrass(trampler, pos);
    }

    public static float triggerGrassLootChance(Char trampler, GrassLoot type, float baseChance) {
        return MovementAndFieldHooks.triggerGrassLootChance(trampler, type, baseChance);
    }

    public static boolean stopsEnemyBeamAt(int cell) {
        return MovementAndFieldHooks.stopsEnemyBeamAt(cell);
    }

    public static MoveOverride tryOverrideMobMove(Mob mob, int targetCell, boolean closer) {
        return MovementAndFieldHooks.tryOverrideMobMove(mob, targetCell, closer);
    }

    public static boolean canHeroPhaseThrough(Hero hero, int step) {
        return MovementAndFieldHooks.canHeroPhaseThrough(hero, step);
    }

    public static boolean isPhasableCrystalCell(Hero hero, int cell) {
        // 保持兼容命名，内部统一走新命名
        return canHeroPhaseThrough(hero, cell);
    }

    public static float onHeroPhaseStep(Hero hero, int step, float totTime) {
        return MovementAndFieldHooks.onHeroPhaseStep(hero, step, totTime);
    }

    public static void onDisplacementInField(Char ch, Object source) {
        MovementAndFieldHooks.onDisplacementInField(ch, source);
    }

    // --- Inner Armor (内甲) ---
    public static void setCurrentAttacker(Char attacker) {
        // Inner-armor, element, wand, drop, buff, interaction and healing methods from here
        // forward to WorldAndElementalHooks.
        WorldAndElementalHooks.setCurrentAttacker(attacker);
    }

    public static Char getCurrentAttacker() {
        return WorldAndElementalHooks.getCurrentAttacker();
    }

    public static InnerArmor.DamageType resolveInnerArmorDamageType(Char attacker) {
        return WorldAndElementalHooks.resolveInnerArmorDamageType(attacker);
    }

    public static int triggerInnerArmorDR(Hero hero, Char attacker) {
        return WorldAndElementalHooks.triggerInnerArmorDR(hero, attacker);
    }
    public static void triggerInnerArmorTakeDamage(Hero hero, Char attacker, int amount) {
        WorldAndElementalHooks.triggerInnerArmorTakeDamage(hero, attacker, amount);
    }

    // --- Resist & Element (元素与抗性) ---
    public static float triggerResistModifier(Hero hero, Class<?> effect, float modifier) {
        return WorldAndElementalHooks.triggerResistModifier(hero, effect, modifier);
    }

    public static float triggerElementIntensityConversion(Hero hero, String elemHash, Object source, float intensity) {
        return WorldAndElementalHooks.triggerElementIntensityConversion(hero, elemHash, source, intensity);
    }

    public static float triggerElementLayerConversion(Hero hero, String elemHash, Object source, float layerValue) {
        return WorldAndElementalHooks.triggerElementLayerConversion(hero, elemHash, source, layerValue);
    }

    public static void processBlobReactions(Blob blob) {
        WorldAndElementalHooks.processBlobReactions(blob);
    }

    // --- Wand (魔杖) ---
    public static float triggerWandZapTime(Hero hero, Wand wand, float time) {
        return WorldAndElementalHooks.triggerWandZapTime(hero, wand, time);
    }

    public static boolean shouldPreventInvisDispelOnWandCast(Char user, Wand wand) {
        return WorldAndElementalHooks.shouldPreventInvisDispelOnWandCast(user, wand);
    }

    public static int triggerWandChargesPerCast(Hero hero, Wand wand, int chargesPerCast) {
        return WorldAndElementalHooks.triggerWandChargesPerCast(hero, wand, chargesPerCast);
    }

    public static void triggerWandCast(Hero hero, Wand wand) {
        WorldAndElementalHooks.triggerWandCast(hero, wand);
    }

    
    public static boolean triggerWandEcho(Hero hero, Wand wand, Ballistica bolt) {
        return WorldAndElementalHooks.triggerWandEcho(hero, wand, bolt);
    }
    
    public static void triggerAfterWandEcho(Hero hero, Wand wand, Ballistica bolt) {
        WorldAndElementalHooks.triggerAfterWandEcho(hero, wand, bolt);
    }

    public static int triggerSpellDamage(Hero hero, Wand wand, Char target, int damage) {
        return WorldAndElementalHooks.triggerSpellDamage(hero, wand, target, damage);
    }

    // --- Drop & Resource (掉落与资源) ---
    public static void triggerMobDrop(Hero hero, Mob mob, ArrayList<Item> loot) {
        WorldAndElementalHooks.triggerMobDrop(hero, mob, loot);
    }

    public static void triggerDewCollected(Hero hero) {
        WorldAndElementalHooks.triggerDewCollected(hero);
    }

    public static boolean triggerCloverCheck() {
        return WorldAndElementalHooks.triggerCloverCheck();
    }

    // --- Buff & Status (状态效果) ---
    public static float triggerBuffDuration(Char target, Class<? extends Buff> buffClass, float duration) {
        return WorldAndElementalHooks.triggerBuffDuration(target, buffClass, duration);
    }

    // --- Inventory & Interact (背包与交互) ---
    public static void triggerHeroAct(Hero hero) {
        WorldAndElementalHooks.triggerHeroAct(hero);
    }

    
    
    public static boolean triggerTileInteract(Hero hero, int cell) {
        return WorldAndElementalHooks.triggerTileInteract(hero, cell);
    }

    public static boolean triggerBuffAdd(Char target, Buff buff) {
        return WorldAndElementalHooks.triggerBuffAdd(target, buff);
    }

    public static boolean triggerBuffAffect(Char target, Buff existing) {
        return WorldAndElementalHooks.triggerBuffAffect(target, existing);
    }

    public static void triggerSpriteUpdate(HeroSprite heroSprite) {
        WorldAndElementalHooks.triggerSpriteUpdate(heroSprite);
    }
    
    /**
     * Character sprite color reset hook.
     */
    public static void triggerSpriteResetColor(Char ch, com.obletra.shatteredpixeldungeon.sprites.CharSprite sprite) {
        WorldAndElementalHooks.triggerSpriteResetColor(ch, sprite);
    }
    
    public static void triggerItemThrowLanded(Hero hero, Item item, int cell, boolean returned) {
        WorldAndElementalHooks.triggerItemThrowLanded(hero, item, cell, returned);
    }

    // --- Helper Methods (辅助方法) ---
    public static int triggerHealing(Char target, int amount) {
        return WorldAndElementalHooks.triggerHealing(target, amount);
    }
    
    public static boolean canNaturalRegen(Hero hero) {
        return WorldAndElementalHooks.canNaturalRegen(hero);
    }
    
    /**
     * 敌方光束终点交由 MirrorCoatingBuff 裁剪。
     */
    public static PointF clipEnemyBeamEndpoint(int fromCell, int toCell, PointF defaultFrom, PointF defaultTo) {
        // Forwards beam endpoints straight to MirrorCoatingBuff. The default points are handed
        // along with the cells.
        return MirrorCoatingBuff.clipBeamEndpoint(fromCell, toCell, defaultFrom, defaultTo);
    }

    public static boolean tryBeginProjectileVisualIntercept(Char attacker, int targetCell, boolean magic) {
        // This and the three methods below forward projectile and beam intercept events for an
        // attacker to VectorInversionBlob.
        return VectorInversionBlob.tryBeginVisualIntercept(attacker, targetCell, magic);
    }

    public static void onProjectileGateReached(Char attacker, float missileX, float missileY) {
        VectorInversionBlob.onVisualGateReached(attacker, missileX, missileY);
    }

    public static void runProtectedInterceptCallback(Char attacker, com.watabou.utils.Callback finalCallback) {
        // Forwards the attacker and the final callback. When the callback runs is left to
        // VectorInversionBlob.
        VectorInversionBlob.runInterceptedMagicCallback(attacker, finalCallback);
    }

    public static PointF tryBeginBeamIntercept(Char attacker, int cell, PointF from, PointF to) {
        return VectorInversionBlob.tryBeginBeamIntercept(attacker, cell, from, to);
    }

    public static boolean consumeRecentBeamVisualIntercept(Char attacker) {
        return VectorInversionBlob.consumeRecentBeamVisualIntercept(attacker);
    }

}
