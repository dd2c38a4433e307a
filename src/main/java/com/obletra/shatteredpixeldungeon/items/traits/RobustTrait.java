/*
 * Permanently gives the hero 1 strength the first time the trait is added. It then marks the grant
 * both on the trait and on the hero's belongings so the point is not given again. The trait's flag
 * is saved and restored through bundles, and removal leaves both the strength and the marker in
 * place.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

public class RobustTrait extends Trait {

    private boolean strengthGranted = false;
    private static final String STR_GRANTED = "str_granted";

    @Override
    public int icon() {
        return 17;
    }

    @Override
    public void onTraitAdded(Hero hero) {
        if (hero == null) return;
        // A trait restored with its flag set copies the marker back onto the belongings before the
        // check, keeping the two in step.
        if (strengthGranted && hero.belongings != null) {
            hero.belongings.robustStrGranted = true;
        }
        // Also checking the belongings marker stops a fresh copy of the trait, whose own flag is
        // false, from granting another point.
        boolean alreadyGranted = strengthGranted || (hero.belongings != null && hero.belongings.robustStrGranted);
        if (alreadyGranted) return;

        strengthGranted = true;
        if (hero.belongings != null) {
            hero.belongings.robustStrGranted = true;
        }
        hero.STR++;

        if (hero.sprite != null) {
            hero.sprite.showStatusWithIcon(0x00FF00, "1", FloatingText.STRENGTH);
        }
        GLog.p(Messages.get(this, "str_up"));

        // Badges are checked after STR has been raised so they see the new value.
        Badges.validateStrengthAttained();
        Badges.validateDuelistUnlock();
    }

    @Override
    public void onTraitRemoved(Hero hero) {
        // Permanent trait: do not remove stat or grant marker.
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        // Saved under STR_GRANTED and read back in restoreFromBundle; the flag is false when the
        // key is absent.
        bundle.put(STR_GRANTED, strengthGranted);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        strengthGranted = bundle.getBoolean(STR_GRANTED);
    }
}
