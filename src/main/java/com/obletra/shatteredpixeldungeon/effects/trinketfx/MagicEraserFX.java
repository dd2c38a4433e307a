package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;

/**
 * 魔法橡皮擦 (MAGIC_ERASER) 的施法效果。
 * <ol>
 *   <li>{@link MagicEraserRaster} 绘制擦除动画，并提供擦除位置 {@code wipeX(t)} 与暗色透明度
 *       {@code darkAlpha(t)}。</li>
 *   <li>一层 {@link SpriteClip} 复制英雄精灵，按擦除位置裁剪后以暗色覆盖在英雄上。</li>
 *   <li>{@code flash} 从 {@code FLASH_FROM} 起让英雄精灵闪白。</li>
 * </ol>
 */
public class MagicEraserFX extends RasterFX {

    /** 暗色层的颜色亮度倍率。 */
    private static final float DARK = 0.40f;
    /** 英雄闪白的开始时刻。 */
    private static final float FLASH_FROM = 0.28f;

    // ---- active instance state (render-thread only) ----
    private CharSprite sprite;      // hero sprite this instance drives
    private SpriteClip dark;        // 暗色覆盖层
    /** flash 状态：由 {@code flash} 维护，onFinish 时为 1 则需 unflash。 */
    private int flashState;

    private MagicEraserFX() {
        super(new MagicEraserRaster());
    }

    /** 英雄精灵存在、已挂在场景中且可见时才能显示。 */
    public static boolean canShow(Hero hero) {
        return hero != null && hero.sprite != null && hero.sprite.parent != null
                && hero.sprite.visible;
    }

    /**
     * 在渲染线程上创建效果：重置 raster，并把暗色层 {@link #dark} 加入场景特效。
     */
    public static void show(Hero hero) {
        if (!canShow(hero)) return;
        final CharSprite s = hero.sprite;
        Game.runOnRenderThread(() -> {
            // The sprite may have been detached before this runs on the render thread.
            if (s.parent == null) return;
            MagicEraserFX fx = new MagicEraserFX();
            fx.sprite = s;
            ((MagicEraserRaster) fx.raster).reset(
                    Math.round(s.x), Math.round(s.y), SpriteClip.frameWidth(s));
            // The dark layer is added to the scene's effects separately from this effect, so
            // onFinish must remove it.
            fx.dark = new SpriteClip(s);
            GameScene.effect(fx.dark);
            fx.start();
        });
    }

    @Override
    protected void onTime(float t) {
        MagicEraserRaster r = (MagicEraserRaster) raster;

        // hero sprite gone -> hide the dark layer
        if (sprite == null || sprite.parent == null) {
            // The flash update is skipped too, because the sprite is no longer shown.
            dark.visible = false;
            return;
        }

        int sx = Math.round(sprite.x), sy = Math.round(sprite.y);
        // 擦除动画跟随英雄位置
        r.anchor(sx, sy);

        int w = SpriteClip.frameWidth(sprite), h = SpriteClip.frameHeight(sprite);

        // ---- 暗色层：覆盖擦除位置右侧的部分；未开始时覆盖整个精灵，擦除完毕后隐藏 ----
        double wipe = r.wipeX(t);
        if (wipe == Double.POSITIVE_INFINITY) {
            dark.visible = false;
        } else {
            // c0 is the first dark column relative to the sprite's left edge. Example: wipe = sx +
            // 5.2 gives c0 = 6.
            int c0 = wipe == Double.NEGATIVE_INFINITY ? 0 : (int) Math.ceil(wipe - sx);
            dark.sync(0, h, c0, w);
            // Colour multipliers of 0.40 with zero offsets darken the copied sprite to 40%
            // brightness.
            dark.bm = dark.gm = dark.rm = DARK;
            dark.ba = dark.ga = dark.ra = 0f;
            // Multiplying by the sprite's alpha makes the dark layer fade along with the hero.
            dark.am = (float) MagicEraserRaster.darkAlpha(t) * sprite.am;
        }

        // ---- 英雄闪白 ----
        flashState = flash(sprite, flashState, t, FLASH_FROM, 0.32f, 0xFFFFFF, 1f);
    }

    @Override
    protected void onFinish() {
        // 闪白进行中则恢复精灵颜色，然后移除暗色层。
        if (flashState == 1) unflash(sprite);
        // The state is set to 2 after any unflash.
        flashState = 2;
        if (dark != null) dark.killAndErase();
    }
}
