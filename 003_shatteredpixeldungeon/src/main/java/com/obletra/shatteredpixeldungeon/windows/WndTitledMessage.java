package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.Image;
import com.watabou.noosa.ui.Component;

import java.util.function.Function;

/**
 * A title row over a block of text; it widens in landscape while the text is too tall.
 */
public class WndTitledMessage extends Window {

	protected static final int WIDTH_MIN = 120;
	protected static final int WIDTH_MAX = 220;
	protected static final int GAP = 2;

	public WndTitledMessage(Image icon, String title, String message) {
		this(new IconTitle(icon, title), message);
	}

	/** As above, with inline icons in the message drawn by the given provider. */
	public WndTitledMessage(Image icon, String title, String message, Function<String, Image> iconProvider) {
		this(new IconTitle(icon, title), message, iconProvider);
	}

	public WndTitledMessage(Component titlebar, String message) {
		this(titlebar, message, null);
	}

	private WndTitledMessage(Component titlebar, String message, Function<String, Image> iconProvider) {
		super();

		int width = WIDTH_MIN;

		titlebar.setRect(0, 0, width, 0);
		add(titlebar);

		RenderedTextBlock text = PixelScene.renderTextBlock(6);
		if (iconProvider != null) text.localIconProvider = iconProvider;
		text.text(message, width);
		add(text);

		while (PixelScene.landscape()
				&& text.bottom() > (PixelScene.MIN_HEIGHT_L - 10)
				&& width < WIDTH_MAX) {
			width += 20;
			titlebar.setRect(0, 0, width, 0);
			text.maxWidth(width);
		}

		text.setPos(titlebar.left(), titlebar.bottom() + 2 * GAP);

		resize(width, (int) text.bottom() + 2);
	}
}
