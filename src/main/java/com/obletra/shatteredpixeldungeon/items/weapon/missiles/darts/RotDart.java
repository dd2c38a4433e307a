/*
 * Tipped dart that corrodes the target on hit, then returns the parent proc's result. Bosses and
 * minibosses get shorter, weaker corrosion than other targets.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles.darts;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class RotDart extends TippedDart {

	{
		image = ItemSpriteSheet.ROT_DART;
	}

	@Override
	public int proc(Char attacker, Char defender, int damage) {
		// Corrosion is skipped only when a charged shot is being processed and both characters
		// share an alignment. A charged shot landing on an ally therefore does not corrode it.
		if (!processingChargedShot || attacker.alignment != defender.alignment) {
			//bosses get shorter, weaker corrosion
			if (defender.properties().contains(Char.Property.BOSS)
					|| defender.properties().contains(Char.Property.MINIBOSS)){
				// At scaling depth 12 this gives set(5, 4), where non-bosses would get set(10,
				// 12). Integer division means depths below 3 give bosses a second argument of 0.
				Buff.affect(defender, Corrosion.class).set( 5, Dungeon.scalingDepth() / 3);
			} else {
				Buff.affect(defender, Corrosion.class).set( 10, Dungeon.scalingDepth());
			}
		}
		return super.proc( attacker, defender, damage );
	}
	
	@Override
	public float durabilityPerUse() {
		return 20f;
	}
}
