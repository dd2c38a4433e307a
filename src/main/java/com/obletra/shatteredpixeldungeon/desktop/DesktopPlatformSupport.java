package com.obletra.shatteredpixeldungeon.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.watabou.utils.PlatformSupport;

import java.io.File;

/**
 * What the headless desktop offers the game: no browser, no font rasteriser, no package installer.
 */
public class DesktopPlatformSupport extends PlatformSupport {

	@Override
	public void openURI(String uri) {
		// no browser here: the address is shown on the console
		Gdx.app.log("URI", uri);
	}

	@Override
	public BitmapFont getCustomFont(String path, int size, boolean antialias, boolean border) {
		// fonts need a rasteriser that the headless backend lacks; text falls back to the default metrics
		return null;
	}

	@Override
	public String getPlatformUpdateKey() {
		return "desktop";
	}

	@Override
	public boolean supportsRevealUpdatePackage() {
		return false;
	}

	@Override
	public void revealUpdatePackage(File file) {
		Gdx.app.log("Update", "package at " + file.getAbsolutePath());
	}

	@Override
	public void installUpdatePackage(File file) {
		Gdx.app.log("Update", "install " + file.getAbsolutePath() + " by hand");
	}
}
