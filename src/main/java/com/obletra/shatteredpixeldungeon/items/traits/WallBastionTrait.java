package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

/**
 * 墙护 (wall bastion): with a wall behind the hero (seen from the attacker)
 * an incoming hit deals -25% damage, and an adjacent attacker has a 35%
 * chance to be struck back on a scheduled counter.
 */
public class WallBastionTrait extends Trait implements CombatHook {

	@Override
	public int icon() { return 20; }

	/**
	 * Per trait instance; at most one counter can be pending at a time.
	 */
	private boolean countering = false;

	@Override
	public int onHeroDefend(Hero hero, Char attacker, int damage) {
		if (!isActive() || damage <= 0 || hero == null || attacker == null || Dungeon.level == null) return damage;
		int w = Dungeon.level.width();
		// 以「攻击者→勇者」方向外推一格，看有没有墙挡住那条打击线
		int hx = hero.pos % w, hy = hero.pos / w;
		int ax = attacker.pos % w, ay = attacker.pos / w;
		int backX = hx + Integer.signum(hx - ax);
		// signum gives only the direction, so a distant attacker still tests just the one cell
		// behind the hero.
		int backY = hy + Integer.signum(hy - ay);
		int backCell = backY * w + backX;
		if (!Dungeon.level.insideMap(backCell)) return damage;
		boolean wall = Dungeon.level.map[backCell] == com.obletra.shatteredpixeldungeon.levels.Terrain.WALL
				|| Dungeon.level.map[backCell] == com.obletra.shatteredpixeldungeon.levels.Terrain.WALL_DECO
				|| Dungeon.level.solid[backCell];
		if (wall) {
			// Example: 10 damage becomes 8, since 7.5 rounds up.
			damage = Math.round(damage * 0.75f);
			if (hero.sprite != null) pop(hero);
			// Counter only when the attacker is still adjacent and no counter
			// is already pending.
			if (Dungeon.level.adjacent(hero.pos, attacker.pos) && attacker.isAlive()
					&& !countering && Random.Float() < 0.35f) {
				scheduleCounter(hero, attacker);
			}
		}
		return damage;
	}

	private void scheduleCounter(final Hero hero, final Char attacker) {
		countering = true;
		Actor.add(new Actor() {
			{ actPriority = 100; }
			@Override
			protected boolean act() {
				// Removed first so the counter acts only once.
				Actor.remove(this);
				try {
					// Re-checked because either side may have died or moved since the counter was
					// scheduled.
					if (hero.isAlive() && attacker.isAlive()
							&& Dungeon.level.adjacent(hero.pos, attacker.pos)) {
						Sample.INSTANCE.play("sounds/hit_parry.mp3");
						hero.attack(attacker, 1f, 0, 1000f);
					}
				} finally {
					// Cleared in finally so a failed attack cannot block all later counters.
					countering = false;
				}
				return true;
			}
		});
	}
}
