/*
 * A slow, weak mob with a random cosmetic look. When it dies, a ClocktowerWraith with spirit form
 * appears in its cell. If the doll was visible, the wraith starts hidden and plays an emerging
 * animation. emerged() finishes that emergence and restores the wraith's visibility.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.SpiritForm;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.SpiritDollSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

public class SpiritDoll extends Mob {

	{
		spriteClass = SpiritDollSprite.class;

		HT = 18;
		HP = HT;
		defenseSkill = 8;
		baseSpeed = 0.5f;
		EXP = 3;
		maxLvl = 17;

		mobDamageType = "BLUNT_TYPE";
		setElementalResistance("BLUNT_TYPE", 0.5f);
		setElementalResistance("PIERCE_TYPE", 0.2f);
		setElementalResistance("CHOP_TYPE", -0.3f);
		setElementalResistance("SLASH_TYPE", -0.6f);
		setElementalResistance("FIRE_ELEMENT", -1.0f);
		setElementalResistance("ICE_ELEMENT", 0.2f);
		setElementalResistance("ELECTRICITY_ELEMENT", 0.4f);
		setElementalResistance("CORROSION_ELEMENT", -0.3f);
		setElementalResistance("LIGHT_ELEMENT", -0.4f);
		setElementalResistance("DARK_ELEMENT", 0.3f);

		// The look is picked at construction and replaced by the saved one on restore.
		look = LOOKS[Random.Int(LOOKS.length)];
	}

	public static final String[] LOOKS = {"heroine", "danmaku", "fruit", "grocer", "tailor"};

	public static final float EMERGE_DELAY = 1f;

	public String look;
	/**
	 * Holds the wraith only while its emergence animation is pending.
	 */
	private ClocktowerWraith hidden; // the wraith inside, emerging after the doll breaks

	@Override
	public int damageRoll() {
		return Random.NormalIntRange(1, 3);
	}

	@Override
	public int attackSkill(Char target) {
		return 18;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange(0, 4);
	}

	@Override
	public void die(Object cause) {
		// The cell is captured before super.die so the wraith spawns where the doll stood.
		int cell = pos;
		super.die(cause);

		// If the cell is occupied, no wraith is created at all.
		if (Actor.findChar(cell) != null) {
			return; // can't pop a wraith out on top of someone
		}
		ClocktowerWraith w = new ClocktowerWraith();
		w.pos = cell;
		// The wraith is added with EMERGE_DELAY, so it waits one time unit before it acts.
		GameScene.add(w, EMERGE_DELAY);
		w.grantSpirit();

		// The animated emergence happens only when both sprites exist and the doll is visible.
		// Otherwise the wraith shows at once and hidden stays null, so emerged() does nothing.
		if (w.sprite != null && sprite != null && ((CharSprite) sprite).visible) {
			Sample.INSTANCE.play("fpd/mp3/mobs/clocktower/ctm_doll_rip.mp3", 1f, Random.Float(0.96f, 1.04f));
			w.sprite.alpha(0f); // hidden until it finishes emerging
			w.startEmerging();
			hidden = w;
		}
	}

	/**
	 * Completes the emergence started in die(), then clears hidden so repeated calls do nothing.
	 */
	public void emerged() {
		if (hidden != null) {
			hidden.finishEmerging();
		}
		if (hidden != null && hidden.sprite != null) {
			// restore the wraith's visibility, through its Spirit Form if it has one
			SpiritForm sf = hidden.buff(SpiritForm.class);
			if (sf != null) {
				sf.updateVisualAlpha();
			} else {
				hidden.sprite.alpha(1f);
			}
		}
		hidden = null;
	}

	private static final String LOOK = "look";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(LOOK, look);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		look = bundle.getString(LOOK);
		// A restored look that is not in LOOKS, including null, falls back to "heroine".
		boolean ok = false;
		for (String l : LOOKS) {
			ok |= l.equals(look);
		}
		if (!ok) {
			look = LOOKS[0];
		}
	}
}
