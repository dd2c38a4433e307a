/*
 * Scrolls a content component through its own camera, whose zoom is the default UI zoom times
 * zoomScale, so raising zoomScale magnifies the content while the pane keeps its on-screen size.
 * layout() places and sizes that camera and a right-edge thumb. scrollTo() and the pointer
 * controller move the camera and then clamp it inside the content. A tap that never passes the
 * drag threshold goes to onClick in content coordinates.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.watabou.input.PointerEvent;
import com.watabou.input.ScrollEvent;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Point;
import com.watabou.utils.PointF;

// ----------------------------------------------------------------------
//  Scroll pane with blueprint zoom
// ----------------------------------------------------------------------
class BlueprintScrollPane extends ScrollPane {

    // zoom factor applied on top of the default zoom (1 = default)
    public float zoomScale = 1f;

    public void setZoom( float v ) {
        zoomScale = v;
        layout();
    }

    public BlueprintScrollPane( Component cont ) {
        super(cont);
    }

    @Override
    public void scrollTo(float x, float y){
        Camera c = content.camera;
        if (c == null) return;

        c.scroll.set(x,y);
        float viewW = c.width;
        float viewH = c.height;

        // Clamping to the far edge first and to zero second means content smaller than the view
        // always ends at scroll 0.
        if (c.scroll.x + viewW > content.width()){
            c.scroll.x = content.width() - viewW;
        }
        if (c.scroll.x < 0) c.scroll.x = 0;

        if (c.scroll.y + viewH > content.height()){
            c.scroll.y = content.height() - viewH;
        }
        if (c.scroll.y < 0) c.scroll.y = 0;

        // thumb.y follows the scroll position ratio
        if (thumb != null && content.height() > 0) {
            // The thumb sits at the scroll fraction of its travel. For example, with content 200
            // tall, viewH 40 and pane height 80, the thumb is 16 tall and travels 64, so scroll.y
            // 80 puts it at y + 32. max(1, …) avoids dividing by zero when the content fits.
            float maxScrollY = Math.max(1, content.height() - viewH);
            float maxThumbTravel = Math.max(0, height - thumb.height());
            thumb.y = this.y + maxThumbTravel * (c.scroll.y / maxScrollY);
        }
    }

    @Override protected
    void createChildren(){
        // Builds this pane's own controller and a translucent 1x1 thumb, which layout scales into
        // a bar.
        controller = new BlueprintPointerController();
        add(controller);
        thumb = new ColorBlock(1, 1, 0xFF7B8073);
        thumb.am = 0.5f;
        add(thumb);
    }

    // pointer controller that clamps scrolling to the zoomed viewport
    public
    class BlueprintPointerController extends PointerController {
        private boolean dragging = false;
        private PointF lastPos = new PointF();
        /**
         * Screen-pixel distance a press must travel before it counts as a drag rather than a tap.
         */
        private float dragThreshold = PixelScene.defaultZoom * 8;

        @Override protected
        void onScroll( ScrollEvent event ){
            PointF newPt = new PointF(lastPos);
            // scroll() divides the pointer delta by the zoom, so each wheel unit moves the view 10
            // content units at any zoom.
            newPt.y -= event.amount * content.camera.zoom * 10;
            scroll(newPt);
            dragging = false;
        }

        @Override protected
        void onPointerUp( PointerEvent event ){
            if (dragging){
                dragging = false;
                thumb.am = 0.5f;
            } else {
                PointF p = content.camera.screenToCamera((int)event.current.x, (int) event.current.y);
                BlueprintScrollPane.this.onClick(p.x, p.y);
            }
        }

        @Override protected
        void onDrag( PointerEvent event ){
            if (dragging){
                scroll(event.current);
            } else if (PointF.distance(event.current, event.start) > dragThreshold){
                // lastPos starts where the threshold was crossed, so the first scroll step does
                // not jump by the threshold distance.
                dragging = true;
                lastPos.set(event.current);
                thumb.am = 1;
            }
        }

        private
        void scroll( PointF current ){
            Camera c = content.camera;
            if (c == null) return;

            // The delta lastPos minus current, divided by zoom, is in content units, so dragging
            // the pointer up scrolls further down the content.
            c.shift(PointF.diff(lastPos, current).invScale(c.zoom));
            float viewW = c.width;
            float viewH = c.height;

            if (c.scroll.x + viewW > content.width()){
                c.scroll.x = content.width() - viewW;
            }
            if (c.scroll.x < 0) c.scroll.x = 0;

            if (c.scroll.y + viewH > content.height()){
                c.scroll.y = content.height() - viewH;
            }
            if (c.scroll.y < 0) c.scroll.y = 0;

            if (thumb != null && content.height() > 0) {
                float maxScrollY = Math.max(1, content.height() - viewH);
                float maxThumbTravel = Math.max(0, height - thumb.height());
                thumb.y = y + maxThumbTravel * (c.scroll.y / maxScrollY);
            }

            lastPos.set(current);
        }
    }

    @Override protected
    void layout(){
        if (content == null) return;

        content.setPos(0, 0);

        controller.x = x;
        controller.y = y;
        controller.width = width;
        controller.height = height;

        // Falls back to the UI camera, then the main camera. With no camera at all, or no content
        // camera, layout stops after placing the controller.
        Camera cam = this.camera();
        if (cam == null) { cam = PixelScene.uiCamera; }
        if (cam == null) { cam = Camera.main; }
        if (cam == null || content.camera == null){ return; }

        Point p = cam.cameraToScreen(x, y);

        Camera cs = content.camera;
        cs.x = p.x;
        cs.y = p.y;
        cs.zoom = PixelScene.defaultZoom * zoomScale;

        // The viewport in content units shrinks as zoom grows: a 100-wide pane at zoomScale 2
        // shows 50 units across the same screen width.
        cs.resize(Math.max(1, (int) (width / zoomScale)),
                  Math.max(1, (int) (height / zoomScale)));

        // clamp scroll in case viewport grew or shrank
        float viewW = cs.width;
        // A resize can leave the old scroll past the new far edge, so only that edge is
        // re-clamped, never below 0.
        float viewH = cs.height;
        if (cs.scroll.x + viewW > content.width())  cs.scroll.x = Math.max(0, content.width()  - viewW);
        if (cs.scroll.y + viewH > content.height()) cs.scroll.y = Math.max(0, content.height() - viewH);

        ((ColorBlock)thumb).visible = viewH < content.height();
        if (((ColorBlock)thumb).visible) {
            // thumb is anchored to the right edge
            float thumbH = Math.max(4, height * viewH / content.height());
            // The 1x1 block becomes a 2-wide bar whose height is the visible fraction of the pane
            // height, at least 4.
            thumb.scale.set(2, thumbH);
            thumb.x = right() - thumb.width();

            float maxScrollY = Math.max(1, content.height() - viewH);
            float maxThumbTravel = Math.max(0, height - thumb.height());
            thumb.y = y + maxThumbTravel * (cs.scroll.y / maxScrollY);
        }
    }
}
// ----------------------------------------------------------------------
