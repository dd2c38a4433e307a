package com.obletra.shatteredpixeldungeon.ui;

import com.watabou.input.GameAction;
import com.watabou.input.KeyBindings;
import com.watabou.input.KeyEvent;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Game;
import com.watabou.noosa.PointerArea;
import com.watabou.noosa.ui.Component;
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
			protected void onClick(PointerEvent event) {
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
		KeyEvent.removeKeyListener(keyListener);
	}
}
