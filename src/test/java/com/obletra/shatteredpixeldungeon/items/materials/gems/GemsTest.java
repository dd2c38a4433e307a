/*
 * Tests setting gems into the hero's starting melee weapon on a shared quiet warrior run. Using a
 * gem with AC_USE opens its item selection, and the test then passes the weapon to that gem's
 * itemSelector, as the player's choice would. A ruby that is set fills the weapon's gem field,
 * raises the weapon's level by one and leaves the backpack.
 */
package com.obletra.shatteredpixeldungeon.items.materials.gems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import org.junit.BeforeClass;
import org.junit.Test;

public class GemsTest {

	@BeforeClass
	public static void startRun() {
		ConsumablesTestSupport.newQuietRun(HeroClass.WARRIOR);
	}

	@Test
	public void aGemIsSetIntoAMeleeWeaponOnceAndUsedUp() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			MeleeWeapon weapon = (MeleeWeapon) hero.belongings.weapon();
			int level = weapon.level();
			Ruby ruby = new Ruby();
			Topaz topaz = new Topaz();
			ruby.collect();
			topaz.collect();

			ruby.execute(hero, GemItem.AC_USE);
			ruby.itemSelector.onSelect(weapon);
			assertEquals(Ruby.class, weapon.gem);
			assertEquals(level + 1, weapon.level());
			assertFalse(hero.belongings.contains(ruby));

			// the socket is taken: the second gem is refused and kept
			topaz.execute(hero, GemItem.AC_USE);
			topaz.itemSelector.onSelect(weapon);
			assertEquals(Ruby.class, weapon.gem);
			assertTrue(hero.belongings.contains(topaz));
		});
	}
}
