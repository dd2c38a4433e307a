/*
 * Defines a non-stackable module card that holds a comparison operator code, a target value, a
 * hook card and an effector card, plus an expanded flag. Its own action does nothing. The nested
 * cards are saved and restored inside this card's bundle, so they persist with it.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;
import com.watabou.utils.Bundle;

public class ConditionEffectorCard extends SpellCard {
	{
		// Not stackable
		stackable = false;
		image = 52;
	}
	
	// Condition parameters
	public int operatorType = 0;
	/**
	 * The value that the condition is compared against, paired with operatorType.
	 */
	public int targetValue = 0;
	public SpellCard conditionHook = null;  // Hook that provides condition
	public SpellCard nestedEffector = null;  // Effector to execute if condition met
	public boolean expanded = false;    // Expansion state
	
	@Override
	public String desc() {
		return moduleDesc(txt("effect"));
	}
	
	/**
	 * The nested effector is not run here, so casting this card alone leaves ctx unchanged.
	 */
	public SpellAction getAction() {
		return new SpellAction() {
			@Override
			public void execute(CastContext ctx) {
				// Does nothing
			}
		};
	}
	
	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle(bundle);
		bundle.put( "operatorType", operatorType);
		bundle.put( "targetValue", targetValue);
		bundle.put( "expanded", expanded);
		
		// Store nested items
		if (conditionHook != null) {
			// A nested card is written only when it is set, so an empty slot leaves no key in the
			// bundle.
			bundle.put( "conditionHook", conditionHook);
		}
		if (nestedEffector != null) {
			bundle.put( "nestedEffector", nestedEffector);
		}
	}
	
	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle(bundle);
		operatorType = bundle.getInt("operatorType");
		targetValue = bundle.getInt("targetValue");
		expanded = bundle.getBoolean("expanded");
		
		// Restore nested items
		if (bundle.contains("conditionHook")) {
			// Each nested card is read back only if its key exists. A missing key leaves the field
			// at its current value, which is null on a freshly built card.
			conditionHook = (SpellCard) bundle.get("conditionHook");
		}
		if (bundle.contains("nestedEffector")) {
			nestedEffector = (SpellCard) bundle.get("nestedEffector");
		}
	}
}
