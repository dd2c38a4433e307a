/*
 * Declares an innate trait whose name and description come from message keys. Its skillBonus gives
 * any hero holding it one extra skill point for every five hero levels.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * 唯一核心性状 Ψ神性Ψ
 *
 * 升级时获得额外的技能点球数（每5级 +1 球技能点）。
 *
 * 设计说明：
 * - 始终激活（innate），不可丢弃 / 替换
 */
public class DivinityTrait extends Trait {

	@Override
	public boolean innate() { return true; }  // 固有，不可移除

	@Override
	public int icon() {
		return 49;
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public String traitDesc() {
		return Messages.get(this, "desc");
	}

	/**
	 * 每5级额外 +1 球节点（供技能树判定调用）
	 */
	public static int skillBonus(Hero hero) {
		if (hero == null) return 0;
		if (!hasTrait(hero, DivinityTrait.class)) return 0;
		// Integer division, so level 14 gives 2 and level 4 gives 0; presence alone counts here,
		// and the active flag is not checked.
		return hero.lvl / 5;
	}
}
