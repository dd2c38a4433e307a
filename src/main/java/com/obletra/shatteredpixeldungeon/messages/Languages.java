package com.obletra.shatteredpixeldungeon.messages;

import java.util.Locale;

/**
 * The languages the text bundles can be read in; the current one is Messages.lang().
 */
public enum Languages {
	ENGLISH("en"),
	CHINESE("zh"),
	JAPANESE("ja");

	private final String code;

	Languages(String code) {
		this.code = code;
	}

	public Locale locale() {
		return new Locale(code);
	}

	/** The language matching a locale code, English when none matches. */
	public static Languages matchCode(String code) {
		for (Languages l : values()) {
			if (l.code.equals(code)) return l;
		}
		return ENGLISH;
	}
}
