package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivPendulumMarkFx;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;

/**
 * 钟摆印记：持有 T3_A 天赋的英雄对带有此印记的目标的攻击必定命中，
 * 且伤害 ×(1.05 + 0.1 × talentPoints)，结算后印记立即 detach。
 * <p>
 * 视觉：{@link #fx} 挂载 {@link EivPendulumMarkFx}，被消耗时触发碎裂效果。
 */
public class PendulumMark extends FlavourBuff {

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	/** 持续回合数。 */
	public static final float DURATION = 4f;

	/**
	 * 当前持有的 fx 句柄。
	 * <p>
	 * fx 创建逻辑委托给 {@link #ensureFx()}，在以下两个时机都调用它：
	 * <ul>
	 *   <li>{@link #fx(boolean)} 被调用时</li>
	 *   <li>{@link #consumeDamageBonus}（被攻击消耗时）</li>
	 * </ul>
	 */
	private transient EivPendulumMarkFx activeFx;

	/**
	 * 确保 fx 存在并已绑定：如果 {@link #activeFx} 已挂且仍存活，就什么也不做；
	 * 否则尝试挂一枚新的。
	 */
	private void ensureFx() {
		// Gdx.files 为空时（无图形环境）直接跳过
		if (Gdx.files == null || target == null) return;
		// A live fx handle is reused; a missing or finished one is replaced. The handle is
		// transient, so after loading it is rebuilt here.
		if (activeFx == null || !activeFx.isVisualAlive()) {
			activeFx = EivPendulumMarkFx.attachTo(target);
		}
	}

	/**
	 * 判断给定 hero 对 target 的当前攻击是否应强制命中：
	 * hero 持有 T3_A、target 身上有 PendulumMark buff。
	 */
	public static boolean isGuaranteedHit(Hero hero, Char target) {
		// Requires both the T3_A talent and the mark; a null hero or target never hits
		// automatically.
		if (hero == null || target == null) return false;
		if (!hero.hasTalent(Talent.EIV_T3_A)) return false;
		return target.buff(PendulumMark.class) != null;
	}

	/**
	 * 在给定基础伤害上结算钟摆印记：若 target 带有 PendulumMark，乘以 {@code 1.05 + 0.1 × talentPoints}，
	 * 并立即 detach（一次性）。返回可能被修改后的伤害；无印记或未点 T3_A 时返回原伤害。
	 */
	public static int consumeDamageBonus(Hero hero, Char target, int damage) {
		if (hero == null || target == null) return damage;
		if (!hero.hasTalent(Talent.EIV_T3_A)) return damage;
		PendulumMark mark = target.buff(PendulumMark.class);
		if (mark == null) return damage;
		// For example, 2 talent points give ×1.25, so 10 damage becomes 12.5 and rounds to 13.
		float mult = 1.05f + 0.1f * hero.pointsInTalent(Talent.EIV_T3_A);
		// 触发碎裂特效后释放 fx 句柄
		if (Gdx.files != null) {
			// ensureFx runs first so the shatter still plays when the handle was lost, for example
			// after loading. The handle is cleared so fx(false) during detach does not dismiss it.
			mark.ensureFx();
			if (mark.activeFx != null) {
				mark.activeFx.triggerShatter();
				mark.activeFx = null;
			}
		}
		// The mark is single-use: it is removed on the first bonus applied.
		mark.detach();
		return Math.round(damage * mult);
	}

	/**
	 * 挂载时主动创建 fx；脱落/过期时停掉 fx。
	 */
	@Override
	public void fx(boolean on) {
		// Gdx.files 为空时（无图形环境）直接跳过
		if (Gdx.files == null) return;
		if (on) {
			ensureFx();
		} else if (activeFx != null) {
			// Clearing the handle makes a later fx(true) attach a fresh effect.
			activeFx.dismissQuietly();
			activeFx = null;
		}
	}

	@Override
	public int icon() {
		return 7;
	}

	@Override
	public void tintIcon(Image icon) {
		NewBuffsSpriteSheet.applyIcon(icon, 73);
	}

	@Override
	public float iconFadePercent() {
		// Fades from 1 toward 0 as the 4 turns run out, never below 0.
		return Math.max(0, (DURATION - visualcooldown()) / DURATION);
	}

	@Override
	public String toString() {
		return Messages.get(this, "name");
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc", dispTurns());
	}
}
