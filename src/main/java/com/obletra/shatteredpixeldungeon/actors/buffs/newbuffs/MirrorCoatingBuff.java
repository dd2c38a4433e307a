package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.DustGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.ArmorAbility;
import com.obletra.shatteredpixeldungeon.actors.mobs.CrystalWisp;
import com.obletra.shatteredpixeldungeon.actors.mobs.DM100;
import com.obletra.shatteredpixeldungeon.actors.mobs.Eye;
import com.obletra.shatteredpixeldungeon.actors.mobs.Shaman;
import com.obletra.shatteredpixeldungeon.actors.mobs.Warlock;
import com.obletra.shatteredpixeldungeon.actors.mobs.YogFist;
import com.obletra.shatteredpixeldungeon.effects.skillfx.MirrorCoatingFx;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.elemental.ReactionDamage;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.ClassArmor;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.AntiMagic;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Viscosity;
import com.obletra.shatteredpixeldungeon.items.bombs.Bomb;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.items.wands.CursedWand;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FieldHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

public class MirrorCoatingBuff extends Buff implements CombatHook, FieldHook {

	public static final int BASE_DURATION = 8;

	private int turnsLeft;
	private int maxTurns;
	private int tension;
	private int maxTension;
	private int reflectCount;

	private transient MirrorCoatingFx activeFx;

	public MirrorCoatingBuff() {
		type = buffType.POSITIVE;
		announced = true;
		turnsLeft = BASE_DURATION;
		maxTurns = BASE_DURATION;
		tension = 0;
		maxTension = 1;
		reflectCount = 0;
	}

	@Override
	public int hookPriority() {
		return 200;
	}

	@Override
	public int modifyDamageTaken(Hero hero, Object src, int damage) {
		if (hero != target || damage <= 0) return damage;
		// Re-entrancy guard: do not intercept shockwaves we ourselves emit.
		if (reflectingGuard) return damage;

		int out = processIncomingDamage(hero, src, damage);
		// Flag when the coat absorbed the hit completely.
		if (out <= 0 && damage > 0) {
			GameHooks.markHeroDamageIntercepted();
		}
		return out;
	}

	@Override
	public boolean stopsEnemyBeamAt(Hero hero, int cell) {
		return hero == target
				&& hero.pos == cell
				&& isActiveFor(hero);
	}

	// Re-entrancy guard: set while the coat itself deals damage, so that damage
	// is not intercepted by a coat again.
	private static boolean reflectingGuard = false;

	// Public entry point so damage paths outside the hook chain can route through
	// the same reflection logic.
	public static int interceptHeroDamage(Hero hero, Object src, int dmg) {
		if (hero == null || dmg <= 0 || reflectingGuard) return dmg;
		MirrorCoatingBuff coat = hero.buff(MirrorCoatingBuff.class);
		if (coat == null) return dmg;
		return coat.processIncomingDamage(hero, src, dmg);
	}

	private int processIncomingDamage(Hero hero, Object src, int dmg) {
		if (isReflectableSource(src)) {
			// Counted whenever a reflectable hit lands, even if no attacker is found to bounce it
			// to.
			reflectCount++;

			Char attacker = resolveAttacker(hero, src);
			int b2Points = hero.pointsInTalent(Talent.EIV_T4_B2);
			// B2: reflect the full incoming amount, scaled by overload.
			int reflectedDmg = Math.max(1, Math.round(dmg * overloadDamageMultiplier(b2Points)));

			ensureFx();
			if (activeFx != null) activeFx.triggerReflection(attacker, src);

			if (Gdx.files != null) {
				Sample.INSTANCE.play(
						Random.element(Assets.Sounds.FPD_EIV_MIRROR_REFLECTS),
						0.95f,
						Random.Float(0.96f, 1.04f));
				if (hero.sprite != null) {
					hero.sprite.showStatus(0x00FF00, Messages.get(MirrorCoatingBuff.class, "reflected"));
				}
			}

			// Apply reverse shockwave to attacker, with the guard set so it is not
			// reflected again.
			if (attacker != null && attacker.isAlive() && attacker != hero) {
				// The guard is static, so while the attacker takes the bounced damage, any damage
				// that lands back on any hero passes straight through instead of being mirrored
				// again. The finally clears it even if damage() throws.
				reflectingGuard = true;
				try {
					// The attacker is hit with the original source object, not with the coat.
					attacker.damage(reflectedDmg, src);
					// B2: on successful reverse wave, blind the attacker briefly.
					if (attacker.isAlive() && b2Points > 0) {
						Buff.prolong(attacker, Blindness.class, overloadBlindDuration(b2Points));
					}
				} finally {
					reflectingGuard = false;
				}
			}

			// B2: partial class armor charge refund.
			if (b2Points > 0 && hero.belongings != null && hero.belongings.armor instanceof ClassArmor) {
				ClassArmor ca = (ClassArmor) hero.belongings.armor;
				// Charge is capped at 100. Example: b2 at 3 adds 6.
				ca.charge = Math.min(100f, ca.charge + overloadChargeRefund(b2Points));
				ClassArmor.updateQuickslot();
			}

			// Reflected impacts are fully absorbed by the mirror.
			return 0;
		}

		if (isDirectPhysicalImpact(src) && tension > 0) {
			Char attacker = resolveAttacker(hero, src);
			// Tension soaks the hit first and only the rest reaches the hero. Example: tension 5
			// and dmg 12 absorb 5, pass 7 through, and shatter the coat.
			int absorbed = Math.min(tension, dmg);
			tension -= absorbed;
			int overflow = dmg - absorbed;

			// B1: chance to deflect part of the hit back at the attacker.
			int b1Points = hero.pointsInTalent(Talent.EIV_T4_B1);
			if (b1Points > 0 && attacker != null && attacker.isAlive() && attacker != hero
					&& Random.Float() < physicalDeflectChance(b1Points)) {
				// Based on the full incoming dmg, not on the absorbed part. Example: dmg 12
				// deflects 3.
				int deflectDmg = Math.max(1, Math.round(dmg * 0.25f));
				reflectingGuard = true;
				try {
					// Using the buff as source makes this a Buff source, which is neither
					// reflectable nor a physical impact.
					attacker.damage(deflectDmg, this);
				} finally {
					reflectingGuard = false;
				}
			}

			if (tension <= 0) {
				shatter(hero, true);
			} else {
				ensureFx();
				if (activeFx != null) activeFx.triggerPhysicalCrack(attacker, integrity());
				if (Gdx.files != null) {
					Sample.INSTANCE.play("fpd/mp3/eiv/eiv_mirror_crack.mp3", 0.92f, Random.Float(0.95f, 1.05f));
				}
			}
			BuffIndicator.refreshHero();
			return overflow;
		}

		return dmg;
	}

	// Returns the character to reflect damage back to, or null when none can be found.
	// Priority:
	//   1) src is a Char -> that char, unless it is the hero, an ally or dead
	//   2) GameHooks.getCurrentAttacker()
	//   3) Per-species source-class fallback: nearest living mob of the emitter's
	//      species, preferring ones in the hero's field of view
	//   4) Non-physical Elements source -> nearest known beam caster in view within 12 cells
	public static Char resolveAttacker(Hero hero, Object src) {
		if (src == null || src == hero) return null;
		// Non-reflectable sources are treated as attacker-less.
		if (isNonReflectableSource(src)) return null;

		// A Char source decides alone. A dead or allied one gives null with no further lookup.
		if (src instanceof Char) {
			Char c = (Char) src;
			return (c != hero && c.alignment != Char.Alignment.ALLY && c.isAlive()) ? c : null;
		}

		Char cur = GameHooks.getCurrentAttacker();
		if (cur != null && cur != hero && cur.isAlive() && cur.alignment != Char.Alignment.ALLY) {
			return cur;
		}

		// Item sources get no attribution beyond the current attacker.
		if (src instanceof Item) return null;

		if (Dungeon.level == null) return null;
		// Sources may be passed as a Class instead of an instance, and both forms are matched.
		Class<?> cls = (src instanceof Class) ? (Class<?>) src : src.getClass();
		Class<?> enclosing = cls.getEnclosingClass();

		Class<?> expectedMob = null;
		if (src instanceof Eye.DeathGaze || src == Eye.DeathGaze.class) {
			expectedMob = Eye.class;
		} else if (src instanceof Warlock.DarkBolt || src == Warlock.DarkBolt.class) {
			expectedMob = Warlock.class;
		} else if (src instanceof DM100.LightningBolt || src == DM100.LightningBolt.class) {
			expectedMob = DM100.class;
		} else if (src instanceof Shaman.EarthenBolt || src == Shaman.EarthenBolt.class) {
			expectedMob = Shaman.class;
		} else if (src instanceof CrystalWisp.LightBeam || src == CrystalWisp.LightBeam.class) {
			expectedMob = CrystalWisp.class;
		} else if (src instanceof YogFist.BrightFist.LightBeam
				|| src == YogFist.BrightFist.LightBeam.class) {
			expectedMob = YogFist.BrightFist.class;
		} else if (src instanceof YogFist.DarkFist.DarkBolt
				|| src == YogFist.DarkFist.DarkBolt.class) {
			expectedMob = YogFist.DarkFist.class;
		} else if (enclosing != null && Char.class.isAssignableFrom(enclosing)) {
			expectedMob = enclosing;
		}
		if (expectedMob != null) {
			// Single pass: nearest matching mob in the hero's field of view, and the
			// nearest matching mob overall as a fallback.
			Char bestVisible = null;
			int bestVisibleDist = Integer.MAX_VALUE;
			Char bestAny = null;
			int bestAnyDist = Integer.MAX_VALUE;
			for (Char c : Actor.chars()) {
				if (c == null || c == hero) continue;
				if (!c.isAlive() || c.alignment == Char.Alignment.ALLY) continue;
				if (!expectedMob.isInstance(c)) continue;
				int d = Dungeon.level.distance(hero.pos, c.pos);
				boolean inFov = hero != null && hero.fieldOfView != null
						&& c.pos >= 0 && c.pos < hero.fieldOfView.length
						&& hero.fieldOfView[c.pos];
				if (inFov && d < bestVisibleDist) {
					bestVisibleDist = d;
					bestVisible = c;
				}
				if (d < bestAnyDist) {
					bestAnyDist = d;
					bestAny = c;
				}
			}
			// A visible match wins over a closer unseen one. Otherwise the nearest match anywhere
			// on the level is used.
			return bestVisible != null ? bestVisible : bestAny;
		}

		// Non-physical elemental fallback: nearest known beam caster in view.
		if (src instanceof Elements) {
			String el = ((Elements) src).getElement();
			if (el != null && !"PHYSICAL_ELEMENT".equals(el)) {
				Char bestCaster = null;
				int bestDist = Integer.MAX_VALUE;
				for (Char c : Actor.chars()) {
					if (c == null || c == hero) continue;
					if (!c.isAlive() || c.alignment == Char.Alignment.ALLY) continue;
					boolean isKnownBeamCaster =
							c instanceof Eye
						 || c instanceof CrystalWisp
						 || c instanceof Warlock
						 || c instanceof Shaman
						 || c instanceof DM100
						 || c instanceof YogFist;
					if (!isKnownBeamCaster) continue;
					// With no field of view array every caster counts as in view.
					boolean inFov = hero == null || hero.fieldOfView == null
							|| (c.pos >= 0 && c.pos < hero.fieldOfView.length && hero.fieldOfView[c.pos]);
					int d = Dungeon.level.distance(hero.pos, c.pos);
					// Casters more than 12 cells away are ignored even when visible.
					if (!inFov || d > 12) continue;
					if (d < bestDist) {
						bestDist = d;
						bestCaster = c;
					}
				}
				return bestCaster;
			}
		}

		return null;
	}

	private static boolean isDirectPhysicalImpact(Object src) {
		if (src == null) return false;
		Class<?> cls = (src instanceof Class) ? (Class<?>) src : src.getClass();
		if (src instanceof Hunger || Hunger.class.isAssignableFrom(cls)) return false;
		if (src instanceof Chasm || Chasm.class.isAssignableFrom(cls)) return false;
		if (src instanceof Buff || Buff.class.isAssignableFrom(cls)) return false;
		if (src instanceof Viscosity.DeferedDamage) return false;
		if (src instanceof Blob || Blob.class.isAssignableFrom(cls)) return false;
		if (src instanceof ReactionDamage || ReactionDamage.class.isAssignableFrom(cls)) return false;
		// Reflectable sources are excluded so a single hit is never both reflected and absorbed by
		// tension.
		if (isReflectableSource(src)) return false;
		return true;
	}

	// Return true only for sources that the mirror reflects: non-physical elemental
	// damage, or magic sources listed in AntiMagic.RESISTS that are not buffs.
	public static boolean isReflectableSource(Object src) {
		// The exclusion list is checked first, so it overrides both the element and the AntiMagic
		// checks.
		if (isNonReflectableSource(src)) return false;

		if (src instanceof Elements) {
			String el = ((Elements) src).getElement();
			if (el != null && !"PHYSICAL_ELEMENT".equals(el)) return true;
		}

		boolean magicClass = false;
		Class<?> clsForMagic = (src instanceof Class) ? (Class<?>) src : src.getClass();
		// Matches the exact class only. A subclass of a listed class does not match.
		if (AntiMagic.RESISTS.contains(clsForMagic)) magicClass = true;
		if (magicClass) {
			// Buff subclasses are never reflected.
			if (Buff.class.isAssignableFrom(clsForMagic)) return false;
			return true;
		}

		return false;
	}

	// Returns true when the damage must not be reflected: environmental and status
	// damage, traps, bombs, reactions, scrolls, armor abilities, hero or ally sources,
	// and wand effects without a hostile caster.
	public static boolean isNonReflectableSource(Object src) {
		if (src == null) return true;
		Class<?> cls = (src instanceof Class) ? (Class<?>) src : src.getClass();
		Class<?> enclosing = cls.getEnclosingClass();
		if (src instanceof Buff || Buff.class.isAssignableFrom(cls)
				|| src instanceof Hunger || Hunger.class.isAssignableFrom(cls)
				|| src instanceof Chasm || Chasm.class.isAssignableFrom(cls)
				|| src instanceof Viscosity.DeferedDamage
				|| src instanceof Blob || Blob.class.isAssignableFrom(cls)
				|| src instanceof Trap || Trap.class.isAssignableFrom(cls)
				|| (enclosing != null && Trap.class.isAssignableFrom(enclosing))
				|| src instanceof Bomb || Bomb.class.isAssignableFrom(cls)
				|| (enclosing != null && Bomb.class.isAssignableFrom(enclosing))
				|| src instanceof ReactionDamage || ReactionDamage.class.isAssignableFrom(cls)
				|| src instanceof Scroll || Scroll.class.isAssignableFrom(cls)
				|| src instanceof ArmorAbility || ArmorAbility.class.isAssignableFrom(cls)
				|| (enclosing != null && ArmorAbility.class.isAssignableFrom(enclosing))) {
			return true;
		}
		if (GameHooks.isHeroSource(src)) return true;
		// Hero and ally sources are never mirrored.
		if (src instanceof Char) {
			Char c = (Char) src;
			// A Char source is non-reflectable only when it is the hero or an ally.
			return c == Dungeon.hero || c.alignment == Char.Alignment.ALLY;
		}
		// Wand effects only reflect when a hostile caster is the current attacker.
		boolean isWandEffect = src instanceof Wand
				|| Wand.class.isAssignableFrom(cls)
				|| cls == CursedWand.class
				|| (enclosing != null && !Char.class.isAssignableFrom(cls)
						&& (Wand.class.isAssignableFrom(enclosing) || enclosing == CursedWand.class));
		if (isWandEffect) {
			Char cur = GameHooks.getCurrentAttacker();
			boolean hasEnemyCaster = cur != null
					&& cur != Dungeon.hero
					&& cur.isAlive()
					&& cur.alignment != Char.Alignment.ALLY;
			if (!hasEnemyCaster) return true;
		}
		return false;
	}

	// ---- Talent formula helpers -------------------------------------------

	public static int durationFor(int b1Points) {
		// One extra turn per B1 point, and negative points count as 0. Example: b1 at 3 gives 11
		// turns.
		return BASE_DURATION + Math.max(0, b1Points);
	}

	public static int maxTensionFor(int heroLvl, int b1Points) {
		// Example: level 10 with b1 at 2 gives base 44 * 1.5 = 66. With both inputs clamped the
		// result is at least 26.
		int base = 24 + Math.max(1, heroLvl) * 2;
		float mult = 1f + 0.25f * Math.max(0, b1Points);
		return Math.max(16, Math.round(base * mult));
	}

	public static float overloadDamageMultiplier(int b2Points) {
		// Points are clamped to 0..4, so the multiplier ranges from 1.0 to 1.6.
		return 1f + 0.15f * Math.max(0, Math.min(4, b2Points));
	}

	public static float overloadBlindDuration(int b2Points) {
		// Example: b2 at 1 blinds for 2 turns, and 4 or more blinds for 5.
		return b2Points <= 0 ? 0f : (1f + Math.min(4, b2Points));
	}

	public static float overloadChargeRefund(int b2Points) {
		// Ranges from 0 to 8 charge.
		return Math.max(0, Math.min(4, b2Points)) * 2f;
	}

	public static float physicalDeflectChance(int b1Points) {
		// Points above 4 use the rank 4 chance, and 0 or fewer give no chance.
		switch (Math.max(0, Math.min(4, b1Points))) {
			case 1: return 0.20f;
			case 2: return 0.35f;
			case 3: return 0.50f;
			case 4: return 0.65f;
			default: return 0f;
		}
	}

	public static int shatterStormDamage(int heroLvl, int b3Points) {
		if (b3Points <= 0) return 0;
		// Example: level 10 with b3 at 2 gives 20 * 1.3 = 26.
		float base = 8f + 1.2f * Math.max(1, heroLvl);
		float mult = 0.7f + 0.3f * Math.min(4, b3Points);
		return Math.max(6, Math.round(base * mult));
	}

	// ---- Factory ----------------------------------------------------------

	public static MirrorCoatingBuff applyTo(Hero hero) {
		if (hero == null) return null;
		int b1Points = hero.pointsInTalent(Talent.EIV_T4_B1);
		// Reapplying resets the existing coat to full duration, full tension and zero reflections.
		MirrorCoatingBuff coat = Buff.affect(hero, MirrorCoatingBuff.class);
		coat.maxTurns = durationFor(b1Points);
		coat.turnsLeft = coat.maxTurns;
		coat.maxTension = maxTensionFor(hero.lvl, b1Points);
		coat.tension = coat.maxTension;
		coat.reflectCount = 0;
		// One-turn delay before the first countdown tick.
		if (coat.cooldown() <= 0) coat.spend(1f);
		// Attach the coat effect right away at full integrity.
		coat.ensureFx();
		if (coat.activeFx != null) coat.activeFx.setIntegrity(1f);
		BuffIndicator.refreshHero();
		return coat;
	}

	// ---- Getters ----------------------------------------------------------

	public int turnsLeft() { return turnsLeft; }
	public int tension() { return tension; }
	public int maxTension() { return maxTension; }
	public int reflectCount() { return reflectCount; }
	public float integrity() {
		// Clamped to 0..1. Example: tension 33 of 66 gives 0.5.
		return maxTension <= 0 ? 0f : Math.max(0f, Math.min(1f, (tension / (float) maxTension)));
	}

	// Attaches the coat effect to the hero if it is missing, inactive or detached.
	// Skipped when Gdx.files is not initialised.
	private void ensureFx() {
		// Skipped when no libGDX backend is initialised, and the same check gates sounds elsewhere
		// here.
		if (Gdx.files == null) return;
		if (!(target instanceof Hero)) return;
		// The effect is rebuilt if it was removed from the scene (parent null) or has finished.
		if (activeFx != null && activeFx.isCoatActive() && activeFx.parent != null) return;
		activeFx = MirrorCoatingFx.attachToHero((Hero) target);
		if (activeFx != null) activeFx.setIntegrity(integrity());
	}

	// ---- Shatter / turn-drain --------------------------------------------

	public void shatter(Hero hero, boolean playFx) {
		int b3Points = hero != null ? hero.pointsInTalent(Talent.EIV_T4_B3) : 0;
		boolean hasStorm = b3Points > 0;
		if (playFx && activeFx != null) {
			activeFx.triggerShatter(hasStorm);
		}
		activeFx = null;
		if (Gdx.files != null) {
			Sample.INSTANCE.play("fpd/mp3/eiv/eiv_mirror_shatter.mp3", 1f, Random.Float(0.97f, 1.03f));
		}
		tension = 0;
		turnsLeft = 0;
		// The previous guard value is restored rather than cleared, so a shatter triggered while
		// another coat damage path holds the guard leaves that path's guard in place.
		boolean prevGuard = reflectingGuard;
		reflectingGuard = true;
		try {
			// Detaching before the storm means isActiveFor is already false and the hook listeners
			// are rebuilt, so storm damage and any retaliation hit the hero unmirrored.
			detach();
			GameHooks.invalidateListenerCache();
			// B3: damage and bleed (or cripple, if immune to bleeding) enemies within
			// 3 cells, and seed DustGas at the hero's position.
			if (hero != null && hasStorm && Dungeon.level != null) {
				int dmg = shatterStormDamage(hero.lvl, b3Points);
				// Example: storm dmg 26 gives 11.7 bleed, with a floor of 4.
				float bleedAmt = Math.max(4f, dmg * 0.45f);
				// Iterate over a snapshot of the chars list.
				for (Char c : Actor.chars().toArray(new Char[0])) {
					if (c == null || c == hero) continue;
					if (!c.isAlive() || c.alignment == Char.Alignment.ALLY) continue;
					// The 3-cell radius is measured with level.distance from the hero's cell.
					if (Dungeon.level.distance(hero.pos, c.pos) > 3) continue;
					c.damage(dmg, this);
					if (c.isAlive()) {
						if (!c.isImmune(Bleeding.class)) {
							Buff.affect(c, Bleeding.class).set(bleedAmt);
						} else {
							Buff.prolong(c, Cripple.class, 2f + b3Points);
						}
					}
				}
				// Example: b3 at 1 gives 20 gas and b3 at 4 gives 65. Points are not clamped here.
				int gasVol = 20 + (b3Points - 1) * 15;
				Blob gas = Blob.seed(hero.pos, gasVol, DustGas.class);
				if (Gdx.files != null) {
					GameScene.add(gas);
				}
			}
		} finally {
			reflectingGuard = prevGuard;
		}
	}

	@Override
	public boolean act() {
		// A dead or non-hero target drops the coat without shatter, sound or storm.
		if (!(target instanceof Hero) || !target.isAlive()) {
			detach();
			return true;
		}
		ensureFx();
		// With BASE_DURATION 8 the coat shatters on its eighth tick.
		turnsLeft--;
		if (turnsLeft <= 0) {
			shatter((Hero) target, true);
			return true;
		}
		spend(1f);
		return true;
	}

	@Override
	public void fx(boolean on) {
		if (on) {
			ensureFx();
		} else if (activeFx != null) {
			activeFx.triggerShatter(false);
			activeFx = null;
		}
	}

	@Override
	public void detach() {
		// Let a still-active effect fade out when the buff is removed.
		if (activeFx != null && activeFx.isCoatActive()) {
			// Only a still-active effect gets the fade-out shatter. A finished one is simply
			// dropped.
			activeFx.triggerShatter(false);
		}
		activeFx = null;
		super.detach();
	}

	// ---- UI ----------------------------------------------------------------

	@Override
	public int icon() {
		return 20;
	}

	@Override
	public void tintIcon(Image icon) {
		icon.hardlight(0.84f, 0.94f, 1f);
	}

	@Override
	public float iconFadePercent() {
		// Example: maxTurns 10 with 4 turns left fades 0.6.
		return Math.max(0f, (maxTurns - turnsLeft) / (float) Math.max(1, maxTurns));
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString(turnsLeft);
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc", turnsLeft, tension, maxTension, reflectCount);
	}

	// ---- Bundle ------------------------------------------------------------

	private static final String TURNS_LEFT = "turns_left";
	private static final String MAX_TURNS = "max_turns";
	private static final String TENSION = "tension";
	private static final String MAX_TENSION = "max_tension";
	private static final String REFLECT_COUNT = "reflect_count";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(TURNS_LEFT, turnsLeft);
		bundle.put(MAX_TURNS, maxTurns);
		bundle.put(TENSION, tension);
		bundle.put(MAX_TENSION, maxTension);
		bundle.put(REFLECT_COUNT, reflectCount);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		turnsLeft = bundle.getInt(TURNS_LEFT);
		// Both maxima are restored as at least 1, matching the constructor's minimum.
		maxTurns = Math.max(1, bundle.getInt(MAX_TURNS));
		tension = bundle.getInt(TENSION);
		maxTension = Math.max(1, bundle.getInt(MAX_TENSION));
		reflectCount = bundle.getInt(REFLECT_COUNT);
	}

	// ---- Integration helpers ----------------------------------------------

	public static boolean isActiveFor(Char ch) {
		if (!(ch instanceof Hero) || !ch.isAlive()) return false;
		MirrorCoatingBuff buff = ch.buff(MirrorCoatingBuff.class);
		// A coat counts as active only while it has both turns and tension left.
		return buff != null && buff.turnsLeft > 0 && buff.tension > 0;
	}

	// Compute where a mirror-blocked beam visually terminates: a fixed offset to the
	// left or right of the hero, on the side the beam comes from.
	public static PointF mirrorImpactPoint(Hero hero, float originWx, float originWy) {
		if (hero == null) return new PointF(originWx, originWy);
		PointF hc = hero.sprite != null
				? hero.sprite.center()
				: DungeonTilemap.raisedTileCenterToWorld(hero.pos);
		float side = originWx >= hc.x ? +1f : -1f;
		// The offset is in world units. The hero's right side is used when the origin x equals the
		// hero's x.
		return new PointF(hc.x + side * 4.4f, hc.y + 3.4f);
	}

	// Given a beam's origin and target cell, returns the cell the beam should stop at:
	// the hero's cell if the hero is mirror-coated and on the path before the target,
	// otherwise targetCell unchanged.
	public static int clipBeamCell(int originCell, int targetCell) {
		Hero hero = Dungeon.hero;
		if (hero == null || !isActiveFor(hero) || Dungeon.level == null) return targetCell;
		// An origin outside the level or on the hero's own cell is never clipped.
		if (originCell < 0 || originCell >= Dungeon.level.length() || originCell == hero.pos) {
			return targetCell;
		}
		if (targetCell == hero.pos) return hero.pos;
		Ballistica ray = new Ballistica(originCell, targetCell, Ballistica.WONT_STOP);
		// Index 0 is the origin cell. The path can run past targetCell, so the loop stops there to
		// skip a hero standing beyond the target.
		for (int i = 1; i < ray.path.size(); i++) {
			int c = ray.path.get(i);
			if (c == hero.pos) return hero.pos;
			if (c == targetCell) break;
		}
		return targetCell;
	}

	// Returns the visual beam endpoint in world coords: the mirror impact point when
	// the beam is clipped at the hero, otherwise defaultEndWorld unchanged.
	public static PointF clipBeamEndpoint(int originCell, int targetCell,
										  PointF originWorld, PointF defaultEndWorld) {
		Hero hero = Dungeon.hero;
		if (hero == null || !isActiveFor(hero)) return defaultEndWorld;
		if (clipBeamCell(originCell, targetCell) != hero.pos) return defaultEndWorld;
		// Falls back to the default endpoint, then to 0, when the origin point is null.
		float ox = originWorld != null ? originWorld.x :
				(defaultEndWorld != null ? defaultEndWorld.x : 0f);
		float oy = originWorld != null ? originWorld.y :
				(defaultEndWorld != null ? defaultEndWorld.y : 0f);
		return mirrorImpactPoint(hero, ox, oy);
	}
}
