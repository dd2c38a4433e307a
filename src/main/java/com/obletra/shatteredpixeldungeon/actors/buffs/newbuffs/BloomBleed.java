/*
 * Negative, announced bleed that hurts the target for moving. On each act it measures how many
 * cells the target moved since the last act and deals stacks raised to that distance as damage. It
 * then records the new cell and counts duration down by one, detaching at zero or on death.
 * attachTo seeds lastPos so the first act only counts movement made after the bleed was applied.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class BloomBleed extends Buff {

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	/**
	 * stacks is the base of the damage power, so 1 stack deals exactly 1 damage for any move.
	 */
	public int stacks = 1;
	public float duration = 5f;
	/**
	 * The cell seen on the previous act; -1 skips the damage check.
	 */
	public int lastPos = -1;

	public BloomBleed() {
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("stacks", stacks);
		bundle.put("duration", duration);
		bundle.put("lastPos", lastPos);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		stacks = bundle.getInt("stacks");
		duration = bundle.getFloat("duration");
		lastPos = bundle.getInt("lastPos");
	}

	@Override
	public int icon() {
		return 26;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString(stacks);
	}

	@Override
	public void tintIcon(Image icon) {
		icon.texture("fpd/png/newbuffs.png");
		icon.frame(NewBuffsSpriteSheet.getFilm().get(3));
		if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
			icon.scale.set(0.4375f);
		} else {
			icon.scale.set(1f);
		}
	}
	
	@Override
	public boolean act() {
		if (target.isAlive()) {
			if (lastPos != -1 && Dungeon.level != null) {
				int w = Dungeon.level.width();
				int x1 = lastPos % w;
				int y1 = lastPos / w;
				int x2 = target.pos % w;
				int y2 = target.pos / w;
				// Chebyshev distance, so a diagonal step counts as 1. A move of 3 cells with 2
				// stacks deals 2³ = 8 damage.
				int distance = Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
				
				// damage grows exponentially with the distance moved since last turn
				int dmg = distance > 0 ? (int) Math.pow(stacks, distance) : 0;
				if (dmg > 0) {
					target.damage(dmg, this);
					if (target.sprite != null && ((CharSprite) target.sprite).visible) {
						// The splash size uses integer division and is capped at 10. For example,
						// 8 damage on a 40 HT target gives 80 / 40 = 2.
						Splash.at(target.sprite.center(), -1.5707963f, 0.52359873f,
							target.sprite.blood(), Math.min(10 * dmg / target.HT, 10));
					}
				}
			}
			lastPos = target.pos;
			// The default duration of 5 means five acts before detaching, whether or not the
			// target moves.
			duration -= 1;
			if (duration <= 0) {
				detach();
			} else {
				spend(TICK);
			}
		} else {
			detach();
		}
		return true;
	}

	@Override
	public boolean attachTo(Char target) {
		boolean attached = super.attachTo(target);
		if (attached) {
			// Set only on a successful attach, so the move that came before the bleed is not
			// counted.
			lastPos = target.pos;
		}
		return attached;
	}
	
	@Override
	public String desc() {
		return Messages.get(this, "desc", stacks, dispTurns(duration));
	}
}
