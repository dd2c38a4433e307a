/*
 * Moves a particle emitter in a straight line at a constant 80 units per second while pouring pink
 * pixel particles every 0.02 seconds; the particles scatter to either side of the path. When the
 * travel time runs out, the emitter snaps to the target, invokes the callback once, and removes
 * itself from its group.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

public class SakuraMissile extends Emitter {

    private static final float SPEED = 80f;
    private PointF from, to;
    private float sx, sy, time, totalTime;
    private Callback callback;

    public SakuraMissile(PointF from, PointF to, Callback callback) {
        this.from = from;
        this.to = to;
        this.callback = callback;

        pos(from);

        float dx = to.x - from.x, dy = to.y - from.y;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        // Travel time and per-second velocity. For example, a 40-unit trip gets totalTime 0.5 s
        // and a velocity of 80 along the line.
        time = totalTime = dist / SPEED;
        sx = dx / time;
        sy = dy / time;

        Factory f = new Factory() {
            @Override
            public void emit(Emitter emitter, int index, float x, float y) {
                PixelParticle p = (PixelParticle) emitter.recycle(PixelParticle.class);
                // sx / SPEED equals the unit direction of travel, and (perpX, perpY) is that
                // direction rotated a quarter turn.
                float ux = sx / SPEED, uy = sy / SPEED;
                float perpX = -uy, perpY = ux;
                // Each particle spawns up to 12 units across the path and drifts forward at 10–30
                // plus up to 15 sideways.
                float along = Random.Float(-12, 12);
                p.reset(x + along * perpX, y + along * perpY,
                        0xFFB6C1, 3, Random.Float(0.4f, 0.7f));
                float spd = Random.Float(10, 30);
                float side = Random.Float(-15, 15);
                p.speed.set(ux * spd + perpX * side, uy * spd + perpY * side);
                p.am = Random.Float(0.5f, 0.8f);
                emitter.add(p);
            }
        };
        pour(f, 0.02f);
    }

    @Override
    public void update() {
        super.update();
        // Position is recomputed from the total time elapsed rather than accumulated, so the
        // emitter stays on the straight line.
        time -= Game.elapsed;
        if (time <= 0) {
            pos(to);
            if (callback != null) callback.call();
            // Pouring stops and the callback fires before the emitter erases itself.
            on = false;
            killAndErase();
        } else {
            x = from.x + sx * (totalTime - time);
            y = from.y + sy * (totalTime - time);
        }
    }

    public static void fire(Group parent, PointF from, PointF to, Callback callback) {
        SakuraMissile m = new SakuraMissile(from, to, callback);
        parent.add(m);
    }
}
