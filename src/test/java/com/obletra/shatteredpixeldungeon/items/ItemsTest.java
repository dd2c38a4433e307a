/*
 * Checks core item rules in a live game, with every test body run on the game thread through
 * GameTestSupport.onGameThread. The tests share the warrior run that ItemsTestSupport.inAGame
 * keeps free of mobs and spawners. Save-and-load goes through reload, which rebuilds items from a
 * Bundle's text form, so what comes back was read from that text. The depth test puts
 * Dungeon.depth back in a finally block, so later tests see the run as it was.
 */
package com.obletra.shatteredpixeldungeon.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.armor.PlateArmor;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Viscosity;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.bombs.Bomb;
import com.obletra.shatteredpixeldungeon.items.bombs.SmokeBomb;
import com.obletra.shatteredpixeldungeon.items.bombs.WoollyBomb;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.coating.BoneEaterCoating;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Blazing;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Greatsword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sword;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Shuriken;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingKnife;
import com.watabou.utils.Bundle;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The item rules the game rests on: stacking and bags, saving and loading, curses, thrown weapons
 * wearing out, and random drops.
 */
public class ItemsTest {

	/**
	 * Runs before every test, but starts a new run only when no live game is shown, so state one
	 * test leaves on the hero or floor can reach the tests after it.
	 */
	@Before
	public void inAGame() {
		ItemsTestSupport.inAGame();
	}

	/**
	 * Round-trips a Bundlable through text: it is stored under the key "x", written out with
	 * toString, encoded as UTF-8 bytes and parsed by Bundle.read, and the value under "x" is
	 * returned.
	 */
	private static Object reload(com.watabou.utils.Bundlable b) throws Exception {
		Bundle out = new Bundle();
		out.put("x", b);
		return Bundle.read(new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8))).get("x");
	}

	@Test
	public void stacksMergeSplitAndBagsFillUp() {
		GameTestSupport.onGameThread(() -> {
			Bag bag = new Bag();
			new ThrowingKnife().quantity(3).collect(bag);
			new ThrowingKnife().quantity(2).collect(bag);
			new Shuriken().quantity(2).collect(bag);
			// Stacks of 3 and 2 knives merged into one entry and the shurikens took a second, so
			// the bag holds 2 entries.
			assertEquals("similar items stack", 2, bag.items.size());
			// The order of the two entries is not asserted, so the knife stack is found by its
			// type.
			Item knives = bag.items.get(0) instanceof ThrowingKnife ? bag.items.get(0) : bag.items.get(1);
			assertEquals(5, knives.quantity());

			// detach takes one item off the stack of 5 and returns a new item of quantity 1,
			// leaving 4 in the bag.
			Item one = knives.detach(bag);
			assertEquals(1, one.quantity());
			assertEquals(4, knives.quantity());
			// With the quantity forced to 1, detach hands back the stack object itself rather than
			// a split-off item.
			assertSame("the last one leaves the bag itself", knives, knives.quantity(1).detach(bag));
			assertFalse(bag.contains(knives));

			// Swords don't stack, so each one takes a new entry until the entry count reaches
			// capacity.
			for (int i = 0; bag.items.size() < bag.capacity(); i++) new Sword().collect(bag);
			assertFalse("a full bag takes no new item", new Sword().collect(bag));
			assertTrue("but a stack it already holds still grows", new Shuriken().collect(bag));
		});
	}

	@Test
	public void weaponsArmourAndBagsSurviveSaveAndLoad() throws Exception {
		// Items are built and saved on the game thread and their loaded copies returned in an
		// array, so the assertions run on the test thread.
		Object[] loaded = GameTestSupport.onGameThread(() -> {
			Sword sword = new Sword();
			// Two upgrades give level 2, which must come back after loading.
			sword.upgrade().upgrade();
			sword.enchant(new Blazing());
			sword.augment = Weapon.Augment.DAMAGE;
			sword.cursed = true;
			sword.applyCoating(new BoneEaterCoating());
			PlateArmor plate = new PlateArmor();
			plate.inscribe(new Viscosity());
			Bag bag = new Bag();
			new ThrowingKnife().quantity(4).collect(bag);
			plate.collect(bag);
			// The plate armour is saved only inside the bag, so its glyph is checked through the
			// bag's loaded contents.
			return new Object[]{reload(sword), reload(bag)};
		});
		Sword sword = (Sword) loaded[0];
		assertEquals(2, sword.level());
		assertTrue(sword.enchantment instanceof Blazing);
		assertEquals(Weapon.Augment.DAMAGE, sword.augment);
		assertTrue(sword.cursed);
		// The coating must come back with uses left, not only with its type.
		assertTrue(sword.coating instanceof BoneEaterCoating && sword.coating.uses > 0);
		Bag bag = (Bag) loaded[1];
		assertEquals(2, bag.items.size());
		PlateArmor plate = null;
		for (Item i : bag.items) {
			if (i instanceof ThrowingKnife) assertEquals(4, i.quantity());
			if (i instanceof PlateArmor) plate = (PlateArmor) i;
		}
		assertNotNull(plate);
		assertTrue(plate.glyph instanceof Viscosity);
	}

	@Test
	public void cursedGearCannotComeOff() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			Greatsword blade = new Greatsword();
			blade.cursed = true;
			blade.collect(hero.belongings.backpack);
			// Equipping succeeds even for a cursed blade; the curse stops only its removal.
			assertTrue(blade.doEquip(hero));
			assertTrue("equipping reveals the curse", blade.cursedKnown);
			// doUnequip refuses while the curse holds, and the blade stays in the weapon slot.
			assertFalse(blade.doUnequip(hero, true));
			assertSame(blade, hero.belongings.weapon());
			// Clearing the flag directly is enough to let the blade come off, after which it is
			// back in the backpack.
			blade.cursed = false;
			assertTrue(blade.doUnequip(hero, true));
			assertTrue(hero.belongings.backpack.contains(blade));
		});
	}

	@Test
	public void aThrownItemWearsItsStackDown() {
		GameTestSupport.onGameThread(() -> {
			Bag bag = new Bag();
			ThrowingKnife stack = new ThrowingKnife();
			stack.quantity(2).collect(bag);
			// The per-use wear is read before splitting, so the expected value MAX_DURABILITY -
			// perUse can be worked out.
			float perUse = stack.durabilityPerUse();
			// Detaching from a stack of 2 gives a one-item knife; the wear from using it lands on
			// the stack left in the bag, while the thrown knife itself keeps full durability.
			MissileWeapon thrown = (MissileWeapon) stack.detach(bag);
			thrown.consumeDurability();
			assertEquals("a split-off item wears its stack", MissileWeapon.MAX_DURABILITY - perUse, stack.durabilityLeft(), 0.01f);
			assertEquals(MissileWeapon.MAX_DURABILITY, thrown.durabilityLeft(), 0.01f);
		});
	}

	@Test
	public void randomDropsFollowTheDepth() {
		GameTestSupport.onGameThread(() -> {
			// Depth is global state that Generator reads, so it is saved here and restored in
			// finally even when an assertion fails.
			int oldDepth = Dungeon.depth;
			try {
				Dungeon.depth = 1;
				// 200 draws at depth 1, any one of which fails the test if it is a tier 5 weapon.
				for (int i = 0; i < 200; i++) {
					assertNotNull(Generator.random());
					MeleeWeapon w = (MeleeWeapon) Generator.randomWeapon();
					assertTrue("no tier 5 weapons on the first floors", w.tier < 5);
				}
				// At depth 24, all 50 draws must be above tier 1.
				Dungeon.depth = 24;
				for (int i = 0; i < 50; i++) {
					assertTrue("no tier 1 weapons deep down", ((MeleeWeapon) Generator.randomWeapon()).tier > 1);
				}
				for (Generator.Category c : Generator.Category.values()) {
					// Every category but ARTIFACT must produce an item at depth 24; the category
					// name serves as the failure message.
					if (c == Generator.Category.ARTIFACT) continue;
					assertNotNull(c.name(), Generator.random(c));
				}
			} finally {
				Dungeon.depth = oldDepth;
			}
		});
	}

	@Test
	public void aBombBlastHurtsWhatIsAroundIt() {
		GameTestSupport.onGameThread(() -> {
			// The target has 1000 HP, no dodge and no armour, and it is paralysed, so any blast
			// damage shows as HP under 1000.
			Mob mob = ItemsTestSupport.target();
			new Bomb().explode(mob.pos);
			assertTrue(mob.HP < 1000);
			// HP after the first blast is the baseline that the smoke and woolly bombs must leave
			// unchanged.
			int hp = mob.HP;
			new SmokeBomb().explode(mob.pos);
			assertEquals("a smoke bomb only makes smoke", hp, mob.HP);
			new WoollyBomb().explode(mob.pos);
			assertEquals(hp, mob.HP);
			assertNotNull("a woolly bomb holds those around it", mob.buff(Roots.class));
		});
	}
}
