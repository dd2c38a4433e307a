package com.obletra.shatteredpixeldungeon.weather.model;

import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

/**
 * One strand of the weather stack: a type + its own phase state + bundle fields.
 * <p>
 * A layer comes in two flavors ({@link Source}): NATURAL layers belong to the
 * regime/phase machine, while EVENT layers are injected by a
 * {@link com.obletra.shatteredpixeldungeon.weather.event.WeatherEvent}
 * and are pinned at PEAK.
 */
public class WeatherLayer implements Bundlable {

	/** What grants this layer its slot. */
	public enum Source { NATURAL, EVENT }

	public WeatherType type = WeatherType.CLOUDY;
	public WeatherPhase phase = WeatherPhase.BUILDING;

	/** 0..1 intensity. */
	public float intensity = 0.5f;

	/** Turns left in the current phase (EVENT layers carry Float.MAX_VALUE). */
	public float phaseTurnsLeft = 100f;

	public float peakTurns = 0f;

	public Source source = Source.NATURAL;

	/** EVENT layers: turns left on the layer's own clock. Negative = not applicable. */
	public float remaining = -1f;

	/** EVENT layers: the uid of the {@link com.obletra.shatteredpixeldungeon.weather.event.WeatherEvent}
	 *  that owns this layer. 0 for NATURAL. */
	public int eventUid = 0;

	public WeatherLayer() {}

	public WeatherLayer(WeatherType type, WeatherPhase phase, float intensity, float phaseTurnsLeft) {
		this.type = type;
		this.phase = phase;
		// Intensity is clamped to 0..1 here, in setIntensity and on restore; the public field
		// itself can still be written directly.
		this.intensity = clamp(intensity);
		this.phaseTurnsLeft = phaseTurnsLeft;
	}

	/** An event layer: a fixed-intensity layer owned by an event.
	 *  Born at PEAK so it contributes immediately. */
	public static WeatherLayer event(WeatherType type, float intensity, float remaining, int eventUid) {
		// Float.MAX_VALUE phase turns keep an event layer from ever leaving PEAK through its phase
		// clock.
		WeatherLayer l = new WeatherLayer(type, WeatherPhase.PEAK, intensity, Float.MAX_VALUE);
		l.source = Source.EVENT;
		l.remaining = remaining;
		l.eventUid = eventUid;
		return l;
	}

	public boolean isNatural() {
		return source == Source.NATURAL;
	}

	public void setIntensity(float val) {
		intensity = clamp(val);
	}

	private static float clamp(float v) {
		return Math.max(0f, Math.min(1f, v));
	}

	public WeatherLayer copy() {
		WeatherLayer l = new WeatherLayer(type, phase, intensity, phaseTurnsLeft);
		l.peakTurns = peakTurns;
		l.source = source;
		l.remaining = remaining;
		// Every field is a primitive or enum, so the copy does not follow later changes to this
		// layer.
		l.eventUid = eventUid;
		return l;
	}

	@Override
	public String toString() {
		// E.g. "RAIN/PEAK 0.70 [EVENT]" for an event layer with remaining -1, or "FOG/BUILDING
		// 0.50 (100)" for a natural one.
		return type.name() + "/" + phase.name() + String.format(" %.2f", intensity)
				+ (source == Source.EVENT
				? " [EVENT" + (remaining >= 0 ? " " + (int) remaining : "") + "]"
				: " (" + (int) phaseTurnsLeft + ")");
	}

	private static final String TYPE = "type";
	private static final String PHASE = "phase";
	private static final String INTENSITY = "intensity";
	private static final String PHASE_LEFT = "phase_left";
	private static final String PEAK_TURNS = "peak_turns";
	private static final String SOURCE = "source";
	private static final String REMAINING = "remaining";
	private static final String EVENT_UID = "event_uid";

	@Override
	public void storeInBundle(Bundle bundle) {
		bundle.put(TYPE, type.name());
		bundle.put(PHASE, phase.name());
		bundle.put(INTENSITY, intensity);
		//event layers carry a MAX_VALUE sentinel; stored saturated
		bundle.put(PHASE_LEFT, Math.min(phaseTurnsLeft, 1_000_000_000f));
		bundle.put(PEAK_TURNS, peakTurns);
		bundle.put(SOURCE, source.name());
		bundle.put(REMAINING, remaining);
		bundle.put(EVENT_UID, eventUid);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		try {
			// Unreadable enum names fall back per field: type to CLOUDY, phase to PEAK, source to
			// NATURAL.
			type = WeatherType.valueOf(bundle.getString(TYPE));
		} catch (Exception e) {
			type = WeatherType.CLOUDY;
		}
		try {
			phase = WeatherPhase.valueOf(bundle.getString(PHASE));
		} catch (Exception e) {
			phase = WeatherPhase.PEAK;
		}
		intensity = clamp(bundle.getFloat(INTENSITY));
		phaseTurnsLeft = bundle.getFloat(PHASE_LEFT);
		peakTurns = bundle.getFloat(PEAK_TURNS);
		try {
			source = Source.valueOf(bundle.getString(SOURCE));
		} catch (Exception e) {
			source = Source.NATURAL;
		}
		// Bundles without this key restore as -1, meaning not applicable.
		remaining = bundle.contains(REMAINING) ? bundle.getFloat(REMAINING) : -1f;
		eventUid = bundle.getInt(EVENT_UID);
	}
}
