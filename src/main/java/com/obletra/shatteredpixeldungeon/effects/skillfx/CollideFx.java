/*
 * Animates a hero ramming an enemy in three phases: a short windup lean away from the target, a
 * dash that records an afterimage trail and kicks up dust, and an impact with hitstop, a burst
 * arc, sparks, a hero recoil, and a skid and dust under the pushed target. The caller drives the
 * phases by calling dash() and impact(...), while step() moves sprites and records timestamps each
 * frame. render() redraws everything on the front and back canvases from those timestamps alone.
 * The windup callback fires once, on whichever path first sets windupDone. The knock callback
 * fires once the hitstop has elapsed, or from onEnd if the effect ends earlier.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

import java.util.ArrayList;

//撞击：蓄势（向目标反方向微微后仰）-> dash 冲刺（橙色虚影拖影 + 速度线 + 地面扬尘）->
// impact：顿帧（目标像素洗白）+ 撞击爆环 + 放射木屑火花 + 英雄后仰 + 目标退场滑痕与尘头
public class CollideFx extends SkillFx {

    /**
     * Durations in the same time units as the now and t values passed to step, finished and
     * render.
     */
    public static final float WINDUP = 0.1f;
    public static final float HITSTOP = 0.06f;
    public static final float RECOIL = 0.2f;

    private static final int   WHT   = 0xFFFAEC;
    private static final int   ORA   = 0xFFAA46;
    private static final int   ORA2  = 0xD6702C;
    private static final int   WOOD   = 0xA05C34;
    private static final int   DUST   = 0xC4B496;
    private static final int   DUST2  = 0x8C7E6A;
    private static final int   SKID   = 0x282224;

    private static final float LIFE = 3.5f;

    private final Char hero, enemy;
    /**
     * dx,dy is the unit direction from hero to enemy, and nx,ny is that direction rotated a
     * quarter turn; for an enemy straight to the right, dx=1, dy=0, nx=0, ny=1.
     */
    private final float dx, dy, nx, ny;
    private final Callback onWindup;
    private final float heroBaseX, heroBaseY;   //蓄势退让偏移要还原用
    private boolean windupDone;

    /**
     * A value of -1 marks a phase that has not happened yet, and every phase test checks for >= 0.
     */
    private float dashStart   = -1f;
    private float impactT     = -1f;
    private float stopT       = -1f;

    /**
     * Dust entries are {x, y, vx, vy, birth time, lifetime, color}; the colors are 24-bit, so they
     * survive storage as a float exactly.
     */
    private final ArrayList<float[]> heroTrail = new ArrayList<float[]>(); //{x,y,time}
    private final ArrayList<float[]> dust      = new ArrayList<float[]>();
    /**
     * Incremented once per particle and paired with different salts, so each hash call yields an
     * independent value.
     */
    private int seed = 0;

    private float impactX, impactY;
    private float skidX0, skidY0, lastEX, lastEY;
    /**
     * Counts consecutive steps in which the enemy foot moved 0.5 px or less.
     */
    private int stillFrames;

    private SpriteMask enemyMask;
    private float enemyMX, enemyMY;

    public CollideFx(Char hero, Char enemy, int destCell, boolean hasWindup, Callback onWindup) {
        super(200, 200, true); //容器居中
        this.hero    = hero;
        this.enemy   = enemy;
        this.onWindup = onWindup;
        //撞击方向取英雄精灵中心指向敌人精灵中心（无敌人精灵时退化为零向量）
        PointF hc = hero.sprite.center();
        PointF ec = (enemy != null && enemy.sprite != null) ? enemy.sprite.center() : hc;
        float vx = ec.x - hc.x, vy = ec.y - hc.y;
        // Flooring the length at 1 avoids dividing by zero when there is no enemy sprite; the
        // direction then becomes (0,0) and all directional offsets vanish.
        float len = (float)Math.max(1, Math.hypot(vx, vy));
        dx = vx / len;
        dy = vy / len;   // 英雄中心→敌人中心的单位方向
        nx = -dy;
        ny =  dx;
        heroBaseX = hero.sprite.x;
        heroBaseY = hero.sprite.y;
        windupDone = !hasWindup;
        // Without a windup, the caller is told right away, and step skips the lean because
        // windupDone is already true.
        if (!hasWindup && onWindup != null) onWindup.call();
        place();
        redraw();
    }

    //画布锚：画布中心跟随英雄精灵中心
    private void place() {
        // With no hero sprite, the fallback works out to the current origin, so the canvas stays
        // where it is.
        PointF hc = hero.sprite != null ? hero.sprite.center() : new PointF(front.ox + 100f, front.oy + 100f);
        front.origin(hc.x - 100f, hc.y - 100f);
        back.origin(front.ox, front.oy);
    }

    //dash：冲刺开始——从此刻起记录拖影轨迹 + 地面扬尘
    public void dash() { dashStart = time; }

    private Callback onKnock;
    private boolean knocked = true; //未传 onKnock 时保持 true；否则在顿帧结束时置 true 并回调
    private boolean recoiling = false;
    private float recoilX, recoilY;

    //impact：碰上目标的瞬间；onKnock 在顿帧结束时回调（已撞过则立即回调）
    public void impact(Callback onKnock) {
        // A second impact only runs the new callback at once; the recorded impact time and the
        // masks stay untouched.
        if (impactT >= 0) { if (onKnock != null) onKnock.call(); return; }
        this.onKnock = onKnock; knocked = false;
        impact();
    }

    //记录撞击时刻、英雄后仰基准与目标定格遮罩，并轻微震屏
    public void impact() {
        if (impactT >= 0) return;
        impactT = time;
        if (hero.sprite != null) { recoilX = hero.sprite.x; recoilY = hero.sprite.y; }
        PointF hc = hero.sprite != null ? hero.sprite.center() : new PointF();
        impactX = hc.x + dx*7f;
        impactY = hc.y + dy*7f - 1f; //撞击点在英雄前方略偏上
        if (enemy != null && enemy.sprite != null) {
            //定格：目标当前像素遮罩 + 脚底滑痕起点
            enemyMask = SpriteMask.of(enemy.sprite);
            enemyMX = enemy.sprite.x; enemyMY = enemy.sprite.y;
            // The skid starts at the enemy's foot, which is its horizontal center on the bottom
            // pixel row.
            skidX0 = lastEX = enemy.sprite.center().x; skidY0 = lastEY = enemy.sprite.y + enemy.sprite.height() - 1f;
        }
        PixelScene.shake(2, 0.08f); //撞击震屏微弱
    }

    @Override
    protected void step(float prev, float now) {
        //蓄势：英雄向目标反方向微微后拉，到 WINDUP 时还原并开始 dash
        if (!windupDone) {
            if (hero.sprite != null) {
                // The lean is rounded so the sprite stays on whole pixels and is applied against
                // dx,dy, pulling the hero away from the target.
                float p = PixelCanvas.easeOut(now / WINDUP) * 2f;
                hero.sprite.x = heroBaseX - Math.round(p * dx);
                hero.sprite.y = heroBaseY - Math.round(p * dy);
            }
            if (now >= WINDUP) {
                windupDone = true;
                if (hero.sprite != null) { hero.sprite.x = heroBaseX; hero.sprite.y = heroBaseY; } //还原原位供 dash
                dashStart = now;
                if (onWindup != null) onWindup.call(); //蓄势结束通知调用方
            }
        }
        //顿帧结束后触发击退回调
        if (impactT >= 0 && !knocked && now - impactT >= HITSTOP) knock();
        if (hero.sprite == null) return;
        //击退后仰（顿帧后）：沿撞击反方向后仰再回到原位
        if (impactT >= 0 && knocked) {
            // p goes from 0 to 1 over RECOIL once the hitstop ends, and 2·sin(πp) rises to 2 px at
            // p=0.5 and falls back; endRecoil then snaps the hero to the exact recorded spot.
            float p = (now - impactT - HITSTOP) / RECOIL;
            if (p > 0f && p < 1f) {
                recoiling = true;
                float f = 2f * (float)Math.sin(Math.PI * p);
                hero.sprite.x = recoilX - Math.round(f * dx);
                hero.sprite.y = recoilY - Math.round(f * dy);
            } else if (p >= 1f && recoiling) endRecoil();
        }
        // Re-anchoring after every sprite move keeps the canvas centered on the hero's current
        // position.
        place();
        //冲刺拖影轨迹：像素每往前挪一次就留一张带时间戳的虚影
        if (dashStart >= 0 && impactT < 0 && now - dashStart < 0.5f) {
            float hx = hero.sprite.x, hy = hero.sprite.y;
            // A new afterimage is added only after the sprite has moved at least one pixel, so no
            // duplicate points pile up.
            if (heroTrail.isEmpty() || dist(heroTrail.get(heroTrail.size()-1), hx, hy) >= 1f) {
                heroTrail.add(new float[]{hx, hy, now});
                //每挪一步在后方洒出扬尘
                if (heroTrail.size() > 1) {
                    // Dust starts behind the hero's feet and is flung backward, spread sideways
                    // along the normal.
                    float fx = hero.sprite.center().x - dx*3f, fy = hy + hero.sprite.height() - 2f;
                    for (int k = 0; k < 2; k++) {
                        seed++;
                        float sp = 4f + 10f*PixelCanvas.hash(seed,1);
                        dust.add(new float[]{fx, fy,
                                -dx*sp + nx*(PixelCanvas.hash(seed,2)-0.5f)*8f,
                                -2f - 6f*PixelCanvas.hash(seed,3), now,
                                0.25f + 0.2f*PixelCanvas.hash(seed,4), DUST});
                    }
                }
            }
        }
        //目标被击退：记录滑痕终点并扬尘，停稳后记下 stopT
        if (impactT >= 0 && stopT < 0 && enemy != null && enemy.sprite != null) {
            float ex = enemy.sprite.center().x, ey = enemy.sprite.y + enemy.sprite.height() - 1f;
            float moved = (float)Math.hypot(ex - lastEX, ey - lastEY);
            // A moving enemy resets the still counter and trails a dust puff behind its foot.
            if (moved > 0.5f) {
                stillFrames = 0;
                seed++;
                dust.add(new float[]{ex - dx*4f, ey, -dx*8f, -3f - 7f*PixelCanvas.hash(seed,5), now, 0.3f, DUST});
            } else if (Math.hypot(ex - skidX0, ey - skidY0) > 3d) {
                if (++stillFrames >= 2) stopT = now;
            }
            lastEX = ex; lastEY = ey;
            if (now - impactT > 0.9f && stopT < 0) stopT = now;
        }
    }

    private void knock() {
        knocked = true;
        // The callback is cleared before it is called, so a later knock cannot run it again.
        Callback cb = onKnock; onKnock = null;
        if (cb != null) cb.call();
    }

    private void endRecoil() {
        recoiling = false;
        if (hero.sprite != null) { hero.sprite.x = recoilX; hero.sprite.y = recoilY; }
    }

    private static float dist(float[] p, float x, float y){ return (float)Math.hypot(p[0]-x, p[1]-y); }

    @Override
    protected boolean finished(float t) {
        if (t > LIFE) return true;
        if (impactT < 0) return dashStart >= 0 && t - dashStart > 1.5f; //未撞上：冲刺开始 1.5s 后结束
        // Example: with impactT=1.0 and stopT=1.3, the effect ends after max(1.5, 1.75)=1.75; if
        // the enemy never stopped, stop=1.9 and the end is at 2.35.
        float stop = stopT >= 0 ? stopT : impactT + 0.9f;
        return t > Math.max(impactT + 0.5f, stop + 0.45f);
    }

    @Override
    protected void onEnd() {
        // Makes sure the callbacks fire and the hero's position is restored even when the LIFE cap
        // cuts the effect short.
        if (!knocked) knock();
        if (recoiling) endRecoil();
        if (!windupDone) {  //兜底：到期仍未完成蓄势——还原位置并仍然通知 windup 回调
            windupDone = true;
            if (hero.sprite != null) { hero.sprite.x = heroBaseX; hero.sprite.y = heroBaseY; }
            if (onWindup != null) onWindup.call();
        }
    }

    @Override
    protected void render(float t) {
        final PixelCanvas f = front, b = back;

        //残留尘土（后景）
        for (float[] d : dust) {
            float age = t - d[4];
            if (age < 0 || age >= d[5]) continue;
            float k = 1f - age/d[5];
            // Particles drift at three times their stored velocity and fade linearly to zero over
            // their lifetime.
            float px = d[0] + d[2]*age*3f, py = d[1] + d[3]*age*3f;
            b.plot(px, py, (int)d[6], k*0.9f);
            b.plot(px+1, py, DUST2, k*0.6f);
            if (k > 0.5f) b.plot(px, py-1, (int)d[6], k*0.5f);
        }

        //目标滑痕（停下后渐淡）
        if (impactT >= 0 && enemy != null) {
            // Until the target stops, after is held at -0.1; once it stops, the fade begins 0.1
            // later and runs over 0.3.
            float after = t - (stopT >= 0 ? stopT : t) - 0.1f;
            float fade = 1f - PixelCanvas.clamp(after / 0.3f);
            b.line(skidX0, skidY0, lastEX, lastEY, SKID, 0.5f*fade);
        }

        //冲刺拖影：两层橙色虚影 + 身后三道白色速度线；撞上后短暂淡出
        if (dashStart >= 0 && hero.sprite != null && heroTrail.size() > 1) {
            // Before impact the trail keeps full strength; after impact it fades over 0.1.
            float end = impactT >= 0 ? impactT : t;
            float fade = 1f - PixelCanvas.clamp((t - end) / 0.1f);
            if (fade > 0f && t - dashStart < 0.6f) {
                SpriteMask hm = SpriteMask.of(hero.sprite);
                float[] cur = heroTrail.get(heroTrail.size() - 1);
                // Ghosts are drawn at the newest points at least 8 and 16 px behind the latest
                // one; the farther, dimmer ghost is drawn first so the nearer one overlaps it.
                float[] g1 = trailAt(8f, cur), g2 = trailAt(16f, cur);
                if (hm != null) {
                    if (g2 != null) hm.ghost(f, Math.round(g2[0]), Math.round(g2[1]), ORA2, 0.45f*fade);
                    if (g1 != null) hm.ghost(f, Math.round(g1[0]), Math.round(g1[1]), ORA, 0.8f*fade);
                }
                //速度线：身后三道平行短线 {侧向偏移, 长度}
                float hx = hero.sprite.center().x - dx*6f, hy = hero.sprite.center().y;
                int[][] ls = {{-3, 14}, {1, 20}, {4, 10}};
                for (int c = 0; c < 3; c++) {
                    float sep = ls[c][0];
                    int len = ls[c][1];
                    // Each line is also pushed back 2 px per index, and its points fade from full
                    // strength at the head to nothing at the tail.
                    float bx = hx + nx*sep - dx*c*2f, by = hy + ny*sep - dy*c*2f;
                    for (int i = 0; i < len; i++) f.plot(bx - dx*i, by - dy*i, WHT, 0.7f*fade*(1f - (float)i/len));
                }
            }
        }

        if (impactT < 0) return;
        float it = t - impactT;

        //顿帧定格：目标像素整体洗白
        if (enemyMask != null && it < HITSTOP) {
            // The whiteout is drawn at the enemy's position frozen at impact and lasts only for
            // HITSTOP.
            enemyMask.fill(f, enemyMX, enemyMY, WHT, 1f);
        }

        //撞击爆环：沿撞击方向的圆弧，外缘橙色，逐渐扩大淡出
        if (it < 0.28f) {
            float p = PixelCanvas.clamp(it / 0.28f);
            float a = 1f - p;
            float R = 4f + 12f*PixelCanvas.easeOut(p);
            // Twenty-one points from -40° to 40° trace an arc in a local frame where lx runs along
            // the hit direction and ly along the normal, squashed forward and stretched sideways.
            for (int d = -40; d <= 40; d += 4) {
                double rad = Math.toRadians(d);
                float lx = (float)Math.cos(rad)*R*0.8f, ly = (float)Math.sin(rad)*R*1.1f; //侧向拉长
                float sx = impactX + dx*lx + nx*ly, sy = impactY + dy*lx + ny*ly;
                f.plot(sx, sy, p < 0.35f ? WHT : ORA, a);
                f.plot(sx - dx, sy - dy, p < 0.35f ? ORA : ORA2, a*0.8f);
            }
            //冲击点：顿帧内闪一下白点
            if (it < HITSTOP) {
                int[][] st = {{0,0},{1,0},{-1,0},{0,1},{0,-1},{2,0},{0,-2},{0,2}};
                for (int[] s2 : st) f.plot(impactX + s2[0], impactY + s2[1], WHT);
            }
            //放射木屑火花：呈扇形散开并受重力下坠
            for (int s = 0; s < 6; s++) {
                // Six sparks fan out at -60, -36, -12, 12, 36 and 60 degrees; the gravity term
                // grows with p² and is added to screen y regardless of direction.
                double ang = Math.toRadians(-60 + s*24);
                float rr = 6f + 18f*PixelCanvas.easeOut(p);
                float lx = rr*(float)Math.cos(ang), ly = rr*(float)Math.sin(ang);
                int col = (s % 2 == 1) ? ORA : WOOD;
                float grav = 20f*p*p;
                f.plot(impactX + dx*lx + nx*ly, impactY + dy*lx + ny*ly + grav, col, a);
            }
        }

        //目标停稳：脚下尘土展开
        if (stopT >= 0) {
            float td = PixelCanvas.clamp((t - stopT) / 0.3f);
            if (td < 1f) {
                for (int s = 0; s < 7; s++) {
                    // The angles run from 90° to 270° in steps of 30°, seven in all: cosine
                    // spreads the dust left and right, alternating full and 0.6 width, while |sin|
                    // lifts it upward.
                    double ang = Math.toRadians(90 + s*30);
                    float sc = (s % 2 == 1) ? 1f : 0.6f;
                    float ax = lastEX + (float)Math.cos(ang)*9f*PixelCanvas.easeOut(td)*sc;
                    float ay = lastEY - Math.abs((float)Math.sin(ang))*5f*PixelCanvas.easeOut(td);
                    b.plot(ax, ay, DUST, 1f - td);
                }
            }
        }
    }

    //英雄身后距离>=d处最近的一张拖影（从倒数第二张往前找）
    private float[] trailAt(float d, float[] cur) {
        // The search starts at the second-to-last entry because the last one is cur itself; it
        // returns the newest point at least d away, or null when the trail is still shorter than
        // that.
        for (int i = heroTrail.size()-2; i >= 0; i--) {
            float[] p = heroTrail.get(i);
            if (dist(p, cur[0], cur[1]) >= d) return p;
        }
        return null;
    }
}
