/*
 * Fills the menu area with one button per badge, in a centred grid of 16-pixel cells with 4-pixel
 * gaps. Badges.loadGlobal() runs before any isUnlocked check. Each button dims a locked badge and
 * opens a WndBadge for it when clicked.
 */
package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.effects.BadgeBanner;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.windows.WndBadge;
import com.watabou.noosa.Image;

/**
 * Every badge in a grid, earned ones bright and the rest dimmed; a click opens the badge.
 */
public class BadgesScene extends MenuScene {

	private static final int BADGE_SIZE = 16;
	private static final int GAP = 4;

	@Override
	protected void createContent(int w, int h) {
		Badges.loadGlobal();

		Badges.Badge[] all = Badges.Badge.values();
		// At least one column. Example: w = 120 gives (116) / 20 = 5 columns.
		int cols = Math.max(1, (w - GAP) / (BADGE_SIZE + GAP));
		// Ceiling division: 23 badges in 5 columns make 5 rows.
		int rows = (all.length + cols - 1) / cols;
		// Centres the grid without a trailing gap. With w = 120 and 5 columns: (120 - 100 + 4) / 2
		// = 12.
		float left = (w - cols * (BADGE_SIZE + GAP) + GAP) / 2f;
		// The grid is centred vertically but never starts above 24 pixels.
		float top = Math.max(24, (h - rows * (BADGE_SIZE + GAP)) / 2f);

		for (int i = 0; i < all.length; i++) {
			BadgeButton btn = new BadgeButton(all[i], Badges.isUnlocked(all[i]));
			btn.setRect(left + (i % cols) * (BADGE_SIZE + GAP), top + (i / cols) * (BADGE_SIZE + GAP),
					BADGE_SIZE, BADGE_SIZE);
			align(btn);
			add(btn);
		}
	}

	private static class BadgeButton extends Button {

		private final Badges.Badge badge;
		private final boolean unlocked;

		private final Image icon;

		BadgeButton(Badges.Badge badge, boolean unlocked) {
			super();
			this.badge = badge;
			this.unlocked = unlocked;

			icon = BadgeBanner.image(badge.image);
			// Locked badges are drawn at 40% brightness.
			if (!unlocked) icon.brightness(0.4f);
			add(icon);
		}

		@Override
		protected void layout() {
			super.layout();
			if (icon != null) {
				// The icon is centred inside the button's rectangle, whatever its own size.
				icon.x = x + (width - icon.width()) / 2f;
				icon.y = y + (height - icon.height()) / 2f;
				align(icon);
			}
		}

		@Override
		protected void onClick() {
			// The window is added to the button's parent.
			parent.add(new WndBadge(badge, unlocked));
		}
	}
}
