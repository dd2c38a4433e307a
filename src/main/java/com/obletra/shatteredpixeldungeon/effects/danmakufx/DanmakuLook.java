package com.obletra.shatteredpixeldungeon.effects.danmakufx;

/**
 * The visuals of a danmaku shot, decoupled from item data: a shot
 * {@link DanmakuShotStyle style} for the body shape and trail, a color ramp,
 * and an element {@link DanmakuElementFx accent} for extra particles.
 */
public class DanmakuLook {
    /** Body shape + trail motif for this shot. */
    public final DanmakuShotStyle style;
    /** Color ramp (from the element color, or the style default). */
    public final int[] ramp;
    /** Elemental particle accent. */
    public final DanmakuElementFx element;
    /** No travel falloff: body and trail stay at full strength the whole flight. */
    public final boolean noFalloff;
    /** Marks the look of a returning (boomerang) shot. */
    public boolean returning = false;

    public DanmakuLook(DanmakuShotStyle style, int[] ramp, DanmakuElementFx element, boolean noFalloff) {
        this.style = style; this.ramp = ramp; this.element = element; this.noFalloff = noFalloff;
    }

    /** Build a look for a shot: style (null = BASIC) + optional element color. */
    public static DanmakuLook resolve(DanmakuShotStyle style, Integer elementColor, boolean noFalloff) {
        if (style == null) style = DanmakuShotStyle.BASIC;
        DanmakuElementFx e = DanmakuElementFx.of(elementColor);
        // An element color picks the element's ramp; without one the style's default ramp is used.
        int[] ramp = elementColor == null ? style.defaultRamp() : DanmakuElementFx.rampFor(e, elementColor);
        return new DanmakuLook(style, ramp, e, noFalloff);
    }

    /** Travel falloff: 1.0 up to the first cell, then linearly down to 0.33 at max range.
     *
     *  @param traveledCells cells travelled so far
     *  @param maxRange      the shot's maximum range in cells
     *  @param noFalloff     if set, always 1.0
     */
    public static float falloff(float traveledCells, int maxRange, boolean noFalloff) {
        if (noFalloff) return 1f;
        // A maxRange of 1 or less means no falloff. Example: maxRange 7 and 4 cells travelled give
        // ratio 3/6 = 0.5 and falloff 0.665; 1 cell or less gives 1.0.
        float ratio = maxRange > 1 ? Math.max(0f, Math.min(1f, (traveledCells - 1f) / (maxRange - 1))) : 0f;
        return Math.max(0.33f, 1f - 0.67f * ratio);
    }

    /** Opacity for a falloff: maps 0.33..1.0 to 0.55..1.0. */
    public static float alphaOf(float falloff) {
        // For example, falloff 0.665 gives alpha 0.775.
        return 0.55f + 0.45f * (falloff - 0.33f) / 0.67f;
    }

    /** Size multiplier for a falloff: maps 0.33..1.0 to 0.6..1.0. */
    public static float scaleOf(float falloff) {
        // For example, falloff 0.665 gives scale 0.8.
        return 0.6f + 0.4f * (falloff - 0.33f) / 0.67f;
    }
}
