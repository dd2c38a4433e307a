/*
 * Weapon enchantment that, on a level-scaled chance, deals 40% of the hit's damage to each living,
 * differently aligned character around the defender, other than the attacker. It then draws
 * lightning arcs from the defender to them. The hit's own damage is returned unchanged.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.enchantments;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.Lightning;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

/** Arcs lightning from the target to the characters around it. */
public class Shocking extends Weapon.Enchantment {

	private static ItemSprite.Glowing WHITE = new ItemSprite.Glowing(0xFFFFFF, 0.5f);

	@Override
	public int proc(Weapon weapon, Char attacker, Char defender, int damage) {
		int level = Math.max(0, weapon.buffedLvl());

		// lvl 0 - 25%
		// lvl 1 - 40%
		// lvl 2 - 50%
		float procChance = (level + 1f) / (level + 4f) * procChanceMultiplier(attacker);
		if (Random.Float() < procChance) {

			// The multiplier only rises above 1 if procChanceMultiplier pushes procChance past 1.
			// A chance of 1.5 would make each arc deal 60% of the hit.
			float powerMulti = Math.max(1f, procChance);

			ArrayList<Lightning.Arc> arcs = new ArrayList<>();
			// Each neighbour is checked on its own, so the arc damage lands once per qualifying
			// character. With damage 10, each takes round(4.0) = 4.
			for (int n : PathFinder.NEIGHBOURS8) {
				Char ch = Actor.findChar(defender.pos + n);
				if (ch != null && ch != attacker && ch.isAlive()
						&& ch.alignment != attacker.alignment) {
					ch.damage(Math.round(damage * 0.4f * powerMulti), this);
					// Damage is applied even when a sprite is missing; only the arc drawing is
					// skipped.
					if (ch.sprite != null && defender.sprite != null) {
						arcs.add(new Lightning.Arc(defender.sprite.center(), ch.sprite.center()));
					}
				}
			}

			// The lightning is drawn only if at least one arc was made and the defender's cell is
			// in the hero's view.
			if (!arcs.isEmpty() && Dungeon.level.heroFOV[defender.pos]) {
				defender.sprite.parent.addToFront(new Lightning(arcs, null));
			}
		}

		return damage;
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return WHITE;
	}
}
