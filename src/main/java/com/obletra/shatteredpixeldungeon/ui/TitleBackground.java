package com.obletra.shatteredpixeldungeon.ui;

import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.ui.Component;

/**
 * The backdrop of the title-side scenes: the arches under a dark veil, filling the given size.
 */
public class TitleBackground extends Component {

	private Archs archs;
	private ColorBlock veil;

	public TitleBackground(int width, int height) {
		super();
		setSize(width, height);
	}

	@Override
	protected void createChildren() {
		archs = new Archs();
		add(archs);

		veil = new ColorBlock(1, 1, 0x66000000);
		add(veil);
	}

	@Override
	protected void layout() {
		archs.setRect(x, y, width, height);
		veil.x = x;
		veil.y = y;
		veil.size(width, height);
	}
}
