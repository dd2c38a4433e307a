package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;

/**
 * Visual rendering hook for hero sprites.
 */
public interface SpriteRenderHook extends GameHook {

	/** Called when the hero sprite updates. */
	default void onSpriteUpdate( HeroSprite hs ) { }
}
