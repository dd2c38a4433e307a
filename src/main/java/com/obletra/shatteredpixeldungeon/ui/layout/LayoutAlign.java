package com.obletra.shatteredpixeldungeon.ui.layout;

/**
 * Where a child sits across a layout box's main axis: at its start, centred, at its end, or
 * stretched over the whole cross size.
 */
public enum LayoutAlign {
	START,
	CENTER,
	END,
	STRETCH
}
