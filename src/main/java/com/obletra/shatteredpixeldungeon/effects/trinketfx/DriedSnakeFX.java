package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;

/**
 * Dried snake effect: hides the victim's sprite and shows a tinted
 * {@link SpriteClip} copy of it that rises from the feet up.
 */
public class DriedSnakeFX extends RasterFX {

    public static final float RESIDUAL = 0.3276f;

    private CharSprite sprite;
    private SpriteClip clip;
    private boolean restored;

    private DriedSnakeFX() {
        super(new DriedSnakeRaster());
    }

    /**
     * Starts the effect on a visible victim. Hides the live sprite and
     * starts the animation on the render thread.
     */
    public static void show(Char snake) {
        if (snake == null || snake.sprite == null || Dungeon.level == null) return;
        // Only for a victim in a cell the hero can see.
        if (!Dungeon.level.heroFOV[snake.pos]) return;
        CharSprite s = snake.sprite;
        int pos = snake.pos;
        // Hidden at once on the calling thread, before the clip exists.
        s.alpha(0f);
        Game.runOnRenderThread(() -> {
            // Sprite already removed: undo the hide and skip the effect.
            if (s.parent == null) {
                s.alpha(1f);
                return;
            }
            DriedSnakeFX fx = new DriedSnakeFX();
            fx.sprite = s;
            int w = SpriteClip.frameWidth(s);
            int h = SpriteClip.frameHeight(s);
            // Column from the cell centre, row from the sprite's position.
            int lw = Dungeon.level.width();
            // Cell size in pixels. For example, pos 35 on a width-32 level is column 3, so x = 56.
            int ts = 16;
            ((DriedSnakeRaster) fx.raster).reset(pos % lw * ts + ts / 2,
                    Math.round(s.x), Math.round(s.y), w, h, s.flipHorizontal);
            fx.clip = new SpriteClip(s);
            GameScene.effect(fx.clip);
            fx.start();
        });
    }

    @Override
    protected void onTime(float t) {
        if (restored) return;
        if (sprite == null || sprite.parent == null) {
            restore();
            return;
        }
        // The effect ends after 0.33 of the timeline and restores the sprite.
        if (t >= 0.33) {
            restore();
            return;
        }

        // Keep the real sprite hidden while the clip draws it.
        sprite.alpha(0f);

        int h = SpriteClip.frameHeight(sprite);
        int w = SpriteClip.frameWidth(sprite);
        int rows = DriedSnakeRaster.riseRows(t, h);
        if (rows <= 0) {
            clip.visible = false;
            return;
        }
        // Show the bottom rows of the frame.
        clip.sync(h - rows, h, 0, w);

        float g = (float) DriedSnakeRaster.ghost(t);
        clip.resetColor();
        // Tint strength runs from 1 when ghost is 1 down to 0.18 when it is 0.
        clip.tint(0xC8F5D0, 1f - (1f - g) * 0.82f);
    }

    /** Undo the sprite hide and erase the clip. */
    private void restore() {
        // Called from both onTime and onFinish, so it must act only once.
        if (restored) return;
        restored = true;
        if (clip != null) clip.killAndErase();
        if (sprite != null) sprite.resetColor();
    }

    @Override
    protected void onFinish() {
        restore();
    }
}
