/*
 * Shortens weapon charge time by half a second. On a hit while the hero has ChargedBuff, it rolls
 * a 25% chance for 1.5× damage. The roll lives in one private method, shared by the hit hook and
 * by a static entry point for callers that only hold a Hero. A successful crit plays a sound and
 * is broadcast through GameHooks.triggerHeroCrit.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.ChargedBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

/**
 * Deft Bowstring — 引弦
 *
 * 充能时间 -0.5s +25% 蓄力暴击率
 *
 * 暴击统一走 GameHooks.triggerHeroCrit 派发给 CombatHook
 */
public class DeftBowstringTrait extends Trait implements CombatHook {

	@Override
	public int icon() {
		return 23;
	}

	@Override
	public float modifyWeaponChargeTime(Hero hero, Weapon weapon, float chargeTime) {
		if (isActive() && hero != null) {
			// The floor is 0.1: a charge time of 2.0 becomes 1.5, while 0.4 would drop to -0.1, so
			// 0.1 is returned.
			return Math.max(0.1f, chargeTime - 0.5f);
		}
		return chargeTime;
	}

	@Override
	public int onWeaponHit(Hero hero, Weapon weapon, Char defender, int damage, boolean isRanged) {
		if (isActive() && hero != null && defender != null) {
			// Only hits landed while ChargedBuff is present roll for a crit; isRanged is not
			// consulted.
			if (hero.buff(ChargedBuff.class) != null) {
				return critRoll(hero, defender, damage);
			}
		}
		return damage;
	}

	/**
	 * 25% 蓄力暴击（×1.5）— 统一走 GameHooks.triggerHeroCrit 派发给 CombatHook
	 */
	private int critRoll(Hero hero, Char defender, int damage) {
		if (Random.Float() < 0.25f) {
			// Rounds to the nearest integer: 7 damage gives 10.5, which becomes 11.
			damage = Math.round(damage * 1.5f);
			if (hero.sprite != null) {
				popThrottled(hero);
			}
			Sample.INSTANCE.play("sounds/hit_strong.mp3");
			GameHooks.triggerHeroCrit(hero, defender);
		}
		return damage;
	}

	/**
	 * 处理 DeftBowstring 蓄力暴击骰（英雄未持有或未激活本性状时原样返回伤害）
	 */
	public static int rollChargedCrit(Hero hero, Char defender, int damage) {
		if (hero == null) return damage;
		// Uses the hero's own trait instance, so the static path honours the same active flag as
		// the hook path.
		DeftBowstringTrait t = getTrait(hero, DeftBowstringTrait.class);
		if (t == null || !t.isActive()) return damage;
		return t.critRoll(hero, defender, damage);
	}
}
