package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.ExitButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.Camera;

/**
 * A scene reached from the title's menu: the arches behind, the scene's "title" at the top, its
 * content, an exit button over it, and back leads to the title.
 */
public abstract class MenuScene extends PixelScene {

	@Override
	public void create() {
		super.create();

		addArchs();

		int w = Camera.main.width;
		int h = Camera.main.height;

		RenderedTextBlock title = renderTextBlock(Messages.get(this, "title"), 9);
		title.hardlight(Window.TITLE_COLOR);
		title.setPos((w - title.width()) / 2f, (20 - title.height()) / 2f);
		align(title);
		add(title);

		createContent(w, h);

		ExitButton btnExit = new ExitButton();
		btnExit.setPos(Camera.main.width - btnExit.width(), 0);
		add(btnExit);

		fadeIn();
	}

	/** Adds what the scene shows between the title and the exit button, on a w x h camera. */
	protected abstract void createContent(int w, int h);

	@Override
	protected void onBackPressed() {
		ObleTraDungeon.switchNoFade(TitleScene.class);
	}
}
