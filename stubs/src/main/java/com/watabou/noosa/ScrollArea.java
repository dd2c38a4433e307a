// Stand-in of the engine: a pointer area that also receives scroll-wheel events over it.
package com.watabou.noosa;

import com.watabou.input.ScrollEvent;
import com.watabou.utils.Signal;

public class ScrollArea extends PointerArea {

	private final Signal.Listener<ScrollEvent> scrollListener = new Signal.Listener<ScrollEvent>() {
		@Override
		public boolean onSignal(ScrollEvent event) {
			boolean hit = event != null && target.overlapsScreenPoint((int) event.pos.x, (int) event.pos.y);
			if (!isActive() || !hit) {
				return false;
			}
			onScroll(event);
			return blockLevel != NEVER_BLOCK;
		}
	};

	public ScrollArea(Visual target) {
		super(target);
		ScrollEvent.addScrollListener(scrollListener);
	}

	public ScrollArea(float x, float y, float width, float height) {
		super(x, y, width, height);
		ScrollEvent.addScrollListener(scrollListener);
	}

	protected void onScroll(ScrollEvent event) {
	}

	@Override
	public void destroy() {
		ScrollEvent.removeScrollListener(scrollListener);
		super.destroy();
	}
}
