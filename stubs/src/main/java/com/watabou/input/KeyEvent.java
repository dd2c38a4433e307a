// Stand-in of the engine: a key press or release, queued and handed to key listeners once per frame.
package com.watabou.input;

import com.badlogic.gdx.Input;
import com.watabou.utils.Signal;

import java.util.ArrayList;

public class KeyEvent {

	public int code;
	public boolean pressed;

	public KeyEvent(int code, boolean pressed) {
		this.code = code;
		this.pressed = pressed;
	}

	private static final Signal<KeyEvent> keySignal = new Signal<>(true);

	public static void addKeyListener(Signal.Listener<KeyEvent> listener) {
		keySignal.add(listener);
	}

	public static void removeKeyListener(Signal.Listener<KeyEvent> listener) {
		keySignal.remove(listener);
	}

	private static final ArrayList<KeyEvent> keyEvents = new ArrayList<>();

	public static synchronized void addKeyEvent(KeyEvent event) {
		keyEvents.add(event);
	}

	public static synchronized void processKeyEvents() {
		for (KeyEvent k : keyEvents.toArray(new KeyEvent[0])) {
			keySignal.dispatch(k);
		}
		keyEvents.clear();
	}

	public static boolean isBackKey(KeyEvent event) {
		return event.code == Input.Keys.ESCAPE || event.code == Input.Keys.BACK;
	}
}
