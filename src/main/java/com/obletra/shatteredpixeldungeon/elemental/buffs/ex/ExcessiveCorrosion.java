/*
 * A corrosion damage-over-time debuff that also cuts the holder's defense multiplier by 10% while
 * attached. Each turn it deals its current damage, capped at 5% of max HP, then grows that damage.
 * Calling set or stack keeps at least 10 turns remaining.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs.ex;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

public class ExcessiveCorrosion extends DamageInterceptorBuff {

    private float currentDamage = 1;
    private float left = 10; // 默认保留一定时间
    /**
     * Tracks whether this instance applied the 0.9 defense factor, so detach divides it back out
     * only once and only when it was applied.
     */
    private boolean defenseApplied = false;

    private static final String DAMAGE = "currentDamage";
    private static final String LEFT = "left";

    public ExcessiveCorrosion(){
        super();
        type = buffType.NEGATIVE;
        announced = true;
    }

    @Override
    public String getElement(){
        return "CORROSION_ELEMENT";
    }

    @Override
    public void storeInBundle( Bundle bundle ) {
        super.storeInBundle( bundle );
        bundle.put( DAMAGE, currentDamage );
        bundle.put( LEFT, left );
    }

    @Override
    public void restoreFromBundle( Bundle bundle ) {
        super.restoreFromBundle( bundle );
        currentDamage = bundle.getFloat(DAMAGE);
        // Bundles saved without LEFT keep the default of 10 turns.
        if (bundle.contains(LEFT)) {
            left = bundle.getFloat(LEFT);
        }
    }

    @Override
    public boolean attachTo(Char target){
        if (super.attachTo(target)){
            // 降低目标 10% 的防御乘数
            target.multiplyDefenseMultiplier(0.9f);
            defenseApplied = true;
            return true;
        }
        return false;
    }

    public ExcessiveCorrosion set(float damage){
        // Keeps the stronger damage value, so a weaker reapplication never lowers the current tick
        // damage.
        this.currentDamage = Math.max(this.currentDamage, damage);
        this.left = Math.max(this.left, 10f);
        return this;
    }

    @Override
    public void detach() {
        if (target != null && defenseApplied){
            // 恢复防御乘数
            target.multiplyDefenseMultiplier(1f/0.9f);
            defenseApplied = false;
        }
        super.detach();
    }

    @Override
    public void stack(){
        super.stack();
        currentDamage += 1;
        this.left = Math.max(this.left, 10f);
    }

    @Override
    public boolean act() {
        if (target.isAlive()){
            // The cap is at least 1, and growth is at least 1 per turn until damage passes 10,
            // then 10% per turn. With HT 100 the cap is 5, so damage 12 deals 5 and then becomes
            // 13.2.
            int cap = Math.max(1, Math.round(target.HT * 0.05f));
            target.damage(Math.min(Math.round(currentDamage), cap), this);
            currentDamage += Math.max(currentDamage * 0.1f, 1f);
            spend(1);

            left -= 1;
            // Each act takes one turn off, so a fresh 10-turn application ticks ten times unless
            // refreshed.
            if (left <= 0){
                detach();
            }
        } else {
            detach();
        }

        return true;
    }

    @Override
    public int icon() {
        return 8;
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", layers,(int)currentDamage,dispTurns(left));
    }
}
