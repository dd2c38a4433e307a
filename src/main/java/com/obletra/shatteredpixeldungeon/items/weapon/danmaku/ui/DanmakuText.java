package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * 弹幕书 UI 包内共享的 {@code Messages} 辅助工具。
 */
public final class DanmakuText {

	private DanmakuText() {}

	/**
	 * 以 {@link DanmakuText} 为作用域查找文本键。
	 */
	public static String get(String key, Object... args) {
		// All classes in this package share this one scope, so they share one set of key names.
		return Messages.get(DanmakuText.class, key, args);
	}
}
