/*
 * Negative dark buff that acts before damage lands on its target. It first gains layers from the
 * incoming hit, then raises the damage using its layer count and the victim's missing health.
 * Layers carry over between hits, so repeated hits both stack the buff and grow the boost.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageParcel;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.ElementContentSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;

public class DarkAdhesion extends DamageInterceptorBuff {

	{ type = Buff.buffType.NEGATIVE; announced = true; }

	@Override
	public String getElement() {
		return DARK_ELEMENT;
	}

	@Override
	public void onBeforeDamage(DamageParcel parcel) {
		// Layers grow by the hit's damage divided by the depth; on depth 5, a 12-damage hit adds 2
		// layers to an empty stack. At depth 0 or below, each hit adds exactly one layer.
		if (Dungeon.depth > 0) {
            layers += parcel.damage / Dungeon.depth;
        } else {
			layers++;
		}

		intensity = layers;
		// the more health the victim has lost, the stronger the amplification
		float lostHpPercent = 1 - ((float)parcel.victim.HP / (float)parcel.victim.HT);
		// For example, 4 layers and a victim at 30 of 60 HP give 1 + 4 × 0.1 × 0.5 = 1.2, so 10
		// damage becomes 12.
		float damageMultiplier = 1 + (intensity * 0.1f * lostHpPercent);
		parcel.damage = Math.round( parcel.damage * damageMultiplier );
	}

	@Override
	public int icon() {
		return 16;
	}

	@Override
	public void tintIcon(Image icon) {

		icon.texture( "fpd/png/element_content.png" );
		icon.frame( ElementContentSpriteSheet.getFilm().get( 5 ) );

		if (icon instanceof BuffIcon){
			BuffIcon bi = (BuffIcon) icon;
			if (!bi.isLarge()){
				icon.scale.set(7f/16);
			}
		}
    }

	@Override
	public String name() {
		// The shown name carries the layer count in brackets, while toString returns the bare
		// localized name.
		return Messages.get(this, "name")+" ("+layers+")";
	}

	@Override
	public String toString() {
		return Messages.get(this, "name");
	}
	@Override
	public String desc() {
		// The second value is intensity × 10, the percentage boost at full missing health.
		return Messages.get(this, "desc",(int)intensity,(int)(intensity * 10f),layers);
	}

	@Override
	public int iconTextColor() {
		return 0xAA55FF;
	}

	@Override
	public int iconTextLeftColor() {
		return 0xAA55FF;
	}


}
