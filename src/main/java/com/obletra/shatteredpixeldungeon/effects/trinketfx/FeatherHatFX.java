/*
 * Plays a feather effect over the hero's sprite. show checks that the sprite is attached and
 * visible, then on the render thread builds the effect, binds it to that sprite, anchors the
 * raster once through onTime(0) and starts it. While the sprite stays attached, onTime re-anchors
 * the raster to the sprite's rounded position.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;

/**
 * Feather hat effect: feathers and a dust puff around the hero, drawn by
 * {@link FeatherHatRaster}.
 */
public class FeatherHatFX extends RasterFX {

    private CharSprite sprite;

    private FeatherHatFX() {
        super(new FeatherHatRaster());
    }

    public static boolean canShow(Hero hero) {
        return hero != null && hero.sprite != null && hero.sprite.parent != null
                && hero.sprite.visible;
    }

    public static void show(Hero hero) {
        if (!canShow(hero)) {
            return;
        }
        CharSprite s = hero.sprite;
        Game.runOnRenderThread(() -> {
            // The sprite can be detached before this deferred task runs, so the check is repeated
            // here.
            if (s.parent == null) {
                return;
            }
            FeatherHatFX fx = new FeatherHatFX();
            fx.sprite = s;
            // Anchoring before start means the first frame is drawn at the sprite rather than at
            // an unset position.
            fx.onTime(0);
            fx.start();
        });
    }

    /** The effect follows the hero's sprite. */
    @Override
    protected void onTime(float t) {
        if (sprite != null && sprite.parent != null) {
            ((FeatherHatRaster) raster).reset(Math.round(sprite.x),
                    Math.round(sprite.y));
        }
    }
}
