/*
 * An immovable NPC shop that rolls its stock of two firearms and four gun modules on the first
 * interaction, then opens a trade window on the render thread. Items and their prices live in two
 * index-aligned lists. Both lists are saved under per-index keys, together with the initialized
 * flag, purchase count and bag flag. Because the initialized flag is restored, a loaded merchant
 * keeps its saved stock instead of rolling a new one. Prices grow with depth in steps of five
 * floors.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.ChapuRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.DoubleDiceGun;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.HenryRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.HuntingRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.LightSMG;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Revolver;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.SniperRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.WeissRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.Choke;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.LongBarrel;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.Silencer;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.ErgonomicGrip;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.HeavyGrip;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.RibbonGrip;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.magazines.ExtendedMag;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.AmmoPouch;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.BalancedStock;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.HeavyStock;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.Pad;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.AuxiliarySight;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.MediumSight;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.OpticalSight;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules.ChromaDice;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules.LaserSight;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.GunMerchantSprite;
import com.obletra.shatteredpixeldungeon.windows.WndGunMerchant;
import com.watabou.noosa.Game;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.GameMath;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Gun Merchant
 * Sells guns and gun modules.
 *
 */
public class GunMerchant extends NPC {

    /**
     * Parallel to prices: the price at index i belongs to the item at index i, so any removal or
     * insertion must be done in both lists together.
     */
    public ArrayList<Item> wares = new ArrayList<>();
    public ArrayList<Integer> prices = new ArrayList<>();

    /**
     * Set at the start of initWares and persisted, so a merchant's stock is generated at most once
     * across saves and loads.
     */
    private boolean initialized = false;
    /**
     * This class only saves and restores purchases and bagGiven; nothing here reads or changes
     * them.
     */
    public int purchases = 0;
    public boolean bagGiven = false;

    {
        spriteClass = GunMerchantSprite.class;
        properties.add(Char.Property.IMMOVABLE);
    }

    @Override
    public boolean reset() {
        return true;
    }

    @Override
    public boolean interact(Char c) {
        // Stock is rolled lazily here rather than when the merchant spawns, so it uses
        // Dungeon.depth at the moment of first contact.
        if (!initialized) {
            initWares();
        }
        // The window is built and shown inside a callback posted to the render thread rather than
        // on the calling thread.
        Game.runOnRenderThread(new Callback() {
            @Override
            public void call() {
                GameScene.show(new WndGunMerchant(GunMerchant.this));
            }
        });
        return true;
    }

    private static final String INITIALIZED = "initialized";
    private static final String PURCHASES = "purchases";
    private static final String BAGGIVEN = "bagGiven";
    private static final String WARE_COUNT = "wareCount";
    private static final String WARE = "ware";
    private static final String PRICE = "price";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(INITIALIZED, initialized);
        bundle.put(PURCHASES, purchases);
        bundle.put(BAGGIVEN, bagGiven);

        // The count is saved so that restore knows how many indexed ware and price keys to read
        // back.
        bundle.put(WARE_COUNT, wares.size());
        for (int i = 0; i < wares.size(); i++) {
            bundle.put(WARE + i, wares.get(i));
            bundle.put(PRICE + i, prices.get(i).intValue());
        }
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        initialized = bundle.getBoolean(INITIALIZED);
        purchases = bundle.getInt(PURCHASES);
        bagGiven = bundle.getBoolean(BAGGIVEN);

        // Entries are appended in saved index order, so on a freshly created merchant with empty
        // lists the ware-to-price pairing matches what was stored.
        int wareCount = bundle.getInt(WARE_COUNT);
        for (int i = 0; i < wareCount; i++) {
            wares.add((Item) bundle.get(WARE + i));
            prices.add(bundle.getInt(PRICE + i));
        }
    }

    private void initWares() {
        initialized = true;

        int depth = Dungeon.depth;
        // Integer division picks the probability row: depth 7 gives 7 / 5 = 1, so row 1; depth 23
        // gives 4; anything past depth 24 is clamped to row 4.
        int floorSet = (int) GameMath.gate(0, depth / 5, 4);
        // Uses ceiling where floorSet uses floor, so the two can differ: depth 5 gives floorSet 1
        // but multiplier 1, while depth 6 gives floorSet 1 and multiplier 2. Depth 0 yields 0 and
        // is raised to 1 below.
        int multiplier = (int) Math.ceil(depth / 5f); // Price scales with depth
        if (multiplier < 1) multiplier = 1;

        // Tier probabilities per floor set (depth / 5, capped at 4): [unused, tier1, tier2, tier3, tier4]
        float[][] floorSetTierProbs = new float[][]{
                {0, 75, 20, 4, 1},
                {0, 25, 50, 20, 5},
                {0, 0, 40, 50, 10},
                {0, 0, 20, 40, 40},
                {0, 0, 0, 20, 80}
        };

        // Weapon tier classes: each array index corresponds to tier (0=empty, 1-4 = tiers)
        Class<?>[][] gunTiers = new Class[][]{
                {},                                                                   // Tier 0 (unused)
                {Revolver.class, LightSMG.class},                                     // Tier 1
                {HenryRifle.class, HuntingRifle.class, DoubleDiceGun.class},         // Tier 2
                {ChapuRifle.class},                                                   // Tier 3
                {SniperRifle.class, WeissRifle.class}                                 // Tier 4
        };

        // Gun modules
        Class<?>[] moduleClasses = new Class<?>[]{
                // Barrels
                Choke.class, LongBarrel.class, Silencer.class,
                // Grips
                ErgonomicGrip.class, HeavyGrip.class, RibbonGrip.class,
                // Magazines
                ExtendedMag.class,
                // Postfix/Stocks
                AmmoPouch.class, BalancedStock.class, HeavyStock.class, Pad.class,
                // Scopes
                AuxiliarySight.class, MediumSight.class, OpticalSight.class,
                // Tactical
                LaserSight.class, ChromaDice.class
        };

        // Add 2 random guns based on current depth and tier probabilities
        for (int i = 0; i < 2; i++) {
            // Random.chances returns the index of the weighted entry chosen from the row; column 0
            // always has weight 0, and the check below maps a 0 result to tier 1 anyway.
            int selectedTier = Random.chances(floorSetTierProbs[floorSet]);
            if (selectedTier == 0) selectedTier = 1; // Fallback to tier 1

            Class<?>[] availableGuns = gunTiers[selectedTier];
            try {
                // newInstance needs an accessible no-argument constructor. If it throws, both adds
                // are skipped, so the stock simply shrinks while wares and prices stay aligned.
                Item gun = (Item) availableGuns[Random.Int(availableGuns.length)].newInstance();
                wares.add(gun);
                // Every gun costs 250 × multiplier whatever its tier, e.g. 500 gold at depth 7
                // where the multiplier is 2.
                prices.add(125 * multiplier * 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Add 4 random gun modules
        for (int i = 0; i < 4; i++) {
            try {
                // Each module is drawn uniformly from all sixteen classes with no exclusion, so
                // the same module type can appear more than once.
                Item module = (Item) moduleClasses[Random.Int(moduleClasses.length)].newInstance();
                wares.add(module);
                // Every module costs 120 × multiplier, e.g. 240 gold at depth 7.
                prices.add(60 * multiplier * 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isInvulnerable(Class effect) {
        return true; // Can't be hurt
    }
}
