// Stand-in of the engine: a pointer press, release or hover at a screen position, queued and handed to pointer listeners once per frame.
package com.watabou.input;

import com.watabou.utils.PointF;
import com.watabou.utils.Signal;

import java.util.ArrayList;

public class PointerEvent {

	public enum Type {
		DOWN,
		UP,
		HOVER
	}

	public PointF start;
	public PointF current;
	public int id;
	public Type type;
	public int button;

	// a hover is marked once the first pointer area under it has taken it; the areas after that end their hover
	public boolean handled;

	public PointerEvent(int x, int y, int id, Type type) {
		this(x, y, id, type, 0);
	}

	public PointerEvent(int x, int y, int id, Type type, int button) {
		start = new PointF(x, y);
		current = new PointF(x, y);
		this.id = id;
		this.type = type;
		handled = false;
		this.button = button;
	}

	public void handle() {
		handled = true;
	}

	private static final Signal<PointerEvent> pointerSignal = new Signal<>(true);

	public static void addPointerListener(Signal.Listener<PointerEvent> listener) {
		pointerSignal.add(listener);
	}

	public static void removePointerListener(Signal.Listener<PointerEvent> listener) {
		pointerSignal.remove(listener);
	}

	// moves a listener to the front, so it hears events before all others
	public static void givePriority(Signal.Listener<PointerEvent> listener) {
		pointerSignal.giveFirst(listener);
	}

	private static final ArrayList<PointerEvent> pointerEvents = new ArrayList<>();
	private static PointF lastHoverPos = new PointF();

	public static synchronized void addPointerEvent(PointerEvent event) {
		pointerEvents.add(event);
	}

	public static synchronized PointF currentHoverPos() {
		return lastHoverPos.clone();
	}

	public static synchronized void processPointerEvents() {
		for (PointerEvent p : pointerEvents.toArray(new PointerEvent[0])) {
			if (p.type == Type.HOVER || p.type == Type.DOWN) {
				lastHoverPos.set(p.current);
			}
			pointerSignal.dispatch(p);
		}
		pointerEvents.clear();
	}
}
