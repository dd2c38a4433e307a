/*
 * Pools and drives danmaku projectile sprites. obtain hands out a dead sprite from the parent
 * group that has no pending tweens and is not reserved, or adds a new one, and marks it reserved.
 * reset clears that flag, counts one pending tween, and either hands drawing to the fx layer or
 * sets up its own star burst. Each frame, update steers homing shots along a curve and fires the
 * callback when their flight time ends, then fades, tints and spawns particles for shots the fx
 * layer does not draw. pendingTweens drops in onComplete or when a homing shot removes its
 * position tweener.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile;
import com.watabou.noosa.Game;
import com.watabou.noosa.tweeners.Tweener;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

public class DanmakuMissileSprite extends MissileSprite {

    private PointF startPos;
    private PointF endPos;
    /**
     * When true, onComplete calls the callback but skips the parent's completion handling, and a
     * finished homing flight is not killed, so the sprite stays alive for later use.
     */
    public boolean preserveAlive = false;

    /**
     * Only checked at the end of a homing flight, where it blocks the kill just as preserveAlive
     * does.
     */
    public boolean claimedBySegment = false;

    /**
     * Count of tweens started by reset that have not completed; obtain will not reuse a sprite
     * while this is positive.
     */
    public int pendingTweens = 0;

    /**
     * Set by obtain so a second call before reset cannot hand out the same dead sprite; reset
     * clears it.
     */
    public boolean reserved = false;

    /**
     * Returns null for a null parent; otherwise scans a snapshot of the members, so adding the new
     * sprite does not disturb the iteration.
     */
    public static DanmakuMissileSprite obtain(com.watabou.noosa.Group parent) {
        if (parent == null) return null;
        for (com.watabou.noosa.Gizmo g : parent.membersSnapshot()) {
            if (g instanceof DanmakuMissileSprite && !g.alive) {
                DanmakuMissileSprite d = (DanmakuMissileSprite) g;
                if (d.pendingTweens <= 0 && !d.reserved) {
                    d.reserved = true;
                    return d;
                }
            }
        }
        DanmakuMissileSprite d = new DanmakuMissileSprite();
        parent.add(d);
        d.reserved = true;
        return d;
    }

    /**
     * Seconds of homing flight since the last reset; update advances it and point checks it.
     */
    private float homingElapsed = 0f;
    /**
     * Straight-line flight time from reset; update divides homingElapsed by it to get progress.
     */
    private float homingDuration = 0f;

    @Override
    public void reset( PointF from, PointF to, Item item, Callback listener ) {
        // reuse-friendly reset 
        homingElapsed = 0f;
        this.reserved = false;

        pendingTweens++;
        
        // Copies taken before super.reset and handed to the fx layer as the flight endpoints.
        PointF fromC = new PointF(from);
        
        PointF toC = new PointF(to);
        
        super.reset( from, to, item, listener );

        // Kept for the range fade in update, which measures progress from startPos toward endPos.
        startPos = new PointF(from);
        endPos = new PointF(to);

        if (item != null && item instanceof DanmakuProjectile) {
            DanmakuProjectile proj = (DanmakuProjectile) item;
            if (proj.look != null) {
                com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuFxLayer fx = com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuFxLayer.get();
                if (fx != null) {
                    // the fx layer draws this projectile, so the sprite itself stays invisible
                    alpha(0f);
                    fx.track(this, proj, fromC, toC);
                } else {
                    // fallback: if fx layer is missing somehow, make sure we at least show basic projectile
                    proj.look = null;
                }
            }
            float speedMultiplier = proj.speedMult;
            // base speed 240 pixels per second
            float speed = 240f * speedMultiplier;
            float dLen = PointF.distance(from, to);
            homingDuration = dLen / speed;

            if (proj.rotate) {
                // Rotating shots spin at 1440 degrees per second, four turns a second.
                this.angularSpeed = 1440f;
                speedMultiplier *= 1.5f;
            }

            // star burst only for sprites drawn without an fx look
            if (proj.look == null && proj.emitStars && Dungeon.hero != null && parent != null) {
                int numStars = com.watabou.utils.Random.Int(12, 20);
                for (int i = 0; i < numStars; i++) {
                    com.obletra.shatteredpixeldungeon.effects.particles.DanmakuStarParticle p = 
                        (com.obletra.shatteredpixeldungeon.effects.particles.DanmakuStarParticle) 
                        parent.recycle(com.obletra.shatteredpixeldungeon.effects.particles.DanmakuStarParticle.class);
                    
                    // The heading comes from the velocity that super.reset set up.
                    float baseAngle = (float)Math.atan2(this.speed.y, this.speed.x);
                    // The square root of a uniform value leans toward 1, so most stars spread out
                    // near 0.8 rad to either side of the heading rather than straight along it.
                    float edgeWeight = (float)Math.sqrt(com.watabou.utils.Random.Float());
                    float offset = edgeWeight * 0.8f; 
                    if (com.watabou.utils.Random.Int(2) == 0) offset = -offset;
                    
                    float randAngle = baseAngle + offset;
                    float speedMag = com.watabou.utils.Random.Float(15f, 60f) * 1.5f;
                    // The sideways component is halved relative to the vertical one.
                    float dx = (float)Math.cos(randAngle) * speedMag * 0.5f;
                    float dy = (float)Math.sin(randAngle) * speedMag;
                    
                    int r = com.watabou.utils.Random.Int(180, 255);
                    int g = com.watabou.utils.Random.Int(180, 255);
                    int b = com.watabou.utils.Random.Int(180, 255);
                    
                    // One random channel is pushed down to 0–50 while the other two stay at
                    // 180–255, giving saturated colours instead of near-white.
                    int dropChannel = com.watabou.utils.Random.Int(3);
                    if (dropChannel == 0) r = com.watabou.utils.Random.Int(0, 50);
                    else if (dropChannel == 1) g = com.watabou.utils.Random.Int(0, 50);
                    else b = com.watabou.utils.Random.Int(0, 50);
                    
                    int starColor = (r << 16) | (g << 8) | b;
                    p.reset(center().x, center().y, dx, dy, starColor);
                }
            }

            if (proj.isHoming) {
                // homing projectiles manage position manually, so kill external/default pos tweeners immediately.
                com.watabou.noosa.TweenerUtils.removePosTweener(parent, this);
                if (pendingTweens > 0) pendingTweens--;
            }
        }
    }

    @Override
    public void update() {
        if (item != null && item instanceof DanmakuProjectile) {
            DanmakuProjectile proj = (DanmakuProjectile) item;
            if (proj.isHoming && proj.homingStart != null && proj.homingTarget != null && proj.homingControl != null) {
                homingElapsed += Game.elapsed;
                // Progress s runs 0 to 1 over homingDuration; a zero duration counts as finished
                // at once.
                float s = homingDuration > 0 ? homingElapsed / homingDuration : 1f;
                float clampedS = Math.min(1f, s);

                PointF start = proj.homingStart;
                PointF target = proj.homingTarget;
                
                // Unit vector u from the start toward the control point; it falls back to +x when
                // the two coincide.
                float vcx = proj.homingControl.x - start.x;
                float vcy = proj.homingControl.y - start.y;
                float vLen = (float)Math.sqrt(vcx*vcx + vcy*vcy);
                float ux = vLen > 0 ? vcx/vLen : 1f;
                float uy = vLen > 0 ? vcy/vLen : 0f;
                
                
                float dx = target.x - start.x;
                float dy = target.y - start.y;
                float l = (float)Math.sqrt(dx*dx + dy*dy);
                
                // Splits the start-to-target offset into a part along u (projX, projY) and the
                // perpendicular rest (vpX, vpY).
                float dotUX = dx*ux + dy*uy;
                float projX = dotUX * ux;
                float projY = dotUX * uy;
                float vpX = dx - projX;
                float vpY = dy - projY;
                
                // k runs from 1.2 to 3.2 with distance, e.g. 40 px gives 2.2. The perpendicular
                // part grows as s^k, so the shot flies along u first and bends toward the target
                // late.
                double k = 1.2 + Math.min(2.0, l / 40.0);
                float commitDist = 48f;
                
                // If the target lies less than 48 px ahead along u, an extra bulge s(1−s)·boost is
                // added along u, peaking at boost/4 when s is 0.5. A target directly sideways
                // (dotUX 0) gives a 12 px peak. At s = 1 both the bulge and the remaining offsets
                // vanish, so the shot lands exactly on the target.
                float forwardBoost = Math.max(0f, commitDist - dotUX);
                
                float s_para = clampedS;
                float back_para_ampl = forwardBoost;
                float back_offset = clampedS * (1f - clampedS);
                
                float curParaX = s_para * projX + back_offset * back_para_ampl * ux;
                float curParaY = s_para * projY + back_offset * back_para_ampl * uy;
                
                float s_perp = (float)Math.pow(clampedS, k);
                float curPerpX = s_perp * vpX;
                float curPerpY = s_perp * vpY;
                
                float nx = start.x + curParaX + curPerpX;
                float ny = start.y + curParaY + curPerpY;

                // Derivative of the position with respect to s, used only to find the heading.
                float dParaX = projX + (1f - 2f * clampedS) * back_para_ampl * ux;
                float dParaY = projY + (1f - 2f * clampedS) * back_para_ampl * uy;

                float dPerpFactor = 0f;
                if (clampedS > 0f) dPerpFactor = (float)(k * Math.pow(clampedS, k - 1.0));

                float vx = dParaX + dPerpFactor * vpX;
                float vy = dParaY + dPerpFactor * vpY;

                // x and y are the sprite's top-left corner, so the curve point is offset by half
                // the size.
                this.x = nx - width() / 2f;
                this.y = ny - height() / 2f;
                
                if (vx != 0 || vy != 0) {
                    // face along the current flight direction
                    float newAngle = (float)Math.toDegrees(Math.atan2(vy, vx)) + 90f;
                    if (!proj.rotate) {
                        this.angle = newAngle + 2.8125f; 
                    }
                }

                // Uses the unclamped s. The callback is nulled so it fires only once, and
                // super.update still runs afterwards.
                if (s >= 1f) {
                    // actively complete when elaborate flight finishes, then recycle.
                    if (callback != null) {
                        callback.call();
                        callback = null;
                    }
                    if (!claimedBySegment && !preserveAlive) kill();
                }
            }
        }

        super.update();

        if (item != null && item instanceof DanmakuProjectile) {
            DanmakuProjectile proj2 = (DanmakuProjectile) item;
            // With an fx look the sprite stays invisible and skips the fade, tint and particles
            // entirely.
            if (proj2.look != null) {
                // discard particles if FX will cover them, let FX element control opacity.
                alpha(0f);
                return;
            }

            if (startPos != null && endPos != null && proj2.maxRange > 0) {
                float totalD = PointF.distance(startPos, endPos);
                float curD = PointF.distance(startPos, new PointF(this.x, this.y));
                // p is the clamped fraction of this segment covered so far.
                float p = totalD > 0 ? curD / totalD : 1f;
                p = Math.min(1f, Math.max(0f, p));
                
                // E.g. startTraveled 2, segmentDistance 4, p 0.5 and maxRange 8 give 4 travelled
                // and alpha 0.5; past the range the alpha stays at 0.1.
                float totalTraveledNow = proj2.startTraveled + p * proj2.segmentDistance;
                float currentAlpha = 1.0f - (totalTraveledNow / (float)proj2.maxRange);
                currentAlpha = Math.max(0.1f, currentAlpha); // Keep at least 10% alpha to be visible
                alpha(currentAlpha);
            }

            Integer c = proj2.elementColor;
            if (c != null) {
                tint(c, 0.8f); // Add color to sprite itself for high-visibility
            }
            // skip all particle recycling if the projectile isn't moving
            if (this.speed.x == 0 && this.speed.y == 0 && !proj2.isHoming) return;

            if (proj2.afterimage && Dungeon.hero != null && parent != null) {
                com.obletra.shatteredpixeldungeon.effects.particles.DanmakuAfterimageParticle part = 
                    (com.obletra.shatteredpixeldungeon.effects.particles.DanmakuAfterimageParticle) 
                    parent.recycle(com.obletra.shatteredpixeldungeon.effects.particles.DanmakuAfterimageParticle.class);
                
                int clr = (c != null) ? c : 0; // filter color if active
                part.reset(center().x, center().y, texture, frame(), angle, clr, flipHorizontal, flipVertical);
                
                float curAm = alpha();
                // Afterimages start at half the projectile's current alpha.
                part.setBaseAlpha(curAm * 0.5f); // Afterimages are dimmer based on projectile alpha
            }

            if (proj2.trail && Dungeon.hero != null && parent != null) {
                com.obletra.shatteredpixeldungeon.effects.particles.SparkParticle part = 
                    (com.obletra.shatteredpixeldungeon.effects.particles.SparkParticle) 
                    parent.recycle(com.obletra.shatteredpixeldungeon.effects.particles.SparkParticle.class);
                
                part.resetStatic(center().x, center().y);
                if (c != null) part.color(c);
                else part.color(0xFFFFFF);
                part.alpha(this.alpha());
            }
        }
    }

    @Override
    public void onComplete( Tweener tweener ){
        // Never lets the count drop below zero, since the homing path in reset may already have
        // taken its tween off.
        if (pendingTweens > 0) pendingTweens--;
        if (preserveAlive) {
            // this sprite may be reused by a later shot.
            if (callback != null) callback.call();
            return;
        }
        super.onComplete( tweener );
    }

    @Override
    public PointF point( PointF p ) {
        if (item instanceof com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile &&
            ((com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile) item).isHoming &&
            homingDuration > 0 && homingElapsed > 0) {
            // homing flight sets x/y directly; leave the given point untouched.
            return p;
        }
        return super.point( p );
    }
}
