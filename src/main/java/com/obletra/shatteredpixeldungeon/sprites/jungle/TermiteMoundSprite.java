package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.TermiteMound;
import com.obletra.shatteredpixeldungeon.sprites.MobSprite;
import com.watabou.noosa.TextureFilm;

// Animated mound drawn from the generated TermiteMoundArt texture; the
// frame after the active ones is the scorched mound.
public class TermiteMoundSprite extends MobSprite {

	private Animation active, scorched;

	public TermiteMoundSprite() {
		super();

		texture(TermiteMoundArt.texture());
		TextureFilm film = new TextureFilm(texture, TermiteMoundArt.S, TermiteMoundArt.S);

		active = new Animation(4, true);
		// Frame indices 0..FRAMES-1; at 4 fps the 16 frames loop every 4 seconds.
		Object[] f = new Object[TermiteMoundArt.FRAMES];
		for (int i = 0; i < f.length; i++) f[i] = i;
		active.frames(film, f);

		scorched = new Animation(1, true);
		// Index FRAMES is the scorched frame that follows the active ones.
		scorched.frames(film, TermiteMoundArt.FRAMES);

		idle = active;
		run = active.clone();
		attack = active.clone();
		die = scorched;

		play(idle);
	}

	@Override
	public void link(Char ch) {
		super.link(ch);
		// A mound that is already scorched shows the scorched frame at once.
		if (ch instanceof TermiteMound && ((TermiteMound) ch).scorched) {
			setScorched();
		}
	}

	/** Switches all animations to the scorched frame. */
	public void setScorched() {
		// idle, run and attack are replaced so later idle() or move calls keep the scorched frame.
		idle = scorched;
		run = scorched.clone();
		attack = scorched.clone();
		play(scorched, true);
	}
}
