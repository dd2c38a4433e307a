/*
 * Each wand hit on a living target adds a stack, up to three, to a debuff on that target. Each
 * stack raises the wand damage the target later takes by 15%, and each hit resets the debuff's
 * five-turn timer. The trait creates or reuses the debuff and shows the new percentage over the
 * target. The debuff counts down its own remaining turns in act and saves its stacks and time
 * left.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class MagicPenetrationTrait extends Trait implements CombatHook {

    @Override
    public int icon() { return 30; }

    @Override
    public void onWandHit(Hero hero, Wand wand, Char defender, int damage) {
        if (!isActive() || hero == null || defender == null || !defender.isAlive()) return;

        MagicPenetrationDebuff debuff = defender.buff(MagicPenetrationDebuff.class);
        if (debuff == null) {
            debuff = new MagicPenetrationDebuff();
            debuff.attachTo(defender);
        }
        debuff.addStack();
        // postpone is overridden to set left directly, so every hit resets the timer to 5 rather
        // than adding to it.
        debuff.postpone(5f);

        if (defender.sprite != null) {
            defender.sprite.showStatus(0xFF0000,
                    Messages.get(this, "vuln_status", debuff.stacks * 15));
            popThrottled(hero);
        }
    }

    public static class MagicPenetrationDebuff extends Buff implements CombatHook {
        public int stacks = 0;
        /**
         * Turns remaining, counted down by act; the debuff detaches when this reaches 0.
         */
        private float left = 5f;

        public void addStack() { if (stacks < 3) stacks++; }

        @Override
        public void postpone(float duration) { left = duration; }

        @Override
        public boolean act() {
            // Each act removes one turn and spends one; starting from 5, the debuff detaches on
            // its fifth act.
            left -= 1;
            if (left <= 0) detach();
            else spend(1);
            return true;
        }

        @Override
        public int modifyFinalDamageTaken(Char chr, Object src, int dmg) {
            // Only damage from a Wand source landing on this debuff's own target is scaled.
            // Example: two stacks turn 10 wand damage into round(10 × 1.3) = 13.
            if (!(src instanceof Wand) || chr != target) return dmg;
            float factor = 1f + 0.15f * stacks; // 每层 +15%
            return Math.round(dmg * factor);
        }

        @Override
        public int icon() { return 47; }

        @Override
        public void tintIcon(Image icon) { NewBuffsSpriteSheet.applyIcon(icon, 43); }

        @Override
        public String name() { return Messages.get(this, "name", stacks); }

        @Override
        public String desc() {
            // The remaining turns are rounded for display.
            return Messages.get(this, "desc", stacks * 15, Math.round(left));
        }

        private static final String STACKS = "stacks";
        private static final String LEFT = "left";

        @Override
        public void storeInBundle(Bundle bundle) {
            super.storeInBundle(bundle);
            bundle.put(STACKS, stacks);
            bundle.put(LEFT, left);
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
            super.restoreFromBundle(bundle);
            stacks = bundle.getInt(STACKS);
            left = bundle.getFloat(LEFT);
        }
    }
}
