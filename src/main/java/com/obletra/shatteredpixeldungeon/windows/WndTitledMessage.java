package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.watabou.noosa.Image;
import com.watabou.noosa.ui.Component;

import java.util.function.Function;

/**
 * A title row over a block of text. It widens in landscape while the text is tall, and scrolls
 * when the text is taller than the screen.
 */
public class WndTitledMessage extends SafeWindow {

	protected static final int WIDTH_MIN = 120;
	protected static final int WIDTH_MAX = 220;
	protected static final int GAP = 2;

	private final Component titlebar;
	private final String message;
	private final Function<String, Image> iconProvider;

	public WndTitledMessage(Image icon, String title, String message) {
		this(new IconTitle(icon, title), message, null);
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

		this.titlebar = titlebar;
		this.message = message;
		this.iconProvider = iconProvider;

		//measure: widen in steps of 20 while the text is taller than a landscape screen allows
		int width = WIDTH_MIN;
		RenderedTextBlock probe = text();
		probe.maxWidth(width);
		while (PixelScene.landscape()
				&& probe.height() > (PixelScene.MIN_HEIGHT_L - 30)
				&& width < WIDTH_MAX) {
			width += 20;
			probe.maxWidth(width);
		}
		probe.destroy();

		initLayout(width, maxScreenHeight(16));
	}

	private RenderedTextBlock text() {
		RenderedTextBlock text = PixelScene.renderTextBlock(6);
		if (iconProvider != null) text.localIconProvider = iconProvider;
		text.text(message);
		return text;
	}

	@Override
	protected void buildBody(VBox body) {
		body.gap(2 * GAP);
		body.addItem(titlebar, LayoutAlign.STRETCH);
		body.addItem(text(), LayoutAlign.START);
	}
}
