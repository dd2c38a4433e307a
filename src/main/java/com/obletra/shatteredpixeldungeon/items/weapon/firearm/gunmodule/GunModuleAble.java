/*
 * Bonus contract for firearm modules: implementers report extra damage, extra ammo capacity and an
 * accuracy value. By default they draw their icon from the firearm item sheet, cut by the Firearms
 * film.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule;

import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.watabou.noosa.TextureFilm;

public interface GunModuleAble extends CustomItemTexture {

    // 输出枪械额外伤害
    float addDamage();

    // 输出枪械额外携弹量
    float addAmmunitionMax();

    // 输出枪械精度加成
    float addAcc();

    @Override
    default Object itemTexture() {
        return "fpd/png/itemsfire.png"; // 默认为这个
    }

    @Override
    default TextureFilm itemFilm() {
        return Firearms.film; // 默认为这个
    }
}
