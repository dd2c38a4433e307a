/*
 * A bow that conjures a fresh SpiritArrow for each shot, so it needs no ammunition. The shoot
 * action records the hero and the bow, then opens a cell selector. The selected cell gets a new
 * arrow cast at it, and the arrow's onThrow makes the hero shoot whoever stands there. The arrow
 * is an inner class that passes damage, strength, proc and delay back to the enclosing bow, so the
 * bow's level, enchantment and augment apply to it. The arrow's hit and miss handlers do nothing,
 * so no arrow is left behind. Damage grows with the hero's level, which counts as 1 while no hero
 * exists.
 */
package com.obletra.shatteredpixeldungeon.items.weapon;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

import java.util.ArrayList;

/**
 * A bow that never runs out: each shot conjures a spirit arrow that vanishes when it lands. Its
 * damage grows with the hero's level.
 */
public class SpiritBow extends Weapon {

	public static final String AC_SHOOT = "SHOOT";

	{
		image = ItemSpriteSheet.SPIRIT_BOW;

		defaultAction = AC_SHOOT;
		usesTargeting = true;

		unique = true;
		bones = false;

		setDamageTypeId(PIERCE_TYPE);
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		// The bow cannot be equipped through the item menu, only fired.
		actions.remove(AC_EQUIP);
		actions.add(AC_SHOOT);
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {

		super.execute(hero, action);

		if (action.equals(AC_SHOOT)) {
			// The shooter listener and the arrow's onThrow both read curUser, so it has to be set
			// before the selector opens.
			curUser = hero;
			curItem = this;
			GameScene.selectCell(shooter);
		}
	}

	@Override
	public int min(int lvl) {
		int heroLvl = Dungeon.hero == null ? 1 : Dungeon.hero.lvl;
		// At hero level 12 and bow level 1, min is 1+2+1 = 4.
		return 1 + heroLvl / 5 + lvl;
	}

	@Override
	public int max(int lvl) {
		int heroLvl = Dungeon.hero == null ? 1 : Dungeon.hero.lvl;
		// At hero level 12 and bow level 1, max is 6+(int)4.8+2 = 12.
		return 6 + (int) (heroLvl / 2.5f) + 2 * lvl;
	}

	@Override
	public int STRReq(int lvl) {
		// As tier 1, an unupgraded bow needs 10 strength.
		return STRReq(1, lvl); //tier 1
	}

	@Override
	public int value() {
		// A value of 0 makes the bow worth nothing.
		return 0;
	}

	public SpiritArrow knockArrow() {
		return new SpiritArrow();
	}

	/** The conjured arrow: it takes the bow's damage and enchantment and leaves nothing behind. */
	public class SpiritArrow extends MissileWeapon {

		{
			image = ItemSpriteSheet.SPIRIT_ARROW;

			hitSound = "sounds/hit_arrow.mp3";

			setDamageTypeId(PIERCE_TYPE);
		}

		@Override
		public int damageRoll(Char owner) {
			return SpiritBow.this.damageRoll(owner);
		}

		@Override
		public int min(int lvl) {
			// The bow's own level is used, and the arrow's lvl argument is ignored.
			return SpiritBow.this.min();
		}

		@Override
		public int max(int lvl) {
			return SpiritBow.this.max();
		}

		@Override
		public int STRReq(int lvl) {
			return SpiritBow.this.STRReq(lvl);
		}

		@Override
		public int proc(Char attacker, Char defender, int damage) {
			// The bow's proc runs on each arrow hit, so its enchantment and coating act through
			// the arrow.
			return SpiritBow.this.proc(attacker, defender, damage);
		}

		@Override
		public float delayFactor(Char user) {
			return SpiritBow.this.delayFactor(user);
		}

		/**
		 * Leaving this empty means nothing is dropped on the cell where the arrow hits.
		 */
		@Override
		protected void rangedHit(Char enemy, int cell) {
			//the arrow vanishes on landing
		}

		@Override
		protected void rangedMiss(int cell) {
			//the arrow vanishes on landing
		}

		@Override
		protected void onThrow(int cell) {
			Char enemy = com.obletra.shatteredpixeldungeon.actors.Actor.findChar(cell);
			// An empty cell or the shooter's own cell ends the shot with no attack.
			if (enemy != null && enemy != curUser) {
				curUser.shoot(enemy, this);
			}
		}
	}

	private CellSelector.Listener shooter = new CellSelector.Listener() {
		@Override
		public void onSelect(Integer target) {
			// A null target, where the selection produced no cell, casts no arrow.
			if (target != null) {
				knockArrow().cast(curUser, target);
			}
		}

		@Override
		public String prompt() {
			return Messages.get(SpiritBow.class, "prompt");
		}
	};
}
