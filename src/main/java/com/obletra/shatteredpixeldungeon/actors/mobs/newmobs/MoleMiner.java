/*
 * A miniboss mole that, when next to its enemy with no cooldown running, drops a timed bomb on its
 * own cell and then runs from it. Each act() walks a priority chain: flee any nearby live bomb,
 * retreat while the plant cooldown lasts, and otherwise hunt through the parent Mob logic, which
 * reaches canAttack, doAttack and plantBomb. A bomb is a MoleBombItem lying in a heap, linked both
 * ways to a MinerBomb actor that counts down and then blasts the 3x3 block around it. The static
 * ACTIVE_BOMBS list of bomb cells is shared by every miner; MinerBomb adds its cell when created
 * or restored and removes it when it explodes. An explosion also clears activeBombCell on any
 * miner holding that cell.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dread;
import com.obletra.shatteredpixeldungeon.actors.buffs.Terror;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRanger;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.TargetedCell;
import com.obletra.shatteredpixeldungeon.effects.particles.BlastParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.SmokeParticle;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.items.Gold;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.MoleMinerSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class MoleMiner extends Mob {

    {
        spriteClass = MoleMinerSprite.class;
        HT = 8; HP = HT;
        defenseSkill = 2;
        baseSpeed = 2f;
        EXP = 2;
        maxLvl = 7;
        mobDamageType = "BLUNT_TYPE";
        setElementalResistance("BLUNT_TYPE", 0.3f);
        setElementalResistance("CHOP_TYPE", -0.3f);
        setElementalResistance("FIRE_ELEMENT", -0.5f);
        setElementalResistance("ICE_ELEMENT", -0.3f);
        setElementalResistance("ELECTRICITY_ELEMENT", 0.5f);
        setElementalResistance("CORROSION_ELEMENT", 0.0f);
        setElementalResistance("LIGHT_ELEMENT", -0.5f);

        properties.add(Property.MINIBOSS);
    }
    /**
     * Cells of bombs that have not yet exploded. It is static, so every miner sees every bomb. The
     * entries are Integers, so removal must go by value. It is not saved by MoleMiner's bundle and
     * is rebuilt from MinerBomb.restoreFromBundle.
     */
    public static final ArrayList<Integer> ACTIVE_BOMBS = new ArrayList<>();

    /**
     * Reset to false at the start of each act and set by moveSprite, so it records whether the
     * current turn included an animated move. It is saved with the mob.
     */
    private boolean recentlyMoved = false;
    /**
     * Turns left before another bomb may be planted. plantBomb sets 3 and act decrements before
     * the check, so the trace is 3→2 (retreat), 2→1 (retreat), 1→0 (hunt and may plant again).
     */
    private int bombCooldown = 0;
    /**
     * Cell of the bomb this miner planted, or -1. explode resets it through clearActiveBomb on
     * each miner whose value matches the exploded cell.
     */
    private int activeBombCell = -1;

    private static final String RECENTLY_MOVED = "recently_moved";
    private static final String BOMB_COOLDOWN = "bomb_cooldown";
    private static final String ACTIVE_BOMB_CELL = "active_bomb_cell";

    @Override
    public int attackSkill(Char target) { return 10; }

    @Override
    public int drRoll() {
        // Adds 0 to 1 extra armour on top of the parent's roll.
        return super.drRoll() + Random.NormalIntRange(0, 1);
    }

    @Override
    public int damageRoll() {
        return Random.NormalIntRange( 2, 5 );
    }

    @Override
    protected Char chooseEnemy() {

        // Returns null until both the level and the hero exist. Otherwise fieldOfView is sized to
        // the level before the parent's choice runs, and the living hero is the fallback whenever
        // the parent finds nobody alive.
        if (Dungeon.level == null || Dungeon.hero == null) {
            return null;
        }

        if (this.fieldOfView == null || this.fieldOfView.length != Dungeon.level.length()) {
            this.fieldOfView = new boolean[Dungeon.level.length()];
            Dungeon.level.updateFieldOfView(this, this.fieldOfView);
        }

        if (fieldOfView == null) {
            return Dungeon.hero.isAlive() ? Dungeon.hero : null;
        }


        Char enemy = super.chooseEnemy();


        if (enemy != null && enemy.isAlive()) {
            return enemy;
        }


        return Dungeon.hero.isAlive() ? Dungeon.hero : null;
    }



    @Override
    protected boolean act() {

        // ============ Initialize Sight ============
        if (Dungeon.level != null && (this.fieldOfView == null || this.fieldOfView.length != Dungeon.level.length())) {
            this.fieldOfView = new boolean[Dungeon.level.length()];
        }
        if (Dungeon.level != null && this.fieldOfView != null) {
            Dungeon.level.updateFieldOfView(this, this.fieldOfView);
        }

        // ============ Paralysis Check ============
        if (paralysed > 0) {
            enemySeen = false;
            spend(TICK);
            return true;
        }


        // alerted is cleared here and restored only just before super.act. The early-return
        // branches below therefore consume the alert after showing it, while the hunting path
        // hands it on to the parent.
        boolean justAlerted = alerted;
        alerted = false;


        if (sprite != null) {
            if (justAlerted) {
                sprite.showAlert();
            } else {
                sprite.hideAlert();
                sprite.hideLost();
            }
        }

        // ============ Tick Cooldown ============
        recentlyMoved = false;
        if (bombCooldown > 0) bombCooldown--;

        // ============ Ensure we have a target enemy ============
        if (enemy == null || !enemy.isAlive()) {
            enemy = chooseEnemy();
        }

        // ============ P0: Flee from any active bomb first ============
        int dangerBomb = -1;
        // The miner's own planted bomb takes precedence. Otherwise the first shared cell within 2
        // tiles that still holds an unexploded bomb is used.
        if (activeBombCell != -1) {
            dangerBomb = activeBombCell;
        } else {
            for (int bp : ACTIVE_BOMBS) {
                if (Dungeon.level != null && Dungeon.level.distance(pos, bp) <= 2 && hasLiveBomb(bp)) {
                    dangerBomb = bp;
                    break;
                }
            }
        }

        // When activeBombCell is set but 3 or more tiles away, no flight happens, even if some
        // other bomb is closer.
        if (dangerBomb != -1 && Dungeon.level != null && Dungeon.level.distance(pos, dangerBomb) <= 2) {
            state = FLEEING;
            int oldPos = pos;
            if (fleeFrom(dangerBomb)) {
                spend(1f / speed());
                return moveSprite(oldPos, pos);
            } else {
                // When cornered, it strikes an adjacent enemy only if it is not right next to the
                // bomb (distance exactly 2 here). super.doAttack is called directly, skipping this
                // class's doAttack, so no second bomb is planted; otherwise it waits a turn.
                if (Dungeon.level != null && Dungeon.level.distance(pos, dangerBomb) > 1 && enemy != null && Dungeon.level.adjacent(pos, enemy.pos)) {
                    return super.doAttack(enemy);
                } else {
                    spend(TICK);
                    return true;
                }
            }
        }

        // ============ P1: If we planted a bomb recently, retreat (do not melee) ============
        if (bombCooldown > 0) {

            // During the cooldown it runs only from an enemy within 2 tiles. If that enemy is
            // farther away or the flight fails, it waits, and it never melees or plants in this
            // phase.
            if (enemy != null && Dungeon.level != null && Dungeon.level.distance(pos, enemy.pos) <= 2) {
                state = FLEEING;
                int oldPos = pos;
                if (fleeFrom(enemy.pos)) {
                    spend(1f / speed());
                    return moveSprite(oldPos, pos);
                }
            }
            spend(TICK);
            return true;
        }

        // ============ P2 & P3: Existing Fear (Terror / Dread) behaviors ============
        if (buff(Terror.class) != null || buff(Dread.class) != null) {
            // Let parent handle fleeing due to terror / dread
        } else {
            state = HUNTING;
            if (enemy != null) target = enemy.pos;
        }

        alerted = justAlerted;
        return super.act();
    }

    /**
     * Returns true only after actually stepping with move(). The caller then spends the move time
     * and animates. It returns false when rooted, when there is no level, or when no neighbour
     * qualifies.
     */
    private boolean fleeFrom(int fromPos) {

        if (rooted || Dungeon.level == null) return false;


        // While standing on the cell it must flee, every neighbour is the same distance from that
        // cell. It therefore picks the free passable neighbour farthest from the enemy, or from
        // the hero. With neither, d is 1 for all and the first free cell in NEIGHBOURS8 order
        // wins.
        if (pos == fromPos) {
            int bestCell = -1;
            int maxDist = -1;
            Char enemy = this.enemy != null ? this.enemy : Dungeon.hero;

            for (int n : PathFinder.NEIGHBOURS8) {
                int c = pos + n;
                if (c >= 0 && c < Dungeon.level.length() && Dungeon.level.passable[c] && Actor.findChar(c) == null) {

                    int d = enemy != null ? Dungeon.level.distance(c, enemy.pos) : 1;
                    if (d > maxDist) {
                        maxDist = d;
                        bestCell = c;
                    }
                }
            }
            if (bestCell != -1) {
                move(bestCell);
                return true;
            }
            return false;
        }


        // The parent's getFurther is tried first; the loops below are fallbacks.
        if (getFurther(fromPos)) return true;

        int bestCell = -1;
        int curDist = Dungeon.level.distance(pos, fromPos);
        // maxDist starts at curDist, so only strictly farther cells win here: at distance 1 from
        // the bomb, a free neighbour at distance 2 is chosen.
        int maxDist = curDist;

        for (int n : PathFinder.NEIGHBOURS8) {
            int c = pos + n;
            if (c >= 0 && c < Dungeon.level.length() && Dungeon.level.passable[c] && Actor.findChar(c) == null) {
                int d = Dungeon.level.distance(c, fromPos);
                if (d > maxDist) {
                    maxDist = d;
                    bestCell = c;
                }
            }
        }
        if (bestCell != -1) {
            move(bestCell);
            return true;
        }


        // Last resort is the first free neighbour that is not closer, a sidestep. From distance 1
        // this can be another cell still at distance 1.
        for (int n : PathFinder.NEIGHBOURS8) {
            int c = pos + n;
            if (c >= 0 && c < Dungeon.level.length() && Dungeon.level.passable[c] && Actor.findChar(c) == null) {
                int d = Dungeon.level.distance(c, fromPos);
                if (d >= curDist) {
                    move(c);
                    return true;
                }
            }
        }
        return false;
    }



    @Override
    public boolean moveSprite(int from, int to) {
        // Every animated move marks recentlyMoved, including the flight moves from act and
        // plantBomb.
        recentlyMoved = true;
        return super.moveSprite(from, to);
    }


    @Override
    protected boolean canAttack(Char enemy) {
        if (enemy == null || Dungeon.level == null) return false;
        // While a bomb is ready, adjacency alone allows the attack even when FLEEING, so the
        // parent's attack path reaches doAttack and plants. While the cooldown runs, fleeing
        // blocks it.
        if (bombCooldown <= 0) {
            // always allow planting
            return Dungeon.level.adjacent(pos, enemy.pos);
        }

        return state != FLEEING && Dungeon.level.adjacent(pos, enemy.pos);
    }


    @Override
    protected boolean doAttack(Char enemy) {

        // Planting replaces the melee blow while a bomb is ready. It returns true because
        // plantBomb spends its own time.
        if (bombCooldown <= 0) {
            plantBomb();
            return true;
        }

        // Otherwise perform normal melee attack
        return super.doAttack(enemy);
    }

    private void plantBomb() {
        // Item and actor are linked both ways before the drop so that hasLiveBomb and explode can
        // reach the fuse through the heap. The actor's first act comes 1 unit later: its timer
        // goes 2→1, showing "1...", then reaches 0 and explodes. "2..." shown here therefore opens
        // the countdown.
        bombCooldown = 3;
        int bombPos = pos;
        activeBombCell = bombPos;

        if (sprite != null) sprite.turnTo(pos, enemy != null ? enemy.pos : bombPos);

        MoleBombItem bombItem = new MoleBombItem();
        MinerBomb bomb = new MinerBomb(bombPos, bombItem);
        bombItem.fuse = bomb;

        Heap heap = Dungeon.level.drop(bombItem, bombPos);
        if (heap != null && heap.sprite != null) heap.sprite.drop(bombPos);

        Actor.addDelayed(bomb, 1f);

        // Sound, particles and the red 3x3 outline only appear when the hero can see the bomb
        // cell.
        if (Dungeon.level.heroFOV[bombPos]) {
            Sample.INSTANCE.play("fpd/mp3/mobs/forest/fm_miner_fuse.mp3", 0.95f, Random.Float(0.96f, 1.04f));
            CellEmitter.center(bombPos).burst(SmokeParticle.FACTORY, 2);
            CellEmitter.center(bombPos).burst(FlameParticle.FACTORY, 2);
            PointF p = DungeonTilemap.raisedTileCenterToWorld(bombPos);
            FloatingText.show(p.x, p.y, bombPos, "2...", 0xFF8800);
            // NEIGHBOURS9 is the bomb cell plus its eight neighbours, the same block that explode
            // hits. The bounds check skips offsets that fall outside the level array.
            for (int i : PathFinder.NEIGHBOURS9) {
                int c = bombPos + i;
                if (c >= 0 && c < Dungeon.level.length()) {
                    if (Dungeon.level.heroFOV[c]) {
                        GameScene.effect(new TargetedCell(c, 0xFF7700));
                    }
                }
            }
        }

        // Immediately flee from the planted bomb (ALWAYS move if possible)
        state = FLEEING;
        // Right after planting, pos equals bombPos, so fleeFrom takes its first branch and moves
        // away from the enemy. If it is stuck, attackDelay is charged so the turn still costs
        // time.
        int oldPos = pos;
        if (fleeFrom(bombPos)) {
            spend(1f / speed());
            moveSprite(oldPos, pos);
        } else {
            spend(attackDelay());
        }
    }

    public void clearActiveBomb() {
        activeBombCell = -1;
    }

    /**
     * True only when the heap at the cell holds a MoleBombItem whose fuse has not exploded; a
     * missing heap gives false. It needs Dungeon.level to be set.
     */
    private static boolean hasLiveBomb(int cell) {
        Heap h = Dungeon.level.heaps.get(cell);
        if (h == null) return false;
        for (Item it : h.items) {
            if (it instanceof MoleBombItem bomb && bomb.fuse != null && !bomb.fuse.exploded) return true;
        }
        return false;
    }


    /**
     * Floor item standing for a planted bomb. It saves its fuse with it, so the countdown survives
     * a save and load.
     */
    public static class MoleBombItem extends Item {
        public MinerBomb fuse;

        public MoleBombItem() {
            image = ItemSpriteSheet.BOMB;
            unique = true;
            stackable = false;
        }

        private static final String FUSE = "fuse";

        @Override
        public void storeInBundle(Bundle bundle) {
            super.storeInBundle(bundle);
            bundle.put(FUSE, fuse);
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
            super.restoreFromBundle(bundle);
            if (bundle.contains(FUSE)) {
                // Restoring the fuse runs MinerBomb.restoreFromBundle, which re-registers its
                // cell. The back link and Actor.add then resume the countdown; a fuse saved as
                // exploded just removes itself on its first act.
                fuse = (MinerBomb) bundle.get(FUSE);
                if (fuse != null) {
                    fuse.item = this;
                    Actor.add(fuse);
                }
            }
        }

        @Override
        public boolean doPickUp(Hero hero, int pos) {
            GLog.w(Messages.get(this, "cant_pickup"));
            return false;
        }

        @Override
        public ItemSprite.Glowing glowing() {
            return new ItemSprite.Glowing(0xFF2200, 0.6f);
        }

        @Override
        public Emitter emitter() {
            // Flames pour continuously at a 0.45 interval, with the emitter placed at a fixed
            // offset instead of filling the sprite.
            Emitter emitter = new Emitter() {
                @Override
                public void pos(Visual owner) {
                    super.pos(owner);
                    x = 7.5f;
                    y = 2.5f;
                }
            };
            emitter.fillTarget = false;
            emitter.pour(FlameParticle.FACTORY, 0.45f);
            return emitter;
        }
    }


    /**
     * Countdown actor for one bomb. It shares the exploded flag with its item through the fuse
     * link.
     */
    public static class MinerBomb extends Actor implements Bundlable, DamageType {
        {
            actPriority = 0;
        }

        /**
         * The no-argument form lets the bundle recreate the actor before restoreFromBundle fills
         * its fields.
         */
        public MinerBomb() {
            super();
        }

        public MinerBomb(int pos, MoleBombItem item) {
            this();
            bombPos = pos;
            this.item = item;
            this.timer = 2;
            // The contains check keeps at most one entry per cell.
            if (!ACTIVE_BOMBS.contains(pos)) ACTIVE_BOMBS.add(pos);
        }

        private int bombPos;
        private int timer = 2;
        /**
         * This field is not bundled; MoleBombItem.restoreFromBundle sets it back after a load.
         */
        private MoleBombItem item;
        /**
         * Guards against double detonation, both from chain explosions and from an act on an actor
         * that has already exploded.
         */
        private boolean exploded = false;

        private static final String BOMB_POS = "bomb_pos";
        private static final String TIMER = "timer";
        private static final String EXPLODED = "exploded";

        /**
         * The bomb is passed as the damage source, so blast damage is BLUNT, like the miner's own
         * mobDamageType.
         */
        @Override
        public String getDamageType() {
            return "BLUNT_TYPE";
        }

        @Override
        public void storeInBundle(Bundle bundle) {
            super.storeInBundle(bundle);
            bundle.put(BOMB_POS, bombPos);
            bundle.put(TIMER, timer);
            bundle.put(EXPLODED, exploded);
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
            super.restoreFromBundle(bundle);
            bombPos = bundle.getInt(BOMB_POS);
            timer = bundle.getInt(TIMER);
            exploded = bundle.getBoolean(EXPLODED);
            // Rebuilds the static list on load, since the list itself is never saved.
            if (!exploded && !ACTIVE_BOMBS.contains(bombPos)) {
                ACTIVE_BOMBS.add(bombPos);
            }
        }

        @Override
        protected boolean act() {
            if (exploded) {
                Actor.remove(this);
                return true;
            }

            // From a full timer: the first act goes 2→1, shows "1..." and spends a tick; the next
            // act reaches 0 and explodes. A restored timer continues from its saved value.
            timer--;

            if (timer > 0) {
                if (Dungeon.level != null && Dungeon.level.heroFOV[bombPos]) {
                    Sample.INSTANCE.play("fpd/mp3/mobs/forest/fm_miner_fuse.mp3", 0.85f, Random.Float(1.02f, 1.1f));
                    CellEmitter.center(bombPos).burst(SmokeParticle.FACTORY, 2);
                    CellEmitter.center(bombPos).burst(FlameParticle.FACTORY, 2);
                    PointF p = DungeonTilemap.raisedTileCenterToWorld(bombPos);
                    FloatingText.show(p.x, p.y, bombPos, timer + "...", 0xFF8800);
                    for (int i : PathFinder.NEIGHBOURS9) {
                        int c = bombPos + i;
                        if (c >= 0 && c < Dungeon.level.length()) {
                            if (Dungeon.level.heroFOV[c]) {
                                GameScene.effect(new TargetedCell(c, 0xFF0000));
                            }
                        }
                    }
                }
                spend(TICK);
                return true;
            } else {
                explode();
                return true;
            }
        }



        /**
         * Runs only once per bomb. The order is: effects; damage and terrain destruction for the
         * nine cells; removal of bomb items at the centre; chain detonation of neighbours;
         * deregistering the cell; clearing miners' activeBombCell; removing the actor.
         */
        public void explode() {
            if (exploded) return;
            exploded = true;
            if (Dungeon.level != null) {
                // The blast sound plays whether or not it is seen. The camera shake and large
                // burst need the hero to see the centre cell.
                Sample.INSTANCE.play("fpd/mp3/mobs/forest/fm_miner_blast.mp3", 1f, Random.Float(0.96f, 1.04f));
                if (Dungeon.level.heroFOV[bombPos]) {
                    Camera.main.shake(3, 0.3f);
                    CellEmitter.center(bombPos).burst(BlastParticle.FACTORY, 24);
                    CellEmitter.center(bombPos).burst(SmokeParticle.FACTORY, 15);
                    CellEmitter.center(bombPos).burst(Speck.factory(8), 8);
                }

                boolean terrainAffected = false;
                for (int i : PathFinder.NEIGHBOURS9) {
                    int c = bombPos + i;
                    if (c >= 0 && c < Dungeon.level.length()) {
                        if (Dungeon.level.heroFOV[c]) {
                            CellEmitter.center(c).burst(BlastParticle.FACTORY, 3);
                            CellEmitter.center(c).burst(SmokeParticle.FACTORY, 2);
                        }

                        // ============ Hit heroes / mobs inside the explosion ============
                        Char target = Actor.findChar(c);
                        if (target != null) {
                            // Hits any Char in the block, including miners. Example: a roll of 18
                            // against a drRoll of 3 deals 15, and armour at or above the roll
                            // deals nothing.
                            int dmg = Random.NormalIntRange(14, 24);
                            dmg -= target.drRoll();
                            if (dmg > 0) {
                                target.damage(dmg, this);
                                // A hero killed by the blast ends the run with MoleMiner as the
                                // cause.
                                if (target == Dungeon.hero && !target.isAlive()) {
                                    Dungeon.fail(MoleMiner.class);
                                }
                            }
                        }

                        // Every in-bounds cell is passed to destroy, occupied or not. The single
                        // observe afterwards refreshes visibility over the changed terrain.
                        Dungeon.level.destroy(c);
                        terrainAffected = true;
                    }
                }
                if (terrainAffected) Dungeon.observe();

                com.obletra.shatteredpixeldungeon.items.Heap h = Dungeon.level.heaps.get(bombPos);
                if (h != null) {
                    boolean removed = false;
                    // Looping over an array copy lets bomb items be removed from h.items inside
                    // the loop.
                    for (com.obletra.shatteredpixeldungeon.items.Item it : h.items.toArray(new com.obletra.shatteredpixeldungeon.items.Item[0])) {
                        if (it instanceof MoleBombItem) {
                            h.items.remove(it);
                            removed = true;
                        }
                    }
                    if (removed) {
                        // An emptied heap is destroyed; otherwise its sprite is refreshed to show
                        // what remains.
                        if (h.isEmpty()) h.destroy();
                        else if (h.sprite != null) h.sprite.view(h).place(h.pos);
                    }
                }



                // Bombs in the eight surrounding cells go off at once, recursively. Since exploded
                // was set at the top, a neighbour's chain cannot detonate this bomb again.
                for (int i : PathFinder.NEIGHBOURS9) {
                    int c = bombPos + i;
                    if (c == bombPos) continue;
                    if (c >= 0 && c < Dungeon.level.length()) {
                        com.obletra.shatteredpixeldungeon.items.Heap nh = Dungeon.level.heaps.get(c);
                        if (nh != null) {
                            for (com.obletra.shatteredpixeldungeon.items.Item it : nh.items.toArray(new com.obletra.shatteredpixeldungeon.items.Item[0])) {
                                if (it instanceof MoleBombItem) {
                                    MoleBombItem bi = (MoleBombItem) it;
                                    if (bi.fuse != null && !bi.fuse.exploded) bi.fuse.explode();
                                }
                            }
                        }
                    }
                }


                // Integer.valueOf selects List.remove(Object), so the cell value is removed rather
                // than the element at index bombPos.
                ACTIVE_BOMBS.remove(Integer.valueOf(bombPos));


                // Any miner that planted at this cell stops treating it as its own danger.
                if (Dungeon.level.mobs != null) {
                    for (Mob m : Dungeon.level.mobs) {
                        if (m instanceof MoleMiner) {
                            MoleMiner mm = (MoleMiner) m;
                            if (mm.activeBombCell == bombPos) mm.clearActiveBomb();
                        }
                    }
                }
            }
            Actor.remove(this);
        }
    }

    @Override
    public void die(Object cause) {
        // Loot is dropped after the parent's death handling: a 50% chance of 10 to 35 gold at the
        // death cell.
        super.die(cause);

        if (Dungeon.level != null && Random.Float() < 0.5f) {
            Heap h = Dungeon.level.drop(new Gold(Random.IntRange(10, 35)), pos);
            if (h != null && h.sprite != null) h.sprite.drop();
        }

        // 通知任务系统
        ForestRanger.Quest.moleKilled(this);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        // Only per-miner fields are saved here; the bombs save their own state through their
        // items.
        super.storeInBundle(bundle);
        bundle.put(RECENTLY_MOVED, recentlyMoved);
        bundle.put(BOMB_COOLDOWN, bombCooldown);
        bundle.put(ACTIVE_BOMB_CELL, activeBombCell);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        recentlyMoved = bundle.getBoolean(RECENTLY_MOVED);
        bombCooldown = bundle.getInt(BOMB_COOLDOWN);
        activeBombCell = bundle.getInt(ACTIVE_BOMB_CELL);
    }
}
