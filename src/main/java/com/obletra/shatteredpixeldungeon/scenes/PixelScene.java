package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.effects.BadgeBanner;
import com.obletra.shatteredpixeldungeon.ui.Archs;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.UITheme;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Scene;
import com.watabou.noosa.Visual;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.RectF;

import java.util.ArrayList;

/**
 * Base of the game's scenes: a main camera zoomed so that a minimum virtual screen fits the
 * window, a UI camera on top of it, pixel alignment and the text factories.
 */
public class PixelScene extends Scene {

	//minimum virtual screen, portrait and landscape
	public static final float MIN_WIDTH_P = 135;
	public static final float MIN_HEIGHT_P = 225;
	public static final float MIN_WIDTH_L = 240;
	public static final float MIN_HEIGHT_L = 160;

	public static int defaultZoom = 1;
	public static float minZoom;
	public static float maxZoom;

	public static Camera uiCamera;

	public static BitmapText.Font pixelFont;

	/** Characters of the fixed-grid pixel font, in sheet order. */
	private static final String PIXEL_CHARS =
			" !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";

	@Override
	public void create() {

		super.create();

		UITheme.apply();

		float minWidth, minHeight;
		if (landscape()) {
			minWidth = MIN_WIDTH_L;
			minHeight = MIN_HEIGHT_L;
		} else {
			minWidth = MIN_WIDTH_P;
			minHeight = MIN_HEIGHT_P;
		}

		maxZoom = Math.max(1, (int)Math.min(Game.width / minWidth, Game.height / minHeight));
		minZoom = 1;
		defaultZoom = (int)maxZoom;

		Camera.reset(new PixelCamera(defaultZoom));

		uiCamera = Camera.createFullscreen(defaultZoom);
		Camera.add(uiCamera);

		if (pixelFont == null) {
			pixelFont = new BitmapText.Font(TextureCache.get(Assets.Fonts.PIXELFONT_SHEET), 6, 8, PIXEL_CHARS);
		}

		if (!pendingBadges.isEmpty()) {
			for (Badges.Badge b : pendingBadges) {
				showBadge(b);
			}
			pendingBadges.clear();
		}
	}

	public static boolean landscape() {
		return Game.width > Game.height;
	}

	/** The widest the content of a scene spreads, as a multiple of the screen height. */
	private static final float MAX_CONTENT_ASPECT = 2f;

	/**
	 * The margins a scene keeps clear, in units of its main camera: on a window wider than
	 * MAX_CONTENT_ASPECT the content stays in the middle, with equal margins left and right.
	 */
	public RectF getCommonInsets() {
		float w = Camera.main.width;
		float h = Camera.main.height;
		float side = Math.max(0, (w - h * MAX_CONTENT_ASPECT) / 2f);
		return new RectF(side, 0, side, 0);
	}

	public static RenderedTextBlock renderTextBlock(int size) {
		return renderTextBlock("", size);
	}

	public static RenderedTextBlock renderTextBlock(String text, int size) {
		RenderedTextBlock result = new RenderedTextBlock(text, size * defaultZoom);
		result.zoom(1 / (float)defaultZoom);
		return result;
	}

	/** Snaps a value to the pixel grid of the given camera. */
	public static float align(Camera camera, float pos) {
		float zoom = camera != null ? camera.zoom : defaultZoom;
		return ((int)(pos * zoom)) / zoom;
	}

	public static float align(float pos) {
		return ((int)(pos * defaultZoom)) / (float)defaultZoom;
	}

	public static void align(Visual v) {
		Camera c = v.camera();
		v.x = align(c, v.x);
		v.y = align(c, v.y);
	}

	public static void align(Component c) {
		Camera cam = c.camera();
		c.setPos(align(cam, c.left()), align(cam, c.top()));
	}

	public static void shake(float magnitude, float duration) {
		if (Camera.main != null) {
			Camera.main.shake(magnitude, duration);
		}
	}

	/** The menus' backdrop: the interface camera off, the arches over the whole main camera. */
	protected void addArchs() {
		uiCamera.visible = false;
		Archs archs = new Archs();
		archs.setSize(Camera.main.width, Camera.main.height);
		add(archs);
	}

	protected void fadeIn() {
		fadeIn(0xFF000000, false);
	}

	protected void fadeIn(int color, boolean light) {
		add(new Fader(color, light));
	}

	private static final ArrayList<Badges.Badge> pendingBadges = new ArrayList<>();

	/** Shows a badge banner on the current scene, or on the next one if none is up yet. */
	public static void showBadge(Badges.Badge badge) {
		Scene s = Game.scene();
		if (s instanceof PixelScene && uiCamera != null) {
			BadgeBanner banner = BadgeBanner.show(badge.image);
			banner.camera = uiCamera;
			banner.x = align(banner.camera, (banner.camera.width - banner.width) / 2);
			banner.y = align(banner.camera, (banner.camera.height - banner.height) / 3);
			s.add(banner);
		} else {
			pendingBadges.add(badge);
		}
	}

	/** A full-screen colour that fades away as the scene appears. */
	protected static class Fader extends ColorBlock {

		private static final float FADE_TIME = 1f;

		private boolean light;
		private float time;

		public Fader(int color, boolean light) {
			super(uiCamera.width, uiCamera.height, color);
			this.light = light;
			camera = uiCamera;
			alpha(1f);
			time = FADE_TIME;
		}

		@Override
		public void update() {
			super.update();
			if ((time -= Game.elapsed) <= 0) {
				alpha(0f);
				parent.remove(this);
			} else {
				alpha(time / FADE_TIME);
			}
		}

		@Override
		public void draw() {
			if (light) {
				com.watabou.glwrap.Blending.setLightMode();
				super.draw();
				com.watabou.glwrap.Blending.setNormalMode();
			} else {
				super.draw();
			}
		}
	}

	/** The main camera, centred on the window in whole pixels of its zoom. */
	private static class PixelCamera extends Camera {

		public PixelCamera(float zoom) {
			super(
					(int)(Game.width - Math.ceil(Game.width / zoom) * zoom) / 2,
					(int)(Game.height - Math.ceil(Game.height / zoom) * zoom) / 2,
					(int)Math.ceil(Game.width / zoom),
					(int)Math.ceil(Game.height / zoom), zoom);
		}
	}
}
