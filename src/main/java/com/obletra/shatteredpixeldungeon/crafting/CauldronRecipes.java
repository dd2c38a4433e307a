/*
 * Holds the cauldron's cooking recipes in a static list that is filled once when the class loads
 * and handed out by getRecipes. Each recipe lists its ingredient labels and checks the hero's
 * belongings in canCraft. In craft it re-checks, removes the ingredients, gives the cooked food to
 * the hero or drops it on the hero's cell, then plays a sound and logs a message. One recipe turns
 * a vine plus one unit of water into LongxuVeg, and the other turns a large bone plus bone chips
 * into BoneSoup.
 */
package com.obletra.shatteredpixeldungeon.crafting;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Dewdrop;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.Waterskin;
import com.obletra.shatteredpixeldungeon.items.food.newfood.BoneSoup;
import com.obletra.shatteredpixeldungeon.items.food.newfood.LongxuVeg;
import com.obletra.shatteredpixeldungeon.items.materials.BoneChips;
import com.obletra.shatteredpixeldungeon.items.materials.LargeBone;
import com.obletra.shatteredpixeldungeon.items.materials.VineMaterial;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CauldronRecipes {

    /**
     * Insertion order in the static block is the order in which getRecipes returns the recipes.
     */
    private static final List<CraftingRecipe> RECIPES = new ArrayList<>();

    static {
        RECIPES.add(new CraftingRecipe(CauldronRecipes.class, "longxu") {
            @Override
            public List<String> getIngredientNames() {
                // The first label is a fixed water entry because water can come from either of two
                // sources; the vine label reuses AnvilRecipes' "ing_fmt" template with a count of
                // 1, matching the single detach in craft.
                return Arrays.asList(
                    Messages.get(CauldronRecipes.class, "water_ing"),
                    Messages.get(AnvilRecipes.class, "ing_fmt", Messages.get(VineMaterial.class, "name"), 1));
            }

            @Override
            public boolean canCraft(Hero hero) {
                VineMaterial vine = hero.belongings.getItem(VineMaterial.class);
                if (vine == null || vine.quantity() < 1) return false;
                
                // 检查水源：水袋或露珠
                Waterskin waterskin = hero.belongings.getItem(Waterskin.class);
                // A waterskin with any volume is enough; dewdrops are consulted only when the skin
                // is absent or empty, the same priority craft uses when consuming.
                if (waterskin != null && waterskin.getVolume() > 0) return true;
                
                Dewdrop drops = hero.belongings.getItem(Dewdrop.class);
                if (drops != null && drops.quantity() >= 1) return true;
                
                return false;
            }

            @Override
            public Item createSampleOutput() {
                return new LongxuVeg();
            }

            @Override
            public boolean craft(Hero hero) {
                // canCraft is repeated so that a direct call with missing ingredients returns
                // false before anything is consumed.
                if (!canCraft(hero)) return false;

                VineMaterial vine = hero.belongings.getItem(VineMaterial.class);
                if (vine == null) return false;

                Waterskin waterskin = hero.belongings.getItem(Waterskin.class);
                Dewdrop drops = hero.belongings.getItem(Dewdrop.class);

                // Water is taken before the vine, so the final else can still return false with
                // nothing removed. Example: a waterskin at volume 3 drops to 2 and any dewdrops
                // are left untouched; with an empty skin, the dewdrops are detached instead.
                if (waterskin != null && waterskin.getVolume() > 0) {
                    waterskin.setVolume(waterskin.getVolume() - 1);
                } else if (drops != null && drops.quantity() >= 1) {
                    drops.detach(hero.belongings.backpack);
                } else {
                    return false; 
                }

                vine.detach(hero.belongings.backpack);

                LongxuVeg output = new LongxuVeg();
                // When doPickUp returns false, the food is dropped on the hero's cell and its
                // sprite plays the drop animation, so the output is not lost.
                if (!output.doPickUp(hero)) {
                    Dungeon.level.drop(output, hero.pos).sprite.drop();
                }

                Sample.INSTANCE.play("sounds/drink.mp3");
                GLog.p(Messages.get(CauldronRecipes.class, "cooked", output.name()));
                return true;
            }
        });

        // 骨头汤
        RECIPES.add(new CraftingRecipe(CauldronRecipes.class, "bonesoup") {
            @Override
            public List<String> getIngredientNames() {
                // Both labels use the same "ing_fmt" template with a count of 1, one for each
                // detach below.
                return Arrays.asList(
                        Messages.get(AnvilRecipes.class, "ing_fmt", Messages.get(LargeBone.class, "name"), 1),
                        Messages.get(AnvilRecipes.class, "ing_fmt", Messages.get(BoneChips.class, "name"), 1));
            }

            @Override
            public boolean canCraft(Hero hero) {
                LargeBone largeBone = hero.belongings.getItem(LargeBone.class);
                BoneChips boneChips = hero.belongings.getItem(BoneChips.class);
                return (largeBone != null && largeBone.quantity() >= 1) && (boneChips != null && boneChips.quantity() >= 1);
            }

            @Override
            public Item createSampleOutput() {
                return new BoneSoup();
            }

            @Override
            public boolean craft(Hero hero) {
                if (!canCraft(hero)) return false;

                LargeBone largeBone = hero.belongings.getItem(LargeBone.class);
                BoneChips boneChips = hero.belongings.getItem(BoneChips.class);
                if (largeBone == null || boneChips == null) return false;

                // These removals follow the null checks above, so a missing ingredient aborts the
                // craft before either item is taken.
                largeBone.detach(hero.belongings.backpack);
                boneChips.detach(hero.belongings.backpack);

                BoneSoup output = new BoneSoup();
                if (!output.doPickUp(hero)) {
                    Dungeon.level.drop(output, hero.pos).sprite.drop();
                }

                Sample.INSTANCE.play("sounds/drink.mp3");
                GLog.p(Messages.get(CauldronRecipes.class, "cooked", output.name()));
                return true;
            }
        });
    }

    /**
     * Returns the shared list itself rather than a copy, so any change a caller makes alters the
     * recipes that every later caller sees.
     */
    public static List<CraftingRecipe> getRecipes() {
        return RECIPES;
    }
}
