package com.obletra.shatteredpixeldungeon.scenes;

import com.badlogic.gdx.Input;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.input.KeyEvent;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Point;
import com.watabou.utils.PointF;

import java.util.ArrayList;
import java.util.List;

/** What the scene and window tests do as a player: taps, keys, frames, and finding what is shown. */
public final class UiTestSupport {

	private UiTestSupport() {}

	public static void frames(int n) {
		for (int i = 0; i < n; i++) GameTestSupport.onGameThread(() -> {});
	}

	public static void key(int code) {
		GameTestSupport.onGameThread(() -> KeyEvent.addKeyEvent(new KeyEvent(code, true)));
		frames(3);
	}

	public static void tap(int screenX, int screenY) {
		GameTestSupport.onGameThread(() -> {
			PointerEvent.addPointerEvent(new PointerEvent(screenX, screenY, 0, PointerEvent.Type.DOWN));
			PointerEvent.addPointerEvent(new PointerEvent(screenX, screenY, 0, PointerEvent.Type.UP));
		});
		frames(3);
	}

	public static void tap(Component c) {
		Point p = GameTestSupport.onGameThread(() -> c.camera().cameraToScreen(c.centerX(), c.centerY()));
		tap(p.x, p.y);
	}

	/** Taps the centre of a map cell where the game screen shows it. */
	public static void tapCell(int cell) {
		Point p = GameTestSupport.onGameThread(() -> {
			PointF w = DungeonTilemap.tileCenterToWorld(cell);
			return Camera.main.cameraToScreen(w.x, w.y);
		});
		tap(p.x, p.y);
	}

	/** Everything of the class inside the group, in drawing order. Call on the game thread. */
	public static <T> List<T> collect(Group g, Class<T> c) {
		List<T> out = new ArrayList<>();
		for (Gizmo m : g.membersSnapshot()) {
			if (m == null || !m.exists) continue;
			if (c.isInstance(m)) out.add(c.cast(m));
			if (m instanceof Group) out.addAll(collect((Group) m, c));
		}
		return out;
	}

	/** Everything of the class the current scene shows, in drawing order. */
	public static <T> List<T> find(Class<T> c) {
		return GameTestSupport.onGameThread(() -> collect(Game.scene(), c));
	}

	/** Everything of the class inside the group (a window), in drawing order. */
	public static <T> List<T> findIn(Group group, Class<T> c) {
		return GameTestSupport.onGameThread(() -> collect(group, c));
	}

	public static Window topWindow() {
		List<Window> w = find(Window.class);
		return w.isEmpty() ? null : w.get(w.size() - 1);
	}

	public static void closeWindows() {
		for (int i = 0; i < 5 && topWindow() != null; i++) key(Input.Keys.ESCAPE);
	}
}
