package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.InnerArmor;

/**
 * 이너아머 계산 결과를 수정하는 훅.
 * DR 계산과 데미지 적용 후에 개입 가능.
 */
public interface InnerArmorHook extends GameHook {

    /**
     * 이너아머가 적용하려는 DR 보정값 수정.
     *
     * @param hero 이너아머 장비 중인 히어로
     * @param attacker 공격자
     * @param damageType 방어하려는 데미지 타입
     * @param currentDR 현재 계산된 DR 값
     * @return 최종 DR 값
     */
    default int modifyInnerArmorDR(Hero hero,
                                   Char attacker,
                                   InnerArmor.DamageType damageType,
                                   int currentDR) {
        // By default DR passes through unchanged, so hooks that only need onInnerArmorTakeDamage
        // can leave this alone. The return value replaces the DR, so an override returns the total
        // rather than a bonus.
        return currentDR;
    }

    /**
     * 데미지 적용 후 처리.
     *
     * @param hero 이너아머 장비 중인 히어로
     * @param attacker 공격자
     * @param damageType 방어한 데미지 타입
     * @param damage 방어가 적용된 데미지 양
     */
    default void onInnerArmorTakeDamage(Hero hero,
                                        Char attacker,
                                        InnerArmor.DamageType damageType,
                                        int damage) {
    }
}
