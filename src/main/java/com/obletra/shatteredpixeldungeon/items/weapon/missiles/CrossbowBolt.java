/*
 * Defines a tier-1 bolt whose damage depends only on the level of a bow the hero holds. min and
 * max ignore their lvl argument and use bowBonusLevel instead. That bonus counts only when the
 * bolt is marked as fired from a bow or has a parent stack.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewMissilesSpriteSheet;
import com.watabou.noosa.TextureFilm;

public class CrossbowBolt extends MissileWeapon implements CustomItemTexture {
	{
		image = NewMissilesSpriteSheet.CROSSBOW_BOLT;
		setDamageTypeId("PIERCE_TYPE");
		hitSound = "sounds/hit_arrow.mp3";
		hitSoundPitch = 1f;

		tier = 1;
		baseUses = 5;
		levelKnown = true;
		cursedKnown = true;
	}

	public boolean isFiredFromBow;

	public CrossbowBolt() {
		super();
		isFiredFromBow = false;
	}

	@Override
	public Object itemTexture() { return "fpd/png/new_projectiles.png"; }

	@Override
	public TextureFilm itemFilm() { return NewMissilesSpriteSheet.film; }

	/**
	 * Linking the bolt to its parent stack also sets isFiredFromBow, which turns on the bow bonus.
	 */
	public void setParentStack(CrossbowBolt stack){
		this.parent = stack;
		this.isFiredFromBow = true;
	}

	@Override
	public void onThrow(int cell){
		super.onThrow(cell);
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified(){
		return true;
	}

	private int bowBonusLevel(){
		// The main weapon slot is checked first, so a bow in the second slot counts only when the
		// first slot isn't a bow.
		if ((isFiredFromBow || parent != null) && Dungeon.hero != null){
			if (Dungeon.hero.belongings.weapon() instanceof BowstringWeapon){
				return ((BowstringWeapon)Dungeon.hero.belongings.weapon()).buffedLvl();
			} else if (Dungeon.hero.belongings.secondWep() instanceof BowstringWeapon){
				return ((BowstringWeapon)Dungeon.hero.belongings.secondWep()).buffedLvl();
			}
		}
		return 0;
	}

	@Override
	public int min(int lvl){
		return 5 + 2*bowBonusLevel();
	}

	@Override
	public int max(int lvl){
		// With a +3 bow the damage is 11 to 17, and with no bow both bounds are 5.
		return 5 + 4*bowBonusLevel();
	}
}
