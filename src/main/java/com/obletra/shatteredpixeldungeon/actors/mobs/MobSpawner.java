/*
 * Adds one wandering enemy to the current floor every 50 time units, and gives the shuffled,
 * weighted lists of mob classes for each depth and branch. act goes ahead only when there is a
 * level and a living hero, the floor is not a boss floor, and the counted enemies are below
 * limit(). It then asks the level for a mob and a respawn cell, and adds the mob to the scene only
 * if that cell is at least 4 away from the hero. getMobRotation chooses a table by Dungeon.branch
 * and depth, and uses the forest table in every other case.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Dandelion;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Mole;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Treant;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Vine;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ChandelierSpider;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.DialBallista;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.HourglassGolem;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ShieldGuard;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.SpiritDoll;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.JungleMobs;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The level's respawner: now and then it brings a new wandering mob onto the floor while the
 * floor holds fewer enemies than its limit. Also holds the spawn tables per depth and branch.
 */
public class MobSpawner extends Actor {

	/**
	 * Delay between spawn attempts. act spends it whether or not a mob was added, so there is one
	 * attempt every 50 time units.
	 */
	private static final float TIME_TO_RESPAWN = 50;

	{
		// Uses the buff action priority, which the actor scheduler reads when it orders actors
		// that act at the same time.
		actPriority = BUFF_PRIO;
	}

	@Override
	protected boolean act() {
		// Boss floors hold only their own fight.
		if (Dungeon.level != null && Dungeon.hero != null && Dungeon.hero.isAlive()
				&& !Dungeon.bossLevel() && enemyCount() < limit()) {
			Mob mob = Dungeon.level.createMob();
			// createMob may return null; that attempt is skipped and retried after the next delay.
			if (mob != null) {
				mob.state = mob.WANDERING;
				// randomRespawnCell returns -1 when no cell is found. A mob that fails either
				// check below is dropped and never added.
				mob.pos = Dungeon.level.randomRespawnCell( mob );
				// Never right next to the hero.
				if (mob.pos != -1 && Dungeon.level.distance( Dungeon.hero.pos, mob.pos ) >= 4) {
					GameScene.add( mob );
				}
			}
		}
		// Reschedules itself; returning true tells the scheduler this actor has finished its turn.
		spend( TIME_TO_RESPAWN );
		return true;
	}

	/**
	 * Counts only ENEMY-aligned mobs with a positive spawning weight. Allies, neutrals and mobs
	 * with zero or negative weight do not hold back respawns.
	 */
	private static int enemyCount() {
		int n = 0;
		for (Mob m : Dungeon.level.mobs) {
			if (m.alignment == Char.Alignment.ENEMY && !(m.spawningWeight() <= 0)) n++;
		}
		return n;
	}

	private static int limit() {
		// Rises by one every two floors and stops at 10: depth 1 gives 4, depth 5 gives 6, and
		// depth 12 or deeper gives 10.
		return Math.min( 10, 4 + Dungeon.depth / 2 );
	}

	/**
	 * The classes to draw mobs from on a floor, in a random order; repeated entries are likelier.
	 * Branch 2 is the forest (1-4), the jungle (6-9) and the clock tower (11-14).
	 */
	public static ArrayList<Class<? extends Mob>> getMobRotation( int depth ) {
		ArrayList<Class<? extends Mob>> list;
		// Only branch 2 uses the jungle and clock tower tables. Every other branch, and branch 2
		// at depths 1-5, 10 or past 14, gets the forest table.
		if (Dungeon.branch == 2 && depth >= 6 && depth <= 9) {
			list = JungleMobs.rotation( depth );
		} else if (Dungeon.branch == 2 && depth >= 11 && depth <= 14) {
			list = clockTower( depth );
		} else {
			list = forest( depth );
		}
		// forest and clockTower build a new list on each call, so shuffling in place never changes
		// their tables.
		Random.shuffle( list );
		return list;
	}

	private static ArrayList<Class<? extends Mob>> forest( int depth ) {
		// Repeated entries set the odds. On depth 1, three of the four entries are Mole, so a
		// uniform pick gives Mole 75% and Dandelion 25%.
		switch (depth) {
			case 1:
				return new ArrayList<>( Arrays.asList(
						Mole.class, Mole.class, Mole.class, Dandelion.class ) );
			case 2:
				return new ArrayList<>( Arrays.asList(
						Mole.class, Mole.class, Dandelion.class, Dandelion.class, Vine.class ) );
			case 3:
				return new ArrayList<>( Arrays.asList(
						Mole.class, Dandelion.class, Dandelion.class, Vine.class, Treant.class ) );
			case 4:
			// Depth 4 and every depth without its own case, such as 5 or 10, share this table.
			default:
				return new ArrayList<>( Arrays.asList(
						Mole.class, Dandelion.class, Vine.class, Treant.class, Treant.class ) );
		}
	}

	private static ArrayList<Class<? extends Mob>> clockTower( int depth ) {
		switch (depth) {
			case 11:
				return new ArrayList<>( Arrays.asList(
						ShieldGuard.class, ShieldGuard.class, SpiritDoll.class, DialBallista.class ) );
			case 12:
				return new ArrayList<>( Arrays.asList(
						ShieldGuard.class, SpiritDoll.class, DialBallista.class, ChandelierSpider.class ) );
			case 13:
				return new ArrayList<>( Arrays.asList(
						ShieldGuard.class, SpiritDoll.class, DialBallista.class,
						ChandelierSpider.class, HourglassGolem.class ) );
			case 14:
			// Depth 14 and any depth without its own case share this table, but getMobRotation
			// only sends depths 11-14 here.
			default:
				return new ArrayList<>( Arrays.asList(
						ShieldGuard.class, SpiritDoll.class, ChandelierSpider.class,
						HourglassGolem.class, HourglassGolem.class ) );
		}
	}
}
