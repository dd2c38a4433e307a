/*
 * Declares an innate trait with a localized name and description and no effect of its own. Other
 * code checks for it through the static has helper, which returns false for a null hero and tests
 * presence only, not the active flag.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Fog Stalker — 迷雾行者
 *
 * 本类仅定义身份，不直接修改数值。
 */
public class FogStalkerTrait extends Trait {

	@Override
	public boolean innate() { return true; }  // 固有，无法丢弃

	@Override
	public int icon() {
		return 44;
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
	 * 便利方法：判断英雄是否拥有此性状
	 */
	public static boolean has(Hero hero) {
		return hero != null && Trait.hasTrait(hero, FogStalkerTrait.class);
	}
}
