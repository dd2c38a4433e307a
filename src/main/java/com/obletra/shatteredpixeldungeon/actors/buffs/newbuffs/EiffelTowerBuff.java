/*
 * Tracks one tower placed on the map and mirrors its center cell, size and countdown into
 * GameHooks, which holds the live entry. Hook calls happen only while the current depth and branch
 * match where the tower was placed, and depth -1 counts as every level. reregister re-adds the
 * entry when the tower still has turns left on that level.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.watabou.utils.Bundle;

public class EiffelTowerBuff extends Buff {
    public static final int SIZE = 5;
    public int centerCell;
    public int duration = 10;
    public int size = SIZE;
    public int depth = -1;
    public int branch = 0;

    public boolean onPlacedLevel() {
        return depth == -1 || (depth == Dungeon.depth && branch == Dungeon.branch);
    }

    public void reregister() {
        if (duration > 0 && onPlacedLevel()) {
            GameHooks.addEiffelTower(centerCell, duration, size);
        }
    }

    @Override
    public boolean attachTo(Char target) {
        if (super.attachTo(target)) {
            // A new tower waits one turn before its first countdown step. During buff restore, the
            // saved timing is kept instead.
            if (!Char.RESTORING_BUFFS) spend(1f);
            return true;
        }
        return false;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("centerCell", centerCell);
        bundle.put("duration", duration);
        bundle.put("size", size);
        bundle.put("depth", depth);
        bundle.put("branch", branch);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        centerCell = bundle.getInt("centerCell");
        duration = bundle.getInt("duration");
        // Bundles without these keys fall back to the defaults, with depth -1 meaning the tower
        // counts as placed on every level.
        size = bundle.contains("size") ? bundle.getInt("size") : SIZE;
        depth = bundle.contains("depth") ? bundle.getInt("depth") : -1;
        branch = bundle.contains("branch") ? bundle.getInt("branch") : 0;
    }

    @Override
    public boolean act() {
        // With duration 10 the buff acts ten times and detaches on the tenth act, when the count
        // reaches 0.
        duration--;
        if (onPlacedLevel()) {
            GameHooks.updateEiffelTowerDuration(centerCell, duration);
        }
        if (duration <= 0) {
            detach();
        } else {
            spend(1f);
        }
        return true;
    }

    @Override
    public void detach() {
        super.detach();
        // Away from the placed level the hook entry is left alone, just as act skips updating it
        // there.
        if (onPlacedLevel()) {
            GameHooks.removeEiffelTower(centerCell);
        }
    }
}
