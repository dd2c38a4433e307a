package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.ui.Window;

/**
 * The key bindings window. Only its strings are used here: the names of the key actions (the
 * status pane's hero button takes its hover text from them).
 */
public class WndKeyBindings extends Window {
}
