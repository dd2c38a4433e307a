/*
 * Unlimited-use active relic that replaces HunterWhistle once its charges run out: each blow draws
 * every enemy within ten cells toward the hero and costs one turn.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

public class PlainWhistle extends Relic {

	public static final int RANGE = 10;

	{
		image = 12;
	}

	@Override
	public boolean isActive(){
		return true;
	}

	@Override
	public String useName(){
		return Messages.get(this, "blow");
	}

	@Override
	public void use(Hero hero){
		// maxCharges() is 0 here, so canUse only needs the hero alive.
		if (!canUse(hero)) return;

		Sample.INSTANCE.play("sounds/alert.mp3");
		if (hero.sprite != null) {
			CellEmitter.center(hero.pos).start(Speck.factory(5), 0.3f, 3);
		}

		int n = 0;
		// Loops over a copy of the mob list; the range check is inclusive, so a mob exactly 10
		// cells away is beckoned.
		for (Mob mob : Dungeon.level.mobs.toArray(new Mob[0])) {
			if (mob.alignment == Char.Alignment.ENEMY
					&& Dungeon.level.distance(hero.pos, mob.pos) <= RANGE) {
				mob.beckon(hero.pos);
				n++;
			}
		}

		GLog.w(Messages.get(this, n > 0 ? "blown_heard" : "blown"));
		hero.spendAndNext(1f);
	}
}
