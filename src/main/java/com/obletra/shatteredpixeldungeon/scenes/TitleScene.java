/*
 * Builds the title menu in the centre column left by getCommonInsets: the name, an optional
 * continue button, a full-width new game button, then pairs of half-width buttons leading to other
 * scenes and to two option windows. addButton places each button and returns the y for the next
 * row, so the left button of a pair discards that value and the right button carries the row
 * forward. The settings window reopens itself after toggling test items so that its label shows
 * the new state, and back closes the game.
 */
package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.ExitButton;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.StyledButton;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.obletra.shatteredpixeldungeon.windows.WndStylizedFonts;
import com.obletra.shatteredpixeldungeon.windows.WndSupporterTiers;
import com.obletra.shatteredpixeldungeon.windows.WndUITheme;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.RectF;

/**
 * The title: the game's name over a column of buttons that start or continue a run and open
 * the rankings, badges, changes, about, hall of heroes, supporter tiers and the interface
 * settings.
 */
public class TitleScene extends PixelScene {

	private static final int BTN_HEIGHT = 20;
	private static final int GAP = 2;

	@Override
	public void create() {

		super.create();

		addArchs();

		int w = Camera.main.width;
		int h = Camera.main.height;

		RectF insets = getCommonInsets();

		w -= insets.left + insets.right;
		h -= insets.top + insets.bottom;

		RenderedTextBlock title = renderTextBlock(Messages.get(this, "title"), 16);
		title.hardlight(Window.TITLE_COLOR);
		title.setPos(insets.left + (w - title.width()) / 2f, insets.top + h / 8f);
		align(title);
		add(title);

		// Read once; it decides whether the continue row exists, and so where the remaining
		// buttons start.
		final boolean saved = Dungeon.hasSavedGame();

		// The column is 180 wide in landscape and 120 in portrait, and it leaves 5 pixels in total
		// on narrow screens.
		float btnW = Math.min(landscape() ? 180 : 120, w - 10);
		float left = insets.left + (w - btnW) / 2f;
		// Buttons start a third of the way down unless the title reaches lower: with h = 160 that
		// is y 53.3, or title.bottom + 8 if that is larger.
		float pos = Math.max(title.bottom() + 8, insets.top + h / 3f);

		if (saved) {
			pos = addButton(new TitleButton(Icons.ENTER, Messages.get(this, "continue")) {
				@Override
				protected void onClick() {
					// CONTINUE makes InterlevelScene load the saved run instead of creating one.
					InterlevelScene.mode = InterlevelScene.Mode.CONTINUE;
					ObleTraDungeon.switchScene(InterlevelScene.class);
				}
			}, left, pos, btnW);
		}

		pos = addButton(new TitleButton(Icons.ENTER, Messages.get(this, "new_game")) {
			@Override
			protected void onClick() {
				// A new run goes through hero selection first, which sets InterlevelScene's mode
				// and class.
				ObleTraDungeon.switchScene(HeroSelectScene.class);
			}
		}, left, pos, btnW);

		// The two halves leave GAP between them: btnW = 120 gives two 59-wide buttons, at left and
		// at left + 61.
		float half = (btnW - GAP) / 2f;

		// The return value is dropped so that the right-hand button shares this row's y.
		addButton(new TitleButton(Icons.RANKINGS, Messages.get(this, "rankings")) {
			@Override
			protected void onClick() {
				ObleTraDungeon.switchNoFade(RankingsScene.class);
			}
		}, left, pos, half);
		pos = addButton(new TitleButton(Icons.BADGES, Messages.get(this, "badges")) {
			@Override
			protected void onClick() {
				ObleTraDungeon.switchNoFade(BadgesScene.class);
			}
		}, left + half + GAP, pos, half);

		addButton(new TitleButton(Icons.JOURNAL, Messages.get(this, "journal")) {
			@Override
			protected void onClick() {
				ObleTraDungeon.switchNoFade(JournalScene.class);
			}
		}, left, pos, half);
		pos = addButton(new TitleButton(Icons.BLANKAMMY, Messages.get(this, "hall")) {
			@Override
			protected void onClick() {
				ObleTraDungeon.switchNoFade(HallOfHeroesScene.class);
			}
		}, left + half + GAP, pos, half);

		addButton(new TitleButton(Icons.CHANGES, Messages.get(this, "changes")) {
			@Override
			protected void onClick() {
				ObleTraDungeon.switchNoFade(ChangesScene.class);
			}
		}, left, pos, half);
		pos = addButton(new TitleButton(Icons.SHPX, Messages.get(this, "about")) {
			@Override
			protected void onClick() {
				ObleTraDungeon.switchNoFade(AboutScene.class);
			}
		}, left + half + GAP, pos, half);

		addButton(new TitleButton(Icons.GOLDENUI, Messages.get(this, "support")) {
			@Override
			protected void onClick() {
				showSupporterTiers();
			}
		}, left, pos, half);
		addButton(new TitleButton(Icons.PREFS, Messages.get(this, "settings")) {
			@Override
			protected void onClick() {
				showSettings();
			}
		}, left + half + GAP, pos, half);

		RenderedTextBlock version = renderTextBlock("v" + Game.version, 6);
		version.hardlight(0x888888);
		// Pinned to the bottom-right corner of the inset area.
		version.setPos(insets.left + w - version.width() - 4, insets.top + h - version.height() - 2);
		align(version);
		add(version);

		ExitButton btnExit = new ExitButton();
		btnExit.setPos(insets.left + w - btnExit.width(), insets.top);
		add(btnExit);

		fadeIn();
	}

	private float addButton(TitleButton btn, float x, float y, float width) {
		btn.setRect(x, y, width, BTN_HEIGHT);
		align(btn);
		add(btn);
		// The next row starts BTN_HEIGHT + GAP = 22 pixels lower.
		return y + BTN_HEIGHT + GAP;
	}

	private void showSupporterTiers() {
		add(new WndOptions(Icons.GOLDENUI.get(),
				Messages.get(this, "support"),
				Messages.get(this, "support_prompt"),
				Messages.get(this, "tier", 1),
				Messages.get(this, "tier", 2),
				Messages.get(this, "tier", 3)) {
			@Override
			protected void onSelect(int index) {
				switch (index) {
					// Any index other than 1 or 2 falls to the first tier.
					case 0: default:
						TitleScene.this.add(new WndSupporterTiers.WndTier1());
						break;
					case 1:
						TitleScene.this.add(new WndSupporterTiers.WndTier2());
						break;
					case 2:
						TitleScene.this.add(new WndSupporterTiers.WndTier3());
						break;
				}
			}
		});
	}

	private void showSettings() {
		add(new WndOptions(Icons.PREFS.get(),
				Messages.get(this, "settings"),
				Messages.get(this, "settings_prompt"),
				Messages.get(this, "ui_theme"),
				Messages.get(this, "fonts"),
				Messages.get(this, SPDSettings.testItemsEnabled() ? "test_items_on" : "test_items_off")) {
			@Override
			protected void onSelect(int index) {
				switch (index) {
					case 0:
						TitleScene.this.add(new WndUITheme());
						break;
					case 1:
						TitleScene.this.add(new WndStylizedFonts());
						break;
					case 2:
						//the test tools come with the next new run
						SPDSettings.testItems(!SPDSettings.testItemsEnabled());
						// Reopened so that the option's label reads the toggled setting.
						showSettings();
						break;
				}
			}
		});
	}

	@Override
	protected void onBackPressed() {
		// Back on the title closes the application.
		Game.instance.finish();
	}

	private static class TitleButton extends StyledButton {

		/**
		 * Every title button is a grey button with an 8-size label and the icon of the given Icons
		 * value.
		 */
		public TitleButton(Icons icon, String label) {
			super(Chrome.Type.GREY_BUTTON_TR, label, 8);
			icon(icon.get());
		}
	}
}
