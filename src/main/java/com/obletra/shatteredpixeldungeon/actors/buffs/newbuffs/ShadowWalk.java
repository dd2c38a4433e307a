/*
 * An invisibility variant lasting 28 turns. canPassCell decides which cells noclip movement may
 * cross. When the buff ends, detach settles the hero: a hero over a pit falls in. A hero left in a
 * solid or invalid cell, or sharing a cell with another character, is moved to the nearest valid
 * landing found by breadth-first search. Being inside a wall also costs damage equal to the depth.
 * On locked levels with a living boss, landings are limited to cells reachable from the boss. As a
 * Hero.Doom, a death it causes ends the run with its own message.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotionVfx;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.utils.BArray;
import com.watabou.utils.PathFinder;

import java.util.ArrayDeque;

public class ShadowWalk extends Invisibility implements Hero.Doom {

    // 持续时间（回合）/ Duration in turns
    public static final float DURATION = 28f;

    /**
     * Set while the parent detach runs, so a nested call to detach only detaches and cannot settle
     * the hero a second time.
     */
    private boolean settlingOnDetach = false;

    @Override
    public int icon() {
        return super.icon();
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 27);
    }

    @Override
    public float iconFadePercent() {
        // 渐渐变淡 / Gradually fades out
        return Math.max(0, (DURATION - visualcooldown()) / DURATION);
    }

    @Override
    public void fx(boolean on) {
        super.fx(on);
        if (Gdx.app == null) return;  // 无 libGDX 环境时跳过 / Skip when no libGDX context
        if (target == null || target.sprite == null) return;

        if (on) {
            EnhancedPotionVfx.attachShadowWalk(target);
        } else {
            EnhancedPotionVfx.detachShadowWalk(target);
        }
    }

    /**
     * 在当前地图上，判定一个格子是否可以被 Shadow Walk 的 noclip 移动穿过。
     *
     * 规则：
     * - 普通关卡：地图内的格子都允许穿过。
     * - Boss 关卡或上锁关卡：更保守，拒绝非法英雄位置和特定地形。
     */
    public static boolean canPassCell(Level level, int cell) {
        if (level == null) return false;
        // Out-of-range indices and cells outside the map border are never passable, on any level.
        if (cell < 0 || cell >= level.length()) return false;
        if (!level.insideMap(cell)) return false;

        // boss 关或上锁关的保守策略
        if (Dungeon.bossLevel() || level.locked) {
            // On boss or locked levels, cells the hero may not stand on are refused, as are locked
            // or crystal doors; on locked levels, exits are refused too.
            if (level.invalidHeroPos(cell)) return false;
            int terr = level.map[cell];
            if (terr == Terrain.LOCKED_DOOR || terr == Terrain.CRYSTAL_DOOR) return false;
            if (level.locked && (terr == Terrain.EXIT || terr == Terrain.UNLOCKED_EXIT)) return false;

            // 锁定关：墙格至少需要两个可站立的正交相邻格
            if (level.locked && level.solid[cell]) {
                // Example: on a locked level, a wall cell with only one orthogonal neighbour the
                // hero could stand on is refused, while one with two or more is allowed.
                int passable = 0;
                for (int off : PathFinder.NEIGHBOURS4) {
                    int n = cell + off;
                    if (n < 0 || n >= level.length()) continue;
                    if (!level.solid[n] && !level.invalidHeroPos(n)) passable++;
                }
                if (passable < 2) return false;
            }
        }

        return true;
    }

    /**
     * Shadow Walk 结束时要脱离影像状态，必须有机会把英雄“安全安置”，避免卡墙/卡人。
     */
    @Override
    public void detach() {
        if (settlingOnDetach) {
            super.detach();
            return;
        }

        settlingOnDetach = true;
        // The host is kept in a local before the parent detach, and all settling works on it.
        Char host = target;
        super.detach();
        settlingOnDetach = false;

        if (!(host instanceof Hero) || !host.isAlive()) return;
        if (Dungeon.level == null) return;
        // Settling moves sprites and refreshes vision, so it runs only while the game scene is
        // active.
        if (!(ObleTraDungeon.scene() instanceof GameScene)) return;

        Hero hero = (Hero) host;
        Level level = Dungeon.level;
        int pos = hero.pos;

        // 结束时位于深渊上：按坠落处理
        if (level.pit[pos] && !level.solid[pos] && !hero.flying) {
            // The fall handles the hero from here, so no relocation follows.
            Chasm.heroFall(pos);
            return;
        }

        // A cell the hero may not legally occupy is treated like a wall, even if it is not solid.
        boolean inSolid = level.solid[pos] || level.invalidHeroPos(pos);

        boolean overlapped = false;
        for (Char ch : Actor.chars()) {
            if (ch != hero && ch.pos == pos) {
                overlapped = true;
                break;
            }
        }
        // A free, standable cell needs no settling.
        if (!inSolid && !overlapped) return;

        if (level.solid[pos]) {
            // Example: ending inside a wall at depth 4 deals 4 damage; at depth 0 it still deals
            // 1.
            int dmg = Math.max(1, Dungeon.depth);
            hero.damage(dmg, this);
            GLog.w(Messages.get(this, "wall_crush", dmg));
        }

        // The wall damage may have killed the hero, and then no move is made.
        if (!hero.isAlive()) return;

        int safe = findNearestSafeCell(level, pos, hero);
        // When no landing exists (-1), the hero stays where they are.
        if (safe == -1 || safe == pos) return;

        // 滑动到安全格 / Slide the sprite to the safe cell
        hero.sprite.move(pos, safe);
        hero.move(safe);
        CellEmitter.get(safe).burst(Speck.factory(7), 4);
        // Vision is recomputed because the hero's position changed outside a normal move.
        Dungeon.observe();
    }

    private static int findNearestSafeCell(Level level, int origin, Hero hero) {
        boolean[] passable = null;

        // boss 关额外限制：只能落在“能从 boss 位置走到”的区域
        if (level.locked) {
            for (Mob m : level.mobs) {
                if (m.isAlive() && m.properties().contains(Char.Property.BOSS)) {
                    // Pits count as traversable for the flood fill from the boss; the distance map
                    // is then turned into a mask of every cell the boss can reach.
                    passable = BArray.or(level.passable, level.pit, null);
                    PathFinder.buildDistanceMap(m.pos, passable);
                    passable = new boolean[level.length()];
                    for (int i = 0; i < level.length(); i++) {
                        passable[i] = PathFinder.distance[i] < Integer.MAX_VALUE;
                    }
                    break;
                }
            }
        }

        // 第一遍：尽量避开坑洞（更安全）/ Prefer non-pit cells first (safer)
        int best = bfsSafeCell(level, origin, hero, passable, true);
        if (best != -1) return best;

        // 第二遍：坑不可用就允许落坑 / If pits are not possible, allow them as fallback
        return bfsSafeCell(level, origin, hero, passable, false);
    }

    /**
     * Breadth-first search over every in-map cell through eight neighbours, whatever the terrain.
     * It returns the first valid landing other than the origin, which is the nearest by step
     * count, or -1 when none exists.
     */
    private static int bfsSafeCell(Level level, int origin, Hero hero, boolean[] passable, boolean avoidPits) {
        boolean[] visited = new boolean[level.length()];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        visited[origin] = true;
        queue.add(origin);

        while (!queue.isEmpty()) {
            int c = queue.poll();

            if (c != origin && isValidLanding(level, c, hero, passable, avoidPits)) {
                return c;
            }

            for (int offset : PathFinder.NEIGHBOURS8) {
                int n = c + offset;
                // Marking a cell when it is queued keeps each cell in the queue at most once.
                if (n < 0 || n >= level.length() || visited[n]) continue;
                if (!level.insideMap(n)) continue;
                visited[n] = true;
                queue.add(n);
            }
        }
        return -1;
    }

    private static boolean isValidLanding(Level level, int cell, Hero hero, boolean[] passable, boolean avoidPits) {
        if (!level.insideMap(cell)) return false;
        if (level.solid[cell] || level.invalidHeroPos(cell)) return false;

        // 必须能站得住（可通行或可回避的地形）
        if (!level.passable[cell] && !level.avoid[cell]) return false;

        // Pits are refused in the first pass unless the hero flies; the second pass allows them.
        if (avoidPits && level.pit[cell] && !hero.flying) return false;

        if (passable != null && !passable[cell]) return false;

        Char ch = Actor.findChar(cell);
        // A cell holding the hero itself still counts as free.
        return ch == null || ch == hero;
    }

    @Override
    public void onDeath() {
        // Records this buff as the cause of death before the death message is logged.
        Dungeon.fail(this);
        GLog.n(Messages.get(this, "ondeath"));
    }
}
