package com.obletra.shatteredpixeldungeon.weather.event;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherLayer;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;

/**
 * Emergent event: heavy fire while raining/wet -> a block of steam-fog.
 */
public class SteamFogEvent extends WeatherEvent {

	//fire blob volume that counts as "a heavy fireburst"
	public static final int FIRE_VOLUME_THRESHOLD = 120;

	//wetness at or above this counts as "it's raining here"
	public static final float WETNESS_THRESHOLD = 0.35f;

	public static final float DURATION = 40f;
	public static final float FOG_INTENSITY = 0.65f;

	public SteamFogEvent() {
		left = DURATION;
	}

	@Override
	public String id() {
		return "steam_fog";
	}

	@Override
	public String displayName() {
		return Gdx.app == null ? "Steam Fog" : Messages.get(SteamFogEvent.class, "name");
	}

	/** true if there is heavy fire on a rainy or wet floor that has no steam fog yet. */
	public static boolean shouldTrigger(FloorWeather fw, Level level) {
		// The literal must match id(), or a second steam fog could start on a floor that already
		// has one.
		if (level == null || fw.hasEvent("steam_fog")) return false;
		// Either live rain or lingering wetness counts; e.g. wetness 0.35 qualifies with no rain
		// layer.
		boolean wet = fw.has(WeatherType.RAIN) || fw.wetness >= WETNESS_THRESHOLD;
		if (!wet) return false;
		Blob fire = level.blobs.get(Fire.class);
		return fire != null && fire.volume >= FIRE_VOLUME_THRESHOLD;
	}

	@Override
	public void onApply(FloorWeather fw, Level level, boolean live) {
		WeatherLayer existing = fw.layerOf(WeatherType.FOG);
		// When no layer is added here, onExpire finds none for this uid and logs nothing.
		if (existing != null && existing.intensity >= FOG_INTENSITY){
			//already foggy at least this thickly: no extra layer
			return;
		}
		fw.addLayer(WeatherLayer.event(WeatherType.FOG, FOG_INTENSITY, -1f, uid));
		// The message is logged only when the event is applied live and an app is running.
		if (live && Gdx.app != null){
			GLog.w(Messages.get(SteamFogEvent.class, "applied"));
		}
	}

	@Override
	public void onExpire(FloorWeather fw, Level level, boolean live) {
		// Checked before super.onExpire removes the layer, since afterwards the lookup would
		// always be null.
		boolean had = fw.layerOfEvent(uid) != null;
		super.onExpire(fw, level, live); //removes this event's layers only
		if (live && had && Gdx.app != null){
			GLog.i(Messages.get(SteamFogEvent.class, "expired"));
		}
	}
}
