/*
 * Animates a segmented boss rolling to new cells, and the targets it hits, as a one-shot actor.
 * act removes itself. With no head sprite in the scene, it places segments and pushed targets at
 * their ends at once. Otherwise it adds an Effect and returns false so the actor queue waits. The
 * Effect moves each segment on a per-index curve from AnacondaRollFx, strikes each target at its
 * impact time and slides pushed targets. At the end it snaps everything into place and calls
 * next().
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.jungle.AnacondaPartSprite;
import com.obletra.shatteredpixeldungeon.sprites.jungle.AnacondaRollFx;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;

/**
 * 蟒蛇翻滚的动画载体：各段从起点滚到终点，被撞到的目标在撞击时闪烁并被推到落点。
 */
public class AnacondaRoll extends Actor {

    private final MudAnaconda boss;
    private final int[] from;       // 各段起点
    private final int[] to;         // 各段终点

    /**
     * The hit arrays are parallel, and only their first nHit entries are read; each of those hitCh
     * entries must be non-null, since its sprite is read.
     */
    private final Char[] hitCh;     // 被撞目标
    private final int[] hitFrom, hitTo;
    private final int[] hitSeg;     // 撞到目标的段索引（决定撞击时间）
    private final boolean[] hitPinned;
    private final boolean[] hitSeen;
    private final int nHit;

    public AnacondaRoll(MudAnaconda boss, int[] from, int[] to,
                        Char[] hitCh, int[] hitFrom, int[] hitTo, int[] hitSeg,
                        boolean[] hitPinned, boolean[] hitSeen, int nHit) {
        this.actPriority = 110; //高优先级，动画先于其他行动播放
        this.boss = boss; this.from = from; this.to = to;
        this.hitCh = hitCh; this.hitFrom = hitFrom; this.hitTo = hitTo;
        this.hitSeg = hitSeg; this.hitPinned = hitPinned; this.hitSeen = hitSeen; this.nHit = nHit;
    }

    @Override
    protected boolean act() {
        Actor.remove(this); //只执行一次

        CharSprite head = (CharSprite) boss.sprite;

        if (head == null || head.parent == null) {
            snap();
            return true;
        }

        head.parent.add(new Effect());
        return false; //由 Effect 结束时调用 next()
    }

    /** 不播动画，直接把各段和被推动的目标放到落点。 */
    private void snap() {
        int n = Math.min(from.length, to.length);
        for (int i = 0; i < n; i++) {
            Char c = boss.part(i);
            if (c != null && c.sprite != null) c.sprite.point(c.sprite.worldToCamera(to[i]));
        }
        for (int k = 0; k < nHit; k++) {
            CharSprite s = (CharSprite) hitCh[k].sprite;
            // A target whose hitTo equals hitFrom was struck but not pushed, so its sprite is left
            // where it is.
            if (s != null && hitTo[k] != hitFrom[k]) s.point(s.worldToCamera(hitTo[k]));
        }
    }

    private class Effect extends Visual {

        private final int n;
        private final CharSprite[] seg;
        private final float[] sx, sy, ex, ey;
        private final float[] hsx, hsy, hex, hey;
        private final float[] imp;      // 每个目标的撞击时间
        private final boolean[] struck;
        private final float end;

        private float t = 0f;

        Effect() {
            super(0, 0, 0, 0);

            // At most ten segments are animated; later parts are neither moved nor snapped by
            // finish.
            n = Math.min(Math.min(from.length, to.length), 10);
            seg = new CharSprite[n];
            sx = new float[n]; sy = new float[n];
            ex = new float[n]; ey = new float[n];
            hsx = new float[nHit]; hsy = new float[nHit];
            hex = new float[nHit]; hey = new float[nHit];
            imp = new float[nHit]; struck = new boolean[nHit];

            float last = 0f;
            boolean heroHit = false;
            for (int i = 0; i < n; i++) {
                Char c = boss.part(i);
                CharSprite s = c == null ? null : (CharSprite) c.sprite;
                seg[i] = s;
                if (s == null) continue;

                PointF a = s.worldToCamera(from[i]), b = s.worldToCamera(to[i]);
                sx[i] = a.x; sy[i] = a.y;
                ex[i] = b.x; ey[i] = b.y;
                s.point(a);
                if (seen(from[i]) || seen(to[i])) s.visible = true;
                // startRoll receives the same pixel endpoints that the position curve uses.
                if (s instanceof AnacondaPartSprite) ((AnacondaPartSprite) s).startRoll(a.x, a.y, b.x, b.y);
            }

            for (int k = 0; k < nHit; k++) {
                // Impact time depends only on which segment made contact. The end time comes from
                // the latest impact, or from 0 when nothing was hit.
                imp[k] = AnacondaRollFx.impactTime(hitSeg[k]);
                last = Math.max(last, imp[k]);
                CharSprite s = (CharSprite) hitCh[k].sprite;
                if (s == null) continue;
                PointF a = s.worldToCamera(hitFrom[k]), b = s.worldToCamera(hitTo[k]);
                hsx[k] = a.x; hsy[k] = a.y;
                hex[k] = b.x; hey[k] = b.y;
                if (hitTo[k] != hitFrom[k]) { // 只有被推动的目标才移动精灵
                    s.point(a); // 先放回起点
                    if (seen(hitFrom[k]) || seen(hitTo[k])) s.visible = true;
                }
                // heroHit is set only when the hero's sprite exists, because a null sprite skips
                // the rest of the iteration.
                if (hitCh[k] == Dungeon.hero) heroHit = true;
            }

            end = AnacondaRollFx.animEnd(last);

            // 英雄被撞时镜头跟随
            if (heroHit && Dungeon.hero.sprite != null) {
                Camera.main.panFollow(Dungeon.hero.sprite, 20f);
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

            for (int i = 0; i < n; i++) {
                CharSprite s = seg[i];
                if (s == null || s.parent == null) continue;
                // Each coordinate comes from the segment's index and the elapsed time, so segments
                // can follow staggered schedules.
                s.x = AnacondaRollFx.pos(sx[i], ex[i], i, t);
                s.y = AnacondaRollFx.pos(sy[i], ey[i], i, t);
            }

            for (int k = 0; k < nHit; k++) {
                CharSprite s = (CharSprite) hitCh[k].sprite;
                if (s == null || s.parent == null) continue;
                // Each target is struck at most once, on the first frame at or after its impact
                // time.
                if (!struck[k] && t >= imp[k]) strike(k, s);
                if (hitTo[k] != hitFrom[k]) { // 只有被推动的目标才逐帧移动
                    double p = AnacondaRollFx.hitProgress(imp[k], t);
                    // hitProgress takes the impact time and current time, and its result is
                    // applied as a fraction from start pixel to end pixel, rounded.
                    s.x = (float) Math.rint(hsx[k] + (hex[k] - hsx[k]) * p);
                    s.y = (float) Math.rint(hsy[k] + (hey[k] - hsy[k]) * p);
                }
            }
        }

        /** 撞击闪烁，被压住时显示状态文字。 */
        private void strike(int k, CharSprite s) {
            // Marked struck before the visibility check, so a target out of view is never flashed
            // later by update or finish.
            struck[k] = true;
            if (!hitSeen[k]) return;
            s.flash();
            if (hitPinned[k]) {
                s.showStatus(CharSprite.WARNING, Messages.get(MudAnaconda.class, "pinned"));
            }
        }

        private void finish() {
            for (int i = 0; i < n; i++) {
                CharSprite s = seg[i];
                if (s != null && s.parent != null) {
                    s.x = ex[i]; s.y = ey[i];
                }
            }
            for (int k = 0; k < nHit; k++) {
                CharSprite s = (CharSprite) hitCh[k].sprite;
                if (s != null && s.parent != null) {
                    // Any target not yet struck, for example one skipped in update, is struck here
                    // before being snapped to its end.
                    if (!struck[k]) strike(k, s);
                    if (hitTo[k] != hitFrom[k]) { s.x = hex[k]; s.y = hey[k]; }
                }
            }
            // Removes the visual, re-sorts mob sprites for their new positions, then releases the
            // actor queue with next().
            killAndErase();
            GameScene.sortMobSprites();
            AnacondaRoll.this.next();
        }
    }

    /**
     * Out-of-range cells and a null level return false.
     */
    private static boolean seen(int cell) { //格子是否在英雄视野内
        return cell >= 0 && Dungeon.level != null && cell < Dungeon.level.length() && Dungeon.level.heroFOV[cell];
    }
}
