/*
 * A label set in from the left, with the tick icon at the right, both centred vertically by the
 * same margin rule. checked(boolean) swaps the icon frame only when the value changes. A click
 * runs RedButton's click handling first, then toggles.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;

/**
 * A red button with a tick box at its right; a click toggles it.
 */
public class CheckBox extends RedButton {

	private boolean checked = false;

	public CheckBox(String label) {
		super(label);

		icon(Icons.get(Icons.UNCHECKED));
	}

	@Override
	protected void layout() {
		super.layout();

		// The vertical gap is reused as the left inset of the label.
		float margin = (height - text.height()) / 2;

		text.setPos(x + margin, y + margin);
		PixelScene.align(text);

		margin = (height - icon.height()) / 2;

		icon.x = x + width - margin - icon.width();
		icon.y = y + margin;
		PixelScene.align(icon);
	}

	public boolean checked() {
		return checked;
	}

	public void checked(boolean value) {
		if (checked != value) {
			checked = value;
			// copy changes the existing icon's frame instead of adding a new image, so the icon
			// stays the button's child.
			icon.copy(Icons.get(checked ? Icons.CHECKED : Icons.UNCHECKED));
		}
	}

	@Override
	protected void onClick() {
		super.onClick();
		checked(!checked);
	}
}
