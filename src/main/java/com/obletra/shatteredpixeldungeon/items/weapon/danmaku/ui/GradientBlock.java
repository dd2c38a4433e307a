/*
 * A solid white image, stretched by scale to the given width and height and tinted with color,
 * with its top-left corner as the anchor. px, py, isCore and isDynamic are only stored here, for
 * callers to read.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.Image;

class GradientBlock extends Image {
    public float px, py;
    public boolean isCore;
    public boolean isDynamic;
    
    public GradientBlock(float width, float height, float px, float py, boolean isCore, boolean isDynamic, int color) {
        super(TextureCache.createSolid(0xFFFFFFFF));
        scale.set(width, height);
        origin.set(0, 0);
        this.px = px;
        this.py = py;
        this.isCore = isCore;
        this.isDynamic = isDynamic;
        color(color);
    }
}
