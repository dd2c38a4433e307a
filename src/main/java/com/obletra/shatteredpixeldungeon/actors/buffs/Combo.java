package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;

/**
 * Counts hits landed in a row; it lapses when no hit lands for a while.
 */
public class Combo extends Buff {

	{
		type = buffType.POSITIVE;
	}

	private int count = 0;
	private float comboTime = 0f;

	public static final float COMBO_TIME = 5f;

	public int getComboCount() {
		return count;
	}

	/** Each landed hit raises the count and restarts the timer. */
	public void hit( Char enemy ) {
		count++;
		comboTime = COMBO_TIME;
		if (target != null && target.sprite != null && count >= 2) {
			target.sprite.showStatus( CharSprite.POSITIVE, Messages.get( this, "combo", count ) );
		}
	}

	@Override
	public boolean act() {
		comboTime -= TICK;
		spend( TICK );
		if (comboTime <= 0) {
			detach();
		}
		return true;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (COMBO_TIME - comboTime) / COMBO_TIME );
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( count );
	}

	/** Set while the next enemy attack will be parried; parried marks that one was. */
	public static class ParryTracker extends FlavourBuff {
		{
			actPriority = HERO_PRIO + 1;
		}

		public boolean parried;
	}

	private static final String COUNT = "count";
	private static final String TIME = "combotime";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( COUNT, count );
		bundle.put( TIME, comboTime );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		count = bundle.getInt( COUNT );
		comboTime = bundle.getFloat( TIME );
	}

	@Override
	public int icon() {
		return BuffIndicator.COMBO;
	}
}
