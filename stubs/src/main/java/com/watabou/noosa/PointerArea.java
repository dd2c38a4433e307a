// Stand-in of the engine: a screen area (or a target visual's bounds) that receives pointer events over it.
package com.watabou.noosa;

import com.watabou.input.PointerEvent;
import com.watabou.utils.Signal;

/**
 * Adds itself as a pointer listener when made and removes itself in destroy. It keeps the press
 * that began over it, turns a release of that same pointer over it into a click, and reports when
 * a hover starts and ends. Each call returns whether blockLevel blocks the event, and an inactive
 * area still blocks.
 */
public class PointerArea extends Visual implements Signal.Listener<PointerEvent> {

	// blocks every event, wherever it is
	public static final int ALWAYS_BLOCK = 0;
	// blocks the events over its area
	public static final int BLOCK_WHEN_HOVERED = 1;
	// lets every event through to the areas below
	public static final int NEVER_BLOCK = 2;

	public Visual target;

	protected PointerEvent curEvent = null;

	protected boolean hovered = false;

	public int blockLevel = BLOCK_WHEN_HOVERED;

	public PointerArea(Visual target) {
		super(0, 0, 0, 0);
		this.target = target;

		PointerEvent.addPointerListener(this);
	}

	public PointerArea(float x, float y, float width, float height) {
		super(x, y, width, height);
		this.target = this;

		visible = false;

		PointerEvent.addPointerListener(this);
	}

	@Override
	public boolean onSignal(PointerEvent event) {

		boolean hit = event != null && target.overlapsScreenPoint((int) event.current.x, (int) event.current.y);

		if (!isActive()) {
			return (hit && blockLevel != NEVER_BLOCK) || blockLevel == ALWAYS_BLOCK;
		}

		if (hit) {

			boolean returnValue = (event.type == PointerEvent.Type.DOWN || event == curEvent);

			if (event.type == PointerEvent.Type.DOWN) {

				if (curEvent == null) {
					curEvent = event;
				}
				onPointerDown(event);
			} else if (event.type == PointerEvent.Type.UP) {

				onPointerUp(event);

				if (curEvent != null && curEvent.id == event.id) {
					curEvent = null;
					onClick(event);
				}
			} else if (event.type == PointerEvent.Type.HOVER) {

				if (event.handled && hovered) {
					hovered = false;
					onHoverEnd(event);
				} else if (!event.handled && !hovered) {
					hovered = true;
					onHoverStart(event);
				}
				event.handle();
			}

			return (returnValue && blockLevel != NEVER_BLOCK) || blockLevel == ALWAYS_BLOCK;
		} else {

			if (event == null && curEvent != null) {
				onDrag(curEvent);
			} else if (curEvent != null && event.type == PointerEvent.Type.UP && curEvent.id == event.id) {
				curEvent = null;
				onPointerUp(event);
			} else if (event.type == PointerEvent.Type.HOVER && hovered) {
				hovered = false;
				onHoverEnd(event);
			}

			return blockLevel == ALWAYS_BLOCK;
		}
	}

	protected void onPointerDown(PointerEvent event) {
	}

	protected void onPointerUp(PointerEvent event) {
	}

	protected void onClick(PointerEvent event) {
	}

	protected void onDrag(PointerEvent event) {
	}

	protected void onHoverStart(PointerEvent event) {
	}

	protected void onHoverEnd(PointerEvent event) {
	}

	// moves this area in front of all others for pointer events
	public void givePointerPriority() {
		PointerEvent.givePriority(this);
	}

	public void reset() {
		curEvent = null;
	}

	@Override
	public void update() {
		super.update();
		// a pressed pointer that has moved drags
		if (curEvent != null && (curEvent.current.x != curEvent.start.x || curEvent.current.y != curEvent.start.y)) {
			onDrag(curEvent);
		}
	}

	@Override
	public void destroy() {
		PointerEvent.removePointerListener(this);
		super.destroy();
	}
}
