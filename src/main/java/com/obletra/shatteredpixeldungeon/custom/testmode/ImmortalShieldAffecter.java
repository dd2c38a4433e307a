package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

import java.util.ArrayList;

/**
 * Debug tool: "switch" puts the immortal shield on the hero or takes it off. While the shield is
 * on, the hero takes no damage (see TestModeBridge.hasImmortalShield).
 */
public class ImmortalShieldAffecter extends TestItem {

	public static final String AC_SWITCH = "switch";

	{
		image = ItemSpriteSheet.ROUND_SHIELD;
		defaultAction = AC_SWITCH;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_SWITCH);
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if (action.equals(AC_SWITCH)) {
			ImmortalShield shield = hero.buff(ImmortalShield.class);
			if (shield != null) {
				shield.detach();
				GLog.i(Messages.get(this, "off"));
			} else {
				Buff.affect(hero, ImmortalShield.class);
				GLog.p(Messages.get(this, "on"));
			}
		}
	}

	/**
	 * Lasts until switched off; saved with the hero.
	 */
	public static class ImmortalShield extends Buff {

		{
			type = buffType.POSITIVE;
			revivePersists = true;
		}

		@Override
		public boolean act() {
			// nothing wears it down
			spend(TICK);
			return true;
		}
	}
}
