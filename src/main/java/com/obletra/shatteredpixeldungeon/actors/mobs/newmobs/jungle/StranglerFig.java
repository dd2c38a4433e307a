package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.AerialRoots;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.Pushing;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Earthroot;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.jungle.StranglerFigSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * The Strangler Fig: an immovable plant that grows a web of Aerial Roots
 * (see {@link AerialRoots}) toward its enemy.
 *
 * <ul>
 *   <li>Wakes once it is no longer sleeping or when it takes damage; on waking
 *       it grows {@link #WAKE_BURST} strands at once.</li>
 *   <li>While it sees its enemy it grows every {@link #GROW_EVERY} turns,
 *       twice as much within {@link #NEAR_RANGE}, up to {@link #MAX_STRAND}
 *       per strand and {@link #MAX_ROOTS} roots in total.</li>
 *   <li>It can attack anything standing on a live root it owns, and a hit from
 *       range drags the victim one cell back along the root.</li>
 *   <li>After {@link #WITHER_AFTER} turns without seeing its enemy its roots
 *       start to wither; all of its roots are removed when it dies.</li>
 * </ul>
 */
public class StranglerFig extends Mob {

	{
		spriteClass = StranglerFigSprite.class;

		HT = 60;
		HP = HT;
		defenseSkill = 4;

		EXP = 7;
		maxLvl = 14;

		properties.add(Char.Property.IMMOVABLE);

		mobDamageType = "BLUNT_TYPE";
		setElementalResistance("BLUNT_TYPE", +0.4f);
		setElementalResistance("PIERCE_TYPE", +0.2f);
		setElementalResistance("CHOP_TYPE", -0.25f);
		setElementalResistance("SLASH_TYPE", -0.2f);
		setElementalResistance("FIRE_ELEMENT", -1.0f);
		setElementalResistance("ICE_ELEMENT", -0.2f);
		setElementalResistance("ELECTRICITY_ELEMENT", +0.3f);
		setElementalResistance("CORROSION_ELEMENT", -0.4f);
		setElementalResistance("LIGHT_ELEMENT", +0.4f);
		setElementalResistance("DARK_ELEMENT", -0.2f);

		loot = Earthroot.Seed.class;
		// 1/3f is float division, a one-in-three chance. 1/3 would be integer 0.
		lootChance = 1/3f;
	}

	// randomized 3-7 when ranged
	@Override
	public int damageRoll() {
		// With no enemy this falls through to the melee range.
		if (enemy != null && !Dungeon.level.adjacent(pos, enemy.pos)){
			return Random.NormalIntRange(3, 7);
		} else {
			//randomized 3-8 from adjacent, compared to 3-7 when ranged
			return Random.NormalIntRange(3, 8);
		}
	}

	@Override
	public int attackSkill(Char target) {
		return 14;
	}

	// 0-4 extra armor on top of normal armor roll
	@Override
	public int drRoll() {
		// Example: a base roll of 2 plus an extra roll of 3 blocks 5.
		return super.drRoll() + Random.NormalIntRange(0, 4);
	}

	//never moves
	@Override
	protected boolean getCloser(int target) {
		return false;
	}

	@Override
	protected boolean getFurther(int target) {
		return false;
	}

	//can attack if the target is adjacent, or if it stands on a live root this awake fig owns
	@Override
	protected boolean canAttack(Char enemy) {
		if( Dungeon.level.adjacent( pos, enemy.pos )) {
			return true;
		}

		// A sleeping fig only attacks adjacent targets. Reaching along roots requires it to be
		// awake and to own the root the target stands on.
		return awake && AerialRoots.aliveAt(enemy.pos) && ownsRoot( enemy.pos );
	}

	//every adjacent hit roots the victim for 1 turn
	@Override
	public int attackProc( Char enemy, int damage ) {
		damage = super.attackProc( enemy, damage );
		if (Dungeon.level.adjacent( pos, enemy.pos ) && enemy.isAlive()){
			Buff.prolong( enemy, Roots.class, 1f);
		}
		return damage;
	}

	//a hit past melee reach drags the victim one cell along the root after
	// the hit. Immovable / large / flying can't be reeled.
	@Override
	public boolean attack( Char enemy, float dmgMulti, float dmgBonus, float accMulti ) {
		final boolean ranged = enemy != null && !Dungeon.level.adjacent( pos, enemy.pos );
		final int from = enemy != null ? enemy.pos : -1;
		boolean hit = super.attack( enemy, dmgMulti, dmgBonus, accMulti );
		// Drags only if the victim survived and is still on the cell it was hit on. A hit that
		// moved or killed it skips the reel. `from` is -1 when there is no enemy, and then
		// `ranged` is already false.
		if (hit && ranged && isAlive() && enemy.isAlive() && enemy.pos == from){
			reelIn( enemy );
		}
		return hit;
	}

	private void reelIn( Char victim ){
		// Immovable, large and flying victims are never reeled.
		if (Char.hasProp( victim, Char.Property.IMMOVABLE ) || Char.hasProp( victim, Char.Property.LARGE ) || victim.flying){
			return;
		}
		final Level level = Dungeon.level;
		final AerialRoots aRoots = blob();
		if (aRoots == null || aRoots.cur == null){
			return;
		}
		final int from = victim.pos;
		final int val = aRoots.cur[from];
		// Dry roots do not drag.
		if (val <= 0 || AerialRoots.dryOf(val)){
			return;
		}
		// reel toward the parent cell of the root under the victim
		final int dir = AerialRoots.parentDirOf(val);
		// A parent direction of 8 or more means the root has no parent. DX and DY only cover
		// directions 0 to 7.
		if (dir >= 8){
			return;
		}
		// Example: on a 32-wide level, DX = 1 and DY = -1 give to = from + 1 - 32.
		final int to = from + AerialRoots.DX[dir] + AerialRoots.DY[dir]*level.width();
		// The victim is never dragged onto the fig's own cell or onto an occupied or blocked cell.
		if (to < 0 || to >= level.length() || to == pos
				|| !level.passable[to] || level.solid[to] || Actor.findChar(to) != null){
			return;
		}
		// Visibility is read before the move, from both cells, so a drag out of or into view still
		// plays its effects.
		final boolean seen = level.heroFOV[from] || level.heroFOV[to];
		// The push effect is queued with the old cell before pos changes, so it animates from
		// `from` to `to`.
		Actor.add(new Pushing(victim, from, to));
		victim.pos = to;
		level.occupyCell(victim);
		if (victim == Dungeon.hero){
			Dungeon.hero.interrupt();
			// The hero moved outside normal movement, so the field of view is recomputed.
			Dungeon.observe();
		}
		if (sprite instanceof StranglerFigSprite && seen){
			((StranglerFigSprite) sprite).reelIn();
		}
		if (!victim.isAlive()){
			return;
		}
		if (seen){
			Sample.INSTANCE.play( "fpd/mp3/mobs/jungle/jm_fig_reel.mp3", 0.95f, Random.Float(0.95f, 1.05f) );
			if (victim == Dungeon.hero){
				GLog.w( Messages.get(StranglerFig.class, "reel_hero") );
				PixelScene.shake( 1, .2f );
			} else {
				GLog.w( Messages.get(StranglerFig.class, "reel_other", victim.name()) );
			}
		}
		// being dragged along the root deals damage
		victim.damage( Random.NormalIntRange(DRAG_MIN, DRAG_MAX), this );
		// Drag damage falls outside the usual attack path, so a hero killed here is recorded as
		// slain by this fig.
		if (victim == Dungeon.hero && !victim.isAlive()){
			Dungeon.fail( this );
			GLog.n( Messages.capitalize(Messages.get(Char.class, "kill", name())) );
		}
	}

	// turns between growth steps
	public static final int GROW_EVERY = 2;
	// range within which the fig grows twice as much per growth step
	public static final int NEAR_RANGE = 4;
	// max strand length of a single root chain
	public static final int MAX_STRAND = 6;
	// hard cap on total roots a single fig may own (across all its legs)
	public static final int MAX_ROOTS = 10;
	// strands grown at once when the fig wakes
	public static final int WAKE_BURST = 2;
	// turns without sight of the enemy before roots start withering
	public static final int WITHER_AFTER = 10;

	public static final int STRANGLE_MIN = 3;
	public static final int STRANGLE_MAX = 7;

	//damage when a reel drags someone along the root
	public static final int DRAG_MIN = 2;
	public static final int DRAG_MAX = 4;

	public boolean awake = false;
	private int growTimer = 0;
	private int lostTurns = 0;
	private boolean wakeBurst = false;

	//reused search scratch buffers (avoid per-turn allocations)
	private boolean[] passBuf = new boolean[0];
	private int[] distBuf = new int[0];

	private static final String AWAKE = "awake";
	private static final String GROW  = "grow_timer";
	private static final String LOST  = "lost_turns";
	private static final String BURST = "wake_burst";

	@Override
	protected boolean act() {
		//leaving the sleeping state wakes the fig before it spends its turn
		if (!awake && isAlive() && state != SLEEPING){
			awaken();
		}
		if (awake && isAlive()){
			tendRoots();
		}
		boolean r = super.act();
		// super.act() can change state, for example when the fig notices the hero. Waking here
		// lets the burst fire this same turn if the enemy is in view. Otherwise wakeBurst stays
		// pending until tendRoots sees the enemy.
		if (!awake && isAlive() && state != SLEEPING){
			awaken();
			if (seesEnemy()){
				burst();
			}
		}
		return r;
	}

	@Override
	public void damage( int dmg, Object src ) {
		super.damage( dmg, src );
		// Damage wakes the fig even while it sleeps. The burst itself waits until the enemy is
		// seen.
		if (isAlive() && !awake){
			awaken();
		}
	}

	private void awaken() {
		awake = true;
		// Growth timing restarts from zero on waking.
		growTimer = 0;
		wakeBurst = true;
		if (sprite instanceof StranglerFigSprite){
			((StranglerFigSprite) sprite).wake();
		}
	}

	@Override
	public void die( Object cause ) {
		// Ownership is resolved by finding this fig on its own cell, so its roots are collected
		// while it is still alive and in place, before the death logic runs.
		removeAllRoots();
		super.die( cause );
	}

	// the level's aerial-root blob, if any
	private AerialRoots blob() {
		final Blob b = Dungeon.level.blobs.get( AerialRoots.class );
		return b instanceof AerialRoots ? (AerialRoots) b : null;
	}

	// does this particular fig own the root at the given cell?
	public boolean ownsRoot( final int cell ) {
		return rootOwner( cell ) == pos;
	}

	// The position of the fig that owns the root chain containing 'cell' —
	// walks up the parent chain until it lands on a StranglerFig. Returns -1
	// when the chain is broken (no parent direction, parent off the level,
	// parent cell has no root, index not decreasing, or too long a chain).
	public static int rootOwner( final int cell ) {
		final Level level = Dungeon.level;
		final Blob b = level.blobs.get( AerialRoots.class );
		if (b == null || b.cur == null){
			return -1;
		}
		int c = cell;
		// Allows at most eight parent steps. Growth stops at MAX_STRAND, so owned chains stay at
		// or under six steps and this bound is never the limiting check for them.
		for (int safety = 0; safety <= 7; safety++){
			final int val = b.cur[c];
			if (val <= 0){
				return -1;
			}
			final int dir = AerialRoots.parentDirOf( val );
			if (dir >= 8){
				return -1;
			}
			final int next = c + AerialRoots.DX[dir] + AerialRoots.DY[dir]*level.width();
			if (next < 0 || next >= level.length()){
				return -1;
			}
			// walked into a fig: that's the owner
			final Char ch = Actor.findChar(next);
			if (ch instanceof StranglerFig){
				return next;
			}
			// no root in the parent cell → chain broken
			if (b.cur[next] <= 0){
				return -1;
			}
			// malformed: index didn't strictly decrease → bail
			if (AerialRoots.indexOf(b.cur[next]) >= AerialRoots.indexOf(val)){
				return -1;
			}
			c = next;
		}
		return -1;
	}

	// live roots this fig owns (positions), via the per-segment parentDir
	private ArrayList<Integer> myRoots() {
		final ArrayList<Integer> out = new ArrayList<>();
		final AerialRoots aRoots = blob();
		if (aRoots == null || aRoots.cur == null || aRoots.volume <= 0){
			return out;
		}
		final int w = Dungeon.level.width();
		for (int y = aRoots.area.top; y < aRoots.area.bottom; y++){
			for (int x = aRoots.area.left; x < aRoots.area.right; x++){
				final int pos = x + y*w;
				if (aRoots.cur[pos] > 0 && ownsRoot( pos )){
					out.add( pos );
				}
			}
		}
		return out;
	}

	//==== growth ===========================================================================

	private void tendRoots() {
		final AerialRoots aRoots = blob();
		//clear up strays that no fig claims (remove or wither them)
		pruneOrphans( aRoots );

		if (seesEnemy()){
			lostTurns = 0;
			if (wakeBurst){
				burst();
			} else if (++growTimer >= GROW_EVERY){
				//grows twice per step while the enemy stays close
				growTimer = 0;
				// Example: an enemy 4 cells away gives two growths per step, one 5 cells away
				// gives one.
				final int n = Dungeon.level.distance( pos, enemy.pos ) <= NEAR_RANGE ? 2 : 1;
				boolean grew = false;
				// Growth stops early if the enemy dies between growths.
				for (int i = 0; i < n && enemy.isAlive(); i++){
					if (growToward( enemy.pos )){
						grew = true;
					}
				}
				if (grew && (Dungeon.level.heroFOV[pos] || Dungeon.level.heroFOV[enemy.pos])){
					Sample.INSTANCE.play( "fpd/mp3/mobs/jungle/jm_fig_grow.mp3", 0.9f, Random.Float(0.95f, 1.05f) );
				}
			}
		} else {
			//enemy out of sight: after enough turns, wither one root each turn
			lostTurns++;
			if (lostTurns >= WITHER_AFTER){
				witherStep();
			}
		}
	}

	// only an enemy inside the fig's field of view counts as seen
	private boolean seesEnemy() {
		// The position is bounds-checked against the view array before it is indexed.
		return enemy != null && enemy.isAlive()
				&& fieldOfView != null && enemy.pos < fieldOfView.length
				&& fieldOfView[enemy.pos];
	}

	// the wake burst: several growth steps at once, then normal growth
	private void burst() {
		wakeBurst = false;
		growTimer = 0;
		boolean grew = false;
		for (int i = 0; i < WAKE_BURST && enemy.isAlive(); i++){
			if (growToward( enemy.pos )){
				grew = true;
			}
		}
		if (grew && Dungeon.level != null
				&& (Dungeon.level.heroFOV[pos] || Dungeon.level.heroFOV[enemy.pos])){
			Sample.INSTANCE.play( "fpd/mp3/mobs/jungle/jm_fig_grow.mp3", 0.95f, Random.Float(0.94f, 1.04f) );
		}
	}

	// Tip-driven growth: builds the target's distance field, then picks the
	// tip (the fig itself or one of its roots) that is closest to the target
	// and has a free neighbouring cell closer still; ties broken by the
	// smaller step distance, then the higher strand index.
	private boolean growToward( final int target ) {
		final Level level = Dungeon.level;
		final AerialRoots aRoots = blob();
		final ArrayList<Integer> mine = myRoots();

		// remove dried-out roots, count the living ones
		int alive = 0;
		if (aRoots != null){
			for (final int r : mine){
				if (AerialRoots.dryOf( aRoots.cur[r] )){
					// `mine` was collected before these removals. The count below includes only
					// cells that still hold a root.
					aRoots.remove( level, r );
				}
			}
			for (final int r : mine){
				if (aRoots.cur[r] > 0){
					alive++;
				}
			}
		}
		// global MAX_ROOTS cap
		if (alive >= MAX_ROOTS){
			return false;
		}

		// target already stands on our own web
		if (aRoots != null && aRoots.cur != null && aRoots.cur[target] > 0 && ownsRoot( target )){
			return false;
		}

		// distance field rooted at target, read as distance-to-target for each tip
		final int len = level.length();
		// The buffers are reallocated only when the level size changes. Their initial length of 0
		// forces allocation on the first growth.
		if (passBuf.length != len){
			passBuf = new boolean[len];
			distBuf = new int[len];
		}
		final boolean[] pass = passBuf;
		for (int i = 0; i < len; i++){
			pass[i] = level.passable[i] && !level.solid[i] && !level.pit[i];
		}
		// The target's cell is forced passable so the distance map can start from it even when it
		// is blocked.
		pass[target] = true;
		PathFinder.buildDistanceMap( target, pass );
		// PathFinder.distance is a shared static buffer. Copying it keeps this field unchanged for
		// the rest of the method.
		System.arraycopy( PathFinder.distance, 0, distBuf, 0, len );
		final int[] dist = distBuf;

		int bestSrc = -1;
		int bestStep = -1;
		int bestStrand = 0;
		int bestSrcDist = Integer.MAX_VALUE;
		int bestStepDist = Integer.MAX_VALUE;

		// -1 = the fig itself (strand 0), then each owned root
		for (int i = -1; i < mine.size(); i++){
			final int r;
			final int strand;
			if (i < 0){
				r = pos;
				strand = 0;
			} else {
				r = mine.get( i );
				final int val = aRoots == null ? 0 : aRoots.cur[r];
				if (val <= 0){
					continue;
				}
				strand = AerialRoots.indexOf( val );
				// per-strand length cap
				if (strand >= MAX_STRAND){
					continue;
				}
			}
			// unreachable roots can't grow toward the target
			int residual = dist[r];
			if (residual == Integer.MAX_VALUE && r != pos){
				continue;
			}
			if (r == pos){
				// the fig's own cell isn't passable: its distance is the
				// smallest reachable neighbour distance + 1
				residual = Integer.MAX_VALUE;
				for (final int off : PathFinder.NEIGHBOURS8){
					final int n = pos + off;
					if (n < 0 || n >= len || dist[n] == Integer.MAX_VALUE){
						continue;
					}
					final int via = dist[n] + 1;
					if (via < residual){
						residual = via;
					}
				}
				if (residual == Integer.MAX_VALUE){
					continue;
				}
			}
			// A tip farther from the target than the current best cannot win, so its neighbours
			// are not scanned.
			if (residual > bestSrcDist){
				continue;
			}

			// per-tip step selection: a passable neighbour without a root that
			// is closer to the target and not held by an ally
			int step = -1;
			int stepDist = Integer.MAX_VALUE;
			for (final int off : PathFinder.NEIGHBOURS8){
				final int c = r + off;
				// A root never grows onto the fig's own cell.
				if (c < 0 || c >= len || c == pos){
					continue;
				}
				// Only a neighbour strictly closer to the target than the tip counts as a step.
				if (!pass[c] || dist[c] >= residual){
					continue;
				}
				if (dist[c] >= stepDist){
					continue;
				}
				if (aRoots != null && aRoots.cur != null
						&& aRoots.cur[c] > 0){
					continue;
				}
				final Char occ = Actor.findChar( c );
				// The enemy's cell and cells of other alignments are allowed. Only cells held by
				// the fig's allies are excluded.
				if (occ != null && occ != enemy && occ.alignment == alignment){
					continue;
				}
				stepDist = dist[c];
				step = c;
			}
			if (step == -1){
				continue;
			}

			// tip selection: smallest residual; tie → smallest stepDist;
			// tie → highest strand. First found wins on full tie.
			final boolean better = residual < bestSrcDist
					|| (residual == bestSrcDist && (stepDist < bestStepDist
							|| (stepDist == bestStepDist && strand > bestStrand)));
			if (better){
				bestSrc = r;
				bestStep = step;
				bestSrcDist = residual;
				bestStepDist = stepDist;
				bestStrand = strand;
			}
		}

		if (bestStep == -1){
			return false;
		}
		// the new root continues the chosen tip's strand
		AerialRoots.grow( level, bestStep, bestSrc, bestStrand + 1 );
		final Char occ = Actor.findChar( bestStep );
		if (occ != null){
			// Anyone already standing on the new root is affected at once.
			AerialRoots.affectChar( occ );
		}
		return true;
	}

	// wither the furthest non-dry root of this fig; once none is left, remove them all
	private void witherStep() {
		final AerialRoots aRoots = blob();
		if (aRoots == null){
			return;
		}
		// the non-dry root with the highest strand index
		int best = -1;
		// Starting at -1 lets a root with index 0 still be picked.
		int bestIdx = -1;
		final ArrayList<Integer> mine = myRoots();
		for (final int r : mine){
			if (!AerialRoots.dryOf( aRoots.cur[r] )
					&& AerialRoots.indexOf( aRoots.cur[r] ) > bestIdx){
				bestIdx = AerialRoots.indexOf( aRoots.cur[r] );
				best = r;
			}
		}
		if (best != -1){
			aRoots.wither( best );
		} else {
			//nothing left to wither: remove stragglers outright
			for (final int r : mine){
				aRoots.remove( Dungeon.level, r );
			}
		}
	}

	// any live root whose parent chain doesn't reach a fig is removed if
	// already dry, otherwise withered
	private static void pruneOrphans( final AerialRoots aRoots ) {
		if (aRoots == null || aRoots.cur == null || aRoots.volume <= 0){
			return;
		}
		final Level level = Dungeon.level;
		final int w = level.width();
		for (int y = aRoots.area.top; y < aRoots.area.bottom; y++){
			for (int x = aRoots.area.left; x < aRoots.area.right; x++){
				final int pos = x + y*w;
				final int val = aRoots.cur[pos];
				if (val <= 0){
					continue;
				}
				if (rootOwner( pos ) == -1){
					// A living orphan is withered first and removed on a later pass once it is
					// dry, so orphans decay in two stages.
					if (AerialRoots.dryOf( val )){
						aRoots.remove( level, pos );
					} else {
						aRoots.wither( pos );
					}
				}
			}
		}
	}

	private void removeAllRoots() {
		final AerialRoots aRoots = blob();
		if (aRoots == null){
			return;
		}
		for (final int r : myRoots()){
			aRoots.remove( Dungeon.level, r );
		}
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( AWAKE,  awake );
		bundle.put( GROW,   growTimer );
		bundle.put( LOST,   lostTurns );
		bundle.put( BURST,  wakeBurst );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		awake = bundle.getBoolean( AWAKE );
		growTimer = bundle.getInt( GROW );
		lostTurns = bundle.getInt( LOST );
		wakeBurst = bundle.getBoolean( BURST );
	}
}
