package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.watabou.noosa.NinePatch;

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
}
