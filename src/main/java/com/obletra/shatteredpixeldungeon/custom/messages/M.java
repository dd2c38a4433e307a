package com.obletra.shatteredpixeldungeon.custom.messages;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Short form of Messages.get for the custom content.
 */
public class M {

	public static String L(Object o, String key, Object... args) {
		return Messages.get(o, key, args);
	}
}
