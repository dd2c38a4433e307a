/*
 * An immovable NPC that may appear on depths 6 to 9 when the dungeon branch is 2, and that starts
 * a timed defence when asked. startBrewing places a cauldron next to it, gives the hero a
 * BrewGuard buff and hands over two bombs. Quest keeps all progress in static fields saved under
 * one bundle node. spawn places the NPC; tick, which takes the cauldron, counts turns, sends waves
 * at it and finally calls complete. complete grades the brew by the cauldron's remaining health,
 * rolls a potion offer that takeOffer draws from, and grants a recipe trait, while fail ends the
 * run and makes the NPC leave.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.ChampionEnemy;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.JungleCroc;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.StranglerFig;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.TermiteMound;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bombs.Bomb;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotion;
import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotionOfStrength;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.items.traits.JungleRecipeTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.journal.Notes;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.StandardRoom;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.JungleAlchemistSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndJungleAlchemist;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

public class JungleAlchemist extends NPC {

    {
        spriteClass = JungleAlchemistSprite.class;

        // IMMOVABLE, together with getCloser and getFurther always returning false, keeps the NPC
        // on its spawn cell for its whole life.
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

    /**
     * Infinite evasion, an empty damage override and an add that refuses every buff mean nothing
     * can hit, hurt or affect this NPC.
     */
    @Override
    public int defenseSkill( Char enemy ) {
        return INFINITE_EVASION;
    }

    @Override
    public void damage( int dmg, Object src ) {
    }

    @Override
    public boolean add( Buff buff ) {
        return false;
    }

    @Override
    protected boolean act() {
        // Each null check guards a case where level, hero or sprite may not exist yet; the NPC
        // only turns toward the hero while its own cell is in the hero's view.
        if (Dungeon.level != null && Dungeon.level.heroFOV[pos] && Dungeon.hero != null
                && sprite != null) {
            sprite.turnTo( pos , Dungeon.hero.pos );
        }
        return super.act();
    }

    @Override
    public boolean interact( Char c ) {
        sprite.turnTo( pos , c.pos );
        // Characters other than the hero get the default NPC behaviour; only the hero opens the
        // alchemist window.
        if (c != Dungeon.hero) {
            return super.interact( c );
        }

        Sample.INSTANCE.play( Assets.Sounds.CLICK );
        // The window is built through runOnRenderThread so that UI work happens on the render
        // thread rather than during the actor's turn.
        Game.runOnRenderThread( () -> GameScene.show(
                new WndJungleAlchemist( this ) ) );
        return true;
    }

    @Override
    public Notes.Landmark landmark() {
        return Notes.Landmark.JUNGLE_ALCHEMIST;
    }

    /**
     * The landmark note is removed before the presence check, so the journal entry goes away even
     * if the NPC is no longer on the level.
     */
    public void leave( String msgKey ) {
        Notes.remove( landmark() );
        if (Dungeon.level == null || !Dungeon.level.mobs.contains( this )) return;
        // The yell and the leaf burst need a sprite that is attached to the scene; without one the
        // NPC is still destroyed, just silently.
        boolean hasSprite = sprite != null && ((CharSprite)sprite).parent != null;
        if (hasSprite) {
            yell( Messages.get( this, msgKey ) );
            if (Dungeon.level.heroFOV[pos]) {
                CellEmitter.get( pos ).burst( LeafParticle.LEVEL_SPECIFIC, 10 );
            }
        }
        destroy();
        if (hasSprite) {
            sprite.die();
        }
    }

    /**
     * Returns the first alchemist in the current level's mob list, or null when there is no level
     * or no alchemist.
     */
    public static JungleAlchemist find() {
        if (Dungeon.level == null) return null;
        for (Mob m : Dungeon.level.mobs) {
            if (m instanceof JungleAlchemist) return (JungleAlchemist)m;
        }
        return null;
    }

    /**
     * Door cells of any of these four kinds are never chosen for the cauldron.
     */
    private static boolean isDoorTile( int terrain ) {
        return terrain == Terrain.DOOR || terrain == Terrain.OPEN_DOOR
                || terrain == Terrain.LOCKED_DOOR || terrain == Terrain.CRYSTAL_DOOR;
    }

    public void startBrewing() {
        // Once a brew has been given, further calls do nothing, so only one cauldron can ever be
        // placed per run.
        if (Quest.given) return;

        Level level = Dungeon.level;
        ArrayList<Integer> preferred = new ArrayList<>();
        ArrayList<Integer> fallback = new ArrayList<>();
        // Scans the eight neighbours; a cell must be inside the map, walkable, open, empty, not
        // the entrance or exit, not a door and not trapped. Of those, water or item-heap cells go
        // to fallback and all others to preferred.
        for (int n : PathFinder.NEIGHBOURS8) {
            int c = pos + n;
            if (!level.insideMap( c ) || !level.passable[c] || level.solid[c]) continue;
            if (level.pit[c] || Actor.findChar( c ) != null) continue;
            if (c == level.entrance() || c == level.exit()) continue;
            if (isDoorTile( level.map[c] )) continue;
            if (level.traps.get( c ) != null) continue;
            if (level.water[c] || level.heaps.get( c ) != null) fallback.add( c );
            else preferred.add( c );
        }
        // For example, if only a water cell and a heap cell qualify, one of those two is chosen at
        // random; if nothing qualifies, the result is -1.
        int cell = !preferred.isEmpty() ? Random.element( preferred )
                : !fallback.isEmpty() ? Random.element( fallback ) : -1;
        if (cell == -1) {
            // Returning here leaves Quest.given false, so the hero can ask again once a neighbour
            // frees up.
            GLog.w( Messages.get( this, "no_space" ) );
            return;
        }

        AlchemistCauldron pot = new AlchemistCauldron();
        pot.pos = cell;
        GameScene.add( pot );
        level.occupyCell( pot );

        // The quest is marked started only after the cauldron is on the map, and the counter
        // restarts at zero for tick.
        Quest.given = true;
        Quest.elapsed = 0;

        if (Dungeon.hero != null && Dungeon.hero.isAlive()) {
            Buff.affect( Dungeon.hero, BrewGuard.class );
        }

        Bomb bombs = new Bomb();
        bombs.quantity( 2 );
        // The two bombs go into the hero's inventory when collect succeeds; otherwise they are
        // dropped on the hero's cell.
        if (bombs.collect()) {
            GameScene.pickUp( bombs, pos );
            Sample.INSTANCE.play( Assets.Sounds.ITEM );
        } else {
            level.drop( bombs, Dungeon.hero.pos ).sprite.drop();
        }

        yell( Messages.get( this, "start" ) );
        // The hint is formatted with DURATION, so it announces 30 turns.
        GLog.w( Messages.get( this, "start_hint", Quest.DURATION ) );
        Sample.INSTANCE.play( Assets.Sounds.CHALLENGE );
    }

    /**
     * A hero buff that tracks the brew: it stays only while the quest is active, the hero is on
     * the quest depth and a cauldron exists, and it detaches itself on its first act after any of
     * these stops holding.
     */
    public static class BrewGuard extends Buff {

        {
            type = buffType.NEUTRAL;
            announced = false;
        }

        @Override
        public boolean act() {
            if (Quest.active() && Dungeon.depth == Quest.depth && AlchemistCauldron.find() != null) {
                spend( TICK );
                return true;
            }
            detach();
            return true;
        }

        @Override
        public int icon() {
            return 19;
        }

        @Override
        public void tintIcon( Image icon ) {
            icon.hardlight( 0.45f, 1f, 0.55f );
        }

        @Override
        public float iconFadePercent() {
            // Fraction of the brew already elapsed, clamped to 0..1; for example, an elapsed count
            // of 15 gives 15/30 = 0.5.
            return Math.max( 0f, Math.min( 1f, Quest.elapsed / (float)Quest.DURATION ) );
        }

        @Override
        public String iconTextDisplay() {
            return Integer.toString( Quest.turnsLeft() );
        }

        @Override
        public String name() {
            return Messages.get( JungleAlchemist.class, "brewguard_name" );
        }

        @Override
        public String desc() {
            AlchemistCauldron pot = AlchemistCauldron.find();
            int hp = pot != null ? pot.HP : 0;
            // Without a cauldron the description shows 0 out of 50, which falls in the normal
            // grade.
            int ht = pot != null ? pot.HT : 50;
            // at least three quarters of the cauldron's health counts as a perfect brew
            String perf = Messages.get( JungleAlchemist.class,
                    hp * 4 >= ht * 3 ? "brewguard_perfect" : "brewguard_normal" );
            return Messages.get( JungleAlchemist.class, "brewguard_desc",
                    Quest.turnsLeft(), hp, ht, perf );
        }
    }

    /**
     * All quest state is static, so it belongs to the current run rather than to an NPC instance;
     * reset and restoreFromBundle are what clear it between runs and loads.
     */
    public static class Quest {

        /**
         * complete is triggered when elapsed reaches this value; the last wave entry at turn 28
         * comes before it. The table sends ten ordinary mobs plus one champion in total, if each
         * spawn finds a mob and a cell.
         */
        public static final int DURATION = 30;

        // {turn, mob count}; a negative count spawns a single champion
        private static final int[][] WAVES = {
            {2, 1},
            {6, 1},
            {10, 1},
            {13, 2},
            {17, 2},
            {21, -1},
            {25, 2},
            {28, 1},
        };

        /**
         * Set once the NPC is placed; it blocks any further spawn attempt, and depth records the
         * floor it was placed on, which BrewGuard compares with the current depth.
         */
        public static boolean spawned;
        public static int depth;
        public static boolean given;
        public static int elapsed;
        /**
         * completed and failed are end states; active is true only while given is set and neither
         * of these is.
         */
        public static boolean completed;
        public static boolean perfect;
        public static boolean failed;
        public static boolean rewarded;
        /**
         * Number of items the hero may still take from offer; complete sets it to 2 for a perfect
         * brew and 1 otherwise.
         */
        public static int picksLeft;
        public static boolean tasted;
        public static ArrayList<Item> offer = new ArrayList<>();

        private static final String NODE        = "jungle_alchemist";
        private static final String SPAWNED     = "spawned";
        private static final String DEPTH       = "depth";
        private static final String GIVEN       = "given";
        private static final String ELAPSED     = "elapsed";
        private static final String COMPLETED   = "completed";
        private static final String PERFECT     = "perfect";
        private static final String FAILED      = "failed";
        private static final String REWARDED    = "rewarded";
        private static final String PICKS       = "picks_left";
        private static final String TASTED      = "tasted";
        private static final String OFFER       = "offer";

        /**
         * offer gets a new list instead of being cleared, so any list handed out earlier keeps its
         * contents.
         */
        public static void reset() {
            spawned     = false;
            depth       = 0;
            given       = false;
            elapsed     = 0;
            completed   = false;
            perfect     = false;
            failed      = false;
            rewarded    = false;
            picksLeft   = 0;
            tasted      = false;
            offer       = new ArrayList<>();
        }

        /**
         * When the NPC never spawned, only the spawned flag is written; the offer key is left out
         * when the list is empty.
         */
        public static void storeInBundle( Bundle bundle ) {
            Bundle node = new Bundle();
            node.put( SPAWNED, spawned );
            if (spawned) {
                node.put( DEPTH, depth );
                node.put( GIVEN, given );
                node.put( ELAPSED, elapsed );
                node.put( COMPLETED, completed );
                node.put( PERFECT, perfect );
                node.put( FAILED, failed );
                node.put( REWARDED, rewarded );
                node.put( PICKS, picksLeft );
                node.put( TASTED, tasted );
                if (!offer.isEmpty()) node.put( OFFER, offer );
            }
            bundle.put( NODE, node );
        }

        public static void restoreFromBundle( Bundle bundle ) {
            // Resetting first means any key missing from the node, or a missing node, leaves the
            // defaults in place.
            reset();
            Bundle node = bundle.getBundle( NODE );
            if (node.isNull()) return;
            spawned = node.getBoolean( SPAWNED );
            if (spawned) {
                depth       = node.getInt( DEPTH );
                given       = node.getBoolean( GIVEN );
                elapsed     = node.getInt( ELAPSED );
                completed   = node.getBoolean( COMPLETED );
                perfect     = node.getBoolean( PERFECT );
                failed      = node.getBoolean( FAILED );
                rewarded    = node.getBoolean( REWARDED );
                picksLeft   = node.getInt( PICKS );
                tasted      = node.getBoolean( TASTED );
                if (node.contains( OFFER )) {
                    for (Bundlable b : node.getCollection( OFFER )) {
                        offer.add( (Item)b );
                    }
                }
            }
        }

        public static boolean recipeUnlocked() {
            return JungleRecipeTrait.has( Dungeon.hero );
        }

        public static boolean active() {
            return given && !completed && !failed;
        }

        /**
         * Never below zero, even if elapsed overshoots DURATION.
         */
        public static int turnsLeft() {
            return Math.max( 0, DURATION - elapsed );
        }

        public static void spawn( Level level, ArrayList<Room> rooms, Room entranceRoom ) {
            if (spawned) return;
            // The roll only runs on depths 6 to 9 of branch 2, and a failed roll leaves spawned
            // false so a later depth can try again.
            if (Dungeon.branch != 2) return;
            if (Dungeon.depth < 6 || Dungeon.depth > 9) return;
            // Random.Int(10 - depth) is zero with chance 1 in (10 - depth): depth 6 gives 1/4, 7
            // gives 1/3, 8 gives 1/2 and depth 9 always passes.
            if (Random.Int( 10 - Dungeon.depth ) != 0) return;

            JungleAlchemist npc = new JungleAlchemist();
            int pos = -1;
            // Candidate rooms are standard rooms of at least 7 by 7 other than the entrance room,
            // tried in random order.
            ArrayList<Room> big = new ArrayList<>();
            for (Room r : rooms) {
                if (r instanceof StandardRoom && r != entranceRoom
                        && r.width() >= 7 && r.height() >= 7) {
                    big.add( r );
                }
            }
            Random.shuffle( big );
            for (Room r : big) {
                // Each room gets up to 30 tries: its centre first, then random points from
                // r.random(2).
                for (int t = 0; t < 30 && pos == -1; t++) {
                    int c = level.pointToCell( t == 0 ? r.center() : r.random( 2 ) );
                    if (spawnCellOk( level, c )) pos = c;
                }
                if (pos != -1) break;
            }
            if (pos == -1) {
                // If no big room worked, the first suitable neighbour of the entrance is used.
                for (int n : PathFinder.NEIGHBOURS8) {
                    int c = level.entrance() + n;
                    if (spawnCellOk( level, c )) {
                        pos = c;
                        break;
                    }
                }
            }
            // With no valid cell the NPC is not added, and spawned stays false.
            if (pos == -1) return;

            npc.pos = pos;
            // The NPC goes straight into the mob list and is not registered through GameScene.
            level.mobs.add( npc );
            spawned = true;
            depth = Dungeon.depth;
        }

        /**
         * Besides the terrain checks, water is refused here, and occupancy is tested against the
         * level's mob list with findMob.
         */
        private static boolean spawnCellOk( Level level, int c ) {
            return level.insideMap( c )
                    && level.passable[c] && !level.solid[c]
                    && !level.water[c] && !level.pit[c]
                    && c != level.entrance() && c != level.exit()
                    && level.traps.get( c ) == null
                    && level.findMob( c ) == null;
        }

        public static void tick( AlchemistCauldron pot ) {
            // Does nothing unless the quest is active, so ticks after completion or failure change
            // nothing.
            if (!active()) return;
            // elapsed is incremented before the checks, so the first tick reads 1 and the turn-2
            // wave arrives on the second tick.
            elapsed++;

            if (elapsed == 11) GLog.w( Messages.get(JungleAlchemist.class, "phase2") );
            if (elapsed == 21) GLog.n( Messages.get(JungleAlchemist.class, "phase3") );

            for (int[] w : WAVES) {
                if (w[0] != elapsed) continue;
                if (w[1] < 0) {
                    spawnWaveMob( pot, true );
                } else {
                    for (int i = 0; i < w[1]; i++) {
                        spawnWaveMob( pot, false );
                    }
                }
            }

            // complete sets completed, which makes active false and stops further ticks.
            if (elapsed >= DURATION) {
                complete( pot );
            }
        }

        private static void spawnWaveMob( AlchemistCauldron pot, boolean elite ) {
            Level level = Dungeon.level;
            Mob mob = null;
            // Up to ten draws from the level's mob factory, rejecting JungleCroc, StranglerFig and
            // TermiteMound; if all ten fail, this wave member is skipped.
            for (int t = 0; t < 10; t++) {
                Mob m = level.createMob();
                if (m != null && !(m instanceof JungleCroc) && !(m instanceof StranglerFig)
                        && !(m instanceof TermiteMound)) {
                    mob = m;
                    break;
                }
            }
            if (mob == null) return;

            // The path map treats doors as walkable and reaches at most 12 steps from the
            // cauldron, so spawns are reachable from it.
            boolean[] pass = new boolean[level.length()];
            for (int i = 0; i < pass.length; i++)
                pass[i] = level.passable[i] || level.map[i] == Terrain.DOOR || level.map[i] == Terrain.OPEN_DOOR;
            PathFinder.buildDistanceMap( pot.pos, pass, 12 );

            java.util.ArrayList<Integer> far = new java.util.ArrayList<>();
            java.util.ArrayList<Integer> near = new java.util.ArrayList<>();
            java.util.ArrayList<Integer> emergency = new java.util.ArrayList<>();
            for (int c = 0; c < level.length(); c++) {
                int pathDist = PathFinder.distance[c];
                // Cells that are unreachable or more than 12 path steps away are skipped, as are
                // occupied cells and closed cells for a LARGE mob.
                if (pathDist == Integer.MAX_VALUE || pathDist > 12) continue;
                if (!level.passable[c] || level.solid[c] || level.pit[c]) continue;
                if (Actor.findChar( c ) != null) continue;
                if (Char.hasProp( mob, Char.Property.LARGE )
                        && !level.openSpace[c]) continue;
                // d is the level's distance to the cauldron, kept between 2 and 10. For example,
                // an unseen cell at 6 goes to far, the same cell in view goes to near, and a cell
                // at 2 goes to emergency.
                int d = level.distance( c, pot.pos );
                if (d < 2 || d > 10) continue;
                // prefer cells out of the hero's sight, then ones not right next to the cauldron
                if (d >= 4 && d <= 9 && !level.heroFOV[c]) far.add( c );
                else if (d >= 3) near.add( c );
                else emergency.add( c );
            }
            int cell;
            // A later list is used only when all earlier ones are empty; if all three are empty,
            // no mob is spawned.
            if (!far.isEmpty()) cell = Random.element(far);
            else if (!near.isEmpty()) cell = Random.element(near);
            else if (!emergency.isEmpty()) cell = Random.element(emergency);
            else return;

            if (elite) {
                // For a champion wave, one of the six CHAMPIONS classes is chosen with equal
                // chance.
                Class<? extends ChampionEnemy> cls = Random.element( CHAMPIONS );
                Buff.affect( mob, cls );
            }

            mob.pos = cell;
            GameScene.add( mob, 1f );
            ScrollOfTeleportation.appear( mob, cell );
            level.occupyCell( mob );
            // The new mob is aggroed on the cauldron, not on the hero.
            mob.aggro( pot );
        }

        private static final Class<? extends ChampionEnemy>[] CHAMPIONS = new Class[]{
                ChampionEnemy.Blazing.class,
                ChampionEnemy.Projecting.class,
                ChampionEnemy.AntiMagic.class,
                ChampionEnemy.Giant.class,
                ChampionEnemy.Blessed.class,
                ChampionEnemy.Growing.class
        };

        public static final int TASTE_HP = 5;
        public static final int TASTE_SKILL = 2;

        public static void fail() {
            // Calls when the quest is not active do nothing, so failing twice or after completion
            // has no effect.
            if (!active()) return;
            failed = true;
            if (Dungeon.hero != null) Buff.detach( Dungeon.hero, BrewGuard.class );
            GLog.n( Messages.get(JungleAlchemist.class, "failed") );
            JungleAlchemist npc = find();
            // The NPC leaves with the failure farewell, which also removes its journal landmark.
            if (npc != null) npc.leave( "farewell_fail" );
        }

        public static void rollOffer() {
            offer = new ArrayList<>();
            // The pool holds every enhanced potion class except strength. After a shuffle, up to
            // the first three are instantiated, so fewer appear if the pool is small or an
            // instance comes back null.
            ArrayList<Class<? extends EnhancedPotion>> pool = new ArrayList<>(EnhancedPotion.regToEnh.values());
            pool.remove( EnhancedPotionOfStrength.class );
            Random.shuffle( pool );
            for (int i = 0; i < 3 && i < pool.size(); i++) {
                Potion p = Reflection.newInstance( pool.get( i ) );
                if (p != null) offer.add( p );
            }
        }

        public static void takeOffer( Item item ) {
            // The pick is counted even if the item was not in the list.
            offer.remove( item );
            picksLeft--;
            // Example: a perfect brew starts with 2 picks; after the first pick 1 is left, and
            // after the second picksLeft is 0, so rewarded is set and the rest of the offer is
            // discarded.
            if (picksLeft <= 0 || offer.isEmpty()) {
                rewarded = true;
                offer = new ArrayList<>();
            }
        }

        public static void taste( Hero hero ) {
            // tasted is set before the roll. Each of the three outcomes has a 1 in 3 chance: +5
            // maximum HP through HTBoost, +2 attack skill, or +2 defence skill.
            tasted = true;
            int v = 2;
            switch (Random.Int( 3 ) ) {
                case 0:
                    hero.HTBoost += 5;
                    // updateHT(true) applies the larger HTBoost to the hero's maximum health.
                    hero.updateHT( true );
                    hero.sprite.showStatusWithIcon( CharSprite.POSITIVE, Integer.toString( 5 ), FloatingText.HEALING );
                    GLog.p( Messages.get(JungleAlchemist.class, "taste_hp", 5 ) );
                    break;
                case 1:
                    hero.boostAttackSkill( v );
                    hero.sprite.showStatus( CharSprite.POSITIVE,  "+" + v );
                    GLog.p( Messages.get(JungleAlchemist.class, "taste_atk", v ) );
                    break;
                default:
                    hero.boostDefenseSkill( v );
                    hero.sprite.showStatus( CharSprite.POSITIVE,  "+" + v );
                    GLog.p( Messages.get(JungleAlchemist.class, "taste_def", v ) );
                    break;
            }
            com.watabou.noosa.audio.Sample.INSTANCE.play( Assets.Sounds.DRINK );
        }

        private static void complete( AlchemistCauldron pot ) {
            completed = true;
            // Integer form of HP/HT >= 3/4 with no rounding; with HT 50, an HP of 38 gives 152 >=
            // 150 and is perfect, while 37 gives 148 and is not.
            perfect = pot.HP * 4 >= pot.HT * 3;
            picksLeft = perfect ? 2 : 1;
            // The offer is rolled at completion, so it is ready when the hero next speaks to the
            // alchemist.
            rollOffer();
            if (Dungeon.hero != null) Buff.detach( Dungeon.hero, BrewGuard.class );
            JungleRecipeTrait trait = new JungleRecipeTrait();
            // The trait's pop and message appear only when addTrait returns true.
            if (Trait.addTrait( Dungeon.hero, trait )) {
                trait.pop( Dungeon.hero );
                GLog.p( Messages.get(JungleAlchemist.class, "trait_gained", trait.name() ) );
            }
            pot.finish();
            JungleAlchemist npc = find();
            if (npc != null) npc.yell( Messages.get(JungleAlchemist.class, "done") );
            GLog.p( Messages.get(JungleAlchemist.class, perfect ? "complete_perfect" : "complete") );
            com.watabou.noosa.audio.Sample.INSTANCE.play( Assets.Sounds.LEVELUP );
        }
    }
}
