package com.obletra.shatteredpixeldungeon;

import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.desktop.DesktopLauncher;
import com.obletra.shatteredpixeldungeon.scenes.TitleScene;
import com.watabou.noosa.Game;
import org.junit.Test;

public class StartTest {

	@Test
	public void launcherStartsTheGameOnTheTitleScene() throws Exception {
		DesktopLauncher.main(new String[0]);
		long end = System.currentTimeMillis() + 30000;
		while (!(Game.scene() instanceof TitleScene) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(Game.instance instanceof ObleTraDungeon);
		assertTrue(Game.scene() instanceof TitleScene);
		Gdx.app.exit();
	}
}
