/*
 * Plays a magnetic collapse animation over a square of the screen centred on one dungeon cell. The
 * static cast methods create the effect, end any previous one and add it to the scene. On the
 * first afterBackground call, capture reads the on-screen pixels under the square, builds terrain
 * colour, a wall mask and wall distances, and creates a MagneticCollapseModel from them. After
 * that, update advances time, fires the release and final-burst callbacks once each, and renders
 * the model into a texture at 30 frames per second. DimLayer, FlashLayer and drawSprite draw that
 * texture, darken and flash the view, and move character sprites.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;

/*
 * Magnetic Collapse: captures the screen in a BOX x BOX area around the target cell
 * and renders it through MagneticCollapseModel, dimming and flashing the rest of the view.
 */
public class MagneticCollapseEffect extends Group {

	/**
	 * Side of the captured square in world pixels. HALF (112) puts the cell centre near the
	 * middle: a centre at world x 200.5 gives ox0 = 200 - 112 = 88.
	 */
	public static final int BOX = 224;
	private static final int HALF = BOX/2;

	/**
	 * The single running effect. cast finishes the previous one, and the static hooks
	 * afterBackground and drawSprite act only on this instance.
	 */
	private static MagneticCollapseEffect active;
	/**
	 * Shared data filled once by loadStatic and reused by every cast. gas holds 128x128 noise
	 * values in 0..1.
	 */
	private static MagneticCollapseModel.Particles partR, partB;
	private static float[] gas;

	private final Char caster;
	/**
	 * cx, cy are the world centre of the target cell. ox0, oy0 are the box's top-left corner,
	 * floored so that box pixels line up with whole world pixels.
	 */
	private final float cx, cy, ox0, oy0;
	private final Runnable onRelease, onFinalBurst, onComplete;

	private MagneticCollapseModel model;
	private int[] rgba;
	private SmartTexture texture;
	private String textureKey;
	private Image floor;

	private SmartTexture overlayTex;
	private String overlayKey;
	private Image overlay;              // model.flashOverlay, drawn during the white phase
	private boolean overlayReady = false;

	private DimLayer dimLayer;
	private FlashLayer flashLayer;

	/**
	 * Stays false until capture runs. Until then update does not advance time and the layers draw
	 * nothing.
	 */
	private boolean captured = false;

	/**
	 * The field cells are used only when both are 0 or more.
	 */
	private int repulseCell = -1;         // -1 = none
	private int gravityCell = -1;
	private MagneticFieldEffect repulseFx; // field effect handed over to the collapse (repulse)
	private MagneticFieldEffect gravityFx; // field effect handed over to the collapse (gravity)
	private float rDx, rDy, gDx, gDy;      // offset from each field's position to its clamped start point

	private static final double HANDOFF_FADE = 0.4; // handoff progress at which the old fields start fading
	private static final float MAX_START = 80f;

	/**
	 * Seconds since capture. lastFrame is the last 30 fps frame rendered, and -1 makes drawSprite
	 * leave sprites alone.
	 */
	private double time = 0;
	private int lastFrame = -1;
	/**
	 * One-shot flags, so each callback and sound fires once. finished makes finish idempotent.
	 */
	private boolean released = false, burst = false, finished = false;
	/**
	 * Refilled by MagneticCollapseModel.timeline each update, then read by both layers and by
	 * drawCharSprite.
	 */
	private final MagneticCollapseModel.Frame frameInfo = new MagneticCollapseModel.Frame();
	private final MagneticCollapseModel.CharState cs = new MagneticCollapseModel.CharState();

	public static MagneticCollapseEffect cast(Char caster, int cell,
	                                          Runnable onRelease, Runnable onFinalBurst, Runnable onComplete) {
		// no field cells
		return cast(caster, cell, -1, -1, onRelease, onFinalBurst, onComplete);
	}

	public static MagneticCollapseEffect cast(Char caster, int cell,
	                                          int repulseCell, int gravityCell,
	                                          Runnable onRelease, Runnable onFinalBurst, Runnable onComplete) {
		// no field effects to hand over
		return cast(caster, cell, repulseCell, gravityCell, null, null, onRelease, onFinalBurst, onComplete);
	}

	public static MagneticCollapseEffect cast(Char caster, int cell,
	                                          int repulseCell, int gravityCell,
	                                          MagneticFieldEffect repulseFx, MagneticFieldEffect gravityFx,
	                                          Runnable onRelease, Runnable onFinalBurst, Runnable onComplete) {
		// Finishing the old effect runs its onComplete before the new effect becomes active.
		if (active != null) active.finish();
		MagneticCollapseEffect fx = new MagneticCollapseEffect(caster, cell, onRelease, onFinalBurst, onComplete);
		fx.repulseCell = repulseCell;
		fx.gravityCell = gravityCell;
		fx.repulseFx   = repulseFx;
		fx.gravityFx   = gravityFx;
		// The field effects enter their handoff state before the collapse starts moving them.
		if (repulseFx != null) repulseFx.beginHandoff();
		if (gravityFx != null) gravityFx.beginHandoff();
		active = fx;
		// Three scene entries: the group itself so update runs, dimLayer among floor effects, and
		// flashLayer above the fog.
		GameScene.effectGroup(fx);
		GameScene.floorEffect(fx.dimLayer);
		GameScene.addOverFogVisual(fx.flashLayer);
		Sample.INSTANCE.play("sounds/meld.mp3");
		return fx;
	}

	public static MagneticCollapseEffect active() { return active; }

	private MagneticCollapseEffect(Char caster, int cell, Runnable onRelease, Runnable onFinalBurst, Runnable onComplete) {
		this.caster = caster;
		PointF c = DungeonTilemap.tileCenterToWorld(cell);
		cx = c.x; cy = c.y;
		// Floors before subtracting, so the box origin is integral. The offset of cx inside the
		// box is 112 plus the fractional part of cx.
		ox0 = (float)Math.floor(cx) - HALF;
		oy0 = (float)Math.floor(cy) - HALF;
		this.onRelease = onRelease;
		this.onFinalBurst = onFinalBurst;
		this.onComplete = onComplete;
		dimLayer = new DimLayer();
		flashLayer = new FlashLayer();
	}

	/**
	 * Returns early if the data is already loaded or a preload thread is still alive. synchronized
	 * makes the check and the thread start one step.
	 */
	public static synchronized void preload() {
		if (gas != null && partR != null) return;
		if (preloader != null && preloader.isAlive()) return;
		// loads the static data and warms the model geometry in the background; failures are ignored
		preloader = new Thread(() -> {
			try {
				loadStatic();
				double c = 8.0;
				// c minus its floor is 0, so m is 112: the geometry is warmed for a centre at
				// (112,112) in a 224x224 box.
				double m = HALF + (c - Math.floor(c));
				MagneticCollapseModel.warmGeometry(BOX, BOX, m, m);
			} catch (Throwable ignored) { }
		}, "magnetic-collapse-preload");
		preloader.setDaemon(true);
		preloader.setPriority(Thread.MIN_PRIORITY);
		preloader.start();
	}

	private static Thread preloader;

	/**
	 * synchronized because both the preload thread and capture call it. Each part is loaded only
	 * while its field is still null.
	 */
	private static synchronized void loadStatic() {
		if (gas == null) {
			Pixmap p = new Pixmap(Gdx.files.internal("effects/magnetic_field_noise.png"));
			gas = new float[128 * 128];
			for (int y = 0; y < 128; y++)
				for (int x = 0; x < 128; x++)
					gas[y*128 + x] = (p.getPixel(x, y) >>> 24 & 0xff) / 255f;
			p.dispose();
		}
		if (partR == null) {
			JsonValue j = new JsonReader().parse(Gdx.files.internal("effects/magnetic_collapse_particles.json"));
			partR = parts(j.get("R"));
			partB = parts(j.get("B"));
		}
	}

	/**
	 * Builds one particle set from parallel JSON arrays a0, ph, rate, lv, big and ord. Each
	 * array's length comes from the JSON.
	 */
	private static MagneticCollapseModel.Particles parts(JsonValue t) {
		JsonValue b = t.get("big");
		boolean[] big = new boolean[b.size];
		for (int i = 0; i < big.length; i++) big[i] = b.get(i).asBoolean();
		return new MagneticCollapseModel.Particles(arr(t.get("a0")), arr(t.get("ph")), arr(t.get("rate")),
			arr(t.get("lv")), big, arr(t.get("ord")));
	}

	private static double[] arr(JsonValue v) {
		double[] out = new double[v.size];
		for (int i = 0; i < out.length; i++) out[i] = v.get(i).asDouble();
		return out;
	}

	/** Captures the screen under the active effect once, after the background has been drawn. */
	public static void afterBackground(Camera camera) {
		MagneticCollapseEffect fx = active;
		// Capture happens at most once per effect and never after finish. A null camera falls back
		// to Camera.main.
		if (fx == null || fx.captured || fx.finished) return;
		fx.capture(camera != null ? camera : Camera.main);
	}

	private void capture(Camera cam) {
		captured = true;
		loadStatic();
		int bw = Gdx.graphics.getBackBufferWidth();
		int bh = Gdx.graphics.getBackBufferHeight();
		// Converts game pixels to backbuffer pixels. For example, a 2560-wide backbuffer with
		// Game.width 1280 gives a scale of 2.
		float sxScale = bw / (float)Game.width;
		float syScale = bh / (float)Game.height;
		int lw = Dungeon.level.width();
		int lh = Dungeon.level.height();
		int N = BOX * BOX;
		/* backbuffer x of each column / backbuffer y of each row */
		int[] bxs = new int[BOX];
		int[] bys = new int[BOX];
		// Tracks the bounding rectangle of the box columns and rows that fall on the backbuffer,
		// so only that rectangle is read.
		int rx0 = Integer.MAX_VALUE, rx1 = Integer.MIN_VALUE, ry0 = Integer.MAX_VALUE, ry1 = Integer.MIN_VALUE;
		for (int k = 0; k < BOX; k++) {
			float wx = ox0 + k + 0.5f;
			float wy = oy0 + k + 0.5f;
			// World to screen is camera offset plus scrolled world position times zoom, then
			// scaled. Rows are flipped because GL reads from the bottom: with bh 720, screen y 0
			// becomes row 719.
			bxs[k] = (int)((cam.x + (wx - cam.scroll.x) * cam.zoom) * sxScale);
			bys[k] = bh - 1 - (int)((cam.y + (wy - cam.scroll.y) * cam.zoom) * syScale);
			if (bxs[k] >= 0 && bxs[k] < bw)   { rx0 = Math.min(rx0, bxs[k]); rx1 = Math.max(rx1, bxs[k]); }
			if (bys[k] >= 0 && bys[k] < bh)   { ry0 = Math.min(ry0, bys[k]); ry1 = Math.max(ry1, bys[k]); }
		}
		// If no column or row is on screen, the size is 0, no pixels are read and every box pixel
		// becomes a wall.
		int rw = rx1 >= rx0 ? rx1 - rx0 + 1 : 0;
		int rh = ry1 >= ry0 ? ry1 - ry0 + 1 : 0;
		ByteBuffer px = null;
		if (rw > 0 && rh > 0) {
			px = BufferUtils.newByteBuffer(rw * rh * 4);
			// Alignment 1 packs rows tightly, which matches the rw*4 row stride used when indexing
			// px below.
			Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);
			Gdx.gl.glReadPixels(rx0, ry0, rw, rh, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, px);
		}
		/* terrain RGB + walls (solid, unexplored or off-screen) */
		float[] ter = new float[N*3];
		boolean[] wall = new boolean[N];
		for (int y = 0; y < BOX; y++) {
			for (int x = 0; x < BOX; x++) {
				int i = y*BOX + x;
				float wx = ox0 + x + 0.5f, wy = oy0 + y + 0.5f;
				int tx = (int)Math.floor(wx / DungeonTilemap.SIZE), ty = (int)Math.floor(wy / DungeonTilemap.SIZE);
				boolean out = tx < 0 || ty < 0 || tx >= lw || ty >= lh;
				int cell = out ? -1 : tx + ty*lw;
				// A pixel is a wall if it lies outside the level, is solid, or is neither visited
				// nor mapped.
				wall[i] = out || Dungeon.level.solid[cell] || (!Dungeon.level.visited[cell] && !Dungeon.level.mapped[cell]);
				int bx = bxs[x], by = bys[y];
				// Pixels off the backbuffer also become walls and keep terrain colour 0.
				if (px == null || bx < 0 || by < 0 || bx >= bw || by >= bh) { wall[i] = true; continue; }
				// Byte offset relative to the read rectangle, 4 bytes per pixel.
				int o = ((by - ry0) * rw + (bx - rx0)) * 4;
				ter[i*3] = (px.get(o) & 0xff) / 255f;
				ter[i*3+1] = (px.get(o+1) & 0xff) / 255f;
				ter[i*3+2] = (px.get(o+2) & 0xff) / 255f;
			}
		}
		/* distance to the nearest wall, two chamfer passes */
		float[] dist = new float[N];
		// Walls start at distance 0 and other pixels at 1e9, which acts as unreached.
		for (int i = 0; i < N; i++) dist[i] = wall[i] ? 0f : 1e9f;
		// The forward pass pulls distances from the left and upper neighbours, and the backward
		// pass from the right and lower ones. Steps of 1 and 1.4142 approximate Euclidean
		// distance: a pixel diagonal to a wall gets 1.4142, and one two columns from it gets 2.
		for (int y = 0; y < BOX; y++) for (int x = 0; x < BOX; x++) relaxFwd(dist, x, y);
		for (int y = BOX-1; y >= 0; y--) for (int x = BOX-1; x >= 0; x--) relaxBack(dist, x, y);
		/* damping ss(1,17,distance) */
		float[] damp = new float[N];
		// Walls get a damping value of 0.
		for (int i = 0; i < N; i++) damp[i] = wall[i] ? 0f : (float)MagneticCollapseModel.ss(1, 17, dist[i]);
		// The model gets the centre in box coordinates, e.g. cx 200.5 with ox0 88 gives 112.5.
		model = new MagneticCollapseModel(BOX, BOX, cx - ox0, cy - oy0, ter, wall, damp, gas, partR, partB, new ProceduralCollapseSim(BOX, Random.Long()));
		model.invertInModel = false;     // inversion is drawn by FlashLayer, not baked into the model
		model.darkFlash = true;
		// Field start points are set only when both field cells were given.
		if (repulseCell >= 0 && gravityCell >= 0) {
			PointF repulse = DungeonTilemap.tileCenterToWorld(repulseCell);
			PointF gravity = DungeonTilemap.tileCenterToWorld(gravityCell);
			// Start radius is the field's particle radius / 0.62, clamped to 20..48, and 32
			// without an effect. A particle radius of 24.8 gives 40, and one of 6.2 gives 10,
			// clamped to 20.
			double rR = repulseFx  != null ? clampR(repulseFx.particleRadius()  / 0.62) : 32.0;
			double gR = gravityFx  != null ? clampR(gravityFx.particleRadius()  / 0.62) : 32.0;
			float rx = repulse.x - cx, ry = repulse.y - cy;
			float gx = gravity.x - cx, gy = gravity.y - cy;
			float rl = (float)Math.hypot(rx, ry), gl = (float)Math.hypot(gx, gy);
			/* keep each field's start inside the box */
			float rMax = (float)(HALF - rR*0.62 - 4.0);
			float gMax = (float)(HALF - gR*0.62 - 4.0);
			// Keeps the raw offsets so the shift made by clamping can be computed afterwards.
			rDx = rx; rDy = ry; gDx = gx; gDy = gy;
			if (rl < .01f && gl < .01f) {
				/* both fields on the core: use fixed opposite start points */
				double theta = .35;
				rx = (float)(-46.0*Math.cos(theta)); ry = (float)(-46.0*Math.sin(theta)*.8);
				gx = -rx; gy = -ry;
			}
			// Scales the offset onto the rMax circle and keeps its direction. (120,0) with rMax
			// 88.16 becomes (88.16,0).
			if (rl > rMax) { rx *= rMax/rl; ry *= rMax/rl; }
			if (gl > gMax) { gx *= gMax/gl; gy *= gMax/gl; }
			model.setFieldStarts(rx, ry, gx, gy);
			model.setFieldStartRadii(rR, gR);
			// Each delta is the clamped start minus the field's actual offset from the centre.
			rDx = rx - rDx; rDy = ry - rDy; gDx = gx - gDx; gDy = gy - gDy;   /* moved in by updateHandoff */
			// preFadeFrom is set only when at least one field effect was handed over.
			if ((repulseFx != null || gravityFx != null))
				model.preFadeFrom = HANDOFF_FADE;
		}
		rgba = new int[N];
		// identityHashCode gives each instance its own texture cache keys.
		textureKey = "magnetic-collapse:" + System.identityHashCode(this);
		texture = TextureCache.create(textureKey, BOX, BOX);
		// Nearest filtering keeps the model's pixels sharp when the camera zooms.
		texture.filter(GL20.GL_NEAREST, GL20.GL_NEAREST);
		floor = new Image(texture);
		floor.camera = Camera.main;
		floor.x = ox0; floor.y = oy0;
		overlayKey = "magnetic-collapse-flash:" + System.identityHashCode(this);
		overlayTex = TextureCache.create(overlayKey, BOX, BOX);
		overlayTex.filter(GL20.GL_NEAREST, GL20.GL_NEAREST);
		overlay = new Image(overlayTex);
		overlay.camera = Camera.main;
		overlay.x = ox0; overlay.y = oy0;
		// Set last, so DimLayer and FlashLayer start drawing only once floor, overlay and model
		// all exist.
		dimLayer.ready = true;
	}

	/**
	 * Limits a start radius to the range 20..48.
	 */
	private static double clampR(double rf) { return Math.max(20, Math.min(48, rf)); }

	/** Moves the handed-over fields to their start points over 0.6s, fading them out from HANDOFF_FADE on. */
	private void updateHandoff() {
		// Returns at once when no field effect was handed over or after dropHandoff has run.
		if (repulseFx == null && gravityFx == null) return;
		// u runs from 0 to 1 over 0.6 s. At time 0.3, u is 0.5, and alpha stays 1 until u reaches
		// HANDOFF_FADE (0.4).
		double u = Math.min(1, time / 0.6);
		float move = (float)MagneticCollapseModel.ss(0, 0.6, u);
		float alpha = 1f - (float)MagneticCollapseModel.ss(HANDOFF_FADE, 1, u);
		if (repulseFx != null) repulseFx.setHandoff(rDx * move, rDy * move, alpha);
		if (gravityFx != null) gravityFx.setHandoff(gDx * move, gDy * move, alpha);
		// Once the move completes, the field effects are killed and released.
		if (u >= 1) dropHandoff();
	}

	private void dropHandoff() {
		// Nulling after killImmediately makes later calls, including the one in finish, do
		// nothing.
		if (repulseFx != null) { repulseFx.killImmediately(); repulseFx = null; }
		if (gravityFx != null) { gravityFx.killImmediately(); gravityFx = null; }
	}

	/* ====== distance to walls: two-pass 8-neighbour chamfer transform ====== */

	private static void relaxFwd(float[] d, int x, int y) {
		int i = y*BOX + x; float v = d[i];
		if (x > 0) v = Math.min(v, d[i-1] + 1f);
		if (y > 0) { v = Math.min(v, d[i-BOX] + 1f);
			if (x > 0) v = Math.min(v, d[i-BOX-1] + 1.4142f);
			if (x < BOX-1) v = Math.min(v, d[i-BOX+1] + 1.4142f); }
		d[i] = v;
	}

	private static void relaxBack(float[] d, int x, int y) {
		int i = y*BOX + x; float v = d[i];
		if (x < BOX-1) v = Math.min(v, d[i+1] + 1f);
		if (y < BOX-1) { v = Math.min(v, d[i+BOX] + 1f);
			if (x < BOX-1) v = Math.min(v, d[i+BOX+1] + 1.4142f);
			if (x > 0) v = Math.min(v, d[i+BOX-1] + 1.4142f); }
		d[i] = v;
	}

	@Override
	public void update() {
		// Order per step: clock, timeline, handoff, one-shot callbacks, frame render, and finish
		// at 4.2 s.
		super.update();
		if (finished) return;
		if (!captured) return;
		time += Game.elapsed;
		// Time passed to the model is capped at 4.2 s, the end of the animation.
		MagneticCollapseModel.timeline(Math.min(time, 4.2), frameInfo);
		updateHandoff();
		// Release fires once, on the first update with preK negative and t at 0.86 or later.
		if (!released && frameInfo.preK < 0 && frameInfo.t >= 0.86) {
			released = true;
			Sample.INSTANCE.play("sounds/blast.mp3");
			Camera.main.shake(3, 0.45f);
			if (onRelease != null) onRelease.run();
		}
		// The final burst fires once, on the first white-phase update.
		if (!burst && frameInfo.white) {
			burst = true;
			Sample.INSTANCE.play("sounds/blast.mp3");
			Camera.main.shake(3, 0.45f);
			if (onFinalBurst != null) onFinalBurst.run();
		}
		/* the model is rendered at 30 frames per second */
		int fi = (int)Math.floor(Math.min(time, 4.2) * 30.0);
		if (fi != lastFrame) {
			lastFrame = fi;
			model.render(fi / 30.0, rgba);
			Pixmap pm = texture.bitmap;
			java.nio.ByteBuffer buf = pm.getPixels();
			buf.clear();
			// Writes each packed int into the pixmap buffer as four bytes, most significant first.
			for (int v : rgba) { buf.put((byte)(v >>> 24)); buf.put((byte)(v >>> 16)); buf.put((byte)(v >>> 8)); buf.put((byte)v); }
			buf.flip();
			texture.bitmap(pm);
			// Cleared on every new frame, so an overlay from an earlier frame is not drawn when
			// the model has none.
			overlayReady = false;
			if (model.flashOverlayValid && overlayTex != null) {
				Pixmap op = overlayTex.bitmap;
				java.nio.ByteBuffer ob = op.getPixels();
				ob.clear();
				for (int v : model.flashOverlay) { ob.put((byte)(v >>> 24)); ob.put((byte)(v >>> 16)); ob.put((byte)(v >>> 8)); ob.put((byte)v); }
				ob.flip();
				overlayTex.bitmap(op);
				overlayReady = true;
			}
		}
		if (time >= 4.2) finish();
	}

	public void finish() {
		// Cleanup order: clear active if this is it, stop the handed-over fields, detach both
		// layers, free both textures, remove the group, then run onComplete last.
		if (finished) return;
		finished = true;
		if (active == this) active = null;
		dropHandoff();
		if (dimLayer.parent != null) dimLayer.parent.remove(dimLayer);
		if (flashLayer.parent != null) flashLayer.parent.remove(flashLayer);
		if (floor != null) { floor.destroy(); floor = null; }
		if (textureKey != null) { TextureCache.remove(textureKey); textureKey = null; }
		if (overlay != null) { overlay.destroy(); overlay = null; }
		if (overlayKey != null) { TextureCache.remove(overlayKey); overlayKey = null; }
		killAndErase();
		if (onComplete != null) onComplete.run();
	}

	public static void clearAll() {
		// Also releases the shared model geometry. gas and the particle data stay loaded.
		if (active != null) active.finish();
		disposeAtlas();
	}

	private static synchronized void disposeAtlas() {
		MagneticCollapseModel.releaseGeometry();
	}

	/**
	 * The group draws nothing itself. The layers draw the floor texture and the flashes.
	 */
	@Override public void draw() { }

	// ---------------- sprite reactions ----------------

	/**
	 * Called from CharSprite#draw. Returns true if the active collapse drew the sprite
	 * (offset, crushed and tinted by the model), false if the sprite should draw normally.
	 */
	public static boolean drawSprite(CharSprite sprite, Runnable superDraw) {
		MagneticCollapseEffect fx = active;
		// Returns false until capture has run and a first frame has been rendered, and after
		// finish.
		if (fx == null || !fx.captured || fx.finished || fx.lastFrame < 0) return false;
		if (sprite.ch == null) return false;
		fx.drawCharSprite(sprite, superDraw);
		return true;
	}

	private void drawCharSprite(CharSprite s, Runnable superDraw) {
		boolean hero = s.ch == caster;
		// Sprite's horizontal centre and bottom row in box coordinates. With x 100, width 16,
		// scale 1 and ox0 88, px is 20. py is capped at the last row.
		float px = s.x + s.width * Math.abs(s.scale.x)/2f - ox0;
		float py = s.y + s.height * Math.abs(s.scale.y) - 1f - oy0;
		model.charState(lastFrame / 30.0,
			Math.floor(px), Math.min(BOX - 1, Math.floor(py)), hero, cs);

		// Saves position, scale, origin and colour so they can be restored after drawing.
		float x0 = s.x, y0 = s.y, sx0 = s.scale.x, sy0 = s.scale.y;
		float orx = s.origin.x, ory = s.origin.y;
		float rm = s.rm, gm = s.gm, bm = s.bm, ra = s.ra, ga = s.ga, ba = s.ba;

		// The model's offset is rounded to whole pixels.
		s.x = x0 + Math.round(cs.ox);
		s.y = y0 + Math.round(cs.oy);

		// k = 1 - 0.45*crush, so full crush scales the sprite to 0.55. The origin is moved to the
		// bottom centre, so the sprite shrinks toward its feet.
		if (cs.crush > 0.02) {
			float k = (float)(1 - 0.45*cs.crush);
			s.origin.set(s.width/2f, s.height);
			s.scale.set(sx0*k, sy0*k);
		}
		// Zeroed multipliers leave only the additive colour, drawing a flat dark purple
		// silhouette.
		if (frameInfo.white) {
			s.bm = 0f; s.gm = 0f; s.rm = 0f;
			s.ra = 14/255f;  s.ga = 6/255f;  s.ba = 22/255f;
		} else {
			/* darken by cs.dim and tint towards purple by cs.purple */
			float d = (float)cs.dim;
			float p = (float)cs.purple;
			// With d 0.5 and p 0.2, a multiplier of 1 becomes 0.4, and red gains 110/255*0.2 ≈
			// 0.086.
			s.rm = rm * d * (1f - p);
			s.gm = gm * d * (1f - p);
			s.bm = bm * d * (1f - p);
			s.ra = ra + (110/255f) * p;
			s.ga = ga + ( 40/255f) * p;
			s.ba = ba + (175/255f) * p;
		}

		superDraw.run();

		// Restores the saved values, so later normal draws are unchanged.
		s.x = x0; s.y = y0; s.scale.set(sx0, sy0); s.origin.set(orx, ory);
		s.rm = rm; s.gm = gm; s.bm = bm; s.ra = ra; s.ga = ga; s.ba = ba;
	}

	// ---------------- render layers ----------------

	/* flash strength per frame of the white phase */
	private static final float[] WHITE_K = { 0.55f, 0.85f, 0.7f, 0.5f, 0.35f, 0.2f, 0.1f };
	/* flash strength per frame of the invert phase */
	private static final float[] INVERT_K = { 0.6f, 0.42f };
	private static final float[] WHITE_MUL = { .30f, .18f, .42f };   /* base rgb × mul */
	private static final float[] WHITE_ADD = { 30/255f, 8/255f, 52/255f }; /* added on top */
	private static final float[] INVERT_MUL = { .45f, .3f, .6f };
	private static final float[] INVERT_ADD = { 20/255f, 5/255f, 35/255f };

	private class FlashLayer extends Visual {

		private final ColorBlock block = new ColorBlock(1, 1, 0xffffffff);

		FlashLayer() {
			super(0, 0, 0, 0);
			block.camera = Camera.main;
		}

		@Override
		public boolean isVisible() { return visible; }

		@Override
		public void draw() {
			// Draws only while captured and running, and only when preK is negative.
			if (!dimLayer.ready || finished || floor == null) return;
			if (frameInfo.preK >= 0) return;

			Camera cam = Camera.main;
			// Covers the view plus a 32 px margin on each side.
			float vx = cam.scroll.x - 32, vy = cam.scroll.y - 32;
			float vw = cam.width + 64, vh = cam.height + 64;
			double t = frameInfo.t;
			// Frame index since the white phase (2.4) or the invert phase (0.86). The 1e-6 guards
			// floor against rounding. t 2.5 gives 3, so WHITE_K[3] is 0.5.
			int wi = (int)Math.floor((t - 2.4) * 30.0 + 1.0e-6);
			int ii = (int)Math.floor((t - 0.86) * 30.0 + 1.0e-6);
			float k; float[] m, add;
			// The white phase takes precedence. Outside both frame windows nothing is drawn.
			if (wi >= 0 && wi < WHITE_K.length) { k = WHITE_K[wi]; m = WHITE_MUL; add = WHITE_ADD; }
			else if (frameInfo.invert && ii >= 0 && ii < INVERT_K.length) { k = INVERT_K[ii]; m = INVERT_MUL; add = INVERT_ADD; }
			else return;

			/* two passes over the view: multiply, then additive */
			block.alpha(1);
			// ZERO/SRC_COLOR multiplies the screen by the block colour, which blends from 1 toward
			// m by k. Red at k 0.85: 0.15 + 0.85*0.30 = 0.405.
			Gdx.gl.glBlendFunc(GL20.GL_ZERO, GL20.GL_SRC_COLOR);
			block.color(1 - k + k*m[0], 1 - k + k*m[1], 1 - k + k*m[2]);
			rect(vx, vy, vw, vh);

			// ONE/ONE then adds k times the add colour.
			Gdx.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE);
			block.color(k * add[0], k * add[1], k * add[2]);
			rect(vx, vy, vw, vh);

			// Normal blending is restored before the overlay and anything drawn later.
			Blending.setNormalMode();
			if (frameInfo.white && overlayReady && overlay != null) {
				// Overlay alpha is k / 0.7, capped at 1. It is full at the two strongest frames,
				// and k 0.35 gives 0.5.
				overlay.alpha(Math.min(1f, k / WHITE_K[2]));
				overlay.draw();
				overlay.alpha(1f);
			}
		}

		private void rect(float x, float y, float w, float h) {
			block.x = x; block.y = y; block.size(w, h);
			block.draw();
		}

		private void drawSilhouette(CharSprite s) {
			if (s == null || s.parent == null || !s.visible || s.ch == null) return;
			s.draw();
		}
	}

	private class DimLayer extends Visual {

		boolean ready = false;
		private final ColorBlock block = new ColorBlock(1, 1, 0xffffffff);

		DimLayer() {
			super(0, 0, 0, 0);
			block.camera = Camera.main;
		}

		@Override
		public boolean isVisible() { return visible; }

		@Override
		public void draw() {
			if (!ready || finished || floor == null) return;
			// The floor texture is drawn even when dm is 0.
			floor.draw();
			Camera cam = Camera.main;
			float vx = cam.scroll.x - 32, vy = cam.scroll.y - 32;
			float vw = cam.width + 64, vh = cam.height + 64;
			double dm = frameInfo.dm;
			if (dm <= 0) return;
			/* darken everything outside the box */
			Blending.setMultiplyMode();
			// Multiply with per-channel factors. dm 1 gives (0.25, 0.2, 0.4).
			block.color((float)(1 - dm*.75), (float)(1 - dm*.8), (float)(1 - dm*.60));
			outside(vx, vy, vw, vh);
			Blending.setNormalMode();
		}

		/* the four view strips around the box */
		private void outside(float vx, float vy, float vw, float vh) {
			// Strips above and below span the whole view width, while the side strips are only
			// box-high, so the strips never overlap.
			rect(vx, vy, vw, oy0 - vy);
			rect(vx, oy0 + BOX, vw, (vy + vh) - (oy0 + BOX));
			rect(vx, oy0, ox0 - vx, BOX);
			rect(ox0 + BOX, oy0, (vx + vw) - (ox0 + BOX), BOX);
		}

		private void rect(float x, float y, float w, float h) {
			// Skips strips with no area, which occurs when the box reaches past a view edge.
			if (w <= 0 || h <= 0) return;
			block.x = x; block.y = y; block.size(w, h);
			block.draw();
		}
	}
}
