/*
 * When the hero dodges an attack from a living, adjacent attacker, the hero strikes back at once,
 * unless paralysed or under MagicalSleep. The countering flag stays set for the whole counter
 * attack, so any dodge reported inside it is ignored. The finally block clears the flag even if
 * the attack throws.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicalSleep;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.watabou.noosa.audio.Sample;

/**
 * Foresight Counter — 识破反击
 *
 * 英雄完成闪避时，若攻击者相邻，立即对其执行一次反击。
 *
 * 限制：
 *   - 反击不会递归触发
 *   - 被麻痹/睡眠时不触发
 */
public class ForesightCounterTrait extends Trait implements CombatHook {

	/**
	 * Not saved; true only while performCounterAttack is running.
	 */
	private boolean countering = false;  // 防递归标志

	@Override
	public int icon() {
		return 18;
	}

	@Override
	public void onHeroDodge(Hero hero, Char attacker) {
		if (!isActive() || hero == null || attacker == null) return;
		if (!attacker.isAlive()) return;
		if (countering) return;   // 防递归

		// 麻痹或睡眠时不触发
		if (hero.paralysed > 0) return;
		if (hero.buff(MagicalSleep.class) != null) return;

		// 必须相邻
		if (Dungeon.level != null && Dungeon.level.adjacent(hero.pos, attacker.pos)) {
			performCounterAttack(hero, attacker);
		}
	}

	/**
	 * 同步执行一次反击。
	 * 借助 Char.attack(enemy, dmgMulti, dmgBonus, accMulti) 重载直接触发攻击。
	 */
	private void performCounterAttack(Hero hero, Char attacker) {
		countering = true;
		try {
			if (hero.sprite != null) {
				pop(hero);
			}
			Sample.INSTANCE.play("sounds/hit_slash.mp3");
			// A damage multiplier of 1 and a bonus of 0 keep normal damage, while accuracy is
			// multiplied by 1000 so the counter strongly favours hitting.
			hero.attack(attacker, 1f, 0, 1000f);
		} finally {
			countering = false;
		}
	}
}
