/*
 * Decides what a cooking pot produces from a list of items, and which bag items would fill a
 * recipe-book entry; neither method removes anything from the caller's lists. evaluatePot tries
 * ten ordered rules on fresh copies of the ingredient list and returns the first hit as a
 * CookingResult, with a fallback dish when none match. findIngredientsForRecipe repeats the same
 * slot matching for each RecipeEntry key from KNOWN_RECIPES and returns the items to submit, or
 * null. Both rely on extractFirst, which removes each matched item from the working copy so one
 * item never fills two slots of a rule.
 */
package com.obletra.shatteredpixeldungeon.items.food.cooking;

import com.obletra.shatteredpixeldungeon.items.Dewdrop;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.Waterskin;
import com.obletra.shatteredpixeldungeon.items.food.Berry;
import com.obletra.shatteredpixeldungeon.items.food.Blandfruit;
import com.obletra.shatteredpixeldungeon.items.food.ChargrilledMeat;
import com.obletra.shatteredpixeldungeon.items.food.Food;
import com.obletra.shatteredpixeldungeon.items.food.FrozenCarpaccio;
import com.obletra.shatteredpixeldungeon.items.food.MeatPie;
import com.obletra.shatteredpixeldungeon.items.food.MysteryMeat;
import com.obletra.shatteredpixeldungeon.items.food.Pasty;
import com.obletra.shatteredpixeldungeon.items.food.PhantomMeat;
import com.obletra.shatteredpixeldungeon.items.food.SmallRation;
import com.obletra.shatteredpixeldungeon.items.food.StewedMeat;
import com.obletra.shatteredpixeldungeon.items.food.SupplyRation;
import com.obletra.shatteredpixeldungeon.items.food.newfood.BoneSoup;
import com.obletra.shatteredpixeldungeon.items.food.newfood.LongxuVeg;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Mushroom;
import com.obletra.shatteredpixeldungeon.items.food.newfood.PrisonMeal;
import com.obletra.shatteredpixeldungeon.items.food.newfood.RatTailCrisp;
import com.obletra.shatteredpixeldungeon.items.food.newfood.SlimeBall;
import com.obletra.shatteredpixeldungeon.items.food.newfood.SlimeIceCream;
import com.obletra.shatteredpixeldungeon.items.materials.BoneChips;
import com.obletra.shatteredpixeldungeon.items.materials.LargeBone;
import com.obletra.shatteredpixeldungeon.items.materials.VineMaterial;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Earthroot;
import com.obletra.shatteredpixeldungeon.plants.Firebloom;
import com.obletra.shatteredpixeldungeon.plants.Icecap;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.obletra.shatteredpixeldungeon.plants.Sungrass;

import java.util.ArrayList;
import java.util.List;

/**
 * 烹饪系统 — 规则表数据类（不使用 Recipe 类）
 *
 * 小锅烹饪规则 + 食谱书条目。
 */
public class CookingRecipes {

    // ================================================================
    // 小锅：多规则点击触发（每条规则独立查找材料）
    // ================================================================

    public static class CookingResult {
        public Item    product;
        public String  dishName;    // 本地化名称
        public String  aromaText;   // 气味描述
        public String  qualityCode; // empty / slag / normal / good / fine / supreme / superior
        public String  qualityTag;  // 预渲染品质标签
        public boolean isSpecialRecipe; // 珍稀食谱

        /**
         * All text is resolved through Messages when the result is built, so dishName, aromaText
         * and qualityTag hold localized strings rather than keys, and an existing result keeps the
         * text it was created with.
         */
        public CookingResult( Item product, String dishNameKey, String aromaKey,
                               String qualityCode, boolean isSpecialRecipe ) {
            this.product        = product;
            this.dishName       = Messages.get( CookingRecipes.class, dishNameKey );
            this.aromaText      = Messages.get( CookingRecipes.class, aromaKey );
            this.qualityCode    = qualityCode;
            // The tag looks up "q_" plus the code and wraps it in brackets, so code "good" reads
            // key "q_good"; each code evaluatePot passes (empty, slag, normal, good, fine,
            // supreme, superior) maps to its own q_ key.
            this.qualityTag     = "[" + Messages.get( CookingRecipes.class, "q_" + qualityCode ) + "]";
            this.isSpecialRecipe= isSpecialRecipe;
        }
    }

    /**
     * 小锅点击时调用 — 按优先级逐条规则检查食材（不消耗物品）。
     * 第一条匹配的规则生效，返回烹饪结果。
     */
    public static CookingResult evaluatePot( List<Item> ingredients ) {
        // A null or empty list yields the "empty" result with a null product instead of null, so
        // callers must check product before using it.
        if( ingredients == null || ingredients.isEmpty() )
            return new CookingResult( null, "pot_empty_name", "pot_empty_desc", "empty", false );

        List<Item> pool;

        // === 规则1: 骨头汤 — 大腿骨 + 碎骨片 ===
        pool = new ArrayList<>( ingredients );
        // Each rule starts from a fresh copy because extractFirst removes what it finds. Rule
        // order is the priority: a slime ball, an icecap seed and mystery meat together match rule
        // 4 and never reach rule 8.
        Item bl1 = extractFirst( pool, LargeBone.class );
        Item bc1 = extractFirst( pool, BoneChips.class );
        if( bl1 != null && bc1 != null ){
            return new CookingResult( new BoneSoup(), "pot_bone_soup_name", "pot_bone_soup_desc", "superior", true );
        }

        // === 规则2: 精致肉派 — 肉 + 粮抛糊 + 果实 ===
        pool = new ArrayList<>( ingredients );
        // Meat is taken before fruit, and fruit before the grain slot, so a berry or blandfruit is
        // claimed by the fruit slot first even if it would also match the Food entry of the grain
        // list.
        Item mp = extractFirst( pool, MysteryMeat.class, StewedMeat.class,
                ChargrilledMeat.class, PhantomMeat.class );
        Item fp = extractFirst( pool, Berry.class, Blandfruit.class );
        // extractFirst checks types in the given order across the whole pool, so a Pasty anywhere
        // in the list is taken before an item that matches only Food.
        Item pg = extractFirst( pool, Pasty.class, SmallRation.class, Food.class, SupplyRation.class );
        if( mp != null && pg != null && fp != null ){
            return new CookingResult( new MeatPie(), "pot_meat_pie_name", "pot_meat_pie_desc", "supreme", true );
        }

        // === 规则3: 婆娑菜 — 藤蔓 + 露珠/皮囊 ===
        pool = new ArrayList<>( ingredients );
        Item lx = extractFirst( pool, VineMaterial.class );
        Item wt = extractFirst( pool, Dewdrop.class, Waterskin.class );
        if( lx != null && wt != null ){
            return new CookingResult( new LongxuVeg(), "pot_longxu_veg_name", "pot_longxu_veg_desc", "fine", true );
        }

        // === 规则4: 史莱姆冰淇淋 — 史莱姆球 + 冰帽种子 ===
        pool = new ArrayList<>( ingredients );
        Item sl = extractFirst( pool, SlimeBall.class );
        Item ic = extractFirst( pool, Icecap.Seed.class );
        if( sl != null && ic != null ){
            return new CookingResult( new SlimeIceCream(), "pot_slime_ice_cream_name", "pot_slime_ice_cream_desc", "superior", true );
        }

        // === 规则5: 肉汤 — 肉 + 阳春草/地缚根种子 ===
        pool = new ArrayList<>( ingredients );
        Item ms = extractFirst( pool, MysteryMeat.class, StewedMeat.class,
                ChargrilledMeat.class, PhantomMeat.class );
        Item sg = extractFirst( pool, Sungrass.Seed.class, Earthroot.Seed.class );
        if( ms != null && sg != null ){
            // Rule 5 builds the same BoneSoup product and uses the same name key as rule 1, but a
            // different aroma key, so both paths show as bone soup.
            return new CookingResult( new BoneSoup(), "pot_bone_soup_name", "pot_meat_soup_desc", "superior", true );
        }

        // === 规则6: 婆娑配菜 — 婆娑菜/蘑菇 + 种子 ===
        pool = new ArrayList<>( ingredients );
        Item lx2 = extractFirst( pool, LongxuVeg.class, Mushroom.class );
        Item sd = extractFirst( pool, Plant.Seed.class );
        if( lx2 != null && sd != null ){
            return new CookingResult( new LongxuVeg(), "pot_herb_stew_name", "pot_herb_stew_desc", "fine", true );
        }

        // === 规则7: 煎鼠尾干 — 神秘肉 + 火焰种子（多于两样食材时为烤肉） ===
        pool = new ArrayList<>( ingredients );
        Item mt = extractFirst( pool, MysteryMeat.class );
        Item fb = extractFirst( pool, Firebloom.Seed.class );
        if( mt != null && fb != null ){
            // The size test counts the whole ingredient list, not what is left in the pool.
            // [mystery meat, firebloom seed] gives RatTailCrisp, while adding a third item that no
            // earlier rule uses gives ChargrilledMeat.
            if( ingredients.size() == 2 ){
                return new CookingResult( new RatTailCrisp(), "pot_skewer_name", "pot_skewer_desc", "good", true );
            } else {
                return new CookingResult( new ChargrilledMeat(), "pot_chargrilled_name", "pot_chargrilled_desc", "good", true );
            }
        }

        // === 规则8: 水晶卡帕乔 — 神秘肉 + 冰帽种子 ===
        pool = new ArrayList<>( ingredients );
        Item m2 = extractFirst( pool, MysteryMeat.class );
        Item ic2 = extractFirst( pool, Icecap.Seed.class );
        if( m2 != null && ic2 != null ){
            return new CookingResult( new FrozenCarpaccio(), "pot_carpaccio_name", "pot_carpaccio_desc", "good", true );
        }

        // === 规则9: 炖肉 — 神秘肉 + 任意其他 ===
        pool = new ArrayList<>( ingredients );
        Item mr = extractFirst( pool, MysteryMeat.class );
        // The second item can be anything, even a non-food item, because only the list size is
        // checked; a lone mystery meat fails here and falls through to the later checks.
        if( mr != null && ingredients.size() >= 2 ){
            return new CookingResult( new StewedMeat(), "pot_stewed_meat_name", "pot_stewed_meat_desc", "good", true );
        }

        // === 规则10: 万能炖物 ===
        boolean hasEdible = false;
        // Only Food, seeds, vines, dewdrops and waterskins count here; one such item anywhere in
        // the list is enough to avoid the slag result.
        for( Item item : ingredients ){
            if( item instanceof Food || item instanceof Plant.Seed
                    || item instanceof VineMaterial
                    || item instanceof Dewdrop || item instanceof Waterskin ){
                hasEdible = true; break;
            }
        }
        if( hasEdible ){
            // Three or more items of any kind give SupplyRation at "good", and one or two give
            // PrisonMeal at "normal". Both, like the slag fallback, are flagged as not special.
            if( ingredients.size() >= 3 ){
                return new CookingResult( new SupplyRation(), "pot_deluxe_stew_name", "pot_deluxe_stew_desc", "good", false );
            } else {
                return new CookingResult( new PrisonMeal(), "pot_camp_meal_name", "pot_camp_meal_desc", "normal", false );
            }
        }

        // === 兜底: 泥沼料理 ===
        return new CookingResult( new SmallRation(), "pot_slag_name", "pot_slag_desc", "slag", false );
    }

    // ================================================================
    // 食谱书：食谱条目
    // ================================================================

    public static class RecipeEntry {
        /**
         * The key is the suffix for the recipe_ name, desc and req message keys and also the
         * selector in findIngredientsForRecipe's switch, so a new entry needs a matching case
         * there or it can never be filled.
         */
        public final String key;   // 对应产物的唯一标识（用于 message bundle 查询名称和描述）
        /**
         * The class of the dish the recipe yields; it is not unique, since herb_stew and
         * longxu_veg both use LongxuVeg.
         */
        public final Class<? extends Item> sampleProduct; // 产物样本类

        public RecipeEntry( String key, Class<? extends Item> sampleProduct ) {
            this.key = key; this.sampleProduct = sampleProduct;
        }

        /**
         * For key "bone_soup" these read "recipe_bone_soup_name", "recipe_bone_soup_desc" and
         * "recipe_bone_soup_req".
         */
        public String name()        { return Messages.get( CookingRecipes.class, "recipe_" + key + "_name" ); }
        public String description() { return Messages.get( CookingRecipes.class, "recipe_" + key + "_desc" ); }
        public String requiredDesc(){ return Messages.get( CookingRecipes.class, "recipe_" + key + "_req" ); }
    }

    /** 所有已知食谱 */
    public static final List<RecipeEntry> KNOWN_RECIPES = new ArrayList<>();
    static {
        // Entries keep the order they are added here; the list is public and mutable and is filled
        // once when the class loads.
        KNOWN_RECIPES.add( new RecipeEntry( "bone_soup", BoneSoup.class ) );
        KNOWN_RECIPES.add( new RecipeEntry( "meat_pie",  MeatPie.class ) );
        KNOWN_RECIPES.add( new RecipeEntry( "longxu_veg", LongxuVeg.class ) );
        KNOWN_RECIPES.add( new RecipeEntry( "slime_ice_cream", SlimeIceCream.class ) );
        KNOWN_RECIPES.add( new RecipeEntry( "skewer", RatTailCrisp.class ) );

        // herb_stew shares LongxuVeg with longxu_veg, matching rules 6 and 3 of evaluatePot, which
        // both return a LongxuVeg.
        KNOWN_RECIPES.add( new RecipeEntry( "herb_stew", LongxuVeg.class ) );
        KNOWN_RECIPES.add( new RecipeEntry( "carpaccio", FrozenCarpaccio.class ) );
        KNOWN_RECIPES.add( new RecipeEntry( "stewed_meat", StewedMeat.class ) );
        // stew_pot stands for rule 10; the meat-soup rule has no entry of its own and is reached
        // through bone_soup's fallback.
        KNOWN_RECIPES.add( new RecipeEntry( "stew_pot", SupplyRation.class ) ); // 万能（低级）
    }

    // ================================================================
    // 食谱书：按配方规则从背包查找材料（显示需要提交的物品）
    // ================================================================

    /**
     * 查找满足指定食谱所需的背包食材（不消耗物品）。
     * 返回 null 表示材料不足；返回列表表示需要提交的物品。
     */
    public static List<Item> findIngredientsForRecipe( RecipeEntry recipe, List<Item> bagItems ) {
        // A null or empty bag or a null recipe returns null, the same value used for missing
        // ingredients, so callers cannot tell the two cases apart.
        if( bagItems == null || bagItems.isEmpty() || recipe == null ) return null;

        List<Item> pool = new ArrayList<>( bagItems );
        List<Item> matched = new ArrayList<>();

        // Keys without a case here fall through to the final null.
        switch( recipe.key ){
            case "bone_soup":
                Item bl1 = extractFirst( pool, LargeBone.class );
                Item bc1 = extractFirst( pool, BoneChips.class );
                if( bl1 != null && bc1 != null ){ matched.add( bl1 ); matched.add( bc1 ); return matched; }
                // 回退：肉汤规则
                pool = new ArrayList<>( bagItems );
                // The fallback starts from a fresh copy of the whole bag because the bone lookup
                // may already have removed one bone; it mirrors evaluatePot's rule 5, which also
                // yields bone soup.
                Item ms = extractFirst( pool, MysteryMeat.class, StewedMeat.class, ChargrilledMeat.class, PhantomMeat.class );
                Item sg = extractFirst( pool, Sungrass.Seed.class, Earthroot.Seed.class );
                if( ms != null && sg != null ){ matched.add( ms ); matched.add( sg ); return matched; }
                break;

            case "meat_pie":
                Item mp = extractFirst( pool, MysteryMeat.class, StewedMeat.class, ChargrilledMeat.class, PhantomMeat.class );
                Item fp = extractFirst( pool, Berry.class, Blandfruit.class );
                Item pg = extractFirst( pool, Pasty.class, SmallRation.class, Food.class, SupplyRation.class );
                // The returned order is meat, grain, fruit, which differs from the extraction
                // order above.
                if( mp != null && pg != null && fp != null ){ matched.add( mp ); matched.add( pg ); matched.add( fp ); return matched; }
                break;

            case "longxu_veg":
                Item lx = extractFirst( pool, VineMaterial.class );
                Item wt = extractFirst( pool, Dewdrop.class, Waterskin.class );
                if( lx != null && wt != null ){ matched.add( lx ); matched.add( wt ); return matched; }
                break;

            case "slime_ice_cream":
                Item sl = extractFirst( pool, SlimeBall.class );
                Item ice = extractFirst( pool, Icecap.Seed.class );
                if( sl != null && ice != null ){ matched.add( sl ); matched.add( ice ); return matched; }
                break;

            case "skewer":
                // Exactly two items are returned, which is the list size that makes evaluatePot's
                // rule 7 give RatTailCrisp rather than ChargrilledMeat.
                Item mt = extractFirst( pool, MysteryMeat.class );
                Item fb = extractFirst( pool, Firebloom.Seed.class );
                if( mt != null && fb != null ){ matched.add( mt ); matched.add( fb ); return matched; }
                break;

            case "herb_stew":
                Item lx2 = extractFirst( pool, LongxuVeg.class, Mushroom.class );
                Item sd = extractFirst( pool, Plant.Seed.class );
                if( lx2 != null && sd != null ){ matched.add( lx2 ); matched.add( sd ); return matched; }
                break;

            case "carpaccio":
                Item m2 = extractFirst( pool, MysteryMeat.class );
                Item ic2 = extractFirst( pool, Icecap.Seed.class );
                if( m2 != null && ic2 != null ){ matched.add( m2 ); matched.add( ic2 ); return matched; }
                break;

            case "stewed_meat":
                Item mr = extractFirst( pool, MysteryMeat.class );
                if( mr != null ){
                    matched.add( mr );
                    // 还需一样其他食材
                    for( Item item : pool ){
                        // These four seeds are skipped because, paired with mystery meat, they
                        // would satisfy evaluatePot's rule 5, 7 or 8 first and give a dish other
                        // than stewed meat.
                        if( item instanceof Firebloom.Seed || item instanceof Icecap.Seed
                                || item instanceof Sungrass.Seed || item instanceof Earthroot.Seed ) continue;
                        // The companion comes from the pool, which no longer holds the chosen
                        // meat, so a second mystery meat can serve. If no other item is cookable,
                        // the case breaks and the method returns null.
                        if( isCookable( item ) ){ matched.add( item ); return matched; }
                    }
                }
                break;

            case "stew_pot":
                // 万能炖锅 — 需要至少1个可烹饪物品，最多取3个
                for( Item item : pool ){
                    // Bones are skipped, so this case never hands over a LargeBone and BoneChips
                    // together, a pair that would make bone soup in evaluatePot.
                    if( item instanceof LargeBone || item instanceof BoneChips ) continue;
                    // Collection stops at three, the list size at which evaluatePot's rule 10
                    // switches from PrisonMeal to SupplyRation; if only one or two cookable items
                    // are found, they are returned after the loop.
                    if( isCookable( item ) ){ matched.add( item ); if( matched.size() >= 3 ) return matched; }
                }
                if( matched.size() >= 1 ) return matched;
                break;
        }

        // Reached by every case whose slots were not all filled, and by unknown keys.
        return null; // 材料不足
    }

    /** 从列表中提取第一个匹配类型的物品并移除 */
    @SafeVarargs
    private static Item extractFirst( List<Item> pool, Class<? extends Item>... types ){
        // Types form the outer loop, so their order sets priority across the whole pool. With a
        // Pasty at index 1 and Pasty listed first, index 1 is returned even if index 0 matches a
        // later type.
        for( Class<? extends Item> t : types ){
            for( int i = 0; i < pool.size(); i++ ){
                Item item = pool.get( i );
                // The match is removed from the caller's pool, so later calls on the same pool
                // skip it. isInstance also matches subclasses, and the method returns null when
                // nothing matches or no types are given.
                if( t.isInstance( item ) ){ pool.remove( i ); return item; }
            }
        }
        return null;
    }

    /** 判断物品是否可用于烹饪（食物/种子/材料等） */
    public static boolean isCookable( Item item ){
        if( item == null ) return false;
        // This set is wider than rule 10's edible check in evaluatePot, which does not name
        // SlimeBall, Mushroom, LongxuVeg, LargeBone or BoneChips.
        if( item instanceof Food ) return true;
        if( item instanceof Plant.Seed ) return true;      // 种子
        if( item instanceof SlimeBall ) return true;        // 史莱姆球
        if( item instanceof Mushroom ) return true;         // 蘑菇
        if( item instanceof LongxuVeg ) return true;        // 婆娑菜
        if( item instanceof VineMaterial ) return true;     // 藤蔓
        if( item instanceof LargeBone ) return true;        // 大腿骨
        if( item instanceof BoneChips ) return true;        // 碎骨片
        if( item instanceof Dewdrop ) return true;          // 露珠
        if( item instanceof Waterskin ) return true;        // 皮囊
        return false;
    }
}
