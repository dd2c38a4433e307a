package com.obletra.shatteredpixeldungeon.items.wands;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.effects.Pushing;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.Door;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

/**
 * A wand of force: the bolt bursts where it lands, hurting everything around and blowing it away
 * from the blast. throwChar is the shared knockback used across the game.
 */
public class WandOfBlastWave extends DamageWand {

	{
		image = ItemSpriteSheet.SOMETHING;
		collisionProperties = Ballistica.PROJECTILE;
	}

	@Override
	public int min(int lvl) {
		return 1 + lvl;
	}

	@Override
	public int max(int lvl) {
		return 3 + 3 * lvl;
	}

	@Override
	public void onZap(Ballistica bolt) {
		Sample.INSTANCE.play(Assets.Sounds.BLAST);

		// Everything next to the blast is hurt and thrown straight away from it.
		for (int offset : PathFinder.NEIGHBOURS8) {
			Char ch = Actor.findChar(bolt.collisionPos + offset);
			if (ch != null) {
				wandProc(ch, chargesPerCast());
				if (ch.alignment != Char.Alignment.ALLY) dealDamage(ch, damageRoll());
				if (ch.pos == bolt.collisionPos + offset && ch.isAlive()) {
					Ballistica trajectory = new Ballistica(ch.pos, ch.pos + offset, Ballistica.MAGIC_BOLT);
					int strength = 1 + Math.round(buffedLvl() / 2f);
					throwChar(ch, trajectory, strength, false, true, this);
				}
			}
		}

		// The one struck directly is pushed along the bolt's path.
		Char ch = Actor.findChar(bolt.collisionPos);
		if (ch != null) {
			wandProc(ch, chargesPerCast());
			dealDamage(ch, damageRoll());
			if (bolt.path.size() > bolt.dist + 1 && ch.pos == bolt.collisionPos && ch.isAlive()) {
				Ballistica trajectory = new Ballistica(ch.pos, bolt.path.get(bolt.dist + 1), Ballistica.MAGIC_BOLT);
				int strength = buffedLvl() + 3;
				throwChar(ch, trajectory, strength, false, true, this);
			}
		}
	}

	public static void throwChar(final Char ch, final Ballistica trajectory, int power,
								 boolean closeDoors, boolean collideDmg, final Object cause) {
		throwChar(ch, trajectory, power, closeDoors, collideDmg, cause, null);
	}

	public static void throwChar(final Char ch, final Ballistica trajectory, int power,
								 boolean closeDoors, boolean collideDmg, final Object cause,
								 final Callback callback) {
		throwChar(ch, trajectory, power, closeDoors, collideDmg, cause, callback, -1f);
	}

	public static void throwChar(final Char ch, final Ballistica trajectory, int power,
								 boolean closeDoors, boolean collideDmg, final Object cause,
								 final Callback callback, float duration) {
		throwChar(ch, trajectory, power, closeDoors, collideDmg, cause, callback, duration, 0f);
	}

	/**
	 * Pushes ch up to power cells along the trajectory. Hitting a wall or another character on
	 * the way stops it there; with collideDmg that impact hurts (more the farther it flew) and
	 * paralyses briefly. closeDoors shuts a door the character was thrown out of. The sprite
	 * slides over duration seconds (negative: the default) after delay seconds; callback runs once it has landed.
	 */
	public static void throwChar(final Char ch, final Ballistica trajectory, int power,
								 final boolean closeDoors, final boolean collideDmg, final Object cause,
								 final Callback callback, float duration, float delay) {
		if (ch == null || !ch.isAlive() || MudAnaconda.handleKnockback(ch, trajectory, power, collideDmg, cause)
				|| Char.hasProp(ch, Char.Property.IMMOVABLE) || ch.rooted) {
			if (callback != null) callback.call();
			return;
		}
		if (trajectory.path.isEmpty() || trajectory.path.get(0) != ch.pos) {
			if (callback != null) callback.call();
			return;
		}
		// Whoever may not be knocked back or displaced stays where it is.
		if (GameHooks.triggerPreventKnockback(ch, cause) || GameHooks.isDisplacementImmune(ch, cause)) {
			if (callback != null) callback.call();
			return;
		}

		int dist = Math.min(trajectory.dist, power);
		boolean collided = dist == trajectory.dist;

		// Stops short of any character in the way.
		while (dist > 0 && Actor.findChar(trajectory.path.get(dist)) != null) {
			dist--;
			collided = true;
		}
		// Never lands on a solid cell or off the map.
		while (dist > 0 && Dungeon.level.solid[trajectory.path.get(dist)]) {
			dist--;
			collided = true;
		}
		if (dist <= 0) {
			if (collided && collideDmg && trajectory.dist > 0) {
				impact(ch, 0);
			}
			if (callback != null) callback.call();
			return;
		}

		final int oldPos = ch.pos;
		final int newPos = trajectory.path.get(dist);
		final int finalDist = dist;
		final boolean finalCollided = collided && collideDmg;

		Callback landed = new Callback() {
			public void call() {
				if (ch.pos != oldPos || Actor.findChar(newPos) != null) {
					// Something else moved it or took the landing cell meanwhile.
					if (ch.sprite != null) ch.sprite.place(ch.pos);
					if (callback != null) callback.call();
					return;
				}
				ch.pos = newPos;
				GameHooks.onDisplacementInField(ch, cause);
				if (finalCollided && ch.isActive()) {
					impact(ch, finalDist);
				}
				if (closeDoors && Dungeon.level.map[oldPos] == Terrain.OPEN_DOOR) {
					Door.leave(oldPos);
				}
				Dungeon.level.occupyCell(ch);
				if (ch == Dungeon.hero) {
					Dungeon.observe();
				}
				if (callback != null) callback.call();
			}
		};
		// A negative duration keeps the default slide.
		Actor.add(duration < 0
				? new Pushing(ch, oldPos, newPos, landed)
				: new Pushing(ch, oldPos, newPos, landed, duration, delay));
	}

	private static void impact(Char ch, int dist) {
		ch.damage(Random.NormalIntRange(dist + 1, 2 * (dist + 1)), new Knockback());
		if (ch.isActive()) {
			Paralysis.prolong(ch, Paralysis.class, 1f + dist / 2f);
		}
	}

	@Override
	public void onHit(MagesStaff staff, Char attacker, Char defender, int damage) {
		// A staff hit has a chance to knock the defender back one cell.
		if (Random.Int(3) == 0 && defender.isAlive()) {
			Ballistica trajectory = new Ballistica(attacker.pos, defender.pos, Ballistica.STOP_TARGET);
			trajectory = new Ballistica(trajectory.collisionPos,
					trajectory.path.get(trajectory.path.size() - 1), Ballistica.PROJECTILE);
			throwChar(defender, trajectory, 1, false, true, this);
		}
	}

	/** Source of the damage a thrown character takes on impact. */
	public static class Knockback {
	}
}
