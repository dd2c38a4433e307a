package com.obletra.shatteredpixeldungeon.utils;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.messages.Messages;

import java.util.ArrayList;

/**
 * The game log: info, positive, negative, warning and highlight lines. Lines are kept (up to
 * MAX_ENTRIES) for the game screen's log, which reads what was added since it last looked.
 */
public class GLog {

	public static final int INFO     = 0xFFFFFF;
	public static final int POSITIVE = 0x00FF00;
	public static final int NEGATIVE = 0xFF0000;
	public static final int WARNING  = 0xFF8800;
	public static final int HIGHLIGHT= 0xFFFF00;

	public static final int MAX_ENTRIES = 100;

	public static class Entry {
		public final String text;
		public final int color;

		public Entry(String text, int color) {
			this.text = text;
			this.color = color;
		}
	}

	public static final ArrayList<Entry> entries = new ArrayList<>();
	/** Counts every line ever added, so readers can tell which lines are new. */
	public static int total = 0;

	public static synchronized void add(String text, int color) {
		if (text == null || text.isEmpty()) return;
		if (Gdx.app != null) Gdx.app.log("GLog", text);
		entries.add(new Entry(text, color));
		if (entries.size() > MAX_ENTRIES) entries.remove(0);
		total++;
	}

	/** The lines added after the first 'seen' lines, oldest first. */
	public static synchronized ArrayList<Entry> since(int seen) {
		int fresh = Math.min(total - seen, entries.size());
		return new ArrayList<>(entries.subList(entries.size() - fresh, entries.size()));
	}

	public static synchronized void wipe() {
		entries.clear();
		total = 0;
	}

	private static String text(String text, Object... args) {
		return args.length > 0 ? Messages.format(text, args) : text;
	}

	public static void i(String text, Object... args) {
		add(text(text, args), INFO);
	}

	public static void p(String text, Object... args) {
		add(text(text, args), POSITIVE);
	}

	public static void n(String text, Object... args) {
		add(text(text, args), NEGATIVE);
	}

	public static void w(String text, Object... args) {
		add(text(text, args), WARNING);
	}

	public static void h(String text, Object... args) {
		add(text(text, args), HIGHLIGHT);
	}
}
