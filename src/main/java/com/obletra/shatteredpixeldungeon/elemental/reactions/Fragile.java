package com.obletra.shatteredpixeldungeon.elemental.reactions;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageParcel;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;

/**
 * Status <b>Fragile</b>: the target's defense is multiplied by 0.5 and the damage it takes is +25%.
 * Implemented as a {@link DamageInterceptorBuff} so the damage increase is applied in
 * {@link #onBeforeDamage(DamageParcel)}. The defense halving is reversed on detach.
 */
public class Fragile extends DamageInterceptorBuff {

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	@Override
	public boolean attachTo( Char t ) {
		// Defense is halved only when attaching succeeds, so the doubling in detach always undoes
		// exactly one halving.
		if( super.attachTo( t ) ) { t.multiplyDefenseMultiplier( 0.5f ); return true; }
		return false;
	}

	@Override
	public void detach() {
		//undo the defense halving applied in attachTo
		if (target != null) {
			target.multiplyDefenseMultiplier( 2f );
		}
		super.detach();
	}

	@Override
	public void onBeforeDamage( DamageParcel p ) {
		// Rounds to nearest: 4 becomes 5 and 3 becomes 4 (3.75), but a 1-damage hit stays 1 (1.25
		// rounds down).
		p.damage = Math.round( p.damage * 1.25f );
	}

	@Override public int icon() { return 46; }

	@Override
	public void tintIcon( Image icon ) {
		NewBuffsSpriteSheet.applyIcon(icon, 37);
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc",
				layers);
	}
}
