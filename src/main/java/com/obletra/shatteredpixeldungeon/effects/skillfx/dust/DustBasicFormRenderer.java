/*
 * Draws one frame of four dust-and-light attack effects: a tilted sweeping slash arc, three quick
 * feint strokes followed by a long thrust, a thread that grows along an arch and then sweeps as a
 * ribbon, and a hammer arc ending in a ground impact with a spreading ring and splash hits. Each
 * method is a function of the elapsed time t and the geometry in DustFxContext. Local T_ constants
 * split t into phases, and SmoothCanvas envelopes and easing turn each phase into alphas and
 * progress values that feed draws on the back, front and glow layers. Per-particle variety comes
 * from SmoothCanvas.hash keyed by a fixed seed and an index, and the class keeps no state between
 * calls. The only mutable data shared across passes is the context's scratch arrays, which the
 * ribbon and polyline passes fill right before each draw.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx.dust;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SpriteMask;

/**
 * Holds only static methods; the private constructor stops instantiation.
 */
public final class DustBasicFormRenderer {
  private DustBasicFormRenderer() {}

  // =====================================================================================
  // Short Sword — 斜劈
  // =====================================================================================
  public static void renderShortSword(DustFxContext ctx, float t) {
    // Phase marks in the units of t. Gathering begins at 0.05, the arc starts at 0.25, hit marks
    // start at 0.28, and the hit-flash helper gets the 0.28–0.33 window.
    final float T_GATHER = 0.05f, T_SLASH = 0.25f, T_HIT = 0.28f, T_STOP = 0.33f;
    final float mx = (ctx.hx + ctx.ex) * 0.5f, my = (ctx.hy + ctx.ey) * 0.5f;
    // Mirrors every local angle for attacks facing left; a dx of exactly zero counts as facing
    // right.
    final float dirSign = ctx.dx >= 0f ? 1f : -1f;
    // The slash line is tilted 0.56 rad off the attack angle, against the facing side. It orients
    // the forming streak, the hit slit and the settling dust field.
    final float slashAng = ctx.attackAng - 0.56f * dirSign;
    final float caS = (float) Math.cos(slashAng), saS = (float) Math.sin(slashAng);
    // The blade forms 6 units along the attack direction and 6.5 along the up vector from the
    // attacker.
    final float poiseX = ctx.hx + ctx.dx * 6f + ctx.upX * 6.5f, poiseY = ctx.hy + ctx.dy * 6f + ctx.upY * 6.5f;

    // 合气暗压。
    float dim = 0.2f * SmoothCanvas.windowEnv(t, T_GATHER, 0.82f, 0.16f, 0.26f);
    // The dim strength is written on every call, so the darkening follows the window envelope
    // frame by frame. The ellipse sits on the midpoint between attacker and target.
    ctx.screenDim(0x14141C).ellipse(mx, my, ctx.dx, ctx.dy, 1.25f, 16f, 38f).dim = dim;

    // 前摇细微积尘 + 细线成形。
    DustFxPrimitives.drawAmbientGatherDust(ctx, poiseX, poiseY, t, T_GATHER, 0.24f, 101, 1.0f, 26);
    // The forming streak is visible from 0.07 to 0.31, with a 0.10 rise and a 0.07 fall.
    float formA = SmoothCanvas.windowEnv(t, T_GATHER + 0.02f, 0.31f, 0.10f, 0.07f);
    if (formA > 0.004f) {
      // Growth progress starts at T_GATHER and reaches 1 after 0.20, so the half-length eases from
      // 0 to 5.6 by t = 0.25, just as the slash begins.
      float gp = SmoothCanvas.clamp((t - T_GATHER) / 0.20f);
      float halfL = 5.6f * SmoothCanvas.easeOut(gp);
      ctx.front.taperedStreak(poiseX - caS * halfL, poiseY - saS * halfL, poiseX + caS * halfL, poiseY + saS * halfL,
              0xECEEF4, formA * 0.85f, 0.85f);
      ctx.frontGlow.taperedStreak(poiseX - caS * halfL, poiseY - saS * halfL, poiseX + caS * halfL, poiseY + saS * halfL,
              0xCCD0DA, formA * 0.55f, 1.4f);
      // A glint sits on the streak's leading tip between 0.18 and 0.27, and its size and alpha
      // scale together with gl.
      float gl = SmoothCanvas.windowEnv(t, 0.18f, 0.27f, 0.045f, 0.045f);
      if (gl > 0.004f) {
        ctx.front.starFlare(poiseX + caS * halfL, poiseY + saS * halfL, 3.6f * gl, 1.8f * gl, 0xFFFFFF, gl, slashAng, 0.24f);
        ctx.frontGlow.starFlare(poiseX + caS * halfL, poiseY + saS * halfL, 4.8f * gl, 2.5f * gl, 0xEED498, gl * 0.72f,
                slashAng, 0.36f);
      }
    }

    // ---- 斜劈：扇形轨迹 ----
    if (t > T_SLASH) {
      float st = t - T_SLASH;
      // The head sweeps its full angle in 0.090. The tail waits 0.032 and then eases in over
      // 0.200, so the arc first lengthens and then is eaten from behind. Both ends run from −1.95
      // to +1.30 rad in the arc's local frame, multiplied by dirSign.
      float sweep = SmoothCanvas.easeOut(SmoothCanvas.clamp(st / 0.090f));
      float tail = SmoothCanvas.easeIn(SmoothCanvas.clamp((st - 0.032f) / 0.200f));
      float aHead = (-1.95f + 3.25f * sweep) * dirSign;
      float aTail = (-1.95f + 3.25f * tail) * dirSign;
      // Fade-in takes 0.025. The second factor's argument is 1 at st = 0.10 and 0 at st = 0.28,
      // which bounds the blade's life.
      float fadeA = SmoothCanvas.smoothstep(st / 0.025f) * SmoothCanvas.smoothstep((0.280f - st) / 0.180f);
      // 剑轨弧心位于身前。
      float cxA = ctx.hx + ctx.dx * 7.5f + ctx.upX * 1.0f, cyA = ctx.hy + ctx.dy * 7.5f + ctx.upY * 1.0f;
      float rxA = 12.2f, ryA = 8.6f;
      float caR = (float) Math.cos(ctx.attackAng), saR = (float) Math.sin(ctx.attackAng);
      // 刀扫烟：沿弧线依次升起的尘团。
      for (int pi = 0; pi < 9; pi++) {
        // The nine puffs are spread evenly along the arc, and each starts u × 0.070 after the
        // slash, so the last one appears about 0.066 later than the first.
        float u = (pi + 0.5f) / 9f, age = st - u * 0.070f, life = 0.46f + 0.12f * SmoothCanvas.hash(121, pi);
        if (age <= 0f || age >= life) continue;
        // Puff angles span −1.75 to +1.20 rad, slightly inside the blade's −1.95..1.30 sweep. Each
        // later puff is up to 14% weaker.
        float ang = (-1.75f + 2.95f * u) * dirSign, pf = SmoothCanvas.lifeEnv(age, life, 0.16f) * (1f - u * 0.14f);
        if (pf <= 0.004f) continue;
        float drift = SmoothCanvas.easeOut(age / life) * 4.2f;
        // The offset is computed on an ellipse slightly inside the blade and widened by drift. It
        // is then rotated by attackAng with the standard 2D rotation and lifted by 0.4 × drift.
        float lx = (float) Math.cos(ang) * (rxA - 1.2f + drift * 0.5f), ly = (float) Math.sin(ang) * (ryA - 0.8f);
        float px = cxA + lx * caR - ly * saR, py = cyA + lx * saR + ly * caR - drift * 0.4f;
        // Base radius is 1.9 plus up to 1.4 from the hash. It grows from 0.55× to 1.30× of that
        // over the puff's life.
        float pr = (1.9f + 1.4f * SmoothCanvas.hash(120, pi)) * (0.55f + 0.75f * SmoothCanvas.easeOut(age / life));
        ctx.back.dustBillow(px, py + 1f, pr, 0x444652, 0x868894, 0xBAB2A6, 0xCCD0DA, pf * 0.52f, 130 + pi * 5);
        ctx.front.softPuff(px, py, pr * 0.72f, pr * 0.62f, 0xCCD0DA, pf * 0.30f);
      }
      // 刀光：暗影、烟影、辉光、主锋与高光分层叠加。
      if (Math.abs(aHead - aTail) > 0.03f && fadeA > 0.004f) {
        // Five passes stack from back to front: a dark shadow shifted 0.4 down, a grey smoke body,
        // a glow, the pale main edge, and a thin white highlight. The highlight covers only the
        // leading 75% of the arc.
        ctx.front.crescentArc(cxA, cyA + 0.4f, rxA + 0.30f, ryA + 0.30f, aTail, aHead, 2.80f * fadeA, 0x14141C,
                fadeA * 0.42f, 28, 0.72f, ctx.attackAng);
        ctx.front.crescentArc(cxA, cyA, rxA - 0.40f, ryA - 0.30f, aTail, aHead, 2.60f * fadeA, 0x868894,
                fadeA * 0.72f, 28, 0.72f, ctx.attackAng);
        ctx.frontGlow.crescentArc(cxA, cyA, rxA, ryA, aTail, aHead, 2.40f * fadeA, 0xCCD0DA, fadeA * 0.62f, 24,
                0.72f, ctx.attackAng);
        ctx.front.crescentArc(cxA, cyA, rxA + 0.15f, ryA + 0.10f, aTail, aHead, 1.55f * fadeA, 0xECEEF4,
                fadeA * 0.96f, 28, 0.72f, ctx.attackAng);
        ctx.front.crescentArc(cxA, cyA, rxA + 0.55f, ryA + 0.38f, aTail + (aHead - aTail) * 0.25f, aHead,
                0.65f * fadeA, 0xFFFFFF, fadeA, 24, 0.72f, ctx.attackAng);
        // A gold inner outline sits 2.3 and 1.6 inside the radii and covers the leading 80% of the
        // span.
        ctx.front.ellipseOutline(cxA, cyA, rxA - 2.3f, ryA - 1.6f, 0xEED498, fadeA * 0.45f, 0.20f, 22,
                aTail + (aHead - aTail) * 0.20f, aHead, ctx.attackAng);
      }
      // Ground ring and puffs sweeping around the target's feet.
      float scT = st - 0.015f, scLife = 0.44f;
      if (scT > 0f && scT < scLife) {
        float scA = SmoothCanvas.lifeEnv(scT, scLife, 0.14f), scSw = SmoothCanvas.easeOut(SmoothCanvas.clamp(scT / 0.10f));
        ctx.back.ellipseOutline(ctx.ex, ctx.ey + 5.2f, 5.5f + 4.2f * SmoothCanvas.easeOut(scT / scLife),
                2.5f + 1.6f * SmoothCanvas.easeOut(scT / scLife), 0xBAB2A6, scA * 0.62f, 0.30f, 22,
                -0.90f * dirSign, (-0.90f + 2.10f * scSw) * dirSign, 0f);
        for (int gi = 0; gi < 4; gi++) {
          // Four puffs sit at −0.70, −0.10, 0.50 and 1.10 rad (times dirSign) and drift outward
          // from radius 5.0 to 8.8.
          float ga = (-0.70f + gi * 0.60f) * dirSign;
          ctx.back.softPuff(ctx.ex + (float) Math.cos(ga) * (5.0f + 3.8f * SmoothCanvas.easeOut(scT / scLife)),
                  ctx.ey + 5.2f + (float) Math.sin(ga) * 2.5f, 2.8f, 1.6f, 0x868894, scA * 0.42f);
        }
      }
    }

    // 命中闪与命中处的斩痕。
    DustFxPrimitives.drawSmoothHitFlash(ctx, t, T_HIT, T_STOP);
    if (ctx.attackHit && t > T_HIT) {
      float dt = t - T_HIT;
      // Slit and flare marks last 0.38. The settling field below sits outside this check, so it
      // keeps receiving dt after that.
      if (dt < 0.38f) {
        float k = SmoothCanvas.lifeEnv(dt, 0.38f, 0.08f);
        // The slit's half-length grows from 8.5 to 14.0 over the first 0.10.
        float halfL = 8.5f + 5.5f * SmoothCanvas.easeOut(SmoothCanvas.clamp(dt / 0.10f));
        // Worked example with k = 1: the width is 0.18 at dt = 0, peaks at 1.18 at dt = 0.05, and
        // drops back to 0.18 from dt = 0.10 on, because the sine reaches π and is clamped there.
        float slitW = (1.0f * (float) Math.sin(Math.min(1f, dt / 0.10f) * Math.PI) + 0.18f) * k;
        ctx.front.line(ctx.ex - caS * halfL, ctx.ey - saS * halfL + 0.3f, ctx.ex + caS * halfL, ctx.ey + saS * halfL + 0.3f,
                0x14141C, k * 0.55f, 0.55f);
        ctx.frontGlow.diamond(ctx.ex, ctx.ey, halfL, slitW * 1.9f, slashAng, 0xEED498, k * 0.55f);
        ctx.front.diamond(ctx.ex, ctx.ey, halfL, slitW, slashAng, 0xFFFFFF, k);
        if (dt < 0.18f) {
          // The star flare lives only 0.18, with both size and alpha scaled by fk.
          float fk = SmoothCanvas.lifeEnv(dt, 0.18f, 0.10f);
          ctx.front.starFlare(ctx.ex, ctx.ey, 6.8f * fk, 3.6f * fk, 0xFFFFFF, fk, slashAng, 0.32f * fk + 0.08f);
          ctx.frontGlow.starFlare(ctx.ex, ctx.ey, 8.2f * fk, 4.4f * fk, 0xEED498, fk * 0.72f, slashAng,
                  0.48f * fk + 0.10f);
        }
      }
      // 命中后的沉降尘场。
      DustFxPrimitives.drawSettlingDustField(ctx, ctx.ex, ctx.ey, dt, slashAng, 1.65f, 10, 42, 1.05f, 150);
    }
  }

  // =====================================================================================
  // Rapier — 刺
  // =====================================================================================
  public static void renderRapier(DustFxContext ctx, float t) {
    // Feint start times. Each feint is drawn only while 0 < t − start < 0.42, so all three overlap
    // for a while.
    final float[] FEINT_T = { 0.04f, 0.10f, 0.16f };
    // Feint start offsets across the attack line, end offsets along and across it.
    final float[] FEINT_OY = { -2.5f, 2.0f, -0.6f }, FEINT_ALONG = { -1.2f, 1.2f, -1.6f };
    final float[] FEINT_ACROSS = { -3.6f, 2.8f, 1.0f };
    // The thrust starts at 0.27, and hit marks and the flash begin at 0.29.
    final float T_LUNGE = 0.27f, T_HIT = 0.29f, T_STOP = 0.34f;
    final float mx = (ctx.hx + ctx.ex) * 0.5f, my = (ctx.hy + ctx.ey) * 0.5f;

    // 轻暗压。
    float dim = 0.22f * SmoothCanvas.windowEnv(t, 0.08f, 0.80f, 0.14f, 0.24f);
    // The dim ellipse is pushed 3 units along the attack direction from the midpoint.
    ctx.screenDim(0x14141C).ellipse(mx + ctx.dx * 3f, my + ctx.dy * 3f, ctx.dx, ctx.dy, 1.30f, 15f, 36f).dim = dim;
    DustFxPrimitives.drawAmbientGatherDust(ctx, ctx.hx + ctx.dx * 6f, ctx.hy + ctx.dy * 6f, t, 0.03f, 0.28f, 201, 0.95f, 24);

    // Three fast feint strokes before the real lunge.
    for (int i = 0; i < 3; i++) {
      float dt = t - FEINT_T[i];
      if (dt <= 0f || dt >= 0.42f) continue;
      // Each stroke starts 3.5 ahead of the attacker, offset across the attack line, and ends near
      // the target with its own offsets along and across.
      float sx = ctx.hx + ctx.dx * 3.5f + ctx.nx * FEINT_OY[i], sy = ctx.hy + ctx.dy * 3.5f + ctx.ny * FEINT_OY[i];
      float tx = ctx.ex + ctx.dx * FEINT_ALONG[i] + ctx.nx * FEINT_ACROSS[i],
              ty = ctx.ey + ctx.dy * FEINT_ALONG[i] + ctx.ny * FEINT_ACROSS[i];
      // The stroke head reaches its landing point in 0.04. The stroke alpha follows a 0.16-long
      // envelope.
      float pSt = SmoothCanvas.easeOut(SmoothCanvas.clamp(dt / 0.04f));
      float kSt = SmoothCanvas.lifeEnv(dt, 0.16f, 0.18f);
      if (kSt > 0.004f) {
        float curX = sx + (tx - sx) * pSt, curY = sy + (ty - sy) * pSt;
        // A dark copy 0.25 lower and slightly wider acts as the shadow under the pale streak and
        // its glow.
        ctx.front.taperedStreak(sx, sy + 0.25f, curX, curY + 0.25f, 0x14141C, kSt * 0.45f, 1.25f * kSt);
        ctx.front.taperedStreak(sx, sy, curX, curY, 0xECEEF4, kSt * 0.96f, 0.85f * kSt);
        ctx.frontGlow.taperedStreak(sx, sy, curX, curY, 0xCCD0DA, kSt * 0.62f, 1.3f * kSt);
      }
      for (int j = 0; j < 5; j++) {
        // Five dust puffs at u = 0.16, 0.36, … 0.96 along the stroke start u × 0.038 after it.
        // They rise 2.8 per unit of age and wobble by ±0.6.
        float u = 0.16f + j * 0.20f, age = dt - u * 0.038f;
        if (age <= 0f || age >= 0.36f) continue;
        float wf = SmoothCanvas.lifeEnv(age, 0.36f, 0.18f);
        float px = sx + (tx - sx) * u, py = sy + (ty - sy) * u - age * 2.8f
                + (float) Math.sin(age * 6f + j + i) * 0.6f;
        // Body colours alternate by j. The seed 215 + i×20 + j gives each puff of each feint its
        // own hash stream.
        ctx.back.dustBillow(px, py, 1.6f + age * 2.8f, 0x444652, (j % 2 == 0) ? 0x868894 : 0xBAB2A6, 0xBAB2A6,
                0xCCD0DA, wf * 0.46f, 215 + i * 20 + j);
      }
      // 佯攻落点：小星芒与指向目标的细线。
      float ks = SmoothCanvas.lifeEnv(dt - 0.015f, 0.22f, 0.14f);
      if (ks > 0.004f) {
        float angF = (float) Math.atan2(ty - sy, tx - sx);
        ctx.front.starFlare(tx, ty, 3.0f * ks, 1.6f * ks, 0xFFFFFF, ks * 0.95f, angF, 0.22f);
        ctx.frontGlow.starFlare(tx, ty, 3.8f * ks, 2.2f * ks, 0xEED498, ks * 0.55f, angF, 0.30f);
        // A faint line joins each feint's landing point to the target centre.
        ctx.front.line(tx, ty, ctx.ex, ctx.ey, 0xECEEF4, ks * 0.68f, 0.24f);
      }
    }

    // 目标处旋转收束的光尘漩涡。
    float va = SmoothCanvas.windowEnv(t, 0.11f, 0.38f, 0.09f, 0.09f);
    if (va > 0.004f) {
      // Progress reaches 1 about 0.18 after 0.11, just as the lunge begins. The radius shrinks
      // from 8.8 to 8.8 × 0.32 ≈ 2.8, and the spin goes from 0 to 5.2 rad.
      float vp = SmoothCanvas.clamp((t - 0.11f) / 0.17999999f);
      float rad = 8.8f * (1f - SmoothCanvas.easeOut(vp) * 0.68f);
      float spin = vp * 5.2f;
      ctx.back.dustBillow(ctx.ex, ctx.ey, rad * 0.85f, 0x444652, 0x868894, 0xBAB2A6, 0xCCD0DA, va * 0.46f, 228);
      for (int arm = 0; arm < 3; arm++) {
        // Three arms start 120° apart, and each covers 1.45 rad of an ellipse 0.86 as tall as it
        // is wide.
        float a0 = spin + arm * (float) (Math.PI * 2 / 3);
        int col = arm == 0 ? 0xECEEF4 : arm == 1 ? 0xCCD0DA : 0xBAB2A6;
        ctx.front.taperedArc(ctx.ex, ctx.ey, rad, rad * 0.86f, a0, a0 + 1.45f, 0.95f * (0.65f + 0.35f * vp),
                col, va * 0.90f, 16);
        ctx.frontGlow.taperedArc(ctx.ex, ctx.ey, rad, rad * 0.86f, a0, a0 + 1.45f, 1.35f, 0xCCD0DA, va * 0.44f,
                14);
      }
      for (int gi = 0; gi < 20; gi++) {
        // Twenty glints step π/10 apart, which makes one full turn, and they turn 1.25 times as
        // fast as the arms. Their radius is 0.35 to 1.20 of the vortex radius, depending on the
        // hash.
        float ang = spin * 1.25f + gi * (float) (Math.PI / 10f);
        float gr = rad * (0.35f + 0.85f * SmoothCanvas.hash(210, gi));
        // Colour priority goes by index: multiples of 5 are gold (gi = 0, 5, 10, 15), then
        // multiples of 4 are white (4, 8, 12, 16), then other even indices are tan, and odd ones
        // are pale.
        int col = (gi % 5 == 0) ? 0xEED498 : (gi % 4 == 0) ? 0xFFFFFF : (gi % 2 == 0) ? 0xBAB2A6 : 0xECEEF4;
        float sz = 0.30f + 0.22f * SmoothCanvas.hash(211, gi);
        ctx.front.ellipseFill(ctx.ex + (float) Math.cos(ang) * gr, ctx.ey + (float) Math.sin(ang) * gr * 0.86f,
                sz, sz, col, va * 0.9f);
      }
      ctx.front.ellipseFill(ctx.ex, ctx.ey, 0.85f + 0.45f * vp, 0.85f + 0.45f * vp, 0xFFFFFF, va);
      ctx.frontGlow.ellipseFill(ctx.ex, ctx.ey, 2.2f, 2.2f, 0xEED498, va * 0.7f);
    }

    DustFxPrimitives.drawSmoothHitFlash(ctx, t, T_HIT, T_STOP);
    if (t > T_LUNGE) {
      float lt = t - T_LUNGE;
      // The thrust tip shoots out in 0.04. From lt = 0.05 the tail retracts from 3.5 to 10 over
      // 0.16, so the streak shortens from behind as it fades over 0.30.
      float dash = SmoothCanvas.easeOut(SmoothCanvas.clamp(lt / 0.04f));
      float fadeL = SmoothCanvas.lifeEnv(lt, 0.30f, 0.10f);
      float startAlong = 3.5f + 6.5f * SmoothCanvas.easeIn(SmoothCanvas.clamp((lt - 0.05f) / 0.16f));
      // At full dash the tip sits 20.5 units beyond spanDist along the attack direction. With
      // spanDist = 24, for example, it lands at 44.5 from the attacker.
      float endAlong = 7.0f + (ctx.spanDist + 13.5f) * dash;
      float x0 = ctx.hx + ctx.dx * startAlong, y0 = ctx.hy + ctx.dy * startAlong;
      float x1 = ctx.hx + ctx.dx * endAlong, y1 = ctx.hy + ctx.dy * endAlong;
      // 刺击路径上的尘团拖尾。
      for (int ti = 0; ti < 10; ti++) {
        // Ten trail puffs run along the thrust from 5 to spanDist + 16. Each starts u × 0.036
        // after the lunge and lives 0.56 plus up to 0.10 from its hash.
        float u = ti / 9f, age = lt - u * 0.036f, life = 0.56f + 0.10f * SmoothCanvas.hash(242, ti);
        if (age <= 0f || age >= life) continue;
        float tf = SmoothCanvas.lifeEnv(age, life, 0.16f);
        float along = 5.0f + (ctx.spanDist + 11.0f) * u;
        float across = (SmoothCanvas.hash(240, ti) - 0.5f) * 3.4f;
        float px = ctx.hx + ctx.dx * along + ctx.nx * across,
                py = ctx.hy + ctx.dy * along + ctx.ny * across - SmoothCanvas.easeOut(age / life) * 2.8f;
        float pr = (1.8f + 1.8f * SmoothCanvas.hash(241, ti))
                * (0.50f + 0.80f * SmoothCanvas.easeOut(age / life));
        ctx.back.dustBillow(px, py + 1f, pr, 0x444652, 0x868894, 0xBAB2A6, 0xCCD0DA, tf * 0.52f,
                250 + ti * 7);
      }
      // 起点与目标脚下的地面尘团。
      float fkFloor = SmoothCanvas.lifeEnv(lt, 0.56f, 0.15f);
      if (fkFloor > 0.004f) {
        // Floor puffs behind the attacker and under the target grow from 0.65× to 1.10× over 0.56.
        float sc = 0.65f + 0.45f * SmoothCanvas.easeOut(lt / 0.56f);
        ctx.back.dustBillow(ctx.hx + ctx.dx * 6f, ctx.hy + ctx.dy * 6f + 5.2f, 4.2f * sc,
                0x444652, 0xBAB2A6, 0xBAB2A6, 0xCCD0DA, fkFloor * 0.52f, 262);
        ctx.back.dustBillow(ctx.ex + ctx.dx * 2f, ctx.ey + ctx.dy * 2f + 5.2f, 5.2f * sc,
                0x444652, 0x868894, 0xBAB2A6, 0xCCD0DA, fkFloor * 0.56f, 263);
      }
      if (fadeL > 0.004f) {
        // Five layered streaks: a dark shadow 0.3 lower, a grey body, a glow, a pale edge, and a
        // white core that starts 3 units further out.
        ctx.front.taperedStreak(x0, y0 + 0.3f, x1, y1 + 0.3f, 0x14141C, fadeL * 0.48f, 2.30f * fadeL);
        ctx.front.taperedStreak(x0, y0, x1, y1, 0x868894, fadeL * 0.78f, 2.00f * fadeL);
        ctx.frontGlow.taperedStreak(x0, y0, x1, y1, 0xCCD0DA, fadeL * 0.68f, 2.40f * fadeL);
        ctx.front.taperedStreak(x0, y0, x1, y1, 0xECEEF4, fadeL * 0.98f, 1.30f * fadeL);
        ctx.front.taperedStreak(x0 + ctx.dx * 3f, y0 + ctx.dy * 3f, x1, y1, 0xFFFFFF, fadeL, 0.58f * fadeL);
      }
      // 目标前后各一枚短暂的惊响环。
      int ringCol = 0xCCD0DA;
      // Two rings sit 3.2 before and 4.0 beyond the target. They start 0.010 and 0.035 into the
      // lunge and each lasts 0.28.
      float[] rOff = { -3.2f, 4.0f }, rDel = { 0.010f, 0.035f };
      float[] rMax = { 3.8f, 3.2f };
      for (int ri = 0; ri < 2; ri++) {
        float rt = lt - rDel[ri];
        if (rt <= 0f || rt >= 0.28f) continue;
        float rp = rt / 0.28f;
        float rk = SmoothCanvas.lifeEnv(rt, 0.28f, 0.12f);
        float rcx = ctx.ex + ctx.dx * rOff[ri], rcy = ctx.ey + ctx.dy * rOff[ri];
        // The narrow radius grows from 0.45 to 1.55 and the long one from 0.90 to 0.90 + rMax. The
        // colour switches from pale to ringCol after 30% of the ring's life.
        ctx.front.ellipseOutline(rcx, rcy, 0.45f + 1.10f * SmoothCanvas.easeOut(rp), 0.90f + rMax[ri] * SmoothCanvas.easeOut(rp),
                rp < 0.30f ? 0xECEEF4 : ringCol, rk * 0.88f, (0.24f * rk + 0.08f), 22, 0f, (float) (Math.PI * 2), ctx.attackAng);
      }
    }
    if (ctx.attackHit && t > T_HIT) {
      float dt = t - T_HIT;
      if (dt < 0.22f) {
        // The hit flare lasts 0.22, and its length grows from 8.2 to 12.2 before the k fade scales
        // it.
        float p = dt / 0.22f, k = SmoothCanvas.lifeEnv(dt, 0.22f, 0.10f);
        ctx.front.starFlare(ctx.ex, ctx.ey, (8.2f + 4.0f * SmoothCanvas.easeOut(p)) * k, (3.6f + 1.5f * SmoothCanvas.easeOut(p)) * k,
                0xFFFFFF, k, ctx.attackAng, 0.34f * k + 0.08f);
        ctx.frontGlow.starFlare(ctx.ex, ctx.ey, (9.6f + 4.6f * SmoothCanvas.easeOut(p)) * k, (4.4f + 2.0f * SmoothCanvas.easeOut(p)) * k,
                0xEED498, k * 0.78f, ctx.attackAng, 0.48f * k + 0.12f);
      }
      // The settling field is centred 3.5 past the target along the thrust direction.
      DustFxPrimitives.drawSettlingDustField(ctx, ctx.ex + ctx.dx * 3.5f, ctx.ey + ctx.dy * 3.5f, dt, ctx.attackAng,
              0.98f, 11, 50, 1.25f, 270);
    }
  }

  // =====================================================================================
  // Bridge — 缠
  // =====================================================================================
  public static void renderBridge(DustFxContext ctx, float t) {
    // The thread grows from 0.05, the ribbon sweep starts at 0.17, and the hit marks and flash run
    // from 0.26 with the stop at 0.31.
    final float T_THREAD = 0.05f, T_SWING = 0.17f, T_HIT = 0.26f, T_STOP = 0.31f;
    final float mx = (ctx.hx + ctx.ex) * 0.5f, my = (ctx.hy + ctx.ey) * 0.5f;
    // Arch height is 27% of spanDist with a floor of 8.5. For example, spanDist = 40 gives 10.8,
    // while spanDist = 20 gives 5.4, which is raised to 8.5.
    final float archH = Math.max(8.5f, ctx.spanDist * 0.27f);
    // Quadratic Bézier control points: p0 is just ahead of the attacker, p1 is lifted above the
    // midpoint, and p2 is slightly past and below the target. At u = 0.5 the curve is 0.25·p0 +
    // 0.5·p1 + 0.25·p2, so it rises about half of archH.
    final float p0x = ctx.hx + ctx.dx * 3.5f + ctx.upX * 1.2f, p0y = ctx.hy + ctx.dy * 3.5f + ctx.upY * 1.2f;
    final float p1x = mx + ctx.upX * archH, p1y = my + ctx.upY * archH;
    final float p2x = ctx.ex + ctx.dx * 2.8f - ctx.upX * 2.2f, p2y = ctx.ey + ctx.dy * 2.8f - ctx.upY * 2.2f;

    // 轻暗压。
    float dim = 0.20f * SmoothCanvas.windowEnv(t, 0.05f, 0.84f, 0.14f, 0.26f);
    ctx.screenDim(0x14141C).ellipse(mx, my, ctx.dx, ctx.dy, 1.5f, 18f, 44f).dim = dim;

    if (t > 0.05f) {
      // The grown fraction of the thread goes from 0 to 1 over 0.14, so it is complete by t =
      // 0.19.
      float ext = SmoothCanvas.easeOut(SmoothCanvas.clamp((t - 0.05f) / 0.14f));
      // After the hit the thread oscillates at 58 rad per unit time with an envelope of
      // 1.10·e^(−9.5·dt). At dt = 0.1 that envelope is about 0.43.
      float vib = (t >= T_HIT) ? (float) (Math.sin((t - T_HIT) * 58.0) * Math.exp(-(t - T_HIT) * 9.5) * 1.10) : 0f;
      // Dust suspended along the quadratic arch, drifting away after the stop.
      for (int bi = 0; bi < 12; bi++) {
        // Twelve puffs are born in order along the arch between about 0.05 and 0.18 and live 0.86
        // plus up to 0.12 from their hash.
        float u = (bi + 0.4f) / 12f, birth = 0.05f + u * 0.13f, life = 0.86f + 0.12f * SmoothCanvas.hash(305, bi);
        float age = t - birth;
        if (age <= 0f || age >= life) continue;
        float ba = SmoothCanvas.lifeEnv(age, life, 0.14f);
        if (ba <= 0.004f) continue;
        float v = 1f - u;
        float bx = v * v * p0x + 2f * v * u * p1x + u * u * p2x, by = v * v * p0y + 2f * v * u * p1y + u * u * p2y;
        // Drift starts only after T_STOP and takes 0.65. The vertical term lifts by 2.8 with
        // ease-out and sinks by 1.6·post², so at post = 1 it nets −1.2. The sideways spread comes
        // from the hash.
        float post = SmoothCanvas.clamp((t - T_STOP) / 0.65f);
        float driftY = post > 0f ? -2.8f * SmoothCanvas.easeOut(post) + 1.6f * post * post : 0f;
        float driftX = post > 0f ? (SmoothCanvas.hash(300, bi) - 0.5f) * 4.2f * SmoothCanvas.easeOut(post) : 0f;
        // Puffs are largest mid-arch, because sin(uπ) adds up to 1.8 to the base radius.
        float pr = (2.1f + 1.8f * (float) Math.sin(u * Math.PI)) * (0.50f + 0.80f * SmoothCanvas.easeOut(age / life));
        int body = bi % 3 == 0 ? 0xBAB2A6 : 0x868894;
        ctx.back.dustBillow(bx + driftX, by + driftY + 1f, pr, 0x444652, body, 0xBAB2A6, 0xCCD0DA,
                ba * 0.54f, 310 + bi * 7);
        if (bi % 2 == 0) {
          ctx.front.softPuff(bx + driftX, by + driftY, pr * 0.72f, pr * 0.58f, 0xCCD0DA, ba * 0.28f);
        }
      }

      // The thread itself, vibrating after the hit, plus glints streaming along it.
      float aFil = SmoothCanvas.windowEnv(t, 0.05f, 0.65f, 0.06f, 0.28f);
      if (aFil > 0.004f) {
        // Fills 23 points, indices 0..22, so bufX and bufY must hold at least 23 entries.
        final int segs = 22;
        for (int si = 0; si <= segs; si++) {
          // Scaling u by ext samples only the grown part of the arch, so the thread extends from
          // p0 toward p2.
          float u = (float) si / segs * ext, v = 1f - u;
          float bx = v * v * p0x + 2f * v * u * p1x + u * u * p2x, by = v * v * p0y + 2f * v * u * p1y + u * u * p2y;
          // The vibration moves each point against the up vector, weighted by sin(uπ), so both
          // ends stay fixed.
          float wave = vib * (float) Math.sin(u * Math.PI);
          ctx.bufX[si] = bx - ctx.upX * wave;
          ctx.bufY[si] = by - ctx.upY * wave;
        }
        ctx.front.polyline(ctx.bufX, ctx.bufY, segs + 1, 0xCCD0DA, aFil * 0.68f, 0.22f);
        ctx.frontGlow.polyline(ctx.bufX, ctx.bufY, segs + 1, 0xEED498, aFil * 0.30f, 0.36f);
      }
      float streamEnv = SmoothCanvas.windowEnv(t, 0.05f, 0.45999998f, 0.06f, 0.16f);
      if (streamEnv > 0.004f) {
        for (int gi = 0; gi < 22; gi++) {
          // Each glint loops along the arch once every 0.5 of t. Glints beyond the grown tip are
          // skipped, and those within 0.10 of the tip fade in.
          float bu = (gi / 22f + (t - 0.05f) * 2.0f) % 1.0f;
          if (bu > ext) continue;
          float edgeFade = SmoothCanvas.smoothstep((ext - bu) / 0.10f);
          float v = 1f - bu;
          float bx = v * v * p0x + 2f * v * bu * p1x + bu * bu * p2x, by = v * v * p0y + 2f * v * bu * p1y + bu * bu * p2y;
          float ox = (SmoothCanvas.hash(321, gi) - 0.5f) * 3.0f, oy = (SmoothCanvas.hash(320, gi) - 0.5f) * 4.4f;
          // Alpha also follows sin(buπ), so glints vanish at both ends of the arch.
          float ba = streamEnv * edgeFade * (float) Math.sin(bu * Math.PI);
          int col = (gi % 6 == 0) ? 0xEED498 : (gi % 4 == 0) ? 0xFFFFFF : (gi % 3 == 0) ? 0xBAB2A6 : 0xECEEF4;
          float sz = 0.26f + 0.28f * SmoothCanvas.hash(322, gi);
          ctx.front.ellipseFill(bx + ox, by + oy, sz, sz, col, ba * 0.9f);
        }
      }
    }

    if (t > T_SWING) {
      float st = t - T_SWING;
      // The ribbon head runs along the arch in 0.10. The tail starts 0.035 later and eases in over
      // 0.20, so the band slides from the attacker toward the target and then shrinks into it.
      float uHead = SmoothCanvas.easeOut(SmoothCanvas.clamp(st / 0.10f));
      float uTail = SmoothCanvas.easeIn(SmoothCanvas.clamp((st - 0.035f) / 0.20f));
      // Fade-in takes 0.03. The second factor's argument is 1 at st = 0.14 and 0 at st = 0.34.
      float fadeB = SmoothCanvas.smoothstep(st / 0.03f) * SmoothCanvas.smoothstep((0.34f - st) / 0.20f);
      if (uHead - uTail > 0.02f && fadeB > 0.004f) {
        final int segs = 24;
        // Writes indices 0..24, so bufX, bufY, bufYOff, bufW, bufW2, bufInW and bufCoreW must each
        // hold at least 25 entries.
        for (int i = 0; i <= segs; i++) {
          float s = (float) i / segs, u = uTail + (uHead - uTail) * s, v = 1f - u;
          ctx.bufX[i] = v * v * p0x + 2f * v * u * p1x + u * u * p2x;
          ctx.bufY[i] = v * v * p0y + 2f * v * u * p1y + u * u * p2y;
          ctx.bufYOff[i] = ctx.bufY[i] + 0.35f;
          // The width profile rises along sin toward 1 at s = 0.80, then falls along cos to 0 at s
          // = 1, which gives a blunt leading tip.
          float prof = s < 0.80f ? (float) Math.pow(Math.sin(s / 0.80f * Math.PI * 0.5), 1.40)
                  : (float) Math.pow(Math.cos((s - 0.80f) / 0.20f * Math.PI * 0.5), 0.70);
          // Width also grows from 0.55× at the attacker end to 1.10× at the target end.
          float w = 1.45f * fadeB * prof * (0.55f + 0.55f * u);
          // Each layer gets its own width: the shadow is w + 0.65·prof, the outer smoke and glow
          // are 1.95w, the edge is w, and the core is 0.44w.
          ctx.bufW[i] = w; ctx.bufW2[i] = w + 0.65f * prof;
          ctx.bufInW[i] = w * 1.95f; ctx.bufCoreW[i] = w * 0.44f;
        }
        ctx.front.taperedRibbon(ctx.bufX, ctx.bufYOff, ctx.bufW2, segs + 1, 0x14141C, fadeB * 0.48f);
        ctx.front.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufInW, segs + 1, 0x868894, fadeB * 0.55f);
        ctx.frontGlow.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufInW, segs + 1, 0xCCD0DA, fadeB * 0.58f);
        ctx.front.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufW, segs + 1, 0xECEEF4, fadeB * 0.96f);
        ctx.front.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufCoreW, segs + 1, 0xFFFFFF, fadeB);
        // A thin inner band offset from the main ribbon.
        float ut2 = SmoothCanvas.clamp(uTail + 0.06f), uh2 = SmoothCanvas.clamp(uHead - 0.03f);
        if (uh2 - ut2 > 0.04f) {
          int s2 = 18;
          // Its control points are shifted against the up vector, and the end is pulled back one
          // unit along the attack direction, so the band runs inside the main ribbon.
          float q0x = p0x - ctx.upX * 1.4f, q0y = p0y - ctx.upY * 1.4f;
          float q1x = p1x - ctx.upX * 2.4f, q1y = p1y - ctx.upY * 2.4f;
          float q2x = p2x - ctx.dx + ctx.upX, q2y = p2y - ctx.dy + ctx.upY;
          // Overwrites bufX, bufY and bufW from index 0, so the five ribbon calls above must stay
          // ahead of this loop.
          for (int i = 0; i <= s2; i++) {
            float s = (float) i / s2, u = ut2 + (uh2 - ut2) * s, v = 1f - u;
            ctx.bufX[i] = v * v * q0x + 2f * v * u * q1x + u * u * q2x;
            ctx.bufY[i] = v * v * q0y + 2f * v * u * q1y + u * u * q2y;
            ctx.bufW[i] = 0.55f * fadeB * (float) Math.sin(s * Math.PI);
          }
          ctx.front.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufW, s2 + 1, 0xEED498, fadeB * 0.72f);
        }
      }
      // 扫过路径下方的地面阴影。
      float gk = SmoothCanvas.lifeEnv(st, 0.38f, 0.14f);
      if (gk > 0.004f) {
        for (int gi = 0; gi < 6; gi++) {
          // Six shadow puffs are spaced evenly from the ribbon's tail to its head and sit 6 units
          // below the curve.
          float gu = SmoothCanvas.clamp(uTail + (uHead - uTail) * (gi / 5.0f)), gv = 1f - gu;
          float bx = gv * gv * p0x + 2f * gv * gu * p1x + gu * gu * p2x;
          float by = gv * gv * p0y + 2f * gv * gu * p1y + gu * gu * p2y;
          ctx.back.softPuff(bx, by + 6f, 3.0f, 1.3f, 0x444652, gk * 0.32f);
        }
      }
    }

    DustFxPrimitives.drawSmoothHitFlash(ctx, t, T_HIT, T_STOP);
    if (t > T_HIT) {
      float dt = t - T_HIT;
      // The direction of the last control leg p1→p2 equals the tangent of a quadratic Bézier at
      // its end, so the slit lines up with the thread's arrival.
      float cutAng = (float) Math.atan2(p2y - p1y, p2x - p1x);
      if (ctx.attackHit) {
        float caC = (float) Math.cos(cutAng), saC = (float) Math.sin(cutAng);
        if (dt < 0.36f) {
          float k = SmoothCanvas.lifeEnv(dt, 0.36f, 0.08f);
          float lCut = 7.5f + 4.5f * SmoothCanvas.easeOut(SmoothCanvas.clamp(dt / 0.10f));
          // Same slit shape as the slash: with k = 1 the width peaks at 1.01 at dt = 0.05 and
          // stays at 0.16 from dt = 0.10.
          float wSlit = (0.85f * (float) Math.sin(Math.min(1f, dt / 0.10f) * Math.PI) + 0.16f) * k;
          ctx.front.line(ctx.ex - caC * lCut, ctx.ey - saC * lCut + 0.3f, ctx.ex + caC * lCut, ctx.ey + saC * lCut + 0.3f,
                  0x14141C, k * 0.55f, 0.52f);
          ctx.frontGlow.diamond(ctx.ex, ctx.ey, lCut, wSlit * 1.9f, cutAng, 0xEED498, k * 0.62f);
          ctx.front.diamond(ctx.ex, ctx.ey, lCut, wSlit, cutAng, 0xFFFFFF, k);
          if (dt < 0.18f) {
            float fk = SmoothCanvas.lifeEnv(dt, 0.18f, 0.10f);
            ctx.front.starFlare(ctx.ex, ctx.ey, 6.2f * fk, 3.2f * fk, 0xFFFFFF, fk, cutAng, 0.30f * fk + 0.08f);
            ctx.frontGlow.starFlare(ctx.ex, ctx.ey, 7.6f * fk, 4.0f * fk, 0xEED498, fk * 0.72f, cutAng, 0.44f * fk + 0.10f);
          }
        }
        // 命中后的沉降尘场。
        DustFxPrimitives.drawSettlingDustField(ctx, ctx.ex, ctx.ey, dt, cutAng, 1.60f, 8, 30, 0.95f, 340);
      }
      // 丝线散落的光尘，先扬起后下坠。
      for (int di = 0; di < 28; di++) {
        // Twenty-eight glints fall from the arch between u = 0.05 and 0.95 whether or not the
        // attack hit. They start 0.03 after T_HIT in seven staggered groups 0.025 apart (di mod
        // 7), and each lives 0.52 plus up to 0.28 from its hash.
        float uPos = 0.05f + (di / 27f) * 0.90f, dl = 0.52f + 0.28f * SmoothCanvas.hash(360, di);
        float dtD = dt - 0.03f - (di % 7) * 0.025f;
        if (dtD <= 0f || dtD >= dl) continue;
        float ud = dtD / dl, da = SmoothCanvas.lifeEnv(dtD, dl, 0.18f);
        if (da <= 0.004f) continue;
        float v = 1f - uPos;
        float bx = v * v * p0x + 2f * v * uPos * p1x + uPos * uPos * p2x;
        float by = v * v * p0y + 2f * v * uPos * p1y + uPos * uPos * p2y;
        float px = bx + (SmoothCanvas.hash(361, di) - 0.5f) * 6.5f * SmoothCanvas.easeOut(ud) + (float) Math.sin(ud * 5f + di) * 1.1f;
        // Vertical motion lifts by up to 3.0 with ease-out, then sinks by 5.5 to 10.0 times ud²,
        // so each glint rises first and then drops below the arch.
        float py = by + (SmoothCanvas.hash(362, di) - 0.5f) * 3.0f - 3.0f * SmoothCanvas.easeOut(ud) + (5.5f + 4.5f * SmoothCanvas.hash(363, di)) * (ud * ud);
        int col = (di % 7 == 0) ? 0xEED498 : (di % 5 == 0) ? 0xFFFFFF : (di % 3 == 0) ? 0xBAB2A6 : (di % 2 == 0) ? 0xCCD0DA : 0x868894;
        float sz = (0.25f + 0.38f * SmoothCanvas.hash(364, di)) * (1f - ud * 0.35f);
        ctx.front.ellipseFill(px, py, sz, sz, col, da * 0.9f);
        // Only the gold glints get an extra glow dot.
        if (col == 0xEED498) ctx.frontGlow.ellipseFill(px, py, 0.55f, 0.55f, 0xEED498, da * 0.44f);
      }
    }
  }

  // =====================================================================================
  // War Hammer — 震
  // =====================================================================================
  public static void renderWarHammer(DustFxContext ctx, float t) {
    // The arc rises from 0.05, the slam lands at 0.26, the flash stops at 0.32, and splash targets
    // react from 0.38.
    final float T_RISE = 0.05f, T_SLAM = 0.26f, T_STOP = 0.32f, T_SPLASH = 0.38f;
    // 锤击落点位于目标下方。
    final float fcx = ctx.ex, fcy = ctx.ey + 3.0f;
    // Only the sign of dx is kept, so the arc is mirrored but not tilted by the attack direction.
    final float dirX = ctx.dx >= 0f ? 1f : -1f;
    // Cubic Bézier control points: the start is behind and above the attacker, the two controls
    // are lifted 19.5 and 16.5 above attacker and target, and the end is just below the target at
    // the impact point.
    final float s0x = ctx.hx - dirX * 3.5f, s0y = ctx.hy - 3.0f;
    final float s1x = ctx.hx + dirX * 2.0f, s1y = ctx.hy - 19.5f;
    final float s2x = ctx.ex + dirX * 8.0f, s2y = ctx.ey - 16.5f;
    final float s3x = fcx + dirX * 0.5f, s3y = fcy + 1.0f;

    // 暗压 + 落点处的蓄力阴影。
    float dim = 0.22f * SmoothCanvas.windowEnv(t, T_RISE, 0.88f, 0.16f, 0.26f);
    // A circular dim is centred on the impact point rather than between the two actors.
    ctx.screenDim(0x14141C).circle(fcx, fcy, 22f, 44f).dim = dim;
    DustFxPrimitives.drawAmbientGatherDust(ctx, fcx, fcy, t, T_RISE, 0.25f, 401, 1.25f, 24);
    float shA = SmoothCanvas.windowEnv(t, T_RISE, 0.39999998f, 0.16f, 0.14f);
    if (shA > 0.004f) {
      float gp = SmoothCanvas.clamp((t - T_RISE) / 0.21f);
      // While gathering, the shadow under the impact point shrinks from 1.15× to 0.95×.
      float sc = 1.15f - 0.20f * SmoothCanvas.easeIn(gp);
      ctx.back.softPuff(fcx, fcy + 1f, 7.5f * sc, 3.8f * sc, 0x14141C, 0.44f * shA);
    }

    // ---- 举锤→落下：四点墨弧 ----
    if (t > T_RISE) {
      float st = t - T_RISE;
      // The head eases out to u = 0.5 in 0.13 for the lift, then eases in to u = 1 over 0.085 for
      // the fall. It therefore lands at st = 0.215, or t = 0.265, right after T_SLAM.
      float uHead = st < 0.13f ? 0.5f * SmoothCanvas.easeOut(st / 0.13f)
              : 0.5f + 0.5f * SmoothCanvas.easeIn(SmoothCanvas.clamp((st - 0.13f) / 0.085f));
      // The tail starts 0.08 in and eases over 0.28. The fade's second factor argument is 1 at st
      // = 0.24 and 0 at st = 0.46.
      float uTail = SmoothCanvas.easeIn(SmoothCanvas.clamp((st - 0.08f) / 0.28f));
      float fadeS = SmoothCanvas.smoothstep(st / 0.04f) * SmoothCanvas.smoothstep((0.46f - st) / 0.22f);
      // 沿锤轨升起的尘团。
      for (int pi = 0; pi < 9; pi++) {
        // Nine puffs along the arc start u × 0.20 after the rise, roughly following the head. They
        // lift 2.0 per unit age, and puffs near the impact end are larger.
        float u = (pi + 0.3f) / 9f, age = st - u * 0.20f;
        if (age <= 0f || age >= 0.42f) continue;
        float pa = SmoothCanvas.lifeEnv(age, 0.42f, 0.18f);
        if (pa <= 0.004f) continue;
        float v = 1f - u, v2 = v * v, v3 = v2 * v, u2 = u * u, u3 = u2 * u;
        float bx = v3 * s0x + 3f * v2 * u * s1x + 3f * v * u2 * s2x + u3 * s3x;
        float by = v3 * s0y + 3f * v2 * u * s1y + 3f * v * u2 * s2y + u3 * s3y;
        float pr = (2.1f + 2.0f * u) * (0.55f + 0.70f * SmoothCanvas.easeOut(age / 0.42f));
        ctx.back.dustBillow(bx, by - age * 2.0f, pr, 0x444652, 0x868894, 0xBAB2A6, 0xCCD0DA, pa * 0.50f, 420 + pi * 5);
      }
      // 锤轨：暗影、烟身、辉光、主锋与高光分层叠加。
      if (uHead - uTail > 0.02f && fadeS > 0.004f) {
        final int segs = 24;
        // Writes indices 0..24 into the same scratch arrays the thread effect uses, which
        // therefore need at least 25 entries.
        for (int si = 0; si <= segs; si++) {
          float s = (float) si / segs, u = uTail + (uHead - uTail) * s, v = 1f - u;
          float v2 = v * v, v3 = v2 * v, u2 = u * u, u3 = u2 * u;
          ctx.bufX[si] = v3 * s0x + 3f * v2 * u * s1x + 3f * v * u2 * s2x + u3 * s3x;
          ctx.bufY[si] = v3 * s0y + 3f * v2 * u * s1y + 3f * v * u2 * s2y + u3 * s3y;
          ctx.bufYOff[si] = ctx.bufY[si] + 0.40f;
          // The profile peaks near s = 0.69, is still about 0.98 at s = 0.78, and then falls by
          // cos to 0 at s = 1.
          float prof = s < 0.78f ? (float) Math.pow(Math.sin(s * Math.PI * 0.72), 1.35)
                  : (float) Math.pow(Math.cos((s - 0.78f) / 0.22f * Math.PI * 0.5), 0.65);
          // The ease-in on u makes the band thicken sharply toward the impact end, from 0.45× to
          // 1.40× of 2.75.
          float w = 2.75f * prof * (0.45f + 0.95f * SmoothCanvas.easeIn(u)) * fadeS;
          ctx.bufW[si] = w; ctx.bufW2[si] = w + 0.75f * prof;
          ctx.bufInW[si] = w * 1.90f; ctx.bufCoreW[si] = w * 0.44f;
        }
        ctx.front.taperedRibbon(ctx.bufX, ctx.bufYOff, ctx.bufW2, segs + 1, 0x14141C, fadeS * 0.48f);
        ctx.front.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufInW, segs + 1, 0x868894, fadeS * 0.65f);
        ctx.frontGlow.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufInW, segs + 1, 0xCCD0DA, fadeS * 0.52f);
        ctx.front.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufW, segs + 1, 0xECEEF4, fadeS * 0.94f);
        ctx.front.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufCoreW, segs + 1, 0xFFFFFF, fadeS);
      }
    }

    // ---- 落点：灰烬裂纹 ----
    DustFxPrimitives.drawSmoothHitFlash(ctx, t, T_SLAM, T_STOP);
    // Impact effects need a hit. The fissures grow over 0.12 and live 0.76, and their third input
    // runs from 1 at dt = 0.06 to 0 at dt = 0.32.
    if (ctx.attackHit && t > T_SLAM) {
      float dt = t - T_SLAM;
      if (dt < 0.76f) DustFxPrimitives.drawAshFissures(ctx, fcx, fcy + 1f,
              SmoothCanvas.easeOut(SmoothCanvas.clamp(dt / 0.12f)),
              SmoothCanvas.lifeEnv(dt, 0.76f, 0.06f), SmoothCanvas.smoothstep((0.32f - dt) / 0.26f));
      // 落点星芒与两侧升起的尘柱。
      if (dt < 0.44f) {
        // Plumes live 0.44, and the central star flare lives only the first 0.24.
        float p = dt / 0.44f, kPlume = SmoothCanvas.lifeEnv(dt, 0.44f, 0.14f);
        if (dt < 0.24f) {
          float kf = SmoothCanvas.lifeEnv(dt, 0.24f, 0.08f), pf = SmoothCanvas.easeOut(dt / 0.24f);
          ctx.front.starFlare(fcx, fcy + 0.5f, (10.5f + 4.0f * pf) * kf, (3.8f + 1.6f * pf) * kf,
                  0xFFFFFF, kf, 0f, 0.44f * kf + 0.10f);
          ctx.frontGlow.starFlare(fcx, fcy + 0.5f, (12.5f + 5.0f * pf) * kf, (4.8f + 2.2f * pf) * kf,
                  0xEED498, kf * 0.76f, 0f, 0.62f * kf + 0.14f);
        }
        for (int ci = 0; ci < 6; ci++) {
          // Indices 0–2 go left and 3–5 go right. The slot values 0, 0.5 and 1 push plumes outward
          // by 2.5, 5.9 and 9.3.
          float side = ci < 3 ? -1f : 1f, slot = (ci % 3) * 0.5f;
          float px = fcx + side * (2.5f + 6.8f * slot) * SmoothCanvas.easeOut(p);
          // Plume heights are 9.3, 8.4 and 7.5 by slot. The sine argument peaks near p ≈ 0.63,
          // then settles at sin(0.72π) ≈ 0.77 once p reaches about 0.91.
          float py = fcy + 0.5f - (4.8f + 4.5f * (1f - slot * 0.4f))
                  * (float) Math.sin(Math.min(1f, p * 1.10f) * Math.PI * 0.72);
          ctx.front.dustBillow(px, py, 2.2f + 2.6f * SmoothCanvas.easeOut(p), 0x444652,
                  (ci % 2 == 0) ? 0xBAB2A6 : 0x868894, 0xBAB2A6, 0xECEEF4, kPlume * 0.62f, 440 + ci * 9);
        }
      }
      // 向外扩散的尘环与弧光。
      float wDt = dt - 0.015f, wLife = 0.72f;
      if (wDt > 0f && wDt < wLife) {
        float wp = wDt / wLife, wk = SmoothCanvas.lifeEnv(wDt, wLife, 0.14f);
        float rMain = 4.0f + 23.0f * SmoothCanvas.easeOut(SmoothCanvas.clamp(wp / 0.52f));
        float rxM = rMain * 1.04f, ryM = rMain * 0.88f, spin = 0.28f * SmoothCanvas.easeOut(wp);
        for (int ri = 0; ri < 14; ri++) {
          // Fourteen steps of 0.4488 rad add up to one full turn, with a small hash jitter in
          // angle and radius.
          float ang = ri * 0.44879895f + spin * 0.5f + SmoothCanvas.hash(450, ri) * 0.20f;
          float rrJit = 0.88f + 0.24f * SmoothCanvas.hash(451, ri);
          float px = fcx + (float) Math.cos(ang) * rxM * rrJit, py = fcy + 0.8f + (float) Math.sin(ang) * ryM * rrJit;
          float pr = (2.6f + 2.2f * SmoothCanvas.hash(452, ri)) * (0.52f + 0.75f * SmoothCanvas.easeOut(wp));
          int body = ri % 3 == 0 ? 0xBAB2A6 : 0x868894;
          ctx.back.dustBillow(px, py, pr, 0x444652, body, 0xBAB2A6, 0xCCD0DA, wk * 0.64f, 460 + ri * 7);
        }
        // The arcs fade within 0.50. Five start angles 1.2566 rad apart cover one turn, each arc
        // spans 0.95 rad, and the even ones also get a gold glow.
        float ak = SmoothCanvas.lifeEnv(wDt, 0.50f, 0.12f);
        if (ak > 0.004f) {
          for (int ai = 0; ai < 5; ai++) {
            float a0 = ai * 1.2566371f + 0.20f + spin;
            ctx.back.taperedArc(fcx, fcy + 0.8f, rxM, ryM, a0, a0 + 0.95f, 0.95f * ak, ai % 2 == 0 ? 0xECEEF4 : 0xCCD0DA, ak * 0.82f, 16);
            if (ai % 2 == 0) ctx.backGlow.taperedArc(fcx, fcy + 0.8f, rxM, ryM, a0, a0 + 0.95f, 1.35f * ak, 0xEED498, ak * 0.42f, 14);
          }
        }
      }
      // 落点的沉降尘场。
      DustFxPrimitives.drawSettlingDustField(ctx, fcx, fcy, dt, 0f, (float) (Math.PI * 2), 8, 46, 1.15f, 480);
    }

    // ---- 溅射目标 ----
    if (ctx.attackHit && t > T_SPLASH) {
      float stSp = t - T_SPLASH;
      // Splash effects last 0.44 after T_SPLASH, and the white silhouette flash runs from 0.38 to
      // 0.50.
      if (stSp < 0.44f) {
        float spP = stSp / 0.44f, spK = SmoothCanvas.lifeEnv(stSp, 0.44f, 0.16f);
        float flA = SmoothCanvas.windowEnv(t, T_SPLASH, 0.50f, 0.015f, 0.09f);
        // The splashMasks, splashX/Y, splashLeft/Top and splashSx/Sy entries are read by the same
        // index as splashTargets, so they must follow its order and hold at least as many entries.
        for (int i = 0; i < ctx.splashTargets.size(); i++) {
          Char st = ctx.splashTargets.get(i);
          SpriteMask sm = ctx.splashMasks.get(i);
          // The flare's angle points from the impact point out to each splash position.
          float rxS = ctx.splashX[i], ryS = ctx.splashY[i], angOut = (float) Math.atan2(ryS - fcy, rxS - fcx);
          // 用受击者的精灵轮廓闪白；精灵不可用时按记录的位置与缩放绘制。
          if (sm != null && flA > 0.004f) {
            // A living target with a sprite is flashed on its live sprite. Otherwise the mask is
            // drawn at the recorded left, top and scale.
            if (st.isAlive() && st.sprite != null) ctx.front.fillSpriteMask(sm, st.sprite, 0xFFFFFF, flA * 0.82f, 0f, 0f);
            else ctx.front.fillSpriteMaskAt(sm, ctx.splashLeft[i], ctx.splashTop[i], ctx.splashSx[i], ctx.splashSy[i], 0xFFFFFF, flA * 0.82f);
          }
          ctx.front.dustBillow(rxS, ryS + 1f, 2.5f + 3.0f * SmoothCanvas.easeOut(spP), 0x444652, 0xBAB2A6, 0xBAB2A6, 0xCCD0DA, spK * 0.64f, 495 + i * 7);
          if (stSp < 0.22f) {
            float fk = SmoothCanvas.lifeEnv(stSp, 0.22f, 0.12f);
            ctx.front.starFlare(rxS, ryS + 0.5f, 4.8f * fk, 2.8f * fk, 0xFFFFFF, fk, angOut, 0.26f * fk + 0.08f);
            ctx.frontGlow.starFlare(rxS, ryS + 0.5f, 6.2f * fk, 3.8f * fk, 0xEED498, fk * 0.72f, angOut, 0.38f * fk + 0.10f);
          }
        }
      }
    }
  }
}
