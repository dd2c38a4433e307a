/*
 * Two leaf effects. LeafParticle is a shrinking pixel tossed upward that falls under constant
 * gravity, coloured by its factory from either a fixed green range or the current level's colour
 * pair. FallingLeaf moves itself in update: a steady glide away from the emitter's centre, a
 * cosine sway, a lift factor on the fall, a clamped tilt with tumbling, and a fade over the last
 * fifth of its life. Its factories pick the side either from where the leaf spawns, or fix it left
 * or right, optionally recolouring in cherry tones.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.watabou.noosa.Game;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.ColorMath;
import com.watabou.utils.Random;

public class LeafParticle extends PixelParticle.Shrinking {

    public static int color1;
    public static int color2;

	public static final Emitter.Factory GENERAL = new Emitter.Factory() {
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
            LeafParticle p = (LeafParticle)emitter.recycle( LeafParticle.class );
            // The colour is set before reset, and reset never touches colour, so the tint persists
            // for this life.
            p.color(ColorMath.random(0x004400, 0x88CC44));
            p.reset(x, y);
        }
	};

    public static final Emitter.Factory LEVEL_SPECIFIC = new Emitter.Factory() {
        @Override
        public void emit( Emitter emitter, int index, float x, float y ) {
            LeafParticle p = (LeafParticle)emitter.recycle( LeafParticle.class );
            // Reads the colour pair from the current level, so Dungeon.level must be set whenever
            // this factory emits.
            p.color(ColorMath.random(Dungeon.level.color1, Dungeon.level.color2));
            p.reset(x, y);
        }
    };

	public LeafParticle() {
		super();

		// Fixed for every leaf; reset copies it into left.
		lifespan = 1.2f;

		// With the upward start of 20 px/s in reset, 25 px/s² of gravity makes the leaf peak after
		// 0.8 s and fall for the remaining 0.4 s.
		acc.set( 0, +25 );

	}

	public void reset( float x, float y ) {
		revive();

		this.x = x;
		this.y = y;

		// Sideways ±8 px/s with a fixed upward launch.
		speed.set( Random.Float( -8, +8 ), -20 );

		left = lifespan;

		size = Random.Float( 2, 3 );
	}

    // Падающий листочек: качание и вращение при падении.
    public static class FallingLeaf extends PixelParticle {

        public static final Emitter.Factory FACTORY = new Emitter.Factory() {
            @Override
            public void emit(Emitter emitter, int index, float x, float y) {
                // Сторона относительно центра эмиттера:
                // листья с левой половины летят влево, с правой — вправо.
                float mid = emitter.x + emitter.width * 0.5f;
                float dir = (x >= mid) ? 1f : -1f;
                ((FallingLeaf) emitter.recycle(FallingLeaf.class)).reset(x, y, dir);
            }
        };

        public static final Emitter.Factory FACTORY_LEFT = new Emitter.Factory() {
            @Override
            public void emit(Emitter emitter, int index, float x, float y) {
                ((FallingLeaf) emitter.recycle(FallingLeaf.class)).reset(x, y, -1f);
            }
        };

        public static final Emitter.Factory FACTORY_RIGHT = new Emitter.Factory() {
            @Override
            public void emit(Emitter emitter, int index, float x, float y) {
                ((FallingLeaf) emitter.recycle(FallingLeaf.class)).reset(x, y, +1f);
            }
        };

        public static final Emitter.Factory FACTORY_CHERRY_LEFT = new Emitter.Factory() {
            @Override
            public void emit(Emitter emitter, int index, float x, float y) {
                FallingLeaf p = (FallingLeaf)emitter.recycle(FallingLeaf.class);
                p.reset(x, y, -1f);
                // Must run after reset, because reset assigns a random green that would otherwise
                // replace the cherry tint.
                int[] cherryColors = {
                    0xF8A5B5, // розовый
                    0xFFAEC9, // светло-розовый
                    0xFCC8D1, // бледно-розовый
                    0xFFE4E1, // почти белый
                    0xE6738A, // тёмно-розовый
                    0x6BB82D  // зелёный
                };
                p.color(cherryColors[Random.Int(cherryColors.length)]);
            }
        };

        public static final Emitter.Factory FACTORY_CHERRY_RIGHT = new Emitter.Factory() {
            @Override
            public void emit(Emitter emitter, int index, float x, float y) {
                FallingLeaf p = (FallingLeaf)emitter.recycle(FallingLeaf.class);
                p.reset(x, y, +1f);
                int[] cherryColors = {
                    0xF8A5B5, 0xFFAEC9, 0xFCC8D1,
                    0xFFE4E1, 0xE6738A, 0x6BB82D
                };
                p.color(cherryColors[Random.Int(cherryColors.length)]);
            }
        };

        private float swayFreq;
        private float swayPhase;
        private float glideSpeed;    // амплитуда бокового скольжения
        private float outwardSpeed;  // скорость от центра к своему краю
        private float fallSpeed;
        private float tumbleSpeed;
        private float tumblePhase;
        private float leafWidth;
        private float leafLength;

        public void reset(float x, float y) {
            // Picks a side at random when no direction is given.
            reset(x, y, Random.Int(2) == 0 ? -1f : 1f);
        }

        public void reset(float x, float y, float dir) {
            revive();
            this.x = x;
            this.y = y;

           lifespan = Random.Float(2.5f, 3.4f);
           left = lifespan;

            // Каждый лист движется по-своему: период качания, сила скольжения, разлёт и крен.
            swayFreq     = Random.Float(3.3f, 4.6f);
            swayPhase    = Random.Float(6.28f);
            glideSpeed   = Random.Float(5.5f, 8.5f); // амплитуда скольжения влево-вправо
            {
                // Any non-negative dir, zero included, sends the leaf right.
                float sign = dir >= 0 ? 1f : -1f;
                outwardSpeed = sign * Random.Float(7f, 11f); // лист летит ОТ центра к своему краю
            }
            fallSpeed    = Random.Float(7.5f, 11.5f);

            speed.set(0, 0);
            acc.set(0, 0);

            // Разные пропорции листочков: узкие продолговатые и чуть более круглые.
            if (Random.Int(2) == 0) {
                leafWidth  = Random.Float(1.0f, 1.25f);
                leafLength = Random.Float(2.0f, 2.5f);
            } else {
                leafWidth  = Random.Float(1.1f, 1.35f);
                leafLength = Random.Float(1.7f, 2.1f);
            }
            scale.set(leafWidth, leafLength);
            // Pivot at the centre of the single pixel, so rotation and width flips stay centred.
            origin.set(0.5f, 0.5f);

            // Собственная скорость вращения; крен добавляет кувыркание.
            tumbleSpeed = Random.Float(3.2f, 5.5f);
            tumblePhase = Random.Float(6.28f);

            int[] colors = {
                0x2D681B, // тёмный зелёный
                0x3E8A24, // зелёный
                0x489422, // зелёный
                0x62BD37, // яркий зелёный
                0x6BB82D, // светло-зелёный
                0x8CD63B, // салатовый
                0x9EAA28  // оливковый
            };
            color(colors[Random.Int(colors.length)]);

            am = 1f;
        }

       @Override
       public void update() {
            super.update();
            float dt = Game.elapsed;
            // Both phases advance in radians per second of frame time.
            swayPhase  += swayFreq    * dt;
            tumblePhase += tumbleSpeed * dt;

            // Наружное скольжение + боковое качание (мгновенная скорость = cos(swayPhase)),
            // поэтому путь получается извилистым.
            float swayVel = (float)Math.cos(swayPhase);
            float vx = outwardSpeed + swayVel * glideSpeed;
            x += vx * dt;

            // Вертикально: базовая скорость × лифт-множитель (lift пиковый в экстремах качания).
            float lift = 0.7f + 0.3f * (float)Math.abs(Math.sin(swayPhase));
            y += fallSpeed * lift * dt;

            // Наклон по скорости + сжатие по ширине при переворачивании.
            float tilt = vx * 4.2f;
            tilt = Math.max(-65f, Math.min(65f, tilt));
            angle = tilt + (float)Math.sin(tumblePhase) * 12f;

            // A floor of 0.25 keeps an edge-on leaf from thinning to zero width.
            float flipFactor = Math.max(0.25f, (float)Math.abs(Math.cos(tumblePhase)));
            scale.x = leafWidth * flipFactor;
            scale.y = leafLength;

            // Плавное исчезновение в конце жизни.
            float p = left / lifespan;
            // Fades over the last 20% of life: at p 0.1, alpha is 0.5.
            if (p < 0.20f) {
                am = p / 0.20f;
            } else {
                am = 1f;
            }
        }
    }
}
