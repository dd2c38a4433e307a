/*
 * Defines a piercing blade card with range 6 and damage of 2 to 5 plus its level. Its description
 * and its cast action read the same level-indexed chance table, so the percentage shown to the
 * player matches the roll. Each cast either adds 0.33 to the shared cast delay or, when the roll
 * succeeds, adds nothing and flashes a status message over the hero.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Random;

public class BladeSpellCard extends SpellCard {
	{
		image = 4;
		// Piercing damage.
		currentDamageType = "PIERCE_TYPE";
	}
	@Override
	public String desc() {
		int[] chances = {10, 20, 30, 30};
		// Levels above 3 are clamped to the last entry, so a level 5 card reads index 3 and shows
		// 30.
		int chance = chances[Math.min(level(), 3)];
		return danmakuDesc("0.33", 6, txt("effect", chance));
	}

	// Flat 2-5 pierce, scaling with card level.
	@Override
	public int minDamage() {
		return 2 + level();
	}

	@Override
	public int maxDamage() {
		return 5 + level();
	}

	@Override
	public DanmakuShotStyle shotStyle() {
		return DanmakuShotStyle.BLADE;
	}

	@Override
	public int range() {
		return 6;
	}

	@Override
	public void styleProjectile(DanmakuProjectile projectile) {
		// The trail is turned off, leaving the afterimage as the shot's only visual effect.
		projectile.afterimage = true;
		projectile.trail = false;
	}

	@Override
	public SpellAction getAction() {
		return new SpellAction() {
			@Override
			public void execute(CastContext ctx) {
				// A level-based chance to cast without adding delay
				int[] chances = {10, 20, 30, 30};
				int chance = chances[Math.min(BladeSpellCard.this.level(), 3)];
				// Random.Int(100) yields 0 to 99, so with chance 20, rolls 0 to 19 (20 in 100)
				// skip the delay and the other 80 add 0.33.
				if (Random.Int(100) >= chance) {
					ctx.totalDelay += 0.33f;
				} else {
					// The status text is shown only when the hero and its sprite exist, but the
					// delay is skipped either way.
					if (Dungeon.hero != null && Dungeon.hero.sprite != null) {
						Dungeon.hero.sprite.showStatus(0x00FF00, Messages.get(BladeSpellCard.class, "instant"));
					}
				}
			}
		};
	}
}
