/*
 * Runs a three-step wire skill for the hero. layThread traces a line of up to six cells from the
 * hero along a ray. fireNeedle then pierces each enemy on that line once, and the hero too if
 * standing on it. executeDash slashes the line again and moves the hero to a landing cell at or
 * near the wire's end. The stage field decides which step may run next, and wireDepth/wireBranch
 * tie the wire to the level it was laid on so stale wires get retracted. Each step pays from a
 * sand meter kept here when STRIDER_T3_3 is trained, or else handled by DustChargeBuff.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.DustGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ChandelierSpider;
import com.obletra.shatteredpixeldungeon.effects.skillfx.CrochetNeedleFx;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.traits.DustManipulationTrait;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewMissilesSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.ActionIndicator;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * User-cast crochet wire controller for Dust Strider.
 *
 * <p>Flow:
 * lay thread (turn N) -> fire needle (turn N+1) -> slash/dash (turn N+2+).</p>
 *
 * <p>Wire switching: laying a new thread while one is active auto-retracts the old one.</p>
 */
public class CrochetStriderBuff extends Buff implements ActionIndicator.Action {

    /**
     * Cap of the independent pool; dustSand, setIndependentSand, gainSand and the regen in act all
     * clamp to it.
     */
    public static final int MAX_SAND = 240;
    /**
     * Full price of laying a thread; layThread lowers it by EMPTY_LINE_DISCOUNT (60 - 20 = 40)
     * when STRIDER_T3_3 has 3+ points and the line crosses no enemy.
     */
    public static final int COST_THREAD = 60;
    public static final int COST_NEEDLE = 20;
    public static final int COST_DASH = 10;
    public static final int EMPTY_LINE_DISCOUNT = 20;
    /**
     * Sand returned by grantKillRewards per kill made by needle or dash, only with 2+ points in
     * STRIDER_T3_3.
     */
    public static final int KILL_REFUND_SAND = 30;

    /**
     * Counted in steps after the hero's own cell, so a wire holds at most 7 cells including its
     * origin.
     */
    public static final int MAX_WIRE_RANGE = 6;

    /**
     * IDLE means no wire; THREAD_LAID allows fireNeedle; NEEDLE_LODGED allows executeDash, after
     * which the stage returns to IDLE.
     */
    public enum Stage {
        IDLE,
        THREAD_LAID,
        NEEDLE_LODGED
    }

    /**
     * Together with startCell, endCell and lineCells this describes the wire; every reset sets
     * them back to IDLE, -1, -1 and an empty array together.
     */
    private Stage stage;
    private int startCell;
    private int endCell;
    /**
     * Ordered cells from the origin (index 0) to endCell; the needle and dash walk it from index 1
     * so the origin cell is never struck.
     */
    private int[] lineCells;
    /**
     * Solid cells the ray crossed when the thread was laid; it is saved and restored with the rest
     * of the wire.
     */
    private int[] wallCells;
    /**
     * Level the wire was laid on; compared with Dungeon.depth/branch before the needle, before the
     * dash, in act and in fx, and a mismatch retracts or hides the wire.
     */
    private int wireDepth;
    private int wireBranch;

    /** Independent-pool mode (T3-3 unlocked): sand meter owned by this buff. */
    private float independentSand;

    /**
     * Runtime-only visual and launch state, left out of storeInBundle; fx recreates the wire
     * visuals after a load.
     */
    private transient CrochetNeedleFx activeThreadFx;
    private transient CrochetNeedleFx activeNeedleFx;
    /**
     * True between the animated needle launch and its finishTurn callback; while set, layThread,
     * fireNeedle, retractWire and doAction all do nothing, so the wire cannot change under the
     * animation.
     */
    private transient boolean needleLaunchInFlight;
    /**
     * Starts at -1, which dustSand never returns, so the first act always pushes a quickslot
     * refresh.
     */
    private transient int lastObservedSand;

    /**
     * Bundle keys; renaming one makes older saves load without that value and fall back to the
     * defaults in restoreFromBundle.
     */
    private static final String STAGE_KEY = "crochet_stage";
    private static final String START_CELL = "crochet_start";
    private static final String END_CELL = "crochet_end";
    private static final String LINE_CELLS = "crochet_line";
    private static final String WALL_CELLS = "crochet_walls";
    private static final String WIRE_DEPTH = "crochet_depth";
    private static final String WIRE_BRANCH = "wire_branch";
    private static final String IND_SAND = "crochet_ind_sand";

    {
        // The buff survives the hero's revival, and a new instance starts idle with a full
        // independent pool.
        type = Buff.buffType.POSITIVE;
        revivePersists = true;

        stage = Stage.IDLE;
        startCell = -1;
        endCell = -1;
        lineCells = new int[0];
        wallCells = new int[0];
        wireDepth = -1;
        wireBranch = 0;
        independentSand = MAX_SAND;
        activeThreadFx = null;
        activeNeedleFx = null;
        needleLaunchInFlight = false;
        lastObservedSand = -1;
    }

    /**
     * Returns the hero's existing buff, or attaches a new one, so callers never create a second
     * copy.
     */
    public static CrochetStriderBuff getOrAttach(Hero hero) {
        if (hero == null) return null;
        CrochetStriderBuff b = hero.buff(CrochetStriderBuff.class);
        if (b == null) b = Buff.affect(hero, CrochetStriderBuff.class);
        return b;
    }

    /**
     * Sand and talent reads go through here; if the target is not a Hero, every sand query returns
     * 0 or false.
     */
    private Hero ownerHero() {
        return target instanceof Hero ? (Hero) target : null;
    }

    public Stage stage() {
        return stage;
    }

    public boolean hasActiveWire() {
        return stage == Stage.THREAD_LAID || stage == Stage.NEEDLE_LODGED;
    }

    /**
     * Whether the active wire was created on the hero's current depth/branch.
     * Defensive guard against stale wire state carrying across level transitions.
     */
    public boolean hasActiveWireOnCurrentLevel() {
        return hasActiveWire() && wireDepth == Dungeon.depth && wireBranch == Dungeon.branch;
    }

    public int startCell() {
        return startCell;
    }

    public int endCell() {
        return endCell;
    }

    /**
     * Hands out a copy, so callers cannot edit the wire's cells in place.
     */
    public int[] lineCells() {
        return lineCells.clone();
    }

    /**
     * Whether this hero currently uses the independent sand pool (T3-3 unlocked).
     * When false, reads/mutations are delegated to {@link DustChargeBuff} (T3-3 lost).
     */
    public boolean usesIndependentPool() {
        // Decided fresh on each call from the talent points, so losing the talent switches every
        // sand method back to DustChargeBuff at once, while the stored independent value stays as
        // it was.
        Hero h = ownerHero();
        return h != null && h.pointsInTalent(Talent.STRIDER_T3_3) >= 1;
    }

    public int dustSand() {
        Hero h = ownerHero();
        if (h == null) return 0;
        if (usesIndependentPool()) {
            // Floors the float pool and clamps it, e.g. 59.7 reads as 59, which is then too little
            // for a 60-sand thread.
            return Math.max(0, Math.min(MAX_SAND, (int) Math.floor(independentSand)));
        }
        DustChargeBuff dust = DustChargeBuff.getOrAttach(h);
        return dust != null ? dust.availableDustSand() : 0;
    }

    /**
     * Sets the independent sand pool, clamped to [0, MAX_SAND].
     */
    public void setIndependentSand(float sand) {
        // Refreshes the quickslot and buff bar so the shown meter matches the new value right
        // away.
        independentSand = Math.max(0f, Math.min((float) MAX_SAND, sand));
        Item.updateQuickslot();
        BuffIndicator.refreshHero();
    }

    /**
     * Capture the current shared sand pool when T3-3 is newly unlocked.
     * After this, Needle/Dash costs stop affecting DustChargeBuff.
     */
    public void onIndependentPoolUnlocked() {
        Hero h = ownerHero();
        if (h != null) {
            DustChargeBuff dust = h.buff(DustChargeBuff.class);
            if (dust != null) {
                // Takes the larger of the two values, so unlocking never lowers a pool that is
                // already fuller than the shared one.
                independentSand = Math.max(independentSand, dust.availableDustSand());
            }
        }
        Item.updateQuickslot();
        BuffIndicator.refreshHero();
    }

    public boolean spendSand(int cost) {
        // Zero or negative costs succeed without touching either pool.
        if (cost <= 0) return true;
        Hero h = ownerHero();
        if (h == null) return false;

        if (usesIndependentPool()) {
            // A tiny tolerance lets a float pool like 59.99995 still pay a cost of 60 despite
            // rounding in the regen sums.
            if (independentSand + 0.0001f < cost) return false;
            // Clamped at 0 so the tolerance above cannot leave a slightly negative pool.
            independentSand = Math.max(0, independentSand - cost);
            Item.updateQuickslot();
            BuffIndicator.refreshHero();
            return true;
        }

        DustChargeBuff dust = DustChargeBuff.getOrAttach(h);
        // In shared mode the outcome depends entirely on DustChargeBuff.spendDustSand; the UI is
        // refreshed only when it succeeds.
        boolean ok = dust != null && dust.spendDustSand(cost);
        if (ok) {
            Item.updateQuickslot();
            BuffIndicator.refreshHero();
        }
        return ok;
    }

    public void gainSand(int amount) {
        if (amount <= 0) return;
        Hero h = ownerHero();
        if (h == null) return;

        if (usesIndependentPool()) {
            // Dust Gas doubles gains only in independent mode, e.g. a 30-sand kill refund adds 60
            // while the hero stands in the gas, capped at MAX_SAND.
            int eff = DustGas.isInDustGas(h.pos) ? amount * 2 : amount;
            independentSand = Math.min(MAX_SAND, independentSand + eff);
            Item.updateQuickslot();
            BuffIndicator.refreshHero();
        } else {
            // Delegate to DustChargeBuff (1 sand ≈ 1 turn).
            DustChargeBuff dust = DustChargeBuff.getOrAttach(h);
            // In shared mode the amount shortens DustChargeBuff's cooldown instead of adding sand
            // directly.
            if (dust != null) dust.reduceCooldown(amount);
            Item.updateQuickslot();
        }
    }

    /**
     * Mirror an external sand gain into the independent pool.
     * No-op when the independent pool is not active (T3-3 locked).
     *
     * @param rawTurns turns of sand gained externally; doubled while standing in Dust Gas.
     */
    public void mirrorExternalSandGain(int rawTurns) {
        // Only the independent pool is topped up here; in shared mode the external gain is left to
        // the shared meter.
        if (rawTurns <= 0 || !usesIndependentPool()) return;
        Hero h = ownerHero();
        if (h == null) return;
        int eff = DustGas.isInDustGas(h.pos) ? rawTurns * 2 : rawTurns;
        independentSand = Math.min(MAX_SAND, independentSand + eff);
        Item.updateQuickslot();
        BuffIndicator.refreshHero();
    }

    /**
     * T3-2 pierce multiplier. First hit 1.4x, second 1.6x, third 1.7x, approaching 1.8x.
     * Returns 1.0 if T3-2 is not trained.
     */
    public static float pierceMultiplier(int pierceCount, int t32Points) {
        // Any trained T3-2 level uses the same curve, and a non-positive pierce count means no
        // bonus.
        if (t32Points < 1 || pierceCount <= 0) return 1f;
        // The bonus is 0.8 times (1 - 0.5^n): n=1 gives 1.4, n=2 gives 1.6, n=3 gives 1.7, so base
        // damage 10 on the second pierce rounds to 16.
        return 1f + 0.8f * (1f - (float) Math.pow(0.5, pierceCount));
    }

    public boolean layThread(Hero hero, int targetCell) {
        return layThread(hero, targetCell, false);
    }

    /**
     * Traces the ray, charges sand, replaces any old wire, then applies line effects;
     * autoAdvanceTurn hands control back to the turn loop once the hero's part is done.
     */
    public boolean layThread(Hero hero, int targetCell, boolean autoAdvanceTurn) {
        // Refused while a needle animation is running, since replacing the wire then would clear
        // the rails and visuals it relies on.
        if (hero == null || Dungeon.level == null || needleLaunchInFlight) return false;
        if (targetCell == hero.pos) return false;

        // WONT_STOP lets the ray run through walls and creatures; solid cells are recorded rather
        // than ending the line.
        Ballistica ray = new Ballistica(hero.pos, targetCell, Ballistica.WONT_STOP);
        ArrayList<Integer> cells = new ArrayList<>();
        ArrayList<Integer> walls = new ArrayList<>();
        ArrayList<Char> lineEnemies = new ArrayList<>();

        // With a path of 4 cells the loop covers indices 0..3; with a long path it stops at index
        // 6, i.e. six cells past the hero.
        int maxSteps = Math.min(MAX_WIRE_RANGE, ray.path.size() - 1);
        for (int i = 0; i <= maxSteps; i++) {
            int c = ray.path.get(i);
            if (!Dungeon.level.insideMap(c)) break;
            int x = c % Dungeon.level.width();
            int y = c / Dungeon.level.width();
            // The outermost row and column of the map end the line, so the wire never reaches a
            // map border cell.
            if (x <= 0 || y <= 0 || x >= Dungeon.level.width() - 1 || y >= Dungeon.level.height() - 1) break;
            cells.add(c);

            // Index 0 is the hero's own cell, which is kept as the origin but never checked for
            // walls or targets.
            if (i > 0) {
                if (Dungeon.level.solid[c]) walls.add(c);
                Char ch = Actor.findChar(c);
                if (isValidNeedleTarget(hero, ch)) lineEnemies.add(ch);
            }
        }

        // A line that is cut short at once, e.g. by a border cell next to the hero, has no second
        // cell and costs nothing.
        if (cells.size() < 2) return false;

        int cost = COST_THREAD;
        int t33 = hero.pointsInTalent(Talent.STRIDER_T3_3);
        if (t33 >= 3 && lineEnemies.isEmpty()) {
            cost = Math.max(0, COST_THREAD - EMPTY_LINE_DISCOUNT);
        }

        // Checking first gives a warning with the cost and current amount instead of a silent
        // failure from spendSand.
        if (dustSand() < cost) {
            GLog.w(Messages.get(this, "not_enough_sand", cost, dustSand()));
            return false;
        }
        if (!spendSand(cost)) return false;

        // Fades the previous wire's visuals and detaches every ThreadRailBuff before the new line
        // is stored, which is how laying a new thread retracts the old one.
        clearActiveWireVisualsAndRails();

        int[] cellArr = new int[cells.size()];
        for (int i = 0; i < cells.size(); i++) cellArr[i] = cells.get(i);
        int[] wallArr = new int[walls.size()];
        for (int i = 0; i < walls.size(); i++) wallArr[i] = walls.get(i);

        startCell = cellArr[0];
        endCell = cellArr[cellArr.length - 1];
        lineCells = cellArr;
        wallCells = wallArr;
        // Records the level so that a later step on a different depth or branch retracts the wire
        // instead of using these cells.
        wireDepth = Dungeon.depth;
        wireBranch = Dungeon.branch;
        stage = Stage.THREAD_LAID;

        int t31 = hero.pointsInTalent(Talent.STRIDER_T3_1);
        for (Char enemy : lineEnemies) {
            if (t31 >= 1) {
                // One turn of Paralysis with STRIDER_T3_1 trained, otherwise one turn of Slow, for
                // each enemy the line crossed.
                Buff.prolong(enemy, Paralysis.class, 1f);
            } else {
                Buff.prolong(enemy, Slow.class, 1f);
            }
            if (t31 >= 2) {
                // At 2+ points each crossed enemy also gets a rail tied to this exact line;
                // fireNeedle and clearActiveWireVisualsAndRails later update or remove it.
                Buff.affect(enemy, ThreadRailBuff.class).setLineCells(cellArr);
            }
        }

        // Puts the next step (fire needle) on the action button and refreshes the buff bar and
        // quickslot.
        ActionIndicator.setAction(this);
        BuffIndicator.refreshHero();
        Item.updateQuickslot();

        boolean spendsTurn = t31 < 3; // instant cast on lay thread only
        if (spendsTurn) {
            hero.spend(1f);
        }

        // Visuals and sound run only when a scene exists and the hero's sprite is attached;
        // otherwise the turn is handled directly below.
        boolean visualThread = GameScene.scene != null && hero.sprite != null && hero.sprite.parent != null;
        if (visualThread) {
            Sample.INSTANCE.play("fpd/mp3/eiv/eiv_thread_cast.mp3", 0.95f, Random.Float(0.96f, 1.04f));
            // When a turn was spent and the caller wants the turn advanced, the hero stays busy
            // until the thread animation reports ready or finished.
            if (autoAdvanceTurn && spendsTurn) {
                hero.curAction = null;
                hero.busy();
                // The single-element array lets both callbacks share one flag, so hero.next runs
                // only once even if both fire.
                final boolean[] turnReleased = {false};
                final Runnable releaseTurn = () -> {
                    if (turnReleased[0]) return;
                    turnReleased[0] = true;
                    if (hero.isAlive()) hero.next();
                };
                activeThreadFx = CrochetNeedleFx.showThreadFrom(hero, startCell, endCell, lineEnemies, walls,
                        new CrochetNeedleFx.Listener() {
                            @Override
                            public void onThreadReady() {
                                releaseTurn.run();
                            }

                            @Override
                            public void onFinish() {
                                releaseTurn.run();
                            }
                        });
            } else {
                activeThreadFx = CrochetNeedleFx.showThreadFrom(hero, startCell, endCell, lineEnemies, walls, null);
                // With an instant cast (T3-1 at 3) there is no turn to wait on, so control returns
                // at once while the thread animates.
                if (autoAdvanceTurn && hero.isAlive()) hero.next();
            }
        } else {
            // Without visuals, busy is called only when a turn was spent, before control goes back
            // to the turn loop.
            if (autoAdvanceTurn && hero.isAlive()) {
                if (spendsTurn) hero.busy();
                hero.next();
            }
        }
        return true;
    }

    public boolean fireNeedle(Hero hero) {
        return fireNeedle(hero, false);
    }

    public boolean fireNeedle(Hero hero, boolean autoAdvanceTurn) {
        if (hero == null) return false;
        // Base needle damage is 1.5 times a normal damage roll, at least 1; e.g. a roll of 7 gives
        // round(10.5) = 11.
        int base = Math.max(1, Math.round(hero.damageRoll() * 1.5f));
        return fireNeedleWithBaseDamage(hero, base, autoAdvanceTurn);
    }

    public boolean fireNeedleWithBaseDamage(Hero hero, int baseDamage) {
        return fireNeedleWithBaseDamage(hero, baseDamage, false);
    }

    /**
     * Works out the needle's hits in order, then applies them in commitImpact, either at once or
     * when the animation lodges.
     */
    public boolean fireNeedleWithBaseDamage(Hero hero, int baseDamage, boolean autoAdvanceTurn) {
        if (hero == null || Dungeon.level == null || needleLaunchInFlight) return false;
        // Only a freshly laid thread can take a needle; a second needle needs a new thread first.
        if (stage != Stage.THREAD_LAID || lineCells.length < 2) return false;
        // A wire from another level is dropped here rather than fired.
        if (wireDepth != Dungeon.depth || wireBranch != Dungeon.branch) {
            retractWire();
            return false;
        }

        if (dustSand() < COST_NEEDLE) {
            GLog.w(Messages.get(this, "not_enough_sand", COST_NEEDLE, dustSand()));
            return false;
        }

        int t32 = hero.pointsInTalent(Talent.STRIDER_T3_2);
        int t33 = hero.pointsInTalent(Talent.STRIDER_T3_3);
        // The needle works on a snapshot, so the hit order and stop cell are fixed at launch even
        // if lineCells changes before impact.
        int[] lineSnapshot = lineCells.clone();
        int fxStartCell = startCell;

        // Precompute pierce damage order and visual needle stop before launch.
        ArrayList<NeedleLineStep> steps = new ArrayList<>();
        ArrayList<Char> hitEnemies = new ArrayList<>();
        HashSet<Char> seenEnemies = new HashSet<>();
        ArrayList<Integer> passedWalls = new ArrayList<>();
        // Defaults to the last cell; moves earlier only when the needle stops at the hero.
        int computedEndIndex = lineSnapshot.length - 1;
        // Starts at index 1 so the origin cell, where the hero stood when laying the thread, is
        // not struck.
        for (int i = 1; i < lineSnapshot.length; i++) {
            int cell = lineSnapshot[i];
            if (!Dungeon.level.insideMap(cell)) break;
            if (Dungeon.level.solid[cell]) passedWalls.add(cell);
            // If the hero has since moved onto the line, the needle passes through them; below
            // T3-2 level 3 it stops there and the wire is later cut to end on the hero's cell.
            if (cell == hero.pos) {
                steps.add(new NeedleLineStep(true, null));
                if (t32 < 3) {
                    computedEndIndex = i;
                    break;
                }
            } else {
                Char ch = Actor.findChar(cell);
                // The set keeps any one enemy from being listed twice, so each enemy is hit once.
                if (isValidNeedleTarget(hero, ch) && seenEnemies.add(ch)) {
                    steps.add(new NeedleLineStep(false, ch));
                    hitEnemies.add(ch);
                }
            }
        }
        final int finalEndIndex = computedEndIndex;
        // The cell where the needle visually stops, which is also the new endCell if the wire is
        // trimmed.
        final int resolvedEndCell = lineSnapshot[finalEndIndex];

        // Animated launches defer both the sand charge and the damage until the needle lodges;
        // other calls pay up front and resolve immediately.
        final boolean visualSync = autoAdvanceTurn && GameScene.scene != null && hero.sprite != null
                && hero.sprite.parent != null;
        if (!visualSync && !spendSand(COST_NEEDLE)) return false;
        // Guards commitImpact against running twice, since both the lodged callback and the
        // turn-finish callback call it.
        final boolean[] impactCommitted = {false};
        final Runnable commitImpact = () -> {
            if (impactCommitted[0]) return;
            impactCommitted[0] = true;

            // In animated mode sand is charged only at impact; if it can no longer be paid, the
            // impact does nothing.
            if (visualSync && !spendSand(COST_NEEDLE)) return;

            // Hero and enemy hits share one counter, so every pierce, self-pierce included, raises
            // the multiplier for the next.
            int pierceCount = 0;
            for (NeedleLineStep step : steps) {
                // A self-pierce stops the sequence if the hero has already died from an earlier
                // hit.
                if (step.selfPierce) {
                    if (!hero.isAlive()) break;
                    pierceCount++;
                    Buff.affect(hero, CrochetBloodLock.class).setDuration(1f);
                    float mult = pierceMultiplier(pierceCount, t32);
                    int selfDmg = Math.round(baseDamage * mult);
                    // At T3-2 level 3 self-damage is quartered, e.g. base 10 on the first pierce
                    // gives 14, then round(3.5) = 4, and DustFiberBuff is applied for one turn.
                    if (t32 >= 3) {
                        selfDmg = Math.round(selfDmg * 0.25f);
                        Buff.affect(hero, DustFiberBuff.class).setDuration(1f);
                    }
                    hero.damage(Math.max(1, selfDmg), this);
                    // From level 2, a self-pierce the hero survives adds a SpiritForm stack, or
                    // attaches SpiritForm if it is absent.
                    if (t32 >= 2 && hero.isAlive()) {
                        SpiritForm sf = hero.buff(SpiritForm.class);
                        if (sf == null) Buff.affect(hero, SpiritForm.class);
                        else sf.addStacks(1);
                    }
                    continue;
                }

                Char ch = step.enemy;
                // Enemies killed or removed between precompute and impact are skipped without
                // using up a pierce.
                if (ch == null || !ch.isAlive()) continue;

                pierceCount++;
                float mult = pierceMultiplier(pierceCount, t32);
                int dmg = Math.round(baseDamage * mult);
                dmg = PendulumMark.consumeDamageBonus(hero, ch, dmg);
                DustFiberBuff.spreadToTarget(hero, ch);
                // The enemy's defense roll is subtracted after the pierce and PendulumMark
                // bonuses, with a floor of 0, so a hit can land for nothing.
                int finalDmg = Math.max(0, dmg - Char.effectiveDefenseRoll(ch));
                ch.damage(finalDmg, hero);
                // A needle kill grants the Dust Step flight and, at T3-3 level 2+, a sand refund.
                if (!ch.isAlive()) grantKillRewards(hero, t33);
            }

            // When the needle stopped at the hero, the wire is cut to that point; rails on enemies
            // still on the shorter line are updated, and all others are detached.
            if (finalEndIndex < lineSnapshot.length - 1) {
                int[] trimmed = new int[finalEndIndex + 1];
                System.arraycopy(lineSnapshot, 0, trimmed, 0, finalEndIndex + 1);
                lineCells = trimmed;
                endCell = trimmed[trimmed.length - 1];
                for (Char ch : Actor.chars()) {
                    if (ch == null) continue;
                    ThreadRailBuff rail = ch.buff(ThreadRailBuff.class);
                    if (rail != null) {
                        boolean onTrimmed = false;
                        for (int c : lineCells) {
                            if (c == ch.pos) {
                                onTrimmed = true;
                                break;
                            }
                        }
                        if (onTrimmed) rail.setLineCells(lineCells);
                        else rail.detach();
                    }
                }
            } else {
                // No self-stop: the wire keeps its full length and endCell is set from the
                // snapshot.
                lineCells = lineSnapshot;
                endCell = resolvedEndCell;
            }

            // Only now does the dash become available; the hero's turn is spent here in both the
            // animated and direct paths.
            stage = Stage.NEEDLE_LODGED;
            ActionIndicator.setAction(this);
            BuffIndicator.refreshHero();
            Item.updateQuickslot();
            if (hero.isAlive()) hero.spend(1f);
        };

            // The thread visual always fades out before the needle appears, in both paths.
            if (activeThreadFx != null) {
                activeThreadFx.fadeOut();
                activeThreadFx = null;
            }

            if (visualSync) {
                // Set before any callback can run, so doAction, layThread and retractWire are
                // refused until finishTurn clears it.
                needleLaunchInFlight = true;
                hero.curAction = null;
                hero.busy();
                Sample.INSTANCE.play("fpd/mp3/eiv/eiv_needle_pierce.mp3", 1f, Random.Float(0.96f, 1.04f));
                final boolean[] turnReleased = {false};
                // Runs commitImpact as well, so damage and stage still resolve if the animation
                // ends without reporting a lodge.
                final Runnable finishTurn = () -> {
                    if (turnReleased[0]) return;
                    turnReleased[0] = true;
                    needleLaunchInFlight = false;
                    commitImpact.run();
                    if (hero.isAlive()) hero.next();
                };
                // The needle is drawn to the precomputed stop cell, since lineCells and endCell
                // are only updated when the impact commits.
                activeNeedleFx = CrochetNeedleFx.showNeedleFrom(hero, fxStartCell, resolvedEndCell, hitEnemies, passedWalls, true,
                        new CrochetNeedleFx.Listener() {
                    @Override
                    public void onNeedleLodged() {
                        commitImpact.run();
                    }

                    @Override
                    public void onNeedleSettled() {
                        finishTurn.run();
                    }

                    @Override
                    public void onFinish() {
                        finishTurn.run();
                    }
                });
                return true;
            } else {
                // Sand was already paid, so the impact resolves before any visual; the needle is
                // then drawn to the updated endCell.
                commitImpact.run();
                if (GameScene.scene != null && hero.sprite != null && hero.sprite.parent != null) {
                    Sample.INSTANCE.play("fpd/mp3/eiv/eiv_needle_pierce.mp3", 1f, Random.Float(0.96f, 1.04f));
                    activeNeedleFx = CrochetNeedleFx.showNeedleFrom(hero, fxStartCell, endCell, hitEnemies, passedWalls, true, null);
                }
                // busy is called before next so the hero does not act again within the same
                // scheduling step.
                if (autoAdvanceTurn && hero.isAlive()) {
                    hero.busy();
                    hero.next();
                }
                return true;
            }
    }

    /**
     * One precomputed pierce: either the hero (selfPierce true, enemy null) or a specific enemy.
     */
    private static final class NeedleLineStep {
        final boolean selfPierce;
        final Char enemy;

        NeedleLineStep(boolean selfPierce, Char enemy) {
            this.selfPierce = selfPierce;
            this.enemy = enemy;
        }
    }

    public boolean executeDash(Hero hero) {
        return executeDash(hero, false);
    }

    private boolean executeDash(Hero hero, boolean autoAdvanceTurn) {
        if (hero == null) return false;
        // Dash base damage is 1.35 times a damage roll, at least 1; e.g. a roll of 10 gives 14
        // (rounded from 13.5).
        int base = Math.max(1, Math.round(hero.damageRoll() * 1.35f));
        return executeDashWithBaseDamage(hero, base, autoAdvanceTurn);
    }

    public boolean executeDashWithBaseDamage(Hero hero, int baseDamage) {
        return executeDashWithBaseDamage(hero, baseDamage, false);
    }

    /**
     * Charges sand, slashes every enemy on the line, clears the wire, then moves the hero to the
     * landing cell.
     */
    private boolean executeDashWithBaseDamage(Hero hero, int baseDamage, boolean autoAdvanceTurn) {
        if (hero == null || Dungeon.level == null) return false;
        // Only a lodged needle allows a dash; the wire must also belong to the current level.
        if (stage != Stage.NEEDLE_LODGED || lineCells.length < 2) return false;
        if (wireDepth != Dungeon.depth || wireBranch != Dungeon.branch) {
            retractWire();
            return false;
        }
        if (dustSand() < COST_DASH) {
            GLog.w(Messages.get(this, "not_enough_sand", COST_DASH, dustSand()));
            return false;
        }
        // Unlike the animated needle, the dash pays before anything happens, so a failed payment
        // leaves the wire untouched.
        if (!spendSand(COST_DASH)) return false;

        hero.curAction = null;

        int t33 = hero.pointsInTalent(Talent.STRIDER_T3_3);

        // Targets are collected first so each enemy is slashed once, in line order, even if the
        // damage moves it.
        ArrayList<Char> preSlashTargets = new ArrayList<>();
        ArrayList<Integer> preSlashCells = new ArrayList<>();
        HashSet<Char> seenSlash = new HashSet<>();
        for (int i = 1; i < lineCells.length; i++) {
            int cell = lineCells[i];
            if (!Dungeon.level.insideMap(cell)) continue;
            Char ch = Actor.findChar(cell);
            // Cells outside the map are skipped but the scan continues, unlike the needle, which
            // stops there.
            if (!isValidNeedleTarget(hero, ch) || !seenSlash.add(ch)) continue;
            preSlashTargets.add(ch);
            preSlashCells.add(cell);
        }

        // Slash damage is applied immediately at cast.
        ArrayList<Char> slashTargets = new ArrayList<>();
        // Each enemy is checked again before its hit, so one killed by an earlier effect is not
        // struck.
        for (int idx = 0; idx < preSlashTargets.size(); idx++) {
            Char ch = preSlashTargets.get(idx);
            if (!ch.isAlive()) continue;
            int dmg = PendulumMark.consumeDamageBonus(hero, ch, baseDamage);
            DustFiberBuff.spreadToTarget(hero, ch);
            int finalDmg = Math.max(0, dmg - Char.effectiveDefenseRoll(ch));
            ch.damage(finalDmg,hero);
            if (!ch.isAlive()) grantKillRewards(hero, t33);
            // Only enemies still on the cell they were slashed on are passed to the dash visual.
            if (ch.pos == preSlashCells.get(idx)) slashTargets.add(ch);
        }

        // Line, start and end are copied before the wire state is reset below, since the landing
        // logic and animation still need them.
        int[] dashLineSnapshot = lineCells.clone();
        // The landing cell is chosen now, before movement, so the direct path and the animation
        // start agree.
        int landingCell = findLandingCell(hero, endCell, dashLineSnapshot);
        int dashStartCell = startCell;
        int dashEndCell = endCell;

        if (activeNeedleFx != null) {
            activeNeedleFx.fadeOut();
            activeNeedleFx = null;
        }
        // The wire is cleared before the hero moves, so a dash cannot run twice and no rails
        // outlive the wire.
        clearActiveWireVisualsAndRails();
        stage = Stage.IDLE;
        lineCells = new int[0];
        wallCells = new int[0];
        startCell = -1;
        endCell = -1;
        ActionIndicator.clearAction(this);
        BuffIndicator.refreshHero();
        Item.updateQuickslot();

            // With visuals, the hero stays busy until the dash animation arrives and the landing
            // resolves then.
            boolean visualDash = GameScene.scene != null && hero.sprite != null && hero.sprite.parent != null;
            if (visualDash) {
                hero.busy();
                Sample.INSTANCE.play("fpd/mp3/eiv/eiv_dust_dash_slash.mp3", 1f, Random.Float(0.96f, 1.04f));
                final boolean[] completed = {false};
                // Runs once on arrival or finish, whichever comes first, so position, turn cost
                // and next are applied a single time.
                final Runnable finishLanding = () -> {
                    if (completed[0]) return;
                    completed[0] = true;

                    // The landing cell is checked again here because cells may have changed during
                    // the animation; if it is no longer a dash cell, a new one is found from the
                    // saved line.
                    int resolvedLanding = landingCell;
                    if (resolvedLanding < 0
                            || (resolvedLanding != hero.pos
                            && !DustManipulationTrait.isHeroDashCell(hero, resolvedLanding))) {
                        resolvedLanding = findLandingCell(hero, dashEndCell, dashLineSnapshot);
                    }

                    // Staying on the hero's cell skips movement but still costs the turn.
                    if (resolvedLanding >= 0 && resolvedLanding != hero.pos) {
                        hero.pos = resolvedLanding;
                        if (hero.sprite != null) {
                            hero.sprite.place(resolvedLanding);
                        }
                        if (Dungeon.level != null) {
                            // Occupying the cell and then re-observing, when the hero's vision
                            // arrays exist, lets the level and fog match the new position.
                            Dungeon.level.occupyCell(hero);
                        }
                        if (hero.fieldOfView != null && hero.mindVisionEnemies != null) {
                            Dungeon.observe();
                            GameScene.updateFog();
                        }
                    }
                    hero.spend(1f); // one full turn
                    if (autoAdvanceTurn) {
                        hero.next();
                    }
                };
                CrochetNeedleFx.showDashFrom(hero, dashStartCell, dashEndCell, slashTargets, landingCell, true, true,
                        new CrochetNeedleFx.Listener() {
                    @Override
                    public void onArrive() {
                        finishLanding.run();
                    }

                    @Override
                    public void onFinish() {
                        finishLanding.run();
                    }
                });
            } else {
                // The direct path uses the cell chosen before the wire was cleared, without
                // checking it again.
                if (landingCell >= 0 && landingCell != hero.pos) {
                    hero.pos = landingCell;
                    if (hero.sprite != null) hero.sprite.place(landingCell);
                    Dungeon.level.occupyCell(hero);
                    if (hero.fieldOfView != null && hero.mindVisionEnemies != null) {
                        Dungeon.observe();
                    }
                }
                hero.spend(1f); // one full turn
                if (autoAdvanceTurn) {
                    hero.next();
                }
            }
            return true;
    }

    /**
     * Resets the wire to IDLE, removes rails and visuals, and clears the action button; it is
     * refused during a needle launch.
     */
    public void retractWire() {
        if (needleLaunchInFlight) return;
        clearActiveWireVisualsAndRails();
        stage = Stage.IDLE;
        lineCells = new int[0];
        wallCells = new int[0];
        startCell = -1;
        endCell = -1;
        ActionIndicator.clearAction(this);
        BuffIndicator.refreshHero();
        Item.updateQuickslot();
    }

    /**
     * Called for each kill by the needle or the dash.
     */
    private void grantKillRewards(Hero hero, int t33Pts) {
        FlightBuff.grantDustStepFlight(hero);
        if (t33Pts >= 2) {
            gainSand(KILL_REFUND_SAND);
        }
    }

    /**
     * Targets are living non-hero characters that are either enemies or ChandelierSpiders not
     * allied with the hero.
     */
    private static boolean isValidNeedleTarget(Hero hero, Char ch) {
        return ch != null
                && ch != hero
                && ch.isAlive()
                && (ch.alignment == Char.Alignment.ENEMY || (ch instanceof ChandelierSpider && ch.alignment != Char.Alignment.ALLY));
    }

    /**
     * Find a valid dash landing cell. Prefers the pre-computed endCell if valid.
     */
    private static int findLandingCell(Hero hero, int preferred, int[] lineCells) {
        // A preferred cell is used as-is if it is the hero's own cell or a valid dash cell.
        if (preferred >= 0 && (preferred == hero.pos || DustManipulationTrait.isHeroDashCell(hero, preferred))) {
            return preferred;
        }
        // With no level loaded, the hero stays put.
        if (Dungeon.level == null) return hero.pos;

        int best = -1;
        int bestDist = Integer.MAX_VALUE;
        // Otherwise the neighbour of the preferred cell closest to the hero wins, and the first
        // neighbour found wins ties.
        for (int off : PathFinder.NEIGHBOURS8) {
            int c = preferred + off;
            if (!DustManipulationTrait.isHeroDashCell(hero, c)) continue;
            int d = Dungeon.level.distance(c, hero.pos);
            if (d < bestDist) {
                bestDist = d;
                best = c;
            }
        }
        if (best >= 0) return best;

        // Fallback: scan line backwards for any stable cell.
        if (lineCells != null) {
            // The last resort walks the line from its end back toward the origin and takes the
            // first cell the hero could stand on; if none exists the hero stays put.
            for (int i = lineCells.length - 1; i >= 0; i--) {
                int c = lineCells[i];
                if (c == hero.pos || DustManipulationTrait.isHeroDashCell(hero, c)) {
                    return c;
                }
            }
        }
        return hero.pos;
    }

    /**
     * Rails are removed from every character, not only those on this wire, since the buff only
     * ever tracks one wire at a time.
     */
    private void clearActiveWireVisualsAndRails() {
        if (activeThreadFx != null) {
            activeThreadFx.fadeOut();
            activeThreadFx = null;
        }
        if (activeNeedleFx != null) {
            activeNeedleFx.fadeOut();
            activeNeedleFx = null;
        }
        for (Char ch : Actor.chars()) {
            if (ch == null) continue;
            ThreadRailBuff rail = ch.buff(ThreadRailBuff.class);
            if (rail != null) rail.detach();
        }
    }

    @Override
    public boolean act() {
        // A hero without the Dust Strider subclass keeps the buff but loses the action button;
        // each such tick does nothing else.
        Hero h = ownerHero();
        if (h == null || h.subClass != HeroSubClass.DUST_STRIDER) {
            ActionIndicator.clearAction(this);
            spend(TICK);
            return true;
        }

        // Catches a wire left behind after changing level, even if no skill was used.
        if (hasActiveWire() && (wireDepth != Dungeon.depth || wireBranch != Dungeon.branch)) {
            retractWire();
        }

        // Independent-pool mode (T3-3 unlocked): passive 1 sand/turn regen, 2 while in Dust Gas.
        if (usesIndependentPool() && independentSand < MAX_SAND) {
            // Independent regen adds 1 sand per tick, or 2 in Dust Gas, e.g. 239 + 2 is clamped to
            // 240.
            float step = DustGas.isInDustGas(h.pos) ? 2f : 1f;
            independentSand = Math.min((float) MAX_SAND, independentSand + step);
        }

        // Notify the quickslot whenever sand changes so the overlay tracks passive regen.
        int curSand = dustSand();
        // Refreshes the quickslot only when the whole-number sand value changes, not on every
        // tick.
        if (curSand != lastObservedSand) {
            lastObservedSand = curSand;
            Item.updateQuickslot();
        }

        // Recover quick action button if it was accidentally cleared.
        if (hasActiveWire() && ActionIndicator.action != this) {
            ActionIndicator.setAction(this);
        }

        spend(TICK);
        return true;
    }

    @Override
    public void fx(boolean on) {
        // Persistent wire visuals are restored on level load because buff state persists in save.
        if (!on) return;
        // Restores wire visuals only for an active wire on the current level with both end cells
        // set.
        Hero h = ownerHero();
        if (h == null || !hasActiveWire() || wireDepth != Dungeon.depth || wireBranch != Dungeon.branch
                || startCell < 0 || endCell < 0) {
            return;
        }
        // Without a scene or an attached hero sprite there is nothing to draw onto.
        if (GameScene.scene == null || h.sprite == null || h.sprite.parent == null) {
            return;
        }

        // A visual is rebuilt only if the current one is missing or no longer alive, so repeated
        // calls do not stack copies.
        if (stage == Stage.THREAD_LAID) {
            if (activeThreadFx == null || !activeThreadFx.isVisualAlive()) {
                activeThreadFx = CrochetNeedleFx.showThreadFrom(h, startCell, endCell, null, null, null);
            }
        } else if (stage == Stage.NEEDLE_LODGED) {
            if (activeNeedleFx == null || !activeNeedleFx.isVisualAlive()) {
                activeNeedleFx = CrochetNeedleFx.showNeedleFrom(h, startCell, endCell, null, null, true, null);
            }
        }
    }

    @Override
    public void detach() {
        // Leaving enemies with rails or the button showing this action after removal is avoided by
        // clearing both first.
        clearActiveWireVisualsAndRails();
        ActionIndicator.clearAction(this);
        super.detach();
    }

    @Override
    public String actionName() {
        // Any stage other than THREAD_LAID shows the dash label, which is also what doAction runs
        // for NEEDLE_LODGED.
        if (stage == Stage.THREAD_LAID) {
            return Messages.get(this, "action_fire_needle");
        }
        return Messages.get(this, "action_dash_slash");
    }

    @Override
    public Visual primaryVisual() {
        // The button shows the crochet needle frame from the projectile sheet.
        Image img = new Image("fpd/png/new_projectiles.png");
        img.frame(NewMissilesSpriteSheet.film.get(NewMissilesSpriteSheet.CROCHET_NEEDLE));
        return img;
    }

    @Override
    public int indicatorColor() {
        // One color for a laid thread and another for every other stage.
        return stage == Stage.THREAD_LAID ? 0x5B86D6 : 0xB84A7A;
    }

    @Override
    public void doAction() {
        Hero h = ownerHero();
        // The button does nothing for a dead hero or while a needle is already launching.
        if (h == null || !h.isAlive() || needleLaunchInFlight) return;
        if (stage == Stage.THREAD_LAID) {
            // Action-bar casts always follow the turn-based rhythm:
            // needle takes one full turn, then dash resolves on a later turn.
            fireNeedle(h, true);
        } else if (stage == Stage.NEEDLE_LODGED) {
            // With autoAdvanceTurn true, the dash path calls hero.next itself once the landing
            // resolves.
            executeDash(h, true);
        }
    }

    @Override
    public int icon() {
        return 127;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        // The stage is saved by name, so reordering the enum does not change what loads.
        bundle.put(STAGE_KEY, stage.name());
        bundle.put(START_CELL, startCell);
        bundle.put(END_CELL, endCell);
        bundle.put(LINE_CELLS, lineCells);
        bundle.put(WALL_CELLS, wallCells);
        bundle.put(WIRE_DEPTH, wireDepth);
        bundle.put(WIRE_BRANCH, wireBranch);
        bundle.put(IND_SAND, independentSand);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        try {
            // A missing or unknown stage name falls back to IDLE instead of failing the load.
            stage = Stage.valueOf(bundle.getString(STAGE_KEY));
        } catch (Exception e) {
            stage = Stage.IDLE;
        }
        startCell = bundle.getInt(START_CELL);
        endCell = bundle.getInt(END_CELL);
        int[] lc = bundle.getIntArray(LINE_CELLS);
        lineCells = lc != null ? lc : new int[0];
        int[] wc = bundle.getIntArray(WALL_CELLS);
        wallCells = wc != null ? wc : new int[0];
        wireDepth = bundle.getInt(WIRE_DEPTH);
        wireBranch = bundle.getInt(WIRE_BRANCH);
        // Saves without a stored pool start full, matching a new instance.
        independentSand = bundle.contains(IND_SAND) ? bundle.getFloat(IND_SAND) : MAX_SAND;
    }
}
