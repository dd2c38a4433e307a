/*
 * Base for the exotic scrolls: a static map pairs each exotic class with its regular counterpart,
 * and identification and sprite choice both rest on that pairing. knownClass answers with the
 * regular class, so an exotic scroll counts as known exactly when its regular twin does. reset
 * shifts the rune's image onto the exotic rows of the sprite sheet, and every exotic copy is
 * valued at 60.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfIdentify;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfLullaby;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfMagicMapping;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfMirrorImage;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRage;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRecharging;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRemoveCurse;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRetribution;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTerror;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTransmutation;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfUpgrade;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

import java.util.LinkedHashMap;

/**
 * A stronger scroll written from a regular one. It shares its rune and identification with that
 * regular scroll.
 */
public abstract class ExoticScroll extends Scroll {

	/**
	 * Keyed by exotic class; LinkedHashMap keeps the order in which the static block pairs the
	 * classes when the map is iterated.
	 */
	public static final LinkedHashMap<Class<? extends ExoticScroll>, Class<? extends Scroll>> exoToReg = new LinkedHashMap<>();

	/**
	 * Takes the regular class first but stores exotic to regular, so lookups go from an exotic
	 * scroll's class to its twin.
	 */
	private static void pair(Class<? extends Scroll> reg, Class<? extends ExoticScroll> exo) {
		exoToReg.put(exo, reg);
	}

	static {
		pair(ScrollOfIdentify.class, ScrollOfDivination.class);
		pair(ScrollOfUpgrade.class, ScrollOfEnchantment.class);
		pair(ScrollOfRemoveCurse.class, ScrollOfAntiMagic.class);
		pair(ScrollOfLullaby.class, ScrollOfSirensSong.class);
		pair(ScrollOfRage.class, ScrollOfChallenge.class);
		pair(ScrollOfTerror.class, ScrollOfDread.class);
		pair(ScrollOfRecharging.class, ScrollOfMysticalEnergy.class);
		pair(ScrollOfMagicMapping.class, ScrollOfForesight.class);
		pair(ScrollOfTeleportation.class, ScrollOfPassage.class);
		pair(ScrollOfRetribution.class, ScrollOfPsionicBlast.class);
		pair(ScrollOfMirrorImage.class, ScrollOfPrismaticImage.class);
		pair(ScrollOfTransmutation.class, ScrollOfMetamorphosis.class);
	}

	@Override
	protected Class<?> knownClass() {
		// The runtime class must be one of the paired subclasses; an unpaired subclass gets null
		// from the map.
		return exoToReg.get(getClass());
	}

	@Override
	public void reset() {
		// The parent reset runs first, so the offset is added on top of the image it leaves; with
		// no rune the image is left as it is.
		super.reset();
		if (rune != null) {
			// Exotic runes sit at the same offset on the exotic rows of the sheet.
			image += ItemSpriteSheet.EXOTIC_KAUNAN - ItemSpriteSheet.SCROLL_KAUNAN;
		}
	}

	@Override
	public int value() {
		return 60 * quantity;
	}
}
