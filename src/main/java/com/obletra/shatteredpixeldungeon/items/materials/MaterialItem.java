/*
 * Base for the stackable crafting materials, which are drawn from a shared material sprite sheet,
 * always count as identified, and are priced per unit. Each subclass picks a frame through image
 * and reports an organic or inorganic category. The category's title is a localized name, with a
 * fallback to the raw key when no application is running.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.MaterialSpriteSheet;
import com.watabou.noosa.TextureFilm;

/**
 * Subclasses only set image and materialCategory; stacking, texture, identification and price all
 * come from here.
 */
abstract public class MaterialItem extends Item implements CustomItemTexture {
    {
        stackable = true;
    }

    @Override
    public Object itemTexture() {
        // Every material shares this one atlas, so a subclass's image value is a frame index into
        // the film below, not a separate file.
        return "fpd/png/crafting_materials.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return MaterialSpriteSheet.film;
    }

    /**
     * 材料分类：分为有机与无机。
     */
    public static enum Category {
        /**
         * Each key serves as both the message lookup key and the fallback title, so renaming one
         * changes the text shown in both cases.
         */
        ORGANIC("organic"), INORGANIC("inorganic");

        private final String key;

        Category(String key) {
            this.key = key;
        }

        public String title() {
            // without a running application there are no messages to look up
            return Gdx.app == null ? key : Messages.get(MaterialItem.class, key);
        }
    }

    /**
     * The default is organic; inorganic materials must override this.
     */
    public Category materialCategory() {
        return Category.ORGANIC;
    }

    @Override
    public boolean isIdentified() {
        return true;
    }

    @Override
    public int value() {
        // The price is flat per unit and uses quantity(); for example, a stack of 4 is worth 60.
        return 15 * quantity();
    }
}
