/*
 * An item that stands in for the visible flying bullet. It draws from the danmaku sprite sheet,
 * with draw offsets taken from its image index, and glows in its element colour when one is set.
 * Its public fields carry the per-shot settings for flight (speed, trail, afterimages, spin,
 * homing curve points) and for range and damage (travel offset, segment distance, max range, split
 * scale). It always reports itself as identified.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine;

import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuLook;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.DanmakuSpriteSheet;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.PointF;

public class DanmakuProjectile extends Item implements CustomItemTexture {

    @Override
    public Object itemTexture() {
        return "fpd/png/basic_danmaku_projectiles.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return DanmakuSpriteSheet.film;
    }

    @Override
    public float itemDrawOffsetX() {
        // The offset is looked up per frame, so frames of different sizes in the sheet line up.
        return DanmakuSpriteSheet.offsetX(image());
    }

    @Override
    public float itemDrawOffsetY() {
        return DanmakuSpriteSheet.offsetY(image());
    }

    /**
     * When null, the projectile uses the default item glow.
     */
    public Integer elementColor = null;

    @Override
    public boolean isIdentified() {
        return true;
    }

    /**
     * Transient, so the visual style is not kept when the item is saved.
     */
    public transient DanmakuLook look = null;
    public boolean trail         = true;   // 是否产生粒子轨迹
    public float   speedMult     = 1.0f;  // 移动速度乘数
    public boolean afterimage    = false;  // 产生残影
    public boolean emitStars     = false;
    public boolean rotate        = false;  // 行进中自旋
    public int     startTraveled = 0;      // 发射时的起始 totalTraveled 偏移
    public int     segmentDistance = 0;    // 本段最大飞行距离
    public int     maxRange = 0;           // 本段最大射程
    public int     echoCount    = 0;      // 回声残影叠数
    public float   splitScale   = 1.0f;  // 分裂弹块的伤害乘数
    public boolean isHoming             = false; // 是否追踪飞行
    public PointF  homingStart          = null;  // 发射起点
    public PointF  homingTarget         = null;  // 预计命中位置
    public PointF  homingControl        = null;  // 弧线控制点

    /**
     * Resets every per-shot field to the same values as the field initialisers, and marks level
     * and curse as known so no unknown-state marks show.
     */
    public DanmakuProjectile() {
        super();
        levelKnown = true;
        cursedKnown = true;
        look = null;
        trail      = true;
        speedMult  = 1.0f;
        afterimage = false;
        emitStars  = false;
        rotate     = false;
        startTraveled = 0;
        segmentDistance = 0;
        maxRange = 0;
        echoCount = 0;
        splitScale = 1.0f;
        isHoming      = false;
        homingStart   = null;
        homingTarget  = null;
        homingControl = null;
    }

    /**
     * The image index picks both the sprite frame and its draw offsets.
     */
    public DanmakuProjectile(int imageIndex) {
        this();
        this.image = imageIndex;
    }

    @Override
    public ItemSprite.Glowing glowing() {
        // An element colour gives a glow with a 1.5 period; otherwise the glow is left to Item.
        if (elementColor != null) {
            return new ItemSprite.Glowing(elementColor, 1.5f);
        }
        return super.glowing();
    }
}
