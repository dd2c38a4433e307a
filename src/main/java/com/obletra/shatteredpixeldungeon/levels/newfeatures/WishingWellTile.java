/*
 * Places a one-cell wishing well on the level that the hero pays gold into for a random reward.
 * Interacting with the well's cell tosses a coin at once when the hero is within one tile, and
 * otherwise gives the hero an InteractTile action for that cell. A toss charges currentCost(),
 * raises the wish counter, spends a turn and flies a coin sprite to the well. When the coin lands,
 * onCoinHitWell rolls 0–100, drops gold or an item on the hero's cell and returns control with
 * hero.next(). The tossing flag links the two steps, and cell, wishesUsed and totalGoldInvested
 * are saved and restored through the bundle.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Gold;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfExperience;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfStrength;
import com.obletra.shatteredpixeldungeon.items.potions.exotic.PotionOfMastery;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTransmutation;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfUpgrade;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfEnchantment;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Tilemap;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

public class WishingWellTile extends CustomTilemap implements MovementHook, WorldAndDropHook {

    public static final String TexturePath = "fpd/png/artisan_stations.png";

    /**
     * Level cell index of the well; only an interaction on this exact cell is handled, and the
     * drawn position is derived from it.
     */
    public int cell;
    /**
     * Count of paid wishes; it is the exponent in currentCost, so each toss doubles the next
     * price.
     */
    public int wishesUsed = 0;
    /**
     * Running total of gold paid into the well, saved and restored with the bundle.
     */
    public int totalGoldInvested = 0;
    /**
     * True from the moment gold is taken until the coin lands; it is not saved, so a loaded well
     * starts with it false.
     */
    private boolean tossing = false;

    /**
     * Bundle keys shared by storeInBundle and restoreFromBundle; both must use the same strings
     * for a save to load back.
     */
    private static final String CELL = "cell";
    private static final String WISHES_USED = "wishes_used";
    private static final String TOTAL_GOLD = "total_gold";

    public WishingWellTile() {
        super();
        // One tile by one tile of the station texture; the second constructor adds the cell and
        // position.
        this.texture = TexturePath;
        this.tileW = 1;
        this.tileH = 1;
    }

    public WishingWellTile(int cell, int levelWidth) {
        this();
        this.cell = cell;
        // Splits the flat cell index into column and row: with width 32, cell 70 gives x = 6 and y
        // = 2.
        final int x = cell % levelWidth;
        final int y = cell / levelWidth;
        pos(x, y);
    }

    @Override
    public Tilemap create() {
        Tilemap v = super.create();
        // The single tile always shows the same texture frame, set here.
        v.map(new int[]{2}, 1);
        return v;
    }

    @Override
    public boolean onTileInteract(Hero hero, int cell) {
        // Returning true claims the interaction for the well; any other cell returns false and is
        // left to other handlers.
        if (cell == this.cell) {
            // If close enough, toss coin immediately
            if (Dungeon.level.distance(cell, hero.pos) <= 1) {
                tossCoin(hero);
            } else {
                // Out of reach: the hero is given an InteractTile action on this cell instead of
                // tossing now.
                hero.curAction = new HeroAction.InteractTile(cell);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onStep(Hero hero) {
        // Stepping onto the well does nothing and reports false.
        return false;
    }

    public int currentCost() {
        // Base cost equals the depth (at least 1); doubles per previous use.
        // Keep growth deterministic: depth * 2^wishesUsed, capped at Integer.MAX_VALUE / 4.
        long v = Math.max(1, Dungeon.depth);
        // The shift is capped at 30, so depth times 2^30 still fits in a long. Example: depth 3
        // after 2 wishes gives 3 * 4 = 12 gold.
        long mult = 1L << Math.min(30, wishesUsed); // clamp exponent to avoid overflow
        long c = v * mult;
        // Caps the price at Integer.MAX_VALUE / 4 (536870911), which also keeps cost * 3 in the 3x
        // payout within int range.
        if (c > Integer.MAX_VALUE / 4) return Integer.MAX_VALUE / 4; // safety
        return (int) c;
    }

    private void tossCoin(Hero hero) {
        // Ignores taps while a coin is still flying, so a second toss cannot be charged before the
        // first one's result.
        if (tossing) return;
        int cost = currentCost();
        // Not enough gold: warns with the price and returns without spending a turn or changing
        // any counter.
        if (Dungeon.gold < cost) {
            GLog.w(Messages.get(WishingWellTile.class, "no_gold", cost));
            Sample.INSTANCE.play(Assets.Sounds.CLICK);
            return;
        }
        tossing = true;
        // Deduct cost before the effect resolves
        Dungeon.gold -= cost;
        // wishesUsed rises now, so the currentCost read when the coin lands is already the price
        // of the next wish.
        totalGoldInvested += cost;
        wishesUsed++;
        // Use a turn and animate coin flying into the well
        hero.spend(1f);
        // The hero stays busy until onCoinHitWell calls hero.next(), which it does on every
        // outcome.
        hero.busy();
        if (hero.sprite != null) {
            hero.sprite.zap(cell);
        }
        Sample.INSTANCE.play(Assets.Sounds.GOLD);
        // With a sprite on screen, the result waits for the missile callback; without one, it
        // resolves at once inside this call.
        if (hero.sprite != null && ((CharSprite)hero.sprite).parent != null) {
            // Use throw visual to suggest a coin thrown into the well
            ((MissileSprite) ((CharSprite)hero.sprite).parent
                    .recycle( MissileSprite.class ))
                    .reset( hero.sprite,
                            cell,
                            new Gold(1),
                            new Callback() {
                                @Override
                                public void call() {
                                    onCoinHitWell(hero, cost);
                                }
                            });
        } else {
            onCoinHitWell(hero, cost);
        }
    }

    private void onCoinHitWell(Hero hero, int cost) {
        // Cleared first so the next toss is allowed again.
        tossing = false;
        int nextCost = currentCost();
        // Feedback
        Sample.INSTANCE.play(Assets.Sounds.WATER);
        Splash.at(cell, 0x44DDFF, 6);
        CellEmitter.get(cell).burst(Speck.factory(Speck.COIN), 6);

        // One roll in [0, 100) picks the outcome from consecutive bands, and each test below only
        // sees rolls that failed every earlier test. Example: 24.0 fails the tests below 5, 20,
        // 21, 22 and 23.5, then passes below 25 and gives the Potion of Mastery.
        float roll = Random.Float(100f);

        // 5% -> 3x gold payout instead of 2x
        if (roll < 5f) {
            // Payouts are the price just paid times a factor: 12 paid gives 36 gold, dropped at
            // the hero's position and animated from the well.
            int reward = cost * 3;
            Dungeon.level.drop(new Gold(reward), hero.pos).sprite.drop(cell);
            Sample.INSTANCE.play(Assets.Sounds.GOLD);
            CellEmitter.get(cell).burst(Speck.factory(Speck.COIN), 14);
            GameScene.flash(0xFFD700);
            GLog.p(Messages.get(WishingWellTile.class, "gold_3x", reward, nextCost));
            hero.next();
            return;
        }

        // 15% -> 2x gold payout
        if (roll < 20f) {
            // Only rolls from 5 up to 20 reach this test, so the band is 15% despite its threshold
            // of 20.
            int reward = cost * 2;
            Dungeon.level.drop(new Gold(reward), hero.pos).sprite.drop(cell);
            Sample.INSTANCE.play(Assets.Sounds.GOLD);
            CellEmitter.get(cell).burst(Speck.factory(Speck.COIN), 10);
            GameScene.flash(0xFFD700);
            GLog.p(Messages.get(WishingWellTile.class, "gold_2x", reward, nextCost));
            hero.next();
            return;
        }

        // <=1% -> Upgrade scroll
        if (roll < 21f) {
            // The item bands run 20–21, 21–22, 22–23.5, 23.5–25 and 25–28; each prize is
            // identified before it drops at the hero's position.
            Item prize = new ScrollOfUpgrade();
            prize.identify();
            Dungeon.level.drop(prize, hero.pos).sprite.drop(cell);
            CellEmitter.get(cell).burst(Speck.factory(Speck.LIGHT), 10);
            GameScene.flash(0xFFFFFF);
            GLog.p(Messages.get(WishingWellTile.class, "prize", prize.name(), nextCost));
            hero.next();
            return;
        }

        // <=1% -> Potion of Strength
        if (roll < 22f) {
            Item prize = new PotionOfStrength();
            prize.identify();
            Dungeon.level.drop(prize, hero.pos).sprite.drop(cell);
            CellEmitter.get(cell).burst(Speck.factory(Speck.LIGHT), 10);
            GameScene.flash(0xFFFFFF);
            GLog.p(Messages.get(WishingWellTile.class, "prize", prize.name(), nextCost));
            hero.next();
            return;
        }

        // <=1.5% -> Scroll of Enchantment
        if (roll < 23.5f) {
            Item prize = new ScrollOfEnchantment();
            prize.identify();
            Dungeon.level.drop(prize, hero.pos).sprite.drop(cell);
            CellEmitter.get(cell).burst(Speck.factory(Speck.LIGHT), 10);
            GameScene.flash(0xFFFFFF);
            GLog.p(Messages.get(WishingWellTile.class, "prize", prize.name(), nextCost));
            hero.next();
            return;
        }

        // <=1.5% -> Potion of Mastery
        if (roll < 25f) {
            Item prize = new PotionOfMastery();
            prize.identify();
            Dungeon.level.drop(prize, hero.pos).sprite.drop(cell);
            CellEmitter.get(cell).burst(Speck.factory(Speck.LIGHT), 10);
            GameScene.flash(0xFFFFFF);
            GLog.p(Messages.get(WishingWellTile.class, "prize", prize.name(), nextCost));
            hero.next();
            return;
        }

        // <=3% -> Mixed bag: Experience potion or Transmutation scroll
        if (roll < 28f) {
            // An even split between the two items inside this 3% band, so each has a 1.5% chance.
            Item prize = Random.Int(2) == 0 ? (Item)new PotionOfExperience() : (Item)new ScrollOfTransmutation();
            prize.identify();
            Dungeon.level.drop(prize, hero.pos).sprite.drop(cell);
            CellEmitter.get(cell).burst(Speck.factory(Speck.LIGHT), 10);
            GameScene.flash(0xFFFFFF);
            GLog.p(Messages.get(WishingWellTile.class, "prize", prize.name(), nextCost));
            hero.next();
            return;
        }

        // <=1% -> artifact (or strong ring fallback)
        if (roll < 29f) {
            Item prize = Generator.randomArtifact();
            // With no artifact, a ring of level 1 to 4 takes its place; if neither is produced,
            // nothing drops but the turn still ends.
            if (prize == null) {
                prize = Generator.random(Generator.Category.RING);
                if (prize != null) prize.level(Random.IntRange(1, 4));
            }
            if (prize != null) {
                prize.identify();
                // Marked uncursed with the curse state shown, whether the prize is the artifact or
                // the ring fallback.
                prize.cursed = false; prize.cursedKnown = true;
                Dungeon.level.drop(prize, hero.pos).sprite.drop(cell);
                CellEmitter.get(cell).burst(Speck.factory(Speck.LIGHT), 12);
                GameScene.flash(0xFFD700);
                GLog.p(Messages.get(WishingWellTile.class, "prize", prize.name(), nextCost));
            }
            hero.next();
            return;
        }

        // <=1% -> good preset bonus ring
        if (roll < 30f) {
            // Rolls 29–30 take the same ring path as the fallback above; a null ring drops
            // nothing.
            Item ring = Generator.random(Generator.Category.RING);
            if (ring != null) {
                int lvl = Random.IntRange(1, 4);
                ring.level(lvl);
                ring.identify();
                ring.cursed = false; ring.cursedKnown = true;
                Dungeon.level.drop(ring, hero.pos).sprite.drop(cell);
                CellEmitter.get(cell).burst(Speck.factory(Speck.LIGHT), 10);
                GameScene.flash(0xFFD700);
                GLog.p(Messages.get(WishingWellTile.class, "prize", ring.name(), nextCost));
            }
            hero.next();
            return;
        }

        // <=3% -> trinket.U
        if (roll < 33f) {
            // Rolls 30–33; a null trinket drops nothing but still ends the action.
            Item trinket = EquipTrinket.randomTrinketU();
            if (trinket != null) {
                trinket.identify();
                Dungeon.level.drop(trinket, hero.pos).sprite.drop(cell);
                CellEmitter.get(cell).burst(Speck.factory(Speck.LIGHT), 10);
                GameScene.flash(0xFFFFFF);
                GLog.p(Messages.get(WishingWellTile.class, "prize", trinket.name(), nextCost));
            }
            hero.next();
            return;
        }

        // otherwise nothing
        GLog.i(Messages.get(WishingWellTile.class, "empty", cost, nextCost));
        // Reached for rolls of 33 and up, about 67%: the gold stays spent and nothing drops.
        hero.next();
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        // Only cell and the two counters are written; a coin in flight at save time is not
        // replayed after loading.
        super.storeInBundle(bundle);
        bundle.put(CELL, cell);
        bundle.put(WISHES_USED, wishesUsed);
        bundle.put(TOTAL_GOLD, totalGoldInvested);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        cell = bundle.getInt(CELL);
        wishesUsed = bundle.getInt(WISHES_USED);
        totalGoldInvested = bundle.getInt(TOTAL_GOLD);
        // Position is rebuilt from the cell and the current level width; with no level loaded, the
        // tile keeps its existing position.
        if (Dungeon.level != null) {
            pos(cell % Dungeon.level.width(), cell / Dungeon.level.width());
        }
    }
}
