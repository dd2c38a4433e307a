package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.watabou.utils.PointF;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The state of one cast of the firing engine: built from the mutation and the cards of a slot,
 * changed by each card's action, and read while the shot's segments fly. A group context joins
 * several casts so that the hero's time is spent once when all of them have landed.
 */
public class CastContext {

	//shape of the shot
	public int projectilesToFire = 1;
	public float damageMultiplier = 1f;
	public float totalDelay = 0f;
	public DanmakuPactBuff.MutationType mutation = DanmakuPactBuff.MutationType.NONE;

	//flight rules set by effectors
	public int phasingSteps = 0;
	public boolean specularRefraction = false;
	public boolean penetrateHero = false;
	public int chainDepth = 0;

	//homing data inherited by continued segments
	public boolean isHoming = false;
	public PointF homingStart = null;
	public PointF homingTarget = null;
	public PointF homingControl = null;

	//kind of cast
	public boolean isPursuit = false;
	public boolean instant = false;
	public boolean chargedThisCast = false;

	//jump effectors: whether a jump happened and the slot it jumped to
	public boolean jumpOccurred = false;
	public int lastJumpTarget = -1;

	//bookkeeping of projectiles in flight
	public boolean launched = false;
	public boolean holdsActors = false;
	public final AtomicInteger activeProjectiles = new AtomicInteger(0);
	public CastContext group = null;

	//segments the cast may still spawn, against runaway recursion
	public int segmentBudget = 512;

	//preview: nothing is fired, the flight is recorded in the trace
	public boolean simulate = false;
	public DanmakuPreviewTrace trace = null;
}
