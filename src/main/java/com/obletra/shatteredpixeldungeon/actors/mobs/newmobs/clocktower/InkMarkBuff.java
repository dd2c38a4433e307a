/*
 * A negative buff that counts up to three marks. Each new mark resets a five-turn timer. The buff
 * detaches when the timer runs out, when act finds no stacks, or when clearStacks is called.
 * Stacks and remaining turns are saved so the mark survives a reload.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class InkMarkBuff extends Buff {

	{
		type = buffType.NEGATIVE;
		announced = false;
	}

	public static final int MAX_STACKS = 3;
	private static final float DURATION = 5f;

	private int stacks = 0;
	/**
	 * Starts full, so a freshly attached buff lasts five turns.
	 */
	private int turnsLeft = (int)DURATION;

	public int getStacks() {
		return stacks;
	}

	/** Stacks up to MAX_STACKS; returns true when the cap is reached. */
	public boolean addStack() {
		// Stacks past the cap are dropped, but the timer still refreshes: at 3 stacks, another
		// addStack keeps 3 and returns true again.
		stacks = Math.min(MAX_STACKS, stacks + 1);
		turnsLeft = (int)DURATION;
		BuffIndicator.refreshHero();
		return stacks >= MAX_STACKS;
	}

	public void clearStacks() {
		stacks = 0;
		detach();
		BuffIndicator.refreshHero();
	}

	@Override
	public boolean act() {
		// One decrement per tick: after addStack sets 5, the fifth act detaches the buff.
		turnsLeft--;
		if (turnsLeft <= 0 || stacks <= 0) {
			detach();
		} else {
			spend(TICK);
		}
		return true;
	}

	@Override
	public int icon() {
		return 8;
	}

	@Override
	public void tintIcon(Image icon) {
		icon.hardlight(1f, 0.72f, 0.28f);
	}

	@Override
	public float iconFadePercent() {
		// Fade grows as the timer runs down: 5 turns left gives 0, and 2 turns left gives 0.6.
		return Math.max(0, (DURATION - turnsLeft) / DURATION);
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString(stacks);
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc", stacks, turnsLeft);
	}

	private static final String STACKS     = "ink_mark_stacks";
	private static final String TURNS_LEFT = "ink_mark_turns";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(STACKS, stacks);
		bundle.put(TURNS_LEFT, turnsLeft);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		stacks = bundle.getInt(STACKS);
		turnsLeft = bundle.getInt(TURNS_LEFT);
	}
}
