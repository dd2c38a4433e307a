/*
 * Drives the visuals of the clock-tower boss fight from a per-frame update: it advances timers,
 * plays the first-act shadow reveal and the timed third-act ambush, and during combat reads the
 * encounter to draw the chain, hazard telegraphs, auras and short-lived bursts into its raster.
 * update clamps the frame time, ages bursts and timers, fires the one-shot ambush sounds, hands
 * the two spirits back to normal control at the release time, and calls renderCurrentState when
 * the 50 Hz or 30 Hz tick changes or a dirty flag is set. pushCombatBurst and update share the
 * burst list under a lock, and rendering draws from a copy. While the ambush runs, the director
 * moves the main camera, lifts the hero sprite and disables cell selection until release or
 * onVisualDestroyed. Callers poll the consume methods, which return a repaint flag and clear it.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ClockTowerBossEncounter;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.DraftPaperSpirit;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.InkMarkBuff;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.PenNibSpirit;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.ui.BossHealthBar;
import com.watabou.noosa.Camera;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;

import java.util.ArrayList;

/**
 * Regia visiva del boss della Torre dell'Orologio.
 * <p>
 * Atto 1: ombre d'ingresso.
 * Atto 3: cinematica d'agguato, poi il controllo passa a Paper Spirit e Pen Nib.
 * In combattimento disegna catena, telegraph ed effetti dell'encounter.
 */
public class ClockTowerBossDirector {

    /**
     * Pixel size of one map cell; every cell-to-pixel conversion here multiplies by it, so a cell
     * centre is (index + 0.5) * 16, e.g. column 8 gives x = 136.
     */
    private static final float TILE = 16f;

    /**
     * Length of the first-act shadow reveal in seconds; update ends act one here unless the ambush
     * has already started, in which case act one fades out instead.
     */
    private static final float ACT1_DURATION = 2.48f;
    /**
     * At this act-three time releaseAct3Control runs once, and the spirits and input return to
     * normal play while the chain and lights keep drawing until the total duration.
     */
    private static final float ACT3_CONTROL_RELEASE = 3.35f;
    /**
     * Act three stays active until this time; update then clears the mood, flash, letterbox and
     * shake values.
     */
    private static final float ACT3_TOTAL_DURATION = 4.55f;

    /**
     * Act-three milestones in seconds, in ascending order; renderCurrentState picks its pose
     * branch by comparing act3Time against them, so reordering them would skip or swap stages.
     */
    private static final float T_SLAM_START = 0.42f;
    private static final float T_SNAP_START = 0.84f;
    private static final float T_COIL_START = 1.10f;
    private static final float T_SURGE_START = 1.38f;
    private static final float T_IMPACT_START = 2.04f;
    private static final float T_FLASH_START = 2.12f;
    private static final float T_HOLD_START = 2.18f;
    private static final float T_RECOIL_START = 2.28f;
    /**
     * From here the spirits hover at their resting cells; releaseAct3Control passes the time
     * elapsed past this mark so the sprites keep the same hover phase.
     */
    private static final float T_HOVER_START = 3.24f;

    /**
     * Pixel buffers that renderCurrentState clears and refills on every redraw; other code reads
     * them to paint the layers.
     */
    public final ClockTowerBossRaster raster = new ClockTowerBossRaster();
    /**
     * Source of the cached spirits, the entrance stage and the encounter; renderCurrentState
     * dereferences it without a null check, while the spirit finders check it.
     */
    private final ClockTowerBossLevel level;

    private boolean act1Active = false;
    private float act1Time = 0f;
    /**
     * Multiplier for the act-one shadows, lowered toward 0 over 0.28 s once the ambush starts.
     */
    private float act1FadeOut = 1f;

    private boolean act3Active = false;
    /**
     * Set once per ambush by releaseAct3Control; it stops camera snapping and hero flinching while
     * leaving act three running.
     */
    private boolean act3ControlReleased = false;
    private float act3Time = 0f;

    /** Tempo accumulato; anima lancette ed effetti. */
    private float liveTime = 0f;

    /**
     * One-shot guards for the six ambush sounds, all reset by startStage2Ambush so a replayed
     * ambush plays them again.
     */
    private boolean sfxLockPlayed, sfxSlamPlayed, sfxSnapPlayed,
            sfxSurgePlayed, sfxClimaxPlayed, sfxThudPlayed;

    /** Scia della carica: posizioni recenti dei due spiriti. */
    private static final int TRAIL_MAX = 16;
    /**
     * Four parallel arrays holding the recent wake points of both spirits; index 0 is the oldest
     * and trailCount tells how many are valid.
     */
    private final float[] trailLX = new float[TRAIL_MAX];
    private final float[] trailLY = new float[TRAIL_MAX];
    private final float[] trailRX = new float[TRAIL_MAX];
    private final float[] trailRY = new float[TRAIL_MAX];
    private int trailCount = 0;
    /**
     * Act-three times of the last trail sample and trim; -1 means none yet, which forces the first
     * sample or trim without waiting.
     */
    private float lastTrailSampleT = -1f;
    private float lastTrailTrimT   = -1f;

    /**
     * Outputs for other code, recomputed from zero on every redraw and reset to zero when act
     * three ends, so they only hold non-zero values during the ambush.
     */
    public float moodDark = 0f;
    public int impactPhase = 0;
    public float flashIntensity = 0f;
    public float letterboxFrac = 0f;
    public float shakeX = 0f, shakeY = 0f;

    /** True se il layer tile va ridipinto. */
    private boolean groundDirty = true;
    /** True se il layer OVER overlay va ridipinto. */
    private boolean overDirty = true;
    /** Ultimo tick discreto raster per evitare ridisegni identici. */
    private int lastRasterTick = -1;

    /**
     * Reused as the target of every camera snap instead of a new point on each redraw.
     */
    private final PointF camSnapPos = new PointF();
    /**
     * Screen centre in world pixels captured at ambush start; the camera eases from here to the
     * fixed point (184, 256). The same values serve as a fallback when no main camera exists.
     */
    private float camStartX = 184f, camStartY = 256f;
    /**
     * True once the hero sprite's resting y has been stored, so the flinch offset is always
     * applied from that stored base and not from an already shifted value.
     */
    private boolean heroFlinchCaptured = false;
    private float heroBaseSpriteY = 0f;
    /**
     * True only when this director itself disabled cell selection, so releasing input never
     * re-enables a selector that something else turned off.
     */
    private boolean inputLockedByCutscene = false;

    // ------------------------------------------------------------------
    // Burst visivi del combattimento
    // ------------------------------------------------------------------

    private static final class CombatBurst {
        /**
         * What to draw, which renderCombatBursts branches on.
         */
        ClockTowerBossEncounter.VfxType type;
        /**
         * Type-specific integers, mostly map cell indices, or packed coordinates decoded per type
         * in renderCombatBursts.
         */
        int paramA, paramB;
        float floatParam;
        /**
         * Seconds since the push and the lifetime chosen by pushCombatBurst; update removes the
         * burst once elapsed reaches duration.
         */
        float elapsed, duration;
    }

    /** Burst condivisi dal thread di risoluzione con il GL: sempre sotto burstLock. */
    private final ArrayList<CombatBurst> combatBursts = new ArrayList<>();
    /** Copia locale nel thread GL (stesso ordine del pool sincronizzato). */
    private final ArrayList<CombatBurst> renderBurstsScratch = new ArrayList<>();
    /**
     * Guards every read and write of combatBursts; no drawing happens while it is held.
     */
    private final Object burstLock = new Object();

    /**
     * Counts down from 0.28 s; the fan shield draw divides it by 0.28 to get a 1-to-0 flash
     * strength.
     */
    private volatile float shieldFlashTimer = 0f;
    /**
     * Dial highlight raised by bursts and decayed by update at 1.8 per second, so a value of 1
     * fades out in about 0.56 s.
     */
    private volatile float combatDialGlint = 0f;
    /**
     * Eased combat hand angles in degrees, starting at the resting pose; each combat redraw moves
     * them part of the way toward the phase target.
     */
    private float curCombatHrDeg = -24f, curCombatMinDeg = 24f;
    /** Progresso dell'apertura del pennino diviso (SPLIT_NIB_RAILS urgente); solo GL. */
    private float r3SplitTimer = 0f;

    /** Tempo dallo strappo della catena in fase 2 (CHAIN_SNAP_P2_*). */
    private volatile float p2SnapElapsed = 10f;

    /**
     * The director owns its raster; the level is kept to look up the spirits and the encounter on
     * each redraw.
     */
    public ClockTowerBossDirector(ClockTowerBossLevel level) {
        this.level = level;
    }

    /** Forza il ridisegno dei layer. */
    public void markCombatDirty() {
        // Asks consumers to repaint both layers without changing any animation state.
        overDirty  = true;
        groundDirty = true;
    }

    /** Elimina i burst in corso e forza il ridisegno. */
    public void clearCombatBursts() {
        // Only the list is cleared; timers already started, such as the chain snap and the dial
        // glint, keep running.
        synchronized (burstLock) {
            combatBursts.clear();
        }
        overDirty = true;
        groundDirty = true;
    }

    /** Avvia il lampo dello scudo origami. */
    public void triggerShieldFlash() {
        // Both layers are flagged so the shield flash shows on the next paint even if no redraw
        // tick passes.
        shieldFlashTimer = 0.28f;
        overDirty = true;
        groundDirty = true;
    }

    /**
     * Queues a combat effect: it picks a lifetime by type, may restart the chain-snap timer or
     * raise the dial glint, then appends under the lock. Extra parameters are stored unchanged and
     * interpreted only in renderCombatBursts.
     */
    public void pushCombatBurst(ClockTowerBossEncounter.VfxType type, int paramA, int paramB,
                                float floatParam) {
        // A null type is ignored so the switch below never sees it.
        if (type == null) return;
        CombatBurst b = new CombatBurst();
        b.type       = type;
        b.paramA     = paramA;
        b.paramB     = paramB;
        b.floatParam = floatParam;
        b.elapsed    = 0f;

        // Lifetimes in seconds per type; unlisted types get 0.64. Lighter attacks only raise the
        // glint with max, so they never dim a stronger glint already running, while heavier ones
        // overwrite it.
        switch (type) {
            case PAGE_TIDE, INKED_PAGE_TIDE -> b.duration = 1.05f;
            case CHAIN_SNAP_P2_PAPER, CHAIN_SNAP_P2_PEN -> {
                b.duration = 1.55f;
                // Restarting at 0 makes the broken-chain tail animate from its snap; update
                // advances this value until it reaches 10.
                p2SnapElapsed = 0f;
                combatDialGlint = 1f;
            }
            case GRAND_CRESCENT, TORN_PAGE_CRESCENT, INK_PAPER_CROSS, CHAIN_WHIP_ROW,
                 MERIDIAN_SWEEP_1, MERIDIAN_SWEEP_2 -> {
                b.duration = 0.90f;
                combatDialGlint = 0.85f;
            }
            case PEN_LINE_SLASH, SPLIT_NIB_RAILS, SLIT_PLUNGE -> {
                b.duration = 0.46f;
                combatDialGlint = Math.max(combatDialGlint, 0.55f);
            }
            case BOOK_CLAP -> {
                b.duration = 0.68f;
                combatDialGlint = Math.max(combatDialGlint, 0.50f);
            }
            default -> {
                b.duration = 0.64f;
                combatDialGlint = Math.max(combatDialGlint, 0.45f);
            }
        }

        synchronized (burstLock) {
            // At most 18 bursts are kept: when full, the oldest one is dropped before the new one
            // is added.
            if (combatBursts.size() >= 18) combatBursts.remove(0);
            combatBursts.add(b);
        }
        overDirty   = true;
        groundDirty = true;
    }

    // ------------------------------------------------------------------
    // Controlli pubblici
    // ------------------------------------------------------------------

    public void startStage1Shadows() {
        // Restarts the shadow reveal from the beginning with full strength; update ends it after
        // ACT1_DURATION.
        act1Active = true;
        act1Time = 0f;
        act1FadeOut = 1f;
        overDirty = groundDirty = true;
    }

    /**
     * Starts the timed ambush: it rewinds the act-three clock, empties the wake trail, rearms the
     * sounds and flinch capture, records the camera start and locks cell selection.
     */
    public void startStage2Ambush() {
        act3Active = true;
        act3ControlReleased = false;
        act3Time = 0f;
        trailCount = 0;
        lastTrailSampleT = lastTrailTrimT = -1f;
        heroFlinchCaptured = false;
        // All six guards are cleared so each milestone sound fires once more in this run.
        sfxThudPlayed = sfxClimaxPlayed = sfxSurgePlayed =
        sfxSnapPlayed = sfxSlamPlayed = sfxLockPlayed = false;
        if (Camera.main != null) {
            // Screen centre in world coordinates, scroll plus half the view minus the centre
            // offset; the camera eases from here so the ambush does not jump.
            camStartX = Camera.main.scroll.x + Camera.main.width * 0.5f - Camera.main.centerOffset.x;
            camStartY = Camera.main.scroll.y + Camera.main.height * 0.5f - Camera.main.centerOffset.y;
        } else {
            camStartX = 184f;
            camStartY = 256f;
        }
        // Selection is only disabled if it was enabled, and ownership is recorded so release
        // restores exactly that state.
        if (GameScene.cellSelector != null && GameScene.cellSelector.enabled) {
            GameScene.cellSelector.enabled = false;
            inputLockedByCutscene = true;
        }
        overDirty = groundDirty = true;
    }

    /** Ripristina input se il visual lascia il campo prima del rilascio atto III. */
    public void onVisualDestroyed() {
        // Re-enables selection only when this director locked it, then drops ownership so a later
        // release cannot enable it twice.
        if (inputLockedByCutscene && GameScene.cellSelector != null) {
            GameScene.cellSelector.enabled = true;
        }
        inputLockedByCutscene = false;
    }

    public boolean isStage1Active()            { return act1Active; }
    /** Prima del controllo restituito il mondo resta bloccato. */
    public boolean isStage2CinematicActive()   { return act3Active && !act3ControlReleased; }
    public boolean isAct3Active()              { return act3Active; }
    public float  getAct1Time()                { return act1Time; }
    public float  getAct3Time()                { return act3Time; }

    /**
     * Read-and-clear: returns whether the ground layer needs a repaint and resets the flag, so
     * each request is seen once.
     */
    public boolean consumeGroundDirty() {
        boolean d = groundDirty; groundDirty = false; return d;
    }
    public boolean consumeOverDirty() {
        boolean d = overDirty; overDirty = false; return d;
    }

    /**
     * Per-frame driver: ages timers and bursts, advances both acts in order and redraws when
     * needed. Act one is checked before act three, so the fade-out reacts to an ambush started
     * before this call.
     */
    public void update(float dt) {
        // Negative frame times count as zero and long frames as 0.1 s, so a stall cannot jump the
        // cinematic far past several milestones in one step.
        if (dt < 0f) dt = 0f;
        if (dt > 0.1f) dt = 0.1f;
        liveTime += dt;
        // Stops advancing once at 10, which is also its idle starting value, so the broken-chain
        // tail ages only after a snap.
        if (p2SnapElapsed < 10f) p2SnapElapsed += dt;
        if (shieldFlashTimer > 0f) shieldFlashTimer = Math.max(0f, shieldFlashTimer - dt);
        if (combatDialGlint > 0f) combatDialGlint = Math.max(0f, combatDialGlint - dt * 1.8f);
        synchronized (burstLock) {
            // Walking backwards lets removal by index skip no entry.
            for (int i = combatBursts.size() - 1; i >= 0; i--) {
                CombatBurst cb = combatBursts.get(i);
                cb.elapsed += dt;
                if (cb.elapsed >= cb.duration) combatBursts.remove(i);
            }
        }

        if (act1Active) {
            act1Time += dt;
            // Once the ambush runs, act one fades instead of timing out: at dt = 0.016 the fade
            // drops about 0.057 per frame and falls below 0.005 in about 18 frames.
            if (act3Active) {
                act1FadeOut = Math.max(0f, act1FadeOut - dt / 0.28f);
                if (act1FadeOut <= 0.005f) {
                    act1Active = false;
                    overDirty = groundDirty = true;
                }
            } else if (act1Time >= ACT1_DURATION) {
                act1Active = false;
                overDirty = groundDirty = true;
            }
        }

        if (act3Active) {
            act3Time += dt;
            // Sounds are checked before the release so a milestone crossed in this frame plays in
            // the same update.
            triggerAct3Sounds();
            if (!act3ControlReleased && act3Time >= ACT3_CONTROL_RELEASE) {
                releaseAct3Control();
            }
            // Checked after the release, so a long frame crossing both times still releases
            // control before act three ends.
            if (act3Time >= ACT3_TOTAL_DURATION) {
                act3Active = false;
                moodDark = 0f;
                impactPhase = 0;
                flashIntensity = 0f;
                letterboxFrac = 0f;
                shakeY = shakeX = 0f;
                overDirty = groundDirty = true;
            }
        }

        // Ridisegno a frequenza limitata: 50 Hz durante le cinematiche, 30 Hz altrimenti.
        float hz = (act1Active || act3Active) ? 50f : 30f;
        // Tick index of the redraw grid, e.g. at 50 Hz a liveTime of 1.013 s gives tick 50; a new
        // index or any dirty flag triggers a redraw.
        int tick = (int) Math.floor(liveTime * hz);
        if (tick != lastRasterTick || groundDirty || overDirty) {
            lastRasterTick = tick;
            renderCurrentState(dt);
            // Both flags are set after each redraw so consumers repaint the freshly filled raster.
            overDirty  = true;
            groundDirty = true;
        }
    }

    /**
     * Plays each ambush sound once when act3Time first reaches its mark. Without an application
     * instance nothing is played or marked, so those sounds can still play on a later update; a
     * clamped 0.1 s step can cross several marks and play them together.
     */
    private void triggerAct3Sounds() {
        if (Gdx.app == null) return;

        if (!sfxLockPlayed   && act3Time >= 0.08f) {
            sfxLockPlayed = true;
            Sample.INSTANCE.play("fpd/mp3/boss/ct_gate_seal.mp3", 0.96f, 1.00f);
        }
        if (!sfxSlamPlayed   && act3Time >= T_SLAM_START) {
            sfxSlamPlayed = true;
            Sample.INSTANCE.play("fpd/mp3/boss/ct_pulley_chain_swap.mp3", 0.95f, 0.88f);
            Sample.INSTANCE.play("sounds/rocks.mp3", 0.72f, 0.88f);
        }
        if (!sfxSnapPlayed   && act3Time >= T_SNAP_START) {
            sfxSnapPlayed = true;
            Sample.INSTANCE.play("fpd/mp3/boss/ct_sky_nib_lock_warn.mp3", 0.9f, 0.95f);
        }
        if (!sfxSurgePlayed  && act3Time >= T_SURGE_START) {
            sfxSurgePlayed = true;
            Sample.INSTANCE.play("fpd/mp3/boss/ct_paper_tide_1.mp3", 0.98f, 0.96f);
        }
        if (!sfxClimaxPlayed && act3Time >= T_IMPACT_START) {
            sfxClimaxPlayed = true;
            Sample.INSTANCE.play("fpd/mp3/boss/ct_chain_snap_p2.mp3", 0.96f, 1.02f);
            Sample.INSTANCE.play("fpd/mp3/boss/ct_pen_crescent_1.mp3", 0.88f, 0.98f);
        }
        if (!sfxThudPlayed  && act3Time >= 3.05f) {
            sfxThudPlayed = true;
            Sample.INSTANCE.play("fpd/mp3/boss/ct_book_clap.mp3", 0.84f, 0.92f);
        }
    }

    /**
     * Hands the world back: it re-enables input this director locked, returns both spirits to
     * normal control starting from their current hover phase, points the boss health bar at a
     * living spirit, restores the hero sprite and lets the camera follow the hero again.
     */
    private void releaseAct3Control() {
        act3ControlReleased = true;
        if (inputLockedByCutscene && GameScene.cellSelector != null) {
            GameScene.cellSelector.enabled = true;
        }
        inputLockedByCutscene = false;
        // Time already spent hovering, at least 0, e.g. 3.35 - 3.24 = 0.11 s at a release right on
        // time.
        float dtHover = Math.max(0f, act3Time - T_HOVER_START);
        DraftPaperSpirit paper = findPaperSpirit();
        PenNibSpirit pen = findPenSpirit();
        if (paper != null) {
            paper.setCinematicControlled(false);
            if (paper.sprite instanceof ClockTowerTwinSpiritSprite) {
                ((ClockTowerTwinSpiritSprite) paper.sprite).clearCinematicPose(paper.pos, dtHover);
            }
        }
        if (pen != null) {
            pen.setCinematicControlled(false);
            if (pen.sprite instanceof ClockTowerTwinSpiritSprite) {
                ((ClockTowerTwinSpiritSprite) pen.sprite).clearCinematicPose(pen.pos, dtHover);
            }
        }
        // The paper spirit is preferred; the pen spirit is assigned only if the paper spirit is
        // missing or dead.
        if (paper != null && paper.isAlive()) BossHealthBar.assignBoss(paper);
        else if (pen != null && pen.isAlive()) BossHealthBar.assignBoss(pen);
        // Restores the y stored at the first flinch frame so the hero does not stay lifted.
        if (heroFlinchCaptured && Dungeon.hero != null && Dungeon.hero.sprite != null) {
            Dungeon.hero.sprite.y = heroBaseSpriteY;
            heroFlinchCaptured = false;
        }
        if (Dungeon.hero != null && Dungeon.hero.sprite != null && Camera.main != null) {
            Camera.main.panFollow(Dungeon.hero.sprite, 5f);
        }
    }

    private DraftPaperSpirit findPaperSpirit() {
        return level != null ? level.getCachedPaperSpirit() : null;
    }

    private PenNibSpirit findPenSpirit() {
        return level != null ? level.getCachedPenSpirit() : null;
    }

    /**
     * Appends one wake point for each spirit; when all 16 slots are full, every entry shifts down
     * by one so the oldest point is dropped and the newest sits at index 15.
     */
    private void pushTrail(float lx, float ly, float rx, float ry) {
        if (trailCount < TRAIL_MAX) {
            trailLX[trailCount] = lx;
            trailLY[trailCount] = ly;
            trailRX[trailCount] = rx;
            trailRY[trailCount] = ry;
            trailCount++;
        } else {
            for (int i = 0; i < TRAIL_MAX - 1; i++) {
                trailLX[i] = trailLX[i + 1];
                trailLY[i] = trailLY[i + 1];
                trailRX[i] = trailRX[i + 1];
                trailRY[i] = trailRY[i + 1];
            }
            trailLX[TRAIL_MAX - 1] = lx;
            trailLY[TRAIL_MAX - 1] = ly;
            trailRX[TRAIL_MAX - 1] = rx;
            trailRY[TRAIL_MAX - 1] = ry;
        }
    }

    /**
     * Drops the oldest point by shifting the arrays down; with two or fewer points nothing
     * changes, so the wake never shrinks below a line segment.
     */
    private void trimOldestTrailPoint() {
        if (trailCount <= 2) return;
        for (int i = 0; i < trailCount - 1; i++) {
            trailLX[i] = trailLX[i + 1];
            trailLY[i] = trailLY[i + 1];
            trailRX[i] = trailRX[i + 1];
            trailRY[i] = trailRY[i + 1];
        }
        trailCount--;
    }

    /**
     * Rebuilds the raster from the current state: act-one shadows, the act-three pose for the
     * current time or the combat scene, then the clock hands on top. The public mood, flash,
     * letterbox and shake values are recomputed from zero here each time.
     */
    private void renderCurrentState(float dt) {
        // Everything is redrawn from scratch each time, so a stage that stops drawing something
        // leaves nothing behind.
        raster.clearBuffers();
        DraftPaperSpirit paper = findPaperSpirit();
        PenNibSpirit pen = findPenSpirit();
        // Casts only when the sprite is the twin-spirit type; null results make later code fall
        // back to fixed coordinates.
        ClockTowerTwinSpiritSprite paperSpr = paper != null && paper.sprite instanceof ClockTowerTwinSpiritSprite
                ? (ClockTowerTwinSpiritSprite) paper.sprite : null;
        ClockTowerTwinSpiritSprite penSpr = pen != null && pen.sprite instanceof ClockTowerTwinSpiritSprite
                ? (ClockTowerTwinSpiritSprite) pen.sprite : null;

        // Lancette: posa di riposo se il boss è già in campo, altrimenti posa iniziale dell'agguato.
        boolean bossAlreadyOut = level.getEntranceStage() >= 2 && !act3Active;
        // The combat pose (-24, 24) is used once the entrance stage is 2 or more and the ambush is
        // over; otherwise the hands start at (-52, 62) and act three snaps them over.
        float hrDeg = bossAlreadyOut ? -24f : -52f;
        float minDeg = bossAlreadyOut ? 24f : 62f;
        float dialGlint = 0f;
        float dialShock = 0f;

        // Cleared here so values from the last frame of act three cannot linger in combat redraws.
        moodDark = 0f;
        impactPhase = 0;
        flashIntensity = 0f;
        letterboxFrac = 0f;
        shakeY = shakeX = 0f;

        if (act1Active) {
            raster.drawAct1NaturalShadows(act1Time, act1FadeOut);
        }

        if (act3Active) {
            float t3 = act3Time;
            // Darkness follows act3Time scaled by the slam time, gets up to 0.18 more during the
            // coil and surge, capped at 1.18, and is scaled down toward zero during the hover.
            moodDark = ClockTowerBossRaster.smootherstep(t3 / T_SLAM_START);
            if (t3 >= T_COIL_START && t3 < T_IMPACT_START) {
                moodDark = Math.min(1.18f, moodDark + 0.18f
                        * ClockTowerBossRaster.smootherstep((t3 - T_COIL_START) / 0.24f));
            } else if (t3 >= T_HOVER_START) {
                moodDark *= 1f - ClockTowerBossRaster.smootherstep((t3 - T_HOVER_START) / 0.88f);
            }

            // The letterbox is the smaller of a 0.38 s fade-in and a fade-out from 3.34 s to 3.92
            // s; after 3.92 s it stays at the zero set above.
            if (t3 < 3.92f) {
                float lbIn = ClockTowerBossRaster.smootherstep(t3 / 0.38f);
                float lbOut = 1f - ClockTowerBossRaster.smootherstep((t3 - 3.34f) / 0.58f);
                letterboxFrac = Math.min(lbIn, lbOut);
            }

            // Shake milestone-specifici: ogni evento dello scatto ha un impulso proprio.
            if (t3 >= T_SLAM_START && t3 < T_SLAM_START + 0.34f) {
                // Slam shake over 0.34 s: a sine at 2.5 cycles vertically and 1.5 cycles
                // horizontally, damped by exp(-3.8 u), which leaves about 2% of the strength at u
                // = 1.
                float us = (t3 - T_SLAM_START) / 0.34f;
                float damp = (float) Math.exp(-us * 3.8f);
                shakeY += (float) Math.sin(us * Math.PI * 5.0) * damp * 4.5f;
                shakeX += (float) Math.cos(us * Math.PI * 3.0) * damp * 1.6f;
            }
            // Snap shake: a short horizontal wobble of up to 2.4 px that shrinks linearly to
            // nothing over 0.22 s.
            if (t3 >= T_SNAP_START && t3 < T_SNAP_START + 0.22f) {
                float us = (t3 - T_SNAP_START) / 0.22f;
                shakeX += (float) Math.sin(us * Math.PI * 4.0) * (1f - us) * 2.4f;
            }
            if (t3 >= T_IMPACT_START && t3 < 2.84f) {
                // Impatto: scossa alternata, poi oscillazione smorzata.
                if (t3 < T_RECOIL_START) {
                    // The frame index at 30 per second flips parity every 1/30 s, so the offset
                    // alternates between two fixed values, e.g. t3 = 2.10 gives 63, odd, so y gets
                    // -5.2 and x 4.2.
                    int subF = (int) (t3 * 30f);
                    shakeY += (subF & 1) == 0 ? 6.5f : -5.2f;
                    shakeX += (subF & 1) == 0 ? -3.8f : 4.2f;
                } else {
                    // After the recoil mark the shake becomes a decaying oscillation that is
                    // almost gone by 2.84 s, where this block stops.
                    float d = t3 - T_RECOIL_START;
                    float damp = (float) Math.exp(-(d / 0.56f) * 4.5f);
                    shakeY += (float) Math.sin(d * 42f) * damp * 4.8f;
                    shakeX += (float) Math.cos(d * 34f) * damp * 2.6f;
                }
            }
            // A small vertical bump around the book-clap sound at 3.05 s, fading linearly over
            // 0.26 s.
            if (t3 >= 3.02f && t3 < 3.28f) {
                float us = (t3 - 3.02f) / 0.26f;
                shakeY += (float) Math.sin(us * Math.PI * 2.5) * (1f - us) * 1.9f;
            }

            // Lancette: scatto in posizione con overshoot, poi vibrazione all'impatto.
            if (t3 >= T_SNAP_START) {
                // The hands travel from (-52, 62) to (-24, 24) over 0.28 s with an overshoot ease,
                // while glint and shock fade faster than the move, reaching zero at 80% and about
                // 69% of it.
                float uJ = ClockTowerBossRaster.clamp((t3 - T_SNAP_START) / 0.28f, 0f, 1f);
                float snap = ClockTowerBossRaster.easeOutBack(uJ, 2.8f);
                hrDeg = ClockTowerBossRaster.lerp(-52f, -24f, snap);
                minDeg = ClockTowerBossRaster.lerp(62f, 24f, snap);
                dialGlint = Math.max(0f, 1f - uJ * 1.25f) * 0.95f;
                dialShock = Math.max(0f, 1f - uJ * 1.45f) * 0.72f;
            }
            // After impact the hands ring with a damped sine of up to 11.5 degrees; the minute
            // hand swings 1.25 times as far in the opposite direction, and glint and shock keep
            // the larger of both sources.
            if (t3 >= T_IMPACT_START) {
                float dtC = t3 - T_IMPACT_START;
                float ring = (float) (Math.sin(dtC * 42.0) * Math.exp(-dtC * 5.2) * 11.5);
                hrDeg += ring;
                minDeg -= ring * 1.25f;
                dialGlint = Math.max(dialGlint, (float) Math.exp(-dtC * 3.6) * 1.15f);
                dialShock = Math.max(dialShock, (float) Math.exp(-dtC * 4.4) * 1.05f);
            }

            // Until release, the camera is placed every redraw, eased from the start centre to
            // (184, 256) over 0.55 s plus the current shake, so shake shows as camera motion.
            if (!act3ControlReleased && Camera.main != null) {
                float camU = ClockTowerBossRaster.smootherstep(t3 / 0.55f);
                float cx = ClockTowerBossRaster.lerp(camStartX, 184f, camU) + shakeX;
                float cy = ClockTowerBossRaster.lerp(camStartY, 256f, camU) + shakeY;
                camSnapPos.set(cx, cy);
                Camera.main.snapTo(camSnapPos);
            }

            // The hero flinches only while standing still, after the slam shake ends and before
            // release; the base y is stored once and release restores it.
            if (!act3ControlReleased && Dungeon.hero != null && Dungeon.hero.sprite != null
                    && !Dungeon.hero.sprite.isMoving && t3 >= T_SLAM_START + 0.34f) {
                if (!heroFlinchCaptured) {
                    heroBaseSpriteY = Dungeon.hero.sprite.y;
                    heroFlinchCaptured = true;
                }
                float offsetAmt;
                // The lift rises from 0.76 s over 0.26 s with an exponential ease and falls back
                // over 0.52 s from 2.74 s; it is scaled to 8 px upward.
                if (t3 < 2.74f) {
                    offsetAmt = ClockTowerBossRaster.easeOutExpo(
                            ClockTowerBossRaster.clamp((t3 - 0.76f) / 0.26f, 0f, 1f));
                } else {
                    offsetAmt = 1f - ClockTowerBossRaster.smootherstep((t3 - 2.74f) / 0.52f);
                }
                Dungeon.hero.sprite.y = heroBaseSpriteY - 8f * offsetAmt;
                // The hero sprite is shown mirrored until 2.38 s and unmirrored afterwards, on
                // every redraw in this window.
                Dungeon.hero.sprite.flipHorizontal = t3 < 2.38f;
            }

            // Fixed fallback resting centres, replaced by the sprites' own resting centre for
            // their cell when both spirit and sprite exist.
            float restLX = 104f, restLY = 234f;
            float restRX = 264f, restRY = 234f;
            if (paper != null && paperSpr != null) {
                PointF cL = paperSpr.restingCenterForCell(paper.pos);
                restLX = cL.x; restLY = cL.y;
            }
            if (pen != null && penSpr != null) {
                PointF cR = penSpr.restingCenterForCell(pen.pos);
                restRX = cR.x; restRY = cR.y;
            }
            // Hover offsets at hover time zero so the recoil lands exactly where the hover stage
            // starts; the fallbacks equal the hover fallback formulas below evaluated at zero.
            float hover0LX = paperSpr != null ? paperSpr.hoverOffsetX(0f) : 1.1f;
            float hover0LY = paperSpr != null ? paperSpr.hoverOffsetY(0f) : 0f;
            float hover0RX = penSpr != null ? penSpr.hoverOffsetX(0f)
                    : -(float) Math.cos(0.8125) * 1.1f;
            float hover0RY = penSpr != null ? penSpr.hoverOffsetY(0f)
                    : (float) Math.sin(1.25) * 2.2f;

            // The impact point sits 7.2 px outward of each resting x and 14 px above the higher of
            // the two resting centres.
            float climaxLX = restLX - 7.2f;
            float climaxRX = restRX + 7.2f;
            float climaxY = Math.min(restLY, restRY) - 14f;

            float plx = 0f, ply = 0f, prx = 0f, pry = 0f;
            float paperLight = 0f, penLight = 0f;

            // Before the slam both sprites are parked at a fixed off-scene pose and no chain is
            // drawn.
            if (t3 < T_SLAM_START) {
                if (paperSpr != null) paperSpr.setCinematicPose(128f, 400f, 0.75f, 0.75f, 1f, 0f, 0f, 1, 0, true, false);
                if (penSpr != null) penSpr.setCinematicPose(240f, 400f, 0.75f, 0.75f, 1f, 0f, 0f, 1, 0, false, false);
            } else if (t3 < T_SURGE_START) {
                if (paperSpr != null) paperSpr.setCinematicPose(128f, 400f, 0.75f, 0.75f, 1f, 0f, 0f, 1, 0, true, false);
                if (penSpr != null) penSpr.setCinematicPose(240f, 400f, 0.75f, 0.75f, 1f, 0f, 0f, 1, 0, false, false);

                float u0 = ClockTowerBossRaster.easeOutExpo(ClockTowerBossRaster.clamp((t3 - T_SLAM_START) / 0.34f, 0f, 1f));
                float yC = ClockTowerBossRaster.lerp(24.8f, 20.6f, u0) * TILE;
                float sagC;
                // During the coil the chain lowers by up to 10 px and its sag grows from 4 to 16
                // px.
                if (t3 >= T_COIL_START) {
                    float coil = ClockTowerBossRaster.smootherstep((t3 - T_COIL_START) / (T_SURGE_START - T_COIL_START));
                    yC += coil * 10f;
                    sagC = ClockTowerBossRaster.lerp(4.0f, 16.0f, coil);
                } else {
                    sagC = ClockTowerBossRaster.lerp(18.0f, 3.5f, u0);
                }
                plx = ClockTowerBossRaster.lerp(8.0f, 6.9f, u0) * TILE;
                ply = yC;
                prx = ClockTowerBossRaster.lerp(15.0f, 16.1f, u0) * TILE;
                pry = yC;
                // Chain flash and vibration decay exponentially from the slam; the chain fades in
                // over 0.16 s and the lights follow its visibility.
                float slamFlash = (float) Math.exp(-Math.max(0f, t3 - T_SLAM_START) * 5.8f) * 1.15f;
                float chainVis = ClockTowerBossRaster.smootherstep((t3 - T_SLAM_START) / 0.16f);
                raster.drawHeavySharedChain(plx + 1f, ply + 12f, prx - 1f, pry + 12f, sagC,
                        4.4f * (float) Math.exp(-Math.max(0f, t3 - T_SLAM_START) * 4.2f),
                        (t3 - T_SLAM_START) * 38f, chainVis, 0.65f * chainVis, 0.65f * chainVis, slamFlash);
                paperLight = penLight = 0.55f * chainVis;
                // The grate burst plays from 0.44 s to 0.98 s with its progress scaled to 0 to 1
                // over that window.
                if (t3 >= 0.44f && t3 <= 0.98f) {
                    raster.drawGrateChainSlamBurst((t3 - 0.44f) / 0.54f);
                }
            } else if (t3 < T_IMPACT_START) {
                // Carica: gli spiriti salgono in arco verso la posizione d'impatto.
                float dur = T_IMPACT_START - T_SURGE_START;
                // Surge progress from 0 to 1 over the 0.66 s between surge and impact.
                float u = (t3 - T_SURGE_START) / dur;
                // Height in tiles follows a Hermite curve from row 22.8 to the impact height, with
                // both tangents scaled by the duration so they act per unit of u.
                float yTile = ClockTowerBossRaster.hermite(22.8f, -22.5f * dur,
                        climaxY / TILE, -4.2f * dur, u);
                // Sideways bulge of 0.72 tile, zero at both ends and largest at mid-surge, so each
                // spirit swings outward before closing on its impact point.
                float flankArc = (float) Math.sin(u * Math.PI);
                float xLTile = ClockTowerBossRaster.lerp(8.15f, climaxLX / TILE,
                        ClockTowerBossRaster.smoothstep(u)) - 0.72f * flankArc;
                float xRTile = ClockTowerBossRaster.lerp(14.85f, climaxRX / TILE,
                        ClockTowerBossRaster.smoothstep(u)) + 0.72f * flankArc;
                // Opacity fades in over 0.24 s; scale grows from 0.72 to 1.04 over 0.44 s while
                // the shadow mix drops from 0.9 to 0, and the vertical stretch peaks at 1.2
                // halfway through.
                float alphaSp = ClockTowerBossRaster.smootherstep((t3 - T_SURGE_START) / 0.24f);
                float emU = ClockTowerBossRaster.smootherstep((t3 - T_SURGE_START) / 0.44f);
                float spScale = ClockTowerBossRaster.lerp(0.72f, 1.04f, emU);
                float shMix = (1f - emU) * 0.9f;
                float stretchY = 1f + 0.20f * (float) Math.sin(u * Math.PI);

                // In the last 42% of the surge the chain goes taut: sag falls from 16 to 1.2 px,
                // vibration fades out and flash rises to 1.1.
                float tautU = ClockTowerBossRaster.smootherstep((u - 0.58f) / 0.42f);
                float sagPx = ClockTowerBossRaster.lerp(16.0f, 1.2f, tautU);
                float vibAmp = 2.2f * (1f - tautU);
                float flashTaut = tautU * 1.10f;

                plx = xLTile * TILE;
                ply = yTile * TILE;
                prx = xRTile * TILE;
                pry = yTile * TILE;
                paperLight = penLight = ClockTowerBossRaster.lerp(0.55f, 1.35f, emU);
                int row;
                int frameP, frameN;
                // Before 72% both spirits loop row 1 at 20 frames per second, the pen one frame
                // ahead of the paper, wrapping at 8; later they hold row 2, frame 1 and then frame
                // 2 from 86%.
                if (u < 0.72f) {
                    row = 1;
                    frameP = ((int) (liveTime * 20f)) & 7;
                    frameN = (frameP + 1) & 7;
                } else {
                    row = 2;
                    frameP = frameN = u < 0.86f ? 1 : 2;
                }
                if (paperSpr != null) paperSpr.setCinematicPose(plx, ply, spScale, spScale * stretchY,
                        shMix, 0f, alphaSp, row, frameP, true, true);
                if (penSpr != null) penSpr.setCinematicPose(prx, pry, spScale, spScale * stretchY,
                        shMix, 0f, alphaSp, row, frameN, false, true);

                // Campionamento della scia.
                if (trailCount == 0 || t3 - lastTrailSampleT >= 0.024f) {
                    // A sample is taken at most every 0.024 s; over the 0.66 s surge that is about
                    // 27 samples, so the 16-slot trail shifts and keeps only the latest ones.
                    lastTrailSampleT = t3;
                    pushTrail(plx, ply + 6f, prx, pry + 6f);
                }
                // The wake fades in over the first quarter of the surge and dims by up to 16% over
                // the final 22%.
                float wakeAlpha = 0.90f * ClockTowerBossRaster.smootherstep(u / 0.24f)
                        * (1f - 0.16f * ClockTowerBossRaster.smootherstep((u - 0.78f) / 0.22f));
                raster.drawWhitePaperSurgeWake(trailLX, trailLY, trailCount, wakeAlpha, liveTime);
                raster.drawPenSurgeWake(trailRX, trailRY, trailCount, wakeAlpha, liveTime);
                raster.drawHeavySharedChain(plx + 0.75f, ply + 9.75f, prx - 0.75f, pry + 9.75f,
                        sagPx, vibAmp, (t3 - T_IMPACT_START) * 34f, 1f, paperLight, penLight, flashTaut);
            } else if (t3 < T_RECOIL_START) {
                // Impact phase 1 lasts until the flash mark, then phase 2 fades the flash from 1
                // to 0 by the hold mark; afterwards the phase stays 0 until the recoil.
                if (t3 < T_FLASH_START) impactPhase = 1;
                else if (t3 < T_HOLD_START) {
                    impactPhase = 2;
                    flashIntensity = 1f - ClockTowerBossRaster.smoothstep((t3 - T_FLASH_START) / (T_HOLD_START - T_FLASH_START));
                }
                // Jitter flips sign every 1/30 s, moving both spirits outward and inward by 1.4 px
                // around their impact points.
                float jit = (((int) (t3 * 30f)) & 1) == 0 ? 1.4f : -1.4f;
                plx = climaxLX - jit;
                ply = climaxY;
                prx = climaxRX + jit;
                pry = climaxY;
                penLight = 1.85f;
                paperLight = 1.85f;

                // Sprite brightness boost: 1.25 in phase 1, 0.55 times the flash in phase 2, and
                // 0.12 during the hold.
                float boost = impactPhase == 1 ? 1.25f : (impactPhase == 2 ? 0.55f * flashIntensity : 0.12f);
                if (paperSpr != null) paperSpr.setCinematicPose(plx, ply, 1.08f, 1.08f, 0f, boost, 1f, 2, 3, true, true);
                if (penSpr != null) penSpr.setCinematicPose(prx, pry, 1.08f, 1.08f, 0f, boost, 1f, 2, 3, false, true);

                // The wake loses its oldest point at most every 0.032 s while fading out over 0.56
                // s from impact.
                if (lastTrailTrimT < 0f || t3 - lastTrailTrimT >= 0.032f) {
                    lastTrailTrimT = t3;
                    trimOldestTrailPoint();
                }
                float wakeFade = 0.65f * (1f - ClockTowerBossRaster.smootherstep(
                        (t3 - T_IMPACT_START) / 0.56f));
                raster.drawWhitePaperSurgeWake(trailLX, trailLY, trailCount, wakeFade, liveTime);
                raster.drawPenSurgeWake(trailRX, trailRY, trailCount, wakeFade, liveTime);
                // At the hold the chain is nearly straight, with 0.5 px sag and low vibration, and
                // has its highest flash of 1.35.
                raster.drawHeavySharedChain(plx + 0.75f, ply + 9.75f, prx - 0.75f, pry + 9.75f,
                        0.5f, 0.8f, (t3 - T_IMPACT_START) * 36f, 1f,
                        paperLight, penLight, 1.35f);
            } else if (t3 < T_HOVER_START) {
                // Rientro verso la posizione di riposo della cella corrente.
                float uC = (t3 - T_RECOIL_START) / (T_HOVER_START - T_RECOIL_START);
                // The return starts after 14% of the recoil window and eases to the rest pose by
                // its end; y uses an overshoot ease, so the spirits dip slightly past their hover
                // height before settling.
                float recoil = ClockTowerBossRaster.smootherstep(ClockTowerBossRaster.clamp((uC - 0.14f) / 0.86f, 0f, 1f));
                float yEase = ClockTowerBossRaster.easeOutBack(recoil, 1.15f);
                plx = ClockTowerBossRaster.lerp(climaxLX, restLX + hover0LX, recoil);
                ply = ClockTowerBossRaster.lerp(climaxY, restLY + hover0LY, yEase);
                prx = ClockTowerBossRaster.lerp(climaxRX, restRX + hover0RX, recoil);
                pry = ClockTowerBossRaster.lerp(climaxY, restRY + hover0RY, yEase);

                float dtSnap = t3 - T_RECOIL_START;
                // Sag grows from 0.8 to 11.4 px while vibration, flash and light flare decay
                // exponentially from the recoil mark.
                float sagPx = ClockTowerBossRaster.lerp(0.8f, 11.4f, ClockTowerBossRaster.smootherstep((uC - 0.10f) / 0.90f));
                float vibAmp = 6.2f * (float) Math.exp(-dtSnap * 3.4f);
                float flashTaut = (float) Math.exp(-dtSnap * 4.2f) * 1.15f;
                float flare = 1f + 0.60f * (float) Math.exp(-dtSnap * 3.8f);
                paperLight = penLight = 1.15f * flare;
                // Frame index starts at 4 and advances with recoil progress, capped at 7, e.g. uC
                // 0.5 gives 4 + 2 = 6 and uC 0.9 gives 8, clamped to 7.
                int aIdx = Math.min(7, 4 + (int) (uC * 4.5f));
                float spSc = ClockTowerBossRaster.lerp(1.06f, 1.00f, ClockTowerBossRaster.smootherstep(uC / 0.45f));
                if (paperSpr != null) paperSpr.setCinematicPose(plx, ply, spSc, spSc, 0f, 0f, 1f, 2, aIdx, true, true);
                if (penSpr != null) penSpr.setCinematicPose(prx, pry, spSc, spSc, 0f, 0f, 1f, 2, aIdx, false, true);

                // La scia si accorcia e sfuma durante il rinculo.
                if (t3 < T_IMPACT_START + 0.56f && trailCount >= 2) {
                    // The wake keeps shrinking only until 0.56 s after impact and while at least
                    // two points remain, then it is no longer drawn.
                    if (lastTrailTrimT < 0f || t3 - lastTrailTrimT >= 0.032f) {
                        lastTrailTrimT = t3;
                        trimOldestTrailPoint();
                    }
                    float wakeFade = 0.65f * (1f - ClockTowerBossRaster.smootherstep(
                            (t3 - T_IMPACT_START) / 0.56f));
                    raster.drawWhitePaperSurgeWake(trailLX, trailLY, trailCount, wakeFade, liveTime);
                    raster.drawPenSurgeWake(trailRX, trailRY, trailCount, wakeFade, liveTime);
                }
                raster.drawHeavySharedChain(plx + 0.75f, ply + 9.75f, prx - 0.75f, pry + 9.75f,
                        sagPx, vibAmp, (t3 - T_IMPACT_START) * 34f, 1f, paperLight, penLight, flashTaut);
            } else {
                // Hover: sway and bob come from the sprites when present, otherwise from sines
                // with the pen side phase-shifted by 0.8125 and 1.25 radians.
                float dtHover = t3 - T_HOVER_START;
                float swayL = paperSpr != null ? paperSpr.hoverOffsetX(dtHover)
                        : (float) Math.cos(dtHover * 1.9f) * 1.1f;
                float bobL = paperSpr != null ? paperSpr.hoverOffsetY(dtHover)
                        : (float) Math.sin(dtHover * 3.8f) * 2.2f;
                float swayR = penSpr != null ? penSpr.hoverOffsetX(dtHover)
                        : -(float) Math.cos(dtHover * 1.9f + 0.8125f) * 1.1f;
                float bobR = penSpr != null ? penSpr.hoverOffsetY(dtHover)
                        : (float) Math.sin(dtHover * 3.8f + 1.25f) * 2.2f;
                // Before release the sprites are posed at rest plus hover with an 8-frame loop at
                // 10 per second; after release the chain and lights follow the sprites' own
                // positions instead.
                if (!act3ControlReleased) {
                    plx = restLX + swayL;
                    ply = restLY + bobL;
                    prx = restRX + swayR;
                    pry = restRY + bobR;
                    int iL = ((int) (dtHover * 10f)) & 7;
                    int iR = ((int) (dtHover * 10f)) & 7;
                    if (paperSpr != null) paperSpr.setCinematicPose(plx, ply, 1f, 1f, 0f, 0f, 1f, 0, iL, true, true);
                    if (penSpr != null) penSpr.setCinematicPose(prx, pry, 1f, 1f, 0f, 0f, 1f, 0, iR, false, true);
                } else if (paperSpr != null && penSpr != null) {
                    // With either sprite missing after release, the chain and light positions stay
                    // at zero.
                    plx = paperSpr.visualCenterX();
                    ply = paperSpr.visualCenterY();
                    prx = penSpr.visualCenterX();
                    pry = penSpr.visualCenterY();
                }

                // Catena agganciata alle due sprite, anche dopo il rilascio.
                float dtSnap = t3 - T_RECOIL_START;
                // The same decay formulas as in the recoil continue from the recoil mark, so the
                // chain does not pop between stages.
                float vibAmp = 6.2f * (float) Math.exp(-dtSnap * 3.4f);
                float flashTaut = (float) Math.exp(-dtSnap * 4.2f);
                // Sag follows the combined bob of both spirits, e.g. a bob sum of 2 px adds 0.28
                // px to the base 11.4.
                float sagPx = 11.4f + (bobL + bobR) * 0.14f;
                paperLight = 1.00f + 0.10f * (float) Math.sin(dtHover * 3.8f);
                penLight = 1.00f + 0.10f * (float) Math.sin(dtHover * 3.8f + 1.25f);
                raster.drawHeavySharedChain(plx + 0.75f, ply + 9.75f, prx - 0.75f, pry + 9.75f,
                        sagPx, vibAmp, (t3 - T_IMPACT_START) * 34f, 1f, paperLight, penLight, flashTaut);
            }

            // The page torrent runs from impact onward; its own clock moves only from 0.08 to 0.22
            // during the short impact stage, then advances in real time.
            if (t3 >= T_IMPACT_START) {
                float dtPages = t3 < T_RECOIL_START
                        ? ClockTowerBossRaster.lerp(0.08f, 0.22f,
                        (t3 - T_IMPACT_START) / (T_RECOIL_START - T_IMPACT_START))
                        : 0.22f + (t3 - T_RECOIL_START);
                raster.draw3dBookPageTorrent(climaxLX, climaxY, dtPages);
            }
            // The pen slash and chain-rim shatter play from impact to 2.94 s; progress moves 0.16
            // to 0.36 by the recoil mark, then to 1.0 over 0.66 s.
            if (t3 >= T_IMPACT_START
                    && t3 <= 2.94f) {
                float pFx = t3 < T_RECOIL_START
                        ? ClockTowerBossRaster.lerp(0.16f, 0.36f,
                        (t3 - T_IMPACT_START) / (T_RECOIL_START - T_IMPACT_START))
                        : ClockTowerBossRaster.lerp(0.36f, 1.0f, (t3 - T_RECOIL_START) / 0.66f);
                raster.drawGrandCalligraphyPenSlash(prx, pry, pFx);
                raster.drawHeavyChainRimShatter(0.5f * (ply + pry) + 14f, pFx);
            }
            // Each spirit casts its colored light only when its light level is above 0.02, capped
            // at 1.20 for paper and 1.25 for pen.
            if (paperLight > 0.02f) {
                raster.drawDirectionalBridgeLight(plx, ply, 226, 236, 255,
                        Math.min(1.20f, paperLight * 0.80f), 92f);
            }
            if (penLight > 0.02f) {
                raster.drawDirectionalBridgeLight(prx, pry, 255, 174, 68,
                        Math.min(1.25f, penLight * 0.88f), 88f);
            }
        } else if (bossAlreadyOut) {
            // Combattimento: lo stato viene letto dall'encounter.
            ClockTowerBossEncounter enc = level.getEncounter();
            // The hazard list is read from a copy, so hands and telegraphs within this redraw see
            // the same set.
            ClockTowerBossEncounter.Phase ph = enc.getPhase();
            ArrayList<ClockTowerBossEncounter.TelegraphHazard> hazardSnap = enc.copyHazardsSnapshot();

            // Posizione delle lancette per fase e per battito del Meridian.
            float targetHr = -24f;
            float targetMin = 24f;
            // Target hand angles per phase; phases not listed keep the resting (-24, 24).
            if (ph == ClockTowerBossEncounter.Phase.PAPER_ASCENDANT) {
                targetHr = -92f;
                targetMin = -76f;
            } else if (ph == ClockTowerBossEncounter.Phase.INK_ASCENDANT) {
                targetHr = 92f;
                targetMin = 78f;
            } else if (ph == ClockTowerBossEncounter.Phase.PENDULUM_ZERO) {
                targetHr = 0f;
                targetMin = 180f;
                // When both beats are present the later one in the list decides the hands, since
                // each match overwrites the earlier.
                for (ClockTowerBossEncounter.TelegraphHazard hz : hazardSnap) {
                    if (hz.kind == ClockTowerBossEncounter.HazardKind.MERIDIAN_BEAT1) {
                        targetHr = -45f;
                        targetMin = 45f;
                    } else if (hz.kind == ClockTowerBossEncounter.HazardKind.MERIDIAN_BEAT2) {
                        targetHr = 45f;
                        targetMin = 135f;
                    }
                }
            } else if (ph == ClockTowerBossEncounter.Phase.P2_PAPER_INKED) {
                // In the phase-two poses the hands shudder 2.5 degrees at 22 radians per second,
                // in opposite directions.
                float shud = (float) Math.sin(liveTime * 22f) * 2.5f;
                targetHr = -88f + shud;
                targetMin = -74f - shud;
            } else if (ph == ClockTowerBossEncounter.Phase.P2_PEN_TORN) {
                float shud = (float) Math.sin(liveTime * 22f) * 2.5f;
                targetHr = 88f + shud;
                targetMin = 74f - shud;
            }
            // Each redraw closes a fraction of the gap to the target, between 5% and 100%, e.g. dt
            // = 1/30 gives 0.283.
            float turnRate = ClockTowerBossRaster.clamp(dt * 8.5f, 0.05f, 1f);
            curCombatHrDeg = ClockTowerBossRaster.lerp(curCombatHrDeg, targetHr, turnRate);
            curCombatMinDeg = ClockTowerBossRaster.lerp(curCombatMinDeg, targetMin, turnRate);
            hrDeg = curCombatHrDeg;
            minDeg = curCombatMinDeg;
            dialGlint = combatDialGlint;

            // A spirit counts as live only if it is alive, has a twin-spirit sprite and that
            // sprite is visible; chain, auras, lights and the shield all depend on this.
            boolean paperLive = paper != null && paper.isAlive() && paperSpr != null && paperSpr.visible;
            boolean penLive = pen != null && pen.isAlive() && penSpr != null && penSpr.visible;
            // The shared chain is drawn only while it is unbroken and both spirits are live; it
            // sags and leans by phase and shakes faster when the encounter reports overload.
            if (!enc.isChainBroken() && paperLive && penLive) {
                float axL = paperSpr.chainAnchorX();
                float ayL = paperSpr.chainAnchorY();
                float axR = penSpr.chainAnchorX();
                float ayR = penSpr.chainAnchorY();
                // Lean of -0.5 toward one side when paper leads, 0.5 when ink leads, otherwise 0.
                float sagBias = ph == ClockTowerBossEncounter.Phase.PAPER_ASCENDANT ? -0.5f
                        : (ph == ClockTowerBossEncounter.Phase.INK_ASCENDANT ? 0.5f : 0f);
                float sag = ph == ClockTowerBossEncounter.Phase.PENDULUM_ZERO ? 2.6f : 11.2f;
                boolean overloaded = enc.isOverloaded();
                float vib = overloaded ? 2.4f : (ph == ClockTowerBossEncounter.Phase.PENDULUM_ZERO ? 1.5f : 0.65f);
                float lGlow = ph == ClockTowerBossEncounter.Phase.INK_ASCENDANT ? 0.82f : 1.25f;
                float rGlow = ph == ClockTowerBossEncounter.Phase.PAPER_ASCENDANT ? 0.82f : 1.25f;
                float flashTaut = overloaded ? 0.55f : (ph == ClockTowerBossEncounter.Phase.PENDULUM_ZERO ? 0.45f : 0.16f);
                raster.drawHeavySharedChain(axL, ayL, axR, ayR, sag, sagBias, vib,
                        liveTime * (overloaded ? 24f : 5f), 1f, lGlow, rGlow, flashTaut);
            } else if (enc.isChainBroken()) {
                // After the break only one tail is drawn, the paper side taking precedence; the
                // pen side also gets the orbiting pages.
                if (paperLive) {
                    raster.drawBrokenChainTail(paperSpr.chainAnchorX(), paperSpr.chainAnchorY(),
                            -1, p2SnapElapsed, liveTime);
                } else if (penLive) {
                    raster.drawBrokenChainTail(penSpr.chainAnchorX(), penSpr.chainAnchorY(),
                            1, p2SnapElapsed, liveTime);
                    raster.drawOrbitingRazorPages(penSpr.visualCenterX(), penSpr.visualCenterY(), liveTime);
                }
            }

            // Each live spirit gets a ground aura only when standing on the walkable bridge, and a
            // light that is brighter while the encounter reports it as ascendant.
            if (paperLive) {
                float pcx = paperSpr.visualCenterX();
                float pcy = paperSpr.visualCenterY();
                if (enc.isOnWalkableBridge(paper.pos)) {
                    raster.drawBossGroundAura(pcx, pcy + 7f, 186, 224, 255, liveTime, 0.90f);
                }
                raster.drawDirectionalBridgeLight(pcx, pcy, 226, 236, 255,
                        enc.isAscendant(paper) ? 0.85f : 0.40f, 84f);
            }

            if (penLive) {
                float ncx = penSpr.visualCenterX();
                float ncy = penSpr.visualCenterY();
                if (enc.isOnWalkableBridge(pen.pos)) {
                    raster.drawBossGroundAura(ncx, ncy + 7f, 255, 190, 88, liveTime, 0.90f);
                }
                raster.drawDirectionalBridgeLight(ncx, ncy, 255, 174, 68,
                        enc.isAscendant(pen) ? 0.90f : 0.42f, 84f);
            }

            // The manuscript is drawn while it has turns left, with its two cut flags.
            if (enc.getManuscriptTurns() > 0) {
                raster.drawUnfurledManuscript(liveTime, 1f,
                        enc.isManuscriptOddCut(), enc.isManuscriptEvenCut());
            }

            // Scans rows 6 to 27 of the 23-column grid; each cell can show wet ink, drifting paper
            // and an origami wall at once, e.g. cell (4, 10) is index 234.
            for (int ty = 6; ty < 28; ty++) {
                for (int tx = 0; tx < 23; tx++) {
                    int c = tx + ty * 23;
                    if (enc.wetInkTurns[c] > 0) {
                        raster.drawWetInkTile(tx, ty, liveTime, 1f);
                    }
                    if (enc.driftPaperTurns[c] > 0) {
                        raster.drawDriftPaperTile(tx, ty, liveTime, 1f);
                    }
                    if (enc.origamiWallTurns[c] > 0) {
                        raster.drawOrigamiWallTile(tx, ty, liveTime, 1f, enc.origamiInkSoaked[c] ? 1f : 0f);
                    }
                }
            }

            // The fan shield sits 5 px to the side the paper sprite faces and flashes with the
            // shield timer scaled to 0 to 1.
            if (enc.getOrigamiShieldTurns() > 0 && paperLive) {
                boolean faceR = paperSpr.flipHorizontal;
                raster.drawOrigamiFanShield(
                        paperSpr.visualCenterX() + (faceR ? 5f : -5f),
                        paperSpr.visualCenterY() + 1f,
                        1f, liveTime, shieldFlashTimer / 0.28f, faceR);
            }

            // Ink-mark pips appear at the hero sprite's bottom centre, or from the hero's cell
            // when no sprite exists.
            if (Dungeon.hero != null && Dungeon.hero.isAlive()) {
                InkMarkBuff mark = Dungeon.hero.buff(InkMarkBuff.class);
                if (mark != null && mark.getStacks() > 0) {
                    float hx = Dungeon.hero.sprite != null
                            ? Dungeon.hero.sprite.x + Dungeon.hero.sprite.width() * 0.5f
                            : (Dungeon.hero.pos % 23 + 0.5f) * TILE;
                    float hy = Dungeon.hero.sprite != null
                            ? Dungeon.hero.sprite.y + Dungeon.hero.sprite.height()
                            : (Dungeon.hero.pos / 23 + 0.8f) * TILE;
                    raster.drawInkMarkPips(hx, hy, mark.getStacks());
                }
            }

            // Telegraphs are drawn before bursts, and both before the hands, so later effects
            // overlay earlier ones within the raster.
            renderCombatTelegraphs(hazardSnap, penSpr, dt);
            renderCombatBursts(enc, paperSpr, penSpr);
        }

        // The hands are drawn last with the pose computed above; the shock flag is set only during
        // impact phase 1.
        raster.drawDynamicClockHands(hrDeg, minDeg, dialGlint, dialShock,
                impactPhase == 1);
    }

    /**
     * Draws the warning for every hazard in the snapshot by kind. Cell lists use the 23-column
     * grid, so cell c is column c % 23 and row c / 23; kinds with no case draw nothing.
     */
    private void renderCombatTelegraphs(ArrayList<ClockTowerBossEncounter.TelegraphHazard> hazardSnap,
                                        ClockTowerTwinSpiritSprite penSpr, float dt) {
        // Dial centre in pixels, shared by the meridian sectors and the chain-breaker line.
        final float dialCx = 184f;
        final float dialCy = 264f;
        // Finds whether any split-nib hazard is urgent; the opening timer runs only then and
        // resets to 0 as soon as none is.
        boolean hasUrgentSplitNib = false;
        for (ClockTowerBossEncounter.TelegraphHazard h : hazardSnap) {
            if (h.kind == ClockTowerBossEncounter.HazardKind.SPLIT_NIB_RAILS && h.isUrgent()) {
                hasUrgentSplitNib = true;
                break;
            }
        }
        // The timer stops at 0.36 s, just past the 0.34 s the opening needs to reach full spread.
        if (hasUrgentSplitNib) r3SplitTimer = Math.min(0.36f, r3SplitTimer + dt);
        else r3SplitTimer = 0f;

        for (ClockTowerBossEncounter.TelegraphHazard h : hazardSnap) {
            boolean urgent = h.isUrgent();
            switch (h.kind) {
                // Paper hazards mark each cell with a paper tile oriented by the hazard's flow
                // direction.
                case PAPER_TIDE:
                case P2_INKED_TIDE:
                case BINDING_FOLD:
                case PAPER_GUST:
                case PAPER_SCATTER:
                case BOOK_CLAP:
                    for (int c : h.cells) raster.drawPaperTelegraphTile(c % 23, c / 23, liveTime, 1f,
                            h.flowDx, h.flowDy, urgent);
                    break;
                case PEN_CRESCENT:
                case P2_TORN_CRESCENT:
                    for (int c : h.cells) raster.drawPenTelegraphTile(c % 23, c / 23, liveTime, 1.05f, urgent);
                    break;
                // The cross centre is a cell index in paramA; two 44 px lines cross at its centre.
                case INK_PAPER_CROSS: {
                    int center = h.paramA;
                    float cx = (center % 23 + 0.5f) * TILE;
                    float cy = (center / 23 + 0.5f) * TILE;
                    raster.drawPenLineTelegraph(cx - 22f, cy, cx + 22f, cy, liveTime, 1.05f, urgent);
                    raster.drawPenLineTelegraph(cx, cy - 22f, cx, cy + 22f, liveTime, 1.05f, urgent);
                    break;
                }
                case PEN_LINE:
                case PEN_BACKFLICK:
                case NIB_PIN_DROP:
                    // A line whose start is at zero on both axes is not drawn.
                    if (h.lineX0 > 0f || h.lineY0 > 0f) {
                        raster.drawPenLineTelegraph(h.lineX0 * TILE, h.lineY0 * TILE,
                                h.lineX1 * TILE, h.lineY1 * TILE, liveTime, 1f, urgent);
                    }
                    break;
                // paramA is the rail column and paramB packs the start row in bits 8 to 15 and the
                // end row in the low byte, e.g. 0x0A14 gives rows 10 to 20.
                case SPLIT_NIB_RAILS: {
                    int x0 = h.paramA;
                    int yStart = (h.paramB >>> 8) & 0xFF;
                    int yEnd = h.paramB & 0xFF;
                    float splitU = urgent ? ClockTowerBossRaster.smootherstep(r3SplitTimer / 0.34f) : 0f;
                    float cx = (x0 + 0.5f) * TILE;
                    float nibX = penSpr != null ? penSpr.visualCenterX() : cx;
                    float nibY = penSpr != null ? penSpr.visualCenterY() + 10f : (yStart + 0.4f) * TILE;
                    // The rails begin 12 px below the nib, but no higher than 0.2 tile into the
                    // start row and no lower than half a tile above the end row.
                    float railTopY = Math.min((yEnd - 0.5f) * TILE,
                            Math.max((yStart + 0.2f) * TILE, nibY + 12f));
                    // Below 4% opening a single closed rail is drawn; once open, two tines angle
                    // out and two rails sit up to one tile to each side, drawn as urgent past 70%.
                    if (splitU < 0.04f) {
                        raster.drawPenLineTelegraph(cx, railTopY, cx, (yEnd + 0.8f) * TILE,
                                liveTime, 0.92f, false);
                        raster.drawSpectralSplitNib(nibX, nibY, 0.04f, 0.92f);
                    } else {
                        float offsetPx = TILE * splitU;
                        float tineTipX = 1.4f + 6.5f * splitU;
                        raster.drawPenLineTelegraph(nibX - tineTipX, railTopY, cx - offsetPx, railTopY + 10f,
                                liveTime, 1.02f, splitU > 0.70f);
                        raster.drawPenLineTelegraph(nibX + tineTipX, railTopY, cx + offsetPx, railTopY + 10f,
                                liveTime, 1.02f, splitU > 0.70f);
                        raster.drawPenLineTelegraph(cx - offsetPx, railTopY + 9f, cx - offsetPx, (yEnd + 0.8f) * TILE,
                                liveTime, 1.05f, splitU > 0.70f);
                        raster.drawPenLineTelegraph(cx + offsetPx, railTopY + 9f, cx + offsetPx, (yEnd + 0.8f) * TILE,
                                liveTime, 1.05f, splitU > 0.70f);
                        raster.drawSpectralSplitNib(nibX, nibY, splitU, 0.96f);
                    }
                    break;
                }
                // The slit line is always drawn as urgent, regardless of the hazard's own state.
                case SLIT_PLUNGE:
                    raster.drawPenLineTelegraph(h.lineX0 * TILE, h.lineY0 * TILE,
                            h.lineX1 * TILE, h.lineY1 * TILE, liveTime, 1.15f, true);
                    break;
                case SKY_NIB_LOCK: {
                    int tc = h.paramA;
                    int tx = tc % 23;
                    int ty = tc / 23;
                    raster.drawSkyNibLockTelegraph(tx, ty, liveTime);
                    break;
                }
                // Only rows of matching parity between paramA and paramB are marked, each spanning
                // the bridge edges for that row plus 2 px.
                case MANUSCRIPT_ODD:
                case MANUSCRIPT_EVEN: {
                    boolean odd = h.kind == ClockTowerBossEncounter.HazardKind.MANUSCRIPT_ODD;
                    float[] edgeLR = new float[2];
                    for (int row = h.paramA; row <= h.paramB; row++) {
                        if (((row & 1) == 1) == odd) {
                            float ry = (row + 0.5f) * TILE;
                            ClockTowerBossRaster.bridgeEdgesPx(ry, edgeLR);
                            raster.drawPenLineTelegraph(edgeLR[1] - 2f, ry, edgeLR[0] + 2f, ry,
                                    liveTime, 1f, urgent);
                        }
                    }
                    break;
                }
                // paramA is the chain row; only cells below it get paper tiles, and a vertical
                // line drops from 3.2 tiles above it at the dial's x.
                case CHAIN_BREAKER: {
                    int chainY = h.paramA;
                    raster.drawChainRowTelegraph(chainY, liveTime, 1f, urgent);
                    for (int c : h.cells) {
                        int cy = c / 23;
                        if (cy > chainY) raster.drawPaperTelegraphTile(c % 23, cy, liveTime, 0.95f, 1, 0, urgent);
                    }
                    raster.drawPenLineTelegraph(dialCx, (chainY - 3.2f) * TILE, dialCx, (chainY + 0.5f) * TILE,
                            liveTime, 1f, urgent);
                    break;
                }
                // The first beat covers -5 to 95 degrees and the second 85 to 185, radius 56; the
                // axis line is at -135 or -45 degrees, e.g. -135 gives dx = dy ≈ -58, so the 164
                // px line runs through the dial centre.
                case MERIDIAN_BEAT1:
                case MERIDIAN_BEAT2: {
                    boolean rot = h.kind == ClockTowerBossEncounter.HazardKind.MERIDIAN_BEAT2;
                    raster.drawFeatheredPaperSector(dialCx, dialCy, rot ? 85f : -5f,
                            rot ? 185f : 95f, 56f, liveTime, 1f, urgent);
                    // Linea lungo l'asse del settore.
                    double rad = Math.toRadians((rot ? 45f : -45f) - 90f);
                    float dx = (float) Math.cos(rad) * 82f;
                    float dy = (float) Math.sin(rad) * 82f;
                    raster.drawPenLineTelegraph(dialCx - dx, dialCy - dy, dialCx + dx, dialCy + dy,
                            liveTime, 1f, urgent);
                    break;
                }
                default:
                    break;
            }
        }
    }
    /**
     * Draws every active burst from a copy made under the lock, so drawing never holds it; u is
     * burst progress from 0 to 1.
     */
    private void renderCombatBursts(ClockTowerBossEncounter enc,
                                    ClockTowerTwinSpiritSprite paperSpr,
                                    ClockTowerTwinSpiritSprite penSpr) {
        renderBurstsScratch.clear();
        synchronized (burstLock) {
            renderBurstsScratch.addAll(combatBursts);
        }
        for (int i = 0; i < renderBurstsScratch.size(); i++) {
            CombatBurst b = renderBurstsScratch.get(i);
            // Durations below 0.01 s count as 0.01 so the division stays finite.
            float u = ClockTowerBossRaster.clamp(b.elapsed / Math.max(0.01f, b.duration), 0f, 1f);
            switch (b.type) {
                case PAGE_TIDE: raster.drawCombatPageTide(b.paramA, b.paramB, b.elapsed, false); break;
                case INKED_PAGE_TIDE: raster.drawCombatPageTide(b.paramA, b.paramB, b.elapsed, true); break;
                case CHAIN_SNAP_P2_PAPER:
                case CHAIN_SNAP_P2_PEN: {
                    boolean toPaper = b.type == ClockTowerBossEncounter.VfxType.CHAIN_SNAP_P2_PAPER;
                    float fx = (b.paramA % 23 + 0.5f) * TILE;
                    float fy = (b.paramA / 23 + 0.5f) * TILE;
                    // The stream ends at the receiving spirit's sprite centre when that sprite
                    // exists, otherwise at cell paramB.
                    float tx = toPaper && paperSpr != null ? paperSpr.visualCenterX()
                            : !toPaper && penSpr != null ? penSpr.visualCenterX()
                            : (b.paramB % 23 + 0.5f) * TILE;
                    float ty = toPaper && paperSpr != null ? paperSpr.visualCenterY()
                            : !toPaper && penSpr != null ? penSpr.visualCenterY()
                            : (b.paramB / 23 + 0.5f) * TILE;
                    raster.drawPhase2ChainSnapAndStream(fx, fy, tx, ty, toPaper, b.elapsed);
                    break;
                }
                // Centred on the pen sprite, or on cell paramA without it; the torn-page variant
                // adds a shatter 18 px to the left.
                case GRAND_CRESCENT:
                case TORN_PAGE_CRESCENT: {
                    float cx = penSpr != null ? penSpr.visualCenterX() : (b.paramA % 23 + 0.5f) * TILE;
                    float cy = penSpr != null ? penSpr.visualCenterY() : (b.paramA / 23 + 0.5f) * TILE;
                    raster.drawGrandCalligraphyPenSlash(cx, cy, u);
                    if (b.type == ClockTowerBossEncounter.VfxType.TORN_PAGE_CRESCENT) {
                        raster.drawOrigamiShatterBurst(cx - 18f, cy, b.elapsed, true);
                    }
                    break;
                }
                case INK_PAPER_CROSS:
                    raster.drawInkPaperCrossBurst((b.paramA % 23 + 0.5f) * TILE,
                            (b.paramA / 23 + 0.5f) * TILE, b.elapsed);
                    break;
                // The whip is drawn along row paramA between the spirits' chain anchors, with
                // fixed anchors at 6.2 and 16.8 tiles when a sprite is missing. It adds a page
                // tide at column 11 two rows lower and a slash down from 3.2 tiles above the row
                // at x 184.
                case CHAIN_WHIP_ROW: {
                    float axL = paperSpr != null ? paperSpr.chainAnchorX() : 6.2f * TILE;
                    float axR = penSpr != null ? penSpr.chainAnchorX() : 16.8f * TILE;
                    raster.drawOverBridgeChainWhip(b.paramA, axL, axR, b.elapsed);
                    raster.drawCombatPageTide(11 + (b.paramA + 2) * 23, 0, b.elapsed, false);
                    raster.drawPenLineSlash(184f, (b.paramA - 3.2f) * TILE, 184f, (b.paramA + 0.5f) * TILE,
                            u, 1.05f, 0f);
                    break;
                }
                case MERIDIAN_SWEEP_1:
                    raster.drawMeridianSweepBurst(false, b.elapsed);
                    break;
                case MERIDIAN_SWEEP_2:
                    raster.drawMeridianSweepBurst(true, b.elapsed);
                    break;
                // Each integer packs x in its low 16 bits and y in its high 16 bits as signed
                // values, so 0xFFFF decodes to -1 and negative pixels survive.
                case PEN_LINE_SLASH: {
                    float x0 = (short) (b.paramA & 0xFFFF);
                    float y0 = (short) ((b.paramA >>> 16) & 0xFFFF);
                    float x1 = (short) (b.paramB & 0xFFFF);
                    float y1 = (short) ((b.paramB >>> 16) & 0xFFFF);
                    raster.drawPenLineSlash(x0, y0, x1, y1, u, 1f, b.floatParam);
                    break;
                }
                // Same row packing as the telegraph; the two rails sit one tile either side of the
                // column centre and slash with opposite curve values.
                case SPLIT_NIB_RAILS: {
                    int x0 = b.paramA;
                    int yStart = (b.paramB >>> 8) & 0xFF;
                    int yEnd = b.paramB & 0xFF;
                    raster.drawPenLineSlash((x0 - 0.5f) * TILE, yStart * TILE,
                            (x0 - 0.5f) * TILE, (yEnd + 1f) * TILE, u, 1.08f, 0.85f);
                    raster.drawPenLineSlash((x0 + 1.5f) * TILE, yStart * TILE,
                            (x0 + 1.5f) * TILE, (yEnd + 1f) * TILE, u, 1.08f, -0.85f);
                    break;
                }
                case SLIT_PLUNGE: {
                    int x0 = b.paramA;
                    int yStart = (b.paramB >>> 8) & 0xFF;
                    int yEnd = b.paramB & 0xFF;
                    raster.drawPenLineSlash((x0 + 0.5f) * TILE, yStart * TILE,
                            (x0 + 0.5f) * TILE, (yEnd + 1f) * TILE, u, 1.25f, 0f);
                    break;
                }
                // paramA and paramB are cell indices; a value of 0 or less skips that clap, so
                // cell 0 can never show one.
                case BOOK_CLAP:
                    if (b.paramA > 0) raster.draw3dBookClap((b.paramA % 23 + 0.5f) * TILE,
                            (b.paramA / 23 + 0.5f) * TILE, u, 1);
                    if (b.paramB > 0) raster.draw3dBookClap((b.paramB % 23 + 0.5f) * TILE,
                            (b.paramB / 23 + 0.5f) * TILE, u, 3);
                    break;
                // Three blades at columns 9, 11 and 13 span from 3.5 tiles above to 3.8 tiles
                // below the row; row 16 is used when paramA is 0 or less.
                case BINDING_BLADES: {
                    int row = b.paramA > 0 ? b.paramA : 16;
                    for (int idx = 0; idx < 3; idx++) {
                        int col = 9 + idx * 2;
                        raster.drawBindingFoldBlade((col + 0.5f) * TILE, (row - 3.5f) * TILE,
                                (row + 3.8f) * TILE, u, idx);
                    }
                    break;
                }
                // floatParam above 0.5 selects the flag variant of the shatter.
                case ORIGAMI_SHATTER:
                    raster.drawOrigamiShatterBurst((b.paramA % 23 + 0.5f) * TILE,
                            (b.paramA / 23 + 0.5f) * TILE, b.elapsed, b.floatParam > 0.5f);
                    break;
                // The nib drops from 42 to 4 px above the cell centre in the first 35% of the
                // burst and fades out linearly over the whole burst, while a slash runs from 58 px
                // above to 8 px below.
                case SKY_NIB_PLUNGE: {
                    float cx = (b.paramA % 23 + 0.5f) * TILE;
                    float cy = (b.paramA / 23 + 0.5f) * TILE;
                    raster.drawSpectralSplitNib(cx, ClockTowerBossRaster.lerp(cy - 42f, cy - 4f,
                            ClockTowerBossRaster.easeOutExpo(ClockTowerBossRaster.clamp(u / 0.35f, 0f, 1f))), 0.25f, 1f - u);
                    raster.drawPenLineSlash(cx, cy - 58f, cx, cy + 8f, u, 1.35f, 0f);
                    break;
                }
                // Slashes cross the bridge on rows of matching parity, alternating curve direction
                // every other matching row; a page tide plays at column 11 of the middle row.
                case MANUSCRIPT_SHRED_ODD:
                case MANUSCRIPT_SHRED_EVEN: {
                    boolean odd = b.type == ClockTowerBossEncounter.VfxType.MANUSCRIPT_SHRED_ODD;
                    float[] edgeLR = new float[2];
                    for (int row = b.paramA; row <= b.paramB; row++) {
                        if (((row & 1) == 1) == odd) {
                            float ry = (row + 0.5f) * TILE;
                            ClockTowerBossRaster.bridgeEdgesPx(ry, edgeLR);
                            raster.drawPenLineSlash(edgeLR[1], ry, edgeLR[0], ry,
                                    u, 0.92f, row % 4 == 0 ? 0.35f : -0.35f);
                        }
                    }
                    raster.drawCombatPageTide(11 + ((b.paramA + b.paramB) / 2) * 23, 0, b.elapsed, false);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
