/*
 * Carries one hit to the damage interceptors: the victim and source are fixed at construction,
 * while the damage and the initially null breakdown can be changed.
 */
package com.obletra.shatteredpixeldungeon.mechanics.damagedis;

import com.obletra.shatteredpixeldungeon.actors.Char;

/**
 * 伤害包：记录受害者、伤害来源与伤害值。
 */
public class DamageParcel {
	public final Char victim;
	public final Object source;
	public int damage;
	public DamageBreakdown breakdown = null;

	public DamageParcel(Char victim, Object source, int damage) {
		this.victim = victim;
		this.source = source;
		this.damage = damage;
	}
}
