/*
 * Defines a hook card that fires on the ECHO_BOUNCE trigger. Its own action is empty, and its
 * condition depends only on whether the bullet hit a wall.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.HookTrigger;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/**
 * Hook: Bounce — triggers when the bullet hits a wall.
 */
public class EchoBounceHookCard extends SpellCard {
	{
		image = 36;
	}
	@Override
	public String desc() {
		return moduleDesc(txt("effect"));
	}
	@Override
	public HookTrigger hookTrigger() {
		return HookTrigger.ECHO_BOUNCE;
	}
	public SpellAction getAction() {
		return new SpellAction() {
			@Override
			public void execute(CastContext ctx) {
				// No-op
			}
		};
	}
	@Override
	public Float evaluateCondition(CastContext ctx, int totalTraveled, int maxRange, boolean hitWall) {
		// The travel distance and range are ignored here. The result is 1.0 when the bullet hit a
		// wall and 0.0 otherwise.
		return hitWall ? 1.0f : 0.0f;
	}
}
