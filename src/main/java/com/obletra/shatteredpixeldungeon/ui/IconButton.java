/*
 * Extends Button with an icon centred in the area. Pressing brightens it and plays the click
 * sound; releasing resets its colour. Disabling makes the button inactive and drops the icon to
 * 30% alpha.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;

/**
 * A button that is only an icon, centred in its area; it brightens while pressed.
 */
public class IconButton extends Button {

	protected Image icon;

	public IconButton() {
		super();
	}

	public IconButton(Image icon) {
		super();
		// icon() adds the image as a child and lays it out.
		icon(icon);
	}

	@Override
	protected void layout() {
		super.layout();

		if (icon != null) {
			icon.x = x + (width - icon.width()) / 2f;
			icon.y = y + (height - icon.height()) / 2f;
			PixelScene.align(icon);
		}
	}

	@Override
	protected void onPointerDown() {
		if (icon != null) icon.brightness(1.5f);
		Sample.INSTANCE.play(Assets.Sounds.CLICK);
	}

	@Override
	protected void onPointerUp() {
		if (icon != null) icon.resetColor();
	}

	public void enable(boolean value) {
		// An inactive button stops updating, and the faded icon shows it.
		active = value;
		if (icon != null) icon.alpha(value ? 1.0f : 0.3f);
	}

	public void icon(Image icon) {
		if (this.icon != null) {
			// The old icon is detached from the button but not destroyed.
			remove(this.icon);
		}
		this.icon = icon;
		if (this.icon != null) {
			add(this.icon);
			// Laid out at once so a new icon is centred without waiting for the next layout.
			layout();
		}
	}

	public Image icon() {
		return icon;
	}
}
