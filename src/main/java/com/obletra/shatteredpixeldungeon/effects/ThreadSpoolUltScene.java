package com.obletra.shatteredpixeldungeon.effects;

import java.util.Random;

/**
 * Per-cast draw state for the thread-spool ultimate: target geometry, seeded debris patterns
 * and the renderer driven by the math-only {@link ThreadSpoolUltTimeline}.
 */
public class ThreadSpoolUltScene {

	public static final int SHARDS_PER_TARGET = 9;

	public static final int BITS_PER_TARGET = 4;

	public static final int SPRAY_PER_TUG = 5;

	public final float handX, handY;

	public final int dir;

	public final int n;

	public final float[] cx, cy;

	public final float[] feet;

	public final float[] head;

	public final float[] ux;

	public final float[] uy;

	private final float[][] crackAng, crackLen;

	private final float[][] shardX0, shardDy, shardVx, shardVy, shardGround;

	private final int[][] shardCol;

	private final boolean[][] shardBlood;

	private final float[][][] sprayAng, spraySpd;

	private final float[][] bitX, bitY;

	/**
	 * Build the scene for a cast: geometry from the given positions, debris from the seeded rng.
	 *
	 * @param handX      world x of the hand (where the strings start and the spool is drawn)
	 * @param handY      world y of the hand
	 * @param dir        facing (negative = -1, otherwise +1)
	 * @param cx         world x per ordered target
	 * @param feet       foot-line y per target (where the cracks and spears live)
	 * @param head       crown y per target (the cord heads)
	 * @param seed       rng seed (debris patterns are reproducible per cast)
	 */
	public ThreadSpoolUltScene( float handX, float handY, int dir,
								float[] cx, float[] feet, float[] head, long seed ) {
		this.handX = handX; this.handY = handY;
		// Any non-negative facing counts as +1, so dir is only ever a ±1 mirror factor for the
		// offsets below.
		this.dir = dir >= 0 ? 1 : -1;
		// The target count comes from cx alone, so feet and head must hold at least n entries
		// each.
		n = cx.length;
		// The arrays are copied, so later changes to the caller's arrays do not move an existing
		// scene.
		this.cx = cx.clone();
		this.feet = feet.clone();
		this.head = head.clone();

		// cy: body center, 6 px above the feet. (ux, uy) is the unit pull direction from the
		// body center toward an anchor just behind and below the hand.
		cy = new float[n];
		ux = new float[n];
		uy = new float[n];
		for( int i = 0; i < n; i++ ) {
			cy[i] = feet[i] - 6;
			float dx = (handX - this.dir * 9f) - cx[i];
			float dy = (handY + 6f) - cy[i];
			float L = (float) Math.hypot(dx, dy);
			// A target within 1 px of the anchor gets a zero pull vector, so it is never pulled
			// and no near-zero length is divided by.
			if( L < 1 ) {
				ux[i] = 0; uy[i] = 0;
			} else {
				ux[i] = dx / L; uy[i] = dy / L;
			}
		}

		// Every debris table is drawn from this one rng in a fixed order, so adding, removing or
		// reordering any draw below changes all patterns for a given seed.
		Random rnd = new Random( seed );
		crackAng = new float[n][5]; crackLen = new float[n][5];
		shardX0 = new float[n][SHARDS_PER_TARGET]; shardDy = new float[n][SHARDS_PER_TARGET];
		shardVx = new float[n][SHARDS_PER_TARGET]; shardVy = new float[n][SHARDS_PER_TARGET];
		shardGround = new float[n][SHARDS_PER_TARGET];
		shardCol = new int[n][SHARDS_PER_TARGET]; shardBlood = new boolean[n][SHARDS_PER_TARGET];
		sprayAng = new float[n][ThreadSpoolUltTimeline.TUGS.length][SPRAY_PER_TUG];
		spraySpd = new float[n][ThreadSpoolUltTimeline.TUGS.length][SPRAY_PER_TUG];
		bitX = new float[n][BITS_PER_TARGET]; bitY = new float[n][BITS_PER_TARGET];
		for( int i = 0; i < n; i++ ) {
			for( int k = 0; k < 5; k++ ) {
				// Crack angles span [0, pi) and lengths 4..8 px.
				crackAng[i][k] = (float) (rnd.nextFloat() * Math.PI);
				crackLen[i][k] = 4f + rnd.nextFloat() * 4f;
			}
			for( int k = 0; k < SHARDS_PER_TARGET; k++ ) {
				shardDy[i][k] = 4f + rnd.nextFloat() * 16f;
				// Fan burst centered on UP (angle -pi/2)
				double ang = -Math.PI / 2 + (rnd.nextFloat() - 0.5f) * Math.PI * 0.9;
				// The burst spreads ±0.45 pi (about ±81°) around up, at 60..150 px/s.
				float sp = 60f + rnd.nextFloat() * 90f;
				shardVx[i][k] = (float) Math.cos( ang ) * sp;
				shardVy[i][k] = (float) Math.sin( ang ) * sp;
				// Draws BONE[2..4], so BONE needs at least five entries.
				shardCol[i][k] = ThreadSpoolUltRasterizer.BONE[2 + rnd.nextInt( 3 )];
				shardBlood[i][k] = rnd.nextFloat() < 0.4f;
				shardGround[i][k] = 2f + rnd.nextFloat() * 6f; // random landing depth below the body center
			}
			// The inner bound 5 must stay equal to SPRAY_PER_TUG, the array's last dimension.
			for( int g = 0; g < ThreadSpoolUltTimeline.TUGS.length; g++ ) for( int k = 0; k < 5; k++ ) {
				sprayAng[i][g][k] = (float) (rnd.nextFloat() * Math.PI * 2);
				spraySpd[i][g][k] = 20f + rnd.nextFloat() * 30f;
			}
			for( int k = 0; k < BITS_PER_TARGET; k++ ) {
				// This gives -18..+6 px mirrored by dir, so most streaks start behind the facing,
				// 10..30 px above the body center.
				bitX[i][k] = this.dir * (-18f + rnd.nextFloat() * 24f);
				bitY[i][k] = -(10f + rnd.nextFloat() * 20f);
			}
		}
	}

	/** Pull x-shift for target i at time t (0 when at anchor). */
	public float pullX( int i, float t ) {
		// Every target is pulled the same distance at a given t; only the direction differs per
		// target.
		return ux[i] * ThreadSpoolUltTimeline.tugOffset( t );
	}

	public float pullY( int i, float t ) {
		return uy[i] * ThreadSpoolUltTimeline.tugOffset( t );
	}

	/**
	 * Draw the whole moment at time t into the two effects (back = under the body art, front =
	 * over it; nulls skip).
	 *
	 * @param cordTop y of the cords' upper end
	 * @return true if anything was drawn into the BACK effect this frame
	 */
	public boolean render( float t, ThreadSpoolUltRasterizer front, ThreadSpoolUltRasterizer back,
						   float cordTop ) {
		boolean backDrawn = false;
		// The pull is computed once and applied to every layer, so cracks, spears, strings and
		// debris stay attached to the moved body.
		float k = ThreadSpoolUltTimeline.tugOffset( t );

		// ===== back layer: ground cracks and spears =====
		if( back != null ) {
			float cr = ThreadSpoolUltTimeline.crackAmount( t );
			if( cr > 0 ) {
				for( int i = 0; i < n; i++ ) {
					back.groundCrack( cx[i] + ux[i] * k, feet[i] + uy[i] * k, cr, crackAng[i], crackLen[i] );
				}
				// This is set whenever the crack phase is active, even with no targets.
				backDrawn = true;
			}
			if( ThreadSpoolUltTimeline.spearVisible( t ) ) {
				float grow = ThreadSpoolUltTimeline.spearGrow( t );
				float crumble = ThreadSpoolUltTimeline.spearCrumble( t );
				float sink = ThreadSpoolUltTimeline.spearSink( t );
				for( int i = 0; i < n; i++ ) {
					float bx = cx[i] + ux[i] * k;
					float fy = feet[i] + uy[i] * k;
					// Sinking pushes the blade base down by up to 46 px while the clip stays at
					// the pulled foot line.
					float by = fy + sink;
					// clip at the foot line plus 1 px, so sinking spears vanish into the ground
					float clip = fy + 1;
					// three blades, body-centered: two flanking ajar, one straight up
					back.spear( bx - 5f, by, -22f + 48f, 30f, grow, crumble, clip, i * 3 + 1 );
					back.spear( bx + 5f, by, -26f, 30f, grow, crumble, clip, i * 3 + 2 );
					back.spear( bx + 1f, by + 1f, 0f, 44f, grow, crumble, clip, i * 3 + 3 );
				}
				backDrawn = true;
			}
		}

		// Without a front effect only the back layer is drawn; the return value reports the back
		// layer only.
		if( front == null ) return backDrawn;

		// ===== front layer: strings, spool, rings, debris =====
		for( int i = 0; i < n; i++ ) {
			// PULLED body center
			float tx = cx[i] + ux[i] * k, ty = cy[i] + uy[i] * k;
			// The string end sits 2 px behind the body center relative to the facing.
			float bx = tx - 2f * dir;
			float by = ty;
			// strings grow from the hand until the snap, then whip briefly
			if( t < ThreadSpoolUltTimeline.T_SNAP ) {
				float st = ThreadSpoolUltTimeline.shootStart( i, n );
				float grow = ThreadSpoolUltTimeline.shootGrow( t, i, n );
				if( grow > 0 ) {
					float sag = ThreadSpoolUltTimeline.stringSag( t, st );
					float glow = ThreadSpoolUltTimeline.stringGlow( t );
					float fl = ThreadSpoolUltTimeline.stringFlash( t );
					float trem = ThreadSpoolUltTimeline.stringTremble( t );
					float flow = ThreadSpoolUltTimeline.stringFlow( t );
					float taut = ThreadSpoolUltTimeline.stringTaut( t );
					front.string( handX, handY, bx, by, sag, 0f, grow, taut, trem,
							ThreadSpoolUltTimeline.frozenTime( t ), i, glow, fl, flow );
				}
				// impact spark right at the striking end
				if( t >= st + 0.06f && t < st + 0.16f ) {
					// The spark runs from 0.06 to 0.16 s after this string starts, with progress
					// 0..1. For example, st = 0.04 gives 0.10..0.20 s, just as the string finishes
					// growing at 0.11 s.
					front.ringSpark( bx, by, (t - st - 0.06f) / 0.1f, i );
				}
			} else if( ThreadSpoolUltTimeline.snapVisible( t ) ) {
				// Two whipping strands from the broken string
				float r = ThreadSpoolUltTimeline.snapRecoil( t );
				float whip = 6f * (1f - r);
				// The two strands cover [0, 0.5(1-r)] and [0.5+0.5r, 1] of the old span and bend
				// with opposite sag; both shrink to nothing as the recoil r reaches 1.
				front.string( handX, handY, bx, by, -whip, 0f, 0.5f * (1f - r),
						1f, whip * 0.3f, t, i, 0f, 0f, 0f );
				front.string( handX, handY, bx, by, whip, 0.5f + 0.5f * r, 1f,
						1f, whip * 0.3f, t, i + 5, 0f, 0f, 0f );
			}
			// cords: from the head's CURRENT spot up to cordTop
			float hy = head[i] + uy[i] * k;
			if( t < ThreadSpoolUltTimeline.T_SNAP ) {
				float cf = ThreadSpoolUltTimeline.cordFrac( t, i, n );
				if( cf > 0 ) front.cord( tx, hy, cordTop, cf, ThreadSpoolUltTimeline.cordSway( t ),
						ThreadSpoolUltTimeline.frozenTime( t ), i );
			} else if( t < ThreadSpoolUltTimeline.T_SNAP + 0.2f ) {
				// cords retract toward cordTop after the snap
				float r = ThreadSpoolUltTimeline.cordRetract( t );
				// This lerps from the pulled head up to cordTop; past 0.2 s after the snap the
				// cords are no longer drawn.
				float headNow = cordTop + (hy - cordTop) * (1f - r);
				front.cord( tx, headNow, cordTop, 1f - r, ThreadSpoolUltTimeline.cordSway( t ), t, i );
			}
		}

		// the spool at the hand; hidden once its radius has shrunk away after the snap
		float r = ThreadSpoolUltTimeline.spoolRadius( t );
		// The 0.6 px threshold hides the spool before its radius actually reaches zero.
		if( r > 0.6f ) {
			front.spool( handX, handY, r, ThreadSpoolUltTimeline.spoolRot( t ),
					ThreadSpoolUltTimeline.spoolGlow( t ), t, dir );
		}

		// red droplet spray for 0.2 s after each tug
		for( int g = 0; g < ThreadSpoolUltTimeline.TUGS.length; g++ ) {
			float dt = t - ThreadSpoolUltTimeline.TUGS[g];
			// The 0.2 s windows after tugs at 0.40, 0.62 and 0.82 never overlap.
			if( dt < 0 || dt >= 0.2f ) continue;
			for( int i = 0; i < n; i++ ) {
				float tx = cx[i] + ux[i] * k, ty = cy[i] + uy[i] * k;
				for( int s = 0; s < SPRAY_PER_TUG; s++ ) {
					float a = sprayAng[i][g][s], sp = spraySpd[i][g][s];
					// Drops start 3 px above the body center and fall with 80 px/s²; at dt = 0.2
					// gravity adds 3.2 px.
					front.put( tx + (float) Math.cos( a ) * sp * dt,
							ty - 3 + (float) Math.sin( a ) * sp * dt + 80f * dt * dt,
							ThreadSpoolUltRasterizer.RED );
				}
			}
		}

		// shatter shards: 9 per target with gravity, each stopping at its own landing depth,
		// fading out over the last 0.4 s
		if( t >= ThreadSpoolUltTimeline.T_SPEAR ) {
			float dt = t - ThreadSpoolUltTimeline.T_SPEAR;
			if( dt < 1.2f ) {
				// Alpha is 255 up to 0.8 s, then falls linearly to 0 at 1.2 s; for example, dt =
				// 1.0 gives 127.
				int alpha = dt > 0.8f ? (int) (255 * (1f - (dt - 0.8f) / 0.4f)) : 255;
				for( int i = 0; i < n; i++ ) {
					float tx = cx[i] + ux[i] * k, ty = cy[i] + uy[i] * k;
					for( int s = 0; s < SHARDS_PER_TARGET; s++ ) {
						float x = tx + shardVx[i][s] * dt;
						// Gravity is 130 px/s²; with y growing downward it pulls the upward launch
						// back down.
						float y = ty - shardDy[i][s] + shardVy[i][s] * dt + 130f * dt * dt;
						// Each shard rests 2..8 px below the pulled body center.
						y = Math.min( y, ty + shardGround[i][s] ); // per-shard landing depth
						boolean blood = shardBlood[i][s];
						int col = blood ? ThreadSpoolUltRasterizer.RED : shardCol[i][s];
						front.put( x, y, col, alpha );
						front.put( x + 1, y, col, alpha );
						// Bone shards get a BONE[1] pixel beneath them; blood shards stay 2x1.
						if( !blood ) front.put( x, y + 1, ThreadSpoolUltRasterizer.BONE[1], alpha );
					}
				}
			}
		}

		// small wavy red streaks drifting down and fading out
		if( t >= 1.9f ) {
			float dt = t - 1.9f;
			// Alpha falls from 220 at 1.9 s to 0 at 2.8 s, which equals DURATION.
			int a = (int) (220f * Math.max( 0f, 1f - dt / 0.9f ));
			if( a > 0 ) {
				for( int i = 0; i < n; i++ ) {
					float tx = cx[i] + ux[i] * k, ty = cy[i] + uy[i] * k;
					for( int s = 0; s < BITS_PER_TARGET; s++ ) {
						float x = tx + bitX[i][s] + (float) Math.sin( dt * 5f + s ) * 3f;
						// Streaks drift down at 18 px/s.
						float y = ty + bitY[i][s] + dt * 18f;
						for( int j = 0; j < 3; j++ ) {
							front.put( x + j, y + (float) Math.sin( j + dt * 6f ) * 0.6f,
									ThreadSpoolUltRasterizer.RED, a );
						}
					}
				}
			}
		}
		return backDrawn;
	}
}
