// Stand-in of the engine: which game action each key code is bound to.
package com.watabou.input;

import java.util.HashMap;

public class KeyBindings {

	private static final HashMap<Integer, GameAction> bindings = new HashMap<>();

	public static synchronized void addKeyBinding(int keyCode, GameAction action) {
		bindings.put(keyCode, action);
	}

	public static synchronized GameAction getActionForKey(KeyEvent event) {
		GameAction action = bindings.get(event.code);
		return action != null ? action : GameAction.NONE;
	}
}
