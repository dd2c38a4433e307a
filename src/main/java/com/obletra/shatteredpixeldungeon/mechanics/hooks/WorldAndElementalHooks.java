/*
 * Routes game events to hook lists and combines what the hooks return. Most dispatchers take the
 * hero's hook snapshot from GameHooks and either pass a value through each hook in turn, stop at
 * the first hook that returns true, or notify every hook. Some instead collect hooks from a
 * character with GameHooks.collectCharHooks. Three static fields are shared across calls: the last
 * hero-act time and hero, used to drop repeat broadcasts, and the current attacker, which is
 * stored and returned but never cleared here. processBlobReactions is separate: it scans level
 * blobs by class name, subtracts the overlapping amounts and seeds product blobs afterwards.
 */
package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.IcebreakingStorm;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Steam;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.InnerArmor;
import com.obletra.shatteredpixeldungeon.items.traits.TraitPool;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;

import java.util.ArrayList;

/**
 * Dispatchers for world, elemental, wand/spell, inner-armor and blob-reaction hooks,
 * along with the mutable dispatch state they need.
 */
final class WorldAndElementalHooks {
	private WorldAndElementalHooks() {
	}

	/**
	 * Together with lastHeroActHero, records the last broadcast so triggerHeroAct can skip a
	 * repeat at the same game time; a new hero or a new time resets it.
	 */
	private static float lastHeroActTime = -1;
	/**
	 * Starts as null, so the first triggerHeroAct for any non-null hero is never skipped.
	 */
	private static Hero lastHeroActHero = null;
	/**
	 * Holds whatever attacker was last passed to setCurrentAttacker until the next call replaces
	 * it; nothing in this class resets it to null.
	 */
	private static Char currentAttacker = null;

	static void setCurrentAttacker(Char attacker) {
		currentAttacker = attacker;
	}

	static Char getCurrentAttacker() {
		return currentAttacker;
	}

	static void triggerHeroAct(Hero hero) {
		float now = Actor.now();
		// Only broadcast once per hero for each point in game time.
		if (hero == lastHeroActHero && now == lastHeroActTime) {
			return;
		}
		lastHeroActHero = hero;
		lastHeroActTime = now;
		// The hero and time are recorded before hooks run, so a hook that calls triggerHeroAct
		// again at the same time returns at once.
		for (WorldAndDropHook hook : GameHooks.snapshot(hero).worldAndDropHooks) {
			hook.onHeroAct(hero);
		}
	}

	static void triggerMobDrop(Hero hero, Mob mob, ArrayList<Item> drops) {
		// The same drops list is handed to every hook in order, so items a hook adds or removes
		// are seen by later hooks and by the caller.
		for (WorldAndDropHook hook : GameHooks.snapshot(hero).worldAndDropHooks) {
			hook.onMobDrop(hero, mob, drops);
		}
	}

	static void triggerDewCollected(Hero hero) {
		for (WorldAndDropHook hook : GameHooks.snapshot(hero).worldAndDropHooks) {
			hook.onDewCollected(hero);
		}
	}

	/**
	 * Returns true as soon as one hook accepts; later hooks are not consulted. With no hero it
	 * returns false without asking any hook.
	 */
	static boolean triggerCloverCheck() {
		if (Dungeon.hero == null) {
			return false;
		}
		for (WorldAndDropHook hook : GameHooks.snapshot(Dungeon.hero).worldAndDropHooks) {
			if (hook.onCloverCheck(Dungeon.hero)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Non-hero targets get the duration back unchanged. For heroes each hook receives the previous
	 * hook's result, e.g. 10 halved by one hook and then given +2 by the next yields 7.
	 */
	static float triggerBuffDuration(Char target, Class<? extends Buff> buffClass, float duration) {
		if (target instanceof Hero) {
			Hero hero = (Hero) target;
			for (WorldAndDropHook hook : GameHooks.snapshot(hero).worldAndDropHooks) {
				duration = hook.modifyBuffDuration(hero, buffClass, duration);
			}
		}
		return duration;
	}

	/**
	 * The first hook to return true claims the interaction and the rest are skipped.
	 */
	static boolean triggerTileInteract(Hero hero, int cell) {
		for (WorldAndDropHook hook : GameHooks.snapshot(hero).worldAndDropHooks) {
			if (hook.onTileInteract(hero, cell)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null target or buff returns false without consulting hooks. Passes true as the third
	 * argument to collectCharHooks, where triggerBuffAffect passes false.
	 */
	static boolean triggerBuffAdd(Char target, Buff buff) {
		if (target == null || buff == null) {
			return false;
		}
		for (WorldAndDropHook hook : GameHooks.collectCharHooks(target,
				WorldAndDropHook.class, true)) {
			if (hook.onBuffAdd(target, buff)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same first-true rule as triggerBuffAdd, applied when a buff already on the target is
	 * affected again.
	 */
	static boolean triggerBuffAffect(Char target, Buff existingBuff) {
		if (target == null || existingBuff == null) {
			return false;
		}
		for (WorldAndDropHook hook : GameHooks.collectCharHooks(target,
				WorldAndDropHook.class, false)) {
			if (hook.onBuffAffect(target, existingBuff)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hooks come from Dungeon.hero's sprite-frame snapshot, whichever sprite is passed in, and the
	 * call does nothing when there is no hero.
	 */
	static void triggerSpriteUpdate(HeroSprite sprite) {
		if (Dungeon.hero == null) {
			return;
		}
		for (SpriteRenderHook hook : GameHooks.spriteFrameSnapshot(Dungeon.hero).spriteRenderHooks) {
			hook.onSpriteUpdate(sprite);
		}
	}

	/**
	 * Every hook is notified; there is no early exit.
	 */
	static void triggerSpriteResetColor(Char ch, CharSprite sprite) {
		if (ch == null || sprite == null) {
			return;
		}
		for (WorldAndDropHook hook : GameHooks.collectCharHooks(ch,
				WorldAndDropHook.class, false)) {
			hook.onSpriteResetColor(ch, sprite);
		}
	}

	// Throw landing beat.
	static void triggerItemThrowLanded(Hero owner, Item item, int cell, boolean disappeared) {
		// A null owner ends the call before any hook sees the landing.
		if (owner == null) return;
		for (WorldAndDropHook hook : GameHooks.snapshot(owner).worldAndDropHooks) {
			hook.onItemThrowLanded(owner, item, cell, disappeared);
		}
	}

	// Heal post-hook.
	// Cumulative multiplier merge via StatProvider.HEALING_MULTIPLIER, then WorldAndDropHook.modifyHealing.
	static int triggerHealing(Char target, int amount) {
		if (target == null || amount <= 0) return amount;
		// HEALING_MULTIPLIER merge: cumulative (multiplicative product).
		// Any HEALING_MULTIPLIER <= 0 short-circuits to 0 (anti-heal).
		float mult = 1f;
		for (StatProvider sp : GameHooks.collectCharHooks(target,
				StatProvider.class, false)) {
			StatAccumulator acc = new StatAccumulator(mult);
			sp.contributeStats(target, StatType.HEALING_MULTIPLIER, acc);
			mult = Math.max(0f, acc.finalValue());
			if (mult <= 0f) {
				return 0;
			}
		}
		// Example: amount 10 with a final multiplier of 1.25 gives Math.round(12.5) = 13; amount 1
		// with 0.4 rounds to 0 and returns 0 before any modifyHealing hook runs.
		int modified = Math.max(0, Math.round(amount * mult));
		if (modified <= 0) return 0;
		for (WorldAndDropHook hook : GameHooks.collectCharHooks(target,
				WorldAndDropHook.class, false)) {
			modified = hook.modifyHealing(target, modified);
		}
		// Each modifyHealing hook sees the previous hook's result, which may be negative; only
		// this final value is clamped to 0.
		return Math.max(0, modified);
	}

	// canNaturalRegen pre-hook: any hook returning false blocks natural regeneration.
	static boolean canNaturalRegen(Hero hero) {
		// A null hero is reported as able to regenerate.
		if (hero == null) return true;
		for (WorldAndDropHook hook : GameHooks.snapshot(hero).worldAndDropHooks) {
			if (!hook.canNaturalRegen(hero)) {
				return false;
			}
		}
		return true;
	}

	// ==================== Elemental system trigger methods ====================

	static float triggerResistModifier(Hero hero, Class<?> effect, float currentResist) {
		// Chained like the other modifiers: each hook receives and returns the running resistance,
		// with no clamp applied.
		float resist = currentResist;
		for (ElementalHook hook : GameHooks.snapshot(hero).elementalHooks) {
			resist = hook.modifyResist(hero, effect, resist);
		}
		return resist;
	}

	// ==================== Elemental layer system trigger methods ====================

	static float triggerElementIntensityConversion(Hero hero, String element,
	                                               Object src, float currentMultiplier) {
		float modMultiplier = currentMultiplier;
		for (ElementalHook hook : GameHooks.snapshot(hero).elementalHooks) {
			// The multiplier passes through every hook unclamped, so a hook may push it to zero or
			// below.
			modMultiplier = hook.modifyElementIntensityConversion(hero, element, src, modMultiplier);
		}
		return modMultiplier;
	}

	static float triggerElementLayerConversion(Hero hero, String element,
	                                           Object src, float currentMultiplier) {
		float modMultiplier = currentMultiplier;
		for (ElementalHook hook : GameHooks.snapshot(hero).elementalHooks) {
			modMultiplier = hook.modifyElementLayerConversion(hero, element, src, modMultiplier);
		}
		return modMultiplier;
	}

	// ==================== Wand/spell system trigger methods ====================

	static float triggerWandZapTime(Hero hero, Wand wand, float baseZapTime) {
		float time = baseZapTime;
		for (WandHook hook : GameHooks.snapshot(hero).wandHooks) {
			// Intermediate results are not bounded; only the returned time is floored. Example:
			// hooks that reduce 1.0 to -0.5 give 0.01.
			time = hook.modifyWandZapTime(hero, wand, time);
		}
		return Math.max(0.01f, time);
	}

	/**
	 * Only heroes are checked; any other user gets false. For a hero, one true hook is enough.
	 */
	static boolean shouldPreventInvisDispelOnWandCast(Char user, Wand wand) {
		if (user instanceof Hero) {
			Hero hero = (Hero) user;
			for (WandHook hook : GameHooks.snapshot(hero).wandHooks) {
				if (hook.preventInvisDispelOnWandCast(hero, wand)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	static int triggerWandChargesPerCast(Hero hero, Wand wand, int currentCharges) {
		if (hero == null) return currentCharges;
		int modified = currentCharges;
		for (WandHook hook : GameHooks.snapshot(hero).wandHooks) {
			// The charge count is passed through each hook with no clamp, so a hook may return
			// zero or a negative value.
			modified = hook.modifyWandChargesPerCast(hero, wand, modified);
		}
		return modified;
	}

	static void triggerWandCast(Hero hero, Wand wand) {
		if (hero == null) return;
		// Also record the wand cast in the trait pool
		TraitPool.recordWandCast(hero);
		for (WandHook hook : GameHooks.snapshot(hero).wandHooks) {
			hook.onWandCast(hero, wand);
		}
	}

	static boolean triggerWandEcho(Hero hero, Wand wand, Ballistica shot) {
		if (hero == null) return false;
		// The first hook to report an echo ends the loop and later hooks are not asked.
		for (WandHook hook : GameHooks.snapshot(hero).wandHooks) {
			if (hook.onWandEcho(hero, wand, shot)) {
				return true;
			}
		}
		return false;
	}

	static void triggerAfterWandEcho(Hero hero, Wand wand, Ballistica shot) {
		if (hero == null) return;
		// Unlike triggerWandEcho, every hook is called.
		for (WandHook hook : GameHooks.snapshot(hero).wandHooks) {
			hook.onAfterWandEcho(hero, wand, shot);
		}
	}

	static int triggerSpellDamage(Hero hero, Wand wand, Char target, int dmg) {
		if (hero == null) return dmg;
		for (WandHook hook : GameHooks.snapshot(hero).wandHooks) {
			// Hooks may see negative damage from earlier hooks; only the final result is clamped
			// to 0.
			dmg = hook.modifySpellDamage(hero, wand, target, dmg);
		}
		return Math.max(0, dmg);
	}

	// ==================== Inner armor system trigger methods ====================

	/**
	 * Resolve the attacker's damage-type identity into the {@link InnerArmor.DamageType}
	 * enum the {@link InnerArmorHook} API consumes.
	 * <p>
	 * Hero attackers take the damage type from the attacking weapon ({@link Hero#belongings}{@code .attackingWeapon()}); Mob
	 * attackers obtain it via {@link Mob#getDamageType()}; both map through
	 * {@link #parseInnerArmorDamageType(String)} to the InnerArmor enum. null / unknown
	 * degrades to {@code OTHER}.
	 */
	static InnerArmor.DamageType resolveInnerArmorDamageType(Char attacker) {
		if (attacker == null) {
			return InnerArmor.DamageType.OTHER;
		}
		if (attacker instanceof Hero) {
			Hero attackHero = (Hero) attacker;
			// A hero whose attacking weapon does not implement DamageType, including a null
			// weapon, falls through to OTHER.
			if (attackHero.belongings != null && attackHero.belongings.attackingWeapon() instanceof DamageType) {
				DamageType attackWeapon = (DamageType) attackHero.belongings.attackingWeapon();
				return parseInnerArmorDamageType(attackWeapon.getDamageType());
			}
		} else if (attacker instanceof Mob) {
			Mob attackMob = (Mob) attacker;
			if (attackMob != null) {
				return parseInnerArmorDamageType(attackMob.getDamageType());
			}
		}
		return InnerArmor.DamageType.OTHER;
	}

	/**
	 * Translate {@link Mob#getDamageType()} / {@link DamageType#getDamageType()}'s string
	 * identity into InnerArmor.DamageType:
	 * - {@code BLUNT_TYPE} → BLUNT
	 * - {@code SLASH_TYPE} → SLASH
	 * - {@code PIERCE_TYPE} → PIERCE
	 * - {@code CHOP_TYPE} → SLICE
	 * - any other string → OTHER
	 */
	private static InnerArmor.DamageType parseInnerArmorDamageType(String typeStr) {
		if (typeStr == null) {
			return InnerArmor.DamageType.OTHER;
		}
		InnerArmor.DamageType type;
		// The switch compares exact, case-sensitive text, so "blunt_type" or "CHOP" map to OTHER.
		switch (typeStr) {
			case "BLUNT_TYPE":
				type = InnerArmor.DamageType.BLUNT;
				break;
			case "SLASH_TYPE":
				type = InnerArmor.DamageType.SLASH;
				break;
			case "PIERCE_TYPE":
				type = InnerArmor.DamageType.PIERCE;
				break;
			case "CHOP_TYPE":
				type = InnerArmor.DamageType.SLICE;
				break;
			default:
				type = InnerArmor.DamageType.OTHER;
				break;
		}
		return type;
	}

	static int triggerInnerArmorDR(Hero hero, Char attacker) {
		// Reduction starts at 0 and builds up through the hooks; the damage type is worked out
		// once and shared by all of them.
		int dr = 0;
		InnerArmor.DamageType type = resolveInnerArmorDamageType(attacker);
		for (InnerArmorHook hook : GameHooks.snapshot(hero).innerArmorHooks) {
			dr = hook.modifyInnerArmorDR(hero, attacker, type, dr);
		}
		return dr;
	}

	static void triggerInnerArmorTakeDamage(Hero hero, Char attacker, int damage) {
		// Resolved once per hit so every hook receives the same damage type.
		InnerArmor.DamageType type = resolveInnerArmorDamageType(attacker);
		for (InnerArmorHook hook : GameHooks.snapshot(hero).innerArmorHooks) {
			hook.onInnerArmorTakeDamage(hero, attacker, type, damage);
		}
	}

	/**
	 * Cross-reactions between the given blob and every other blob on the level.
	 * Glue is cleared wherever it overlaps fire; ice + fire produce Steam,
	 * electricity + ice produce IcebreakingStorm and fire + corrosive gas produce
	 * CorrosiveFire. For a reaction, the overlapping amount is removed from both
	 * blobs in each shared cell and twice that amount of the product is seeded there.
	 * Products are added to the scene only after all blobs have been scanned.
	 */
	static void processBlobReactions(Blob currentBlob) {
		if (Dungeon.level == null) return;

		// Products to seed once the scan is done.
		ArrayList<ReactionSeed> seeds = new ArrayList<>();

		// Iterates a copy of the level's blob values, so the list scanned stays fixed for the
		// whole pass.
		ArrayList<Blob> blobs = new ArrayList<>(Dungeon.level.blobs.values());
		for (Blob other : blobs) {
			if (currentBlob == other) continue;

			// Matching uses the simple class name only; a subclass with a different name falls
			// into no category.
			String cName = currentBlob.getClass().getSimpleName();
			String oName = other.getClass().getSimpleName();

			boolean isIceC = cName.equals("Blizzard") || cName.equals("Freezing");
			boolean isIceO = oName.equals("Blizzard") || oName.equals("Freezing");

			boolean isFireC = cName.equals("Fire") || cName.equals("Inferno") || cName.equals("SacrificialFire") || cName.equals("EternalFire");
			boolean isFireO = oName.equals("Fire") || oName.equals("Inferno") || oName.equals("SacrificialFire") || oName.equals("EternalFire");

			boolean isElecC = cName.equals("Electricity") || cName.equals("StormCloud");
			boolean isElecO = oName.equals("Electricity") || oName.equals("StormCloud");

			boolean isCorrC = cName.equals("CorrosiveGas");
			boolean isCorrO = oName.equals("CorrosiveGas");

			boolean isGlueC = cName.equals("Glue");
			boolean isGlueO = oName.equals("Glue");

			// Fire burns away Glue wherever the two share a cell.
			if ((isGlueC && isFireO) || (isGlueO && isFireC)) {
				int len = Dungeon.level.length();
				for (int cell = 0; cell < len; cell++) {
					if (currentBlob.cur != null && other.cur != null
							&& currentBlob.cur[cell] > 0 && other.cur[cell] > 0) {
						if (isGlueC) currentBlob.clear(cell);
						if (isGlueO) other.clear(cell);
					}
				}
			}

			Class<? extends Blob> resultClass = null;

			// Each name belongs to at most one category, so each pair matches at most one branch
			// and yields at most one product.
			if ((isIceC && isFireO) || (isIceO && isFireC)) {
				resultClass = Steam.class;
			} else if ((isElecC && isIceO) || (isElecO && isIceC)) {
				resultClass = IcebreakingStorm.class;
			} else if ((isFireC && isCorrO) || (isFireO && isCorrC)) {
				// Looked up by name; no reaction if the class can't be loaded.
				try {
					resultClass = (Class<? extends Blob>) Class.forName(
							"com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.CorrosiveFire");
				} catch (Exception ignored) {
				}
			}

			if (resultClass != null) {
				int len = Dungeon.level.length();
				for (int cell = 0; cell < len; cell++) {
					// Blobs without a cur array are skipped cell by cell rather than once for the
					// whole pair.
					if (currentBlob.cur == null || other.cur == null) continue;
					if (currentBlob.cur[cell] <= 0 || other.cur[cell] <= 0) continue;
					// The smaller of the two amounts is the reaction basis.
					int overlap = Math.min(currentBlob.cur[cell], other.cur[cell]);

					// volume is lowered by the same overlap as cur so the two stay in step.
					// Example: cells holding 5 and 3 give overlap 3, leaving 2 and 0.
					currentBlob.cur[cell] -= overlap;
					currentBlob.volume -= overlap;
					other.cur[cell] -= overlap;
					other.volume -= overlap;

					// That example seeds 6 of the product at this cell. If several pairs react in
					// one cell, that cell gets several separate seeds.
					seeds.add(new ReactionSeed(cell, overlap * 2, resultClass));
				}
			}
		}

		// Seeding runs only after the loop, so reactions already applied in this call do not feed
		// into later comparisons through new product blobs.
		for (ReactionSeed rs : seeds) {
			GameScene.add(Blob.seed(rs.cell, rs.amount, rs.type));
		}
	}

	/**
	 * Holds one pending product: the cell, the amount to seed and the blob class, kept until the
	 * scan has finished.
	 */
	private static class ReactionSeed {
		final int cell;
		final int amount;
		final Class<? extends Blob> type;
		ReactionSeed(int c, int a, Class<? extends Blob> type) {
			this.cell = c;
			this.amount = a;
			this.type = type;
		}
	}
}
