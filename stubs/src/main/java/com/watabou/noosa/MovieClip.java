// Stand-in of the engine: an image that steps through the frames of an animation over time.
package com.watabou.noosa;

import com.watabou.utils.RectF;

public class MovieClip extends Image {

	protected Animation curAnim;
	protected int curFrame;
	protected float frameTimer;
	protected boolean finished;

	public boolean paused = false;

	public Listener listener;

	public MovieClip() {
		super();
	}

	public MovieClip(Object tx) {
		super(tx);
	}

	@Override
	public void update() {
		super.update();
		if (!paused) updateAnimation();
	}

	public boolean looping() {
		return curAnim != null && curAnim.looped;
	}

	// moves on one frame for each whole delay that has passed; past the last frame it goes back to
	// the first, marks the animation finished and tells the listener. One that does not loop then
	// stays on its first frame until another is played.
	protected synchronized void updateAnimation() {
		Animation anim = curAnim;
		if (anim == null || anim.delay <= 0 || (finished && !anim.looped)) return;

		int shown = curFrame;
		frameTimer += Game.elapsed;
		while (frameTimer > anim.delay) {
			frameTimer -= anim.delay;
			curFrame++;
			if (curFrame < anim.frames.length) continue;
			curFrame = 0;
			finished = true;
			if (listener != null) listener.onComplete(anim);
			// the listener may have played another animation, which then shows its own first frame
			if (curAnim != anim) return;
			if (!anim.looped) break;
		}
		if (curFrame != shown) frame(anim.frames[curFrame]);
	}

	public void play(Animation anim) {
		play(anim, false);
	}

	// starts anim from its first frame, unless it is already the one running and force is false
	public synchronized void play(Animation anim, boolean force) {
		boolean running = anim != null && anim == curAnim && (anim.looped || !finished);
		if (running && !force) return;

		curAnim = anim;
		curFrame = 0;
		frameTimer = 0;
		finished = false;
		if (anim != null && anim.frames.length > 0) frame(anim.frames[0]);
	}

	public static class Animation {

		public float delay;
		public RectF[] frames;
		public boolean looped;

		public Animation(int fps, boolean looped) {
			this.delay = 1f / fps;
			this.looped = looped;
		}

		// the film's frames under the given keys, in order
		public Animation frames(TextureFilm film, Object... keys) {
			frames = new RectF[keys.length];
			for (int i = 0; i < keys.length; i++) frames[i] = film.get(keys[i]);
			return this;
		}

		// the same frames, delay and looping
		public Animation clone() {
			Animation copy = new Animation(1, looped);
			copy.delay = delay;
			copy.frames = frames;
			return copy;
		}
	}

	public interface Listener {
		void onComplete(Animation anim);
	}
}
