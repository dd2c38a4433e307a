package com.obletra.shatteredpixeldungeon.actors.hero;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * The specialisation a hero picks once in a run; each opens its own row of tier-3 talents.
 */
public enum HeroSubClass {

	NONE(),

	BERSERKER(),
	GLADIATOR( Talent.ENHANCED_COMBO ),

	SNIPER( Talent.SHARED_UPGRADES ),

	DUST_WANDERER( Talent.WANDERER_T3_1, Talent.WANDERER_T3_2, Talent.WANDERER_T3_3 ),
	DUST_STRIDER( Talent.STRIDER_T3_1, Talent.STRIDER_T3_2, Talent.STRIDER_T3_3 );

	private final Talent[] talents;

	HeroSubClass( Talent... talents ){
		this.talents = talents;
	}

	public Talent[] talents(){
		return talents;
	}

	public String title() {
		return Messages.get(this, name());
	}

	public String desc() {
		return Messages.get(this, name() + "_desc");
	}
}
