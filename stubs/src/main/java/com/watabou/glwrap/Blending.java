// Stand-in of the engine: blend mode switches, passed to the (no-op under headless) GL.
package com.watabou.glwrap;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

public class Blending {

	public enum Mode { NORMAL, LIGHT, MULTIPLY, SCREEN }

	// the mode last set, kept for callers that ask
	public static Mode mode = Mode.NORMAL;
	public static boolean enabled = true;

	public static void enable() {
		enabled = true;
		Gdx.gl.glEnable(GL20.GL_BLEND);
	}

	public static void disable() {
		enabled = false;
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	// the source is laid over what is there by its alpha
	public static void setNormalMode() {
		mode = Mode.NORMAL;
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
	}

	// the source is added to what is there
	public static void setLightMode() {
		mode = Mode.LIGHT;
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
	}

	public static void setMultiplyMode() {
		mode = Mode.MULTIPLY;
		Gdx.gl.glBlendFunc(GL20.GL_DST_COLOR, GL20.GL_ONE_MINUS_SRC_ALPHA);
	}

	public static void setScreenMode() {
		mode = Mode.SCREEN;
		Gdx.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_COLOR);
	}
}
