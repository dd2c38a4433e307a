/*
 * Builds the ranger's reward choices. A static block registers six entries in one shared
 * RewardPool, some with a 1.5 bias for a quest theme. roll maps the quest type to a theme, lets
 * the pool draw one entry per category, creates each entry's item and pairs it with its category
 * as an Offer. Throwing weapon entries pass through throwingReward, so they arrive as an
 * identified, uncursed stack.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.ForestWhistle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.rings.CrystalRings;
import com.obletra.shatteredpixeldungeon.items.traits.WildHarvestTrait;
import com.obletra.shatteredpixeldungeon.items.traits.WoodlandStrideTrait;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ranger.MycotoxinKnife;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ranger.ThornJavelin;
import com.obletra.shatteredpixeldungeon.mechanics.rewards.RewardCategory;
import com.obletra.shatteredpixeldungeon.mechanics.rewards.RewardContext;
import com.obletra.shatteredpixeldungeon.mechanics.rewards.RewardEntry;
import com.obletra.shatteredpixeldungeon.mechanics.rewards.RewardPool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The forest ranger's quest reward pool and offer logic. Entries may be biased
 * toward the theme of the completed quest.
 */
public final class ForestRangerRewards {
    private ForestRangerRewards() {}

    /**
     * Theme keys handed to RewardContext by roll. They are compared with the strings given to
     * biasTheme.
     */
    public static final String THEME_MUSHROOM  = "mushroom";
    public static final String THEME_MOLES     = "moles";
    public static final String THEME_DANDELION = "dandelion";

    /**
     * One static pool serves every roll. It is filled by the static block below when the class
     * loads.
     */
    public static final RewardPool POOL = new RewardPool();

    static {
        // Traits
        POOL.register(RewardEntry.trait("woodland_stride", WoodlandStrideTrait.class, 1f)
                .biasTheme(THEME_MUSHROOM, 1.5f));
        POOL.register(RewardEntry.trait("wild_harvest", WildHarvestTrait.class, 1f)
                .biasTheme(THEME_DANDELION, 1.5f));

        // Throwing weapons
        POOL.register(RewardEntry.throwingWeapon("mycotoxin_knife", 1f,
                ctx -> throwingReward(new MycotoxinKnife()))
                .biasTheme(THEME_MUSHROOM, 1.5f));
        POOL.register(RewardEntry.throwingWeapon("thorn_javelin", 1f,
                ctx -> throwingReward(new ThornJavelin())));

        POOL.register(RewardEntry.item("crystal_ring", 1f, ctx -> CrystalRings.create()));

        POOL.register(RewardEntry.item("forest_whistle", 1f, ctx -> new ForestWhistle())
                        .biasTheme("moles", 1.5f));
    }


   /**
    * Makes the weapon a stack of THROWING_QUANTITY at level THROWING_LEVEL and clears its curse.
    * It returns the same object, so the entry lambdas can create and configure in one expression.
    */
   public static <T extends MissileWeapon> T throwingReward(T w) {
        w.quantity(THROWING_QUANTITY);
        w.level(THROWING_LEVEL);
        w.cursed = false;
        w.identify(false);
        return w;
    }

    public static final int THROWING_QUANTITY = 3;
    public static final int THROWING_LEVEL = 1;

    /** Map a forest ranger quest type to its theme key, or null.
     * (1 -> mushroom, 2 -> moles, 3 -> dandelion) */
    public static String themeOf(int questType) {
        // Any other value, including 0 for no quest, returns null, and that null is passed on as
        // the theme.
        switch (questType) {
            case ForestRanger.Quest.MUSHROOM:  return THEME_MUSHROOM;
            case ForestRanger.Quest.MOLES:     return THEME_MOLES;
            case ForestRanger.Quest.DANDELION: return THEME_DANDELION;
            default:                           return null;
        }
    }

    /** One generated offer, per-category. */
    public static class Offer {
        /**
         * The category the entry was drawn for. ForestRanger.Quest saves it by enum name beside
         * the item.
         */
        public final RewardCategory category;
        public final Item item;
        public Offer(RewardCategory category, Item item) {
            this.category = category;
            this.item = item;
        }
    }

    /** Roll one offer per drawn category; entries that create no item are skipped. */
    public static ArrayList<Offer> roll(Hero hero, int questType) {
        RewardContext ctx = new RewardContext(hero, themeOf(questType));
        // drawOffer returns a LinkedHashMap, so the offers keep the order in which the pool drew
        // the categories.
        LinkedHashMap<RewardCategory, RewardEntry> drawn = POOL.drawOffer(ctx);
        ArrayList<Offer> offers = new ArrayList<>();
        for (Map.Entry<RewardCategory, RewardEntry> e : drawn.entrySet()) {
            Item item = e.getValue().create(ctx);
            // Entries whose create returns null are dropped, so the list can be shorter than the
            // number of categories drawn.
            if (item != null) {
                offers.add(new Offer(e.getKey(), item));
            }
        }
        return offers;
    }
}
