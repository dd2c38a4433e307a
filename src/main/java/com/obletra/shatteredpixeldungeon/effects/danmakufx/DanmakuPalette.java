package com.obletra.shatteredpixeldungeon.effects.danmakufx;

/**
 * Colour ramps of danmaku shots: five RGB shades of one hue, from the bright core (index 0)
 * to the dark rim (index 4).
 */
public final class DanmakuPalette {

	private DanmakuPalette() {}

	public static final int[] BASIC  = ramp(0x88CCFF);
	public static final int[] GOLD   = ramp(0xFFCC33);
	public static final int[] PINK   = ramp(0xFF77BB);
	public static final int[] STEEL  = ramp(0x8899AA);
	public static final int[] SILVER = ramp(0xCCCCDD);
	public static final int[] AMBER  = ramp(0xFF9922);
	public static final int[] SAKURA = ramp(0xFFB7C5);
	public static final int[] VIOLET = ramp(0x9955EE);
	public static final int[] ICE    = ramp(0x99DDFF);

	/** The ramp of a colour: lightened by 60% and 30%, the colour, darkened by 30% and 60%. */
	public static int[] ramp(int color) {
		return new int[]{
				mix(color, 0xFFFFFF, 0.6f),
				mix(color, 0xFFFFFF, 0.3f),
				color & 0xFFFFFF,
				mix(color, 0x000000, 0.3f),
				mix(color, 0x000000, 0.6f)
		};
	}

	private static int mix(int a, int b, float t) {
		int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
		int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
		int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
		return (r << 16) | (g << 8) | bl;
	}
}
