/*
 * Draws a laser weapon's charge-up aiming overlay as a group of stretched single-colour images,
 * then resolves the shot. The constructor builds every image hidden and calls initTrajectory,
 * which fixes the aim axis from the hero to the first solid cell toward the target, plays the
 * charge sounds and quick-targets the first character on the path. Each frame, update follows the
 * hero sprite and redraws the whole grid through updateTacticalGrid. For CONVERGE_DURATION seconds
 * the cone narrows and the camera shakes; after that the overlay stays locked and pulsing until
 * another caller invokes fireNow. fireNow hides the overlay, adds a beam, damages the characters
 * in a cone, grants a shield or healing, ends the hero's turn and calls onComplete.
 * cancelAndErase, or a dead hero, removes the group without firing.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.traits.DeftBowstringTrait;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.ActiveLaser;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.ConeAOE;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.QuickSlotButton;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

import java.util.ArrayList;

/**
 * As a Group, it updates and draws every child image added in the constructor, in the order they
 * were added, so the reticle images added last draw over the rails added first.
 */
public class ActiveLaserChargeEffect extends Group {

    // 扇形主参数
    public static final float SECTOR_ARC_DEG = 45f;
    /**
     * Rays are spread evenly across the cone at fractions 0, 0.25, 0.5, 0.75 and 1, but
     * updateTacticalGrid draws only the two inner off-centre ones; all five angles still position
     * the range cross ticks.
     */
    private static final int NUM_AZIMUTH_RAYS = 5;   // 辐射射线数量（兼作径向刻度标记的列）
    /**
     * Must match the length of the tierRatios array in updateTacticalGrid, which holds one radius
     * ratio per tier.
     */
    private static final int NUM_RANGE_TIERS  = 3;   // 量程弧环层数（内 35%、中 68%、外 100%）
    /**
     * Each arc samples ARC_SEGMENTS + 1 points along the cone and joins neighbouring samples, so
     * four segments need five sample angles.
     */
    private static final int ARC_SEGMENTS     = 4;   // 每条弧环的折线分段数（越多越精细）
    /**
     * Size of the dot pool; the number of dots actually shown is derived from the axis length and
     * clamped to this.
     */
    private static final int MAX_CENTER_DOTS  = 14;  // 中轴脉冲置位链最大备用光点数
    
    private final Hero hero;
    /**
     * May be null: damage then falls back to a fixed 30, day mode is used, and no shield or
     * healing is granted.
     */
    private final ActiveLaser laser;
    private final int targetCell;
    /**
     * Invoked by fireNow just before the group removes itself; it is not called on cancel.
     */
    private final Callback onComplete;

    // ===== 1. 精密光轨与子导轨 (Precision Rails) =====
    private final Image leftMainRail;            // 左侧主光轨（细长刚体）
    private final Image rightMainRail;           // 右侧主光轨
    private final Image leftVernierRail;         // 左侧游标副导轨（错位平行）
    private final Image rightVernierRail;        // 右侧游标副导轨
    /**
     * Two entries because the tick loop uses exactly the two fractions in vFracs.
     */
    private final Image[] leftVernierTicks = new Image[2];  // 左副导轨空间测距刻度点
    private final Image[] rightVernierTicks = new Image[2];

    // ===== 2. 方位标尺与辐射导航线 (Azimuth Rays) =====
    private final Image[] azimuthLines = new Image[NUM_AZIMUTH_RAYS];

    // ===== 3. 多层量程弧环 (Range Tiers) =====
    private final Image[][] rangeArcSegments = new Image[NUM_RANGE_TIERS][ARC_SEGMENTS];
    /**
     * Filled tier by tier through a running index, so tier t and ray i land at t *
     * NUM_AZIMUTH_RAYS + i; for example tier 1, ray 2 is index 7.
     */
    private final Image[] rangeCrossTicks = new Image[NUM_RANGE_TIERS * NUM_AZIMUTH_RAYS];

    // ===== 4. 核心光轴及球形时序链脉冲 (Core Axis & Pulse Chain) =====
    private final Image centerLeftGuide;         // 中轴左侧平行导线
    private final Image centerRightGuide;        // 中轴右侧平行导线
    private final Image centerCoreLine;          // 中轴极细实线
    /**
     * A fixed pool: updateTacticalGrid shows the first numDots entries and hides the rest each
     * frame.
     */
    private final Image[] centerDots = new Image[MAX_CENTER_DOTS];

    // ===== 5. 终端精密准星与叉丝 (Precision Reticle) =====
    private final Image[] crosshairCardinal = new Image[4];     // 正交方位长叉丝
    private final Image[] crosshairDiagonal = new Image[4];     // 四向前导碎片
    private final Image targetCenterDot;                        // 实体准星中央砲点
    private final Image leftBracket;                            // 侧翼数据锁电括弧
    private final Image rightBracket;

    // 状态与时序常量
    public static final float CONVERGE_DURATION = 0.8f;
    /**
     * Accumulates in both phases and, together with lockedElapsed, drives the travelling wave on
     * the centre dots.
     */
    private float elapsed = 0;
    /**
     * Grows only after convergence and feeds the sine pulse used while locked.
     */
    private float lockedElapsed = 0;
    /**
     * Set once when progress first reaches 1, which makes onConvergenceComplete run exactly once.
     */
    private boolean isConverged = false;
    /**
     * Set by fireNow; it blocks a second shot, and update stops redrawing once it is true.
     */
    private boolean fired = false;
    private boolean cancelled = false;

    /**
     * Refreshed from the hero sprite every frame, so the overlay follows the hero while the aim
     * direction stays the same; fireNow also uses it as the beam origin.
     */
    private PointF startPoint;
    private PointF centerPoint;
    /**
     * Computed once, so the cone keeps its heading even if the hero sprite moves during the
     * charge.
     */
    private float centerAngle;
    /**
     * Distance to the aimed wall cell, capped at 120 world units; a target 200 units away gives
     * 120.
     */
    private float range;
    public ActiveLaser.ActiveLaserChargedBuff buff;

    /**
     * Every image is created invisible, so nothing is shown until the first update positions and
     * reveals it.
     */
    public ActiveLaserChargeEffect(Hero hero, ActiveLaser laser, int targetCell, Callback onComplete) {
        this.hero = hero;
        this.laser = laser;
        this.targetCell = targetCell;
        this.onComplete = onComplete;

        // 初始化 1
        leftMainRail = createSolidImage();
        rightMainRail = createSolidImage();
        leftVernierRail = createSolidImage();
        rightVernierRail = createSolidImage();
        add(leftMainRail); add(rightMainRail);
        add(leftVernierRail); add(rightVernierRail);

        for (int i = 0; i < 2; i++) {
            leftVernierTicks[i] = createSolidImage();
            rightVernierTicks[i] = createSolidImage();
            add(leftVernierTicks[i]); add(rightVernierTicks[i]);
        }

        // 初始化 2
        for (int i = 0; i < NUM_AZIMUTH_RAYS; i++) {
            azimuthLines[i] = createSolidImage();
            add(azimuthLines[i]);
        }

        // 初始化 3
        for (int t = 0; t < NUM_RANGE_TIERS; t++) {
            for (int s = 0; s < ARC_SEGMENTS; s++) {
                rangeArcSegments[t][s] = createSolidImage();
                add(rangeArcSegments[t][s]);
            }
        }
        for (int i = 0; i < rangeCrossTicks.length; i++) {
            rangeCrossTicks[i] = createSolidImage();
            add(rangeCrossTicks[i]);
        }

        // 初始化 4
        centerLeftGuide = createSolidImage();
        centerRightGuide = createSolidImage();
        centerCoreLine = createSolidImage();
        add(centerLeftGuide); add(centerRightGuide); add(centerCoreLine);
        for (int i = 0; i < MAX_CENTER_DOTS; i++) {
            centerDots[i] = createSolidImage();
            add(centerDots[i]);
        }

        // 初始化 5
        for (int i = 0; i < 4; i++) {
            crosshairCardinal[i] = createSolidImage();
            add(crosshairCardinal[i]);

            crosshairDiagonal[i] = createSolidImage();
            add(crosshairDiagonal[i]);
        }
        targetCenterDot = createSolidImage();
        add(targetCenterDot);
        leftBracket = createSolidImage();
        rightBracket = createSolidImage();
        add(leftBracket); add(rightBracket);

        initTrajectory();
    }

    /**
     * Each image is one solid white texel; setLine, setPoint and setSpoke tint it with color and
     * stretch it with scale into lines, ticks and dots.
     */
    private Image createSolidImage() {
        Image img = new Image(TextureCache.createSolid(0xFFFFFFFF));
        img.visible = false;
        return img;
    }

    private void initTrajectory() {
        this.startPoint = hero.sprite.center();
        // STOP_SOLID makes collisionPos the last cell before a wall, or the target cell itself
        // when nothing blocks the way.
        Ballistica ray = new Ballistica(hero.pos, targetCell, Ballistica.STOP_SOLID);
        int endCell = ray.collisionPos;
        this.centerPoint = DungeonTilemap.raisedTileCenterToWorld(endCell);

        float dx = centerPoint.x - startPoint.x;
        float dy = centerPoint.y - startPoint.y;
        this.centerAngle = (float) Math.atan2(dy, dx);
        this.range = Math.min(PointF.distance(startPoint, centerPoint), 120f);

        // Plays the hero's zap animation toward the end cell while the overlay charges.
        hero.sprite.zap(endCell);

        // 音效与目标锁定
        Sample.INSTANCE.play("fpd/mp3/guns/laser_weapon_charge.mp3");
        Sample.INSTANCE.play("sounds/chargeup.mp3", 1f, 1.25f);

        // Index 0 of the path is the hero's own cell, so the search starts at 1 and looks at most
        // to step 8; only the first character found becomes the quick-slot target.
        for (int cell : ray.subPath(1, Math.min(ray.dist, 8))) {
            Char enemy = Actor.findChar(cell);
            if (enemy != null && enemy != hero) {
                QuickSlotButton.target(enemy);
                break;
            }
        }
    }

    /**
     * Each frame, the overlay erases itself if it was cancelled or the hero is gone, advances
     * time, then either runs the converging phase or redraws the locked, pulsing state.
     */
    @Override
    public void update() {
        super.update();
        // Checked before any drawing so a dead hero never gets the grid redrawn around a stale
        // sprite.
        if (cancelled || hero == null || !hero.isAlive()) {
            killAndErase();
            return;
        }

        elapsed += Game.elapsed;
        startPoint = hero.sprite.center(); // 实时跟踪角色位置

        if (!isConverged) {
            // 蓄能/锁定阶段
            float progress = Math.min(1f, elapsed / CONVERGE_DURATION);
            updateTacticalGrid(progress, false);
            applyCameraShakes(progress);

            if (progress >= 1f) {
                isConverged = true;
                onConvergenceComplete();
            }
        } else if (!fired) {
            // 锁定待机阶段 (Locked State)
            lockedElapsed += Game.elapsed;
            updateTacticalGrid(1f, true);
        }
    }

    /**
     * 增量纯坐标重算：
     * 挂载精密轨道、游标副导轨、多弧环排机网与量程辐射线。
     */
    private void updateTacticalGrid(float progress, boolean isLocked) {
        // 状态进度缓动 (Ease Out Quad: 快速聚拢，缓停锁定)
        float ease = 1f - (1f - progress) * (1f - progress);
        
        // 瞄准开度收缩：半扇角从 32° 收缩至 22.5°，生成精密对准效果
        float SECTOR_ARC_DEG = ActiveLaserChargeEffect.SECTOR_ARC_DEG;
        // While charging, the half-angle moves from 22.5 + 9.5 = 32 degrees down to 22.5; at ease
        // 0.75 it is 22.5 + 0.25 * 9.5 = 24.875.
        float currentHalfArcDeg = isLocked ? SECTOR_ARC_DEG / 2f : SECTOR_ARC_DEG / 2f + (1f - ease) * 9.5f;
        float currentHalfArcRad = (float) Math.toRadians(currentHalfArcDeg);
        
        // 全局时序脉冲信号 (仅在锁定 Locked 阶段生效)
        float pulse = isLocked ? (float) Math.sin(lockedElapsed * 7.5f) : 0f;
        
        boolean isNight = laser != null && laser.isNightMode;
        
        // 常态色彩：日间与夜间各一套
        int primaryRailCol = isNight ? 0x80D8FF : 0x00E5FF;    // 主导轨、方位线主色
        int subGridCol     = isNight ? 0x7C4DFF : 0x4FC3F7;    // 副导轨、游标刻度
        int reticleCol     = isNight ? 0xFFFFFF : 0xFFD600;    // 准星高亮金/白
        int dotCol         = isNight ? 0xE0F7FA : 0xFFFFF0;    // 置位脉冲光点

        // While charging, alpha rises linearly from 0.35 to 0.8; while locked it oscillates
        // between 0.73 and 0.97.
        float baseAlpha = isLocked ? 0.85f + pulse * 0.12f : 0.35f + progress * 0.45f;
        float subAlpha  = baseAlpha * 0.55f;

        float angleLeft  = centerAngle - currentHalfArcRad;
        float angleRight = centerAngle + currentHalfArcRad;

        // 终止端点计算 (进行遮挡投射)
        float distLeft  = getRayDistance(startPoint, angleLeft, range);
        float distRight = getRayDistance(startPoint, angleRight, range);
        PointF pLeftEnd  = new PointF(startPoint.x + (float) Math.cos(angleLeft)  * distLeft,  startPoint.y + (float) Math.sin(angleLeft)  * distLeft);
        PointF pRightEnd = new PointF(startPoint.x + (float) Math.cos(angleRight) * distRight, startPoint.y + (float) Math.sin(angleRight) * distRight);

        // ===== 1. 精密光轨与子导轨 (Precision Rails) =====
        // 左侧主导轨：从角色贯穿至终点，亮度较高、粗细适中
        setLine(leftMainRail, startPoint, pLeftEnd, 0.85f, primaryRailCol, baseAlpha);
        // 右侧主导轨
        setLine(rightMainRail, startPoint, pRightEnd, 0.85f, primaryRailCol, baseAlpha);

        // 副导轨：沿主导轨向外侧偏移 2.8f，绘制暗淡且细微的平行轨道线
        float vOff = 2.8f;
        // 左导轨向外偏移（法线方向为 -sin, cos）
        float lnx = -(float) Math.sin(angleLeft) * vOff;
        float lny = (float) Math.cos(angleLeft) * vOff;
        PointF vLeftStart = new PointF(startPoint.x + lnx, startPoint.y + lny);
        PointF vLeftEnd   = new PointF(pLeftEnd.x + lnx, pLeftEnd.y + lny);
        setLine(leftVernierRail, vLeftStart, vLeftEnd, 0.5f, subGridCol, subAlpha);

        // 右导轨向外偏移（法线方向为 sin, -cos）
        float rnx = (float) Math.sin(angleRight) * vOff;
        float rny = -(float) Math.cos(angleRight) * vOff;
        PointF vRightStart = new PointF(startPoint.x + rnx, startPoint.y + rny);
        PointF vRightEnd   = new PointF(pRightEnd.x + rnx, pRightEnd.y + rny);
        setLine(rightVernierRail, vRightStart, vRightEnd, 0.5f, subGridCol, subAlpha);

        // 渲染副导轨的游标空间测距点 (在 40%、75% 距离点伸出光锚线)
        float[] vFracs = {0.4f, 0.75f};
        for (int i = 0; i < 2; i++) {
            float f = vFracs[i];
            PointF lp1 = new PointF(startPoint.x + (pLeftEnd.x - startPoint.x) * f, startPoint.y + (pLeftEnd.y - startPoint.y) * f);
            PointF lp2 = new PointF(lp1.x + lnx * 1.5f, lp1.y + lny * 1.5f);
            setLine(leftVernierTicks[i], lp1, lp2, 0.65f, primaryRailCol, baseAlpha);

            PointF rp1 = new PointF(startPoint.x + (pRightEnd.x - startPoint.x) * f, startPoint.y + (pRightEnd.y - startPoint.y) * f);
            PointF rp2 = new PointF(rp1.x + rnx * 1.5f, rp1.y + rny * 1.5f);
            setLine(rightVernierTicks[i], rp1, rp2, 0.65f, primaryRailCol, baseAlpha);
        }

        // ===== 2. 方位标尺与辐射导航线 (Azimuth Rays) =====
        float[] azimuthAngles = new float[NUM_AZIMUTH_RAYS];
        for (int i = 0; i < NUM_AZIMUTH_RAYS; i++) {
            // With five rays, i = 0..4 gives fractions 0, 0.25, 0.5, 0.75 and 1 across the current
            // cone width.
            float frac  = i / (float)(NUM_AZIMUTH_RAYS - 1);
            float angle = angleLeft + frac * (angleRight - angleLeft);
            azimuthAngles[i] = angle;
            float dist = getRayDistance(startPoint, angle, range);
            PointF ep = new PointF(startPoint.x + (float) Math.cos(angle) * dist,
                                   startPoint.y + (float) Math.sin(angle) * dist);
            // 第二、四条线（frac == 0.25 / 0.75）绘制细长导航线，
            // frac 0.0 / 1.0 与主轨重合不重复绘制，frac = 0.5（正中央）不予绘制（避免与 centerCoreLine 重叠）
            if (i == 0 || i == NUM_AZIMUTH_RAYS - 1) {
                azimuthLines[i].visible = false;
            } else if (i == NUM_AZIMUTH_RAYS / 2) {
                azimuthLines[i].visible = false;
            } else {
                setLine(azimuthLines[i], startPoint, ep, 0.45f, subGridCol, subAlpha * 0.75f);
            }
        }

        // ===== 3. 多层量程弧环 (Range Tiers) =====
        float[] tierRatios = {0.35f, 0.68f, 1.0f};
        int crossIdx = 0;
        for (int t = 0; t < NUM_RANGE_TIERS; t++) {
            // 弧环展开缩放（蓄能期由近及远递进展开）
            float arcR = range * tierRatios[t] * (isLocked ? 1f : (0.5f + ease * 0.5f));
            // Tier alpha factors are 0.8, 0.95 and 1.1 of subAlpha, inner to outer.
            float tierAlpha = subAlpha * (0.8f + t * 0.15f); // 越外层越清晰

            // 渲染真实折线分段弧环
            PointF prevP = null;
            for (int s = 0; s <= ARC_SEGMENTS; s++) {
                float frac  = s / (float) ARC_SEGMENTS;
                float angle = angleLeft + frac * (angleRight - angleLeft);

                float maxD = getRayDistance(startPoint, angle, range);
                // Clamping each sample to that ray's wall distance makes the arc bend inward
                // around obstacles instead of crossing them.
                float curD = Math.min(maxD, arcR);
                PointF curP = new PointF(
                    startPoint.x + (float) Math.cos(angle) * curD,
                    startPoint.y + (float) Math.sin(angle) * curD
                );

                if (prevP != null && (s - 1) < ARC_SEGMENTS) {
                    setLine(rangeArcSegments[t][s - 1], prevP, curP, 0.55f, primaryRailCol, tierAlpha);
                }
                prevP = curP;
            }

            // 辐射线与弧环交叉点的刻度短线
            for (int i = 0; i < NUM_AZIMUTH_RAYS; i++) {
                float angle = azimuthAngles[i];
                float maxD = getRayDistance(startPoint, angle, range);
                float curD = Math.min(maxD, arcR);
                float cx = startPoint.x + (float) Math.cos(angle) * curD;
                float cy = startPoint.y + (float) Math.sin(angle) * curD;

                // The tick is rotated 90 degrees from its ray so it crosses the ray at the arc;
                // its alpha is 1.2 times the tier alpha.
                setSpoke(rangeCrossTicks[crossIdx++], cx, cy, (float) Math.toDegrees(angle + Math.PI / 2), 2.4f, 0.6f, primaryRailCol, tierAlpha * 1.2f);
            }
        }

        // ===== 4. 核心光轴及球形时序链脉冲 (Core Axis & Pulse Chain) =====
        float distCenter = getRayDistance(startPoint, centerAngle, range);
        PointF endCenter = new PointF(startPoint.x + (float) Math.cos(centerAngle) * distCenter,
                                      startPoint.y + (float) Math.sin(centerAngle) * distCenter);

        // 中轴左侧导线 (外偏 1.0f)
        // 法线向量为 (-sin, cos)
        float cnx = -(float) Math.sin(centerAngle) * 1.0f;
        float cny = (float) Math.cos(centerAngle) * 1.0f;
        PointF clStart = new PointF(startPoint.x + cnx, startPoint.y + cny);
        PointF clEnd   = new PointF(endCenter.x + cnx, endCenter.y + cny);
        setLine(centerLeftGuide, clStart, clEnd, 0.45f, subGridCol, subAlpha * 0.8f);

        // 中轴右侧导线 (内偏 -1.0f)
        PointF crStart = new PointF(startPoint.x - cnx, startPoint.y - cny);
        PointF crEnd   = new PointF(endCenter.x - cnx, endCenter.y - cny);
        setLine(centerRightGuide, crStart, crEnd, 0.45f, subGridCol, subAlpha * 0.8f);

        // 中轴线心（细实线）
        setLine(centerCoreLine, startPoint, endCenter, 0.75f, primaryRailCol, baseAlpha * 0.85f);

        // 沿中轴分布的脉冲链点阵
        int numDots = Math.max(3, Math.min(MAX_CENTER_DOTS, (int)(distCenter / 10f)));
        for (int i = 0; i < MAX_CENTER_DOTS; i++) {
            if (i < numDots) {
                // Spacing by (i + 1) / (n + 1) keeps dots off both ends; three dots sit at 0.25,
                // 0.5 and 0.75 of the axis.
                float t  = (i + 1f) / (numDots + 1f); 
                float px = startPoint.x + (endCenter.x - startPoint.x) * t;
                float py = startPoint.y + (endCenter.y - startPoint.y) * t;

                // 置位闪烁波段光计算
                float wave = (float) Math.sin((elapsed + lockedElapsed) * 13f - i * 0.65f);
                float dotA = baseAlpha * (0.65f + 0.35f * Math.max(0, wave));
                
                setPoint(centerDots[i], px, py, 1.25f, dotCol, dotA);
            } else {
                // Hides dots beyond the current count, which can shrink when the wall-clipped axis
                // gets shorter.
                centerDots[i].visible = false;
            }
        }

        // ===== 5. 终端精密准星与叉丝 (Precision Reticle) =====
        float tx = endCenter.x;
        float ty = endCenter.y;

        float cardGap = 2.4f;
        float cardLen = 3.2f;
        // Reticle alpha goes from 0.5 to 0.95 while charging, then swings between 0.8 and 1.0 when
        // locked.
        float retA = isLocked ? 0.9f + pulse * 0.1f : 0.5f + progress * 0.45f;

        // 1. 中心四向长叉丝
        setSpoke(crosshairCardinal[0], tx, ty - cardGap - cardLen / 2f, 90f, cardLen, 0.7f, reticleCol, retA); // 北端
        setSpoke(crosshairCardinal[1], tx, ty + cardGap + cardLen / 2f, 90f, cardLen, 0.7f, reticleCol, retA); // 南端
        setSpoke(crosshairCardinal[2], tx - cardGap - cardLen / 2f, ty, 0f, cardLen, 0.7f, reticleCol, retA); // 西端
        setSpoke(crosshairCardinal[3], tx + cardGap + cardLen / 2f, ty, 0f, cardLen, 0.7f, reticleCol, retA); // 东端

        // 2. 45° 斜向定向点
        float diagGap = 3.6f;
        float diagLen = 1.6f;
        for (int i = 0; i < 4; i++) {
            // i = 0..3 gives 45, 135, 225 and 315 degrees, placing one short dash in each quadrant
            // 3.6 units out.
            float rad = (float) Math.toRadians(45f + i * 90f);
            float sx  = tx + (float) Math.cos(rad) * diagGap;
            float sy  = ty + (float) Math.sin(rad) * diagGap;
            setSpoke(crosshairDiagonal[i], sx, sy, 45f + i * 90f, diagLen, 0.5f, subGridCol, retA * 0.75f);
        }

        // 3. 正中准星高光点
        setPoint(targetCenterDot, tx, ty, 1.35f, reticleCol, retA);

        // 4. 侧翼数据锁定括弧图案 (]  [)
        float bOff = isLocked ? 5.5f + pulse * 0.5f : 5.5f + (1f - ease) * 14f; // 合拢靠近
        // 偏移只在正交法线方向 (-sin, cos)
        float bnx = -(float) Math.sin(centerAngle) * bOff;
        float bny =  (float) Math.cos(centerAngle) * bOff;
        // Both brackets lie perpendicular to the aim axis, mirrored on either side of the reticle
        // along its normal.
        setSpoke(leftBracket, tx + bnx, ty + bny, (float) Math.toDegrees(centerAngle + Math.PI / 2), 4.2f, 0.95f, primaryRailCol, retA);
        setSpoke(rightBracket, tx - bnx, ty - bny, (float) Math.toDegrees(centerAngle - Math.PI / 2), 4.2f, 0.95f, primaryRailCol, retA);
    }

    /**
     * Runs once when the charge locks: confirmation sounds and a single camera shake stronger than
     * the per-frame charge shakes.
     */
    private void onConvergenceComplete() {
        Sample.INSTANCE.play("sounds/click.mp3", 1f, 1.45f);
        Sample.INSTANCE.play("sounds/beacon.mp3", 0.7f, 1.4f);
        Camera.main.shake(1.5f, 0.15f);
    }

    /**
     * This class never calls fireNow itself, so the overlay stays locked until another caller
     * invokes it; the guard turns repeat calls and calls after cancelling into no-ops.
     */
    public void fireNow() {
        if (fired || cancelled) return;
        fired = true;

        hideAimingElements();

        boolean isNight = laser != null && laser.isNightMode;

        // 添加对应夜间/日间状态的激光光束效果
        if (parent != null) {
            // The beam starts from the last startPoint set by update and uses the same heading and
            // capped range as the overlay.
            parent.add(new CelestialLaserBeam(startPoint, centerAngle, range, 45f, isNight));
        }

        // Damage uses a fresh cone from the hero's current cell toward targetCell, 7.5 cells long
        // and 45 degrees wide, not the drawn geometry.
        Ballistica coreRay = new Ballistica(hero.pos, targetCell, Ballistica.STOP_SOLID);
        ConeAOE cone = new ConeAOE(coreRay, 7.5f, 45f, Ballistica.STOP_SOLID);
        ArrayList<Char> hitEnemies = new ArrayList<>();
        for (int cell : cone.cells) {
            if (cell == hero.pos) continue;
            Char ch = Actor.findChar(cell);
            // The contains check lists each character once even if the cone yields its cell more
            // than once; the hero is excluded.
            if (ch != null && ch != hero && !hitEnemies.contains(ch)) {
                hitEnemies.add(ch);
            }
        }

        int totalDamageDealt = 0;
        for (Char enemy : hitEnemies) {
            // Damage is rolled separately for each enemy, then the enchantment proc and then the
            // charged crit may change it, in that order.
            int rawDmg = laser != null ? laser.rollLaserDamage(hero) : 30;
            if (laser != null && laser.enchantment != null) {
                rawDmg = laser.enchantment.proc(laser, hero, enemy, rawDmg);
            }
            rawDmg = DeftBowstringTrait.rollChargedCrit(hero, enemy, rawDmg);

            int effectiveDmg;
            // Night halves the armour roll. Day multiplies damage by 1.25 and subtracts full
            // armour: raw 20 becomes 25, and with defenseProc returning 25 and drRoll 8 the hit
            // deals 17. Either way the hit deals at least 1.
            if (isNight) {
                int dr = enemy.drRoll() / 2;
                effectiveDmg = Math.max(1, enemy.defenseProc(hero, rawDmg) - dr);
                enemy.damage(effectiveDmg, laser);
                totalDamageDealt += effectiveDmg;
                Sample.INSTANCE.play("sounds/hit_slash.mp3", 1f, 1.4f);
            } else {
                rawDmg = Math.round(rawDmg * 1.25f);
                effectiveDmg = Math.max(1, enemy.defenseProc(hero, rawDmg) - enemy.drRoll());
                enemy.damage(effectiveDmg, laser);
                totalDamageDealt += effectiveDmg;
                // Only the day beam blinds, for 4 turns, on every character it hits.
                Buff.affect(enemy, Blindness.class, 4f);
                Sample.INSTANCE.play("sounds/hit_slash.mp3", 1f, 1.1f);
            }

            if (enemy.sprite != null) {
                enemy.sprite.flash();
                enemy.sprite.bloodBurstA(enemy.sprite.center(), effectiveDmg);
            }
        }

        // Dispelling first means the 2-turn invisibility granted below by a night shot is not
        // removed by this same attack.
        Invisibility.dispel();
        // 吸噬回响与护盾
        if (totalDamageDealt > 0 && hero.isAlive() && laser != null) {
            if (isNight) {
                // Shield is a third of total damage, clamped between 2 and 15 + 4 per level: 60
                // damage at level 2 gives min(20, 23) = 20.
                int shieldAmount = Math.max(2, Math.min(totalDamageDealt / 3, 15 + laser.buffedLvl() * 4));
                Buff.affect(hero, Barrier.class).setShield(shieldAmount);
                Buff.affect(hero, Invisibility.class, 2f);
            } else {
                // Absorb is a fifth of total damage, clamped between 1 and 10 + 3 per level. At 60
                // damage and level 2 that is 12; it heals missing HP first, so with 5 HP missing
                // the hero heals 5 and keeps 7 as shield.
                int absorbAmount = Math.max(1, Math.min(totalDamageDealt / 5, 10 + laser.buffedLvl() * 3));
                int missingHP = hero.HT - hero.HP;
                if (missingHP > 0) {
                    int heal = Math.min(absorbAmount, missingHP);
                    hero.HP += heal;
                    absorbAmount -= heal;
                    hero.sprite.emitter().burst(Speck.factory(Speck.HEALING), 4);
                }
                if (absorbAmount > 0) {
                    Buff.affect(hero, Barrier.class).setShield(absorbAmount);
                }
            }
        }

        hero.sprite.idle();
        // Ends the hero's turn after one attack delay, so the shot costs the same time as an
        // attack.
        hero.spendAndNext(hero.attackDelay());

        // The callback runs before the group removes itself, so it can still reach this overlay.
        if (onComplete != null) onComplete.call();
        killAndErase();
    }

    /**
     * Hides every overlay image so only the beam added by fireNow remains visible.
     */
    private void hideAimingElements() {
        leftMainRail.visible = false;
        rightMainRail.visible = false;
        leftVernierRail.visible = false;
        rightVernierRail.visible = false;

        for (Image t : leftVernierTicks) t.visible = false;
        for (Image t : rightVernierTicks) t.visible = false;
        for (Image l : azimuthLines) l.visible = false;
        for (Image[] row : rangeArcSegments) {
            for (Image s : row) s.visible = false;
        }
        for (Image t : rangeCrossTicks) t.visible = false;

        centerLeftGuide.visible = false;
        centerRightGuide.visible = false;
        centerCoreLine.visible = false;
        for (Image dot : centerDots) dot.visible = false;

        for (Image img : crosshairCardinal) img.visible = false;
        for (Image img : crosshairDiagonal) img.visible = false;
        targetCenterDot.visible = false;
        leftBracket.visible = false;
        rightBracket.visible = false;
    }

    /**
     * Setting cancelled before erasing also makes any later fireNow call return without firing.
     */
    public void cancelAndErase() {
        cancelled = true;
        killAndErase();
    }

    public boolean isFired() { 
        return fired; 
    }
    
    public boolean isConverged() { 
        return isConverged; 
    }

    /**
     * No shake below 40% progress; intensity scales with progress, for example 0.6 at 0.5 and 2.24
     * at 0.8. It is called every frame, so each short shake is renewed continuously.
     */
    private void applyCameraShakes(float progress) {
        if (progress > 0.4f && progress < 0.7f) {
            Camera.main.shake(1.2f * progress, 0.05f);
        } else if (progress >= 0.7f) {
            Camera.main.shake(2.8f * progress, 0.05f);
        }
    }

    /**
     * Converts world units to tile coordinates, clamped inside the level, so ray ends beyond the
     * map edge map to border cells.
     */
    private int worldToCell(float x, float y) {
        int tx = (int) (x / DungeonTilemap.SIZE);
        int ty = (int) (y / DungeonTilemap.SIZE);
        tx = Math.max(0, Math.min(tx, Dungeon.level.width() - 1));
        ty = Math.max(0, Math.min(ty, Dungeon.level.height() - 1));
        return tx + ty * Dungeon.level.width();
    }

    /**
     * Walks cells from startPos toward the point maxRange away and returns the distance to the
     * centre of the blocking tile, capped at maxRange; with no level loaded it returns maxRange.
     */
    private float getRayDistance(PointF startPos, float angleRad, float maxRange) {
        if (Dungeon.level == null) return maxRange;
        float endX = startPos.x + (float) Math.cos(angleRad) * maxRange;
        float endY = startPos.y + (float) Math.sin(angleRad) * maxRange;
        int startCell = worldToCell(startPos.x, startPos.y);
        int endCell = worldToCell(endX, endY);
        Ballistica ray = new Ballistica(startCell, endCell, Ballistica.STOP_SOLID);
        PointF coll = DungeonTilemap.tileCenterToWorld(ray.collisionPos);
        return Math.min(PointF.distance(startPos, coll), maxRange);
    }

    /**
     * 将一条细线渲染为从起点向终点展开的细长实体矩形
     */
    private void setLine(Image line, PointF s, PointF e, float thickness, int color, float alpha) {
        float dx = e.x - s.x;
        float dy = e.y - s.y;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Near-zero lengths are hidden instead of drawn, since their angle from atan2 would be
        // meaningless.
        if (length < 0.1f) {
            line.visible = false;
            return;
        }

        line.origin.set(0f, 0.5f);
        line.x = s.x;
        line.y = s.y;
        line.angle = (float) (Math.atan2(dy, dx) * 180 / Math.PI);
        line.scale.x = length;
        line.scale.y = thickness;
        line.color(color);
        line.alpha(alpha);
        line.visible = true;
    }

    /**
     * 渲染一个等比例缩放的方形光点
     */
    private void setPoint(Image dot, float x, float y, float size, int color, float alpha) {
        dot.origin.set(0.5f, 0.5f);
        dot.x = x;
        dot.y = y;
        dot.angle = 0f;
        dot.scale.set(size, size);
        dot.color(color);
        dot.alpha(alpha);
        dot.visible = true;
    }

    /**
     * 渲染一条以居中为基准点的刻度短线
     */
    private void setSpoke(Image spoke, float x, float y, float angleDeg, float len, float thickness, int color, float alpha) {
        spoke.origin.set(0.5f, 0.5f);
        spoke.x = x;
        spoke.y = y;
        spoke.angle = angleDeg;
        spoke.scale.set(len, thickness);
        spoke.color(color);
        spoke.alpha(alpha);
        spoke.visible = true;
    }

    /**
     * Draws all children with light blending so overlapping lines and dots brighten one another,
     * then restores normal blending for whatever draws next.
     */
    @Override
    public void draw() {
        Blending.setLightMode();
        super.draw();
        Blending.setNormalMode();
    }
}
