/*
 * Smooths a sprite's on-screen position toward a logical target with a critically damped spring,
 * and derives stride rate, a lift offset and a shadow width from the resulting speed. Callers move
 * the target with setTarget, which snaps on first use or on a jump over 48 px. They then call
 * update every frame, saying whether the logical move is ongoing or about to continue. Between
 * chained moves it briefly coasts ahead along the last cruise velocity; commitCoastLead folds that
 * lead into the target, and clear makes the next target snap. All members but getAnimSpeedScale,
 * getSubLift and the static helpers are synchronized on the instance.
 */
package com.obletra.shatteredpixeldungeon.sprites;

public final class EivMovementMotion {
	private static final float SPRING_OMEGA = 26f;
	private static final float TELEPORT_SNAP_DIST = 48f;
	private static final float BASE_SHADOW_WIDTH = 0.78f;
	private static final float REF_RUN_SPEED = 107f;
	private static final float STRIDE_BASE_SCALE = 0.78f;
	/**
	 * Seconds of coasting allowed after a logical move stops while another is expected.
	 */
	private static final float MAX_HANDOFF_WINDOW = 0.045f;
	/**
	 * Cap on the coast lead, in pixels.
	 */
	private static final float MAX_COAST_LEAD = 4.5f;

	private boolean initialized = false;
	private float targetX = 0f;
	private float targetY = 0f;

	private float prevTargetX = 0f;
	private float prevTargetY = 0f;
	private float cruiseVelX = 0f;
	private float cruiseVelY = 0f;
	private float leadX = 0f;
	private float leadY = 0f;
	private float handoffTimer = 0f;

	private float visX = 0f;
	private float visY = 0f;
	private float velX = 0f;
	private float velY = 0f;

	private float stridePhase = 0f;
	private float animSpeedScale = 1f;
	private float subLift = 0f;

	/**
	 * Exact closed-form step of a critically damped spring on {position, velocity}, so a large dt
	 * cannot overshoot. E.g. pos 10, vel 0, target 0, omega 26, dt 0.1: exp is about 0.0743,
	 * giving pos ≈ 2.67 and vel ≈ −50.2.
	 */
	public static void stepCriticalSpring( float[] state, float target, float omega, float dt ) {
		float pos = state[0];
		float vel = state[1];

		float err = pos - target;
		float exp = (float)Math.exp( -omega * dt );
		float coeff = vel + omega * err;
		state[0] = target + (err + coeff * dt) * exp;
		state[1] = (vel - omega * coeff * dt) * exp;
	}

	/**
	 * At full speed the width shrinks by up to 12.5% as |sin(phase)| reaches 1, e.g. from 0.78 to
	 * 0.6825. Near-zero speed returns the base width.
	 */
	public static float breathShadowWidth( float phase, float speedNorm ) {
		if (speedNorm <= 0.02f) {
			return BASE_SHADOW_WIDTH;
		}
		float liftArc = Math.abs( (float)Math.sin( phase ) );
		float target = BASE_SHADOW_WIDTH * (1f - 0.125f * liftArc);
		return BASE_SHADOW_WIDTH + (target - BASE_SHADOW_WIDTH) * clamp01( speedNorm );
	}

	public synchronized void snap( float x, float y ) {
		initialized = true;
		targetX = x;
		targetY = y;
		prevTargetX = x;
		prevTargetY = y;
		cruiseVelX = 0f;
		cruiseVelY = 0f;
		leadX = 0f;
		leadY = 0f;
		handoffTimer = 0f;
		visX = x;
		visY = y;
		velX = 0f;
		velY = 0f;
		animSpeedScale = 1f;
		subLift = 0f;
	}

	/**
	 * Keeps the target and visual positions, so the getters still return the last values; the next
	 * setTarget or hasTarget snaps.
	 */
	public synchronized void clear() {
		initialized = false;
		cruiseVelX = 0f;
		cruiseVelY = 0f;
		leadX = 0f;
		leadY = 0f;
		handoffTimer = 0f;
		velX = 0f;
		velY = 0f;
		stridePhase = 0f;
		animSpeedScale = 1f;
		subLift = 0f;
	}

	/**
	 * Moves the target forward by the current lead and resets the coast, so the spring keeps its
	 * place instead of sliding back.
	 */
	public synchronized void commitCoastLead() {
		if (!initialized) {
			return;
		}
		targetX += leadX;
		targetY += leadY;
		prevTargetX = targetX;
		prevTargetY = targetY;
		leadX = 0f;
		leadY = 0f;
		handoffTimer = 0f;
	}

	public synchronized void setTarget( float tx, float ty ) {
		if (!initialized) {
			snap( tx, ty );
			return;
		}
		float dx = tx - targetX;
		float dy = ty - targetY;
		// Compared squared to avoid a square root; a jump over 48 px is treated as a teleport.
		if ((dx * dx + dy * dy) > (TELEPORT_SNAP_DIST * TELEPORT_SNAP_DIST)) {
			snap( tx, ty );
			return;
		}
		targetX = tx;
		targetY = ty;
	}

	public synchronized float getTargetX() {
		return targetX;
	}

	public synchronized float getTargetY() {
		return targetY;
	}

	public synchronized float getVisX() {
		return visX;
	}

	public synchronized float getVisY() {
		return visY;
	}

	public synchronized float getSpeed() {
		return (float)Math.hypot( velX, velY );
	}

	/**
	 * Has a side effect: if not initialized, it snaps to the fallback point and reports false.
	 */
	public synchronized boolean hasTarget( float fallbackX, float fallbackY ) {
		if (!initialized) {
			snap( fallbackX, fallbackY );
			return false;
		}
		return true;
	}

	public synchronized boolean isVisuallyMoving() {
		if (!initialized) {
			return false;
		}
		float rdx = targetX - visX;
		float rdy = targetY - visY;
		// Moving means more than 0.35 px from the target or faster than 10 px/s.
		return (rdx * rdx + rdy * rdy) > (0.35f * 0.35f) || (velX * velX + velY * velY) > (10f * 10f);
	}

	public float getAnimSpeedScale() {
		return animSpeedScale;
	}

	public float getSubLift() {
		return subLift;
	}

	public synchronized float update( float elapsed, boolean logicalMoving, boolean inRunAnim ) {
		return update( elapsed, logicalMoving, logicalMoving, inRunAnim );
	}

	public synchronized float update( float elapsed, boolean logicalMoving, boolean willContinue, boolean inRunAnim ) {
		// Clamps dt to 0.0001–0.08 s, so a long frame hitch cannot throw the spring and the
		// blends.
		float dt = Math.max( 0.0001f, Math.min( elapsed, 0.08f ) );

		if (!initialized) {
			animSpeedScale = 1f;
			subLift = 0f;
			return BASE_SHADOW_WIDTH;
		}

		// The change in target since the last update measures the logical motion for this frame.
		float rawDx = targetX - prevTargetX;
		float rawDy = targetY - prevTargetY;
		prevTargetX = targetX;
		prevTargetY = targetY;

		if (logicalMoving) {
			handoffTimer = 0f;
			if (Math.abs(rawDx) > 0.00001f || Math.abs(rawDy) > 0.00001f) {
				float instVx = rawDx / dt;
				float instVy = rawDy / dt;
				float instSpdSq = instVx * instVx + instVy * instVy;
				// Instant speed is capped at 260 px/s before blending into the cruise velocity.
				if (instSpdSq > (260f * 260f)) {
					float scale = 260f / (float)Math.sqrt( instSpdSq );
					instVx *= scale;
					instVy *= scale;
				}
				float blend = 1f - (float)Math.exp( -30f * dt );
				cruiseVelX += (instVx - cruiseVelX) * blend;
				cruiseVelY += (instVy - cruiseVelY) * blend;
			}

			if (leadX != 0f || leadY != 0f) {
				float decay = (float)Math.exp( -28f * dt );
				leadX *= decay;
				leadY *= decay;
				if ((leadX * leadX + leadY * leadY) < 0.0004f) {
					leadX = 0f;
					leadY = 0f;
				}
			}
		} else if (willContinue && handoffTimer < MAX_HANDOFF_WINDOW) {
			handoffTimer += dt;
			leadX += cruiseVelX * 0.85f * dt;
			leadY += cruiseVelY * 0.85f * dt;
			float leadLenSq = leadX * leadX + leadY * leadY;
			if (leadLenSq > (MAX_COAST_LEAD * MAX_COAST_LEAD)) {
				float scale = MAX_COAST_LEAD / (float)Math.sqrt( leadLenSq );
				leadX *= scale;
				leadY *= scale;
			}
		} else {
			// Pinning the timer at the window ends coasting until a logical move resets it.
			handoffTimer = MAX_HANDOFF_WINDOW;
			cruiseVelX *= (float)Math.exp( -20f * dt );
			cruiseVelY *= (float)Math.exp( -20f * dt );
			if (leadX != 0f || leadY != 0f) {
				float decay = (float)Math.exp( -28f * dt );
				leadX *= decay;
				leadY *= decay;
				if ((leadX * leadX + leadY * leadY) < 0.0004f) {
					leadX = 0f;
					leadY = 0f;
				}
			}
		}

		float effTargetX = targetX + leadX;
		float effTargetY = targetY + leadY;

		float errX = visX - effTargetX;
		float errY = visY - effTargetY;

		// Same step as stepCriticalSpring, written inline for both axes toward the target plus
		// lead.
		float exp = (float)Math.exp( -SPRING_OMEGA * dt );

		float cX = velX + SPRING_OMEGA * errX;
		float cY = velY + SPRING_OMEGA * errY;
		visX = effTargetX + (errX + cX * dt) * exp;
		visY = effTargetY + (errY + cY * dt) * exp;
		velX = (velX - SPRING_OMEGA * cX * dt) * exp;
		velY = (velY - SPRING_OMEGA * cY * dt) * exp;

		float rdx = effTargetX - visX;
		float rdy = effTargetY - visY;
		float remSq = rdx * rdx + rdy * rdy;
		float spd = (float)Math.sqrt( velX * velX + velY * velY );

		// Once idle, within 0.25 px and below 12 px/s, the sprite snaps onto the target and all
		// motion is zeroed.
		if (!logicalMoving && !willContinue && remSq < (0.25f * 0.25f) && spd < 12f) {
			visX = targetX;
			visY = targetY;
			velX = 0f;
			velY = 0f;
			leadX = 0f;
			leadY = 0f;
			spd = 0f;
		}

		float speedNorm = clamp01( spd / REF_RUN_SPEED );
		if (inRunAnim && speedNorm > 0.02f) {
			// Rate ratio is clamped to 0.68–1.45, e.g. 107 px/s gives 1, so animSpeedScale is
			// 0.78.
			float rateRatio = Math.max( 0.68f, Math.min( 1.45f, spd / REF_RUN_SPEED ) );
			animSpeedScale = STRIDE_BASE_SCALE * rateRatio;
			stridePhase += dt * 14f * rateRatio;
			// Wraps the phase after about 100 turns to keep float precision.
			if (stridePhase > 628.3185307179587) {
				stridePhase %= 6.2831855f;
			}
			subLift = BASE_SHADOW_WIDTH * (float)Math.pow( Math.abs( Math.sin( stridePhase ) ), 0.85 ) * speedNorm;
		} else {
			animSpeedScale = 1f;
			subLift *= (float)Math.exp( -22f * dt );
			if (subLift < 0.01f) {
				subLift = 0f;
			}
		}

		return breathShadowWidth( stridePhase, inRunAnim ? speedNorm : 0f );
	}

	private static float clamp01( float v ) {
		return v < 0f ? 0f : (v > 1f ? 1f : v);
	}
}
