/*
 * Abstract base that points each subclass at the food_items texture and the FoodSpriteSheet film.
 * A subclass's image number is therefore read against that sheet rather than the default item
 * sheet.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.items.food.Food;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.FoodSpriteSheet;
import com.watabou.noosa.TextureFilm;

public abstract class NewFood extends Food implements CustomItemTexture {
    @Override
    public Object itemTexture() {
        return "fpd/png/food_items.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return FoodSpriteSheet.film;
    }
}
