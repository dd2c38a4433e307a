/*
 * Draws a crystal pickup being absorbed: a shadow, an aura, a particle trail and three stacked
 * blocks (base, facet and core) all follow one shared curPos. The constructor picks a landing
 * point and random heights. update() advances elapsed through three timed phases: a parabolic pop
 * to the landing point, a small hop there, then an accelerating flight to the hero sprite's
 * center. Each step writes curPos and spinAngle, and updatePositions copies them onto every child.
 * When the flight ends the parts are hidden, and after fadeTime the group removes itself.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.particles.EnergyParticle;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

/**
 * Drop-merge-lift absorb effect for a crystal pickup.
 * Phases:
 * 1) Pop to random ground offset (parabolic arc + tumble).
 * 2) Tiny landing bounce.
 * 3) Lift out of ground and fly to hero.
 * Small scatter and randomness to avoid mechanical presentation.
 */
public class FocusAbsorbEffect extends Group {
    private final ColorBlock shadow;
    private final ColorBlock crystalBase;
    private final ColorBlock crystalFacet;
    private final ColorBlock crystalCore;
    private final Speck aura;

    private final Hero target;
    private final PointF spawnPos;
    private final PointF groundPos;
    private final PointF curPos;
    private final Emitter trail;
    private final boolean isPaleWhite;

    private final float popHeight;
    private final float bounceHeight;

    private static final float POP_DURATION = 0.15f;
    private static final float BOUNCE_DURATION = 0.11f;
    private static final float VACUUM_DURATION = 0.30f;

    private float elapsed = 0f;
    private boolean absorbed = false;
    private float fadeTime = 0.12f;
    private float spinAngle = 0f;

    public FocusAbsorbEffect(PointF start, Hero target) {
        this(start, target, 0, 1);
    }

    public FocusAbsorbEffect(PointF start, Hero target, int index, int totalCount) {
        this(start, target, index, totalCount, false);
    }

    public FocusAbsorbEffect(PointF start, Hero target, int index, int totalCount, boolean isPaleWhite) {
        this.target = target;
        this.isPaleWhite = isPaleWhite;
        this.spawnPos = new PointF(start);
        this.curPos = new PointF(start);

        // For multiple crystals, fan them left and right in an arc.
        float scatterAngle;
        // With several crystals the angles are spaced evenly by index; for 3 crystals, indexes 0,
        // 1 and 2 give -0.9, 0 and +0.9 rad. A single crystal would divide by zero here, so it
        // takes a random angle instead.
        if (totalCount > 1) {
            // Spread crystals evenly from left (-0.9 rad) to right (+0.9 rad).
            scatterAngle = -0.9f + (1.8f * index / (totalCount - 1));
        } else {
            // Single crystal: random direction.
            scatterAngle = Random.Float(-0.7f, 0.7f);
        }
        
        // Scatter distance keeps multiple crystals visibly separated.
        float scatterDist = Random.Float(12f, 20f);
        // Sine sets the sideways offset and cosine the vertical one, squashed to 0.45 and pushed 4
        // to 8 px further down. Since cos stays positive within ±0.9 rad, the landing point is
        // always below the start.
        float gx = start.x + (float) Math.sin(scatterAngle) * scatterDist;
        float gy = start.y + (float) Math.cos(scatterAngle) * (scatterDist * 0.45f) + Random.Float(4f, 8f);
        this.groundPos = new PointF(gx, gy);

        // popHeight is the apex of the arc 4·h·t·(1−t), reached at t = 0.5; bounceHeight plays the
        // same role for the hop.
        this.popHeight = Random.Float(16f, 22f);
        this.bounceHeight = Random.Float(3f, 5f);

        shadow = new ColorBlock(5f, 2f, 0xFF000000);
        shadow.origin.set(0.5f, 0.5f);
        shadow.alpha(0.35f);
        shadow.x = groundPos.x - 0.5f;
        shadow.y = groundPos.y - 0.5f;
        add(shadow);

        trail = new Emitter();
        trail.pos(curPos);
        // Use different trail particles based on crystal color.
        if (isPaleWhite) {
            // Pale white trail.
            trail.pour(MagicMissile.WhiteParticle.FACTORY, 0.015f);
        } else {
            trail.pour(EnergyParticle.FACTORY, 0.018f);
        }
        // The trail stays off through the pop and bounce and is switched on only when the flight
        // starts.
        trail.on = false;
        add(trail);

        aura = new Speck().image(2);
        if (isPaleWhite) {
            aura.color(0xEDF2F7);
            aura.alpha(0.65f);
        } else {
            aura.color(0x00E5FF);
            aura.alpha(0.75f);
        }
        aura.originToCenter();
        aura.scale.set(0.65f, 0.65f);
        add(aura);

        // Use different crystalline shades for the pale white variant.
        int baseColor, facetColor, coreColor;
        if (isPaleWhite) {
            // Pale white crystalline colors.
            baseColor = 0xFFCFD8DC;
            facetColor = 0xFFECEFF1;
            coreColor = 0xFFFFFFFF;
        } else {
            // Standard cyan crystalline colors.
            baseColor = 0xFF0091EA;
            facetColor = 0xFF80D8FF;
            coreColor = 0xFFFFFFFF;
        }

        crystalBase = new ColorBlock(5f, 5f, baseColor);
        crystalBase.origin.set(0.5f, 0.5f);
        crystalBase.angle = 45f;
        add(crystalBase);

        crystalFacet = new ColorBlock(3f, 3f, facetColor);
        crystalFacet.origin.set(0.5f, 0.5f);
        crystalFacet.angle = 45f;
        add(crystalFacet);

        crystalCore = new ColorBlock(1.5f, 1.5f, coreColor);
        crystalCore.origin.set(0.5f, 0.5f);
        crystalCore.angle = 45f;
        add(crystalCore);

        // Places every part at the spawn point before the first update and sets its angle from
        // spinAngle, which is still 0 here.
        updatePositions();
    }

    private void updatePositions() {
        crystalBase.x = curPos.x - crystalBase.origin.x;
        crystalBase.y = curPos.y - crystalBase.origin.y;
        crystalBase.angle = spinAngle;

        crystalFacet.x = curPos.x - crystalFacet.origin.x;
        crystalFacet.y = curPos.y - crystalFacet.origin.y;
        crystalFacet.angle = spinAngle;

        crystalCore.x = curPos.x - crystalCore.origin.x;
        crystalCore.y = curPos.y - crystalCore.origin.y;
        crystalCore.angle = spinAngle;

        if (aura != null) {
            aura.x = curPos.x - aura.origin.x;
            aura.y = curPos.y - aura.origin.y;
        }

        if (trail != null) {
            trail.x = curPos.x;
            trail.y = curPos.y;
        }
    }

    @Override
    public void update() {
        super.update();
        // After absorption only the fade countdown runs; with fadeTime 0.12 the group is erased
        // about 0.12 s later, giving the burst time to play.
        if (absorbed) {
            fadeTime -= Game.elapsed;
            if (fadeTime <= 0f) {
                killAndErase();
            }
            return;
        }
        // If the hero or its sprite is gone there is nothing to fly to, so the effect removes
        // itself at once.
        if (target == null || target.sprite == null) {
            killAndErase();
            return;
        }

        elapsed += Game.elapsed;

        // Pop phase: x moves linearly toward the landing point while arcY lifts y. For example, at
        // t = 0.5 with popHeight 20, arcY = 4·20·0.5·0.5 = 20 px above the straight path.
        if (elapsed < POP_DURATION) {
            final float t = elapsed / POP_DURATION;
            curPos.x = spawnPos.x + (groundPos.x - spawnPos.x) * t;
            final float arcY = 4f * popHeight * t * (1f - t);
            curPos.y = spawnPos.y + (groundPos.y - spawnPos.y) * t - arcY;
            spinAngle += 420f * Game.elapsed;

            // The shadow shrinks and fades as the crystal rises. At the apex arcY equals
            // popHeight, which gives a ratio of 0, clamped to 0.2.
            final float heightRatio = Math.max(0.2f, 1f - (arcY / popHeight));
            shadow.scale.set(5f * heightRatio, 2f * heightRatio);
            shadow.alpha(0.35f * heightRatio);

            // The crystal swells to 1.2× at the middle of the arc and is back to 1× on landing.
            final float s = 1f + 0.2f * (float) Math.sin(t * Math.PI);
            crystalBase.scale.set(5f * s, 5f * s);
            crystalFacet.scale.set(3f * s, 3f * s);
        } else if (elapsed < POP_DURATION + BOUNCE_DURATION) {
            // Bounce phase: a small hop in place with a slower spin. The shadow and block scales
            // are reset to their full resting sizes.
            final float t = (elapsed - POP_DURATION) / BOUNCE_DURATION;
            curPos.x = groundPos.x;
            final float hopY = 4f * bounceHeight * t * (1f - t);
            curPos.y = groundPos.y - hopY;
            spinAngle += 240f * Game.elapsed;
            shadow.scale.set(5f, 2f);
            shadow.alpha(0.35f);
            crystalBase.scale.set(5f, 5f);
            crystalFacet.scale.set(3f, 3f);
        } else {
            // This runs once, on the first flight frame, to start the trail and hide the shadow.
            if (!trail.on) {
                trail.on = true;
                shadow.visible = false;
            }
            // t is clamped at 1, and the cubic ease makes the crystal linger and then rush in; at
            // t = 0.5 it has covered only 0.125 of the way. The hero center is read every frame,
            // so the crystal follows a moving hero.
            final float t = Math.min(1f, (elapsed - (POP_DURATION + BOUNCE_DURATION)) / VACUUM_DURATION);
            final float ease = t * t * t;

            final PointF heroCenter = target.sprite.center();
            curPos.x = groundPos.x + (heroCenter.x - groundPos.x) * ease;
            curPos.y = groundPos.y + (heroCenter.y - groundPos.y) * ease;
            final float flightAngle = (float)(Math.atan2(heroCenter.y - groundPos.y, heroCenter.x - groundPos.x) * 180.0 / Math.PI);
            // The angle points along the line from the landing point to the hero, plus 45° so the
            // diamond's corner leads.
            spinAngle = flightAngle + 45f;
            // The crystal stretches along the flight; at ease 1 the base becomes 6.75 × 3.75, and
            // the facet keeps 0.6 of that.
            final float stretchX = 5f * (1f + 0.35f * ease);
            final float stretchY = 5f * (1f - 0.25f * ease);
            crystalBase.scale.set(stretchX, stretchY);
            crystalFacet.scale.set(stretchX * 0.6f, stretchY * 0.6f);

            // Absorption ends either when the flight time runs out or when the crystal comes
            // within 8 px of the hero, whichever happens first.
            if (t >= 1f || PointF.distance(curPos, heroCenter) < 8f) {
                absorbed = true;
                crystalBase.visible = false;
                crystalFacet.visible = false;
                crystalCore.visible = false;
                if (aura != null) {
                    aura.visible = false;
                }
                if (trail != null) {
                    trail.on = false;
                }
                // The burst at the target's cell and the pitched sound play only while
                // Dungeon.hero is set.
                if (Dungeon.hero != null) {
                    CellEmitter.center(target.pos).burst(Speck.factory(1), 3);
                    // Play absorb sound effect (use dewdrop sound).
                    Sample.INSTANCE.play("sounds/dewdrop.mp3", 1f, Random.Float(1.15f, 1.35f));
                }
            }
        }

        // This sync runs after every movement step; the absorbed and removal paths return before
        // reaching it.
        updatePositions();
    }
}
