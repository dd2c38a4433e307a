/*
 * A negative buff holding the percentage by which a char's damage resistance is reduced. Each
 * erode adds PER_HIT up to MAX, and the buff recovers RECOVER points per turn, detaching at zero
 * or below. apply scales a resistance value by the current percent, and maxed reports when the cap
 * is reached.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class TimeErosion extends Buff {

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	public static final int PER_HIT = 25;
	public static final int MAX     = 75;  // cap, in percent
	public static final int RECOVER = 4;   // percentage points recovered per turn

	public int percent = 0;

	public static void erode(Char ch) {
		// Buff.affect attaches a new buff at 0 when none exists. Three erode calls give 25, 50 and
		// 75, and a fourth stays at 75.
		TimeErosion b = Buff.affect(ch, TimeErosion.class);
		b.percent = Math.min(MAX, b.percent + PER_HIT);
	}

	public static int percent(Char ch) {
		// Accepts null and returns 0 when the char has no erosion.
		TimeErosion b = ch == null ? null : ch.buff(TimeErosion.class);
		return b == null ? 0 : b.percent;
	}

	public static boolean maxed(Char ch) {
		return percent(ch) >= MAX;
	}

	/** Scales a damage-resistance value down by the target's current erosion. */
	public static int apply(Char ch, int dr) {
		int p = percent(ch);
		if (p <= 0) return dr;
		// For example, dr 10 at 75% gives round(2.5) = 3, and at 25% gives round(7.5) = 8.
		return Math.round(dr * (100 - p) / 100f);
	}

	@Override
	public boolean act() {
		// From 75, the value reaches 3 after 18 turns and -1 on the 19th, which detaches the buff.
		percent -= RECOVER;
		if (percent <= 0) {
			detach();
		}
		spend(TICK);
		return true;
	}

	@Override
	public int icon() {
		return 7;
	}

	@Override
	public void tintIcon(Image icon) {
		icon.hardlight(0.91f, 0.77f, 0.47f);
	}

	@Override
	public String iconTextDisplay() {
		return percent + "%";
	}

	@Override
	public float iconFadePercent() {
		// The fade is 0 at the cap and 1 with no erosion.
		return Math.max(0, (MAX - percent) / (float) MAX);
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc", percent, RECOVER);
	}

	private static final String PERCENT = "percent";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(PERCENT, percent);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		percent = bundle.getInt(PERCENT);
	}
}
