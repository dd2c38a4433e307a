// Stand-in of the engine: what the game asks of the platform it runs on.
package com.watabou.utils;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PlatformSupport {

	public abstract void openURI(String uri);

	// a font of the given file and pixel size, or null when it cannot be made here
	public abstract BitmapFont getCustomFont(String path, int size, boolean antialias, boolean border);

	public abstract String getPlatformUpdateKey();

	public abstract boolean supportsRevealUpdatePackage();

	public abstract void revealUpdatePackage(File file);

	public abstract void installUpdatePackage(File file);

	// words, single spaces, newlines and underscores each become one token; in multiline text
	// each CJK character is also its own token so that lines can break between them
	private static final Pattern SPLIT_MULTI = Pattern.compile(
			"(?<=\\p{IsHan}|\\p{IsHiragana}|\\p{IsKatakana})|(?=\\p{IsHan}|\\p{IsHiragana}|\\p{IsKatakana})|(?<= )|(?= )|(?<=\n)|(?=\n)|(?<=_)|(?=_)");
	private static final Pattern SPLIT_SINGLE = Pattern.compile("(?<=\n)|(?=\n)|(?<=_)|(?=_)");

	public String[] splitforTextBlock(String text, boolean multiline) {
		Matcher m = (multiline ? SPLIT_MULTI : SPLIT_SINGLE).matcher(text);
		ArrayList<String> out = new ArrayList<>();
		int last = 0;
		while (m.find()) {
			if (m.start() > last) {
				out.add(text.substring(last, m.start()));
				last = m.start();
			}
		}
		if (last < text.length()) out.add(text.substring(last));
		return out.toArray(new String[0]);
	}
}
