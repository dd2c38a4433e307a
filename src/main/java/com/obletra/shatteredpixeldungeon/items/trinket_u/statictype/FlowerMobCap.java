/*
 * Adds slow extra regeneration each trinket turn. The trinket is unique, can't be upgraded or
 * dropped, and is worth no gold. Fractional regen builds up in regenAccum, which is saved in the
 * bundle. Only whole points go through GameHooks.triggerHealing, and the result is applied capped
 * at max HP. A separate static helper grants a DustShield sized by the Petal Dust Shield talent.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Regeneration;
import com.obletra.shatteredpixeldungeon.actors.buffs.Temperature;
import com.obletra.shatteredpixeldungeon.actors.buffs.WarmBelly;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustShield;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.items.trinkets.SaltCube;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

public class FlowerMobCap extends StaticTrinket {

    /** 装备时每回合额外回复 0.1 HP（平均每 10 回合 1 点）。 */
    public static final float EXTRA_REGEN_PER_TURN = 0.1f;

    private float regenAccum = 0f;
    private static final String REGEN_ACCUM = "flower_cap_regen";

    public FlowerMobCap() {
        image = 14;
        unique = true;
        bones = false;
    }

    @Override public boolean isUpgradable() { return false; }
    @Override public int value() { return 0; }
    @Override public ArrayList<String> actions(Hero hero) {
        ArrayList<String> actions = super.actions(hero);
        // Removing the drop action takes the drop option off this item's action menu.
        actions.remove(AC_DROP);
        return actions;
    }

    @Override public void activate(Char ch) {}

    /**
     * 每回合 +0.1 * saltMult 回血；饥饿时不生效，并受 Regeneration.regenOn() 控制。
     *
     * SaltCube: multiplies regen rate; a non-positive multiplier stops it entirely.
     * Temperature: Cold/Freezing reduces rate by 25% (unless WarmBelly).
     */
    @Override
    public void onTrinketTurn(Hero hero) {
        // Each early return leaves regenAccum unchanged, so no progress builds up at full HP,
        // while starving, or while regeneration is off.
        if (hero == null || !hero.isAlive() || !isEquipped(hero)) return;
        if (hero.HP >= hero.HT) return;
        if (hero.isStarving()) return;
        if (!Regeneration.regenOn()) return;
        float mult = SaltCube.healthRegenMultiplier();
        if (mult <= 0f) return;
        // For example, with a multiplier of 1 and cold without WarmBelly, the rate is 0.1 * 0.75 =
        // 0.075 per turn, or one point about every 13.3 turns.
        float rate = EXTRA_REGEN_PER_TURN * mult;
        Temperature temp = hero.buff(Temperature.class);
        if (temp != null && temp.isColdOrFreezing() && hero.buff(WarmBelly.class) == null) {
            rate *= 0.75f;
        }
        regenAccum += rate;
        // Whole points of accumulated regen go through the healing hooks
        if (regenAccum >= 1f) {
            // Only the integer part is spent and the fraction carries over; for example, 1.05
            // heals 1 and leaves 0.05.
            int ticks = (int) regenAccum;
            regenAccum -= ticks;
            // Healing hooks may change the amount. A result of zero or less heals nothing, and the
            // spent ticks are not given back.
            int healing = GameHooks.triggerHealing(hero, ticks);
            if (healing > 0) {
                hero.HP = Math.min(hero.HT, hero.HP + healing);
            }
        }
    }

    /**
     * Grant Petal Dust Shield talent bonus.
     * 每点天赋提供 6 点护盾。
     */
    public static void grantPetalDustShield(Hero hero) {
        if (hero == null) return;
        if (hero.hasTalent(Talent.PETAL_DUST_SHIELD)) {
            // For example, 2 talent points give a 12-point shield. Buff.affect reuses an existing
            // DustShield or attaches a new one.
            int amt = 6 * hero.pointsInTalent(Talent.PETAL_DUST_SHIELD);
            DustShield ds = Buff.affect(hero, DustShield.class);
            ds.setShield(amt);
            if (hero.sprite != null) {
                hero.sprite.showStatusWithIconColor(0x66CCFF, Integer.toString(amt),
                        FloatingText.SHIELDING, 0xDDEEFF);
            }
        }
    }

    @Override public String desc() { return Messages.get(this, "desc"); }
    @Override public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(REGEN_ACCUM, regenAccum);
    }
    @Override public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        regenAccum = bundle.getFloat(REGEN_ACCUM);
    }
}
