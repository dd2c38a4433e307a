/*
 * Each exotic class maps to its regular counterpart in exoToReg. Known status, image, colour,
 * value and energy all come from that counterpart through the shared handler. Identifying an
 * exotic therefore marks the regular class known, and knowing the regular class makes the exotic
 * known.
 */
package com.obletra.shatteredpixeldungeon.items.potions.exotic;

import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfExperience;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfInvisibility;

import java.util.LinkedHashMap;

/**
 * A stronger variant of a regular potion. It shares identification and colour with the regular
 * potion it is made from.
 */
public class ExoticPotion extends Potion {

	/**
	 * Every exotic subclass needs an entry here, because value and energyVal instantiate the
	 * mapped class.
	 */
	public static final LinkedHashMap<Class<? extends ExoticPotion>, Class<? extends Potion>> exoToReg = new LinkedHashMap<>();
	static {
		exoToReg.put(PotionOfShielding.class, PotionOfHealing.class);
		exoToReg.put(PotionOfMastery.class, PotionOfExperience.class);
		exoToReg.put(PotionOfShroudingFog.class, PotionOfInvisibility.class);
	}

	@Override
	public boolean isKnown() {
		// Anonymous potions count as known. Otherwise knowledge is read for the regular class, and
		// a null handler means unknown.
		return anonymous || (handler != null && handler.isKnown(exoToReg.get(getClass())));
	}

	@Override
	public void setKnown() {
		// Marks and refreshes only on the first identification; on a known potion it does nothing.
		if (!isKnown()) {
			handler.know(exoToReg.get(getClass()));
			updateQuickslot();
		}
	}

	@Override
	public void reset() {
		super.reset();
		Class<? extends Potion> reg = exoToReg.get(getClass());
		// Keeps what super.reset set when the handler has no entry for the regular class.
		if (handler != null && reg != null && handler.contains(reg)) {
			image = handler.image(reg);
			color = handler.label(reg);
		}
	}

	@Override
	public int value() {
		Class<? extends Potion> reg = exoToReg.get(getClass());
		// E.g. a regular value of 30 and quantity 2 gives (30 + 20) × 2 = 100.
		return (((Potion) com.watabou.utils.Reflection.newInstance(reg)).value() + 20) * quantity;
	}

	@Override
	public int energyVal() {
		Class<? extends Potion> reg = exoToReg.get(getClass());
		// Same pattern with 4 energy added per unit; a regular energy of 6 and quantity 1 gives
		// 10.
		return (((Potion) com.watabou.utils.Reflection.newInstance(reg)).energyVal() + 4) * quantity;
	}
}
