package com.obletra.shatteredpixeldungeon.weather.event;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherLayer;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.watabou.utils.Bundle;

/**
 * Scripted weather of a given type and intensity for a set duration.
 * <p>
 * While it runs it injects a {@link WeatherLayer#event event-sourced layer}
 * straight at PEAK. The event finishes once that layer is gone.
 */
public class ForcedWeatherEvent extends WeatherEvent {

	/**
	 * Defaults hold until the full constructor or restoreFromBundle sets them.
	 */
	public WeatherType type = WeatherType.RAIN;
	public float intensity = 0.7f;
	/** Clear all existing layers before applying. */
	public boolean exclusive = false;

	/** Natural regime ignored for this event's whole duration. */
	public boolean suppress = false;

	/** Live layer, cached in onTick and updated in refresh. Not persisted. */
	private transient WeatherLayer fw_layer;

	public ForcedWeatherEvent() {}

	public ForcedWeatherEvent( WeatherType type, float intensity, float duration, boolean exclusive, boolean suppress ) {
		this.type = type;
		this.intensity = intensity;
		this.left = duration;
		this.exclusive = exclusive;
		this.suppress = suppress;
	}

	@Override
	public String id() {
		// The id differs per type, e.g. "forced_rain" versus "forced_snow".
		return "forced_" + type.name().toLowerCase();
	}

	@Override
	public String displayName() {
		return Gdx.app == null
				? "Forced " + type.title()
				: Messages.get(ForcedWeatherEvent.class, "name", type.title());
	}

	@Override
	public boolean suppressesNatural() {
		return suppress;
	}

	@Override
	public void onApply(FloorWeather fw, Level level, boolean live) {
		if (exclusive) fw.clearLayers();
		// Checked after the exclusive clear, so CLOUDY empties the stack whether or not exclusive
		// is set, and adds no layer.
		if (type == WeatherType.CLOUDY){
			fw.clearLayers();
			return; //overcast has no layers
		}
		// The layer is keyed by this event's uid. If the stack rules reject it, the event ends at
		// once rather than running with nothing to show.
		if (!fw.addLayer(WeatherLayer.event(type, intensity, -1f, uid))){
			finish(); //layer could not be added
		}
	}

	@Override
	public void refresh(WeatherEvent incoming) {
		super.refresh(incoming);
		// Only the intensity is taken from a forced incoming event; type, exclusive and suppress
		// stay. Before the first onTick the cached layer is null, so only the stored value
		// changes.
		if (incoming instanceof ForcedWeatherEvent){
			intensity = ((ForcedWeatherEvent) incoming).intensity;
			WeatherLayer l = fw_layer;
			if (l != null) l.setIntensity(intensity);
		}
	}

	@Override
	public void onTick(FloorWeather fw, Level level, boolean live) {
		if (type == WeatherType.CLOUDY){ //overcast has no particles; enforce after loads
			if (!fw.layers.isEmpty()) fw.clearLayers();
			return;
		}
		// Looked up afresh every tick, because the layer can be dropped or replaced between ticks.
		fw_layer = fw.layerOfEvent(uid);
		if (fw_layer == null){
			finish(); //layer was removed elsewhere
		}
	}

	private static final String TYPE = "type";
	private static final String INTENSITY = "intensity";
	private static final String EXCLUSIVE = "exclusive";
	private static final String SUPPRESS = "suppress";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(TYPE, type.name());
		bundle.put(INTENSITY, intensity);
		bundle.put(EXCLUSIVE, exclusive);
		bundle.put(SUPPRESS, suppress);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// An unknown or missing type name restores as CLOUDY, which keeps the stack empty on every
		// tick.
		try {
			type = WeatherType.valueOf(bundle.getString(TYPE));
		} catch (Exception e) {
			type = WeatherType.CLOUDY;
		}
		intensity = bundle.getFloat(INTENSITY);
		exclusive = bundle.getBoolean(EXCLUSIVE);
		suppress = bundle.getBoolean(SUPPRESS);
	}
}
