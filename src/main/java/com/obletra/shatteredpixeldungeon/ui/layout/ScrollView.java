/*
 * Shows a component through its own camera, clipped to this component's rectangle, and scrolls it
 * by mouse wheel or drag. The content camera is registered globally on construction and removed
 * only in destroy, so each ScrollView has to be destroyed. layout places that camera at this
 * component's screen position with the parent camera's zoom, and scrollTo clamps the offset and
 * moves the camera. The inner ViewportController turns wheel and drag input into scrollTo calls.
 * Once a drag begins it sets a flag that consumeSuppressedClick hands to callers, so the drag is
 * not also taken as a click.
 */
package com.obletra.shatteredpixeldungeon.ui.layout;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.watabou.input.PointerEvent;
import com.watabou.input.ScrollEvent;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.PointerArea;
import com.watabou.noosa.ScrollArea;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Point;
import com.watabou.utils.PointF;

public class ScrollView extends Component {

    protected static final int THUMB_COLOR = 0xFF7B8073;
    protected static final float THUMB_ALPHA = 0.5f;

    protected final Component content;
    protected final Camera contentCamera;
    protected final ViewportController controller;
    protected final ColorBlock thumb;

    private float scrollX;
    private float scrollY;

    private boolean suppressNextClick = false;

    public ScrollView(Component content) {
        // A null content becomes an empty component, so later calls need no null checks.
        this.content = content != null ? content : new Component();
        addToBack(this.content);

        width = this.content.width();
        height = this.content.height();

        int zoom = Math.max(1, PixelScene.defaultZoom);
        // The camera starts at 1x1 and only gets its real position and size in layout.
        contentCamera = new Camera(0, 0, 1, 1, zoom);
        this.content.camera = contentCamera;

        Camera.add(contentCamera);

        controller = new ViewportController();
        controller.blockLevel = 2;
        add(controller);

        // With no running application no thumb is made, and every later use of thumb checks for
        // null.
        if (Gdx.app != null) {
            thumb = new ColorBlock(1, 1, THUMB_COLOR);
            thumb.am = THUMB_ALPHA;
            add(thumb);
        } else {
            thumb = null;
        }
    }

    public Component content() {
        return content;
    }

    public Camera contentCamera() {
        return contentCamera;
    }

    /**
     * Reports whether the last pointer sequence became a drag and clears the flag, so it answers
     * true at most once per drag.
     */
    public boolean consumeSuppressedClick() {
        boolean suppressed = suppressNextClick;
        suppressNextClick = false;
        return suppressed;
    }

    public float scrollX() {
        return scrollX;
    }

    public float scrollY() {
        return scrollY;
    }

    public ViewportController controller() {
        return controller;
    }

    public void scrollTo(float x, float y) {
        // Offsets are clamped to between 0 and content size minus view size; e.g. content 300 high
        // in a 100 high view allows scrollY 0 to 200, and content smaller than the view pins it to
        // 0.
        float maxX = Math.max(0, content.width() - width);
        float maxY = Math.max(0, content.height() - height);
        scrollX = Math.max(0, Math.min(x, maxX));
        scrollY = Math.max(0, Math.min(y, maxY));

        if (content.camera != null) {
            content.camera.scroll.set(scrollX, scrollY);
        }

        updateThumb();
    }

    public void refreshContent() {
        scrollTo(scrollX, scrollY);
        syncChildPointerPriority();
    }

    public void syncChildPointerPriority() {
        // Walks the content tree depth-first over member snapshots, promoting each Button and
        // PointerArea, and promotes the controller only after all of them.
        promoteButtonsIn(content);
        if (controller != null) {
            controller.givePointerPriority();
        }
    }

    private void promoteButtonsIn(Group group) {
        if (group == null) return;
        for (Gizmo child : group.membersSnapshot()) {
            if (child instanceof Button btn) {
                btn.givePointerPriority();
            } else if (child instanceof PointerArea pa) {
                pa.givePointerPriority();
            }
            if (child instanceof Group subGroup) {
                promoteButtonsIn(subGroup);
            }
        }
    }

    private void updateThumb() {
        if (thumb == null) return;
        thumb.visible = content.height() > height && height > 0;
        if (thumb.visible) {
            // Thumb height follows the visible fraction and is at least 4; e.g. view 100 and
            // content 400 give 25, and at scrollY 150 of 300 the thumb sits at y + 37.5.
            float thumbH = Math.max(4, height * height / content.height());
            thumb.scale.set(2, thumbH);
            thumb.x = right() - thumb.width();
            // Held at 1 or more so the ratio never divides by zero.
            float maxScroll = Math.max(1, content.height() - height);
            float ratio = scrollY / maxScroll;
            thumb.y = y + (height - thumbH) * ratio;
        }
    }

    @Override
    protected void layout() {
        if (controller != null) {
            controller.x = x;
            controller.y = y;
            controller.width = width;
            controller.height = height;
        }

        // The content camera copies the parent camera's zoom and is placed at this view's screen
        // position, so the content shows where the view sits; without a parent camera, the local
        // position is used as is.
        Camera parentCam = camera();
        if (contentCamera != null) {
            if (parentCam != null) {
                float targetZoom = Math.max(1, parentCam.zoom);
                if (contentCamera.zoom != targetZoom) {
                    contentCamera.zoom = targetZoom;
                }
                Point p = parentCam.cameraToScreen(x, y);
                contentCamera.x = p.x;
                contentCamera.y = p.y;
            } else {
                contentCamera.x = (int) x;
                contentCamera.y = (int) y;
            }
            contentCamera.resize(Math.max(1, (int) width), Math.max(1, (int) height));
        }

        // The content stays at its own origin; scrolling moves the camera, not the content.
        content.setPos(0, 0);

        // Re-clamps the offset because a size change can shrink the scroll range.
        scrollTo(scrollX, scrollY);
        syncChildPointerPriority();
    }

    @Override
    public synchronized void destroy() {
        super.destroy();
        if (contentCamera != null) {
            Camera.remove(contentCamera);
        }
    }

    public class ViewportController extends ScrollArea {

        /**
         * How far the pointer has to move from where it went down before a drag starts: 6 per
         * default zoom level, e.g. 18 at zoom 3.
         */
        private final float dragThreshold;
        private boolean dragging = false;
        private final PointF lastPos = new PointF();

        public ViewportController() {
            super(0, 0, 0, 0);
            dragThreshold = Math.max(1, PixelScene.defaultZoom) * 6f;
        }

        @Override
        protected void onPointerDown(PointerEvent event) {
            dragging = false;
            suppressNextClick = false;
            if (event != null) {
                lastPos.set(event.current);
            }
        }

        @Override
        protected void onScroll(ScrollEvent event) {
            if (event == null || contentCamera == null) return;
            // Each wheel step scrolls 10 units.
            float deltaY = event.amount * 10;
            scrollTo(scrollX, scrollY + deltaY);
            dragging = false;
        }

        @Override
        protected void onDrag(PointerEvent event) {
            if (event == null || contentCamera == null) return;
            if (dragging) {
                applyDrag(event.current);
            } else if (PointF.distance(event.current, event.start) > dragThreshold) {
                dragging = true;
                suppressNextClick = true;
                // Resetting lastPos here makes the first applied step measure from this point
                // instead of from where the pointer went down.
                lastPos.set(event.current);
                Button.cancelCurrentPress();
                if (thumb != null) thumb.am = 1.0f;
            }
        }

        @Override
        protected void onPointerUp(PointerEvent event) {
            if (dragging) {
                dragging = false;
                if (thumb != null) thumb.am = THUMB_ALPHA;
            }
        }

        @Override
        public void reset() {
            super.reset();
            dragging = false;
            if (thumb != null) thumb.am = THUMB_ALPHA;
        }

        private void applyDrag(PointF current) {
            // Pointer movement is divided by the camera zoom and reversed; e.g. at zoom 3, moving
            // the pointer 30 down lowers scrollY by 10.
            PointF delta = PointF.diff(lastPos, current).invScale(Math.max(1, content.camera.zoom));
            scrollTo(scrollX + delta.x, scrollY + delta.y);
            lastPos.set(current);
        }
    }
}
