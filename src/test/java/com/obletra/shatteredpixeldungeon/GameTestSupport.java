package com.obletra.shatteredpixeldungeon;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.desktop.DesktopLauncher;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.InterlevelScene;
import com.obletra.shatteredpixeldungeon.scenes.TitleScene;
import com.watabou.noosa.Game;
import com.watabou.noosa.Scene;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Starts the game as the launcher does (once per test JVM: each test class runs in a JVM of its own)
 * and runs test code on the game's thread.
 */
public final class GameTestSupport {

	private static boolean started;

	private GameTestSupport() {}

	/** Starts the game through the launcher and waits for the title scene. */
	public static synchronized void start() {
		if (started) return;
		started = true;
		// settings of a test JVM go to a home of its own, so that no test sees another's
		try {
			System.setProperty("user.home", java.nio.file.Files.createTempDirectory("obletra-home").toString());
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		DesktopLauncher.main(new String[0]);
		// the test JVM ends as a player closes the game: the loop stops before the JVM exits
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			Gdx.app.exit();
			long end = System.currentTimeMillis() + 5000;
			while (Game.instance != null && System.currentTimeMillis() < end) sleep(10);
		}));
		waitForScene(TitleScene.class);
	}

	public static void waitForScene(Class<? extends Scene> c) {
		long end = System.currentTimeMillis() + 30000;
		while (!c.isInstance(Game.scene())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + c.getSimpleName() + ", scene is " + Game.scene());
			}
			sleep(20);
		}
	}

	/** Runs the code on the game's thread between two frames and hands back its result. */
	public static <T> T onGameThread(Callable<T> code) {
		start();
		CompletableFuture<T> result = new CompletableFuture<>();
		Gdx.app.postRunnable(() -> {
			try {
				result.complete(code.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		try {
			return result.get(60, TimeUnit.SECONDS);
		} catch (java.util.concurrent.ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			if (cause instanceof Error) throw (Error) cause;
			throw new RuntimeException(cause);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void onGameThread(Runnable code) {
		onGameThread(() -> {
			code.run();
			return null;
		});
	}

	/** Starts a new run with the hero class the way the hero select screen does, and waits for the game screen. */
	public static void newRun(HeroClass heroClass) {
		onGameThread(() -> {
			InterlevelScene.mode = InterlevelScene.Mode.NEW;
			InterlevelScene.selectedClass = heroClass;
			ObleTraDungeon.switchScene(InterlevelScene.class);
		});
		waitForScene(GameScene.class);
		// one more frame so that the game screen has been made
		onGameThread(() -> {});
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
