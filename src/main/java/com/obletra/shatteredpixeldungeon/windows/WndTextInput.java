/*
 * Shows a modal prompt with a title, an optional body, a black text field and one or two buttons,
 * stacked top to bottom as pos tracks the next free y. Key presses reach onSignal and edit the
 * shared StringBuilder; type and Backspace keep it within maxLength and redraw the field. Each way
 * out (either button, Enter on a single-line field, or the back key) calls onSelect with a
 * positive flag and the current text, and subclasses override onSelect to use them.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.badlogic.gdx.Input;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.input.KeyEvent;
import com.watabou.noosa.ColorBlock;

/**
 * Asks for a line (or lines) of text: typed keys edit the field, Enter confirms and Backspace
 * deletes. onSelect gets whether the positive button was chosen, and the text.
 */
public class WndTextInput extends Window {

	private static final int WIDTH = 135;
	/**
	 * Added in landscape, so the prompt is 135 wide in portrait and 220 in landscape.
	 */
	private static final int W_LAND_EXTRA = 85;
	private static final int MARGIN = 2;
	private static final int BUTTON_HEIGHT = 16;

	/**
	 * Caps the text length: the initial value is cut to it and type refuses characters beyond it.
	 */
	private final int maxLength;
	private final boolean multiLine;

	private final StringBuilder text = new StringBuilder();
	private final RenderedTextBlock field;

	public WndTextInput(String title, String body, String initialValue, int maxLength,
						boolean multiLine, String posTxt, String negTxt) {
		super();

		this.maxLength = maxLength;
		this.multiLine = multiLine;

		int width = WIDTH + (PixelScene.landscape() ? W_LAND_EXTRA : 0);

		float pos = MARGIN;

		RenderedTextBlock txtTitle = PixelScene.renderTextBlock(title, 9);
		txtTitle.maxWidth(width);
		txtTitle.hardlight(Window.TITLE_COLOR);
		txtTitle.setPos((width - txtTitle.width()) / 2, pos);
		add(txtTitle);
		pos = txtTitle.bottom() + 2 * MARGIN;

		if (body != null && !body.isEmpty()) {
			RenderedTextBlock txtBody = PixelScene.renderTextBlock(body, 6);
			txtBody.maxWidth(width);
			txtBody.setPos(0, pos);
			add(txtBody);
			pos = txtBody.bottom() + 2 * MARGIN;
		}

		if (initialValue != null) {
			// An over-long initial value is cut: with maxLength 5, "dungeon" becomes "dunge".
			text.append(initialValue.length() > maxLength ? initialValue.substring(0, maxLength) : initialValue);
		}

		// A multi-line field gets four times the height of a single-line one.
		float fieldHeight = multiLine ? 64 : 16;
		ColorBlock fieldBg = new ColorBlock(width, fieldHeight, 0xFF000000);
		fieldBg.y = pos;
		add(fieldBg);

		field = PixelScene.renderTextBlock(6);
		field.maxWidth(width - 4);
		field.setPos(2, pos + 2);
		add(field);
		// Draws the initial value, with its caret, before the window is first shown.
		refreshField();

		pos += fieldHeight + 2 * MARGIN;

		RedButton positiveBtn = new RedButton(posTxt) {
			@Override
			protected void onClick() {
				onSelect(true, text.toString());
				hide();
			}
		};

		if (negTxt != null) {
			RedButton negativeBtn = new RedButton(negTxt) {
				@Override
				protected void onClick() {
					onSelect(false, text.toString());
					hide();
				}
			};
			// Two buttons share the width less one margin: at width 135 each is 66.5 wide and the
			// second starts at 68.5.
			positiveBtn.setRect(0, pos, (width - MARGIN) / 2f, BUTTON_HEIGHT);
			negativeBtn.setRect(positiveBtn.right() + MARGIN, pos, (width - MARGIN) / 2f, BUTTON_HEIGHT);
			add(negativeBtn);
		} else {
			positiveBtn.setRect(0, pos, width, BUTTON_HEIGHT);
		}
		add(positiveBtn);

		pos += BUTTON_HEIGHT + MARGIN;

		// The accumulated pos becomes the window's height.
		resize(width, (int) pos);
	}

	private void refreshField() {
		// The trailing underscore serves as a caret; it is never part of the text passed to
		// onSelect.
		field.text(text.toString() + "_");
	}

	@Override
	public boolean onSignal(KeyEvent event) {
		// Key releases are ignored and left unconsumed, so each key acts once per press.
		if (!event.pressed) return false;

		if (KeyEvent.isBackKey(event)) {
			onBackPressed();
			return true;
		}

		switch (event.code) {
			case Input.Keys.ENTER:
				// In multi-line mode Enter inserts a newline, so only a button or the back key can
				// close the prompt.
				if (multiLine) {
					type('\n');
				} else {
					onSelect(true, text.toString());
					hide();
				}
				return true;
			case Input.Keys.BACKSPACE:
				// Backspace on empty text does nothing, but the key is still consumed.
				if (text.length() > 0) {
					text.deleteCharAt(text.length() - 1);
					refreshField();
				}
				return true;
			case Input.Keys.SPACE:
				type(' ');
				return true;
			case Input.Keys.PERIOD:
				type('.');
				return true;
			case Input.Keys.MINUS:
				type('-');
				return true;
			case Input.Keys.SLASH:
				type('/');
				return true;
			case Input.Keys.SEMICOLON:
				// The semicolon key enters a colon.
				type(':');
				return true;
			default:
				// Other keys count only if their name is a single letter or digit, which is
				// lowercased: the A key gives "A" and types 'a'. Anything else returns false and
				// passes on.
				String name = Input.Keys.toString(event.code);
				if (name != null && name.length() == 1) {
					char c = name.charAt(0);
					if (Character.isLetterOrDigit(c)) {
						type(Character.toLowerCase(c));
						return true;
					}
				}
				return false;
		}
	}

	private void type(char c) {
		// Input beyond maxLength is dropped without any message.
		if (text.length() < maxLength) {
			text.append(c);
			refreshField();
		}
	}

	/**
	 * Does nothing here; subclasses override it to receive the result.
	 */
	public void onSelect(boolean positive, String text) {
	}

	@Override
	public void onBackPressed() {
		// Reports a negative result with the current text before the window closes.
		onSelect(false, text.toString());
		super.onBackPressed();
	}
}
