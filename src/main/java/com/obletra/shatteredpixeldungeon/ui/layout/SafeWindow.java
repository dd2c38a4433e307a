/*
 * Builds a window whose content sits in a vertical box that moves into a scroll view once its
 * laid-out height passes a cap. A subclass calls initLayout or initCompactLayout from its
 * constructor. That call stores the caps, creates the box, lets buildBody fill it and then runs
 * relayout, which can be called again after the content changes. relayout sizes the window to the
 * box and moves the box in or out of the scroll view, so body and scrollView stay consistent only
 * through it.
 */
package com.obletra.shatteredpixeldungeon.ui.layout;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.NinePatch;

public abstract class SafeWindow extends Window {

    protected VBox body;
    protected ScrollView scrollView;

    protected int maxLayoutWidth;
    protected int maxLayoutHeight;
    protected boolean shrinkWidthToFit = false;

    protected SafeWindow() {
    }

    protected SafeWindow(NinePatch chrome) {
        // The default window chrome is loaded only once the file system is set up; before that the
        // window gets null chrome.
        super(0, 0, chrome != null ? chrome : Gdx.files != null ? Chrome.get(Chrome.Type.WINDOW) : null);
    }

    protected static int maxScreenHeight(int margin) {
        // Without a UI camera the screen height is taken as 240, and the result never drops below
        // 40; e.g. height 240 with margin 20 gives 220.
        int h = PixelScene.uiCamera != null ? PixelScene.uiCamera.height : 240;
        return Math.max(40, h - Math.max(0, margin));
    }

    public VBox body() {
        return body;
    }

    public ScrollView scrollView() {
        return scrollView;
    }

    protected final void initLayout(int maxWidth, int maxHeight) {
        maxLayoutWidth = Math.max(1, maxWidth);
        maxLayoutHeight = Math.max(1, maxHeight);
        body = new VBox();
        add(body);
        buildBody(body);
        relayout();
    }

    protected final void initCompactLayout(int maxWidth, int maxHeight) {
        shrinkWidthToFit = true;
        initLayout(maxWidth, maxHeight);
    }

    protected final void relayout() {
        if (body == null) return;
        int targetW;
        if (shrinkWidthToFit) {
            float prefW = body.preferredWidth();
            if (prefW <= 0) prefW = maxLayoutWidth;
            // Compact windows take the box's preferred width, rounded up and capped at the
            // maximum; e.g. preferred 87.3 with maximum 120 gives 88.
            targetW = Math.max(1, Math.min(maxLayoutWidth, (int) Math.ceil(prefW)));
        } else {
            targetW = maxLayoutWidth;
        }

        body.packToWidth(targetW);

        // The box can pack wider than asked, so the window takes the larger of the two widths.
        int finalW = Math.max(1, (int) Math.ceil(Math.max(targetW, body.width())));
        int contentH = Math.max(1, (int) Math.ceil(body.height()));

        // Too tall: the box is reparented into a scroll view held at the maximum height, and an
        // existing scroll view is reused.
        if (contentH > maxLayoutHeight) {
            if (body.parent == this) {
                remove(body);
            }
            if (scrollView == null) {
                scrollView = new ScrollView(body);
                add(scrollView);
            } else if (scrollView.parent != this) {
                add(scrollView);
            }
            resize(finalW, maxLayoutHeight);
            scrollView.setRect(0, 0, finalW, maxLayoutHeight);
        } else {
            // Short enough again: the scroll view is torn down and the box's camera is cleared, so
            // it draws with the window's camera instead of the scroll camera.
            if (scrollView != null) {
                scrollView.erase(body);
                body.camera = null;
                body.invalidateCameraCache();   // drop the camera cached from the scroll view
                if (scrollView.parent == this) {
                    remove(scrollView);
                }
                scrollView.destroy();
                scrollView = null;
            }
            if (body.parent != this) {
                add(body);
            }
            resize(finalW, contentH);
            body.setRect(0, 0, finalW, contentH);
        }

        // Keeps the resized window on screen with a margin of 3.
        boundOffsetWithMargin(3);
    }

    protected abstract void buildBody(VBox body);

}
