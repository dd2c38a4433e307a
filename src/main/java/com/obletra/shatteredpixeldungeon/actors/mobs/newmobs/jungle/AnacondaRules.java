package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import java.util.Arrays;

/**
 * Pure grid math for the Giant Anaconda. Cells are linear indices
 * (x + y*w).
 */
public final class AnacondaRules {

	private AnacondaRules() {}

	// ---------------------------------------------------------------
	// Per-segment scale pool: head, body and tail segments carry
	// different scale values; damage past a segment's scale overflows.
	// ---------------------------------------------------------------

	public static final int SEGMENTS = 10;
	public static final int TOTAL_HP = 300;

	public static final int SCALE_HEAD = 30;
	public static final int SCALE_BODY = 20;
	public static final int SCALE_TAIL = 12;

	public static final float KNOCK_RESIST = 3.0f;

	/** Max scale of segment {@code index} (0 = head). */
	public static int scaleMax( int index ){
		// Index 0 and below is the head; SEGMENTS-1 and above, 9 with 10 segments, is the tail.
		if (index <= 0) return SCALE_HEAD;
		if (index >= SEGMENTS - 1) return SCALE_TAIL;
		return SCALE_BODY;
	}

	/** Damage that overflows a segment with {@code segHp} scale remaining
	 *  when hit for {@code dmg}. */
	public static int scaleOverflow( int segHp, int dmg ){
		if (dmg <= 0) return 0;
		// Negative scale counts as none left, so the whole hit overflows. With segHp 5 and dmg 8,
		// 3 overflows.
		return Math.max(0, dmg - Math.max(0, segHp));
	}

	/** Segment scale after being hit for {@code dmg}. */
	public static int scaleAfter( int segHp, int dmg ){
		if (dmg <= 0) return Math.max(0, segHp);
		// The result is never below 0. With dmg ≤ 0, only a negative scale changes, raised to 0.
		return Math.max(0, segHp - dmg);
	}

	// ---------------------------------------------------------------
	// Knockback: a push of power p moves the whole chain p/3 cells
	// (rounded); a push of 1 or less does not move it.
	// ---------------------------------------------------------------

	public static int knockDisplacement( int power ){
		if (power <= 1) return 0;
		// Rounds half up: power 2 moves 1 cell, 4 moves 1, 5 moves 2, 7 moves 2.
		return Math.round( power/3f );
	}

	// ---------------------------------------------------------------
	// Status dilution: a debuff lasts 1/SEGMENTS of its duration.
	// ---------------------------------------------------------------

	public static float dilutedDuration( float full ){
		// With 10 segments, a 10-turn debuff lasts 1 turn.
		return full / (float) SEGMENTS;
	}

	/** Sum of {@code n} diluted applications of {@code full}. */
	public static float dilutedTotal( float full, int n ){
		float sum = 0;
		for (int i = 0; i < n; i++) sum += dilutedDuration(full);
		return sum;
	}

	// ---------------------------------------------------------------
	// Chain connectivity + slither.
	// ---------------------------------------------------------------

	public static boolean adjacent( int a, int b, int w ){
		// Comparing x and y separately keeps cells at opposite row ends from counting as adjacent.
		// A negative cell such as -1 is never adjacent.
		if (a == b || a < 0 || b < 0) return false;
		int dx = a%w - b%w, dy = a/w - b/w;
		return Math.abs(dx) <= 1 && Math.abs(dy) <= 1;
	}

	/** Every consecutive pair adjacent and all cells distinct. */
	public static boolean connected( int[] cells, int w ){
		// Empty and one-cell chains count as connected.
		for (int i = 1; i < cells.length; i++)
			if (!adjacent(cells[i], cells[i-1], w)) return false;
		for (int i = 0; i < cells.length; i++)
			for (int j = i+1; j < cells.length; j++)
				if (cells[i] == cells[j]) return false;
		return true;
	}

	// 8 chebyshev directions, row by row from up-left (y grows down)
	private static final int[] DX = {-1, 0, 1,-1, 1,-1, 0, 1};
	private static final int[] DY = {-1,-1,-1, 0, 0, 1, 1, 1};

	public static final int SPECIAL_CD_MIN = 3;
	public static final int SPECIAL_CD_MAX = 4;
	public static final int COIL_CD = 10;
	public static final int THRASH_CD = 12;
	public static final int MAX_SQUEEZES = 4;
	public static final int SQUEEZE_BASE = 3;
	public static final float WET_SQUEEZE_MULT = 1.5f;
	public static final int SWEEP_MIN = 4;
	public static final int SWEEP_MAX = 8;
	public static final int DASH_MAX = 5;
	public static final int DASH_TRIGGER_MIN = 2;
	public static final float DASH_MULT = 1.5f;

	public interface CellTest { boolean ok( int cell ); }

	// ---------------------------------------------------------------
	// Slither: head steps to newHead; every other segment takes the
	// previous body cell. If the head's step is not adjacent, each
	// follower instead walks to the legal cell nearest its old one; on
	// any dead end the plain shifted chain is kept.
	// ---------------------------------------------------------------

	private static boolean occupiedByOther( int[] work, int self, int cell ){
		for (int k = 0; k < work.length; k++)
			if (k != self && work[k] == cell) return true;
		return false;
	}

	/** Next cell for follower {@code j}: its current cell if still adjacent to
	 *  its predecessor and free, else the legal free neighbor of the
	 *  predecessor nearest its old cell. -1 on dead end. */
	static int followCell( int[] work, int j, int pred, int orig, int w, int h, CellTest ok ){
		// A follower whose current cell still fits keeps it, so segments that need not move stay
		// put.
		if (work[j] != pred && adjacent(work[j], pred, w)
				&& !occupiedByOther(work, j, work[j]))
			return work[j];
		int px = pred%w, py = pred/w, ox = orig%w, oy = orig/w;
		int best = -1, bestD = Integer.MAX_VALUE;
		for (int n = 0; n < 8; n++){
			int x = px + DX[n], y = py + DY[n];
			if (x < 0 || y < 0 || x >= w || y >= h) continue;
			int c = x + y*w;
			if (occupiedByOther(work, j, c)) continue;
			// The follower's own old cell skips the ok test, so it can always go back to where it
			// stood.
			if (c != orig && !ok.ok(c)) continue;
			int d = (x-ox)*(x-ox) + (y-oy)*(y-oy);
			// Strict less-than keeps the first of equal candidates, so ties go by DX/DY order, row
			// by row from the up-left.
			if (d < bestD){ bestD = d; best = c; }
		}
		return best;
	}

	/** Rebuild all cells on both sides of the {@code fixed} one. Returns
	 *  false (work left partially rebuilt) on any dead end. */
	static boolean followFrom( int[] work, int[] orig, int fixed, int w, int h, CellTest ok ){
		// Each follower is placed against the neighbour set just before it, so both sides are
		// rebuilt outward from the fixed segment.
		for (int j = fixed+1; j < work.length; j++){
			int c = followCell(work, j, work[j-1], orig[j], w, h, ok);
			// On a dead end, work is left half rebuilt. Callers pass a copy and discard it.
			if (c < 0) return false;
			work[j] = c;
		}
		for (int j = fixed-1; j >= 0; j--){
			int c = followCell(work, j, work[j+1], orig[j], w, h, ok);
			if (c < 0) return false;
			work[j] = c;
		}
		return true;
	}

	public static int[] slither( int[] cells, int newHead, int w, int h, CellTest ok ){
		int[] out = new int[cells.length];
		out[0] = newHead;
		// A one-cell step is a plain shift and the old tail cell is dropped. With w = 10,
		// {12,11,10} stepping to 13 gives {13,12,11}.
		if (adjacent(newHead, cells[0], w)){
			System.arraycopy(cells, 0, out, 1, cells.length-1);
			return out;
		}
		// head not adjacent to the old head: re-thread by greedy follow
		System.arraycopy(cells, 1, out, 1, cells.length-1);
		int[] work = out.clone();
		// A follower already on the head's new cell is marked -1. A -1 is never adjacent and never
		// equals a real cell, so that follower must pick a fresh cell.
		for (int k = 1; k < work.length; k++) if (work[k] == newHead) work[k] = -1;
		// Each follower is steered toward its pre-move cell in cells.
		if (followFrom(work, cells, 0, w, h, ok)) return work;
		return out;
	}

	// ---------------------------------------------------------------
	// Thrash knockback: the struck segment is driven along the given
	// path and the rest of the chain re-threads around it. The slide
	// backs off cell by cell until the chain fits; if nothing fits the
	// chain stays put.
	// ---------------------------------------------------------------

	public static final class KnockResult {
		public final int[] cells;
		public final int dist;
		public final boolean collided;
		KnockResult( int[] cells, int dist, boolean collided ){
			this.cells = cells; this.dist = dist; this.collided = collided;
		}
	}

	/**
	 * @param path      path[i] = cell the struck segment reaches after i steps
	 * @param pathDist  how far the path itself reaches, in cells
	 * @param disp      requested displacement
	 */
	public static KnockResult knock( int[] cells, int hit, int[] path, int pathDist, int disp,
									 int w, int h, CellTest ok ){
		// path[0] is the start cell, so only path.length-1 steps exist. With disp 4, pathDist 2
		// and a path of 5 cells, limit is 2 and collided is already true.
		int limit = Math.min(disp, Math.min(pathDist, path.length-1));
		boolean collided = limit < disp;
		// stop before the first blocked or occupied cell on the path
		for (int i = 1; i <= limit; i++){
			int c = path[i];
			// The struck segment's own cell does not count as occupied, but every other segment's
			// does.
			if (c < 0 || c >= w*h || !ok.ok(c) || occupiedByOther(cells, hit, c)){
				limit = i-1; collided = true; break;
			}
		}
		// The farthest slide is tried first. Each try starts from a fresh clone because a failed
		// followFrom leaves work half changed.
		for (int d = limit; d >= 1; d--){
			int[] work = cells.clone();
			work[hit] = path[d];
			if (followFrom(work, cells, hit, w, h, ok))
				return new KnockResult(work, d, collided);
		}
		// When no slide fits, the result is dist 0 and an unchanged copy, with collided still
		// reporting any block found on the path.
		return new KnockResult(cells.clone(), 0, collided);
	}

	// ---------------------------------------------------------------
	// Coil geometry: clockwise directions (0 = N) and their offsets.
	// ---------------------------------------------------------------

	public static final int[] CW_X = {0, 1, 1, 1, 0,-1,-1,-1};
	public static final int[] CW_Y = {-1,-1, 0, 1, 1, 1, 0,-1};

	/** Clockwise index of the direction with the signs of (dx,dy);
	 *  -1 for a zero offset. */
	public static int dirIndex( int dx, int dy ){
		// Only the signs count, so (3,-1) maps to north-east, index 1.
		int sx = Integer.signum(dx), sy = Integer.signum(dy);
		for (int d = 0; d < 8; d++)
			if (CW_X[d] == sx && CW_Y[d] == sy) return d;
		return -1;
	}

	/** Direction from {@code from} to {@code to} if they share a row, column
	 *  or diagonal; -1 otherwise or if they are the same cell. */
	public static int straightDir( int from, int to, int w ){
		int dx = to%w - from%w, dy = to/w - from/w;
		if (dx == 0 && dy == 0) return -1;
		// Offsets off a row, column or 45° diagonal are rejected, e.g. (2,1).
		if (dx != 0 && dy != 0 && Math.abs(dx) != Math.abs(dy)) return -1;
		return dirIndex(dx, dy);
	}

	public static int chebyshev( int a, int b, int w ){
		return Math.max(Math.abs(a%w - b%w), Math.abs(a/w - b/w));
	}

	/** Cell {@code k} steps from {@code cell} in direction {@code d}; -1 if off the map. */
	public static int step( int cell, int d, int k, int w, int h ){
		int x = cell%w + CW_X[d]*k, y = cell/w + CW_Y[d]*k;
		// Checking x against the bounds stops a step from wrapping into the next row.
		if (x < 0 || y < 0 || x >= w || y >= h) return -1;
		return x + y*w;
	}

	/** Struggles needed to escape a coil: 3, one fewer per 3 strength above 10, at least 1. */
	public static int struggleNeeded( int str ){
		// Integer division truncates. Strength 12 still needs 3, 13 needs 2, and 16 and up need 1;
		// below 10 stays at 3.
		return Math.max(1, 3 - Math.max(0, (str - 10)/3));
	}

	/** Squeeze damage after {@code n} squeezes (capped at +3), boosted in water. */
	public static int squeezeDamage( int n, boolean wet ){
		// n = 0 gives 3 and n ≥ 3 gives 6. Wet damage rounds half up: 3 × 1.5 = 4.5 becomes 5, and
		// 6 becomes 9.
		int base = SQUEEZE_BASE + Math.max(0, Math.min(3, n));
		return wet ? Math.round(base * WET_SQUEEZE_MULT) : base;
	}

	public static final class CoilPlan {
		public final int[] cells; // head-most first, connected
		public final int ringLen; // leading entries lie around the center
		public final int gap;     // last ring cell of the winding
		public final boolean closed; // ring fully surrounds the center
		CoilPlan( int[] cells, int ringLen, int gap, boolean closed ){
			this.cells = cells; this.ringLen = ringLen; this.gap = gap; this.closed = closed;
		}
	}

	/**
	 * Plan a coil around {@code center}: the head-most segments take every
	 * free neighbor of the center as one contiguous winding and the rest of the
	 * chain follows. Every rotation (full ring only) and both windings are
	 * tried; the plan moving the chain least wins, with head movement weighted
	 * heavily. null if fewer than 2 neighbors are free, more than the chain can
	 * cover, or the free neighbors are split into several runs.
	 */
	public static CoilPlan coilPlan( int[] chain, int center, int w, int h, CellTest ok ){
		// The center is excluded so no segment is ever placed on it.
		CellTest ok2 = c -> (c != center) && ok.ok(c);
		int[] nb = new int[8];
		boolean[] av = new boolean[8];
		int count = 0;
		for (int d = 0; d < 8; d++){
			nb[d] = step(center, d, 1, w, h);
			av[d] = nb[d] >= 0 && ok2.ok(nb[d]);
			if (av[d]) count++;
		}
		// Each free neighbour takes one segment, so the chain needs at least count segments.
		if (count < 2 || count > chain.length) return null;
		boolean full = count == 8;
		int start = -1, starts = 0;
		if (!full){
			// the free neighbors must form a single run
			for (int d = 0; d < 8; d++)
				if (av[d] && !av[(d+7)%8]){ starts++; start = d; }
			if (starts != 1) return null;
		}

		int[] run = new int[count];
		CoilPlan best = null;
		long bestScore = Long.MAX_VALUE;
		// A partial run has fixed ends, so only a full ring is rotated. Both windings are tried
		// either way, giving 16 or 2 candidates.
		int rotations = full ? 8 : 1;
		for (int rot = 0; rot < rotations; rot++)
		for (int dirSign = 0; dirSign < 2; dirSign++){
			int s0 = full ? rot : start;
			for (int i = 0; i < count; i++) run[i] = nb[(s0+i)%8];
			if (dirSign == 1) // reversed winding
				for (int i = 0, j = count-1; i < j; i++, j--){
					int t = run[i]; run[i] = run[j]; run[j] = t;
				}
			int[] work = chain.clone();
			for (int i = 0; i < count; i++) work[i] = run[i];
			// Followers are cleared to -1 so their stale cells neither block nor get kept by
			// followCell.
			for (int j = count; j < work.length; j++) work[j] = -1;
			boolean okPlan = true;
			for (int j = count; j < work.length && okPlan; j++){
				int c = followCell(work, j, work[j-1], chain[j], w, h, ok2);
				if (c < 0) okPlan = false; else work[j] = c;
			}
			// connected also checks that consecutive ring cells touch. Clockwise neighbours of the
			// center always do.
			if (!okPlan || !connected(work, w)) continue;
			long score = 0;
			for (int j = 0; j < work.length; j++){
				int dx = work[j]%w - chain[j]%w, dy = work[j]/w - chain[j]/w;
				// Head movement counts 100 times as much as a body segment's. One diagonal head
				// step scores 200.
				score += (j==0 ? 100L : 1L)*(dx*dx+dy*dy);
			}
			if (score < bestScore){
				bestScore = score;
				best = new CoilPlan(work, count, run[count-1], full);
			}
		}
		return best;
	}

	public static boolean ringIntact( int[] chain, int ringLen, int center, int w ){
		for (int i = 0; i < ringLen && i < chain.length; i++)
			if (!adjacent(chain[i], center, w)) return false;
		return true;
	}

	// ---------------------------------------------------------------
	// Tail sweep: the three cells around the tail facing the target.
	// ---------------------------------------------------------------

	/** The 3 cells next to the tail around the direction toward
	 *  {@code toward}: counter-clockwise, straight, clockwise. -1 where
	 *  unavailable. */
	public static int[] sweepArc( int tail, int toward, int w, int h ){
		int d = dirIndex(toward%w - tail%w, toward/w - tail/w);
		if (d < 0) return new int[]{-1,-1,-1};
		return new int[]{
			step(tail, (d+7)%8, 1, w, h), // counter-clockwise
			step(tail, d, 1, w, h),       // straight
			step(tail, (d+1)%8, 1, w, h)  // clockwise
		};
	}

	// ---------------------------------------------------------------
	// Dash charge: straight up to maxDist; stops before blocking
	// geometry or on the first occupied cell.
	// ---------------------------------------------------------------

	public static final class Dash {
		public final int[] steps; // walkable cells actually covered, in order
		public final int hit;     // occupied cell stopped on, or -1
		Dash( int[] steps, int hit ){ this.steps = steps; this.hit = hit; }
		/**
		 * With no steps, the dash ends where it began.
		 */
		public int end( int from ){ return steps.length == 0 ? from : steps[steps.length-1]; }
	}

	/**
	 * @param occupied true for cells holding a body that stops the charge
	 */
	public static Dash dash( int from, int d, int maxDist, int w, int h, CellTest passable, CellTest occupied ){
		int[] tmp = new int[maxDist];
		int n = 0, hit = -1;
		for (int k = 1; k <= maxDist; k++){
			int c = step(from, d, k, w, h);
			// Blocking geometry ends the dash on the previous cell. An occupied cell is recorded
			// as hit but not added to steps.
			if (c < 0 || !passable.ok(c)) break;     // stop BEFORE blocking geometry
			if (occupied.ok(c)){ hit = c; break; }   // that cell is stopped on
			tmp[n++] = c;
		}
		int[] out = new int[n];
		System.arraycopy(tmp, 0, out, 0, n);
		return new Dash(out, hit);
	}

	/** The straight line a dash covers, ignoring occupants. */
	public static int[] dashLine( int from, int d, int maxDist, int w, int h, CellTest passable ){
		int[] tmp = new int[maxDist];
		int n = 0;
		for (int k = 1; k <= maxDist; k++){
			int c = step(from, d, k, w, h);
			if (c < 0 || !passable.ok(c)) break;
			tmp[n++] = c;
		}
		int[] out = new int[n];
		System.arraycopy(tmp, 0, out, 0, n);
		return out;
	}

	// ---------------------------------------------------------------
	// Drag: the captured prey is pulled one cell per turn.
	// ---------------------------------------------------------------

	/** A free neighbor of {@code target} off the chain to drag it onto, or -1.
	 *  Only water cells or cells no farther from the body qualify; water is
	 *  preferred, then nearness to the body, then nearness to the head. */
	public static int dragCell( int target, int[] chain, boolean[] water, int w, int h, CellTest free ){
		int best = -1;
		long bestScore = Long.MAX_VALUE;
		int cur = bodyDist(target, chain, w);
		for (int d = 0; d < 8; d++){
			int c = step(target, d, 1, w, h);
			if (c < 0 || !free.ok(c)) continue;
			boolean onChain = false;
			// The head counts as chain too, so the prey is never dragged onto it.
			for (int x : chain) if (x == c) onChain = true;
			if (onChain) continue;
			boolean wet = water != null && water[c];
			int bd = bodyDist(c, chain, w);
			// A dry cell qualifies only if it does not pull the prey farther from the body.
			if (wet || bd <= cur) {
				int hx = c%w - chain[0]%w, hy = c/w - chain[0]/w;
				// The score has three tiers: water first, then body distance in steps of 1000,
				// then squared distance to the head. The tiers stay apart while that squared
				// distance is below 1000 and body distance below 1000.
				long score = (wet ? 0 : 1000000L) + bd*1000L + (hx*hx + hy*hy);
				if (score < bestScore){ bestScore = score; best = c; }
			}
		}
		return best;
	}

	/** Chebyshev distance from {@code c} to the nearest body (non-head) segment. */
	static int bodyDist( int c, int[] chain, int w ){
		// Index 0, the head, is skipped. With a one-segment chain the result is Integer.MAX_VALUE.
		int m = Integer.MAX_VALUE;
		for (int i = 1; i < chain.length; i++)
			m = Math.min(m, chebyshev(c, chain[i], w));
		return m;
	}

	// ---------------------------------------------------------------
	// Murky: water cells within a radius of the head.
	// ---------------------------------------------------------------

	public static final int MURKY_RADIUS = 3;
	public static final int MURKY_TURNS = 5;

	public static int[] murkyCells( int head, int r, boolean[] water, int w, int h ){
		// tmp is sized to the full square, so every water cell in range fits.
		int[] tmp = new int[( 2 * r + 1 ) * ( 2 * r + 1 )];
		int n = 0;
		int hx = head % w, hy = head / w;
		for( int y = hy - r; y <= hy + r; y++ )
			for( int x = hx - r; x <= hx + r; x++ ){
				if( x < 0 || y < 0 || x >= w || y >= h) continue;
				int c = x + y * w;
				if( water[ c ] ) tmp[n++] = c;
			}
		int[] out = new int[n];
		System.arraycopy( tmp, 0, out, 0, n );
		return out;
	}

	// ---------------------------------------------------------------
	// Phase 1: damage is capped so hp never drops below PHASE2_HP.
	// Returns the damage actually applied this hit.
	// ---------------------------------------------------------------

	public static final int PHASE2_HP = 150;

	public static int phase1Damage( int hp, int dmg ){
		if( dmg <= 0 ) return 0;
		// Only the part above PHASE2_HP lands. At hp 160, a hit for 25 deals 10; at 150 or below,
		// nothing lands.
		return Math.max( 0, Math.min( dmg, hp - PHASE2_HP ) );
	}

	// ---------------------------------------------------------------
	// Molt: the snake crawls a short path and leaves husks on the cells
	// it vacated; husks count down each turn. Flood: water spreads out
	// from the existing water up to a share of the arena.
	// ---------------------------------------------------------------

	public static final int MOLT_CRAWL = 4;
	public static final int HUSK_TURNS = 40;
	public static final float FLOOD_CAP = 0.35f;
	public static final int FLOOD_TURNS = 4;

	/**
	 * Depth-first search for a path of up to {@code max} cells from the head,
	 * avoiding the chain and itself. Longer paths win, then those heading
	 * further along the head's facing with less sideways drift.
	 *
	 * @return the path cells in order; empty if the head is boxed in.
	 */
	public static int[] moltPath(int[] chain, int max, int w, int h, CellTest ok){
		// Facing is the sign of the head minus segment 1, so the chain needs at least two
		// segments.
		int fx = Integer.signum(chain[0]%w - chain[1]%w);
		int fy = Integer.signum(chain[0]/w - chain[1]/w);
		int[] cur = new int[max];
		// One-element arrays let the recursion hand its best result back to the caller.
		int[][] bestOut = { new int[0] };
		long[] best = { Long.MIN_VALUE };
		moltDfs(chain, chain[0], 0, max, cur, 0, fx, fy, w, h, ok, best, bestOut);
		return bestOut[0];
	}

	// best partial path by (length first, then forward gain)
	private static void moltDfs(int[] chain, int at, int depth, int max,
								int[] cur, long fwd, int fx, int fy, int w, int h,
								CellTest ok, long[] best, int[][] bestOut){
		// Each extra cell adds 1000, while one step's gain is at most 4 in size, so a longer path
		// always beats a better-aimed shorter one.
		long score = depth*1000L + fwd;
		// Strict greater keeps the first path found among equals, in clockwise order from north.
		if (score > best[0]){
			best[0] = score;
			int[] cpy = new int[depth];
			System.arraycopy(cur, 0, cpy, 0, depth);
			bestOut[0] = cpy;
		}
		// The search is exhaustive, with up to 8^max branches. MOLT_CRAWL 4 gives at most 4096
		// leaves.
		if (depth >= max) return;
		int ax = at%w, ay = at/w;
		for (int d = 0; d < 8; d++){
			int x = ax + CW_X[d], y = ay + CW_Y[d];
			if (x < 0 || y < 0 || x >= w || y >= h) continue;
			int c = x + y*w;
			if (!ok.ok(c)) continue;
			boolean used = false;
			for (int k : chain) if (k == c) used = true;
			for (int k = 0; k < depth && !used; k++) if (cur[k] == c) used = true;
			if (used) continue;
			cur[depth] = c;
			// The gain is twice the forward dot product minus the sideways cross term. Facing
			// east, an east step gains 2, a north-east step 1 and a north step -1.
			long gain = 2L*(CW_X[d]*fx + CW_Y[d]*fy) - Math.abs(CW_X[d]*fy - CW_Y[d]*fx);
			moltDfs(chain, c, depth+1, max, cur, fwd+gain, fx, fy, w, h, ok, best, bestOut);
		}
	}

	/** Slither the chain along {@code path}, one step per cell. */
	public static int[] crawl(int[] chain, int[] path, int w, int h){
		int[] c = chain.clone();
		for (int p : path) c = slither(c, p, w, h, x -> true);
		return c;
	}

	/** Seed husks under the old chain cells, keeping the longer timer.
	 *  Returns how many were new. */
	public static int seedHusk(int[] field, int[] oldChain, int turns){
		int n = 0;
		for (int c : oldChain){
			// -1 and out-of-range entries are skipped.
			if (c < 0 || c >= field.length) continue;
			if (field[c] <= 0) n++;
			// Re-seeding keeps the longer timer. A cell counts as new only if it had no live husk.
			field[c] = Math.max(field[c], turns);
		}
		return n;
	}

	/** Remove a husk. @return true if there was one. */
	public static boolean destroyHusk(int[] field, int cell){
		if (cell < 0 || cell >= field.length || field[cell] <= 0) return false;
		field[cell] = 0;
		return true;
	}

	/** Fade every husk one turn. @return how many remain. */
	public static int tickHusk(int[] field){
		int n = 0;
		for (int i = 0; i < field.length; i++)
			if (field[i] > 0 && --field[i] > 0) n++;
		return n;
	}

	/**
	 * Spread outward (breadth-first, 8 neighbors) from the current water
	 * through convertible cells.
	 *
	 * @param water       current water cells (distance-0 sources)
	 * @param convertible cells the flood may spread into
	 * @param cap         how many new cells to add at most
	 * @return the new cells nearest first; cells at the same distance are
	 *         sorted by index
	 */
	public static int[] floodOrder(boolean[] water, boolean[] convertible, int w, int h, int cap){
		if (cap <= 0) return new int[0];
		int n = w * h;
		int[] dist = new int[n];
		Arrays.fill(dist, -1);
		int[] queue = new int[n];
		int head = 0, tail = 0;
		for (int c = 0; c < n; c++){
			if (water[c]){
				dist[c] = 0;
				queue[tail++] = c;
			}
		}
		int[] out = new int[Math.min(cap, n)];
		int m = 0;
		// Dequeuing stops once the cap is met, so later layers are never examined.
		while (head < tail && m < out.length){
			int c = queue[head++];
			// sources are existing water, not new cells
			if (dist[c] > 0) out[m++] = c;
			int cx = c % w, cy = c / w;
			for (int d = 0; d < 8; d++){
				int x = cx + CW_X[d], y = cy + CW_Y[d];
				if (x < 0 || y < 0 || x >= w || y >= h) continue;
				int nc = x + y * w;
				if (dist[nc] < 0 && convertible[nc]){
					dist[nc] = dist[c] + 1;
					queue[tail++] = nc;
				}
			}
		}
		// sort each run of equal distance by index, so the order is deterministic
		int e;
		for (int s = 0; s < m; s = e){
			e = s;
			while (e < m && dist[out[e]] == dist[out[s]]) e++;
			// Breadth-first order already groups equal distances together. When the cap cuts a
			// layer short, the cells kept from that layer follow discovery order, and only those
			// are then sorted by index.
			Arrays.sort(out, s, e);
		}
		int[] res = new int[m];
		System.arraycopy(out, 0, res, 0, m);
		return res;
	}

	/** New-cell budget to reach {@link #FLOOD_CAP} total arena water coverage. */
	public static int floodBudget(int arenaCells, int waterCells){
		// With 100 arena cells and 20 water, floor(35) - 20 = 15 new cells. The result is never
		// negative once coverage is reached.
		return Math.max(0, (int) Math.floor(arenaCells * FLOOD_CAP) - waterCells);
	}

	/**
	 * The flood spreads over {@link #FLOOD_TURNS} turns, a quarter at a time.
	 *
	 * @param total     the full budget
	 * @param turnsDone flood turn index (0..3)
	 * @return how many of the nearest-first cells should be wet after this turn
	 */
	public static int floodUpTo(int total, int turnsDone){
		// The last turn returns the full budget, so rounding cannot leave cells out.
		if (turnsDone >= FLOOD_TURNS - 1) return total;
		// The int product is taken before dividing. With total 10 the turns give 3, 5, 8, then 10.
		return (int) Math.ceil(total * (turnsDone + 1) / (double) FLOOD_TURNS);
	}

	// ---------------------------------------------------------------
	// Body Roll: every segment steps one cell sideways of the body's local
	// direction; if that tears the chain it is re-threaded from the head.
	// ---------------------------------------------------------------

	public static final int ROLL_MIN = 8;
	public static final int ROLL_MAX = 14;
	public static final float ROLL_PINNED_MULT = 1.5f;
	static final int ROLL_WINDOW = 3;

	/** Local body direction at segment i, pointing toward the head, taken
	 *  across three segments on each side; falls back to one segment, then to
	 *  the head's facing. */
	static int tangentDir( int[] chain, int i, int w ){
		int n = chain.length;
		// a - b points from the tailward sample toward the head. Near either end the window is
		// clamped to the chain.
		int a = chain[Math.max(0, i-3)], b = chain[Math.min(n-1, i+3)];
		int d = nearestDir(a%w - b%w, a/w - b/w);
		// A zero offset means both samples are the same cell.
		if (d < 0){ // fall back to a 1-cell window
			a = chain[Math.max(0, i-1)]; b = chain[Math.min(n-1, i+1)];
			d = nearestDir(a%w - b%w, a/w - b/w);
		}
		// This fallback needs at least two segments.
		if (d < 0) d = nearestDir(chain[0]%w - chain[1]%w, chain[0]/w - chain[1]/w);
		return d;
	}

	/** Nearest of the 8 CW directions to a (dx,dy) offset; -1 if zero. */
	public static int nearestDir( int dx, int dy ){
		if (dx == 0 && dy == 0) return -1;
		// With y growing down, k counts 45° steps clockwise from east. Adding 2 maps east (k 0) to
		// index 2 and north (k -2) to 0. The double modulo keeps negative k within 0..7.
		int k = (int) Math.round(Math.atan2(dy, dx) / (Math.PI/4d));
		return (((2 + k) % 8) + 8) % 8;
	}

	/** Sideways step direction for segment i: 90° clockwise of the body
	 *  direction for side > 0, counter-clockwise otherwise. -1 if the body
	 *  direction is unknown. */
	public static int rollDir( int[] chain, int i, int side, int w ){
		int d = tangentDir(chain, i, w);
		if (d < 0) return -1;
		// Adding 2 in clockwise indices turns 90°. A body heading north (0) rolls east (2) for
		// side > 0 and west (6) otherwise.
		return side > 0 ? (d+2)%8 : (d+6)%8; // +2 = CW, +6 = CCW
	}

	/**
	 * Plan one body roll. Each segment takes its sideways cell if that is ok,
	 * else stays where it is. If the result is not connected, the followers are
	 * re-threaded from the head. Returns the new chain (head-most first), or
	 * null if the re-thread fails or nothing moved.
	 */
	public static int[] rollPlan( int[] chain, int side, int w, int h, CellTest ok ){
		int n = chain.length;
		int[] want = new int[n];
		for (int i = 0; i < n; i++){
			int d = rollDir(chain, i, side, w);
			int c = d < 0 ? -1 : step(chain[i], d, 1, w, h);
			// A blocked segment stays put, which may tear the chain; that is mended below.
			want[i] = (c >= 0 && ok.ok(c)) ? c : chain[i]; // blocked ⇒ stay
		}
		int[] work = want.clone();
		boolean good = connected(work, w);
		if (!good){
			// The head keeps its rolled cell and the followers are rebuilt from it.
			for (int j = 1; j < n; j++) work[j] = -1;
			good = true;
			for (int j = 1; j < n && good; j++){
				int c = rollFollow(work, j, chain[j], want[j], w, h, ok, chain);
				if (c < 0) good = false; else work[j] = c;
			}
			good = good && connected(work, w);
		}
		if (!good) return null;
		boolean moved = false;
		for (int i = 0; i < n; i++) if (work[i] != chain[i]) moved = true;
		// A roll that moves nothing is reported as null, the same as a failed one.
		return moved ? work : null;
	}

	/** Cell for follower j: next to its predecessor, within one cell of its
	 *  old cell, not taken by an earlier segment, and nearest its wanted cell.
	 *  Cells of the old chain are allowed. -1 if none. */
	private static int rollFollow( int[] work, int j, int orig, int want, int w, int h, CellTest ok, int[] chain ){
		int pred = work[j-1];
		int px = pred%w, py = pred/w;
		int best = -1, bestD = Integer.MAX_VALUE;
		for (int n = 0; n < 8; n++){
			int x = px + DX[n], y = py + DY[n];
			if (x < 0 || y < 0 || x >= w || y >= h) continue;
			int c = x + y*w;
			// Staying within one cell of the old cell keeps each segment's roll to a single step.
			if (chebyshev(c, orig, w) > 1) continue;
			// Old chain cells are accepted even if ok rejects them. Only segments placed earlier
			// count as taken.
			if (!( c == orig || c == want || ok.ok(c) || contains(chain, c) )) continue;
			boolean used = false;
			for (int k = 0; k < j; k++) if (work[k] == c) used = true;
			if (used) continue;
			int dx = x - want%w, dy = y - want/w;
			int d = dx*dx + dy*dy;
			if (d < bestD){ bestD = d; best = c; }
		}
		return best;
	}

	public static boolean contains( int[] a, int v ){
		for (int x : a) if (x == v) return true;
		return false;
	}

	/** Segments that rolled onto cells outside the old chain, as
	 *  {@code { cell, dir }} rows, dir being the direction each moved. */
	public static int[][] rollHits( int[] chain, int[] rolled, int w ){
		int[] cells = new int[rolled.length];
		int[] dirs = new int[rolled.length];
		int m = 0;
		for (int i = 0; i < rolled.length; i++){
			int c = rolled[i];
			// A segment landing on any old chain cell, not just its own, is not a hit.
			if (contains(chain, c)) continue;
			cells[m] = c;
			dirs[m] = dirIndex(c%w - chain[i]%w, c/w - chain[i]/w);
			m++;
		}
		int[][] out = new int[m][2];
		for (int k = 0; k < m; k++){
			out[k][0] = cells[k];
			out[k][1] = dirs[k];
		}
		return out;
	}

	/** Roll damage, raised by half for a pinned target. */
	public static int rollDamage( int roll, boolean pinned ){
		return pinned ? Math.round(roll * 1.5f) : roll;
	}

	// ---------------------------------------------------------------
	// Swallow: after enough squeezes or at low hp the held victim is
	// swallowed.
	// ---------------------------------------------------------------

	public static final float SWALLOW_HP_FRAC = 0.35f;

	public static boolean shouldSwallow( int squeezesDone, int hp, int ht ){
		// The comparison is in float; with ht 300 the threshold is 105.
		return squeezesDone >= MAX_SQUEEZES || hp <= ht * SWALLOW_HP_FRAC;
	}

	// ---------------------------------------------------------------
	// Belly.
	// ---------------------------------------------------------------

	public static final int BULGE_TURNS_PER_SEG = 2;
	public static final int ACID_MIN = 2;
	public static final int ACID_MAX = 4;
	public static final int BELLY_ESCAPE_DMG = 40;
	public static final int DIGEST_HEAL = 15;

	/** Segment showing the bulge: starts at 1 and moves one segment tailward
	 *  every 2 turns, up to the tail. */
	public static int bulgeIndex( int turns ){
		// Turns 0 gives segment 1, 2 gives 2, and 16 and up give 9. Negative turns count as 0.
		return Math.min( SEGMENTS - 1, 1 + Math.max( 0, turns )/ 2 );
	}

	public static int expelTurns(){
		return 16;
	}

	/**
	 * A free cell around {@code anchor}, searched ring by ring out to a
	 * distance of 3. Within a ring, cells further along the prev→anchor
	 * direction win, then nearer ones. -1 if none is free.
	 *
	 * @param anchor the cell to search around
	 * @param prev   the cell defining the preferred direction
	 * @param free   true where a cell may be used
	 */
	public static int expelCell( int anchor, int prev, int w, int h, CellTest free ){
		int fx = Integer.signum(anchor % w - prev % w);
		int fy = Integer.signum(anchor / w - prev / w);
		int ax = anchor % w, ay = anchor / w;
		for( int r = 1; r <= 3; r++ ){
			int best = -1;
			long bestScore = Long.MIN_VALUE;
			for( int y = ay - r; y <= ay + r; y++ )
				for( int x = ax - r; x <= ax + r; x++ ){
					if( Math.max( Math.abs( x - ax ), Math.abs( y - ay ) ) != r
						|| x < 0 || y < 0 || x >= w || y >= h ) continue;
					int c = x + y * w;
					if( !free.ok( c ) ) continue;
					// Progress along the prev→anchor signs counts 100 per cell, and nearness
					// breaks ties. If anchor equals prev, only nearness counts, which favours
					// orthogonal cells. Among equal scores, the first in row order wins.
					long sc = ( ( x - ax ) * fx + ( y - ay ) * fy ) * 100L
							- ( ( x - ax ) * (x - ax) + (y - ay) * (y - ay) );
					if( sc > bestScore ){ bestScore = sc; best = c; }
				}
			if( best >= 0 ) return best;
		}
		return -1;
	}

	/** Gas kinds the belly distinguishes. */
	public enum BellyGas {
		TOXIC, PARALYTIC, CONFUSION, CORROSIVE, FIRE, FROST, STENCH, OTHER
	}

	/** Status a gas in the belly causes. */
	public enum BellyEffect {
		POISON, PARALYSIS, VERTIGO, CORROSION, BURNING, FROST, NONE
	}

	public static BellyEffect bellyEffect( BellyGas gas ){
		switch( gas ){
			case TOXIC:      return BellyEffect.POISON;
			case PARALYTIC:  return BellyEffect.PARALYSIS;
			case STENCH:     return BellyEffect.PARALYSIS;
			case CONFUSION:  return BellyEffect.VERTIGO;
			case CORROSIVE:  return BellyEffect.CORROSION;
			case FIRE:       return BellyEffect.BURNING;
			case FROST:      return BellyEffect.FROST;
			default:         return BellyEffect.NONE;
		}
	}

	/** Duration of the belly effect, scaling with the amount for toxic and
	 *  corrosive gas; 0 for gases without a timed effect. */
	public static float bellyDuration( BellyGas gas, int amount ){
		switch( gas ){
			// Integer division: amount 400 gives 5, then the result is clamped to 3..12.
			case TOXIC:      return Math.max( 3, Math.min( 12, amount / 80 ) );
			case PARALYTIC:  return 10f;
			case STENCH:     return 2f;
			case CONFUSION:  return 10f;
			case CORROSIVE:  return Math.max( 3, Math.min( 10, amount / 100 ) );
			case FROST:      return 10f;
			default:         return 0f;
		}
	}

	/** A quarter of the blast damage, rounded. */
	public static int bellyBombHeroDamage( int dmg ){
		// Rounds half up: 10 gives 3. Negative blasts give 0.
		return Math.max( 0, Math.round( dmg / 4f ) );
	}

	// ---------------------------------------------------------------
	// Blocking the outside of a coil: the segments beyond the ring try to
	// lie across the cells just outside the gap cell. Several orders are
	// tried and the one moving the chain least wins; falls back to the
	// plan's own cells if none fits.
	// ---------------------------------------------------------------

	public static int[] blockOutside( CoilPlan plan, int center, int[] chain, int w, int h, CellTest ok ){
		int n = plan.cells.length;
		int rest = n - plan.ringLen;
		if( rest <= 0 ) return plan.cells;
		int g = plan.gap;
		int d = dirIndex( g % w - center % w, g / w - center / w );
		if( d < 0 ) return plan.cells;
		// d points from the center through the gap, so mid lies straight outward and the flanks
		// sit one turn to either side.
		int mid = step( g, d, 1, w, h );               // straight out from the ring
		int left = step( g, ( d + 7 ) % 8, 1, w, h );  // |    flanks
		int right = step( g, ( d + 1 ) % 8, 1, w, h ); // |
		int[][] orders = {{ left, mid, right }, { right, mid, left }, { mid, left }, { mid, right }};
		CellTest ok2 = c -> c != center && ok.ok( c );
		int[] best = null;
		long bestScore = Long.MAX_VALUE;
		for( int[] ord : orders ){
			int k = Math.min( rest, ord.length );
			int[] work = plan.cells.clone();
			for( int j = plan.ringLen; j < n; j++ ) work[ j ] = -1;
			boolean good = true;
			for( int q = 0; q < k && good; q++ ){ // lay the first extra segments along the order
				int c = ord[ q ];
				int j = plan.ringLen + q;
				// A laid cell must be usable, unused and touch the segment before it, or the whole
				// order is dropped.
				if( c < 0 || !ok2.ok( c ) || contains( work, c ) || !adjacent( c, work[ j-1 ], w ) ){ good = false; break; }
				work[ j ] = c;
			}
			for( int j = plan.ringLen + k; j < n && good; j++ ){ // the rest follow normally
				int c = followCell( work, j, work[ j-1 ], chain[ j ], w, h, ok2 );
				if( c < 0 ) good = false; else work[ j ] = c;
			}
			if( !good || !connected( work, w ) ) continue;
			long score = 0; // total squared movement from the original chain
			for( int j = 0; j < n; j++ ){
				int dx = work[ j ] % w - chain[ j ] % w, dy = work[ j ] / w - chain[ j ] / w;
				// Unlike coilPlan, head movement is not weighted here.
				score += dx * dx + dy * dy;
			}
			if( score < bestScore ){ bestScore = score; best = work; }
		}
		return best != null ? best : plan.cells;
	}

	// ---------------------------------------------------------------
	// Hiding in water.
	// ---------------------------------------------------------------

	/**
	 * Is a part of the Anaconda hidden? Never while the hero is inside or off
	 * water; always while diving; otherwise only while murky and the viewer is
	 * not adjacent (a negative distance counts as not adjacent).
	 */
	public static boolean hiddenPart(boolean water, boolean diving, boolean murky, int viewerDist, boolean heroInside){
		// A hero inside overrides everything, even diving.
		if (heroInside || !water) return false;
		if (diving) return true;
		return murky && (viewerDist < 0 || viewerDist > 1);
	}

	// ---------------------------------------------------------------
	// Effect gating: a hidden part ignores every effect source but DOT.
	// ---------------------------------------------------------------

	public enum EffectSource { CHAR, ITEM, BLOB, DOT, OTHER }

	public static boolean effectBlocked( boolean hidden, EffectSource src ){
		return hidden && src != EffectSource.DOT;
	}

	// ---------------------------------------------------------------
	// Bolts stop on a character unless they penetrate or the part is
	// hidden.
	// ---------------------------------------------------------------

	public static boolean boltStopsOn( boolean hasChar, boolean penetrates, boolean hiddenPart ){
		return hasChar && !penetrates && !hiddenPart;
	}
}
