/*
 * Defines a clockwise right-angle module card that takes no parameter and whose own action changes
 * nothing in the cast context.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/**
 * Clockwise right-angle effector module.
 */
public class ClockwiseRightAngleEffectorCard extends SpellCard {
	{
		image = 46;
	}

	@Override
	public String desc() {
		return moduleDesc(txt("effect"));
	}

	@Override
	public boolean needsParameter() {
		// Fixed angle, no user parameter needed
		return false;
	}

	/**
	 * The action leaves ctx untouched, so placing this card adds no cast delay.
	 */
	@Override
	public SpellAction getAction() {
		return new SpellAction() {
			@Override
			public void execute(CastContext ctx) {
				// Does nothing
			}
		};
	}
}
