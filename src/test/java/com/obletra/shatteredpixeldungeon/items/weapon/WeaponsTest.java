/*
 * Each test begins with ItemsTestSupport.inAGame. Steps that need the hero to act go through
 * ItemsTestSupport.onHerosTurn, which runs them and returns a value to the test thread; other
 * steps run through GameTestSupport.onGameThread. Targets come from ItemsTestSupport.target, and
 * the tests treat HP below 1000 as a hit. Ranged actions start with execute and then pick a cell
 * through GameScene.cellSelector. ConsumablesTestSupport.waitFor holds the test thread until the
 * projectile has resolved, before the assertions read the hero, the level's heaps or the target.
 */
package com.obletra.shatteredpixeldungeon.items.weapon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.PanProjectileBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpecialWeaponBuffs;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.ItemsTestSupport;
import com.obletra.shatteredpixeldungeon.items.traits.ThrowingMasterTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.bowstring.HuntingCrossbow;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.ActiveLaser;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.ChargeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.CrystalBow;
import com.obletra.shatteredpixeldungeon.items.weapon.coating.BoneEaterCoating;
import com.obletra.shatteredpixeldungeon.items.weapon.coating.WeaponCoating;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Mace;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Scimitar;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.Predator;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.RegrowthWhip;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.ThreadSpool;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.CrossbowBolt;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Shuriken;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingKnife;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.UiTestSupport;
import com.watabou.utils.Random;
import org.junit.Before;
import org.junit.Test;

/**
 * Weapons as a player uses them: throwing, a bowstring weapon's load and fire, a melee weapon's
 * ability and weapon type, and a coating on a weapon.
 */
public class WeaponsTest {

	@Before
	public void inAGame() {
		// The setup runs before every test, not once per class.
		ItemsTestSupport.inAGame();
	}

	@Test
	public void aThrownKnifeLeavesTheStackHitsAndLandsByTheTarget() {
		Mob target = ItemsTestSupport.onHerosTurn(() -> {
			Hero hero = Dungeon.hero;
			// Three knives are added, so one throw should leave two in the stack.
			new ThrowingKnife().quantity(3).collect(hero.belongings.backpack);
			Mob m = ItemsTestSupport.target();
			// The throw action is started on the stack found in the pack, and then the mob's cell
			// is selected as the target.
			hero.belongings.getItem(ThrowingKnife.class).execute(hero, Item.AC_THROW);
			GameScene.cellSelector.select(m.pos);
			return m;
		});
		// The wait ends once the knife has done damage; the checks follow on the game thread.
		ConsumablesTestSupport.waitFor(() -> target.HP < 1000);
		GameTestSupport.onGameThread(() -> {
			// Only one knife leaves the stack, so two remain.
			assertEquals(2, Dungeon.hero.belongings.getItem(ThrowingKnife.class).quantity());
			assertTrue("the knife hits", target.HP < 1000);
			// The landed knife must be in the heap at the target's own cell.
			Heap heap = Dungeon.level.heaps.get(target.pos);
			assertNotNull("the knife drops where it hit", heap);
			assertTrue(heap.peek() instanceof ThrowingKnife);
		});
	}

	@Test
	public void aThrowingMastersShurikenCirclesBackInsteadOfDropping() {
		Mob target = ItemsTestSupport.onHerosTurn(() -> {
			Hero hero = Dungeon.hero;
			// The trait is added before the throw, so the shuriken is thrown with it.
			Trait.addTrait(hero, new ThrowingMasterTrait());
			new Shuriken().quantity(2).collect(hero.belongings.backpack);
			Mob m = ItemsTestSupport.target();
			hero.belongings.getItem(Shuriken.class).execute(hero, Item.AC_THROW);
			GameScene.cellSelector.select(m.pos);
			return m;
		});
		ConsumablesTestSupport.waitFor(() -> target.HP < 1000);
		GameTestSupport.onGameThread(() -> {
			assertTrue("the shuriken hits", target.HP < 1000);
			// Unlike the knife, no heap forms at the target's cell.
			assertNull("it does not drop by the target", Dungeon.level.heaps.get(target.pos));
		});
		//two turns later it flies back into the hand of the hero, who has not moved
		ConsumablesTestSupport.passTurns(3);
		// Turns alone may not complete the return, so the test also waits until the stack is back
		// to two.
		ConsumablesTestSupport.waitFor(() -> Dungeon.hero.belongings.getItem(Shuriken.class).quantity() == 2);
		assertEquals("it came back", 2, (int) GameTestSupport.onGameThread(() ->
				Dungeon.hero.belongings.getItem(Shuriken.class).quantity()));
	}

	@Test
	public void aBowstringWeaponLoadsBoltsAndFiresThem() {
		Mob target = ItemsTestSupport.onHerosTurn(() -> {
			Hero hero = Dungeon.hero;
			HuntingCrossbow bow = new HuntingCrossbow();
			bow.collect(hero.belongings.backpack);
			// The bow must be equipped, because the fire step later reads it back as the hero's
			// weapon.
			assertTrue(bow.doEquip(hero));
			new CrossbowBolt().quantity(5).collect(hero.belongings.backpack);
			// Loading draws from the five bolts just added.
			bow.execute(hero, BowstringWeapon.AC_LOAD);
			assertTrue("bolts are loaded", bow.ammo > 0);
			return ItemsTestSupport.target();
		});
		// Firing happens on a later hero turn than loading.
		ItemsTestSupport.onHerosTurn(() -> {
			HuntingCrossbow bow = (HuntingCrossbow) Dungeon.hero.belongings.weapon();
			bow.execute(Dungeon.hero, BowstringWeapon.AC_FIRE);
			GameScene.cellSelector.select(target.pos);
			return null;
		});
		ConsumablesTestSupport.waitFor(() -> target.HP < 1000);
		GameTestSupport.onGameThread(() -> {
			HuntingCrossbow bow = (HuntingCrossbow) Dungeon.hero.belongings.weapon();
			// Exactly one bolt leaves, so this holds only if loading filled the bow to maxAmmo.
			assertEquals("one bolt is fired", bow.maxAmmo - 1, bow.ammo);
			assertTrue("the bolt hits", target.HP < 1000);
		});
	}

	@Test
	public void meleeAbilityAndWeaponTypeAct() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			Scimitar scimitar = new Scimitar();
			scimitar.collect(hero.belongings.backpack);
			assertTrue(scimitar.doEquip(hero));
			// An equipped melee weapon lists the ability action.
			assertTrue(scimitar.actions(hero).contains(MeleeWeapon.AC_ABILITY));
			scimitar.execute(hero, MeleeWeapon.AC_ABILITY);
			assertNotNull("the sword dance starts", hero.buff(Scimitar.SwordDance.class));

			//a blunt weapon stuns on a heavy hit
			Mace mace = new Mace();
			mace.collect(hero.belongings.backpack);
			assertTrue(mace.doEquip(hero));
			Mob m = ItemsTestSupport.target();
			// Any paralysis is removed first, so a paralysis found afterwards came from this hit.
			Buff.detach(m, Paralysis.class);
			// mace.max() is passed as the damage, the heaviest hit the mace can deal.
			mace.proc(hero, m, mace.max());
			assertNotNull("a heavy mace hit stuns", m.buff(Paralysis.class));
		});
	}

	@Test
	public void aCoatingActsOnHitsUntilItsUsesRunOut() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			Sword sword = new Sword();
			sword.collect(hero.belongings.backpack);
			// applyToStack must hand back the sword itself with the coating set, not a new weapon.
			Weapon coated = WeaponCoating.applyToStack(new BoneEaterCoating(), hero, hero.belongings.backpack, sword);
			assertTrue(coated == sword && sword.coating != null);
			int uses = sword.coating.uses;
			Mob m = ItemsTestSupport.target();
			// One hit with 5 damage applies corrosion and uses up one use.
			sword.proc(hero, m, 5);
			assertNotNull("the coating corrodes", m.buff(Corrosion.class));
			assertEquals(uses - 1, sword.coating.uses);
			// Setting one use left makes the next hit spend the last one.
			sword.coating.uses = 1;
			sword.proc(hero, m, 5);
			// When its uses run out, the coating is removed from the weapon entirely.
			assertTrue("a spent coating is gone", sword.coating == null);
		});
	}

	@Test
	public void aChargeWeaponChargesThenReleasesAtTheTarget() {
		Mob target = ItemsTestSupport.onHerosTurn(() -> {
			Hero hero = Dungeon.hero;
			CrystalBow bow = new CrystalBow();
			bow.collect(hero.belongings.backpack);
			assertTrue(bow.doEquip(hero));
			// Charging happens on one hero turn; the release comes on a later one.
			bow.execute(hero, ChargeWeapon.AC_CHARGE);
			assertTrue("charging leaves the bow charged", bow.isCharged(hero));
			return ItemsTestSupport.target();
		});
		ItemsTestSupport.onHerosTurn(() -> {
			// The release reads the equipped weapon, then the target's cell is selected for the
			// shot.
			Dungeon.hero.belongings.weapon().execute(Dungeon.hero, ChargeWeapon.AC_RELEASE);
			GameScene.cellSelector.select(target.pos);
			return null;
		});
		ConsumablesTestSupport.waitFor(() -> target.HP < 1000);
		GameTestSupport.onGameThread(() -> {
			assertTrue("the charged shot hits", target.HP < 1000);
			// After the shot, the bow no longer reports a charge.
			assertTrue("the charge is spent", !((CrystalBow) Dungeon.hero.belongings.weapon()).isCharged(Dungeon.hero));
		});
	}

	@Test
	public void aNightLaserShotThatHitsLeavesTheHeroInvisible() {
		ActiveLaser laser = ItemsTestSupport.onHerosTurn(() -> {
			ActiveLaser l = new ActiveLaser();
			l.collect(Dungeon.hero.belongings.backpack);
			assertTrue(l.doEquip(Dungeon.hero));
			// Night mode is set before deploying, so the deployed laser works in that mode.
			l.isNightMode = true;
			l.doDeploy(Dungeon.hero);
			return l;
		});
		Mob target = ItemsTestSupport.onHerosTurn(() -> {
			// The charge and the choice of target cell happen on the second hero turn.
			laser.execute(Dungeon.hero, ChargeWeapon.AC_CHARGE);
			Mob m = ItemsTestSupport.target();
			GameScene.cellSelector.select(m.pos);
			return m;
		});
		Invisibility hidden = ItemsTestSupport.onHerosTurn(() -> {
			// The release is on the third turn, and the hit is checked in the same block before
			// invisibility is read.
			laser.execute(Dungeon.hero, ChargeWeapon.AC_RELEASE);
			assertTrue("the shot hits", target.HP < 1000);
			return Dungeon.hero.buff(Invisibility.class);
		});
		// The buff is returned from the game thread and checked on the test thread.
		assertNotNull("the hit's reward hides the hero", hidden);
	}

	@Test
	public void aWeaponTypesSkillComesAndGoesWithTheWeapon() {
		ThreadSpool spool = ItemsTestSupport.onHerosTurn(() -> {
			Hero hero = Dungeon.hero;
			ThreadSpool s = new ThreadSpool();
			s.collect(hero.belongings.backpack);
			assertTrue(s.doEquip(hero));
			//all its thread is out
			s.outAmmo = s.ammo;
			// With no ammo left, the skill has thread to call back.
			s.ammo = 0;
			return s;
		});
		// One empty hero turn passes, after which the skill button is expected to appear.
		ItemsTestSupport.onHerosTurn(() -> null);
		assertNotNull("the skill button is shown", GameTestSupport.onGameThread(() -> SpecialWeaponBuffs.globalButton));
		// The button is fetched again before tapping, on the game thread.
		UiTestSupport.tap(GameTestSupport.onGameThread(() -> SpecialWeaponBuffs.globalButton));
		GameTestSupport.onGameThread(() -> {
			// The tap must bring back the full amount, maxAmmo, not only what was out.
			assertEquals("the thread is called back", spool.maxAmmo(), spool.ammo);
			assertTrue(spool.doUnequip(Dungeon.hero, true, false));
			// Unequipping removes the weapon's buff, and with it the skill.
			assertNull(Dungeon.hero.buff(PanProjectileBuff.class));
		});
	}

	@Test
	public void aPredatorsEmpoweredHitLandsOnce() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			Predator predator = new Predator();
			predator.collect(hero.belongings.backpack);
			assertTrue(predator.doEquip(hero));
			Mob m = ItemsTestSupport.target();
			while (!predator.hasMaxStacks()) predator.proc(hero, m, 0);
			Random.pushGenerator(7);
			// Under seed 7, the expected strike is twice one damage roll.
			int strike = 2 * hero.damageRoll();
			Random.popGenerator();
			int hp = m.HP;
			//the attack deals what the weapon's proc hands back
			Random.pushGenerator(7);
			m.damage(predator.proc(hero, m, 0), hero);
			Random.popGenerator();
			// The HP lost must equal the doubled roll once, not that amount added on top of
			// another hit.
			assertEquals("the empowered hit is dealt once", strike, hp - m.HP);
		});
	}

	@Test
	public void aRegrowthWhipsAbilityEndsTheHerosTurn() {
		RegrowthWhip whip = ItemsTestSupport.onHerosTurn(() -> {
			RegrowthWhip w = new RegrowthWhip();
			w.collect(Dungeon.hero.belongings.backpack);
			assertTrue(w.doEquip(Dungeon.hero));
			return w;
		});
		float before = ItemsTestSupport.onHerosTurn(() -> {
			whip.execute(Dungeon.hero, MeleeWeapon.AC_ABILITY);
			// The actor clock is recorded right after the ability starts.
			return Actor.now();
		});
		// The wait ends once time has moved on and the hero can act again, which shows the ability
		// used up the turn.
		ConsumablesTestSupport.waitFor(() -> Actor.now() > before && Dungeon.hero.ready);
		assertTrue("the hero's next turn comes", GameTestSupport.onGameThread(() -> Actor.now() > before && Dungeon.hero.ready));
	}
}
