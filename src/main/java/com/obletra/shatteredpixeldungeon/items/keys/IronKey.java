package com.obletra.shatteredpixeldungeon.items.keys;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** Opens a locked door of its depth. */
public class IronKey extends Key {

	{
		image = ItemSpriteSheet.IRON_KEY;
	}

	public IronKey() {
		this(0);
	}

	public IronKey(int depth) {
		super();
		this.depth = depth;
	}
}
