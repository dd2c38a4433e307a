package com.obletra.shatteredpixeldungeon.scenes;

import com.badlogic.gdx.Input;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.input.KeyEvent;
import com.watabou.input.PointerEvent;
import com.watabou.input.ScrollEvent;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ScrollArea;
import com.watabou.utils.PointF;
import com.watabou.utils.Signal;

/**
 * Turns clicks on the map into cells for the current listener (by default the hero's moves);
 * a drag pans the map, the wheel zooms it, and a held arrow key steps the hero that way.
 */
public class CellSelector extends ScrollArea {

	public Listener listener = null;

	public boolean enabled;

	private DungeonTilemap tilemap;

	private float dragThreshold;
	private boolean dragging = false;
	private PointF lastPos = new PointF();

	//the direction of a held arrow key, as a cell offset; 0 when none
	private int heldDx, heldDy;

	private final Signal.Listener<KeyEvent> keyListener;

	public CellSelector(DungeonTilemap map) {
		super(map);
		camera = map.camera();
		tilemap = map;

		dragThreshold = PixelScene.defaultZoom * DungeonTilemap.SIZE / 2f;

		KeyEvent.addKeyListener(keyListener = new Signal.Listener<KeyEvent>() {
			@Override
			public boolean onSignal(KeyEvent event) {
				return onKey(event);
			}
		});
	}

	@Override
	protected void onClick(PointerEvent event) {
		if (dragging) {
			dragging = false;
		} else {
			select(tilemap.screenToTile(
					(int) event.current.x,
					(int) event.current.y,
					true));
		}
	}

	@Override
	protected void onPointerDown(PointerEvent event) {
		dragging = false;
		lastPos.set(event.current);
	}

	@Override
	protected void onDrag(PointerEvent event) {
		if (dragging) {
			Camera c = camera();
			c.shift(PointF.diff(lastPos, event.current).invScale(c.zoom));
			lastPos.set(event.current);
		} else if (PointF.distance(event.current, event.start) > dragThreshold) {
			dragging = true;
			lastPos.set(event.current);
		}
	}

	@Override
	protected void onScroll(ScrollEvent event) {
		Camera c = camera();
		float zoom = Math.max(PixelScene.minZoom, Math.min(PixelScene.maxZoom + 2, c.zoom - event.amount));
		c.zoom(zoom);
	}

	public void select(int cell) {
		if (enabled && listener != null && cell != -1) {
			Listener l = listener;
			listener = GameScene.defaultCellListener;
			l.onSelect(cell);
		}
	}

	public void enable(boolean value) {
		if (enabled != value) {
			enabled = value;
		}
	}

	private boolean onKey(KeyEvent event) {
		int dx = 0, dy = 0;
		switch (event.code) {
			case Input.Keys.LEFT:  dx = -1; break;
			case Input.Keys.RIGHT: dx = 1;  break;
			case Input.Keys.UP:    dy = -1; break;
			case Input.Keys.DOWN:  dy = 1;  break;
			default: return false;
		}
		if (event.pressed) {
			heldDx = dx;
			heldDy = dy;
		} else if (heldDx == dx && heldDy == dy) {
			resetKeyHold();
		}
		return true;
	}

	public boolean hasActiveDirectionHold() {
		return heldDx != 0 || heldDy != 0;
	}

	public void resetKeyHold() {
		heldDx = heldDy = 0;
	}

	@Override
	public void update() {
		super.update();

		//a held direction steps the hero each time it is ready for input
		if (hasActiveDirectionHold() && enabled && listener == GameScene.defaultCellListener
				&& Dungeon.hero != null && Dungeon.hero.ready) {
			int w = Dungeon.level.width();
			int x = Dungeon.hero.pos % w + heldDx;
			int y = Dungeon.hero.pos / w + heldDy;
			if (x >= 0 && y >= 0 && x < w && y < Dungeon.level.height()) {
				select(x + y * w);
			}
		}
	}

	@Override
	public void destroy() {
		KeyEvent.removeKeyListener(keyListener);
		super.destroy();
	}

	public static abstract class Listener {
		public abstract void onSelect(Integer cell);

		/** The text shown while this listener waits for a cell, or null. */
		public String prompt() {
			return null;
		}
	}
}
