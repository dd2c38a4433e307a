package com.obletra.shatteredpixeldungeon.effects;

/**
 * Pure timing math for the thread-spool ultimate. All times are seconds since the effect start.
 *
 * <p>The beats: strings shoot out to the targets, then three {@link #TUGS tugs} pull them in.
 * {@link #T_FLOW}: oil flows toward the hand. {@link #T_TAUT}: the strings go taut.
 * {@link #T_FREEZE}: string motion freezes. {@link #T_SNAP}: the strings snap and the spool
 * shrinks away. {@link #T_SPEAR}: spears erupt under the feet and shards burst.
 * {@link #T_SINK}: the spears sink.
 */
public final class ThreadSpoolUltTimeline {

	/** Instantiation locked: this class is only {@code static} constants and pure math. */
	private ThreadSpoolUltTimeline() {}

	/** Total length of the moment. */
	public static final float DURATION = 2.8f;

	/** Tug times: the spool's three growls. */
	public static final float[] TUGS = { 0.40f, 0.62f, 0.82f };

	/** Oil starts flowing toward the hand. */
	public static final float T_FLOW = 0.90f;

	/** The strings go fully taut. */
	public static final float T_TAUT = 1.00f;

	/** Full-taut freeze-frame. */
	public static final float T_FREEZE = 1.25f;

	/** The strings snap and the spool shrinks away. */
	public static final float T_SNAP = 1.40f;

	/** Spears erupt; shards burst. */
	public static final float T_SPEAR = 1.42f;

	/** Spears sink into the ground. */
	public static final float T_SINK = 2.20f;

	/** Camera returns; the vignette fades out from here. */
	public static final float T_CAMERA_BACK = 2.30f;

	/** First string grows from here. */
	public static final float SHOOT_START = 0.04f;

	/** Each string grows over this long. */
	public static final float SHOOT_TIME = 0.07f;

	/** Stagger between successive strings' shooting. */
	public static final float STAGGER = 0.05f;

	/** Cap on the total stagger across all strings. */
	public static final float MAX_STAGGER_TOTAL = 0.28f;

	/** Base sag per tug level. */
	private static final float[] BASE_SAG = { 4f, 2.5f, 1.2f, 0.5f };

	/** Clamp to [0,1]. */
	public static float clamp01( float v ) {
		return v < 0 ? 0 : (v > 1 ? 1 : v);
	}

	/** Ease-out cubic. */
	public static float easeOut( float t ) {
		t = clamp01( t );
		float k = 1 - t;
		return 1 - k * k * k;
	}

	/** Ease-in cubic. */
	public static float easeIn( float t ) {
		t = clamp01( t );
		return t * t * t;
	}

	/** The shared stagger for {@code i} of {@code n} shooters, capped by the whole-volley budget. */
	public static float stagger( int i, int n ) {
		// With fewer than two shooters there is no stagger, which also avoids dividing by zero.
		if( n <= 1 ) return 0;
		// For example, n = 8 gives min(0.05, 0.28/7 = 0.04), so the last string starts 0.28 s
		// after the first; n = 4 stays at 0.05 each, 0.15 in total.
		return Math.min( STAGGER, MAX_STAGGER_TOTAL / (n - 1) ) * i;
	}

	/** Start time of string {@code i}: staggered, capped for big volleys. */
	public static float shootStart( int i, int n ) {
		return SHOOT_START + stagger( i, n );
	}

	/** Grow fraction of string {@code i} at time {@code t} ([0,1]). */
	public static float shootGrow( float t, int i, int n ) {
		return clamp01( (t - shootStart( i, n )) / SHOOT_TIME );
	}

	/** How many tugs have landed by {@code t}: 0..3. */
	public static int tugLevel( float t ) {
		int lvl = 0;
		for( float tt : TUGS ) if( t >= tt ) lvl++;
		return lvl;
	}

	/** Seconds since the most recent landed tug (large if none yet). */
	public static float sinceTug( float t ) {
		// The 9 s sentinel exceeds DURATION, so tugSnap is effectively 0 before the first tug.
		float best = 9f;
		for( float tt : TUGS ) if( t >= tt ) best = Math.min( best, t - tt );
		return best;
	}

	/** Per-tug snap: 1 at each tug, decaying quickly. */
	public static float tugSnap( float t ) {
		return (float) Math.exp( -sinceTug( t ) * 16f );
	}

	/** Static base sag for a tug level (0..3). */
	public static float baseSag( int lvl ) {
		// Levels outside 0..3 are clamped instead of indexing out of the table.
		return BASE_SAG[Math.max( 0, Math.min( 3, lvl ) )];
	}

	public static float stringSag( float t, float st ) {
		if( t >= T_TAUT ) return 0f; // taut: no sag from here on
		// Sag drops to 0 at each tug and recovers as the snap decays, toward a base that shrinks
		// from 4 to 0.5 px.
		float sag = baseSag( tugLevel( t ) ) * (1f - tugSnap( t ));
		if( t > st + SHOOT_TIME ) { // quiver after the string has shot (not while growing)
			sag += 2f * (float) Math.exp( -(t - st - SHOOT_TIME) * 20f );
		}
		return sag;
	}

	/** String glow: dim at first, brighter with every tug, full once taut. */
	public static float stringGlow( float t ) {
		if( t >= T_TAUT ) return 1f;
		// For example, level 2 gives about 0.53, plus up to 0.2 just after a tug.
		return tugLevel( t ) / 3f * 0.8f + 0.2f * tugSnap( t );
	}

	/** The settling into full taut. */
	public static float stringTaut( float t ) {
		return t >= T_TAUT ? easeOut( (t - T_TAUT) / 0.08f ) : 0f;
	}

	/** Flash within the last tug's snap only — NOT a held-white string. */
	public static float stringFlash( float t ) {
		return tugLevel( t ) > 0 ? tugSnap( t ) : 0f;
	}

	/** String tremble: grows with the tugs; from taut on a steady tremble, lower after the freeze. */
	public static float stringTremble( float t ) {
		if( t >= T_TAUT ) {
			return t < T_FREEZE ? 0.9f : 0.5f;
		}
		return 0.15f + 0.2f * tugLevel( t ) * (1f - tugSnap( t ));
	}

	/** Oil flowing toward the hand, from {@link #T_FLOW}. */
	public static float stringFlow( float t ) {
		// The literal 0.90 equals T_FLOW, and the two must change together.
		return t >= 0.90f ? easeOut( (t - 0.90f) / 0.35f ) : 0f;
	}

	/** Time frozen at the freeze instant. */
	public static float frozenTime( float t ) {
		return Math.min( t, T_FREEZE );
	}

	/** Snapback curve in [0,1] over 0.3 s after the snap. */
	public static float snapRecoil( float t ) {
		return easeOut( (t - T_SNAP) / 0.30f );
	}

	/** The snapped string exists only 0.35 s — a whip, not a death marker. */
	public static boolean snapVisible( float t ) {
		return t >= T_SNAP && t < T_SNAP + 0.35f;
	}

	/**
	 * Pixel offset the targets have been pulled at time {@code t}: each tug adds 1.5 px plus a
	 * kick that dies out quickly.
	 */
	private static float rawTugOffset( float t ) {
		float off = 0f;
		for( float tt : TUGS ) {
			// At a tug the kick adds 4 px; once it dies out each tug leaves 1.5 px, about 4.5 px
			// after all three.
			if( t >= tt ) off += 1.5f + 2.5f * (float) Math.exp( -(t - tt) * 22f );
		}
		return off;
	}

	/** The shared pull distance: the tug offsets up to taut, plus up to 1 px more until the snap. */
	public static float tugOffset( float t ) {
		// The offset is held at its T_TAUT value; the extra up to 1 px applies only until T_SNAP
		// and then disappears.
		float k = rawTugOffset( Math.min( t, T_TAUT ) );
		if( t >= T_TAUT && t < T_SNAP ) k += easeOut( (t - T_TAUT) / 0.15f );
		return k;
	}

	/** Hero recoil during the pull: a kick at each tug that eases out, held while taut. */
	public static float heroRecoil( float t ) {
		float rec = 0f;
		for( float tt : TUGS ) {
			if( t >= tt ) rec += 2f * (float) Math.exp( -(t - tt) * 14f );
		}
		if( t >= T_TAUT && t < T_SNAP ) rec += 1.5f;
		return rec;
	}

	/** Target lift in pixels after the spears erupt, dropping back down later. */
	public static int targetLift( float t ) {
		if( t < T_SPEAR || t >= 2.25f ) return 0;
		// The lift reaches 10 px within 0.08 s, starts dropping at 1.9 s and is 0 by 2.25 s; the
		// int cast truncates.
		return (int) ((10f * easeOut( (t - T_SPEAR) / 0.08f ))
				* (1f - easeIn( (t - 1.9f) / 0.35f )));
	}

	/** Short white flash on the targets when the spears erupt. */
	public static boolean targetWhiteFlash( float t ) {
		return t >= T_SPEAR && t < 1.6f;
	}

	/** Spool rotation in degrees: winds up, kicks back at each tug, spins faster from the flow; frozen from the freeze. */
	public static float spoolRot( float t ) {
		// Clamping to T_FREEZE freezes the rotation from the freeze on.
		float tt0 = Math.min( t, T_FREEZE );
		float rot = 30f * easeOut( tt0 / 0.25f );
		for( float tg : TUGS ) if( tt0 >= tg ) rot -= 4f * easeOut( (tt0 - tg) / 0.12f );
		// The quadratic spin-up adds 180 * 0.35² ≈ 22° by T_FREEZE.
		if( tt0 > T_FLOW ) rot += 180f * (tt0 - T_FLOW) * (tt0 - T_FLOW);
		return rot;
	}

	/** Spool show radius (0 = gone): base 4.5 px, +0.25 per tug with a decaying bulge, shrinking away after the snap. */
	public static float spoolRadius( float t ) {
		// From here on the radius stays 0 (the post-snap shrink reaches zero at exactly 1.55 s).
		if( t >= 1.55f ) return 0f;
		float r = 4.5f;
		for( float tg : TUGS ) if( t >= tg ) r += 0.25f + 0.8f * (float) Math.exp( -(t - tg) * 20f );
		if( t >= T_SNAP ) r *= 1f - easeOut( (t - T_SNAP) / 0.15f );
		return r;
	}

	/** Spool glow: none before the flow, rising to 0.7, full from the snap. */
	public static float spoolGlow( float t ) {
		if( t >= T_SNAP ) return 1f;
		if( t >= T_FLOW ) return 0.7f * easeOut( (t - T_FLOW) / 0.40f );
		return 0f;
	}

	/** Extension fraction of cord {@code i}: eases in from 0.20 s over 0.35 s, plus the stagger. */
	public static float cordFrac( float t, int i, int n ) {
		return easeOut( (t - 0.20f - stagger( i, n )) / 0.35f );
	}

	/** Cord retraction after the snap, over 0.2 s. */
	public static float cordRetract( float t ) {
		return easeOut( (t - T_SNAP) / 0.20f );
	}

	/** Cord sway in pixels: faint vibration at taut, stronger whip after the snap. */
	public static float cordSway( float t ) {
		if( t >= T_SNAP ) return 2f; // whip
		return t < T_TAUT ? 1.5f : 0.3f;
	}

	/** Vignette strength (0..0.75): fades in, peaks between taut and the snap, fades out. */
	public static float vignette( float t ) {
		float vin = easeOut( t / 0.40f ) * (1f - easeOut( (t - T_CAMERA_BACK) / 0.50f ));
		// This is capped at 1 before the 0.75 scale, so the vignette never exceeds 0.75.
		if( t >= T_TAUT && t < T_SNAP ) vin = Math.min( 1f, vin + 0.25f * easeOut( (t - T_TAUT) / 0.20f ) );
		return vin * 0.75f;
	}

	/** Release-only flash multiplier: 0.43 * e^(-9dt). */
	public static float flashAlpha( float t ) {
		return t < T_SNAP ? 0f : 110f / 255f * (float) Math.exp( -(t - T_SNAP) * 9f );
	}

	/** Ground-crack amount (0..1): in from 1.2 s, fading out from 2.4 s. */
	public static float crackAmount( float t ) {
		// Cracks start before the snap, are full by 1.45 s and are gone by 2.8 s.
		return easeOut( (t - 1.20f) / 0.25f ) * (1f - easeIn( (t - 2.40f) / 0.40f ));
	}

	/** Spears show from the eruption until shortly after they have sunk. */
	public static boolean spearVisible( float t ) {
		// The sink completes at 2.70 s, so the spears stay drawn 0.05 s fully sunk.
		return t >= T_SPEAR && t <= 2.75f;
	}

	/** Spears grow out of the cracks on a fast bloom. */
	public static float spearGrow( float t ) {
		return easeOut( (t - T_SPEAR) / 0.07f );
	}

	/** Spears sink back into the ground from the sink moment. */
	public static float spearSink( float t ) {
		return easeIn( (t - T_SINK) / 0.50f ) * 46f;
	}

	/** The fraction of the blade that has crumbled as the spears sink (at most 0.3). */
	public static float spearCrumble( float t ) {
		return Math.min( 0.30f, Math.max( 0f, (t - T_SINK) / 0.50f ) );
	}

	/** How many of {@code totalHits} have landed by {@code t}: a third per tug. */
	public static int hitsDue( float t, int totalHits ) {
		if( totalHits <= 0 ) return 0;
		// Multiplying before the integer divide makes every hit due by the third tug; for example,
		// 5 hits give 1, 3, 5.
		return tugLevel( t ) * totalHits / 3;
	}

	/** When the k-th hit (0-based) lands: hits are spread evenly across the tugs. */
	public static float hitTime( int k, int totalHits ) {
		for( int i = 0; i < TUGS.length; i++ ) {
			// This matches hitsDue: hit k lands at the first tug whose cumulative count exceeds k.
			// With fewer than 3 hits, the early tugs land none.
			if( k < (i + 1) * totalHits / 3 ) return TUGS[i];
		}
		// Out-of-range k falls back to the last tug.
		return TUGS[TUGS.length - 1];
	}
}
