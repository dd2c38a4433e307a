/*
 * Doubles both the element intensity and the layer conversion multipliers whenever
 * GameHooks.isHeroSource accepts the source, for every element; other sources pass through
 * unchanged. Example: a multiplier of 1.5 becomes 3.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.ElementalHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;

/**
 * Elementalist — 元素之力
 *
 * 英雄来源的元素强度转换与层数转换倍率翻倍。
 */
public class ElementalistTrait extends Trait implements ElementalHook {

	@Override
	public int icon() {
		return 14;
	}

	@Override
	public float modifyElementIntensityConversion(Hero hero, String element, Object src, float currentMultiplier) {
		if (GameHooks.isHeroSource(src)) {
			return currentMultiplier * 2f;   // 英雄来源——倍率翻倍
		}
		return currentMultiplier;           // 非英雄来源——不变
	}

	@Override
	public float modifyElementLayerConversion(Hero hero, String element, Object src, float currentMultiplier) {
		if (GameHooks.isHeroSource(src)) {
			return currentMultiplier * 2f;   // 英雄来源——倍率翻倍
		}
		return currentMultiplier;           // 非英雄来源——不变
	}
}
