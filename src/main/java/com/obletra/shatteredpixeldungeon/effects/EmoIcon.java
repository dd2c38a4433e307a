/*
 * Draws a small icon above a character's sprite that pulses in size. The constructor adds the icon
 * to the sprite's parent group. Each subclass sets the picture, the peak scale and the pulse
 * speed. While the icon is visible, update() grows its scale up to maxSize, shrinks it back to 1,
 * and keeps it pinned above the sprite.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

/**
 * A small mark over a character's sprite that pulses: asleep, alerted or lost.
 */
public class EmoIcon extends Image {

	protected float maxSize = 2;
	protected float timeScale = 1;

	protected boolean growing = true;

	protected CharSprite owner;

	public EmoIcon(CharSprite owner) {
		super();
		this.owner = owner;
		owner.parent.add(this);
	}

	@Override
	public void update() {
		super.update();

		if (visible) {
			if (growing) {
				// Scale changes by timeScale per second and is clamped at maxSize. For example,
				// Alert (timeScale 2, maxSize 1.3) goes from 1 to 1.3 in 0.15 s.
				scale.set(Math.min(scale.x + Game.elapsed * timeScale, maxSize));
				if (scale.x >= maxSize) {
					growing = false;
				}
			} else {
				scale.set(Math.max(scale.x - Game.elapsed * timeScale, 1f));
				if (scale.x <= 1) {
					growing = true;
				}
			}

			// This is recomputed on every visible frame so the icon follows the sprite. It is
			// centred horizontally on the sprite's right edge and sits just above the sprite's
			// top.
			x = owner.x + owner.width() - width / 2;
			y = owner.y - height;
		}
	}

	protected void icon(Icons type) {
		copy(Icons.get(type));
		texture(Assets.Interfaces.ICONS);
		// A centred origin makes the pulse scale around the icon's middle instead of its top left
		// corner.
		origin.set(width / 2, height / 2);
	}

	public static class Sleep extends EmoIcon {

		public Sleep(CharSprite owner) {
			super(owner);

			copy(new Speck().image(Speck.STEAM));
			origin.set(width / 2, height / 2);

			maxSize = 1.2f;
			timeScale = 0.5f;

			// This is only the starting position; the first visible update() moves the icon to the
			// sprite's right edge.
			x = owner.x + owner.width() / 2f;
			y = owner.y - height;
		}
	}

	public static class Alert extends EmoIcon {

		public Alert(CharSprite owner) {
			super(owner);

			icon(Icons.WARNING);

			maxSize = 1.3f;
			timeScale = 2;

			x = owner.x + owner.width() / 2f;
			y = owner.y - height;
		}
	}

	public static class Lost extends EmoIcon {

		public Lost(CharSprite owner) {
			super(owner);

			icon(Icons.TARGET);

			maxSize = 1.25f;
			timeScale = 1;

			x = owner.x + owner.width() / 2f;
			y = owner.y - height;
		}
	}
}
