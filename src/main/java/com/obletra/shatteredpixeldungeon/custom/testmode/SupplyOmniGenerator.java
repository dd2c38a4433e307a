package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * Opens the test hub on the supply tab (potions, materials, the lazy kit).
 */
public class SupplyOmniGenerator extends OmniHub {

	{
		image = ItemSpriteSheet.SCROLL_HOLDER;
	}

	@Override
	protected int tab() {
		return WndTestHub.TAB_SUPPLY;
	}
}
