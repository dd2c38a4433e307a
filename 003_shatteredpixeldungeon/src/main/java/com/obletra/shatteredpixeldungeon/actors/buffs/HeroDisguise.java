package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;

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

	private HeroClass cls = HeroClass.WARRIOR;

	public HeroClass getDisguise() {
		return cls;
	}

	private static final String CLASS = "class";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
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
