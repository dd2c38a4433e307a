package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Assets;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;
import com.watabou.utils.SparseArray;

/**
 * A small animated picture from the speck sheet (7x7 cells, one per type): healing crosses,
 * stars, light, steam, coins and the content's own specks. Each type moves and fades its own
 * way; types from 100 on are the content's gas and burst specks, which drift and fade.
 */
public class Speck extends Image {

	public static final int HEALING = 0;
	public static final int STAR = 1;
	public static final int LIGHT = 2;
	public static final int COIN = 3;
	public static final int STEAM = 4;

	/** The first of the content's speck types. */
	private static final int CONTENT = 100;

	private static final int SIZE = 7;

	private int type;
	private float lifespan;
	private float left;

	private static TextureFilm film;

	private static final SparseArray<Emitter.Factory> factories = new SparseArray<>();
	private static final SparseArray<Emitter.Factory> lightFactories = new SparseArray<>();

	public Speck() {
		super();

		texture(Assets.Effects.SPECKS);
		if (film == null) {
			film = new TextureFilm(texture, SIZE, SIZE);
		}

		origin.set(SIZE / 2f);
	}

	/** Shows the picture of a type, standing still (for use as a plain image). */
	public Speck image(int type) {
		reset(0, 0, 0, type);

		left = lifespan = Float.POSITIVE_INFINITY;
		this.type = -1;

		resetColor();
		scale.set(1);
		speed.set(0);
		acc.set(0);
		angle = 0;
		angularSpeed = 0;

		return this;
	}

	public void reset(int index, float x, float y, int type) {
		revive();

		this.type = type;
		frame(film.get(type));

		this.x = x - origin.x;
		this.y = y - origin.y;

		resetColor();
		scale.set(1);
		speed.set(0);
		acc.set(0);
		angle = 0;
		angularSpeed = 0;

		switch (type) {
			case HEALING:
				speed.set(0, -20);
				lifespan = 1f;
				break;

			case STAR:
				speed.polar(Random.Float(2 * 3.1415926f), Random.Float(128));
				acc.set(0, 128);
				angle = Random.Float(360);
				angularSpeed = Random.Float(-360, +360);
				lifespan = 1f;
				break;

			case LIGHT:
				angle = Random.Float(360);
				angularSpeed = 90;
				lifespan = 1f;
				break;

			case COIN:
				speed.polar(-3.1415926f * Random.Float(0.3f, 0.7f), Random.Float(48, 96));
				acc.y = 256;
				lifespan = -speed.y / acc.y * 2;
				break;

			case STEAM:
				speed.y = -Random.Float(10, 15);
				angularSpeed = Random.Float(+180);
				angle = Random.Float(360);
				lifespan = 1f;
				break;

			default:
				if (type >= CONTENT) {
					//gas and burst specks of the content: a slow drift upwards
					speed.polar(Random.Float(2 * 3.1415926f), Random.Float(4, 12));
					speed.y -= 6;
					angularSpeed = Random.Float(-30, +30);
					angle = Random.Float(360);
					lifespan = Random.Float(1f, 2f);
				} else {
					//the other plain specks fly outwards and fade
					speed.polar(Random.Float(2 * 3.1415926f), Random.Float(16, 48));
					angularSpeed = Random.Float(-180, +180);
					lifespan = Random.Float(0.5f, 1f);
				}
				break;
		}

		left = lifespan;
	}

	@Override
	public void update() {
		super.update();

		left -= Game.elapsed;
		if (left <= 0) {

			kill();

		} else if (type >= 0) {

			float p = 1 - left / lifespan;

			switch (type) {
				case STAR:
				case COIN:
					am = p < 0.2f ? p * 5f : (1 - p) * 1.25f;
					break;

				case HEALING:
					am = p < 0.5f ? 1 : 2 - p * 2;
					break;

				case LIGHT:
					am = scale.set(p < 0.2f ? p * 5f : (1 - p) * 1.25f).x;
					break;

				case STEAM:
					am = (float) Math.sqrt((p < 0.5f ? p : 1 - p) * 0.5f);
					scale.set(1 + p);
					break;

				default:
					am = p < 0.2f ? p * 5f : (1 - p) * 1.25f;
					if (type >= CONTENT) scale.set(1 + p / 2);
					break;
			}
		}
	}

	public static Emitter.Factory factory(final int type) {
		return factory(type, false);
	}

	/** The emitter factory of a type; light mode draws the specks brightening what is under them. */
	public static Emitter.Factory factory(final int type, final boolean lightMode) {

		SparseArray<Emitter.Factory> cache = lightMode ? lightFactories : factories;
		Emitter.Factory factory = cache.get(type);

		if (factory == null) {
			factory = new Emitter.Factory() {
				@Override
				public void emit(Emitter emitter, int index, float x, float y) {
					Speck p = emitter.recycle(Speck.class);
					p.reset(index, x, y, type);
				}

				@Override
				public boolean lightMode() {
					return lightMode;
				}
			};
			cache.put(type, factory);
		}

		return factory;
	}
}
