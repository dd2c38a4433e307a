/*
 * Draws the dust, ink and light layers of melee skill effects as pure functions of time, position
 * and seed, so a caller can redraw every frame from scratch. Each helper reads a DustFxContext for
 * its three SmoothCanvas layers (back, front, frontGlow), the enemy and hero sprite data and
 * shared scratch point buffers. It then issues ellipse, puff, streak, ribbon and diamond calls on
 * those layers. Scatter comes from SmoothCanvas.hash with caller seeds, so equal seeds and times
 * give the same layout. Time windows and envelopes fade pieces in and out, and near-zero alphas
 * are skipped before drawing.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx.dust;

import com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas;

/**
 * Holds only static helpers and the shared palette; the private constructor keeps it from being
 * instantiated.
 */
public final class DustFxPrimitives {

    /**
     * Packed 0xRRGGBB ints passed as the rgb argument of every canvas call below, from the darkest
     * underlay colour to white and one gold accent.
     */
    public static final int C_VOID = 0x0A0B10;
    public static final int C_INK = 0x14141C;
    public static final int C_SOOT = 0x444652;
    public static final int C_ASH = 0x868894;
    public static final int C_SILT = 0xBAB2A6;
    public static final int C_MIST = 0xCCD0DA;
    public static final int C_PEARL = 0xECEEF4;
    public static final int C_WHT = 0xFFFFFF;
    public static final int C_GOLD = 0xEED498;

    private DustFxPrimitives() {
    }

    /**
     * Tints the enemy's silhouette mask with one colour, used for hit flashes and afterimages.
     */
    public static void drawEnemyMask( DustFxContext ctx, SmoothCanvas c, int rgb, float a, float offX, float offY ){
        // Draws only after a landed hit with a captured mask; alphas at or below 0.004 are treated
        // as invisible and skipped.
        if( !ctx.attackHit || ctx.enemyMask == null || a <= 0.004f) return ;
        // While the enemy is alive with a sprite the mask follows the live sprite; otherwise it is
        // placed from the stored left, top and scale, so the flash still shows after the enemy
        // dies or its sprite is gone.
        if( ctx.enemy != null && ctx.enemy.isAlive() && ctx.enemy.sprite != null )
            c.fillSpriteMask( ctx.enemyMask, ctx.enemy.sprite, rgb, a, offX, offY );
        else
            c.fillSpriteMaskAt( ctx.enemyMask, ctx.enemyLeft + offX, ctx.enemyTop + offY,
                    ctx.enemySx, ctx.enemySy, rgb, a );
    }

    /**
     * Flashes the enemy white from hitAt, then lays a two-colour afterimage once stopAt is
     * reached.
     */
    public static void drawSmoothHitFlash( DustFxContext ctx, float t, float hitAt, float stopAt ){
        // The white window runs from hitAt to 0.06 past stopAt, with a short 0.015 rise and 0.06
        // fall.
        float flA = SmoothCanvas.windowEnv( t, hitAt, stopAt + 0.06f, 0.015f, 0.06f );
        if( flA > 0.004f ) drawEnemyMask( ctx, ctx.front, C_WHT, flA * 0.88f, 0, 0 );

        // The afterimage window starts exactly at stopAt and lasts 0.24, so it overlaps the tail
        // of the white flash instead of following a gap.
        float msA = SmoothCanvas.windowEnv( t, stopAt, stopAt + 0.24f, 0.03f, 0.20f );
        if( msA > 0.004f ){
            // The back copy is shifted 1.4 times against the context's dx, dy direction, leaving a
            // dark echo behind the front mist tint.
            drawEnemyMask( ctx, ctx.back, C_ASH, msA * 0.34f, -ctx.dx * 1.4f, -ctx.dy * 1.4f );
            drawEnemyMask( ctx, ctx.front, C_MIST, msA * 0.32f, 0, 0 );
        }
    }

    /**
     * Pulls soot clumps and bright motes inward toward (cx, cy) during the window t0 to t0 + dur;
     * nothing draws outside it.
     */
    public static void drawAmbientGatherDust( DustFxContext ctx, float cx, float cy, float t, float t0,
                                              float dur, int seedBase, float radiusScale, int count ){
        if( t <= t0 || t >= t0 + dur ) return ;
        float gp = (t - t0) / dur;
        // Envelope of two smoothsteps: the rising argument reaches 1 at gp 0.30 and the falling
        // one drops below 1 after gp 0.65.
        float env = SmoothCanvas.smoothstep( gp / 0.30f ) * SmoothCanvas.smoothstep( (1f - gp) / 0.35f );
        if( env > 0.004f ){
            for( int ci = 0; ci < 4; ci++ ){
                // 1.5707964 is a quarter turn, so the four clumps start evenly around the centre
                // and all rotate by 2.2 rad over the window.
                float ang = ci * 1.5707964f + gp * 2.2f + SmoothCanvas.hash( seedBase, ci ) * 0.7f;
                // The clump ring shrinks from 9 * radiusScale toward 35% of it as easeIn(gp)
                // grows.
                float rad = 9f * radiusScale * (1f - SmoothCanvas.easeIn( gp ) * 0.65f);
                float px = cx + (float) Math.cos( ang ) * rad;
                float py = cy + (float) Math.sin( ang ) * rad * 0.72f;
                float pr = (2.6f + 1.8f * SmoothCanvas.hash( seedBase, ci + 10 )) * (0.65f + 0.35f * SmoothCanvas.smoothstep( gp / 0.35f )) * (1f - gp * 0.22f);
                ctx.back.dustBillow( px, py + 1.2f, pr, C_SOOT, C_ASH, C_SILT, C_MIST, env * 0.44f, seedBase + ci * 7 );
            }
        }

        // Motes have staggered starts but all finish at gp = 1.
        for( int i = 0; i < count; i++ ){
            // Example: a hash of 0.5 gives delay 0.16; at gp 0.58 the mote's own progress is (0.58
            // - 0.16) / 0.84 = 0.5.
            float delay = SmoothCanvas.hash( seedBase, i + 60 ) * 0.32f;
            float pi = (gp - delay) / (1f - delay);
            if( pi <= 0 || pi >= 1 ) continue;
            float ma = SmoothCanvas.smoothstep( pi / 0.25f ) * SmoothCanvas.smoothstep( (1f - pi) / 0.30f );
            if( ma <= 0.004f ) continue;
            // Base angles are spread evenly as 2π / count; with count 0 the loop never runs, so
            // this division never happens.
            float a0 = i * (float) (Math.PI * 2 / count) + SmoothCanvas.hash( seedBase, i + 20 ) * 0.45f;
            float r0 = (7.5f + 8.5f * SmoothCanvas.hash( seedBase, i + 40 )) * radiusScale;
            // Each mote spirals inward to 10% of its start radius r0 while turning 2.4 rad.
            float rad = r0 * (1f - SmoothCanvas.easeIn( pi ) * 0.90f);
            float ang = a0 + pi * 2.4f;
            float px = cx + (float) Math.cos( ang ) * rad;
            // Vertical offsets are scaled by 0.72 so the circular paths read as flattened
            // ellipses; the same squash appears throughout with other factors.
            float py = cy + (float) Math.sin( ang ) * rad * 0.72f;
            // Checks run in order, so i % 5 wins over i % 7: mote 0 and mote 35 are silt, while
            // mote 7 and mote 14 are gold.
            int col = i % 5 == 0 ? C_SILT : i % 7 == 0 ? C_GOLD : i % 2 == 0 ? C_MIST : C_ASH;
            // Every third mote becomes a streak from where it was 0.10 progress earlier (clamped
            // at 0) to its current spot, instead of a dot.
            if( i % 3 == 0 ){
                float pp = Math.max( 0, pi - 0.10f );
                float radP = r0 * (1f - SmoothCanvas.easeIn( pp ) * 0.90f);
                float angP = a0 + pp * 2.4f;
                ctx.front.taperedStreak( cx + (float) Math.cos( angP ) * radP, cy + (float) Math.sin( angP ) * radP * 0.72f, px, py, col, ma * 0.78f, 0.34f );
            } else {
                float sz = 0.28f + 0.34f * SmoothCanvas.hash( seedBase, i + 80 );
                ctx.front.ellipseFill( px, py, sz, sz, col, ma * 0.88f );
            }
            // Gold motes (every seventh index not already taken by silt) also get a small glow dot
            // on the frontGlow layer.
            if( i % 7 == 0 )
                ctx.frontGlow.ellipseFill( px, py, 0.55f, 0.55f, C_GOLD, ma * 0.42f );
        }
    }

    /**
     * Draws billowing puffs and scattered motes thrown from (cx, cy) along dirAng; sdt is time
     * since the settle began, and nothing draws before it.
     */
    public static void drawSettlingDustField( DustFxContext ctx, float cx, float cy, float sdt, float dirAng, float spread,
                                              int nPuffs, int nMotes, float speedScale, int seedBase ){
        if( sdt <= 0 ) return ;

        for( int pi = 0; pi < nPuffs; pi++ ){
            // Example puff: hash 0.5 gives a start delay of 0.0275 and a life of 0.56 + 0.12 =
            // 0.68, so the puff shows for sdt between 0.0275 and 0.7075.
            float delay = SmoothCanvas.hash( seedBase, pi + 41 ) * 0.055f;
            float dt = sdt - delay;
            float life = 0.56f + 0.24f * SmoothCanvas.hash( seedBase, pi + 1 );
            if( dt <= 0 || dt >= life ) continue;

            float u = dt / life;
            float k = SmoothCanvas.lifeEnv( dt, life, 0.16f );
            if( k <= 0.004f ) continue;

            // Angles are centred on dirAng: hash minus 0.5 spreads puffs across a fan whose full
            // width is spread.
            float ang = dirAng + (SmoothCanvas.hash( seedBase, pi + 11 ) - 0.5f) * spread;
            // Distance eases out to its full 3.5 to 15 times speedScale; u * 1.15 is clamped, so
            // puffs reach it at about 87% of their life and hold.
            float dist = (3.5f + 11.5f * SmoothCanvas.hash( seedBase, pi + 21 )) * speedScale
                    * SmoothCanvas.easeOut( SmoothCanvas.clamp( u * 1.15f ) );
            float px = cx + (float) Math.cos( ang ) * dist + (float) Math.sin( u * 3f + pi ) * 1.2f;
            // A quick rise of 2.6 that eases out, plus a sinking 2u², makes each puff lift and
            // then settle.
            float py = cy + (float) Math.sin( ang ) * dist * 0.78f - 2.6f * SmoothCanvas.easeOut( u ) + 2.0f * u * u;
            float pr = (2.4f + 2.6f * SmoothCanvas.hash( seedBase, pi + 31 )) * (0.45f + 0.85f * SmoothCanvas.easeOut( u ));

            // Even puffs go on the back layer at alpha 0.58, odd ones on the front at 0.44, so the
            // field spans both depths.
            SmoothCanvas layer = pi % 2 == 0 ? ctx.back : ctx.front;
            int body = pi % 3 == 0 ? C_SILT : C_ASH;
            int hi = pi % 4 == 0 ? C_PEARL : C_MIST;
            layer.dustBillow( px, py, pr, C_SOOT, body, C_SILT, hi, k * (pi % 2 == 0 ? 0.58f : 0.44f), seedBase + pi * 13 );
        }

        for( int mi = 0; mi < nMotes; mi++ ){
            // Motes use their own hash offsets, a larger 0.09 delay spread and a fan 1.25 times
            // wider than the puffs.
            float delay = SmoothCanvas.hash( seedBase, mi + 100 ) * 0.09f;
            float dt = sdt - delay;
            float life = 0.48f + 0.30f * SmoothCanvas.hash( seedBase, mi + 140 );
            if( dt <= 0 || dt >= life ) continue;

            float u = dt / life;
            float fade = SmoothCanvas.lifeEnv( dt, life, 0.14f );
            if( fade <= 0.004f ) continue;

            float ang = dirAng + (SmoothCanvas.hash( seedBase, mi + 180 ) - 0.5f) * (spread * 1.25f);
            float sp = (14.0f + 38.0f * SmoothCanvas.hash( seedBase, mi + 220 )) * speedScale;
            // Closed form of speed decaying as exp(-4.8 dt): travel tends to sp / 4.8. Example: sp
            // 24 at dt 0.2 gives 24 * (1 - e^-0.96) / 4.8 ≈ 3.08, of a maximum of 5.
            float travel = sp * (1f - (float) Math.exp( -dt * 4.8f )) / 4.8f;
            // Sway amplitude is scaled by u, so motes leave in a straight line and wobble more as
            // they age.
            float swayX = (float) Math.sin( dt * 6.5f + mi * 1.3f ) * 1.15f * u;
            float swayY = (float) Math.cos( dt * 5.2f + mi * 0.9f ) * 0.75f * u;
            // Buoyancy lifts by up to 3.8 early on, then a per-mote 4.5 to 8.5 times u² pulls the
            // mote back down.
            float buoy = -3.8f * SmoothCanvas.easeOut( u ) + (4.5f + 4.0f * SmoothCanvas.hash( seedBase, mi + 260 )) * (u * u);

            float px = cx + (float) Math.cos( ang ) * travel + swayX;
            float py = cy + (float) Math.sin( ang ) * travel * 0.85f + buoy + swayY;

            // Ordered cascade: multiples of 9 are gold before the white check, so mote 36 is gold
            // and mote 4 is white.
            int col = mi % 9 == 0 ? C_GOLD : mi % 4 == 0 ? C_WHT : mi % 3 == 0 ? C_SILT : mi % 2 == 0 ? C_MIST : C_ASH;

            // Every sixth mote gets a motion streak early in life; the factor fades as u
            // approaches 0.35 and is zero after.
            float streakK = mi % 6 == 0 ? SmoothCanvas.smoothstep( (0.35f - u) / 0.15f ) : 0f;
            if( streakK > 0.01f ){
                // The streak tail is where the mote was 0.022 s earlier, found with the same
                // travel formula but without sway or buoyancy.
                float dt0 = Math.max( 0, dt - 0.022f );
                float tr0 = sp * (1f - (float) Math.exp( -dt0 * 4.8f )) / 4.8f;
                
                ctx.front.taperedStreak( cx + (float) Math.cos( ang ) * tr0, cy + (float) Math.sin( ang ) * tr0 * 0.85f, px, py, col, fade * streakK * 0.85f, 0.34f * (1f - u) + 0.10f );
            }

            // While a mote is streaking its grain dot is dimmed by up to 65%, so the streak
            // carries the brightness.
            float grainK = 1f - streakK * 0.65f;
            float sz = (0.22f + 0.42f * SmoothCanvas.hash( seedBase, mi + 300 )) * (0.65f + 0.35f * SmoothCanvas.smoothstep( u / 0.15f )) * (1f - u * 0.35f);
            SmoothCanvas layer = mi % 5 == 0 ? ctx.back : ctx.front;
            
            // White and gold grains use 0.88 of the fade, other colours 0.78.
            layer.ellipseFill( px, py, sz, sz, col, fade * grainK * (col == C_WHT || col == C_GOLD ? 0.88f : 0.78f) );
            if( col == C_GOLD )
                ctx.frontGlow.ellipseFill( px, py, 0.55f, 0.55f, C_GOLD, fade * 0.44f );
        }
    }

    /**
     * Draws seven cracks radiating from (cx, cy); grow scales their length and hot chooses a
     * brighter, stronger inner line.
     */
    public static void drawAshFissures( DustFxContext ctx, float cx, float cy, float grow, float alpha, float hot ){
        // Skipped while nearly invisible or while grow is 0.02 or less, before the cracks have any
        // length.
        if( alpha <= 0.004f || grow <= 0.02f ) return ;
        float[] angs = { -0.18f, 0.56f, 1.24f, 2.10f, 2.84f, -2.32f, -1.02f };
        float[] lens = { 12.5f, 10.5f, 9.0f, 11.5f, 11.0f, 10.0f, 9.5f };
        // One three-point buffer is reused for every crack, so each polyline is drawn before the
        // next crack overwrites it.
        float[] xs = new float[3], ys = new float[3];
        for( int i = 0; i < angs.length; i++ ){
            float L = lens[i] * grow;
            float a = angs[i];
            // Even cracks bend one way and odd ones the other: the far point turns by +0.18 or
            // -0.19 rad from the first segment's angle.
            float k1 = i % 2 == 0 ? 0.18f : -0.19f;
            xs[0] = cx;
            ys[0] = cy;
            // The joint sits at 40% of the crack length along the base angle.
            xs[1] = cx + (float) Math.cos( a ) * L * 0.4f;
            ys[1] = cy + (float) Math.sin( a ) * L * 0.4f * 0.74f;
            xs[2] = cx + (float) Math.cos( a + k1 ) * L;
            ys[2] = cy + (float) Math.sin( a + k1 ) * L * 0.74f;
            // A wide ink stroke lies under a thinner bright stroke on the same points.
            ctx.back.polyline( xs, ys, 3, C_INK, alpha * 0.78f, 0.5f );
            // Above hot 0.5 the line switches to the brightest colour, and its alpha rises from
            // 0.32 to 0.90 of alpha as hot goes from 0 to 1.
            ctx.back.polyline( xs, ys, 3, hot > 0.5f ? C_PEARL : C_SILT, alpha * (0.32f + 0.58f * hot), 0.22f );
        }
    }

    /**
     * Two sines with weights 0.65 and 0.35 that move in opposite directions over time; the weights
     * sum to 1, so the result stays in [-1, 1].
     */
    public static float gentleWave( float uWorld, float tNow, float phase ){
        return 0.65f * (float) Math.sin( uWorld * 3.0f - tNow * 4.2f + phase )
                + 0.35f * (float) Math.sin( uWorld * 5.6f + tNow * 2.8f + phase * 1.5f );
    }

    /**
     * Draws one petal as two soft halos and two stacked diamonds; the outer halo always goes on
     * frontGlow, whichever layer is given.
     */
    public static void drawSoftDustPetal( DustFxContext ctx, SmoothCanvas layer, float x, float y, float size, float ang,
                                          float tiltPhase, int colCore, int colHalo, float alpha ){
        if( alpha <= 0.005f || size < 0.25f ) return ;
        // tiltPhase fakes a petal turning in 3D: width is full when cos is ±1 and narrows to 38%
        // when cos is 0.
        float flat = 0.38f + 0.62f * Math.abs( (float) Math.cos( tiltPhase ) );
        float rl = size * 1.35f;
        float rw = size * 0.68f * flat;
        // The halo sizes have floors of 1.0 and 0.55, so tiny petals keep a visible glow.
        ctx.frontGlow.softPuff( x, y, rl * 1.65f, Math.max( 1.0f, rl * 1.25f ), colHalo, alpha * 0.72f );
        layer.softPuff( x, y, rl * 1.05f, Math.max( 0.55f, rw * 1.15f ), colHalo, alpha * 0.60f );
        layer.diamond( x, y, rl * 0.92f, rw * 0.85f, ang, colHalo, alpha * 0.78f );
        layer.diamond( x, y, rl * 0.56f, rw * 0.52f, ang, colCore, alpha * 0.98f );
    }

    /**
     * Scatters petals along dirAng for the window 0 < dt < life; driftAlong and driftUp add an
     * eased overall drift to every petal.
     */
    public static void drawDriftingPetalScatter( DustFxContext ctx, float cx, float cy, float dirAng, float spread, float dt,
                                                 float life, int nPetals, float radiusScale, float driftAlong, float driftUp, int seed ){
        if( dt <= 0 || dt >= life ) return ;
        float dCos = (float) Math.cos( dirAng ), dSin = (float) Math.sin( dirAng );
        for( int i = 0; i < nPetals; i++ ){
            float delay = SmoothCanvas.hash( seed + 1, i ) * 0.09f;
            float fdt = dt - delay;
            // Each petal lives 64% to 100% of life after a delay of up to 0.09, so petals fade out
            // at different times.
            float flife = life * (0.64f + 0.36f * SmoothCanvas.hash( seed + 2, i ));
            if( fdt <= 0 || fdt >= flife ) continue;
            float u = fdt / flife;
            float fa = SmoothCanvas.silkyLife( fdt, flife, 0.14f );
            if( fa <= 0.005f ) continue;

            float ang = dirAng + (SmoothCanvas.hash( seed + 3, i ) - 0.5f) * spread;
            // Speed ranges 32 to 136 times radiusScale; for hash values between 0 and 1, the 0.78
            // power lifts them and favours faster petals.
            float sp = (32.0f + 104.0f * (float) Math.pow( SmoothCanvas.hash( seed + 4, i ), 0.78 )) * radiusScale;
            // Same decaying-speed form as the settling motes, with rate 2.9, so travel approaches
            // sp / 2.9.
            float travel = sp * (1f - (float) Math.exp( -fdt * 2.9f )) / 2.9f;
            float swirl = 1.9f + 2.2f * SmoothCanvas.hash( seed + 5, i );
            float eu = SmoothCanvas.easeOut( u );

            // Swirl wobble grows with u, and the whole petal cloud eases along the direction by
            // driftAlong.
            float px = cx + (float) Math.cos( ang ) * travel + dCos * driftAlong * eu + (float) Math.sin( fdt * swirl + i * 1.6f ) * 2.6f * u;
            float py = cy + (float) Math.sin( ang ) * travel * 0.72f + dSin * driftAlong * eu + driftUp * eu
                    + (float) Math.cos( fdt * (swirl * 0.85f) + i ) * 1.8f * u + 2.2f * u * u;

            // Every fourth petal is a larger hero petal (1.8 to 2.7 base size instead of 0.95 to
            // 1.75) and is drawn brighter.
            boolean isHero = (i % 4 == 0);
            float sz = isHero ? (1.8f + 0.9f * SmoothCanvas.hash( seed + 6, i )) : (0.95f + 0.80f * SmoothCanvas.hash( seed + 6, i ));
            // Size grows from 72% to about 104% early in life, then shrinks by up to 28% as u
            // reaches 1.
            sz *= (0.72f + 0.32f * SmoothCanvas.smootherstep( u / 0.18f )) * (1f - 0.28f * u);

            // Spin direction alternates with index parity so neighbouring petals turn opposite
            // ways.
            float rot = ang + fdt * (1.4f + 2.6f * SmoothCanvas.hash( seed + 7, i )) * (i % 2 == 0 ? 1f : -1f);
            float tilt = fdt * (2.8f + 3.4f * SmoothCanvas.hash( seed + 8, i )) + i * 1.2f;

            int cCore, cHalo;
            // Checks are ordered: index 0 and 6 give white with gold, 3 and 9 white with pearl,
            // other even indices pearl with mist, odd ones pearl with silt.
            if( i % 6 == 0){
                cCore = C_WHT;
                cHalo = C_GOLD;
            } else if( i % 3 == 0){
                cCore = C_WHT;
                cHalo = C_PEARL;
            } else if( i % 2 == 0){
                cCore = C_PEARL;
                cHalo = C_MIST;
            } else {
                cCore = C_PEARL;
                cHalo = C_SILT;
            }

            // Every fifth petal goes on the back layer for depth.
            SmoothCanvas layer = i % 5 == 0 ? ctx.back : ctx.front;
            drawSoftDustPetal( ctx, layer, px, py, sz, rot, tilt, cCore, cHalo, fa * (isHero ? 0.96f : 0.84f) );
        }
    }

    /**
     * Grounds a heavy hit with a dark ground shadow and two side skid streaks, all 5 px below cy
     * and only for 0 < dt < life.
     */
    public static void drawHeavyImpactGrounding( DustFxContext ctx, float cx, float cy, float dt, float life, float scale ){
        if( dt <= 0 || dt >= life ) return ;
        float u = dt / life;
        float env = SmoothCanvas.silkyLife( dt, life, 0.10f );
        if( env <= 0.005f ) return ;

        // The shadow radius grows from 6 to 17.5 times scale over the first 45% of life and then
        // holds.
        float rG = (6.0f + 11.5f * SmoothCanvas.easeOut( SmoothCanvas.clamp( u / 0.45f ) )) * scale;
        ctx.back.softPuff( cx, cy + 5f, rG * 1.40f, rG * 0.46f, C_VOID, env * 0.66f );
        ctx.back.softPuff( cx, cy + 5f, rG * 0.95f, rG * 0.34f, C_SOOT, env * 0.50f );

        // Skid streaks play only during the first half of life, with their own envelope over that
        // half.
        if( dt < life * 0.5f ){
            float ru = SmoothCanvas.easeOut( dt / (life * 0.5f) );
            float ra = SmoothCanvas.silkyLife( dt, life * 0.5f, 0.14f );
            // s is -1 and then +1, mirroring each pair of streaks left and right of the impact.
            for( int s = -1; s <= 1; s += 2 ){
                float sx = cx + s * (3.0f + 4.0f * ru) * scale;
                float tx = cx + s * (10.0f + 10.5f * ru) * scale;
                // Each side draws a wide dark streak, then a thinner silt streak 0.2 higher, and
                // both widths shrink with ra.
                ctx.back.taperedStreak( sx, cy + 5.2f, tx, cy + 4.2f - 1.5f * ru, C_VOID, ra * 0.68f, 1.35f * scale * ra );
                ctx.back.taperedStreak( sx, cy + 5.0f, tx, cy + 4.0f - 1.5f * ru, C_SILT, ra * 0.72f, 0.55f * scale * ra );
            }
        }
    }

    /**
     * Draws a straight brush-stroke blade from (x0, y0) to (x1, y1) in layers: ink underlays, wavy
     * ink edges, broken bright bands, then a glowing core.
     */
    public static void drawHeavyFeibaiBlade( DustFxContext ctx, float x0, float y0, float x1, float y1, float width, float alpha,
                                             float tNow, int seed, boolean goldAccent ){
        if( alpha <= 0.005f ) return ;
        float vx = x1 - x0, vy = y1 - y0;
        // Length is floored at 1e-4 so the normal below never divides by zero for a zero-length
        // blade.
        float L = (float) Math.max( 1e-4f, Math.hypot( vx, vy ) );

        // Unit normal to the blade, used to push ribbon points to either side.
        float bnx = -vy / L, bny = vx / L;
        // The 22 points are written into the context's shared bufX, bufY and bufW, which must hold
        // at least that many entries.
        int nPts = 22;

        ctx.back.taperedStreak( x0, y0 + 0.5f, x1, y1 + 0.5f, C_VOID, alpha * 0.34f, width * 3.15f );
        ctx.back.taperedStreak( x0, y0 + 0.4f, x1, y1 + 0.4f, C_VOID, alpha * 0.78f, width * 2.25f );
        ctx.back.taperedStreak( x0, y0, x1, y1, C_SOOT, alpha * 0.62f, width * 1.75f );

        float[] sides = { -1f, 1f };
        float[] phs = { 0f, 2.2f };
        for( int si = 0; si < 2; si++ ){
            for( int k = 0; k < nPts; k++ ){
                float u = k / (float) (nPts - 1);
                float wv = gentleWave( L * u * 0.12f, tNow, phs[si] + seed * 0.1f );
                // Edge offset shrinks from 0.90 to 0.58 of width toward the tip and wobbles by
                // ±0.26 from gentleWave, giving ragged edges.
                float off = sides[si] * width * (0.58f + 0.32f * (1f - u) + 0.26f * wv);
                ctx.bufX[k] = x0 + vx * u + bnx * off;
                ctx.bufY[k] = y0 + vy * u + bny * off;
                // Width follows sin(πu)^0.65 with a 0.05 floor, so the ribbon pinches at both ends
                // but stays fuller than a plain sine in the middle.
                ctx.bufW[k] = Math.max( 0.05f, width * 0.88f * (float) Math.pow( Math.sin( u * Math.PI ), 0.65 ) );
            }
            // Each ribbon is drawn straight after its fill because the next pass overwrites the
            // same buffers.
            ctx.back.taperedRibbon( ctx.bufX, ctx.bufY, ctx.bufW, nPts, C_VOID, alpha * 0.54f );
        }

        float[] latMs = { -0.42f, 0.42f };
        int[] bCols = { C_SILT, C_PEARL };
        float[] wMs = { 0.38f, 0.42f };
        for( int bi = 0; bi < 2; bi++ ){
            for( int k = 0; k < nPts; k++ ){
                float u = k / (float) (nPts - 1);
                // gap cycles along the blade, so band widths swing between 45% and 120% of their
                // base and the bands look broken like dry-brush strokes.
                float gap = 0.52f + 0.48f * (float) Math.sin( L * u * 0.40f + seed + bi * 2f );
                float off = latMs[bi] * width * 0.78f;
                ctx.bufX[k] = x0 + vx * u + bnx * off;
                ctx.bufY[k] = y0 + vy * u + bny * off;
                ctx.bufW[k] = width * wMs[bi] * (float) Math.sin( u * Math.PI ) * (0.45f + 0.75f * gap);
            }
            ctx.front.taperedRibbon( ctx.bufX, ctx.bufY, ctx.bufW, nPts, bCols[bi], alpha * 0.88f );
        }

        // goldAccent only changes the glow colour, from mist to gold.
        ctx.frontGlow.taperedStreak( x0, y0, x1, y1, goldAccent ? C_GOLD : C_MIST, alpha * 0.78f, width * 2.35f );
        ctx.front.taperedStreak( x0, y0, x1, y1, C_PEARL, alpha * 0.98f, width * 1.15f );
        // The white core starts 8% along the blade, keeping the tail end softer.
        ctx.front.taperedStreak( x0 + vx * 0.08f, y0 + vy * 0.08f, x1, y1, C_WHT, alpha, width * 0.55f );
    }

    /**
     * Draws a curved brush stroke along an ellipse arc from aTail to aHead, rotated by rot about
     * (cx, cy), in the same layered style as the straight blade.
     */
    public static void drawHeavyFeibaiArc( DustFxContext ctx, float cx, float cy, float rx, float ry, float aTail, float aHead,
                                           float width, float alpha, float tNow, int seed, float rot, boolean goldAccent ){
        // Arcs shorter than 0.05 rad are skipped.
        if( alpha <= 0.005f || Math.abs( aHead - aTail ) < 0.05f ) return ;
        float caR = (float) Math.cos( rot ), saR = (float) Math.sin( rot );
        // 44 points per ribbon, so the shared buffers must hold at least 44 entries.
        int nPts = 44;

        // Four underlay ribbons; each column of these arrays configures one layer: radial bias,
        // width, colour, alpha, turbulence and wave phase.
        float[] radBias = { -0.58f, -0.46f, -0.18f, 0.20f };
        float[] wMuls = { 1.95f, 1.42f, 1.12f, 0.50f };
        int[] cols = { C_VOID, C_VOID, C_SOOT, C_ASH };
        float[] aMuls = { 0.38f, 0.86f, 0.72f, 0.44f };
        float[] turbMs = { 0.44f, 0.36f, 0.28f, 0.38f };
        float[] phs = { 0.3f, 0.0f, 1.9f, 3.6f };

        for( int li = 0; li < 4; li++ ){
            for( int k = 0; k < nPts; k++ ){
                float u = k / (float) (nPts - 1);
                float ang = aTail + (aHead - aTail) * u;
                float wv = gentleWave( ang, tNow, phs[li] + seed * 0.1f );
                // billow goes from 1 at the tail to 0 at the head, so turbulence ruffles the tail
                // and leaves the leading edge clean.
                float billow = (float) Math.pow( 1f - u, 0.9 );
                float dr = (radBias[li] + wv * turbMs[li] * billow) * width;
                float lx = (float) Math.cos( ang ) * (rx + dr);
                // The radial shift is applied at 80% on the y radius, keeping the ribbon's offset
                // proportionate on flattened ellipses.
                float ly = (float) Math.sin( ang ) * (ry + dr * 0.80f);
                // Standard 2D rotation of the local point by rot.
                ctx.bufX[k] = cx + lx * caR - ly * saR;
                ctx.bufY[k] = cy + lx * saR + ly * caR;
                // Width is zero at both ends and weighted toward the head: the factor rises from
                // 0.48 at the tail to 1.13 at the head.
                float taper = (float) Math.pow( Math.sin( u * Math.PI ), 0.62 ) * (0.48f + 0.65f * u);
                ctx.bufW[k] = Math.max( 0.06f, width * wMuls[li] * taper );
            }
            ctx.back.taperedRibbon( ctx.bufX, ctx.bufY, ctx.bufW, nPts, cols[li], alpha * aMuls[li] );
        }

        float[] offRs = { -0.34f, 0.08f };
        int[] bCols = { C_SILT, C_PEARL };
        float[] bAs = { 0.74f, 0.90f };
        for( int bi = 0; bi < 2; bi++ ){
            for( int k = 0; k < nPts; k++ ){
                float u = k / (float) (nPts - 1);
                float ang = aTail + (aHead - aTail) * u;
                // The two bright bands break up at different angular frequencies (7 and 9.5), so
                // their gaps don't line up.
                float gap = 0.5f + 0.5f * (float) Math.sin( ang * (7.0f + bi * 2.5f) + seed );
                float taper = (float) Math.pow( Math.sin( u * Math.PI ), 0.62 ) * (0.45f + 0.68f * u);
                float lx = (float) Math.cos( ang ) * (rx + offRs[bi] * width * 0.58f);
                float ly = (float) Math.sin( ang ) * (ry + offRs[bi] * width * 0.46f);
                ctx.bufX[k] = cx + lx * caR - ly * saR;
                ctx.bufY[k] = cy + lx * saR + ly * caR;
                ctx.bufW[k] = width * 0.25f * taper * (0.4f + 0.8f * gap);
            }
            ctx.front.taperedRibbon( ctx.bufX, ctx.bufY, ctx.bufW, nPts, bCols[bi], alpha * bAs[bi] );
        }

        // Three crescents step outward in radius and inward in width; the white one starts 14%
        // along the arc so the tail stays dim.
        ctx.frontGlow.crescentArc( cx, cy, rx + width * 0.14f, ry + width * 0.11f, aTail, aHead, width * 0.96f, goldAccent ? C_GOLD : C_MIST, alpha * 0.80f, 32, 0.78f, rot );
        ctx.front.crescentArc( cx, cy, rx + width * 0.18f, ry + width * 0.14f, aTail, aHead, width * 0.58f, C_PEARL, alpha * 0.98f, 40, 0.80f, rot );
        ctx.front.crescentArc( cx, cy, rx + width * 0.28f, ry + width * 0.22f, aTail + (aHead - aTail) * 0.14f, aHead, width * 0.28f, C_WHT, alpha, 34, 0.82f, rot );

        // A thin outline inside the arc by 0.72 and 0.58 of width, over the same 14%-onward span,
        // marks the inner edge.
        ctx.front.ellipseOutline( cx, cy, rx - width * 0.72f, ry - width * 0.58f, goldAccent ? C_GOLD : C_MIST, alpha * 0.74f, 0.32f, 34,
                aTail + (aHead - aTail) * 0.14f, aHead, rot );
    }

    /**
     * Draws a long diamond cut along cutAng with six shorter rays fanning around it, all centred
     * on (cx, cy).
     */
    public static void drawSculptedStarburstCut( DustFxContext ctx, float cx, float cy, float cutAng, float scale, float alpha ){
        if( alpha <= 0.005f ) return ;
        float lCut = 54f * scale;
        // Width is multiplied by alpha, so the cut thins as it fades while its length stays at 54
        // times scale.
        float wCut = 1.65f * scale * alpha;

        ctx.back.diamond( cx, cy, lCut * 1.05f, wCut * 3.15f, cutAng, C_VOID, alpha * 0.38f );
        ctx.front.diamond( cx, cy, lCut * 1.02f, wCut * 2.25f, cutAng, C_VOID, alpha * 0.80f );
        ctx.frontGlow.diamond( cx, cy, lCut * 1.00f, wCut * 3.25f, cutAng, C_GOLD, alpha * 0.90f );
        ctx.front.diamond( cx, cy, lCut * 0.98f, wCut * 1.56f, cutAng, C_PEARL, alpha * 0.98f );
        ctx.front.diamond( cx, cy, lCut * 1.00f, wCut * 0.88f, cutAng, C_WHT, alpha );

        // The ray arrays are read by the same index, so they must keep equal lengths.
        float[] aOffs = { 0f, 0.46f, 1.38f, 2.42f, -0.52f, -1.45f };
        float[] rLens = { 19f, 12.2f, 14.8f, 10.6f, 13.2f, 15.8f };
        float[] rWs = { 2.40f, 1.65f, 1.95f, 1.55f, 1.75f, 2.05f };
        for( int i = 0; i < aOffs.length; i++ ){
            float a = cutAng + aOffs[i];
            ctx.frontGlow.diamond( cx, cy, rLens[i] * scale * 1.25f, rWs[i] * scale * 1.55f * alpha, a, C_GOLD, alpha * 0.65f );
            ctx.front.diamond( cx, cy, rLens[i] * scale, rWs[i] * scale * alpha, a, C_PEARL, alpha * 0.94f );
            ctx.front.diamond( cx, cy, rLens[i] * scale * 0.75f, rWs[i] * scale * 0.56f * alpha, a, C_WHT, alpha );
        }
    }

    /**
     * Charges a scythe strike between t0 and t1: a dark pool and clumps contract, wisps rise,
     * bright motes spiral in, and a star glint flashes near t1.
     */
    public static void drawPureInkScytheCharge( DustFxContext ctx, float cx, float cy, float t, float t0, float t1 ){
        // The envelope lasts until 0.08 after t1 so the charge overlaps the strike, while gp is
        // clamped to [0, 1] for the shapes.
        float env = SmoothCanvas.silkyEnv( t, t0, t1 + 0.08f, 0.10f, 0.08f );
        if( env <= 0.004f ) return ;
        float gp = SmoothCanvas.clamp( (t - t0) / (t1 - t0) );

        // The pool shrinks from radius 19 to 52% of it as the charge completes.
        float rPool = 19f * (1f - SmoothCanvas.easeIn( gp ) * 0.48f);
        ctx.back.softPuff( cx, cy + 3.5f, rPool * 1.45f, rPool * 0.62f, C_VOID, env * (0.55f + 0.30f * gp) );
        ctx.back.softPuff( cx, cy + 1.2f, rPool * 1.10f, rPool * 0.85f, C_VOID, env * (0.48f + 0.28f * gp) );
        ctx.back.softPuff( cx, cy + 0.5f, rPool * 0.78f, rPool * 0.62f, C_SOOT, env * 0.42f );

        // Fixed seeds (751 and up) make this pattern identical on every cast; 0.62831855 is a
        // tenth of a turn, spacing the ten clumps evenly.
        for( int ci = 0; ci < 10; ci++ ){
            float ang = ci * 0.62831855f + SmoothCanvas.hash( 751, ci ) * 0.45f + gp * 0.55f;
            float rStart = 12.5f + 10.5f * SmoothCanvas.hash( 752, ci );
            float rad = rStart * (1f - SmoothCanvas.easeIn( gp ) * 0.78f);
            float px = cx + (float) Math.cos( ang ) * rad;
            float py = cy + 1.0f + (float) Math.sin( ang ) * rad * 0.60f - SmoothCanvas.easeOut( gp ) * 1.8f;
            float pr = (3.5f + 2.6f * SmoothCanvas.hash( 753, ci )) * (0.70f + 0.42f * SmoothCanvas.smootherstep( gp / 0.45f )) * (1f - 0.22f * gp);
            // Every third clump goes to the front at alpha 0.42, others to the back at 0.64; index
            // 2, 5 and 8 use soot instead of void.
            SmoothCanvas layer = ci % 3 == 0 ? ctx.front : ctx.back;
            int col = ci % 3 == 2 ? C_SOOT : C_VOID;
            layer.softPuff( px, py, pr * 1.25f, pr * 0.90f, col, env * (layer == ctx.back ? 0.64f : 0.42f) );
            // Even clumps get a faint ash highlight offset up and left.
            if( ci % 2 == 0 ) ctx.back.softPuff( px - 0.5f, py - 0.6f, pr * 0.68f, pr * 0.52f, C_ASH, env * 0.24f );
        }

        // Four wisps in a row centred on cx, 3.2 apart, rise by up to 7 px as gp eases out.
        for( int wi = 0; wi < 4; wi++ ){
            float wx = cx + (wi - 1.5f) * 3.2f;
            float wy = cy - 2.0f - SmoothCanvas.easeOut( gp ) * (4.5f + 2.5f * SmoothCanvas.hash( 756, wi ));
            float wr = (2.4f + 1.4f * SmoothCanvas.hash( 757, wi )) * (1f - 0.30f * gp);
            ctx.back.softPuff( wx, wy, wr * 0.85f, wr * 1.45f, C_VOID, env * 0.54f );
        }

        for( int i = 0; i < 24; i++ ){
            float delay = SmoothCanvas.hash( 760, i ) * 0.34f;
            // Same staggered start as the ambient gather: a delay of up to 0.34, with every mote
            // ending at gp = 1.
            float pi = (gp - delay) / (1f - delay);
            if( pi <= 0 || pi >= 1 ) continue;
            float ma = SmoothCanvas.silkyLife( pi, 1, 0.25f );
            // 0.2617994 is a twenty-fourth of a turn, one slot per mote.
            float ang = i * 0.2617994f + SmoothCanvas.hash( 761, i ) * 0.30f + pi * 0.35f;
            float r0 = 13.5f + 17.0f * SmoothCanvas.hash( 762, i );
            float rad = r0 * (1f - SmoothCanvas.easeIn( pi ) * 0.92f);
            float px = cx + (float) Math.cos( ang ) * rad;
            float py = cy - 0.5f + (float) Math.sin( ang ) * rad * 0.68f;
            // Every fourth mote is gold, other multiples of 3 white, the rest pearl; gold ones
            // also glow on frontGlow.
            int col = i % 4 == 0 ? C_GOLD : i % 3 == 0 ? C_WHT : C_PEARL;
            float sz = (0.36f + 0.42f * SmoothCanvas.hash( 763, i )) * (1f - 0.30f * pi);
            ctx.front.ellipseFill( px, py, sz, sz, col, ma * 0.92f );
            if( col == C_GOLD ) ctx.frontGlow.ellipseFill( px, py, 0.75f, 0.75f, C_GOLD, ma * 0.52f );
        }

        // The glint window spans 0.10 before to 0.04 after t1, and its size, alpha and thickness
        // all scale with glintA.
        float glintA = SmoothCanvas.silkyEnv( t, t1 - 0.10f, t1 + 0.04f, 0.05f, 0.04f );
        if( glintA > 0.005f ){
            // Shifted by twice the context's dx so the flare leads slightly in that direction.
            ctx.front.starFlare( cx + ctx.dx * 2f, cy - 1.5f, 10f * glintA, 4f * glintA, C_WHT, glintA, 0f, 0.36f * glintA + 0.06f );
            ctx.frontGlow.starFlare( cx + ctx.dx * 2f, cy - 1.5f, 13f * glintA, 5.2f * glintA, C_GOLD, glintA * 0.88f, 0f, 0.52f * glintA + 0.08f );
        }
    }

    /**
     * Draws an arched ribbon from the weave point to the hero, then two fading hero silhouettes
     * along it; t is time since the weave started.
     */
    public static void drawWeaveRibbon( DustFxContext ctx, float t ){
        // Visible only between t 0 and 0.36.
        float va = SmoothCanvas.silkyEnv( t, 0f, 0.36f, 0.03f, 0.24f );
        if( va <= 0.004f ) return ;
        // The ribbon extends from the weave point and reaches the hero at t 0.15.
        float ext = SmoothCanvas.easeOut( SmoothCanvas.clamp( t / 0.15f ) );

        float wvx = ctx.hx - ctx.weaveX, wvy = ctx.hy - ctx.weaveY;
        float wDist = (float) Math.hypot( wvx, wvy );
        // Points closer than 2 apart draw nothing, including the silhouettes.
        if( wDist < 2.0f ) return ;
        // Arch height is 30% of the distance, capped at 12.2: 20 apart gives 6, and 50 apart gives
        // 12.2.
        float arch = Math.min( 12.2f, wDist * 0.30f );

        // Thirty points are written into the six shared buffers, which must hold at least 30
        // entries.
        int n = 30;
        for( int k = 0; k < n; k++ ){
            float f = k / (float) (n - 1);
            float u = f * ext;
            float lift = (float) Math.sin( u * Math.PI ) * arch;
            // The arch bulges along the context's up vector.
            ctx.bufX[k] = ctx.weaveX + wvx * u + ctx.upX * lift;
            ctx.bufY[k] = ctx.weaveY + wvy * u + ctx.upY * lift;
            // The dark shadow ribbon uses a copy of the y values moved 1.1 down, keeping bufY free
            // for the bright layers.
            ctx.bufYOff[k] = ctx.bufY[k] + 1.1f;
            // Width follows the full-length fraction f, not the extended u, so the taper shape
            // stays fixed while the ribbon grows.
            float w = 1.95f * (float) Math.sin( f * Math.PI ) * va;
            ctx.bufW[k] = w;
            ctx.bufW2[k] = w * 2.15f;
            ctx.bufW3[k] = w * 0.45f;
            ctx.bufCoreW[k] = w * 1.65f;
        }
        ctx.back.taperedRibbon( ctx.bufX, ctx.bufYOff, ctx.bufW2, n, C_VOID, va * 0.84f );
        ctx.front.taperedRibbon( ctx.bufX, ctx.bufY, ctx.bufW, n, C_PEARL, va * 0.96f );
        ctx.front.taperedRibbon( ctx.bufX, ctx.bufY, ctx.bufW3, n, C_WHT, va );
        ctx.frontGlow.taperedRibbon( ctx.bufX, ctx.bufY, ctx.bufCoreW, n, C_MIST, va * 0.54f );

        // The silhouette step below needs the hero mask; without it only the ribbon is drawn.
        if( ctx.heroMask == null ) return ;

        float[] us = { 0.26f, 0.60f };
        for( int gi = 0; gi < 2; gi++ ){
            // Each silhouette fades over 0.28, the second starting 0.03 later.
            float ga = SmoothCanvas.silkyLife( t - gi * 0.03f, 0.28f, 0.16f );
            if( ga <= 0.008f ) continue;
            float u = us[gi];
            float lift = (float) Math.sin( u * Math.PI ) * arch;
            // The silhouette is placed at 26% or 60% along the arch and shifted back by half the
            // hero size so the mask is centred on that point.
            float gx = ctx.weaveX + wvx * u + ctx.upX * lift - ctx.heroHalfW;
            float gy = ctx.weaveY + wvy * u + ctx.upY * lift - ctx.heroHalfH;
            ctx.back.fillSpriteMaskAt( ctx.heroMask, gx, gy, ctx.heroSx, ctx.heroSy, gi == 0 ? C_MIST : C_PEARL, ga * 0.42f );
        }
    }

    /**
     * Draws a chain between two points, alternating flat oval links and edge-on bar links, onto
     * the given target and glow layers.
     */
    public static void drawHeavyChainSegment( DustFxContext ctx, SmoothCanvas target, SmoothCanvas glowLayer, float x0, float y0, float x1, float y1,
                                              float alpha, float linkStep, int phaseOff ){
        if( alpha <= 0.004f ) return ;
        float vx = x1 - x0, vy = y1 - y0;
        float L = (float) Math.hypot( vx, vy );
        // Segments shorter than 1 draw nothing.
        if( L < 1.0f ) return ;
        float ux = vx / L, uy = vy / L;
        float ang = (float) Math.atan2( vy, vx );
        // At least one link; otherwise one per linkStep, centred in equal slots. Example: L 10 and
        // linkStep 4 give 2 links at 25% and 75%.
        int nLinks = Math.max( 1, (int) (L / linkStep) );
        for( int i = 0; i < nLinks; i++ ){
            float u = (i + 0.5f) / nLinks;
            float cx = x0 + vx * u, cy = y0 + vy * u;
            // phaseOff shifts the flat/edge-on alternation so consecutive segments can keep the
            // pattern continuous.
            boolean isFlat = ((i + phaseOff) & 1) == 0;
            if( isFlat ){
                // The oval uses a dark outline 0.3 lower, a mist glow, an ash body, then a pearl
                // highlight over a partial arc only.
                target.ellipseOutline( cx, cy + 0.3f, 2.35f, 1.38f, C_VOID, alpha * 0.90f, 1.38f, 12, 0f, (float) (Math.PI * 2), ang );
                glowLayer.ellipseOutline( cx, cy, 2.35f, 1.38f, C_MIST, alpha * 0.44f, 1.15f, 10, 0f, (float) (Math.PI * 2), ang );
                target.ellipseOutline( cx, cy, 2.35f, 1.38f, C_ASH, alpha * 0.94f, 0.90f, 12, 0f, (float) (Math.PI * 2), ang );
                target.ellipseOutline( cx, cy - 0.15f, 2.25f, 1.25f, C_PEARL, alpha * 0.98f, 0.48f, 10, -2.6703537f, -0.31415927f, ang );
            } else {
                // Edge-on links are a 3.8-long bar along the segment, drawn as dark, soot and
                // white lines stacked from bottom to top.
                float lx0 = cx - ux * 1.9f, ly0 = cy - uy * 1.9f;
                float lx1 = cx + ux * 1.9f, ly1 = cy + uy * 1.9f;
                target.line( lx0, ly0 + 0.3f, lx1, ly1 + 0.3f, C_VOID, alpha * 0.90f, 1.55f );
                target.line( lx0, ly0, lx1, ly1, C_SOOT, alpha * 0.95f, 1.10f );
                target.line( lx0, ly0 - 0.12f, lx1, ly1 - 0.12f, C_WHT, alpha * 0.98f, 0.45f );
            }
        }
    }

    /**
     * A smaller, seeded version of the scythe charge: a pool, seven clumps and fourteen motes, all
     * scaled by scale.
     */
    public static void drawPureInkSmallGather( DustFxContext ctx, float cx, float cy, float t, float t0, float t1, float scale, int seed ){
        float env = SmoothCanvas.silkyEnv( t, t0, t1 + 0.05f, 0.06f, 0.06f );
        if( env <= 0.004f ) return ;
        // The span is floored at 1e-4, so t0 equal to t1 does not divide by zero.
        float gp = SmoothCanvas.clamp( (t - t0) / Math.max( 1e-4f, t1 - t0 ) );

        float rPool = 14f * scale * (1f - SmoothCanvas.easeIn( gp ) * 0.55f);
        ctx.back.softPuff( cx, cy + 2.0f, rPool * 1.25f, rPool * 0.65f, C_VOID, env * (0.48f + 0.28f * gp) );
        ctx.back.softPuff( cx, cy + 0.5f, rPool * 0.85f, rPool * 0.60f, C_SOOT, env * 0.38f );

        // 0.8975979 is a seventh of a turn, one slot per clump; even clumps are void and odd ones
        // soot.
        for( int ci = 0; ci < 7; ci++ ){
            float ang = ci * 0.8975979f + SmoothCanvas.hash( seed, ci ) * 0.5f + gp * 0.6f;
            float rStart = (9.5f + 8.0f * SmoothCanvas.hash( seed + 1, ci )) * scale;
            float rad = rStart * (1f - SmoothCanvas.easeIn( gp ) * 0.80f);
            float px = cx + (float) Math.cos( ang ) * rad;
            float py = cy + (float) Math.sin( ang ) * rad * 0.68f;
            float pr = (2.8f + 1.8f * SmoothCanvas.hash( seed + 2, ci )) * scale * (1f - 0.25f * gp);
            ctx.back.softPuff( px, py, pr * 1.15f, pr * 0.85f, ci % 2 == 0 ? C_VOID : C_SOOT, env * 0.54f );
        }

        // 0.44879895 below is a fourteenth of a turn; the motes use the same staggered start and
        // colour rules as the larger charge.
        for( int i = 0; i < 14; i++ ){
            float delay = SmoothCanvas.hash( seed + 5, i ) * 0.32f;
            float pi = (gp - delay) / (1f - delay);
            if( pi <= 0 || pi >= 1 ) continue;
            float ma = SmoothCanvas.silkyLife( pi, 1, 0.25f );
            float ang = i * 0.44879895f + SmoothCanvas.hash( seed + 6, i ) * 0.4f + pi * 0.4f;
            float rad = (11f + 13f * SmoothCanvas.hash( seed + 7, i )) * scale * (1f - SmoothCanvas.easeIn( pi ) * 0.92f);
            float px = cx + (float) Math.cos( ang ) * rad;
            float py = cy + (float) Math.sin( ang ) * rad * 0.72f;
            int col = i % 4 == 0 ? C_GOLD : i % 3 == 0 ? C_WHT : C_PEARL;
            float sz = (0.32f + 0.34f * SmoothCanvas.hash( seed + 8, i )) * (1f - 0.25f * pi);
            ctx.front.ellipseFill( px, py, sz, sz, col, ma * 0.90f );
            if( col == C_GOLD ) ctx.frontGlow.ellipseFill( px, py, 0.65f, 0.65f, C_GOLD, ma * 0.48f );
        }
    }

    /**
     * Draws a small thrown blade at (x, y) pointing along ang, with a long trailing streak behind
     * it.
     */
    public static void drawDustDagger( DustFxContext ctx, float x, float y, float ang, float length, float width, float alpha,
                                       int colBlade, boolean isGold ){
        if( alpha <= 0.005f ) return ;
        float ca = (float) Math.cos( ang ), sa = (float) Math.sin( ang );
        // The trail runs from 1.65 times length behind the centre to 0.55 times length ahead:
        // length 10 gives a 22-long streak.
        float tailX = x - ca * length * 1.65f, tailY = y - sa * length * 1.65f;
        float tipX = x + ca * length * 0.55f, tipY = y + sa * length * 0.55f;

        ctx.back.taperedStreak( tailX, tailY + 0.3f, tipX, tipY + 0.3f, C_VOID, alpha * 0.88f, width * 2.15f );
        // Gold daggers glow wider and brighter than mist ones.
        ctx.frontGlow.taperedStreak( tailX, tailY, tipX, tipY, isGold ? C_GOLD : C_MIST, alpha * (isGold ? 0.65f : 0.44f),
                width * (isGold ? 2.0f : 1.6f) );
        // The coloured streak stops at the centre so the diamond head stays distinct.
        ctx.front.taperedStreak( tailX, tailY, x, y, colBlade, alpha * 0.86f, width * 0.88f );
        ctx.front.diamond( x, y, length * 0.58f, width * 0.92f, ang, C_VOID, alpha * 0.90f );
        ctx.front.diamond( x, y, length * 0.52f, width * 0.62f, ang, colBlade, alpha * 0.98f );
        // The white core is nudged 8% of length forward toward the tip.
        ctx.front.diamond( x + ca * length * 0.08f, y + sa * length * 0.08f, length * 0.34f, width * 0.30f, ang, C_WHT, alpha );
    }
}
