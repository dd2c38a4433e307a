/*
 * A test tool whose one added action, also its default, opens the test hub window on the tab that
 * each subclass returns from tab(). execute passes every action to the superclass before checking
 * for its own.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

import java.util.ArrayList;

/**
 * A test tool whose one action opens the test hub on its own tab.
 */
public abstract class OmniHub extends TestItem implements TestHub {

	public static final String AC_OPEN = "OPEN";

	{
		defaultAction = AC_OPEN;
	}

	/**
	 * Index of the hub tab to open, such as WndTestHub.TAB_SUPPLY.
	 */
	protected abstract int tab();

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_OPEN);
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if (action.equals(AC_OPEN)) {
			openHub(hero);
		}
	}

	@Override
	public void openHub(Hero hero) {
		GameScene.show(new WndTestHub(tab()));
	}
}
