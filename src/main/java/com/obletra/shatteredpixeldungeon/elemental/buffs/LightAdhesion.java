/*
 * A negative damage-interceptor buff that scales up incoming light-element damage by 10% per point
 * of intensity. It leaves every other element untouched, and a source that does not implement
 * Elements counts as physical, so it is never boosted.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs;

import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageParcel;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.ElementContentSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;

/**
 * 聚光吸附 Buff
 * 增加受到的光元素伤害。
 */
public class LightAdhesion extends DamageInterceptorBuff {

    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    @Override
    public String getElement() {
        return "LIGHT_ELEMENT";
    }

    @Override
    public void onBeforeDamage(DamageParcel parcel) {
        // 每点强度使光元素伤害增加 10%，无元素来源视为物理伤害
        String sourceElement = "PHYSICAL_ELEMENT";
        if (parcel.source instanceof Elements) {
             sourceElement = ((Elements)parcel.source).getElement();
        }

        if ("LIGHT_ELEMENT".equals(sourceElement)) {
            // The damage is rounded after scaling. With intensity 3, a hit of 10 becomes round(10
            // * 1.3) = 13.
            parcel.damage = Math.round(parcel.damage * (1f + 0.1f * intensity));
        }
    }

    @Override
    public int icon() {
        return 22;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture("fpd/png/element_content.png");
        // Frame 4 of the element sheet is shown. Small icons are scaled to 7/16, as in the other
        // element buffs.
        icon.frame(ElementContentSpriteSheet.getFilm().get(4));
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
            icon.scale.set(7f / 16);
        }
    }

    @Override
    public String desc() {
        // Intensity is shown truncated, along with the matching percentage bonus, e.g. intensity
        // 2.7 shows as 2 and 27%.
        return Messages.get(this, "desc", (int)intensity, (int)(intensity*10), layers);
    }

    @Override
    public int iconTextColor() {
        return 0xFFFFFF; // 白色数字
    }
    
    @Override
    public int iconTextLeftColor() {
        return 0xFFFFFF;
    }
}
