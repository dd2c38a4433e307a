package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

/**
 * Temporary resistance to cold (especially Chill).
 *
 * It represents a warm belly / heat cushion that can only absorb cold for a limited time:
 * - Ticks down by 1 each turn.
 * - Absorbs any number of incoming Chill turns until it runs out.
 * - When it reaches 0, it detaches.
 */
public class WarmBelly extends Buff implements WorldAndDropHook {

    public static final float DURATION = 30f;
    public static final float PEPPER_DURATION = 3f;

    private float left; // turns remaining (warmth budget)

    private static final String LEFT = "left";

    {
        type = buffType.POSITIVE;
        announced = false;
        left = DURATION;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(LEFT, left);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        left = bundle.getFloat(LEFT);
    }

    @Override
    public boolean act() {
        // The count is decremented before the check, so DURATION 30 gives exactly 30 acts and left
        // 1 detaches on the next act.
        left -= TICK;
        if (left <= 0f) {
            detach();
        } else {
            spend(TICK);
        }
        return true;
    }

    public float getLeft() {
        return left;
    }

    /**
     * Partial turns count as a full layer, e.g. left 2.1 shows 3.
     */
    public int layers() {
        // One layer per remaining turn, rounded up.
        return Math.max(0, (int)Math.ceil(left));
    }

    /** Absolute set. */
    public void set(float turnsLeft) {
        // Values at or below 0 clamp to 0 and detach the buff.
        left = Math.max(0f, turnsLeft);
        if (left <= 0f) {
            detach();
        }
    }

    /** Prolong/extend. */
    public void prolong(float extraTurns) {
        // There is no cap, and the buff is not reattached if it has already detached.
        left += extraTurns;
    }

    /**
    * Absorb Chill turns.
    * Returns leftover chill turns to apply (0 if fully consumed).
    *
     * The temporary warmth buffer is allowed to overflow into full chill.
    */
    public float absorbChill(float chillTurnsIncoming) {
        if (chillTurnsIncoming <= 0f || left <= 0f) {
            return Math.max(0f, chillTurnsIncoming);
        }

        // Example: left 5 with 8 incoming absorbs 5, returns 3 and detaches.
        float absorbed = Math.min(left, chillTurnsIncoming);
        left -= absorbed;
        float leftover = chillTurnsIncoming - absorbed;

        if (left <= 0f) {
            left = 0f;
            detach();
        }
        return leftover;
    }

    /**
    * Spend warmth to prevent freezing one or more layers.
    * Returns leftover layers that still come through.
     *
     * Current balancing: 1 frozen layer costs ~2 temporary warmth turns.
    */
    public int absorbIceLayers(int layers) {
        if (layers <= 0 || left <= 0f) return Math.max(0, layers);

        // Each 2 turns of warmth block one layer, rounded up. The budget is then cut by 2 for
        // every requested layer. Example: 4 layers with left 3 blocks 2, returns 2 and leaves left
        // at 0, which detaches the buff.
        int blocked = Math.min(layers, (int)Math.ceil(left / 2f));
        left = Math.max(0f, left - (float)layers * 2f); 

        if (left <= 0f) {
            detach();
        }
        return layers - blocked;
    }

    @Override
    public boolean onBuffAdd(Char target, Buff buff) {
        // Each Chill add or affect costs one warmth turn. The result is true only when that whole
        // turn was absorbed.
        if (target != this.target) return false;
        if (!(buff instanceof Chill)) return false;
        return absorbChill(1f) <= 0f;
    }

    @Override
    public boolean onBuffAffect(Char target, Buff buff) {
        if (target != this.target) return false;
        if (!(buff instanceof Chill)) return false;
        return absorbChill(1f) <= 0f;
    }

    @Override
    public int icon() {
        return BuffIndicator.FIRE;
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 32);
    }

    @Override
    public String iconTextDisplay() {
        return Integer.toString(layers());
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", dispTurns(left));
    }
}
