/*
 * Overheating tracks firearm recoil that widens the spread angle by its full current value. Each
 * shot calls increaseRecoil, which adds recoil up to a limit passed in by the caller and postpones
 * the next decay by a tick. Each act takes off a decay amount worked out from the hero's equipped
 * Firearm, and the buff detaches once recoil reaches 0 or less.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class Overheating extends Buff implements FirearmHook {

    public float currentRecoil;

    private static final String RECOIL = "recoil";

    public Overheating() {
        type = buffType.NEGATIVE;
        currentRecoil = 0;
    }

	@Override
	public boolean act() {
		// 每回合衰减速度 - 还需要乘上武器的基础衰减速度、半自动/自动系数和携带负重衰减系数
		float decay = 10f;  // 默认值
		// A non-Hero target, or a hero without a Firearm, uses the flat decay of 10. Example:
		// decaySpeed 8 with isAuto gives 4, and an encumbrance factor of 1.5 gives 6, before
		// GameHooks may change it.
		if (target instanceof Hero) {
			Hero hero = (Hero) target;
			if (hero.belongings.weapon() instanceof Firearm) {
				Firearm firearm = (Firearm) hero.belongings.weapon();
                decay = firearm.decaySpeed;
				
				// 如果武器支持半自动和自动射击
				if (firearm.isAuto) {
					decay *= 0.5f;
				}

				// 携带负重衰减系数
				decay *= firearm.encumbranceDecayFactor();

				// 让平台能调整武器的衰减速度
				decay = GameHooks.triggerFirearmDecaySpeed(hero, firearm, decay); 
			}
		}
		// Example: recoil 15 with a decay of 6 falls to 9 and then 3, and detaches on the third
		// act at -3.
		currentRecoil -= decay;
		if (currentRecoil <= 0) {
			detach();
		} else {
			spend(TICK);
		}
		return true;
	}

    // 处理开枪时的后坐力值增加（无需升级数据，由调用方动态传入最大上限）
    public void increaseRecoil(float amount, float maxLimit) {
        // Capped at maxLimit. If recoil is already above the new limit, it is lowered to that
        // limit. Example: recoil 18 plus 5 with a limit of 20 gives 20.
        currentRecoil = Math.min(currentRecoil + amount, maxLimit);

        // 开枪属于行动，推迟衰减直至下回合
        postpone(TICK);
    }

    @Override
    public float modifyFirearmSpreadAngle(Hero hero, Firearm firearm, float currentAngle) {
        // The whole recoil value is added to the angle as it is.
        return currentAngle + currentRecoil;
    }

    @Override
    public int icon() {
        return 2;
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 34);
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        // 当处于英雄拥有枪械时，动态展示过热惩罚和武器最大散射角
        if (target instanceof Hero) {
            Hero hero = (Hero) target;
            if (hero.belongings.weapon() instanceof Firearm) {
                Firearm firearm = (Firearm) hero.belongings.weapon();
                // The maximum angle is only worked out for display and goes through the same hook
                // as other spread adjustments.
                float maxAngle = firearm.maxSpreadAngle;
                // 让平台能调整武器的最大散射角
                maxAngle = GameHooks.triggerFirearmMaxSpreadAngle(hero, firearm, maxAngle);
                return Messages.get(this, "desc", String.format("%.1f", currentRecoil), String.format("%.1f", maxAngle));
            }
        }
        
        // 如果手里不是枪械，退化为只显示当前过热
        return Messages.get(this, "desc_short", String.format("%.1f", currentRecoil));
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(RECOIL, currentRecoil);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // There is no fallback when the key is missing, unlike in MovementPenalty.
        currentRecoil = bundle.getFloat(RECOIL);
    }
}
