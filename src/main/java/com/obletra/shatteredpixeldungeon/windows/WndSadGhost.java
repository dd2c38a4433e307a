package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.ui.Window;

/**
 * The ghost quest's reward window. Only its strings are used here (the jungle alchemist's
 * window takes its confirm and cancel labels from them).
 */
public class WndSadGhost extends Window {
}
