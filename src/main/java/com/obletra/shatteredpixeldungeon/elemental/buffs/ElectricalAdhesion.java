/*
 * Negative electric buff that, when its target takes damage, spends layers to chain lightning to
 * the victim's living allies. Targets must be within distance 3 over non-solid cells, and each
 * takes the buff's intensity as damage. One layer is spent on the triggering hit and one per
 * chained target, and the buff detaches once layers drop below one. It borrows PathFinder's shared
 * distance map and copies the earlier contents back afterwards. If any chain landed, it then draws
 * the arcs and plays a sound.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.Lightning;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageParcel;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.ElementContentSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.BArray;
import com.watabou.utils.PathFinder;

import java.util.ArrayList;

public class ElectricalAdhesion extends DamageInterceptorBuff {

	{ type = Buff.buffType.NEGATIVE; announced = true; }

	@Override
	public String getElement() {
		return ELECTRICITY_ELEMENT;
	}

	/**
	 * Adds to the existing layers rather than replacing them, and sets intensity to the new total,
	 * so set(2) on 3 layers gives 5.
	 */
	public void set(int layers) {
		this.layers += layers;
		intensity = this.layers;
	}

    @Override
    public void onBeforeDamage(DamageParcel parcel) {
		if (parcel.source instanceof DamageInterceptorBuff) return;

		// With no layers there is nothing to spend, so no chain is attempted.
		if (layers == 0) return;
		// The first layer pays for the triggering hit, so 3 layers leave 2 for chaining. Calling
		// detach does not end this method, but the loop below only runs while layers stay above
		// zero.
		layers -= 1;
		intensity = layers;
		if (layers < 1) {
			detach();
		}

		final Char victim = parcel.victim;
		final int centerCell = victim.pos;

        ArrayList<Lightning.Arc> arcs = new ArrayList<>();
        boolean hitSomething = false;
		// The snapshot is taken before buildDistanceMap overwrites the shared array.
		int[]distance = PathFinder.distance.clone();
		try{
			PathFinder.buildDistanceMap( centerCell, BArray.not(Dungeon.level.solid,null), 3);
			int[] local = PathFinder.distance.clone();
			int dist;
			// chain to allies of the victim within range, one layer per jump
			for( int i = 0; i < local.length && layers > 0; i++ ){
				dist = local[i];
				// Cells the map did not reach hold Integer.MAX_VALUE; these are skipped, and so is
				// the victim's own cell.
				if (dist == Integer.MAX_VALUE || i == centerCell) continue;

				Char n = Actor.findChar( i );
				// The damage source is excluded, so an attacker with the victim's alignment is
				// never struck by its own chain.
				if (n != null && n.isAlive() && n != parcel.source && n.alignment == victim.alignment) {
					if ( victim.sprite != null && n.sprite != null) arcs.add(new Lightning.Arc(victim.sprite.center(), n.sprite.center()));

					// The damage comes from intensity, which was set when the chain began and does
					// not change inside the loop. With 4 layers, one pays for the hit and up to 3
					// allies take 3 damage each.
					int elecDmg = (int)intensity;
					layers -= 1;
					if (layers < 1) {
						detach();
					}
					n.damage(elecDmg, this);
					hitSomething = true;
				}
			}
		} finally{
			// restore the shared distance map for other callers
			System.arraycopy(distance, 0, PathFinder.distance, 0, Math.min(distance.length, PathFinder.distance.length));
		}

		// The arcs are drawn only when the victim's sprite exists and has a parent, while the
		// sound plays whenever a chain landed.
		if (hitSomething) {
			if (victim.sprite != null){
				if ( ((CharSprite)victim.sprite).parent != null)
					((CharSprite)victim.sprite).parent.addToFront( new Lightning( arcs, null ) );
			}
			Sample.INSTANCE.play( "sounds/lightning.mp3" );
		}

    }

	@Override
	public int icon() {
		return 54;
	}

	@Override
	public void tintIcon(Image icon) {
        icon.texture( "fpd/png/element_content.png" );
        icon.frame( ElementContentSpriteSheet.getFilm().get( 2 ) );
		if (icon instanceof BuffIcon){
			BuffIcon bi = (BuffIcon) icon;
			if (!bi.isLarge()){
				icon.scale.set(7f/16);
			}
		}
    }

	@Override
	public int iconTextColor() {
		return 0xFFFF00;
	}

	@Override
	public int iconTextLeftColor() {
		return 0xFFFF00;
	}

	@Override
	public String desc() {
		// Layers fills both the second and third placeholders of the description.
		return Messages.get(this, "desc",(int)intensity,layers,layers);
	}

}
