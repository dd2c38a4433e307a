package com.obletra.shatteredpixeldungeon.levels.newfeatures;

/** A character that fills its cell so that items dropped there land beside it instead. */
public interface BlocksItems {
}
