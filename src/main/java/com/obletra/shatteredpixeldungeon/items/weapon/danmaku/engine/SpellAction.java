package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine;

/**
 * What a spell card does to a cast: it changes the cast's context (projectiles, damage, delay,
 * flight rules) before the firing engine launches the shot.
 */
public interface SpellAction {

	void execute(CastContext ctx);
}
