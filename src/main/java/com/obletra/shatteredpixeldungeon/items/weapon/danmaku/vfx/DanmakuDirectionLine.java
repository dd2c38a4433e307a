/*
 * Draws an aiming line from the hero to the cell where a shot along the pact buff's fire angle
 * would stop, plus an end crosshair. All images come from a fixed pool built once in the
 * constructor. Each frame, update calls hideAll unless the hero is alive, placed, unmoving and
 * holds a buff with a ready slot. Otherwise it recomputes geometry, colour and a damage multiplier
 * per segment. getDamageMultiplierAtDistance drives alpha and thickness, updateSegment and
 * updateSpoke apply the results, and the ray trace is cached between frames.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;

/**
 * 弹幕视觉模式瞄准直线 —— 外层光晕 + 内层亮心线
 *
 * - 最多 16 段分段绘制，各段透明度与粗细随该距离的伤害倍率变化
 * - 锁定敌人时呼吸加快、线条与准星加粗
 * - 末端十字准星随呼吸与末端伤害倍率缩放
 * - 英雄停稳 1 秒后才开始淡入显示
 */
public class DanmakuDirectionLine extends Group {

    private static final int COLOR_LINE_DEFAULT_OUTER = 0xFF607D8B; // 外层蓝灰
    private static final int COLOR_LINE_DEFAULT_INNER = 0xFFB0BEC5; // 内层浅蓝灰

    // 锁敌警示色（橙）
    private static final int COLOR_LOCK_ALERT = 0xFFFF5722;

    // 分段渲染：16 段分段着色
    private static final int NUM_SEGMENTS = 16;

    private final Image[] haloSegments;
    private final Image[] coreSegments;

    // 末端十字准星（四根辐条，自适应缩放 + 呼吸）
    private final Image[] crossSpokesHalo;
    /**
     * Indices 0 and 1 are the spokes above and below the end point; 2 and 3 are left and right.
     */
    private final Image[] crossSpokesCore;

    private float totalTime = 0f;

    // 缓存：源 / 目标 / 碰撞点
    private int cachedFrom = -1;
    private int cachedDest = -1;
    private int cachedCollision = -1;
    /**
     * The ray is retraced when the hero or target cell changes or after 0.25 s, so a steady aim
     * traces at most about four times a second; rayAge only advances on frames that get this far.
     */
    private float rayAge = 0f;
    private static final float RAY_CACHE_TIME = 0.25f;

    /**
     * Colours last applied to the segment textures, compared each frame so textures are rebuilt
     * only on a change.
     */
    private int curOuterColor = COLOR_LINE_DEFAULT_OUTER;
    private int curInnerColor = COLOR_LINE_DEFAULT_INNER;

    /**
     * Scratch point reused for every segment start; updateSegment copies its coordinates
     * immediately.
     */
    private final com.watabou.utils.PointF tmpPoint = new com.watabou.utils.PointF();

    // 停稳检测
    private int lastHeroPos = -1;
    private float standstillTimer = 0f;
    private static final float STANDSTILL_DELAY = 1.0f; // 停稳 1.0s 后线条才开始微光启现

    public DanmakuDirectionLine() {
        haloSegments = new Image[NUM_SEGMENTS];
        coreSegments = new Image[NUM_SEGMENTS];

        for (int i = 0; i < NUM_SEGMENTS; i++) {
            haloSegments[i] = new Image(TextureCache.createSolid(COLOR_LINE_DEFAULT_OUTER));
            haloSegments[i].visible = false;
            add(haloSegments[i]);

            coreSegments[i] = new Image(TextureCache.createSolid(COLOR_LINE_DEFAULT_INNER));
            coreSegments[i].visible = false;
            add(coreSegments[i]);
        }

        crossSpokesHalo = new Image[4];
        crossSpokesCore = new Image[4];
        for (int i = 0; i < 4; i++) {
            crossSpokesHalo[i] = new Image(TextureCache.createSolid(COLOR_LINE_DEFAULT_OUTER));
            crossSpokesHalo[i].origin.set(0.5f, 0.5f);
            crossSpokesHalo[i].visible = false;
            add(crossSpokesHalo[i]);

            crossSpokesCore[i] = new Image(TextureCache.createSolid(COLOR_LINE_DEFAULT_INNER));
            crossSpokesCore[i].origin.set(0.5f, 0.5f);
            crossSpokesCore[i].visible = false;
            add(crossSpokesCore[i]);
        }
    }

    private void updateSegment(Image img, com.watabou.utils.PointF s, float angleDeg, float length, float thickness) {
        // The pivot sits at the middle of the left edge, so rotation swings the segment about its
        // start point and scale.y thickens it evenly around the line.
        img.origin.set(0f, 0.5f);
        img.x = s.x;
        img.y = s.y;
        img.angle = angleDeg;
        img.scale.x = length;
        img.scale.y = thickness;
    }

    private float getDamageMultiplierAtDistance(com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff buff, com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard card, float dTiles) {
        int maxRange = card.range();
        // Maps 1 tile to 0 and the card's full range to 1, clamped; a range of 1 or less gives 0
        // and avoids dividing by zero. With range 5 at 3 tiles, the ratio is 0.5 and the falloff
        // is 1 - 0.335 = 0.665, never below 0.33.
        float distRatio = maxRange > 1 ? Math.max(0f, Math.min(1f, (dTiles - 1f) / (maxRange - 1f))) : 0f;
        // Any tier of the range-correction affix removes the falloff entirely.
        float falloff = buff.getAffixTier(com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactAffix.DMG_RANGE_CORRECTION) > 0 ? 1.0f : Math.max(0.33f, 1.0f - 0.67f * distRatio);
        float mult = falloff;

        int pbTier = buff.getAffixTier(com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactAffix.DMG_POINT_BLANK);
        if (dTiles <= 2.0f && pbTier > 0) {
            mult *= 1.0f + 0.10f * pbTier;
        }

        int snipTier = buff.getAffixTier(com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactAffix.DMG_SNIPER);
        if (dTiles >= 4.0f && snipTier > 0) {
            // Grows per tile past 3: at 5 tiles with tier 2 the factor is 1 + 2 * 0.05 * 2 = 1.2,
            // applied on top of the falloff.
            mult *= 1.0f + (dTiles - 3.0f) * 0.05f * snipTier;
        }
        return mult;
    }

    @Override
    public void update() {
        super.update();
        totalTime += Game.elapsed;

        // Clearing the standstill state here means the full delay restarts once the hero is back.
        if (Dungeon.hero == null || !Dungeon.hero.isAlive() || Dungeon.hero.pos == -1) {
            standstillTimer = 0f;
            lastHeroPos = -1;
            hideAll();
            return;
        }

        // Any movement or cell change restarts the delay and records the new cell; this check only
        // runs while the hero has a sprite.
        if (Dungeon.hero.sprite != null && (Dungeon.hero.sprite.isMoving || Dungeon.hero.pos != lastHeroPos)) {
            standstillTimer = 0f;
            lastHeroPos = Dungeon.hero.pos;
            hideAll();
            return;
        }

        // 仅允许英雄保持不动
        standstillTimer += Game.elapsed;
        if (standstillTimer < STANDSTILL_DELAY) {
            hideAll();
            return;
        }

        // Fades in over 0.25 s after the delay: 1.1 s of standing gives 0.4.
        float fadeInAlpha = Math.min(1f, (standstillTimer - STANDSTILL_DELAY) / 0.25f);

        com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff buff =
                Dungeon.hero.buff(com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff.class);
        if (buff == null) {
            hideAll();
            return;
        }

        // Previews the slot that findNextIndependentSlot reports from preparedIndex; -1 or an
        // empty slot hides everything.
        int toFire = buff.findNextIndependentSlot(buff.preparedIndex);
        if (toFire == -1 || buff.slots[toFire] == null) {
            hideAll();
            return;
        }

        com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard card =
                buff.slots[toFire];
        int range = card.range();
        int destCell = buff.getTargetCellAlongFireAngle(range);

        rayAge += Game.elapsed;
        if (cachedFrom != Dungeon.hero.pos || cachedDest != destCell || rayAge > RAY_CACHE_TIME) {
            cachedFrom = Dungeon.hero.pos;
            cachedDest = destCell;
            rayAge = 0f;
            cachedCollision = new com.obletra.shatteredpixeldungeon.mechanics.Ballistica(
                    Dungeon.hero.pos, destCell, com.obletra.shatteredpixeldungeon.mechanics.Ballistica.PROJECTILE)
                    .collisionPos;
        }
        int collisionPos = cachedCollision;
        // At least 1, so segment midpoints and the crosshair get a positive tile distance even
        // when the trace stops on the hero's own cell.
        float stepTiles = Math.max(1, Dungeon.level.distance(Dungeon.hero.pos, collisionPos));

        com.watabou.utils.PointF startPos =
                com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap.tileCenterToWorld(Dungeon.hero.pos);
        com.watabou.utils.PointF endPos =
                com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap.tileCenterToWorld(collisionPos);

        float dx = endPos.x - startPos.x;
        float dy = endPos.y - startPos.y;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        float angleDeg = (float) (Math.atan2(dy, dx) * 180.0 / Math.PI);

        // 锁定敌人检测
        com.obletra.shatteredpixeldungeon.actors.Char targetChar =
                com.obletra.shatteredpixeldungeon.actors.Actor.findChar(collisionPos);
        // Only a living character other than the hero on the collision cell counts as locked on.
        boolean isLockedOnEnemy = targetChar != null
                && targetChar != Dungeon.hero
                && targetChar.isAlive();

        // 有元素时使用元素颜色
        int lineColorOuter = COLOR_LINE_DEFAULT_OUTER;
        int lineColorInner = COLOR_LINE_DEFAULT_INNER;
        // An element gives halo and core the same colour; without one, the two default colours are
        // used.
        if (card.element != null) {
            lineColorOuter = card.element.color;
            lineColorInner = card.element.color;
        }
        boolean recolor = lineColorOuter != curOuterColor || lineColorInner != curInnerColor;
        curOuterColor = lineColorOuter;
        curInnerColor = lineColorInner;

        if (recolor) {
            for (int i = 0; i < NUM_SEGMENTS; i++) {
                haloSegments[i].texture(TextureCache.createSolid(lineColorOuter));
                coreSegments[i].texture(TextureCache.createSolid(lineColorInner));
            }
        }

        // 锁敌时呼吸更快
        float breath = (float) Math.sin(totalTime * (isLockedOnEnemy ? 4.5f : 2.5f));
        // breath spans -1 to 1, so before fading, outer alpha ranges from 0.05 to 0.25 and inner
        // from 0.16 to 0.40.
        float baseOuterAlpha = (0.15f + 0.10f * breath) * fadeInAlpha;
        float baseInnerAlpha = (0.28f + 0.12f * breath) * fadeInAlpha;

        // About one segment per 10 world units, clamped to 1..16: a length of 64 gives 6 segments
        // of about 10.7 each; from 160 upward all 16 are used, each longer.
        int activeSegs = Math.max(1, Math.min(NUM_SEGMENTS, (int) (length / 10f)));
        float segLen = length / activeSegs;

        for (int i = 0; i < NUM_SEGMENTS; i++) {
            if (i < activeSegs) {
                float t0 = (float) i / activeSegs;
                float t1 = (float) (i + 1) / activeSegs;
                float midT = (t0 + t1) * 0.5f;
                // Damage is sampled at the segment midpoint in tiles: with 6 segments over 4
                // tiles, segment 0 sits at 1/12 * 4, about 0.33 tiles.
                float dTiles = (midT) * stepTiles;
                float dmgMultiplier = getDamageMultiplierAtDistance(buff, card, dTiles);

                com.watabou.utils.PointF segStart =
                        tmpPoint.set(startPos.x + dx * t0, startPos.y + dy * t0);

                // Multipliers above 1 brighten a segment, but alpha caps at 0.65 outer and 0.85
                // inner; thickness caps through min(1.4) and min(1.3) below.
                float segOuterAlpha = Math.min(0.65f, baseOuterAlpha * dmgMultiplier);
                float segInnerAlpha = Math.min(0.85f, baseInnerAlpha * dmgMultiplier);

                updateSegment(haloSegments[i], segStart, angleDeg, segLen, (isLockedOnEnemy ? 1.6f : 1.2f) * Math.min(1.4f, dmgMultiplier));
                haloSegments[i].alpha(segOuterAlpha);
                haloSegments[i].visible = true;

                updateSegment(coreSegments[i], segStart, angleDeg, segLen, 0.60f * Math.min(1.3f, dmgMultiplier));
                coreSegments[i].alpha(segInnerAlpha);
                coreSegments[i].visible = true;
            } else {
                haloSegments[i].visible = false;
                coreSegments[i].visible = false;
            }
        }

        // 末端十字准星
        float cx = endPos.x;
        float cy = endPos.y;
        // 末端准星按碰撞点距离计算伤害倍率
        float pulse = 1.0f + 0.12f * breath;
        // The crosshair uses the full traced distance, so its size and alpha reflect damage at the
        // collision cell.
        float endDTiles = stepTiles;
        float endDmgMult = getDamageMultiplierAtDistance(buff, card, endDTiles);

        // pulse spans 0.88 to 1.12; a locked target tightens the gap and lengthens the spokes, and
        // the multiplier's effect on spoke length is capped at 1.2.
        float centerGap = (isLockedOnEnemy ? 2.0f : 2.6f) * pulse;
        float spokeLen = (isLockedOnEnemy ? 4.2f : 3.4f) * pulse * Math.min(1.2f, endDmgMult);

        float haloThick = isLockedOnEnemy ? 1.8f : 1.4f;
        float coreThick = 0.8f;
        float endOuterAlpha = Math.min(0.65f, baseOuterAlpha * endDmgMult);
        float endInnerAlpha = Math.min(0.90f, baseInnerAlpha * endDmgMult * (isLockedOnEnemy ? 1.3f : 1.0f));

        // Each spoke is placed gap plus half its length from the end point along its axis; angle
        // 90 gives the vertical pair.
        updateSpoke(0, cx, cy - centerGap - spokeLen / 2f, 90, spokeLen, haloThick, coreThick,
                lineColorOuter, lineColorInner, endOuterAlpha, endInnerAlpha);
        updateSpoke(1, cx, cy + centerGap + spokeLen / 2f, 90, spokeLen, haloThick, coreThick,
                lineColorOuter, lineColorInner, endOuterAlpha, endInnerAlpha);
        updateSpoke(2, cx - centerGap - spokeLen / 2f, cy, 0, spokeLen, haloThick, coreThick,
                lineColorOuter, lineColorInner, endOuterAlpha, endInnerAlpha);
        updateSpoke(3, cx + centerGap + spokeLen / 2f, cy, 0, spokeLen, haloThick, coreThick,
                lineColorOuter, lineColorInner, endOuterAlpha, endInnerAlpha);
    }

    private void updateSpoke(int index, float x, float y, float angleDeg, float len, float haloThick, float coreThick,
                             int colOuter, int colInner, float aOuter, float aInner) {
        Image halo = crossSpokesHalo[index];
        // Fetches the solid texture for the colour and compares by identity, reassigning only when
        // the spoke holds a different one.
        if (halo.texture != TextureCache.createSolid(colOuter)) {
            halo.texture(TextureCache.createSolid(colOuter));
        }
        halo.x = x;
        halo.y = y;
        halo.angle = angleDeg;
        // The halo is 1.2 longer than the core so it shows past the core's ends.
        halo.scale.set(len + 1.2f, haloThick);
        halo.alpha(aOuter);
        halo.visible = true;

        Image core = crossSpokesCore[index];
        if (core.texture != TextureCache.createSolid(colInner)) {
            core.texture(TextureCache.createSolid(colInner));
        }
        core.x = x;
        core.y = y;
        core.angle = angleDeg;
        core.scale.set(len, coreThick);
        core.alpha(aInner);
        core.visible = true;
    }

    private void hideAll() {
        // Only visibility changes; the ray cache and colours are kept for the next visible frame.
        for (int i = 0; i < NUM_SEGMENTS; i++) {
            haloSegments[i].visible = false;
            coreSegments[i].visible = false;
        }
        for (int i = 0; i < 4; i++) {
            crossSpokesHalo[i].visible = false;
            crossSpokesCore[i].visible = false;
        }
    }
}
