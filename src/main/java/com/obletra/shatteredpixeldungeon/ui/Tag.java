package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.Visual;

/**
 * A coloured tab at the screen's edge beside the toolbar (attack, action and similar tags).
 */
public class Tag extends Button {

	public static final int SIZE = 24;

	protected NinePatch bg;

	public Tag(int color) {
		super();
		setSize(SIZE, SIZE);
		bg.hardlight(color);
	}

	@Override
	protected void createChildren() {
		super.createChildren();
		bg = Chrome.get(Chrome.Type.TAG);
		add(bg);
	}

	@Override
	protected void layout() {
		super.layout();
		bg.x = x;
		bg.y = y;
		bg.size(width, height);
	}

	/** Places the tag's picture in its middle, on whole pixels. */
	protected void center(Visual picture) {
		picture.x = x + (width - picture.width()) / 2f;
		picture.y = y + (height - picture.height()) / 2f;
		PixelScene.align(picture);
	}
}
