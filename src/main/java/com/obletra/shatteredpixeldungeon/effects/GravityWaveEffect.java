package com.obletra.shatteredpixeldungeon.effects;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.AttackIndicator;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.PointF;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GravityWaveEffect extends Group {

    // Global flag: true while any wave is active
    public static volatile boolean isActive = false;
    // Registry of all currently-alive waves.
    private static final Set<GravityWaveEffect> ACTIVE =
            new HashSet<GravityWaveEffect>();
    // Baseline emitter-freeze state to restore when the last wave ends, so any
    // freeze another system held is not clobbered.
    private static boolean baselineFreezeEmitters = false;

    private final Hero hero;
    private final ArrayList<Char> enemiesToDamage;
    private final int damagePerEnemy;
    private final Object source;

    // Anchor. null = follow the hero's chest; otherwise the target cell center
    // in world pixels.
    private PointF targetCenter = null;
    // Target cell for area gating; -1 = hero-centered.
    private int targetCell = -1;
    // Half-width of the affected square in world pixels for the terrain pass.
    private float halfBox = 72f;
    // Size multiplier for the visual rig.
    private float coreScale = 1f;
    // false = black-hole / damage palette; true = star burst / repulse palette.
    private boolean isRepulse = false;
    // true = detonate instantly (no build-up).
    private boolean immediate = false;

    // This wave's terrain pass.
    private GravityWaveTerrainPass pass;

    // Set on the first update(), when the wave claims the shared pass and the
    // emitter freeze.
    private boolean initialized = false;

    // Virtual time, advanced by Game.elapsed
    private double time = 0;
    // True after the detonation (damage dealt).
    private boolean detonated = false;
    // Guards against cleanup running twice (destroy(), killAndErase(), and the timeout
    // path can each reach it).
    private boolean cleanedUp = false;

    // Soft radial glow layers drawn around the wave's center.
    private static final String CORE_TEXTURE = "gravity-wave:soft-core";
    private final double[] coreModel = new double[8];
    private Image[] core;

    private void createCore() {
        if (!TextureCache.contains(CORE_TEXTURE)) {
            SmartTexture t = TextureCache.create(CORE_TEXTURE, 64, 64);
            Pixmap p = t.bitmap;
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    // Coordinates are normalized so d = 1 at 32 px from the grid center. Alpha (1
                    // - d²)² fades from 255 at the center to 0 at the rim and beyond.
                    double dx = (x - 31.5) / 32.0;
                    double dy = (y - 31.5) / 32.0;
                    double d = Math.hypot(dx, dy);
                    double a = Math.max(0, 1.0 - d * d);
                    // In RGBA8888, white fills the top three bytes and the low byte holds alpha.
                    p.drawPixel(x, y, 0xFFFFFF00 | (int) (255.0 * a * a));
                }
            }
            t.filter(Texture.LINEAR, Texture.LINEAR);
        }
        // Order = draw order (later on top): three charge glows, then four
        // detonation flash glows.
        core = new Image[7];
        for (int i = 0; i < core.length; i++) {
            core[i] = new Image(CORE_TEXTURE);
            core[i].camera = Camera.main;
            add(core[i]);
        }
    }

    @Override
    public void draw() {
        // Only the wave that owns the visual draws its rig.
        if (cleanedUp || visualOwner != this) return;
        // No anchor left to draw at.
        if (targetCenter == null && (hero == null || hero.sprite == null || !hero.sprite.visible)) {
            return;
        }
        // The core is built lazily on the owner's first draw. It is never rebuilt after cleanup,
        // because draw returns early once cleanedUp is set.
        if (core == null) {
            createCore();
        }

        GravityWaveModel.evaluate(time, coreModel);
        // charge is 0 until coreModel[0] reaches 0.4 and is 1 at 1.0; for example, 0.7 gives 0.5.
        // It is not clamped above 1.
        float charge = (float) Math.max(0, (coreModel[0] - 0.4) / 0.6);
        // Detonation flash window: t 0.70..0.95.
        float det = (time >= 0.7 && time <= 0.95)
                ? (float) Math.pow(Math.max(0, Math.sin(Math.PI * (time - 0.7) / 0.25)), 1.2)
                : 0f;

        // Centered on the target cell, or on the hero's current chest position.
        float chestX = targetCenter != null ? targetCenter.x : getHeroChestX();
        float chestY = targetCenter != null ? targetCenter.y : getHeroChestY();
        // The glows fade with the hero sprite's alpha, for targeted waves too.
        float alphaMul = (hero != null && hero.sprite != null) ? hero.sprite.am : 1f;

        // Per-layer palette: orange / white for repulse, pale blue / white otherwise.
        for (int i = 0; i < 7; i++) {
            float r, a;
            int color;
            if (isRepulse) {
                switch (i) {
                    case 0: r = 1.75f; a = charge * (70 / 255f);  color = 0xFFB040; break; // outer orange
                    case 1: r = 1.00f; a = charge * (150 / 255f); color = 0xFFD080; break; // mid pale orange
                    case 2: r = 0.50f; a = charge * (230 / 255f); color = 0xFFFFFF; break; // white core
                    case 3: r = 4.5f;  a = det * (30 / 255f);     color = 0xFF6020; break; // outer flash
                    case 4: r = 2.5f;  a = det * (60 / 255f);     color = 0xFF9030; break; // mid flash
                    case 5: r = 1.25f; a = det * (130 / 255f);    color = 0xFFC060; break; // inner flash
                    default:r = 0.5f;  a = det * (220 / 255f);    color = 0xFFFFFF; break; // center flash
                }
            } else {
                switch (i) {
                    case 0: r = 1.75f; a = charge * (70 / 255f);  color = 0xA0D2FF; break; // outer light blue
                    case 1: r = 1.00f; a = charge * (150 / 255f); color = 0xD7EBFF; break; // mid pale blue
                    case 2: r = 0.50f; a = charge * (230 / 255f); color = 0xFFFFFF; break; // white core
                    case 3: r = 4.5f;  a = det * (30 / 255f);     color = 0xDCF0FF; break; // outer flash
                    case 4: r = 2.5f;  a = det * (60 / 255f);     color = 0xDCF0FF; break; // mid flash
                    case 5: r = 1.25f; a = det * (130 / 255f);    color = 0xDCF0FF; break; // inner flash
                    default:r = 0.5f;  a = det * (220 / 255f);    color = 0xDCF0FF; break; // center flash
                }
            }
            // The texture is 64 px wide, so scale r*coreScale/32 makes a layer 2*r*coreScale wide.
            // Offsetting by r*coreScale centers it on the anchor.
            core[i].scale.set(r * coreScale / 32f);
            core[i].x = chestX - r * coreScale;
            core[i].y = chestY - r * coreScale;
            core[i].color(color);
            core[i].alpha(a * alphaMul);
        }

        super.draw();
    }

    // ------------------------------------------------------------------
    // Registry
    // ------------------------------------------------------------------

    // The most recently started wave; only it draws its rig.
    private static GravityWaveEffect visualOwner = null;

    public static synchronized GravityWaveEffect visualOwner() {
        return visualOwner;
    }

    public double time() {
        return time;
    }

    public Hero hero() {
        return hero;
    }

    public boolean affects(CharSprite sprite) {
        if (sprite == null || !sprite.visible || !sprite.exists) return false;
        Char ch = sprite.ch;
        if (ch == null || !ch.isAlive() || Dungeon.level == null) return false;
        if (Dungeon.level.heroFOV == null || ch.pos < 0 || ch.pos >= Dungeon.level.heroFOV.length ||
                !Dungeon.level.heroFOV[ch.pos]) {
            return false;
        }
        // Targeted waves: only chars inside the affected square.
        if (targetCell >= 0 && Dungeon.level != null) {
            float dist = Dungeon.level.distance(ch.pos, targetCell);
            // halfBox is converted back to tiles and one is added, so the default 72 admits chars
            // up to 5.5 from the target cell.
            return dist <= halfBox / DungeonTilemap.SIZE + 1f;
        }
        // Hero-centered waves: the hero and the enemies being damaged.
        return ch == hero || (enemiesToDamage != null && enemiesToDamage.contains(ch));
    }

    /**
     * This shares the class lock with the synchronized blocks in update, detonate and cleanup.
     */
    private static synchronized void refreshFreezeState() {
        if (ACTIVE.isEmpty()) {
            isActive = false;
            Emitter.freezeEmitters = baselineFreezeEmitters;
            return;
        }
        isActive = true;
        // Emitters stay frozen only while the visual owner is still before its detonation.
        if (visualOwner != null && !visualOwner.detonated && !visualOwner.cleanedUp) {
            Emitter.freezeEmitters = true;
        } else {
            Emitter.freezeEmitters = baselineFreezeEmitters;
        }
    }

    /**
     * Emergency recovery: force-releases every live wave's hold on the emitter
     * freeze, its core layers, and the shared terrain pass.
     */
    public static synchronized void ensureCleanState() {
        if (!ACTIVE.isEmpty()) {
            Emitter.freezeEmitters = baselineFreezeEmitters;
            for (GravityWaveEffect w : new ArrayList<GravityWaveEffect>(ACTIVE)) {
                // Marking each wave cleaned up makes its later cleanup(), update() and draw() do
                // nothing, so no wave clears its own pass. That is why the pass is cleared
                // unconditionally below.
                w.cleanedUp = true;
                w.releaseCore();
            }
            ACTIVE.clear();
            visualOwner = null;
        }
        isActive = false;
        if (GameScene.scene != null) {
            AttackIndicator.updateState();
        }
        GameScene.clearGravityWavePass();
    }

    /**
     * hero may be null. The anchor then falls back to Dungeon.hero, and then to 0.
     */
    public float getHeroChestX() {
        if (hero != null && hero.sprite != null) {
            return hero.sprite.bodyX() + 0.5f * hero.sprite.bodyWidth();
        }
        if (Dungeon.hero != null && Dungeon.hero.sprite != null) {
            return Dungeon.hero.sprite.bodyX() + 0.5f * Dungeon.hero.sprite.bodyWidth();
        }
        return 0;
    }

    public float getHeroChestY() {
        if (hero != null && hero.sprite != null) {
            return hero.sprite.bodyY() + 0.4f * hero.sprite.bodyHeight();
        }
        if (Dungeon.hero != null && Dungeon.hero.sprite != null) {
            return Dungeon.hero.sprite.bodyY() + 0.4f * Dungeon.hero.sprite.bodyHeight();
        }
        return 0;
    }

    public GravityWaveEffect(Hero hero, ArrayList<Char> enemiesToDamage,
                             int damagePerEnemy, Object source) {
        this.hero = hero;
        this.enemiesToDamage = enemiesToDamage;
        this.damagePerEnemy = damagePerEnemy;
        this.source = source;
    }

    /** Targeted wave at a cell center (world pixels). */
    public GravityWaveEffect(PointF targetCenter, int targetCell, float radiusInTiles,
                             boolean isRepulse, boolean immediate,
                             ArrayList<Char> enemiesToDamage, int damagePerEnemy, Object source) {
        this.hero = Dungeon.hero != null ? Dungeon.hero : null;
        this.targetCenter = targetCenter;
        this.targetCell = targetCell;
        // halfBox is in world pixels at 16 per tile and is never below one tile. A radius of 4.5
        // tiles gives the default 72.
        this.halfBox = Math.max(DungeonTilemap.SIZE, radiusInTiles * DungeonTilemap.SIZE);
        // visual scale: 1.0 at a 4.5-tile radius
        this.coreScale = Math.max(0.4f, radiusInTiles / 4.5f);
        this.isRepulse = isRepulse;
        this.immediate = immediate;
        this.enemiesToDamage = enemiesToDamage;
        this.damagePerEnemy = damagePerEnemy;
        this.source = source;
    }

    /**
     * The wave claims the shared terrain pass and the emitter freeze on its
     * first update rather than in the constructor, so a wave destroyed before
     * it ever updates holds nothing.
     */
    @Override
    public void update() {
        super.update();
        if (cleanedUp) return;
        if (!initialized) {
            initialized = true;
            // Register this wave and make it the visual owner.
            synchronized (GravityWaveEffect.class) {
                if (ACTIVE.isEmpty()) {
                    // The emitter freeze is snapshotted only when the first wave registers, so a
                    // later wave never records a freeze held by an earlier one. It is restored
                    // once the set empties.
                    baselineFreezeEmitters = Emitter.freezeEmitters;
                }
                ACTIVE.add(this);
                visualOwner = this;
                refreshFreezeState();
            }

            // Terrain displacement + glint.
            pass = new GravityWaveTerrainPass();
            float ox = getCenterX();
            float oy = getCenterY();
            pass.activate(ox, oy);
            pass.setHalfBox(halfBox);
            pass.setGlintColor(isRepulse ? 1f : 170 / 255f,
                    isRepulse ? 160 / 255f : 215 / 255f,
                    isRepulse ? 80 / 255f : 1f);
            if (immediate) {
                // Starting at 0.7 puts the wave at its detonation point. The flash there is sin(0)
                // = 0 and peaks 0.125 s later. Game.elapsed is still added on this same frame.
                time = 0.7;
                pass.setManualTime(time);
                detonate();
            } else {
                pass.setManualTime(0);
                Sample.INSTANCE.play("sounds/meld.mp3");
            }
            GameScene.setGravityWavePass(pass);
        }
        time += Game.elapsed;
        // A newer wave may have replaced the scene's pass. An older wave then stops moving and
        // timing it.
        if (pass != null && GameScene.getGravityWavePass() == pass) {     // step only the current pass
            pass.setHeroChest(getCenterX(), getCenterY());
            pass.setManualTime(time);
        }

        if (!detonated && time >= 0.7) {
            detonate();
        }
        // 2.0s lifetime.
        if (time >= 2.0) {
            if (!detonated) detonate();
            // cleanup runs before killAndErase, whose override calls it again. The cleanedUp flag
            // makes that second call return at once.
            cleanup();
            killAndErase();
        }
    }

    // Anchor = cell center for targeted waves, hero chest otherwise.
    public float getCenterX() {
        return targetCenter != null ? targetCenter.x : getHeroChestX();
    }

    public float getCenterY() {
        return targetCenter != null ? targetCenter.y : getHeroChestY();
    }

    private void detonate() {
        // Damage is dealt at most once, and a wave torn down before detonating deals none.
        if (detonated || cleanedUp) return;
        detonated = true;
        // The emitter freeze lifts at the detonation.
        synchronized (GravityWaveEffect.class) {
            refreshFreezeState();
        }
        Sample.INSTANCE.play("sounds/blast.mp3");
        if (enemiesToDamage != null) {
            // Each living enemy in the list takes damagePerEnemy once, attributed to source.
            for (Char enemy : enemiesToDamage) {
                if (enemy != null && enemy.isAlive()) {
                    enemy.damage(damagePerEnemy, source);
                }
            }
        }
        if (GameScene.scene != null) {
            AttackIndicator.updateState();
        }
    }

    // Idempotent teardown: drops the core layers, and if this wave had initialized,
    // its registry entry, freeze hold and terrain pass.
    private void cleanup() {
        if (cleanedUp) return;
        cleanedUp = true;
        releaseCore();
        // A wave destroyed before its first update never registered or took a pass, so only its
        // core, if any, is released.
        if (!initialized) return;
        synchronized (GravityWaveEffect.class) {
            ACTIVE.remove(this);
            if (visualOwner == this) {
                visualOwner = null;
            }
            refreshFreezeState();
        }
        // Free the terrain pass only if it is still ours.
        if (pass != null) {
            GameScene.clearGravityWavePass(pass);
            pass = null;
        }
        if (GameScene.scene != null) {
            AttackIndicator.updateState();
        }
    }

    /** Removes and destroys the core layers. The shared CORE_TEXTURE stays cached. */
    private void releaseCore() {
        if (core == null) return;
        for (Image img : core) {
            remove(img);
            img.destroy();
        }
        core = null;
    }

    @Override
    public void destroy() {
        cleanup();
        super.destroy();
    }

    @Override
    public void killAndErase() {
        cleanup();
        super.killAndErase();
    }
}
