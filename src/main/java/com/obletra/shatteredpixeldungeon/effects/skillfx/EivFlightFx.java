/*
 * Draws a sand-dust effect at the hero's feet on two canvases, `front` and `back`, as a takeoff
 * puff, a hovering cushion with a trail while moving, and a touchdown burst, plus optional
 * landing-cell markers and a glide wake. Each frame `update` reads the hero's position and derives
 * movement state: `moveFade`, a lagging point and `vxBias`. It then throttles redraws, and
 * `render` uses that state to pick which draw helpers run. The public trigger methods pass their
 * state changes through `postToRender`. In headless mode the position comes from the setters
 * instead of a hero. The effect ends when the hero dies, or one second after a touchdown begins.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Game;
import com.watabou.utils.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Eiv passive trail on smooth-canvas, drawn as a sand-dust movement field.
 *
 * <ul>
 *   <li>Stationary hover reads as a hovering cloud of flat light-sand layers.</li>
 *   <li>Motion trail is a flattened dust cushion that braces toward the movement direction and reaches behind Eiv.</li>
 *   <li>Redraws are throttled, faster while moving or during takeoff, wake and touchdown.</li>
 * </ul>
 */
public class EivFlightFx extends SmoothSkillFx {

    /**
     * Null for headless instances, which is what makes every hero-tracking branch skip.
     */
    private final Hero hero;

    /**
     * World units per dungeon tile; used only when the anchor has to come from the hero's cell
     * index.
     */
    private static final float TILE = 16f;

    /**
     * Shared palette for all layers: billows take a shadow, a body, a mid and a highlight colour
     * from this set, and specks use single entries.
     */
    private static final int C_SOOT = 0x444652, C_ASH = 0x868894,
            C_SILT = 0xBAB2A6, C_MIST = 0xCCD0DA, C_PEARL = 0xECEEF4, C_GOLD = 0xEED498;

    /**
     * Phase lengths, in the same units as the inherited `time`; they both bound each effect's
     * drawing and keep the redraw rate fast while the phase runs.
     */
    private static final float TAKEOFF_DUR = 0.78f;
    private static final float WAKE_DUR    = 0.75f;
    private static final float TOUCHDOWN_DUR = 0.96f;

    /**
     * Anchor point of the effect: the sprite's horizontal centre, 82% of the way down its height.
     */
    private float heroWx;
    private float heroWy;
    /**
     * Anchor from the previous tracked update; the difference gives the frame displacement used
     * for speed and `vxBias`.
     */
    private float prevWx;
    private float prevWy;
    /**
     * Smoothed point that trails the anchor; the vector from the anchor to it points behind the
     * hero and sets the trail's direction and length.
     */
    private float lagX;
    private float lagY;

    /**
     * A landing spot in world coordinates. `chosen` makes the marker bigger and faster and adds
     * gold; `setLandingCells` always passes false, so only markers given to `setHeadlessState` can
     * be chosen.
     */
    public static final class LandingMarker {
        public final float x, y;
        public final boolean chosen;
        public LandingMarker(float x, float y, boolean chosen) {
            this.x = x;
            this.y = y;
            this.chosen = chosen;
        }
    }

    /**
     * Movement blend in 0..1, raised while moving and lowered while still; it crossfades the hover
     * cloud into the trail.
     */
    private float moveFade       = 0f;
    private boolean isMovingNow  = false;
    /**
     * Horizontal lean of the resting motes, which drift against its sign. A glide wake sets it to
     * ±1.4, a horizontal step sets it from that step, and when the hero is still it decays by 0.88
     * per tracked update.
     */
    private float vxBias         = 0f;

    /**
     * While false the cushion is not drawn; both touchdown triggers clear it, and `finished` needs
     * it false.
     */
    private boolean active       = true;
    private float   auraIntensity = 1f;
    /**
     * The takeoff puff plays from this time; a negative value set through `setTakeoffAt`
     * suppresses it, because `render` requires it to be at least 0.
     */
    private float   takeoffStart = 0.02f;

    private boolean hasWake   = false;
    /**
     * Starts far in the past so that no elapsed-time window counts as running before the first
     * trigger.
     */
    private float   wakeStart = -10f;
    private float   wakeFromX, wakeFromY, wakeToX, wakeToY;

    private boolean touchingDown     = false;
    private float   touchdownStart   = -10f;
    private float   touchdownX, touchdownY;

    /**
     * Read and changed only inside render-side code: the `postToRender` lambdas, `render` and
     * `setHeadlessState`.
     */
    private final ArrayList<LandingMarker> landingMarkers = new ArrayList<>();
    /**
     * At -10, markers shown without a fade-in start (for example from `setHeadlessState`) get full
     * alpha at once.
     */
    private float markersFadeInStart  = -10f;
    private float markersFadeOutStart = -10f;
    private boolean markersFadingOut  = false;

    /**
     * Time since the last full redraw, compared with the throttle interval in `update`.
     */
    private float redrawAccum = 0f;

    /**
     * Scratch point buffers shared by all ribbon drawing. The largest run is 19 points (the
     * 18-step cushion arcs), so 20 slots are enough.
     */
    private final float[] tmpX = new float[20];
    private final float[] tmpY = new float[20];
    private final float[] tmpW = new float[20];

    /**
     * Returns null for a null hero; otherwise the effect starts playing right away.
     */
    public static EivFlightFx attachToHero(Hero hero) {
        if (hero == null) return null;
        EivFlightFx fx = new EivFlightFx(hero, false, 0f, 0f);
        fx.play();
        return fx;
    }

    /**
     * Builds a detached instance at a fixed point, not started; callers move it with the headless
     * setters.
     */
    public static EivFlightFx createHeadless(float x, float y) {
        return new EivFlightFx(null, true, x, y);
    }

    /**
     * The 96 and 80 used by `recenterCanvas` are half of the 192 and 160 passed here, so the
     * anchor sits at the middle of that box.
     */
    private EivFlightFx(Hero hero, boolean headless, float x, float y) {
        super(192, 160, true, 3f, 1.5f, headless);
        this.hero = hero;
        // Setting previous and lag equal to the anchor means the first update sees no displacement
        // and draws no false trail.
        if (headless) {
            heroWx = x;
            heroWy = y;
            prevWx = heroWx;
            prevWy = heroWy;
            lagX = heroWx;
            lagY = heroWy;
            recenterCanvas();
        } else if (Game.isRenderThread()) {
            syncHeroAnchor();
            prevWx = heroWx;
            prevWy = heroWy;
            lagX = heroWx;
            lagY = heroWy;
            recenterCanvas();
            redraw();
        }
    }

    /**
     * Repeats the constructor's reset. For headless instances `syncHeroAnchor` returns early, so
     * the given point is kept.
     */
    @Override
    protected void onGlReady() {
        syncHeroAnchor();
        prevWx = heroWx;
        prevWy = heroWy;
        lagX = heroWx;
        lagY = heroWy;
        recenterCanvas();
    }

    /**
     * Prefers the sprite's live position so the anchor follows movement between cells. Without a
     * sprite it falls back to the centre of the hero's cell, 2 units lower.
     */
    private void syncHeroAnchor() {
        if (headless || hero == null) return;
        if (hero.sprite != null) {
            heroWx = hero.sprite.x + hero.sprite.width() * 0.5f;
            heroWy = hero.sprite.y + hero.sprite.height() * 0.82f;
        } else if (Dungeon.level != null && hero.pos >= 0) {
            // The minimum of 1 keeps the modulo and division defined if the level reports zero
            // width.
            int w = Math.max(1, Dungeon.level.width());
            heroWx = (hero.pos % w + 0.5f) * TILE;
            heroWy = (hero.pos / w + 0.5f) * TILE + 2f;
        }
    }

    /**
     * Moves both canvases so the anchor stays at the same canvas spot; call it whenever
     * `heroWx`/`heroWy` change.
     */
    private void recenterCanvas() {
        originAll(heroWx - 96f, heroWy - 80f);
    }

    /**
     * Puts the effect at rest: lag and previous equal the position and `moveFade` is 0, so only
     * the hover cloud and markers show. Markers are copied, and a null list just clears them.
     */
    public void setHeadlessState(float x, float y, float intensity, float vxBias, List<LandingMarker> markers) {
        heroWx = x;
        heroWy = y;
        lagX = heroWx;
        prevWx = heroWx;
        lagY = heroWy;
        prevWy = heroWy;
        moveFade = 0f;
        this.auraIntensity = SmoothCanvas.clamp(intensity);
        this.vxBias = vxBias;
        landingMarkers.clear();
        if (markers != null) landingMarkers.addAll(markers);
        recenterCanvas();
    }

    /**
     * Gives the lag point and blend directly, because the tracking in `update` runs only for
     * non-headless instances; this is the only way a headless trail appears.
     */
    public void setHeadlessMotion(float x, float y, float lagX, float lagY, float moveFade) {
        heroWx = x;
        heroWy = y;
        prevWx = x;
        prevWy = y;
        this.lagX = lagX;
        this.lagY = lagY;
        this.moveFade = SmoothCanvas.clamp(moveFade);
        recenterCanvas();
    }

    /**
     * A negative argument disables the takeoff puff entirely.
     */
    public void setTakeoffAt(float takeoffStart) {
        this.takeoffStart = takeoffStart;
    }

    /**
     * Saves both endpoints and the start time for `render`. Equal x counts as rightward, so
     * `vxBias` becomes +1.4.
     */
    public void triggerGlideWake(float fromWx, float fromWy, float toWx, float toWy) {
        postToRender(() -> {
            wakeFromX = fromWx;
            wakeFromY = fromWy;
            wakeToX   = toWx;
            wakeToY   = toWy;
            wakeStart = time;
            hasWake   = true;
            if (toWx >= fromWx) vxBias = 1.4f;
            else                vxBias = -1.4f;
        });
    }

    /**
     * Repeat calls are ignored while a touchdown is running. The anchor is re-read first, so the
     * burst is placed at the hero's current feet.
     */
    public void triggerTouchdown() {
        postToRender(() -> {
            // This guard keeps a second call from restarting the burst and pushing back the
            // one-second end in `finished`.
            if (touchingDown) return;
            syncHeroAnchor();
            active          = false;
            auraIntensity   = 0f;
            touchingDown    = true;
            touchdownStart  = time;
            touchdownX      = heroWx;
            touchdownY      = heroWy;
            if (!landingMarkers.isEmpty() && !markersFadingOut) {
                markersFadingOut  = true;
                markersFadeOutStart = time;
            }
        });
    }

    /**
     * Like `triggerTouchdown`, but at a given world point and with no repeat guard, so each call
     * restarts the burst timer.
     */
    public void triggerTouchdownAt(float wx, float wy) {
        postToRender(() -> {
            active          = false;
            auraIntensity   = 0f;
            touchingDown    = true;
            touchdownStart  = time;
            touchdownX      = wx;
            touchdownY      = wy;
            if (!landingMarkers.isEmpty() && !markersFadingOut) {
                markersFadingOut    = true;
                markersFadeOutStart = time;
            }
        });
    }

    /**
     * Ends the effect with no visible burst, and markers vanish without fading.
     */
    public void dismissQuietly() {
        postToRender(() -> {
            active       = false;
            touchingDown = true;
            // Backdating by `TOUCHDOWN_DUR` means the burst window has already passed; `finished`
            // then fires once 1 − 0.96 = 0.04 more time passes.
            touchdownStart = time - TOUCHDOWN_DUR;
            landingMarkers.clear();
        });
    }

    /**
     * Turns cell indices into marker centres with `DungeonTilemap.tileCenterToWorld` and fades
     * them in over 0.35 time units.
     */
    public void setLandingCells(List<Integer> cells) {
        // The list is copied on the caller's side, so later changes to `cells` do not reach the
        // posted work.
        final ArrayList<Integer> snapshot =
                (cells == null || cells.isEmpty()) ? null : new ArrayList<>(cells);
        // A null or empty list, or no level, clears markers at once and cancels any fade-out.
        postToRender(() -> {
            landingMarkers.clear();
            if (snapshot == null || Dungeon.level == null) {
                markersFadingOut = false;
                return;
            }
            for (int c : snapshot) {
                PointF p = DungeonTilemap.tileCenterToWorld(c);
                landingMarkers.add(new LandingMarker(p.x, p.y, false));
            }
            markersFadingOut  = false;
            markersFadeInStart = time;
        });
    }

    /**
     * Only starts a 0.35 fade-out; `render` empties the list once the alpha reaches 0.01.
     */
    public void clearLandingCells() {
        postToRender(() -> {
            if (!landingMarkers.isEmpty() && !markersFadingOut) {
                markersFadingOut    = true;
                markersFadeOutStart = time;
            }
        });
    }

    /**
     * Non-headless effects end with their hero. Otherwise the end needs an inactive, touched-down
     * state one full time unit after touchdown, so a headless instance without a touchdown never
     * finishes.
     */
    @Override
    protected boolean finished(float t) {
        if (!headless && (hero == null || !hero.isAlive())) return true;
        return !active && touchingDown && (t - touchdownStart) >= 1f;
    }

    /**
     * Tracks the hero only on the render thread. On throttled frames it advances `time` and checks
     * for the end itself, and it hands the frame to the base update only when a redraw is due.
     */
    @Override
    public void update() {
        float dt = Game.elapsed;
        // Headless instances skip this block, so their `moveFade`, lag and `isMovingNow` change
        // only through the setters.
        if (!headless && hero != null && Game.isRenderThread()) {
            syncHeroAnchor();
            // Clamping dt to 0.0001..0.1 keeps the speed division defined and stops one long frame
            // from jumping the lag or the blend.
            float safeDt = Math.max(0.0001f, Math.min(dt, 0.1f));
            float disp = (float) Math.hypot(heroWx - prevWx, heroWy - prevWy);
            float speed = disp / safeDt;
            // Any one cue is enough. Example: a 1-unit step over 0.016 gives a speed of 62.5,
            // above 5. The intent check only applies after `moveFade` passes 0.25, so the trail
            // holds across short pauses between steps.
            boolean moving = (hero.sprite != null && hero.sprite.isMoving)
                    || speed > 5f
                    || (moveFade > 0.25f && hasContinuousMoveIntent(hero));

            float dxMove = heroWx - prevWx;
            // Horizontal steps of 0.05 units or less count as none, and the bias then decays
            // toward zero.
            if (Math.abs(dxMove) > 0.05f) {
                vxBias = SmoothCanvas.clamp(dxMove * 0.45f) * 1.4f;
            } else {
                vxBias *= 0.88f;
            }
            prevWx = heroWx;
            prevWy = heroWy;

            // The lag follows more slowly while moving, which lengthens the trail.
            float lagRate = moving ? 9.5f : 12.5f;
            // Frame-rate independent smoothing. Example: at dt = 1/60 and rate 9.5, aLag ≈ 0.146,
            // so the lag point covers about 15% of its gap each frame.
            float aLag = 1f - (float) Math.exp(-lagRate * safeDt);
            lagX += (heroWx - lagX) * aLag;
            lagY += (heroWy - lagY) * aLag;

            // The blend goes from 0 to 1 in 0.14 of continuous movement and back to 0 in 0.38 once
            // still.
            if (moving) {
                moveFade = SmoothCanvas.clamp(moveFade + safeDt / 0.14f);
            } else {
                moveFade = SmoothCanvas.clamp(moveFade - safeDt / 0.38f);
            }
            isMovingNow = moving;
        }

        // Any running phase, any movement or leftover blend, or a lag point still more than 0.35
        // units from the anchor selects the shorter redraw interval.
        boolean fast = touchingDown
                || (time - takeoffStart) < TAKEOFF_DUR
                || (hasWake && (time - wakeStart) < WAKE_DUR)
                || isMovingNow
                || moveFade > 0.02f
                || Math.hypot(lagX - heroWx, lagY - heroWy) > 0.35f;
        redrawAccum += dt;
        float minInterval = fast ? 0.032f : 0.045f;
        // A redraw needs both the interval to pass and a slot from `acquirePeriodicRedrawSlot(2)`.
        if (redrawAccum < minInterval || !acquirePeriodicRedrawSlot(2)) {
            // Between redraws the last frame is moved along with the hero. This is skipped while a
            // touchdown burst or markers are shown, since those are drawn at fixed world points
            // and would otherwise slide.
            if (!headless && Game.isRenderThread() && !touchingDown && landingMarkers.isEmpty()) {
                recenterCanvas();
                syncVisualOrigins();
            }
            // Time still advances on skipped frames, so the timings and `finished` do not depend
            // on the redraw rate.
            time += dt;
            if (finished(time)) end();
            return;
        }
        // The accumulator resets only when a redraw really goes through.
        redrawAccum = 0f;
        super.update();
    }

    /**
     * Reports whether the hero still plans to move: a move, pick-up or level-transition action
     * whose target is not the hero's own cell, or a direction hold active in the cell selector.
     */
    private static boolean hasContinuousMoveIntent(Hero h) {
        if (h == null) return false;
        HeroAction act = h.curAction;
        // A destination below 0, or equal to `pos`, does not count as intent.
        if (act instanceof HeroAction.Move
                || act instanceof HeroAction.PickUp
                || act instanceof HeroAction.LvlTransition) {
            if (act.dst >= 0 && act.dst != h.pos) return true;
        }
        // Without a cell selector there is no hold, and the answer is false.
        CellSelector cs = GameScene.cellSelector;
        return cs != null && cs.hasActiveDirectionHold();
    }

    /**
     * Layers are drawn in a fixed order: takeoff, markers, wake, cushion, touchdown. Later calls
     * paint over earlier ones on the same canvas.
     */
    @Override
    protected void render(float t) {
        if (!headless) {
            // A hidden or missing sprite skips the whole frame, touchdown and markers included.
            if (hero == null || hero.sprite == null || !hero.sprite.visible) return;
            syncHeroAnchor();
        }
        recenterCanvas();

        // The `takeoffStart >= 0` test is what makes a negative `setTakeoffAt` value turn the puff
        // off.
        if (takeoffStart >= 0f && t >= takeoffStart && (t - takeoffStart) < TAKEOFF_DUR) {
            drawTakeoffDustPuff(heroWx, heroWy, t - takeoffStart);
        }

        // Headless markers always draw at full alpha; only live markers fade in and out.
        if (!landingMarkers.isEmpty()) {
            float mAlpha = 1f;
            if (!headless) {
                if (markersFadingOut) {
                    mAlpha = 1f - SmoothCanvas.smoothstep((t - markersFadeOutStart) / 0.35f);
                    // The list is emptied once the fade-out is done, which also lets `update` go
                    // back to recentering between redraws.
                    if (mAlpha <= 0.01f) {
                        landingMarkers.clear();
                        markersFadingOut = false;
                    }
                } else {
                    mAlpha = SmoothCanvas.smoothstep((t - markersFadeInStart) / 0.35f);
                }
            }
            if (mAlpha > 0.01f) {
                for (LandingMarker m : landingMarkers) {
                    drawDustLandingMarker(m.x, m.y, t, mAlpha, m.chosen);
                }
            }
        }

        // The timer is checked first, so a wake with a future start does not draw yet.
        if (hasWake) {
            float dtWake = t - wakeStart;
            if (dtWake >= 0f && dtWake < WAKE_DUR) {
                float gu = dtWake / WAKE_DUR;
                // The wake fades in over the first 12% and out over the last 28%. Example: at gu =
                // 0.86 the fade-out input is (0.86 − 0.72)/0.28 = 0.5.
                float fade = SmoothCanvas.smoothstep(gu / 0.12f) * (1f - SmoothCanvas.smoothstep((gu - 0.72f) / 0.28f));
                drawGlideDustWake(wakeFromX, wakeFromY + 2.2f, wakeToX, wakeToY + 2.2f, gu, t, fade);
            } else if (dtWake >= WAKE_DUR) {
                // Clearing the flag also removes the wake from the fast-redraw check.
                hasWake = false;
            }
        }

        // The cushion needs both `active` and some intensity, and either touchdown trigger turns
        // it off.
        if (active && auraIntensity > 0.01f) {
            drawUnderfootDustCushion(heroWx, heroWy, t, auraIntensity, vxBias);
        }

        // The burst is tied to the stored touchdown point, not the live anchor.
        if (touchingDown) {
            float dtLand = t - touchdownStart;
            if (dtLand >= 0f && dtLand < TOUCHDOWN_DUR) {
                drawLandingDustBurst(touchdownX, touchdownY, dtLand);
            }
        }
    }

    /** Passive field: hovering dust cloud with layered puffs, plus a dust trail while moving. */
    private void drawUnderfootDustCushion(float fx, float fy, float t, float intensity, float vxb) {
        // `mv` is the eased movement blend that drives every crossfade below.
        float mv = SmoothCanvas.smootherstep(moveFade);
        float dxLag = lagX - fx;
        float dyLag = lagY - fy;
        float lagLen = (float) Math.hypot(dxLag, dyLag);
        // At full movement `hoverA` drops to 0.12 and `frontHoverA` to 0.12 · 0.35 = 0.042, so
        // front puffs vanish first; the spread grows by up to 24%.
        float hoverA = 1f - 0.88f * mv;
        float frontHoverA = hoverA * (1f - 0.65f * mv);
        float expand = 1f + 0.24f * mv;
        // The cushion's centre moves 28% of the way toward the lag point, leaning it behind the
        // hero.
        float padCx = fx + dxLag * (0.28f * mv);
        float padCy = fy + 2.4f + dyLag * (0.28f * mv);

        // The hover cloud is skipped once movement has faded it below 0.02.
        if (hoverA > 0.02f) {
            float breath = 0.9f + 0.1f * (float) Math.sin(t * 2.4f);
            int nPuffs = 6;
            for (int i = 0; i < nPuffs; i++) {
                // Even puffs orbit one way and odd puffs the other. Puffs on the lower part of the
                // ring, where sin is above 0.2, go to the front canvas and the rest behind.
                float ang = t * (i % 2 == 0 ? 1.85f : -1.55f)
                        + i * (float) (Math.PI * 2.0 / nPuffs);
                float rx = (5.6f + 1.4f * (float) Math.sin(t * 2.6f + i * 1.9f)) * expand;
                float ry = (1.9f + 0.35f * (float) Math.cos(t * 2.1f + i)) * expand;
                float px = padCx + (float) Math.cos(ang) * rx;
                float sa = (float) Math.sin(ang);
                float py = padCy + sa * ry + (float) Math.sin(t * 3.4f + i * 2.3f) * 0.45f;
                float rad = (2.25f + 0.95f * SmoothCanvas.hash(i, 17))
                        * (0.85f + 0.15f * (float) Math.sin(t * 3.0f + i))
                        * (1f - 0.12f * mv);
                // The layer is chosen separately for each puff, so the ring seems to pass in front
                // of and behind the hero.
                boolean isFront = sa > 0.2f;
                SmoothCanvas c = isFront ? front : back;
                float aPuff = (isFront ? 0.48f * frontHoverA : 0.64f * hoverA) * intensity * breath;
                int bodyCol = (i % 2 == 0) ? C_SILT : C_ASH;
                int hiCol = (i % 2 == 0) ? C_PEARL : C_MIST;
                c.dustBillow(px, py, rad, C_SOOT, bodyCol, C_SILT, hiCol, aPuff, 300 + i * 19);
            }

            // A single central billow on the back canvas fills the gap inside the ring.
            back.dustBillow(fx + dxLag * (0.20f * mv), padCy + 0.4f, 3.4f * (1f - 0.15f * mv),
                    C_SOOT, C_SILT, C_SILT, C_PEARL, 0.56f * intensity * hoverA * breath, 211);

            // Two counter-rotating arcs, each sweeping 2.15 radians in 18 steps. Each arc is drawn
            // twice: the back pass keeps points with negative sine, the front pass keeps the
            // others.
            for (int sIdx = 0; sIdx < 2; sIdx++) {
                float spd = (sIdx == 0 ? 2.4f : -2.8f);
                float a0 = t * spd + sIdx * 2.7f;
                float span = 2.15f;
                float rx = (sIdx == 0 ? 7.8f : 6.1f) * expand;
                float ry = (sIdx == 0 ? 2.5f : 1.9f) * expand;
                int col = (sIdx == 0) ? C_MIST : C_SILT;
                float wPeak = (sIdx == 0 ? 0.72f : 0.54f) * (1f - 0.20f * mv);
                for (int pass = 0; pass < 2; pass++) {
                    boolean passFront = pass == 1;
                    float lyrHover = passFront ? frontHoverA : hoverA;
                    int cnt = 0;
                    int steps = 18;
                    for (int k = 0; k <= steps; k++) {
                        float u = (float) k / steps;
                        float ang = a0 + span * u;
                        float sa = (float) Math.sin(ang);
                        // Points belonging to this pass are collected; a point belonging to the
                        // other pass ends the current run.
                        if ((sa >= 0f) == passFront) {
                            tmpX[cnt] = fx + dxLag * (0.22f * mv) + (float) Math.cos(ang) * rx;
                            tmpY[cnt] = padCy + sa * ry - 0.30f;
                            tmpW[cnt] = wPeak * (float) Math.pow(Math.sin(u * Math.PI), 0.72)
                                    * intensity * lyrHover;
                            cnt++;
                        } else {
                            // A run needs at least two points to form a ribbon, so a stray single
                            // point is dropped.
                            if (cnt >= 2) {
                                SmoothCanvas c = passFront ? front : back;
                                c.taperedRibbon(tmpX, tmpY, tmpW, cnt, col,
                                        (passFront ? 0.54f : 0.36f) * intensity * lyrHover * breath);
                            }
                            cnt = 0;
                        }
                    }
                    // Draws any run still open when the arc ends.
                    if (cnt >= 2) {
                        SmoothCanvas c = passFront ? front : back;
                        c.taperedRibbon(tmpX, tmpY, tmpW, cnt, col,
                                (passFront ? 0.54f : 0.36f) * intensity * lyrHover * breath);
                    }
                }
            }
        }

        // The trail appears only with some movement blend and a lag point at least 0.4 units away,
        // which keeps the direction normalisation below from dividing by near zero.
        if (mv > 0.03f && lagLen > 0.4f) {
            // `u` points from the hero toward the lag point, which is behind it; `n` is
            // perpendicular and spreads the two trail streaks apart.
            float ux = dxLag / lagLen, uy = dyLag / lagLen;
            float nx = -uy, ny = ux;
            float baseY = fy + 1.8f;
            // Two wavy streaks, offset about 2 units on either side, each 12 points long, reaching
            // lagLen + 9.2 behind the hero.
            for (int wi = 0; wi < 2; wi++) {
                float offN = (wi == 0 ? -2.0f : 2.1f);
                for (int s = 0; s <= 11; s++) {
                    float u = s / 11f;
                    // Example: with lagLen 4, point s = 11 sits 1 + 12.2 = 13.2 units back.
                    float d = 1f + (lagLen + 8.2f) * u;
                    float wave = (float) Math.sin(u * Math.PI * 1.4f + t * 5.6f + wi * 1.9f)
                            * (0.55f + 1.05f * u);
                    tmpX[s] = fx + ux * d + nx * (offN + wave);
                    tmpY[s] = baseY + uy * d + ny * (offN + wave) * 0.65f + u * 0.9f;
                    tmpW[s] = (wi == 0 ? 0.82f : 0.62f) * (float)
                            Math.pow(Math.max(0f, Math.sin(u * Math.PI)), 0.80)
                            * mv * intensity;
                }
                back.taperedRibbon(tmpX, tmpY, tmpW, 12, wi == 0 ? C_PEARL : C_SILT, 0.56f * mv * intensity);
            }

            // Three billows sit along the trail, getting larger and fainter with distance.
            for (int bi = 0; bi < 3; bi++) {
                // The fractions are 0.1875, 0.5 and 0.8125 of the trail length plus 6.8.
                float bu = (bi + 0.6f) / 3.2f;
                float d = bu * (lagLen + 6.8f);
                float lat = (float) Math.sin(t * 3.8f + bi * 2.1f) * 1.3f;
                float bx = fx + ux * d + nx * lat;
                float by = baseY + 0.5f + uy * d + bu * 1.2f;
                float brad = (1.65f + 0.75f * bu) * (0.75f + 0.25f * mv);
                float ba = 0.42f * (1f - 0.52f * bu) * mv * intensity;
                back.dustBillow(bx, by, brad, C_SOOT,
                        (bi == 0 ? C_SILT : C_ASH),
                        C_SILT, (bi == 0 ? C_PEARL : C_MIST), ba, 620 + bi * 23);
            }

            // Six specks flow back along the trail, sharing a cycle of 1/2.3 ≈ 0.43 time units and
            // staggered by 0.17 of a cycle.
            for (int mi = 0; mi < 6; mi++) {
                // Each speck's phase runs 0..1; it fades in over the first 16% and out over the
                // last 34%.
                float phase = (t * 2.3f + mi * 0.17f) % 1f;
                float me = SmoothCanvas.smoothstep(phase / 0.16f) * SmoothCanvas.smoothstep((1f - phase) / 0.34f) * mv * intensity;
                if (me <= 0.01f) continue;
                float dist = phase * (lagLen + 9.5f);
                float lat = (SmoothCanvas.hash(mi, 91) - 0.5f) * 5.6f;
                float px = fx + ux * dist + nx * lat;
                float py = baseY + uy * dist + (SmoothCanvas.hash(mi, 95) - 0.5f) * 2.4f + phase * 2.4f;
                float r = 0.28f + 0.28f * SmoothCanvas.hash(mi, 99);
                int col = (mi % 3 == 0) ? C_PEARL : (mi % 2 == 0 ? C_SILT : C_ASH);
                back.ellipseFill(px, py, r, r, col, 0.74f * me);
            }
        }

        // Ambient motes dim to 38% at full movement but stay visible.
        float moteA = 1f - 0.62f * mv;
        for (int i = 0; i < 16; i++) {
            float period = 0.85f + 0.55f * SmoothCanvas.hash(i, 41);
            // Each mote has its own hashed period and starting phase, so they do not pulse
            // together.
            float u = (t / period + SmoothCanvas.hash(i, 11)) % 1f;
            float env = SmoothCanvas.smoothstep(u / 0.16f) * SmoothCanvas.smoothstep((1f - u) / 0.32f)
                    * intensity * moteA;
            if (env <= 0.01f) continue;
            float sway = (float) Math.sin(t * (2.6f + SmoothCanvas.hash(i, 29) * 2.0f) + i * 1.5f) * 1.3f;
            // While moving, motes drift toward the lag point; at rest they drift against `vxb`.
            float driftX = mv > 0.01f ? dxLag * u * 0.65f : -vxb * u * 7.0f;
            float driftY = dyLag * u * 0.65f;
            // Ten motes, those with i % 3 ≠ 0, sink below the feet on the back canvas.
            if (i % 3 != 0) {
                float seedX = (SmoothCanvas.hash(i, 23) - 0.5f) * 12.5f;
                float mx = fx + seedX * (0.75f + 0.45f * u) + sway + driftX;
                float my = fy + 3.2f + u * (5.2f + 3.2f * SmoothCanvas.hash(i, 47)) + driftY;
                float r = 0.28f + 0.34f * SmoothCanvas.hash(i, 53);
                int col = (i % 7 == 0) ? C_PEARL : (i % 2 == 0 ? C_SILT : C_ASH);
                back.ellipseFill(mx, my, r, r, col, 0.76f * env);
            } else {
                // The other six (i = 0, 3, 6, 9, 12, 15) rise from a ring, and 0 and 9 are gold.
                // Those on the lower part of the ring are drawn in front, at half strength at full
                // movement.
                float ang = SmoothCanvas.hash(i, 59) * 6.2831855f + u * 2.2f;
                float rad = 5.4f + 3.4f * SmoothCanvas.hash(i, 61);
                float mx = fx + (float) Math.cos(ang) * rad
                        + (mv > 0.01f ? dxLag * u * 0.50f : -vxb * u * 5.0f);
                float my = fy + 0.9f - u * (7.5f + 3.5f * SmoothCanvas.hash(i, 67)) + driftY;
                float r = 0.25f + 0.28f * SmoothCanvas.hash(i, 71);
                int col = (i == 0 || i == 9) ? C_GOLD : (i % 2 == 0 ? C_PEARL : C_MIST);
                boolean isFront = Math.sin(ang) > 0.15;
                SmoothCanvas layer = isFront ? front : back;
                layer.ellipseFill(mx, my, r, r, col, 0.74f * env * (isFront ? (1f - 0.5f * mv) : 1f));
            }
        }
    }

    /** Takeoff: a buoyant dust eruption around the hero's feet. */
    private void drawTakeoffDustPuff(float gx, float gy, float dt) {
        // The puff fades in over the first 12% of the takeoff and out from 28% to the end.
        float u = dt / TAKEOFF_DUR;
        float fade = SmoothCanvas.smoothstep(u / 0.12f) * (1f - SmoothCanvas.smoothstep((u - 0.28f) / 0.72f));
        if (fade <= 0.01f) return;
        // Eight billows ring the feet and spread out with easeOut. Those on the lower part of the
        // ring go in front, and the vertical spread is squashed to 40% for ground perspective.
        for (int i = 0; i < 8; i++) {
            float ang = i / 8f * 6.2831855f + SmoothCanvas.hash(i, 3) * 0.4f;
            float dist = (2.8f + 8.6f * SmoothCanvas.hash(i, 9)) * SmoothCanvas.easeOut(u);
            float px = gx + (float) Math.cos(ang) * dist;
            float py = gy + 1.6f + (float) Math.sin(ang) * dist * 0.4f - 2.6f * (float)
                    Math.sin(SmoothCanvas.clamp(u * 1.1f) * Math.PI * 0.75f);
            float rad = (1.8f + 1.4f * SmoothCanvas.hash(i, 15)) * (0.55f + 0.75f * SmoothCanvas.easeOut(u));
            SmoothCanvas lyr = Math.sin(ang) > 0.1 ? front : back;
            lyr.dustBillow(px, py, rad, C_SOOT, C_ASH, C_SILT, (i % 3 == 0 ? C_PEARL : C_MIST),
                    0.62f * fade, 410 + i * 13);
        }
        // Fourteen specks shoot outward and upward, all on the front canvas.
        for (int i = 0; i < 14; i++) {
            float ang = SmoothCanvas.hash(i, 83) * 6.2831855f;
            float dist = (3.5f + 9.5f * SmoothCanvas.hash(i, 89)) * SmoothCanvas.easeOut(u);
            float px = gx + (float) Math.cos(ang) * dist;
            // The upward term is easeOut and the u² term pulls the specks back down, giving a
            // rise-and-fall arc.
            float py = gy + 1.2f + (float) Math.sin(ang) * dist * 0.36f
                    - 6.5f * SmoothCanvas.easeOut(u) + 3.2f * u * u;
            float r = 0.28f + 0.32f * SmoothCanvas.hash(i, 93);
            int col = (i % 4 == 0) ? C_PEARL : (i % 2 == 0 ? C_SILT : C_MIST);
            front.ellipseFill(px, py, r, r, col, 0.80f * fade);
        }
    }

    /** Ground markers drawn as a layered dust crown. */
    private void drawDustLandingMarker(float cx, float cy, float t, float alphaMul, boolean isChosen) {
        // Phase and rotation include the marker's position, so neighbouring markers do not move in
        // step.
        float pulse = 0.88f + 0.12f * (float) Math.sin(t * 3.8f + cx * 0.07f);
        float a = alphaMul * pulse;
        float rot = t * (isChosen ? 1.75f : 1.15f) + (cx + cy) * 0.04f;
        int nSwirl = 4;
        float radOrbit = isChosen ? 4.6f : 4.9f;
        // The seed offset from the rounded position gives each marker its own billow seeds and
        // speck timing.
        int seedOffset = Math.round(cx) + Math.round(cy) * 31;
        for (int i = 0; i < nSwirl; i++) {
            float ang = rot + i * (float) (Math.PI * 2.0 / nSwirl);
            float px = cx + (float) Math.cos(ang) * radOrbit;
            float py = cy + 0.8f + (float) Math.sin(ang) * (radOrbit * 0.68f);
            float pr = (isChosen ? 2.15f : 1.75f) + 0.35f * (float) Math.sin(t * 3.0f + i);
            back.dustBillow(px, py, pr, C_SOOT, (isChosen ? C_SILT : C_ASH), C_SILT,
                    (isChosen ? C_PEARL : C_MIST), (isChosen ? 0.58f : 0.40f) * a,
                    700 + seedOffset + i * 17);
        }

        int colArc = isChosen ? C_PEARL : C_MIST;
        int colArc2 = isChosen ? C_GOLD : C_SILT;
        // Two highlight arcs start π apart and each spans 2.15 radians over 15 points. Chosen
        // markers use pearl and gold, others use mist and silt.
        for (int k = 0; k < 2; k++) {
            float a0 = rot + k * (float) Math.PI;
            int steps = 14;
            for (int s = 0; s <= steps; s++) {
                float u = (float) s / steps;
                float ang = a0 + 2.15f * u;
                tmpX[s] = cx + (float) Math.cos(ang) * (isChosen ? 5.5f : 5.2f);
                tmpY[s] = cy + 0.8f + (float) Math.sin(ang) * (isChosen ? 3.8f : 3.6f);
                tmpW[s] = (isChosen ? 0.72f : 0.50f)
                        * (float) Math.pow(Math.sin(u * Math.PI), 0.72) * a;
            }
            back.taperedRibbon(tmpX, tmpY, tmpW, steps + 1, k == 0 ? colArc : colArc2,
                    (isChosen ? 0.76f : 0.48f) * a);
        }

        // Rising motes: 6 for a chosen marker, 4 otherwise, each on a hashed cycle of 1/0.82 time
        // units.
        int count = isChosen ? 6 : 4;
        for (int k = 0; k < count; k++) {
            // The hash of the seed offset staggers the motes within a marker and between markers.
            float u = (t * 0.82f + SmoothCanvas.hash(seedOffset + k * 7, seedOffset + k * 13)) % 1f;
            float me = SmoothCanvas.smoothstep(u / 0.22f) * SmoothCanvas.smoothstep((1f - u) / 0.30f) * a;
            if (me <= 0.01f) continue;
            float ang = rot * 1.4f + k * 1.6f + u * 2.2f;
            float rr = (isChosen ? 3.8f : 4.2f) * (1f - u * 0.45f);
            float ox = (float) Math.cos(ang) * rr;
            float oy = 1.8f + (float) Math.sin(ang) * rr * 0.45f - u * (isChosen ? 7.2f : 5.8f);
            int col = isChosen && k == 0 ? C_GOLD : (k % 2 == 0 ? C_PEARL : C_SILT);
            float r = (isChosen ? 0.42f : 0.34f) + 0.16f * SmoothCanvas.hash(k, seedOffset);
            back.ellipseFill(cx + ox, cy + oy, r, r, col, 0.82f * me);
        }
    }

    /** Glide throws a short-lived dust wake along an arched path. */
    private void drawGlideDustWake(float x0, float y0, float x1, float y1,
                                   float gu, float t, float fade) {
        if (fade <= 0.01f) return;
        // The 14 points fit in the shared scratch buffers.
        int n = 14;
        // The head reaches the destination at 80% of the wake, because 0.8 · 1.25 = 1, and holds
        // there for the fade-out.
        float headU = SmoothCanvas.clamp(gu * 1.25f);
        for (int i = 0; i < n; i++) {
            float f = i / (float) (n - 1);
            float su = SmoothCanvas.clamp(headU * f);
            // The path arches up to 5.2 units at its midpoint, since `sin` peaks at su = 0.5.
            float arch = (float) Math.sin(su * Math.PI) * 5.2f;
            tmpX[i] = x0 + (x1 - x0) * su;
            tmpY[i] = y0 + (y1 - y0) * su - arch;
            // Width grows toward the head (`f^1.15`), so the oldest end narrows to a point.
            tmpW[i] = 1.45f * (float) Math.pow(f, 1.15) * fade;
        }
        back.taperedRibbon(tmpX, tmpY, tmpW, n, C_MIST, 0.56f * fade);
        // The highlight ribbon reuses the same points, moved 1.2 units up and narrowed to 58%.
        for (int i = 0; i < n; i++) {
            tmpY[i] -= 1.2f;
            tmpW[i] *= 0.58f;
        }
        back.taperedRibbon(tmpX, tmpY, tmpW, n, C_PEARL, 0.62f * fade);

        // Billows sit at even points 0 to 12, and the start point stays empty because its fade-in
        // factor is zero. The +1.2 below undoes the highlight's upward shift, putting the billows
        // back on the main line.
        for (int i = 0; i < n - 1; i += 2) {
            float frac = i / (float) (n - 1);
            float age = 1f - frac;
            float pa = SmoothCanvas.smoothstep(frac / 0.25f) * (0.42f + 0.32f * frac) * fade;
            if (pa <= 0.02f) continue;
            float rad = 1.7f + age * 2.1f;
            float oy = age * 2.6f + (float) Math.sin(i * 1.9f + t * 3.0f) * 0.6f;
            // Older points (smaller `frac`) get larger billows that hang lower, so the wake seems
            // to settle.
            back.dustBillow(tmpX[i], tmpY[i] + 1.2f + oy, rad, C_SOOT, C_ASH, C_SILT,
                    C_PEARL, pa, 820 + i * 11);
        }

        // Two specks per point, the second on the front canvas, scattered wider and lower toward
        // the old end of the wake.
        for (int i = 0; i < n; i++) {
            float frac = i / (float) (n - 1);
            float age = 1f - frac;
            float me = SmoothCanvas.smoothstep(frac / 0.22f) * fade;
            if (me <= 0.04f) continue;
            for (int sub = 0; sub < 2; sub++) {
                float ox = (SmoothCanvas.hash(i * 5 + sub, 19) - 0.5f) * (3.5f + age * 5.0f);
                float oy = (SmoothCanvas.hash(i * 5 + sub, 29) - 0.3f) * 2.5f + age * 5.8f;
                float r = 0.26f + 0.30f * SmoothCanvas.hash(i, sub + 41);
                int col = (i + sub) % 4 == 0 ? C_PEARL : ((i + sub) % 2 == 0 ? C_SILT : C_ASH);
                SmoothCanvas c = sub == 1 ? front : back;
                c.ellipseFill(tmpX[i] + ox, tmpY[i] + 1.2f + oy, r, r, col, 0.78f * me);
            }
        }
    }

    /** Touchdown kicks up a broad dust crown. */
    private void drawLandingDustBurst(float lx, float ly, float dt) {
        // The burst fades in over the first 10% of the touchdown and out from 25% to the end.
        float u = dt / TOUCHDOWN_DUR;
        float fade = SmoothCanvas.smoothstep(u / 0.10f) * (1f - SmoothCanvas.smoothstep((u - 0.25f) / 0.75f));
        if (fade <= 0.01f) return;
        // Ten billows spread outward on a flattened ring; the lower half goes in front at slightly
        // lower alpha.
        for (int i = 0; i < 10; i++) {
            float ang = i / 10f * 6.2831855f + SmoothCanvas.hash(i, 61) * 0.32f;
            float dist = (3.4f + 9.2f * SmoothCanvas.hash(i, 67)) * SmoothCanvas.easeOut(u);
            float px = lx + (float) Math.cos(ang) * dist;
            float py = ly + 1.4f + (float) Math.sin(ang) * dist * 0.38f
                    - 2.4f * (float) Math.sin(SmoothCanvas.clamp(u * 1.1f) * Math.PI * 0.80)
                    + 1.8f * u * u;
            float rad = (1.9f + 1.6f * SmoothCanvas.hash(i, 73)) * (0.52f + 0.88f * SmoothCanvas.easeOut(u));
            boolean isFront = Math.sin(ang) > 0.15;
            SmoothCanvas lyr = isFront ? front : back;
            lyr.dustBillow(px, py, rad, C_SOOT, C_ASH, C_SILT, (i % 3 == 0 ? C_PEARL : C_MIST),
                    (isFront ? 0.50f : 0.64f) * fade, 910 + i * 17);
        }

        // Twenty specks burst upward and settle back through the u² term.
        for (int i = 0; i < 20; i++) {
            float ang = i / 20f * 6.2831855f + SmoothCanvas.hash(i, 91) * 0.45f;
            float dist = (4.0f + 11.0f * SmoothCanvas.hash(i, 97)) * SmoothCanvas.easeOut(u);
            float sway = (float) Math.sin(dt * 5.2f + i * 1.4f) * 1.0f * u;
            float px = lx + (float) Math.cos(ang) * dist + sway;
            // The rise is 5.2 · easeOut(u), and the hashed 4.5..7.7 · u² term pulls each speck
            // back down by a different amount.
            float py = ly + 1.2f + (float) Math.sin(ang) * dist * 0.38f
                    - 5.2f * SmoothCanvas.easeOut(u) + (4.5f + 3.2f * SmoothCanvas.hash(i, 101)) * u * u;
            float me = SmoothCanvas.smoothstep(u / 0.08f) * SmoothCanvas.smoothstep((1f - u) / 0.35f);
            if (me <= 0.02f) continue;
            float r = (0.24f + 0.36f * SmoothCanvas.hash(i, 107)) * (1f - 0.3f * u);
            int col = i % 9 == 0 ? C_GOLD : (i % 3 == 0 ? C_PEARL : (i % 2 == 0 ? C_SILT : C_ASH));
            SmoothCanvas lyr = Math.sin(ang) >= 0.0 ? front : back;
            lyr.ellipseFill(px, py, r, r, col, 0.82f * me);
        }
    }
}
