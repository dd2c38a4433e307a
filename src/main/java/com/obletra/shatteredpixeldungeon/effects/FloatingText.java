/*
 * Shows a short text, optionally preceded by a tinted icon, that rises one tile over LIFESPAN
 * seconds and fades during the second half of that time. show() creates an instance, lays it out
 * with reset() and hands it to the scene's effect group. When show() is given a key, push()
 * registers the text in the shared stacks map under that key. push() also shifts older texts with
 * the same key upward so they stay clear of the newest one. kill() takes a text out of its stack,
 * and destroy() calls kill(), so both paths unregister it.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.SparseArray;

import java.util.ArrayList;

/**
 * A short text (damage, healing, status) that rises from a character and fades; an optional
 * icon stands before it. Texts over the same cell stack instead of overlapping.
 */
public class FloatingText extends Component {

	private static final float LIFESPAN = 1f;
	private static final float DISTANCE = DungeonTilemap.SIZE;

	//icon indices on the text icon sheet
	public static final int NO_ICON = -1;

	public static final int PHYS_DMG = 0;
	public static final int SLASH_TYPE = 1;
	public static final int PIERCE_TYPE = 2;
	public static final int BLUNT_TYPE = 3;
	public static final int CHOP_TYPE = 4;

	public static final int BURNING = 5;
	public static final int FROST = 6;
	public static final int SHOCKING = 7;
	public static final int CORROSION = 8;
	public static final int WATER = 9;
	public static final int LIGHT_ELEMENT = 10;
	public static final int DARK_ELEMENT = 11;
	public static final int DISINTEGRATE_ELEMENT = 12;
	public static final int HIGH_ENERGY_ELEMENT = 13;

	public static final int HEALING = 14;
	public static final int SHIELDING = 15;
	public static final int STRENGTH = 16;
	public static final int GOLD = 17;

	public static final int ICON_SIZE = 7;

	public static final TextureFilm iconFilm = new TextureFilm(Assets.Effects.TEXT_ICONS, ICON_SIZE, ICON_SIZE);

	/**
	 * Shared by all instances and accessed only inside synchronized blocks. It maps a key to that
	 * key's registered texts in the order they were pushed, oldest first.
	 */
	private static final SparseArray<ArrayList<FloatingText>> stacks = new SparseArray<>();

	private Image icon;
	private RenderedTextBlock text;

	private float timeLeft;
	private int key = -1;
	private float cameraZoom = -1;

	/**
	 * Upward speed in pixels per second, so the text climbs exactly one tile over one lifespan.
	 */
	private final float speedY = -DISTANCE / LIFESPAN;

	@Override
	public void update() {
		super.update();

		// A text that has not been reset yet, or whose time has run out, is left untouched.
		if (timeLeft <= 0) return;

		if ((timeLeft -= Game.elapsed) <= 0) {
			kill();
		} else {
			float p = timeLeft / LIFESPAN;
			// The text stays fully opaque for the first half of its life and then fades linearly.
			// For example, with 0.25 s left, p is 0.25 and alpha is 0.5.
			alpha(p > 0.5f ? 1 : p * 2);
			float yMove = speedY * Game.elapsed;
			// The text block and the icon are positioned separately, so each one is moved by the
			// same amount to keep the layout together.
			y += yMove;
			if (text != null) text.setPos(text.left(), text.top() + yMove);
			if (icon != null) icon.y += yMove;
		}
	}

	private void alpha(float a) {
		if (text != null) text.alpha(a);
		if (icon != null) icon.alpha(a);
	}

	@Override
	public void kill() {
		// A key of -1 means the text was never pushed into a stack. Resetting the key afterwards
		// makes a second kill() skip the stack lookup.
		if (key != -1) {
			synchronized (stacks) {
				ArrayList<FloatingText> stack = stacks.get(key);
				if (stack != null) stack.remove(this);
			}
			key = -1;
		}
		super.kill();
	}

	@Override
	public void destroy() {
		kill();
		super.destroy();
	}

	public void reset(float x, float y, String text, int color, int iconIdx, int iconColor) {

		revive();

		zoomText(text, color);

		if (iconIdx != NO_ICON) {
			icon = new Image(Assets.Effects.TEXT_ICONS);
			icon.frame(iconFilm.get(iconIdx));
			icon.hardlight(iconColor);
			add(icon);
		} else if (icon != null) {
			icon.killAndErase();
			icon = null;
		}

		// The width includes a 1-pixel gap after the icon, so the icon and text are centred on x
		// as one unit.
		float width = this.text.width() + (icon != null ? icon.width() + 1 : 0);
		this.x = PixelScene.align(Camera.main, x - width / 2f);
		// Places the bottom of the text at the given y.
		this.y = y - this.text.height();
		this.height = this.text.height();

		float left = this.x;
		if (icon != null) {
			icon.x = left;
			icon.y = this.y + (this.text.height() - icon.height()) / 2f;
			left += icon.width() + 1;
		}
		this.text.setPos(left, this.y);

		timeLeft = LIFESPAN;
	}

	private void zoomText(String str, int color) {
		float zoom = Camera.main.zoom;
		// The text block is rebuilt only on the first call or when the camera zoom has changed. It
		// renders at a font size of 9*zoom and is drawn at 1/zoom, so the text stays sharp at the
		// current zoom.
		if (text == null || cameraZoom != zoom) {
			if (text != null) text.killAndErase();
			cameraZoom = zoom;
			text = new RenderedTextBlock((int) (9 * zoom));
			text.zoom(1 / zoom);
			add(text);
		}
		text.text(str);
		text.hardlight(color);
	}

	public static void show(float x, float y, String text, int color) {
		show(x, y, -1, text, color, NO_ICON, color);
	}

	public static void show(float x, float y, int key, String text, int color) {
		show(x, y, key, text, color, NO_ICON, color);
	}

	public static void show(float x, float y, int key, String text, int color, int iconIdx, int iconColor) {
		// Without a game scene there is no effect group to add the text to, so nothing is shown.
		if (GameScene.scene == null) return;
		FloatingText txt = new FloatingText();
		txt.reset(x, y, text, color, iconIdx, iconColor);
		GameScene.effectGroup(txt);
		if (key != -1) push(txt, key);
	}

	/** Moves the older texts of a cell up so the new one does not cover them. */
	private static void push(FloatingText txt, int key) {
		synchronized (stacks) {
			txt.key = key;

			ArrayList<FloatingText> stack = stacks.get(key);
			if (stack == null) {
				stack = new ArrayList<>();
				stacks.put(key, stack);
			}

			if (stack.size() > 0) {
				FloatingText below = txt;
				int aboveIndex = stack.size() - 1;
				while (aboveIndex >= 0) {
					FloatingText above = stack.get(aboveIndex);
					// Walks from the newest older text upward. Each text that sits less than 4
					// pixels above the one under it is moved so its bottom ends exactly 4 pixels
					// above that one's top, and the walk continues. The walk stops at the first
					// text with enough gap. Example: below.top() = 100 and above.bottom() = 98
					// give a shift of -6, so the bottom moves to 92.
					if (above.bottom() + 4 > below.top()) {
						float shift = below.top() - above.bottom() - 4;
						above.y += shift;
						if (above.text != null) above.text.setPos(above.text.left(), above.text.top() + shift);
						if (above.icon != null) above.icon.y += shift;
						below = above;
						aboveIndex--;
					} else {
						break;
					}
				}
			}

			stack.add(txt);
		}
	}
}
