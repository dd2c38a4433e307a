/*
 * Builds a modal window around a content area of a given size: a full-screen blocker, a shadow, a
 * chrome frame around the content, and a camera of its own sized to that frame and centred on the
 * screen. resize() and offset() move that camera and keep the shadow under it. destroy() drops the
 * camera and key listener the constructor registered.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.effects.ShadowBox;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.input.KeyEvent;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.PointerArea;
import com.watabou.utils.Signal;

/**
 * A modal window: a full-screen blocker that closes it on an outside click, a shadow, a chrome
 * frame, and the content on its own camera centred on the UI camera.
 */
public class Window extends Group implements Signal.Listener<KeyEvent> {

	protected int width;
	protected int height;

	protected int xOffset;
	protected int yOffset;

	protected PointerArea blocker;
	protected ShadowBox shadow;
	protected NinePatch chrome;

	public static int TITLE_COLOR = 0xFFFF44;

	public Window() {
		this(0, 0, Chrome.get(Chrome.Type.WINDOW));
	}

	public Window(int width, int height) {
		this(width, height, Chrome.get(Chrome.Type.WINDOW));
	}

	public Window(int width, int height, NinePatch chrome) {
		super();

		blocker = new PointerArea(0, 0, PixelScene.uiCamera.width, PixelScene.uiCamera.height) {
			@Override
			protected void onClick(PointerEvent event) {
				// Only an attached window closes on a click, and only when the click falls outside
				// the chrome's screen rectangle.
				if (Window.this.parent != null && !Window.this.chrome.overlapsScreenPoint(
						(int) event.current.x,
						(int) event.current.y)) {
					onBackPressed();
				}
			}
		};
		blocker.camera = PixelScene.uiCamera;
		add(blocker);

		// A null chrome falls back to the blank chrome, so the margin and size calls below always
		// have a frame.
		this.chrome = chrome != null ? chrome : Chrome.get(Chrome.Type.BLANK);

		this.width = width;
		this.height = height;

		shadow = new ShadowBox();
		shadow.am = 0.5f;
		shadow.camera = PixelScene.uiCamera.visible ? PixelScene.uiCamera : Camera.main;
		add(shadow);

		// The chrome starts at minus its left and top margins so the content origin lies inside
		// it; with margins of 6 and width 100 it sits at x -6 and is 112 wide.
		this.chrome.x = -this.chrome.marginLeft();
		this.chrome.y = -this.chrome.marginTop();
		this.chrome.size(
				width - this.chrome.x + this.chrome.marginRight(),
				height - this.chrome.y + this.chrome.marginBottom());
		add(this.chrome);

		camera = new Camera(0, 0,
				(int) this.chrome.width,
				(int) this.chrome.height,
				PixelScene.defaultZoom);
		// Centres the camera on the screen in screen pixels, using its zoomed size.
		camera.x = (int) (Game.width - camera.width * camera.zoom) / 2;
		camera.y = (int) (Game.height - camera.height * camera.zoom) / 2;
		// Scrolling by the chrome's negative position puts the chrome's corner at the camera's
		// corner.
		camera.scroll.set(this.chrome.x, this.chrome.y);
		Camera.add(camera);

		// The shadow works in UI units, hence the division by zoom.
		shadow.boxRect(
				camera.x / camera.zoom,
				camera.y / camera.zoom,
				this.chrome.width(), this.chrome.height);

		KeyEvent.addKeyListener(this);
	}

	public void resize(int w, int h) {
		this.width = w;
		this.height = h;

		chrome.size(
				width + chrome.marginHor(),
				height + chrome.marginVer());

		camera.resize((int) chrome.width, (int) chrome.height);

		// The current offsets are added back after recentering, so a resize keeps the window's
		// displacement.
		camera.x = (int) (Game.width - camera.screenWidth()) / 2;
		camera.x += xOffset * camera.zoom;

		camera.y = (int) (Game.height - camera.screenHeight()) / 2;
		camera.y += yOffset * camera.zoom;

		shadow.boxRect(camera.x / camera.zoom, camera.y / camera.zoom, chrome.width(), chrome.height);
	}

	public void offset(int xOffset, int yOffset) {
		// The old offset comes out before the new one goes in, so offsets replace rather than add
		// up; at zoom 2, going from xOffset 10 to 4 moves camera.x by -20 then +8.
		camera.x -= this.xOffset * camera.zoom;
		this.xOffset = xOffset;
		camera.x += xOffset * camera.zoom;

		camera.y -= this.yOffset * camera.zoom;
		this.yOffset = yOffset;
		camera.y += yOffset * camera.zoom;

		shadow.boxRect(camera.x / camera.zoom, camera.y / camera.zoom, chrome.width(), chrome.height);
	}

	/** Moves the window back inside the UI camera, keeping 'margin' units of space. */
	public void boundOffsetWithMargin(int margin) {
		// Works in UI units: a left edge at 2 with margin 5 raises the x offset by 3, and the
		// right edge is checked only when the left edge is inside the margin. The compound
		// additions drop any fraction when converting to int.
		float x = camera.x / camera.zoom;
		float y = camera.y / camera.zoom;

		Camera sceneCam = PixelScene.uiCamera.visible ? PixelScene.uiCamera : Camera.main;

		int newXOfs = xOffset;
		if (x < margin) {
			newXOfs += margin - x;
		} else if (x + camera.width > sceneCam.width - margin) {
			newXOfs += (sceneCam.width - margin) - (x + camera.width);
		}

		int newYOfs = yOffset;
		if (y < margin) {
			newYOfs += margin - y;
		} else if (y + camera.height > sceneCam.height - margin) {
			newYOfs += (sceneCam.height - margin) - (y + camera.height);
		}

		offset(newXOfs, newYOfs);
	}

	public void hide() {
		if (parent != null) {
			parent.erase(this);
		}
		destroy();
	}

	@Override
	public void destroy() {
		super.destroy();
		Camera.remove(camera);
		KeyEvent.removeKeyListener(this);
	}

	/** Handles a key for this window; the back key closes it. Returns whether it was used. */
	@Override
	public boolean onSignal(KeyEvent event) {
		// Only a press of the back key is consumed; releases and other keys return false.
		if (event.pressed && KeyEvent.isBackKey(event)) {
			onBackPressed();
			return true;
		}
		return false;
	}

	/**
	 * Subclasses override this to act before closing; WndBag reports a null selection first.
	 */
	public void onBackPressed() {
		hide();
	}
}
