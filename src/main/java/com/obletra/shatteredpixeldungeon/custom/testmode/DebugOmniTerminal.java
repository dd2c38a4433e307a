package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * Opens the test hub on the debug tab (traits, buffs, enemy attributes, immortality, bag cleaning, time reversal, ranger rewards).
 */
public class DebugOmniTerminal extends OmniHub {

	{
		image = ItemSpriteSheet.SPELL_HOLDER;
	}

	@Override
	protected int tab() {
		return WndTestHub.TAB_DEBUG;
	}
}
