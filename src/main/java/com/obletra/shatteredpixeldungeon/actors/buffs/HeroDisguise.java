/*
 * Disguises the hero as another class for a limited time. A class is picked at random when the
 * buff is made, rerolled on attach until it differs from the hero's own, and then saved and
 * restored by its enum name; getDisguise() exposes it to callers.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/**
 * The hero looks like another class while it lasts.
 */
public class HeroDisguise extends FlavourBuff {

	public static final float DURATION = 20f;

	{
		type = buffType.NEUTRAL;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	/**
	 * This pick can match the target's class; attachTo corrects that only for a Hero.
	 */
	private HeroClass cls = Random.oneOf( HeroClass.values() );

	@Override
	public boolean attachTo( Char target ) {
		if (super.attachTo( target )) {
			if (target instanceof Hero) {
				// Rerolling runs only after a successful attach, so a refused buff keeps its first
				// pick.
				while (cls == ((Hero) target).heroClass) {
					cls = Random.oneOf( HeroClass.values() );
				}
			}
			return true;
		}
		return false;
	}

	public HeroClass getDisguise() {
		return cls;
	}

	private static final String CLASS = "class";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		// Storing the enum name rather than its ordinal keeps a save readable even if the order of
		// HeroClass values changes, as long as the name exists.
		bundle.put( CLASS, cls.name() );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		cls = HeroClass.valueOf( bundle.getString( CLASS ) );
	}

	@Override
	public int icon() {
		return BuffIndicator.HERO_DISGUISE;
	}
}
