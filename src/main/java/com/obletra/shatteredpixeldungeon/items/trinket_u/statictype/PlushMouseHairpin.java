/*
 * Equipped trinket that scans a square around the hero each time the hero acts. If any cell in it
 * is a still-secret door, it logs an alert and plays an effect. A 15-turn cooldown, counted down
 * in onTrinketTurn and saved in the bundle, stops repeated alerts while the hero lingers near the
 * same door. The scan radius grows with the buffed level.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.PlushMouseFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Point;

public class PlushMouseHairpin extends StaticTrinket implements WorldAndDropHook {

    private static final String ALERT_COOLDOWN = "alert_cooldown";

    /**
     * Turns left before another alert may fire; 0 or less means ready. onTrinketTurn counts it
     * down with no equipped check.
     */
    private int alertCooldown = 0;

    public PlushMouseHairpin() {
        image = 13;
    }

    @Override
    public void activate(Char ch) {}

    /**
     * Level 0 or below gives radius 1, level 1 gives 2, and anything higher gives 3. Radius 2, for
     * example, scans a 5x5 square centred on the hero.
     */
    private static int senseRange(int lvl) {
        return lvl <= 0 ? 1 : lvl == 1 ? 2 : 3;
    }

    @Override
    public String desc() {
        int lvl = buffedLvl();
        int range = senseRange(lvl);
        return Messages.get(this, "desc", range);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(ALERT_COOLDOWN, alertCooldown);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        alertCooldown = bundle.getInt(ALERT_COOLDOWN);
    }

    @Override
    public void onTrinketTurn(Hero hero) {
        if (alertCooldown > 0) alertCooldown--;
    }

    @Override
    public void onHeroAct(Hero hero) {
        if (!isEquipped(hero)) {
            return;
        }
        if (Dungeon.level == null) return;

        Point heroPt = Dungeon.level.cellToPoint(hero.pos);
        boolean secretDoorNearby = false;
        int range = senseRange(buffedLvl());

        // Bounds are clamped to the map so cells near an edge stay inside the level arrays. Both
        // loops stop at the first secret door found.
        for (int y = Math.max(0, heroPt.y - range); y <= Math.min(Dungeon.level.height() - 1, heroPt.y + range); y++) {
            for (int x = Math.max(0, heroPt.x - range); x <= Math.min(Dungeon.level.width() - 1, heroPt.x + range); x++) {
                int cell = x + y * Dungeon.level.width();
                if (Dungeon.level.secret[cell] && Dungeon.level.map[cell] == Terrain.SECRET_DOOR) {
                    secretDoorNearby = true;
                    break;
                }
            }
            if (secretDoorNearby) break;
        }

        // A door that is still nearby during the cooldown produces nothing. Setting 15 puts the
        // next alert at least 15 trinket turns away.
        if (secretDoorNearby && alertCooldown <= 0) {
            alertCooldown = 15;
            PlushMouseFX.show(hero);
            GLog.i(Messages.get(this, "alert"));
        }
    }
}
