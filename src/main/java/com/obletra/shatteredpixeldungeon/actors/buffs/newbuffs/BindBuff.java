/*
 * Negative, announced slowing buff whose intensity is clamped to 1..90 by setIntensity and stored
 * in bundles. speedFactor turns intensity into a speed multiplier of at least 0.1, and slowPercent
 * and desc report the slowdown derived from it.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class BindBuff extends Buff {

	{ type = buffType.NEGATIVE; announced = true; }
	
	public int intensity = 1;

	private static final String INTENSITY = "intensity";
	
	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(INTENSITY, intensity);
	}
	
	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		intensity = bundle.getInt(INTENSITY);
	}

	/**
	 * Translate intensity (1-90) to speed multiplier.
	 * intensity 30 → ~0.70 (30% slow)
	 * intensity 90 → 0.1 (90% slow)
	 */
	public float speedFactor() {
		// For example, intensity 45 gives 1 − 0.45 = 0.55, so slowPercent reports round(0.45 ×
		// 100) = 45.
		float factor = 1f - (intensity / 100f);
		return Math.max(0.1f, factor); // never fully 0
	}

	public int slowPercent() {
		return Math.round((1f - speedFactor()) * 100f);
	}
	
	/**
	 * Clamps to 1..90 and refreshes the hero's buff indicator only while the buff is attached.
	 */
	public void setIntensity(int val) {
		intensity = Math.max(1, Math.min(90, val));
		if (target != null) {
			BuffIndicator.refreshHero();
		}
	}
	
	/**
	 * Goes through setIntensity, so adding past 90 or below 1 still lands within 1..90.
	 */
	public void addIntensity(int amount) {
		setIntensity(intensity + amount);
	}

	@Override
	public int icon() {
		return 7;
	}

	@Override
	public void tintIcon(Image icon) {
		icon.texture( "fpd/png/newbuffs.png" );
		icon.frame( NewBuffsSpriteSheet.getFilm().get( 1 ));
		if(icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()){
			// Small buff icons are scaled down to 0.4375 and large ones are shown at full size.
			icon.scale.set(0.4375f);
		}else {
			icon.scale.set(1f);
		}
	}
	
	@Override
	public String iconTextDisplay() {
		return String.valueOf(intensity);
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc", intensity, slowPercent());
	}
}
