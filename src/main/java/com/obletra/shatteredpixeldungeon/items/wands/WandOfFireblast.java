/*
 * Fires a cone of flame whose length, width and damage all scale with the charges a cast spends,
 * from 1 to 3. chargesPerCast clamps the current charges into that range, and min and max multiply
 * their per-charge damage by it, so the damage roll grows with the same count that onZap uses to
 * size the cone. onZap seeds fire on each non-solid cell in the cone except the caster's. It then
 * procs, damages and ignites every other character standing there. Staff hits ignite the defender
 * one time in three.
 */
package com.obletra.shatteredpixeldungeon.items.wands;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.ConeAOE;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

/**
 * Breathes a cone of fire. A cast spends up to 3 charges; each charge widens and lengthens the
 * cone and adds damage.
 */
public class WandOfFireblast extends DamageWand {

	{
		image = ItemSpriteSheet.SOMETHING;
		collisionProperties = Ballistica.MAGIC_BOLT;
	}

	@Override
	public String getElement() {
		return FIRE_ELEMENT;
	}

	@Override
	public int min(int lvl) {
		// With 2 charges at level 1, min is (1+1)*2 = 4 and max is (2+2)*2 = 8.
		return (1 + lvl) * chargesPerCast();
	}

	@Override
	public int max(int lvl) {
		return (2 + 2 * lvl) * chargesPerCast();
	}

	@Override
	protected int chargesPerCast() {
		// Zero charges still counts as 1, and 5 charges counts as 3.
		return Math.max(1, Math.min(curCharges, 3));
	}

	@Override
	public void onZap(Ballistica bolt) {
		int charges = chargesPerCast();
		// With 2 charges the cone reaches 2+4 = 6 cells and spreads 30+40 = 70 degrees.
		ConeAOE cone = new ConeAOE(bolt, 2f + 2 * charges, 30f + 20 * charges, Ballistica.STOP_TARGET | Ballistica.STOP_SOLID);

		Sample.INSTANCE.play(Assets.Sounds.BURNING);
		for (int cell : cone.cells) {
			// The caster's own cell gets no fire, and it is not searched for a target.
			if (cell == curUser.pos) continue;
			// Solid cells get no fire, but a character there is still hit.
			if (!Dungeon.level.solid[cell]) {
				GameScene.add(Blob.seed(cell, 1 + charges, Fire.class));
			}
			Char ch = Actor.findChar(cell);
			if (ch != null && ch != curUser) {
				wandProc(ch, charges);
				dealDamage(ch, damageRoll());
				// Only survivors are set burning, so a killed target gets no buff.
				if (ch.isAlive()) {
					Buff.affect(ch, Burning.class).reignite(ch);
				}
			}
		}
	}

	@Override
	public void onHit(MagesStaff staff, Char attacker, Char defender, int damage) {
		// A third of staff hits set the defender alight.
		if (Random.Int(3) == 0 && defender.isAlive()) {
			Buff.affect(defender, Burning.class).reignite(defender);
		}
	}
}
