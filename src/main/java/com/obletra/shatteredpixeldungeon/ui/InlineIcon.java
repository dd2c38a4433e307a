package com.obletra.shatteredpixeldungeon.ui;

import com.watabou.noosa.Image;
import com.watabou.noosa.RenderedText;

/**
 * An icon placed among the words of a text block, where an icon tag stands in the text; it
 * takes the place of a word and draws its image there.
 */
public class InlineIcon extends RenderedText {

	private final Image icon;

	public InlineIcon(Image icon) {
		super();
		this.icon = icon;
		width = icon.width();
		height = icon.height();
		visible = true;
	}

	@Override
	public void text(String text) {
		//an icon has no text
	}

	@Override
	public float baseLine() {
		return height * scale.y;
	}

	@Override
	public synchronized void draw() {
		icon.x = x;
		icon.y = y;
		icon.camera = camera();
		icon.alpha(alpha());
		icon.draw();
	}
}
