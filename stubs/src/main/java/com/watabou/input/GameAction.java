// Stand-in of the engine: a named input action that keys can be bound to.
package com.watabou.input;

public class GameAction {

	public static final GameAction NONE = new GameAction("none");

	private final String name;

	protected GameAction(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
