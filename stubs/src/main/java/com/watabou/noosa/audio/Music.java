// Stand-in of the engine: background music. Nothing is heard, but the track, looping, playlist, volume and fades keep their state.
package com.watabou.noosa.audio;

import com.watabou.noosa.Game;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

public enum Music {

	INSTANCE;

	private String playing;
	private boolean looping;
	private boolean paused = false;

	private boolean enabled = true;
	private float volume = 1f;

	// a playlist: the next track is picked by chance when one ends
	private String[] trackList;
	private float[] trackChances;
	private boolean shuffle = false;

	private float fadeTime = -1f;
	private float fadeTotal = -1f;
	private Callback onFadeOut;

	public synchronized void play(String assetName, boolean looping) {

		if (isPlaying() && assetName != null && assetName.equals(playing)) {
			return;
		}

		stop();

		trackList = null;
		trackChances = null;

		this.playing = assetName;
		this.looping = looping;
	}

	public synchronized void playTracks(String[] tracks, float[] chances, boolean shuffle) {

		if (tracks == null || tracks.length == 0 || tracks.length != chances.length) {
			stop();
			return;
		}

		// the same list keeps playing
		if (isPlaying() && trackList != null && java.util.Arrays.equals(tracks, trackList)
				&& java.util.Arrays.equals(chances, trackChances)) {
			return;
		}

		stop();

		trackList = tracks;
		trackChances = chances;
		this.shuffle = shuffle;
		looping = false;

		// No track ever ends here, so this first pick stays in playing; the engine moves on
		// through the list as each track finishes.
		playing = tracks[shuffle ? Random.chances(chances) : 0];
	}

	public synchronized void fadeOut(float duration, Callback onComplete) {
		if (duration <= 0 || !isPlaying()) {
			if (onComplete != null) onComplete.call();
			return;
		}
		fadeTotal = fadeTime = duration;
		onFadeOut = onComplete;
	}

	// called each frame: advances a fade-out
	public synchronized void update() {
		// Only the timer runs here and the volume stays as set, while the engine's Music lowers
		// the playing volume over the fade.
		if (fadeTime > 0) {
			fadeTime -= Game.elapsed;
			if (fadeTime <= 0) {
				fadeTime = fadeTotal = -1;
				Callback c = onFadeOut;
				onFadeOut = null;
				if (c != null) c.call();
			}
		}
	}

	public synchronized void end() {
		trackList = null;
		trackChances = null;
		stop();
	}

	public synchronized void stop() {
		playing = null;
		paused = false;
		fadeTime = fadeTotal = -1;
		onFadeOut = null;
	}

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
	}

	public synchronized void volume(float value) {
		volume = value;
	}

	public synchronized boolean isPlaying() {
		return playing != null && enabled && !paused;
	}

	public synchronized String playing() {
		return playing;
	}

	public synchronized void enable(boolean value) {
		enabled = value;
	}

	public synchronized boolean isEnabled() {
		return enabled;
	}
}
