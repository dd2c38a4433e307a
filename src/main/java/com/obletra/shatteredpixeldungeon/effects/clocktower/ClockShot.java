/*
 * Draws a rotated colored bar that flies from one point to another along an arc, then runs a
 * callback when it lands. fly builds the shot and adds it to a group. Each update first waits out
 * the delay, then advances the progress fraction and calls place, which sets both position and
 * angle from that fraction.
 */
package com.obletra.shatteredpixeldungeon.effects.clocktower;

import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

public class ClockShot extends ColorBlock {

    private final PointF from, to;
    private final float duration, arc;
    private float delay;
    private float t = 0;
    private final Callback onHit;
    private final float len, thick;

    public ClockShot( PointF from, PointF to, float w, float h, int color,
                      float duration, float arc, float delay, Callback onHit ) {
        super( w, h, color );
        this.from = from;
        this.to = to;
        // Clamped to at least 0.01 so t / duration in update never divides by zero; a zero
        // duration lands on the first frame after any delay.
        this.duration = Math.max( 0.01f, duration );
        this.arc = arc;
        this.delay = delay;
        this.onHit = onHit;
        this.len = w;
        this.thick = h;
        this.visible = delay <= 0;
        // Sets the start pose at progress 0 before the first frame, even while the shot is still
        // hidden.
        place( 0 );
    }

    public static ClockShot fly( Group parent, PointF from, PointF to,
                                 float w, float h, int color,
                                 float duration, float arc, float delay, Callback onHit ) {
        ClockShot s = new ClockShot( from, to, w, h, color, duration, arc, delay, onHit );
        parent.add( s );
        return s;
    }

    private void place( float p ) {
        float x = from.x + (to.x - from.x) * p;
        // Subtracting arc*4p(1-p) bends the straight line into a parabola that is 0 at both ends
        // and peaks at arc when p = 0.5; arc 8 gives 8*4*0.5*0.5 = 8 units up.
        float y = from.y + (to.y - from.y) * p - arc * 4f * p * (1f - p);
        float dx = to.x - from.x;
        // This is the derivative of the path with respect to p, so the bar points along its
        // motion: it rises while p < 0.5, has no arc term at p = 0.5, and descends after.
        float dy = (to.y - from.y) - arc * 4f * (1f - 2f * p);
        float rad = (float) Math.atan2( dy, dx );
        angle = (float) Math.toDegrees( rad );
        float c = (float) Math.cos( rad ), s = (float) Math.sin( rad );
        // The origin is shifted back by len along the heading and by half the thickness across it,
        // so the bar's leading end sits on the path point.
        this.x = x - c * len + s * thick / 2f;
        this.y = y - s * len - c * thick / 2f;
    }

    @Override
    public void update() {
        super.update();
        if (delay > 0) {
            delay -= Game.elapsed;
            if (delay > 0) return;
            visible = true;
        }
        // The frame that ends the delay also advances t by its full elapsed time.
        t += Game.elapsed;
        float p = Math.min( 1f, t / duration );
        place( p );
        if (p >= 1f) {
            // The shot is removed before onHit runs, so the callback sees it already gone from its
            // group.
            killAndErase();
            if (onHit != null) onHit.call();
        }
    }
}
