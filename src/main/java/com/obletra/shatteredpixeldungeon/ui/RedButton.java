/*
 * A StyledButton using the red button chrome, with label size 9 unless a size is given.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Chrome;

/**
 * The standard text button of windows.
 */
public class RedButton extends StyledButton {

	public RedButton(String label) {
		this(label, 9);
	}

	public RedButton(String label, int size) {
		super(Chrome.Type.RED_BUTTON, label, size);
	}
}
