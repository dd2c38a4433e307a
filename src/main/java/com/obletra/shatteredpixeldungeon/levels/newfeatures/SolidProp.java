package com.obletra.shatteredpixeldungeon.levels.newfeatures;

/** A tile feature that fills some cells as a solid object nothing can pass or stand on. */
public interface SolidProp {

	boolean solidAt( int c );
}
