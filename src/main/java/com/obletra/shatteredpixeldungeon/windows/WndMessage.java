/*
 * Pops up a plain text message: it picks a width by rendering the text once as a trial, then
 * builds the body from the same text in a compact layout.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;

public class WndMessage extends SafeWindow {
	
	private static final int WIDTH_MIN = 120;
	private static final int WIDTH_MAX = 220;

	private static final int MARGIN = 4;

	private final String text;

	public WndMessage( String text ) {
		this.text = text;
		
		int w = WIDTH_MIN;

		RenderedTextBlock message = PixelScene.renderTextBlock(text, 6);
		message.maxWidth(w - MARGIN*2);

		// In landscape, text taller than 120 widens the window by 20 at a time, up to 220; text
		// 130 tall at width 120 is retried at 140, then 160, and so on.
		while (PixelScene.landscape() && message.height() > 120 && w < WIDTH_MAX){
			w += 20;
			message.maxWidth(w - MARGIN*2);
		}
		message.destroy();

		int maxHeight = maxScreenHeight(16);
		initCompactLayout(w, maxHeight);
	}

	@Override
	protected void buildBody( VBox root ) {
		root.pad(MARGIN);

		RenderedTextBlock info = PixelScene.renderTextBlock(text, 6);
		root.addItem(info, LayoutAlign.START);
	}
}
