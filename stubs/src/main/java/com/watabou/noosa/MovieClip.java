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
		if (!paused) {
			updateAnimation();
		}
	}

	public boolean looping() {
		return curAnim != null && curAnim.looped;
	}

	protected synchronized void updateAnimation() {
		if (curAnim != null && curAnim.delay > 0 && (curAnim.looped || !finished)) {

			int lastFrame = curFrame;

			frameTimer += Game.elapsed;
			while (frameTimer > curAnim.delay) {
				frameTimer -= curAnim.delay;
				if (curFrame >= curAnim.frames.length - 1) {
					curFrame = 0;
					finished = true;
					if (listener != null) {
						listener.onComplete(curAnim);
						// This check can probably be removed
						if (curAnim == null) {
							return;
						}
					}
				} else {
					curFrame++;
				}
			}

			if (curAnim != null && curFrame != lastFrame) {
				frame(curAnim.frames[curFrame]);
			}
		}
	}

	public void play(Animation anim) {
		play(anim, false);
	}

	public synchronized void play(Animation anim, boolean force) {

		if (!force && (curAnim != null) && (curAnim == anim) && (curAnim.looped || !finished)) {
			return;
		}

		curAnim = anim;
		curFrame = 0;
		finished = false;

		frameTimer = 0;

		if (anim != null && anim.frames.length > 0) {
			frame(anim.frames[curFrame]);
		}
	}

	public static class Animation {

		public float delay;
		public RectF[] frames;
		public boolean looped;

		public Animation(int fps, boolean looped) {
			this.delay = 1f / fps;
			this.looped = looped;
		}

		public Animation frames(RectF... frames) {
			this.frames = frames;
			return this;
		}

		public Animation frames(TextureFilm film, Object... frames) {
			this.frames = new RectF[frames.length];
			for (int i = 0; i < frames.length; i++) {
				this.frames[i] = film.get(frames[i]);
			}
			return this;
		}

		public Animation clone() {
			return new Animation(Math.round(1 / delay), looped).frames(frames);
		}
	}

	public interface Listener {
		void onComplete(Animation anim);
	}
}
