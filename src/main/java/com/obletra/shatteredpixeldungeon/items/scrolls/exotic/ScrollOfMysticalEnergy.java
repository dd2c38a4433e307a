/*
 * Extends both the artifact-recharge buff and the recharging buff on the reader by DURATION (30),
 * bursts light particles over the reader and logs the surge.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.actors.buffs.ArtifactRecharge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Recharges artifacts and wands alike for a while. */
public class ScrollOfMysticalEnergy extends ExoticScroll {

	public static final float DURATION = 30f;

	@Override
	public void doRead() {
		read();
		// Both buffs get the same DURATION, so artifacts and wands recharge side by side.
		Buff.prolong(curUser, ArtifactRecharge.class, DURATION);
		Buff.prolong(curUser, Recharging.class, DURATION);
		curUser.sprite.emitter().burst(Speck.factory(Speck.LIGHT), 6);
		GLog.i(Messages.get(this, "surge"));
		readAnimation();
	}
}
