package com.obletra.shatteredpixeldungeon.messages;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Text lookup. Keys are read from the properties bundles in the main resources
 * (messages/*.properties). A class key is the class name below the game package, lower case,
 * with nested classes joined by '.', then '.' and the key; lookups walk up the superclasses.
 * A key found in no bundle shows as "Ms:" followed by the key and its arguments.
 */
public class Messages {

	private static final String PACKAGE = "com.obletra.shatteredpixeldungeon.";

	/** The bundle files read from the main resources, without the locale suffix. */
	private static final String[] BUNDLES = {
			"messages/actors",
			"messages/items",
			"messages/journal",
			"messages/levels",
			"messages/misc",
			"messages/plants",
			"messages/scenes",
			"messages/ui",
			"messages/windows"
	};

	private static final Languages lang = Languages.matchCode(Locale.getDefault().getLanguage());
	private static HashMap<String, String> strings;

	public static Languages lang() {
		return lang;
	}

	private static synchronized HashMap<String, String> strings() {
		if (strings == null) {
			HashMap<String, String> read = new HashMap<>();
			Locale locale = lang.locale();
			for (String name : BUNDLES) {
				ResourceBundle bundle;
				try {
					bundle = ResourceBundle.getBundle(name, locale);
				} catch (MissingResourceException e) {
					continue;
				}
				Enumeration<String> keys = bundle.getKeys();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					read.put(key, bundle.getString(key));
				}
			}
			strings = read;
		}
		return strings;
	}

	public static String get(String key, Object... args) {
		return get(null, key, args);
	}

	public static String get(Object o, String k, Object... args) {
		return get(o instanceof Class ? (Class<?>) o : o.getClass(), k, args);
	}

	public static String get(Class<?> c, String k, Object... args) {
		String text = null;
		String fullKey = k;
		if (c != null) {
			for (Class<?> cl = c; cl != null && cl != Object.class; cl = cl.getSuperclass()) {
				String key = classKey(cl) + "." + k;
				if (cl == c) fullKey = key;
				text = strings().get(key.toLowerCase(Locale.ENGLISH));
				if (text != null) break;
			}
		} else {
			text = strings().get(k.toLowerCase(Locale.ENGLISH));
		}
		if (text == null) {
			return missing(fullKey, args);
		}
		return args.length > 0 ? format(text, args) : text;
	}

	private static String classKey(Class<?> c) {
		String name = c.getName();
		if (name.startsWith(PACKAGE)) name = name.substring(PACKAGE.length());
		return name.replace('$', '.');
	}

	private static String missing(String key, Object... args) {
		StringBuilder sb = new StringBuilder("Ms:").append(key.toLowerCase(Locale.ENGLISH));
		if (args.length > 0) {
			sb.append('(');
			for (int i = 0; i < args.length; i++) {
				if (i > 0) sb.append(", ");
				sb.append(args[i]);
			}
			sb.append(')');
		}
		return sb.toString();
	}

	public static String format(String format, Object... args) {
		try {
			return String.format(lang.locale(), format, args);
		} catch (IllegalFormatException e) {
			return format;
		}
	}

	public static String decimalFormat(String format, double number) {
		return new DecimalFormat(format, DecimalFormatSymbols.getInstance(lang.locale())).format(number);
	}

	public static String capitalize(String str) {
		if (str == null || str.isEmpty()) return str;
		return Character.toUpperCase(str.charAt(0)) + str.substring(1);
	}

	/** Upper-cases the first letter of every word (English only; other scripts have no case). */
	public static String titleCase(String str) {
		if (str == null || lang != Languages.ENGLISH) return str;
		StringBuilder sb = new StringBuilder(str.length());
		boolean wordStart = true;
		for (char ch : str.toCharArray()) {
			sb.append(wordStart ? Character.toUpperCase(ch) : ch);
			wordStart = Character.isWhitespace(ch);
		}
		return sb.toString();
	}
}
