/*
 * Negative disintegration buff that spends its intensity one point per hit. Whenever its target
 * takes damage from a source other than an interceptor buff, it deals an extra hit equal to the
 * current intensity. Intensity then drops by one and layers follow it, and the buff detaches once
 * intensity falls below one.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageParcel;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.ElementContentSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;

public class DisintegrateAdhesion extends DamageInterceptorBuff {

	{ type = Buff.buffType.NEGATIVE; announced = true; }

	@Override
	public String getElement() {
		return DISINTEGRATE_ELEMENT;
	}

    @Override
    public void onBeforeDamage(DamageParcel parcel) {
        // skip damage dealt by interceptor buffs, including this one
        if (parcel.source instanceof DamageInterceptorBuff) return;
        // The extra hit is dealt before intensity drops, so it uses the full value. Starting at
        // intensity 3, the extra hits are 3, then 2, then 1, and then the buff detaches.
        parcel.victim.damage((int)intensity,this);
		intensity -= 1;
		// Layers follow intensity, truncated to an int, so the displayed stack count shrinks with
		// each use.
		layers = (int) intensity;
		if (intensity < 1) {
            detach();
        }
    }

	@Override
	public int icon() {
		return 18;
	}

	@Override
	public void tintIcon(Image icon) {

		icon.texture( "fpd/png/element_content.png" );
		icon.frame( ElementContentSpriteSheet.getFilm().get( 6 ) );

		if (icon instanceof BuffIcon){
			BuffIcon bi = (BuffIcon) icon;
			if (!bi.isLarge()){
				icon.scale.set(7f/16);
			}
		}
    }
	@Override
	public String desc() {
		return Messages.get(this, "desc",(int)intensity,layers);
	}

	@Override
	public int iconTextColor() {
		return 0xAA00FF;
	}

	@Override
	public int iconTextLeftColor() {
		return 0xAA00FF;
	}


}
