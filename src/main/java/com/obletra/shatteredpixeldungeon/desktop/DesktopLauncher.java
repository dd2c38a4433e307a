package com.obletra.shatteredpixeldungeon.desktop;

import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.obletra.localupdates.LocalUpdateServer;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.watabou.noosa.Game;

import java.io.File;
import java.io.IOException;

/**
 * Starts the game on libGDX's headless backend; it runs its loop until the game is closed.
 */
public class DesktopLauncher {

	public static void main(String[] args) {

		String version = DesktopLauncher.class.getPackage().getImplementationVersion();
		Game.version = version != null ? version : System.getProperty("game.version", "1.0");
		Game.versionCode = Integer.getInteger("game.versionCode", 1);

		// -Dupdates.dir=<folder>: serve that folder's update manifest and packages on localhost and
		// point the update check at it
		String updatesDir = System.getProperty("updates.dir");
		LocalUpdateServer server = null;
		if (updatesDir != null && System.getProperty("update.endpoint") == null) {
			try {
				server = new LocalUpdateServer(new File(updatesDir), 0).start();
				System.setProperty("update.endpoint", server.manifestUrl());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.updatesPerSecond = 60;
		// save files and settings go under the user's home directory
		config.preferencesDirectory = ".obletra/";

		HeadlessApplication app = new HeadlessApplication(new ObleTraDungeon(new DesktopPlatformSupport()), config);

		if (server != null) {
			// the server stops when the game closes
			final LocalUpdateServer s = server;
			app.addLifecycleListener(new LifecycleListener() {
				@Override
				public void pause() {
				}

				@Override
				public void resume() {
				}

				@Override
				public void dispose() {
					s.stop();
				}
			});
		}
	}
}
