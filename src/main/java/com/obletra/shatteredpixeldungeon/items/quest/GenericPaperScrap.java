package com.obletra.shatteredpixeldungeon.items.quest;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** A torn scrap of paper from the page library: stackable, worth a little to collectors. */
public class GenericPaperScrap extends Item {

	{
		image = ItemSpriteSheet.TORN_PAGE;
		stackable = true;
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public int value() {
		return quantity * 5;
	}
}
