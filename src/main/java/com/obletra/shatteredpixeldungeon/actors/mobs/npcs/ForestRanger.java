/*
 * Defines an immovable, invulnerable NPC that keeps facing the hero while visible and opens a
 * reward window when the hero interacts, together with the static state of its side quest.
 * Quest.initRooms picks the quest type and depth while rooms are being built and may add a mole
 * arena. Quest.spawn then places the ranger near the entrance and, for two quest types, a target
 * mob. Quest.process, called directly or from moleKilled on the third kill, sets processed. After
 * that, offer rolls and caches rewards from ForestRangerRewards until markRewarded clears them.
 * All quest fields are static and shared, and are carried between saves only through storeInBundle
 * and restoreFromBundle.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.GiantDandelion;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.GiantMushroom;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.MoleMiner;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.MoleArenaRoom;
import com.obletra.shatteredpixeldungeon.mechanics.rewards.RewardCategory;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.ForestRangerSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndForestRanger;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class ForestRanger extends NPC {

    {
        spriteClass = ForestRangerSprite.class;

        // IMMOVABLE, together with getCloser and getFurther always returning false, keeps the
        // ranger on the cell it was spawned on.
        properties.add(Property.IMMOVABLE);

        state = PASSIVE;
    }

    @Override
    public boolean getCloser( int target ) {
        return false;
    }

    @Override
    public boolean getFurther( int target ) {
        return false;
    }

    @Override
    public int defenseSkill(Char enemy) {
        // Every attack misses. With the empty damage override and add refusing every buff, nothing
        // can hurt or affect the ranger.
        return INFINITE_EVASION;
    }

    @Override
    public void damage(int dmg, Object src) {
    }

    @Override
    public boolean add(Buff buff) {
        // Returning false rejects every buff, so no status effect ever attaches.
        return false;
    }

    @Override
    protected boolean act() {
        // The ranger turns only when the hero can see its cell. The null checks cover calls made
        // while no level or hero is set.
        if (Dungeon.level != null && Dungeon.level.heroFOV[pos] && Dungeon.hero != null){
            sprite.turnTo(pos, Dungeon.hero.pos);
        }
        return super.act();
    }

    /**
     * Static, so it applies to every ranger at once. With the default true, collecting the reward
     * makes the ranger leave.
     */
    public static boolean LEAVE_AFTER_REWARD = true;

    /**
     * Called after the reward is collected. The ranger leaves with a farewell
     * unless LEAVE_AFTER_REWARD is false.
     */
    public void onRewarded() {
        if (LEAVE_AFTER_REWARD) {
            leave();
        }
    }

    public void leave() {
        // Once the ranger is off the current level's mob list this returns early, so a second call
        // does nothing.
        if (Dungeon.level == null || !Dungeon.level.mobs.contains(this)) return;
        // The yell, leaves and death animation are used only when the sprite is attached to a
        // scene. Otherwise the ranger is destroyed silently.
        boolean animate = sprite != null && ((CharSprite)sprite).parent != null;
        if (animate) {
            yell(Messages.get(this, "farewell"));
            if (Dungeon.level.heroFOV[pos]) {
                CellEmitter.get(pos).burst(LeafParticle.LEVEL_SPECIFIC, 10);
            }
        }
        // destroy runs whether or not effects are shown. The sprite's death animation follows only
        // in the animated case.
        destroy();
        if (animate) {
            sprite.die();
        }
    }

    @Override
    public boolean interact(Char c) {
        // The sprite turns toward any character that interacts. Only the hero gets the window;
        // other characters fall through to the NPC default.
        sprite.turnTo(pos, c.pos);

        if( c != Dungeon.hero) {
            return super.interact(c);
        }

        Sample.INSTANCE.play("sounds/click.mp3");
        // Showing the window is deferred to the render thread, so this method returns true before
        // the window appears.
        Game.runOnRenderThread(() -> {
            GameScene.show(new WndForestRanger(this));
        });

        return true;
    }

    /**
     * The optional side quest. Its state is static and persisted via
     * storeInBundle/restoreFromBundle.
     *
     * spawned = ranger placed, given = quest handed out, processed = objective met
     * (unlocks the offer), rewarded = reward collected.
     */
    public static class Quest {

        public static final int MUSHROOM = 1;
        public static final int MOLES = 2;
        public static final int DANDELION = 3;

        /**
         * 0 means no quest chosen yet. Otherwise it holds MUSHROOM, MOLES or DANDELION, which also
         * selects the reward theme through ForestRangerRewards.themeOf.
         */
        public static int type;
        public static boolean spawned;
        public static boolean given;

        public static boolean processed;

        /** The depth the ranger waits on. */
        public static int depth;

        /** Moles-quest progress. */
        public static int molesKilled;

        /** The player already chose their reward for this quest. */
        public static boolean rewarded;

        /** The generated reward offer (cached so reentry replays the same cards). */
        public static ArrayList<ForestRangerRewards.Offer> rewardOffer = new ArrayList<>();

        private static final String NODE = "forest_ranger";
        private static final String TYPE = "type";
        private static final String SPAWNED = "spawned";
        private static final String GIVEN = "given";
        private static final String PROCESSED = "processed";
        private static final String DEPTH = "depth";
        private static final String MOLES_KILLED = "moles_killed";
        private static final String REWARDED = "rewarded";
        private static final String OFFER_ITEMS = "reward_offer_items";
        private static final String OFFER_CATEGORIES = "reward_offer_categories";

        /**
         * Puts every quest field back to its unstarted value and empties the offer. It also clears
         * MoleMiner.ACTIVE_BOMBS, so mole bomb state is cleared together with the quest.
         */
        public static void reset() {
            type = 0;
            spawned = false;
            given = false;
            processed = false;
            depth = 0;
            molesKilled = 0;
            rewarded = false;
            rewardOffer = new ArrayList<>();
            MoleMiner.ACTIVE_BOMBS.clear();
        }

        public static void storeInBundle(Bundle bundle) {
            Bundle node = new Bundle();
            node.put(SPAWNED, spawned);
            // If the ranger was never placed, only the spawned flag is written. restoreFromBundle
            // resets everything in that case, so the other fields are not needed.
            if (spawned) {
                node.put(TYPE, type);
                node.put(GIVEN, given);
                node.put(PROCESSED, processed);
                node.put(DEPTH, depth);
                node.put(MOLES_KILLED, molesKilled);
                node.put(REWARDED, rewarded);
                // Items and category names are saved as two parallel entries, matched by index on
                // restore. An empty offer writes neither key.
                if (!rewardOffer.isEmpty()) {
                    ArrayList<Item> items = new ArrayList<>();
                    String[] cats = new String[rewardOffer.size()];
                    for (int i = 0; i < rewardOffer.size(); i++) {
                        items.add(rewardOffer.get(i).item);
                        cats[i] = rewardOffer.get(i).category.name();
                    }
                    node.put(OFFER_ITEMS, items);
                    node.put(OFFER_CATEGORIES, cats);
                }
            }
            bundle.put(NODE, node);
        }

        public static void restoreFromBundle(Bundle bundle) {
            Bundle node = bundle.getBundle(NODE);
            // The assignment inside the condition stores the saved spawned flag. A save without
            // the node, or with the flag false, resets all quest state instead.
            if (node.isNull() || !(spawned = node.getBoolean(SPAWNED))) {
                reset();
                return;
            }
            type = node.getInt(TYPE);
            given = node.getBoolean(GIVEN);
            processed = node.getBoolean(PROCESSED);
            depth = node.getInt(DEPTH);
            molesKilled = node.getInt(MOLES_KILLED);
            rewarded = node.getBoolean(REWARDED);

            // A fresh list is always created, so an offer held before the load never survives it.
            rewardOffer = new ArrayList<>();
            if (node.contains(OFFER_ITEMS)) {
                ArrayList<Item> items = new ArrayList<>();
                for (Bundlable b : node.getCollection(OFFER_ITEMS)) {
                    items.add((Item) b);
                }
                String[] cats = node.getStringArray(OFFER_CATEGORIES);
                // The loop walks the items, not the names. An item whose name is missing or not a
                // valid enum constant gets ITEM; for example, two items with one saved name give
                // [saved, ITEM].
                for (int i = 0; i < items.size(); i++) {
                    RewardCategory cat = RewardCategory.ITEM;
                    if (cats != null && i < cats.length) {
                        try { cat = RewardCategory.valueOf(cats[i]); } catch (IllegalArgumentException ignored) {}
                    }
                    rewardOffer.add(new ForestRangerRewards.Offer(cat, items.get(i)));
                }
            }
        }

        /** Picks the quest type and depth (with a depth-based spawn chance) and
         * adds the quest's special room if it needs one. */
        public static ArrayList<Room> initRooms(Level level, ArrayList<Room> rooms) {
            // Does nothing once the ranger is spawned. A type already chosen but not yet spawned
            // skips the roll and only moves depth to the current depth. Otherwise the quest starts
            // only in branch 2 at depths 2 to 4, with chance 1/(5 - depth): 1/3 at depth 2, 1/2 at
            // depth 3 and certain at depth 4.
            if (!spawned && (type != 0
                    || (Dungeon.branch == 2 && Dungeon.depth >= 2 && Dungeon.depth <= 4 && Random.Int(5 - Dungeon.depth) == 0))) {
                // Random.Int(3) + 1 gives 1 to 3, one of the three quest constants.
                if (type == 0) type = Random.Int(3) + 1;
                depth = Dungeon.depth;

                // Only the moles quest adds a special room.
                if (type == MOLES) rooms.add(new MoleArenaRoom());
            }
            return rooms;
        }

        /** Places the ranger next to the entrance (or in the given room) and the quest's target mob. */
        public static void spawn(Level level, Room room) {
            // Spawns at most once, only in branch 2 and only on the depth initRooms recorded. Any
            // other call returns without changes.
            if (spawned || Dungeon.branch != 2 || depth != Dungeon.depth) return;

            ForestRanger ranger = new ForestRanger();
            int entrance = level.entrance();
            ArrayList<Integer> candidates = new ArrayList<>();
            int pos = -1;

            // Candidates are the eight cells around the entrance that are inside the map,
            // walkable, not solid, not the entrance or exit, free of traps and unoccupied.
            for (int n : PathFinder.NEIGHBOURS8) {
                int c = entrance + n;
                if (!level.insideMap(c)
                        || !level.passable[c]
                        || level.solid[c]
                        || c == entrance
                        || c == level.exit()
                        || level.traps.get(c) != null
                        || Actor.findChar(c) != null) {
                    continue;
                }
                candidates.add(c);
            }

            if (!candidates.isEmpty()) {
                pos = Random.element(candidates);
            } else if (room != null) {
                // If there are no neighbour candidates, random cells of the given room are drawn
                // until one is passable, not solid and neither entrance nor exit, or until 100
                // tries are used.
                int tries = 0;
                do {
                    pos = level.pointToCell(room.random());
                } while (++tries < 100 && (pos == -1 || !level.passable[pos] || level.solid[pos] || pos == entrance || pos == level.exit()));
            }
            // If there is no room, or the room draw produced -1, the level's respawn picker
            // chooses the cell.
            if (pos == -1) pos = level.randomRespawnCell(ranger);
            ranger.pos = pos;

            level.mobs.add(ranger);
            // Once spawned is set, later spawn and initRooms calls do nothing for this quest.
            spawned = true;

            // Mushroom and dandelion quests place their target mob on a random respawn cell and
            // skip it when none is found (-1). The moles quest places no mob here.
            if (type == MUSHROOM) {
                GiantMushroom shroom = new GiantMushroom();
                shroom.pos = level.randomRespawnCell(shroom);
                if (shroom.pos != -1) level.mobs.add(shroom);
            } else if (type == DANDELION) {
                GiantDandelion dandelion = new GiantDandelion();
                dandelion.pos = level.randomRespawnCell(dandelion);
                if (dandelion.pos != -1) level.mobs.add(dandelion);
            }
        }

        /** The quest's objective has been met: unlock the reward choice. */
        public static void process() {
            // The guard makes repeat calls silent, so the message and sound play only once.
            if (processed) return;
            processed = true;

            GLog.p(Messages.get(ForestRanger.class, "objective_complete"));
            Sample.INSTANCE.play( "sounds/challenge.mp3" );
        }

        // three moles complete the moles quest
        public static void moleKilled(MoleMiner mole) {
            // Each kill adds one. Kills 1 and 2 log progress as 1 of 3 and 2 of 3; the third and
            // any later kill call process, which acts only the first time.
            molesKilled++;
            if (molesKilled < 3) {
                GLog.i(Messages.get(ForestRanger.class, "moles_progress", molesKilled, 3));
            } else {
                process();
            }
        }

        public static boolean completed() {
            return processed;
        }

        /** Side quest underway: ranger met but objective not yet met. */
        public static boolean active() {
            return spawned && !processed;
        }

        /** Objective met but the reward not yet collected. */
        public static boolean rewardPending() {
            return processed && !rewarded;
        }

        /** The reward offer - rolled once on first use, then cached and
         * persisted so the other cards stay available on reentry. */
        public static ArrayList<ForestRangerRewards.Offer> offer() {
            // Rolls only while a reward is pending and nothing is cached. Before processed, or
            // after markRewarded, it returns the current, possibly empty, list unchanged.
            if (rewardOffer.isEmpty() && rewardPending()) {
                rewardOffer = ForestRangerRewards.roll(Dungeon.hero, type);
            }
            return rewardOffer;
        }

        /** Record that the player collected one reward: discard the other options. */
        public static void markRewarded() {
            // With rewarded set, rewardPending is false, so offer will not roll a new list into
            // the cleared one.
            rewarded = true;
            rewardOffer = new ArrayList<>();
        }

    }

}
