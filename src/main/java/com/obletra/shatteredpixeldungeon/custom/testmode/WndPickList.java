/*
 * A window with a title above a scrolling column of buttons, one per label. Clicking a button
 * hides the window and passes that label's index to onPick; the entry at the selected index is
 * tinted gold. The pane grows to fit all rows, up to the height TestUi allows.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.Window;

import java.util.function.IntConsumer;

/**
 * A titled, scrollable list of labels; picking one closes the window and reports its index.
 * The entry picked last is shown in the highlight colour.
 */
public class WndPickList extends Window {

	private static final int GAP = 2;
	private static final float ROW_H = 14f;

	public WndPickList(String title, String[] labels, int selected, IntConsumer onPick) {
		int winW = TestUi.subWidth();
		float y = GAP;

		RenderedTextBlock txt = PixelScene.renderTextBlock(title, 8);
		txt.hardlight(TITLE_COLOR);
		txt.maxWidth(winW);
		txt.setPos(0, y);
		add(txt);
		y = txt.bottom() + GAP * 2;

		TestUi.ScrollBody content = new TestUi.ScrollBody();
		for (int i = 0; i < labels.length; i++) {
			final int idx = i;
			TestUi.ActionBtn btn = new TestUi.ActionBtn(labels[i], 6) {
				@Override
				protected void onClick() {
					// The window is hidden before the callback runs, so the callback acts once
					// this window is gone.
					hide();
					onPick.accept(idx);
				}
			};
			if (i == selected) btn.textColor(TestUi.COL_GOLD);
			// Each row is ROW_H tall plus a one-pixel gap, so row i starts at i*15: the third row
			// (i=2) starts at 30.
			btn.setRect(0, i * (ROW_H + 1), winW, ROW_H);
			content.add(btn);
		}
		// Total list height, matching the row layout above: 10 labels give 150.
		float contentH = labels.length * (ROW_H + 1);
		content.setSize(winW, contentH);

		// The pane shows every row when they fit; otherwise it is capped at the room left below
		// the title, and the rest scrolls.
		float paneH = Math.min(contentH, TestUi.maxWindowHeight() - y);
		ScrollPane pane = new TestUi.ClickScrollPane(content);
		add(pane);
		pane.setRect(0, y, winW, paneH);

		// Rounded up so the last fraction of a pixel of the pane stays inside the window.
		resize(winW, (int) Math.ceil(y + paneH));
	}
}
