/*
 * A short positive buff whose effect comes only from the resistance set filled in its constructor.
 * It is not announced and shows an icon counting down its three turns.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Frost;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;

/**
 * 抗冷：抵抗寒冷、冰冻与冰冻 blob。
 */
public class IceResistBuff extends FlavourBuff {
    public static final float DURATION = 3f;

    public IceResistBuff() {
        type = buffType.POSITIVE;
        announced = false;

        resistances.add(Chill.class);
        resistances.add(Frost.class);
        resistances.add(Freezing.class);
    }

	@Override
	public int icon() {
		return 15;
	}

	@Override
	public void tintIcon(Image icon){
        NewBuffsSpriteSheet.applyIcon(icon, 31);
	}

	@Override
	public float iconFadePercent() {
		// With 3 turns left this gives 0, and with none left it gives 1.
		return Math.max(0, (DURATION - visualcooldown()) / DURATION);
	}

	@Override
	public String iconTextDisplay() {
		// Rounds the remaining time up, with a floor of 1: 2.3 turns shows 3 and 0.2 shows 1.
		return Integer.toString(Math.max(1, (int) Math.ceil(visualcooldown())));
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc", dispTurns());
	}
}
