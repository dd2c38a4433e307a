/*
 * On each kill reported through the combat hook, may drop one extra mystery meat on the victim's
 * cell, but only for mobs whose own loot is meat.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.food.MysteryMeat;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.watabou.utils.Random;

public class SkinningKnife extends Relic implements CombatHook {

	public static final float CHANCE = 0.25f;

	{ image = 4; }

	// True when the loot a mob drops is meat.
	static boolean dropsMeat(Object loot) {
		if (loot instanceof MysteryMeat) return true;
		// Loot may be given as an item instance or as a class, so a class counts when it is
		// MysteryMeat or a subtype.
		return loot instanceof Class && MysteryMeat.class.isAssignableFrom((Class<?>) loot);
	}

	@Override
	public void onEnemyKilled(Hero hero, Char victim, Object cause, GameHooks.KillSource source) {
		if (!(victim instanceof Mob) || Dungeon.level == null) return;
		// only mobs that drop meat can yield an extra piece.
		if (!dropsMeat(((Mob) victim).lootType())) return;
		// Random.Float() falls in [0, 1), so only draws below 0.25 continue, which gives a 25%
		// chance.
		if (Random.Float() >= CHANCE) return;
		Heap h = Dungeon.level.drop(new MysteryMeat(), victim.pos);
		// The drop animation plays only when the heap has a sprite.
		if (h != null && h.sprite != null) h.sprite.drop();
	}
}
