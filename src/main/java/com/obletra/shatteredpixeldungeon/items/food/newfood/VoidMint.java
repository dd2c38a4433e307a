/*
 * A berry that runs the parent berry's satisfy effect, then adds a spirit form buff to the hero
 * with no duration set here.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.SpiritForm;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class VoidMint extends DungeonBerry {
	{
		image = 58;
	}

	@Override
	protected void satisfy( Hero hero ) {
		super.satisfy(hero);
		Buff.affect( hero, SpiritForm.class);
	}
}
