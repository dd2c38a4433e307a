/*
 * A melee mob whose shield takes most of the first attack damage it receives, then stays bent for
 * good. The shield state is saved in the bundle and shown in the description.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ShieldGuardSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

public class ShieldGuard extends Mob {

	{
		spriteClass = ShieldGuardSprite.class;
		properties.add(Property.INORGANIC);

		HT = 48;
		HP = HT;
		defenseSkill = 12;
		EXP = 8;
		maxLvl = 16;

		mobDamageType = "SLASH_TYPE";
		setElementalResistance("BLUNT_TYPE", -0.5f);
		setElementalResistance("PIERCE_TYPE", 0.4f);
		setElementalResistance("CHOP_TYPE", 0.2f);
		setElementalResistance("SLASH_TYPE", 0.5f);
		setElementalResistance("FIRE_ELEMENT", -0.3f);
		setElementalResistance("ICE_ELEMENT", 0.3f);
		setElementalResistance("ELECTRICITY_ELEMENT", -0.5f);
		setElementalResistance("CORROSION_ELEMENT", -0.5f);
		setElementalResistance("DISINTEGRATE_ELEMENT", -0.3f);
		setElementalResistance("HIGH_ENERGY_ELEMENT", -0.2f);
	}

	/**
	 * True until the first qualifying hit; nothing in this class sets it back to true.
	 */
	public boolean shieldIntact = true;

	public static final float BLOCK_TAKEN = 0.2f; // fraction of a blocked hit let through

	@Override
	public int damageRoll() {
		return Random.NormalIntRange(9, 16);
	}

	@Override
	public int attackSkill(Char target) {
		return 20;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange(0, 8);
	}

	@Override
	public void damage(int dmg, Object src) {
		// Only positive damage to a living guard from a source other than a Buff or Blob uses up
		// the shield, so zero-damage hits leave it intact. For example, 15 damage becomes
		// round(3.0) = 3, and 12 becomes round(2.4) = 2.
		if (shieldIntact && dmg > 0 && isAlive() && isAttack(src)) {
			shieldIntact = false;
			dmg = Math.round(dmg * BLOCK_TAKEN);
			if (sprite != null) {
				if (sprite instanceof ShieldGuardSprite) {
					((ShieldGuardSprite) sprite).block();
				}
				// The block animation plays whenever the sprite exists, but the status text and
				// sound need the guard to be visible.
				if (((CharSprite) sprite).visible) {
					sprite.showStatus(0xffff00, Messages.get(this, "block"));
					Sample.INSTANCE.play("fpd/mp3/mobs/clocktower/ctm_shield_bend.mp3", 1f, Random.Float(0.96f, 1.04f));
				}
			}
		}
		super.damage(dmg, src);
	}

	/**
	 * Decides which damage sources count as attacks for the shield.
	 */
	private static boolean isAttack(Object src) {
		// buffs and blobs don't bend the shield
		return !(src instanceof Buff) && !(src instanceof Blob);
	}

	@Override
	public String description() {
		// Adds a line saying whether the shield is still up or bent.
		return super.description() + "\n\n" + Messages.get(this, shieldIntact ? "shield_up" : "shield_bent");
	}

	private static final String SHIELD = "shield_intact";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(SHIELD, shieldIntact);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		shieldIntact = bundle.getBoolean(SHIELD);
	}
}
