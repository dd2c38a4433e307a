package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Color gradient modelled on Unity's Gradient (color keys + evaluate(t)).
 * Pure Java: piecewise linear RGBA interpolation over keys in 0..1.
 *
 * Example:
 * <pre>
 *   float[] rgba = new float[4];
 *   ColorGradient.INK_SINKING.eval(0.4f, rgba);
 *   int argb = ColorGradient.INK_SINKING.evalARGB(0.4f);
 * </pre>
 */
public class ColorGradient {

	/**
	 * time is clamped to [0, 1]. Colour components are not clamped and can lie outside 0..1.
	 */
	public static class Key {
		public final float time;
		public final float r;
		public final float g;
		public final float b;
		public final float a;

		public Key(float time, float r, float g, float b, float a) {
			this.time = Math.max(0f, Math.min(1f, time));
			this.r = r;
			this.g = g;
			this.b = b;
			this.a = a;
		}

		public Key(float time, int argb) {
			this.time = Math.max(0f, Math.min(1f, time));
			// The alpha byte is taken as is. Only addKey(float, int) promotes a zero alpha to
			// opaque.
			this.a = ((argb >>> 24) & 0xFF) / 255f;
			this.r = ((argb >>> 16) & 0xFF) / 255f;
			this.g = ((argb >>> 8) & 0xFF) / 255f;
			this.b = (argb & 0xFF) / 255f;
		}
	}

	private final ArrayList<Key> keys = new ArrayList<>();

	public ColorGradient addKey(float time, float r, float g, float b, float a) {
		keys.add(new Key(time, r, g, b, a));
		sortKeys();
		return this;
	}

	/**
	 * The top byte of rgb is ignored, and alpha comes only from the separate argument.
	 */
	public ColorGradient addKey(float time, int rgb, float a) {
		float r = ((rgb >>> 16) & 0xFF) / 255f;
		float g = ((rgb >>> 8) & 0xFF) / 255f;
		float b = (rgb & 0xFF) / 255f;
		keys.add(new Key(time, r, g, b, a));
		sortKeys();
		return this;
	}

	public ColorGradient addKey(float time, int argb) {
		float a = ((argb >>> 24) & 0xFF) / 255f;
		// Example: 0x00FF0000 becomes opaque red. Only argb 0 stays transparent, so a transparent
		// coloured key needs one of the other overloads.
		if (a == 0f && argb != 0) a = 1f; // a zero alpha byte on a non-zero color is treated as opaque
		float r = ((argb >>> 16) & 0xFF) / 255f;
		float g = ((argb >>> 8) & 0xFF) / 255f;
		float b = (argb & 0xFF) / 255f;
		keys.add(new Key(time, r, g, b, a));
		sortKeys();
		return this;
	}

	private void sortKeys() {
		// The sort is stable, so two keys at the same time make a hard step. At exactly that time
		// the first key is returned, and just after it the second.
		Collections.sort(keys, Comparator.comparingDouble(k -> k.time));
	}

	public void eval(float t, float[] outRgba) {
		if (keys.isEmpty()) {
			// An empty gradient yields opaque white.
			outRgba[0] = outRgba[1] = outRgba[2] = outRgba[3] = 1f;
			return;
		}

		float ct = Math.max(0f, Math.min(1f, t));
		if (ct <= keys.get(0).time) {
			Key k = keys.get(0);
			outRgba[0] = k.r; outRgba[1] = k.g; outRgba[2] = k.b; outRgba[3] = k.a;
			return;
		}
		if (ct >= keys.get(keys.size() - 1).time) {
			Key k = keys.get(keys.size() - 1);
			outRgba[0] = k.r; outRgba[1] = k.g; outRgba[2] = k.b; outRgba[3] = k.a;
			return;
		}

		for (int i = 0; i < keys.size() - 1; i++) {
			Key k1 = keys.get(i);
			Key k2 = keys.get(i + 1);
			// Bounds are inclusive, so at a shared key time the earlier segment wins with f = 1,
			// giving that key's colour exactly.
			if (ct >= k1.time && ct <= k2.time) {
				float range = k2.time - k1.time;
				// A zero-length segment returns its first key's colour.
				float f = (range > 0.0001f) ? (ct - k1.time) / range : 0f;
				outRgba[0] = k1.r + (k2.r - k1.r) * f;
				outRgba[1] = k1.g + (k2.g - k1.g) * f;
				outRgba[2] = k1.b + (k2.b - k1.b) * f;
				outRgba[3] = k1.a + (k2.a - k1.a) * f;
				return;
			}
		}
	}

	public int evalRGB(float t) {
		float[] rgba = new float[4];
		eval(t, rgba);
		// Truncates rather than rounds, so 0.5 * 255 = 127.5 becomes 127. The clamp covers
		// components outside 0..1.
		int r = Math.max(0, Math.min(255, (int) (rgba[0] * 255f)));
		int g = Math.max(0, Math.min(255, (int) (rgba[1] * 255f)));
		int b = Math.max(0, Math.min(255, (int) (rgba[2] * 255f)));
		// Alpha is dropped.
		return (r << 16) | (g << 8) | b;
	}

	public int evalARGB(float t) {
		float[] rgba = new float[4];
		eval(t, rgba);
		int a = Math.max(0, Math.min(255, (int) (rgba[3] * 255f)));
		int r = Math.max(0, Math.min(255, (int) (rgba[0] * 255f)));
		int g = Math.max(0, Math.min(255, (int) (rgba[1] * 255f)));
		int b = Math.max(0, Math.min(255, (int) (rgba[2] * 255f)));
		// An alpha of 128 or more sets the sign bit, so the int is negative. Compare bits, not
		// sign.
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	// ==================== 1. 国风花墨渐变系列 (East Pictogram & Ink Series) ====================

	/** 山水行墨渐散 (Ink Sinking Gradient) -> 白转黑 (水墨淡散) */
	public static final ColorGradient INK_SINKING = new ColorGradient()
			.addKey(0.00f, 0xFFFFFF, 1.0f) // 宣纸白 (冲击点)
			.addKey(0.20f, 0x76E5FC, 0.95f) // 初色淡墨青
			.addKey(0.55f, 0x1E3B70, 0.85f) // 深墨黛蓝
			.addKey(0.85f, 0x0A0D1A, 0.60f) // 夜空夜幕
			.addKey(1.00f, 0x020306, 0.00f); // 虚空淡散

	/** 血龙赤红渐变 (Bleed Crimson Gradient) -> 亮红转暗红 (血气决绝) */
	public static final ColorGradient BLEED_CRIMSON = new ColorGradient()
			.addKey(0.00f, 0xFF7A7A, 1.0f) // 赤蝶亮红
			.addKey(0.18f, 0xE81424, 0.95f) // 夺命主色
			.addKey(0.60f, 0x7D0711, 0.80f) // 枯竭深红
			.addKey(1.00f, 0x240205, 0.00f); // 冰冷死寂

	// ==================== 2. 物理元素渐变系列 (Physical Element Series) ====================

	/** 神禽金乌烈火燃烧 (Fire Ramp Gradient) -> 热源过载 */
	public static final ColorGradient FIRE_RAMP = new ColorGradient()
			.addKey(0.00f, 0xFFFFFF, 1.0f) // 珍珠白闪光
			.addKey(0.15f, 0xFFEE55, 1.0f) // 高温等离子黄
			.addKey(0.45f, 0xFF5500, 0.90f) // 猩红烈火
			.addKey(0.80f, 0x661100, 0.50f) // 窒息炭层
			.addKey(1.00f, 0x222222, 0.00f); // 熄灭灰

	/** 雷龙闪电电弧充能 (Electric Cyan Gradient) -> 冷电过载 */
	public static final ColorGradient ELECTRIC_CYAN = new ColorGradient()
			.addKey(0.00f, 0xEEFFFF, 1.0f) // 纯白闪电冲击
			.addKey(0.25f, 0x00F0FF, 1.0f) // 离子冰焰青
			.addKey(0.65f, 0x7038FF, 0.80f) // 磁暴深蓝紫
			.addKey(1.00f, 0x220555, 0.00f); // 静电消散

	// ==================== 3. 神韵圣域渐变系列 (Divine Aura Garden Series) ====================

	/** 天界圣光天堂圣洁 (Golden Holy Gradient) -> 洗涤过载 */
	public static final ColorGradient GOLDEN_HOLY = new ColorGradient()
			.addKey(0.00f, 0xFFFFFF, 1.0f) // 天神双瞳金白
			.addKey(0.30f, 0xFFD700, 1.0f) // 圣光淡金
			.addKey(0.70f, 0xFFA500, 0.80f) // 神韵烈金橙
			.addKey(1.00f, 0x8B4500, 0.00f); // 苍凉金褐

	// ==================== 4. 苍凉枯败系列实战 (Wasteland Decay Series) ====================

	/** 剑冢狂控龙化渐变 (Frenzy Ink Gradient) -> 龙化能量决断 */
	public static final ColorGradient FRENZY_INK = new ColorGradient()
			.addKey(0.00f, 0xEEEEFF, 1.0f) // 蓄力惨白光芒
			.addKey(0.12f, 0xFF1828, 0.95f) // 龙血桀骜赤色
			.addKey(0.35f, 0x480810, 0.95f) // 暗香浮动暗红
			.addKey(0.68f, 0x120C12, 0.90f) // 剑尘狂控深暗
			.addKey(1.00f, 0x020204, 0.00f); // 龙息消散

	/**
	 * 动态创建单色淡入淡出渐变对象
	 */
	public static ColorGradient fadeColor(int rgb) {
		// Alpha rises from 0 to 1 by 0.15, falls to 0.8 at 0.75, then to 0 at 1, so t = 0.075
		// gives alpha 0.5. The rgb overload ignores any top byte of rgb.
		return new ColorGradient()
				.addKey(0f, rgb, 0f)
				.addKey(0.15f, rgb, 1f)
				.addKey(0.75f, rgb, 0.8f)
				.addKey(1.0f, rgb, 0f);
	}
}
