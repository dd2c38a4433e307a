// Stand-in of the engine: a scroll-wheel step at a screen position, queued and handed to scroll listeners once per frame.
package com.watabou.input;

import com.watabou.utils.PointF;
import com.watabou.utils.Signal;

import java.util.ArrayList;

public class ScrollEvent {

	public PointF pos;
	public float amount;

	public ScrollEvent(PointF mousePos, float amount) {
		this.amount = amount;
		this.pos = mousePos;
	}

	private static final Signal<ScrollEvent> scrollSignal = new Signal<>(true);

	public static void addScrollListener(Signal.Listener<ScrollEvent> listener) {
		scrollSignal.add(listener);
	}

	public static void removeScrollListener(Signal.Listener<ScrollEvent> listener) {
		scrollSignal.remove(listener);
	}

	private static final ArrayList<ScrollEvent> scrollEvents = new ArrayList<>();

	public static synchronized void addScrollEvent(ScrollEvent event) {
		scrollEvents.add(event);
	}

	public static synchronized void processScrollEvents() {
		for (ScrollEvent k : scrollEvents.toArray(new ScrollEvent[0])) {
			scrollSignal.dispatch(k);
		}
		scrollEvents.clear();
	}
}
