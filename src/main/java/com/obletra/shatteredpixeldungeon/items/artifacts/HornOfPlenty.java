package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * Fills with food over time while worn; eating from it satisfies hunger by the food it holds.
 * A higher level fills it faster; every third full horn eaten raises its level.
 */
public class HornOfPlenty extends Artifact {

	public static final String AC_EAT = "EAT";

	//energy of one charge of food
	private static final float ENERGY_PER_CHARGE = 30f;

	{
		levelCap = 10;
		charge = 0;
		chargeCap = 10;
		defaultAction = AC_EAT;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		if (isEquipped(hero) && charge > 0) {
			actions.add(AC_EAT);
		}
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if (action.equals(AC_EAT)) {
			if (!isEquipped(hero)) {
				GLog.i(Messages.get(Artifact.class, "need_to_equip"));
			} else if (charge == 0) {
				GLog.i(Messages.get(this, "no_food"));
			} else {
				Buff.affect(hero, Hunger.class).satisfy(ENERGY_PER_CHARGE * charge);
				// Every third full horn eaten raises its level.
				if (charge == chargeCap && level() < levelCap && ++exp >= 3) {
					exp = 0;
					upgrade();
				}
				charge = 0;
				hero.sprite.operate(hero.pos);
				hero.busy();
				Sample.INSTANCE.play("sounds/eat.mp3");
				GLog.i(Messages.get(this, "eat"));
				hero.spend(1f);
				updateQuickslot();
			}
		}
	}

	@Override
	protected ArtifactBuff passiveBuff() {
		return new hornRecharge();
	}

	/** Fills the horn: a charge every 60 turns at level 0, down to 15 turns at level 10. */
	public class hornRecharge extends ArtifactBuff {

		@Override
		public boolean act() {
			if (charge < chargeCap && !isCursed()) {
				partialCharge += chargeRate(target) / (60f - 4.5f * level());
				while (partialCharge >= 1f && charge < chargeCap) {
					partialCharge -= 1f;
					charge++;
					updateQuickslot();
				}
				if (charge == chargeCap) {
					partialCharge = 0;
				}
			}
			spend(TICK);
			return true;
		}
	}
}
