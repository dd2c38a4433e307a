/*
 * A remains item whose effect shields the hero with a barrier, makes them levitate for 4 turns and
 * plays a sound.
 */
package com.obletra.shatteredpixeldungeon.items.remains;

import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;

public class DustCrystal extends RemainsItem {

	{
		image = ItemSpriteSheet.ARCANE_RESIN;
	}

	public DustCrystal() {
		super();
	}

	@Override
	protected void doEffect(Hero hero) {
		// The shield is a quarter of max HP, but never below 4: HT 40 gives 10, while HT 12 gives
		// 12/4 = 3, raised to 4.
		Buff.affect(hero, Barrier.class).incShield(Math.max(4, hero.HT/4));
		Buff.prolong(hero, Levitation.class, 4f);
		Sample.INSTANCE.play("sounds/charms.mp3");
	}
}
