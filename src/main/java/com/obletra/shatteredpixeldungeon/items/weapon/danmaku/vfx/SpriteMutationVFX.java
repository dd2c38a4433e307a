/*
 * Shows the mutation's icon from the projectile sheet, scaled to fit the box and centred in it.
 * animate does nothing, and setAlpha lets owners dim it.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.DanmakuSpriteSheet;
import com.watabou.noosa.Image;

// 原版图标直接展示
class SpriteMutationVFX extends MutationVFX {
    private Image image;

    public SpriteMutationVFX(DanmakuPactBuff.MutationType type, float w, float h) {
        super(w, h);
        image = new Image("fpd/png/basic_danmaku_projectiles.png");
        // Ordinals 0 and 1 both map to film frame 60.
        int index = type.ordinal() - 1;
        if (index < 0) index = 0;
        int filmIndex = 60 + index;
        image.frame(DanmakuSpriteSheet.film.get(filmIndex));
        
        float iw = 22; // 图标单格宽 22
        float ih = 24; // 图标单格高 24
        image.origin.set(iw / 2f, ih / 2f);
        
        // At least 14 px per side; a 20×20 box gives scales of 18/22 and 18/24.
        float targetW = Math.max(14f, w - 2f);
        float targetH = Math.max(14f, h - 2f);
        image.scale.set(targetW / iw, targetH / ih);
        
        add(image);
    }

    @Override
    protected void layout() {
        if (image != null) {
            // The origin is the cell centre, so subtracting it centres the icon.
            image.x = x + baseWidth / 2f - image.origin.x;
            image.y = y + baseHeight / 2f - image.origin.y;
        }
    }

    @Override
    protected void animate() {}

    public void setAlpha(float a) {
        if (image != null) image.am = a;
    }
}
