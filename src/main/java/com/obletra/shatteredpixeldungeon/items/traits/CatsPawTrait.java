/*
 * Intercepts a trap trigger for a hero holding an active trait. It plays a sound, reveals the
 * trap's cell and interrupts the hero, then schedules a one-shot actor that fires the trap one
 * turn later if the trap is still active. Returning true tells the hook caller that this trigger
 * was consumed.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FieldHook;
import com.watabou.noosa.audio.Sample;

/**
 * Cat's Paw — 猫爪陷阱闪避
 *
 * 触发陷阱时拦截：发现该陷阱、打断英雄，并将陷阱效果延迟一回合再触发。
 * 实现：使用 FieldHook 的 onTrapTrigger 接口，在陷阱真正触发前拦截。
 */
public class CatsPawTrait extends Trait implements FieldHook {

	@Override
	public int icon() {
		return 5;
	}

	@Override
	public boolean onTrapTrigger(Hero hero, Trap trap, int cell) {
		// An inactive trait, or a missing hero, trap or level, returns false so the trap triggers
		// normally.
		if (!isActive() || hero == null || trap == null) return false;
		if (Dungeon.level == null) return false;
		
		Sample.INSTANCE.play("sounds/trap.mp3");
		pop(hero);
		
		// 发现该格的陷阱
		Dungeon.level.discover(cell);
		
		// 打断英雄当前的行动
		hero.interrupt();
		
		// 一回合后若陷阱仍处于激活状态则触发
		Actor.addDelayed(new Actor() {
			@Override
			protected boolean act() {
				if (trap.active) {
					trap.trigger();
				}
				// The actor removes itself after its single act, so the delayed trigger runs only
				// once.
				Actor.remove(this);
				return true;
			}
		}, 1f);
		
		return true;   // 返回 true 表示已拦截本次触发
	}
}
