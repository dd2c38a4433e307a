/*
 * Exotic potion that identifies itself when drunk and gives the hero a Barrier shield of 60% of
 * max HP plus 10, shown as floating text; when challenge 4 is active it calls
 * PotionOfHealing.pharmacophobiaProc instead.
 */
package com.obletra.shatteredpixeldungeon.items.potions.exotic;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class PotionOfShielding extends ExoticPotion {

	public PotionOfShielding() {
		icon = ItemSpriteSheet.Icons.POTION_SHIELDING;
	}

	@Override
	public void apply( Hero hero ) {
		identify();

		if (Dungeon.isChallenged(4)){
			PotionOfHealing.pharmacophobiaProc(hero);
		} else {
			// The cast truncates: HT 100 gives 70 shield, HT 33 gives 19.8 + 10 = 29.8, so 29.
			Buff.affect(hero, Barrier.class).setShield((int)(hero.HT * 0.6f + 10));
			hero.sprite.showStatusWithIconColor(
					0x66CCFF, 
					Integer.toString((int)(hero.HT * 0.6f + 10)), 
					FloatingText.SHIELDING, 
					0xDDEEFF);
		}
	}
	
}
