// Stand-in of the engine: the libGDX application: holds and switches the scene and runs the update loop each frame.
// Nothing is drawn: under the headless backend a GL that does nothing is installed.
package com.watabou.noosa;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.watabou.glwrap.HeadlessGL;
import com.watabou.input.KeyEvent;
import com.watabou.input.PointerEvent;
import com.watabou.input.ScrollEvent;
import com.watabou.noosa.audio.Music;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PlatformSupport;

public class Game implements ApplicationListener {

	public static Game instance;

	// size of the screen the scenes lay themselves out on
	public static int width;
	public static int height;

	public static String version;
	public static int versionCode;

	public static PlatformSupport platform;

	// the current scene and the one asked for
	protected Scene scene;
	protected Scene requestedScene;
	protected boolean requestedReset = true;
	protected SceneChangeCallback onChange;
	protected Class<? extends Scene> sceneClass;

	// scales the time that passes for the scene each frame
	public static float timeScale = 1f;
	// game time of the last frame, and the total so far
	public static float elapsed = 0f;
	public static float timeTotal = 0f;
	// wall-clock time in milliseconds at the last frame
	public static long realTime = 0;
	// number of frames run so far
	public static long frameId = 0;

	private static Thread renderThread;

	static {
		// the headless backend leaves GL unset: a GL that does nothing stands in
		HeadlessGL.install();
	}

	public Game(Class<? extends Scene> c, PlatformSupport platform) {
		sceneClass = c;
		Game.platform = platform;
	}

	@Override
	public void create() {
		instance = this;
		renderThread = Thread.currentThread();

		HeadlessGL.install();

		width = Gdx.graphics.getWidth();
		height = Gdx.graphics.getHeight();
		if (width <= 0 || height <= 0) {
			width = Integer.getInteger("game.width", 1280);
			height = Integer.getInteger("game.height", 720);
		}

		realTime = System.currentTimeMillis();
	}

	@Override
	public void resize(int width, int height) {
		if (width <= 0 || height <= 0) return;
		if (width != Game.width || height != Game.height) {
			Game.width = width;
			Game.height = height;
			// the scene is remade to fit the new size
			if (scene != null) resetScene();
		}
	}

	@Override
	public void render() {
		renderThread = Thread.currentThread();

		if (instance == null) return;

		step();
	}

	@Override
	public void pause() {
		if (scene != null) {
			scene.onPause();
		}
	}

	@Override
	public void resume() {
		if (scene != null) {
			scene.onResume();
		}
	}

	@Override
	public void dispose() {
		destroyGame();
	}

	public void finish() {
		if (Gdx.app != null) {
			Gdx.app.exit();
		} else {
			destroyGame();
		}
	}

	public void destroyGame() {
		if (scene != null) {
			scene.destroy();
			scene = null;
		}

		Sample.INSTANCE.reset();
		Music.INSTANCE.stop();

		instance = null;
	}

	public static void resetScene() {
		switchScene(instance.sceneClass, instance.onChange);
	}

	public static void switchScene(Class<? extends Scene> c) {
		switchScene(c, null);
	}

	public static void switchScene(Class<? extends Scene> c, SceneChangeCallback callback) {
		instance.sceneClass = c;
		instance.requestedReset = true;
		instance.onChange = callback;
	}

	public static Scene scene() {
		return instance == null ? null : instance.scene;
	}

	// one frame: change scene if asked, then update with the time that passed
	protected void step() {

		if (requestedReset) {
			requestedReset = false;

			try {
				requestedScene = sceneClass.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				reportException(e);
				return;
			}
			switchScene();
		}

		update();
	}

	protected void switchScene() {

		Camera.reset();

		if (scene != null) {
			scene.destroy();
		}
		scene = requestedScene;
		if (onChange != null) onChange.beforeCreate();
		scene.create();
		if (onChange != null) onChange.afterCreate();
		onChange = null;

		Game.elapsed = 0f;
		Game.timeScale = 1f;
		Game.timeTotal = 0f;
	}

	protected void update() {
		long now = System.currentTimeMillis();
		float delta = Gdx.graphics != null ? Gdx.graphics.getDeltaTime() : (now - realTime) / 1000f;
		realTime = now;

		Game.elapsed = Game.timeScale * delta;
		Game.timeTotal += Game.elapsed;
		frameId++;

		KeyEvent.processKeyEvents();
		PointerEvent.processPointerEvents();
		ScrollEvent.processScrollEvents();

		scene.update();
		Camera.updateAll();

		Sample.INSTANCE.update();
		Music.INSTANCE.update();
	}

	public static boolean isRenderThread() {
		return Thread.currentThread() == renderThread;
	}

	// runs the callback on the loop's thread at the start of the next frame (at once when no application runs)
	public static void runOnRenderThread(Callback c) {
		if (Gdx.app != null && instance != null) {
			Gdx.app.postRunnable(c::call);
		} else {
			c.call();
		}
	}

	public static void reportException(Throwable tr) {
		if (instance != null && Gdx.app != null) {
			instance.logException(tr);
		} else {
			tr.printStackTrace();
		}
	}

	protected void logException(Throwable tr) {
		java.io.StringWriter sw = new java.io.StringWriter();
		java.io.PrintWriter pw = new java.io.PrintWriter(sw);
		tr.printStackTrace(pw);
		pw.flush();
		Gdx.app.error("GAME", sw.toString());
	}

	public interface SceneChangeCallback {
		void beforeCreate();
		void afterCreate();
	}
}
