/*
 * A tier-5 slashing weapon whose thrown ammo stacks ThreadEntangle and BloomBleed on targets,
 * while its melee hits turn those stacks into damage. Recalling the ammo works in one of two ways:
 * with three or more reachable ThreadGas cells in view, it builds a ranked target list and hands
 * it to EnhancedPullSkyStrikeEffect, a timed cinematic that deals its damage in steps; otherwise
 * it pulls every visible, entangled creature one tile toward the hero. The per-target progress
 * flags in StrikeTargetInfo are shared by the animation and the instant fallback, so each hit,
 * prime and shock is applied at most once whichever path runs. As a CombatHook, the equipped
 * weapon can also cancel incoming damage from entangled attackers. The remaining nested classes
 * only draw: the gas strands, the missile trail and the short pull animation.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BloomBleed;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ThreadEntangle;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.FxQuadBatch;
import com.obletra.shatteredpixeldungeon.effects.Pushing;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.effects.ThreadSpoolUltRasterizer;
import com.obletra.shatteredpixeldungeon.effects.ThreadSpoolUltScene;
import com.obletra.shatteredpixeldungeon.effects.ThreadSpoolUltTimeline;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.Door;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.ColorGradient;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.Easing;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.ParticleSpec;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.TrailRenderer;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class ThreadSpool extends PanProjectileWeapon implements CustomItemTexture, CombatHook {

    {
        // Sprite index into NewColdWeapons.film, and the same sheet that itemTexture() names.
        image = NewColdWeapons.THREAD_SPOOL;
        hitSound = "fpd/mp3/eiv/eiv_thread_tug.mp3";
        hitSoundPitch = 1f;
        tier = 5;
        // Reach 1 means only adjacent targets count as melee; proc and accuracyFactor treat
        // anything farther as a ranged hit.
        RCH = 1;
        throwRange = 4;
        setDamageTypeId("SLASH_TYPE");
        // maxAmmo() reads level() here, so a fresh item starts at min(5, 2 + 0) = 2 ammo, all
        // loaded.
        maxAmmo = maxAmmo();
        ammo = maxAmmo;
    }

    @Override
    public Object itemTexture() {
        return "fpd/png/new_melee_weapons.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return NewColdWeapons.film;
    }

    /**
     * Scales linearly with tier and level: at tier 5, level 0 gives 25 and level 3 gives 25 + 15 =
     * 40.
     */
    @Override
    public int max(int lvl) {
        return 5 * tier + lvl * tier;
    }

    /**
     * Ammo capacity is 2 plus the level, capped at 5: level 0 gives 2, level 3 gives 5, and level
     * 6 still gives 5.
     */
    @Override
    public int maxAmmo() {
        return Math.min(5, 2 + level());
    }

    /**
     * The cap must be recomputed after super.upgrade changes the level, and one round is refunded
     * but never past the new cap; for example ammo 1 of 2 becomes 2 of 3.
     */
    @Override
    public Item upgrade(boolean enchant) {
        Item item = super.upgrade(enchant);
        maxAmmo = maxAmmo();
        ammo = Math.min(ammo + 1, maxAmmo);
        return item;
    }

    /**
     * A saved ammo count can exceed the cap that the restored level now gives, so it is clamped
     * down after the level has been read back.
     */
    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        maxAmmo = maxAmmo();
        if (ammo > maxAmmo) {
            ammo = maxAmmo;
        }
    }

    /**
     * Tries the gas-triggered strike first and returns early if it fires; only when fewer than
     * three gas cells qualify does it fall through to the one-tile pull.
     */
    @Override
    public void recallAmmo() {
        // Recall is refused while the hero is mid-action (not ready), so neither the super recall
        // nor any pull runs during another action.
        if (Dungeon.hero != null && !Dungeon.hero.ready) {
            return;
        }
        
        super.recallAmmo();
        
        if (Dungeon.hero != null && Dungeon.level != null) {
            // The cast assumes that whatever is registered under the ThreadGas key is a ThreadGas
            // instance.
            ThreadGas gasBlob = (ThreadGas) Dungeon.level.blobs.get(ThreadGas.class);
            if (gasBlob != null && gasBlob.volume > 0 && gasBlob.cur != null) {
                int heroPos = Dungeon.hero.pos;
                ArrayList<Integer> reachableGasCells = new ArrayList<>();
                
                // A gas cell counts when it has gas, lies inside the FOV array and is seen, and
                // either a projectile ray from the hero stops exactly on it or it is within one
                // tile, which also covers gas on the hero's own cell.
                for (int cell = 0; cell < gasBlob.cur.length; cell++) {
                    if (gasBlob.cur[cell] > 0 && cell < Dungeon.level.heroFOV.length && Dungeon.level.heroFOV[cell]) {
                        Ballistica ray = new Ballistica(heroPos, cell, Ballistica.PROJECTILE);
                        if (ray.collisionPos == cell || Dungeon.level.distance(heroPos, cell) <= 1) {
                            reachableGasCells.add(cell);
                        }
                    }
                }
                
                // Three qualifying cells is the threshold; with 0 to 2 the method skips to pull
                // mode below.
                if (reachableGasCells.size() >= 3) {
                    if (Dungeon.hero.sprite != null) {
                        Dungeon.hero.sprite.centerEmitter().burst(Speck.factory(Speck.LIGHT), 12);
                        Splash.at(Dungeon.hero.sprite.center(), 0xFF1744, 16);
                    }

                    GLog.w(Messages.get(ThreadSpool.class, "gas_tighten", reachableGasCells.size()));

                    ArrayList<EnhancedPullSkyStrikeEffect.StrikeTargetInfo> targetInfos = new ArrayList<>();
                    
                    // Cell indices are row-major, so x = index mod width and y = index div width;
                    // the same split is used for mobs and gas cells below.
                    int hX = heroPos % Dungeon.level.width();
                    int hY = heroPos / Dungeon.level.width();
                    
                    // Iterates a copy of the level's mob list rather than the list itself.
                    ArrayList<Char> mobsSnapshot = new ArrayList<>(Dungeon.level.mobs);
                    for (Char mob : mobsSnapshot) {
                        // Only living enemies become strike targets; allies and neutrals are
                        // skipped even when inside a circle.
                        if (mob == null || !mob.isAlive() || mob.alignment != Char.Alignment.ENEMY) continue;
                        
                        int mX = mob.pos % Dungeon.level.width();
                        int mY = mob.pos / Dungeon.level.width();
                        
                        boolean insideAnyCircle = false;
                        boolean isCenterOfAnyCircle = false;
                        
                        for (int gasCenterCell : reachableGasCells) {
                            int cX = gasCenterCell % Dungeon.level.width();
                            int cY = gasCenterCell / Dungeon.level.width();
                            int dx = Math.abs(mX - cX);
                            int dy = Math.abs(mY - cY);
                            // The zone around each gas cell is a 5x5 square with its four corners
                            // cut off, 21 cells: dx=2, dy=1 is inside (sum 3), dx=2, dy=2 is not
                            // (sum 4).
                            if (Math.max(dx, dy) <= 2 && (dx + dy) <= 3) {
                                insideAnyCircle = true;
                                // A mob standing on a gas cell is a center target, which later
                                // sorts first and gets a longer root.
                                if (dx == 0 && dy == 0) {
                                    isCenterOfAnyCircle = true;
                                }
                            }
                        }
                        
                        if (insideAnyCircle) {
                            ThreadEntangle entangle = mob.buff(ThreadEntangle.class);
                            // An existing positive entangle intensity sets the strength; otherwise
                            // it falls back to 2 + level.
                            int intensity = (entangle != null && entangle.intensity > 0) ? entangle.intensity : (2 + level());
                            // Inside a circle each of the intensity hits deals intensity damage,
                            // intensity squared in total, spread over 1.8 seconds: intensity 4
                            // gives 4 hits of 4 = 16, one every 0.45 s.
                            int totalHits = intensity;
                            int hitDamage = intensity;
                            float interval = 1.8f / totalHits;
                            
                            targetInfos.add(new EnhancedPullSkyStrikeEffect.StrikeTargetInfo(
                                mob, true, isCenterOfAnyCircle, intensity, totalHits, hitDamage, interval
                            ));
                        } else {
                            int hdx = Math.abs(mX - hX);
                            int hdy = Math.abs(mY - hY);
                            // Mobs outside every circle are still hit if they are within Chebyshev
                            // distance 4 of the hero, but far more weakly.
                            if (Math.max(hdx, hdy) <= 4) {
                                ThreadEntangle entangle = mob.buff(ThreadEntangle.class);
                                int intensity = (entangle != null && entangle.intensity > 0) ? entangle.intensity : (2 + level());
                                int totalHits = intensity;
                                // Total damage is intensity squared over 5, at least 1, and each
                                // hit is floored at 1: intensity 4 gives total 16/5 = 3, per-hit
                                // 3/4 = 0 raised to 1, so 4 hits deal 4.
                                int totalDmg = Math.max(1, (intensity * intensity) / 5);
                                int hitDamage = Math.max(1, totalDmg / totalHits);
                                float interval = 1.8f / totalHits;
                                
                                targetInfos.add(new EnhancedPullSkyStrikeEffect.StrikeTargetInfo(
                                    mob, false, false, intensity, totalHits, hitDamage, interval
                                ));
                            }
                        }
                    }
                    
                    // Ordering matters because index 0 receives the prime damage and is the target
                    // the hero turns toward: centers come first, then other circle targets, then
                    // higher intensity.
                    java.util.Collections.sort(targetInfos, (a, b) -> {
                        if (a.isCenter != b.isCenter) return a.isCenter ? -1 : 1;
                        if (a.isInsideCircle != b.isInsideCircle) return a.isInsideCircle ? -1 : 1;
                        return b.intensity - a.intensity;
                    });
                    
                    // The effect spends the hero's turn itself, now or when it ends, so this
                    // returns without spending time here.
                    EnhancedPullSkyStrikeEffect.show(Dungeon.hero, reachableGasCells, targetInfos);
                    return;
                }
            }
        }
        
        // Pull mode applies to any living creature in view with a qualifying entangle, not only
        // enemies.
        if (Dungeon.hero != null && Dungeon.level != null) {
            boolean pulledAny = false;
            ArrayList<Char> mobsSnapshot = new ArrayList<>(Dungeon.level.mobs);
            for (Char mob : mobsSnapshot) {
                if (mob == null || !mob.isAlive()) continue;
                if (!Dungeon.level.heroFOV[mob.pos]) continue;
                ThreadEntangle entangle = mob.buff(ThreadEntangle.class);
                // A creature is skipped when it has no entangle, or when both intensity is below 2
                // and duration is below 2; either one at 2 or more is enough.
                if (entangle == null || (entangle.intensity < 2 && entangle.duration < 2f)) continue;
                if (pullTargetOneTileCloser(Dungeon.hero, mob)) {
                    pulledAny = true;
                }
            }
            // One turn is spent only when at least one creature actually moved.
            if (pulledAny && Dungeon.hero != null) {
                Dungeon.hero.spendAndNext(1f);
            }
        }
    }

    /**
     * Gas that never spreads: each evolve lowers every cell by one until it reaches zero, so a
     * cell at 3 lasts three more steps, and volume becomes the sum of the new values.
     */
    public static class ThreadGas extends Blob {
        @Override
        protected void evolve() {
            if (cur == null) return;
            volume = 0;
            for (int cell = 0; cell < cur.length; cell++) {
                if (cur[cell] > 0) {
                    off[cell] = cur[cell] - 1;
                    volume += off[cell];
                } else {
                    off[cell] = 0;
                }
            }
            // Values are written into off and then the arrays swap, so cur holds the decremented
            // amounts that recallAmmo and the visual read.
            int[] tmp = off;
            off = cur;
            cur = tmp;
        }

        /**
         * Besides the base setup, each emitter gets a ThreadGasVisual that draws the strands for
         * this blob.
         */
        @Override
        public void use(BlobEmitter emitter) {
            super.use(emitter);
            if (emitter != null) emitter.add(new ThreadGasVisual(this));
        }
    }

    /**
     * Draws four animated spiral strands over every visible gas cell; each strand segment is three
     * stacked quads (halo, aura, core) drawn from one pooled batch.
     */
    public static class ThreadGasVisual extends Group {
        private ThreadSpool.ThreadGas gasBlob;
        private static final int MAX_THREADS_PER_CELL = 4;
        /**
         * Each strand is sampled at 32 points along the path, giving 31 drawable segments.
         */
        private static final int TAIL_NODES = 32;
        private static final int MAX_CELLS = 16;
        private static final int TOTAL_SEGS = MAX_CELLS * MAX_THREADS_PER_CELL * (TAIL_NODES - 1);

        /**
         * The three lists grow together and share indices, so index k of each list is one
         * segment's halo, aura and core.
         */
        private final ArrayList<FxQuadBatch.FxQuad> haloBlocks = new ArrayList<>();
        private final ArrayList<FxQuadBatch.FxQuad> auraBlocks = new ArrayList<>();
        private final ArrayList<FxQuadBatch.FxQuad> coreBlocks = new ArrayList<>();
        private FxQuadBatch fxQuadBatch;

        public ThreadGasVisual(ThreadSpool.ThreadGas gasBlob) {
            this.gasBlob = gasBlob;
            // 120 segment sets are reserved up front; update adds more whenever a frame needs
            // extra.
            for (int k = 0; k < 120; k++) {
                addBlockSet();
            }
        }

        /**
         * The batch is created and added as a child on first use, so every quad in this visual
         * shares one batch.
         */
        private FxQuadBatch fxBatch() {
            if (fxQuadBatch == null) {
                fxQuadBatch = new FxQuadBatch();
                add(fxQuadBatch);
            }
            return fxQuadBatch;
        }

        private void addBlockSet() {
            FxQuadBatch.FxQuad hLb = fxBatch().obtain();
            haloBlocks.add(hLb);
            
            FxQuadBatch.FxQuad aLb = fxBatch().obtain();
            auraBlocks.add(aLb);

            FxQuadBatch.FxQuad cLb = fxBatch().obtain();
            coreBlocks.add(cLb);
        }

        @Override
        public void update() {
            super.update();

            // When the gas is gone or the level is absent, every pooled quad is hidden and nothing
            // is drawn.
            if (gasBlob == null || gasBlob.volume <= 0 || gasBlob.cur == null || Dungeon.level == null) {
                hideFrom(0);
                return;
            }

            int lineIdx = 0;
            float time = Game.timeTotal;
            
            int pureRedColor = 0xE53935; 
            int haloRedColor = 0x8E0000; 
            int coreRedColor = 0xFF8A80;

            for (int cell = 0; cell < gasBlob.cur.length; cell++) {
                if (gasBlob.cur[cell] <= 0) continue;
                // Only cells the hero currently sees get strands, even though the blob can hold
                // gas elsewhere.
                if (Dungeon.level.heroFOV == null || cell >= Dungeon.level.heroFOV.length || !Dungeon.level.heroFOV[cell]) continue;

                PointF worldPos = DungeonTilemap.raisedTileCenterToWorld(cell);
                if (worldPos == null) continue;

                float cx = worldPos.x;
                // The strand center sits 2 px above the raised tile center.
                float cy = worldPos.y - 2.0f;

                float halfW = 4.0f;
                float halfH = 4.0f;

                // The spiral starts as a 16 x 24 ellipse (24 times two-thirds by 24) and tightens
                // inward from there.
                float baseRadius = 24.0f; 
                float radiusX = baseRadius * 0.6666667f;
                float radiusY = baseRadius;

                // A linear-congruential style hash of the cell index, masked non-negative, gives
                // each cell a stable phase in [0, 1) and a speed factor in [0.85, 1.349], so
                // neighboring cells do not move in lockstep.
                int cellHash = (cell * 1664525 + 1013904223) & 0x7FFFFFFF;
                float cellPhase = (cellHash % 1000) / 1000f;
                float cellSpeedMult = 0.85f + (((cellHash / 1000) % 500) / 1000f);

                int streams = 4;

                for (int tIdx = 0; tIdx < streams; tIdx++) {
                    float speed = 0.22f * cellSpeedMult;
                    // Streams start a quarter of the cycle apart, plus the cell's phase.
                    float phase = ((float) tIdx / streams) + cellPhase;
                    
                    float angleOffset = cellHash % 360;
                    // Each stream gets its own pitch, yaw and roll, offset by the cell hash, so
                    // the four spirals lie in different tilted planes.
                    float pitch = (float) Math.toRadians(15 + tIdx * 43 + angleOffset);
                    float yaw = (float) Math.toRadians(30 + tIdx * 67 + (cellHash / 7) % 360);
                    float roll = (float) Math.toRadians(10 - tIdx * 31 + (cellHash / 13) % 360);

                    float cP = (float) Math.cos(pitch), sP = (float) Math.sin(pitch);
                    float cY = (float) Math.cos(yaw), sY = (float) Math.sin(yaw);
                    float cR = (float) Math.cos(roll), sR = (float) Math.sin(roll);

                    // Turns per cycle take one of three values, 0.6, 1.0 or 1.4, picked from the
                    // stream index and the hash.
                    float turns = 0.60f + ((tIdx + (cellHash % 5)) % 3) * 0.40f;

                    // The head position runs from 0 to 1 along the path and wraps, advancing at
                    // speed cycles per second of total game time.
                    float head = (time * speed + phase) % 1f;

                    float[] px = new float[TAIL_NODES];
                    float[] py = new float[TAIL_NODES];
                    float[] pz = new float[TAIL_NODES];
                    float[] nf = new float[TAIL_NODES];

                    for (int j = 0; j < TAIL_NODES; j++) {
                        // Each tail node lags the head by 0.006 along the path, wrapping below
                        // zero, so a strand covers 31 x 0.006 = 0.186 of the cycle.
                        float p = head - j * 0.006f;
                        if (p < 0) p += 1.0f;

                        float theta = p * turns * (float) Math.PI * 2.0f;

                        // The radii shrink linearly from the full ellipse at p = 0 to 1 x 1.5 at p
                        // = 1, so each strand spirals inward as it advances.
                        float rX = radiusX * (1f - p) + (1.0f) * p;
                        float rY = radiusY * (1f - p) + (1.5f) * p;

                        float x0 = (float) (rX * Math.cos(theta));
                        float y0 = (float) (rY * Math.sin(theta));
                        // The depth value combines a bulge that fades out along the path with a
                        // small wobble; after rotation its sign decides whether a segment draws as
                        // front or back.
                        float z0 = (float) ((1f - p) * 5.0f * Math.sin(p * Math.PI * 2.0) + Math.sin(theta * 1.5f) * 1.2f);

                        // The point is rotated by yaw in the x-z plane, then pitch in the y-z
                        // plane, then roll in the x-y plane; only x and y go to the screen, and
                        // the final z becomes depth.
                        float x1 = x0 * cY - z0 * sY;
                        float z1 = x0 * sY + z0 * cY;
                        float y2 = y0 * cP - z1 * sP;
                        float z2 = y0 * sP + z1 * cP;
                        float x3 = x1 * cR - y2 * sR;
                        float y3 = x1 * sR + y2 * cR;

                        float wx = cx + x3;
                        // Vertical screen offsets are squashed to 82% to suggest a tilted view.
                        float wy = cy + y3 * 0.82f;
                        
                        // A copy of the point is clamped to a ±4 px box around the center.
                        float rx = cx + Math.max(-halfW, Math.min(halfW, x3));
                        float ry = cy + Math.max(-halfH, Math.min(halfH, y3 * 0.82f));

                        // Blending toward the clamped point by p squared collapses the strand into
                        // the small box near the end of its cycle: at p = 0.5 it is 75% free
                        // position and 25% clamped.
                        float bl = p * p;
                        px[j] = (1f - bl) * wx + bl * rx;
                        py[j] = (1f - bl) * wy + bl * ry;
                        pz[j] = z2;

                        // Path alpha rises along a quarter sine over the first 10% of the cycle,
                        // holds at 1 until 0.62, then falls to 0 at p = 1 along a power-1.6 curve.
                        float ap;
                        if (p < 0.10f) {
                            ap = (float) Math.sin(p / 0.10f * Math.PI * 0.5);
                        } else if (p > 0.62f) {
                            ap = (float) Math.pow(1f - ((p - 0.62f) / 0.38f), 1.6f);
                        } else {
                            ap = 1.0f;
                        }

                        // A second envelope tapers both ends of the strand over its first and last
                        // 10% of nodes, so the tail tip and head tip fade out.
                        float s = j / (float) (TAIL_NODES - 1);
                        float strandEnvelope = s < 0.10f ? (float) Math.sin(s / 0.10f * Math.PI * 0.5)
                                : (s > 0.90f ? (float) Math.sin((1f - s) / 0.10f * Math.PI * 0.5) : 1.0f);
                        nf[j] = Math.max(0f, ap * strandEnvelope);
                    }

                    for (int j = 0; j < TAIL_NODES - 1; j++) {
                        float xA = px[j];
                        float yA = py[j];
                        float zA = pz[j];
                        float xB = px[j + 1];
                        float yB = py[j + 1];
                        float zB = pz[j + 1];

                        float dx = xB - xA;
                        float dy = yB - yA;
                        float dist = (float) Math.hypot(dx, dy);
                        // Near-zero segments are skipped because they would give an undefined
                        // angle and an invisible quad.
                        if (dist < 0.05f) continue;

                        float angle = (float) (Math.atan2(dy, dx) * 180.0 / Math.PI);
                        float avgZ = (zA + zB) / 2f;
                        float fade = (nf[j] + nf[j + 1]) / 2f;
                        // Segments whose averaged fade is almost zero use no pool slot, which
                        // keeps lineIdx lower.
                        if (fade <= 0.005f) continue;

                        boolean front = avgZ >= 0.0f;
                        float zR = Math.min(1f, Math.max(-1f, avgZ / baseRadius));
                        // Front segments get alpha between 0.82 and 1 as depth grows, back
                        // segments between 0.55 and 0.75, each scaled by the fade.
                        float finalAlpha = (front ? (0.82f + 0.18f * zR) : (0.55f + 0.20f * (1f + zR))) * fade;

                        while (lineIdx >= haloBlocks.size()) addBlockSet();
                        FxQuadBatch.FxQuad hLb = haloBlocks.get(lineIdx);
                        FxQuadBatch.FxQuad aLb = auraBlocks.get(lineIdx);
                        FxQuadBatch.FxQuad cLb = coreBlocks.get(lineIdx);

                        // Front segments draw wider and in brighter reds than back ones, which
                        // gives the spirals their sense of depth.
                        if (front) {
                            hLb.size(dist + 0.12f, 0.55f);
                            hLb.x = xA;
                            hLb.y = yA;
                            hLb.angle = angle;
                            hLb.hardlight(haloRedColor);
                            hLb.alpha(finalAlpha * 0.30f);
                            hLb.visible = true;

                            aLb.size(dist + 0.12f, 0.35f);
                            aLb.x = xA;
                            aLb.y = yA;
                            aLb.angle = angle;
                            aLb.hardlight(pureRedColor);
                            aLb.alpha(finalAlpha * 0.95f);
                            aLb.visible = true;

                            cLb.size(dist + 0.12f, 0.15f);
                            cLb.x = xA;
                            cLb.y = yA;
                            cLb.angle = angle;
                            cLb.hardlight(coreRedColor);
                            cLb.alpha(finalAlpha * 0.85f);
                            cLb.visible = true;
                        } else {
                            hLb.size(dist + 0.12f, 0.45f);
                            hLb.x = xA;
                            hLb.y = yA;
                            hLb.angle = angle;
                            hLb.hardlight(0x660000);
                            hLb.alpha(finalAlpha * 0.25f);
                            hLb.visible = true;

                            aLb.size(dist + 0.12f, 0.30f);
                            aLb.x = xA;
                            aLb.y = yA;
                            aLb.angle = angle;
                            aLb.hardlight(0xB71C1C);
                            aLb.alpha(finalAlpha * 0.85f);
                            aLb.visible = true;

                            cLb.size(dist + 0.10f, 0.10f);
                            cLb.x = xA;
                            cLb.y = yA;
                            cLb.angle = angle;
                            cLb.hardlight(0xD32F2F);
                            cLb.alpha(finalAlpha * 0.60f);
                            cLb.visible = true;
                        }

                        lineIdx++;
                    }
                }
            }

            // Any slot not used this frame is hidden so strands from earlier frames do not linger.
            hideFrom(lineIdx);
        }

        private void hideFrom(int fromIndex) {
            for (int k = fromIndex; k < haloBlocks.size(); k++) {
                FxQuadBatch.FxQuad hLb = haloBlocks.get(k);
                FxQuadBatch.FxQuad aLb = auraBlocks.get(k);
                FxQuadBatch.FxQuad cLb = coreBlocks.get(k);

                cLb.visible = false;
                aLb.visible = false;
                hLb.visible = false;
            }
        }
    }

    /**
     * A 2.8 second cinematic for the gas-triggered recall. Each frame it fires timed sound and
     * camera cues, deals whatever hits are due, offsets sprites and rasterizes the thread scene
     * into front and back pixel buffers uploaded as textures. A click after the grace period, or
     * reaching the end, settles any remaining damage and restores the sprites.
     */
    public static class EnhancedPullSkyStrikeEffect extends Group {
        private static final float DURATION = 2.8f;
        private static final float[] TUGS = ThreadSpoolUltTimeline.TUGS;
        /**
         * Clicks in the first 0.30 s are ignored, so the click that triggered the recall cannot
         * also skip it.
         */
        private static final float SKIP_GRACE = 0.30f;
        private static final int MARGIN_X = 56;
        private static final int MARGIN_TOP = 44;
        private static final int MARGIN_BOTTOM = 26;
        /**
         * Caps each pixel-buffer side at 768 px regardless of how spread out the targets are.
         */
        private static final int MAX_BUFFER = 768;
        private static final int VIGNETTE_MARGIN = 8;

        /**
         * hitsDealt, shockDealt and primeDealt are progress markers; both the per-frame dealDamage
         * and resolveAll check them, so no hit, shock or prime lands twice. A visualIndex of -1
         * means the target is damaged but not drawn or moved.
         */
        public static class StrikeTargetInfo {
            public Char mob;
            public boolean isInsideCircle;
            public boolean isCenter;
            public int intensity;
            public int totalHits;
            public int hitDamage;
            public float interval;

            public int hitsDealt = 0;
            public boolean shockDealt = false;
            public boolean primeDealt = false;

            float baseX, baseY;
            boolean spriteMoved = false;
            int visualIndex = -1;

            public StrikeTargetInfo(Char mob, boolean isInsideCircle, boolean isCenter, int intensity, int totalHits, int hitDamage, float interval) {
                this.mob = mob;
                this.isInsideCircle = isInsideCircle;
                this.isCenter = isCenter;
                this.intensity = intensity;
                this.totalHits = totalHits;
                this.hitDamage = hitDamage;
                this.interval = interval;
            }
        }

        private final Hero hero;
        private final ArrayList<Integer> gasCells;
        private final ArrayList<StrikeTargetInfo> targets;

        private float timer = 0f;
        private boolean finished = false;
        private boolean released = false;

        private boolean beatStart      = false;
        private boolean beatCharge     = false;
        private boolean beatJitter     = false;
        private boolean beatSnap       = false;
        private boolean beatSpear      = false;
        private boolean beatSink       = false;
        private boolean beatCameraBack = false;
        /**
         * One flag per entry in the tug timeline, so each tug cue plays once.
         */
        private final boolean[] beatTug = new boolean[TUGS.length];

        private float heroBaseX, heroBaseY;
        private boolean heroMoved = false;
        /**
         * 1 when the targets lie to the right of the hero and -1 when they lie to the left; it
         * mirrors the hand position and the recoil.
         */
        private int dir = 1;

        private ThreadSpoolUltScene scene;
        private ThreadSpoolUltRasterizer frontPx, backPx;
        /**
         * World position of the buffers' top-left corner; scene coordinates are local to it.
         */
        private int ox, oy;

        /**
         * Each instance uses its own key objects, so its textures get separate cache entries and
         * release() removes exactly these.
         */
        private final Object frontKey = new Object();
        private final Object backKey  = new Object();
        private final Object vigKey   = new Object();

        private com.watabou.gltextures.SmartTexture frontTx, backTx, vigTx;
        private com.watabou.noosa.Image frontImg, backImg, vigImg;
        private com.watabou.noosa.ColorBlock flashBlock;
        /**
         * Records whether the back buffer held pixels last frame, so redraw can skip clearing and
         * uploading it while it stays empty.
         */
        private boolean backHadContent = false;

        private com.watabou.noosa.PointerArea skipArea;
        private boolean skipRequested = false;

        private int[] uploadScratch;

        /**
         * Marks the hero busy, then tries to attach the effect. If it cannot be shown (no hero
         * sprite, no gas cells, or the scene did not parent it), everything is resolved at once
         * and a turn is spent here, so the outcome is the same with or without the animation.
         */
        public static void show(Hero hero, ArrayList<Integer> gasCells, ArrayList<StrikeTargetInfo> targets) {
            EnhancedPullSkyStrikeEffect effect = null;
            if (hero != null && hero.sprite != null && hero.sprite.parent != null && gasCells != null && !gasCells.isEmpty()) {
                hero.busy();
                effect = new EnhancedPullSkyStrikeEffect(hero, gasCells, targets);
                GameScene.effectGroup(effect);
                if (effect.parent == null) {
                    effect.release();
                    effect.restoreSprites();
                    effect = null;
                }
            }
            if (effect == null) {
                resolveAll(hero, gasCells, targets);
                if (hero != null) hero.spendAndNext(1f);
            }
        }

        /**
         * The finished flag makes damage resolution and turn spending happen once, even if end()
         * and destroy() both run.
         */
        private void finish() {
            if (finished) return;
            finished = true;
            releaseSkipArea();
            resolveAll(hero, gasCells, targets);
            if (hero != null && hero.isAlive()) hero.spendAndNext(1f);
        }

        /**
         * Applies whatever the timeline has not yet delivered: the prime on the first target, all
         * remaining hits, then each target's shock. Afterward the gas is removed from the cells
         * that triggered the strike.
         */
        private static void resolveAll(Hero hero, ArrayList<Integer> gasCells, ArrayList<StrikeTargetInfo> targets) {
            if (targets != null && hero != null) {
                
                // Only the top-ranked target ever receives the prime.
                if (!targets.isEmpty() && !targets.get(0).primeDealt) {
                    StrikeTargetInfo p = targets.get(0);
                    if (p.mob != null && p.mob.isAlive()) {
                        applyPrimeLogic(hero, p);
                    }
                    p.primeDealt = true;
                }

                for (StrikeTargetInfo info : targets) {
                    // The counter advances even when the mob is already dead, so the loop always
                    // reaches totalHits and the marker stays accurate.
                    while (info.hitsDealt < info.totalHits) {
                        if (info.mob != null && info.mob.isAlive()) {
                            info.mob.damage(info.hitDamage, hero);
                        }
                        info.hitsDealt++;
                    }
                    if (!info.shockDealt) {
                        info.shockDealt = true;
                        if (info.mob != null && info.mob.isAlive()) {
                            applyShockLogic(hero, info);
                        }
                    }
                }
            }
            // Only the cells that triggered the strike are cleared; other gas cells stay.
            if (gasCells != null && Dungeon.level != null) {
                Blob gas = Dungeon.level.blobs.get(ThreadGas.class);
                if (gas != null) {
                    for (int c : gasCells) gas.clear(c);
                }
            }
        }

        /**
         * The prime deals depth + 4; at depth 10 that is 14.
         */
        private static void applyPrimeLogic(Hero hero, StrikeTargetInfo p) {
            p.primeDealt = true;
            p.mob.damage(Dungeon.depth + 4, hero);
        }

        /**
         * The shock deals twice the depth, so 20 at depth 10. A survivor is rooted for 3 turns if
         * it was a center target or 2 otherwise, and gains entangle intensity with that same
         * duration.
         */
        private static void applyShockLogic(Hero hero, StrikeTargetInfo info) {
            int shockDamage = Dungeon.depth * 2;
            info.mob.damage(shockDamage, hero);

            if (info.mob.isAlive()) {
                float addDuration = info.isCenter ? 3f : 2f;
                Buff.prolong(info.mob, Roots.class, addDuration);

                ThreadEntangle entangle = Buff.affect(info.mob, ThreadEntangle.class);
                entangle.add(info.intensity, addDuration);

                if (info.mob.sprite != null) {
                    info.mob.sprite.showStatus(0xFF0000, Messages.get(ThreadSpool.class, "status_root", (int)addDuration));
                }

                GLog.w(Messages.get(ThreadSpool.class, "bone_spear", info.mob.name(), shockDamage, (int)addDuration));
            } else {
                GLog.w(Messages.get(ThreadSpool.class, "bone_spear_kill", info.mob.name(), shockDamage));
            }
        }

        /**
         * Works out everything the animation needs before the first frame: sprite base positions,
         * which targets are drawn, facing, a bounding box covering hand and targets, the buffers
         * and textures, the layer placement, the camera pan and the skip catcher.
         */
        public EnhancedPullSkyStrikeEffect(Hero hero, ArrayList<Integer> gasCells, ArrayList<StrikeTargetInfo> targets) {
            this.hero = hero;
            this.gasCells = gasCells;
            this.targets = targets != null ? targets : new ArrayList<>();

            CharSprite hs = (CharSprite) hero.sprite;
            heroBaseX = hs.x;
            heroBaseY = hs.y;

            ArrayList<StrikeTargetInfo> visual = new ArrayList<>();
            for (StrikeTargetInfo info : this.targets) {
                CharSprite s = info.mob == null ? null : (CharSprite) info.mob.sprite;
                // Targets that are dead or lack an attached, visible sprite are left out of the
                // scene but stay in targets for damage.
                if (s == null || s.parent == null || !s.visible || !info.mob.isAlive()) {
                    info.visualIndex = -1;
                    continue;
                }
                info.baseX = s.x;
                info.baseY = s.y;
                info.visualIndex = visual.size();
                visual.add(info);
            }

            // The facing is aimed at the average center of the drawn targets; with none it aims at
            // the gas center, and with no gas center at a point one pixel in the sprite's current
            // facing.
            PointF gasCenter = gasCenter();
            float heroCx = heroBaseX + hs.width() / 2f;
            float aimX;
            if (!visual.isEmpty()) {
                aimX = 0f;
                for (StrikeTargetInfo v : visual) aimX += v.baseX + v.mob.sprite.width() / 2f;
                aimX /= visual.size();
            } else {
                aimX = gasCenter != null ? gasCenter.x : heroCx + (hs.flipHorizontal ? -1 : 1);
            }
            dir = aimX >= heroCx ? 1 : -1;

            // The thread hand sits 9 px out from the hero's center in the facing direction and 5.5
            // px above mid-height.
            float handX = heroCx + 9f * dir;
            float handY = heroBaseY + hs.height() / 2f + 0.5f - 6f;
            // The box starts as ±8 px around the hand, reaching down to the hero's feet, and then
            // grows to include every drawn target's center, head and feet.
            float minX = handX - 8f, maxX = handX + 8f;
            float minY = handY - 8f;
            float maxY = heroBaseY + hs.height();

            int n = visual.size();
            float[] cx = new float[n], feet = new float[n], head = new float[n];
            for (int i = 0; i < n; i++) {
                CharSprite s = (CharSprite) visual.get(i).mob.sprite;
                cx[i]   = visual.get(i).baseX + s.width() / 2f;
                feet[i] = visual.get(i).baseY + s.height() - 1f;
                head[i] = visual.get(i).baseY;
                minX = Math.min(minX, cx[i]);
                maxX = Math.max(maxX, cx[i]);
                minY = Math.min(minY, head[i]);
                maxY = Math.max(maxY, feet[i]);
            }
            minX -= MARGIN_X;
            maxX += MARGIN_X;
            minY -= MARGIN_TOP;
            maxY += MARGIN_BOTTOM;
            
            // 缓冲区向上延伸到镜头上沿之外，让丝线能从画面顶端垂下
            if (Camera.main != null && n > 0) {
                float camTop = Camera.main.scroll.y;
                // The camera will be panned toward the gas center, so the box also reaches the top
                // the view is expected to have once centered there, less 16 px.
                if (gasCenter != null) camTop = Math.min(camTop, gasCenter.y - Camera.main.height / 2f - 16f);
                minY = Math.min(minY, camTop - 4f);
            }

            // 缓冲区尺寸上限
            int w = Math.min(MAX_BUFFER, (int) Math.ceil(maxX - minX));
            // The height is clamped like the width.
            int h = Math.min(MAX_BUFFER, (int) Math.ceil(maxY - minY));
            ox = (int) Math.floor(minX);
            // The origin is anchored to the bottom edge, so when the height is clamped the top is
            // cut and the feet stay in frame: a 900 px span keeps only its lowest 768 px.
            oy = (int) Math.floor(maxY) - h;

            // The seed depends on the hero's and the first target's cells, so the same setup gives
            // the same scene layout.
            long seed = hero.pos * 131L + (this.targets.isEmpty() || this.targets.get(0).mob == null ? 0 : this.targets.get(0).mob.pos);
            // Target coordinates are shifted into buffer-local space before they reach the scene.
            for (int i = 0; i < n; i++) {
                cx[i] -= ox; 
                feet[i] -= oy; 
                head[i] -= oy;
            }

            scene = new ThreadSpoolUltScene(handX - ox, handY - oy, dir, cx, feet, head, seed);
            frontPx = new ThreadSpoolUltRasterizer(w, h);
            backPx  = new ThreadSpoolUltRasterizer(w, h);

            frontTx = makeTexture(frontKey, w, h);
            backTx  = makeTexture(backKey,  w, h);
            frontImg = new com.watabou.noosa.Image(frontTx);
            frontImg.x = ox;
            frontImg.y = oy;
            backImg  = new com.watabou.noosa.Image(backTx);
            backImg.x = ox;
            backImg.y = oy;

            // 全屏暗角贴图
            if (Camera.main != null) {
                int vw = Camera.main.width;
                int vh = Camera.main.height;
                // The vignette texture extends VIGNETTE_MARGIN past each screen edge; redraw
                // places it at the camera scroll minus that same margin.
                vigTx = makeTexture(vigKey, vw + VIGNETTE_MARGIN * 2, vh + VIGNETTE_MARGIN * 2);
                upload(ThreadSpoolUltRasterizer.buildVignette(vw, vh, VIGNETTE_MARGIN), vigTx);
                vigImg = new com.watabou.noosa.Image(vigTx);
                vigImg.alpha(0f);
            }

            // The back image and vignette go to the bottom of the group holding the hero sprite,
            // so they draw behind all sprites; since the vignette is added second it ends up below
            // the back image. The front image draws above, as this effect's own child.
            com.watabou.noosa.Group mobs = hs.parent;
            mobs.addToBack(backImg);
            if (vigImg != null) mobs.addToBack(vigImg);
            add(frontImg);

            // The flash block starts at 1x1 and hidden; redraw resizes it to the screen while the
            // flash is active.
            flashBlock = new com.watabou.noosa.ColorBlock(1f, 1f, 0xFFFF001A);
            flashBlock.visible = false;
            add(flashBlock);

            if (gasCenter != null && Camera.main != null) Camera.main.panTo(gasCenter, 3.5f);

            // A huge hit area catches a click anywhere; it only sets a flag, and update acts on it
            // at the next frame.
            skipArea = new com.watabou.noosa.PointerArea(-100000, -100000, 200000, 200000) {
                @Override protected void onClick(com.watabou.input.PointerEvent event) {
                    if (timer >= SKIP_GRACE) skipRequested = true;
                }
            };
            skipArea.blockLevel = 0;
            add(skipArea);

            redraw();
        }

        /**
         * Returns the mean world center of the gas cells, each tile origin plus 8 px, or null when
         * there are no cells.
         */
        private PointF gasCenter() {
            if (gasCells == null || gasCells.isEmpty()) return null;
            float sx = 0f, sy = 0f;
            for (int cell : gasCells) {
                PointF wp = DungeonTilemap.tileToWorld(cell);
                sx += wp.x + 8f; sy += wp.y + 8f;
            }
            return new PointF(sx / gasCells.size(), sy / gasCells.size());
        }

        /**
         * Nearest filtering and clamping keep the pixel art sharp at the edges, and disabling
         * blending makes each write replace the pixel instead of mixing with it.
         */
        private static com.watabou.gltextures.SmartTexture makeTexture(Object key, int w, int h) {
            com.watabou.gltextures.SmartTexture tx = com.watabou.gltextures.TextureCache.create(key, w, h);
            tx.filter(com.watabou.glwrap.Texture.NEAREST, com.watabou.glwrap.Texture.NEAREST);
            tx.wrap(com.watabou.glwrap.Texture.CLAMP, com.watabou.glwrap.Texture.CLAMP);
            tx.bitmap.setBlending(com.badlogic.gdx.graphics.Pixmap.Blending.None);
            return tx;
        }

        /**
         * Reorders each packed pixel from 0xAARRGGBB to 0xRRGGBBAA by rotating alpha to the low
         * byte, writes them big-endian into the pixmap's buffer and re-submits the bitmap. The
         * scratch array only ever grows, so it is reused from frame to frame.
         */
        private void upload(int[] px, com.watabou.gltextures.SmartTexture tx) {
            if (tx == null || tx.bitmap == null) return;
            if (uploadScratch == null || uploadScratch.length < px.length) uploadScratch = new int[px.length];
            int[] s = uploadScratch;
            for (int i = 0; i < px.length; i++) {
                int c = px[i];
                s[i] = (c << 8) | (c >>> 24);
            }
            // A duplicate is written through, so the pixmap's own buffer position and limit are
            // left as they were.
            java.nio.ByteBuffer buf = tx.bitmap.getPixels().duplicate();
            buf.clear();
            buf.order(java.nio.ByteOrder.BIG_ENDIAN).asIntBuffer().put(s, 0, px.length);
            tx.bitmap(tx.bitmap);
        }

        /**
         * Can be called repeatedly; after the first call the field is null and nothing happens.
         */
        private void releaseSkipArea() {
            if (skipArea != null) {
                remove(skipArea);
                skipArea.destroy();
                skipArea = null;
            }
        }

        @Override
        public void update() {
            super.update();
            if (released) return;
            float prev = timer;
            timer += com.watabou.noosa.Game.elapsed;
            if (skipRequested || timer >= DURATION || hero == null || hero.sprite == null) {
                end();
                return;
            }
            beats(prev);
            dealDamage();
            moveSprites();
            redraw();
        }

        /**
         * Sprites go back to their base positions before the camera starts following the hero,
         * then damage is resolved, the textures are freed and the effect removes itself.
         */
        private void end() {
            restoreSprites();
            if (Camera.main != null && hero != null && hero.sprite != null) {
                Camera.main.panFollow(hero.sprite, 8f);
            }
            finish();
            release();
            killAndErase();
        }

        /**
         * True only on the frame where the timer passes mark: prev 0.95 and timer 1.02 against
         * mark 1.0 gives true, and the following frame gives false.
         */
        private boolean crossed(float prev, float mark) {
            return prev < mark && timer >= mark;
        }

        /**
         * Returns the hero sprite to idle after the operate and zap animations it is passed to.
         */
        private final com.watabou.utils.Callback idleHero = new com.watabou.utils.Callback() {
            @Override public void call() {
                if (hero != null && hero.sprite != null) hero.sprite.idle();
            }
        };

        /**
         * Each cue fires on the first frame whose timer is at or past its mark, guarded by its
         * flag; after a long frame several cues can fire together.
         */
        private void beats(float prev) {
            if (!beatStart) {
                beatStart = true;
                com.watabou.noosa.audio.Sample.INSTANCE.play("fpd/mp3/eiv/eiv_thread_cast.mp3", 1.0f,
                        com.watabou.utils.Random.Float(0.96f, 1.04f));
                // 面向首个目标
                int targetCell = targets.isEmpty() || targets.get(0).mob == null ? hero.pos : targets.get(0).mob.pos;
                hero.sprite.turnTo(hero.pos, targetCell);
                hero.sprite.operate(hero.pos, idleHero);
            }
            // Tug times come from the shared timeline table, and each later tug plays at a
            // slightly higher pitch.
            for (int i = 0; i < TUGS.length; i++) {
                if (!beatTug[i] && timer >= TUGS[i]) {
                    beatTug[i] = true;
                    com.watabou.noosa.audio.Sample.INSTANCE.play("fpd/mp3/eiv/eiv_thread_tug.mp3", 0.95f, 0.96f + 0.06f * i);
                    if (i == 0) {
                        // 第一次拉拽时朝首个目标施放
                        int targetCell = targets.isEmpty() || targets.get(0).mob == null ? hero.pos : targets.get(0).mob.pos;
                        hero.sprite.zap(targetCell, idleHero);
                    }
                }
            }
            // The charge, jitter, snap and spear cues fire at 1.00, 1.25, 1.40 and 1.42 s; the
            // spear time matches the moment dealDamage applies shocks.
            if (!beatCharge && timer >= 1.00f) {
                beatCharge = true;
                com.watabou.noosa.audio.Sample.INSTANCE.play("fpd/mp3/eiv/eiv_thread_cast.mp3", 0.95f, 0.88f);
            }
            if (!beatJitter && timer >= 1.25f) {
                beatJitter = true;
                com.obletra.shatteredpixeldungeon.scenes.PixelScene.shake(1.0f, 0.14999998f);
            }
            if (!beatSnap && timer >= 1.40f) {
                beatSnap = true;
                com.watabou.noosa.audio.Sample.INSTANCE.play("fpd/mp3/eiv/eiv_dust_dash_slash.mp3", 1.0f, 1.04f);
                com.obletra.shatteredpixeldungeon.scenes.PixelScene.shake(4.0f, 0.45f);
            }
            if (!beatSpear && timer >= 1.42f) {
                beatSpear = true;
                com.watabou.noosa.audio.Sample.INSTANCE.play("fpd/mp3/eiv/eiv_thread_ult_burst.mp3", 1.05f, 1.0f);
                com.watabou.noosa.audio.Sample.INSTANCE.play("fpd/mp3/eiv/eiv_needle_pierce.mp3", 0.72f, 1.04f);
            }
            if (!beatSink && timer >= 2.20f) {
                beatSink = true;
                com.watabou.noosa.audio.Sample.INSTANCE.play("sounds/hit_crush.mp3", 0.55f, 0.8f);
            }
            // At 2.30 s the camera pans back toward the hero's base center, ahead of the 2.8 s
            // end.
            if (!beatCameraBack && timer >= 2.30f) {
                beatCameraBack = true;
                if (Camera.main != null) {
                    PointF hc = new PointF(heroBaseX + hero.sprite.width() / 2f, heroBaseY + hero.sprite.height() / 2f);
                    Camera.main.panTo(hc, 4.0f);
                }
            }
        }

        /**
         * Spreads damage over the timeline: the prime lands at the first tug, regular hits catch
         * up to the count the timeline says is due, and every shock lands together at 1.42 s.
         */
        private void dealDamage() {
            // 第一次拉拽时对首个目标造成起手伤害
            if (timer >= TUGS[0] && !targets.isEmpty() && !targets.get(0).primeDealt) {
                StrikeTargetInfo p = targets.get(0);
                if (p.mob != null && p.mob.isAlive()) {
                    applyPrimeLogic(hero, p);
                }
                p.primeDealt = true;
            }

            for (StrikeTargetInfo info : targets) {
                // Only the gap between hits due and hits dealt is applied, so a slow frame deals
                // several hits at once and none are skipped.
                int due = ThreadSpoolUltTimeline.hitsDue(timer, info.totalHits);
                while (info.hitsDealt < due) {
                    if (info.mob != null && info.mob.isAlive()) {
                        info.mob.damage(info.hitDamage, hero);
                    }
                    info.hitsDealt++;
                }
            }
            
            if (timer >= 1.42f) {
                for (StrikeTargetInfo info : targets) {
                    if (info.shockDealt) continue;
                    info.shockDealt = true;
                    if (info.mob != null && info.mob.isAlive()) {
                        applyShockLogic(hero, info);
                    }
                }
            }
        }

        /**
         * Offsets are recomputed from the stored base positions every frame, never accumulated:
         * the hero recoils away from the targets, and each drawn target is pulled by the scene and
         * lifted by the timeline.
         */
        private void moveSprites() {
            CharSprite hs = (CharSprite) hero.sprite;
            hs.x = heroBaseX - dir * Math.round(ThreadSpoolUltTimeline.heroRecoil(timer));
            hs.y = heroBaseY;
            heroMoved = true;

            // The lift is subtracted from y, so a positive lift raises the sprite.
            int lift = ThreadSpoolUltTimeline.targetLift(timer);
            boolean white = ThreadSpoolUltTimeline.targetWhiteFlash(timer);
            for (StrikeTargetInfo info : targets) {
                if (info.visualIndex < 0 || info.mob == null || info.mob.sprite == null) continue;
                CharSprite s = (CharSprite) info.mob.sprite;
                s.x = info.baseX + Math.round(scene.pullX(info.visualIndex, timer));
                s.y = info.baseY + Math.round(scene.pullY(info.visualIndex, timer)) - lift;
                info.spriteMoved = true;
                if (white) s.flash();
            }
        }

        /**
         * Puts back only the sprites this effect moved, clearing their flags so a second call does
         * nothing.
         */
        private void restoreSprites() {
            if (heroMoved && hero != null && hero.sprite != null) {
                hero.sprite.x = heroBaseX;
                hero.sprite.y = heroBaseY;
                heroMoved = false;
            }
            for (StrikeTargetInfo info : targets) {
                if (!info.spriteMoved) continue;
                info.spriteMoved = false;
                if (info.mob != null && info.mob.sprite != null) {
                    info.mob.sprite.x = info.baseX;
                    info.mob.sprite.y = info.baseY;
                }
            }
        }

        /**
         * The front buffer is cleared every frame. The back buffer is cleared only if it had
         * content, and it is uploaded whenever it is drawn now or was drawn before, so one blank
         * upload erases it after the back layer stops drawing.
         */
        private void redraw() {
            if (released) return;
            
            // 丝线顶端：镜头上沿再往上 2 像素（相对缓冲区坐标）
            float cordTop = (Camera.main != null ? Camera.main.scroll.y : oy) - 2f - oy;
            // Clamped to 0 so the thread top never lies above the buffer.
            if (cordTop < 0f) cordTop = 0f;

            frontPx.clear();
            if (backHadContent) backPx.clear();
            boolean backDrawn = scene.render(timer, frontPx, backPx, cordTop);

            upload(frontPx.pixels, frontTx);
            if (backDrawn || backHadContent) upload(backPx.pixels, backTx);
            backHadContent = backDrawn;

            if (Camera.main != null) {
                // 暗角与闪光层跟随镜头
                float sx = Camera.main.scroll.x - VIGNETTE_MARGIN;
                float sy = Camera.main.scroll.y - VIGNETTE_MARGIN;
                if (vigImg != null) {
                    vigImg.x = sx;
                    vigImg.y = sy;
                    vigImg.alpha(ThreadSpoolUltTimeline.vignette(timer));
                }
                float fa = ThreadSpoolUltTimeline.flashAlpha(timer);
                // Near-zero flash alpha hides the block entirely instead of drawing it almost
                // transparent.
                flashBlock.visible = fa > 0.004f;
                if (flashBlock.visible) {
                    flashBlock.x = sx;
                    flashBlock.y = sy;
                    flashBlock.size(Camera.main.width + VIGNETTE_MARGIN * 2, Camera.main.height + VIGNETTE_MARGIN * 2);
                    flashBlock.alpha(fa);
                }
            }
        }

        /**
         * Runs at most once: it drops the skip catcher, removes and destroys all three images, and
         * evicts the textures from the cache under this instance's keys.
         */
        private void release() {
            if (released) return;
            released = true;
            releaseSkipArea();
            for (com.watabou.noosa.Image img : new com.watabou.noosa.Image[]{frontImg, backImg, vigImg}) {
                if (img != null) { img.killAndErase(); img.destroy(); }
            }
            frontImg = backImg = vigImg = null;
            com.watabou.gltextures.TextureCache.remove(frontKey);
            com.watabou.gltextures.TextureCache.remove(backKey);
            com.watabou.gltextures.TextureCache.remove(vigKey);
            frontTx = backTx = vigTx = null;
        }

        /**
         * Covers removal from outside before end() runs: sprites are restored and textures freed
         * before the group itself is destroyed.
         */
        @Override
        public synchronized void destroy() {
            restoreSprites();
            release();
            super.destroy();
        }
    }

    /**
     * Moves the mob one tile toward the hero: first the direct, possibly diagonal, step; if that
     * is blocked and the step is diagonal, the two straight alternatives, keeping one only if it
     * is strictly closer than now. The logical position changes at once, while damage waits for
     * the push animation.
     */
    private boolean pullTargetOneTileCloser(Hero hero, Char mob) {
        if (hero == null || mob == null || !mob.isAlive() || mob.properties().contains(Char.Property.IMMOVABLE)) return false;
        int from = mob.pos;
        int to = hero.pos;
        int curDist = Dungeon.level.distance(from, to);
        // An adjacent or overlapping mob is never pulled.
        if (curDist <= 1) return false;

        int w = Dungeon.level.width();
        int mx = from % w;
        int my = from / w;
        int hx = to % w;
        int hy = to / w;
        int dx = hx - mx;
        int dy = hy - my;
        int stepX = Integer.signum(dx);
        int stepY = Integer.signum(dy);
        int bestPos = -1;

        // When the mob shares the hero's row or column one of the steps is 0, so this is a
        // straight step, and no alternative is tried if it is blocked.
        int directPos = mx + stepX + (my + stepY) * w;
        if (isPullCandidateValid(directPos, mob)) {
            bestPos = directPos;
        } else if (stepX != 0 && stepY != 0) {
            int candX = (mx + stepX) + (my * w);
            int candY = mx + ((my + stepY) * w);
            int bestDist = curDist;
            if (isPullCandidateValid(candX, mob)) {
                int d = Dungeon.level.distance(candX, to);
                if (d < bestDist) {
                    bestDist = d;
                    bestPos = candX;
                }
            }
            if (isPullCandidateValid(candY, mob)) {
                int d = Dungeon.level.distance(candY, to);
                // The second option replaces the first only if it is closer still, so the
                // straight-x step wins ties.
                if (d < bestDist) {
                    bestPos = candY;
                }
            }
        }

        if (bestPos == -1 || bestPos == from || bestPos == to) return false;

        final int finalPos = bestPos;
        final int oldPos = from;

        mob.pos = finalPos;
        // An open door the mob was standing in is told it has been left.
        if (Dungeon.level.map[oldPos] == Terrain.OPEN_DOOR) {
            Door.leave(oldPos);
        }
        // The new cell is registered and vision and fog are recomputed, because the moved creature
        // can change what the hero sees.
        Dungeon.level.occupyCell(mob);
        Dungeon.observe();
        GameScene.updateFog();
        com.watabou.noosa.Camera.main.shake(3.5f, 0.18f);

        Sample.INSTANCE.play("fpd/mp3/eiv/eiv_thread_tug.mp3", 1.0f, 0.92f);
        Sample.INSTANCE.play("fpd/mp3/eiv/eiv_thread_cast.mp3", 0.80f, 0.96f);

        if (mob.sprite != null && hero.sprite != null) {
            mob.sprite.showStatus(0xFF0000, Messages.get(this, "status_pull"));
            mob.sprite.bloodBurstA(hero.sprite.center(), 8);
            Splash.at(hero.sprite.center(), 0xD50000, 8);
        }

        ThreadRecallPyramidEffect.show(hero, mob, oldPos);

        // The mob's position is already updated; Pushing animates it from old to new, and the
        // callback snaps the sprite into place and deals 1 to 3 + level damage.
        Actor.add(new Pushing(mob, oldPos, finalPos, new com.watabou.utils.Callback() {
            @Override
            public void call() {
                if (mob.sprite != null) mob.sprite.place(finalPos);
                Splash.at(DungeonTilemap.raisedTileCenterToWorld(finalPos), 0x8E0000, 6);
                
                int pullDamage = Random.IntRange(1, 3 + level());
                mob.damage(pullDamage, hero);
                
                GLog.w(Messages.get(ThreadSpool.this, "pull_hit", mob.name(), pullDamage));
            }
        }));
        return true;
    }

    /**
     * A cell qualifies if it is inside the map, not solid, passable and empty of characters; large
     * creatures also need open space.
     */
    private boolean isPullCandidateValid(int cell, Char mob) {
        if (!Dungeon.level.insideMap(cell)) return false;
        if (Dungeon.level.solid[cell] || !Dungeon.level.passable[cell]) return false;
        if (Actor.findChar(cell) != null) return false;
        if (Char.hasProp(mob, Char.Property.LARGE) && !Dungeon.level.openSpace[cell]) return false;
        return true;
    }

    /**
     * Ranged hits and targets beyond reach 1 always land; adjacent melee uses the normal accuracy.
     */
    @Override
    public float accuracyFactor(Char owner, Char target) {
        if (isPerformingRangedAttack || (owner != null && target != null && Dungeon.level.distance(owner.pos, target.pos) > RCH)) {
            return Char.INFINITE_ACCURACY;
        }
        return super.accuracyFactor(owner, target);
    }

    /**
     * A ranged or out-of-reach hit adds 2 + level entangle intensity for 1 turn and 1 to 3 + level
     * bleed stacks lasting at least 5, and returns 0 so the throw deals no damage itself. A melee
     * hit does extra damage equal to the bleed stacks and passes the entangle intensity, not the
     * rolled damage, to super.proc.
     */
    @Override
    public int proc(Char attacker, Char defender, int damage) {
        if (attacker == null || defender == null || Dungeon.level == null) return super.proc(attacker, defender, damage);
        int dist = Dungeon.level.distance(attacker.pos, defender.pos);

        if (isPerformingRangedAttack || dist > RCH) {
            int intensityAdd = 2 + level();
            ThreadEntangle entangle = Buff.affect(defender, ThreadEntangle.class);
            entangle.add(intensityAdd, 1f);

            int bleedAdd = Random.IntRange(1, 3 + level());
            if (bleedAdd > 0) {
                BloomBleed bleed = Buff.affect(defender, BloomBleed.class);
                bleed.stacks += bleedAdd;
                // Duration is only raised to 5, never shortened, while stacks keep adding up.
                bleed.duration = Math.max(bleed.duration, 5f);
            }

            if (defender.sprite != null) {
                defender.sprite.showStatus(0xFF0000, Messages.get(this, "status_entangle"));
                defender.sprite.bloodBurstA(attacker.sprite.center(), 4);
            }
            GLog.w(Messages.get(this, "ranged_entangle", intensityAdd, bleedAdd, ammo, maxAmmo()));
            return 0;
        } else {
            ThreadEntangle entangle = defender.buff(ThreadEntangle.class);
            int entangleStacks = entangle != null ? entangle.intensity : 0;
            
            BloomBleed bloomBleed = defender.buff(BloomBleed.class);
            int bloomBleedStacks = bloomBleed != null ? bloomBleed.stacks : 0;
            
            // Bleed stacks are dealt as damage but not removed here, so later melee hits read the
            // same stacks again.
            if (bloomBleedStacks > 0) {
                defender.damage(bloomBleedStacks, bloomBleed != null ? bloomBleed : Bleeding.class);
                if (defender.sprite != null && attacker != null && attacker.sprite != null) {
                    defender.sprite.bloodBurstA(attacker.sprite.center(), bloomBleedStacks * 2);
                }
            }

            if (entangleStacks > 0 || bloomBleedStacks > 0) {
                if (bloomBleedStacks > 0) {
                    GLog.i(Messages.get(this, "melee_slash_bleed", defender.name(), entangleStacks, bloomBleedStacks));
                } else {
                    GLog.i(Messages.get(this, "melee_slash", defender.name(), entangleStacks));
                }
            }
            // The rolled damage is swapped for the entangle intensity: intensity 6 passes 6, and a
            // target with no entangle passes 0.
            return super.proc(attacker, defender, entangleStacks);
        }
    }

    /**
     * The missile sprite is made invisible and a red trail follows it instead.
     */
    @Override
    public void onRangedMissileSpawned(MissileSprite ms) {
        if (ms != null) {
            ms.visible = false;
            ms.alpha(0f);
        }
        RedThreadTrail.attach(ms);
    }

    /**
     * An entangled attacker's hit is intercepted for certain when entangle has 3 or more turns
     * left, otherwise with a 1 in 3 chance. On interception the attacker gains intensity/3 bleed
     * stacks (7 gives 2), takes damage equal to all its bleed stacks, and loses one turn of
     * entangle, which is removed at zero.
     */
    private boolean tryThreadIntercept(Hero hero, Char attacker) {
        if (attacker == null || hero == null) return false;
        ThreadEntangle entangle = attacker.buff(ThreadEntangle.class);
        if (entangle == null || entangle.duration <= 0f || entangle.intensity <= 0) return false;

        boolean intercepted = entangle.duration >= 3f || Random.Int(3) == 0;
        if (!intercepted) return false;

        int bonusBloomBleed = entangle.intensity / 3;
        if (bonusBloomBleed > 0) {
            BloomBleed bleed = Buff.affect(attacker, BloomBleed.class);
            bleed.stacks += bonusBloomBleed;
            bleed.duration = Math.max(bleed.duration, 5f);
        }

        BloomBleed currentBleed = attacker.buff(BloomBleed.class);
        int bloomBleedStacks = currentBleed != null ? currentBleed.stacks : 0;
        if (bloomBleedStacks > 0) {
            attacker.damage(bloomBleedStacks, hero);
            if (attacker.sprite != null && hero.sprite != null) {
                attacker.sprite.bloodBurstA(hero.sprite.center(), bloomBleedStacks * 2);
            }
        }

        entangle.duration -= 1f;
        if (entangle.duration <= 0f) entangle.detach();

        if (attacker.sprite != null) {
            attacker.sprite.showStatus(0x00FF00, Messages.get(this, "status_counter"));
        }
        GLog.w(Messages.get(this, "counter_hit", bloomBleedStacks));
        return true;
    }

    /**
     * Applies only while this weapon is equipped; a successful interception cancels all the
     * incoming damage.
     */
    @Override
    public int onHeroDefend(Hero hero, Char attacker, int damage) {
        if (hero == null || !isEquipped(hero)) return damage;
        return tryThreadIntercept(hero, attacker) ? 0 : damage;
    }

    /**
     * A dodge can still trigger the interception and its counter damage, with no damage to cancel.
     */
    @Override
    public void onHeroDodge(Hero hero, Char attacker) {
        if (hero == null || !isEquipped(hero)) return;
        tryThreadIntercept(hero, attacker);
    }

    /**
     * A crimson trail that follows a thrown missile: it emits while the missile is alive and
     * parented, then removes itself once the remaining trail nodes have faded.
     */
    public static class RedThreadTrail extends Group {
        private MissileSprite ms;
        private final TrailRenderer trail;

        public static void attach(MissileSprite ms) {
            if (ms == null || ms.parent == null) return;
            RedThreadTrail r = new RedThreadTrail(ms);
            // Added to the missile's parent rather than to the missile, so the trail outlives the
            // missile and can finish fading.
            ms.parent.add(r);
        }

        public RedThreadTrail(MissileSprite ms) {
            this.ms = ms;
            trail = new TrailRenderer()
                    .gradient(ColorGradient.BLEED_CRIMSON)
                    .width(4.2f, 0f)
                    .widthCurve(Easing.EASE_OUT_QUAD)
                    .lifetime(0.2f)
                    .blend(ParticleSpec.BlendMode.LIGHT)
                    .minDistance(1f)
                    .attachTo(ms);
            trail.emitting = true;
            trail.autoKill = false;
            add(trail);
        }

        @Override
        public void update() {
            super.update();
            boolean msAlive = ms != null && ms.alive && ms.parent != null;
            trail.emitting = msAlive;
            if (!msAlive && trail.nodesEmpty()) killAndErase();
        }
    }

    /**
     * The 0.70 s animation for a one-tile pull: five ribbons from hero to mob that tighten, dew
     * running along them, a cocoon that constricts around the mob, loose threads, drag marks from
     * the origin tile and a burst of petals. Every segment is four stacked quads from one pooled
     * batch.
     */
    public static class ThreadRecallPyramidEffect extends Group {
        private Hero hero;
        private Char mob;
        private int mobOriginPos;
        private float timer = 0f;
        private static final float DURATION = 0.70f;

        /**
         * Set per instance, so two pulls never animate identically.
         */
        private final float randomSeed = (float) (Math.random() * 100.0);
        private final float[] strandSeeds = new float[16];
        private final float[] cocoonAngles = new float[14];
        private final float[] cocoonSags = new float[14];
        private final float[] cocoonTensions = new float[14];
        /**
         * -1 until the ribbons snap taut at 0.18 s; afterwards it holds that time so the vibration
         * can decay from it.
         */
        private float snapTime = -1f;
        private boolean snapped = false;

        private final ArrayList<FxQuadBatch.FxQuad> bloomBlocks = new ArrayList<>();
        private final ArrayList<FxQuadBatch.FxQuad> haloBlocks = new ArrayList<>();
        private final ArrayList<FxQuadBatch.FxQuad> auraBlocks = new ArrayList<>();
        private final ArrayList<FxQuadBatch.FxQuad> coreBlocks = new ArrayList<>();

        private final PointF tmpFrom = new PointF();
        private final PointF tmpTo = new PointF();
        private final PointF tmpPtA = new PointF();
        private final PointF tmpPtB = new PointF();
        private final PointF tmpPrev = new PointF();
        private final PointF tmpCurr = new PointF();

        private FxQuadBatch fxQuadBatch;

        public static void show(Hero hero, Char mob, int mobOriginPos) {
            if (hero == null || hero.sprite == null || mob == null || mob.sprite == null || hero.sprite.parent == null) return;
            ThreadRecallPyramidEffect effect = new ThreadRecallPyramidEffect(hero, mob, mobOriginPos);
            hero.sprite.parent.add(effect);
        }

        public ThreadRecallPyramidEffect(Hero hero, Char mob, int mobOriginPos) {
            this.hero = hero;
            this.mob = mob;
            this.mobOriginPos = mobOriginPos;
            for (int i = 0; i < strandSeeds.length; i++) {
                strandSeeds[i] = (float) (Math.random() * Math.PI * 2.0);
            }
            for (int i = 0; i < cocoonAngles.length; i++) {
                cocoonAngles[i] = (float) ((Math.random() - 0.5) * Math.PI * 0.95);
                cocoonSags[i] = (float) (0.6 + Math.random() * 1.8);
                cocoonTensions[i] = (float) (0.4 + Math.random() * 0.6);
            }

            // 180 four-quad sets are reserved up front; drawSoftSilkSegment adds more when a frame
            // needs them.
            for (int k = 0; k < 180; k++) {
                addBlockSet();
            }
        }

        private FxQuadBatch fxBatch() {
            if (fxQuadBatch == null) {
                fxQuadBatch = new FxQuadBatch();
                add(fxQuadBatch);
            }
            return fxQuadBatch;
        }

        private void addBlockSet() {
            FxQuadBatch.FxQuad bLb = fxBatch().obtain();
            bloomBlocks.add(bLb);

            FxQuadBatch.FxQuad hLb = fxBatch().obtain();
            haloBlocks.add(hLb);
            
            FxQuadBatch.FxQuad aLb = fxBatch().obtain();
            auraBlocks.add(aLb);

            FxQuadBatch.FxQuad cLb = fxBatch().obtain();
            coreBlocks.add(cLb);
        }

        @Override
        public void update() {
            super.update();
            timer += Game.elapsed;
            // Ends after DURATION or as soon as either sprite is gone, so renderEffect always has
            // both sprites.
            if (timer >= DURATION || hero == null || mob == null || hero.sprite == null || mob.sprite == null) {
                killAndErase();
                return;
            }
            renderEffect();
        }

        private void renderEffect() {
            PointF hCenter = hero.sprite.center();
            if (hCenter == null || mob.sprite == null) return;
            PointF mCenter = mob.sprite.center();
            if (mCenter == null) return;

            PointF originWorld = DungeonTilemap.tileToWorld(mobOriginPos);
            // 原位置格子的中心
            float originX = originWorld.x + 8f;
            float originY = originWorld.y + 8f; 

            int lineIdx = 0;
            
            // Tension climbs linearly to 0.25 over 0.18 s, then follows a power-2.2 curve to 1 at
            // 0.42 s: at 0.30 s it is 0.25 + 0.5^2.2 x 0.75 ≈ 0.41.
            float tension = timer < 0.18f ?
                    (timer / 0.18f) * 0.25f
                    : Math.min(1f, 0.25f + (float) Math.pow((timer - 0.18f) / 0.24f, 2.2f) * 0.75f);

            if (!snapped && timer >= 0.18f) {
                snapped = true;
                snapTime = timer;
            }
            // Zero until the snap, then the seconds since it, which drives the damped vibration in
            // drawPhysicalSilkCable.
            float vibDt = snapped ? Math.max(0f, timer - snapTime) : 0f;

            // --- 1. 绘制 5 道逐渐收紧的平行丝线 ---
            int ribbonCount = 5;
            for (int r = 0; r < ribbonCount; r++) {
                float strandSeed = strandSeeds[r];
                
                // The five ribbons are offset -3, -1.5, 0, 1.5 and 3 px at zero tension, squeezing
                // to 40% of that at full tension; the hero end uses only 40% of each offset, so
                // they fan out toward the mob.
                float strandSpacing = (r - (ribbonCount - 1) * 0.5f) * 1.5f * (1.0f - tension * 0.60f);
                
                float hx = hCenter.x;
                float hy = hCenter.y + strandSpacing * 0.4f;
                float mx = mCenter.x;
                float my = mCenter.y + strandSpacing;

                // Ribbons grow from the hero to the mob over the first 0.15 s.
                float extend = Math.min(1.0f, timer / 0.15f);
                float curToX = hx + (mx - hx) * extend;
                float curToY = hy + (my - hy) * extend;

                tmpFrom.set(hx, hy);
                tmpTo.set(curToX, curToY);

                // Ribbons hold full alpha until 0.54 s, then fade to 0 by 0.70 s, the end of the
                // effect.
                float ribbonAlpha = timer < 0.54f ? 1.0f : Math.max(0, 1.0f - (timer - 0.54f) / 0.16f);
                
                float sagAmount = (5.5f + (r % 3) * 2.2f) * (1.0f - tension * 0.92f);

                lineIdx = drawPhysicalSilkCable(tmpFrom, tmpTo, sagAmount, strandSeed, lineIdx, ribbonAlpha, tension, r, vibDt);

                // --- 2. 沿丝线移动的发光露珠 ---
                if (timer >= 0.12f && timer <= 0.54f) {
                    float dewSpeed = 2.6f;
                    // dewT runs from 1 at the hero end to 0 at the mob end, 2.6 times a second,
                    // staggered by 0.2 per ribbon, so the beads travel toward the mob and roughly
                    // follow the ribbon's sag.
                    float dewT = 1.0f - ((timer * dewSpeed + r * 0.2f) % 1.0f);
                    float px = mx + (hx - mx) * dewT;
                    float py = my + (hy - my) * dewT + (float) Math.sin(dewT * Math.PI) * sagAmount * 0.8f;
                    tmpPtA.set(px, py);
                    tmpPtB.set(px + (hx - mx) * 0.05f, py + (hy - my) * 0.05f);
                    lineIdx = drawSoftSilkSegment(tmpPtA, tmpPtB, lineIdx, ribbonAlpha * 0.95f, 1.2f, 0xFFFFFF, 0xFF8A80);
                }
            }

            // --- 3. 包缠目标的丝茧，随时间收紧半径 ---
            float baseW = Math.max(7.5f, mob.sprite.width() * 0.48f);
            float baseH = baseW * 1.35f;
            
            float cocoonAlpha = timer < 0.50f ? 1.0f : Math.max(0, 1.0f - (timer - 0.50f) / 0.20f);
            
            // Constriction runs from 0.44 s to 0.60 s, shrinking the cocoon radii to 40% and its
            // sag to 30%.
            float constrictProgress = timer < 0.44f ? 0f : Math.min(1f, (timer - 0.44f) / 0.16f);
            float currentRadScale = 1.0f - (constrictProgress * 0.60f);
            float wRad = baseW * currentRadScale;
            float hRad = baseH * currentRadScale;

            for (int i = 0; i < cocoonAngles.length; i++) {
                float ang = cocoonAngles[i];
                float sag = cocoonSags[i] * (1.0f - (constrictProgress * 0.70f));
                float ten = cocoonTensions[i];
                // Filaments are stacked vertically 1.1 px apart around the mob center, from -7.7
                // px for the first to 6.6 px for the last.
                float tOff = (i - (cocoonAngles.length / 2)) * 1.1f;

                float p1X = mCenter.x - (float) Math.cos(ang) * wRad;
                float p1Y = mCenter.y + tOff - (float) Math.sin(ang) * hRad * 0.45f;

                float p2X = mCenter.x + (float) Math.cos(ang) * wRad;
                float p2Y = mCenter.y + tOff + (float) Math.sin(ang) * hRad * 0.45f;

                // The sag breathes by ±15% over time, with a different phase per filament.
                float breathSag = sag * (1.0f + 0.15f * (float) Math.sin(Game.timeTotal * 10f + i + randomSeed));

                tmpPtA.set(p1X, p1Y);
                tmpPtB.set(p2X, p2Y);
                lineIdx = drawSaggingFilament(tmpPtA, tmpPtB, breathSag, i, lineIdx, cocoonAlpha * (0.65f + ten * 0.35f), 0.55f + ten * 0.25f);
            }

            // --- 4. 随风飘动的散开线头 ---
            for (int f = 0; f < 6; f++) {
                // Six loose ends are evenly spaced around the cocoon and sway independently in x
                // and y.
                float attachAngle = (float) (f * Math.PI * 2.0 / 6.0 + randomSeed * 0.1f);
                float rootX = mCenter.x + (float) Math.cos(attachAngle) * wRad * 0.85f;
                float rootY = mCenter.y + (float) Math.sin(attachAngle) * hRad * 0.45f;
                float looseLen = 7.0f + (f % 3) * 3.5f;
                float windX = (float) Math.sin(Game.timeTotal * 14f + f * 1.6f + randomSeed) * 3.2f;
                float windY = looseLen + (float) Math.cos(Game.timeTotal * 11f + f * 1.4f) * 1.5f;

                tmpPtA.set(rootX, rootY);
                tmpPtB.set(rootX + windX, rootY + windY);
                lineIdx = drawSaggingFilament(tmpPtA, tmpPtB, 1.8f, f + 10, lineIdx, cocoonAlpha * 0.65f, 0.42f);
            }

            // --- 5. 从原位置拖向目标的拖痕 ---
            if (timer >= 0.16f) {
                // The drag marks start at 0.16 s and reach the mob's current center by 0.52 s.
                float dragProgress = Math.min(1.0f, (timer - 0.16f) / 0.36f);
                float curTailX = originX + (mCenter.x - originX) * dragProgress;
                float curTailY = originY + (mCenter.y - originY) * dragProgress;
                
                // Drag alpha grows with progress before 0.54 s, then fades linearly to 0 by 0.70
                // s.
                float dragAlpha = timer < 0.54f ? 0.75f * dragProgress : Math.max(0, 1.0f - (timer - 0.54f) / 0.16f);

                float dx = mCenter.x - originX;
                float dy = mCenter.y - originY;
                float dLen = (float) Math.hypot(dx, dy);

                // Under 1 px of travel the normal direction cannot be computed, so no drag marks
                // are drawn.
                if (dLen > 1f) {
                    float nx = -dy / dLen;
                    float ny = dx / dLen;

                    // Five parallel marks 1.3 px apart; the outer ones are dimmer (0.6 at the
                    // center, then 0.5, then 0.4).
                    for (int s = -2; s <= 2; s++) {
                        float off = s * 1.3f;
                        float waveSway = (float) Math.sin(timer * 18f + s * 1.5f + randomSeed) * 0.8f;

                        tmpPtA.set(originX + nx * off, originY + ny * off);
                        tmpPtB.set(curTailX + nx * off + waveSway, curTailY + ny * off);
                        lineIdx = drawSoftSilkSegment(tmpPtA, tmpPtB, lineIdx, dragAlpha * (0.60f - Math.abs(s) * 0.10f), 0.45f, 0xFF8A80, 0xB71C1C);
                    }
                }
            }

            // --- 6. 爆出一簇红色花瓣 ---
            if (timer >= 0.48f) {
                // Petals start at 0.48 s; blossomT reaches 1 at the 0.70 s end, and alpha falls as
                // (1 - t) squared.
                float blossomT = (timer - 0.48f) / 0.22f;
                float easeBlossom = (float) Math.sin(blossomT * Math.PI * 0.5);
                float petalAlpha = (1.0f - blossomT) * (1.0f - blossomT);

                int petalCount = 10;
                for (int p = 0; p < petalCount; p++) {
                    float baseAng = (float) (p * Math.PI * 2.0 / petalCount + randomSeed * 0.05f);
                    float driftDist = 3.0f + easeBlossom * 15.0f;
                    float floatUp = -easeBlossom * 6.0f;
                    float curl = (float) Math.sin(blossomT * 8.0f + p) * 2.5f;

                    float p1X = mCenter.x + (float) Math.cos(baseAng) * (driftDist * 0.4f);
                    float p1Y = mCenter.y + (float) Math.sin(baseAng) * (driftDist * 0.4f * 0.7f);
                    float p2X = mCenter.x + (float) Math.cos(baseAng) * driftDist + curl;
                    float p2Y = mCenter.y + (float) Math.sin(baseAng) * (driftDist * 0.7f) + floatUp;

                    tmpPtA.set(p1X, p1Y);
                    tmpPtB.set(p2X, p2Y);
                    lineIdx = drawSoftSilkSegment(tmpPtA, tmpPtB, lineIdx, petalAlpha * 0.90f, 0.50f, 0xFFCDD2, 0xFF1744);
                }
            }

            hideBlocksFrom(lineIdx);
        }

        /**
         * Hides every pooled slot from fromIndex on, so only segments written this frame stay
         * visible.
         */
        private void hideBlocksFrom(int fromIndex) {
            for (int k = fromIndex; k < bloomBlocks.size(); k++) {
                FxQuadBatch.FxQuad bloomQuad = bloomBlocks.get(k);
                FxQuadBatch.FxQuad haloQuad = haloBlocks.get(k);
                FxQuadBatch.FxQuad auraQuad = auraBlocks.get(k);
                FxQuadBatch.FxQuad coreQuad = coreBlocks.get(k);

                coreQuad.visible = false;
                auraQuad.visible = false;
                haloQuad.visible = false;
                bloomQuad.visible = false;
            }
        }

        /**
         * Draws one ribbon as 11 sub-segments, each with a parabolic sag 4t(1 - t) that peaks at
         * the midpoint, a two-frequency wind ripple that weakens as tension rises, and an idle
         * sideways offset. Once tension passes 0.25 it adds an elastic vibration that decays as
         * exp(-4.5 x vibDt): after 0.2 s its amplitude is about 2.4 x 0.41 ≈ 0.98 px.
         */
        private int drawPhysicalSilkCable(PointF from, PointF to, float sagAmount, float seed, int lineIdx, float alphaMult, float tension, int cableIdx, float vibDt) {
            float dx = to.x - from.x;
            float dy = to.y - from.y;
            float dist = (float) Math.hypot(dx, dy);
            // Ribbons shorter than half a pixel are not drawn, which also avoids dividing by a
            // near-zero length.
            if (dist < 0.5f) return lineIdx;

            float nx = -dy / dist;
            float ny = dx / dist;

            int subSegs = 11;
            tmpPrev.set(from.x, from.y);

            float dampA = 2.4f * (float) Math.exp(-4.5f * vibDt);
            float vibPhase = cableIdx * 0.9f + seed * 0.1f;
            float elasticVibe = tension > 0.25f ? dampA * (float) Math.sin(42.0f * vibDt + vibPhase) : 0f;
            
            float idleOffsetX = (float) Math.sin(seed * 1.37f) * 1.8f * (1.0f - tension * 0.90f);

            for (int s = 1; s <= subSegs; s++) {
                float t = s / (float) subSegs;

                float sagEnv = 4f * t * (1f - t);
                float sagY = sagEnv * sagAmount;

                float windLow = (float) Math.sin(t * 6.5f - Game.timeTotal * 5.0f + seed) * 1.0f;
                float windHigh = (float) Math.sin(t * 18.0f - Game.timeTotal * 14.0f + seed * 2.1f) * 0.35f;
                float windWave = (windLow + windHigh) * (1.0f - tension * 0.82f);

                float cx = from.x + dx * t + nx * (windWave + idleOffsetX + elasticVibe * sagEnv);
                float cy = from.y + dy * t + ny * windWave + sagY;
                tmpCurr.set(cx, cy);

                float widthEnv = 0.62f + 0.28f * (float) Math.sin(t * Math.PI);
                float pulseFreq = 14.0f + tension * 18.0f;
                float pulse = 0.92f + 0.08f * (float) Math.sin(Game.timeTotal * pulseFreq + t * 5.0f + cableIdx);

                int coreCol = (cableIdx % 2 == 0) ? 0xFFCDD2 : 0xFF8A80;
                // Width rises with tension and is widest mid-ribbon: at full tension and t = 0.5
                // it is 0.9 x 0.9 = 0.81.
                float finalW = (0.68f + tension * 0.22f) * widthEnv;

                lineIdx = drawSoftSilkSegment(tmpPrev, tmpCurr, lineIdx, alphaMult * pulse, finalW, coreCol, 0xD50000);
                tmpPrev.set(cx, cy);
            }
            return lineIdx;
        }

        /**
         * Draws a filament as 6 sagging sub-segments with a small sideways tremor; the tremor
         * shrinks as sag grows and is gone once sag reaches about 3.3.
         */
        private int drawSaggingFilament(PointF from, PointF to, float sag, int seedIdx, int lineIdx, float alphaMult, float widthMult) {
            float dx = to.x - from.x;
            float dy = to.y - from.y;
            float dist = (float) Math.hypot(dx, dy);
            if (dist < 0.4f) return lineIdx;

            float nx = -dy / dist;
            float ny = dx / dist;

            int subSegs = 6;
            tmpPrev.set(from.x, from.y);
            float tremFreq = 8.0f + (seedIdx % 5) * 2.2f;
            float tremAmp = 0.55f * (1.0f - Math.min(1f, sag * 0.30f));

            for (int s = 1; s <= subSegs; s++) {
                float t = s / (float) subSegs;
                float sagEnv = 4f * t * (1f - t);
                float tremor = (float) Math.sin(Game.timeTotal * tremFreq + t * 5.0f + seedIdx * 1.7f) * tremAmp;

                float cx = from.x + dx * t + nx * tremor;
                float cy = from.y + dy * t + sagEnv * sag;
                tmpCurr.set(cx, cy);

                lineIdx = drawSoftSilkSegment(tmpPrev, tmpCurr, lineIdx, alphaMult, widthMult, 0xFFCDD2, 0xD50000);
                tmpPrev.set(cx, cy);
            }
            return lineIdx;
        }

        /**
         * Draws one segment as four stacked quads (wide faint bloom, halo, aura, thin bright
         * core), each stretched 0.6 px past both ends so consecutive segments overlap without
         * gaps. It returns the next free slot index, which the caller threads through every draw
         * call in the frame.
         */
        private int drawSoftSilkSegment(PointF pA, PointF pB, int lineIdx, float alphaMult, float widthMult, int coreCol, int bodyCol) {
            float dx = pB.x - pA.x;
            float dy = pB.y - pA.y;
            float dist = (float) Math.hypot(dx, dy);
            if (dist < 0.05f) return lineIdx;

            float angle = (float) (Math.atan2(dy, dx) * 180.0 / Math.PI);
            float overlap = 0.60f;
            float drawLen = dist + overlap * 2f;
            float ox = (dx / dist) * overlap;
            float oy = (dy / dist) * overlap;

            while (lineIdx >= bloomBlocks.size()) addBlockSet();
            FxQuadBatch.FxQuad bLb = bloomBlocks.get(lineIdx);
            FxQuadBatch.FxQuad hLb = haloBlocks.get(lineIdx);
            FxQuadBatch.FxQuad aLb = auraBlocks.get(lineIdx);
            FxQuadBatch.FxQuad cLb = coreBlocks.get(lineIdx);

            // A minimum width of 0.12 keeps very thin requests visible.
            float w = Math.max(0.12f, widthMult);

            bLb.size(drawLen, 1.10f * w);
            bLb.x = pA.x - ox;
            bLb.y = pA.y - oy;
            bLb.angle = angle;
            bLb.tint(bodyCol, 0.55f);
            bLb.alpha(0.22f * alphaMult);
            bLb.visible = true;

            hLb.size(drawLen, 0.68f * w);
            hLb.x = pA.x - ox;
            hLb.y = pA.y - oy;
            hLb.angle = angle;
            hLb.tint(bodyCol, 0.96f);
            hLb.alpha(0.96f * alphaMult);
            hLb.visible = true;

            aLb.size(drawLen, 0.30f * w);
            aLb.x = pA.x - ox;
            aLb.y = pA.y - oy;
            aLb.angle = angle;
            aLb.tint(0xFF8A80, 0.98f);
            aLb.alpha(0.95f * alphaMult);
            aLb.visible = true;

            cLb.size(drawLen, 0.11f * w);
            cLb.x = pA.x - ox;
            cLb.y = pA.y - oy;
            cLb.angle = angle;
            cLb.hardlight(coreCol);
            cLb.alpha(1.00f * alphaMult);
            cLb.visible = true;

            lineIdx++;
            return lineIdx;
        }
    }
}
