/*
 * Base for trinkets that hold the single heavy slot: equipping a second one displaces the first
 * through EquipTrinket's forced-replacement logic. It sets its own texture and film, always
 * exposes an active ability, and also makes activate abstract.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUHSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;

public abstract class HeavyTrinket extends EquipTrinket implements CustomItemTexture {

    @Override
    public Object itemTexture() {
        return "fpd/png/trinket_u_h.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return TrinketUHSpriteSheet.film;
    }

    @Override
    public boolean hasActiveAbility() { return true; }
    /**
     * Abstract here, so every subclass must define what equipping applies; equipReplacing calls
     * activate after adding the trinket.
     */
    @Override
    public abstract void activate(Char ch);
    @Override
    public abstract void executeActiveAbility(Hero hero);
    @Override
    public abstract Image activeAbilityIcon();
    @Override
    public abstract String activeAbilityName();



}
