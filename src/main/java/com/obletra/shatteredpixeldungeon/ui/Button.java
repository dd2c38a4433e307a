package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.input.GameAction;
import com.watabou.input.KeyBindings;
import com.watabou.input.KeyEvent;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.PointerArea;
import com.watabou.noosa.Scene;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.PointF;
import com.watabou.utils.Signal;

/**
 * A clickable area: press, release, click and a long click after longClick seconds held.
 */
public class Button extends Component {

	public static float longClick = 0.5f;

	/** The button currently held down, if any. */
	private static Button pressedButton;

	protected PointerArea hotArea;

	protected boolean pressed;
	protected float pressTime;
	protected boolean clickReady;

	private final Signal.Listener<KeyEvent> keyListener;

	public Button() {
		super();

		//a key bound to this button's action clicks it
		KeyEvent.addKeyListener(keyListener = new Signal.Listener<KeyEvent>() {
			@Override
			public boolean onSignal(KeyEvent event) {
				GameAction action = keyAction();
				if (action != null && event.pressed && isActive() && isVisible()
						&& KeyBindings.getActionForKey(event) == action) {
					onClick();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void createChildren() {
		hotArea = new PointerArea(0, 0, 0, 0) {
			@Override
			public boolean onSignal(PointerEvent event) {
				//a hidden button neither takes nor blocks the pointer
				return Button.this.isVisible() && super.onSignal(event);
			}

			@Override
			protected void onPointerDown(PointerEvent event) {
				pressed = true;
				pressTime = 0;
				clickReady = true;
				pressedButton = Button.this;
				Button.this.onPointerDown();
			}

			@Override
			protected void onPointerUp(PointerEvent event) {
				pressed = false;
				if (pressedButton == Button.this) pressedButton = null;
				Button.this.onPointerUp();
			}

			@Override
			protected void onHoverStart(PointerEvent event) {
				hoveringAt = event.current.clone();
				hoverTime = 0;
			}

			@Override
			protected void onHoverEnd(PointerEvent event) {
				hoveringAt = null;
				killTooltip();
			}

			@Override
			protected void onClick(PointerEvent event) {
				hoveringAt = null;
				killTooltip();
				if (clickReady) {
					clickReady = false;
					Button.this.onClick();
				}
			}
		};
		add(hotArea);
	}

	@Override
	public void update() {
		super.update();

		hotArea.active = visible;

		//a pointer resting on the button for a while shows its hover text
		if (hoveringAt != null && tooltip == null && (hoverTime += Game.elapsed) >= HOVER_DELAY) {
			String text = hoverText();
			if (text != null && !text.isEmpty()) {
				showTooltip(text);
			}
		}

		if (pressed) {
			if ((pressTime += Game.elapsed) >= longClick) {
				pressed = false;
				if (onLongClick()) {
					clickReady = false;
					if (pressedButton == this) pressedButton = null;
				}
				onPointerUp();
			}
		}
	}

	private static final float HOVER_DELAY = 0.5f;

	private PointF hoveringAt;
	private float hoverTime;

	private static Tooltip tooltip;

	private void showTooltip(String text) {
		killTooltip();
		Scene scene = Game.scene();
		if (scene == null || PixelScene.uiCamera == null) return;
		tooltip = new Tooltip(text);
		tooltip.camera = PixelScene.uiCamera;
		PointF p = PixelScene.uiCamera.screenToCamera((int) hoveringAt.x, (int) hoveringAt.y);
		float tx = Math.min(p.x + 4, PixelScene.uiCamera.width - tooltip.width() - 2);
		float ty = p.y + 8 + tooltip.height() > PixelScene.uiCamera.height ? p.y - tooltip.height() - 2 : p.y + 8;
		tooltip.setPos(Math.max(2, tx), Math.max(2, ty));
		scene.addToFront(tooltip);
	}

	private static void killTooltip() {
		if (tooltip != null) {
			tooltip.killAndErase();
			tooltip.destroy();
			tooltip = null;
		}
	}

	/** A line of text on a dark plate, near the pointer. */
	private static class Tooltip extends Component {

		private ColorBlock bg;
		private RenderedTextBlock text;

		Tooltip(String msg) {
			super();
			text.text(msg);
			text.maxWidth(120);
			setSize(text.width() + 4, text.height() + 4);
		}

		@Override
		protected void createChildren() {
			bg = new ColorBlock(1, 1, 0xCC000000);
			add(bg);
			text = PixelScene.renderTextBlock(6);
			add(text);
		}

		@Override
		protected void layout() {
			bg.x = x;
			bg.y = y;
			bg.size(width, height);
			text.setPos(x + 2, y + 2);
		}
	}

	/** Drops the press in progress, so its release is no click (used when a drag starts). */
	public static void cancelCurrentPress() {
		Button b = pressedButton;
		if (b != null) {
			pressedButton = null;
			b.clickReady = false;
			if (b.pressed) {
				b.pressed = false;
				b.onPointerUp();
			}
		}
	}

	protected void onPointerDown() {
	}

	protected void onPointerUp() {
	}

	protected void onClick() {
	}

	protected boolean onLongClick() {
		return false;
	}

	public PointerArea hotArea() {
		return hotArea;
	}

	/** Puts this button first for pointer events where it overlaps others. */
	public void givePointerPriority() {
		hotArea.givePointerPriority();
	}

	/** The key action that clicks this button, or null. */
	public GameAction keyAction() {
		return null;
	}

	/** Text shown when the pointer rests on the button, or null. */
	protected String hoverText() {
		return null;
	}

	@Override
	protected void layout() {
		hotArea.x = x;
		hotArea.y = y;
		hotArea.width = width;
		hotArea.height = height;
	}

	@Override
	public synchronized void destroy() {
		super.destroy();
		if (pressedButton == this) pressedButton = null;
		if (hoveringAt != null) killTooltip();
		KeyEvent.removeKeyListener(keyListener);
	}
}
