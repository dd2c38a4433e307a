/*
 * Turns a wand zap that hits nothing into a guaranteed critical for the next spell. A cast with no
 * recorded hit arms the critical. The next spell damage calculation consumes it for 1.5 times
 * damage and fires the hero-crit hook. Hits only count if onWandHit runs before onWandCast for the
 * same zap, because the cast reads and then clears the hit flag. Only the armed state is saved.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WandHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

public class SpellCorrectionTrait extends Trait implements CombatHook, WandHook {

	private boolean guaranteedCrit = false;
	/**
	 * Not saved; this per-zap scratch flag is reset at the end of every onWandCast.
	 */
	private boolean wandHitTarget = false;

	private static final String GUARANTEED_CRIT = "guaranteed_crit";

	@Override
	public int icon() {
		return 25;
	}

	@Override
	public String traitDesc() {
		String desc = Messages.get(this, "desc");
		if (guaranteedCrit) {
			desc += "\n" + Messages.get(this, "crit_ready");
		}
		return desc;
	}

	@Override
	public int modifySpellDamage(Hero hero, Wand wand, Char target, int damage) {
		if (isActive() && guaranteedCrit) {
			guaranteedCrit = false;
			if (hero.sprite != null) {
				pop(hero);
			}
			Sample.INSTANCE.play(Assets.Sounds.HIT_MAGIC);
			GameHooks.triggerHeroCrit(hero, target);
			// Example: 13 damage becomes round(19.5) = 20.
			return Math.round(damage * 1.5f);
		}
		return damage;
	}

	@Override
	public void onWandHit(Hero hero, Wand wand, Char defender, int damage) {
		if (!isActive() || hero == null) return;
		wandHitTarget = true;
	}

	@Override
	public void onWandCast(Hero hero, Wand wand) {
		if (!isActive() || hero == null) return;
		// An already armed critical stays armed without a second popup, and a zap that hit
		// something leaves it unarmed.
		if (!wandHitTarget && !guaranteedCrit) {
			guaranteedCrit = true;
			if (hero.sprite != null) {
				pop(hero);
			}
		}
		wandHitTarget = false;
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(GUARANTEED_CRIT, guaranteedCrit);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// Bundles without the key keep the default false.
		if (bundle.contains(GUARANTEED_CRIT)) guaranteedCrit = bundle.getBoolean(GUARANTEED_CRIT);
	}
}
