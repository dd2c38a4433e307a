package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;

/**
 * Monocle effect at the hero's eye ({@link RightMonocleRaster}), anchored
 * 4 px below the sprite top and following the sprite each tick.
 */
public class RightMonocleFX extends RasterFX {

    private CharSprite sprite;

    private RightMonocleFX() {
        super(new RightMonocleRaster());
    }

    /** True when the hero has a sprite that is attached and visible. */
    public static boolean canShow(Hero hero) {
        return hero != null && hero.sprite != null
                && ((CharSprite) hero.sprite).parent != null
                && ((CharSprite) hero.sprite).visible;
    }

    /** Start the effect on the render thread, anchored at the eye with the
     *  ring centred on the sprite (re-anchored per tick in {@link #onTime}). */
    public static void show(Hero hero) {
        if (!canShow(hero)) return;
        // The sprite is captured now, but the lambda runs later. It checks parent again because
        // the sprite may have been detached in the meantime.
        final CharSprite s = hero.sprite;
        Game.runOnRenderThread(() -> {
            if (s.parent == null) return; // sprite removed before this ran
            final RightMonocleFX fx = new RightMonocleFX();
            fx.sprite = s;
            ((RightMonocleRaster) fx.raster).reset(
                    eyeX(s), Math.round(s.y) + 4,
                    Math.round(s.x + s.width() / 2f),
                    Math.round(s.y + s.height() / 2f));
            fx.start();
        });
    }

    /** Eye x: 8 px in from the sprite's left edge, mirrored when flipped. */
    private static int eyeX(CharSprite s) {
        final int w = SpriteClip.frameWidth(s);
        // For example, with a frame width of 16, the eye is at +8 normally and at +7 when flipped,
        // the mirror of column 8.
        return Math.round(s.x) + (s.flipHorizontal ? w - 1 - 8 : 8);
    }

    @Override
    protected void onTime(float t) {
        // Only the eye follows the sprite. The ring centre stays where the effect started.
        if (sprite != null && sprite.parent != null)
            ((RightMonocleRaster) raster).anchor(eyeX(sprite), Math.round(sprite.y) + 4);
    }
}
