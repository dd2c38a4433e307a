/*
 * A stacking armour debuff. Each call to bite() adds one stack, capped at MAX, and resets the
 * timer to DURATION. reduction() returns the current stack count, or 0 when the buff is absent.
 * act() counts the timer down one per tick and detaches the buff when it runs out.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

/** Stacking armour reduction; each bite adds a stack and refreshes the duration. */
public class ArmorBite extends Buff {
    public static final int MAX = 3;
    public static final float DURATION = 5f;

    public int stacks = 0;
    private float left = DURATION;

    private static final String STACKS = "stacks";
    private static final String LEFT = "left";

    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    /**
     * For example, a fourth bite leaves stacks at 3 but still resets left to 5.
     */
    public static void bite( Char ch ) {
        boolean fresh = ch.buff(ArmorBite.class) == null;
        ArmorBite b = Buff.affect(ch, ArmorBite.class);
        b.stacks = Math.min(MAX, b.stacks + 1);
        b.left = DURATION;
        // Only a newly created buff is delayed one turn before its first act(). A refreshed one
        // keeps its schedule.
        if (fresh) b.spend(1f);
    }
    public static int reduction( Char ch ) {
        ArmorBite b = ch == null ? null : ch.buff(ArmorBite.class);
        return b == null ? 0 : b.stacks;
    }

    @Override public boolean act() {
        // Starting from 5, the fifth act() brings left to 0 and detaches the buff.
        left--;
        if (left <= 0) detach();
        spend(TICK);
        return true;
    }
    @Override public int icon() { return 7; }
    @Override public void tintIcon( Image icon ) { NewBuffsSpriteSheet.applyIcon(icon, 24); }
    @Override public String iconTextDisplay() { return Integer.toString(stacks); }
    /**
     * For example, left = 2 gives (5 - 2) / 5 = 0.6 faded.
     */
    @Override public float iconFadePercent() { return Math.max(0, (DURATION - left) / DURATION); }
    /**
     * The remaining time is rounded up, so 0.5 turns shows as 1.
     */
    @Override public String desc() { return Messages.get(this, "desc", stacks, (int) Math.ceil(left)); }
    @Override public void storeInBundle( Bundle b ) { super.storeInBundle(b); b.put(STACKS, stacks); b.put(LEFT, left); }
    @Override public void restoreFromBundle( Bundle b ) { super.restoreFromBundle(b); stacks = b.getInt(STACKS); left = b.getFloat(LEFT); }
}
