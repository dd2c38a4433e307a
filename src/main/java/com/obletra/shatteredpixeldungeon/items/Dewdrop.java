package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/**
 * A drop of dew. Picked up by a wounded hero it heals at once; otherwise it is kept, as water for
 * the cauldron or to fill a waterskin.
 */
public class Dewdrop extends Item {

	{
		image = ItemSpriteSheet.DEWDROP;

		stackable = true;
	}

	@Override
	public boolean doPickUp(Hero hero, int pos) {
		if (collectDew(hero, pos)) {
			//trinkets such as the liquid bag charge from collected dew
			GameHooks.triggerDewCollected(hero);
			return true;
		}
		return false;
	}

	private boolean collectDew(Hero hero, int pos) {

		Waterskin flask = hero.belongings.getItem(Waterskin.class);
		if (flask != null && !flask.isFull()) {
			flask.collectDew(this);
			hero.spendAndNext(TIME_TO_PICK_UP);
			Sample.INSTANCE.play("sounds/dewdrop.mp3");
			return true;
		}

		if (hero.HP < hero.HT) {
			//each drop heals 5% of max hp
			int heal = Math.min(hero.HT - hero.HP, Math.round(hero.HT * 0.05f * quantity));
			if (heal > 0) {
				hero.HP += heal;
				hero.sprite.showStatus(CharSprite.POSITIVE, Messages.get(Dewdrop.class, "heal", heal));
				GLog.i(Messages.get(Dewdrop.class, "refreshed"));
				Sample.INSTANCE.play("sounds/dewdrop.mp3");
				hero.spendAndNext(TIME_TO_PICK_UP);
				return true;
			}
		}

		return super.doPickUp(hero, pos);
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}
}
