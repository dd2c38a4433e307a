/*
 * Runs firearms in a live game, with each step on game state made on the game thread. A revolver
 * is equipped and reloaded from 20 bullets in the backpack, then fired by its fire action and a
 * cell selection. Other tests drop a goo bullet on a mob, let a gun bag take in carried bullets,
 * and mount a magazine module on a rifle to raise its capacity.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport;
import com.obletra.shatteredpixeldungeon.items.ItemsTestSupport;
import com.obletra.shatteredpixeldungeon.actors.buffs.Ooze;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.GunBag;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.BasicBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.GooBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.magazines.ExtendedMag;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import org.junit.Before;
import org.junit.Test;

/**
 * Firearms as a player uses them: bullets go into the gun bag, a reload moves rounds from the
 * backpack into the magazine, and a shot spends a round and hits the target.
 */
public class FirearmTest {

	@Before
	public void inAGame() {
		ItemsTestSupport.inAGame();
	}

	@Test
	public void reloadThenShootSpendsARoundAndHits() {
		Revolver gun = GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			Revolver r = new Revolver();
			r.collect(hero.belongings.backpack);
			// The gun has to be equipped before doLoad, which fills the magazine from the bullets
			// collected next.
			assertTrue(r.doEquip(hero));
			new BasicBullet().quantity(20).collect(hero.belongings.backpack);
			r.doLoad();
			return r;
		});
		int loaded = GameTestSupport.onGameThread(() -> gun.ammunition);
		assertTrue("a reload fills the magazine", loaded > 0 && loaded <= gun.getAmmunitionMax());
		int left = GameTestSupport.onGameThread(() -> Dungeon.hero.belongings.getItem(BasicBullet.class).quantity());
		// The rounds come out of the backpack stack, so a reload of 6 leaves 20 - 6 = 14 bullets.
		assertEquals("the loaded rounds leave the backpack", 20 - loaded, left);

		//the player fires: the gun's fire action, then a tap on the target (no spread, no recoil)
		Mob target = ItemsTestSupport.onHerosTurn(() -> {
			// Spread and recoil are zeroed so the shot goes straight to the selected cell and the
			// hit does not depend on chance.
			gun.spreadAngle = 0;
			gun.recoilAngle = 0;
			Mob m = ItemsTestSupport.target();
			gun.execute(Dungeon.hero, Firearm.AC_FIRE);
			// Selecting the mob's cell answers the cell selector that the fire action opened.
			GameScene.cellSelector.select(m.pos);
			return m;
		});
		// The wait needs both the firing flag cleared and the damage landed, so the round count
		// below is read after the shot has fully resolved.
		ConsumablesTestSupport.waitFor(() -> !Firearm.busyFiring && target.HP < 1000);
		assertEquals("a shot spends one round", loaded - 1, (int) GameTestSupport.onGameThread(() -> gun.ammunition));
		assertTrue("the bullet hits the paralysed target", GameTestSupport.onGameThread(() -> target.HP < 1000));
	}

	@Test
	public void aGooBulletThatHitsLeavesOozeForThirtyTurns() {
		GameTestSupport.onGameThread(() -> {
			Mob m = ItemsTestSupport.target();
			// onLanding is called directly with the hero as shooter, so no shot is fired and the
			// effect is checked at once.
			new GooBullet().onLanding(Dungeon.hero, m.pos, m);
			// The ooze buff's icon text is expected to read 30 right after the hit.
			assertEquals("30", m.buff(Ooze.class).iconTextDisplay());
		});
	}

	@Test
	public void bulletsPickedUpGoIntoTheGunBag() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			Item carried = hero.belongings.getItem(BasicBullet.class);
			// Bullets that earlier tests left behind are counted first; with 3 already carried,
			// the bag should end up holding 3 + 5 + 7 = 15.
			int before = carried == null ? 0 : carried.quantity();
			new BasicBullet().quantity(5).collect(hero.belongings.backpack);
			GunBag bag = new GunBag();
			// Collecting the bag draws the bullets already in the backpack into it, which the
			// single stack in bag.items shows.
			assertTrue(bag.collect(hero.belongings.backpack));
			assertEquals("the bag takes the bullets already carried", 1, bag.items.size());
			new BasicBullet().quantity(7).collect(hero.belongings.backpack);
			assertEquals("new bullets stack inside the bag", 1, bag.items.size());
			assertEquals(before + 12, bag.items.get(0).quantity());
			for (Item i : hero.belongings.backpack.items) {
				assertTrue("no bullets left loose in the backpack", !(i instanceof BasicBullet));
			}
		});
	}

	@Test
	public void aMountedModuleChangesTheGun() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			HenryRifle rifle = new HenryRifle();
			rifle.collect(hero.belongings.backpack);
			assertTrue(rifle.doEquip(hero));
			// The capacity is read before any module is mounted, so the expected value is relative
			// to this rifle.
			int plain = rifle.getAmmunitionMax();
			//what the gun's module window does when a magazine is picked for slot 3
			ExtendedMag mag = new ExtendedMag();
			mag.parentFirearm = rifle;
			// Slot 3 takes the magazine, as in the gun's module window; parentFirearm is set first
			// so the module is tied to this rifle.
			rifle.modules.set(3, mag);
			// The hook listener cache is cleared after the swap, so the capacity read below goes
			// through the newly mounted module.
			GameHooks.invalidateListenerCache();
			assertEquals("an extended magazine holds five more rounds", plain + 5, rifle.getAmmunitionMax());
		});
	}
}
