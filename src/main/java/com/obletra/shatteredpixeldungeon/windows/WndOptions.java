/*
 * Shows an optional title, a message and one full-width button per option, stacked top to bottom
 * at a width chosen by landscape orientation. Subclasses override enabled() to disable options and
 * onSelect() to act on the chosen index.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.Image;

/**
 * A question with a row of answer buttons; a click closes the window and reports the answer's
 * index to onSelect.
 */
public class WndOptions extends Window {

	private static final int WIDTH_P = 120;
	private static final int WIDTH_L = 144;

	private static final int MARGIN = 2;
	private static final int BUTTON_HEIGHT = 18;

	public WndOptions(Image icon, String title, String message, String... options) {
		super();

		int width = PixelScene.landscape() ? WIDTH_L : WIDTH_P;

		float pos = 0;
		if (title != null) {
			IconTitle tfTitle = new IconTitle(icon, title);
			tfTitle.setRect(0, pos, width, 0);
			add(tfTitle);

			pos = tfTitle.bottom() + 2 * MARGIN;
		}

		layoutBody(pos, message, options);
	}

	public WndOptions(String title, String message, String... options) {
		super();

		int width = PixelScene.landscape() ? WIDTH_L : WIDTH_P;

		// Unlike the icon title, which starts at 0 and spans the full width, this title starts
		// MARGIN down and is inset by MARGIN on both sides.
		float pos = MARGIN;
		if (title != null) {
			RenderedTextBlock tfTitle = PixelScene.renderTextBlock(title, 9);
			tfTitle.hardlight(TITLE_COLOR);
			tfTitle.setPos(MARGIN, pos);
			tfTitle.maxWidth(width - MARGIN * 2);
			add(tfTitle);

			pos = tfTitle.bottom() + 2 * MARGIN;
		}

		layoutBody(pos, message, options);
	}

	private void layoutBody(float pos, String message, String... options) {
		int width = PixelScene.landscape() ? WIDTH_L : WIDTH_P;

		RenderedTextBlock tfMesage = PixelScene.renderTextBlock(6);
		tfMesage.text(message, width);
		tfMesage.setPos(0, pos);
		add(tfMesage);

		pos = tfMesage.bottom() + 2 * MARGIN;

		for (int i = 0; i < options.length; i++) {
			final int index = i;
			RedButton btn = new RedButton(options[i]) {
				@Override
				protected void onClick() {
					// Hiding first means the window is gone by the time onSelect runs.
					hide();
					onSelect(index);
				}
			};
			// enabled() runs while the constructor is still running, so a subclass override sees
			// none of its own fields set yet.
			btn.enable(enabled(i));
			btn.multiline = true;
			add(btn);

			btn.setRect(0, pos, width, BUTTON_HEIGHT);
			pos += BUTTON_HEIGHT + MARGIN;
		}

		// The trailing gap is dropped: with the message ending at 30, two buttons take pos from 34
		// to 74, giving height 72.
		resize(width, (int) (pos - MARGIN));
	}

	/** Whether the option at this index can be chosen. */
	protected boolean enabled(int index) {
		return true;
	}

	protected void onSelect(int index) {
	}
}
