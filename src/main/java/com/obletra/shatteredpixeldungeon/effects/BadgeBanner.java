package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Assets;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;

/**
 * The picture of a badge, and the banner that shows a newly earned badge: it fades in, stays a
 * while and fades out.
 */
public class BadgeBanner extends Image {

	private static final int SIZE = 16;

	private enum State {
		FADE_IN, STATIC, FADE_OUT
	}

	private static final float FADE_IN_TIME = 0.25f;
	private static final float STATIC_TIME = 2f;
	private static final float FADE_OUT_TIME = 1f;

	private State state;
	private float time;

	private static TextureFilm atlas;

	private BadgeBanner(int index) {
		super(Assets.Interfaces.BADGES);
		frame(film().get(index));
		scale.set(2);
		width *= 2;
		height *= 2;

		state = State.FADE_IN;
		time = FADE_IN_TIME;
		alpha(0);
	}

	private static TextureFilm film() {
		if (atlas == null) {
			atlas = new TextureFilm(Assets.Interfaces.BADGES, SIZE, SIZE);
		}
		return atlas;
	}

	@Override
	public void update() {
		super.update();

		time -= Game.elapsed;
		if (time >= 0) {
			switch (state) {
				case FADE_IN:
					alpha(1 - time / FADE_IN_TIME);
					break;
				case STATIC:
					break;
				case FADE_OUT:
					alpha(time / FADE_OUT_TIME);
					break;
			}
		} else {
			switch (state) {
				case FADE_IN:
					time = STATIC_TIME;
					state = State.STATIC;
					alpha(1);
					break;
				case STATIC:
					time = FADE_OUT_TIME;
					state = State.FADE_OUT;
					break;
				case FADE_OUT:
					killAndErase();
					break;
			}
		}
	}

	public static BadgeBanner show(int image) {
		return new BadgeBanner(image);
	}

	/** The picture of a badge, 16 by 16. */
	public static Image image(int index) {
		Image image = new Image(Assets.Interfaces.BADGES);
		image.frame(film().get(index));
		return image;
	}

	/** Draws a brief shine over a badge picture in a window. */
	public static void highlight(Image image, int index) {
		Flare flare = new Flare(6, 16);
		flare.color(0xFFFF88, true);
		flare.show(image, 1f);
	}
}
