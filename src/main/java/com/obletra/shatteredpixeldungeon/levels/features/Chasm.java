package com.obletra.shatteredpixeldungeon.levels.features;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfFeatherFall;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.watabou.utils.Random;

/**
 * Falling into a chasm: the hero drops to the floor below, takes damage on landing and bleeds; a
 * mob that falls is gone. An instance is the damage source of the landing.
 */
public class Chasm {

	public static void heroFall( int pos ) {
		Hero hero = Dungeon.hero;
		if (Dungeon.level.interceptHeroChasmFall( hero, pos )) {
			return;
		}
		hero.interrupt();
		Dungeon.fall( hero );
	}

	/** Damage of the landing, called once the hero is on the floor below. */
	public static void heroLand() {
		Hero hero = Dungeon.hero;
		ElixirOfFeatherFall.FeatherBuff feather = hero.buff( ElixirOfFeatherFall.FeatherBuff.class );
		if (feather != null) {
			feather.processFall();
			return;
		}
		hero.damage( Math.max( 1, Random.NormalIntRange( hero.HT / 10, hero.HT / 5 ) ), new Chasm() );
		if (!hero.isAlive()) {
			Dungeon.fail( Chasm.class );
			return;
		}
		// the fall also leaves the hero bleeding
		int bleed = GameHooks.triggerBleedFallDamage( hero, Math.max( 1, hero.HT / 20 ) );
		if (bleed > 0) {
			Buff.affect( hero, Bleeding.class ).set( bleed );
		}
	}

	public static void mobFall( Mob mob ) {
		if (mob.isAlive()) {
			mob.die( Chasm.class );
		}
	}
}
