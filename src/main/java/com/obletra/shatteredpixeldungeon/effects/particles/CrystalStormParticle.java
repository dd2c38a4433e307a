/*
 * Builds a crystal effect from four pooled Image particles that share one 7×7 frame film cut from
 * the specks sheet. FACTORY snaps each emit point to the centre of its 16-pixel cell and stacks a
 * soft floor glow there, one or two spinning shards, and sometimes a mist puff or a spike.
 * BURST_FACTORY throws single shards outward from the exact point. Every reset call revives a
 * recycled particle and picks a random lifespan; every update counts that down by frame time,
 * shapes alpha and scale from the fraction left, and kills the particle at zero.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.glwrap.Blending;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;

public class CrystalStormParticle {
    /**
     * Shards and spikes pick from this palette uniformly, indexing by the array length, so entries
     * can be added or removed freely.
     */
    public static final int[] HALLOW_CRYSTAL_COLORS = {
            0x00E5FF, 0x33CCFF, 0xFF33AA, 0xFF66CC, 0xAA44FF, 0xC678FF, 0xFFFFFF
    };
    private static TextureFilm specksFilm;

    /**
     * Created on first use and then shared by every constructor and reset below, so all crystal
     * sprites cut their frames from one film.
     */
    private static TextureFilm getFilm() {
        if (specksFilm == null) {
            specksFilm = new TextureFilm("effects/specks.png", 7, 7);
        }
        return specksFilm;
    }

    public static final Emitter.Factory FACTORY = new Emitter.Factory() {
        @Override
        public void emit(Emitter emitter, int index, float x, float y) {
            // Snapping to the 16-pixel cell centre puts every part of one emission on the same
            // spot: x = 37, y = 20 gives cell (2, 1) and centre (40, 24). The cast truncates, so
            // negative coordinates round toward zero rather than down.
            float size = 16f;
            int cellX = (int) (x / size);
            int cellY = (int) (y / size);
            float centerX = cellX * size + size * 0.5f;
            float centerY = cellY * size + size * 0.5f;

            CrystalFloor floor = (CrystalFloor) emitter.recycle(CrystalFloor.class);
            floor.reset(centerX, centerY);

            // The first shard is always made and a second follows with chance 0.6, so each cell
            // gets one or two shards.
            CrystalShard shard = (CrystalShard) emitter.recycle(CrystalShard.class);
            shard.reset(centerX, centerY);
            if (Random.Float() < 0.6f) {
                shard = (CrystalShard) emitter.recycle(CrystalShard.class);
                shard.reset(centerX, centerY);
            }

            // A single roll picks at most one extra: below 0.35 a mist (35%), from 0.35 up to 0.55
            // a spike (20%), otherwise nothing (45%).
            float roll = Random.Float();
            if (roll < 0.35f) {
                CrystalMist mist = (CrystalMist) emitter.recycle(CrystalMist.class);
                mist.reset(centerX, centerY);
            } else if (roll < 0.55f) {
                CrystalSpike spike = (CrystalSpike) emitter.recycle(CrystalSpike.class);
                spike.reset(centerX, centerY);
            }
        }

        @Override
        public boolean lightMode() {
            // Normal blending for the emitter; shards and spikes switch to additive blending
            // themselves in draw.
            return false;
        }
    };
    public static final Emitter.Factory BURST_FACTORY = new Emitter.Factory() {
        @Override
        public void emit(Emitter emitter, int index, float x, float y) {
            CrystalShard shard = (CrystalShard) emitter.recycle(CrystalShard.class);
            shard.resetBurst(x, y);
        }

        @Override
        public boolean lightMode() {
            // Burst shards ask the emitter for light (additive) blending.
            return true;
        }
    };

    /**
     * Flat glow under the cell, scaled to a little over twice its frame size and held still; it
     * only fades in and out and pulses.
     */
    public static class CrystalFloor extends Image {
        private float lifespan;
        private float left;
        private float baseScale;

        public CrystalFloor() {
            texture("effects/specks.png");
            frame(getFilm().get(7));
            origin.set(3.5f, 3.5f);
        }

        public void reset(float centerX, float centerY) {
            revive();
            x = centerX - origin.x;
            y = centerY - origin.y;
            lifespan = left = Random.Float(0.55f, 0.75f);
            baseScale = Random.Float(2.15f, 2.25f);
            scale.set(baseScale);
            int floorColor = (Random.Int(2) == 0) ? 0x3DB8FF : 0x5599FF;
            hardlight(floorColor);
            // Zeroing speed and acceleration and starting at alpha 0 keeps motion or opacity from
            // an earlier use of a recycled instance from carrying over.
            speed.set(0, 0);
            acc.set(0, 0);
            am = 0f;
        }

        @Override
        public void update() {
            super.update();
            left -= Game.elapsed;
            if (left <= 0f) {
                kill();
                return;
            }
            // p runs from 1 at spawn to 0 at death, so sin(p·π) is 0 at both ends and peaks at
            // alpha 0.24 halfway; the scale pulse adds ±4% around baseScale.
            float p = left / lifespan;
            am = (float) Math.sin(p * Math.PI) * 0.24f;
            float pulse = 1f + 0.04f * (float) Math.sin(left * 4.5f);
            scale.set(baseScale * pulse);
        }
    }

    /**
     * Spinning shard with two motion modes; isBurst records which reset ran so update uses the
     * matching fade curve.
     */
    public static class CrystalShard extends Image {
        private float lifespan;
        private float left;
        private float targetScale;
        private boolean isBurst;

        public CrystalShard() {
            texture("effects/specks.png");
            origin.set(3.5f, 3.5f);
        }

        public void reset(float centerX, float centerY) {
            revive();
            isBurst = false;
            // Frame 8 with chance 1/3, frame 2 otherwise.
            int frameType = (Random.Int(3) == 0) ? 8 : 2;
            frame(getFilm().get(frameType));

            int color = HALLOW_CRYSTAL_COLORS[Random.Int(HALLOW_CRYSTAL_COLORS.length)];
            hardlight(color);

            // This local angle, in radians, shadows the rotation field. It places the shard 1 to 6
            // pixels from the centre and sets its travel direction below. this.angle is the
            // sprite's spin in degrees.
            float angle = Random.Float(6.283185f);
            float dist = Random.Float(1f, 6f);
            x = centerX + (float) Math.cos(angle) * dist - origin.x;
            y = centerY + (float) Math.sin(angle) * dist - origin.y;
            lifespan = left = Random.Float(0.45f, 0.7f);
            targetScale = Random.Float(0.85f, 1.35f);
            scale.set(targetScale * 0.3f);
            this.angle = Random.Float(360f);
            angularSpeed = Random.Float(450, 850) * (Random.Int(2) == 0 ? 1 : -1);

            // The velocity is perpendicular to the offset direction, so shards swirl around the
            // centre in the sense chosen by dir, plus an extra 6 to 14 upward (negative y).
            float swirlSpeed = Random.Float(16f, 30f);
            int dir = (Random.Int(2) == 0) ? 1 : -1;
            speed.set((float) -dir * (float) Math.sin(angle) * swirlSpeed,
                    (float) dir * (float) Math.cos(angle) * swirlSpeed - Random.Float(6f, 14f));
            // Acceleration opposes the start velocity, so horizontal speed would reach zero after
            // about 1.1 s and vertical after 2 s. Both are longer than any shard lives, so shards
            // slow but never reverse.
            acc.set(-speed.x * 0.9f, -speed.y * 0.5f);
            am = 0f;
        }

        public void resetBurst(float x, float y) {
            revive();
            isBurst = true;
            int frameType = (Random.Int(2) == 0) ? 2 : 1;
            frame(getFilm().get(frameType));

            int color = HALLOW_CRYSTAL_COLORS[Random.Int(HALLOW_CRYSTAL_COLORS.length)];
            hardlight(color);

            this.x = x - origin.x;
            this.y = y - origin.y;
            lifespan = left = Random.Float(0.35f, 0.55f);
            targetScale = Random.Float(0.9f, 1.4f);
            scale.set(targetScale);
            angle = Random.Float(360f);
            angularSpeed = Random.Float(600, 1000) * (Random.Int(2) == 0 ? 1 : -1);
            // Burst shards start opaque at full size and fly 40 to 75 px/s in a random direction.
            // The acceleration removes 1.5 times the start speed per second and adds 30 downward,
            // so they brake and sag.
            speed.polar(Random.Float(6.283185f), Random.Float(40f, 75f));
            acc.set(-speed.x * 1.5f, -speed.y * 1.5f + 30f);
            am = 1f;
        }

        @Override
        public void update() {
            super.update();
            left -= Game.elapsed;
            if (left <= 0f) {
                kill();
                return;
            }
            // p is the remaining fraction, 1 to 0, and progress its complement.
            float p = left / lifespan;
            float progress = 1f - p;

            // Burst shards fade linearly and shrink to 40% of targetScale.
            if (isBurst) {
                am = p;
                scale.set(targetScale * (0.4f + 0.6f * p));
            } else {
                // Swirl shards grow from nothing to targetScale and fade in over the first
                // quarter; at progress 0.1 both scale and alpha are at 40%. After that they shrink
                // toward 30% of targetScale while alpha follows p.
                if (progress < 0.25f) {
                    scale.set(targetScale * (progress / 0.25f));
                    am = progress / 0.25f;
                } else {
                    scale.set(targetScale * (0.3f + 0.7f * p));
                    am = p;
                }
            }
        }

        @Override
        public void draw() {
            // Additive blending is switched on only for this sprite and set back to normal, so
            // sprites drawn after it are not blended additively.
            Blending.setLightMode();
            super.draw();
            Blending.setNormalMode();
        }
    }

    /**
     * Faint puff that drifts up 4 to 8 px/s, its sideways drift braking, and that grows while it
     * fades.
     */
    public static class CrystalMist extends Image {
        private float lifespan;
        private float left;
        private float baseScale;

        public CrystalMist() {
            texture("effects/specks.png");
            frame(getFilm().get(13));
            origin.set(3.5f, 3.5f);
        }

        public void reset(float centerX, float centerY) {
            revive();
            x = centerX + Random.Float(-3f, 3f) - origin.x;
            y = centerY + Random.Float(-3f, 3f) - origin.y;
            lifespan = left = Random.Float(0.7f, 1.1f);
            baseScale = Random.Float(1.1f, 1.6f);
            scale.set(baseScale * 0.7f);
            int mistColor = (Random.Int(2) == 0) ? 0x66DDFF : 0xFF88EE;
            hardlight(mistColor);
            speed.set(Random.Float(-4f, 4f), Random.Float(-8f, -4f));
            acc.set(-speed.x * 0.5f, 0f);
            angle = Random.Float(360f);
            angularSpeed = Random.Float(-45f, 45f);
            am = 0f;
        }

        @Override
        public void update() {
            super.update();
            left -= Game.elapsed;
            if (left <= 0f) {
                kill();
                return;
            }
            float p = left / lifespan;
            // Alpha peaks at 0.28 halfway through life; scale grows from baseScale at spawn to 1.4
            // times it at death.
            am = (float) Math.sin(p * Math.PI) * 0.28f;
            scale.set(baseScale * (1.4f - 0.4f * p));
        }
    }

    /**
     * Stationary glinting spike, tilted up to 20° either way and drawn additively.
     */
    public static class CrystalSpike extends Image {
        private float lifespan;
        private float left;
        private float baseScale;

        public CrystalSpike() {
            texture("effects/specks.png");
            frame(getFilm().get(2));
            origin.set(3.5f, 3.5f);
        }

        public void reset(float centerX, float centerY) {
            revive();
            float offsetX = Random.Float(-5f, 5f);
            float offsetY = Random.Float(-5f, 5f);
            x = centerX + offsetX - origin.x;
            y = centerY + offsetY - origin.y;
            lifespan = left = Random.Float(0.6f, 0.9f);
            baseScale = Random.Float(0.7f, 1.0f);
            scale.set(baseScale * 0.5f);
            int spikeColor = HALLOW_CRYSTAL_COLORS[Random.Int(HALLOW_CRYSTAL_COLORS.length)];
            hardlight(spikeColor);
            speed.set(0, 0);
            acc.set(0, 0);
            angle = Random.Float(-20f, 20f);
            angularSpeed = 0f;
            am = 0f;
        }

        @Override
        public void update() {
            super.update();
            left -= Game.elapsed;
            if (left <= 0f) {
                kill();
                return;
            }
            float p = left / lifespan;
            // Alpha peaks at 0.45 halfway through life; scale wobbles ±10% on a sine of the time
            // left.
            am = (float) Math.sin(p * Math.PI) * 0.45f;
            scale.set(baseScale * (1f + 0.1f * (float) Math.sin(left * 6f)));
        }

        @Override
        public void draw() {
            Blending.setLightMode();
            super.draw();
            Blending.setNormalMode();
        }
    }
}
