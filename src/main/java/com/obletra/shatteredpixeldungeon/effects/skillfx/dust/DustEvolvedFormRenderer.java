/*
 * Draws four timed skill effects for the dust swarm form, each a static method that turns one
 * context and a progress time t into the draw calls for a single frame. The class has no fields,
 * so every frame is recomputed from t, fixed timing constants and the context. Geometry hangs off
 * the context's hero point (hx, hy), target point (ex, ey), unit direction (dx, dy), its
 * perpendicular (nx, ny), attackAng and spanDist. Strokes are layered across the back, front and
 * frontGlow canvases under a screen dim ellipse. Windup and travel strokes draw whatever happens,
 * while impact debris, blades and bursts are gated on ctx.attackHit.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx.dust;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SpriteMask;

/**
 * Evolved-form (dust swarm) skill renderers.
 */
public final class DustEvolvedFormRenderer {

    /**
     * Holder for static renderers only; the private constructor prevents instances.
     */
    private DustEvolvedFormRenderer() {}

    /**
     * Two crossing slashes: slash one starts at 0.18 and lands at 0.24, slash two starts at 0.37
     * and lands at 0.43, and each landing adds debris, a flash and a straight blade through the
     * target.
     */
    public static void renderCrossSlash(DustFxContext ctx, float t) {
        final float T_SL1 = 0.18f;
        final float T_H1  = 0.24f;
        final float T_SL2 = 0.37f;
        final float T_H2  = 0.43f;

        // Mirrors every angular offset so the cross reads the same for a target on either side; dx
        // of exactly 0 counts as the right-hand case.
        float dirSign = ctx.dx >= 0 ? 1f : -1f;
        // The 0.24 factor caps how dark the screen dim gets; the envelope spans 0.04 to 1.12, past
        // the last blade envelope.
        float dim = 0.24f * SmoothCanvas.silkyEnv(t, 0.04f, 1.12f, 0.12f, 0.28f);
        ctx.screenDim(0x14141c).ellipse(ctx.ex, ctx.ey, ctx.dx, ctx.dy, 1.25f, 18f, 44f).dim = dim;
        DustFxPrimitives.drawPureInkSmallGather(ctx, ctx.hx + ctx.dx * 6f, ctx.hy + ctx.dy * 6f, t, 0.020f, 0.18f, 0.88f, 1010);

        // Debris for the first landing is skewed 0.58 rad to one side of the attack angle and the
        // second to the other, so the two scatters follow the two cut directions.
        if (ctx.attackHit && t > T_H1) {
            DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex, ctx.ey, ctx.attackAng - 0.58f * dirSign, 1.8f,
                    t - T_H1, 0.88f, 18, 1.05f, 18f, -4f, 6100);
            DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex, ctx.ey, t - T_H1, 0.52f, 1.05f);
        }
        if (ctx.attackHit && t > T_H2) {
            DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex, ctx.ey, ctx.attackAng + 0.58f * dirSign, 2.2f,
                    t - T_H2, 0.92f, 26, 1.25f, 22f, -5.5f, 6150);
            DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex, ctx.ey, t - T_H2, 0.68f, 1.32f);
        }

        if (t > T_SL1) {
            float st1 = t - T_SL1;
            // The head angle eases over 0.095 after slash start while the tail waits 0.045 and
            // then eases over 0.240, so the arc from aT to aH first opens and then closes. At st1
            // = 0.095 the head is done at -2.25 + 3.05 = 0.80 rad (times dirSign), while the
            // tail's input is only about 0.21, leaving an almost full arc.
            float sw1 = SmoothCanvas.easeOut(SmoothCanvas.clamp(st1 / 0.095f));
            float tl1 = SmoothCanvas.easeIn(SmoothCanvas.clamp((st1 - 0.045f) / 0.240f));
            float aH = (-2.25f + 3.05f * sw1) * dirSign;
            float aT = (-2.25f + 3.05f * tl1) * dirSign;
            float fa1 = SmoothCanvas.silkyEnv(t, T_SL1, 0.62f, 0.030f, 0.24f);
            // Once the tail catches the head the span drops under 0.04 rad and the arc is skipped,
            // as it is when faded below 0.004.
            if (Math.abs(aH - aT) > 0.04f && fa1 > 0.004f) {
                DustFxPrimitives.drawHeavyFeibaiArc(ctx, ctx.ex - ctx.dx * 6f, ctx.ey - ctx.dy * 6f + 1f,
                        21.5f, 14f, aT, aH,
                        4.4f * fa1, fa1, t, 6130, ctx.attackAng - 0.42f * dirSign, false);
            }
        }

        if (t > T_SL2) {
            float st2 = t - T_SL2;
            float sw2 = SmoothCanvas.easeOut(SmoothCanvas.clamp(st2 / 0.095f));
            float tl2 = SmoothCanvas.easeIn(SmoothCanvas.clamp((st2 - 0.055f) / 0.280f));
            // The second slash runs the opposite way, from +2.25 down by 3.15 to -0.90 rad (times
            // dirSign), so it crosses the first.
            float aH = (2.25f - 3.15f * sw2) * dirSign;
            float aT = (2.25f - 3.15f * tl2) * dirSign;
            float fa2 = SmoothCanvas.silkyEnv(t, T_SL2, 0.87f, 0.030f, 0.28f);
            if (Math.abs(aH - aT) > 0.04f && fa2 > 0.004f) {
                DustFxPrimitives.drawHeavyFeibaiArc(ctx, ctx.ex - ctx.dx * 5f, ctx.ey - ctx.dy * 5f - 1f,
                        23f, 15f, aT, aH,
                        5.0f * fa2, fa2, t, 6140, ctx.attackAng + 0.42f * dirSign, true);
            }
        }

        DustFxPrimitives.drawSmoothHitFlash(ctx, t, T_H1, T_H1 + 0.05f);
        DustFxPrimitives.drawSmoothHitFlash(ctx, t, T_H2, T_H2 + 0.06f);

        if (ctx.attackHit && t > T_H1) {
            float dt1 = t - T_H1;
            float a1 = SmoothCanvas.silkyEnv(t, T_H1, 0.85f, 0.025f, 0.30f);
            if (a1 > 0.004f) {
                // The half-length grows to 22 over 0.065 after the landing, and the blade runs
                // from -L1 to +L1, so it stays centred on the target while it extends.
                float L1 = 22f * SmoothCanvas.easeOut(SmoothCanvas.clamp(dt1 / 0.065f));
                float ang1 = ctx.attackAng + 0.66f * dirSign;
                float ca1 = (float) Math.cos(ang1), sa1 = (float) Math.sin(ang1);
                DustFxPrimitives.drawHeavyFeibaiBlade(ctx, ctx.ex - ca1 * L1, ctx.ey - sa1 * L1,
                        ctx.ex + ca1 * L1, ctx.ey + sa1 * L1, 1.55f * a1, a1, t, 6160, false);
            }
        }

        if (ctx.attackHit && t > T_H2) {
            float dt2 = t - T_H2;
            float a2 = SmoothCanvas.silkyEnv(t, T_H2, 0.90999997f, 0.025f, 0.32f);
            if (a2 > 0.004f) {
                float L2 = 25f * SmoothCanvas.easeOut(SmoothCanvas.clamp(dt2 / 0.065f));
                // Rotated -0.66 against the first blade's +0.66, so the two landing blades form an
                // X over the target.
                float ang2 = ctx.attackAng - 0.66f * dirSign;
                float ca2 = (float) Math.cos(ang2), sa2 = (float) Math.sin(ang2);
                DustFxPrimitives.drawHeavyFeibaiBlade(ctx, ctx.ex - ca2 * L2, ctx.ey - sa2 * L2,
                        ctx.ex + ca2 * L2, ctx.ey + sa2 * L2, 1.85f * a2, a2, t, 6170, true);
                // For 0.34 after the second landing a starburst is added; its scale runs from 0.66
                // × 0.85 = 0.561 up to 0.66 × 1.10 = 0.726 over the first 0.08.
                if (dt2 < 0.34f) {
                    float sk = SmoothCanvas.silkyLife(dt2, 0.34f, 0.14f);
                    DustFxPrimitives.drawSculptedStarburstCut(ctx, ctx.ex, ctx.ey, ang2,
                            0.66f * (0.85f + 0.25f * SmoothCanvas.easeOut(SmoothCanvas.clamp(dt2 / 0.08f))), sk);
                }
            }
        }
    }

    /**
     * Three thrusts: dashes start at 0.10, 0.24 and 0.46 and land 0.045, 0.045 and 0.055 later.
     * The first two sit 3.6 to opposite sides of the line and tilt ±0.06 rad, and the third runs
     * straight along (dx, dy) and reaches farther.
     */
    public static void renderSwordDance(DustFxContext ctx, float t) {
        final float T_D1  = 0.10f;
        final float T_H1  = 0.145f;
        final float T_D2  = 0.24f;
        final float T_H2  = 0.285f;
        final float T_D3  = 0.46f;
        final float T_H3  = 0.515f;

        float dim = 0.24f * SmoothCanvas.silkyEnv(t, 0.04f, 1.24f, 0.12f, 0.28f);
        ctx.screenDim(0x14141c).ellipse(ctx.ex, ctx.ey, ctx.dx, ctx.dy, 1.35f, 18f, 46f).dim = dim;
        if (ctx.attackHit && t > T_H1) {
            // Shifted 3.5 to the minus-normal side to match the first thrust's side; the second
            // scatter uses the plus side.
            DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex + ctx.dx * 4f - ctx.nx * 3.5f, ctx.ey + ctx.dy * 4f - ctx.ny * 3.5f,
                    ctx.attackAng - 0.10f, 1.10f, t - T_H1, 0.72f, 11, 0.86f, 22f, -3.5f, 6210);
            DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex, ctx.ey, t - T_H1, 0.34f, 0.72f);
        }
        if (ctx.attackHit && t > T_H2) {
            DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex + ctx.dx * 4f + ctx.nx * 3.5f, ctx.ey + ctx.dy * 4f + ctx.ny * 3.5f,
                    ctx.attackAng + 0.10f, 1.10f, t - T_H2, 0.74f, 13, 0.92f, 24f, -2.5f, 6220);
            DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex, ctx.ey, t - T_H2, 0.36f, 0.78f);
        }
        if (ctx.attackHit && t > T_H3) {
            DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex + ctx.dx * 10f, ctx.ey + ctx.dy * 10f,
                    ctx.attackAng, 1.35f, t - T_H3, 0.92f, 32, 1.32f, 38f, -4.5f, 6230);
            // The finishing impact is grounded 5 beyond the target along the attack direction,
            // with larger scale arguments than the first two.
            DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex + ctx.dx * 5f, ctx.ey + ctx.dy * 5f,
                    t - T_H3, 0.74f, 1.48f);
        }

        if (t > T_D1) {
            float dt = t - T_D1;
            float pa1 = SmoothCanvas.silkyEnv(t, T_D1, 0.38f, 0.015f, 0.16f);
            if (pa1 > 0.004f) {
                // Extends over 0.048. Length is spanDist plus 16, measured from a start 4 ahead of
                // the hero, so with spanDist 40 the tip ends about 60 along the line.
                float ext1 = SmoothCanvas.easeOut(SmoothCanvas.clamp(dt / 0.048f));
                float sx = ctx.hx + ctx.dx * 4f - ctx.nx * 3.6f, sy = ctx.hy + ctx.dy * 4f - ctx.ny * 3.6f;
                float ang1 = ctx.attackAng + 0.06f;
                float L1 = (ctx.spanDist + 16f) * ext1;
                float ca1 = (float) Math.cos(ang1), sa1 = (float) Math.sin(ang1);
                float x1 = sx + ca1 * L1, y1 = sy + sa1 * L1;
                DustFxPrimitives.drawHeavyFeibaiBlade(ctx, sx, sy, x1, y1, 1.25f * pa1, pa1, t, 6252, false);
                // The diamond sits 2 back from the blade tip and grows with ext1, so it rides the
                // tip as it extends.
                ctx.front.diamond(x1 - ca1 * 2f, y1 - sa1 * 2f, 8.5f * ext1, 1.05f * pa1, ang1, 0xffffff, pa1);
            }
            // The star flare lasts 0.20 after the first landing and sits 2.2 to the same side as
            // the first thrust.
            if (ctx.attackHit && t > T_H1 && t < T_H1 + 0.20f) {
                float fk = SmoothCanvas.silkyLife(t - T_H1, 0.20f, 0.12f);
                ctx.front.starFlare(ctx.ex - ctx.nx * 2.2f, ctx.ey - ctx.ny * 2.2f,
                        7.6f * fk, 2.4f * fk, 0xffffff, fk, ctx.attackAng + 0.06f, 0.26f * fk + 0.05f);
            }
        }

        if (t > T_D2) {
            float dt = t - T_D2;
            float pa2 = SmoothCanvas.silkyEnv(t, T_D2, 0.52f, 0.015f, 0.16f);
            if (pa2 > 0.004f) {
                float ext2 = SmoothCanvas.easeOut(SmoothCanvas.clamp(dt / 0.048f));
                float sx = ctx.hx + ctx.dx * 5f + ctx.nx * 3.6f, sy = ctx.hy + ctx.dy * 5f + ctx.ny * 3.6f;
                float ang2 = ctx.attackAng - 0.06f;
                float L2 = (ctx.spanDist + 18f) * ext2;
                float ca2 = (float) Math.cos(ang2), sa2 = (float) Math.sin(ang2);
                float x2 = sx + ca2 * L2, y2 = sy + sa2 * L2;
                DustFxPrimitives.drawHeavyFeibaiBlade(ctx, sx, sy, x2, y2, 1.35f * pa2, pa2, t, 6256, false);
                ctx.front.diamond(x2 - ca2 * 2f, y2 - sa2 * 2f, 9.0f * ext2, 1.10f * pa2, ang2, 0xffffff, pa2);
            }
            if (ctx.attackHit && t > T_H2 && t < T_H2 + 0.20f) {
                float fk = SmoothCanvas.silkyLife(t - T_H2, 0.20f, 0.12f);
                ctx.front.starFlare(ctx.ex + ctx.nx * 2.2f, ctx.ey + ctx.ny * 2.2f,
                        8.2f * fk, 2.6f * fk, 0xffffff, fk, ctx.attackAng - 0.06f, 0.28f * fk + 0.05f);
            }
        }

        // One ink gather serves the finishing thrust; its third argument equals T_D3, the dash
        // start of the third thrust.
        DustFxPrimitives.drawPureInkSmallGather(ctx, ctx.hx + ctx.dx * 6f, ctx.hy + ctx.dy * 6f, t, 0.330f, 0.46f, 0.95f, 6260);

        // Glint at the hero, enveloped from T_D2 + 0.15 = 0.39 to 0.49, just past T_D3, drawn as a
        // white flare with a wider glow copy behind it.
        float gl3 = SmoothCanvas.silkyEnv(t, T_D2 + 0.15f, 0.49f, 0.035f, 0.030f);
        if (gl3 > 0.005f) {
            ctx.front.starFlare(ctx.hx + ctx.dx * 7f, ctx.hy + ctx.dy * 7f,
                    8.5f * gl3, 3.0f * gl3, 0xffffff, gl3, ctx.attackAng, 0.30f * gl3 + 0.05f);
            ctx.frontGlow.starFlare(ctx.hx + ctx.dx * 7f, ctx.hy + ctx.dy * 7f,
                    11.0f * gl3, 4.0f * gl3, 0xeed498, gl3 * 0.88f, ctx.attackAng, 0.42f * gl3 + 0.06f);
        }

        if (t > T_D3) {
            float dt = t - T_D3;
            float pa3 = SmoothCanvas.silkyEnv(t, T_D3, 0.96000004f, 0.018f, 0.30f);
            if (pa3 > 0.004f) {
                float ext3 = SmoothCanvas.easeOut(SmoothCanvas.clamp(dt / 0.065f));
                // The finishing blade follows (dx, dy) itself rather than a rotated angle, and
                // reaches spanDist plus 48 over 0.065.
                float x0 = ctx.hx + ctx.dx * 3f, y0 = ctx.hy + ctx.dy * 3f, L3 = (ctx.spanDist + 48f) * ext3;
                float x1 = x0 + ctx.dx * L3, y1 = y0 + ctx.dy * L3;
                DustFxPrimitives.drawHeavyFeibaiBlade(ctx, x0, y0, x1, y1, 2.35f * pa3, pa3, t, 6270, true);
                ctx.front.diamond(x1 - ctx.dx * 5f, y1 - ctx.dy * 5f, 15f * ext3, 2.20f * pa3, ctx.attackAng, 0xffffff, pa3);
                ctx.frontGlow.diamond(x1 - ctx.dx * 5f, y1 - ctx.dy * 5f, 19f * ext3, 3.6f * pa3, ctx.attackAng, 0xeed498, pa3 * 0.88f);
                // s = -1 and s = +1 give one side streak each side, offset 1.8 at the root and 3.6
                // near the tip so they splay outward, each laid as a dark wide underlay under a
                // thin light line.
                for (int s = -1; s <= 1; s += 2) {
                    float off = s * 3.6f;
                    float ax = x0 + ctx.dx * 4f + ctx.nx * (off * 0.5f), ay = y0 + ctx.dy * 4f + ctx.ny * (off * 0.5f);
                    float bx = x1 - ctx.dx * 12f + ctx.nx * off, by = y1 - ctx.dy * 12f + ctx.ny * off;
                    ctx.front.taperedStreak(ax, ay, bx, by, 0x0a0b10, pa3 * 0.72f, 1.25f * pa3);
                    ctx.front.taperedStreak(ax, ay, bx, by, 0xeceef4, pa3 * 0.88f, 0.58f * pa3);
                }
            }
        }

        DustFxPrimitives.drawSmoothHitFlash(ctx, t, T_H1, T_H1 + 0.04f);
        DustFxPrimitives.drawSmoothHitFlash(ctx, t, T_H2, T_H2 + 0.04f);
        DustFxPrimitives.drawSmoothHitFlash(ctx, t, T_H3, T_H3 + 0.06f);

        // For 0.34 after the final landing, two wing streaks run ahead of the target. Roots move
        // from 4 to 14 in front, tips sweep from 14 to 20 back and from 7.5 to 13.5 out. dt stays
        // under 0.34, so spW's unclamped input stays in [0, 1).
        if (ctx.attackHit && t > T_H3) {
            float dt = t - T_H3;
            if (dt < 0.34f) {
                float sk = SmoothCanvas.silkyLife(dt, 0.34f, 0.12f);
                float spW = SmoothCanvas.easeOut(dt / 0.34f);
                for (int s = -1; s <= 1; s += 2) {
                    float wx0 = ctx.ex + ctx.dx * (4f + 10f * spW), wy0 = ctx.ey + ctx.dy * (4f + 10f * spW);
                    float wx1 = wx0 - ctx.dx * (14f + 6f * spW) + ctx.nx * (s * (7.5f + 6f * spW));
                    float wy1 = wy0 - ctx.dy * (14f + 6f * spW) + ctx.ny * (s * (7.5f + 6f * spW));
                    ctx.back.taperedStreak(wx0, wy0, wx1, wy1, 0x0a0b10, sk * 0.82f, 2.0f * sk);
                    ctx.front.taperedStreak(wx0, wy0, wx1, wy1, s > 0 ? 0xeed498 : 0xeceef4, sk * 0.92f, 0.85f * sk);
                }
                DustFxPrimitives.drawSculptedStarburstCut(ctx, ctx.ex + ctx.dx * 2f, ctx.ey + ctx.dy * 2f,
                        ctx.attackAng, 0.86f * (0.85f + 0.25f * SmoothCanvas.easeOut(SmoothCanvas.clamp(dt / 0.07f))), sk);
            }
        }
    }

    /**
     * A charged shot: aiming from 0.04, firing at 0.40 and landing at 0.455, with a spiralling
     * projectile from a muzzle point between hero and target.
     */
    public static void renderSpiralSnipe(DustFxContext ctx, float t) {
        final float T_CH   = 0.040f;
        final float T_FIRE = 0.400f;
        final float T_HIT  = 0.455f;

        // mx0, my0 is the muzzle point 8 ahead of the hero; the charge, sight line and projectile
        // all measure from it.
        float mx0 = ctx.hx + ctx.dx * 8f, my0 = ctx.hy + ctx.dy * 8f;
        float dim = 0.32f * SmoothCanvas.silkyEnv(t, 0.08f, 1.32f, 0.16f, 0.34f);
        // Unlike the other effects, the dim ellipse is centred midway between hero and target
        // because the shot covers the whole line.
        ctx.screenDim(0x14141c).ellipse((ctx.hx + ctx.ex) * 0.5f, (ctx.hy + ctx.ey) * 0.5f,
                ctx.dx, ctx.dy, 1.45f, 22f, 52f).dim = dim;

        if (t > T_FIRE) {
            DustFxPrimitives.drawDriftingPetalScatter(ctx, mx0 + ctx.dx * 4f, my0 + ctx.dy * 4f, ctx.attackAng,
                    0.85f, t - T_FIRE, 0.80f, 10, 0.85f, 22f, -2.5f, 6310);
        }
        if (ctx.attackHit && t > T_HIT) {
            DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex + ctx.dx * 5f, ctx.ey + ctx.dy * 5f, ctx.attackAng,
                    1.05f, t - T_HIT, 0.92f, 34, 1.38f, 42f, -4.5f, 6320);
            DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex, ctx.ey, t - T_HIT, 0.80f, 1.52f);
        }
        // The gather runs from 0.040 to T_FIRE, so the charge converges on the muzzle right when
        // the shot leaves.
        DustFxPrimitives.drawPureInkSmallGather(ctx, mx0 + ctx.dx * 2f, my0 + ctx.dy * 2f, t, 0.040f, T_FIRE, 1.30f, 6340);

        float aimInk = SmoothCanvas.silkyEnv(t, T_CH + 0.03f, T_FIRE + 0.040f, 0.080f, 0.050f);
        if (aimInk > 0.004f) {
            // gpS reaches 1 at t = 0.40, the fire time. The puff radius shrinks from 14.5 to 14.5
            // × 0.44 ≈ 6.4 while the muzzle dot grows from 0.90 to 2.10.
            float gpS = SmoothCanvas.clamp((t - T_CH) / 0.360f);
            float rS = 14.5f * (1f - 0.56f * SmoothCanvas.easeIn(gpS));
            ctx.back.softPuff(ctx.hx + ctx.dx * 4f, ctx.hy + ctx.dy * 4f + 1.5f,
                    rS * 1.40f, rS * 0.75f, 0x0a0b10, aimInk * (0.56f + 0.26f * gpS));
            ctx.back.softPuff(mx0 + ctx.dx * 3f, my0 + ctx.dy * 3f, rS * 0.65f, rS * 0.42f, 0x0a0b10, aimInk * 0.72f);
            ctx.front.ellipseFill(mx0 + ctx.dx * 2f, my0 + ctx.dy * 2f, 0.90f + 1.20f * gpS, 0.90f + 1.20f * gpS,
                    0xffffff, aimInk * 0.94f);
            ctx.frontGlow.ellipseFill(mx0 + ctx.dx * 2f, my0 + ctx.dy * 2f, 2.20f + 2.00f * gpS, 2.20f + 2.00f * gpS,
                    0xeed498, aimInk * 0.78f);
        }
        float aimA = SmoothCanvas.silkyEnv(t, T_CH + 0.12f, T_FIRE + 0.040f, 0.080f, 0.040f);
        if (aimA > 0.004f) {
            // ap runs from t = 0.16 to 0.40. Scaling by 1.55 makes the sight line reach the target
            // at ap ≈ 0.645, about t = 0.315, and hold there until firing.
            float ap = SmoothCanvas.clamp((t - (T_CH + 0.12f)) / 0.24000001f);
            float sightFrac = SmoothCanvas.easeOut(SmoothCanvas.clamp(ap * 1.55f));
            float sx1 = mx0 + (ctx.ex - mx0) * sightFrac, sy1 = my0 + (ctx.ey - my0) * sightFrac;
            ctx.front.taperedStreak(mx0, my0, sx1, sy1, 0xeceef4, aimA * 0.52f, 0.26f);
            ctx.frontGlow.taperedStreak(mx0, my0, sx1, sy1, 0xeed498, aimA * 0.36f, 0.52f);
            // Muzzle glint enveloped from 0.30 to 0.43, brightest around the fire time.
            float gl = SmoothCanvas.silkyEnv(t, 0.30f, T_FIRE + 0.030f, 0.045f, 0.030f);
            if (gl > 0.005f) {
                ctx.front.starFlare(mx0 + ctx.dx, my0 + ctx.dy, 10f * gl, 3.2f * gl, 0xffffff, gl, ctx.attackAng, 0.32f * gl + 0.05f);
                ctx.frontGlow.starFlare(mx0 + ctx.dx, my0 + ctx.dy, 13.5f * gl, 4.4f * gl, 0xeed498, gl * 0.90f, ctx.attackAng, 0.46f * gl + 0.06f);
            }
        }

        if (t > T_FIRE) {
            float ft = t - T_FIRE;
            float fa = SmoothCanvas.silkyEnv(t, T_FIRE, 0.91999996f, 0.015f, 0.34f);
            // The head reaches full length 0.08 after firing; the tail waits 0.045 and then
            // catches up over 0.260.
            float fly = SmoothCanvas.easeOut(SmoothCanvas.clamp(ft / 0.080000006f));
            float tail = SmoothCanvas.easeIn(SmoothCanvas.clamp((ft - 0.045f) / 0.260f));

            // totalLen is at least 52. With spanDist 60 it is 52 + 28 = 80, while the tail's stop
            // point is at most 52 × 0.78 ≈ 40.6, so a stretch of trail always remains behind the
            // head past the target.
            float totalLen = Math.max(24f, ctx.spanDist - 8f) + 28f;
            float dStart = Math.max(0f, ctx.spanDist - 8f) * tail * 0.78f;
            float dEnd = totalLen * fly;

            // For 0.26 after firing a recoil puff and two backward streaks per side flare behind
            // the muzzle.
            if (ft < 0.26f) {
                float mk = SmoothCanvas.silkyLife(ft, 0.26f, 0.12f);
                ctx.back.softPuff(mx0 - ctx.dx * 2f, my0 - ctx.dy * 2f, 9f * (0.60f + 0.60f * SmoothCanvas.easeOut(ft / 0.26f)), 5.8f, 0x0a0b10, mk * 0.70f);
                for (int s = -1; s <= 1; s += 2) {
                    float ax = mx0 + ctx.dx * 3f, ay = my0 + ctx.dy * 3f;
                    ctx.front.taperedStreak(ax, ay, mx0 - ctx.dx * 10f + ctx.nx * (s * 7.8f), my0 - ctx.dy * 10f + ctx.ny * (s * 7.8f), 0x0a0b10, mk * 0.80f, 1.5f * mk);
                    ctx.front.taperedStreak(ax, ay, mx0 - ctx.dx * 8.5f + ctx.nx * (s * 6.5f), my0 - ctx.dy * 8.5f + ctx.ny * (s * 6.5f), 0xeceef4, mk * 0.90f, 0.65f * mk);
                }
            }

            // Skipped once faded or while the visible segment is 2 or shorter, as in the first
            // instant after firing.
            if (fa > 0.004f && dEnd - dStart > 2f) {
                float xStart = mx0 + ctx.dx * dStart, yStart = my0 + ctx.dy * dStart;
                float xEnd   = mx0 + ctx.dx * dEnd,   yEnd   = my0 + ctx.dy * dEnd;

                // Layered from back to front: a dark underlay nudged 0.30 down, a wide glow, a
                // light core, and a white inner core starting 12% along so it thins toward the
                // tail.
                ctx.back.taperedStreak(xStart, yStart + 0.30f, xEnd, yEnd + 0.30f, 0x0a0b10, fa * 0.92f, 2.75f * fa);
                ctx.frontGlow.taperedStreak(xStart, yStart, xEnd, yEnd, 0xeed498, fa * 0.78f, 2.55f * fa);
                ctx.front.taperedStreak(xStart, yStart, xEnd, yEnd, 0xeceef4, fa * 0.98f, 1.15f * fa);
                ctx.front.taperedStreak(xStart + (xEnd - xStart) * 0.12f, yStart + (yEnd - yStart) * 0.12f, xEnd, yEnd, 0xffffff, fa, 0.56f * fa);

                // Two helices half a turn apart (phase 0 and π), each sampled at 44 points. The
                // winding advances 0.115 rad per unit of distance and turns by 52 rad per unit of
                // ft, so the coil spins as it travels.
                int nPts = 44;
                float spin = ft * 52f;
                for (int si = 0; si < 2; si++) {
                    float phase = si * (float) Math.PI;
                    for (int k = 0; k < nPts; k++) {
                        float u = k / (float) (nPts - 1);
                        float distAlong = dStart + (dEnd - dStart) * u;
                        float helixAng = distAlong * 0.115f - spin + phase;
                        // sin(uπ)^0.55 is zero at both ends and full in the middle, and the (1 -
                        // 0.42u) factor tapers it toward the head, so the coil pinches into the
                        // trail's ends.
                        float envU = (float) Math.pow(Math.sin(u * Math.PI), 0.55) * (1f - 0.42f * u);
                        float rad = (si == 0 ? 2.15f : 1.55f) * envU * (0.80f + 0.25f * fa);
                        float lat = (float) Math.sin(helixAng) * rad;
                        // The shared context buffers must hold at least nPts entries. Each helix
                        // overwrites them, so both ribbon calls for a helix must come before the
                        // next pass of the loop.
                        ctx.bufX[k] = mx0 + ctx.dx * distAlong + ctx.nx * lat;
                        ctx.bufY[k] = my0 + ctx.dy * distAlong + ctx.ny * lat;
                        float w = (si == 0 ? 0.72f : 0.52f) * envU * fa;
                        ctx.bufW[k] = w;
                        ctx.bufW2[k] = w + 0.55f * envU * fa;
                    }
                    // Only the first helix gets the dark underlay; bufW2 is the front width plus
                    // 0.55 × envU × fa, so the underlay shows as an outline.
                    if (si == 0) ctx.back.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufW2, nPts, 0x0a0b10, fa * 0.84f);
                    ctx.front.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufW, nPts,
                            si == 0 ? 0xffffff : 0xeed498,
                            fa * (si == 0 ? 0.96f : 0.85f));
                }

                // A bright diamond marks the head for the first 0.14 after firing.
                if (ft < 0.14f) {
                    float bk = SmoothCanvas.silkyLife(ft, 0.14f, 0.10f);
                    ctx.front.diamond(xEnd - ctx.dx * 4f, yEnd - ctx.dy * 4f, 12f, 1.65f * bk, ctx.attackAng, 0xffffff, bk);
                    ctx.frontGlow.diamond(xEnd - ctx.dx * 4f, yEnd - ctx.dy * 4f, 15f, 2.8f * bk, ctx.attackAng, 0xeed498, bk * 0.90f);
                }

                // Two chevron markers along the path at 30% and 68% of spanDist - 8, but no nearer
                // than 12, start 0.015 and 0.032 after firing and last 0.22 each, drifting 5
                // forward.
                float[] mFracs = {0.30f, 0.68f};
                float[] mDels  = {0.015f, 0.032f};
                for (int mi = 0; mi < 2; mi++) {
                    float mt = ft - mDels[mi];
                    if (mt <= 0f || mt >= 0.22f) continue;
                    float mp = SmoothCanvas.easeOut(mt / 0.22f);
                    float mk = SmoothCanvas.silkyLife(mt, 0.22f, 0.14f);
                    float baseD = Math.max(12f, (ctx.spanDist - 8f) * mFracs[mi]);
                    float bx = mx0 + ctx.dx * (baseD + 5f * mp), by = my0 + ctx.dy * (baseD + 5f * mp);
                    for (int s = -1; s <= 1; s += 2) {
                        float tx = bx - ctx.dx * (14f + 5f * mp) + ctx.nx * (s * (4.2f + 2.4f * mp));
                        float ty = by - ctx.dy * (14f + 5f * mp) + ctx.ny * (s * (4.2f + 2.4f * mp));
                        ctx.back.taperedStreak(bx, by, tx, ty, 0x0a0b10, mk * 0.72f, 1.15f * mk);
                        ctx.front.taperedStreak(bx, by, tx, ty, mi == 0 ? 0xeceef4 : 0xeed498, mk * 0.86f, 0.48f * mk);
                    }
                }
            }
        }

        DustFxPrimitives.drawSmoothHitFlash(ctx, t, T_HIT, T_HIT + 0.08f);

        // The landing burst lasts 0.42 and its scale runs 0.86 to 1.20 over 0.07, reduced by 0.95.
        // For the first 0.28 two rays also fan out ahead of the target.
        if (ctx.attackHit && t > T_HIT) {
            float dt = t - T_HIT;
            if (dt < 0.42f) {
                float sk = SmoothCanvas.silkyLife(dt, 0.42f, 0.10f);
                float sc = 0.86f + 0.34f * SmoothCanvas.easeOut(SmoothCanvas.clamp(dt / 0.07f));
                DustFxPrimitives.drawSculptedStarburstCut(ctx, ctx.ex, ctx.ey, ctx.attackAng, sc * 0.95f, sk);
                if (dt < 0.28f) {
                    float rp = SmoothCanvas.easeOut(dt / 0.28f);
                    float rk = SmoothCanvas.silkyLife(dt, 0.28f, 0.12f);
                    for (int s = -1; s <= 1; s += 2) {
                        float ax = ctx.ex + ctx.dx * 2f, ay = ctx.ey + ctx.dy * 2f;
                        float tx = ctx.ex + ctx.dx * (22f + 10f * rp) + ctx.nx * (s * (6.2f + 4.8f * rp));
                        float ty = ctx.ey + ctx.dy * (22f + 10f * rp) + ctx.ny * (s * (6.2f + 4.8f * rp));
                        ctx.back.taperedStreak(ax, ay, tx, ty, 0x0a0b10, rk * 0.78f, 1.60f * rk);
                        ctx.front.taperedStreak(ax, ay, tx, ty, s > 0 ? 0xeed498 : 0xffffff, rk * 0.92f, 0.72f * rk);
                    }
                }
            }
        }
    }

    /**
     * Three waves of dust daggers. The arrays are indexed by wave: launch times, landing times,
     * dagger counts 16/28/44, power and seed. Wave 2 is the gold one.
     */
    public static void renderDustBarrage(DustFxContext ctx, float t) {
        final float[] T_LAUNCH = {0.100f, 0.360f, 0.640f};
        final float[] T_IMPACT = {0.240f, 0.500f, 0.790f};
        final int[]   W_COUNT  = {16, 28, 44};
        final float[] W_POWER  = {0.80f, 1.02f, 1.32f};
        final int[]   W_SEED   = {6410, 6440, 6470};

        float dim = 0.26f * SmoothCanvas.silkyEnv(t, 0.05f, 1.40f, 0.14f, 0.30f);
        ctx.screenDim(0x14141c).ellipse(ctx.ex, ctx.ey, ctx.dx, ctx.dy, 1.25f, 22f, 52f).dim = dim;

        // Below a spanDist of 26 the launch row sits 6 behind the hero, otherwise 4 ahead of it.
        float launchBias = ctx.spanDist < 26f ? -6f : 4f;
        float lxBase = ctx.hx + ctx.dx * launchBias, lyBase = ctx.hy + ctx.dy * launchBias;
        DustFxPrimitives.drawPureInkSmallGather(ctx, lxBase + ctx.dx * 2f, lyBase + ctx.dy * 2f, t, 0.020f, 0.74f, 1.15f, 6400);

        float arrayA = SmoothCanvas.silkyEnv(t, 0.04f, 0.86f, 0.08f, 0.18f);
        if (arrayA > 0.004f) {
            ctx.back.softPuff(lxBase, lyBase, 14f, 20f, 0x0a0b10, arrayA * 0.52f);
            ctx.back.softPuff(lxBase + ctx.dx * 3f, lyBase + ctx.dy * 3f, 10f, 16f, 0x444652, arrayA * 0.38f);
        }

        for (int wi = 0; wi < 3; wi++) {
            // Debris per landing grows with the wave index: petal counts 14, 24, 34 and larger
            // grounding. The seed is offset by 90 from the wave's dagger seed.
            if (ctx.attackHit && t > T_IMPACT[wi]) {
                DustFxPrimitives.drawDriftingPetalScatter(ctx, ctx.ex + ctx.dx * 4f, ctx.ey + ctx.dy * 4f,
                        ctx.attackAng, 2.2f, t - T_IMPACT[wi], 0.78f + 0.08f * wi, 14 + 10 * wi, 0.95f + 0.25f * wi,
                        22f + 8f * wi, -4f - 1.2f * wi, W_SEED[wi] + 90);
                DustFxPrimitives.drawHeavyImpactGrounding(ctx, ctx.ex, ctx.ey, t - T_IMPACT[wi],
                        0.46f + 0.16f * wi, 0.92f + 0.42f * wi);
            }
        }

        for (int wi = 0; wi < 3; wi++) {
            if (t <= T_LAUNCH[wi]) continue;
            float flightDur = T_IMPACT[wi] - T_LAUNCH[wi];
            int cnt = W_COUNT[wi]; float pwr = W_POWER[wi];
            boolean isGold = (wi == 2); int sd = W_SEED[wi];
            // Landed daggers linger 0.11, 0.14 and 0.17 for waves 0 to 2.
            float stickDur = 0.11f + 0.030f * wi;

            for (int pi = 0; pi < cnt; pi++) {
                // Each dagger gets a hashed launch delay scaled by 0.070; it is skipped before its
                // own launch and after flight plus linger.
                float pDel = SmoothCanvas.hash(sd, pi) * 0.070f;
                float dt = t - (T_LAUNCH[wi] + pDel);
                if (dt <= 0f || dt >= flightDur + stickDur) continue;
                // band spreads daggers evenly from -0.5 to +0.5 across the row. Math.max(1, cnt -
                // 1) keeps a one-dagger wave from dividing by zero. In wave 0, dagger 0 starts 15
                // to one side and dagger 15 starts 15 to the other, before jitter.
                float band = (float) pi / Math.max(1, cnt - 1) - 0.5f;
                float latS = band * (30.0f + 8.0f * wi) + (SmoothCanvas.hash(sd + 2, pi) - 0.5f) * 6f;
                // The -|band| × 6 term pulls the outer daggers back by up to 3, bowing the launch
                // row.
                float alongS = (SmoothCanvas.hash(sd + 1, pi) - 0.5f) * 10f - Math.abs(band) * 6f;
                float sx = lxBase + ctx.dx * alongS + ctx.nx * latS;
                float sy = lyBase + ctx.dy * alongS + ctx.ny * latS;
                // The landing spread is scaled by 34 + 8 × wi, so wave 2's lateral band reaches
                // ±25. The along offset centres on a hash of 0.42 rather than 0.5, shifting
                // landings slightly past the target.
                float alongL = (SmoothCanvas.hash(sd + 3, pi) - 0.42f) * (34.0f + 8.0f * wi);
                float latL = band * (34.0f + 8.0f * wi) + (SmoothCanvas.hash(sd + 4, pi) - 0.5f) * 8f;
                float tx = ctx.ex + ctx.dx * alongL + ctx.nx * latL;
                float ty = ctx.ey + ctx.dy * alongL + ctx.ny * latL;
                float pAng = (float) Math.atan2(ty - sy, tx - sx);
                // Checked in order: in the gold wave every third dagger is gold; otherwise every
                // fourth is white and remaining even and odd indices take two other tints.
                int col = isGold && pi % 3 == 0 ? 0xeed498 : pi % 4 == 0 ? 0xffffff : pi % 2 == 0 ? 0xeceef4 : 0xccd0da;
                float dLen = (6.2f + 2.6f * SmoothCanvas.hash(sd + 7, pi)) * (0.88f + 0.15f * wi);
                float dWid = (0.76f + 0.34f * SmoothCanvas.hash(sd + 8, pi)) * pwr;

                // A dagger flies for flightDur, then for stickDur leaves a stuck mark at its
                // landing point.
                if (dt < flightDur) {
                    float u = SmoothCanvas.clamp(dt / flightDur);
                    // Blends 35% eased with 65% linear progress; both are 1 at u = 1, so the
                    // dagger lands exactly on (tx, ty).
                    float uMove = SmoothCanvas.easeIn(u) * 0.35f + u * 0.65f;
                    float px = sx + (tx - sx) * uMove, py = sy + (ty - sy) * uMove;
                    // u / 0.16 reaches 1 after 16% of the flight, so the dagger fades in early and
                    // then stays at full strength.
                    float pa = SmoothCanvas.smootherstep(u / 0.16f);
                    DustFxPrimitives.drawDustDagger(ctx, px, py, pAng, dLen, dWid, pa, col, isGold && pi % 3 == 0);
                } else {
                    // The stuck mark shrinks the dagger to a diamond with a dark puff, plus a
                    // short spark during the first 0.080.
                    float sdt = dt - flightDur;
                    float sa = SmoothCanvas.silkyLife(sdt, stickDur, 0.14f);
                    if (sa > 0.005f) {
                        ctx.front.diamond(tx, ty, dLen * 0.42f, dWid * 0.52f, pAng, col, sa * 0.82f);
                        ctx.back.softPuff(tx, ty + 0.6f, 2.6f * pwr, 1.5f * pwr, 0x0a0b10, sa * 0.46f);
                        if (sdt < 0.080f) {
                            float sk = SmoothCanvas.silkyLife(sdt, 0.080f, 0.18f);
                            ctx.front.starFlare(tx, ty, 3.6f * pwr * sk, 1.7f * pwr * sk, 0xffffff, sk * 0.90f, pAng, 0.22f * sk);
                            if (isGold && pi % 3 == 0)
                                ctx.frontGlow.starFlare(tx, ty, 5.2f * sk, 2.4f * sk, 0xeed498, sk * 0.78f, pAng, 0.32f * sk);
                        }
                    }
                }
            }

            // The impact ring lasts 0.36, 0.52 and 0.68 by wave. Its radius grows over the first
            // 55% of that life, and it holds 7, 10 and 13 puffs.
            if (ctx.attackHit && t > T_IMPACT[wi]) {
                float idt = t - T_IMPACT[wi], lifeImp = 0.36f + 0.16f * wi;
                if (idt < lifeImp) {
                    float ip = idt / lifeImp, ik = SmoothCanvas.silkyLife(idt, lifeImp, 0.14f);
                    int nPuffs = 7 + 3 * wi;
                    float rZone = (8f + 18f * SmoothCanvas.easeOut(SmoothCanvas.clamp(ip / 0.55f))) * (0.78f + 0.15f * wi);
                    ctx.back.softPuff(ctx.ex, ctx.ey + 1.5f, rZone * 0.95f, rZone * 0.68f, 0x0a0b10, ik * (0.32f + 0.14f * wi));
                    for (int ci = 0; ci < nPuffs; ci++) {
                        // Puffs sit at even angles, rotated 0.60 per wave and jittered by up to
                        // 0.30 from a hash. y is squashed by 0.74, so the ring lies as an ellipse
                        // on the ground.
                        float ang = ci * (float) (Math.PI * 2 / nPuffs) + wi * 0.60f + SmoothCanvas.hash(sd + 20, ci) * 0.30f;
                        float px = ctx.ex + (float) Math.cos(ang) * rZone, py = ctx.ey + 1.2f + (float) Math.sin(ang) * rZone * 0.74f;
                        float pr = (2.8f + 2.2f * SmoothCanvas.hash(sd + 21, ci)) * pwr * (0.55f + 0.65f * SmoothCanvas.easeOut(ip));
                        ctx.back.softPuff(px, py + 0.8f, pr * 1.25f, pr * 0.88f, ci % 2 == 0 ? 0x0a0b10 : 0x444652, ik * 0.58f);
                        if (ci % 2 == 0) ctx.front.softPuff(px, py, pr * 0.72f, pr * 0.54f, wi < 2 ? 0x868894 : 0xeceef4, ik * 0.34f);
                    }
                    // Only the final wave adds a starburst at the target, for its first 0.40.
                    if (wi == 2 && idt < 0.40f) {
                        float sk = SmoothCanvas.silkyLife(idt, 0.40f, 0.12f);
                        DustFxPrimitives.drawSculptedStarburstCut(ctx, ctx.ex, ctx.ey, ctx.attackAng,
                                0.86f * (0.85f + 0.26f * SmoothCanvas.easeOut(SmoothCanvas.clamp(idt / 0.08f))), sk);
                    }
                }
            }

            DustFxPrimitives.drawSmoothHitFlash(ctx, t, T_IMPACT[wi], T_IMPACT[wi] + 0.05f);

            if (ctx.attackHit && t > T_IMPACT[wi]) {
                // splashTargets, splashMasks and the splashLeft/Top/Sx/Sy arrays are read by the
                // same index, so they must stay parallel and at least as long as splashTargets.
                float flA = SmoothCanvas.windowEnv(t, T_IMPACT[wi], T_IMPACT[wi] + 0.12f, 0.015f, 0.08f);
                if (flA > 0.004f) for (int si = 0; si < ctx.splashTargets.size(); si++) {
                    Char st = ctx.splashTargets.get(si);
                    SpriteMask sm = ctx.splashMasks.get(si);
                    // A target with no mask gets no flash. A live target with a sprite is flashed
                    // on its current sprite; otherwise the stored rectangle and scale place the
                    // flash where it stood.
                    if (sm == null) continue;
                    if (st.isAlive() && st.sprite != null)
                        ctx.front.fillSpriteMask(sm, st.sprite, 0xffffff, flA * 0.80f, 0f, 0f);
                    else
                        ctx.front.fillSpriteMaskAt(sm, ctx.splashLeft[si], ctx.splashTop[si], ctx.splashSx[si], ctx.splashSy[si], 0xffffff, flA * 0.80f);
                }
            }
        }
    }
}
