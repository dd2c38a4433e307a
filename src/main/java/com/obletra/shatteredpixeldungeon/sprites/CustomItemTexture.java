package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

/**
 * 自定义物品纹理接口。
 *
 * <p>实现者声明自己的纹理与帧胶片，以及可选的缩放、绘制偏移参数。
 *
 * <p>如需自定义缩放，可覆写 {@link #itemSpriteScale()} 与
 * {@link #itemMissileScale()}，默认 1.0。
 */
public interface CustomItemTexture {

    /** 物品纹理图集。*/
    Object itemTexture();

    /** 纹理对应的帧胶片。*/
    TextureFilm itemFilm();

    /** sprite 本体的渲染缩放。默认 1.0。*/
    default float itemSpriteScale() { return 1f; }

    /** 飞行中（Missile）单独缩放。默认 1.0。*/
    default float itemMissileScale() { return 1f; }

    /**
     * 纹理绘制的水平偏移（像素）。正值向右，负值向左。默认 0。
     */
    default float itemDrawOffsetX() { return 0f; }

    /** 同 {@link #itemDrawOffsetX()} 但垂直方向，正值向下，负值向上。默认 0。*/
    default float itemDrawOffsetY() { return 0f; }

    /**
     * 是否抑制快捷栏使用时的物品 emitter。默认 false。
     */
    default boolean suppressSlotEmitter() { return false; }
}
