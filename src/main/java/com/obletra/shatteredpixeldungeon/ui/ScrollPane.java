/*
 * Shows a content component through its own camera, which is sized to the pane and placed at the
 * pane's screen position. The content is therefore clipped to that rectangle and scrolled by
 * moving the camera. The PointerController inner class turns wheel events, and drags past a
 * threshold, into camera shifts through scrollTo(), which clamps the scroll and moves the thumb. A
 * release without a drag goes to onClick() in content coordinates. The camera is added in the
 * constructor and removed in destroy().
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.input.PointerEvent;
import com.watabou.input.ScrollEvent;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.ScrollArea;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Point;
import com.watabou.utils.PointF;

/**
 * A scrolling view of a content component: the content has its own camera clipped to the pane,
 * drags and the wheel move it, and a release without a drag is a click at content coordinates.
 */
public class ScrollPane extends Component {

	protected static final int THUMB_COLOR = 0xFF7b8073;
	protected static final float THUMB_ALPHA = 0.5f;

	protected PointerController controller;
	protected Component content;
	protected ColorBlock thumb;

	public ScrollPane(Component content) {
		super();

		this.content = content;
		addToBack(content);

		width = content.width();
		height = content.height();

		// The camera starts 1x1; layout() resizes it to the pane, and placeContentCamera() moves
		// it to the pane's screen position.
		content.camera = new Camera(0, 0, 1, 1, PixelScene.defaultZoom);
		Camera.add(content.camera);
	}

	@Override
	public void destroy() {
		super.destroy();
		Camera.remove(content.camera);
	}

	public void scrollTo(float x, float y) {
		Camera c = content.camera;
		c.scroll.set(x, y);
		// Clamps the view so it never passes the content's right or bottom edge, nor its top-left.
		// Content smaller than the pane ends at 0, because the lower clamp runs last.
		if (c.scroll.x + width > content.width()) {
			c.scroll.x = content.width() - width;
		}
		if (c.scroll.x < 0) {
			c.scroll.x = 0;
		}
		if (c.scroll.y + height > content.height()) {
			c.scroll.y = content.height() - height;
		}
		if (c.scroll.y < 0) {
			c.scroll.y = 0;
		}
		updateThumb();
	}

	protected void updateThumb() {
		if (thumb == null) return;
		Camera c = content.camera;
		thumb.visible = height < content.height();
		if (thumb.visible) {
			// The thumb's height is the pane height times the visible fraction, and its top moves
			// by the same fraction of the scroll. For example, a pane of 100 and content of 400
			// give a 25-pixel thumb, and scroll 200 puts it 50 below the top.
			thumb.scale.set(2, height * height / content.height());
			thumb.x = right() - thumb.width();
			thumb.y = y + height * c.scroll.y / content.height();
		}
	}

	@Override
	protected void createChildren() {
		controller = new PointerController();
		add(controller);

		thumb = new ColorBlock(1, 1, THUMB_COLOR);
		thumb.am = THUMB_ALPHA;
		add(thumb);
	}

	@Override
	protected void layout() {

		content.setPos(0, 0);
		controller.x = x;
		controller.y = y;
		controller.width = width;
		controller.height = height;

		placeContentCamera();
		content.camera.resize((int) width, (int) height);

		updateThumb();
	}

	@Override
	public void update() {
		super.update();
		//the window may have moved (resize, offset) since the pane was laid out
		placeContentCamera();
	}

	private void placeContentCamera() {
		Camera cam = camera();
		if (cam == null) cam = PixelScene.uiCamera;
		Point p = cam.cameraToScreen(x, y);
		content.camera.x = p.x;
		content.camera.y = p.y;
	}

	public Component content() {
		return content;
	}

	/** Called with content coordinates when the pane is clicked without a drag. */
	public void onClick(float x, float y) {
	}

	public class PointerController extends ScrollArea {

		private float dragThreshold;

		private boolean dragging = false;
		private PointF lastPos = new PointF();

		public PointerController() {
			super(0, 0, 0, 0);
			// The movement needed before a press becomes a drag, in screen pixels, so it grows
			// with the zoom.
			dragThreshold = PixelScene.defaultZoom * 8;
		}

		@Override
		public boolean onSignal(PointerEvent event) {
			//a hidden pane lets taps through to what is shown under it
			return isActive() && super.onSignal(event);
		}

		@Override
		protected void onScroll(ScrollEvent event) {
			PointF newPt = new PointF(lastPos);
			// Wheel scrolling reuses the drag path with a pointer offset of 10 content pixels per
			// unit, converted to screen pixels by the zoom so that scroll() divides it back out.
			newPt.y -= event.amount * content.camera.zoom * 10;
			scroll(newPt);
			dragging = false;
		}

		@Override
		protected void onPointerUp(PointerEvent event) {
			if (dragging) {
				dragging = false;
				thumb.am = THUMB_ALPHA;
			} else {
				PointF p = content.camera.screenToCamera((int) event.current.x, (int) event.current.y);
				ScrollPane.this.onClick(p.x, p.y);
			}
		}

		@Override
		protected void onDrag(PointerEvent event) {
			if (dragging) {
				scroll(event.current);
			} else if (PointF.distance(event.current, event.start) > dragThreshold) {
				dragging = true;
				lastPos.set(event.current);
				thumb.am = 1;
				Button.cancelCurrentPress();
			}
		}

		private void scroll(PointF current) {
			Camera c = content.camera;
			// The pointer's screen movement divided by the zoom shifts the camera the opposite
			// way, so the content follows the pointer; scrollTo() then clamps the result.
			c.shift(PointF.diff(lastPos, current).invScale(c.zoom));
			scrollTo(c.scroll.x, c.scroll.y);
			lastPos.set(current);
		}
	}
}
