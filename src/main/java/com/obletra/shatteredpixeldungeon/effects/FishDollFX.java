/*
 * Plays a one-shot effect around the hero. show snapshots the hero's surroundings and the pushed
 * characters' sprites, then on the render thread builds a FishDollFX, adds it as a floor effect
 * and adds its over layer as a separate effect. Each update advances time and lets followSprites
 * feed each moving sprite's path into the raster as a trail. It then uploads the raster's ground
 * and over quads, until the raster reports finished and both parts are removed.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.List;

public class FishDollFX extends Visual {

	/**
	 * Half-width in tiles of the visibility window, giving an 11x11 grid.
	 */
	private static final int WIN = 5;
	/**
	 * How long a trail keeps tracking its sprite after it starts, in the same units as
	 * Game.elapsed.
	 */
	private static final float FOLLOW = 0.17f;
	/**
	 * A sprite that has not moved by this time gets no trail.
	 */
	private static final float WAIT_LIMIT = 0.8f;

	private final FishDollRaster raster = new FishDollRaster();

	private CharSprite[] sprites = new CharSprite[0];
	private PointF[] bases = new PointF[0];
	private int[] startX = new int[0], startY = new int[0];
	private float[] trailT0 = new float[0];
	private float time;

	private final PixelQuads ground = new PixelQuads();
	/**
	 * Registered with the scene as its own effect, so it draws apart from, and above, the
	 * floor-level ground quads.
	 */
	final PixelQuads.Layer over = new PixelQuads.Layer();

	public FishDollFX() {
		super(0, 0, 0, 0);
	}

	public static boolean canShow(Hero hero) {
		return hero != null && hero.sprite != null && hero.sprite.parent != null && Dungeon.level != null;
	}

	public static void show(Hero hero, List<Char> pushed) {
		if (!canShow(hero)) return;
		int w = Dungeon.level.width(), h = Dungeon.level.height();
		int hx = hero.pos % w, hy = hero.pos / w;

		int n = WIN * 2 + 1;
		boolean[] vis = new boolean[n * n];
		// Cell (dx,dy) maps to index (dy+5)*11+dx+5, and cells off the map are hidden. For a hero
		// in column 3, the two leftmost columns are false.
		for (int dy = -WIN; dy <= WIN; dy++) for (int dx = -WIN; dx <= WIN; dx++) {
			int x = hx + dx, y = hy + dy;
			vis[(dy + WIN) * n + dx + WIN] = x >= 0 && y >= 0 && x < w && y < h && Dungeon.level.heroFOV[y * w + x];
		}
		double[] jitter = new double[16];
		for (int i = 0; i < jitter.length; i++) jitter[i] = Random.Float(-0.15f, 0.15f);
		int ts = 16;
		// Pixel centre of the hero's tile, shifted 4 pixels down; a pushed character's start is
		// shifted 5.
		int cx = hx * ts + ts / 2, cy = hy * ts + ts / 2 + 4;

		int m = 0;
		CharSprite[] sp = new CharSprite[pushed.size()];
		PointF[] bs = new PointF[pushed.size()];
		int[] sx = new int[pushed.size()], sy = new int[pushed.size()];
		// Characters without a sprite are skipped, so m counts only the filled slots and reset
		// copies just those.
		for (Char ch : pushed) {
			if (ch.sprite == null) continue;
			sp[m] = ch.sprite;
			bs[m] = ch.sprite.worldToCamera(ch.pos);
			sx[m] = ch.pos % w * ts + ts / 2;
			sy[m] = ch.pos / w * ts + ts / 2 + 5;
			m++;
		}
		int count = m;
		// The effect is built and added on the render thread, so everything it needs is computed
		// beforehand into effectively final locals.
		Game.runOnRenderThread(() -> {
			FishDollFX fx = new FishDollFX();
			fx.reset(cx, cy, jitter, hx - WIN, hy - WIN, n, vis, count, sp, bs, sx, sy);
			GameScene.floorEffect(fx);
			GameScene.effect(fx.over);
		});
	}

	public void reset(int cx, int cy, double[] jitter, int visX0, int visY0, int n, boolean[] vis,
					  int count, CharSprite[] sp, PointF[] bs, int[] sx, int[] sy) {
		// revive lets a killed instance be reused. Trails are added in sprite order, so index i
		// names both a sprite and its trail.
		revive();
		raster.reset(cx, cy, jitter);
		raster.setVisibility(visX0, visY0, n, n, vis, 16);
		sprites = new CharSprite[count]; bases = new PointF[count];
		startX = new int[count]; startY = new int[count];
		trailT0 = new float[count];
		for (int i = 0; i < count; i++) {
			sprites[i] = sp[i]; bases[i] = bs[i];
			startX[i] = sx[i]; startY[i] = sy[i];
			raster.addTrail(sx[i], sy[i]);
		}
		time = 0;
		ground.clear();
		over.revive();
		visible = true;
		upload();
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
		// Sprite positions are pushed into the raster before the finished test and the upload read
		// it.
		followSprites();
		if (raster.finished(time)) {
			over.killAndErase();
			killAndErase();
			return;
		}
		upload();
	}

	private void followSprites() {
		for (int i = 0; i < sprites.length; i++) {
			CharSprite s = sprites[i];
			if (s == null) continue;
			if (s.parent == null) {
				// sprite was removed from the scene
				sprites[i] = null;
				continue;
			}

			// displacement of the sprite from its position at launch
			float ox = s.x - bases[i].x, oy = s.y - bases[i].y;

			if (!raster.trailStarted(i)) {
				if (time > WAIT_LIMIT) {
					// never moved in time - stop following it
					sprites[i] = null;
					continue;
				}
				// no trails for sprites that haven't moved yet
				if (Math.abs(ox) + Math.abs(oy) < 1f) continue;
				// the sprite was still at its base on the previous frame, so the trail starts there
				trailT0[i] = Math.max(0, time - Game.elapsed);
				raster.trailStart(i, trailT0[i]);
			}

			// The trail end is the start pixel moved by the sprite's rounded displacement.
			raster.trailEnd(i, startX[i] + Math.round(ox), startY[i] + Math.round(oy));

			if (time - trailT0[i] >= FOLLOW) sprites[i] = null;
		}
	}

	private void upload() {
		// layer 1: ground, layer 2: over
		raster.frame(time, 1);
		ground.upload(raster.out, raster.count, am);
		raster.frame(time, 2);
		over.quads.upload(raster.out, raster.count, am);
	}

	@Override
	public void draw() {
		// Only the ground quads are drawn here; over draws through its own registration.
		if (visible) ground.draw(camera());
	}

	@Override
	public void kill() {
		super.kill();
		ground.clear();
		// kill leaves over attached but killed, while destroy also erases it from the scene.
		over.kill();
	}

	@Override
	public void destroy() {
		super.destroy();
		ground.release();
		over.killAndErase();
		sprites = new CharSprite[0];
	}
}
