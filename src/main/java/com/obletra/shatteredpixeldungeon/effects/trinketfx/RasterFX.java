package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.effects.PixelQuads;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.Callback;

/**
 * A brief effect drawn as raw pixel quads, with an optional floor layer.
 */
public class RasterFX extends Visual {

	protected final TrinketFxRaster raster;
	protected float time;

	private final PixelQuads quads = new PixelQuads();
	private PixelQuads.Layer ground;
	private boolean finished;

	public RasterFX(TrinketFxRaster raster) {
		super(0, 0, 0, 0);
		this.raster = raster;
		if (raster.hasGround()) ground = new PixelQuads.Layer();
	}

	public static void play(RasterFX fx) {
		Game.runOnRenderThread(new Callback() {
			@Override
			public void call() {
				fx.start();
			}
		});
	}

	public void start() {
		// The floor layer is added before the main visual. So if the visual fails to attach, that
		// layer has to be removed here, and finish still runs onFinish.
		if (ground != null) GameScene.floorEffect(ground);
		addVisualToScene();
		if (parent == null) {
			finish();
			if (ground != null) ground.killAndErase();
			return;
		}
		time = 0f;
		onTime(0f);
		upload();
	}

	protected void addVisualToScene() {
		GameScene.effect(this);
	}

	protected float totalDuration() {
		return (float) Math.max(raster.duration(), extraDuration());
	}

	protected double extraDuration() {
		return 0;
	}

	@Override
	public Camera camera() {
		return Camera.main != null ? Camera.main : super.camera();
	}

	@Override
	public boolean isVisible() {
		return visible && (parent == null || parent.isVisible());
	}

	@Override
	public void update() {
		super.update();
		if (!alive) return;
		time += Game.elapsed;
		// The effect lasts as long as the longer of the raster and extraDuration.
		if (time >= totalDuration()) {
			finish();
			killAndErase();
			return;
		}
		onTime(time);
		upload();
	}

	protected void onTime(float t) {
	}

	protected void onFinish() {
	}

	private void finish() {
		// kill, destroy, update and start can all reach here, and the guard makes onFinish run
		// only once.
		if (finished) return;
		finished = true;
		onFinish();
	}

	//layer 0 = everything, 1 = floor part, 2 = part above the floor
	private void upload() {
		// With a floor layer the raster renders twice into the same out buffer. Each pass must be
		// uploaded before the next frame call.
		raster.frame(time, ground != null ? 2 : 0);
		quads.upload(raster.out, raster.count, am);
		if (ground != null) {
			raster.frame(time, 1);
			ground.quads.upload(raster.out, raster.count, am);
		}
	}

	@Override
	public void draw() {
		if (visible) quads.draw(camera());
	}

	@Override
	public void kill() {
		super.kill();
		quads.clear();
		if (ground != null) ground.killAndErase();
		finish();
	}

	@Override
	public void destroy() {
		finish();
		super.destroy();
		quads.release();
		if (ground != null) ground.killAndErase();
	}

	//helpers shared by the raster trinket effects

	protected static boolean alive(CharSprite s) {
		return s != null && s.parent != null;
	}

	/**
	 * Removes a flash tint: living characters get their normal colour back,
	 * others get plain neutral colour values.
	 */
	public static void unflash(CharSprite s) {
		if (s == null) return;
		// A dead or detached character gets plain neutral multipliers instead of resetColor.
		if (s.ch != null && s.ch.isAlive()) s.resetColor();
		else {
			s.bm = 1f; s.gm = 1f; s.rm = 1f;
			s.ba = 0f; s.ga = 0f; s.ra = 0f;
		}
	}

	/**
	 * One step of a timed tint: tints the sprite between from and to, and
	 * restores it once afterwards if it was tinted. Returns the new state
	 * (0 = waiting, 1 = tinted, 2 = done).
	 */
	protected static int flash(CharSprite s, int state, float t,
	                           float from, float to, int color, float strength) {
		// State 2 is final, so the sprite is never tinted again.
		if (state == 2 || s == null) return state;
		// A detached sprite ends the flash without restoring its colour.
		if (s.parent == null) return 2;
		if (t < from) return 0;
		if (t < to) {
			s.tint(color, strength);
			return 1;
		}
		if (state == 1) unflash(s);
		return 2;
	}
}
