/*
 * Builds the new-run hero picker: one button per HeroClass value laid out in a grid, a centred
 * label naming the chosen class, and a start button. Every class button and the first call route
 * through select, which stores the choice in InterlevelScene.selectedClass and enables start only
 * for an unlocked class. Start sets InterlevelScene's mode to NEW and switches to it, and that
 * scene reads the stored class; back returns to the title.
 */
package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.ExitButton;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.StyledButton;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.Camera;
import com.watabou.utils.RectF;

/**
 * Choosing the hero of a new run: a button for each hero class; the chosen class is shown and
 * the start button begins the run.
 */
public class HeroSelectScene extends PixelScene {

	private static final int BTN_HEIGHT = 18;
	private static final int GAP = 2;

	private RenderedTextBlock chosen;
	private StyledButton startBtn;

	@Override
	public void create() {
		super.create();

		addArchs();

		int w = Camera.main.width;
		int h = Camera.main.height;
		RectF insets = getCommonInsets();

		w -= insets.left + insets.right;
		h -= insets.top + insets.bottom;

		RenderedTextBlock title = renderTextBlock(Messages.get(this, "title"), 12);
		title.hardlight(Window.TITLE_COLOR);
		title.setPos(insets.left + (w - title.width()) / 2f, insets.top + 8);
		align(title);
		add(title);

		HeroClass[] classes = HeroClass.values();
		int cols = landscape() ? 3 : 2;
		// Three columns in landscape and two in portrait, and each button is at most 60 wide. With
		// w = 240 and three columns, (240 - 10 - 4) / 3 = 75.3 caps to 60, and left = (240 - 184)
		// / 2 = 28 centres the 184-wide grid.
		float btnW = Math.min(60, (w - 10 - (cols - 1) * GAP) / (float) cols);
		float left = insets.left + (w - (btnW * cols + GAP * (cols - 1))) / 2f;
		float top = title.bottom() + 10;

		for (int i = 0; i < classes.length; i++) {
			final HeroClass cl = classes[i];
			StyledButton btn = new StyledButton(Chrome.Type.GREY_BUTTON_TR, cl.title(), 7) {
				@Override
				protected void onClick() {
					select(cl);
				}
			};
			// Index i fills the grid row by row: with three columns, i = 4 lands in column 1 of
			// row 1.
			btn.setRect(left + (i % cols) * (btnW + GAP), top + (i / cols) * (BTN_HEIGHT + GAP), btnW, BTN_HEIGHT);
			align(btn);
			add(btn);
		}

		// Integer ceiling of the row count, so a partly filled last row still gets its height: 5
		// classes in 3 columns give (5 + 2) / 3 = 2 rows.
		float pos = top + ((classes.length + cols - 1) / cols) * (BTN_HEIGHT + GAP) + 8;

		chosen = renderTextBlock(9);
		add(chosen);
		chosen.setPos(insets.left + w / 2f, pos);

		startBtn = new StyledButton(Chrome.Type.GREY_BUTTON_TR, Messages.get(this, "start"), 9) {
			@Override
			protected void onClick() {
				// Rechecks the lock at click time rather than relying only on the button's enabled
				// state.
				if (locked(InterlevelScene.selectedClass)) return;
				InterlevelScene.mode = InterlevelScene.Mode.NEW;
				ObleTraDungeon.switchScene(InterlevelScene.class);
			}
		};
		startBtn.icon(Icons.ENTER.get());
		float startW = Math.min(120, w - 10);
		startBtn.setRect(insets.left + (w - startW) / 2f, pos + 16, startW, 20);
		add(startBtn);

		// This call must come after chosen and startBtn exist, since select uses both; it restores
		// the class last stored in InterlevelScene.
		select(InterlevelScene.selectedClass);

		ExitButton btnExit = new ExitButton();
		btnExit.setPos(insets.left + w - btnExit.width(), insets.top);
		add(btnExit);

		fadeIn();
	}

	private void select(HeroClass cl) {
		InterlevelScene.selectedClass = cl;
		startBtn.enable(!locked(cl));
		chosen.text(Messages.titleCase(cl.title()));
		// Re-centres on the full camera width, not w; the insets are equal on both sides, so the
		// centre matches the title's.
		chosen.setPos((Camera.main.width - chosen.width()) / 2f, chosen.top());
		align(chosen);
	}

	//the Duelist starts once its unlock badge (validated by the robust trait) is held
	private static boolean locked(HeroClass cl) {
		return cl == HeroClass.DUELIST && !Badges.isUnlocked(Badges.Badge.UNLOCK_DUELIST);
	}

	@Override
	protected void onBackPressed() {
		ObleTraDungeon.switchScene(TitleScene.class);
	}
}
