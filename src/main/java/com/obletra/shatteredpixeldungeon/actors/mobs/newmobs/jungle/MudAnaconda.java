/*
 * Runs a multi-part boss whose head owns the shared HP, the scale armour and all ability state,
 * while nine segment mobs found on the level are moved together as one cell array built by
 * AnacondaRules. Each act repairs the body's chain and copies HP to the segments, then the inner
 * Hunting state handles, in priority order, digestion of a swallowed hero, a lost turn after an
 * escape, a squeeze of a held coil, a primed move, and finally may prime a new special once its
 * cooldown is over. Priming a move costs a turn and leaves coloured cell markers tied to a serial
 * number, and the move resolves on the next AI act. Damage passes through capHPLoss: hits from
 * inside the belly skip the scales, other hits are soaked by scales and then capped in phase 1,
 * and reaching 150 HP starts a two-act molt into phase 2, which floods the arena over four turns.
 * Plan, coil, phase, flood and marker state go into the bundle, and restored markers are redrawn
 * through the rewarn flag.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Challenges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Alchemy;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blizzard;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ConfusionGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.CorrosiveGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;
import com.obletra.shatteredpixeldungeon.actors.blobs.Inferno;
import com.obletra.shatteredpixeldungeon.actors.blobs.ParalyticGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.SacrificialFire;
import com.obletra.shatteredpixeldungeon.actors.blobs.StenchGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.WellWater;
import com.obletra.shatteredpixeldungeon.actors.buffs.Amok;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Charm;
import com.obletra.shatteredpixeldungeon.actors.buffs.Corruption;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dread;
import com.obletra.shatteredpixeldungeon.actors.buffs.Frost;
import com.obletra.shatteredpixeldungeon.actors.buffs.LockedFloor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.buffs.Terror;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vertigo;
import com.obletra.shatteredpixeldungeon.actors.buffs.Wet;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.effects.PersistentTargetedCell;
import com.obletra.shatteredpixeldungeon.effects.Pushing;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.TengusMask;
import com.obletra.shatteredpixeldungeon.items.artifacts.LloydsBeacon;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleBossLevel;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.jungle.AnacondaPartSprite;
import com.obletra.shatteredpixeldungeon.ui.BossHealthBar;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.event.ForcedWeatherEvent;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import java.util.Arrays;

/**
 * Mud Anaconda boss: a head ({@code this}) followed by nine
 * {@link AnacondaSegment} body parts that share the head's HP. Every part
 * carries scale armour that absorbs damage before HP. Below half HP the
 * anaconda molts, leaving an {@link AnacondaHusk} behind, and enters phase 2
 * with a rain storm that floods the arena. Pure geometry and numbers live in
 * {@link AnacondaRules}.
 */
public class MudAnaconda extends Mob {

    {
        spriteClass = AnacondaPartSprite.class;

        // HP and HT start equal; phaseCap starts the molt once a hit would leave HP at 150 or
        // less, which is half of this value.
        HP = HT = 300;
        EXP = 20;
        defenseSkill = 12;
        viewDistance = 12;

        properties.add(Property.BOSS);
        properties.add(Property.BEAST);
        properties.add(Property.AQUATIC);
        // The body moves by slithering; ordinary displacement doesn't apply.
        properties.add(Property.IMMOVABLE);
        mobDamageType = "PIERCE_TYPE";

        // Called from the instance initializer, so the head starts with the same resistance table
        // as the segments; getElementalResistance then changes blunt and pierce once the head's
        // scales break.
        applySharedResistances(this);

        // The boss starts asleep; wake() switches to HUNTING and calls notice(), which seals the
        // arena and assigns the health bar.
        state = SLEEPING;

        immunities.add(Charm.class);
        immunities.add(Terror.class);
        immunities.add(Dread.class);
        immunities.add(Corruption.class);
        immunities.add(Amok.class);

        // Replaces the inherited hunting state with the inner Hunting class, so wake() and the
        // state checks in restoreFromBundle both use the boss AI.
        HUNTING = new Hunting();
    }

    /** The head's scale armour: hits land here first; <=0 means broken. */
    public int scale = 30;
    /** Re-entrancy guard for {@link #die}. */
    boolean dying = false;
    /** Set while {@link #receiveControl(Class, float)} applies a buff. */
    private boolean transferring = false;

    /** Body segments at indices 1..parts.length-1; slot 0 is {@code this}. */
    private final AnacondaSegment[] parts = new AnacondaSegment[10];

    // ---- primed move kinds / pick indices ----
    static final int MOVE_NONE = 0;
    static final int MOVE_SWEEP = 1;
    static final int MOVE_DIVE = 2;
    static final int MOVE_COIL = 3;
    /**
     * These constants double as indices into the six-entry chance array in trySpecial. PICK_THRASH
     * and PICK_DRAG are picks that are used at once and never stored, so pending only ever holds
     * 0, 1, 2, 3 or 5.
     */
    static final int PICK_THRASH = 0;
    static final int PICK_DRAG = 4;
    static final int MOVE_ROLL = 5;

    // ---- warning colors ----
    static final int WARN_RED = 0xFF4020;
    /**
     * Yellow marks sweep arcs and coil ring cells, red marks dive lines and roll hits, and green
     * marks the one gap cell of a coil ring.
     */
    static final int WARN_YELLOW = 0xFFE57F;
    static final int WARN_GREEN = 0x44FF66;

    // ---- ability-planning state ----

    /** Turns until the next special. */
    int specialCd = 4;
    /** Turns until the next coil may be attempted. */
    int coilCd = 0;
    /** Turns until mud-thrash may be used again. */
    int thrashCd = 0;
    /** The primed move: 0=idle 1=sweep 2=dive 3=coil 5=roll. */
    int pending = 0;
    /** Bumped on every prime/cancel so markers of an old plan expire. */
    private int pendingSerial = 0;
    /** Sweep/dive: direction index. Roll: side. */
    int pendingDir = -1;
    /** Coil: the hero's cell at prime time. */
    int pendingCell = -1;
    /** Submerged while a dive is primed. */
    public boolean diving = false;
    /** The next bite also drags its victim. */
    boolean dragNext = false;
    /** Skip one turn after the hero escapes a coil. */
    boolean loosen = false;

    // ---- coil state ----
    public boolean coiled = false;
    /**
     * coilCenter is the hero's cell when the coil closed, and coilRingLen is how many leading body
     * indices form the ring, so inRing treats indices 0 to coilRingLen-1 as ring parts. squeezes
     * counts the squeezes of the current coil, which is released after the fourth.
     */
    int coilCenter = -1;
    int coilRingLen = 0;
    int squeezes = 0;
    /**
     * Game time of the last counted struggle; doCoil resets it to -1 so the first struggle of a
     * new coil always counts.
     */
    private float lastStruggleTime = -1f;

    // ---- phase / molt / storm state ----
    /** Phase 1 before the molt, phase 2 after it. */
    public int phase = 1;
    /** >0 while molting (0 = not molting). */
    public int moltStage = 0;
    /** Cells the husk was laid on. */
    public int[] huskChain = null;
    /** Cells to flood, in order, plus flood progress. */
    int[] floodCells = null;
    /**
     * floodTurn is -1 before the storm; startStorm sets it to 0 and floodStep raises it once per
     * batch, doing nothing once it reaches 4.
     */
    int floodTurn = -1;
    // Cooldowns tick once per game turn, not once per act().
    private int cdTurn = Integer.MIN_VALUE;

    // ---- displayed warnings ----

    private final int[] warnCells = new int[48];
    /**
     * Parallel arrays of the current plan's markers, with only the first warnCount entries valid;
     * warn still draws a marker past the 48th but does not store it, so it would not come back
     * after a restore.
     */
    private final int[] warnColors = new int[48];
    private int warnCount = 0;
    /** Set on restore so the warnings get redrawn. */
    public volatile boolean rewarn = false;

    // ---- belly effect state, polled by the sprite ----
    public volatile int bellyGasSerial = 0;
    /**
     * Counters read by the sprite: a changed bellyGasSerial means bellyGas tinted the belly with
     * bellyGasA and bellyGasB, and a changed bellyBoomSerial means bellyBomb went off. volatile
     * makes a write visible to a reader on another thread.
     */
    public volatile int bellyBoomSerial = 0;
    public volatile int bellyGasA = 0x6EBE46, bellyGasB = 0x468C32;

    /** How a chain application moves its sprites. */
    static final int SPRITE_SLIDE = 0;
    /**
     * SLIDE animates each moved part along its step, PUSH queues a Pushing actor per moved part,
     * and NONE only changes positions so that a dedicated actor such as AnacondaDash or
     * AnacondaRoll can draw the motion.
     */
    static final int SPRITE_PUSH = 1;
    static final int SPRITE_NONE = 2;

    /**
     * One-element out parameter that capHPLoss reuses to receive the head's new scale from
     * absorbByScale without allocating.
     */
    private final int[] scaleTmp = new int[1];
    /** Last sound variant played per slot, to avoid immediate repeats. */
    private final transient int[] lastAnaVariantIdx = new int[]{-1, -1, -1, -1};

    /**
     * restoreFromBundle tests SPECIAL_CD, PHASE and WARN_CELLS as markers for whole groups of
     * fields, so a key added to a group must be stored with the others of that group.
     */
    private static final String SCALE = "scale";
    private static final String SPECIAL_CD = "special_cd";
    private static final String COIL_CD = "coil_cd";
    private static final String THRASH_CD = "thrash_cd";
    private static final String PENDING = "pending";
    private static final String PENDING_DIR = "pending_dir";
    private static final String PENDING_CELL = "pending_cell";
    private static final String DIVING = "diving";
    private static final String LOOSEN = "loosen";
    private static final String COILED = "coiled";
    private static final String COIL_CENTER = "coil_center";
    private static final String COIL_RING = "coil_ring";
    private static final String SQUEEZES = "squeezes";
    private static final String PHASE = "phase";
    private static final String MOLT = "molt";
    private static final String HUSK_CHAIN = "husk_chain";
    private static final String FLOOD_CELLS = "flood_cells";
    private static final String FLOOD_TURN = "flood_turn";
    private static final String WARN_CELLS = "warn_cells";
    private static final String WARN_COLORS = "warn_colors";

    /** Resistances shared by the head and every segment. */
    static void applySharedResistances(Char c) {
        c.setElementalResistance("BLUNT_TYPE", 0.2f);
        c.setElementalResistance("PIERCE_TYPE", 0.2f);
        c.setElementalResistance("CHOP_TYPE", -0.25f);
        c.setElementalResistance("FIRE_ELEMENT", 0.25f);
        c.setElementalResistance("ICE_ELEMENT", -0.35f);
        c.setElementalResistance("ELECTRICITY_ELEMENT", -0.35f);
        c.setElementalResistance("CORROSION_ELEMENT", -0.2f);
        c.setElementalResistance("DARK_ELEMENT", 0.2f);
        c.setElementalResistance("DISINTEGRATE_ELEMENT", -0.2f);
    }

    /** With the scales broken, blunt and pierce hits become a weakness. */
    static float adjustForScale(int scale, String element, float baseVal){
        // Example: with scale 0 a pierce hit gets -0.2 in place of the shared 0.2, while with
        // scale 1 the base value passes through unchanged; elements other than blunt and pierce
        // are never altered.
        if (scale <= 0 && ("BLUNT_TYPE".equals(element) || "PIERCE_TYPE".equals(element))) {
            return -0.2f;
        }
        return baseVal;
    }

    @Override
    public float getElementalResistance(String element, boolean withNecklace){
        // Reads the head's own scale field, so only the head's scales decide the head's blunt and
        // pierce resistance.
        return adjustForScale(scale, element, super.getElementalResistance(element, withNecklace));
    }

    // ---- combat stats ----

    @Override
    public int damageRoll() {
        return Random.NormalIntRange(6, 12);
    }

    @Override
    public int attackSkill(Char target) {
        return 20;
    }

    @Override
    public int drRoll() {
        return super.drRoll() + Random.NormalIntRange(0, 2);
    }

    @Override
    public float speed() {
        float speed = super.speed();
        // The bounds checks keep the water lookup valid while pos is outside the level or no level
        // is loaded; in phase 1 water has no effect on speed.
        if (phase >= 2 && Dungeon.level != null && pos >= 0
                && pos < Dungeon.level.length() && Dungeon.level.water[pos]) {
            // Phase 2: twice as fast in water.
            speed *= 2f;
        }
        return speed;
    }

    /** Invulnerable while molting. */
    @Override
    public boolean isInvulnerable(Class effect) {
        // Returns true for every effect class, so during both molt acts the head ignores all
        // effects, and capHPLoss also returns 0 then.
        return moltStage > 0 || super.isInvulnerable(effect);
    }

    // ---- part machinery ----

    /** True for the head or one of its segments. */
    public static boolean isPart(Char ch) {
        // Most hit loops use this test to leave the anaconda's own body out of its attacks.
        return ch instanceof MudAnaconda || ch instanceof AnacondaSegment;
    }

    /** The level's anaconda head, or null. */
    public static MudAnaconda find() {
        // Returns the first head in the level's mob list; the static belly hooks use it to reach
        // the head from a cell or a hero.
        if (Dungeon.level == null) return null;
        for (Mob m : Dungeon.level.mobs) {
            if (m instanceof MudAnaconda) return (MudAnaconda) m;
        }
        return null;
    }

    /** The head this Char belongs to (itself, or the segment's head), or null. */
    static MudAnaconda headOf(Char ch) {
        if (ch instanceof MudAnaconda) return (MudAnaconda) ch;
        if (ch instanceof AnacondaSegment) return ((AnacondaSegment) ch).head();
        return null;
    }

    /**
     * Makes sure the cached segments are the ones on the level, rebuilding
     * the cache from the level's mobs if needed. Returns false if any segment
     * is missing.
     */
    public boolean ensureParts() {
        // The fast path checks that each cached slot is non-null and still in the level's mob
        // list; the first stale slot triggers a full rescan keyed by each segment's index field.
        // Indices outside 1..9 are ignored, and if two segments share an index the last one found
        // wins. A false result makes parts(), chainCells() and their callers stop early.
        boolean stale = false;
        for (int i = 1; i < parts.length && !stale; i++) {
            stale = parts[i] == null || !Dungeon.level.mobs.contains(parts[i]);
        }
        if (!stale) return true;
        // Clearing slot 0 as well does no harm, since slot 0 is never read from the array and the
        // head is always this.
        Arrays.fill(parts, null);
        for (Mob m : Dungeon.level.mobs) {
            if (m instanceof AnacondaSegment) {
                int i = ((AnacondaSegment) m).index;
                if (i >= 1 && i < parts.length) parts[i] = (AnacondaSegment) m;
            }
        }
        for (int i = 1; i < parts.length; i++) {
            if (parts[i] == null) return false;
        }
        return true;
    }

    /** All parts, head first, or null if the body is incomplete. */
    public Char[] parts() {
        if (!ensureParts()) return null;
        // Builds a new array on each call, so callers can change it without touching the cache.
        Char[] out = new Char[parts.length];
        out[0] = this;
        for (int i = 1; i < parts.length; i++)
            out[i] = parts[i];
        return out;
    }

    /** One part by body index (0 = head), or null. */
    public Char part(int i) {
        // Index 0 needs no lookup; other callers pass body indices 1 to 9, the range the cache
        // holds.
        if (i == 0) return this;
        if (!ensureParts()) return null;
        return parts[i];
    }

    /** The segment at body index {@code i} (1..9), or null. */
    public AnacondaSegment segment(int i) {
        if (i <= 0 || !ensureParts()) return null;
        return parts[i];
    }

    // ---- footprint / scale ----

    /** A copy of the body's cells, index 0 = head, or null. */
    public int[] chainCells() {
        // Body-ordered cell array used as input by nearly all geometry in AnacondaRules; a null
        // result, meaning the body is incomplete, is the usual signal for callers to give up.
        Char[] ps = parts();
        if (ps == null) return null;
        int[] c = new int[ps.length];
        for (int i = 0; i < ps.length; i++) c[i] = ps[i].pos;
        return c;
    }

    public boolean scaleBroken(int i) {
        return scaleAt(i) <= 0;
    }

    /** Scale at body index (0 = head). */
    public int scaleAt(int i) {
        // A missing segment reads as 0, so scaleBroken reports it as broken.
        if (i == 0) return scale;
        AnacondaSegment s = segment(i);
        return s != null ? s.scale : 0;
    }

    public int scaleMaxAt(int i) {
        return AnacondaRules.scaleMax(i);
    }

    @Override
    public String description() {
        // The head's own scale is compared against the maximum for index 0, the head.
        int max = AnacondaRules.scaleMax(0);
        String scaleInfo = scale > 0
                ? Messages.get(MudAnaconda.class, "scale_status", scale, max)
                : Messages.get(MudAnaconda.class, "scale_broken");
        return super.description() + "\n\n" + scaleInfo;
    }

    /** Restores every part's scales to their maximum. */
    public void regrowScales() {
        // The head's scale is refilled even when the body is incomplete; segment scales are only
        // refilled when all nine segments are present.
        scale = AnacondaRules.scaleMax(0);
        Char[] ps = parts();
        if (ps == null) return;
        for (int i = 1; i < ps.length; i++) {
            ((AnacondaSegment) ps[i]).scale = AnacondaRules.scaleMax(i);
        }
    }

    // ---- movement ----

    /** Passability that treats the anaconda's own parts as free. */
    static AnacondaRules.CellTest cellTest() {
        // Own parts count as free so slither and coil planning can move one part into a cell
        // another part is leaving; walls, pits, cells outside the level and any other Char block.
        // The level is read each time the test runs, not when it is created.
        return c -> {
            Level l = Dungeon.level;
            if (c < 0 || c >= l.length()) return false;
            if (!l.passable[c] || l.pit[c]) return false;
            Char ch = Actor.findChar(c);
            return ch == null || isPart(ch);
        };
    }

    void applyCells(int[] cells, boolean push) {
        applyCells(cells, push ? SPRITE_PUSH : SPRITE_SLIDE);
    }

    /** Moves segments 1.. to {@code cells}, animating per {@code mode}. */
    void applyCells(int[] cells, int mode) {
        // cells[0] is not used here; applyChain moves the head first and then calls this. A
        // segment already on its target cell is skipped entirely, so occupyCell and the husk
        // reapply only run for parts that moved.
        Char[] ps = parts();
        if (ps == null) return;
        for (int i = 1; i < ps.length; i++) {
            AnacondaSegment s = (AnacondaSegment) ps[i];
            if (s.pos == cells[i]) continue;
            int from = s.pos;
            s.pos = cells[i];
            if (s.sprite != null && mode != SPRITE_NONE) {
                if (mode == SPRITE_PUSH) {
                    Actor.add(new Pushing(s, from, cells[i]));
                } else {
                    s.slideSprite(from, cells[i]);
                }
            }
            Dungeon.level.occupyCell(s);
            AnacondaHusk.reapply(s.pos);
        }
    }

    @Override
    public void move(int step, boolean travelling) {
        // The chain is captured before super.move changes pos, then slither pulls the body along
        // behind the new head cell; nothing more happens if the body is incomplete or the head did
        // not actually move.
        int[] before = chainCells();
        super.move(step, travelling);
        if (before == null || this.pos == before[0]) return;
        int w = Dungeon.level.width(), h = Dungeon.level.height();
        int[] after = AnacondaRules.slither(before, this.pos, w, h, cellTest());
        applyCells(after, /* glide */ false);
    }

    /** Reconnects the body behind the head if it got broken apart. */
    private void repairChain() {
        // followFrom rebuilds the chain on a copy and the result is applied only if it succeeds,
        // so a failed repair leaves the body where it was.
        int[] c = chainCells();
        if (c == null || AnacondaRules.connected(c, Dungeon.level.width())) return;
        int w = Dungeon.level.width();
        int h = Dungeon.level.height();
        int[] work = c.clone();
        if (AnacondaRules.followFrom(work, c, 0, w, h, cellTest())) {
            applyCells(work, /* push */ false);
        }
    }

    /** Segments mirror the head's HP. */
    void syncParts() {
        // Segment HP is clamped at 0 so segments never read negative even if the head's HP is
        // below zero.
        Char[] ps = parts();
        if (ps == null) return;
        for (int i = 1; i < ps.length; i++) {
            ps[i].HT = HT;
            ps[i].HP = Math.max(0, HP);
        }
    }

    // ---- act loop ----

    @Override
    protected boolean act() {
        // While molting, each act only repairs, syncs and advances the molt and then spends a turn
        // without running the AI, so the molt spans two acts: stage 1 becomes 2, then finishMolt
        // runs.
        if (moltStage > 0 && isAlive()) {
            repairChain();
            syncParts();
            moltStep();
            spend(1f);
            return true;
        }
        // Repair and sync run before the AI on every act so that abilities see a connected body
        // and segments carry the current HP.
        repairChain();
        syncParts();
        if (paralysed > 0 && pending != MOVE_NONE) {
            // Paralysis cancels a primed move.
            cancelPending();
        }
        // checkCoil can end the coil as an escape here, before the Hunting AI would squeeze it.
        if (coiled) checkCoil();
        return super.act();
    }

    private static int nextCd() {
        // Gives a cooldown of 3 or 4 turns, counted down once per game turn by Hunting.
        return Random.IntRange(3, 4);
    }

    /**
     * Bumping the serial expires every marker made for the old plan, because each marker's
     * condition compares against the serial captured when it was drawn; clearing warnCount stops a
     * save from bringing those markers back.
     */
    void cancelPending() {
        pendingSerial++;
        warnCount = 0;
        pending = MOVE_NONE;
        pendingDir = -1;
        pendingCell = -1;
        diving = false;
    }

    private boolean seen(int cell) {
        // Checks the hero's field of view, not the anaconda's, so messages and effects only show
        // for cells the hero can see.
        return cell >= 0 && Dungeon.level != null && cell < Dungeon.level.length()
                && Dungeon.level.heroFOV[cell];
    }

    /** True if the hero can see the head or any segment. */
    private boolean anyPartSeen() {
        if (seen(pos)) return true;
        Char[] ps = parts();
        if (ps == null) return false;
        for (int i = 1; i < ps.length; i++) {
            if (seen(ps[i].pos)) return true;
        }
        return false;
    }

    /**
     * Storing and drawing are separate: a marker past the 48th is drawn but not stored, and a
     * marker made while the sprite has no parent is stored but not drawn now.
     */
    private void warn(int cell, int color) {
        if (cell >= 0 && warnCount < warnCells.length) {
            warnCells[warnCount] = cell;
            warnColors[warnCount] = color;
            warnCount++;
        }
        if (cell >= 0 && sprite != null && ((CharSprite) sprite).parent != null) {
            // The marker lasts as long as the current plan does.
            final int serial = pendingSerial;
            // The marker also captures the plan kind, so it disappears when the anaconda dies,
            // when the serial changes, or when pending changes.
            final int plan = pending;
            ((CharSprite) sprite).parent.add(new PersistentTargetedCell(cell, color,
                    () -> isAlive() && pending == plan && pendingSerial == serial));
        }
    }

    /** Re-shows every stored warning (after a restore). */
    public void redrawWarnings() {
        // rewarn is cleared before the checks, so a call made while the sprite has no parent does
        // not retry by itself.
        rewarn = false;
        if (sprite == null || ((CharSprite) sprite).parent == null
                || Dungeon.level == null) return;
        // Uses the pending and serial values restored from the bundle, so the redrawn markers
        // expire with the restored plan just like freshly drawn ones.
        final int serial = pendingSerial;
        final int plan = pending;
        for (int i = 0; i < warnCount; i++) {
            int c = warnCells[i];
            if (c < 0 || c >= Dungeon.level.length()) continue;
            ((CharSprite) sprite).parent.add(new PersistentTargetedCell(
                    c, warnColors[i],
                    () -> isAlive() && pending == plan && pendingSerial == serial));
        }
    }

    // ---- specials: prime ----

    /** A passable, non-solid, non-pit cell inside the level. */
    private static boolean open(int c) {
        // Unlike cellTest, this ignores who stands on the cell; callers add their own occupancy
        // check where it matters.
        Level l = Dungeon.level;
        return c >= 0 && c < l.length() && l.passable[c] && !l.solid[c] && !l.pit[c];
    }

    /** Picks a weighted special; returns true iff one was primed or used. */
    private boolean trySpecial() {
        // Each available move gets a weight in ch, indexed by the move constants, and
        // Random.chances picks one by weight or returns -1 when all weights are zero. Example:
        // hero next to the head with the coil ready and no other move available gives coil 4 and
        // drag 2, so the coil is picked two times in three; thrash can never join them because it
        // needs the enemy away from the head.
        if (enemy == null || !enemy.isAlive()) return false;
        Level l = Dungeon.level;
        int w = l.width(), h = l.height();
        int[] chain = chainCells();
        if (chain == null) return false;
        boolean adjHead = l.adjacent(pos, enemy.pos);
        // Body index 9 is the last segment, the tail.
        Char tail = part(9);

        float[] ch = new float[6];
        AnacondaRules.CoilPlan plan = null;

        // The coil only grabs the hero.
        if (enemy == Dungeon.hero && adjHead && coilCd <= 0 && !enemy.flying && !rooted) {
            // Besides the hero being the enemy, the coil needs the hero next to the head, the coil
            // cooldown over, the hero not flying and the anaconda not rooted; a null plan means no
            // ring fits around the hero.
            plan = AnacondaRules.coilPlan(chain, enemy.pos, w, h, cellTest());
            if (plan != null) ch[MOVE_COIL] = 4f;
        }

        // Dive: from water, along a clear straight line 2-5 cells long.
        int diveDir = -1;
        if (l.water[pos] && !rooted) {
            // straightDir gives -1 when the enemy is not on a usable straight line; the distance
            // check of 2 to 5 keeps adjacent enemies out.
            diveDir = AnacondaRules.straightDir(pos, enemy.pos, w);
            int dist = l.distance(pos, enemy.pos);
            if (diveDir >= 0 && dist >= 2 && dist <= 5) {
                boolean clear = true;
                // Only cells 1 to dist-1 are checked, so the enemy's own cell is never a blocker.
                // Example: an enemy 4 cells away checks steps 1, 2 and 3, each of which must be
                // open and empty.
                for (int k = 1; k < dist && clear; k++) {
                    int c = AnacondaRules.step(pos, diveDir, k, w, h);
                    if (!open(c) || Actor.findChar(c) != null) clear = false;
                }
                if (clear) ch[MOVE_DIVE] = 3f;
            }
        }

        // Tail sweep when the enemy is next to the tail.
        if (tail != null && l.adjacent(tail.pos, enemy.pos)) {
            ch[MOVE_SWEEP] = 3f;
        }

        // Drag rides the next melee bite.
        if (adjHead && canAttack(enemy)) {
            ch[PICK_DRAG] = 2f;
        }

        // Mud-thrash: in water, enemy not adjacent, enough clear water around.
        boolean thrash = false;
        if (l.water[pos] && thrashCd <= 0 && !adjHead) {
            // Counts water cells within 3 of the head that are not already murky, and needs at
            // least 4 of them, so a pool that is already mostly muddied does not get thrashed
            // again.
            int fresh = 0;
            for (int c : AnacondaRules.murkyCells(pos, 3, l.water, w, h)) {
                if (!MurkyWater.at(c)) fresh++;
            }
            if (fresh >= 4) {
                ch[PICK_THRASH] = 2f;
                thrash = true;
            }
        }

        // Phase 2 adds the roll.
        int rollSide = 0;
        if (phase >= 2 && !rooted) {
            // Only a side whose roll would hit the current enemy is returned, so a nonzero side
            // always has a target.
            rollSide = pickRollSide(chain);
            if (rollSide != 0) ch[MOVE_ROLL] = 3f;
        }

        int pick = Random.chances(ch);
        if (pick < 0) return false;
        // The cooldown restarts for every pick, including drag, which does not spend a turn here.
        specialCd = nextCd();

        switch (pick) {
            case MOVE_SWEEP:
                // Each priming case bumps the serial and clears stored markers before drawing new
                // ones, so markers of an earlier plan expire.
                pendingSerial++; warnCount = 0;
                pending = MOVE_SWEEP;
                // The direction comes from the column and row differences between tail and enemy.
                // doSweep later steps one cell that way from the tail's cell at that time, so the
                // arc it hits follows the tail if the tail moves in between.
                pendingDir = AnacondaRules.dirIndex(
                        enemy.pos % w - tail.pos % w, enemy.pos / w - tail.pos / w);
                for (int c : AnacondaRules.sweepArc(tail.pos, enemy.pos, w, h)) {
                    warn(c, WARN_YELLOW);
                }
                if (anyPartSeen()) {
                    GLog.w(Messages.get(this, "sweep_warn"));
                }
                // Priming costs a turn; the move resolves on the next Hunting act through the
                // pending switch.
                spend(1f);
                return true;

            case MOVE_DIVE:
                pendingSerial++; warnCount = 0;
                pending = MOVE_DIVE;
                pendingDir = diveDir;
                // diving stays true until cancelPending, and while it is set every part in water
                // hides under hiddenFrom, with murky water no longer counted separately.
                diving = true;
                // The markers follow the full 5-cell line that dashLine allows; doDash recomputes
                // the real dash and may stop sooner at a Char or a body part.
                for (int c : AnacondaRules.dashLine(pos, diveDir, 5, w, h, MudAnaconda::open)) {
                    warn(c, WARN_RED);
                }
                if (anyPartSeen()) {
                    GLog.w(Messages.get(this, "dive"));
                    playAnaSfx("fpd/mp3/boss/jungle/ana_dive_submerge.mp3", 0.96f, Random.Float(0.95f, 1.05f));
                    if (seen(pos)) GameScene.ripple(pos);
                }
                spend(1f);
                return true;

            case MOVE_COIL:
                pendingSerial++; warnCount = 0;
                pending = MOVE_COIL;
                // doCoil later gives up if the hero is no longer on this cell.
                pendingCell = enemy.pos;
                for (int i = 0; i < plan.ringLen; i++) {
                    int c = plan.cells[i];
                    // The gap cell is drawn green; the other ring cells are drawn yellow unless a
                    // body part already holds them, so cells the body already covers get no
                    // marker.
                    if (c == plan.gap) {
                        warn(c, WARN_GREEN);
                    } else if (Actor.findChar(c) == null || !isPart(Actor.findChar(c))) {
                        warn(c, WARN_YELLOW);
                    }
                }
                if (anyPartSeen()) {
                    GLog.w(Messages.get(this, "coil_warn"));
                }
                if (sprite != null) sprite.showAlert();
                spend(1f);
                return true;

            case PICK_DRAG:
                // The next attackProc drags; this turn is a normal bite.
                dragNext = true;
                // Returning false lets Hunting fall through to the normal AI in the same act, so
                // the bite carrying the drag can happen at once; Hunting clears dragNext at the
                // start of each act, so the drag is lost if no bite follows this act.
                return false;

            case MOVE_ROLL:
                pendingSerial++; warnCount = 0;
                pending = MOVE_ROLL;
                pendingDir = rollSide;
                // If no roll plan fits now, the roll is still primed but shows no markers; doRoll
                // recomputes the plan and returns early if it is still null.
                int[] plan2 = AnacondaRules.rollPlan(chain, rollSide, w, h, MudAnaconda::rollOk);
                if (plan2 != null) {
                    for (int[] hit : AnacondaRules.rollHits(chain, plan2, w)) {
                        warn(hit[0], WARN_RED);
                    }
                }
                if (anyPartSeen()) {
                    GLog.w(Messages.get(this, "roll_warn"));
                }
                spend(1f);
                return true;

            default:  // thrash
                // Reached for PICK_THRASH, the only remaining pick with a weight that can be
                // nonzero.
                if (!thrash) return false;
                thrashWater();
                spend(1f);
                return true;
        }
    }

    // ---- specials: resolve ----

    /** Muddies the water within 3 cells of the head. */
    private void thrashWater() {
        Level l = Dungeon.level;
        // The thrash cooldown is 12 turns, much longer than the 3 or 4 of the general special
        // cooldown.
        thrashCd = 12;
        for (int c : AnacondaRules.murkyCells(pos, 3, l.water, l.width(), l.height())) {
            MurkyWater.set(c, 5);
            if (seen(c) && Random.Int(3) == 0) Splash.at(c, 0x5A4320, 4);
        }
        if (anyPartSeen()) {
            GLog.w(Messages.get(this, "thrash"));
            playAnaVariant(Assets.Sounds.FPD_ANA_THRASH_MUDS, 0, 0.96f, 1.0f, 0.05f);
        }
    }

    /** Resolves a primed tail sweep: 4-8 damage less DR and a 1-cell throw. */
    private void doSweep() {
        // pendingDir is read before cancelPending resets it to -1.
        Level l = Dungeon.level;
        int w = l.width(), h = l.height();
        int dir = pendingDir;
        cancelPending();
        Char tail = part(9);
        if (tail == null || dir < 0) return;

        // The arc is rebuilt from the tail's current cell and one step in the stored direction; a
        // negative step, meaning the step leaves the map, ends the sweep with no effect.
        int front = AnacondaRules.step(tail.pos, dir, 1, w, h);
        if (front < 0) return;
        boolean any = false;
        for (int c : AnacondaRules.sweepArc(tail.pos, front, w, h)) {
            if (c < 0) continue;
            if (seen(c)) CellEmitter.get(c).burst(Speck.factory(110), 3);
            Char v = Actor.findChar(c);
            if (v == null || isPart(v) || !v.isAlive()) continue;
            any = true;
            // Example: a roll of 6 against a DR roll of 2 deals 4; a DR roll above the damage
            // deals 0 rather than a negative amount.
            int dmg = Math.max(0, Random.NormalIntRange(4, 8) - v.drRoll());
            v.damage(dmg, this);
            if (v.sprite != null) v.sprite.flash();
            if (v == Dungeon.hero && !v.isAlive()) {
                Dungeon.fail(this);
                GLog.n(Messages.get(this, "kill"));
            } else if (v.isAlive() && !Char.hasProp(v, Property.IMMOVABLE)) {
                // Throw away from the tail.
                int away = v.pos + (v.pos - tail.pos);
                Ballistica traj = new Ballistica(v.pos, away, Ballistica.MAGIC_BOLT);
                WandOfBlastWave.throwChar(v, traj, 1, false, true, this);
            }
        }
        if (seen(tail.pos)) {
            playAnaVariant(Assets.Sounds.FPD_ANA_TAIL_SWEEPS, 1,
                    any ? 1.0f : 0.78f, any ? 0.96f : 1.08f, 0.05f);
            // The stronger volume and the screen shake only happen when the sweep hit something.
            if (any) PixelScene.shake(1, 0.2f);
        }
    }

    // ---- whole-chain placement ----

    void applyChain(int[] cells, boolean push) {
        applyChain(cells, push ? SPRITE_PUSH : SPRITE_SLIDE);
    }

    /** Places the head at {@code cells[0]} and the segments at the rest. */
    void applyChain(int[] cells, int mode) {
        // The head moves first and segments follow; when sliding, the head sprite is shown only if
        // the hero can see either end of its step.
        if (cells[0] != pos) {
            int from = pos;
            pos = cells[0];
            if (sprite != null && mode != SPRITE_NONE) {
                if (mode == SPRITE_PUSH) {
                    Actor.add(new Pushing(this, from, pos));
                } else {
                    ((CharSprite) sprite).visible = seen(from) || seen(pos);
                    moveSprite(from, pos);
                }
            }
            Dungeon.level.occupyCell(this);
        }
        applyCells(cells, mode);
        // Every whole-chain placement ends by moving a swallowed hero onto the bulge segment's new
        // cell.
        syncBelly();
    }

    /** Resolves a primed dive: a dash of up to 5 cells, biting whatever it hits. */
    private void doDash() {
        Level l = Dungeon.level;
        int w = l.width(), h = l.height();
        // pendingDir is read before cancelPending resets it.
        int dir = pendingDir;
        cancelPending();
        if (dir < 0) return;

        // The anaconda's own parts stop the dash like a wall, on the cell before them, and are not
        // bitten. Any other Char ends the dash and becomes the hit cell.
        AnacondaRules.Dash d = AnacondaRules.dash(pos, dir, 5, w, h,
                c -> open(c) && !isPart(Actor.findChar(c)),
                c -> Actor.findChar(c) != null);

        // The victim is chosen from the dash result before anything moves, and the bite is wrapped
        // in a Runnable so it can be handed to AnacondaDash instead of running here.
        Char v = d.hit >= 0 ? Actor.findChar(d.hit) : null;
        Char victim = (v != null && v.isAlive() && !isPart(v)) ? v : null;
        Runnable bite = victim == null ? null : () -> dashBite(victim);

        if (d.steps.length > 0) {
            int[] chain = chainCells();
            if (chain == null) return;
            if (anyPartSeen()) playAnaSfx("fpd/mp3/boss/jungle/ana_dash_lunge.mp3", 1.0f, Random.Float(0.96f, 1.04f));
            int[] old = chain.clone();
            int[] cur = chain;
            // Slithering once per step cell replays the body's motion cell by cell; positions are
            // committed with SPRITE_NONE and the old and new chains go to AnacondaDash for
            // drawing.
            for (int c : d.steps) {
                cur = AnacondaRules.slither(cur, c, w, h, cellTest());
            }
            applyChain(cur, SPRITE_NONE);
            Actor.add(new AnacondaDash(this, old, chainCells(), d.steps, 0, bite));
        } else if (bite != null) {
            // No room to move: bite in place.
            if (anyPartSeen()) playAnaSfx("fpd/mp3/boss/jungle/ana_dash_lunge.mp3", 0.92f, Random.Float(0.96f, 1.04f));
            bite.run();
        }
    }

    private void dashBite(Char v) {
        // Rechecks everything because the bite may run after the dash started, when either side
        // may have died.
        if (!isAlive() || !v.isAlive() || isPart(v)) return;
        if (sprite != null && ((CharSprite) sprite).visible) {
            sprite.attack(v.pos, new Callback() {
                @Override
                public void call() {
                    MudAnaconda.this.sprite.idle();
                }
            });
        }
        // INFINITE_ACCURACY makes the dash bite land regardless of the victim's evasion.
        attack(v, 1.5f, 0, INFINITE_ACCURACY);
    }

    // ---- the coil ----

    private boolean doCoil() {
        // pendingCell is read before cancelPending resets it. A false result lets Hunting fall
        // through to its normal behaviour with no time spent.
        int center = pendingCell;
        cancelPending();
        Hero hero = Dungeon.hero;
        // The hero must still be where the coil was aimed.
        if (enemy != hero || hero == null || !hero.isAlive()
                || hero.pos != center || hero.flying) return false;

        Level l = Dungeon.level;
        int[] chain = chainCells();
        if (chain == null) return false;
        AnacondaRules.CoilPlan plan = AnacondaRules.coilPlan(chain, center, l.width(), l.height(), cellTest());
        if (plan == null) return false;

        int[] cells = plan.cells;
        // In phase 2 the ring cells come from blockOutside in place of the plain coil plan.
        if (phase >= 2) {
            cells = AnacondaRules.blockOutside(plan, center, chain, l.width(), l.height(), cellTest());
        }
        applyChain(cells, false);

        // The coil buff lasts 30 turns, and the struggles needed to break free are derived from
        // the hero's strength.
        AnacondaCoil b = Buff.affect(hero, AnacondaCoil.class, 30f);
        if (b == null) return false;
        b.struggles = 0;
        b.needed = AnacondaRules.struggleNeeded(hero.STR());
        coiled = true;
        coilCenter = center;
        coilRingLen = plan.ringLen;
        squeezes = 0;
        lastStruggleTime = -1f;

        GLog.n(Messages.get(this, "coiled"));
        if (seen(center)) {
            playAnaVariant(Assets.Sounds.FPD_ANA_COIL_TIGHTENS, 2, 0.88f, 0.94f, 0.04f);
        }
        // Interrupting the hero cancels any queued hero action once the coil closes.
        hero.interrupt();
        BuffIndicator.refreshHero();
        spend(1f);
        return true;
    }

    /** One squeeze of a held coil; in phase 2 it may swallow the hero. */
    private void squeeze() {
        // Damage depends on the squeeze count before it is increased and on whether the hero is
        // wet. After the fourth squeeze the coil ends as a release, not an escape, so the anaconda
        // does not lose a turn.
        Hero hero = Dungeon.hero;
        boolean wet = hero.buff(Wet.class) != null;
        int dmg = AnacondaRules.squeezeDamage(squeezes, wet);
        squeezes++;
        hero.damage(dmg, this);
        if (seen(hero.pos)) {
            playAnaVariant(Assets.Sounds.FPD_ANA_COIL_TIGHTENS, 2, 0.98f, 0.96f + squeezes*0.04f, 0.04f);
            PixelScene.shake(1, 0.2f);
            if (hero.sprite != null) {
                hero.sprite.bloodBurstA(sprite != null ? sprite.center() : hero.sprite.center(), dmg);
            }
        }
        if (!hero.isAlive()) {
            Dungeon.fail(this);
            GLog.n(Messages.get(this, "kill"));
            return;
        }
        // In phase 2 the swallow test uses the new squeeze count and the hero's HP after this
        // squeeze; a failed swallow falls through to the release check.
        if (phase >= 2 && AnacondaRules.shouldSwallow(squeezes, hero.HP, hero.HT)
                && swallow()) return;
        if (squeezes >= 4) endCoil(false);
    }

    /** Ends the coil as an escape if the hero or the ring no longer fit it. */
    void checkCoil() {
        // Any mismatch ends the coil as an escape: hero dead or without the buff, hero moved off
        // the center, body incomplete, or ring broken.
        if (!coiled) return;
        Hero hero = Dungeon.hero;
        int[] chain = chainCells();
        if (hero == null || !hero.isAlive()
                || hero.buff(AnacondaCoil.class) == null
                || hero.pos != coilCenter
                || chain == null
                || !AnacondaRules.ringIntact(chain, coilRingLen, coilCenter, Dungeon.level.width())) {
            endCoil(true);
        }
    }

    /** Ends the coil; {@code escaped} makes the anaconda skip its next turn. */
    void endCoil(boolean escaped) {
        // A second call does nothing because of the coiled check. Any end of a coil puts the coil
        // on a 10-turn cooldown and holds back specials for at least 3 turns.
        if (!coiled) return;
        coiled = false;
        squeezes = 0;
        coilCd = 10;
        specialCd = Math.max(specialCd, 3);
        Hero hero = Dungeon.hero;
        if (hero != null) {
            AnacondaCoil b = hero.buff(AnacondaCoil.class);
            if (b != null) b.detach();
            BuffIndicator.refreshHero();
        }
        if (escaped) {
            loosen = true;
            if (hero != null && hero.isAlive()) {
                GLog.p(Messages.get(this, "escaped"));
            }
        } else {
            GLog.i(Messages.get(this, "released"));
        }
    }

    /** Pushes ring segment {@code idx} (or another ring segment) one cell outward. */
    void openGap(int idx) {
        // Tries the struck segment first, then each other ring segment in body order, and stops
        // after the first one that can be moved.
        Level l = Dungeon.level;
        int w = l.width(), h = l.height();
        int[] cells = chainCells();
        if (cells == null || idx < 0 || idx >= cells.length || coilCenter < 0) return;
        if (tryPushOut(cells, idx, w, h)) return;
        // The fallback loop is limited to ring indices, or to the whole body when coilRingLen is
        // 0.
        int lim = Math.min(coilRingLen > 0 ? coilRingLen : cells.length, cells.length);
        for (int i = 0; i < lim; i++) {
            if (i == idx) continue;
            if (tryPushOut(cells, i, w, h)) return;
        }
    }

    private boolean tryPushOut(int[] cells, int idx, int w, int h) {
        int c = cells[idx];
        // The push direction points from the coil center to the segment; dirIndex gives -1 when no
        // direction fits, for example when the segment sits on the center.
        int d = AnacondaRules.dirIndex(c % w - coilCenter % w, c / w - coilCenter / w);
        if (d < 0) return false;
        int[] path = {c, AnacondaRules.step(c, d, 1, w, h), AnacondaRules.step(c, d, 2, w, h)};
        // path holds the segment's cell and up to two cells beyond it, and dist counts how many of
        // the two exist. Example: if the second step leaves the map the result is 1, and a first
        // step off the map gives 0.
        int dist = path[2] < 0 ? (path[1] < 0 ? 0 : 1) : 2;
        AnacondaRules.KnockResult r = AnacondaRules.knock(cells, idx, path, dist, 1, w, h, cellTest());
        if (r.dist > 0) {
            applyChain(r.cells, SPRITE_PUSH);
            return true;
        }
        return false;
    }

    /** Is body index {@code idx} part of the coil's ring? */
    boolean inRing(int idx) {
        return coiled && idx >= 0 && idx < coilRingLen;
    }

    // ---- struggling out of the coil ----

    /** Runs {@code r} from a separate one-shot actor. */
    private void defer(Runnable r) {
        // The one-shot actor removes itself before running the task, so the task runs once; it
        // runs when the scheduler reaches it, not inside the attack or damage code that called
        // defer.
        Actor.add(new Actor() {
            {
                actPriority = 110;
            }

            @Override
            protected boolean act() {
                Actor.remove(this);
                r.run();
                return true;
            }
        });
    }

    /** A hero attack on an adjacent ring segment counts as one struggle. */
    void onAttacked(int idx, Char attacker) {
        // Called from defenseSkill on every attack roll against the head, hit or miss, and from
        // capHPLoss; the time check stops both from counting the same blow twice.
        if (!inRing(idx) || attacker != Dungeon.hero) return;
        Hero hero = Dungeon.hero;
        Char seg = part(idx);
        if (seg == null || !Dungeon.level.adjacent(hero.pos, seg.pos)) return;

        float now = Actor.now();
        if (now == lastStruggleTime) return;  // at most one struggle per moment
        lastStruggleTime = now;

        AnacondaCoil b = hero.buff(AnacondaCoil.class);
        if (b == null) return;
        b.struggles++;
        BuffIndicator.refreshHero();
        if (hero.sprite != null) {
            hero.sprite.showStatus(CharSprite.NEUTRAL,
                    Messages.get(this, "struggle", Math.min(b.struggles, b.needed), b.needed));
        }
        // Example: with 3 struggles needed, the third counted blow shows 3/3 and defers opening
        // the gap and ending the coil as an escape; the deferred task rechecks coiled in case the
        // coil already ended.
        if (b.struggles >= b.needed) {
            defer(() -> {
                if (!coiled) return;
                openGap(idx);
                endCoil(true);
            });
        }
    }

    /** A ring segment's scales broke: the ring opens there. */
    void onScaleBroken(int idx) {
        // Breaking a ring segment's scales frees the hero regardless of struggle count; the
        // deferred task opens the gap at that segment.
        if (!inRing(idx)) return;
        defer(() -> {
            if (!coiled) return;
            openGap(idx);
            endCoil(true);
        });
    }

    // ---- hiding in water ----

    /** Whether {@code part}, in water, is hidden from {@code attacker}. */
    public static boolean hiddenFrom(Char part, Char attacker) {
        // Only parts standing in water can hide; dist is -1 when there is no attacker or it is
        // outside the level, and murky water counts only when the anaconda is not diving.
        MudAnaconda h = headOf(part);
        Level l = Dungeon.level;
        if (h == null || l == null || part.pos < 0 || part.pos >= l.length()
                || !l.water[part.pos]) return false;
        int dist = attacker == null || attacker.pos < 0 || attacker.pos >= l.length()
                ? -1 : l.distance(attacker.pos, part.pos);
        return AnacondaRules.hiddenPart(true, h.diving, !h.diving && MurkyWater.at(part.pos),
                dist, heroInside());
    }

    static boolean heroInside() {
        return AnacondaSwallowed.inside(Dungeon.hero);
    }

    /** {@link #hiddenFrom} against the hero. */
    public static boolean hiddenFromHero(Char part) {
        return isPart(part) && hiddenFrom(part, Dungeon.hero);
    }

    static AnacondaRules.EffectSource sourceKind(Object src) {
        // Checked in this order, so a source matching more than one type takes the first match.
        if (src instanceof Buff) return AnacondaRules.EffectSource.DOT;
        if (src instanceof Char) return AnacondaRules.EffectSource.CHAR;
        if (src instanceof Item) return AnacondaRules.EffectSource.ITEM;
        if (src instanceof Blob) return AnacondaRules.EffectSource.BLOB;
        return AnacondaRules.EffectSource.OTHER;
    }

    /** Whether an effect from {@code src} should skip the hidden part {@code ch}. */
    public static boolean hiddenFromEffects(Char ch, Object src) {
        if (!isPart(ch)) return false;
        // The anaconda's own parts never hide from each other.
        Char viewer = src instanceof Char ? (Char) src : Dungeon.hero;
        if (viewer != null && isPart(viewer)) return false;
        return AnacondaRules.effectBlocked(hiddenFrom(ch, viewer), sourceKind(src));
    }

    /** Whether a bolt shot from {@code sourcePos} passes through this part. */
    public static boolean boltPasses(Char ch, int sourcePos) {
        if (!isPart(ch)) return false;
        // The shooter is found by the bolt's starting cell, and a bolt from one of the anaconda's
        // own parts never passes through its body.
        Char src = sourcePos >= 0 ? Actor.findChar(sourcePos) : null;
        if (src != null && isPart(src)) return false;
        return hiddenFrom(ch, src != null ? src : Dungeon.hero);
    }

    static boolean blockBuff(Char part, Buff buff, boolean internal) {
        // internal is the transferring flag, so buffs applied through receiveControl skip this
        // check, as does a part that is not in Actor.chars().
        if (internal || buff == null || Dungeon.hero == null
                || !Actor.chars().contains(part)) return false;
        return hiddenFromEffects(part, null);
    }

    /** Whether a water cell currently hides the anaconda. */
    public boolean hiddenCell(int cell) {
        Level l = Dungeon.level;
        if (l == null || cell < 0 || cell >= l.length() || !l.water[cell]) {
            return false;
        }
        // A water cell hides the anaconda while a dive is primed or while the cell is murky.
        return diving || MurkyWater.at(cell);
    }

    // ---- evasion ----

    @Override
    public int defenseSkill(Char enemy) {
        // A swallowed attacker gets evasion 0 against it and a hiding head cannot be hit;
        // otherwise the attack counts as a struggle on body index 0, which matters only if the
        // head is part of the ring.
        if (enemy != null && AnacondaSwallowed.inside(enemy)) return 0;
        if (enemy != null && hiddenFrom(this, enemy)) return INFINITE_EVASION;
        onAttacked(0, enemy);
        return super.defenseSkill(enemy);
    }

    // ---- bite ----

    @Override
    public int attackProc(Char enemy, int damage) {
        // The drag runs after the inherited attack effects, and dragNext is cleared first so a
        // single prime drags only once.
        damage = super.attackProc(enemy, damage);
        if (dragNext) {
            dragNext = false;
            drag(enemy);
        }
        return damage;
    }

    /** Throws the victim toward the body; landing in water wets them. */
    private void drag(Char victim) {
        // Rooted, immovable and dead victims are never dragged.
        if (victim == null || !victim.isAlive() || victim.rooted
                || Char.hasProp(victim, Property.IMMOVABLE)) return;
        Level l = Dungeon.level;
        int[] chain = chainCells();
        if (chain == null) return;
        // dragCell picks a target cell from the victim's cell, the body cells and the water map,
        // limited to open and empty cells; -1 means no cell was found.
        int to = AnacondaRules.dragCell(victim.pos, chain,
                l.water, l.width(), l.height(),
                c -> open(c) && Actor.findChar(c) == null);
        if (to < 0) return;
        if (victim.sprite != null && seen(victim.pos)) {
            victim.sprite.showStatus(CharSprite.WARNING, Messages.get(this, "dragged"));
        }
        Ballistica traj = new Ballistica(victim.pos, to, Ballistica.MAGIC_BOLT);
        WandOfBlastWave.throwChar(victim, traj, 1, false, false, this, new Callback() {
            @Override
            public void call() {
                // Runs after the throw lands; only a living victim who ends up on water and is not
                // flying gets Wet, or one more layer if already wet.
                if (victim.isAlive() && Dungeon.level.water[victim.pos] && !victim.flying) {
                    Wet wet = victim.buff(Wet.class);
                    if (wet == null) Buff.affect(victim, Wet.class);
                    else wet.addLayer();
                    if (seen(victim.pos)) GameScene.ripple(victim.pos);
                }
            }
        });
    }

    // ---- ai ----

    private class Hunting extends Mob.Hunting {
        @Override
        public boolean act(boolean enemyInFOV, boolean justAlerted) {
            // Cooldowns and flooding advance once per game turn.
            int turn = (int) Math.floor(Actor.now() + 0.001f);
            boolean newTurn = turn != cdTurn;
            if (newTurn) {
                cdTurn = turn;
                if (specialCd > 0) specialCd--;
                if (coilCd > 0) coilCd--;
                if (thrashCd > 0) thrashCd--;
                if (phase >= 2) floodStep();
            }
            // Cleared on every act so a drag picked in an earlier act never carries over to a
            // later bite.
            dragNext = false;

            // Digest while the hero is swallowed.
            if (bellyBuff() != null) {
                enemySeen = true;
                digest();
                spend(1f);
                return true;
            }

            // Lose a turn after the hero escapes.
            if (loosen) {
                loosen = false;
                enemySeen = enemyInFOV;
                spend(1f);
                return true;
            }

            // Held coil: squeeze.
            if (coiled) {
                enemySeen = true;
                squeeze();
                spend(1f);
                return true;
            }

            // Priming already cost a turn, so the primed move resolves here even if the enemy is
            // no longer in view.
            switch (pending) {
                case MOVE_SWEEP:
                    enemySeen = enemyInFOV;
                    doSweep();
                    spend(attackDelay());
                    return true;
                case MOVE_DIVE:
                    enemySeen = enemyInFOV;
                    doDash();
                    spend(attackDelay());
                    return true;
                case MOVE_COIL:
                    // doCoil spends its own turn on success; on failure nothing is spent and the
                    // AI continues below.
                    if (doCoil()) {
                        enemySeen = true;
                        return true;
                    }
                    break;  // coil failed: act normally
                case MOVE_ROLL:
                    enemySeen = enemyInFOV;
                    doRoll();
                    spend(attackDelay());
                    return true;
                default:
                    break;
            }

            // A special that returns true has already spent time; drag or no pick returns false
            // and the normal AI runs.
            if (enemyInFOV && specialCd <= 0 && trySpecial()) {
                enemySeen = true;
                target = enemy.pos;
                return true;
            }
            return super.act(enemyInFOV, justAlerted);
        }
    }

    // ---- phase 2: the molt and the flood ----

    /** Starts the molt into phase 2; any plan or coil is dropped. */
    void startMolt() {
        // The guards make it run once; it is called from phaseCap during damage, so it only sets
        // stage 1, and the molt itself happens over the next two acts.
        if (phase >= 2 || moltStage > 0) return;
        moltStage = 1;
        cancelPending();
        if (coiled) endCoil(false);
        dragNext = false;
        if (anyPartSeen()) {
            GLog.w(Messages.get(this, "molt_start"));
            playAnaSfx("fpd/mp3/boss/jungle/ana_roar_wake.mp3", 0.96f, 0.88f);
            PixelScene.shake(1, 0.5f);
        }
        BossHealthBar.bleed(true);
    }

    private void moltStep() {
        // The first molt act only moves to stage 2; the second act calls finishMolt.
        if (moltStage == 1) {
            moltStage = 2;
            if (anyPartSeen()) {
                GLog.w(Messages.get(this, "molt_split"));
                playAnaSfx("fpd/mp3/boss/jungle/ana_molt_split.mp3", 1f, 1.0f);
            }
            return;
        }
        finishMolt();
    }

    /** Lays the husk where the body was, crawls out of it, regrows scales and starts the storm. */
    void finishMolt() {
        // phase becomes 2 even if the body is incomplete, in which case no husk, crawl, scale
        // regrowth or storm happens.
        Level l = Dungeon.level;
        int w = l.width(), h = l.height();
        int[] old = chainCells();
        moltStage = 0;
        phase = 2;
        if (old == null) return;

        // Up to 4 crawl steps through free, husk-free cells.
        int[] path = AnacondaRules.moltPath(old, 4, w, h,
                c -> open(c) && Actor.findChar(c) == null && !AnacondaHusk.at(c));

        // A copy of the old body cells is kept, so later changes to old do not touch the husk
        // record.
        huskChain = old.clone();
        AnacondaHusk.lay(old);

        if (path.length > 0) {
            // Positions are committed without sprite motion, and AnacondaDash is given the old and
            // new chains to draw the crawl.
            applyChain(AnacondaRules.crawl(old, path, w, h), SPRITE_NONE);
            int[] now = chainCells();
            if (sprite != null && now != null) {
                Actor.add(new AnacondaDash(this, old, now, path, 1, null));
            }
        }
        regrowScales();
        if (anyPartSeen() || seen(old[0])) {
            GLog.n(Messages.get(this, "molt_done"));
            playAnaSfx("fpd/mp3/boss/jungle/ana_molt_crawl.mp3", 1f, 1.0f);
        }
        startStorm();
        BuffIndicator.refreshHero();
    }

    /** Forces rain and plans which arena cells will flood. */
    private void startStorm() {
        try {
            WeatherManager.triggerEvent(new ForcedWeatherEvent(
                    WeatherType.RAIN, 1.0f, -1f, true, true));
        } catch (RuntimeException ignored) {
            // the weather is cosmetic; the flood goes on without it
        }
        // The weather still changes on other levels, but only the jungle boss level gets a flood
        // plan.
        if (!(Dungeon.level instanceof JungleBossLevel)) return;
        JungleBossLevel l = (JungleBossLevel) Dungeon.level;
        int n = l.length();
        // conv marks floodable cells without husk, and water counts existing water tiles; together
        // with the arena size they set the flood budget and order.
        boolean[] conv = new boolean[n];
        int water = 0;
        for (int c = 0; c < n; c++) {
            conv[c] = l.floodable(c) && !AnacondaHusk.at(c);
            if (l.map[c] == Terrain.WATER) water++;
        }
        floodCells = AnacondaRules.floodOrder(l.water, conv, l.width(), l.height(),
                AnacondaRules.floodBudget(l.arenaCells(), water));
        floodTurn = 0;
        if (anyPartSeen()) GLog.w(Messages.get(this, "storm"));
    }

    /** Floods the next batch of cells (4 batches in total). */
    private void floodStep() {
        // Called once per game turn from Hunting. Batch k covers floodCells from floodUpTo(length,
        // k-1) up to floodUpTo(length, k), with batch 0 starting at index 0.
        if (floodCells == null || floodTurn < 0 || floodTurn >= 4) return;
        if (!(Dungeon.level instanceof JungleBossLevel)) return;
        JungleBossLevel l = (JungleBossLevel) Dungeon.level;
        int from = floodTurn == 0 ? 0
                : AnacondaRules.floodUpTo(floodCells.length, floodTurn - 1);
        int to = AnacondaRules.floodUpTo(floodCells.length, floodTurn);
        floodTurn++;
        boolean any = false;
        for (int i = from; i < to && i < floodCells.length; i++) {
            int c = floodCells[i];
            // Cells that stopped being floodable or got husk on them since planning are skipped.
            if (!l.floodable(c) || AnacondaHusk.at(c)) continue;
            Level.set(c, Terrain.WATER);
            GameScene.updateMap(c);
            if (seen(c) && Random.Int(3) == 0) GameScene.ripple(c);
            any = true;
        }
        // Vision is refreshed only when at least one cell turned to water.
        if (any) Dungeon.observe();
    }

    /** Removes every husk cell from the level. */
    private void clearHusk() {
        Level l = Dungeon.level;
        if (l == null) return;
        // Scans the husk blob's current amounts and removes every cell with a positive value, then
        // forgets huskChain.
        Blob b = l.blobs.get(AnacondaHusk.class);
        if (b != null && b.cur != null) {
            for (int c = 0; c < b.cur.length; c++) {
                if (b.cur[c] > 0) {
                    AnacondaHusk.destroyAt(l, c);
                    GameScene.updateMap(c);
                }
            }
        }
        huskChain = null;
    }

    // ---- phase 2: the roll ----

    static boolean rollOk(int c) {
        // Roll targets must be open and free of husk; occupancy is checked separately by the
        // callers.
        return open(c) && !AnacondaHusk.at(c);
    }

    /** The roll side (1 or -1) that hits the most foes including the enemy, or 0. */
    private int pickRollSide(int[] chain) {
        Level l = Dungeon.level;
        int w = l.width(), h = l.height();
        int best = 0, bestN = 0;
        for (int side = 1; side >= -1; side -= 2) {
            int[] plan = AnacondaRules.rollPlan(chain, side, w, h, MudAnaconda::rollOk);
            if (plan == null) continue;
            int n = 0;
            boolean hasTarget = false;
            for (int[] hit : AnacondaRules.rollHits(chain, plan, w)) {
                Char v = Actor.findChar(hit[0]);
                if (v != null && !isPart(v) && v.isAlive() && v.alignment != alignment) {
                    n++;
                    if (v == enemy) hasTarget = true;
                }
            }
            if (hasTarget && n > bestN) {
                bestN = n;
                best = side;
            }
        }
        return best;
    }

    /** Body index of {@code c} in the roll plan, or 0. */
    private static int rollSegAt(int[] plan, int c) {
        // Also returns 0 for a cell at index 0, so the head and a cell outside the plan give the
        // same result.
        for (int i = 0; i < plan.length; i++) if (plan[i] == c) return i;
        return 0;
    }

    /** Resolves a primed roll: damage, push or pin the victims, then move the body. */
    private void doRoll() {
        Level l = Dungeon.level;
        int w = l.width(), h = l.height();
        // pendingDir holds the side, read before cancelPending resets it.
        int side = pendingDir;
        cancelPending();
        int[] chain = chainCells();
        if (chain == null || side == 0) return;
        int[] plan = AnacondaRules.rollPlan(chain, side, w, h, MudAnaconda::rollOk);
        if (plan == null) return;

        boolean any = false;
        int[][] hits = AnacondaRules.rollHits(chain, plan, w);
        // Hit data for the roll animation.
        int nh = 0;
        Char[] hitCh = new Char[hits.length];
        int[] hitFrom = new int[hits.length], hitTo = new int[hits.length];
        int[] hitSeg = new int[hits.length];
        boolean[] hitPinned = new boolean[hits.length];
        boolean[] hitSeen = new boolean[hits.length];
        for (int[] hit : hits) {
            int c = hit[0], d = hit[1];
            Char v = Actor.findChar(c);
            if (v == null || isPart(v) || !v.isAlive()) continue;
            any = true;
            // A negative push direction leaves no cell beyond, so the victim counts as pinned.
            int beyond = d < 0 ? -1 : AnacondaRules.step(c, d, 1, w, h);
            // Pinned: nowhere to be pushed to.
            boolean pinned = beyond < 0 || v.rooted || Char.hasProp(v, Property.IMMOVABLE)
                    || v.engulfed
                    || !open(beyond) || AnacondaHusk.at(beyond)
                    || Actor.findChar(beyond) != null
                    || AnacondaRules.contains(plan, beyond);
            // rollDamage turns the 8..14 roll into pinned or unpinned damage, then the victim's DR
            // roll is subtracted with a floor of 0.
            int dmg = AnacondaRules.rollDamage(Random.NormalIntRange(8, 14), pinned);
            dmg = Math.max(0, dmg - v.drRoll());
            v.damage(dmg, this);
            boolean pushed = !pinned && v.isAlive();
            // Animation data is only kept for victims with sprites; nh counts those entries and is
            // passed along with the arrays.
            if (v.sprite != null) {
                hitCh[nh] = v;
                hitFrom[nh] = c;
                hitTo[nh] = pushed ? beyond : c;
                hitSeg[nh] = rollSegAt(plan, c);
                hitPinned[nh] = pinned;
                hitSeen[nh] = seen(c);
                nh++;
            }
            if (v == Dungeon.hero && !v.isAlive()) {
                Dungeon.fail(this);
                GLog.n(Messages.get(this, "kill"));
            } else if (pushed) {
                // The pushed victim's cell changes directly; the sprite motion is left to
                // AnacondaRoll.
                v.pos = beyond;
                l.occupyCell(v);
                if (v == Dungeon.hero) {
                    Dungeon.observe();
                    GameScene.updateFog();
                }
            }
        }
        // The body's final cells are recomputed from its current cells with cellTest added, so
        // pinned victims still standing in the way block the rolled body.
        int[] after = AnacondaRules.rollPlan(chainCells(), side, w, h,
                c -> rollOk(c) && cellTest().ok(c));
        if (after != null) applyChain(after, SPRITE_NONE);
        int[] end = chainCells();
        // The animation actor is added when the body moved or at least one visible victim was hit.
        if (sprite != null && end != null && (after != null || nh > 0)) {
            Actor.add(new AnacondaRoll(this, chain, end, hitCh, hitFrom, hitTo, hitSeg, hitPinned, hitSeen, nh));
        }
        if (anyPartSeen()) {
            playAnaVariant(Assets.Sounds.FPD_ANA_ROLL_CRUSHES, 3,
                    any ? 1.0f : 0.82f, any ? 0.96f : 1.04f, 0.04f);
            PixelScene.shake(any ? 2 : 1, 0.3f);
        }
    }

    // ---- the belly ----

    AnacondaSwallowed bellyBuff() {
        // Swallow state lives in the hero's buff, not in fields of this class, so the belly
        // counters are not part of this bundle.
        Hero hero = Dungeon.hero;
        return hero == null ? null : hero.buff(AnacondaSwallowed.class);
    }

    /** Body index holding the swallowed hero, or -1. */
    public int bulgeIndex() {
        // The bulge moves along the body as the swallowed turns grow, as decided by
        // AnacondaRules.bulgeIndex.
        AnacondaSwallowed b = bellyBuff();
        return b == null ? -1 : AnacondaRules.bulgeIndex(b.turns);
    }

    /** Turns the hero has spent swallowed, or -1. */
    public int bellyTurns() {
        AnacondaSwallowed b = bellyBuff();
        return b == null ? -1 : b.turns;
    }

    /** The part next to the bulge. */
    public Char bellyWall() {
        int idx = bulgeIndex();
        if (idx < 0) return null;
        // Uses the part one index toward the head, or the next part when the bulge is at the head.
        return part(idx - 1 >= 0 ? idx - 1 : idx + 1);
    }

    /** Turns the coil into a swallow. */
    private boolean swallow() {
        // Clears the coil without endCoil, so the anaconda loses no turn and no release message
        // appears, though the coil cooldown still becomes 10.
        Hero hero = Dungeon.hero;
        Char neck = part(1);
        if (hero == null || !hero.isAlive() || neck == null) return false;

        coiled = false;
        squeezes = 0;
        coilCd = 10;
        AnacondaCoil coil = hero.buff(AnacondaCoil.class);
        if (coil != null) coil.detach();

        AnacondaSwallowed b = Buff.affect(hero, AnacondaSwallowed.class);
        if (b == null) return false;
        b.turns = 0;
        b.dealt = 0;
        // -1 tells syncBelly not to treat the hero as moved on its first call.
        b.cell = -1;  // set by syncBelly
        hero.interrupt();
        syncBelly();

        GLog.n(Messages.get(this, "swallowed"));
        playAnaSfx("fpd/mp3/boss/jungle/ana_swallow.mp3", 1f, 1.0f);
        PixelScene.shake(2, 0.4f);
        BuffIndicator.refreshHero();
        return true;
    }

    /** Keeps the swallowed hero on the bulge; a hero moved by other means leaves the belly. */
    void syncBelly() {
        // b.cell holds where this method last placed the hero; a hero found elsewhere was moved by
        // something else and leaves the belly. Otherwise the hero is placed on the bulge segment's
        // cell.
        AnacondaSwallowed b = bellyBuff();
        if (b == null) return;
        Char seg = part(AnacondaRules.bulgeIndex(b.turns));
        if (seg == null) return;
        Hero hero = Dungeon.hero;
        if (b.cell >= 0 && hero.pos != b.cell) { bellyLeft(false); return; }
        if (hero.pos != seg.pos) {
            hero.pos = seg.pos;
            if (hero.sprite != null) hero.sprite.place(hero.pos);
            Dungeon.observe();
            GameScene.updateFog();
        }
        b.cell = seg.pos;
    }

    /** One turn of digestion: acid damage, then the bulge moves down until the hero is expelled. */
    private void digest() {
        // Each digest turn deals 2 to 4 acid damage and then moves the bulge one turn along; at
        // expelTurns the hero is expelled next to the tail as digested, which heals the anaconda.
        Hero hero = Dungeon.hero;
        AnacondaSwallowed b = bellyBuff();
        if (b == null) return;
        if (b.cell >= 0 && hero.pos != b.cell) { bellyLeft(false); return; }

        int acid = Random.IntRange(2, 4);
        hero.damage(acid, this);
        playAnaSfx("fpd/mp3/boss/jungle/ana_belly_acid.mp3", 0.82f, Random.Float(0.94f, 1.06f));
        if (!hero.isAlive()) {
            Dungeon.fail(this);
            GLog.n(Messages.get(this, "kill_belly"));
            return;
        }
        b.turns++;
        if (b.turns >= AnacondaRules.expelTurns()) {
            expel(9, true);
            return;
        }
        syncBelly();
        BuffIndicator.refreshHero();
    }

    void bellyLeft(boolean placed) {
        AnacondaSwallowed b = bellyBuff();
        // Only drops the buff; the hero stays on the cell they are on.
        if (b != null) b.detach();
        BuffIndicator.refreshHero();
    }

    /** Expels the hero next to segment {@code from}. */
    void expel(int from, boolean digested) {
        expel(from, digested, -1, -1);
    }

    /** Expels the hero, optionally next to given cells instead of a segment. */
    void expel(int from, boolean digested, int forcedAnchorPos, int forcedPrevPos) {
        // Forced anchor cells let die() expel the hero next to where the body was before the
        // segments are removed.
        Hero hero = Dungeon.hero;
        AnacondaSwallowed b = bellyBuff();
        if (b == null || hero == null) return;
        Level l = Dungeon.level;
        int w = l.width(), h = l.height();

        int anchorCell;
        int prevCell;
        if (forcedAnchorPos >= 0) {
            anchorCell = forcedAnchorPos;
            prevCell = forcedPrevPos >= 0 ? forcedPrevPos : anchorCell;
        } else {
            int anchorIdx = from >= 0 ? from : AnacondaRules.bulgeIndex(b.turns);
            Char anchor = part(anchorIdx);
            Char prev = part(anchorIdx == 0 ? 1 : anchorIdx - 1);
            anchorCell = anchor != null ? anchor.pos : hero.pos;
            prevCell = prev != null ? prev.pos : anchorCell;
        }
        int cell = AnacondaRules.expelCell(anchorCell, prevCell, w, h,
                c -> open(c) && !AnacondaHusk.at(c) && Actor.findChar(c) == null);
        // With no free cell, an expel from a segment steps the bulge back one turn and keeps the
        // hero inside, so the next digest turn tries again. A forced or bulge-based expel must
        // release the hero and falls back to the anchor cell if it is open and empty, else to the
        // hero's own cell.
        if (cell < 0) {
            // No room: step the bulge back and try later.
            if (from >= 0) { b.turns = Math.max(0, b.turns - 1); return; }
            cell = open(anchorCell) && Actor.findChar(anchorCell) == null ? anchorCell : hero.pos;
        }

        b.detach();
        int fromCell = hero.pos;
        hero.pos = cell;
        if (hero.sprite != null) {
            ((CharSprite) hero.sprite).visible = true;
            if (fromCell != cell) {
                Actor.add(new Pushing(hero, fromCell, cell));
            } else {
                hero.sprite.place(cell);
            }
        }
        l.occupyCell(hero);
        Dungeon.observe();
        GameScene.updateFog();

        if (hero.isAlive()) {
            Wet wet = hero.buff(Wet.class);
            if (wet == null) Buff.affect(hero, Wet.class);
            else wet.addLayer();
        }

        // from 0 is a spit from the head, a positive value an expulsion from a segment, and -1
        // shows no message.
        if (from == 0) {
            GLog.p(Messages.get(this, "spat_out"));
        } else if (from > 0) {
            GLog.w(Messages.get(this, "expelled"));
        }

        // A digested expel heals 15 HP, capped at HT, and the segments are synced with the new HP.
        if (digested && isAlive()) {
            HP = Math.min(HT, HP + 15);
            syncParts();
            if (sprite != null && seen(pos)) {
                sprite.showStatusWithIcon(CharSprite.POSITIVE,
                        Integer.toString(15), FloatingText.HEALING);
            }
        }
        if (seen(cell)) playAnaSfx("fpd/mp3/boss/jungle/ana_belly_spit.mp3", 0.96f, Random.Float(0.95f, 1.05f));
        BuffIndicator.refreshHero();
        hero.interrupt();
    }

    /** Damage dealt by the swallowed hero or an item counts as damage from inside. */
    boolean bellySource(Object src) {
        if (bellyBuff() == null) return false;
        // While the hero is swallowed, every Item source counts as coming from inside, whoever
        // used it.
        return src == Dungeon.hero || (src instanceof Item);
    }

    /** Counts damage from inside; 40 of it makes the anaconda spit the hero out. */
    void bellyHit(int dmg) {
        AnacondaSwallowed b = bellyBuff();
        if (b == null || dmg <= 0) return;
        b.dealt += dmg;
        BuffIndicator.refreshHero();
        // dealt keeps growing, so each later hit at or over 40 defers another expel; the deferred
        // task rechecks the belly buff, so only the first one spits the hero out.
        if (b.dealt >= 40) {
            defer(() -> {
                if (bellyBuff() != null && isAlive()) expel(0, false);
            });
        }
    }

    /** Applies damage from inside the belly straight to HP. */
    int bellyPool(int dmg) {
        // Writes HP directly, with no scale absorption, phase cap or capHPLoss, and calls die
        // itself when HP reaches 0.
        if (dmg <= 0) return 0;
        HP = Math.max(0, HP - dmg);
        syncParts();
        bellyHit(dmg);
        if (HP <= 0) die(Dungeon.hero);
        return dmg;
    }

    boolean isPartCell(int cell) {
        Char[] ps = parts();
        if (ps == null) return false;
        // Includes the head, so the head's cell counts as inside the body.
        for (Char c : ps) {
            if (c.pos == cell) return true;
        }
        return false;
    }

    /**
     * A blob released inside the belly: the anaconda takes the effect
     * instead. Returns true if the blob was consumed.
     */
    public static boolean bellyIntercept(int cell, int amount, Class<? extends Blob> type) {
        Hero hero = Dungeon.hero;
        if (hero == null || !hero.engulfed || type == null) return false;
        // These blob types pass through to the level as usual even when released inside the belly.
        if (type == MurkyWater.class || type == AnacondaHusk.class
                || WellWater.class.isAssignableFrom(type)
                || type == Alchemy.class || type == SacrificialFire.class) return false;
        MudAnaconda h = find();
        if (h == null || !h.isAlive() || h.bellyBuff() == null) return false;
        // Only blobs released on the hero's cell or on a body cell are taken by the anaconda.
        if (cell != hero.pos && !h.isPartCell(cell)) return false;
        h.bellyGas(classify(type), amount);
        return true;
    }

    static AnacondaRules.BellyGas classify(Class<?> t) {
        if (ToxicGas.class.isAssignableFrom(t)) return AnacondaRules.BellyGas.TOXIC;
        if (ParalyticGas.class.isAssignableFrom(t)) return AnacondaRules.BellyGas.PARALYTIC;
        if (ConfusionGas.class.isAssignableFrom(t)) return AnacondaRules.BellyGas.CONFUSION;
        if (CorrosiveGas.class.isAssignableFrom(t)) return AnacondaRules.BellyGas.CORROSIVE;
        if (Fire.class.isAssignableFrom(t) || Inferno.class.isAssignableFrom(t)) {
            return AnacondaRules.BellyGas.FIRE;
        }
        if (Freezing.class.isAssignableFrom(t) || Blizzard.class.isAssignableFrom(t)) {
            return AnacondaRules.BellyGas.FROST;
        }
        if (StenchGas.class.isAssignableFrom(t)) return AnacondaRules.BellyGas.STENCH;
        return AnacondaRules.BellyGas.OTHER;
    }

    /** Applies a gas released in the belly to the anaconda and tints the belly. */
    void bellyGas(AnacondaRules.BellyGas g, int amount) {
        // The starting tint is the one used for poison; every other effect overwrites it before
        // the serial is bumped.
        AnacondaRules.BellyEffect e = AnacondaRules.bellyEffect(g);
        float d = AnacondaRules.bellyDuration(g, amount);
        int gasA = 0x6EBE46;
        int gasB = 0x468C32;
        switch (e) {
            case POISON:
                Buff.affect(this, Poison.class).set(d);
                break;
            case PARALYSIS:
                // Paralysis and frost go through receiveControl, so hiding and duration dilution
                // do not shorten them.
                receiveControl(Paralysis.class, d);
                gasA = 0xE6D25A;
                gasB = 0xB4A03C;
                break;
            case VERTIGO:
                Buff.affect(this, Vertigo.class, d);
                gasA = 0xD282C8;
                gasB = 0x9A5A96;
                break;
            case CORROSION:
                Buff.affect(this, Corrosion.class).set(d, 1 + Dungeon.scalingDepth() / 4);
                gasA = 0x8CAA3C;
                gasB = 0x5A6E28;
                break;
            case BURNING:
                Buff.affect(this, Burning.class).reignite(this);
                gasA = 0xFF9A3C;
                gasB = 0xD25A1E;
                break;
            case FROST:
                receiveControl(Frost.class, d);
                gasA = 0xB4E6FF;
                gasB = 0x78B4DC;
                break;
            default:
                gasA = 0x9A9A8A;
                gasB = 0x6E6E64;
                break;
        }
        bellyGasA = gasA;
        bellyGasB = gasB;
        bellyGasSerial++;
        GLog.p(Messages.get(this, e == AnacondaRules.BellyEffect.NONE ? "belly_gas_none" : "belly_gas"));
    }

    /** A bomb going off inside the belly. Returns true if it was handled here. */
    public static boolean bellyBomb(Object bomb, int cell) {
        Hero hero = Dungeon.hero;
        if (hero == null || !hero.engulfed) return false;
        MudAnaconda h = find();
        if (h == null || !h.isAlive() || h.bellyBuff() == null) return false;
        if (cell != hero.pos && !h.isPartCell(cell)) return false;
        // Example: at scaling depth 10 the roll is between 14 and 42; the hero takes the part of
        // it given by bellyBombHeroDamage, and the anaconda takes the whole roll through
        // bellyPool.
        int dmg = Random.NormalIntRange(4 + Dungeon.scalingDepth(), 12 + 3 * Dungeon.scalingDepth());
        h.bellyBoomSerial++;
        if (h.sprite != null) h.sprite.flash();
        PixelScene.shake(3, 0.5f);
        GLog.p(Messages.get(h, "belly_bomb"));
        hero.damage(AnacondaRules.bellyBombHeroDamage(dmg), bomb);
        if (!hero.isAlive()) {
            Dungeon.fail(bomb);
            return true;
        }
        h.bellyPool(dmg);
        return true;
    }

    /** A swallowed thrower can only throw at their own cell. */
    public static int bellyThrowPos(Char user, int cell) {
        return user != null && user.engulfed ? user.pos : cell;
    }

    // ---- damage ----

    /**
     * Lets the scales soak up {@code dmg}; the new scale value goes to
     * {@code scaleOut[0]}. Returns the damage that got through.
     */
    static int absorbByScale(Char who, int scaleBefore, int dmg, int[] scaleOut) {
        // absorbed is what the scales took; the returned overflow is the part that goes on to HP.
        int overflow = AnacondaRules.scaleOverflow(scaleBefore, dmg);
        int after = AnacondaRules.scaleAfter(scaleBefore, dmg);
        scaleOut[0] = after;
        int absorbed = dmg - overflow;
        if (who.sprite != null && Dungeon.level != null && Dungeon.level.heroFOV[who.pos]) {
            // When the scales take the whole hit, the part sprite is flagged, and the absorb
            // amount is shown only if some scale remains.
            if (absorbed > 0 && overflow == 0) {
                if (who.sprite instanceof AnacondaPartSprite) {
                    ((AnacondaPartSprite) who.sprite).suppressNextZero = true;
                }
                if (after > 0) {
                    who.sprite.showStatus(CharSprite.NEUTRAL,
                            Messages.get(MudAnaconda.class, "scales_absorb") + " -" + absorbed);
                }
            }
            if (scaleBefore > 0 && after == 0) {
                who.sprite.showStatus(CharSprite.WARNING, Messages.get(MudAnaconda.class, "scales_break"));
                if (Gdx.app != null) {
                    Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_ANA_SCALE_BREAKS), 0.96f,
                            Random.Float(0.94f, 1.06f));
                }
            }
        }
        return overflow;
    }

    /** Damage taken extends the locked floor's timer. */
    void creditLockedFloor(int dmg, Object src) {
        // Under stronger bosses two thirds of the damage is added, for example 9 damage adds 6; a
        // null source always counts.
        if (dmg <= 0 || Dungeon.hero == null) return;
        LockedFloor lock = Dungeon.hero.buff(LockedFloor.class);
        if (lock != null && (src == null || !isImmune(src.getClass()) && !isInvulnerable(src.getClass()))) {
            if (Dungeon.isChallenged(Challenges.STRONGER_BOSSES)) lock.addTime(2 * dmg / 3f);
            else lock.addTime(dmg);
        }
    }

    @Override
    protected int capHPLoss(int dmg, Object src) {
        // Checked in this order: molting takes nothing, belly damage skips scales and the phase
        // cap, hidden parts take nothing, and everything else goes through the scales and then the
        // phase cap.
        if (moltStage > 0) return 0;
        if (bellySource(src)) {
            // From inside: the scales don't help.
            if (dmg > 0 && sprite != null) sprite.flash();
            bellyHit(dmg);
            creditLockedFloor(dmg, src);
            return super.capHPLoss(dmg, src);
        }
        if (hiddenFromEffects(this, src)) return 0;
        if (dmg > 0 && GameHooks.isHeroSource(src)) {
            onAttacked(0, Dungeon.hero);
        }
        int before = scale;
        int overflow = absorbByScale(this, scale, dmg, scaleTmp);
        scale = scaleTmp[0];
        // onScaleBroken fires only on the hit that takes the scales from above 0 to 0.
        if (before > 0 && scale == 0) onScaleBroken(0);
        if (dmg > 0 && sprite != null) sprite.flash();
        creditLockedFloor(dmg, src);
        // The inherited cap applies to the overflow past the scales, and phaseCap then limits it
        // in phase 1.
        return phaseCap(super.capHPLoss(overflow, src));
    }

    /** In phase 1, limits damage and starts the molt near half HP. */
    int phaseCap(int dmg) {
        // Example: with HP 170, any allowed amount of 20 or more leaves 150 or less and starts the
        // molt in the same hit.
        if (phase >= 2 || dmg <= 0) return dmg;
        int allowed = AnacondaRules.phase1Damage(HP, dmg);
        if (HP - allowed <= 150) startMolt();
        return allowed;
    }

    /** Applies damage routed from a segment to the shared HP; returns the damage taken. */
    int poolDamage(int dmg) {
        // Segment damage goes through the same phase cap as the head's, so hits on the body can
        // start the molt too.
        dmg = phaseCap(dmg);
        if (dmg <= 0) return 0;
        HP -= dmg;
        if (HP < 0) HP = 0;
        if (HP <= HT / 2 && HP > 0) BossHealthBar.bleed(true);
        syncParts();
        return dmg;
    }

    @Override
    public void damage(int dmg, Object src) {
        // A hidden head ignores the damage entirely; afterwards segments get the new HP only while
        // the head is alive.
        if (hiddenFromEffects(this, src)) return;
        super.damage(dmg, src);
        if (isAlive()) {
            if (HP <= HT / 2) BossHealthBar.bleed(true);
            syncParts();
        }
    }

    /** Control effects whose duration is shortened on the anaconda. */
    public static boolean isDiluted(Class<?> effect) {
        return Paralysis.class.isAssignableFrom(effect)
                || Roots.class.isAssignableFrom(effect)
                || Slow.class.isAssignableFrom(effect)
                || Frost.class.isAssignableFrom(effect);
    }

    @Override
    public float resist(Class effect) {
        float r = super.resist(effect);
        // Diluted effects get their resistance scaled by dilutedDuration, except while
        // receiveControl is applying a buff.
        if (!transferring && isDiluted(effect)) r *= AnacondaRules.dilutedDuration(1.0f);
        return r;
    }

    @Override
    public synchronized boolean add(Buff buff) {
        // Passes the transferring flag, so buffs applied by receiveControl are never blocked by
        // hiding.
        if (blockBuff(this, buff, transferring)) return false;
        return super.add(buff);
    }

    /** Applies a control buff for the full duration, bypassing hiding and dilution. */
    void receiveControl(Class<? extends Buff> cls, float duration) {
        // The finally block clears the flag even if applying the buff throws, so later buffs are
        // checked normally.
        if (duration <= 0f || !isAlive()) return;
        transferring = true;
        try {
            Buff.affect(this, cls, duration);
        } finally {
            transferring = false;
        }
    }

    /**
     * Knockback on any part shoves the whole body along the trajectory.
     * Returns true if the knockback was handled here (always, for anaconda parts).
     */
    public static boolean handleKnockback(Char ch, Ballistica trajectory,
                                          int power, boolean collideDmg, Object cause) {
        // Returning true tells the caller the knockback was handled here, including when it did
        // nothing because the anaconda is molting, dead, hidden or rooted.
        MudAnaconda h = headOf(ch);
        if (h == null) return false;
        if (!h.isAlive() || h.moltStage > 0) return true;
        if (hiddenFromEffects(ch, cause)) return true;

        int disp = AnacondaRules.knockDisplacement(power);
        int[] cells = h.chainCells();
        if (cells == null) return true;
        int hit = -1;
        // Finds the struck part's body index by its cell; -1 means the Char is not on any body
        // cell.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == ch.pos) hit = i;
        }
        // Any knockback on a ring segment moves it at least one cell.
        boolean ringHit = h.inRing(hit) && power > 0;
        if (ringHit) disp = Math.max(1, disp);
        if (disp <= 0 || h.rooted) return true;
        // The trajectory must start on the struck part's cell, otherwise the push is ignored.
        if (hit < 0 || trajectory.path.isEmpty()
                || trajectory.path.get(0) != ch.pos) return true;

        int[] path = new int[trajectory.path.size()];
        for (int i = 0; i < path.length; i++) path[i] = trajectory.path.get(i);
        Level l = Dungeon.level;
        // knock moves the whole body along the trajectory starting from the struck part, with
        // cellTest limiting where it can go; r.dist is how far it moved.
        AnacondaRules.KnockResult r = AnacondaRules.knock(cells, hit, path, trajectory.dist,
                disp, l.width(), l.height(), cellTest());
        // A ring hit that cannot move the body still ends the coil as an escape.
        if (r.dist <= 0) {
            if (ringHit) h.endCoil(true);
            return true;
        }
        h.applyChain(r.cells, SPRITE_PUSH);
        h.onKnocked();
        if (ringHit) h.endCoil(true);
        if (r.collided && ch.isActive()) {
            GameHooks.triggerKnockbackCollision(ch, cause);
        }
        // Example: a collision after 2 cells deals 2 to 4 damage and then 2 turns of paralysis,
        // since 1 + 2 / 2 is 2.
        if (r.collided && collideDmg && ch.isActive()) {
            ch.damage(Random.NormalIntRange(r.dist, 2 * r.dist),
                    new WandOfBlastWave.Knockback());
            if (ch.isActive()) {
                Paralysis.prolong(ch, Paralysis.class,
                        1f + r.dist / 2f);
            }
        }
        return true;
    }

    /** After being knocked: drop any primed move and re-check the coil. */
    protected void onKnocked() {
        // A shove cancels any primed move and may break the coil if the ring no longer holds.
        if (pending != MOVE_NONE) cancelPending();
        if (coiled) checkCoil();
    }

    // ---- lifecycle ----

    @Override
    public void notice() {
        // Seals the arena only on the jungle boss level, and assigns the health bar only once.
        super.notice();
        if (Dungeon.level instanceof JungleBossLevel && !Dungeon.level.locked) {
            Dungeon.level.seal();
        }
        if (!BossHealthBar.isAssigned()) {
            BossHealthBar.assignBoss(this);
            if (HP <= HT / 2) BossHealthBar.bleed(true);
            GLog.n(Messages.get(this, "notice"));
            playAnaSfx("fpd/mp3/boss/jungle/ana_roar_wake.mp3", 0.95f, 1f);
        }
    }

    public void wake() {
        state = HUNTING;
        notice();
    }

    @Override
    public void die(Object cause) {
        // Guards against a second run of the death sequence, for example through bellyPool or a
        // segment dying with the head.
        if (dying) return;
        dying = true;

        if (coiled) {
            Hero hero = Dungeon.hero;
            AnacondaCoil b = hero != null ? hero.buff(AnacondaCoil.class) : null;
            if (b != null) b.detach();
            coiled = false;
        }
        cancelPending();
        moltStage = 0;
        // Remember where to expel a swallowed hero before the segments are gone.
        int expelAnchorPos = -1;
        int expelPrevPos = -1;
        AnacondaSwallowed swallowed = bellyBuff();
        if (swallowed != null) {
            int anchorIdx = AnacondaRules.bulgeIndex(swallowed.turns);
            Char anchor = part(anchorIdx);
            Char prev = part(anchorIdx == 0 ? 1 : anchorIdx - 1);
            expelAnchorPos = anchor != null ? anchor.pos : Dungeon.hero != null ? Dungeon.hero.pos : pos;
            expelPrevPos = prev != null ? prev.pos : expelAnchorPos;
        }
        clearHusk();
        Char[] ps = parts();
        if (ps != null) {
            for (int i = 1; i < ps.length; i++) {
                ((AnacondaSegment) ps[i]).dieWithHead();
            }
        }

        // Uses the stored cells through the forced-anchor expel, since part() no longer finds the
        // segments.
        if (bellyBuff() != null) expel(-1, false, expelAnchorPos, expelPrevPos);

        if (Dungeon.hero.subClass == HeroSubClass.NONE) {
            Dungeon.level.drop(new TengusMask(), pos).sprite.drop();
        }

        GameScene.bossSlain();
        playAnaSfx("fpd/mp3/boss/jungle/ana_defeat.mp3", 1f, 1f);
        super.die(cause);
        Badges.validateBossSlain();
        if (Statistics.qualifiedForBossChallengeBadge) {
            Badges.validateBossChallengeCompleted();
        }
        // Adds 2000 to the boss score slot at index 1.
        Statistics.bossScores[1] += 2000;

        LloydsBeacon beacon = Dungeon.hero.belongings.getItem(LloydsBeacon.class);
        if (beacon != null) {
            beacon.upgrade();
        }
        if (Dungeon.level instanceof JungleBossLevel) {
            ((JungleBossLevel) Dungeon.level).onBossDefeated();
        }
        GLog.p(Messages.get(this, "defeated"));
    }

    // ---- sound ----

    private static void playAnaSfx(String asset, float vol, float pitch) {
        // Skips sound when no libGDX application is running.
        if (Gdx.app != null)
            Sample.INSTANCE.play(asset, vol, pitch);
    }

    /** Plays a random variant, never the same one twice in a row for a slot. */
    private void playAnaVariant(String[] variants, int slot, float vol, float basePitch, float jitter) {
        // Example: with 4 variants and a previous pick of 2, the draw is 0 to 2 and a 2 becomes 3,
        // so 0, 1 and 3 are equally likely and 2 never repeats.
        if (Gdx.app == null) return;
        if (variants == null || variants.length == 0) return;
        int idx;
        if (variants.length == 1) {
            idx = 0;
        } else {
            int prev = (slot >= 0 && slot < lastAnaVariantIdx.length)
                     ?               lastAnaVariantIdx[slot] : -1;
            idx = Random.Int(variants.length - (prev >= 0 ? 1 : 0));
            if (prev >= 0 && idx >= prev) idx++;
            if (slot >= 0 && slot < lastAnaVariantIdx.length)
                lastAnaVariantIdx[slot] = idx;
        }
        Sample.INSTANCE.play(variants[idx], vol, basePitch * Random.Float(1f - jitter, 1f + jitter));
    }

    // ---- bundle ----

    @Override
    public void storeInBundle(Bundle bundle) {
        // Only the first warnCount markers are saved, and the husk and flood arrays are written
        // only when present.
        super.storeInBundle(bundle);
        bundle.put(SCALE, scale);
        bundle.put(SPECIAL_CD, specialCd);
        bundle.put(COIL_CD, coilCd);
        bundle.put(THRASH_CD, thrashCd);
        bundle.put(PENDING, pending);
        bundle.put(PENDING_DIR, pendingDir);
        bundle.put(PENDING_CELL, pendingCell);
        bundle.put(DIVING, diving);
        bundle.put(LOOSEN, loosen);
        bundle.put(COILED, coiled);
        bundle.put(COIL_CENTER, coilCenter);
        bundle.put(COIL_RING, coilRingLen);
        bundle.put(SQUEEZES, squeezes);
        bundle.put(PHASE, phase);
        bundle.put(MOLT, moltStage);
        if (huskChain != null) bundle.put(HUSK_CHAIN, huskChain);
        if (floodCells != null) bundle.put(FLOOD_CELLS, floodCells);
        bundle.put(FLOOD_TURN, floodTurn);
        bundle.put(WARN_CELLS, Arrays.copyOf(warnCells, warnCount));
        bundle.put(WARN_COLORS, Arrays.copyOf(warnColors, warnCount));
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // A bundle without a scale key gives the starting 30, and each group below keeps its
        // default values when its marker key is missing.
        scale = bundle.contains(SCALE) ? bundle.getInt(SCALE) : 30;
        if (bundle.contains(SPECIAL_CD)) {
            specialCd = bundle.getInt(SPECIAL_CD);
            coilCd = bundle.getInt(COIL_CD);
            thrashCd = bundle.getInt(THRASH_CD);
            pending = bundle.getInt(PENDING);
            pendingDir = bundle.getInt(PENDING_DIR);
            pendingCell = bundle.getInt(PENDING_CELL);
            diving = bundle.getBoolean(DIVING);
            loosen = bundle.getBoolean(LOOSEN);
            coiled = bundle.getBoolean(COILED);
            coilCenter = bundle.getInt(COIL_CENTER);
            coilRingLen = bundle.getInt(COIL_RING);
            squeezes = bundle.getInt(SQUEEZES);
        }
        if (bundle.contains(PHASE)) {
            phase = bundle.getInt(PHASE);
            moltStage = bundle.getInt(MOLT);
            huskChain = bundle.contains(HUSK_CHAIN) ? bundle.getIntArray(HUSK_CHAIN) : null;
            floodCells = bundle.contains(FLOOD_CELLS) ? bundle.getIntArray(FLOOD_CELLS) : null;
            floodTurn = bundle.getInt(FLOOD_TURN);
        }
        if (bundle.contains(WARN_CELLS)) {
            int[] wc = bundle.getIntArray(WARN_CELLS);
            int[] wl = bundle.getIntArray(WARN_COLORS);
            // The count is clamped to the shorter of both saved arrays and to the 48 slots
            // available.
            warnCount = Math.min(Math.min(wc.length, wl.length), warnCells.length);
            System.arraycopy(wc, 0, warnCells, 0, warnCount);
            System.arraycopy(wl, 0, warnColors, 0, warnCount);
            // The markers are redrawn once the sprite exists.
            rewarn = warnCount > 0;
        }
        // A boss that was hunting when saved gets its health bar back, bleeding if it is at or
        // below half HP.
        if (state == HUNTING) BossHealthBar.assignBoss(this);
        if (state == HUNTING && HP <= HT / 2) BossHealthBar.bleed(true);
    }
}
