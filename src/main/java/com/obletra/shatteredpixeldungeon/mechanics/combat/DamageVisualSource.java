/*
 * Lets a damage source set its own floating icon and status color.
 */
package com.obletra.shatteredpixeldungeon.mechanics.combat;

/**
 * 受伤飘字来源扩展：实现本接口可指定飘字图标与状态色。
 * 状态色 0xFF0000（默认）按普通伤害分类定色。
 */
public interface DamageVisualSource {
	int damageFloatingIcon();

	default int damageStatusColor() { return 0xFF0000; }
}
