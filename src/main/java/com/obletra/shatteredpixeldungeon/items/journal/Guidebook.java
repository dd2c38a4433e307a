/*
 * A unique item whose only action is reading, which opens a message window with its localized
 * text. Unlike Food, it builds its action list from scratch instead of extending the inherited
 * one.
 */
package com.obletra.shatteredpixeldungeon.items.journal;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.windows.WndMessage;

import java.util.ArrayList;

/** The adventurer's guidebook: read any time for the guide's text. It cannot be dropped or lost. */
public class Guidebook extends Item {

	public static final String AC_READ = "READ";

	{
		image = ItemSpriteSheet.SOMETHING;
		unique = true;
		defaultAction = AC_READ;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		// A fresh list rather than super.actions(hero), so none of the inherited actions are
		// offered; only READ appears.
		ArrayList<String> actions = new ArrayList<>();
		actions.add(AC_READ);
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if (action.equals(AC_READ)) {
			GameScene.show(new WndMessage(Messages.get(this, "text")));
		}
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}
}
