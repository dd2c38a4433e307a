package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.PersistentTargetedCell;
import com.obletra.shatteredpixeldungeon.effects.Pushing;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.food.MysteryMeat;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.jungle.JungleCrocSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

/*
 * JungleCroc — ambush predator that hides submerged in lake water. After a visible
 * warning it lunges at a nearby enemy, bites and drags it toward the water, and may
 * death-roll a crippled target.
 */
public class JungleCroc extends Mob {

	// --- states --------------------------------------------------------------

	public AiState LURKING;

	{
		properties.add(Property.BEAST);
		spriteClass = JungleCrocSprite.class;

		HT = 40;
		HP = 40;
		defenseSkill = 7;

		EXP = 7;
		maxLvl = 13;

		mobDamageType = "PIERCE_TYPE";
		setElementalResistance("PIERCE_TYPE", 0.25f);
		setElementalResistance("SLASH_TYPE", 0.25f);
		setElementalResistance("CHOP_TYPE", -0.25f);
		setElementalResistance("FIRE_ELEMENT", 0.2f);
		setElementalResistance("ICE_ELEMENT", -0.5f);
		setElementalResistance("ELECTRICITY_ELEMENT", -0.5f);
		setElementalResistance("CORROSION_ELEMENT", -0.3f);
		setElementalResistance("LIGHT_ELEMENT", -0.2f);
		setElementalResistance("DARK_ELEMENT", 0.2f);

		loot = MysteryMeat.class;
		lootChance = 0.2f;

		LURKING = new Lurking();
		// Any switch to WANDERING lands in lurking.
		WANDERING = LURKING;
		HUNTING = new Hunting();
		state = LURKING;

		submerged = false;
		warned = false;
		// Starting at 3 lets a croc that begins in lake water lunge on its first turn.
		waterTurns = 3;
		submergeCooldown = 0;
	}

	public boolean isWarned() { return warned; }

	// --- species-specific tuning ---------------------------------------------

	// subclass hook: does this species sink and ambush from water?
	protected boolean canHide() { return true; }

	// how many cells the lunge can cover
	protected int lungeSteps() { return 2; }
	// cells the victim is dragged on a bite
	protected int dragCells() { return 1; }

	public static final float LUNGE_CRIPPLE = 3f;
	public static final float DRAG_CRIPPLE = 4f;
	public static final float ROLL_CHANCE = 1f/3f;
	public static final float ROLL_FACTOR = 0.8f;
	public static final int  DMG_MIN = 4, DMG_MAX = 11;
	private boolean rolling; // temp flag: fixed damage during the roll

	@Override public int damageRoll() {
		// Roll bites deal fixed damage: Math.round(11 * 0.8) = Math.round(8.8) = 9.
		if (rolling) return Math.round(DMG_MAX * ROLL_FACTOR);
		return Random.NormalIntRange(DMG_MIN, DMG_MAX);
	}
	@Override public int attackSkill(Char target) { return 16; }
	@Override public int drRoll() { return super.drRoll() + Random.NormalIntRange(0, 6); }

	// slower out of the water, less so in rain
	@Override public float speed() {
		float s = super.speed();
		// rainFactor 0 gives half speed on land, 1 gives three quarters.
		if (!JungleMobs.inWater(pos)) s *= 0.5f + 0.25f * JungleMobs.rainFactor();
		return s;
	}

	private static boolean lake(int cell) { return JungleMobs.inLakeWater(cell); }

	@Override public Item createLoot() { return new MysteryMeat().quantity(2); }

	// submerged state
	public boolean submerged;
	private boolean warned;
	private int waterTurns;
	private int submergeCooldown;

	@Override
	protected boolean act() {
		if (submergeCooldown > 0) submergeCooldown--;
		// Counts consecutive acts in lake water; any act outside it resets to 0.
		if (lake(pos)) waterTurns++; else waterTurns = 0;
		// Runs before the AI state acts, so the state sees current visibility.
		updateSubmerge();
		return super.act();
	}

	/** being hit pulls the croc out of lurking and keeps it from sinking right back. */
	@Override
	public void damage(int dmg, Object src) {
		super.damage(dmg, src);
		if (isAlive()) {
			// At least 3 turns before it may sink again; a longer cooldown is kept.
			submergeCooldown = Math.max(submergeCooldown, 3);
			// A warned croc stays lurking so its pending lunge still fires.
			if (state == LURKING && !warned) {
				state = HUNTING;
				updateSubmerge();
			}
		}
	}

	@Override
	public void die(Object cause) {
		// Surfacing before death hands back the invisible count this croc added.
		warned = false;
		setSubmerged(false);
		super.die(cause);
	}

	/** lurking in unfrozen lake water, unwarned and off cooldown = submerged (invisible). */
	private void updateSubmerge() {
		boolean hide = canHide() && isAlive() && state == LURKING && !warned
				&& submergeCooldown <= 0 && lake(pos)
				&& !WeatherManager.isWaterFrozen();
		setSubmerged(hide);
	}

	private void setSubmerged(boolean s) {
		// The guard keeps the invisible counter balanced: each real change adds or removes exactly
		// one, and repeated calls with the same value do nothing.
		if (s == submerged) return;
		submerged = s;
		invisible += s ? 1 : -1;
		if (sprite instanceof JungleCrocSprite) ((JungleCrocSprite) sprite).setSubmerged(s);
	}

	// can lunge now — sat at least 3 turns in lake water
	private boolean lungeReady() { return waterTurns >= 3; }

	private class Lurking extends Wandering {
		@Override
		public boolean act(boolean enemyInFOV, boolean justAlerted) {
			enemySeen = enemyInFOV;
			// A warning lasts exactly one turn; the next act lunges.
			if (warned) {
				// the warning turn has passed: lunge now
				warned = false;
				if (enemy != null && isCharmedBy(enemy)) { state = HUNTING; spend(TICK); return true; }
				return lunge();
			}
			// With the default lungeSteps of 2, warnings start at distance 3.
			int warnDist = lungeSteps() + 1;
			if (enemyInFOV && enemy != null
					&& !isCharmedBy(enemy)
					&& Dungeon.level.distance(pos, enemy.pos) <= warnDist) {
				boolean adj = Dungeon.level.adjacent(pos, enemy.pos);
				// Adjacent enemies are left to the hunting state's bite instead of a lunge.
				if (!adj && lake(pos) && lungeReady()) {
					// spot the enemy and prepare the lunge with a readable warning:
					// alert, a ground marker on the target, ripples on the water.
					warned = true;
					// Setting warned makes updateSubmerge surface the croc, so it is visible while
					// it warns.
					updateSubmerge();
					if (sprite instanceof JungleCrocSprite) ((JungleCrocSprite) sprite).warn();
					if (sprite != null) {
						sprite.showAlert();
						if (sprite.parent != null) {
							final int warnPos = pos;
							// The marker stays only while the croc lives, is still warned and has
							// not moved.
							sprite.parent.add(new PersistentTargetedCell(enemy.pos, 0xFF8820,
									() -> isAlive() && warned && pos == warnPos));
						}
					}
					if (Dungeon.level.heroFOV[pos]) {
						GameScene.ripple(pos);
						Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_croc_ripple.mp3", 0.95f,
								Random.Float(0.95f, 1.05f));
					}
					spend(TICK);
					return true;
				}
				if (!lake(pos) || adj) {
					state = HUNTING;
					return state.act(enemyInFOV, justAlerted);
				}
			}
			// out of the lake: head back to the nearest lake water
			if (!lake(pos)) {
				int water = JungleMobs.nearestLakeWater(pos, 8);
				int old = pos;
				if (water != -1 && getCloser(water)) {
					spend(1 / speed());
					return moveSprite(old, pos);
				}
				// With no lake water within 8 cells it falls back to normal wandering.
				if (water == -1) return super.act(enemyInFOV, justAlerted);
			}
			spend(TICK);
			return true;
		}
	}

	private boolean deathRoll(final Char victim) {
		spend(attackDelay());
		Invisibility.dispel(this);
		boolean seenNow = Dungeon.level.heroFOV[pos] || Dungeon.level.heroFOV[victim.pos];
		if (seenNow) {
			Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_croc_snap.mp3", 0.95f, Random.Float(0.94f, 1.04f));
			GLog.w(Messages.get(JungleCroc.class, victim == Dungeon.hero ? "roll_hero" : "roll_other",
					victim == Dungeon.hero ? "" : victim.name()));
		}
		boolean onScreen = (sprite instanceof JungleCrocSprite) && sprite.parent != null
				&& (sprite.visible || (victim.sprite != null && victim.sprite.visible));
		// Off screen both bites resolve now and the turn ends with true. On screen, false is
		// returned and the second callback calls next().
		if (!onScreen) {
			// no animation: resolve both bites at once
			rollBite(victim);
			rollBite(victim);
			return true;
		}
		((JungleCrocSprite) sprite).deathRoll(victim, new Callback() {
			@Override public void call() { rollBite(victim); }
		}, new Callback() {
			@Override public void call() { rollBite(victim); next(); }
		});
		return false;
	}

	/** one roll bite: uses the roll damage for the duration of the attack. */
	private void rollBite(Char victim) {
		// Rechecked before each bite, since the first bite may kill the victim or leave it out of
		// reach.
		if (!isAlive() || victim == null || !victim.isAlive()
				|| !Dungeon.level.adjacent(pos, victim.pos)) return;
		// try/finally clears the flag even if attack throws, so later normal bites are never stuck
		// at roll damage.
		rolling = true;
		try {
			attack(victim);
		} finally {
			rolling = false;
		}
	}

	@Override
	protected boolean doAttack(Char enemy) {
		// crippled adjacent targets may get a death roll instead of a normal bite
		if (enemy != null && enemy.buff(Cripple.class) != null
				&& Dungeon.level.adjacent(pos, enemy.pos)
				&& Random.Float() < ROLL_CHANCE) {
			return deathRoll(enemy);
		}
		return super.doAttack(enemy);
	}

	private boolean lunge() {
		// record the cells moved through so the sprite can slide along them
		final int from = pos;
		// Start cell plus one slot per step: 3 entries for the default 2 steps.
		int[] path = new int[lungeSteps() + 1];
		int n = 0;
		path[n++] = pos;
		// The lunge ends early once adjacent, rooted, or when getCloser fails.
		for (int i = 0; i < lungeSteps() && enemy != null
				&& !Dungeon.level.adjacent(pos, enemy.pos)
				&& !rooted && getCloser(enemy.pos); i++) {
			path[n++] = pos;
		}
		final int steps = n;
		final Char victim = enemy;
		state = HUNTING;
		// After a lunge the croc can't sink for 3 turns. Resetting waterTurns means the next lunge
		// needs 3 more turns in lake water.
		submergeCooldown = 3;
		updateSubmerge();
		waterTurns = 0;
		spend(TICK);

		// Worked out after the lunge steps, from the croc's new position.
		final boolean canBite = victim != null && victim.isAlive()
				&& Dungeon.level.adjacent(pos, victim.pos);
		boolean onScreen = (sprite instanceof JungleCrocSprite)
				&& sprite.parent != null
				&& (Dungeon.level.heroFOV[from] || Dungeon.level.heroFOV[pos]
				    || (victim != null && victim.sprite != null && victim.sprite.visible));
		if (!onScreen) {
			if (sprite != null && from != pos) {
				sprite.turnTo(from, pos);
				sprite.place(pos);
			}
			// The lunge's start cell serves as the water cell the victim is dragged toward.
			if (canBite) bite(victim, from);
			return true;
		}
		final JungleCrocSprite cs = (JungleCrocSprite) sprite;
		cs.slide(path, steps, new Callback() {
			@Override public void call() {
				// The slide runs later as an animation, so reach and life are checked again when
				// it finishes.
				if (canBite && victim.isAlive()
						&& Dungeon.level.adjacent(pos, victim.pos)) {
					cs.snap(victim.pos, new Callback() {
						@Override public void call() {
							bite(victim, from);
							next();
						}
					});
				} else {
					// out of reach after the slide: back to idle
					cs.idle();
					next();
				}
			}
		});
		return false;
	}

	/** the bite-and-drag: snap, drag toward the water, cripple. */
	private void bite(Char victim, int waterCell) {
		if (Dungeon.level != null && (Dungeon.level.heroFOV[pos]
				|| (victim != null && Dungeon.level.heroFOV[victim.pos]))) {
			Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_croc_snap.mp3", 0.98f, Random.Float(0.95f, 1.05f));
		}
		if (attack(victim, 1.5f, 0, 1.0f) && victim.isAlive()) {
			// haul it toward the water the croc lunged from
			drag(victim, waterCell);
			if (victim.isAlive()) {
				// longer cripple when left standing in water
				boolean inWater = Dungeon.level.water[victim.pos] && !victim.flying;
				// 4 turns if the victim is left in water and not flying, else 3.
				Buff.prolong(victim, Cripple.class, inWater ? DRAG_CRIPPLE : LUNGE_CRIPPLE);
			}
		}
	}

	/**
	 * Shove {@code victim} up to {@link #dragCells()} cells toward {@code waterPos},
	 * preferring water cells; each step must get closer, otherwise the drag stops.
	 */
	private void drag(Char victim, int waterPos) {
		// Immovable and large characters are never dragged.
		if (Char.hasProp(victim, Property.IMMOVABLE)
				|| Char.hasProp(victim, Property.LARGE)) return;
		Level l = Dungeon.level;
		int startPos = victim.pos;
		int cur = startPos;
		for (int k = 0; k < dragCells(); k++) {
			int best = -1; float bestScore = Float.MAX_VALUE;
			for (int o : PathFinder.NEIGHBOURS8) {
				int c = cur + o;
				if (c < 0 || c >= l.length()) continue;
				if (!l.passable[c] || l.solid[c]) continue;
				// The start cell is exempt only because the victim itself stands there.
				if (c != startPos && Actor.findChar(c) != null) continue;
				// prefer water, shorten the run
				float score = l.trueDistance(c, waterPos) - (l.water[c] ? 0.5f : 0f);
				// A step must score below the current cell's true distance, so the drag never
				// moves the victim away from the water.
				if (score < bestScore && score < l.trueDistance(cur, waterPos)) {
					bestScore = score; best = c;
				}
			}
			if (best == -1) break;
			cur = best;
		}
		// No shift means no push effect and no cell update.
		if (cur == startPos) return;
		Actor.add(new Pushing(victim, startPos, cur));
		victim.pos = cur;
		l.occupyCell(victim);
		// Refreshes the hero's view after the forced move.
		if (victim == Dungeon.hero) Dungeon.observe();

	}

	// --- hunting -------------------------------------------------------------

	private class Hunting extends Mob.Hunting {
		@Override
		public boolean act(boolean enemyInFOV, boolean justAlerted) {
			boolean adjacent = enemyInFOV && enemy != null
					&& Dungeon.level.adjacent(pos, enemy.pos);
			if (!adjacent) {
				if (lake(pos)) {
					// Sinks back only once the cooldown is over; until then it hunts normally from
					// the water.
					if (submergeCooldown <= 0) {
						// sink back under
						state = LURKING; updateSubmerge();
						return state.act(enemyInFOV, justAlerted);
					}
					return super.act(enemyInFOV, justAlerted);
				}
				// out of the water: head for it
				int water = JungleMobs.nearestLakeWater(pos, 8);
				if (water != -1) {
					enemySeen = enemyInFOV;
					int old = pos;
					if (getCloser(water)) {
						spend(1 / speed());
						return moveSprite(old, pos);
					}
				}
			}
			return super.act(enemyInFOV, justAlerted);
		}
	}

	// --- bundle --------------------------------------------------------------

	private static final String SUB = "submerged", WARN = "warned",
			WT = "water_turns", LURK = "lurking", SUB_CD = "submerge_cd";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(SUB, submerged);
		bundle.put(WARN, warned);
		bundle.put(WT, waterTurns);
		// Only lurking is stored here; other states are left to the superclass.
		bundle.put(LURK, state == LURKING);
		bundle.put(SUB_CD, submergeCooldown);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		warned = bundle.getBoolean(WARN);
		waterTurns = bundle.getInt(WT);
		submergeCooldown = bundle.getInt(SUB_CD);
		if (bundle.getBoolean(LURK)) state = LURKING;
		// re-establish invisibility from the stored flag
		submerged = false;
		if (bundle.getBoolean(SUB)) setSubmerged(true);
	}
}
