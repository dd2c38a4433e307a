package com.obletra.shatteredpixeldungeon.weather.event;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

/**
 * A discrete disturbance on a floor's weather timeline. Events may inject
 * particle layers through the event-sourced {@link WeatherLayer} slots,
 * which they remove again when they expire.
 */
public abstract class WeatherEvent implements Bundlable {

	/**
	 * Ties injected layers to their owner through WeatherLayer.eventUid.
	 */
	public int uid = 0;

	/** Player turns of effect remaining (negative = unlimited). */
	public float left = -1;

	/**
	 * Persisted so a finished event stays finished after a reload.
	 */
	protected boolean finished = false;

	public abstract String id();

	public String displayName() {
		return id();
	}

	/** Whether several instances of this event may run at once. */
	public boolean stackable() {
		return false;
	}

	/** True while this event holds the natural weather cycle off. */
	public boolean suppressesNatural() {
		return false;
	}

	/** Called when the event starts. */
	public void onApply(FloorWeather fw, Level level, boolean live) {
	}

	/** Called each tick while the event is active. */
	public void onTick(FloorWeather fw, Level level, boolean live) {
	}

	/** Called once when the event ends. Base behavior clears the event-sourced
	 *  layers it injected. */
	public void onExpire(FloorWeather fw, Level level, boolean live) {
		// Only layers tagged with this uid are removed; natural layers and other events' layers
		// stay.
		fw.removeLayersOfEvent(uid);
	}

	/** A new instance matched this running event: fold the incoming
	 *  effect in. Default: keep the longer duration, or unlimited if either
	 *  is unlimited. */
	public void refresh(WeatherEvent incoming) {
		// E.g. 10 and 25 turns give 25; 10 turns and unlimited give unlimited (-1).
		if (left < 0 || incoming.left < 0) left = -1;
		else left = Math.max(left, incoming.left);
	}

	public void finish() {
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	private static final String UID = "uid";
	private static final String LEFT = "left";
	private static final String FINISHED = "finished";

	@Override
	public void storeInBundle(Bundle bundle) {
		bundle.put(UID, uid);
		bundle.put(LEFT, left);
		bundle.put(FINISHED, finished);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		uid = bundle.getInt(UID);
		left = bundle.getFloat(LEFT);
		finished = bundle.getBoolean(FINISHED);
	}
}
