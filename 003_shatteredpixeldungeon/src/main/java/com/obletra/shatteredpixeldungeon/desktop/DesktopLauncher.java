package com.obletra.shatteredpixeldungeon.desktop;

import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.watabou.noosa.Game;

/**
 * Starts the game on libGDX's headless backend; it runs its loop until the game is closed.
 */
public class DesktopLauncher {

	public static void main(String[] args) {

		String version = DesktopLauncher.class.getPackage().getImplementationVersion();
		Game.version = version != null ? version : System.getProperty("game.version", "1.0");
		Game.versionCode = Integer.getInteger("game.versionCode", 1);

		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.updatesPerSecond = 60;
		// save files and settings go under the user's home directory
		config.preferencesDirectory = ".obletra/";

		new HeadlessApplication(new ObleTraDungeon(new DesktopPlatformSupport()), config);
	}
}
