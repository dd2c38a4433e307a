/*
 * Checks that starting the game through the launcher leaves an ObleTraDungeon instance showing the
 * title scene.
 */
package com.obletra.shatteredpixeldungeon;

import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.scenes.TitleScene;
import com.watabou.noosa.Game;
import org.junit.Test;

public class StartTest {

	@Test
	public void launcherStartsTheGameOnTheTitleScene() {
		GameTestSupport.start();
		assertTrue(Game.instance instanceof ObleTraDungeon);
		assertTrue(Game.scene() instanceof TitleScene);
	}
}
