package com.obletra.shatteredpixeldungeon.items.quest;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** A blob of dark goo: a crafting ingredient (bullets) and a quest token. */
public class GooBlob extends Item {

	{
		image = ItemSpriteSheet.SOMETHING;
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
		return quantity * 30;
	}
}
