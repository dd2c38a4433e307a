/*
 * Pulls every living non-hero, non-ally character within Chebyshev distance 3 of a cell toward
 * that cell, then damages and paralyzes them. planPulls collects targets, sorts the movable ones
 * nearest-first and gives each a destination from findPullDestination, which checks candidates
 * with canLandAt against a shared reserved set so no two characters land on one cell. apply
 * paralyzes targets that stay put and animates each planned pull with Pushing, whose callback runs
 * resolvePullImpact; without an on-screen sprite the impact resolves at once.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Pushing;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.particles.SparkParticle;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** 旋风效果：将范围内的敌人拉向中心。 */
public final class WhirlwindEffect {

    private WhirlwindEffect() {}

    /** 
    为范围内（切比雪夫距离 3 以内）的敌人规划拉拽落点。
    离中心越近的敌人越先确定落点。
    落点必须比原位置更靠近中心。 */
    static Map<Char, Integer> planPulls(int cell, ArrayList<Char> allTargetsOut) {
        int width = Dungeon.level.width();
        int height = Dungeon.level.height();
        // A cell index splits into x = cell % width and y = cell / width; with width 32, cell 70
        // is (6, 2).
        int cx = cell % width;
        int cy = cell / width;

        ArrayList<Char> movable = new ArrayList<>();
        // Cells of characters that will not move; these seed the reserved set so no one is pulled
        // onto them.
        HashSet<Integer> staticOccupied = new HashSet<>(); // 其他固定占格

        for (Char ch : Actor.chars()) {
            if (ch == null || !ch.isAlive()) continue;
            // For a character at (9, 4) and center (6, 2), max(3, 2) = 3, so it is still a target.
            boolean isTarget = ch != Dungeon.hero && ch.alignment != Char.Alignment.ALLY
                    && Math.max(Math.abs(ch.pos % width - cx), Math.abs(ch.pos / width - cy)) <= 3;

            if (!isTarget) {
                staticOccupied.add(ch.pos); // 英雄、盟友及范围外的角色视为固定占格
                continue;
            }

            // Unmovable targets are reported too, so apply can paralyze the ones that get no move.
            if (allTargetsOut != null) allTargetsOut.add(ch);

            // 位于中心、被定身、不可移动的目标以及泥沼巨蟒的躯体不会被拉动
            if (ch.pos == cell || ch.rooted || ch.properties().contains(Char.Property.IMMOVABLE) || MudAnaconda.isPart(ch)) {
                staticOccupied.add(ch.pos);
                continue;
            }
            movable.add(ch);
        }

        // 离中心最近的目标优先确定落点
        Collections.sort(movable, new Comparator<Char>() {
            @Override
            public int compare(Char a, Char b) {
                // Sorts by level distance, with ties broken by trueDistance, so inner enemies
                // claim the cells nearest the center before outer ones search.
                int da = Dungeon.level.distance(a.pos, cell);
                int db = Dungeon.level.distance(b.pos, cell);
                if (da != db) return Integer.compare(da, db);
                return Float.compare(Dungeon.level.trueDistance(a.pos, cell), Dungeon.level.trueDistance(b.pos, cell));
            }
        });

        HashSet<Integer> reserved = new HashSet<>(staticOccupied);
        Map<Char, Integer> pullMoves = new HashMap<>();

        for (Char ch : movable) {
            int dest = findPullDestination(ch, cell, width, height, cx, cy, reserved);
            if (dest == -1 || dest == ch.pos) {
                // A character left in place keeps its own cell reserved, so later characters
                // cannot be planned onto it.
                reserved.add(ch.pos);
                continue;
            }
            reserved.add(dest);
            pullMoves.put(ch, dest);
        }

        return pullMoves;
    }

    /** 播放旋风特效，拉拽范围内的敌人并结算撞击伤害与麻痹。
    返回实际发生位移的敌人及其落点。 */
    public static Map<Char, Integer> apply(final int cell, final Object damageSource) {
        EnhancedPotionVfx.playWhirlwind(cell);

        ArrayList<Char> allTargets = new ArrayList<>();
        Map<Char, Integer> pullMoves = planPulls(cell, allTargets);

        // 未被拉动的目标直接麻痹 2 回合
        for (Char ch : allTargets) {
            // Only unmoved targets are paralyzed here; pulled ones get paralysis in
            // resolvePullImpact, and only if they survive the damage.
            if (!pullMoves.containsKey(ch)) {
                Paralysis.prolong(ch, Paralysis.class, 2f);
            }
        }

        // 执行视觉拉拽与逻辑落点结算
        for (Map.Entry<Char, Integer> entry : pullMoves.entrySet()) {
            final Char ch = entry.getKey();
            // Captured before the animation because ch.pos changes only when resolvePullImpact
            // runs.
            final int oldPos = ch.pos;
            final int dest = entry.getValue();

            // With no sprite in a scene there is nothing to animate, so the move and damage
            // resolve immediately.
            if (ch.sprite == null || ((CharSprite)ch.sprite).parent == null) {
                resolvePullImpact(ch, dest, damageSource);
            } else {
                if (Dungeon.level.heroFOV[oldPos]) {
                    CellEmitter.get(oldPos).burst(Speck.factory(7), 4);
                }
                // The position update is deferred to the callback passed to Pushing, so ch.pos
                // still reads oldPos until that callback runs.
                Actor.add(new Pushing(ch, oldPos, dest, new Callback() {
                    @Override public void call() {
                        resolvePullImpact(ch, dest, damageSource);
                    }
                }));
            }
        }

        return pullMoves;
    }

    /** 拉拽结束后移动到落点，并施加撞击伤害与麻痹。 */
    private static void resolvePullImpact(Char ch, int dest, Object damageSource) {
        // A character that died in the meantime is not moved or damaged.
        if (!ch.isAlive()) return;
        ch.pos = dest;
        Dungeon.level.occupyCell(ch);
        if (ch.isActive()) {
            // Damage scales with depth using integer division: at scalingDepth 5 the range is 4 to
            // 11, at 10 it is 7 to 16.
            int dmg = Random.NormalIntRange(2 + Dungeon.scalingDepth()/2, 6 + Dungeon.scalingDepth());
            ch.damage(dmg, damageSource);
            
            // Checked again because the damage may have killed the character.
            if (ch.isActive()) Paralysis.prolong(ch, Paralysis.class, 2f);
            
            if (ch.sprite != null && ((CharSprite)ch.sprite).parent != null && Dungeon.level.heroFOV[dest]) {
                CellEmitter.center(dest).burst(com.obletra.shatteredpixeldungeon.effects.particles.SparkParticle.FACTORY, 6);
            }
        }
    }

    /** 为单个敌人寻找拉拽落点：先沿通向中心的弹道从远到近尝试，
    失败则在中心周围搜索可直线到达且更靠近中心的格子。首领最多移动 2 格。
    找不到时返回 -1。 */
    private static int findPullDestination(Char ch, int center, int width, int height, int cx, int cy, HashSet<Integer> reserved) {
        int curDist = Dungeon.level.distance(ch.pos, center);
        if (curDist <= 0) return -1;

        // 1 沿弹道从最远处往回寻找
        Ballistica ray = new Ballistica(ch.pos, center, Ballistica.STOP_TARGET | Ballistica.STOP_SOLID | Ballistica.IGNORE_SOFT_SOLID);
        // Bosses can be pulled at most 2 cells along the ray; scanning from maxPull down to 1
        // takes the candidate nearest the center first.
        int maxPull = ch.properties().contains(Char.Property.BOSS) ? Math.min(2, ray.dist) : ray.dist;
        for (int idx = maxPull; idx >= 1; idx--) {
            int cand = ray.path.get(idx);
            // A candidate must be strictly closer to the center than the current cell.
            if (Dungeon.level.distance(cand, center) >= curDist) continue;
            if (canLandAt(ch, cand, reserved)) return cand;
        }

        // 2 在中心周围 7x7 范围内搜索（最大位移：首领 2，其他 6）
        int stepLimit = ch.properties().contains(Char.Property.BOSS) ? 2 : 6;
        int best = -1;
        int bestDist = curDist;
        float bestTrueDist = Float.MAX_VALUE;

        for (int dy = -3; dy <= 3; dy++) {
            int ny = cy + dy;
            // Rows and columns on the map edge are skipped.
            if (ny <= 0 || ny >= height - 1) continue;

            for (int dx = -3; dx <= 3; dx++) {
                int nx = cx + dx;
                if (nx <= 0 || nx >= width - 1) continue;

                int cand = nx + ny * width;
                int dCenter = Dungeon.level.distance(cand, center);
                if (dCenter >= curDist) continue;
                if (Dungeon.level.distance(ch.pos, cand) > stepLimit) continue;

                if (!canLandAt(ch, cand, reserved)) continue;

                // 落点必须能沿直线无阻挡到达
                Ballistica check = new Ballistica(ch.pos, cand, Ballistica.STOP_TARGET | Ballistica.STOP_SOLID | Ballistica.IGNORE_SOFT_SOLID);
                // The cell counts as reachable only if a ray from the character stops exactly on
                // it.
                if (check.collisionPos != cand) continue;

                float td = Dungeon.level.trueDistance(cand, center);
                // Because bestDist starts at curDist, only strictly closer cells win; among equal
                // level distances the smaller trueDistance wins.
                if (dCenter < bestDist || (dCenter == bestDist && td < bestTrueDist)) {
                    bestDist = dCenter;
                    bestTrueDist = td;
                    best = cand;
                }
            }
        }

        return best;
    }

    /** 检查落点是否可用：在地图内、非实体、未被占用，且地形适合该角色。 */
    private static boolean canLandAt(Char ch, int cell, HashSet<Integer> reserved) {
        if (!Dungeon.level.insideMap(cell) || Dungeon.level.solid[cell]) return false;
        if (reserved.contains(cell)) return false;
        // Pits accept only flying characters, and LARGE characters also need openSpace.
        if (Dungeon.level.pit[cell] && !ch.flying) return false;
        if (Char.hasProp(ch, Char.Property.LARGE) && !Dungeon.level.openSpace[cell]) return false;
        // Fliers may land on any non-solid, unreserved cell; others need a passable or avoid cell.
        return ch.flying || Dungeon.level.passable[cell] || Dungeon.level.avoid[cell];
    }
}
