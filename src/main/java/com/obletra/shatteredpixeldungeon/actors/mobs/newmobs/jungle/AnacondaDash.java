/*
 * Plays a segmented boss's multi-cell move as a one-shot actor. act removes itself, then either
 * places every segment at its end cell at once and runs the arrival callback, or adds an Effect
 * visual to the head sprite's parent. In the second case it returns false so the actor queue
 * waits. The Effect builds a pixel polyline from the body's start cells and the head's path. Each
 * frame it moves segments along that line or straight to their ends and fires ripples, splashes
 * and a sound. When time runs out it runs the callback and then calls next().
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.jungle.AnacondaDashFx;
import com.obletra.shatteredpixeldungeon.sprites.jungle.AnacondaPartSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;

/**
 * 蟒蛇冲刺/爬行的动画载体：各段从起点沿头部路径滑到终点，结束后执行回调。
 * 无可见部分或无路径时直接瞬移到终点。
 */
public class AnacondaDash extends Actor {

    /** 冲刺：带蓄力与头部回缩。 */
    public static final int DASH = 0;
    /** 爬行：无蓄力与回缩，逐格更慢。 */
    public static final int CRAWL = 1;

    private static final int WATER_COLOR = 0x4F6F5A;
    private static final int MUD_COLOR   = 0x5A4320;

    private final MudAnaconda boss;
    /**
     * from and to hold one cell per segment, index 0 being the head, and the Effect reads from[0]
     * as the head's start.
     */
    private final int[] from;
    private final int[] to;
    private final int[] steps;      // 头部逐格经过的格子
    private final int style;
    private final Runnable onArrive;

    public AnacondaDash(MudAnaconda boss, int[] from, int[] to, int[] steps, int style, Runnable onArrive) {
        this.actPriority = 110; //高优先级，动画先于其他行动播放
        this.boss = boss; this.from = from; this.to = to; this.steps = steps; this.style = style;
        this.onArrive = onArrive;
    }

    @Override
    protected boolean act() {
        Actor.remove(this); //只执行一次

        CharSprite head = (CharSprite) boss.sprite;

        // 起点与路径都不在视野内时不播动画
        boolean anySeen = false;
        for (int c : from) if (seen(c)) { anySeen = true; break; }
        for (int c : steps) if (seen(c)) { anySeen = true; break; }

        // A non-empty steps array is also what the Effect needs, because it reads the vertex after
        // the head's start. The callback runs in this branch and in finish, so the move completes
        // whether or not it is animated.
        if (head == null || head.parent == null || steps.length == 0 || !anySeen) {
            snap();
            arrive();
            return true;
        }

        head.parent.add(new Effect());
        return false; //由 Effect 结束时调用 next()
    }

    private void arrive() {
        if (onArrive != null) onArrive.run();
    }

    /** 不播动画，直接把各段精灵放到终点。 */
    private void snap() {
        int n = Math.min(from.length, to.length);
        for (int i = 0; i < n; i++) {
            Char c = boss.part(i);
            if (c != null && c.sprite != null) {
                c.sprite.point(c.sprite.worldToCamera(to[i]));
            }
        }
    }

    private class Effect extends Visual {

        private final int n;
        private final int k;        // 头部路径步数

        private final int nv;       // 轴线顶点数 = n + k
        private final int base;     // 头部起点顶点索引 = n-1
        private final float[] vx, vy;   // 轴线像素顶点：[0..base] 为反向的起始身体，之后为路径
        private final int[] vc;         // 每个顶点对应的格子
        private final CharSprite[] seg;
        private final float[] sx, sy, ex, ey;   // 每段起/终像素
        private final float[] px, py, tmp;      // 沿轴线跟随的位置缓存
        private final boolean[] onPath;         // true = 该段终点在轴线上，沿轴线移动

        private final float windup;
        private final float pull;   // 蓄力时头部回缩幅度
        private final float cellTime;
        private final float end;

        private final float dirX, dirY; // 头部起步方向
        private final boolean leaveWater;
        private int lastCell = 0;
        private boolean burstFx = false;
        private float t = 0f;

        Effect() {
            super(0, 0, 0, 0);

            CharSprite head = (CharSprite) boss.sprite;

            // At most ten segments are animated; any further parts are neither slid nor snapped by
            // this effect.
            n = Math.min(Math.min(from.length, to.length), 10);
            k = steps.length;
            nv = n + k; base = n - 1;

            if (style == DASH) {
                windup = 0.06f;
                pull = 2f;
                cellTime = 0.042f;
            } else {
                windup = 0f; pull = 0f; cellTime = 0.11f;
            }

            end = AnacondaDashFx.duration(k, windup, cellTime);

            vx = new float[nv]; vy = new float[nv]; vc = new int[nv];
            seg = new CharSprite[n];
            sx = new float[n]; sy = new float[n];
            ex = new float[n]; ey = new float[n];
            px = new float[n]; py = new float[n]; tmp = new float[2];
            onPath = new boolean[n];

            // Vertices 0 to n-1 are the start cells from tail to head, followed by the k path
            // cells. Example: n = 3, from = {A, B, C}, steps = {D, E} gives vc = {C, B, A, D, E},
            // with base = 2 at A.
            for (int j = 0; j < n; j++) vc[j] = from[n - 1 - j];
            System.arraycopy(steps, 0, vc, n, k);
            for (int j = 0; j < nv; j++) {
                PointF ptc = head.worldToCamera(vc[j]);
                vx[j] = ptc.x; vy[j] = ptc.y;
            }

            // Launch direction is the unit vector from the head's start pixel to its first path
            // pixel; a zero length leaves it zero, so the pullback then moves nothing.
            float dx = vx[base + 1] - vx[base], dy = vy[base + 1] - vy[base];
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            dirX = len > 0 ? dx / len : 0f;
            dirY = len > 0 ? dy / len : 0f;

            boolean[] water = Dungeon.level.water;
            // True only when the head starts in water and its first step is dry; this gates the
            // start splash, the dive sound and the spray.
            leaveWater = water[from[0]] && !water[steps[0]];

            for (int i = 0; i < n; i++) {
                Char c = boss.part(i);
                CharSprite s = c == null ? null : (CharSprite) c.sprite;
                seg[i] = s;
                // After the head advances k vertices, segment i trails it at vertex base - i + k.
                // If that cell is its real end, it follows the polyline; otherwise it slides
                // straight. In the example above, segment 1 lands on vertex 3 (D) and segment 2 on
                // vertex 2 (A).
                onPath[i] = vc[base - i + k] == to[i];
                if (s == null) continue;

                PointF a = s.worldToCamera(from[i]), b = s.worldToCamera(to[i]);
                sx[i] = a.x; sy[i] = a.y;
                ex[i] = b.x; ey[i] = b.y;
                s.point(a);
                if (seen(from[i]) || seen(to[i])) s.visible = true;
                if (s instanceof AnacondaPartSprite) ((AnacondaPartSprite) s).setDashing(true);
            }
        }

        @Override
        public void update() {
            super.update();
            t += Game.elapsed;

            if (t >= end) {
                finish();
                return;
            }

            // p counts cells the head has travelled: off-path segments use p / k as their
            // fraction, and cell effects fire at each half-cell mark.
            double p = AnacondaDashFx.headProgress(k, t, windup, cellTime);

            AnacondaDashFx.follow(vx, vy, nv, base, n, p, px, py, tmp);

            // 蓄力期间头部向后回缩
            double back = AnacondaDashFx.pullBack(t, windup, pull);

            for (int i = 0; i < n; i++) {
                CharSprite s = seg[i];
                if (s == null || s.parent == null) continue;
                float x, y;
                if (onPath[i]) {
                    x = px[i]; y = py[i];
                } else {
                    double f = p / k;
                    x = (float) (sx[i] + (ex[i] - sx[i]) * f);
                    y = (float) (sy[i] + (ey[i] - sy[i]) * f);
                }
                // Only the head is pulled back, opposite its launch direction, and only while
                // pullBack is positive; all positions are then rounded to whole pixels.
                if (i == 0 && back > 0d) {
                    x -= dirX * back;
                    y -= dirY * back;
                }
                s.x = (float) Math.rint(x);
                s.y = (float) Math.rint(y);
            }

            // 蓄力结束时在起点播放水花与音效
            if (!burstFx && t >= windup) {
                burstFx = true;
                if (seen(from[0]) && Dungeon.level.water[from[0]]) {
                    GameScene.ripple(from[0]);
                    if (leaveWater) {
                        Splash.at(from[0], WATER_COLOR, 6);
                        // Only the dash plays the dive sound, and only when Gdx.app exists.
                        if (style == DASH && Gdx.app != null) {
                            Sample.INSTANCE.play("fpd/mp3/boss/jungle/ana_dive_submerge.mp3", 0.72f, 1.28f);
                        }
                    }
                }
            }

            // A loop rather than an if, so a long frame that jumps past several half-cell marks
            // still handles each cell once and in order. For example, p going from 0.2 to 1.6
            // processes cells 0 and 1.
            while (lastCell < k && p >= lastCell + 0.5) {
                int c = steps[lastCell];
                if (seen(c)) {
                    if (Dungeon.level.water[c]) {
                        GameScene.ripple(c);
                    } else if (leaveWater && lastCell < 2) {
                        spray(c, lastCell);
                    }
                }
                lastCell++;
            }
        }

        /** 出水后前两格的水与泥飞溅。 */
        private void spray(int cell, int first) {
            PointF c = DungeonTilemap.tileCenterToWorld(cell);
            // Aims opposite the launch direction, with the y term shifted by 0.6 so the spray
            // leans up the screen.
            float ang = (float) Math.atan2(-dirY - 0.6f, -dirX);
            // The first cell gets 5 water and 2 mud particles, the second gets 3 and 1.
            Splash.at(c, ang, 1.1f, WATER_COLOR, first == 0 ? 5 : 3);
            Splash.at(c, ang, 0.9f, MUD_COLOR, first == 0 ? 2 : 1);
        }

        /**
         * Clears dashing and snaps each segment still in the scene to its exact end pixel. arrive
         * runs before next(), so the callback's changes are in place before the actor queue
         * resumes.
         */
        private void finish() {
            for (int i = 0; i < n; i++) {
                CharSprite s = seg[i];
                if (s == null) continue;
                if (s instanceof AnacondaPartSprite) ((AnacondaPartSprite) s).setDashing(false);
                if (s.parent != null) {
                    s.x = ex[i];
                    s.y = ey[i];
                }
            }
            killAndErase();
            GameScene.sortMobSprites();
            arrive();
            AnacondaDash.this.next();
        }
    }

    private static boolean seen(int cell) { //格子是否在英雄视野内
        return cell >= 0 && Dungeon.level != null && cell < Dungeon.level.length() && Dungeon.level.heroFOV[cell];
    }
}
