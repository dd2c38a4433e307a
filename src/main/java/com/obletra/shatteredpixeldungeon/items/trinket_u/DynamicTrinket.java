/*
 * Base for trinkets with an active ability. It fixes the item texture and sprite film for every
 * subclass, and reports hasActiveAbility as true so the shared trinket button lists it. The
 * ability's action, icon and name are left abstract.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;

public abstract class DynamicTrinket extends EquipTrinket implements CustomItemTexture {

    @Override
    public Object itemTexture() {
        return "fpd/png/trinket_u_d.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return TrinketUDSpriteSheet.film;
    }

    @Override
    public boolean hasActiveAbility() { return true; }
    /**
     * Redeclared abstract so each subclass must supply its own ability instead of inheriting
     * EquipTrinket's no-op defaults.
     */
    @Override
    public abstract void executeActiveAbility(Hero hero);
    @Override
    public abstract Image activeAbilityIcon();
    @Override
    public abstract String activeAbilityName();

}
