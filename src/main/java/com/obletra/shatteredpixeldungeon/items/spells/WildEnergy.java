/*
 * Adds one charge to each wand found in the hero's belongings; gainCharge caps it at the wand's
 * maximum. Then it extends Recharging and ArtifactRecharge by 8 turns. spent comes last, so every
 * cast consumes the spell and ends the turn.
 */
package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.actors.buffs.ArtifactRecharge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** A burst of raw energy: every carried wand gains a charge, and wands and artifacts recharge faster for a while. */
public class WildEnergy extends Spell {

	@Override
	protected void onCast(Hero hero) {
		for (Item item : hero.belongings) {
			if (item instanceof Wand) {
				((Wand) item).gainCharge(1f);
			}
		}
		// While Recharging is active, Wand.Charger multiplies each wand's recharge rate by 4.
		Buff.prolong(hero, Recharging.class, 8f);
		Buff.prolong(hero, ArtifactRecharge.class, 8f);
		hero.sprite.emitter().burst(Speck.factory(Speck.LIGHT), 8);
		GLog.p(Messages.get(this, "surge"));
		spent(hero);
	}
}
