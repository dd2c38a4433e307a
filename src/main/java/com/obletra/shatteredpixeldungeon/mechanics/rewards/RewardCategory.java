package com.obletra.shatteredpixeldungeon.mechanics.rewards;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * The kinds of reward an offer draws one of each from.
 */
public enum RewardCategory {
	ITEM,
	THROWING_WEAPON,
	TRAIT;

	public String title() {
		return Messages.get( RewardCategory.class, name() );
	}
}
