/*
 * Draws timed weapon-form skill effects. Each public method takes a DustFxContext and a progress
 * value t, and paints that moment of a sequence onto the context's layers (screenDim, back, front,
 * frontGlow), mostly through DustFxPrimitives. Each method splits t into phases with local
 * threshold constants, builds fade weights from SmoothCanvas, and skips a draw once its weight
 * drops below a small cutoff. Positions come from the hero point (hx, hy), the enemy point (ex,
 * ey), the direction (dx, dy) and its normal (nx, ny); hit parts draw only when ctx.attackHit is
 * set. The only state shared across draws is the scratch buffers bufX, bufY, bufW and bufW2, which
 * are overwritten for every ribbon strand.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx.dust;

import com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas;

public final class DustWeaponFormRenderer {

    /**
     * Private constructor: the class holds only static renderers and is not meant to be
     * instantiated.
     */
    private DustWeaponFormRenderer() {
    }

    /**
     * Scythe sequence: a charge at the hero, a dash blade toward the target from 0.34, a swept arc
     * around the enemy from 0.42, a flash and starburst cut on hit at 0.47, and a second burst
     * with radial streaks at 0.78.
     */
    public static void renderScythe(DustFxContext ctx, float t) {
        final float T_CHARGE = 0.04f;
        final float T_DASH = 0.34f;
        final float T_SLASH = 0.42f;
        final float T_HIT = 0.47f;
        final float T_SHATTER = 0.78f;
        float targetX = ctx.hasDash ? ctx.dashX : ctx.hx + ctx.dx * Math.max(0f, ctx.spanDist - 12f);
        float targetY = ctx.hasDash ? ctx.dashY : ctx.hy + ctx.dy * Math.max(0f, ctx.spanDist - 12f);
        // A dx of exactly 0 counts as positive, so both arcs then sweep as for a rightward attack.
        float dirSign = ctx.dx >= 0f ? 1f : -1f;
        float dimA = 0.42f * SmoothCanvas.silkyEnv(t, T_CHARGE, 1.44f, 0.20f, 0.46f);
        // The dim is drawn before any other layer in this method, and its strength is the charge
        // envelope scaled by 0.42.
        ctx.screenDim(0x0A0B10).circle(ctx.ex, ctx.ey, 20f, 54f).dim = dimA;
        DustFxPrimitives.drawPureInkScytheCharge(ctx, ctx.hx, ctx.hy, t, T_CHARGE, T_DASH);
        if (t > T_DASH) {
            float dt = t - T_DASH;
            float dvx = targetX - ctx.hx;
            float dvy = targetY - ctx.hy;
            float stA = SmoothCanvas.silkyEnv(t, T_DASH, 0.97999996f, 0.035f, 0.26f);
            if (stA > 0.004f) {
                // extD eases from 0 to 1 over the first 0.075 of t after the dash starts, and the
                // blade end overshoots the target by 5 units along the direction.
                float extD = SmoothCanvas.easeOut(SmoothCanvas.clamp(dt / 0.075f));
                float xEnd = ctx.hx + (dvx + ctx.dx * 5f) * extD, yEnd = ctx.hy + (dvy + ctx.dy * 5f) * extD;
                // The seam keeps full width until the hit. After it, the width eases down to 0.55
                // at T_SHATTER, where the smootherstep argument reaches 0.
                float seamW = t < T_HIT ? 1f : (0.55f + 0.45f * SmoothCanvas.smootherstep((T_SHATTER - t) / 0.25f));
                DustFxPrimitives.drawHeavyFeibaiBlade(ctx, ctx.hx - ctx.dx * 3f, ctx.hy - ctx.dy * 3f - 0.5f, xEnd, yEnd - 0.5f, 2.3f * seamW * stA, stA, t, 5800, true);
                // Two thin streaks flank the blade at −3.2 and +3.0 along the normal and stop 6
                // units short of its tip.
                for (float off : new float[]{-3.2f, 3.0f}) {
                    ctx.front.taperedStreak(ctx.hx + ctx.nx * off, ctx.hy + ctx.ny * off, xEnd - ctx.dx * 6f + ctx.nx * off, yEnd - ctx.dy * 6f + ctx.ny * off, 0xECEEF4, stA * 0.76f, 0.7f * seamW * stA);
                }
            }
            // Afterimages need both a dash and a hero mask. Two copies sit at 16% and 56% of the
            // way along the dash vector, and the second fades in 0.03 later.
            if (ctx.hasDash && ctx.heroMask != null) {
                float[] us = {0.16f, 0.56f};
                for (int gi = 0; gi < 2; gi++) {
                    float ga = SmoothCanvas.silkyLife(dt - gi * 0.03f, 0.36f, 0.16f);
                    if (ga <= 0.008f) continue;
                    // Subtracting the half-width and half-height turns the point on the dash line
                    // into the mask's top-left corner, which centers the mask on that point.
                    float gx = ctx.hx + dvx * us[gi] - ctx.heroHalfW, gy = ctx.hy + dvy * us[gi] - ctx.heroHalfH;
                    ctx.back.fillSpriteMaskAt(ctx.heroMask, gx, gy, ctx.heroSx, ctx.heroSy, gi == 0 ? 0x444652 : 0xECEEF4, ga * 0.48f);
                }
            }
        }
        if (t > T_SLASH) {
            float st = t - T_SLASH;
            // The head sweeps in over 0.11 of t. The tail lags at 0.20 until the release after
            // 0.74 adds up to 0.80; after clamping, the tail reaches 1 and closes onto the head.
            float sweep = SmoothCanvas.easeOut(SmoothCanvas.clamp(st / 0.11f));
            float tailHold = 0.20f * SmoothCanvas.smootherstep((st - 0.05f) / 0.22f);
            float tailRelease = t > 0.73999995f ? 0.80f * SmoothCanvas.smootherstep((t - 0.73999995f) / 0.38f) : 0f;
            float tail = SmoothCanvas.clamp(tailHold + tailRelease);
            // Both ends start at attackAng + 0.32 and turn up to 4.65 radians in the direction
            // chosen by dirSign. For example, sweep 1 with tail 0.2 leaves an arc of 4.65 × 0.8 =
            // 3.72 radians.
            float aHead = ctx.attackAng + 0.32f - dirSign * 4.65f * sweep, aTail = ctx.attackAng + 0.32f - dirSign * 4.65f * tail;
            float fadeA = SmoothCanvas.silkyEnv(t, T_SLASH, T_SLASH + 0.80f, 0.045f, 0.40f);
            // The arc ellipse is centered 4.5 units past the enemy along dx, with y reduced by
            // 1.5. It grows from 23 × 15.8 to 28.5 × 19.2 after a dash.
            float cxA = ctx.ex + ctx.dx * 4.5f, cyA = ctx.ey - 1.5f, rxA = ctx.hasDash ? 28.5f : 23.0f, ryA = ctx.hasDash ? 19.2f : 15.8f;
            // Smoke time slows between the hit and the shatter, then speeds up again.
            float tSmoke = t < T_HIT ? t : t < T_SHATTER ? T_HIT + (t - T_HIT) * 0.26f : 0.56f + (t - T_SHATTER) * 1.1f;
            // The span test drops the arc once the tail has caught the head; sweep 1 and tail 1
            // give zero span. With tSmoke as the clock, t = 0.62 maps to 0.47 + 0.15 × 0.26 =
            // 0.509.
            if (Math.abs(aHead - aTail) > 0.04f && fadeA > 0.004f) {
                // wMod thins the stroke by up to 35% after the shatter. The arc receives tSmoke
                // instead of t, so its time-driven motion follows the slowed clock.
                float wMod = 1f - 0.35f * SmoothCanvas.smootherstep((t - T_SHATTER) / 0.38f);
                DustFxPrimitives.drawHeavyFeibaiArc(ctx, cxA, cyA, rxA, ryA, aTail, aHead, 6.9f * wMod * fadeA, fadeA, tSmoke, 4900, 0f, true);
            }
            // Petals begin 0.02 after the slash, run on their own clock and spread around a full
            // circle.
            if (t > T_SLASH + 0.02f) DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex, ctx.ey, ctx.attackAng, (float) Math.PI * 2f, t - (T_SLASH + 0.02f), 1.3f, 36, 1.4f, 22.0f, -5.5f, 2800);
            // A second, smaller counter arc starts 0.025 later on a 17.5 × 11.2 ellipse from
            // attackAng + 1.65 and sweeps 3.45 radians in 0.095. Its tail release begins at
            // T_SHATTER and takes 0.24 instead of 0.38.
            float fa2 = SmoothCanvas.silkyEnv(t, T_SLASH + 0.025f, 1.04f, 0.045f, 0.26f);
            if (fa2 > 0.004f) {
                float st2 = t - (T_SLASH + 0.025f), sw2 = SmoothCanvas.easeOut(SmoothCanvas.clamp(st2 / 0.095f));
                float tl2 = 0.20f * SmoothCanvas.smootherstep((st2 - 0.05f) / 0.22f) + (t > T_SHATTER ? 0.80f * SmoothCanvas.smootherstep((t - T_SHATTER) / 0.24f) : 0f);
                float bHead = ctx.attackAng + 1.65f - dirSign * 3.45f * sw2, bTail = ctx.attackAng + 1.65f - dirSign * 3.45f * SmoothCanvas.clamp(tl2);
                if (Math.abs(bHead - bTail) > 0.04f) DustFxPrimitives.drawHeavyFeibaiArc(ctx, ctx.ex + ctx.dx, ctx.ey + 0.5f, 17.5f, 11.2f, bTail, bHead, 3.35f * fa2, fa2 * 0.90f, tSmoke, 4950, 0.35f, false);
            }
        }
        // Hit effects need a landed attack. cutAng orients both the starburst cut and the six
        // shatter streaks.
        if (ctx.attackHit && t > T_HIT) {
            float dt = t - T_HIT, cutAng = ctx.attackAng + 2.18f;
            DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex, ctx.ey, dt, 0.92f, 1.55f);
            float flE = SmoothCanvas.silkyEnv(t, T_HIT, 0.85999995f, 0.025f, 0.10f);
            // The enemy flash holds at 0.94 for the first 0.09 after the hit, then rests at 0.60
            // and rises toward 0.94 again around the shatter.
            if (flE > 0.005f) { float pk = t < T_HIT + 0.09f ? 0.94f : (0.60f + 0.34f * SmoothCanvas.silkyEnv(t, T_SHATTER - 0.02f, 0.85999995f, 0.02f, 0.06f)); DustFxPrimitives.drawEnemyMask(ctx, ctx.front, 0xFFFFFF, flE * pk, 0f, 0f); }
            float riftA = SmoothCanvas.silkyEnv(t, T_HIT, 1.1999999f, 0.032f, 0.38f);
            if (riftA > 0.004f) {
                // The cut opens over 0.08, which takes its scale from 0.82 to 1.14. After
                // T_SHATTER, a bump that rises over 0.16 and falls over 0.38 enlarges it further,
                // by a factor below 1.24.
                float openP = SmoothCanvas.easeOut(SmoothCanvas.clamp(dt / 0.080f)), shatP = t > T_SHATTER ? SmoothCanvas.smootherstep((t - T_SHATTER) / 0.16f) : 0f;
                float scBurst = (0.82f + 0.32f * openP) * (1f + 0.24f * shatP * (1f - SmoothCanvas.smootherstep((t - T_SHATTER) / 0.38f)));
                DustFxPrimitives.drawSculptedStarburstCut(ctx, ctx.ex, ctx.ey, cutAng, scBurst, riftA);
            }
            // The shatter adds a second grounding pass driven by its own clock, sdt.
            if (t > T_SHATTER) { float sdt = t - T_SHATTER; DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex, ctx.ey, sdt, 0.78f, 1.60f);
                // The sdt < 0.36 guard keeps rp's input below 1 without a clamp. Six streaks 60°
                // apart, offset 0.18 from cutAng, grow from radii 3–15 to 10–31; each is drawn
                // wide on back and thin on front, and the front color alternates.
                if (sdt < 0.36f) { float rk = SmoothCanvas.silkyLife(sdt, 0.36f, 0.14f), rp = SmoothCanvas.easeOut(sdt / 0.36f);
                    for (int si = 0; si < 6; si++) { float sa = cutAng + si * ((float) Math.PI * 2f / 6f) + 0.18f, caS = (float) Math.cos(sa), saS = (float) Math.sin(sa), r0 = 3.0f + 7.0f * rp, r1 = 15.0f + 16.0f * rp; ctx.back.taperedStreak(ctx.ex + caS * r0, ctx.ey + saS * r0, ctx.ex + caS * r1, ctx.ey + saS * r1, 0x0A0B10, rk * 0.65f, 1.9f * rk); ctx.front.taperedStreak(ctx.ex + caS * r0, ctx.ey + saS * r0, ctx.ex + caS * r1, ctx.ey + saS * r1, si % 2 == 0 ? 0xEED498 : 0xECEEF4, rk * 0.92f, 0.82f * rk); }
                }
                // A second full-circle petal scatter runs on the shatter clock, with a different
                // final argument from the slash scatter.
                DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex, ctx.ey, ctx.attackAng, (float) Math.PI * 2f, sdt, 0.9f, 34, 1.45f, 24.0f, -5.5f, 2900);
            }
        }
    }

    /**
     * Forged-blade sequence: an optional flying wave when remoteWave is set, then a five-blade fan
     * from the cleave origin, then on hit a flash, crossed marks, per-target flares and petals.
     */
    public static void renderForgedBlade(DustFxContext ctx, float t) {
        // The cleave starts at the dash point only for a remote wave that also has a dash;
        // otherwise it starts at the hero.
        float cleaveX = (ctx.remoteWave && ctx.hasDash) ? ctx.dashX : ctx.hx, cleaveY = (ctx.remoteWave && ctx.hasDash) ? ctx.dashY : ctx.hy;
        // cDist is floored at 1 so the division never divides by zero. If the enemy sits on the
        // origin, cdx and cdy become 0 and atan2(0, 0) gives an angle of 0.
        float cVx = ctx.ex - cleaveX, cVy = ctx.ey - cleaveY, cDist = (float) Math.max(1, Math.hypot(cVx, cVy));
        float cdx = cVx / cDist, cdy = cVy / cDist, cleaveAng = (float) Math.atan2(cdy, cdx);
        // Both branches set the three phase times before the shared cleave and hit code reads
        // them. The remote wave moves cleave and hit from 0.06/0.14 to 0.34/0.40.
        float T_CLEAVE, T_HIT2, T_STOP2;
        if (ctx.remoteWave) {
            final float T_LAUNCH = 0.04f, T_WH = 0.24f; T_CLEAVE = 0.34f; T_HIT2 = 0.40f; T_STOP2 = 0.56f;
            float wLa = SmoothCanvas.silkyEnv(t, T_LAUNCH, T_WH, 0.04f, 0.12f);
            if (wLa > 0.003f) {
                // The launch ring sits 5 units ahead of the hero, rotated to attackAng, and is
                // drawn on both back and glow with different widths.
                ctx.back.ellipseOutline(ctx.hx + ctx.dx * 5f, ctx.hy + ctx.dy * 5f, 4.5f, 6.2f, 0xEED498, wLa * 0.78f, 0.4f, 28, 0, (float) Math.PI * 2f, ctx.attackAng);
                ctx.frontGlow.ellipseOutline(ctx.hx + ctx.dx * 5f, ctx.hy + ctx.dy * 5f, 4.5f, 6.2f, 0xEED498, wLa * 0.58f, 0.75f, 24, 0, (float) Math.PI * 2f, ctx.attackAng);
            }
            if (t > T_LAUNCH) {
                float wt = t - T_LAUNCH, flyP = SmoothCanvas.easeOut(SmoothCanvas.clamp(wt / 0.19999999f)), wa = SmoothCanvas.silkyEnv(t, T_LAUNCH, 0.38f, 0.04f, 0.14f);
                // The wave head moves from hx + 6dx to ex − 2dx over 0.2 of t, because the added
                // vector (ex − hx − 8dx) ends 2 units short of the enemy.
                float wx = ctx.hx + ctx.dx * 6f + (ctx.ex - ctx.hx - ctx.dx * 8f) * flyP, wy = ctx.hy + ctx.dy * 6f + (ctx.ey - ctx.hy - ctx.dy * 8f) * flyP;
                // The blade runs from 14 units behind the head to 8.5 ahead. Two streak pairs
                // converge from ±5.6 and ±4.8 on the normal down to ±0.8 near the tip.
                if (wa > 0.003f) { DustFxPrimitives.drawHeavyFeibaiBlade(ctx, wx - ctx.dx * 14f, wy - ctx.dy * 14f, wx + ctx.dx * 8.5f, wy + ctx.dy * 8.5f, 2.2f * wa, wa, t, 5100, true);
                    for (float sy : new float[]{-1f, 1f}) { ctx.front.taperedStreak(wx - ctx.dx * 9f + ctx.nx * sy * 5.6f, wy - ctx.dy * 9f + ctx.ny * sy * 5.6f, wx + ctx.dx * 4.5f + ctx.nx * sy * 0.8f, wy + ctx.dy * 4.5f + ctx.ny * sy * 0.8f, 0x0A0B10, wa * 0.82f, 2.0f * wa); ctx.front.taperedStreak(wx - ctx.dx * 7.8f + ctx.nx * sy * 4.8f, wy - ctx.dy * 7.8f + ctx.ny * sy * 4.8f, wx + ctx.dx * 4.5f + ctx.nx * sy * 0.8f, wy + ctx.dy * 4.5f + ctx.ny * sy * 0.8f, 0xECEEF4, wa * 0.94f, 1.0f * wa); }
                }
            }
            // From T_WH, a fading trail links the hero to the cleave origin, and petals start at
            // the enemy on the same clock.
            if (t > T_WH) { float dt1 = t - T_WH, da = SmoothCanvas.silkyLife(dt1, 0.26f, 0.14f);
                if (da > 0.003f) DustFxPrimitives.drawHeavyFeibaiBlade(ctx, ctx.hx, ctx.hy, cleaveX, cleaveY, 1.65f * da, da * 0.88f, t, 5120, false);
                DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex, ctx.ey, ctx.attackAng, 1.5f, dt1, 0.85f, 12, 0.88f, 14.0f, -3.5f, 2100);
            }
        } else {
            T_CLEAVE = 0.06f; T_HIT2 = 0.14f; T_STOP2 = 0.30f;
        }
        if (t > T_CLEAVE) {
            float ct = t - T_CLEAVE, fa = SmoothCanvas.silkyEnv(t, T_CLEAVE, T_CLEAVE + 0.5f, 0.04f, 0.28f);
            float extF = SmoothCanvas.easeOut(SmoothCanvas.clamp(ct / 0.085f));
            if (fa > 0.003f) {
                // The fan holds five blades at 0, ±0.33 and ±0.66 rad around cleaveAng, starting 2
                // units along it. Lengths of 22.5–34 grow in over 0.085; the center blade is the
                // longest and widest and is the only one passed true, and each blade's integer
                // argument steps by 19.
                float[] fanOffs = {-0.66f, -0.33f, 0.0f, 0.33f, 0.66f};
                float[] fanLens = {22.5f, 29.0f, 34.0f, 29.0f, 22.5f};
                for (int fi = 0; fi < fanOffs.length; fi++) {
                    float ang = cleaveAng + fanOffs[fi], ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
                    float L = fanLens[fi] * extF; float sx = cleaveX + cdx * 2.0f, sy = cleaveY + cdy * 2.0f;
                    float wB = (fi == 2 ? 2.15f : (fi == 1 || fi == 3 ? 1.50f : 1.15f)) * fa;
                    DustFxPrimitives.drawHeavyFeibaiBlade(ctx, sx, sy, sx + ca * L, sy + sa * L, wB, fa, t, 5150 + fi * 19, fi == 2);
                }
            }
        }
        if (ctx.attackHit && t > T_HIT2) {
            float dt2 = t - T_HIT2; DustFxPrimitives.drawSmoothHitFlash(ctx, t, T_HIT2, T_STOP2); DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex, ctx.ey, dt2, 0.65f, 1.05f);
            float mkA = SmoothCanvas.silkyEnv(t, T_HIT2, T_HIT2 + 0.40f, 0.03f, 0.26f);
            // Two diamonds cross at ±0.34 rad around cleaveAng, and their length reaches 13 within
            // 0.07 of the hit.
            if (mkA > 0.003f) { float len = 13.0f * SmoothCanvas.easeOut(SmoothCanvas.clamp(dt2 / 0.07f)); for (float off : new float[]{-0.34f, 0.34f}) { ctx.front.diamond(ctx.ex, ctx.ey, len, 1.25f * mkA, cleaveAng + off, 0xFFFFFF, mkA); ctx.frontGlow.diamond(ctx.ex, ctx.ey, len + 1f, 2.1f * mkA, cleaveAng + off, 0xEED498, mkA * 0.72f); } }
            // Flares appear at each splash target between 0.02 and 0.28 after the hit. The loop
            // indexes splashX and splashY up to splashTargets.size(), so both arrays must hold at
            // least that many entries.
            if (dt2 > 0.02f && dt2 < 0.28f) { float sfk = SmoothCanvas.silkyLife(dt2 - 0.02f, 0.26f, 0.14f); for (int i = 0; i < ctx.splashTargets.size(); i++) { ctx.front.starFlare(ctx.splashX[i], ctx.splashY[i], 6.4f * sfk, 3.0f * sfk, 0xFFFFFF, sfk, cleaveAng, 0.30f * sfk + 0.08f); ctx.frontGlow.starFlare(ctx.splashX[i], ctx.splashY[i], 8.0f * sfk, 4.0f * sfk, 0xEED498, sfk * 0.76f, cleaveAng, 0.44f * sfk + 0.10f); } }
            DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex, ctx.ey, cleaveAng, 1.8f, dt2, 0.88f, 20, 1.05f, 20.0f, -4.5f, 2200);
        }
    }

    /**
     * Great-cone sequence: from 0.09 a spinning cone of five spiral strands that pushes outward
     * after 0.14, and on a hit at 0.20 a flash, two recoil chevrons and a star flare.
     */
    public static void renderGreatCone(DustFxContext ctx, float t) {
        final float T_THRUST = 0.14f, T_HIT = 0.20f, T_REL = 0.32f, T_STOP = 0.40f;
        if (t > 0.09f) { float tt = t - 0.09f, coneA = SmoothCanvas.silkyEnv(t, 0.09f, 0.7f, 0.06f, 0.28f);
            // Over 0.13, push moves the base from 4.5 to 16.5 and the tip from 20 to 52, and halfH
            // grows from 7.75 to 11.02.
            float push = t > T_THRUST ? SmoothCanvas.easeOut(SmoothCanvas.clamp((t - T_THRUST) / 0.13f)) : 0f, baseDist = 4.5f + 12.0f * push, tipDist = 20.0f + 32.0f * push;
            float bx = ctx.hx + ctx.dx * baseDist, by = ctx.hy + ctx.dy * baseDist, tx = ctx.hx + ctx.dx * tipDist, ty = ctx.hy + ctx.dy * tipDist, halfH = 10.2f * (0.76f + 0.32f * push);
            if (coneA > 0.003f) { DustFxPrimitives.drawHeavyFeibaiBlade(ctx, bx, by, tx, ty, 3.15f * coneA, coneA, t, 5400, true); float spin = tt * 20.0f; int nPts = 25;
                for (int si = 0; si < 5; si++) { float phase = si * (float) (Math.PI * 2.0f / 5f);
                    // Along each strand, u runs 0 to 1 over 25 points. The radius shrinks to 0 at
                    // the tip as (1−u)^0.84, and the lateral offset is a sine along the axis,
                    // scrolled by spin and shifted 72° per strand. envU = sin(πu)^0.62 is 0 at
                    // both ends, which tapers the ribbon, and bufW2 adds 0.95·envU for the shadow
                    // and glow passes. The buffers need at least 25 entries.
                    for (int k = 0; k < nPts; k++) { float u = k / (float) (nPts - 1), rad = halfH * (float) Math.pow(1.0f - u, 0.84), lat = (float) Math.sin(u * 8.5f - spin + phase) * rad; ctx.bufX[k] = bx + (tx - bx) * u + ctx.nx * lat; ctx.bufY[k] = by + (ty - by) * u + ctx.ny * lat; float envU = (float) Math.pow(Math.sin(u * Math.PI), 0.62), w = (si < 2 ? 1.90f : 1.22f) * (1.06f - 0.52f * u) * envU * coneA; ctx.bufW[k] = w; ctx.bufW2[k] = w + 0.95f * envU; }
                    // Only the first three strands get a back shadow and a glow. Every layer of a
                    // strand is drawn before the next strand overwrites the shared buffers.
                    if (si < 3) { ctx.back.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufW2, nPts, 0x0A0B10, coneA * (si < 2 ? 0.88f : 0.62f)); ctx.frontGlow.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufW2, nPts, si == 0 ? 0xEED498 : 0xCCD0DA, coneA * 0.62f); }
                    int col = si == 0 ? 0xFFFFFF : (si == 1 ? 0xECEEF4 : (si == 2 ? 0x444652 : (si == 3 ? 0xEED498 : 0xCCD0DA))); ctx.front.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufW, nPts, col, coneA * (si < 2 ? 0.98f : 0.86f)); } } }
        if (ctx.attackHit && t > T_HIT) { float dt = t - T_HIT; DustFxPrimitives.drawSmoothHitFlash(ctx, t, T_HIT, T_STOP); DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex, ctx.ey, dt, 0.80f, 1.38f);
            final float[] rdels = {0f, 0.055f}, roffs = {2.0f, 11.5f}, rspans = {10.5f, 8.2f};
            // There are two chevrons, the second 0.055 later, each lasting 0.36. The apex starts 2
            // or 11.5 past the enemy and drifts 6.5 further. For ri 0 at rp 1, the arms reach 19.5
            // back and 10.5 × 1.1 = 11.55 to each side.
            for (int ri = 0; ri < 2; ri++) { float rt = dt - rdels[ri]; if (rt > 0 && rt < 0.36f) { float rp = SmoothCanvas.easeOut(rt / 0.36f), rk = SmoothCanvas.silkyLife(rt, 0.36f, 0.14f), bx = ctx.ex + ctx.dx * (roffs[ri] + 6.5f * rp), by = ctx.ey + ctx.dy * (roffs[ri] + 6.5f * rp);
                for (int s = -1; s <= 1; s += 2) { float tx = bx - ctx.dx * (14.0f + 5.5f * rp) + ctx.nx * (s * (rspans[ri] * (0.65f + 0.45f * rp))), ty = by - ctx.dy * (14.0f + 5.5f * rp) + ctx.ny * (s * (rspans[ri] * (0.65f + 0.45f * rp))); ctx.back.taperedStreak(bx, by, tx, ty, 0x0A0B10, rk * 0.82f, 2.0f * rk); ctx.front.taperedStreak(bx, by, tx, ty, ri == 0 ? 0xECEEF4 : 0xEED498, rk * 0.92f, 0.85f * rk); } } }
            if (dt < 0.28f) { float fk = SmoothCanvas.silkyLife(dt, 0.28f, 0.12f); ctx.front.starFlare(ctx.ex + ctx.dx * 2f, ctx.ey + ctx.dy * 2f, 11.2f * fk, 5.8f * fk, 0xFFFFFF, fk, ctx.attackAng, 0.50f * fk + 0.10f); ctx.frontGlow.starFlare(ctx.ex + ctx.dx * 2f, ctx.ey + ctx.dy * 2f, 14.0f * fk, 7.2f * fk, 0xEED498, fk * 0.90f, ctx.attackAng, 0.68f * fk + 0.14f); }
            DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex + ctx.dx * 4f, ctx.ey + ctx.dy * 4f, ctx.attackAng, 2.2f, dt, 0.96f, 28, 1.28f, 25.0f, -4.5f, 2500);
        }
    }

    /**
     * Chain sequence: a cast from the hero to the enemy, then on hit a shudder, four anchor chains
     * and a cinching X lock around the enemy.
     */
    public static void renderChain(DustFxContext ctx, float t) {
        final float T_CAST = 0.02f, T_SNAP = 0.14f, T_LOCK = 0.17f, T_HOLD_END = 0.84f;
        float castA = SmoothCanvas.silkyEnv(t, T_CAST, 0.56f, 0.03f, 0.24f);
        // The chain reaches the enemy in 0.12. After T_SNAP, its tip shudders along the normal
        // with a decaying sine; 0.02 after the snap this is sin(1.4)·e^−0.36·1.2 ≈ 0.83.
        if (castA > 0.003f) { float ct = t - T_CAST, ext = SmoothCanvas.easeOut(SmoothCanvas.clamp(ct / 0.120000005f)); float shud = t >= T_SNAP ? (float) (Math.sin((t - T_SNAP) * 70.0) * Math.exp(-(t - T_SNAP) * 18.0) * 1.2) : 0f;
            float sx = ctx.hx + ctx.dx * 4.5f, sy = ctx.hy + ctx.dy * 4.5f, tx = sx + (ctx.ex - sx) * ext + ctx.nx * shud, ty = sy + (ctx.ey - sy) * ext + ctx.ny * shud;
            DustFxPrimitives.drawHeavyChainSegment(ctx, ctx.front, ctx.frontGlow, sx, sy, tx, ty, castA, 3.8f, 0); }
        if (ctx.attackHit && t > T_SNAP) { float lt = t - T_SNAP; DustFxPrimitives.drawSmoothHitFlash(ctx, t, T_SNAP, T_SNAP + 0.11f); DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex, ctx.ey, lt, 0.76f, 1.22f);
            // The lock fades out by T_HOLD_END + 0.42 = 1.26, and cinch completes in 0.09.
            float lockA = SmoothCanvas.silkyEnv(t, T_SNAP, T_HOLD_END + 0.42f, 0.04f, 0.36f), cinch = SmoothCanvas.easeOut(SmoothCanvas.clamp(lt / 0.09f));
            if (lockA > 0.003f) { final float[][] anchors = {{-15.5f, 8.4f}, {15.5f, 8.4f}, {-14.2f, -6.2f}, {14.2f, -6.2f}};
                // The four anchors are staggered by 0.012, extend over 0.075 and are skipped until
                // 2% out. Anchors with negative y go on the back layer. Each chain starts at 26%
                // of its anchor offset, pin marks appear past 80%, and the anchor index is passed
                // through.
                for (int ai = 0; ai < anchors.length; ai++) { float aExt = SmoothCanvas.easeOut(SmoothCanvas.clamp((lt - ai * 0.012f) / 0.075f)); if (aExt <= 0.02f) continue; float ax = anchors[ai][0], ay = anchors[ai][1], px = ctx.ex + ax * aExt, py = ctx.ey + ay * aExt; DustFxPrimitives.drawHeavyChainSegment(ctx, ay < 0f ? ctx.back : ctx.front, ctx.frontGlow, ctx.ex + ax * 0.26f, ctx.ey + ay * 0.26f, px, py, lockA * 0.96f, 3.7f, ai); if (aExt > 0.80f) { ctx.back.softPuff(px, py + 1.0f, 4.8f, 3.0f, 0x0A0B10, lockA * 0.72f); ctx.front.diamond(px, py, 1.75f, 1.75f, (float) Math.PI * 0.25f, 0xECEEF4, lockA * 0.94f); ctx.frontGlow.diamond(px, py, 2.2f, 2.2f, (float) Math.PI * 0.25f, 0xEED498, lockA * 0.5f); } }
                // The X tightens as cinch grows: spX goes from 10.2 to 7.6 and spY from 6.6 to
                // 5.1. Three stacked diamonds mark the center, and from T_LOCK a flare grows by fp
                // while fading by lk over 0.28.
                float spX = 10.2f - 2.6f * cinch, spY = 6.6f - 1.5f * cinch; DustFxPrimitives.drawHeavyChainSegment(ctx, ctx.front, ctx.frontGlow, ctx.ex - spX, ctx.ey - spY, ctx.ex + spX, ctx.ey + spY, lockA, 3.6f, 0); DustFxPrimitives.drawHeavyChainSegment(ctx, ctx.front, ctx.frontGlow, ctx.ex - spX, ctx.ey + spY, ctx.ex + spX, ctx.ey - spY, lockA, 3.6f, 1); ctx.front.diamond(ctx.ex, ctx.ey + 0.3f, 3.2f, 3.2f, 0f, 0x0A0B10, lockA * 0.94f); ctx.front.diamond(ctx.ex, ctx.ey, 2.4f, 2.4f, 0f, 0xECEEF4, lockA * 0.98f); ctx.front.diamond(ctx.ex, ctx.ey, 1.25f, 1.25f, 0f, 0xEED498, lockA); if (t > T_LOCK) { float clt = t - T_LOCK; if (clt < 0.28f) { float lk = SmoothCanvas.silkyLife(clt, 0.28f, 0.12f), fp = SmoothCanvas.easeOut(clt / 0.28f); ctx.front.starFlare(ctx.ex, ctx.ey, (11.5f + 4.8f * fp) * lk, (5.2f + 2.2f * fp) * lk, 0xFFFFFF, lk, 0f, 0.44f * lk + 0.08f); ctx.frontGlow.starFlare(ctx.ex, ctx.ey, (14.2f + 6.0f * fp) * lk, (6.4f + 2.6f * fp) * lk, 0xEED498, lk * 0.92f, 0f, 0.62f * lk + 0.12f); } }
            }
            // The lock petals spread over 3.2 rad around attackAng, on the clock that starts at
            // the snap.
            DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex, ctx.ey, ctx.attackAng, 3.2f, lt, 1.05f, 24, 1.12f, 16.0f, -3.5f, 2400);
        }
    }

    /**
     * Closed-umbrella sequence: a lance thrust with two twisting strands from 0.12, a chevron and
     * flare on a hit at 0.18, and from 0.32 a spinning six-arm canopy over the hero.
     */
    public static void renderUmbrellaShut(DustFxContext ctx, float t) {
        final float T_THRUST = 0.12f, T_HIT = 0.18f, T_STOP = 0.28f, T_UNFURL = 0.32f;
        if (t > T_THRUST) { float st = t - T_THRUST, ga = SmoothCanvas.silkyEnv(t, T_THRUST, 0.52f, 0.03f, 0.24f), ext = SmoothCanvas.easeOut(SmoothCanvas.clamp(st / 0.08f));
            // The lance is at least 36 long, otherwise spanDist + 18; for example, spanDist 30
            // gives 48. It grows over 0.08 from 6 units out.
            if (ga > 0.003f) { float lanceLen = Math.max(36.0f, ctx.spanDist + 18.0f), x0 = ctx.hx + ctx.dx * 4f, y0 = ctx.hy + ctx.dy * 4f, x1 = ctx.hx + ctx.dx * (6f + lanceLen * ext), y1 = ctx.hy + ctx.dy * (6f + lanceLen * ext);
                DustFxPrimitives.drawHeavyFeibaiBlade(ctx, x0, y0, x1, y1, 2.35f * ga, ga, t, 5600, true); int nPts = 25;
                // Two strands, half a turn apart (si·π), twist around the lance. Their radius
                // starts near 4.4 and is multiplied by sin(πu), so it is zero at both ends, and
                // they scroll at 19 rad per unit of t. This reuses the first 25 buffer entries.
                for (int si = 0; si < 2; si++) { for (int k = 0; k < nPts; k++) { float u = k / (float) (nPts - 1), rad = (4.4f * (1f - u * 0.65f) + 1.5f * u) * (float) Math.sin(u * Math.PI), lat = (float) Math.sin(u * 7.2f - st * 19.0f + si * Math.PI) * rad; ctx.bufX[k] = x0 + (x1 - x0) * u + ctx.nx * lat; ctx.bufY[k] = y0 + (y1 - y0) * u + ctx.ny * lat; float w = 1.18f * (float) Math.sin(u * Math.PI) * ga; ctx.bufW[k] = w; ctx.bufW2[k] = w + 0.75f * (float) Math.sin(u * Math.PI) * ga; } ctx.back.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufW2, nPts, 0x0A0B10, ga * 0.72f); ctx.front.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufW, nPts, si == 0 ? 0xFFFFFF : 0xECEEF4, ga * 0.94f); } } }
        if (ctx.attackHit && t > T_HIT) { float dt = t - T_HIT; DustFxPrimitives.drawSmoothHitFlash(ctx, t, T_HIT, T_STOP); DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex, ctx.ey, dt, 0.70f, 1.18f);
            // A single chevron lasts 0.32. Its apex moves from 3 to 11.5 past the enemy, its arms
            // reach 12–17.5 back and 7.8–12.8 to each side, and the front color depends on the
            // side.
            if (dt < 0.32f) { float rp = SmoothCanvas.easeOut(dt / 0.32f), rk = SmoothCanvas.silkyLife(dt, 0.32f, 0.14f), bx = ctx.ex + ctx.dx * (3.0f + 8.5f * rp), by = ctx.ey + ctx.dy * (3.0f + 8.5f * rp);
                for (int s = -1; s <= 1; s += 2) { float tx = bx - ctx.dx * (12.0f + 5.5f * rp) + ctx.nx * (s * (7.8f + 5.0f * rp)), ty = by - ctx.dy * (12.0f + 5.5f * rp) + ctx.ny * (s * (7.8f + 5.0f * rp)); ctx.back.taperedStreak(bx, by, tx, ty, 0x0A0B10, rk * 0.80f, 1.85f * rk); ctx.front.taperedStreak(bx, by, tx, ty, s > 0 ? 0xECEEF4 : 0xEED498, rk * 0.90f, 0.82f * rk); } }
            if (dt < 0.25f) { float fk = SmoothCanvas.silkyLife(dt, 0.25f, 0.12f); ctx.front.starFlare(ctx.ex, ctx.ey, 10.2f * fk, 5.0f * fk, 0xFFFFFF, fk, ctx.attackAng, 0.42f * fk + 0.08f); ctx.frontGlow.starFlare(ctx.ex, ctx.ey, 12.6f * fk, 6.2f * fk, 0xEED498, fk * 0.86f, ctx.attackAng, 0.56f * fk + 0.10f); }
            DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex + ctx.dx * 4f, ctx.ey + ctx.dy * 4f, ctx.attackAng, 2.0f, dt, 0.94f, 24, 1.18f, 24.0f, -4.5f, 2600);
        }
        if (t > T_UNFURL) { float ut = t - T_UNFURL, ua = SmoothCanvas.silkyLife(ut, 0.64f, 0.22f);
            // The canopy sits with y 4.5 less than the hero's, and its radius grows from 3.5 to
            // 15.5 over 0.24. Six 0.84-rad arcs sit 60° apart, turn 2.8 rad per unit of t and are
            // flattened to 0.54 in height.
            if (ua > 0.003f) { float ur = 3.5f + 12.0f * SmoothCanvas.easeOut(SmoothCanvas.clamp(ut / 0.24f)), spin = ut * 2.8f; ctx.front.softPuff(ctx.hx, ctx.hy - 4.5f, ur * 0.85f, ur * 0.45f, 0x0A0B10, ua * 0.36f); for (int arm = 0; arm < 6; arm++) { float a0 = spin + arm * ((float) Math.PI / 3f); ctx.front.taperedArc(ctx.hx, ctx.hy - 4.5f, ur, ur * 0.54f, a0, a0 + 0.84f, 0.96f * ua, arm % 2 == 0 ? 0xFFFFFF : 0xECEEF4, ua * 0.90f, 14); } }
        }
    }

    /**
     * Open-umbrella sequence: from 0.03 an eight-rib canopy blooms over the hero, and from 0.11 a
     * spreading smoke cloud and petals follow. This method has no hit branch.
     */
    public static void renderUmbrellaOpen(DustFxContext ctx, float t) {
        final float T_BLOOM = 0.03f, T_RELEASE = 0.11f;
        if (t > T_BLOOM) { float bt = t - T_BLOOM, ba = SmoothCanvas.silkyLife(bt, 0.78f, 0.18f);
            // The radius grows from 4.5 to 20.3 over 0.22. Eight ribs 45° apart each span 0.66 rad
            // and spin at 3.8, and each rib adds a line from y − 7.5 to the rim point 0.3 rad into
            // its arc.
            if (ba > 0.003f) { float rad = 4.5f + 15.8f * SmoothCanvas.easeOut(SmoothCanvas.clamp(bt / 0.22f)), spin = bt * 3.8f; ctx.front.softPuff(ctx.hx, ctx.hy - 5.5f, rad * 0.95f, rad * 0.5f, 0x0A0B10, ba * 0.42f); ctx.frontGlow.ellipseOutline(ctx.hx, ctx.hy - 5.5f, rad * 0.94f, rad * 0.5f, 0xEED498, ba * 0.52f, 0.54f, 32); for (int ri = 0; ri < 8; ri++) { float a0 = spin + ri * ((float) Math.PI / 4f); ctx.front.taperedArc(ctx.hx, ctx.hy - 5.5f, rad, rad * 0.50f, a0, a0 + 0.66f, 1.02f * ba, ri % 2 == 0 ? 0xFFFFFF : 0xECEEF4, ba * 0.94f, 14); ctx.front.line(ctx.hx, ctx.hy - 7.5f, ctx.hx + (float) Math.cos(a0 + 0.3f) * rad, ctx.hy - 5.5f + (float) Math.sin(a0 + 0.3f) * rad * 0.5f, 0xECEEF4, ba * 0.54f, 0.22f); } } }
        if (t > T_RELEASE) { float rt = t - T_RELEASE, ga = SmoothCanvas.silkyLife(rt, 1.18f, 0.18f);
            // sc grows from 0.58 to 1.23 over 0.56 and scales two base puffs. Twelve puffs sit 30°
            // apart and orbit at 0.65 rad per unit of t on a radius growing from 7.5 to 26.5,
            // flattened to 0.6 and lifted by 1.5. Each puff's size is 4.2 + 2.8·hash(990, ci),
            // scaled from 0.62 to 1.17.
            if (ga > 0.004f) { float sc = 0.58f + 0.65f * SmoothCanvas.easeOut(SmoothCanvas.clamp(rt / 0.56f)); ctx.back.softPuff(ctx.hx + ctx.dx * 6f, ctx.hy + ctx.dy * 6f + 1.0f, 34.0f * sc, 21.0f * sc, 0x0A0B10, ga * 0.40f); ctx.back.softPuff(ctx.hx + ctx.dx * 5f, ctx.hy + ctx.dy * 5f + 0.5f, 26.0f * sc, 16.5f * sc, 0x444652, ga * 0.38f); for (int ci = 0; ci < 12; ci++) { float ang = ci * ((float) Math.PI / 6f) + rt * 0.65f, r = 7.5f + 19.0f * SmoothCanvas.easeOut(SmoothCanvas.clamp(rt / 0.54f)), px = ctx.hx + ctx.dx * 4f + (float) Math.cos(ang) * r, py = ctx.hy + ctx.dy * 4f + 1.5f + (float) Math.sin(ang) * r * 0.6f - 1.5f * SmoothCanvas.easeOut(SmoothCanvas.clamp(rt / 0.62f)), pr = (4.2f + 2.8f * SmoothCanvas.hash(990, ci)) * (0.62f + 0.55f * SmoothCanvas.easeOut(SmoothCanvas.clamp(rt / 0.62f))); ctx.back.softPuff(px, py, pr * 1.25f, pr * 0.90f, ci % 2 == 0 ? 0x444652 : 0x868894, ga * 0.46f); } }
            // Petals start 8 units ahead of the hero and spread around a full circle on the
            // release clock rt.
            DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.hx + ctx.dx * 8f, ctx.hy + ctx.dy * 8f, ctx.attackAng, (float) Math.PI * 2f, rt, 1.16f, 30, 1.30f, 14.0f, -6.0f, 2700);
        }
    }
}
