// Stand-in of the engine: changes something over 'interval' seconds of game time, then reports completion and removes itself.
package com.watabou.noosa.tweeners;

import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;

public abstract class Tweener extends Gizmo {

	public Gizmo target;

	public float interval;
	public float elapsed;

	public Listener listener;

	public Tweener(Gizmo target, float interval) {
		super();

		this.target = target;
		this.interval = interval;

		elapsed = 0;
	}

	@Override
	public void update() {
		elapsed += Game.elapsed;

		// finishes a frame early when one more frame would overshoot by more than half a frame
		if ((interval - elapsed) < Game.elapsed / 2f) {
			elapsed = interval;
		}

		if (elapsed >= interval) {
			updateValues(1);
			onComplete();
			kill();
		} else {
			updateValues(elapsed / interval);
		}
	}

	protected void onComplete() {
		if (listener != null) {
			listener.onComplete(this);
		}
	}

	protected abstract void updateValues(float progress);

	public interface Listener {
		void onComplete(Tweener tweener);
	}
}
