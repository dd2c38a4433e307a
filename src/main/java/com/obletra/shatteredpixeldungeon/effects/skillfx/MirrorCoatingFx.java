/*
 * Draws a mirror glaze over the hero's lower body, plus reflected beams, crack veins and flying
 * shards, all in world pixel coordinates. Callers drive it through the trigger methods:
 * triggerReflection queues a beam, triggerPhysicalCrack starts a crack and spawns shards, and
 * triggerShatter ends the coat with a ring of shards. render draws those lists each frame and
 * removes entries whose time is up. Each entry point first re-reads the hero anchor through
 * syncHeroAnchor and recenters the drawing origin on it. update skips full redraws while nothing
 * is animating, and finished ends the effect when the hero dies or shortly after a shatter.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.CrystalWisp;
import com.obletra.shatteredpixeldungeon.actors.mobs.DM100;
import com.obletra.shatteredpixeldungeon.actors.mobs.Eye;
import com.obletra.shatteredpixeldungeon.actors.mobs.Shaman;
import com.obletra.shatteredpixeldungeon.actors.mobs.Warlock;
import com.obletra.shatteredpixeldungeon.actors.mobs.YogFist;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.watabou.noosa.Game;
import com.watabou.utils.PointF;

import java.util.ArrayList;

/**
 * Mirror-coating effect drawn around the hero: a glazed skirt overlay,
 * reflected beams, crack veins and shatter splinters.
 */
public class MirrorCoatingFx extends SmoothSkillFx {

    /**
     * World pixels per tile, used to turn a cell index into its tile centre; for example pos 35 on
     * a level 32 wide gives x = (3 + .5) * 16 = 56 and y = (1 + .5) * 16 = 24.
     */
    private static final float TILE = 16f;

    private static final int C_INK      = 0x080A12;
    private static final int C_CHROME_D = 0x4C5872;
    private static final int C_SILVER   = 0xCCDAEC;
    private static final int C_PEARL    = 0xF0F6FF;
    private static final int C_WHT      = 0xFFFFFF;
    private static final int C_ICE      = 0xCAFAFF;
    private static final int C_LAVEND   = 0xE2CAFF;
    private static final int C_AMBER    = 0xFFAE58;

    /**
     * Durations in seconds on the effect clock: the intro sweep, the life of one beam, and the
     * lifetimes of crack shards and shatter shards.
     */
    private static final float ACTIVATE_DUR = 0.36f;
    private static final float REFLECT_DUR  = 0.72f;
    private static final float SPLINTER_DUR = 0.56f;
    private static final float SHATTER_DUR  = 0.64f;

    /**
     * Each entry gates one of nine glaze rows; bit rx (0 to 8) of a row decides whether column rx
     * is drawn, and only those nine low bits are read.
     */
    private static final int[] EIV_SKIRT_ROWS = {
            0b000000_01111100,
            0b000000_01111100,
            0b000000_11111110,
            0b000000_11111110,
            0b000000_11111110,
            0b000000_11111110,
            0b000000_11111110,
            0b000001_11111110,
            0b000001_11111100
    };

    /**
     * One reflected beam running from the hit point on the coat toward the attacker; sideSign is
     * +1 when the target lies right of the hero and -1 otherwise, and it tilts the hit flash.
     */
    private static class BeamReflection {
        float hitWx, hitWy;
        float targetWx, targetWy;
        int outerRgb, midRgb, coreRgb;
        float startTime;
        float sideSign;
    }

    /**
     * A flying shard with launch point, velocity in px/s, size, start angle and spin rate; render
     * removes it once its age exceeds dur.
     */
    private static class Splinter {
        float x0, y0, vx, vy, sz, ang0, vrot;
        float startTime;
        float dur;
        int tintRgb;
    }

    private final Hero hero;
    private boolean flipX = false;
    private float heroWx, heroWy;
    /**
     * Kept in 0..1 by clamping; it scales glaze gloss as 0.38 + 0.62 * integrity, so a full coat
     * gives 1.0 and a fully worn one 0.38.
     */
    private float integrity = 1f;
    /**
     * Cleared only by triggerShatter and never set back, so one instance shatters at most once.
     */
    private boolean active = true;

    /**
     * Negative means no shatter yet; render and finished test for >= 0.
     */
    private float shatterStart = -1f;
    private boolean hasStormBurst = false;

    /**
     * Set only by the first physical crack, so later cracks keep the first side and timing. Once
     * it is set, the idle glint also stops.
     */
    private float crackStart = -1f;
    private float crackSide = 1f;
    /**
     * Starts far in the past so the 0.34 s laser glint window is closed until the first
     * reflection.
     */
    private float lastLaserGlintTime = -10f;
    /**
     * Frame time gathered since the last full redraw; update compares it with 0.065 s.
     */
    private float redrawAccum = 0f;

    private final ArrayList<BeamReflection> reflections = new ArrayList<>();
    private final ArrayList<Splinter> splinters = new ArrayList<>();
    /**
     * Scratch vertex buffers shared by drawMirrorFlake and drawDiamond, which fill at most four
     * slots before each poly call.
     */
    private final float[] qx = new float[6], qy = new float[6];

    /**
     * Returns null for a null hero; otherwise builds a visible effect and starts it with play.
     */
    public static MirrorCoatingFx attachToHero(Hero hero) {
        if (hero == null) {
            return null;
        }
        MirrorCoatingFx fx = new MirrorCoatingFx(hero, false);
        fx.play();
        return fx;
    }

    /**
     * Builds an effect that is neither played nor redrawn; the caller advances it with
     * stepHeadless. With a null hero the anchor stays at 0,0 and finished reports true.
     */
    public static MirrorCoatingFx createHeadless(Hero hero) {
        return new MirrorCoatingFx(hero, true);
    }

    /**
     * The anchor is synced and the origin recentered before the first redraw, so the first visible
     * frame is already placed on the hero.
     */
    private MirrorCoatingFx(Hero hero, boolean headless) {
        super(192, 160, false, 3f, 1.5f, headless);
        this.hero = hero;
        syncHeroAnchor();
        recenterCanvas();
        if (!headless) {
            redraw();
        }
    }

    /**
     * A visible effect with a sprite reads the sprite centre and facing; otherwise the tile centre
     * comes from hero.pos, with the width held at least 1 so the modulo and division never see
     * zero. If neither applies, the previous anchor stays. flipX changes only in the sprite
     * branch.
     */
    private void syncHeroAnchor() {
        if (hero == null) {
            return;
        }
        if (!headless && hero.sprite != null) {
            PointF c = hero.sprite.center();
            heroWx = c.x;
            heroWy = c.y;
            flipX = hero.sprite.flipHorizontal;
        } else if (Dungeon.level != null && hero.pos >= 0) {
            int w = Math.max(1, Dungeon.level.width());
            heroWx = (hero.pos % w + .5f) * TILE;
            heroWy = (hero.pos / w + .5f) * TILE;
        }
    }

    private void recenterCanvas() {
        // Keeps the hero 96 px right of and 80 px below the canvas origin.
        originAll(heroWx - 96f, heroWy - 80f);
    }

    public void setIntegrity(float integrity) {
        this.integrity = SmoothCanvas.clamp(integrity);
    }

    /**
     * Without an attacker, or without a usable position, the beam aims 64 px right of and 16 px
     * above the hero. The palette comes from src, and the current time both stamps the beam and
     * restarts the glaze laser glint.
     */
    public void triggerReflection(Char attacker, Object src) {
        syncHeroAnchor();
        float tx = heroWx + 64f;
        float ty = heroWy - 16f;
        if (attacker != null) {
            if (!headless && attacker.sprite != null) {
                PointF c = attacker.sprite.center();
                tx = c.x;
                ty = c.y;
            } else if (Dungeon.level != null && attacker.pos >= 0) {
                int w = Math.max(1, Dungeon.level.width());
                tx = (attacker.pos % w + .5f) * TILE;
                ty = (attacker.pos / w + .5f) * TILE;
            }
        }
        // A target exactly level with the hero counts as the right side.
        float side = tx >= heroWx ? 1f : -1f;
        int[] pal = paletteForSource(src);
        BeamReflection br = new BeamReflection();
        br.hitWx = heroWx + side * 4.4f;
        br.hitWy = heroWy + 3.4f;
        br.targetWx = tx;
        br.targetWy = ty;
        br.outerRgb = pal[0];
        br.midRgb = pal[1];
        br.coreRgb = pal[2];
        br.startTime = time;
        br.sideSign = side;
        reflections.add(br);
        lastLaserGlintTime = time;
    }

    /**
     * The side always comes from the attacker's tile column, even when a sprite exists, and
     * defaults to the right. Integrity is updated on every call, and every call spawns ten shards.
     */
    public void triggerPhysicalCrack(Char attacker, float newIntegrity) {
        syncHeroAnchor();
        integrity = SmoothCanvas.clamp(newIntegrity);
        float side = 1f;
        if (attacker != null && Dungeon.level != null) {
            int w = Math.max(1, Dungeon.level.width());
            float ax = (attacker.pos % w + .5f) * TILE;
            side = ax >= heroWx ? 1f : -1f;
        }
        if (crackStart < 0f) {
            crackStart = time;
            crackSide = side;
        }
        float ix = heroWx + side * 4.2f;
        float iy = heroWy + 4.8f;
        for (int k = 0; k < 10; k++) {
            // Seeds mix time in hundredths of a second, so bursts at different moments scatter
            // differently, while k varies the shards within one burst.
            float r1 = SmoothCanvas.hash(k, (int) (time * 100f) + 801);
            float r2 = SmoothCanvas.hash(k, (int) (time * 100f) + 802);
            float r3 = SmoothCanvas.hash(k, (int) (time * 100f) + 803);
            // The fan spans 2.2 rad from -1.1 on the right, or from π − 1.1 on the left, so the
            // two sides mirror each other.
            float ang = (side > 0f ? -1.1f : 2.0415926f) + r1 * 2.2f;
            float spd = 16f + r2 * 24f;
            Splinter sp = new Splinter();
            sp.x0 = ix;
            sp.y0 = iy;
            sp.vx = (float) Math.cos(ang) * spd;
            // Subtracting 6 gives an upward start that the 22 * dt² gravity term in render later
            // overcomes.
            sp.vy = (float) Math.sin(ang) * spd - 6f;
            sp.sz = 1.15f + r3 * 1.35f;
            sp.ang0 = ang;
            sp.vrot = (r2 - 0.5f) * 14f;
            sp.startTime = time;
            sp.dur = SPLINTER_DUR;
            sp.tintRgb = k % 2 == 0 ? C_ICE : C_LAVEND;
            splinters.add(sp);
        }
    }

    /**
     * Returns at once after the first shatter. Its 18 shards sit evenly around a circle with up to
     * ±0.175 rad of jitter, and the hash seeds are fixed, so each shatter has the same layout. A
     * storm burst spreads speeds over 20 to 48 px/s instead of 12 to 34.
     */
    public void triggerShatter(boolean stormBurst) {
        if (!active) {
            return;
        }
        syncHeroAnchor();
        active = false;
        shatterStart = time;
        hasStormBurst = stormBurst;
        for (int k = 0; k < 18; k++) {
            float r1 = SmoothCanvas.hash(k, 901);
            float r2 = SmoothCanvas.hash(k, 902);
            float r3 = SmoothCanvas.hash(k, 903);
            float ang = (float) k / 18f * (float) (Math.PI * 2.0) + (r1 - 0.5f) * 0.35f;
            float spd = (stormBurst ? 20f : 12f) + r2 * (stormBurst ? 28f : 22f);
            Splinter sp = new Splinter();
            // Launch points sit on a small ellipse around a point 0.8 px right of and 4.5 px below
            // the hero centre.
            sp.x0 = heroWx + 0.8f + (float) Math.cos(ang) * (1.5f + r3 * 3f);
            sp.y0 = heroWy + 4.5f + (float) Math.sin(ang) * (1.2f + r1 * 2.8f);
            sp.vx = (float) Math.cos(ang) * spd;
            sp.vy = (float) Math.sin(ang) * spd - 5f;
            sp.sz = 1.3f + r3 * 1.5f;
            sp.ang0 = ang;
            sp.vrot = (r2 - 0.5f) * 14f;
            sp.startTime = time;
            sp.dur = SHATTER_DUR;
            // Tints cycle ice, lavender, silver by k mod 3.
            sp.tintRgb = k % 3 == 0 ? C_ICE : (k % 3 == 1 ? C_LAVEND : C_SILVER);
            splinters.add(sp);
        }
    }

    public boolean isCoatActive() {
        return active;
    }

    /**
     * Advances the clock by dt through a headless render at the new time.
     */
    public void stepHeadless(float dt) {
        renderHeadlessAt(time + dt);
    }

    /**
     * Also ends 0.69 s after a shatter, 0.05 s past SHATTER_DUR, by which time the shatter shards
     * have outlived their 0.64 s.
     */
    @Override
    protected boolean finished(float t) {
        if (hero == null || !hero.isAlive()) {
            return true;
        }
        return !active && shatterStart >= 0f && t - shatterStart >= 0.69f;
    }

    /**
     * A full redraw runs through super.update whenever something is animating: live beams or
     * shards, the first 0.46 s, a shattered coat, or a change of facing. Otherwise it runs once at
     * least 0.065 s has gathered; at about 0.0167 s per frame that is every fourth frame. Skipped
     * frames still advance time, check finished, and move the origin, so the last image follows
     * the hero.
     */
    @Override
    public void update() {
        // The facing is captured before syncing so that a flip this frame is detected.
        boolean prevFlip = flipX;
        syncHeroAnchor();
        boolean animatingBurst = !reflections.isEmpty()
                || !splinters.isEmpty()
                || time < 0.46f
                || !active
                || flipX != prevFlip;
        redrawAccum += Game.elapsed;
        if (!animatingBurst && redrawAccum < 0.065f) {
            // This path returns before super.update, so it advances time itself.
            time += Game.elapsed;
            if (finished(time)) {
                end();
            } else {
                recenterCanvas();
                syncVisualOrigins();
            }
            return;
        }
        redrawAccum = 0f;
        super.update();
    }

    @Override
    protected void render(float t) {
        // Layers are drawn in order: intro sweep, glaze, idle glint and cracks, beams, shatter
        // flash, then shards on top.
        syncHeroAnchor();
        recenterCanvas();

        // The intro sweep brightens and fades as sin(au·π) over 0.36 s while its line slides from
        // 1.8 to 7.2 px below the hero centre; after au passes 0.55 a star flashes on the facing
        // side.
        if (active && t <= ACTIVATE_DUR) {
            float au = SmoothCanvas.clamp(t / ACTIVATE_DUR);
            float aa = (float) Math.sin(au * Math.PI);
            float gy = heroWy + 1.8f + 5.3999996f * SmoothCanvas.easeOut(au);
            front.line(heroWx - 2.6f, gy, heroWx + 4.6f, gy, C_WHT, 0.8f * aa, 0.45f);
            frontGlow.line(heroWx - 3.0f, gy, heroWx + 5.0f, gy, C_ICE, 0.52f * aa, 1.05f);
            if (au > 0.55f) {
                float ha = (float) Math.sin(SmoothCanvas.clamp((au - 0.55f) / 0.45f) * Math.PI);
                drawStar4(frontGlow, heroWx + (flipX ? -3.4f : 3.4f), heroWy + 6.3f, 3.2f * ha, 0.36f, 0f, C_WHT, 0.86f * ha);
            }
        }

        if (active) {
            // The glaze pours in over the first 0.30 s.
            float coatProg = SmoothCanvas.clamp(t / 0.30f);
            // A half-sine pulse over the 0.34 s after the latest reflection; the t >= last test
            // keeps it off for negative ages.
            float laserGlint = t - lastLaserGlintTime <= 0.34f && t >= lastLaserGlintTime
                    ? (float) Math.sin(SmoothCanvas.clamp((t - lastLaserGlintTime) / 0.34f) * Math.PI)
                    : 0f;
            drawRestrainedSkirtGlaze(t, SmoothCanvas.easeOut(coatProg), integrity, laserGlint);

            // Repeats every 1.45 s after the intro and shows during the first 28% of each cycle.
            // At t = 2.0: (1.64 % 1.45) / 1.45 ≈ 0.131, so ga = sin(0.468π) ≈ 0.995.
            if (t > ACTIVATE_DUR && crackStart < 0f) {
                float glT = ((t - ACTIVATE_DUR) % 1.45f) / 1.45f;
                if (glT < 0.28f) {
                    float ga = (float) Math.sin((glT / 0.28f) * Math.PI);
                    float gx = heroWx + (flipX ? -2.4f : 2.6f);
                    drawStar4(frontGlow, gx, heroWy + 5.8f - glT * 2.4f, 2.1f * ga, 0.28f, 0f, C_WHT, 0.74f * ga);
                }
            }

            if (crackStart >= 0f) {
                // The veins grow to full length within 0.18 s of the first crack.
                float cu = SmoothCanvas.clamp((t - crackStart) / 0.18f);
                drawRestrainedSkirtCracks(heroWx + crackSide * 4.0f, heroWy + 4.8f, crackSide, cu);
            }
        }

        // Walks backwards so remove(i) skips no entries. The beam reaches its target within 0.11
        // s, then fades from 0.36 s to nothing at 0.72 s.
        for (int i = reflections.size() - 1; i >= 0; i--) {
            BeamReflection br = reflections.get(i);
            float dt = t - br.startTime;
            if (dt > REFLECT_DUR) {
                reflections.remove(i);
                continue;
            }
            float ru = SmoothCanvas.clamp(dt / REFLECT_DUR);
            float reach = SmoothCanvas.easeOut(SmoothCanvas.clamp(dt / 0.11f));
            float fade = 1f - SmoothCanvas.smoothstep(SmoothCanvas.clamp((dt - 0.36f) / 0.36f));
            float ex = br.hitWx + (br.targetWx - br.hitWx) * reach;
            float ey = br.hitWy + (br.targetWy - br.hitWy) * reach;
            // The hit flash lasts for the first 44% of the beam's life, about 0.32 s.
            if (ru < 0.44f) {
                float fa = (float) Math.pow(1f - ru / 0.44f, 1.15);
                front.line(br.hitWx - 0.8f * br.sideSign, br.hitWy - 5.0f * fa,
                        br.hitWx + 0.8f * br.sideSign, br.hitWy + 5.0f * fa,
                        C_WHT, 0.96f * fa, 0.78f);
                frontGlow.line(br.hitWx - 1.1f * br.sideSign, br.hitWy - 5.6f * fa,
                        br.hitWx + 1.1f * br.sideSign, br.hitWy + 5.6f * fa,
                        C_PEARL, 0.62f * fa, 1.45f);
                drawStar4(frontGlow, br.hitWx, br.hitWy, 8.2f * fa, 0.90f, 0.10f, C_WHT, 0.96f * fa);
            }
            // Three passes of decreasing width, a wide outer glow, a mid band and a thin core,
            // build the beam.
            frontGlow.line(br.hitWx, br.hitWy, ex, ey, br.outerRgb, 0.84f * fade, 3.2f);
            frontGlow.line(br.hitWx, br.hitWy, ex, ey, br.midRgb, 0.86f * fade, 1.7f);
            front.line(br.hitWx, br.hitWy, ex, ey, br.coreRgb, 0.96f * fade, 0.76f);

            // The impact burst at the target starts when the beam arrives at 0.11 s and lasts 0.42
            // s, while its crescents widen.
            if (dt >= 0.11f) {
                float iu = SmoothCanvas.clamp((dt - 0.11f) / 0.42f);
                if (iu < 1f) {
                    float ia = (float) Math.pow(1f - iu, 1.25f);
                    drawStar4(frontGlow, br.targetWx, br.targetWy, 10.2f * ia + 1.8f, 1.20f, 0.30f, C_WHT, 0.94f * ia);
                    drawCrescentArc(front, br.targetWx, br.targetWy, 5.5f + SmoothCanvas.easeOut(iu) * 10.5f,
                            6.2f + SmoothCanvas.easeOut(iu) * 11f, -1.15f, 1.1f, 1.7f * ia, br.midRgb, 0.90f * ia, 12);
                    drawCrescentArc(frontGlow, br.targetWx, br.targetWy, 4.2f + SmoothCanvas.easeOut(iu) * 8.5f,
                            5.0f + SmoothCanvas.easeOut(iu) * 9f, 2.2915926f, 3.991593f, 1.25f * ia,
                            br.outerRgb, 0.82f * ia, 10);
                }
            }
        }

        // A white flash lasts for the first 24% of the shatter. A storm burst also sends out two
        // arcs over 65% of it, with the radius growing from 6 to 46 px.
        if (!active && shatterStart >= 0f) {
            float dt = t - shatterStart;
            float su = SmoothCanvas.clamp(dt / SHATTER_DUR);
            if (su < 0.24f) {
                float fa = 1f - su / 0.24f;
                drawStar4(frontGlow, heroWx + 0.8f, heroWy + 4.5f, 7.2f * fa, 0.85f * fa, 0f, C_WHT, 0.90f * fa);
            }
            if (hasStormBurst && su < 0.65f) {
                float bu = su / 0.65f;
                float ba = (float) Math.pow(1f - bu, 1.35);
                float rad = 6f + SmoothCanvas.easeOut(bu) * 40f;
                drawCrescentArc(front, heroWx, heroWy + 3f, rad, rad * 0.68f, -0.4f + bu * 0.5f, 1.5f + bu * 0.5f, 1.8f * ba, C_SILVER, 0.80f * ba, 14);
                drawCrescentArc(frontGlow, heroWx, heroWy + 3f, rad * 0.92f, rad * 0.62f, 2.4f + bu * 0.5f, 4.4f + bu * 0.5f, 1.5f * ba, C_ICE, 0.72f * ba, 14);
            }
        }

        // Horizontal travel slows by up to 30%, and gravity adds 22 px/s². At half of a 0.56 s
        // life, sa = 0.5^1.3 ≈ 0.406, so the size factor is about 0.45 + 0.55 * 0.406 ≈ 0.67.
        for (int i = splinters.size() - 1; i >= 0; i--) {
            Splinter sp = splinters.get(i);
            float dt = t - sp.startTime;
            if (dt > sp.dur) {
                splinters.remove(i);
                continue;
            }
            float su = SmoothCanvas.clamp(dt / sp.dur);
            float sa = (float) Math.pow(1f - su, 1.3);
            float px = sp.x0 + sp.vx * dt * (1f - su * 0.30f);
            float py = sp.y0 + sp.vy * dt + 22f * dt * dt;
            drawMirrorFlake(px, py, sp.sz * (0.45f + 0.55f * sa),
                    sp.ang0 + sp.vrot * dt, sa, sp.tintRgb);
        }
    }

    /**
     * frontSy moves from -0.08 to 1.12 as coatProg goes from 0 to 1, and each row fades in across
     * a 0.16-wide edge. With coatProg 0.5, frontSy = 0.52: row 3 (sy 0.375) is covered at about
     * 0.91 and row 5 (sy 0.625) is skipped.
     */
    private void drawRestrainedSkirtGlaze(float t, float coatProg, float integrity, float laserGlint) {
        float scale = 0.65f;
        float frameLeft = heroWx - 12f * scale;
        float frameTop = heroWy - 15f * scale;
        float phase = t * 1.15f;
        float gloss = 0.38f + 0.62f * integrity;
        float frontSy = -0.08f + 1.20f * coatProg;
        for (int ry = 0; ry < EIV_SKIRT_ROWS.length; ry++) {
            int maskRow = EIV_SKIRT_ROWS[ry];
            float sy = ry / 8f;
            float covered = SmoothCanvas.clamp((frontSy - sy) / 0.16f);
            if (covered <= 0.01f) {
                continue;
            }
            // Cells are 0.65 px wide, on rows 18 to 26 and columns 9 to 17 of a 24-wide frame; 23
            // − rawX mirrors a column when the hero faces left.
            float py = frameTop + (18 + ry) * scale;
            for (int rx = 0; rx < 9; rx++) {
                if (((maskRow >> rx) & 1) == 0) {
                    continue;
                }
                int rawX = 9 + rx;
                int drawX = flipX ? 23 - rawX : rawX;
                float px = frameLeft + drawX * scale;
                float sx = rx / 8f;
                // The diagonal coordinate scrolls with phase; Java's % keeps the sign of a
                // negative value, so 1 is added to wrap it into [0, 1).
                float diag = (sx * 0.78f + sy * 0.92f - phase * 0.24f) % 1f;
                if (diag < 0f) {
                    diag += 1f;
                }
                // Gaussian bands around the scrolling diagonal place a bright streak at 0.50 and a
                // dark one just behind it at 0.64, both scaled by gloss.
                float dSpec = (diag - 0.50f) / 0.085f;
                float specBand = (float) Math.exp(-(dSpec * dSpec)) * gloss;
                float dDark = (diag - 0.64f) / 0.095f;
                float darkBand = (float) Math.exp(-(dDark * dDark)) * gloss;
                // Lights the moving pour front, and only while the pour is between 2% and 98%
                // done.
                float dPour = (sy - frontSy) / 0.09f;
                float pourGlint = coatProg > 0.02f && coatProg < 0.98f
                        ? (float) Math.exp(-(dPour * dPour))
                        : 0f;
                // Only cells past 58% of the width catch the reflection glint, rising to full
                // strength at the right edge.
                float rightCatch = SmoothCanvas.clamp((sx - 0.58f) / 0.42f) * laserGlint;

                // Three sines offset by about 2.05 rad give a slowly shifting tint, with red in
                // 136 to 240, green in 172 to 252 and blue in 229 to 255.
                float angIrid = (sx * 2.6f + sy * 3.2f + phase * 0.45f) * (float) Math.PI;
                int irRgb = (Math.max(0, Math.min(255, Math.round(188f + 52f * (float) Math.sin(angIrid)))) << 16)
                        | (Math.max(0, Math.min(255, Math.round(212f + 40f * (float) Math.sin(angIrid + 2.05f)))) << 8)
                        | Math.max(0, Math.min(255, Math.round(242f + 13f * (float) Math.sin(angIrid + 4.1f))));

                front.fillRect(px, py, px + scale, py + scale,
                        C_SILVER, 0.16f * gloss * covered);
                if (darkBand > 0.06f) {
                    front.fillRect(px, py, px + scale, py + scale,
                            C_CHROME_D, 0.26f * darkBand * covered);
                }

                float spW = Math.max(0f, Math.min(0.72f,
                        (0.50f * specBand + 0.52f * pourGlint + 0.48f * rightCatch) * covered));
                if (spW > 0.04f) {
                    front.fillRect(px, py, px + scale, py + scale,
                            lerpRgb(C_WHT, irRgb, 0.42f), spW);
                }

                // Hem cells are the last two rows, the last column, or cells from column 6 on
                // whose right-hand neighbour bit is clear.
                boolean isHemEdge = ry >= 7 || rx == 8 || (((maskRow >> (rx + 1)) & 1) == 0 && rx >= 6);
                if (isHemEdge) {
                    float hw = Math.max(0f, Math.min(0.68f,
                            (0.38f * gloss + 0.34f * laserGlint) * covered));
                    front.fillRect(px, py, px + scale, py + scale, irRgb, hw);
                }
            }
        }
    }

    /**
     * Veins run from the impact point back toward the hero's centre, since s is opposite to side.
     * Segments grow in turn: at cu 0.5 a two-segment vein has its first segment complete and its
     * second not started.
     */
    private void drawRestrainedSkirtCracks(float ix, float iy, float side, float crackU) {
        if (crackU <= 0.02f) {
            return;
        }
        float cu = SmoothCanvas.smoothstep(crackU);
        float s = -side;
        float[][][] veins = {
                {{ix, iy}, {ix + s * 2.0f, iy - 1.1f}, {ix + s * 4.2f, iy - 0.7f}},
                {{ix, iy}, {ix + s * 2.4f, iy + 0.8f}, {ix + s * 4.8f, iy + 1.5f}},
                {{ix, iy}, {ix + s * 1.1f, iy + 2.2f}, {ix + s * 2.4f, iy + 3.1f}},
                {{ix, iy}, {ix + s * 0.8f, iy - 1.9f}},
        };
        for (float[][] pts : veins) {
            int total = pts.length - 1;
            float prevX = pts[0][0];
            float prevY = pts[0][1];
            for (int k = 0; k < total; k++) {
                float su = SmoothCanvas.clamp(cu * total - k);
                if (su <= 0f) {
                    break;
                }
                float nx = pts[k][0] + (pts[k + 1][0] - pts[k][0]) * su;
                float ny = pts[k][1] + (pts[k + 1][1] - pts[k][1]) * su;
                front.line(prevX, prevY, nx, ny, C_INK, 0.78f, 0.42f);
                front.line(prevX, prevY, nx, ny, C_PEARL, 0.82f, 0.20f);
                prevX = nx;
                prevY = ny;
            }
        }
    }

    /**
     * Rotates a four-point outline by ang. The quad is drawn dark, triangle 0-1-2 bright, then
     * triangle 0-1-3 tinted on the glow layer, made by copying slot 3 into slot 2. The brightness
     * follows the angle, so spinning flakes flicker.
     */
    private void drawMirrorFlake(float cx, float cy, float sz, float ang, float alpha, int tintRgb) {
        if (alpha <= 0.02f || sz <= 0.25f) {
            return;
        }
        float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
        float[] lx = {sz * 1.2f, sz * 0.12f, -sz * 0.90f, -sz * 0.38f};
        float[] ly = {0f, sz * 0.52f, sz * 0.24f, -sz * 0.48f};
        for (int i = 0; i < 4; i++) {
            qx[i] = cx + lx[i] * ca - ly[i] * sa;
            qy[i] = cy + lx[i] * sa + ly[i] * ca;
        }
        float glint = 0.5f + 0.5f * (float) Math.sin(ang * 2.2f);
        front.poly(qx, qy, 4, C_CHROME_D, 0.72f * alpha);
        front.poly(qx, qy, 3, lerpRgb(C_SILVER, C_WHT, glint), 0.90f * alpha);
        qx[2] = qx[3];
        qy[2] = qy[3];
        frontGlow.poly(qx, qy, 3, tintRgb, 0.44f * alpha * glint);
    }

    /**
     * Two diamonds are crossed at a right angle; the second is shorter and drawn at 85% alpha.
     */
    private void drawStar4(SmoothCanvas canvas, float cx, float cy, float rMaj, float rMin,
                           float ang, int rgb, float a) {
        if (a <= 0.005f || rMaj <= 0.2f) {
            return;
        }
        drawDiamond(canvas, cx, cy, rMaj * 2f, rMin * 2f, ang, rgb, a);
        drawDiamond(canvas, cx, cy, rMaj * 1.45f, rMin * 1.8f, ang + (float) Math.PI / 2f, rgb, a * 0.85f);
    }

    /**
     * The vertices lie at ±len/2 along ang and ±wid/2 across it, written into the shared scratch
     * buffers.
     */
    private void drawDiamond(SmoothCanvas canvas, float cx, float cy, float len, float wid, float ang, int rgb, float a) {
        if (a <= 0.005f || len <= 0.15f || wid <= 0.06f) {
            return;
        }
        float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
        float hl = len * 0.5f, hw = wid * 0.5f;
        qx[0] = cx + ca * hl;
        qy[0] = cy + sa * hl;
        qx[1] = cx - sa * hw;
        qy[1] = cy + ca * hw;
        qx[2] = cx - ca * hl;
        qy[2] = cy - sa * hl;
        qx[3] = cx + sa * hw;
        qy[3] = cy - ca * hw;
        canvas.poly(qx, qy, 4, rgb, a);
    }

    /**
     * Samples steps + 1 points on an ellipse from a0 to a1, with width maxW * sin(uπ)^0.78, so the
     * ribbon is zero at both ends and widest in the middle.
     */
    private void drawCrescentArc(SmoothCanvas canvas, float cx, float cy, float rx, float ry,
                                 float a0, float a1, float maxW, int rgb, float a, int steps) {
        if (a <= 0.005f || maxW <= 0.05f) {
            return;
        }
        float[] xs = new float[steps + 1];
        float[] ys = new float[steps + 1];
        float[] ws = new float[steps + 1];
        for (int i = 0; i <= steps; i++) {
            float u = (float) i / steps;
            float ang = a0 + (a1 - a0) * u;
            xs[i] = cx + (float) Math.cos(ang) * rx;
            ys[i] = cy + (float) Math.sin(ang) * ry;
            ws[i] = maxW * (float) Math.pow(Math.sin(u * Math.PI), 0.78);
        }
        canvas.taperedRibbon(xs, ys, ws, steps + 1, rgb, a);
    }

    /**
     * Returns a new array of {outer, mid, core} colours. src may be an instance or the Class
     * object itself; element sources are matched by name string, and anything unmatched gets the
     * last palette.
     */
    public static int[] paletteForSource(Object src) {
        if (src instanceof Eye.DeathGaze || src == Eye.DeathGaze.class) {
            return new int[]{0xE01E4E, 0xFF60A8, 0xFFFFFF};
        }
        if (src instanceof Warlock.DarkBolt || src == Warlock.DarkBolt.class
                || src instanceof YogFist.DarkFist.DarkBolt
                || src == YogFist.DarkFist.DarkBolt.class) {
            return new int[]{0x4C2288, 0xA860FF, 0xF0E0FF};
        }
        if (src instanceof DM100.LightningBolt || src == DM100.LightningBolt.class) {
            return new int[]{0x4AAEFF, 0xFFEE66, 0xFFFFFF};
        }
        if (src instanceof CrystalWisp.LightBeam || src == CrystalWisp.LightBeam.class
                || src instanceof YogFist.BrightFist.LightBeam
                || src == YogFist.BrightFist.LightBeam.class) {
            return new int[]{0xFFAE38, 0xFFF099, 0xFFFFFF};
        }
        if (src instanceof Shaman.EarthenBolt || src == Shaman.EarthenBolt.class) {
            return new int[]{0xB86224, 0xFFAE58, 0xFFF2D0};
        }
        if (src instanceof Elements) {
            String el = ((Elements) src).getElement();
            if ("FIRE_ELEMENT".equals(el)) {
                return new int[]{0xD82C18, 0xFF8838, 0xFFF4B8};
            }
            if ("ICE_ELEMENT".equals(el)) {
                return new int[]{0x288CFF, 0x8EE8FF, 0xFFFFFF};
            }
            if ("ELECTRICITY_ELEMENT".equals(el)) {
                return new int[]{0x4AAEFF, 0xFFEE66, 0xFFFFFF};
            }
            if ("LIGHT_ELEMENT".equals(el)) {
                return new int[]{0xFFB838, 0xFFF2A6, 0xFFFFFF};
            }
            if ("DARK_ELEMENT".equals(el)) {
                return new int[]{0x582498, 0xB86CFF, 0xF4E6FF};
            }
            if ("DISINTEGRATE_ELEMENT".equals(el)) {
                return new int[]{0x9424D8, 0xE26CFF, 0xFFFFFF};
            }
            if ("HIGH_ENERGY_ELEMENT".equals(el)) {
                return new int[]{0xE02472, 0xFF6CC8, 0xFFFFFF};
            }
        }
        return new int[]{0x7A56E8, 0xC6A2FF, 0xFFFFFF};
    }

    /**
     * Each channel is blended linearly and rounded, with t clamped; bits above the low 24 are
     * dropped. Blending white toward red 188 at t 0.42 gives 255 − 67 * 0.42 ≈ 227.
     */
    private static int lerpRgb(int c0, int c1, float t) {
        t = SmoothCanvas.clamp(t);
        int r0 = (c0 >> 16) & 0xFF;
        int g0 = (c0 >> 8) & 0xFF;
        int b0 = c0 & 0xFF;
        int r1 = (c1 >> 16) & 0xFF;
        int g1 = (c1 >> 8) & 0xFF;
        int b1 = c1 & 0xFF;
        int r = Math.round(r0 + (r1 - r0) * t);
        int g = Math.round(g0 + (g1 - g0) * t);
        int b = Math.round(b0 + (b1 - b0) * t);
        return (r << 16) | (g << 8) | b;
    }
}
