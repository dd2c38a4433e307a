/*
 * Lays out a nine-patch background stretched to the button, with an optional icon and a text label
 * side by side, either centred as a group or pushed to the left margin. reqWidth() and reqHeight()
 * report a size that fits both plus the chrome's margins. The pointer handlers brighten the
 * background and play a click.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.noosa.Image;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.audio.Sample;

/**
 * A button with a chrome background, a text label and an optional icon left of the text.
 */
public class StyledButton extends Button {

	protected NinePatch bg;
	protected RenderedTextBlock text;
	protected Image icon;
	public boolean leftJustify = false;

	public boolean multiline;

	public StyledButton(Chrome.Type type, String label) {
		this(type, label, 9);
	}

	public StyledButton(Chrome.Type type, String label, int size) {
		this(Chrome.get(type), label, size);
	}

	public StyledButton(NinePatch bg, String label, int size) {
		super();

		this.bg = bg;
		// Added to the back so the icon and label draw over it.
		addToBack(bg);

		text = PixelScene.renderTextBlock(size);
		text.text(label);
		add(text);
	}

	@Override
	protected void layout() {

		super.layout();

		bg.x = x;
		bg.y = y;
		bg.size(width, height);

		float contentWidth = 0;
		if (text != null && !text.text().isEmpty()) {
			// A multiline label is wrapped to the space inside the chrome's horizontal margins
			// before it is measured.
			if (multiline) text.maxWidth((int) (width - bg.marginHor()));
			contentWidth += text.width();
		}

		if (icon != null) {
			contentWidth += icon.width();
			// A one-pixel gap separates icon and text only when both are shown. For example, a
			// 10-wide icon and 30-wide text on a 60-wide button start at x + (60 - 41) / 2 = x +
			// 9.5.
			if (text != null && !text.text().isEmpty()) contentWidth += 1;
		}

		float left = leftJustify
				? x + bg.marginLeft() + 1
				: x + (width - contentWidth) / 2f;

		if (icon != null) {
			icon.x = left;
			icon.y = y + (height - icon.height()) / 2f;
			PixelScene.align(icon);
			left += icon.width() + 1;
		}

		if (text != null && !text.text().isEmpty()) {
			text.setPos(left, y + (height - text.height()) / 2f);
			PixelScene.align(text);
		}
	}

	@Override
	protected void onPointerDown() {
		bg.brightness(1.2f);
		Sample.INSTANCE.play(Assets.Sounds.CLICK);
	}

	@Override
	protected void onPointerUp() {
		bg.resetColor();
	}

	public void enable(boolean value) {
		active = value;
		// The background keeps its alpha; only the label and icon fade to 0.3 when disabled.
		text.alpha(value ? 1.0f : 0.3f);
		if (icon != null) icon.alpha(value ? 1.0f : 0.3f);
	}

	public void textColor(int value) {
		text.hardlight(value);
	}

	public void text(String value) {
		text.text(value);
		layout();
	}

	public String text() {
		return text.text();
	}

	public void icon(Image icon) {
		if (this.icon != null) {
			remove(this.icon);
		}
		this.icon = icon;
		// A null icon only removes the previous one, and in that case layout() is not rerun here.
		if (this.icon != null) {
			add(this.icon);
			layout();
		}
	}

	public Image icon() {
		return icon;
	}

	public void alpha(float value) {
		if (icon != null) icon.alpha(value);
		if (bg != null) bg.alpha(value);
		if (text != null) text.alpha(value);
	}

	public float reqWidth() {
		float reqWidth = 0;
		if (icon != null) {
			// Each part adds 2 pixels of padding. For example, a 10-wide icon and 30-wide text
			// need 44 pixels plus the chrome's horizontal margins.
			reqWidth += icon.width() + 2;
		}
		if (text != null && !text.text().isEmpty()) {
			reqWidth += text.width() + 2;
		}
		return reqWidth + bg.marginHor();
	}

	public float reqHeight() {
		float reqHeight = 0;
		if (icon != null) {
			// The height fits the taller of icon and text, plus 4 pixels.
			reqHeight = Math.max(icon.height() + 4, reqHeight);
		}
		if (text != null && !text.text().isEmpty()) {
			reqHeight = Math.max(text.height() + 4, reqHeight);
		}
		return reqHeight + bg.marginVer();
	}
}
