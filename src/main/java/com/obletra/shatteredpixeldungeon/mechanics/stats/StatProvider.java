package com.obletra.shatteredpixeldungeon.mechanics.stats;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHook;

/**
 * A hook that adds its contributions to one stat of a character. It is collected with the other
 * hooks of the hero (HookSnapshot.statProviders) and folded in order by StatCalculator.
 */
public interface StatProvider extends GameHook {

	void contributeStats( Char ch, StatType type, StatAccumulator out );
}
