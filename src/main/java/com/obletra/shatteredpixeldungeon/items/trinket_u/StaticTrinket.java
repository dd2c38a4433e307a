/*
 * Base for passive trinkets. It shares one texture and film, reports no active ability so the
 * trinket button skips it, and forces subclasses to implement activate, which equipReplacing calls
 * on equip.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUSSpriteSheet;
import com.watabou.noosa.TextureFilm;

public abstract class StaticTrinket extends EquipTrinket implements CustomItemTexture {

    @Override
    public Object itemTexture() {
        return "fpd/png/trinket_u_s.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return TrinketUSSpriteSheet.film;
    }

    /**
     * The trinket stays wearable; only its button entry is left out.
     */
    @Override
    public boolean hasActiveAbility() { return false; }
    @Override
    public abstract void activate(Char ch);


}
