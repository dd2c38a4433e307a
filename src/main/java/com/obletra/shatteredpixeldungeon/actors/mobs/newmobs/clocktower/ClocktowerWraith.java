/*
 * Defines a fast, fragile flying undead that gains a SpiritForm buff with SPIRIT stacks on its
 * first turn. A saved flag ensures the buff is granted only once, even across save and load.
 * startEmerging makes it invulnerable until finishEmerging or its own next act() clears the flag.
 * Each act also syncs the sprite's transparency with the buff, and attacks take half the normal
 * delay.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.SpiritForm;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ClocktowerWraithSprite;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

public class ClocktowerWraith extends Mob {

	public static final int SPIRIT = 4;

	/**
	 * Saved in the bundle so a reloaded or buff-stripped wraith is not given SpiritForm again.
	 */
	private boolean spiritGiven;
	/**
	 * Not saved; act() clears it, so it lasts at most until the wraith's next turn.
	 */
	private boolean emerging;

	{
		spriteClass = ClocktowerWraithSprite.class;
		properties.add(Property.UNDEAD);
		flying = true;
		HT = 4;
		HP = 4;
		defenseSkill = 16;
		baseSpeed = 2f;
		EXP = 6;
		maxLvl = 17;

		mobDamageType = "SLASH_TYPE";

		setElementalResistance("BLUNT_TYPE", 0.5f);
		setElementalResistance("PIERCE_TYPE", 0.5f);
		setElementalResistance("CHOP_TYPE", 0.5f);
		setElementalResistance("SLASH_TYPE", 0.5f);
		setElementalResistance("FIRE_ELEMENT", 0.3f);
		setElementalResistance("ICE_ELEMENT", 0.3f);
		setElementalResistance("ELECTRICITY_ELEMENT", 0.3f);
		setElementalResistance("CORROSION_ELEMENT", 0.3f);
		setElementalResistance("LIGHT_ELEMENT", -1.5f);
		setElementalResistance("DARK_ELEMENT", 0.5f);
		setElementalResistance("DISINTEGRATE_ELEMENT", -0.5f);
		setElementalResistance("HIGH_ENERGY_ELEMENT", -0.5f);

		state = HUNTING;

		spiritGiven = false;
		emerging    = false;
	}

	public void startEmerging() {
		emerging = true;
	}

	public void finishEmerging() {
		emerging = false;
	}

	@Override
	public boolean isInvulnerable(Class effect) {
		return emerging || super.isInvulnerable(effect);
	}

	/**
	 * Safe to call repeatedly; only the first call applies SpiritForm with SPIRIT stacks.
	 */
	public void grantSpirit() {
		if (spiritGiven) return;
		spiritGiven = true;
		SpiritForm sf = Buff.affect(this, SpiritForm.class);
		sf.setStacks(SPIRIT);
	}

	@Override
	protected boolean act() {
		grantSpirit();
		emerging = false;
		SpiritForm sf = buff(SpiritForm.class);
		// With the buff present, the buff sets the sprite alpha; without it, the sprite is fully
		// opaque again.
		if (sf != null) sf.updateVisualAlpha();
		else if (sprite != null) sprite.alpha(1f);
		return super.act();
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange(9, 16);
	}

	@Override
	public int attackSkill(Char target) {
		return 22;
	}

	@Override
	public float attackDelay() {
		// Halving the delay lets it attack twice in the time of one normal attack.
		return super.attackDelay() * 0.5f;
	}

	private static final String GIVEN = "spirit_given";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(GIVEN, spiritGiven);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		spiritGiven = bundle.getBoolean(GIVEN);
	}
}
