package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

/**
 * One overlay that draws the whole worm as a single tube through the positions of all its segments.
 */
public class AnacondaBodyVisual extends Image {

	private final AnacondaRaster raster = new AnacondaRaster();
	private SmartTexture tex;

	private static final String KEY = "fpd_anaconda_body";
	private static final float ANIM_FPS = 30f;
	private int lastFrame = -1;
	// Positions / broken state of the last rendered frame
	private final float[] lastX = new float[10];
	private final float[] lastY = new float[10];
	private final boolean[] lastBroken = new boolean[10];

	// Scratch reused in refresh() instead of allocating per frame
	private final float[] curX = new float[10];
	private final float[] curY = new float[10];
	private final boolean[] curBroken = new boolean[10];
	private final float[] curFlash = new float[10];
	private boolean[] hiddenCells;

	private float time;
	private MudAnaconda cached;

	public static final float DEATH_TIME = 1.0f;
	private float deathT = -1f;
	private boolean wasShown = false;

	private float moltT = -1f; // seconds since molting began

	// splitT>=0 = seconds into the split; bulgeShown animates toward the bulge index
	private float splitT = -1f;
	private float bulgeShown = -1f;

	// Hero swallow & digest animation
	private int   gasSerial = 0, boomSerial = 0;
	private float gasT = -1f, boomT = -1f;
	private int   gasA, gasB;
	/**
	 * The belly sprite is row-major, 12 wide and 15 tall. The pixel at (x, y) is at y * 12 + x.
	 */
	private final int[] bellySprite = new int[12 * 15];
	private boolean bellySpriteOk = false;
	private boolean heroHidden = false;

	// Rolling attack render
	private final AnacondaPartSprite[] partSpr = new AnacondaPartSprite[10];
	private final double[] rollFX = new double[10];
	private final double[] rollFY = new double[10];
	private final double[] rollTX = new double[10];
	private final double[] rollTY = new double[10];
	private boolean[] grassCells;
	private int rollSerial = 0;
	private boolean rollShown = false;

	public AnacondaBodyVisual() {
		visible = false;
	}

	private void ensureTexture() {
		// If the cache entry is gone, the texture is recreated. lastFrame is reset so the next
		// refresh draws a full frame.
		if (tex == null || !TextureCache.contains(KEY)) {
			tex = TextureCache.create(KEY, 224, 224);
			// The pixel art stays crisp when scaled up
			tex.filter(com.watabou.glwrap.Texture.NEAREST, com.watabou.glwrap.Texture.NEAREST);
			texture(tex);
			lastFrame = -1;
		}
	}

	@Override
	public void update() {
		super.update();
		time += Game.elapsed;
		try {
			refresh();
		} catch (java.util.ConcurrentModificationException ignored) {
			// mobs collection changed mid-iteration; retry next frame
		}
	}

	/** Renders a new frame of the body whenever the animation frame or its state changes. */
	private void refresh() {
		MudAnaconda a = cached;
		// When the cached worm has left the mob list, it is looked up again.
		if (com.obletra.shatteredpixeldungeon.Dungeon.level == null) a = null; // stale across levels
		else if (a == null || !com.obletra.shatteredpixeldungeon.Dungeon.level.mobs.contains(a)) {
			a = cached = MudAnaconda.find();
		}

		// Death collapse overlay
		if (deathT >= 0 || (wasShown && (a == null || !a.isAlive()))) { collapse(); return; }

		if (a == null || !a.isAlive() || !a.ensureParts()) { visible = false; showHero(); return; }
		if (a.rewarn) a.redrawWarnings();
		final float dt = com.watabou.noosa.Game.elapsed;

		// Molt shake
		if (a.moltStage > 0) {
			moltT = moltT < 0 ? 0 : moltT + dt;
			if (a.moltStage >= 2) splitT = splitT < 0 ? 0 : splitT + dt;
		} else { splitT = -1f; moltT = -1f; }
		// The shake starts 0.4 s into the molt and moves x only, by up to 0.6 px.
		double shake = moltT > 0.4f ? Math.sin(time * 40f) * 0.6 : 0;

		// Bulge: ease the shown position toward the swallowed hero's segment index
		int hero = a.bulgeIndex();
		if (hero >= 0) {
			// The bulge eases at 2.5 segments per second and never passes the target. Going from
			// index 2 to 5 takes 1.2 s.
			bulgeShown = (bulgeShown < 0) ? hero
				: (bulgeShown < hero ? Math.min(hero, bulgeShown + 2.5f * dt) : Math.max(hero, bulgeShown - 2.5f * dt));
			// The hero frame is sampled once per swallow. The flag is cleared when the bulge ends,
			// so the next swallow takes a fresh sample.
			if (!bellySpriteOk) bellySpriteOk = grabHeroSprite();
		} else { bulgeShown = -1f; bellySpriteOk = false; showHero(); } // nothing swallowed: show the hero again

		// Hero swallow gas burst
		if (a.bellyGasSerial != gasSerial) { gasSerial = a.bellyGasSerial; gasT = 0f; gasA = a.bellyGasA; gasB = a.bellyGasB; }
		else if (gasT >= 0f) { gasT += dt; if (gasT > 1.2f) gasT = -1f; }
		if (a.bellyBoomSerial != boomSerial) { boomSerial = a.bellyBoomSerial; boomT = 0f; }
		else if (boomT >= 0f) { boomT += dt; if (boomT > 1.0f) boomT = -1f; }

		// Read screen centers + broken state from part sprites; the shake shifts them all
		boolean anyVisible = false; boolean anyMoving = false;
		for (int i = 0; i < 10; i++) {
			com.obletra.shatteredpixeldungeon.actors.Char c = a.part(i);
			// The tube is drawn through all 10 segments, so one missing or detached part hides the
			// whole body.
			if (c == null || !(c.sprite instanceof AnacondaPartSprite) || ((CharSprite) c.sprite).parent == null) {
				visible = false; showHero(); return;
			}
			AnacondaPartSprite spr = (AnacondaPartSprite) c.sprite;
			partSpr[i] = spr;
			curX[i] = (float) (spr.cellCenterX() + shake);
			curY[i] = spr.cellCenterY();
			curBroken[i] = a.scaleBroken(i);
			curFlash[i] = spr.hitFlash();
			// The body is drawn if any one segment is in the hero's view.
			if (com.obletra.shatteredpixeldungeon.Dungeon.level.heroFOV[c.pos]) anyVisible = true;
			if (spr.isMoving || spr.dashing()) anyMoving = true;
		}
		if (!anyVisible) { visible = false; showHero(); return; }
		// When eaten, the body draws the hero itself and hides the hero sprite
		if (bulgeShown >= 0) hideHero();

		ensureTexture();
		AnacondaPartSprite headSpr = (AnacondaPartSprite) a.sprite;
		float lunge = headSpr.lunge();

		int frame = (int) Math.floor(time * ANIM_FPS);
		float rollT = headSpr.rollTime();
		// A redraw is forced on the first show, when a roll has just ended, or when any scale
		// breaks. Anything else, moving positions included, waits for the next 30 fps frame tick.
		boolean changed = !visible || (rollShown && rollT < 0); // a roll just ended
		for (int i = 0; i < 10 && !changed; i++) {
			if (curBroken[i] != lastBroken[i]) changed = true;
		}
		if (frame == lastFrame && !changed) return;   // nothing to redraw; skip it

		// Right before rendering, reassign the effect variables
		for (int i = 0; i < 10; i++) {
			raster.setSegment(i, curX[i], curY[i], curBroken[i]);
			raster.setFlash(i, curFlash[i]);
			// The last drawn pose is kept so collapse() can replay it after the worm is gone.
			lastX[i] = curX[i]; lastY[i] = curY[i]; lastBroken[i] = curBroken[i];
		}
		lastFrame = frame;

		// Cells where the body is hidden
		int ln = com.obletra.shatteredpixeldungeon.Dungeon.level.length();
		// This is reallocated only when the level size changes. Otherwise it is refilled in place
		// each redraw.
		if (hiddenCells == null || hiddenCells.length != ln) hiddenCells = new boolean[ln];
		for (int c = 0; c < ln; c++) hiddenCells[c] = a.hiddenCell(c);
		raster.setMap(com.obletra.shatteredpixeldungeon.Dungeon.level.water,
			com.obletra.shatteredpixeldungeon.Dungeon.level.width(),
			com.obletra.shatteredpixeldungeon.Dungeon.level.height());
		raster.setHidden(hiddenCells);

		// A rolling attack slides the segments from their old spots to new ones.
		if (rollT >= 0) {
			// The grass mask is rebuilt once per roll, or when the level size changes.
			if (headSpr.rollSerial() != rollSerial || grassCells == null || grassCells.length != ln) {
				rollSerial = headSpr.rollSerial();
				buildGrass(ln);
			}
			for (int i = 0; i < 10; i++) {
				AnacondaPartSprite s = partSpr[i];
				rollFX[i] = s.rollFromX(); rollFY[i] = s.rollFromY();
				rollTX[i] = s.rollToX();   rollTY[i] = s.rollToY();
			}
			raster.setRoll(rollT, rollFX, rollFY, rollTX, rollTY);
			raster.setGrass(grassCells);
			rollShown = true;
		} else {
			// The roll is cleared only once, on the first redraw after it ends.
			if (rollShown) { raster.setRoll(-1, rollFX, rollFY, rollTX, rollTY); raster.setGrass(null); rollShown = false; }
		}

		raster.setLungeDir(headSpr.lungeDX(), headSpr.lungeDY());
		raster.setCollapse(0);   // no collapse while alive
		raster.setPalette(a.phase >= 2 ? AnacondaRaster.PAL_NEW : AnacondaRaster.PAL_B); // skin by phase
		// The split ramps from 0 to 1 over the first 0.5 s of splitT.
		raster.setSplit(splitT >= 0 ? Math.min(1.0, splitT / 0.5) : 0.0);   // new worm split
		if (bulgeShown >= 0) {
			// The pop is exp(-10 t), about 0.37 at 0.1 s.
			double pop = boomT >= 0 ? Math.exp(-boomT * 10f) : 0;          // pop decays after the boom
			// (bulgeShown - 1) / 8 maps index 1 to 0 and index 9 to 1. The flag is true only for
			// the first 0.15 s after a boom.
			raster.setBulge(bulgeShown, (bulgeShown - 1f) / 8f, pop, boomT >= 0 && boomT < 0.15f);
			raster.setBellySprite(bellySpriteOk ? bellySprite : null);
			raster.setBellyGas(gasA, gasB, gasT);                          // swallow gas burst
		} else {
			raster.setBulge(-1, 0, 0, false);
			raster.setBellyGas(0, 0, -1f);
		}
		// The time passed in is the quantised frame time, so effects advance in 1/30 s steps.
		raster.render(frame / (double) ANIM_FPS, anyMoving, lunge,
			com.obletra.shatteredpixeldungeon.Dungeon.level.heroFOV);
		upload();

		// raster.render computes the overlay's top-left origin, which is where Image draws from
		x = raster.ox;
		y = raster.oy;
		visible = true;
		wasShown = true;
	}

	private void collapse() {
		showHero(); // never leave the hero hidden after death
		if (deathT < 0) deathT = 0;
		else deathT += com.watabou.noosa.Game.elapsed;
		// A null texture means the body was never rendered, so there is nothing to collapse.
		if (deathT >= DEATH_TIME || tex == null
				|| com.obletra.shatteredpixeldungeon.Dungeon.level == null) { visible = false; return; }
		int frame = (int) Math.floor(time * ANIM_FPS);
		if (frame == lastFrame) return;
		lastFrame = frame;
		for (int i = 0; i < 10; i++) {
			raster.setSegment(i, lastX[i], lastY[i], lastBroken[i]);
			raster.setFlash(i, 0f);                       // collapse with no hit flash
		}
		raster.setHidden(null);                            // nothing hidden, no roll on death
		raster.setRoll(-1, rollFX, rollFY, rollTX, rollTY);
		rollShown = false;
		raster.setSplit(0.0);
		raster.setBulge(-1, 0, 0, false);
		raster.setBellyGas(0, 0, -1f);
		// The collapse fraction runs from 0 to 1 over DEATH_TIME.
		raster.setCollapse(deathT / DEATH_TIME);
		raster.render(frame / (double) ANIM_FPS, false, 0.0,
			com.obletra.shatteredpixeldungeon.Dungeon.level.heroFOV);
		upload();
		x = raster.ox;
		y = raster.oy;
	}

	/** Fill the roll-area grass mask from the terrain map (terrain types 2, 15 and 30). */
	private void buildGrass(int ln) {
		if (grassCells == null || grassCells.length != ln) grassCells = new boolean[ln];
		int[] map = com.obletra.shatteredpixeldungeon.Dungeon.level.map;
		for (int c = 0; c < ln; c++) {
			int t = map[c];
			grassCells[c] = t == Terrain.GRASS
				|| t == Terrain.HIGH_GRASS
				|| t == Terrain.FURROWED_GRASS;
		}
	}

	/** Sample the hero's current frame into the 12x15 belly sprite, no separate asset needed */
	private boolean grabHeroSprite() {
		com.obletra.shatteredpixeldungeon.actors.hero.Hero he =
			com.obletra.shatteredpixeldungeon.Dungeon.hero;
		if (he == null || he.sprite == null || he.sprite.texture == null
				|| he.sprite.texture.bitmap == null) return false;
		com.badlogic.gdx.graphics.Pixmap pm = he.sprite.texture.bitmap;
		com.watabou.utils.RectF f = he.sprite.frame();
		if (f == null) return false;
		// The sprite frame is in normalised texture coordinates. Adding 0.5 rounds to the nearest
		// bitmap pixel.
		int fx = (int) Math.floor(f.left * pm.getWidth() + 0.5f);
		int fy = (int) Math.floor(f.top * pm.getHeight() + 0.5f);
		// The width and height are at least 1 pixel, so a degenerate frame still samples a pixel.
		int fw = Math.max(1, (int) Math.floor((f.right - f.left) * pm.getWidth() + 0.5f));
		int fh = Math.max(1, (int) Math.floor((f.bottom - f.top) * pm.getHeight() + 0.5f));
		for (int y = 0; y < 15; y++) {
			// This is a nearest-neighbour resample into 12x15. A 24 px wide frame takes every
			// second column.
			int py = fy + y * fh / 15;
			for (int x = 0; x < 12; x++) {
				int px = fx + x * fw / 12;
				// Pixels outside the bitmap become 0.
				bellySprite[y * 12 + x] = (px < 0 || px >= pm.getWidth() || py < 0 || py >= pm.getHeight())
					? 0 : pm.getPixel(px, py);
			}
		}
		return true;
	}

	/** Hide/show the real hero sprite while the body draws it */
	private void hideHero() {
		com.obletra.shatteredpixeldungeon.actors.hero.Hero he =
			com.obletra.shatteredpixeldungeon.Dungeon.hero;
		if (he != null && he.sprite != null) {
			((CharSprite) he.sprite).visible = false;
			// heroHidden is set only when a sprite was actually hidden, so showHero() restores
			// only what this class hid.
			heroHidden = true;
		}
	}

	private void showHero() {
		// showHero() is called on many early-return paths each frame. The flag makes it a no-op
		// unless this class hid the hero.
		if (!heroHidden) return;
		heroHidden = false;
		com.obletra.shatteredpixeldungeon.actors.hero.Hero he =
			com.obletra.shatteredpixeldungeon.Dungeon.hero;
		if (he != null && he.sprite != null) ((CharSprite) he.sprite).visible = true;
	}

	// Upload pixels to the texture
	private void upload() {
		com.badlogic.gdx.graphics.Pixmap pm = tex.bitmap;
		if (pm == null) return;
		java.nio.ByteBuffer bb = pm.getPixels();
		int[] src = raster.px;
		bb.position(0);
		// The top byte is written first. raster.px must not hold more ints than the pixmap has
		// pixels, or put() overflows.
		for (int i = 0; i < src.length; i++) {
			int c = src[i];
			bb.put((byte) (c >>> 24)).put((byte) (c >>> 16)).put((byte) (c >>> 8)).put((byte) c);
		}
		bb.position(0);
		if (tex.id == -1) { tex.bind(); return; } // first upload creates the texture, no subtex
		tex.bind();
		com.badlogic.gdx.Gdx.gl.glPixelStorei(3317, 1); // GL_UNPACK_ALIGNMENT
		com.badlogic.gdx.Gdx.gl.glTexSubImage2D(com.badlogic.gdx.Gdx.gl.GL_TEXTURE_2D, 0,
			0, 0, pm.getWidth(), pm.getHeight(), pm.getGLFormat(), pm.getGLType(), bb);
		// The position is rewound so later readers of the pixmap see the buffer from the start.
		bb.position(0);
	}

	@Override
	public void destroy() {
		super.destroy();
		// Removing the cache key makes a later ensureTexture() build a new texture.
		if (tex != null) { TextureCache.remove(KEY); tex = null; }
	}
}
