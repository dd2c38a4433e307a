package com.obletra.shatteredpixeldungeon.mechanics.rewards;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

/**
 * Who a reward is drawn for, and the theme of the occasion (null for none).
 */
public class RewardContext {

	public final Hero hero;
	public final String theme;

	public RewardContext( Hero hero, String theme ) {
		this.hero = hero;
		this.theme = theme;
	}
}
