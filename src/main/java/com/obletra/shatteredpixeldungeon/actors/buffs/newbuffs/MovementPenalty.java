/*
 * MovementPenalty adds its penalty to the hero's firearm spread angle. attachTo starts the penalty
 * at 15, each stack adds 15, and each act takes 5 away. act detaches the buff once the penalty is
 * spent, once the hero has no Aiming buff, or after three turns in a row with no visible enemies.
 * A target that is not a Hero loses it on the first act.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class MovementPenalty extends Buff implements FirearmHook {

    public float penalty;
    public int outOfCombatTurns;

    private static final String PENALTY = "penalty";
    private static final String OUT_OF_COMBAT = "out_of_combat";

    public MovementPenalty() {
        type = buffType.NEGATIVE;
        penalty = 0;
        outOfCombatTurns = 0;
    }

    /**
     * The penalty and counter are reset before super.attachTo, so they are reset even when the
     * attach fails. Only a successful attach spends a tick, which delays the first decay.
     */
    @Override
    public boolean attachTo(Char target) {
        // 初始惩罚值设为 15
        penalty = 15f;
        outOfCombatTurns = 0;   // 新附加时重置计数
        boolean res = super.attachTo(target);
        if (res) spend(TICK);
        return res;
    }

    /**
     * Example: attach gives 15 and two stacks give 45. Nine acts without stacking bring it to 0.
     * Stacking also resets the out-of-combat counter, but the buff's timer is not extended.
     */
    @Override
    public void stack() {
        // 移动时增加惩罚值，每次增加 15
        penalty += 15f;
        outOfCombatTurns = 0;   // 活动中重置计数
        // 不延长 Buff 时间，因为 Buff 倒计时由 act() 控制
    }

    @Override
    public boolean act() {
        // 每回合惩罚值衰减 5
        penalty = Math.max(0, penalty - 5f);
        
        if (target instanceof Hero) {
            Hero hero = (Hero) target;
            // The count only grows on turns with no visible enemy; a turn with one starts it
            // again, so detaching needs three consecutive quiet turns.
            if (hero.getVisibleEnemies().isEmpty()) {
                outOfCombatTurns++;
            } else {
                outOfCombatTurns = 0;   // 视线内有敌人，重置计数
            }
            // 如果惩罚值降到0，或者未瞄准，或者脱离战斗达到三回合，Buff消失
            if (outOfCombatTurns >= 3 || penalty <= 0.01f || hero.buff(Aiming.class) == null) {
                // Example: a penalty of 15 on its own reaches 0 on the third act, and the buff
                // detaches then.
                detach();
            } else {
                spend(TICK);
            }
        } else {
            detach();
        }
        return true;
    }

    @Override
    public float modifyFirearmSpreadAngle(Hero hero, Firearm firearm, float currentAngle) {
        float p = penalty;
        // The GameHooks result replaces the raw penalty before it is added, so the stored penalty
        // itself is not changed.
        p = GameHooks.triggerFirearmMovePenalty(hero, firearm, p);  // 先走钩子
        return currentAngle + p;
    }

    @Override
    public int icon() {
        return 51;
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 35);
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", Math.round(penalty));
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(PENALTY, penalty);
        bundle.put(OUT_OF_COMBAT, outOfCombatTurns);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // Bundles without these keys fall back to the starting state: a penalty of 15 and a
        // counter of 0.
        if (bundle.contains(PENALTY)) {
            penalty = bundle.getFloat(PENALTY);
        } else {
            penalty = 15f;
        }
        if (bundle.contains(OUT_OF_COMBAT)) {
            outOfCombatTurns = bundle.getInt(OUT_OF_COMBAT);
        } else {
            outOfCombatTurns = 0;
        }
    }
}
