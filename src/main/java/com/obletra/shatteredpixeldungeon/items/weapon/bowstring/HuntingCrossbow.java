/*
 * HuntingCrossbow is a tier-3 single-shot crossbow that fires a HuntingBolt, whose damage scales
 * with the bow's buffed level rather than the bolt's own level. Loading moves one CrossbowBolt out
 * of the backpack and records its stack. Firing selects a cell, spends the shot, and launches one
 * missile sprite whose arrival callback resolves the throw and ends the hero's turn. statsInfo
 * repeats the bolt's damage formulas so both melee and bolt ranges can be shown.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.bowstring;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.BowstringBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.CrossbowType;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.CrossbowBolt;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.obletra.shatteredpixeldungeon.ui.QuickSlotButton;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

public class HuntingCrossbow extends BowstringWeapon {

	public static class HuntingBolt extends CrossbowBolt {
		{ isFiredFromBow = true; hitSound = "sounds/hit_arrow.mp3"; }
		/**
		 * Set by the fire listener. When it is null, damage falls back to the level-0 range of 7
		 * to 18.
		 */
		public HuntingCrossbow sourceBow;
		@Override
		public int min(int lvl) { int bl = sourceBow != null ? sourceBow.buffedLvl() : 0; return 7 + 2*bl; }
		@Override
		public int max(int lvl) { int bl = sourceBow != null ? sourceBow.buffedLvl() : 0; return 18 + 4*bl; }
		@Override public void throwSound() { Sample.INSTANCE.play("sounds/atk_spiritbow.mp3", 1f, Random.Float(0.95f, 1.05f)); }
		@Override
		protected void rangedHit(Char enemy, int cell) {
			// Base hit handling runs first, then the missile-hit hook.
			super.rangedHit(enemy, cell);
			GameHooks.triggerMissileHit(this, curUser, enemy);
		}
	}

	{ image = NewColdWeapons.HUNTING_CROSSBOW; hitSound = "sounds/hit.mp3"; hitSoundPitch = 1f;
		tier = 3; maxAmmo = 1; ammo = 0;
		addWeaponType(new CrossbowType()); setDamageTypeId("PIERCE_TYPE"); }
	/**
	 * Uses integer division: level 3 gives 14-1=13, or 11 with the mastery bonus. The result never
	 * drops below 1.
	 */
	@Override public int STRReq(int lvl) { int req = 14-lvl/2; if(masteryPotionBonus) req-=2; return Math.max(1,req); }
	@Override public int min(int lvl) { return 2+lvl; }
	/**
	 * Melee range grows from 2–10 at level 0 to 4–14 at level 2.
	 */
	@Override public int max(int lvl) { return 10+2*lvl; }

	private CrossbowBolt loadedBoltStack = null;

	private CellSelector.Listener emitter = new CellSelector.Listener() {
		@Override public void onSelect(Integer cell) {
			// Ammo is checked again at selection time, and a cancelled selection costs nothing.
			if (cell == null || ammo < 1) return;
			ammo--; updateQuickslot(); BowstringBuff.updateWeaponBuffUI();

			final Hero hero = Dungeon.hero; if (hero == null) return; hero.busy();
			// Linking the bow here lets the bolt read buffedLvl at damage time rather than at
			// launch.
			final HuntingBolt bolt = new HuntingBolt(); bolt.sourceBow = HuntingCrossbow.this; if (loadedBoltStack != null) bolt.setParentStack(loadedBoltStack);
			int aimCell = bolt.throwPos(hero, cell);
			hero.sprite.zap(aimCell); bolt.throwSound();
			final Char enemy = Actor.findChar(aimCell); QuickSlotButton.target(enemy);
			// The delay is taken at launch from the selected cell and spent only after onThrow has
			// resolved, which also frees the hero from busy.
			final float delay = bolt.castDelay(hero, cell);
			final int enemyCell = aimCell;
			Callback hitCallback = new Callback() { @Override public void call() { curUser = hero; bolt.onThrow(enemyCell); hero.spendAndNext(delay); }};
			MissileSprite ms = (MissileSprite) hero.sprite.parent.recycle(MissileSprite.class);
			if (enemy != null) ms.reset(hero.sprite, enemy.sprite, bolt, hitCallback);
			else ms.reset(hero.sprite, aimCell, bolt, hitCallback);
		}
		@Override public String prompt() { return Messages.get(HuntingCrossbow.class, "prompt"); }
	};

	@Override public boolean doEquip(Hero hero) { boolean equipped = super.doEquip(hero); if (equipped) BowstringBuff.addTo(hero); return equipped; }
	@Override public boolean doUnequip(Hero hero, boolean collect, boolean single) { boolean unequipped = super.doUnequip(hero, collect, single); if (unequipped) BowstringBuff.removeFrom(hero); return unequipped; }

	@Override public void doFire(Hero hero) { if (ammo >= 1) GameScene.selectCell(emitter); else GLog.w(Messages.get(HuntingCrossbow.class, "no_ammo")); }
	@Override public void doLoad(Hero hero) {
		Item bolt = hero.belongings.getItem(CrossbowBolt.class);
		// Example: with ammo 0 and a stack of 3, one bolt loads and 2 remain. When already loaded,
		// toLoad is 0 and the method does nothing silently.
		if (bolt != null) { int toLoad = Math.min(maxAmmo - ammo, bolt.quantity());
			if (toLoad > 0) { loadedBoltStack = (CrossbowBolt) bolt; bolt.quantity(bolt.quantity() - toLoad);
				if (bolt.quantity() <= 0) bolt.detach(hero.belongings.backpack);
				ammo += toLoad; GLog.i(Messages.get(HuntingCrossbow.class, "loaded")); updateQuickslot();
				BowstringBuff.updateWeaponBuffUI(); }
		} else { GLog.w(Messages.get(HuntingCrossbow.class, "no_bolts")); }
	}
	@Override public Item getLoadedBolt() { if (loadedBoltStack != null) return loadedBoltStack; return super.getLoadedBolt(); }

	@Override
	public String statsInfo() {
		// These numbers must stay in step with HuntingBolt.min and max, since the bolt computes
		// its damage separately.
		int boltMin = 7 + 2*buffedLvl(); int boltMax = 18 + 4*buffedLvl();
		return Messages.get(this, "stats_desc", min(), max(), boltMin, boltMax);
	}
}
