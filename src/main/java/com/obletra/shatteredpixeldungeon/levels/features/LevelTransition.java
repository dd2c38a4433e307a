/*
 * Describes an area of the map that leads to another floor, and where it leads. The short
 * constructor derives the destination depth and arrival type from the transition's own type and
 * the current depth, then resolves the branch through Dungeon; the long one takes all three as
 * given. Both start the area as the single given cell, and every field round-trips through a
 * bundle.
 */
package com.obletra.shatteredpixeldungeon.levels.features;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Point;
import com.watabou.utils.Rect;

/**
 * An area of cells (left..right, top..bottom, both inclusive) that leads to another floor: the
 * depth, branch and the kind of transition the hero arrives at there.
 */
public class LevelTransition extends Rect implements Bundlable {

	public enum Type {
		SURFACE,
		REGULAR_ENTRANCE,
		REGULAR_EXIT,
		BRANCH_ENTRANCE,
		BRANCH_EXIT,
		SUB_ENTRANCE,
		SUB_EXIT
	}

	public Type type;
	public int destDepth;
	public int destBranch;
	public Type destType;

	public int centerCell;

	//for restoring from a bundle
	public LevelTransition() {
		super();
	}

	/** A regular entrance leads one depth up, a regular exit one depth down; a branch
	 *  transition stays on this depth. The destination branch follows the run's branch rules. */
	public LevelTransition( Level level, int cell, Type type ) {
		this( level, cell, type, defaultDepth( type ), 0, defaultDestType( type ) );
		// This runs after the chained call because resolving the branch needs the destDepth that
		// call has just set.
		destBranch = Dungeon.resolveBranch( destDepth, Dungeon.branch );
	}

	public LevelTransition( Level level, int cell, Type type, int destDepth, int destBranch, Type destType ) {
		centerCell = cell;
		// The area starts as one cell, and with inclusive bounds width() and height() both give 1.
		Point p = level.cellToPoint( cell );
		set( p.x, p.y, p.x, p.y );
		this.type = type;
		this.destDepth = destDepth;
		this.destBranch = destBranch;
		this.destType = destType;
	}

	/**
	 * Example at depth 5: REGULAR_ENTRANCE and SURFACE lead to 4, REGULAR_EXIT leads to 6, and
	 * branch and sub transitions stay at 5.
	 */
	private static int defaultDepth( Type type ) {
		switch (type) {
			case REGULAR_ENTRANCE:
			case SURFACE:
				return Dungeon.depth - 1;
			case REGULAR_EXIT:
				return Dungeon.depth + 1;
			default:
				return Dungeon.depth;
		}
	}

	/**
	 * Pairs each entrance with its matching exit and each exit with its entrance; SURFACE has no
	 * pair and gives null.
	 */
	private static Type defaultDestType( Type type ) {
		switch (type) {
			case REGULAR_ENTRANCE:
				return Type.REGULAR_EXIT;
			case REGULAR_EXIT:
				return Type.REGULAR_ENTRANCE;
			case BRANCH_ENTRANCE:
				return Type.BRANCH_EXIT;
			case BRANCH_EXIT:
				return Type.BRANCH_ENTRANCE;
			case SUB_ENTRANCE:
				return Type.SUB_EXIT;
			case SUB_EXIT:
				return Type.SUB_ENTRANCE;
			default:
				return null;
		}
	}

	/** The cell the hero arrives on and that the transition was made for. */
	public int cell() {
		return centerCell;
	}

	/**
	 * The cell is turned into a point using Dungeon.level's width, so the answer holds only for a
	 * transition on the current level.
	 */
	public boolean inside( int cell ) {
		return inside( Dungeon.level.cellToPoint( cell ) );
	}

	@Override
	public boolean inside( Point p ) {
		return p.x >= left && p.x <= right && p.y >= top && p.y <= bottom;
	}

	@Override
	public int width() {
		return right - left + 1;
	}

	@Override
	public int height() {
		return bottom - top + 1;
	}

	private static final String TYPE        = "type";
	private static final String DEST_DEPTH  = "dest_depth";
	private static final String DEST_BRANCH = "dest_branch";
	private static final String DEST_TYPE   = "dest_type";
	private static final String CENTER      = "center";
	private static final String LEFT        = "left";
	private static final String TOP         = "top";
	private static final String RIGHT       = "right";
	private static final String BOTTOM      = "bottom";

	@Override
	public void storeInBundle( Bundle bundle ) {
		bundle.put( LEFT, left );
		bundle.put( TOP, top );
		bundle.put( RIGHT, right );
		bundle.put( BOTTOM, bottom );
		bundle.put( CENTER, centerCell );
		bundle.put( TYPE, type.name() );
		bundle.put( DEST_DEPTH, destDepth );
		bundle.put( DEST_BRANCH, destBranch );
		// destType is written only when set, since name() on null would throw; restore reads its
		// absence back as null.
		if (destType != null) bundle.put( DEST_TYPE, destType.name() );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		left = bundle.getInt( LEFT );
		top = bundle.getInt( TOP );
		right = bundle.getInt( RIGHT );
		bottom = bundle.getInt( BOTTOM );
		centerCell = bundle.getInt( CENTER );
		// Type.valueOf throws if the stored name matches no constant.
		type = Type.valueOf( bundle.getString( TYPE ) );
		destDepth = bundle.getInt( DEST_DEPTH );
		destBranch = bundle.getInt( DEST_BRANCH );
		destType = bundle.contains( DEST_TYPE ) ? Type.valueOf( bundle.getString( DEST_TYPE ) ) : null;
	}
}
