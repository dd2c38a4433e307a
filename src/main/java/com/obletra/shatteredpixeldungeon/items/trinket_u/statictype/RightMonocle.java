/*
 * Trinket that trades sight for periodic magical sight. While charging, it caps the hero's view
 * distance at 4, and each trinket turn adds charge based on the level's view distance. At full
 * charge it grants 10 turns of MagicalSight, lifts the cap and refreshes the fog. Once that buff
 * is gone, charging restarts from 0. Charge and phase are saved in the bundle and shown in the
 * quickslot as a percentage or READY.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Light;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicalSight;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.RightMonocleFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

public class RightMonocle extends StaticTrinket implements MovementHook {

    /**
     * Progress from 0 to 1 toward the next activation. It grows only while charging is true.
     */
    public float charge = 0;
    /**
     * Selects the phase: true means capped sight and gaining charge, false means waiting for
     * MagicalSight to run out.
     */
    public boolean charging = true;

    public RightMonocle() { image = 9; }

    @Override public void activate(Char ch) {}

    @Override public String desc() { return Messages.get(this, "desc"); }

    @Override
    public int modifyViewDistance(Hero hero, int currentDistance) {
		// Only restrict while charging.
		if (isEquipped(hero) && charging) {
			return Math.min(currentDistance, 4);
		}
        return currentDistance;
    }

    @Override
    public void onTrinketTurn(Hero hero) {
		if (!isEquipped(hero)) {
			return;
		}

        if (charging) {
            // With Light active, the base radius is at least 6.
            int baseR = hero.buff(Light.class) == null ? Dungeon.level.viewDistance : Math.max(6, Dungeon.level.viewDistance);
            // Only view distance above 5 builds charge. Distance 8 gives rate 3, or 0.012 per
            // turn, reaching full in 84 turns. Without Light, a distance of 5 or less gives rate 0
            // and charge stays where it is. Light raises the base to at least 6, so the rate is at
            // least 1 and a full charge takes at most 250 turns.
            int rate = Math.max(0, baseR - 5);
            charge += rate / 250f;

            if (charge >= 1f) {
                charge = 1f;
                charging = false;
                Buff.affect(hero, MagicalSight.class, 10f);
                GLog.p(Messages.get(this, "charged"));
				// Immediately refresh visibility rules.
                Dungeon.observe();
                GameScene.updateFog();
				// Show the charge effect around the hero.
				RightMonocleFX.show(hero);
            }
            updateQuickslot();
			// While charging, visibility stays capped at 4 tiles.

		} else {
			// Resume charging once MagicalSight expires.
            if (hero.buff(MagicalSight.class) == null) {
                // The cap returns on the same turn charging resumes, and the fog is refreshed to
                // match.
                charging = true;
                charge = 0f;
                updateQuickslot();
                Dungeon.observe();
                GameScene.updateFog();
            }
        }
    }

    @Override public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("charge", charge);
        bundle.put("charging", charging);
    }

    @Override public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        charge = bundle.getFloat("charge");
        charging = bundle.getBoolean("charging");
    }

    @Override
    public String status() {
        // Charge 0.5 shows as 50%, and 0.996 rounds up to 100% before the charged state is
        // reached.
        if (charging) return Math.round(charge * 100) + "%";
        return "READY";
    }
}
