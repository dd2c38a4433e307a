/*
 * On a kill credited to a hero wand, adds one charge to each other carried wand below its maximum,
 * including a wand inside a MagesStaff. If any wand gained charge, it shows status text and a
 * popup, plays a sound and refreshes the quick slot.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.audio.Sample;

/**
 * Energy Siphon — 能量虹吸
 *
 * 使用法杖击杀敌人时，其他未满充能的法杖各恢复1点充能。
 */
public class EnergySiphonTrait extends Trait implements CombatHook {

	@Override
	public int icon() {
		return 31;
	}
	
	@Override
	public void onEnemyKilled(Hero hero, Char victim, Object cause, GameHooks.KillSource source) {
		if (isActive() && hero != null && hero.belongings != null) {
			// Kills from any other source, such as melee, leave wands untouched.
			if (source != GameHooks.KillSource.HERO_WAND) return;
			boolean rechargedAny = false;
			for (Item item : hero.belongings) {
				Wand wand = null;
				if (item instanceof Wand) {
					wand = (Wand) item;
				} else if (item instanceof MagesStaff) {
					wand = ((MagesStaff) item).wand();
				}
				
				// 跳过完成击杀的那根法杖
				if (wand != null && wand != cause && wand.curCharges < wand.maxCharges) {
					wand.curCharges += 1;  // 恢复1点充能
					rechargedAny = true;
				}
			}
			if (rechargedAny) {
				if (hero.sprite != null) {
					hero.sprite.showStatus(0x00FF00, Messages.get(this, "charge_status"));
					pop(hero);
				}
				// 充能音效与快捷栏刷新
				Sample.INSTANCE.play("sounds/chargeup.mp3");
				// Refreshes the quick slot so the new charge counts are shown.
				Item.updateQuickslot();
			}
		}
	}
}
