/*
 * Base for enhanced potions, which reuse the identity, colour and label of a matching regular
 * potion. Three static tables, filled once when the class loads, link each regular potion class to
 * its enhanced class, back again, and to the seed that upgrades it; identification, sprite, splash
 * colour, value and energy all look up the regular class through enhToReg. The nested recipe uses
 * regToSeed to find the base potion among the alchemy ingredients and regToEnh to create the
 * result. Enhanced sprites live on a separate sheet, chosen by frame index.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.JungleAlchemist;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.Recipe;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfExperience;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfFrost;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHaste;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfInvisibility;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfLevitation;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfLiquidFlame;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfMindVision;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfParalyticGas;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfPurity;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfStrength;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfToxicGas;
import com.obletra.shatteredpixeldungeon.plants.Blindweed;
import com.obletra.shatteredpixeldungeon.plants.Earthroot;
import com.obletra.shatteredpixeldungeon.plants.Fadeleaf;
import com.obletra.shatteredpixeldungeon.plants.Firebloom;
import com.obletra.shatteredpixeldungeon.plants.Icecap;
import com.obletra.shatteredpixeldungeon.plants.Mageroyal;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.obletra.shatteredpixeldungeon.plants.Sorrowmoss;
import com.obletra.shatteredpixeldungeon.plants.Starflower;
import com.obletra.shatteredpixeldungeon.plants.Stormvine;
import com.obletra.shatteredpixeldungeon.plants.Sungrass;
import com.obletra.shatteredpixeldungeon.plants.Swiftthistle;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewItemsSpriteSheet;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Reflection;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class EnhancedPotion extends Potion implements CustomItemTexture {

    /**
     * Maps each regular potion to its enhanced variant and back, and each brewable
     * regular potion to the seed used to enhance it.
     */
    public static final LinkedHashMap<Class<? extends Potion>, Class<? extends EnhancedPotion>> regToEnh = new LinkedHashMap<>();
    /**
     * Reverse of regToEnh; every enhanced class registered below must appear here, or its lookups
     * find no regular class.
     */
    public static final LinkedHashMap<Class<? extends EnhancedPotion>, Class<? extends Potion>> enhToReg = new LinkedHashMap<>();
    /**
     * Strength has no seed entry, so its enhanced form appears in the other tables but cannot be
     * brewed by PotionToEnhanced.
     */
    public static final LinkedHashMap<Class<? extends Potion>, Class<? extends Plant.Seed>> regToSeed = new LinkedHashMap<>();

    static {
        regToEnh.put(PotionOfStrength.class, EnhancedPotionOfStrength.class);
        enhToReg.put(EnhancedPotionOfStrength.class, PotionOfStrength.class);
        regToEnh.put(PotionOfHealing.class, EnhancedPotionOfHealing.class);
        enhToReg.put(EnhancedPotionOfHealing.class, PotionOfHealing.class);
        regToSeed.put(PotionOfHealing.class, Sungrass.Seed.class);
        regToEnh.put(PotionOfMindVision.class, EnhancedPotionOfMindVision.class);
        enhToReg.put(EnhancedPotionOfMindVision.class, PotionOfMindVision.class);
        regToSeed.put(PotionOfMindVision.class, Fadeleaf.Seed.class);
        regToEnh.put(PotionOfFrost.class, EnhancedPotionOfFrost.class);
        enhToReg.put(EnhancedPotionOfFrost.class, PotionOfFrost.class);
        regToSeed.put(PotionOfFrost.class, Icecap.Seed.class);
        regToEnh.put(PotionOfLiquidFlame.class, EnhancedPotionOfLiquidFlame.class);
        enhToReg.put(EnhancedPotionOfLiquidFlame.class, PotionOfLiquidFlame.class);
        regToSeed.put(PotionOfLiquidFlame.class, Firebloom.Seed.class);
        regToEnh.put(PotionOfToxicGas.class, EnhancedPotionOfToxicGas.class);
        enhToReg.put(EnhancedPotionOfToxicGas.class, PotionOfToxicGas.class);
        regToSeed.put(PotionOfToxicGas.class, Sorrowmoss.Seed.class);
        regToEnh.put(PotionOfHaste.class, EnhancedPotionOfHaste.class);
        enhToReg.put(EnhancedPotionOfHaste.class, PotionOfHaste.class);
        regToSeed.put(PotionOfHaste.class, Swiftthistle.Seed.class);
        regToEnh.put(PotionOfInvisibility.class, EnhancedPotionOfInvisibility.class);
        enhToReg.put(EnhancedPotionOfInvisibility.class, PotionOfInvisibility.class);
        regToSeed.put(PotionOfInvisibility.class, Blindweed.Seed.class);
        regToEnh.put(PotionOfLevitation.class, EnhancedPotionOfLevitation.class);
        enhToReg.put(EnhancedPotionOfLevitation.class, PotionOfLevitation.class);
        regToSeed.put(PotionOfLevitation.class, Stormvine.Seed.class);
        regToEnh.put(PotionOfParalyticGas.class, EnhancedPotionOfParalyticGas.class);
        enhToReg.put(EnhancedPotionOfParalyticGas.class, PotionOfParalyticGas.class);
        regToSeed.put(PotionOfParalyticGas.class, Earthroot.Seed.class);
        regToEnh.put(PotionOfPurity.class, EnhancedPotionOfPurity.class);
        enhToReg.put(EnhancedPotionOfPurity.class, PotionOfPurity.class);
        regToSeed.put(PotionOfPurity.class, Mageroyal.Seed.class);
        regToEnh.put(PotionOfExperience.class, EnhancedPotionOfExperience.class);
        enhToReg.put(EnhancedPotionOfExperience.class, PotionOfExperience.class);
        regToSeed.put(PotionOfExperience.class, Starflower.Seed.class);
    }

    @Override
    public boolean isKnown() {
        //enhanced potions share identification with their regular counterpart
        return anonymous || handler != null && handler.isKnown(enhToReg.get(getClass()));
    }

    @Override
    public void setKnown() {
        // Marking the regular class known also identifies this enhanced potion, since isKnown
        // reads the same entry.
        if (!isKnown()){
            handler.know(enhToReg.get(getClass()));
            updateQuickslot();
        }
    }

    /**
     * Frames 64 through 75, the twelve slots reset assigns, belong to the enhanced sheet; any
     * other index falls back to the standard item sheet.
     */
    static boolean isEnhancedFrameIndex(int image) {
        return image >= 64 && image < 64 + 12;
    }

    @Override
    public Object itemTexture() {
        return isEnhancedFrameIndex(image) ? "fpd/png/new_items.png" : "sprites/items.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return isEnhancedFrameIndex(image) ? NewItemsSpriteSheet.film : ItemSpriteSheet.film;
    }

    @Override
    public void reset() {
        super.reset();
        Class<? extends Potion> potCls = enhToReg.get(getClass());
        if (handler != null && potCls != null && handler.contains(potCls)) {
            // Shifts the regular potion's colour frame so crimson lands on 64; a regular frame
            // three past POTION_CRIMSON gives image 67, keeping the colour and label shared with
            // the regular potion.
            image = handler.image(potCls) - ItemSpriteSheet.POTION_CRIMSON + 64;
            color = handler.label(potCls);
        } else {
            // Without a handler or a colour mapping for the regular class, the first enhanced
            // frame and the crimson label are used.
            image = 64;
            color = "crimson";
        }
    }

    @Override
    protected int splashColor() {
        Class<? extends Potion> potCls = enhToReg.get(getClass());
        if (!anonymous && handler != null && potCls != null && handler.contains(potCls)) {
            // Uses the colour at pixel 5,9 of the regular potion's frame, so the splash matches
            // the bottle shown; anonymous potions skip this.
            return ItemSprite.pick(handler.image(potCls), 5, 9);
        }
        return 0x00AAFF; // splash for unknown potions.
    }

    @Override
    public int value() {
        // Price is a fresh regular potion's value plus 40, times quantity; with identified
        // invisibility at 40, a stack of 2 is worth (40 + 40) * 2 = 160.
        return (((Potion) Reflection.newInstance(enhToReg.get(getClass()))).value() + 40) * quantity;
    }

    @Override
    public int energyVal() {
        // Energy follows the same pattern, with a bonus of 6 per unit over the regular potion.
        return (((Potion) Reflection.newInstance(enhToReg.get(getClass()))).energyVal() + 6) * quantity;
    }

    /**
     * Brews an enhanced potion from one regular potion and two of its matching seeds.
     */
    public static class PotionToEnhanced extends Recipe {

        /**
         * Returns the class of the first ingredient that is a key of regToSeed, or null; the cast
         * holds because every key is a Potion class.
         */
        @SuppressWarnings("unchecked")
        private Class<? extends Potion> findBasePotion(ArrayList<Item> ingredients) {
            for (Item i : ingredients) {
                if (regToSeed.containsKey(i.getClass())) {
                    return (Class<? extends Potion>) i.getClass();
                }
            }
            return null;
        }

        @Override
        public boolean testIngredients(ArrayList<Item> ingredients) {
            // The recipe stays unavailable until the quest reports it unlocked.
            if (!JungleAlchemist.Quest.recipeUnlocked()) return false;
            Class<? extends Potion> potCls = findBasePotion(ingredients);
            if (potCls == null) return false;
            Class<? extends Plant.Seed> seedCls = regToSeed.get(potCls);
            int potCount = 0, seedCount = 0;
            for (Item i : ingredients) {
                // A potion stack counts once whatever its size, while seeds count by quantity; any
                // other kind of item rejects the whole set.
                if (i.getClass() == potCls && i.quantity() >= 1) potCount++;
                else if (i.getClass() == seedCls) seedCount += i.quantity();
                else return false;
            }
            // One potion entry and at least two seeds in total pass, so seed stacks of 1 and 1
            // work as well as a single stack of 5; two separate potion stacks fail.
            return potCount == 1 && seedCount >= 2;
        }

        @Override
        public int cost(ArrayList<Item> ingredients) {
            // Fixed energy cost of 8, whichever potion is enhanced.
            return 8;
        }

        @Override
        public Item brew(ArrayList<Item> ingredients) {
            Class<? extends Potion> potCls = findBasePotion(ingredients);
            if (potCls == null) return null;
            Class<? extends Plant.Seed> seedCls = regToSeed.get(potCls);
            // Consumes one potion and exactly two seeds spread over stacks in order: seed stacks
            // of 1 and 3 lose 1 each, leaving 0 and 2.
            int seedNeeded = 2;
            for (Item i : ingredients) {
                if (i.getClass() == potCls) {
                    i.quantity(i.quantity() - 1);
                } else if (i.getClass() == seedCls && seedNeeded > 0) {
                    int take = Math.min(seedNeeded, i.quantity());
                    i.quantity(i.quantity() - take);
                    seedNeeded -= take;
                }
            }
            // The result is a new instance of the enhanced class mapped to the base potion.
            return Reflection.newInstance(regToEnh.get(potCls));
        }

        @Override
        public Item sampleOutput(ArrayList<Item> ingredients) {
            Class<? extends Potion> potCls = findBasePotion(ingredients);
            // Preview only: builds the same output as brew without changing any ingredient
            // quantity.
            return potCls != null ? Reflection.newInstance(regToEnh.get(potCls)) : null;
        }
    }
}
