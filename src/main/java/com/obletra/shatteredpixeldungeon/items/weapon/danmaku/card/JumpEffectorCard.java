/*
 * An effector module that stores a zero-based target slot. Its action leaves the cast context
 * unchanged. The slot is shown one-based in the description and is saved and restored with the
 * item.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;
import com.watabou.utils.Bundle;

/** Jump effector: a non-stackable effector module bound to a target slot. */
public class JumpEffectorCard extends SpellCard {

    public int targetSlot; // zero-based slot this card points to

    public JumpEffectorCard() {
        // Non-stackable, so cards pointing at different slots are never merged into one stack
        // sharing a single targetSlot.
        stackable = false;
        image = 53;
        targetSlot = 0;
    }

    @Override
    public String desc() {
        // Shown one-based: a targetSlot of 0 displays as slot 1.
        return moduleDesc(txt("effect", targetSlot + 1));
    }

    @Override
    public SpellAction getAction() { return new SpellAction() { @Override public void execute(CastContext ctx) {} }; }

    @Override public boolean needsParameter() { return false; }
    @Override public boolean isEffector() { return true; }

    private static final String TARGET_SLOT_KEY = "targetSlot";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        // Saved under its own key so that restoreFromBundle below brings back the same slot after
        // a reload.
        bundle.put(TARGET_SLOT_KEY, targetSlot);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        targetSlot = bundle.getInt(TARGET_SLOT_KEY);
    }
}
