/*
 * Builds an Image from the effects sheet and picks its frame from the requested Type. WOUND is the
 * only type handled.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Assets;
import com.watabou.noosa.Image;

/**
 * Pictures of the effects sheet.
 */
public class Effects {

	public enum Type {
		WOUND
	}

	public static Image get(Type type) {
		Image icon = new Image(Assets.Effects.EFFECTS);
		switch (type) {
			case WOUND:
				icon.frame(16, 0, 16, 16);
				break;
		}
		return icon;
	}
}
