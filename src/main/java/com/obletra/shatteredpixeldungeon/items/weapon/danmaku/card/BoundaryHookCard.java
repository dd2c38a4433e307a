/*
 * Defines a hook card that fires on the BOUNDARY trigger. Its condition checks how far the bullet
 * has travelled and whether it struck a wall. Its own action does nothing, and it takes no hook
 * parameter.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.HookTrigger;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

public class BoundaryHookCard extends SpellCard {
	{
		image = 33;
	}
	@Override
	public String desc() {
		return moduleDesc(txt("effect"));
	}

	@Override
	public HookTrigger hookTrigger() {
		return HookTrigger.BOUNDARY;
	}

	public SpellAction getAction() {
		return new SpellAction() {
			@Override
			public void execute(CastContext ctx) {
				// Does nothing
			}
		};
	}

	// Condition: triggers when the bullet reaches max range and did not hit a wall.
	@Override
	public Float evaluateCondition(CastContext ctx, int totalTraveled, int maxRange, boolean hitWall) {
		// This fires only when totalTraveled equals maxRange - 1 and no wall was hit. For example,
		// with maxRange 6 it fires at 5 cells travelled. The result is 1.0 when the condition
		// holds and 0.0 otherwise.
		return (totalTraveled == maxRange - 1 && !hitWall) ? 1.0f : 0.0f;
	}

	@Override
	public HookParameterType getHookParameterType() {
		return HookParameterType.NONE;
	}
}
