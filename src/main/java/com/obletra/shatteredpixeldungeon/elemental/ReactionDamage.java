/*
 * Provides shared damage sources, one per element, that report their element, the none damage
 * type, and can be a cause of the hero's death. The constructor is private, so only the six static
 * instances exist and callers can compare sources by identity. When one of them kills the hero,
 * onDeath passes this source to Dungeon.fail before logging the localized death message.
 */
package com.obletra.shatteredpixeldungeon.elemental;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class ReactionDamage implements Elements,DamageType, Hero.Doom {

	public static final ReactionDamage PHYSICAL = new ReactionDamage(PHYSICAL_ELEMENT);
	public static final ReactionDamage FIRE = new ReactionDamage(FIRE_ELEMENT);
	public static final ReactionDamage ICE = new ReactionDamage(ICE_ELEMENT);
	public static final ReactionDamage ELECTRICITY = new ReactionDamage(ELECTRICITY_ELEMENT);
	public static final ReactionDamage LIGHT = new ReactionDamage(LIGHT_ELEMENT);
	public static final ReactionDamage DARK = new ReactionDamage(DARK_ELEMENT);

	private final String element;
	private ReactionDamage(String element){
		this.element = element;
	}
	@Override
	public String getElement(){
		return element;
	}

	/**
	 * Overrides the blunt default from DamageType, so these sources carry the none damage kind.
	 */
	@Override
	public String getDamageType() {
		return DamageType.NONE_TYPE;
	}
	@Override
	public void onDeath() {

		Dungeon.fail( this );
		GLog.n( Messages.get(ReactionDamage.class, "ondeath") );

	}
}
