package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;

public final class RedLeafFX {
	private RedLeafFX() {}

	private static long seeds = 407704116911L;
	private static synchronized long nextSeed(int salt) {
		// One 64-bit linear congruential step that wraps on overflow. The salt mixes in a tile
		// position. It is synchronized because Revive.play calls it on the game thread and
		// Lifesteal calls it on the render thread.
		seeds = seeds * 6364136223846793005L + 1442695040888963407L + salt;
		return seeds;
	}

	static float cx(CharSprite s) { return s.bodyX() + s.bodyWidth() / 2f; }
	/**
	 * Midpoint between the body's top and the sprite's bottom edge.
	 */
	static float cy(CharSprite s) { return (s.bodyY() + s.y + s.height()) / 2f; }

	public interface PrimedState {
		boolean showPrimed();
	}

	// persistent idle aura that follows a sprite while its state reports primed,
	// and removes itself once it stops being pinged or the state goes away
	public static final class Idle extends RasterFX {

		private CharSprite sprite;
		private PrimedState state;
		// updates since the last ping(); the aura is removed once this exceeds 4
		private int missed;

		private Idle() {
			super(new RedLeafRaster.Idle());
			((RedLeafRaster.Idle) raster).shown = 0.0;
		}

		public static Idle attach(CharSprite sprite, PrimedState state) {
			Idle fx = new Idle();
			fx.sprite = sprite;
			fx.state = state;
			fx.follow();
			fx.start();
			return fx;
		}

		public CharSprite sprite() { return sprite; }

		public void ping() { missed = 0; }

		private void follow() {
			((RedLeafRaster.Idle) raster).reset(
					Math.round(cx(sprite)), Math.round(cy(sprite)));
		}

		@Override
		public void update() {
			if (!alive) return;
			// ++missed runs first, so every update counts toward removal even when the other
			// checks pass. After five updates without a ping() the aura is removed.
			if (++missed > 4 || sprite == null || sprite.parent == null || state == null || !state.showPrimed()) {
				killAndErase(); //no charge anymore and/or sprite removed
			} else {
				super.update();
			}
		}

		@Override
		protected void onTime(float t) {
			RedLeafRaster.Idle r = (RedLeafRaster.Idle) raster;
			r.shown += Game.elapsed;
			// wrap the loop time so it stays small
			if (time > 134.0412865531645) time -= 134.04129f;
			follow();
			visible = sprite.visible;
		}
	}

	// one FX per lifesteal, travelling from the enemy to the hero
	public static final class Lifesteal extends RasterFX {

		private CharSprite hero;

		private int tintState;

		private Lifesteal() {
			super(new RedLeafRaster.Lifesteal());
		}

		public static void show(Hero h, Char enemy, boolean kill) {
			if (h == null || enemy == null || h.sprite == null || !h.sprite.visible) return;
			// route to the render thread before touching any live sprite geometry
			CharSprite hs = h.sprite, es = enemy.sprite;
			int epos = enemy.pos;
			Game.runOnRenderThread(() -> {
				if (hs.parent == null || Dungeon.level == null) return;
				float hx = cx(hs), hy = cy(hs);
				float ex, ey;
				if (es != null && es.parent != null) {
					ex = cx(es); ey = cy(es);
				} else { //enemy sprite already removed: use the tile center
					int w = Dungeon.level.width(), ts = 16;
					// Example: with 16-pixel tiles, epos 35 and width 32 give x = (3 + 0.5) * 16 =
					// 56 and y = (1 + 0.5) * 16 = 24.
					ex = (epos % w + 0.5f) * ts;
					ey = (epos / w + 0.5f) * ts;
				}
				long seed = nextSeed(epos);
				// Bit 8 of the seed picks the side only when the two centers are less than a pixel
				// apart.
				int dir = Math.abs(ex - hx) >= 1f ? (ex > hx ? 1 : -1)
						: ((seed & 0x100L) != 0 ? 1 : -1); //side of the enemy, random when vertically aligned
				Lifesteal fx = new Lifesteal();
				fx.hero = hs;
				((RedLeafRaster.Lifesteal) fx.raster).reset(seed,
						Math.round(ex), Math.round(ey), Math.round(hx), Math.round(hy), dir, kill);
				fx.start();
			});
		}

		@Override
		protected void onTime(float t) {
			//follow the hero live, as the sprite can move while the effect plays
			if (hero != null && hero.parent != null)
				((RedLeafRaster.Lifesteal) raster).hero(Math.round(cx(hero)), Math.round(cy(hero)));
			tintState = flash(hero, tintState, t, 0.1f, 0.33333334f,
					16730682, RedLeafRaster.Lifesteal.tint(t));
		}

		@Override
		protected void onFinish() {
			// restore the hero's color if the tint is still applied
			if (tintState == 1) unflash(hero);
			// State 2 marks the tint as finished, so onFinish never unflashes twice.
			tintState = 2;
		}
	}

	// revive effect: a world-space raster around the hero plus ui-camera letterbox bars
	public static final class Revive extends RasterFX {
		private CharSprite hero;

		public static final float BAR_FRACTION = 0.104166664f; //10/96: bar height as a fraction of the view's short side

		// top and bottom letterbox bars, drawn on the ui camera
		private com.obletra.shatteredpixeldungeon.effects.PixelQuads.Layer bars;
		private final double[] barQuads = new double[16];
		private int tintState;
		private boolean burstSound;

		private Revive() {
			super(new RedLeafRaster.Revive());
		}

		public static void play(Hero h, Object cause) {
			if (h == null || h.sprite == null || h.sprite.parent == null) return;
			CharSprite hs = h.sprite;
			float hx = cx(hs), hy = cy(hs);
			long seed = nextSeed(h.pos);
			// side toward the cause (0 when the cause is not another char)
			int side = 0;
			// A char reviving from its own cause keeps side 0.
			if (cause instanceof Char && cause != h) {
				Char c = (Char) cause;
				float ax = (c.sprite != null && c.sprite.parent != null)
						? cx(c.sprite)
						: (Dungeon.level != null
						? ((c.pos % Dungeon.level.width()) + 0.5f) * DungeonTilemap.SIZE : hx);
				side = Math.abs(ax - hx) >= 1f ? (ax > hx ? 1 : -1) : ((seed & 0x100L) != 0 ? 1 : -1);
			}
			Revive fx = new Revive();
			fx.hero = hs;
			((RedLeafRaster.Revive) fx.raster).reset(seed, Math.round(hx), Math.round(hy), side);
			// Sets the view rect before start so the first frame already has it.
			fx.view(); //initial view rect (see view())
			com.watabou.noosa.audio.Sample.INSTANCE.play("sounds/teleport.mp3", 1f, 0.8f);
			fx.start();
			// letterbox bars on the scene, built only if the effect was added
			if (fx.parent != null && com.obletra.shatteredpixeldungeon.scenes.GameScene.scene != null
					&& com.obletra.shatteredpixeldungeon.scenes.PixelScene.uiCamera != null) {
				fx.bars = new com.obletra.shatteredpixeldungeon.effects.PixelQuads.Layer();
				fx.bars.cam = com.obletra.shatteredpixeldungeon.scenes.PixelScene.uiCamera;
				com.obletra.shatteredpixeldungeon.scenes.GameScene.scene.add(fx.bars);
				fx.updateBars(0f);
			}
		}

		// keep the raster's view rect equal to the main camera's scrolled rect
		private void view() {
			Camera c = Camera.main;
			if (c == null) return;
			((RedLeafRaster.Revive) raster).view(c.scroll.x, c.scroll.y, c.width, c.height);
		}

		// top + bottom bars across the full ui width; each bar's thickness is the letterbox
		// amount for the current frame times BAR_FRACTION of the view's short side
		private void updateBars(float t) {
			if (bars == null) return;
			Camera ui = com.obletra.shatteredpixeldungeon.scenes.PixelScene.uiCamera;
			int f = RedLeafRaster.Revive.frameOf(t);
			double lb = RedLeafRaster.Revive.letterbox(f) / 10.0; //0 no bars .. 1 full height
			// Example: on a 480x270 ui, full = round(0.104166664 * 270) = 28. At lb 0.5, h = 14
			// and the bottom bar starts at y 256.
			int full = Math.round(BAR_FRACTION * Math.min(ui.width, ui.height));
			int h = (int) Math.round(lb * full);   // current thickness, 0..full
			if (h <= 0) { bars.quads.clear(); return; }        // no bars
			int w = ui.width;
			// top bar at y 0, bottom bar flush to the bottom edge
			double[] q = barQuads;
			int r = 12, g = 6, b = 8; // near-black, not pure 0,0,0
			// Each quad takes eight values: x, y, width, height, r, g, b, alpha.
			q[0] = 0;  q[1] = 0;       q[2] = w;  q[3] = h;  q[4] = r; q[5] = g; q[6] = b;  q[7] = 1f;
			q[8] = 0;  q[9] = ui.height - h;  q[10] = w;  q[11] = h;  q[12] = r; q[13] = g; q[14] = b; q[15] = 1f;
			bars.quads.upload(q, 2, 1f);
		}

		@Override
		protected void onTime(float t) {
			RedLeafRaster.Revive r = (RedLeafRaster.Revive) raster;
			// follow the live hero sprite
			if (hero != null && hero.parent != null)
				r.hero(Math.round(cx(hero)), Math.round(cy(hero)));
			view();
			updateBars(t);
			// tintState makes onFinish restore the color exactly once
			tintState = flash(hero, tintState, t, 0.7f, 0.96666664f,
					16765562, RedLeafRaster.Revive.tint(t));
			// The flag makes the burst sound play once, on the first frame at or past 42.
			if (!burstSound && RedLeafRaster.Revive.frameOf(t) >= 42) {
				burstSound = true;
				com.watabou.noosa.audio.Sample.INSTANCE.play("sounds/evoke.mp3", 0.9f, 1.1f);
			}
		}

		@Override
		protected void onFinish() {
			if (tintState == 1) unflash(hero);
			tintState = 2;
			if (bars != null) {
				bars.killAndErase();
				bars.destroy();
				// Nulling bars makes any later updateBars call a no-op.
				bars = null;
			}
		}
	}
}
