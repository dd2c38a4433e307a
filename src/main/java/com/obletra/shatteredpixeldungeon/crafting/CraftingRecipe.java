/*
 * Base type for a craftable recipe: subclasses supply ingredient labels, an availability check, a
 * display item and the crafting action. The name and description come either from fixed strings
 * or, when the recipe is built with a message owner and key prefix, from the message bundle at
 * call time.
 */
package com.obletra.shatteredpixeldungeon.crafting;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;

import java.util.List;

public abstract class CraftingRecipe {

    protected String name;
    protected String description;
    
    // For i18n
    protected Class<?> msgOwner;
    protected String keyPrefix;

    public CraftingRecipe(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public CraftingRecipe(Class<?> msgOwner, String keyPrefix) {
        this.msgOwner = msgOwner;
        this.keyPrefix = keyPrefix;
    }

    public String getName() {
        // The bundle lookup wins whenever both owner and prefix are set; for example, the prefix
        // "longxu" yields the key "longxu_name". Otherwise the literal name field is returned.
        if (msgOwner != null && keyPrefix != null) {
            return Messages.get(msgOwner, keyPrefix + "_name");
        }
        return name;
    }

    public String getDescription() {
        if (msgOwner != null && keyPrefix != null) {
            return Messages.get(msgOwner, keyPrefix + "_desc");
        }
        return description;
    }

    public abstract List<String> getIngredientNames();

    /**
     * In the cauldron implementations, canCraft only inspects belongings, while craft consumes
     * them and returns false when nothing was made.
     */
    public abstract boolean canCraft(Hero hero);

    /**
     * Builds a new item to show what the recipe produces, without touching the hero's belongings.
     */
    public abstract Item createSampleOutput();

    public abstract boolean craft(Hero hero);
}
