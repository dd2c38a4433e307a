/*
 * Defines a unique throwing needle whose level follows the hero's level. It has no durability
 * loss, can't be upgraded and has no sale value. For the DUST_STRIDER subclass, a throw lays a
 * thread through CrochetStriderBuff instead of a normal cast. A RETRACT action appears while that
 * buff has an active wire, and the status text shows the buff's dustSand count.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.CrochetStriderBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewMissilesSpriteSheet;
import com.watabou.noosa.TextureFilm;

import java.util.ArrayList;

public class CrochetNeedle extends MissileWeapon implements CustomItemTexture {

	public static final String AC_RETRACT = "RETRACT";

	{
		image = NewMissilesSpriteSheet.CROCHET_NEEDLE;
		setDamageTypeId("PIERCE_TYPE");
		hitSound = "sounds/hit_stab.mp3";
		hitSoundPitch = 1.25f;

		tier = 2;
		sticky = false;
		unique = true;
		bones = false;
		defaultAction = "THROW";
	}

	/**
	 * Set in the constructor so each needle stays a separate item with its level and curse state
	 * known.
	 */
	public CrochetNeedle(){
		super();
		stackable = false;
		levelKnown = true;
		cursedKnown = true;
	}

	@Override
	public int level() {
		// Level scales with the hero's level.
		return Dungeon.hero == null ? 0 : Dungeon.hero.lvl / 5;
	}

	/**
	 * Returns the hero-derived level unchanged. A level-15 hero gives 15 / 5 = 3, so min is 9 and
	 * max is 17.
	 */
	@Override
	public int buffedLvl() {
		return level();
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public int value() {
		return 0;
	}

	@Override
	public int min(int lvl){
		// At level 0 the range is 3 to 8, growing by 2 and 3 per level.
		return  3 + 2*lvl;
	}

	@Override
	public int max(int lvl){
		return  8 + 3*lvl;
	}

	@Override
	public int STRReq(int lvl) {
		return 10;
	}

	@Override
	protected void decrementDurability(){
		// CrochetNeedle does not consume durability.
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		// Dropping is taken off the menu for this needle, while the rest of the base actions stay.
		actions.remove("DROP");
		if (hero != null){
			CrochetStriderBuff buff = hero.buff(CrochetStriderBuff.class);
			// RETRACT is offered only while the buff reports a live wire, so the menu changes with
			// the buff's state.
			if (buff != null && buff.hasActiveWire()) {
				actions.add(AC_RETRACT);
			}
		}
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		// Handled here with an early return, so the base class never sees this action; without the
		// buff it does nothing.
		if (AC_RETRACT.equals(action)) {
			CrochetStriderBuff buff = hero.buff(CrochetStriderBuff.class);
			if (buff != null) {
				buff.retractWire();
			}
			return;
		}
		super.execute(hero, action);
	}

	@Override
	public void cast(Hero user, int dst){
		// A DUST_STRIDER's throw never reaches the base cast, so the needle isn't thrown; the
		// thread is laid toward dst instead.
		if (user != null && user.subClass == HeroSubClass.DUST_STRIDER) {
			CrochetStriderBuff buff = CrochetStriderBuff.getOrAttach(user);
			if (buff != null) {
				buff.layThread(user, dst, true);
			}
			return;
		}
		super.cast(user, dst);
	}

	@Override
	public String status() {
		if (Dungeon.hero != null && Dungeon.hero.subClass == HeroSubClass.DUST_STRIDER) {
			CrochetStriderBuff buff = Dungeon.hero.buff(CrochetStriderBuff.class);
			if (buff != null) {
				return Integer.toString(buff.dustSand());
			}
		}
		// Null for other subclasses, or while the buff isn't attached yet.
		return null;
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc");
	}

	@Override
	public Object itemTexture() {
		return "fpd/png/new_projectiles.png";
	}

	@Override
	public TextureFilm itemFilm() {
		return NewMissilesSpriteSheet.film;
	}
}
