/*
 * HowlerMonkey is a frail beast that, while hunting a visible enemy it is not charmed by, prefers
 * to howl. A howl sends same-aligned allies within eight cells toward the enemy and gives them a
 * brief Haste. Otherwise it backs away when the enemy is two cells or closer, and it bites only
 * when adjacent. howlCooldown is shared by act, howl and Hunting, and the bundle saves it across
 * reloads.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Haste;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.food.SmallRation;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.jungle.HowlerMonkeySprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/*
 * HowlerMonkey — keeps its distance and howls to rouse nearby allies onto its target.
 */
public class HowlerMonkey extends Mob {

	{
		properties.add(Property.BEAST);
		spriteClass = HowlerMonkeySprite.class;

		HT = 20;
		HP = 20;
		defenseSkill = 16;

		EXP = 5;
		maxLvl = 11;

		mobDamageType = "PIERCE_TYPE";
		setElementalResistance("BLUNT_TYPE", -0.2f);
		setElementalResistance("PIERCE_TYPE", -0.3f);
		setElementalResistance("CHOP_TYPE", -0.20f);
		setElementalResistance("SLASH_TYPE", -0.3f);
		setElementalResistance("FIRE_ELEMENT", -0.5f);
		setElementalResistance("ICE_ELEMENT", -0.3f);
		setElementalResistance("ELECTRICITY_ELEMENT", -0.2f);
		setElementalResistance("CORROSION_ELEMENT", -0.3f);

		loot = SmallRation.class;
		lootChance = 0.25f;

		HUNTING = new Hunting();

		howlCooldown = 0;
	}

	public static final int HOWL_RANGE = 8;
	public static final int HOWL_COOLDOWN = 8;

	/**
	 * Turns until the next howl are possible, where 0 means ready. howl sets it to 8 and act
	 * lowers it before hunting logic runs, so with allies still near, the monkey howls once every
	 * eight of its turns.
	 */
	private int howlCooldown;

	@Override
	public int damageRoll() {
		return Random.NormalIntRange(2, 5);
	}

	@Override
	public int attackSkill(Char target) {
		return 13;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange(0, 1);
	}

	@Override
	protected boolean act() {
		if (howlCooldown > 0) howlCooldown--;
		return super.act();
	}

	/**
	 * Uses the same filter as howl, so a howl is only chosen when at least one mob would be
	 * roused.
	 */
	private boolean hasNearbyAllies() {
		for (Mob m : Dungeon.level.mobs.toArray(new Mob[0])) {
			if (m == this || m.alignment != alignment || !m.isAlive()) continue;
			if (m instanceof TermiteWorker
					|| m instanceof TermiteSoldier
					|| m instanceof TermiteMound
					|| m instanceof NewtTail) continue;
			if (Dungeon.level.distance(pos, m.pos) <= HOWL_RANGE) return true;
		}
		return false;
	}

	/** Beckon every friendly nearby onto the attacker, hasten them, announce, sing. */
	private void howl() {
		howlCooldown = HOWL_COOLDOWN;
		int roused = 0;
		for (Mob m : Dungeon.level.mobs.toArray(new Mob[0])) {
			if (m == this || m.alignment != alignment || !m.isAlive()) continue;
			if (m instanceof TermiteWorker
					|| m instanceof TermiteSoldier
					|| m instanceof TermiteMound
					|| m instanceof NewtTail) continue;
			if (Dungeon.level.distance(pos, m.pos) <= HOWL_RANGE) {
				m.beckon(enemy.pos);
				// Prolong rather than affect keeps any longer Haste the ally already has.
				Buff.prolong(m, Haste.class, 1f);
				roused++;
			}
		}
		if (sprite instanceof HowlerMonkeySprite) ((HowlerMonkeySprite) sprite).howl(enemy.pos);

		// heard when the hero sees the monkey, or when the hero is within howl range
		boolean hearable = Dungeon.level.heroFOV[pos]
				|| (Dungeon.hero != null && Dungeon.level.distance(pos, Dungeon.hero.pos) <= HOWL_RANGE);
		if (hearable) {
			// The floating text needs the monkey in view, while the sound also plays when the hero
			// is only within range.
			if (Dungeon.level.heroFOV[pos] && sprite != null)
				sprite.showStatus(0xFF8800, Messages.get(this, "howl"));
			// quieter when out of sight
			Sample.INSTANCE.play("fpd/mp3/mobs/howler_monkey_roar.mp3",
					Dungeon.level.heroFOV[pos] ? 0.9f : 0.55f, Random.Float(0.95f, 1.05f));
			if (roused > 0) GLog.w(Messages.get(this, "howl_log"));
		}
		// The howl takes the monkey's whole turn, and Hunting returns true right after it.
		spend(1f);
	}

	private class Hunting extends Mob.Hunting {
		@Override
		public boolean act(boolean enemyInFOV, boolean justAlerted) {
			enemySeen = enemyInFOV;
			if (enemyInFOV && enemy != null
					&& !isCharmedBy(enemy)) {
				target = enemy.pos;

				// Priority order is howl, then retreat. For example, with the enemy two cells away
				// and the cooldown at 3, it tries getFurther. If that fails, it falls through to
				// the adjacency check below.
				if (howlCooldown <= 0 && hasNearbyAllies()) {
					howl();
					return true;
				} else if (Dungeon.level.distance(pos, enemy.pos) <= 2 && !rooted) {
					int oldPos = pos;
					if (getFurther(enemy.pos)) {
						spend(1 / speed());
						return moveSprite(oldPos, pos);
					}
				}
				// The monkey never steps closer: unless adjacent, it just waits a tick.
				if (Dungeon.level.adjacent(pos, enemy.pos)) {
					return doAttack(enemy);
				} else {
					spend(TICK);
					return true;
				}
			}
			// When the enemy is unseen, missing or charming it, default hunting behaviour takes
			// over.
			return super.act(enemyInFOV, justAlerted);
		}
	}

	private static final String CD = "howl_cd";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(CD, howlCooldown);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// Restoring the count keeps a reload from making the howl ready early.
		howlCooldown = bundle.getInt(CD);
	}
}
