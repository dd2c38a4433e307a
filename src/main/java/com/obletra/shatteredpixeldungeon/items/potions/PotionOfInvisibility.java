/*
 * Potion that identifies itself on drinking, makes the hero invisible for a duration of 20 with a
 * message and sound, and once identified is valued at 40 per unit, so a stack of 3 is worth 120.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

public class PotionOfInvisibility extends Potion {

	{
		icon = ItemSpriteSheet.Icons.POTION_INVIS;
	}

	@Override
	public void apply(Hero hero) {
		identify();

		Buff.affect(hero, Invisibility.class, 20f);
		
		GLog.i( Messages.get(this, "invisible") );
		
		Sample.INSTANCE.play( "sounds/meld.mp3" );
	}

	@Override
	public int value() {
		return isKnown() ? 40 * quantity : super.value();
	}
}
