/*
 * Tests armour on the shared quiet warrior run, with each test body run on the game thread. The
 * inner-armour test follows one piece through equipping, damage and mending. The repair tool opens
 * a WndBag, and ItemsTestSupport.pick selects the armour through that window's item selector as a
 * tap would; durability and the spent cloth are checked after that. The glyph test calls the
 * armour's proc directly with a target mob as the attacker.
 */
package com.obletra.shatteredpixeldungeon.items.armor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.items.ItemsTestSupport;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.RepairTool;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Viscosity;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.QuiltedArmor;
import com.obletra.shatteredpixeldungeon.items.materials.ClothMaterial;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import org.junit.Before;
import org.junit.Test;

/**
 * Armour as a player uses it: inner armour worn under the armour wears down and is mended with
 * the repair tool, and a glyph acts when the wearer is hit.
 */
public class ArmorTest {

	@Before
	public void inAGame() {
		ItemsTestSupport.inAGame();
	}

	@Test
	public void innerArmourWearsDownAndTheRepairToolMendsIt() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			QuiltedArmor quilted = new QuiltedArmor();
			quilted.collect(hero.belongings.backpack);
			assertTrue(quilted.doEquip(hero));
			assertSame(quilted, hero.belongings.innerArmor());
			// Inner armour fills its own slot, and the armour slot still holds ClothArmor.
			assertSame("the outer armour stays on", ClothArmor.class, hero.belongings.armor().getClass());

			// A slash of 5 is applied straight to the inner armour, without any hit on the hero.
			quilted.onTakeDamage(QuiltedArmor.DamageType.SLASH, 5);
			assertTrue("a hit wears it down", quilted.durability < quilted.maxDurability);

			RepairTool tool = new RepairTool();
			tool.collect(hero.belongings.backpack);
			new ClothMaterial().collect(hero.belongings.backpack);
			// The window is already open once execute returns inside this game-thread call, so it
			// is read with shown and not waited for.
			tool.execute(hero, RepairTool.AC_REPAIR);
			WndBag wnd = ItemsTestSupport.shown(WndBag.class);
			assertNotNull("the repair tool asks for the armour to mend", wnd);
			assertTrue(ItemsTestSupport.pick(wnd, quilted));
			assertEquals(quilted.maxDurability, quilted.durability, 0.001f);
			assertNull("the patch is used up", hero.belongings.getItem(ClothMaterial.class));
		});
	}

	@Test
	public void aViscosityGlyphDefersPartOfAHit() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			PlateArmor plate = new PlateArmor();
			plate.inscribe(new Viscosity());
			Mob attacker = ItemsTestSupport.target();
			// proc returns the damage left after the glyph acts: 40 goes in and less comes out,
			// and the held-back part is kept in a DeferedDamage buff on the hero.
			int taken = plate.proc(attacker, hero, 40);
			assertTrue("part of the hit is held back", taken < 40);
			assertNotNull(hero.buff(Viscosity.DeferedDamage.class));
		});
	}
}
