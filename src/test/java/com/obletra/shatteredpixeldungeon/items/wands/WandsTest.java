/*
 * Tests wands in a mage run set up once for the class. The helpers work together: plain marks open
 * cells, freeLineEnd finds a straight line of them, freeCellNearHero moves the hero if no such
 * line starts at its cell, and placeTarget puts a paralysed 1000-HP mob at the line's end. zap
 * then drives the hero's zap action at a cell and waits until the wand's charge count changes. The
 * tests cover spending a charge, recharging, the mage's SwiftChargeTrait, save and load, the
 * sentry staff, the gravity field, and light adhesion from wand damage.
 */
package com.obletra.shatteredpixeldungeon.items.wands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.MagneticField;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.mobs.CrystalWisp;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Mole;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.elemental.buffs.LightAdhesion;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.items.traits.SwiftChargeTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.wands.newwands.CrystalSentryStaff;
import com.obletra.shatteredpixeldungeon.items.wands.newwands.WandOfGravity;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Bundle;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class WandsTest {

	@BeforeClass
	public static void startRun() {
		ConsumablesTestSupport.newQuietRun(HeroClass.MAGE);
	}


	/** A cell the given steps from the hero along a line of plain floor; moves the hero into the open first if needed. */
	static int freeCellNearHero(int steps) {
		Hero hero = Dungeon.hero;
		// The line is tried from the hero's current cell first; -1 means no direction works.
		int found = freeLineEnd(hero.pos, steps);
		// Otherwise every cell is scanned in index order until a move succeeds; if none does, the
		// method returns -1.
		for (int c = 0; found < 0 && c < Dungeon.level.length(); c++) {
			// Requiring a line one step longer from c guarantees that the freeLineEnd(c, steps)
			// call below succeeds.
			if (plain(c) && freeLineEnd(c, steps + 1) >= 0) {
				ScrollOfTeleportation.appear(hero, c);
				// After appear, the level is told that the hero now occupies its new cell.
				Dungeon.level.occupyCell(hero);
				found = freeLineEnd(c, steps);
			}
		}
		return found;
	}

	static int freeLineEnd(int from, int steps) {
		// The eight offsets are tried in NEIGHBOURS8 order, and the first direction whose cells 1
		// to steps are all plain wins. For example, from cell 100 with offset +1 and steps 2,
		// cells 101 and 102 are checked and 102 is returned.
		for (int dir : PathFinder.NEIGHBOURS8) {
			boolean ok = true;
			// The starting cell itself is not checked, and the loop stops at the first cell that
			// is not plain.
			for (int s = 1; s <= steps && ok; s++) ok = plain(from + dir * s);
			if (ok) return from + dir * steps;
		}
		return -1;
	}

	/** Open floor a bolt flies over and stops on as aimed: no door, trap, plant, item or character. */
	static boolean plain(int c) {
		Level l = Dungeon.level;
		// The bounds check comes first so that none of the level's arrays is indexed outside its
		// length.
		return c >= 0 && c < l.length() && l.passable[c] && !l.solid[c] && !l.secret[c] && !l.avoid[c]
				&& l.traps.get(c) == null && l.plants.get(c) == null && l.heaps.get(c) == null && Actor.findChar(c) == null;
	}

	/** Puts a sturdy target two cells from the hero, held in place so a bolt finds it where it was aimed; hands back its cell. */
	static int placeTarget(Mob target) {
		int c = freeCellNearHero(2);
		GameScene.add(target);
		ScrollOfTeleportation.appear(target, c);
		Dungeon.level.occupyCell(target);
		// The tests treat HP under 1000 as a hit, so the target starts at exactly 1000.
		target.HP = target.HT = 1000;
		// Twenty turns of paralysis keep the target still through the zap.
		Buff.prolong(target, Paralysis.class, 20f);
		return c;
	}

	/** Picks up the wand, identified, and zaps it at the cell as the hero would. */
	static void zap(Wand wand, int cell) {
		int charges = GameTestSupport.onGameThread(() -> {
			assertTrue(cell >= 0);
			wand.identify();
			// The wand is collected only if it is not already carried, so a wand that was zapped
			// before is not picked up twice.
			if (!Dungeon.hero.belongings.contains(wand)) wand.collect();
			wand.execute(Dungeon.hero, Wand.AC_ZAP);
			// Feeding the cell to Wand.zapper stands in for the player choosing a target after the
			// zap action.
			Wand.zapper.onSelect(cell);
			// The charge count taken here is the value that the wait below compares against.
			return wand.curCharges;
		});
		// the bolt's effect plays before the zap resolves and spends the charges
		ConsumablesTestSupport.waitFor(() -> wand.curCharges != charges);
	}

	@Test
	public void zappingAnEnemySpendsAChargeAndHurtsIt() {
		WandOfBlastWave wand = new WandOfBlastWave();
		// The wand is upgraded by three before the zap.
		wand.upgrade(3);
		Mob target = new Mole();
		int cell = GameTestSupport.onGameThread(() -> placeTarget(target));
		zap(wand, cell);
		GameTestSupport.onGameThread(() -> {
			// Exactly one charge is spent, counted from a full wand.
			assertEquals(wand.maxCharges - 1, wand.curCharges);
			assertTrue(target.HP < 1000);
			// gone again, so it cannot walk into the other tests
			target.destroy();
			if (target.sprite != null) target.sprite.killAndErase();
		});
	}

	@Test
	public void aCarriedWandRechargesOverTime() {
		WandOfBlastWave wand = new WandOfBlastWave();
		GameTestSupport.onGameThread(() -> {
			wand.collect();
			// The wand starts empty, and 100 turns of Recharging are added on top of the wand's
			// own recharge.
			wand.curCharges = 0;
			Buff.prolong(Dungeon.hero, Recharging.class, 100f);
		});
		ConsumablesTestSupport.passTurns(12);
		// The message shows the charge count if no charge came back within 12 turns.
		GameTestSupport.onGameThread(() -> assertTrue("charges " + wand.curCharges, wand.curCharges > 0));
	}

	@Test
	public void theMagesInnateSwiftChargeSpeedsUpHerWandsRecharge() {
		GameTestSupport.onGameThread(() -> {
			WandOfBlastWave wand = new WandOfBlastWave();
			wand.collect();
			// The mage starts with the trait, so the first measurement includes it. The trait is
			// then removed, measured without, and added back for the other tests.
			float withTrait = chargeOnce(wand);
			assertTrue(Trait.removeTrait(Dungeon.hero, SwiftChargeTrait.class));
			float without = chargeOnce(wand);
			assertTrue(Trait.addTrait(Dungeon.hero, new SwiftChargeTrait()));
			// For example, if one turn adds 0.2 without the trait, the turn with it must add 0.2 ×
			// CHARGE_MULTIPLIER.
			assertEquals(SwiftChargeTrait.CHARGE_MULTIPLIER * without, withTrait, 1e-5f);
		});
	}

	/** What one turn of the wand's own recharging adds to an empty wand. */
	static float chargeOnce(Wand wand) {
		// Both counters are cleared so the result is one turn's gain from nothing.
		wand.curCharges = 0;
		wand.partialCharge = 0;
		// The charger's act is called directly, so exactly one recharge step runs.
		wand.charger.act();
		return wand.partialCharge;
	}

	@Test
	public void wandLevelAndChargesSurviveSaveAndLoad() throws Exception {
		WandOfBlastWave wand = new WandOfBlastWave();
		wand.upgrade();
		wand.curCharges = 1;
		Bundle bundle = new Bundle();
		bundle.put("wand", wand);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bundle.write(bundle, out);
		Wand loaded = (Wand) Bundle.read(new ByteArrayInputStream(out.toByteArray())).get("wand");
		assertTrue(loaded instanceof WandOfBlastWave);
		// maxCharges is compared with the original's, so the upgraded level must come back as
		// well.
		assertEquals(wand.maxCharges, loaded.maxCharges);
		assertEquals(1, loaded.curCharges);
	}

	@Test
	public void crystalSentryStaffPlacesAnAlliedSentryOnAnEmptyCell() {
		int cell = GameTestSupport.onGameThread(() -> freeCellNearHero(2));
		// The staff is zapped at an empty plain cell two steps away, with no target placed.
		zap(new CrystalSentryStaff(), cell);
		GameTestSupport.onGameThread(() -> {
			Char ward = Actor.findChar(cell);
			assertTrue(ward instanceof CrystalSentryStaff.CrystalWard);
			// The ward must appear at the aimed cell and be on the hero's side.
			assertEquals(Char.Alignment.ALLY, ward.alignment);
		});
	}

	@Test
	public void magneticWandSpendsEveryChargeToSeedAField() {
		WandOfGravity wand = new WandOfGravity();
		// The cell is three steps away.
		int cell = GameTestSupport.onGameThread(() -> freeCellNearHero(3));
		zap(wand, cell);
		GameTestSupport.onGameThread(() -> {
			// The gravity wand ends with zero charges, whatever count it started with.
			assertEquals(0, wand.curCharges);
			assertNotNull(Dungeon.level.blobs.get(MagneticField.Gravity.class));
		});
	}

	@Test
	public void aWandsDamageCarriesItsElementAndDoublesItsAdhesion() {
		Mob target = new Mole();
		int cell = GameTestSupport.onGameThread(() -> {
			// The resistance is set before placeTarget adds the mob to the scene.
			target.setElementalResistance(Elements.LIGHT_ELEMENT, 0f);
			return placeTarget(target);
		});
		zap(new WandOfPrismaticLight(), cell);
		GameTestSupport.onGameThread(() -> {
			LightAdhesion byWand = target.buff(LightAdhesion.class);
			assertNotNull("the wand's light clings to the target", byWand);
			float wandIntensity = byWand.intensity;
			// The damage the wand dealt is measured from the starting 1000 HP.
			int dealt = 1000 - target.HP;
			// the same light from something that is not a wand
			byWand.detach();
			// The same amount is applied from a crystal wisp's light beam, so only the source
			// differs.
			target.damage(dealt, new CrystalWisp.LightBeam());
			// The wand's adhesion must be twice the beam's; for example, a beam intensity of 3
			// means the wand left 6.
			assertEquals(2 * target.buff(LightAdhesion.class).intensity, wandIntensity, 0.001f);
			target.destroy();
			if (target.sprite != null) target.sprite.killAndErase();
		});
	}
}
