package com.obletra.shatteredpixeldungeon.items.weapon.bowstring;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.CrossbowBolt;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.obletra.shatteredpixeldungeon.ui.CustomItemSlotDisplay;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * Abstract base for melee weapons that can also fire loaded bolts.
 * <p>
 * Two actions appear while equipped:
 * <ul>
 * <li><b>LOAD</b>: handled by {@link #doLoad(Hero)}.</li>
 * <li><b>FIRE</b>: handled by {@link #doFire(Hero)}.</li>
 * <li><b>'default'</b>: fire if ammo is loaded, else load.</li>
 * </ul>
 */
abstract public class BowstringWeapon extends MeleeWeapon implements CustomItemTexture, CustomItemSlotDisplay {

	@Override
	public Object itemTexture() {
		return "fpd/png/new_melee_weapons.png";
	}

	@Override
	public TextureFilm itemFilm() {
		return NewColdWeapons.film;
	}

	// Ammo pips only show while the hero has the weapon equipped.
	@Override
	public int slotAmmoPipMax() {
		return Dungeon.hero != null && isEquipped(Dungeon.hero) ? maxAmmo : 0;
	}

	@Override
	public int slotAmmoPipCurrent() {
		return ammo;
	}
	// 最大弹药量, 默认是0
	public int maxAmmo = 0;
	// 本武器现在装填的弹药量, 默认0, 表示没有装填弹药
	public int ammo = 0;

	public BowstringWeapon(){
		super();

		// 允许武器负责点选目标的动作
		usesTargeting = true;

	}

	{ tier = 1; }
	@Override
	public int STRReq(int lvl) {
		// Depends only on tier, not level: tier 1 needs 10, tier 3 needs 14.
		return 10 + (tier - 1)*2;
	}

	@Override
	public int min(int lvl){
		// Example: tier 2 at level 3 gives 7-16 damage (min 4 + 3, max 10 + 6).
		return  2 * tier +                      //base
				lvl;									//level scaling
	}

	@Override
	public int max(int lvl){
		return  5 * tier +                        //base
				2*lvl;                            //level scaling
	}

	// 装备时添加 FIRE / LOAD 动作
	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		// Fire and Load are offered only while the weapon is equipped.
		if (isEquipped(hero)) {
			actions.add(AC_FIRE);
			actions.add(AC_LOAD);
		}
		return actions;
	}

	public static final String AC_FIRE = "FIRE";
	public static final String AC_LOAD = "LOAD";

	@Override
	public void execute(Hero hero, String action) {
		// Firing needs a target cell and loading does not, so the targeting flag is set before
		// each action runs.
		if (AC_FIRE.equals(action)) {
			usesTargeting = true;
			doFire(hero);
		} else if (AC_LOAD.equals(action)) {
			usesTargeting = false;
			doLoad(hero);
		} else {
			super.execute(hero, action);
		}
	}

	// 'default' action: fire if ammo is loaded, otherwise load.
	@Override
	public String defaultAction() {
		if (isEquipped(Dungeon.hero)) {
			// An empty weapon defaults to loading and a loaded one to firing. The flag is switched
			// to match.
			if (ammo == 0) {
				usesTargeting = false;
				return AC_LOAD;
			} else {
				usesTargeting = true;
				return AC_FIRE;
			}
		}
		return super.defaultAction();
	}

	/** Perform a ranged attack. */
	public abstract void doFire(Hero hero);

	/** Load ammo into the weapon. */
	public abstract void doLoad(Hero hero);

	/** A crossbow bolt from the hero's belongings, or a fresh one if there is none. */
	public Item getLoadedBolt() {
		if (Dungeon.hero != null) {
			// Prefers the hero's own bolt. A new bolt is made only when there is no hero or the
			// hero carries none.
			Item bolt = Dungeon.hero.belongings.getItem(CrossbowBolt.class);
			if (bolt != null) {
				return bolt;
			}
		}
		return new CrossbowBolt();
	}

	@Override
	public String statsInfo() {
		int boltMin = 5 + 2 * buffedLvl();
		int boltMax = 5 + 4 * buffedLvl();
		// The two ends meet only at level 0 (5-5). At level 2 the range is 9-13.
		if (boltMin == boltMax) {
			return Messages.get(BowstringWeapon.class, "stats_exact", boltMin);
		}
		return Messages.get(BowstringWeapon.class, "stats_range", boltMin, boltMax);
	}

	private static final String AMMO = "ammo";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		// Only the loaded ammo count is saved.
		bundle.put(AMMO, ammo);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		ammo = bundle.getInt(AMMO);
	}

}
