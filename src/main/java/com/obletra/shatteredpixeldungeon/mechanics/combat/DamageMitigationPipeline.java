/*
 * Runs incoming damage on a Char through a fixed order and mutates the target along the way. Hook
 * shields, ShieldBuffs and the FrostBarrier come first, all skipped for Hunger. Then come the
 * final-damage hook, extra HP, the HP-damage hook, the HP-loss cap, HP subtraction and the
 * minimum-HP clamp. The amounts from each stage come back in a MitigationResult.
 */
package com.obletra.shatteredpixeldungeon.mechanics.combat;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.buffs.ShieldBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.CrochetBloodLock;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.FrostBarrier;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;

/**
 * 伤害减免 + HP 损失计算共享管线。
 */
public final class DamageMitigationPipeline {
	private DamageMitigationPipeline() {}

	public static final class MitigationResult {
		public final int remainingDmg;
		public final int shielded;
		public final int extraLost;
		public final int hpBeforeLoss;
		public final int minHP;

		public MitigationResult(int remainingDmg, int shielded, int extraLost, int hpBeforeLoss, int minHP) {
			this.remainingDmg = remainingDmg;
			this.shielded = shielded;
			this.extraLost = extraLost;
			this.hpBeforeLoss = hpBeforeLoss;
			this.minHP = minHP;
		}
	}

	public static MitigationResult applyMitigationAndHpLoss(Char target, Object src, int dmg) {
		// Starts as the full damage; subtracting what remains later leaves the absorbed amount,
		// e.g. 10 in, 4 left, shielded 6.
		int shielded = dmg;
		FrostBarrier fb = target.buff(FrostBarrier.class);
		if (!(src instanceof Hunger)) {
			// 钩子护罩先于 ShieldBuff 吸收
			dmg = GameHooks.triggerShieldAbsorption(target, src, dmg);
			for (ShieldBuff s : target.buffs(ShieldBuff.class)) {
				dmg = s.absorbDamage(dmg);
				// Once fully absorbed, later ShieldBuffs are left untouched.
				if (dmg == 0) break;
			}
			// The frost barrier absorbs last, only if damage remains.
			if (dmg > 0 && fb != null) {
				dmg = fb.absorbDamage(dmg, src);
			}
		}
		shielded -= dmg;
		// 被护罩吸收的部分触发霜障反冷
		if (fb != null && shielded > 0) {
			// The chill counts everything absorbed, including hook and ShieldBuff absorption, not
			// just the barrier's share.
			fb.reflectChill(shielded, src);
		}

		dmg = GameHooks.triggerFinalDamage(target, src, dmg);

		int extraLost = 0;
		if (dmg > 0 && target.extraHP > 0) {
			// Extra HP soaks damage before real HP: 8 damage with 3 extra HP gives extraLost 3 and
			// 5 left.
			extraLost = Math.min(dmg, target.extraHP);
			target.reduceExtraHP(extraLost);
			dmg -= extraLost;
		}

		dmg = GameHooks.triggerModifyHPDamage(target, src, dmg);

		// HP 损失上限
		dmg = target.applyCapHPLoss(dmg, src);

		// Taken after the cap, so hpBeforeLoss minus remainingDmg is the HP before any clamp.
		int hpBeforeLoss = target.HP;
		target.HP -= dmg;

		// 最低 HP 钩子：HP 跌破下限时钳回
		int minHP = GameHooks.triggerMinHP(target);
		// Clamps only targets that were alive before the hit; remainingDmg still reports the
		// unclamped loss.
		if (minHP > 0 && hpBeforeLoss > 0 && target.HP < minHP) {
			target.HP = minHP;
			// HP 未真正降到 0，保命特效由此处触发
			CrochetBloodLock bloodLock = target.buff(CrochetBloodLock.class);
			if (bloodLock != null) bloodLock.triggerLethalSaveFx();
		}

		return new MitigationResult(dmg, shielded, extraLost, hpBeforeLoss, minHP);
	}
}
