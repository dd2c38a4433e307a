/*
 * Shows a titled message over a screen-sized touch area added behind the window contents, so a tap
 * outside the content closes the window through onBackPressed.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.PointerArea;

/**
 * Titled message window with a full-screen backdrop behind it;
 * tapping the backdrop closes the window, unless the tap ended a scroll.
 */
public class WndJournalItem extends WndTitledMessage {

	public WndJournalItem(Image icon, String title, String message) {
		super(icon, title, message);
		// The size comes from uiCamera when it exists, otherwise from Camera.main, and from the
		// game dimensions when neither camera is available.
		Camera cam = PixelScene.uiCamera != null ? PixelScene.uiCamera : Camera.main;
		float blockW = PixelScene.uiCamera != null ?
				PixelScene.uiCamera.width :
				(cam != null ? cam.width : Game.width);
		float blockH = PixelScene.uiCamera != null ?
				PixelScene.uiCamera.height :
				(cam != null ? cam.height : Game.height);
		// Math.max keeps the area at least 1x1 even if a size reads as zero.
		PointerArea blocker = new PointerArea(0, 0, Math.max(1f, blockW), Math.max(1f, blockH)) {
			@Override
			protected void onPointerDown(PointerEvent event) {
				if (scrollView != null) {
					// The result is ignored here. onClick asks again and returns early when it
					// reports a suppressed click.
					scrollView.consumeSuppressedClick();
				}
			}

			@Override
			protected void onClick(PointerEvent event) {
				if (scrollView != null && scrollView.consumeSuppressedClick()) return;
				onBackPressed();
			}
		};
		blocker.camera = cam;
		// Adding at the back keeps the blocker behind the window's own content.
		addToBack(blocker);
		if (scrollView != null) {
			scrollView.syncChildPointerPriority();
		}
	}
}
