/*
 * Lets the hero survive one death by sacrificing an ally. When the combat hook reports the hero's
 * death, and the trait is active and unused, it picks the nearest living, visible, non-NPC allied
 * mob. It kills that mob and sets the hero's HP from the sacrifice. The one-shot flag is saved and
 * restored with the trait, so the charge stays spent across saves, and the description shows
 * whether it is spent.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.NPC;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

/**
 * トレイト「魂核・代身」
 * 視界内に味方がいる時に一度だけ死を回避し、最も近い味方を犠牲にしてHPを回復する。
 */
public class SoulcoreScapegoatTrait extends Trait implements CombatHook {

	/**
	 * Only a bundle restore sets this back to false, so the revival fires at most once for each
	 * trait instance.
	 */
	private boolean used = false;

	private static final String USED = "used";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(USED, used);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		used = bundle.getBoolean(USED);
	}

	@Override
	public int icon() {
		return 37;
	}

	@Override
	public String traitDesc() {
		return Messages.get(this, "desc",
				Messages.get(this, used ? "status_used" : "status_ready"));
	}

	@Override
	public boolean onCharDie(Char ch, Object cause) {
		// Only the hero's own death is intercepted; returning false lets the death go ahead
		// unchanged.
		if (!isActive() || used || ch != Dungeon.hero || Dungeon.level == null) return false;

		Hero hero = (Hero) ch;

		// 視界内に味方がいるかチェック（プレイヤー以外の同陣営ユニット）
		Mob nearestAlly = null;
		// The strict less-than below keeps the first ally found at a tied distance, so the order
		// of level.mobs breaks ties.
		int minDist = Integer.MAX_VALUE;

		for (Mob m : Dungeon.level.mobs) {
			if (m != null && m.isAlive() && m.alignment == Char.Alignment.ALLY
					&& hero.fieldOfView != null && hero.fieldOfView[m.pos]
					&& !(m instanceof NPC)) {
				int d = Dungeon.level.distance(hero.pos, m.pos);
				if (d < minDist) {
					minDist = d;
					nearestAlly = m;
				}
			}
		}

		// Example: with hero HT 50, round(15.0) gives 15. An ally at 22 HP makes healAmount 22. HP
		// is capped at HT, so a 70 HP ally leaves the hero at 50 while the popup shows +70.
		if (nearestAlly != null) {
			used = true;

			// 最大HPの30%ヒール（味方のHP以上）
			int healAmount = Math.max(nearestAlly.HP, Math.round(hero.HT * 0.3f));

			// 味方を死亡させる
			nearestAlly.die(this);
			if (nearestAlly.sprite != null) {
				CellEmitter.center(nearestAlly.pos)
						.burst(Speck.factory(2), 10);
				nearestAlly.sprite.killAndErase();
			}

			// ヒール適用
			hero.HP = Math.min(hero.HT, healAmount);
			if (hero.sprite != null) {
				hero.sprite.emitter().burst(Speck.factory(Speck.HEALING), 10);
				pop(hero);
				hero.sprite.showStatus(CharSprite.POSITIVE, "+" + healAmount);
			}

			Sample.INSTANCE.play(Assets.Sounds.TELEPORT);
			Sample.INSTANCE.play(Assets.Sounds.BEACON);

			return true; // 死を回避
		}

		return false;
	}
}
