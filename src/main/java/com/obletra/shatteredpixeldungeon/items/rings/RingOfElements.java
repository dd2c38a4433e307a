package com.obletra.shatteredpixeldungeon.items.rings;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Electricity;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Frost;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;

import java.util.HashSet;

/**
 * Resistance to elemental harm: each bonus level leaves 82.5% of the effect, compounding, for the
 * effect sources in RESISTS.
 */
public class RingOfElements extends Ring {

	public static final HashSet<Class<?>> RESISTS = new HashSet<>();
	static {
		RESISTS.add(Burning.class);
		RESISTS.add(Chill.class);
		RESISTS.add(Frost.class);
		RESISTS.add(Poison.class);
		RESISTS.add(ToxicGas.class);
		RESISTS.add(Electricity.class);
	}

	@Override
	protected RingBuff buff() {
		return new Resistance();
	}

	/** Multiplier on the given effect for the target: 0.825^bonus for the resisted sources. */
	public static float resist(Char target, Class<?> effect) {
		if (getBuffedBonus(target, Resistance.class) == 0) return 1f;
		for (Class<?> c : RESISTS) {
			if (c.isAssignableFrom(effect)) {
				return (float) Math.pow(0.825, getBuffedBonus(target, Resistance.class));
			}
		}
		return 1f;
	}

	public class Resistance extends RingBuff {
	}
}
