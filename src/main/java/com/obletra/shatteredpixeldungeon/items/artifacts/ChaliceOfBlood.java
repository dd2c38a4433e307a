package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

import java.util.ArrayList;

/**
 * Feeds on the wearer's blood: pricking yourself costs health and raises its level, and while
 * worn it regenerates health faster the higher its level.
 */
public class ChaliceOfBlood extends Artifact {

	public static final String AC_PRICK = "PRICK";

	{
		levelCap = 10;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		if (isEquipped(hero) && level() < levelCap && !cursed) {
			actions.add(AC_PRICK);
		}
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if (action.equals(AC_PRICK)) {
			prick(hero);
		}
	}

	/** Health a prick costs at the current level. */
	public int prickDamage() {
		return 3 * (level() * level() + 1);
	}

	private void prick(Hero hero) {
		int damage = prickDamage();
		hero.sprite.operate(hero.pos);
		hero.busy();
		hero.spend(1f);
		GLog.w(Messages.get(this, "onprick"));
		hero.damage(damage, this);
		if (!hero.isAlive()) {
			Dungeon.fail(getClass());
			GLog.n(Messages.get(this, "ondeath"));
		} else {
			hero.sprite.emitter().burst(Speck.factory(Speck.HEALING), 2);
			upgrade();
		}
	}

	@Override
	protected ArtifactBuff passiveBuff() {
		return new chaliceRegen();
	}

	/**
	 * Heals 1 HP each regeneration interval: 10 - (1.33 + 0.667 x level) turns, at least 0.1; a
	 * cursed chalice only manages 1 HP per 15 turns.
	 */
	public class chaliceRegen extends ArtifactBuff {

		private float partial = 0;

		@Override
		public boolean act() {
			if (target.isAlive() && target.HP < target.HT) {
				float delay = isCursed() ? 15f : Math.max(0.1f, 10f - (1.33f + itemLevel() * 0.667f));
				partial += chargeRate(target) > 0 ? 1f / delay : 0;
				while (partial >= 1f && target.HP < target.HT) {
					partial -= 1f;
					target.HP++;
				}
			} else {
				partial = 0;
			}
			spend(TICK);
			return true;
		}
	}
}
