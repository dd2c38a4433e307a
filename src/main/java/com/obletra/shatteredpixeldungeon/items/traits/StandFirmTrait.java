/*
 * Keeps the hero in place and rewards low health. Displacement from mobs or from another recorded
 * attacker is refused. Knockback not caused by the hero is cancelled with a popup. A healing
 * multiplier grows with the fraction of HP the hero has lost.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;

public class StandFirmTrait extends Trait implements CombatHook, StatProvider {

	@Override
	public int icon() {
		return 16;
	}

	@Override
	public boolean isDisplacementImmune(Char target, Object source) {
		if (target instanceof Hero) {
			if (source instanceof Mob) return true;
			Char currentAttacker = GameHooks.getCurrentAttacker();
			if (currentAttacker instanceof Mob) return true;
			// A null source still counts when GameHooks reports an attacker other than the hero.
			if (source == null && currentAttacker != null && currentAttacker != target) return true;
		}
		return false;
	}

	@Override
	public boolean preventKnockback(Char ch, Object cause) {
		if (!isActive() || !(ch instanceof Hero)) return false;
		// ヒーロー自身が原因のノックバックは対象外
		if (GameHooks.isHeroSource(cause)) return false;

		pop((Hero) ch);
		return true;
	}

	@Override
	public void contributeStats(Char ch, StatType type, StatAccumulator out) {
		if (type != StatType.HEALING_MULTIPLIER || !isActive() || !(ch instanceof Hero)) return;
		// HT of zero or less is skipped, so the ratio below never divides by zero.
		if (ch.HT > 0) {
			float lostHpRatio = 1f - ((float) ch.HP / ch.HT);
			// Example: 30 of 120 HP gives a lost ratio of 0.75 and a multiplier of 1.75; at full
			// HP the multiplier is 1 and nothing is added.
			float multiplier = 1f + Math.max(0f, lostHpRatio);
			if (multiplier > 1f) {
				out.addMultiplier(this, "StandFirm", multiplier);
			}
		}
	}
}
