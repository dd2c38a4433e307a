package com.obletra.shatteredpixeldungeon.effects;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vulnerable;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.particles.BloodParticle;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.Predator;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.PointerArea;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plays PredatorTimeline in world space: the hinged jaw is re-rasterized each frame
 * into its own texture centred on the hero, while the pierce and chew hits are
 * applied at their timeline moments. A tap after a short grace time skips to the end,
 * resolving all remaining hits at once before the callback runs.
 */
public class PredatorEffect extends Group {

    private static final String SHEET = "fpd/png/predator_bite.png";
    private static final int SRC_Y = 320; // this frame's row in the item sheet

    /** time before a tap can skip (seconds) */
    private static final float SKIP_GRACE = 0.25f;

    /**
     * One damage multiplier per bite, indexed by bite number. It must have at least
     * PredatorTimeline.BITES.length entries, because finishNow indexes it up to that count.
     */
    private static final float[] CHEW_MULT = {0.5f, 0.6f, 0.75f};

    private final Hero hero;
    private final ArrayList<Integer> trajectory;
    private final ArrayList<Char> coneTargets;
    private final HashMap<Char, Float> targetDistances;
    private final Predator weapon;
    private final Callback callback;

    private final float dir, dcos, dsin;        // strike direction + axis basis
    private final float heroBaseX, heroBaseY;   // sprite position baseline

    private PredatorRasterizer raster;
    private SmartTexture tx;
    private final Object txKey = new Object();
    private Image img;
    private int ox, oy;                         // destination offset of the texture in world space
    private ColorBlock flashBlock;
    private PointerArea skipArea;               // full-screen skip catcher
    private boolean skipRequested = false;

    private float time = 0f;
    private float prevOpen = Float.NaN;
    private boolean pierced = false;
    private int bitesDone = 0;
    private float kickApplied = 0f;
    private boolean released = false;
    private int[] uploadScratch;

    public PredatorEffect( Hero hero, ArrayList<Integer> trajectory,
                           ArrayList<Char> coneTargets, HashMap<Char, Float> targetDistances,
                           Predator weapon, Callback callback ) {
        this.hero = hero;
        this.trajectory = trajectory;
        this.coneTargets = coneTargets;
        this.targetDistances = targetDistances;
        this.weapon = weapon;
        this.callback = callback;

        int w = Dungeon.level.width();
        int hx = hero.pos % w, hy = hero.pos / w;
        int end = trajectory.isEmpty() ? hero.pos : trajectory.get(trajectory.size() - 1);
        int ex = end % w, ey = end / w;
        // A trajectory that is empty or ends on the hero's own cell gives direction 0. Grid y
        // grows downward, like screen y, so the angle applies directly to sprite space.
        dir = (ex == hx && ey == hy) ? 0 : (float)Math.atan2(ey - hy, ex - hx);
        dcos = (float)Math.cos(dir);
        dsin = (float)Math.sin(dir);
        heroBaseX = hero.sprite != null ? hero.sprite.x : 0;
        heroBaseY = hero.sprite != null ? hero.sprite.y : 0;

        // Without a sprite, raster stays null. The first update then calls finishNow, so the hits
        // still resolve and the callback still runs.
        if (hero.sprite == null) return;

        int[] frame = loadFrame();
        // The canvas must hold the frame rotated to any angle about its centre. ceil(hypot(120,
        // 80) + 4) = ceil(148.2) = 149, so the canvas is 298x298.
        int size = 2 * (int)Math.ceil(Math.hypot(120, 80) + 4);
        raster = new PredatorRasterizer(frame, size, size);

        float cx = hero.sprite.x + hero.sprite.width()  / 2f;
        float cy = hero.sprite.y + hero.sprite.height() / 2f;
        // Flooring keeps the texture on whole pixels, with its centre on the hero sprite's centre.
        ox = (int)Math.floor(cx) - size / 2;
        oy = (int)Math.floor(cy) - size / 2;

        // A private key object means this cache entry belongs to this effect alone, and release
        // removes exactly it.
        tx = TextureCache.create(txKey, size, size);
        tx.filter(Texture.NEAREST, Texture.NEAREST);
        tx.wrap(Texture.CLAMP, Texture.CLAMP);
        tx.bitmap.setBlending(com.badlogic.gdx.graphics.Pixmap.Blending.None);

        img = new Image(tx);
        img.x = ox;
        img.y = oy;
        add(img);

        flashBlock = new ColorBlock(1f, 1f, 0xFFFF001A);
        flashBlock.visible = false;
        add(flashBlock);

        if (Camera.main != null) {
            // The camera aims at the fourth trajectory cell, or at the last cell when the line is
            // shorter.
            int focus = trajectory.isEmpty() ? hero.pos :
                    trajectory.get(Math.min(3, trajectory.size() - 1));
            Camera.main.panTo(DungeonTilemap.tileCenterToWorld(focus), 4f);
        }

        //any click or tap after the grace window skips the remaining animation
        skipArea = new PointerArea(-100000, -100000, 200000, 200000) {
            @Override
            protected void onClick(PointerEvent event) {
                // Taps before SKIP_GRACE are ignored rather than queued.
                if (time >= SKIP_GRACE) skipRequested = true;
            }
        };
        skipArea.blockLevel = 0;
        add(skipArea);

        redraw();
    }

    private static int[] loadFrame() {
        int[] out = new int[PredatorRasterizer.FW * PredatorRasterizer.FH];
        SmartTexture src = TextureCache.get(SHEET);
        Pixmap pm = src.bitmap;
        for (int y = 0; y < PredatorRasterizer.FH; y++) {
            for (int x = 0; x < PredatorRasterizer.FW; x++) {
                int c = pm.getPixel(x, SRC_Y + y); //RGBA8888
                // Rotating right by 8 bits turns 0xRRGGBBAA into 0xAARRGGBB, so alpha sits in the
                // top byte where the rasterizer tests it.
                out[y * PredatorRasterizer.FW + x] = (c >>> 8) | (c << 24);
            }
        }
        return out;
    }

    @Override
    public void update() {
        super.update();
        if (released) return;

        // Keeping the previous time lets biteCrossed see every bite passed during one long frame.
        float prev = time;
        time += Game.elapsed;

        //skipped, or no sprite to animate: resolve everything and release now
        if (raster == null || skipRequested || hero.sprite == null) {
            finishNow();
            return;
        }

        //first time the strike reaches them: pierce, stun and push
        if (!pierced && PredatorTimeline.animTime(time) >= 0.14f) {
            pierced = true;
            doPierceHitsAndPush();
        }

        //one chew hit per bite, at that bite's snap frame (safe on slow frames)
        int b = PredatorTimeline.biteCrossed(prev, time);
        // This catches up on every bite up to b, in order. bitesDone stops any bite from landing
        // twice.
        while (b >= 0 && bitesDone <= b) {
            bite(bitesDone);
            bitesDone++;
        }

        // Finishing is checked after the hits, so a bite that falls on the last frame still plays
        // with its sound.
        if (PredatorTimeline.finished(time)) {
            finishNow();
            return;
        }

        applyKick(PredatorTimeline.kick(time));
        float ho = PredatorTimeline.heroOffset(time); //slide visual frame only, not pos
        // Rounded to whole pixels. Only the sprite moves; hero.pos is untouched.
        hero.sprite.x = heroBaseX + Math.round(ho * dcos);
        hero.sprite.y = heroBaseY + Math.round(ho * dsin);

        redraw();
    }

    private void bite(int i) {
        doChewHits(CHEW_MULT[i]);
        playStab(i);
        if (i == PredatorTimeline.BITES.length - 1) {
            PixelScene.shake(3f, 0.35f); //final crunch
        }
    }

    private void playStab(int i) {
        // The third bite uses the strong hit sound. Pitch rises 0.9, 1.0, 1.1 across the bites.
        Sample.INSTANCE.play(i == 2 ? "sounds/hit_strong.mp3" : "sounds/hit_stab.mp3",
                1f, 0.9f + 0.1f * i);
    }

    /** Offsets the camera against the strike axis by the timeline's kick, applying only the change. */
    private void applyKick(float k) {
        if (Camera.main == null) return;
        // Only the change is applied, so other scroll movement is kept. kickApplied holds the
        // total, so applyKick(0) takes back exactly what was added.
        float d = k - kickApplied;
        if (d == 0) return;
        Camera.main.scroll.offset(-d * dcos, -d * dsin);
        kickApplied = k;
    }

    private void redraw() {
        float a = PredatorTimeline.animTime(time);
        float open = PredatorTimeline.openness(a);
        float rv = PredatorTimeline.reveal(a);
        boolean impact = PredatorTimeline.impact(time);

        raster.clear();
        float ho = PredatorTimeline.heroOffset(time);
        // The jaw is drawn at the canvas centre plus the same offset as the sprite slide, so the
        // two move together.
        raster.render(raster.w / 2f + ho * dcos, raster.h / 2f + ho * dsin, dir,
                open, prevOpen, rv, time, impact);
        // prevOpen is NaN on the first redraw, which turns the smear off for that frame.
        prevOpen = open;
        upload(raster.pixels, tx);

        //red flash covering the camera viewport
        Camera c = Camera.main;
        if (c != null) {
            float vw = c.width, vh = c.height;
            float fa = PredatorTimeline.redFlash(time);
            flashBlock.visible = fa > 0.01f;
            if (flashBlock.visible) {
                //stay in world coords
                flashBlock.x = c.scroll.x - 4f;
                flashBlock.y = c.scroll.y - 4f;
                flashBlock.size(vw + 8f, vh + 8f);
                flashBlock.alpha(fa);
            }
        }
    }

    private void upload(int[] px, SmartTexture t) {
        if (t == null || t.bitmap == null) {
            return;
        }
        // The scratch array is reused across frames and only ever grows.
        if (uploadScratch == null || uploadScratch.length < px.length) {
            uploadScratch = new int[px.length];
        }
        int[] s = uploadScratch;
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            // Rotating left by 8 bits is the inverse of loadFrame's conversion.
            s[i] = (c << 8) | (c >>> 24); //ARGB → RGBA
        }
        // Writing through a duplicate leaves the pixmap buffer's own position and limit alone.
        // Big-endian ints put the bytes in R, G, B, A order.
        ByteBuffer buf = t.bitmap.getPixels().duplicate();
        buf.clear();
        buf.order(ByteOrder.BIG_ENDIAN).asIntBuffer().put(s, 0, px.length);
        t.bitmap(t.bitmap); //refresh the texture from the bitmap
    }

    /** Resolve instantly: outcome + rest of the chew, then kill and erase. */
    private void finishNow() {
        // This runs once, so hits and the callback never repeat.
        if (released) return;
        if (!pierced) {
            pierced = true;
            doPierceHitsAndPush();
        }
        while (bitesDone < PredatorTimeline.BITES.length) {
            doChewHits(CHEW_MULT[bitesDone]);
            bitesDone++;
        }
        // Release comes before the callback, so the sprite position and camera are restored by the
        // time it runs.
        release();
        if (callback != null) {
            callback.call();
        }
        killAndErase();
    }

    /** Put back everything the effect borrowed (idempotent). */
    private void release() {
        if (released) return;
        released = true;

        // This undoes the whole accumulated kick.
        applyKick(0);
        if (hero != null && hero.sprite != null) {
            hero.sprite.x = heroBaseX;
            hero.sprite.y = heroBaseY;
            if (Camera.main != null) {
                Camera.main.panFollow(hero.sprite, 4f);
            }
        }
        if (skipArea != null) {
            remove(skipArea);
            skipArea.destroy();
            skipArea = null;
        }
        if (img != null) {
            img.killAndErase();
            img.destroy();
        }
        TextureCache.remove(txKey);
        tx = null;
    }

    @Override
    public synchronized void destroy() {
        // Destroying the effect early restores borrowed state but does not run the callback.
        release();
        super.destroy();
    }

    /** Enemies on the trajectory are damaged, made vulnerable and paralysed, then
     *  pushed back to the farthest free passable cells along the trajectory. */
    private void doPierceHitsAndPush() {
        //level-scaled pierce damage, the same for every enemy in the line
        int pierceDamage = Math.max(1, weapon.level());
        ArrayList<Char> toPush = new ArrayList<>();
        for (int cell : trajectory) {
            Char enemy = Char.findChar(cell);
            if (enemy != null && enemy != hero) {
                toPush.add(enemy);
                enemy.damage(pierceDamage, hero);
                Buff.affect(enemy, Vulnerable.class, 2f);
                Buff.affect(enemy, Paralysis.class, 1f);
                if (enemy.sprite != null && enemy.sprite.visible) {
                    enemy.sprite.flash();
                }
            }
        }
        // Enemies are pushed from the farthest back. Each takes the farthest remaining cell that
        // is its own, or passable, not avoided and empty. pushIdx only decreases, so no two
        // enemies get the same cell. A dead enemy still uses up its cell but does not move, and an
        // enemy with no cell left stays put.
        int pushIdx = trajectory.size() - 1;
        for (int i = toPush.size() - 1; i >= 0; i--) {
            Char enemy = toPush.get(i);
            while (pushIdx >= 0) {
                int c = trajectory.get(pushIdx--);
                if (c == enemy.pos || (Char.findChar(c) == null
                        && Dungeon.level.passable[c] && !Dungeon.level.avoid[c])) {
                    if (enemy.pos != c && enemy.isAlive()) {
                        int oldPos = enemy.pos;
                        enemy.pos = c;
                        if (enemy.sprite != null) {
                            enemy.sprite.move(oldPos, c);
                        }
                    }
                    break;
                }
            }
        }
    }

    private void doChewHits(float multiplier) {
        for (Char enemy : coneTargets) {
            if (!enemy.isAlive()) continue;
            //damage falls off with cone distance
            Float d = targetDistances.get(enemy);
            // Example: distance 2 gives ratio 0.6, and 5 or more gives 0. A missing distance
            // counts as 0, which means full max damage.
            float ratio = Math.max(0f, 1f - (d != null ? d : 0) / 5f);
            float dmg = weapon.min() + (weapon.max() - weapon.min()) * ratio;
            // Example: min 4, max 14, ratio 0.6 gives 10. The first bite's 0.5 turns that into 5,
            // and the cast truncates.
            enemy.damage((int)(dmg * multiplier), hero);
            Buff.affect(enemy, Paralysis.class, 1f);
            // Visual feedback is skipped once the effect has been released.
            if (!released && enemy.sprite != null && enemy.sprite.visible
                    && enemy.sprite.parent != null) {
                enemy.sprite.flash();
                blood(enemy);
            }
        }
    }

    /** Gore on a chew hit: a blood burst at the target plus a spray of particles
     *  flung down the strike line, pushed back across it from the target's side. */
    private void blood(Char enemy) {
        PointF c = enemy.sprite.center();

        // Called before bitesDone is incremented, so the bursts are 4, 7 and 10 particles.
        CellEmitter.center(enemy.pos).burst(BloodParticle.FACTORY, 4 + 3 * bitesDone);

        // Gives +1 or -1 for which side of the strike axis the target lies on, and 0 when it is on
        // the axis.
        float side = hero.sprite == null ? 0 : Math.signum(
                (c.x - (hero.sprite.x + hero.sprite.width() / 2f)) * (-dsin) +
                (c.y - (hero.sprite.y + hero.sprite.height() / 2f)) * dcos);
        int power = bitesDone;
        Emitter e = GameScene.emitter();
        if (e == null) return;
        e.pos(c.x - 2, c.y - 2, 4, 4);
        e.burst(new Emitter.Factory() {
            @Override
            public void emit(Emitter emitter, int index, float x, float y) {
                PixelParticle p = (PixelParticle)emitter.recycle(PixelParticle.Shrinking.class);
                // The deep red is listed twice, so it is picked half the time.
                int col = Random.oneOf(0xFFC41828, 0xFFC41828, 0xFF780814, 0xFFFF5A50);
                p.reset(x, y, col, (index % 6 == 0) ? 2f : 1f, Random.Float(0.25f, 0.5f));
                float along = Random.Float(30f, 110 + 40 * power);
                float across = Random.Float(-60f, 60f) - side * Random.Float(10f, 50f);
                p.speed.set(along * dcos - across * dsin, along * dsin + across * dcos);
                // Drag of twice the velocity works against motion, and 120 of downward
                // acceleration adds gravity.
                p.acc.set(-p.speed.x * 2f, -p.speed.y * 2f + 120f);
            }
        }, 10 + 7 * power);
    }

}
