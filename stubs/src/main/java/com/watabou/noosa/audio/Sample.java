// Stand-in of the engine: sound effects. Nothing is heard, but the loaded set, switch and volume are kept and delayed plays wait their turn.
package com.watabou.noosa.audio;

import com.watabou.noosa.Game;

import java.util.ArrayList;
import java.util.HashSet;

public enum Sample {

	INSTANCE;

	private final HashSet<Object> loaded = new HashSet<>();

	private boolean enabled = true;
	private float globalVolume = 1f;

	private long nextId = 1;

	public synchronized void reset() {
		loaded.clear();
		synchronized (delayedSFX) {
			delayedSFX.clear();
		}
	}

	/**
	 * Empty here; the engine's Sample pauses every sound that is playing.
	 */
	public synchronized void pause() {
	}

	public synchronized void resume() {
	}

	public synchronized void load(String... assets) {
		for (String asset : assets) {
			loaded.add(asset);
		}
	}

	public long play(Object id) {
		return play(id, 1);
	}

	public long play(Object id, float volume) {
		return play(id, volume, volume, 1);
	}

	public long play(Object id, float volume, float pitch) {
		return play(id, volume, volume, pitch);
	}

	// returns the id of this play, or -1 when sound is off
	public synchronized long play(Object id, float leftVolume, float rightVolume, float pitch) {
		float volume = Math.max(leftVolume, rightVolume) * globalVolume;
		if (!enabled || volume <= 0 || id == null) {
			return -1;
		}
		// An id that was never loaded is recorded and gets a counter id here; the engine's Sample
		// returns -1 for a sound it has not loaded.
		loaded.add(id);
		return nextId++;
	}


	private static class DelayedSoundEffect {
		public Object id;
		public float delay;

		public float leftVol;
		public float rightVol;
		public float pitch;
	}

	private static final ArrayList<DelayedSoundEffect> delayedSFX = new ArrayList<>();

	public void playDelayed(Object id, float delay) {
		playDelayed(id, delay, 1);
	}

	public void playDelayed(Object id, float delay, float volume) {
		playDelayed(id, delay, volume, volume, 1);
	}

	public void playDelayed(Object id, float delay, float leftVolume, float rightVolume, float pitch) {
		if (delay <= 0) {
			play(id, leftVolume, rightVolume, pitch);
			return;
		}
		DelayedSoundEffect sfx = new DelayedSoundEffect();
		sfx.id = id;
		sfx.delay = delay;
		sfx.leftVol = leftVolume;
		sfx.rightVol = rightVolume;
		sfx.pitch = pitch;
		synchronized (delayedSFX) {
			delayedSFX.add(sfx);
		}
	}

	// called each frame: plays the delayed sounds whose time has come
	public void update() {
		synchronized (delayedSFX) {
			if (delayedSFX.isEmpty()) return;
			for (DelayedSoundEffect sfx : delayedSFX.toArray(new DelayedSoundEffect[0])) {
				sfx.delay -= Game.elapsed;
				if (sfx.delay <= 0) {
					delayedSFX.remove(sfx);
					play(sfx.id, sfx.leftVol, sfx.rightVol, sfx.pitch);
				}
			}
		}
	}

	public void enable(boolean value) {
		enabled = value;
	}

	public void volume(float value) {
		globalVolume = value;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
