/*
 * Defines a non-stackable effector card with two slots for nested cards. Its action runs the first
 * slot's action and then the second's, against the same cast context. Both nested cards are saved
 * in and restored from this card's own bundle.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;
import com.watabou.utils.Bundle;

public class ContainerEffectorCard extends SpellCard {
	{
		// Not stackable
		stackable = false;
		image = 54;
	}
	
	// Two nested effectors
	public SpellCard nestedEffector1 = null;
	public SpellCard nestedEffector2 = null;
	public boolean expanded = false;  // Expansion state
	
	@Override
	public String desc() {
		return moduleDesc(txt("effect"));
	}
	
	@Override
	public SpellAction getAction() {
		return new SpellAction() {
			@Override
			public void execute(CastContext ctx) {
				// Execute both nested effectors in sequence
				if (nestedEffector1 != null && nestedEffector1.getAction() != null) {
					// Both actions write to the same ctx, so their effects add up. For example, a
					// BoomerangSpellCard in slot 1 adds 1.0 and a BladeSpellCard in slot 2 adds
					// 0.33 or 0, giving 1.33 or 1.0. getAction is called twice per slot, once for
					// the null check and once to execute, so each call builds a new action.
					nestedEffector1.getAction().execute(ctx);
				}
				if (nestedEffector2 != null && nestedEffector2.getAction() != null) {
					nestedEffector2.getAction().execute(ctx);
				}
			}
		};
	}
	
	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle(bundle);
		bundle.put( "expanded", expanded);
		
		// Store nested items
		if (nestedEffector1 != null) bundle.put( "nestedEffector1", nestedEffector1);
		if (nestedEffector2 != null) bundle.put( "nestedEffector2", nestedEffector2);
	}
	
	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle(bundle);
		expanded = bundle.getBoolean("expanded");
		
		// Restore nested items
		if (bundle.contains("nestedEffector1")) {
			nestedEffector1 = (SpellCard) bundle.get("nestedEffector1");
		}
		if (bundle.contains("nestedEffector2")) {
			nestedEffector2 = (SpellCard) bundle.get("nestedEffector2");
		}
	}
	
	@Override
	public boolean isEffector() {
		return true;
	}
	
	@Override
	public boolean needsParameter() {
		// No parameter needed
		return false;
	}
}
