/*
 * When a kill is credited to a gun or a thrown weapon, gives the hero RapidReactionBuff for two
 * turns; other kill sources do nothing. The buff is a stat provider that adds a ×2 multiplier to
 * the action time scale of the character it sits on.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;

/**
 * Finishing Shot — 终结狙击
 *
 * 使用枪械或投掷武器击杀敌人时，获得持续2回合的「快速反应」buff。
 */
public class FinishingShotTrait extends Trait implements CombatHook {

	@Override
	public int icon() {
		return 22;
	}

	@Override
	public void onEnemyKilled(Hero hero, Char victim, Object cause, GameHooks.KillSource source) {
		if (isActive() && hero != null) {
			if (source != GameHooks.KillSource.HERO_GUN && source != GameHooks.KillSource.HERO_MISSILE) return;
			// prolong rather than affect, so repeated kills refresh the timer instead of stacking
			// a second buff.
			Buff.prolong(hero, RapidReactionBuff.class, 2f);
			// The popup needs a sprite, but the sound plays either way.
			if (hero.sprite != null) pop(hero);
			Sample.INSTANCE.play("sounds/alert.mp3");
		}
	}

	/**
	 * 快速反应 buff — 行动时间倍率 ×2
	 */
	public static class RapidReactionBuff extends FlavourBuff implements StatProvider {

		@Override
		public int icon() {
			return 41;
		}

		@Override
		public void tintIcon(Image icon) {
			// Draws frame 41 from the new buffs sheet, matching icon().
			NewBuffsSpriteSheet.applyIcon(icon, 41);
		}

		// ── StatProvider 实现 ───────────────────────────────────────
		@Override
		public void contributeStats(Char ch, StatType type, StatAccumulator out) {
			// Answers only ACTION_TIME_SCALE queries, and only for the character carrying the
			// buff.
			if (type == StatType.ACTION_TIME_SCALE && ch == target) {
				out.addMultiplier(this, "RapidReaction", 2f);
			}
		}
	}
}
