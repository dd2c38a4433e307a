package com.obletra.shatteredpixeldungeon;

import com.badlogic.gdx.Input;
import com.watabou.input.GameAction;
import com.watabou.input.KeyBindings;

/**
 * The game's key actions, with their default keys: H opens the hero window, 1 to 5 pick the
 * bags of the inventory.
 */
public class SPDAction extends GameAction {

	protected SPDAction(String name) {
		super(name);
	}

	public static final GameAction HERO_INFO = new SPDAction("hero_info");

	public static final GameAction BAG_1 = new SPDAction("bag_1");
	public static final GameAction BAG_2 = new SPDAction("bag_2");
	public static final GameAction BAG_3 = new SPDAction("bag_3");
	public static final GameAction BAG_4 = new SPDAction("bag_4");
	public static final GameAction BAG_5 = new SPDAction("bag_5");

	static {
		KeyBindings.addKeyBinding(Input.Keys.H, HERO_INFO);
		KeyBindings.addKeyBinding(Input.Keys.NUM_1, BAG_1);
		KeyBindings.addKeyBinding(Input.Keys.NUM_2, BAG_2);
		KeyBindings.addKeyBinding(Input.Keys.NUM_3, BAG_3);
		KeyBindings.addKeyBinding(Input.Keys.NUM_4, BAG_4);
		KeyBindings.addKeyBinding(Input.Keys.NUM_5, BAG_5);
	}
}
