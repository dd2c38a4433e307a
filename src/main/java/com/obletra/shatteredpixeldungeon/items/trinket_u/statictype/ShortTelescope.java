/*
 * Adds one tile of view distance to the hero while equipped, then trims the extra ring that this
 * bonus exposes so that only cells pointing toward hostile characters inside that ring stay
 * visible. postProcessHeroFOV recomputes the unboosted view and passes it to
 * applyFrontierAndNotify. That method gathers the enemies in the ring, narrows fieldOfView through
 * filterExtraFrontier, and plays a wave effect for enemies that were not in the ring on the
 * previous pass. collectCones builds and merges the direction cones, and both the filter and
 * dedupeWaveCells use it. Equipping, unequipping and nearby hostile movement force Dungeon.observe
 * and a fog refresh so the trimmed view is rebuilt.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.ShortTelescopeFX;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.ShortTelescopeRaster;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.ShadowCaster;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 短视望远镜：装备期间视距 +1。
 *
 * <p>额外露出的外圈（不在基底视野内的格子）只保留朝向敌人的锥形区域；
 * 新进入该外圈的敌人会触发一次定向光波特效（{@link ShortTelescopeFX}）。
 */
public class ShortTelescope extends StaticTrinket implements MovementHook {

    {image = 3;}

    /** 上一次已处于额外露出外圈内的敌人 id，用于避免重复播放光波。 */
    private final transient HashSet<Integer> revealedFrontierIds = new HashSet<>();

    /** revealedFrontierIds 所属的楼层；换层时需清空。 */
    private transient Object observedLevel;

    /** 不含视距加成的基底视野，用于筛出额外露出的外圈。 */
    private transient boolean[] shortTelescopeBaseFov = new boolean[0];

    @Override
    public void activate(Char ch) {
        // 装上时清空已露出敌人名单
        revealedFrontierIds.clear();
        // Binding the id set to the current level means applyFrontierAndNotify clears it again
        // only after a floor change.
        observedLevel = Dungeon.level;
        // 立即刷新视野与迷雾
        if (ch instanceof Hero && Dungeon.hero == ch && Dungeon.level != null && GameScene.scene != null) {
            // The refresh runs only for the current hero and only while a scene exists.
            Dungeon.observe();
            GameScene.updateFog();
        }
    }

    @Override
    protected void onDetach() {
        super.onDetach();
        // Clearing the set and unbinding the level makes the next equip start fresh, so every
        // enemy in the ring counts as new and gets a wave.
        revealedFrontierIds.clear();
        observedLevel = null;
        // 卸下时同样刷新视野与迷雾
        if (Dungeon.hero != null && Dungeon.level != null) {
            Dungeon.observe();
            GameScene.updateFog();
        }
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    @Override
    public int modifyViewDistance(Hero hero, int currentViewDistance) {
        // Example: a view distance of 8 becomes 9 while equipped; when unequipped the input is
        // returned unchanged.
        return isEquipped(hero) ? currentViewDistance + 1 : currentViewDistance;
    }

    @Override
    public boolean isBonusViewDistanceOnly() {
        return true;
    }

    @Override
    public void postProcessHeroFOV(Hero hero, boolean[] fieldOfView, boolean[] blocking, int baseViewDist,
            int senseRadius, int lastMovedDx, int lastMovedDy) {
        // Every early return leaves fieldOfView exactly as the boosted cast produced it.
        if (hero == null || Dungeon.level == null || blocking == null || baseViewDist < 1 || !isEquipped(hero)) return;

        int w = Dungeon.level.width();
        int h = Dungeon.level.height();
        // hero.pos is a row-major index: with width 32, pos 70 gives column 6, row 2.
        int cx = hero.pos % w;
        int cy = hero.pos / w;

        // 重新计算不含视距加成的基底视野
        if (shortTelescopeBaseFov.length != fieldOfView.length) {
            // The buffer is kept between calls and reallocated only when the map size changes.
            shortTelescopeBaseFov = new boolean[fieldOfView.length];
        }
        // Casting from the same center with baseViewDist gives the view the hero would have
        // without the telescope; any cell in fieldOfView but not here belongs to the extra ring.
        ShadowCaster.castShadow(cx, cy, w, shortTelescopeBaseFov, blocking, baseViewDist);

        // 感知半径内的可发现格也计入基底视野
        if (senseRadius > 1) {
            int[][] rounding = ShadowCaster.rounding;
            // The cap keeps s, and so every rounding[s][...] lookup below, at 20 or less.
            int s = Math.min(senseRadius, 20);
            for (int y = Math.max(0, cy - s); y <= Math.min(h - 1, cy + s); y++) {
                int dy = Math.abs(cy - y);
                int left;
                // When the rounded half-width for this row is below the row offset it is used
                // directly; otherwise left scans down from s to the first offset whose rounded
                // value is at least this row's, and that offset becomes the half-width.
                if (rounding[s][dy] < dy) {
                    left = cx - rounding[s][dy];
                } else {
                    left = s;
                    while (rounding[s][left] < rounding[s][dy]) left--;
                    left = cx - left;
                }
                // right mirrors left about cx, and both ends are clamped to the map so rows near
                // an edge are cut rather than spilling into the next row.
                int right = Math.min(w - 1, cx + cx - left);
                left = Math.max(0, left);
                int pos = left + y * w;
                int count = right - left + 1;
                for (int k = 0; k < count; k++) {
                    // Only cells the level marks discoverable join the base view; other cells in
                    // the radius can still count as ring cells if the boosted cast reached them.
                    if (Dungeon.level.discoverable[pos + k]) {
                        shortTelescopeBaseFov[pos + k] = true;
                    }
                }
            }
        }

        // The base view must be complete before this call, because every ring test is fieldOfView
        // true and baseFov false.
        applyFrontierAndNotify(hero, cx, cy, w, h, fieldOfView, shortTelescopeBaseFov, baseViewDist);
    }

    /** 以英雄为顶点、指向某个敌人的锥形方向。 */
    private static final class DirCone {
        /**
         * angle is the atan2 direction from hero to enemy in radians on the grid, halfSpan is the
         * cone's half-width in radians, and cell is the enemy that created the cone.
         */
        final double angle;
        final double halfSpan;
        final int cell;

        DirCone(double angle, double halfSpan, int cell) {
            this.angle = angle;
            this.halfSpan = halfSpan;
            this.cell = cell;
        }
    }

    /** 为每个敌人格生成锥形；方向与已有锥形过近的敌人合并到已有锥形中。 */
    private static ArrayList<DirCone> collectCones(int hx, int hy, int w, int maxLen, int[] enemyCells) {
        ArrayList<DirCone> cones = new ArrayList<>();
        // A null input yields no cones, which filterExtraFrontier treats as hiding the whole ring.
        if (enemyCells == null) return cones;

        for (int cell : enemyCells) {
            // Cells outside [0, maxLen) and the hero's own cell are skipped, since neither gives a
            // usable direction.
            if (cell < 0 || cell >= maxLen) continue;
            int ex = cell % w;
            int ey = cell / w;
            if (ex == hx && ey == hy) continue;

            double ang = Math.atan2(ey - hy, ex - hx);
            // 每格 16 像素
            double distPx = Math.hypot(ex - hx, ey - hy) * DungeonTilemap.SIZE;
            double halfSpan = ShortTelescopeRaster.halfSpanRad(distPx);
            boolean merged = false;
            for (DirCone prev : cones) {
                // Enemies merge when their angular gap is within 1.05 times the wider half span;
                // the earlier cone is kept as is and the later enemy neither widens it nor adds a
                // cell. Example: an existing cone at 0 with half span 0.3 and a new enemy at 0.3
                // with half span 0.2 give a gap of 0.3, which is at most 0.315, so they merge.
                if (Math.abs(wrapAngle(ang - prev.angle)) <= Math.max(halfSpan, prev.halfSpan) * 1.05) {
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                cones.add(new DirCone(ang, halfSpan, cell));
            }
        }
        return cones;
    }

    /** 按方向去重后的敌人格（每个锥形取其首个敌人）。 */
    public static int[] dedupeWaveCells(int hx, int hy, int w, int maxLen, int[] enemyCells) {
        // The order of enemyCells decides which enemy represents each direction.
        ArrayList<DirCone> cones = collectCones(hx, hy, w, maxLen, enemyCells);
        int[] out = new int[cones.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = cones.get(i).cell;
        }
        return out;
    }

    /**
     * 把额外露出（在 fieldOfView 中但不在 baseFov 中）的格子限制在敌人方向的锥形内，
     * 没有敌人时全部隐藏。返回按方向去重后的敌人格。
     */
    public static int[] filterExtraFrontier(int hx, int hy, int w, int h, boolean[] fieldOfView, boolean[] baseFov,
            int[] enemyCells) {
        // Null or mismatched arrays leave fieldOfView untouched and yield an empty result.
        if (fieldOfView == null || baseFov == null || fieldOfView.length != baseFov.length) return new int[0];

        // Limiting the scan to w*h keeps the column and row math inside the map even if the array
        // is longer.
        int len = Math.min(w * h, fieldOfView.length);
        ArrayList<DirCone> cones = collectCones(hx, hy, w, len, enemyCells);
        for (int i = 0; i < len; i++) {
            if (!fieldOfView[i] || baseFov[i]) continue;
            // With no cones, every ring cell is hidden, so the bonus tile only shows when an enemy
            // stands in the ring.
            if (cones.isEmpty()) {
                fieldOfView[i] = false;
                continue;
            }
            int tx = i % w;
            int ty = i / w;
            if (tx == hx && ty == hy) continue;

            double ang = Math.atan2(ty - hy, tx - hx);
            boolean lit = false;
            for (DirCone cone : cones) {
                // The 0.02 radian margin keeps cells on a cone's edge lit; each enemy's own cell
                // has a gap of 0 and stays visible.
                if (Math.abs(wrapAngle(ang - cone.angle)) <= cone.halfSpan + 0.02) {
                    lit = true;
                    break;
                }
            }
            if (!lit) {
                fieldOfView[i] = false;
            }
        }
        int[] out = new int[cones.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = cones.get(i).cell;
        }
        return out;
    }

    /** 把角度规整到 [-π, π)。 */
    private static double wrapAngle(double a) {
        // Java's % keeps the sign of the dividend, so negative results need the shift below.
        // Example: 3π/2 gives (5π/2) % 2π = π/2, returned as -π/2; -3π/2 gives -π/2, shifted to
        // 3π/2, returned as π/2.
        a = (a + Math.PI) % (2 * Math.PI);
        if (a < 0.0) {
            a += 2 * Math.PI;
        }
        return a - Math.PI;
    }

    public void applyFrontierAndNotify(Hero hero, int hx, int hy, int w, int h, boolean[] fieldOfView,
            boolean[] baseFov, int baseDistTiles) {
        // Ids are tracked per level; a floor change clears them so ids remembered on the old floor
        // cannot suppress waves.
        if (Dungeon.level != observedLevel) {
            revealedFrontierIds.clear();
            observedLevel = Dungeon.level;
        }

        // 处于额外露出外圈内的敌对角色
        ArrayList<Char> edgeEnemies = new ArrayList<>();
        // Enemies are gathered before filterExtraFrontier changes fieldOfView; only living,
        // non-invisible hostile characters standing in the ring count.
        for (Char ch : Actor.chars()) {
            if (ch != hero && ch.isAlive() && ch.invisible == 0 && EquipTrinket.isHostileTarget(ch) && ch.pos >= 0
                    && ch.pos < fieldOfView.length && fieldOfView[ch.pos] && !baseFov[ch.pos]) {
                edgeEnemies.add(ch);
            }
        }

        int[] allCells = new int[edgeEnemies.size()];
        HashSet<Integer> nowIds = new HashSet<>();
        ArrayList<Integer> newEnemyCells = new ArrayList<>();
        for (int i = 0; i < edgeEnemies.size(); i++) {
            Char ch = edgeEnemies.get(i);
            allCells[i] = ch.pos;
            nowIds.add(ch.id());
            // An enemy is new when its id was not in the ring set of the previous pass.
            if (!revealedFrontierIds.contains(ch.id())) {
                newEnemyCells.add(ch.pos);
            }
        }

        // The call narrows fieldOfView in place; each enemy's own cell stays lit because it lies
        // on its cone's axis.
        filterExtraFrontier(hx, hy, w, h, fieldOfView, baseFov, allCells);
        // Without a scene the ring is still trimmed, but the id set is left as it was and no wave
        // plays.
        if (GameScene.scene == null) return;

        // Replacing the set instead of adding to it means an enemy that leaves the ring and later
        // re-enters counts as new and gets another wave.
        revealedFrontierIds.clear();
        revealedFrontierIds.addAll(nowIds);

        // 仅对新出现的敌人播放光波
        if (!newEnemyCells.isEmpty()) {
            int[] newCellsArr = new int[newEnemyCells.size()];
            for (int i = 0; i < newCellsArr.length; i++) {
                newCellsArr[i] = newEnemyCells.get(i);
            }
            // Only new enemies are merged by direction, so a new enemy behind one already in the
            // ring still gets its own wave.
            int[] waveTargets = dedupeWaveCells(hx, hy, w, fieldOfView.length, newCellsArr);
            if (waveTargets.length > 0) {
                ShortTelescopeFX.show(hero, baseDistTiles, waveTargets);
            }
        }
    }

    @Override
    public void onCharMove(Char ch, int fromCell, int toCell) {
        Hero hero = Dungeon.hero;
        if (hero == null || Dungeon.level == null || ch == null || ch == hero || !ch.isAlive()) return;
        if (GameScene.scene == null || !isEquipped(hero)) return;
        if (!EquipTrinket.isHostileTarget(ch)) return;

        // 敌人在可能影响视野的范围内移动，或已处于额外露出外圈时，刷新视野
        int reach = Math.max(hero.viewDistance, 8) + 4;
        // Example: viewDistance 6 gives a reach of 12, and 10 gives 14; either endpoint within
        // reach, or a move by an enemy already in the ring, triggers a full observe and fog
        // update.
        int dTo = Dungeon.level.distance(hero.pos, toCell);
        int dFrom = Dungeon.level.distance(hero.pos, fromCell);
        if (Math.min(dTo, dFrom) <= reach || revealedFrontierIds.contains(ch.id())) {
            Dungeon.observe();
            GameScene.updateFog();
        }
    }
}
