package com.obletra.shatteredpixeldungeon.items.weapon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.bowstring.HuntingCrossbow;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.ChargeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.CrystalBow;
import com.obletra.shatteredpixeldungeon.items.weapon.coating.BoneEaterCoating;
import com.obletra.shatteredpixeldungeon.items.weapon.coating.WeaponCoating;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Mace;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Scimitar;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sword;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.CrossbowBolt;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingKnife;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.Game;
import com.watabou.utils.PathFinder;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Snake;
import org.junit.Before;
import org.junit.Test;

/**
 * Weapons as a player uses them: throwing, a bowstring weapon's load and fire, a melee weapon's
 * ability and weapon type, and a coating on a weapon.
 */
public class WeaponsTest {

	@Before
	public void inAGame() {
		GameTestSupport.start();
		if (!GameTestSupport.onGameThread(() -> Game.scene() instanceof GameScene && Dungeon.hero.isAlive())) {
			GameTestSupport.newRun(HeroClass.WARRIOR);
		}
	}

	//a target that cannot dodge or block, held still, next to the hero
	private static Mob target() {
		Hero hero = Dungeon.hero;
		Mob m = new Snake() {
			@Override
			public int defenseSkill(Char enemy) {
				return 0;
			}

			@Override
			public int drRoll() {
				return 0;
			}
		};
		for (int n : PathFinder.NEIGHBOURS8) {
			int cell = hero.pos + n;
			if (Dungeon.level.passable[cell] && !Dungeon.level.avoid[cell] && Actor.findChar(cell) == null) {
				m.pos = cell;
				break;
			}
		}
		GameScene.add(m);
		m.HP = m.HT = 1000;
		Buff.prolong(m, Paralysis.class, 1000f);
		return m;
	}

	//lets the game run until the condition holds (missiles take some frames to fly), at most 3 s
	private static void waitUntil(java.util.concurrent.Callable<Boolean> condition) {
		for (int i = 0; i < 300 && !GameTestSupport.onGameThread(condition); i++) {
			GameTestSupport.sleep(10);
		}
	}

	//runs the action on the hero's turn, when the map takes taps (as a player's input comes then)
	private static <T> T onHerosTurn(java.util.concurrent.Callable<T> action) {
		for (int i = 0; i < 300; i++) {
			Object[] result = GameTestSupport.onGameThread(() ->
					Dungeon.hero.ready && GameScene.cellSelector.enabled ? new Object[]{action.call()} : null);
			if (result != null) {
				@SuppressWarnings("unchecked") T t = (T) result[0];
				return t;
			}
			GameTestSupport.sleep(10);
		}
		throw new AssertionError("the hero's turn never came");
	}

	@Test
	public void aThrownKnifeLeavesTheStackHitsAndLandsByTheTarget() {
		Mob target = onHerosTurn(() -> {
			Hero hero = Dungeon.hero;
			new ThrowingKnife().quantity(3).collect(hero.belongings.backpack);
			Mob m = target();
			hero.belongings.getItem(ThrowingKnife.class).execute(hero, Item.AC_THROW);
			GameScene.cellSelector.select(m.pos);
			return m;
		});
		waitUntil(() -> target.HP < 1000);
		GameTestSupport.onGameThread(() -> {
			assertEquals(2, Dungeon.hero.belongings.getItem(ThrowingKnife.class).quantity());
			assertTrue("the knife hits", target.HP < 1000);
			Heap heap = Dungeon.level.heaps.get(target.pos);
			assertNotNull("the knife drops where it hit", heap);
			assertTrue(heap.peek() instanceof ThrowingKnife);
		});
	}

	@Test
	public void aBowstringWeaponLoadsBoltsAndFiresThem() {
		Mob target = onHerosTurn(() -> {
			Hero hero = Dungeon.hero;
			HuntingCrossbow bow = new HuntingCrossbow();
			bow.collect(hero.belongings.backpack);
			assertTrue(bow.doEquip(hero));
			new CrossbowBolt().quantity(5).collect(hero.belongings.backpack);
			bow.execute(hero, BowstringWeapon.AC_LOAD);
			assertTrue("bolts are loaded", bow.ammo > 0);
			return target();
		});
		onHerosTurn(() -> {
			HuntingCrossbow bow = (HuntingCrossbow) Dungeon.hero.belongings.weapon();
			bow.execute(Dungeon.hero, BowstringWeapon.AC_FIRE);
			GameScene.cellSelector.select(target.pos);
			return null;
		});
		waitUntil(() -> target.HP < 1000);
		GameTestSupport.onGameThread(() -> {
			HuntingCrossbow bow = (HuntingCrossbow) Dungeon.hero.belongings.weapon();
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
			assertTrue(scimitar.actions(hero).contains(MeleeWeapon.AC_ABILITY));
			scimitar.execute(hero, MeleeWeapon.AC_ABILITY);
			assertNotNull("the sword dance starts", hero.buff(Scimitar.SwordDance.class));

			//a blunt weapon stuns on a heavy hit
			Mace mace = new Mace();
			mace.collect(hero.belongings.backpack);
			assertTrue(mace.doEquip(hero));
			Mob m = target();
			Buff.detach(m, Paralysis.class);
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
			Weapon coated = WeaponCoating.applyToStack(new BoneEaterCoating(), hero, hero.belongings.backpack, sword);
			assertTrue(coated == sword && sword.coating != null);
			int uses = sword.coating.uses;
			Mob m = target();
			sword.proc(hero, m, 5);
			assertNotNull("the coating corrodes", m.buff(Corrosion.class));
			assertEquals(uses - 1, sword.coating.uses);
			sword.coating.uses = 1;
			sword.proc(hero, m, 5);
			assertTrue("a spent coating is gone", sword.coating == null);
		});
	}

	@Test
	public void aChargeWeaponChargesThenReleasesAtTheTarget() {
		Mob target = onHerosTurn(() -> {
			Hero hero = Dungeon.hero;
			CrystalBow bow = new CrystalBow();
			bow.collect(hero.belongings.backpack);
			assertTrue(bow.doEquip(hero));
			bow.execute(hero, ChargeWeapon.AC_CHARGE);
			assertTrue("charging leaves the bow charged", bow.isCharged(hero));
			return target();
		});
		onHerosTurn(() -> {
			Dungeon.hero.belongings.weapon().execute(Dungeon.hero, ChargeWeapon.AC_RELEASE);
			GameScene.cellSelector.select(target.pos);
			return null;
		});
		waitUntil(() -> target.HP < 1000);
		GameTestSupport.onGameThread(() -> {
			assertTrue("the charged shot hits", target.HP < 1000);
			assertTrue("the charge is spent", !((CrystalBow) Dungeon.hero.belongings.weapon()).isCharged(Dungeon.hero));
		});
	}
}
