/*
 * Draws a twin boss spirit from a 32x32 sheet of four 8-frame rows, scaled to 24px, bobbing on a
 * small hover wave around its cell. move and playBossCastAnim only record requests under
 * motionLock; update, on the render thread, consumes them first, turning a move into a timed arc
 * glide and a cast into castAnim. setCinematicPose takes over position, frame and tint until
 * clearCinematicPose restores combat rendering. During combat on the boss level, update also sets
 * facing by board side and tints by encounter phase.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ClockTowerBossEncounter;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ClockTowerTwinBoss;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.DraftPaperSpirit;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.MobSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.CharHealthIndicator;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.PointF;

public abstract class ClockTowerTwinSpiritSprite extends MobSprite {

    /**
     * The film cuts the sheet into 32x32 cells numbered row by row, and setCinematicPose assumes 8
     * cells per row (index row*8+col).
     */
    public static final int FRAME_W = 32;
    public static final int FRAME_H = 32;

    /** 32×32 原画缩放到 24px，全体 boss 精灵统一缩放 */
    public static final float BASE_SCALE = 0.75f;
    /** 挂件相对精灵中心的下移量（px） */
    public static final float CHAIN_DROP_Y = 9.75f;

    /**
     * castAnim is a separate clone of attack so onComplete can recognise it by identity and send
     * it straight back to idle.
     */
    protected TextureFilm spiritFilm;
    protected Animation[] rowAnims;
    protected Animation castAnim;

    /**
     * hoverPhase shifts both hover waves; defaultFlipRight is the resting facing and also sets the
     * sign of the sideways sway and chain anchor offset.
     */
    private final float hoverPhase;
    private final boolean defaultFlipRight;
    private float hoverTime;

    /** 是否处于剧情演出控制中：由 setCinematicPose / clearCinematicPose 切换 */
    private volatile boolean cinematicActive = false;
    /**
     * Centre last passed to setCinematicPose; visualCenterX/Y return it instead of x/y while
     * cinematic.
     */
    private float cineCenterX;
    
    private float cineCenterY;

    // 关键状态同步锁：用于协调 AI 线程与 GL 线程的动作队列
    private final Object motionLock = new Object();
    /**
     * Pending requests hold only the latest move and the latest cast: a second call before the
     * next update overwrites the first.
     */
    private boolean hasPendingGlide = false;
    private int pendingGlideFrom = -1;
    private int pendingGlideTo = -1;

    private boolean hasPendingCast = false;
    private int pendingCastTarget = -1;

    /** true：当前正由我们自己的滑行曲线驱动世界坐标 */
    private boolean glideActive = false;
    /**
     * glideArcY is added to y, so a positive value bows the path downward on screen; glideDuration
     * is recomputed for every glide.
     */
    private float glideStartX, glideStartY, glideElapsed = 0f, glideDuration = 0.36f, glideArcY = 0f;
    private int glideTargetCell = -1;
    
    /** 最近一帧不含浮空偏移的逻辑格基准位置（相机像素），供下一格滑行从真实起点开始 */
    private boolean hasCleanBase = false;
    /**
     * Written by update each frame without the hover offset, so a new glide starts from the real
     * base position instead of a bobbing one.
     */
    private float cleanBaseX = 0f;
    private float cleanBaseY = 0f;

    protected ClockTowerTwinSpiritSprite(String assetPath,
                                         boolean defaultFlipRight,
                                         float hoverPhase) {
        this.defaultFlipRight = defaultFlipRight;
        this.hoverPhase = hoverPhase;

        texture(assetPath);
        spiritFilm = new TextureFilm(texture, FRAME_W, FRAME_H);

        idle = new Animation(10, true);
        idle.frames(spiritFilm, 0, 1, 2, 3, 4, 5, 6, 7);

        run = new Animation(16, true);
        run.frames(spiritFilm, 8, 9, 10, 11, 12, 13, 14, 15);

        attack = new Animation(14, false);
        attack.frames(spiritFilm, 16, 17, 18, 19, 20, 21, 22, 23);

        // zap and castAnim are distinct clones of attack, so an ordinary zap completing is not
        // mistaken for the cast.
        zap = attack.clone();
        castAnim = attack.clone();

        die = new Animation(10, false);
        die.frames(spiritFilm, 24, 25, 26, 27, 28, 29, 30, 31);

        rowAnims = new Animation[]{idle, run, attack, die};

        // flipHorizontal true means facing right, matching turnTo.
        flipHorizontal = defaultFlipRight;

        // Top-left origin keeps scaling anchored at x/y, which the centre arithmetic in
        // setCinematicPose and restingCenterForCell relies on.
        origin.set(0, 0);
        scale.set(BASE_SCALE, BASE_SCALE);

        play(idle);
    }

    @Override
    public void link(Char ch) {
        super.link(ch);
        flipHorizontal = defaultFlipRight;
        // A boss already under cinematic control starts hidden and transparent, so move, turnTo
        // and update placement are skipped until a pose call takes over.
        if (ch instanceof ClockTowerTwinBoss && ((ClockTowerTwinBoss) ch).isCinematicControlled()) {
            cinematicActive = true;
            visible = false;
            alpha(0f);
        }
    }

    @Override
    public void turnTo(int from, int to) {
        if (cinematicActive) {
            return;
        }
        if (ch == null || from == to) {
            return;
        }
        // 按真实移动方向 (from -> to) 判断左右朝向
        int w = Dungeon.level != null ? Dungeon.level.width() : 23;
        int fx = from % w;
        int tx = to % w;

        if (tx > fx) {
            flipHorizontal = true;   // 向右
        } else if (tx < fx) {
            flipHorizontal = false;  // 向左
        }
    }

    public void setCinematicPose(float worldCenterX,
                                 float worldCenterY,
                                 float scaleX,
                                 float scaleY,
                                 float shadowMix,
                                 float brightnessBoost,
                                 float alpha,
                                 int row,
                                 int col,
                                 boolean flipHorizontal,
                                 boolean visible) {
        // Marks the sprite cinematic, so turnTo, glides, casts, hover and tinting in update all
        // stand aside.
        cinematicActive = true;
        
        cineCenterX = worldCenterX;
        cineCenterY = worldCenterY;
        
        this.visible = visible;
        this.flipHorizontal = flipHorizontal;
        
        origin.set(0, 0);
        
        float sx = scaleX * BASE_SCALE;
        float sy = scaleY * BASE_SCALE;

        scale.set(sx, sy);
        // Centres the scaled frame on the given point: scaleX 1 gives sx 0.75, width 24, so x =
        // centre - 12.
        x = worldCenterX - FRAME_W * sx * 0.5f;
        y = worldCenterY - FRAME_H * sy * 0.5f;

        if (spiritFilm != null) {
            // Row is clamped to 0..3 and column wrapped, so col -1 shows column 7; pausing stops
            // the animation from replacing the chosen frame.
            int safeRow = Math.max(0, Math.min(3, row));
            int safeCol = ((col % 8) + 8) % 8;
            
            paused = true;
            frame(spiritFilm.get(safeRow * 8 + safeCol));
        }

        // shadowMix 0 keeps full brightness, 1 drops it to 0.1. Without boost, shadowMix 0.5 gives
        // darkness 0.55 and rm 0.509, gm 0.528, bm 0.55, a slightly blue shadow; with boost,
        // brightness is added both as multiplier and as flat offset.
        float darkness = 1f - Math.max(0f, Math.min(1f, shadowMix)) * 0.9f;
        if (brightnessBoost > 0.01f) {
            float boosted = darkness + brightnessBoost * 0.65f;
            rm = gm = bm = boosted;
            ra = ga = ba = brightnessBoost * 0.55f;
        } else {
            rm = darkness * (1f - shadowMix * 0.15f);
            gm = darkness * (1f - shadowMix * 0.08f);
            bm = darkness;
            ra = ga = ba = 0f;
        }
        am = Math.max(0f, Math.min(1f, alpha));
        aa = 0f;
    }

    /**
     * Gives the centre of where the sprite rests on a cell, without hover: horizontally centred on
     * the tile, bottom on the tile's bottom edge raised by perspectiveRaise, then pixel-aligned to
     * the main camera.
     */
    public PointF restingCenterForCell(int cell) {
        float spriteW = FRAME_W * BASE_SCALE;
        float spriteH = FRAME_H * BASE_SCALE;
        int w = Dungeon.level != null ? Dungeon.level.width() : 23;
        float baseX = (cell % w + 0.5f) * DungeonTilemap.SIZE - spriteW * 0.5f;
        // cell / w + 1 is the row below the cell, i.e. the tile's bottom edge in tiles.
        float baseY = (cell / w + 1) * DungeonTilemap.SIZE - spriteH - DungeonTilemap.SIZE * perspectiveRaise;

        if (cell >= 0 && Camera.main != null) {
            baseX = PixelScene.align(Camera.main, baseX);
            baseY = PixelScene.align(Camera.main, baseY);
        }

        return new PointF(baseX + spriteW * 0.5f, baseY + spriteH * 0.5f);
    }

    /**
     * The sideways sway runs at half the vertical rate (1.9 vs 3.8), tracing a looping path up to
     * 1.1px wide and 2.2px tall, mirrored for left-facing spirits.
     */
    public float hoverOffsetX(float time) {
        return (float) Math.cos(time * 1.9f + hoverPhase * 0.65f) * 1.1f * (defaultFlipRight ? 1f : -1f);
    }

    public float hoverOffsetY(float time) {
        return (float) Math.sin(time * 3.8f + hoverPhase) * 2.2f;
    }

    /**
     * 退出剧情演出，回到寻常战斗渲染。
     */
    public void clearCinematicPose(int anchorCell) {
        clearCinematicPose(anchorCell, 0f);
    }

    /**
     * @param continueHoverTime 与演出中的浮空时间对齐，则从演出到战斗几乎无浮空跳变
     */
    public void clearCinematicPose(int anchorCell, float continueHoverTime) {
        // Passing the cinematic hover time keeps the wave continuous; x/y are placed at the cell's
        // base plus that hover offset so the first update does not jump.
        cinematicActive = false;
        paused = false;
        hoverTime = continueHoverTime;
        // resetColor drops the cinematic tint; applyCombatPhaseTint repaints from the next update.
        resetColor();

        origin.set(0, 0);
        scale.set(BASE_SCALE, BASE_SCALE);
        flipHorizontal = defaultFlipRight;
        visible = true;

        if (anchorCell >= 0) {
            PointF center = worldToCamera(anchorCell);
            x = center.x + hoverOffsetX(continueHoverTime);
            y = center.y + hoverOffsetY(continueHoverTime);
        }

        // idle also replaces the frame frozen by setCinematicPose.
        idle();
    }

    public boolean isCinematicActive() {
        return cinematicActive;
    }

    /** 滑行正在进行或已排队 */
    public boolean isGliding() {
        // True from move until the glide's eased time reaches 1 in update.
        synchronized (motionLock) {
            return glideActive || hasPendingGlide;
        }
    }

    /**
     * 播放“施法”动画（仅记录指令，由渲染线程在 update 中播放）
     */
    public void playBossCastAnim(int targetCell) {
        synchronized (motionLock) {
            hasPendingCast = true;
            pendingCastTarget = targetCell;
        }
    }

    @Override
    public synchronized void onComplete(Animation anim) {
        // The cast returns to idle directly; every other animation gets the base completion
        // handling.
        if (anim == castAnim) {
            idle();
            return;
        }
        super.onComplete(anim);
    }

    @Override
    public void move(int from, int to) {
        // Outside the boss level, while cinematic, or when unlinked, the base tween moves the
        // sprite; otherwise the move waits for update to become a glide.
        if (cinematicActive || ch == null || !(Dungeon.level instanceof ClockTowerBossLevel)) {
            super.move(from, to);
            return;
        }

        // 仅记录位移要求，等待渲染线程在 update 中转为滑行
        synchronized (motionLock) {
            pendingGlideFrom = from;
            pendingGlideTo = to;
            hasPendingGlide = true;
        }
        // Cleared so the base movement tween is not treated as running.
        isMoving = false;
    }

    /**
     * 渲染线程：在 update 之前，把积压的滑行与施法指令交给动画。
     */
    private void consumePendingRenderCommands() {
        // Copies and clears both requests under the lock, then acts on the copies outside it, so
        // game calls never block on animation work.
        boolean doGlide = false;
        int gFrom = -1, gTo = -1;
        boolean doCast = false;
        int castTarget = -1;

        // 取出并清空待处理指令
        synchronized (motionLock) {
            doGlide = hasPendingGlide;
            gFrom = pendingGlideFrom;
            gTo = pendingGlideTo;
            hasPendingGlide = false;

            doCast = hasPendingCast;
            castTarget = pendingCastTarget;
            hasPendingCast = false;
        }

        // A glide request arriving while cinematic or dead is discarded, since it was already
        // cleared above.
        if (doGlide && !cinematicActive && ch != null && ch.isAlive()) {
            if (Dungeon.level != null) {
                PointF curBase;
                // Start point: last clean base if any; else current x/y minus the hover offset;
                // else, if the sprite has never been placed (0,0), the from cell's base.
                if (hasCleanBase) {
                    curBase = new PointF(cleanBaseX, cleanBaseY);
                } else {
                    curBase = new PointF(x - hoverOffsetX(hoverTime), y - hoverOffsetY(hoverTime));
                    if (!hasCleanBase && x == 0 && y == 0)
                        curBase = worldToCamera(gFrom);
                }
                
                glideStartX = curBase.x;
                glideStartY = curBase.y;
                glideTargetCell = gTo;
                glideElapsed = 0f;
                
                float dist = Dungeon.level.trueDistance(gFrom, gTo);
                // Duration 0.18 + 0.045 per tile, clamped to 0.22..0.46s: 1 tile gives 0.225s, 3
                // tiles 0.315s, 7 tiles 0.495 clamped to 0.46s.
                glideDuration = Math.max(0.22f, Math.min(0.46f, 0.18f + dist * 0.045f));
                int w = Dungeon.level.width();
                // 横向跨两格以上时弧线向下，否则小幅上扬
                boolean crossHoriz = Math.abs((gTo % w) - (gFrom % w)) >= 2;
                // E.g. columns 3 to 5 bow 4.2px downward; a one-column step lifts 2.5px.
                glideArcY = crossHoriz ? 4.2f : -2.5f;
                
                glideActive = true;
                isMoving = false;
                turnTo(gFrom, gTo);
                play(run);
            }
        }

        // A cast always turns toward its target when allowed, but is only played if no glide is
        // running.
        if (doCast) {
            if (cinematicActive || ch == null || !ch.isAlive()) {
                // 忽略
            } else {
                if (castTarget >= 0) {
                    turnTo(ch.pos, castTarget);
                }
                
                // 只在未滑行时播放施法动画，避免打断滑行
                if (!glideActive) {
                    play(castAnim);
                }
            }
        }
    }

    @Override
    public void update() {
        // 先消化待处理的指令，再 super.update
        consumePendingRenderCommands();

        // Requests are consumed before super.update so a glide or cast starts this frame.
        super.update();

        // Hidden again every frame on the boss level.
        if (health != null && Dungeon.level instanceof ClockTowerBossLevel) {
            ((CharHealthIndicator) health).visible = false;
        }

        // Returning here skips hover, placement, facing and tint while cinematic, hidden or dead.
        if (cinematicActive || !visible || (ch != null && !ch.isAlive())) {
            return;
        }

        hoverTime += Game.elapsed;
        if (glideActive && ch != null) {
            glideElapsed += Game.elapsed;
            // t runs 0..1 over glideDuration (floored at 0.01s to avoid dividing by zero); the
            // sin(t*PI) arc is 0 at both ends and peaks at t = 0.5.
            float t = Math.min(1f, glideElapsed / Math.max(0.01f, glideDuration));
            float s = ClockTowerBossRaster.smootherstep(t);
            PointF dstBase = worldToCamera(glideTargetCell >= 0 ? glideTargetCell : ch.pos);
            float bx = ClockTowerBossRaster.lerp(glideStartX, dstBase.x, s);
            float arc = (float) Math.sin(t * Math.PI) * glideArcY;
            float by = ClockTowerBossRaster.lerp(glideStartY, dstBase.y, s) + arc;
            cleanBaseX = bx;
            cleanBaseY = by;
            hasCleanBase = true;
            x = bx + hoverOffsetX(hoverTime);
            y = by + hoverOffsetY(hoverTime);
            if (t >= 1f) {
                glideActive = false;
                // Returns to idle only if run is still playing, leaving any other animation alone.
                if (curAnim == run) {
                    idle();
                }
            }
        } else if (!isMoving && ch != null) {
            // 未滑行时吸附到当前格，再叠加浮空偏移
            PointF base = worldToCamera(ch.pos);
            // Snaps to the current cell each frame when neither gliding nor in a base move.
            cleanBaseX = base.x;
            cleanBaseY = base.y;
            hasCleanBase = true;
            x = base.x + hoverOffsetX(hoverTime);
            y = base.y + hoverOffsetY(hoverTime);
        }

        // Facing and tint run last so they override earlier settings each frame.
        updateSmartCombatFacing();
        applyCombatPhaseTint();
    }

    private void updateSmartCombatFacing() {
        // Skipped during a glide so the direction set by turnTo holds until it lands.
        if (ch == null || glideActive || !(Dungeon.level instanceof ClockTowerBossLevel)) return;

        // Columns below 8 face right, above 14 face left; in between the spirit faces the hero's
        // column, e.g. boss at 10 and hero at 5 faces left, and the same column uses the default
        // facing.
        int w = Dungeon.level.width();
        int bx = ch.pos % w;
        
        // 左侧阵地（X < 8）：强制看右
        if (bx < 8) {
            flipHorizontal = true;
        } 
        // 右侧阵地（X > 14）：强制看左
        else if (bx > 14) {
            flipHorizontal = false;
        }
        // 中央地带朝向玩家
        else {
            if (Dungeon.hero != null) {
                int hx = Dungeon.hero.pos % w;
                if (hx > bx) {
                    flipHorizontal = true;
                } else if (hx < bx) {
                    flipHorizontal = false;
                } else {
                    flipHorizontal = defaultFlipRight;
                }
            }
        }
    }

    /**
     * 按阶段改变双灵体调色。
     */
    private void applyCombatPhaseTint() {
        // Runs every combat frame, overwriting colour; INACTIVE leaves the current colour
        // unchanged.
        if (ch == null || !(Dungeon.level instanceof ClockTowerBossLevel)) {
            return;
        }
        ClockTowerBossEncounter.Phase phase = ((ClockTowerBossLevel) Dungeon.level).getEncounter().getPhase();
        if (phase == ClockTowerBossEncounter.Phase.INACTIVE) {
            return;
        }

        boolean rightSpirit = ch instanceof DraftPaperSpirit;
        // Torn phases pulse both spirits and take precedence over ascendant; ascendant applies to
        // the paper spirit in PAPER_ASCENDANT, the other spirit in INK_ASCENDANT, and both in
        // PENDULUM_ZERO.
        boolean torn = phase == ClockTowerBossEncounter.Phase.P2_PAPER_INKED
                || phase == ClockTowerBossEncounter.Phase.P2_PEN_TORN;
        boolean ascendant = (rightSpirit && phase == ClockTowerBossEncounter.Phase.PAPER_ASCENDANT)
                || (!rightSpirit && phase == ClockTowerBossEncounter.Phase.INK_ASCENDANT)
                || phase == ClockTowerBossEncounter.Phase.PENDULUM_ZERO;

        if (torn) {
            // wave swings 0..1, shifting warm offsets against blue multipliers.
            float wave = 0.5f + 0.5f * (float) Math.sin(hoverTime * 7.2f);
            rm = 1.04f + wave * 0.16f;
            gm = 1.02f + wave * 0.08f;
            bm = 1.12f - wave * 0.14f;
            ra = 0.06f + wave * 0.08f;
            ga = 0.05f + wave * 0.04f;
            ba = (1f - wave) * 0.08f;
        } else if (ascendant) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(hoverTime * 4.2f);
            float breath = 1.06f + 0.05f * pulse;
            rm = gm = bm = breath;
            // 纸灵偏冷蓝，笔灵偏暖金，随脉冲呼吸
            if (rightSpirit) {
                ra = 0.03f;
                ga = 0.05f;
                ba = 0.09f * pulse;
            } else {
                ra = 0.09f * pulse;
                ga = 0.05f * pulse;
                ba = 0.01f;
            }
        } else {
            // Any other phase uses a steady dim, slightly blue tint.
            rm = 0.76f;
            gm = 0.78f;
            bm = 0.84f;
            ra = 0f;
            ga = 0f;
            ba = 0f;
        }
    }

    /**
     * Centres use the stored cinematic point while cinematic, else the sprite's current box
     * including hover offset.
     */
    public float visualCenterX() {
        return cinematicActive ? cineCenterX : x + width() * 0.5f;
    }

    public float visualCenterY() {
        return cinematicActive ? cineCenterY : y + height() * 0.5f;
    }

    /**
     * Chain anchor sits 0.75px toward the default facing side and CHAIN_DROP_Y below centre.
     */
    public float chainAnchorX() {
        return visualCenterX() + (defaultFlipRight ? 1f : -1f) * 0.75f;
    }
    
    public float chainAnchorY() {
        return visualCenterY() + CHAIN_DROP_Y;
    }

}
