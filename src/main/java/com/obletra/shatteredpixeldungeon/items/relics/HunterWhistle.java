/*
 * Active relic with nine blows: each blow grants five turns of mind vision, refreshes the hero's
 * view and fog, and costs one turn. Spending the last charge swaps it on the hero for a
 * PlainWhistle.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.MindVision;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

public class HunterWhistle extends Relic {

	public static final int MAX_BLOWS = 9;
	public static final float VISION_TURNS = 5f;

	{
		image = 3;
	}

	@Override
	public boolean isActive(){
		return true;
	}

	@Override
	public int maxCharges(){
		return MAX_BLOWS;
	}

	@Override
	public String useName(){
		return Messages.get(this, "blow");
	}

	@Override
	public void use(Hero hero){
		if (!canUse(hero)) return;

		// Charges start at maxCharges() through Relic's initializer, and canUse has already
		// refused a use at zero.
		charges--;
		Sample.INSTANCE.play("sounds/alert.mp3", 0.6f, 1.5f);
		if (hero.sprite != null) {
			hero.sprite.centerEmitter().start(Speck.factory(9), 0.3f, 3);
		}

		Buff.affect(hero, MindVision.class, VISION_TURNS);
		// Recomputing what the hero sees and then the fog lets the new vision show at once.
		Dungeon.observe();
		GameScene.updateFog();

		GLog.i(Messages.get(this, "blown"));

		if (charges <= 0) {
			// spent: plain whistle, the blow no longer reveals
			replaceWith(hero, new PlainWhistle());
			GLog.w(Messages.get(this, "worn_out"));
		}

		hero.spendAndNext(1f);
	}
}
