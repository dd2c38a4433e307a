/*
 * Defines what the anvil can make and what it can break down: a fixed set of armor and material
 * recipes, plus a registry that maps weapon and armor classes to the raw materials they yield when
 * broken down. All three lists are filled once in the static initializer and then handed out
 * through getters. Each recipe checks and spends the hero's belongings, then gives its output by
 * pickup or by dropping it on the hero's tile. Breaking down has two steps: getDecomposableItems
 * builds options from what the hero carries and wears, and decompose spends the chosen item and
 * rolls against a shared success rate that climbs after each failure and resets after a success.
 * consumeItem is the one path that removes ingredients, whether they are equipped or in the
 * backpack.
 */
package com.obletra.shatteredpixeldungeon.crafting;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.BoiledClothArmor;
import com.obletra.shatteredpixeldungeon.items.armor.ClothArmor;
import com.obletra.shatteredpixeldungeon.items.armor.LeatherArmor;
import com.obletra.shatteredpixeldungeon.items.armor.MailArmor;
import com.obletra.shatteredpixeldungeon.items.armor.PlateArmor;
import com.obletra.shatteredpixeldungeon.items.armor.ScaleArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.BoiledLeatherArmor;
import com.obletra.shatteredpixeldungeon.items.armor.FullPlateArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.LamellarArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.QuiltedArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.RattanArmor;
import com.obletra.shatteredpixeldungeon.items.armor.RivetedMailArmor;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.materials.ClothMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.Cobweb;
import com.obletra.shatteredpixeldungeon.items.materials.IronChunk;
import com.obletra.shatteredpixeldungeon.items.materials.LeatherMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.MaterialItem;
import com.obletra.shatteredpixeldungeon.items.materials.VineMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.WoodMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Agate;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Amethyst;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Diamond;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Emerald;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Garnet;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Onyx;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Opal;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Quartz;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Ruby;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Sapphire;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Topaz;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Tourmaline;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.AssassinsBlade;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.BattleAxe;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Crossbow;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Dagger;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Dirk;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Flail;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Glaive;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Gloves;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Greataxe;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Greatshield;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Greatsword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.HandAxe;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Katana;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Longsword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Mace;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Quarterstaff;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Rapier;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.RoundShield;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.RunicBlade;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sai;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Scimitar;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Shortsword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sickle;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Spear;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.WarHammer;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.WarScythe;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Whip;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.WornShortsword;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.CrossbowBolt;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AnvilRecipes {

    /**
     * These must stay above the static block that fills them, because Java runs static
     * initializers in text order.
     */
    private static final List<CraftingRecipe> ARMOR_RECIPES = new ArrayList<>();
    private static final List<CraftingRecipe> MATERIAL_RECIPES = new ArrayList<>();
    private static final List<DecomposeInfo> DECOMPOSE_REGISTRY = new ArrayList<>();

    /**
     * One static value shared by every decomposition and open to outside writes. It starts at 0.6,
     * rises by 0.15 per failure up to 0.95, and goes back to 0.6 after a success.
     */
    public static float decomposeSuccessRate = 0.6f;

    /**
     * Maps an exact, case-sensitive gem key to a new material instance. Null and any unknown key,
     * for example "Ruby" with a capital, both fall back to a Garnet, so this never returns null.
     * The null check is needed because a switch on a null String throws NullPointerException.
     */
    public static MaterialItem getGemMaterial(String gemName){
        if (gemName == null) return new Garnet();
        switch (gemName) {
            case "garnet":     return new Garnet();
            case "ruby":       return new Ruby();
            case "topaz":      return new Topaz();
            case "emerald":    return new Emerald();
            case "onyx":       return new Onyx();
            case "opal":       return new Opal();
            case "tourmaline": return new Tourmaline();
            case "sapphire":   return new Sapphire();
            case "amethyst":   return new Amethyst();
            case "quartz":     return new Quartz();
            case "agate":      return new Agate();
            case "diamond":    return new Diamond();
            default:           return new Garnet();
        }
    }

    /**
     * Returns the display name of whichever gem getGemMaterial picks, so an unknown key gives the
     * garnet's name.
     */
    public static String getGemName(String gemName) {
        MaterialItem gem = getGemMaterial(gemName);
        return gem != null ? gem.name() : Messages.get(AnvilRecipes.class, "gem_fallback");
    }

    /**
     * Builds one ingredient line by passing the item class's localized name and the count into the
     * "ing_fmt" message. For example, ing(IronChunk.class, 2) feeds the iron chunk's name and 2
     * into that format.
     */
    private static String ing(Class<? extends Item> itemCls, int count) {
        return Messages.get(AnvilRecipes.class, "ing_fmt", Messages.get(itemCls, "name"), count);
    }

    /**
     * Describes what one item class breaks down into. The registry form keeps parallel mats and
     * counts arrays plus an expanded materialPool. The custom form carries a prepared name and
     * summary with an empty pool; getDecomposableItems builds one per ring.
     */
    public static class DecomposeInfo {
        public Class<? extends Item> itemClass;
        private final Class<? extends MaterialItem>[] mats;
        private final int[] counts;
        private final String customName;
        private final String customSummary;
        /**
         * Holds one entry per unit of material to produce, so a count of 3 appears as three copies
         * of the class; createFullOutputs instantiates each entry once.
         */
        public List<Class<? extends MaterialItem>> materialPool = new ArrayList<>();

        /**
         * mats and counts are read in step, so counts needs at least as many elements as mats, or
         * the loop throws ArrayIndexOutOfBoundsException. A count of zero or less adds nothing to
         * the pool.
         */
        public DecomposeInfo(Class<? extends Item> itemClass,
                             Class<? extends MaterialItem>[] mats, int[] counts) {
            this.itemClass = itemClass;
            this.mats = mats;
            this.counts = counts;
            this.customName = null;
            this.customSummary = null;
            // Worked example: Greatshield with leatherIron and {1, 3} gives the pool
            // [LeatherMaterial, IronChunk, IronChunk, IronChunk].
            for (int i = 0; i < mats.length; i++) {
                for (int c = 0; c < counts[i]; c++) {
                    materialPool.add(mats[i]);
                }
            }
        }

        /**
         * Leaves mats, counts and materialPool empty, so name and matSummary return the given
         * strings and the no-argument createFullOutputs gives an empty list. The unchecked warning
         * comes from creating the generic array new Class[0].
         */
        @SuppressWarnings("unchecked")
        public DecomposeInfo(Class<? extends Item> itemClass, String customName, String customSummary) {
            this.itemClass = itemClass;
            this.mats = new Class[0];
            this.counts = new int[0];
            this.customName = customName;
            this.customSummary = customSummary;
        }

        /**
         * Uses the custom name when one was given, otherwise the localized name of itemClass.
         */
        public String name() {
            if (customName != null) return customName;
            return Messages.get(itemClass, "name");
        }

        /**
         * A custom summary is checked first. Next, the Ring class, whose arrays are empty in the
         * registry, gets a fixed ring message instead of an empty string. Otherwise each material
         * is listed with its count through "mat_fmt", joined by commas.
         */
        public String matSummary() {
            if (customSummary != null) return customSummary;
            if (itemClass == Ring.class) {
                return Messages.get(AnvilRecipes.class, "ring_summary");
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mats.length; i++) {
                if (i > 0) sb.append(", ");
                sb.append(Messages.get(AnvilRecipes.class, "mat_fmt", Messages.get(mats[i], "name"), counts[i]));
            }
            return sb.toString();
        }

        public List<MaterialItem> createFullOutputs(Item targetItem) {
            // A ring yields a single gem chosen by its own gem key and ignores materialPool, which
            // is why the per-ring infos can have an empty pool and still produce output. Because
            // getGemMaterial never returns null, this branch always returns one gem.
            if (targetItem instanceof Ring) {
                List<MaterialItem> result = new ArrayList<>();
                String gem = ((Ring) targetItem).getGem();
                MaterialItem gemMat = getGemMaterial(gem);
                if (gemMat != null) result.add(gemMat);
                return result;
            }
            List<MaterialItem> result = new ArrayList<>();
            // Creates a new material for each pool entry through its no-argument constructor by
            // reflection. An entry whose class can't be instantiated is skipped, so the list can
            // be shorter than the pool.
            for (Class<? extends MaterialItem> matCls : materialPool) {
                try {
                    result.add(matCls.newInstance());
                } catch (Exception ignored) {}
            }
            return result;
        }

        /**
         * With no target item the Ring branch can't match, so only materialPool is used; for the
         * registry's Ring entry that gives an empty list.
         */
        public List<MaterialItem> createFullOutputs() {
            return createFullOutputs(null);
        }
    }

    /**
     * Pairs an info with the exact item instance that was found, so decompose spends that instance
     * rather than any item of the same class.
     */
    public static class DecomposeItemOption {
        public DecomposeInfo info;
        public Item targetItem;

        public DecomposeItemOption(DecomposeInfo info, Item targetItem) {
            this.info = info;
            this.targetItem = targetItem;
        }
    }

    static {

        // Every recipe follows one pattern. canCraft checks the belongings; craft runs that check
        // again, fetches the same items, and spends them through consumeItem. It then gives the
        // output by pickup. craft returns false and spends nothing when an ingredient is missing.
        ARMOR_RECIPES.add(new CraftingRecipe(AnvilRecipes.class, "rivet") {
            public List<String> getIngredientNames() {
                return Arrays.asList(
                        ing(MailArmor.class, 1),
                        ing(IronChunk.class, 1)
                );
            }
            public boolean canCraft(Hero hero) {
                return hero.belongings.getItem(MailArmor.class) != null &&
                        hero.belongings.getItem(IronChunk.class) != null;
            }
            public Item createSampleOutput() {
                return new RivetedMailArmor();
            }
            public boolean craft(Hero hero) {
                if (!canCraft(hero)) return false;
                MailArmor mail = hero.belongings.getItem(MailArmor.class);
                IronChunk iron = hero.belongings.getItem(IronChunk.class);
                if (mail == null || iron == null) return false;
                consumeItem(hero, mail);
                consumeItem(hero, iron);
                RivetedMailArmor armor = new RivetedMailArmor();
                // If doPickUp returns false, the armor is dropped at hero.pos with its sprite's
                // drop animation, so the crafted item still ends up in the level.
                if (!armor.doPickUp(hero)) {
                    Dungeon.level.drop(armor, hero.pos).sprite.drop();
                }
                Sample.INSTANCE.play("sounds/sturdy.mp3");
                GLog.p(Messages.get(AnvilRecipes.class, "forged_armor", armor.name()));
                return true;
            }
        });

        // Needs scale armor plus any one base armor returned by findBaseArmor. The ingredient list
        // names the base generically because several classes qualify.
        ARMOR_RECIPES.add(new CraftingRecipe(AnvilRecipes.class, "lamellar") {
            public List<String> getIngredientNames() {
                return Arrays.asList(
                        Messages.get(AnvilRecipes.class, "base_armor_ing"),
                        ing(ScaleArmor.class, 1)
                );
            }
            public boolean canCraft(Hero hero) {
                if (hero.belongings.getItem(ScaleArmor.class) == null) return false;
                return findBaseArmor(hero) != null;
            }
            public Item createSampleOutput() {
                return new LamellarArmor();
            }
            public boolean craft(Hero hero) {
                if (!canCraft(hero)) return false;
                ScaleArmor scale = hero.belongings.getItem(ScaleArmor.class);
                Item base = findBaseArmor(hero);
                if (scale == null || base == null) return false;
                consumeItem(hero, scale);
                consumeItem(hero, base);
                LamellarArmor armor = new LamellarArmor();
                if (!armor.doPickUp(hero)) {
                    Dungeon.level.drop(armor, hero.pos).sprite.drop();
                }
                Sample.INSTANCE.play("sounds/sturdy.mp3");
                GLog.p(Messages.get(AnvilRecipes.class, "forged_armor", armor.name()));
                return true;
            }
            // Checks the candidate classes in a fixed order and returns the first one found, so
            // that order decides which base gets spent. For example, a hero holding both cloth and
            // rattan armor loses the cloth armor.
            private Item findBaseArmor(Hero hero) {
                Item a;
                a = hero.belongings.getItem(ClothArmor.class); if (a != null) return a;
                a = hero.belongings.getItem(LeatherArmor.class); if (a != null) return a;
                a = hero.belongings.getItem(QuiltedArmor.class); if (a != null) return a;
                a = hero.belongings.getItem(BoiledLeatherArmor.class); if (a != null) return a;
                a = hero.belongings.getItem(BoiledClothArmor.class); if (a != null) return a;
                a = hero.belongings.getItem(RattanArmor.class); if (a != null) return a;
                return null;
            }
        });

        // Needs one lamellar armor and a stack of at least two iron chunks.
        ARMOR_RECIPES.add(new CraftingRecipe(AnvilRecipes.class, "plate") {
            public List<String> getIngredientNames() {
                return Arrays.asList(
                        ing(LamellarArmor.class, 1),
                        ing(IronChunk.class, 2)
                );
            }
            public boolean canCraft(Hero hero) {
                IronChunk iron = hero.belongings.getItem(IronChunk.class);
                if (iron == null || iron.quantity() < 2) return false;
                return findLamellarArmor(hero) != null;
            }
            public Item createSampleOutput() {
                return new FullPlateArmor();
            }
            public boolean craft(Hero hero) {
                if (!canCraft(hero)) return false;
                Item lam = findLamellarArmor(hero);
                IronChunk iron = hero.belongings.getItem(IronChunk.class);
                if (lam == null || iron == null || iron.quantity() < 2) return false;
                consumeItem(hero, lam);
                // Passes the same iron stack to consumeItem once per required unit, which is why
                // canCraft demands a quantity of at least 2 first.
                for (int i = 0; i < 2; i++) {
                    consumeItem(hero, iron);
                }
                FullPlateArmor armor = new FullPlateArmor();
                if (!armor.doPickUp(hero)) {
                    Dungeon.level.drop(armor, hero.pos).sprite.drop();
                }
                Sample.INSTANCE.play("sounds/sturdy.mp3");
                GLog.p(Messages.get(AnvilRecipes.class, "forged_armor", armor.name()));
                return true;
            }
            private Item findLamellarArmor(Hero hero) {
                return hero.belongings.getItem(LamellarArmor.class);
            }
        });

        // Turns one cloth material into quilted armor. This recipe and the rattan one play the
        // read sound rather than the sturdy one.
        ARMOR_RECIPES.add(new CraftingRecipe(AnvilRecipes.class, "quilted") {
            public List<String> getIngredientNames() {
                return Collections.singletonList(ing(ClothMaterial.class, 1));
            }
            public boolean canCraft(Hero hero) {
                ClothMaterial cloth = hero.belongings.getItem(ClothMaterial.class);
                return cloth != null && cloth.quantity() >= 1;
            }
            public Item createSampleOutput() {
                return new QuiltedArmor();
            }
            public boolean craft(Hero hero) {
                if (!canCraft(hero)) return false;
                ClothMaterial cloth = hero.belongings.getItem(ClothMaterial.class);
                if (cloth == null) return false;
                consumeItem(hero, cloth);
                QuiltedArmor armor = new QuiltedArmor();
                if (!armor.doPickUp(hero)) {
                    Dungeon.level.drop(armor, hero.pos).sprite.drop();
                }
                Sample.INSTANCE.play("sounds/read.mp3");
                GLog.p(Messages.get(AnvilRecipes.class, "forged_armor", armor.name()));
                return true;
            }
        });

        ARMOR_RECIPES.add(new CraftingRecipe(AnvilRecipes.class, "leather") {
            public List<String> getIngredientNames() {
                return Collections.singletonList(ing(LeatherMaterial.class, 1));
            }
            public boolean canCraft(Hero hero) {
                LeatherMaterial leather = hero.belongings.getItem(LeatherMaterial.class);
                return leather != null && leather.quantity() >= 1;
            }
            public Item createSampleOutput() {
                return new LeatherArmor();
            }
            public boolean craft(Hero hero) {
                if (!canCraft(hero)) return false;
                LeatherMaterial leather = hero.belongings.getItem(LeatherMaterial.class);
                if (leather == null) return false;
                consumeItem(hero, leather);
                LeatherArmor armor = new LeatherArmor();
                if (!armor.doPickUp(hero)) {
                    Dungeon.level.drop(armor, hero.pos).sprite.drop();
                }
                Sample.INSTANCE.play("sounds/sturdy.mp3");
                GLog.p(Messages.get(AnvilRecipes.class, "forged_armor", armor.name()));
                return true;
            }
        });

        // Spends two vines from one stack by calling consumeItem twice, matching the quantity
        // check of 2.
        ARMOR_RECIPES.add(new CraftingRecipe(AnvilRecipes.class, "rattan") {
            public List<String> getIngredientNames() {
                return Collections.singletonList(ing(VineMaterial.class, 2));
            }
            public boolean canCraft(Hero hero) {
                VineMaterial vine = hero.belongings.getItem(VineMaterial.class);
                return vine != null && vine.quantity() >= 2;
            }
            public Item createSampleOutput() {
                return new RattanArmor();
            }
            public boolean craft(Hero hero) {
                if (!canCraft(hero)) return false;
                VineMaterial vine = hero.belongings.getItem(VineMaterial.class);
                if (vine == null || vine.quantity() < 2) return false;
                for (int i = 0; i < 2; i++) {
                    consumeItem(hero, vine);
                }
                RattanArmor armor = new RattanArmor();
                if (!armor.doPickUp(hero)) {
                    Dungeon.level.drop(armor, hero.pos).sprite.drop();
                }
                Sample.INSTANCE.play("sounds/read.mp3");
                GLog.p(Messages.get(AnvilRecipes.class, "forged_armor", armor.name()));
                return true;
            }
        });

        // Material recipes live in a list separate from the armor recipes, and they log with
        // "crafted_item" rather than "forged_armor".
        MATERIAL_RECIPES.add(new CraftingRecipe(AnvilRecipes.class, "cloth") {
            public List<String> getIngredientNames() {
                return Collections.singletonList(ing(Cobweb.class, 2));
            }
            public boolean canCraft(Hero hero) {
                Cobweb cobweb = hero.belongings.getItem(Cobweb.class);
                return cobweb != null && cobweb.quantity() >= 2;
            }
            public Item createSampleOutput() {
                return new ClothMaterial();
            }
            public boolean craft(Hero hero) {
                if (!canCraft(hero)) return false;
                Cobweb cobweb = hero.belongings.getItem(Cobweb.class);
                if (cobweb == null || cobweb.quantity() < 2) return false;
                consumeItem(hero, cobweb);
                consumeItem(hero, cobweb);
                ClothMaterial cloth = new ClothMaterial();
                if (!cloth.doPickUp(hero)) {
                    Dungeon.level.drop(cloth, hero.pos).sprite.drop();
                }
                Sample.INSTANCE.play("sounds/read.mp3");
                GLog.p(Messages.get(AnvilRecipes.class, "crafted_item", cloth.name()));
                return true;
            }
        });

        // One iron chunk becomes a single stack of five bolts. The sample output sets the same
        // quantity, so a preview matches what craft delivers.
        MATERIAL_RECIPES.add(new CraftingRecipe(AnvilRecipes.class, "bolts") {
            public List<String> getIngredientNames() {
                return Collections.singletonList(ing(IronChunk.class, 1));
            }
            public boolean canCraft(Hero hero) {
                IronChunk iron = hero.belongings.getItem(IronChunk.class);
                return iron != null && iron.quantity() >= 1;
            }
            public Item createSampleOutput() {
                CrossbowBolt bolt = new CrossbowBolt();
                bolt.quantity(5);
                return bolt;
            }
            public boolean craft(Hero hero) {
                if (!canCraft(hero)) return false;
                IronChunk iron = hero.belongings.getItem(IronChunk.class);
                if (iron == null || iron.quantity() < 1) return false;
                consumeItem(hero, iron);
                CrossbowBolt bolt = new CrossbowBolt();
                bolt.quantity(5);
                if (!bolt.doPickUp(hero)) {
                    Dungeon.level.drop(bolt, hero.pos).sprite.drop();
                }
                Sample.INSTANCE.play("sounds/sturdy.mp3");
                GLog.p(Messages.get(AnvilRecipes.class, "forged_bolts"));
                return true;
            }
        });

        // Shared material lists for the registry. Each is paired with a counts array of equal
        // length per entry; for example, woodIron with {1, 2} means one wood and two iron.
        Class<? extends MaterialItem>[] ironOnly         = new Class[]{IronChunk.class};
        Class<? extends MaterialItem>[] woodIron         = new Class[]{WoodMaterial.class, IronChunk.class};
        Class<? extends MaterialItem>[] leatherIron      = new Class[]{LeatherMaterial.class, IronChunk.class};
        Class<? extends MaterialItem>[] leatherVine      = new Class[]{LeatherMaterial.class, VineMaterial.class};
        Class<? extends MaterialItem>[] vineOnly         = new Class[]{VineMaterial.class};
        Class<? extends MaterialItem>[] emptyMats        = new Class[]{};

        // getDecomposableItems takes the first entry whose class accepts the item through
        // isInstance. If a listed class is a subclass of an earlier one, the earlier entry wins,
        // and an item that matches no entry is not offered.
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Quarterstaff.class,    woodIron, new int[]{1, 1}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Mace.class,            ironOnly, new int[]{2}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Flail.class,           ironOnly, new int[]{2}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(WarHammer.class,       ironOnly, new int[]{3}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Greatshield.class,     leatherIron, new int[]{1, 3}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Gloves.class,          leatherIron, new int[]{1, 1}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Dirk.class,            ironOnly, new int[]{1}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(AssassinsBlade.class,  ironOnly, new int[]{2}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Dagger.class,          ironOnly, new int[]{1}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(RoundShield.class,     woodIron, new int[]{1, 1}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Spear.class,           woodIron, new int[]{1, 1}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Glaive.class,          woodIron, new int[]{1, 2}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Sickle.class,          woodIron, new int[]{1, 1}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(WarScythe.class,       woodIron, new int[]{1, 2}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Shortsword.class,      ironOnly, new int[]{1}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(HandAxe.class,         woodIron, new int[]{1, 1}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Sword.class,           ironOnly, new int[]{2}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Scimitar.class,        ironOnly, new int[]{2}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Sai.class,             ironOnly, new int[]{2}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Longsword.class,       ironOnly, new int[]{2}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(BattleAxe.class,       woodIron, new int[]{1, 2}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Katana.class,          ironOnly, new int[]{3}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(RunicBlade.class,      ironOnly, new int[]{3}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Greatsword.class,      ironOnly, new int[]{3}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Greataxe.class,        woodIron, new int[]{1, 3}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(WornShortsword.class,  ironOnly, new int[]{1}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Whip.class,            leatherVine, new int[]{2, 1}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Crossbow.class,        woodIron, new int[]{2, 1}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Rapier.class,          ironOnly, new int[]{2}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(MailArmor.class,       ironOnly, new int[]{1}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(PlateArmor.class,      ironOnly, new int[]{2}));
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(RattanArmor.class,     vineOnly, new int[]{2}));
        // This entry's arrays are empty. Its summary comes from the ring message, and when given a
        // ring, its outputs come from the gem branch of createFullOutputs.
        DECOMPOSE_REGISTRY.add(new DecomposeInfo(Ring.class, emptyMats, new int[]{}));

    }

    // clears the equipment slot holding the item, otherwise removes one from the backpack
    private static void consumeItem(Hero hero, Item item) {
        if (item == null) return;
        // Slots are compared by reference, so only the exact instance clears a slot; an equal item
        // anywhere else falls through to the backpack branch.
        if (hero.belongings.armor == item) {
            hero.belongings.armor = null;
        } else if (hero.belongings.weapon == item) {
            hero.belongings.weapon = null;
        } else if (hero.belongings.innerArmor == item) {
            hero.belongings.innerArmor = null;
        } else if (hero.belongings.misc == item) {
            hero.belongings.misc = null;
        } else if (hero.belongings.ring == item) {
            hero.belongings.ring = null;
        } else {
            item.detach(hero.belongings.backpack);
        }
    }

    /**
     * Returns the shared list itself, not a copy, so any change a caller makes is seen by every
     * later caller.
     */
    public static List<CraftingRecipe> getArmorRecipes() {
        return ARMOR_RECIPES;
    }

    public static List<CraftingRecipe> getMaterialRecipes() {
        return MATERIAL_RECIPES;
    }

    /**
     * Builds one option per breakable item the hero holds: backpack contents, the contents of any
     * Bag met while iterating the backpack, and the five equipped slots. A null hero or null
     * belongings gives an empty list.
     */
    public static List<DecomposeItemOption> getDecomposableItems(Hero hero) {
        List<DecomposeItemOption> result = new ArrayList<>();
        if (hero == null || hero.belongings == null) return result;

        // Works on a copy, so adding bag contents and equipped items doesn't change the backpack's
        // own list.
        List<Item> allItems = new ArrayList<>(hero.belongings.backpack.items);
        for (Item item : hero.belongings.backpack) {
            if (item instanceof Bag) allItems.addAll(((Bag) item).items);
        }
        if (hero.belongings.weapon != null) allItems.add(hero.belongings.weapon);
        if (hero.belongings.armor != null) allItems.add(hero.belongings.armor);
        if (hero.belongings.innerArmor != null) allItems.add(hero.belongings.innerArmor);
        if (hero.belongings.misc != null) allItems.add(hero.belongings.misc);
        if (hero.belongings.ring != null) allItems.add(hero.belongings.ring);

        for (Item item : allItems) {
            // Each ring gets its own info with that ring's name and a one-gem summary. For
            // example, the key "ruby" shows the ruby's name with count 1, and an unknown key shows
            // the garnet's name.
            if (item instanceof Ring) {
                Ring ring = (Ring) item;
                String gemName = getGemName(ring.getGem());
                String summary = Messages.get(AnvilRecipes.class, "mat_fmt", gemName, 1);
                DecomposeInfo ringInfo = new DecomposeInfo(Ring.class, ring.name(), summary);
                result.add(new DecomposeItemOption(ringInfo, ring));
                continue;
            }
            for (DecomposeInfo info : DECOMPOSE_REGISTRY) {
                if (info.itemClass.isInstance(item)) {
                    result.add(new DecomposeItemOption(info, item));
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Same as the three-argument form, without spending alchemy energy.
     */
    public static boolean decompose(Hero hero, DecomposeItemOption option) {
        return decompose(hero, option, false);
    }

    /**
     * Returns false only when an input is missing. Past that check it always returns true, whether
     * the roll succeeds or fails.
     */
    public static boolean decompose(Hero hero, DecomposeItemOption option, boolean useAlchemyEnergy) {
        if (hero == null || option == null || option.targetItem == null) return false;

        // The name is read before the item is consumed, for use in both log messages.
        String itemName = option.targetItem.name();

        // Energy is spent only when at least 2 are available. Below that, the bonus is skipped and
        // nothing is deducted.
        boolean energyBonus = useAlchemyEnergy && Dungeon.energy >= 2;
        if (energyBonus) {
            Dungeon.energy -= 2;
        }

        // The item is spent before the roll, so on a failure it is gone and no materials come
        // back.
        consumeItem(hero, option.targetItem);

        // Worked example: a base of 0.6 plus the 0.30 bonus gives 0.9. After three failures
        // without the bonus the stored rate reaches 0.95, and adding the bonus then pushes it
        // above 1.
        float effectiveRate = decomposeSuccessRate + (energyBonus ? 0.30f : 0f);
        boolean success = Random.Float() < effectiveRate;

        if (success) {
            // Passing the target item lets a ring yield its gem; any other item yields its info's
            // pool.
            List<MaterialItem> outputs = option.info.createFullOutputs(option.targetItem);
            String sep = Messages.get(AnvilRecipes.class, "list_sep");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < outputs.size(); i++) {
                MaterialItem mat = outputs.get(i);
                // Each material is picked up or dropped on its own, and its name is joined with
                // the localized separator for the log line.
                if (!mat.doPickUp(hero)) {
                    Dungeon.level.drop(mat, hero.pos).sprite.drop();
                }
                sb.append(mat.name());
                if (i < outputs.size() - 1) sb.append(sep);
            }
            // A success resets the shared rate to its starting value, however high earlier
            // failures had pushed it.
            decomposeSuccessRate = 0.6f;
            Sample.INSTANCE.play("sounds/sturdy.mp3");
            GLog.p(Messages.get(AnvilRecipes.class, "decompose_ok", itemName, sb.toString()));
        } else {
            // each failure raises the chance of the next attempt, capped at 95%
            decomposeSuccessRate = Math.min(0.95f, decomposeSuccessRate + 0.15f);
            // The warning shows the updated stored rate, without any energy bonus, as a truncated
            // whole percentage. After one failure from 0.6 it reads about 75.
            Sample.INSTANCE.play("sounds/rocks.mp3");
            GLog.w(Messages.get(AnvilRecipes.class, "decompose_fail", itemName,
                    (int)(decomposeSuccessRate * 100)));
        }
        return true;
    }
}
