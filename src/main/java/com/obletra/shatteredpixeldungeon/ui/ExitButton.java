package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.scenes.TitleScene;
import com.watabou.noosa.Game;

/**
 * The close button in a scene's corner: back to the title, or quits from the title.
 */
public class ExitButton extends IconButton {

	public ExitButton() {
		super(Icons.EXIT.get());

		width = 20;
		height = 20;
	}

	@Override
	protected void onClick() {
		if (Game.scene() instanceof TitleScene) {
			Game.instance.finish();
		} else {
			ObleTraDungeon.switchNoFade(TitleScene.class);
		}
	}
}
