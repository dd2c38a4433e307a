/*
 * Plays a timed starburst over the dungeon view and deals a fixed amount of damage to a given list
 * of characters once the burst peaks. The constructor snapshots the visible living characters into
 * shadow and highlight records and builds the halos, overlays and textures. Each update then
 * advances one clock through four phases: desaturate in, exponential white expansion, a one-time
 * detonation, and a fade-out. The static flags it sets (isActive, frozen emitters, screen
 * desaturation) are global. They are restored through ensureCleanState when the clock reaches
 * TOTAL_TIME or the group is destroyed or erased.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StarShelter;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.plants.Swiftthistle;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.ui.AttackIndicator;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Halo;
import com.watabou.noosa.Image;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;

import java.util.ArrayList;

public class StarShelterEffect extends Group {

	/**
	 * Global flag set true by the constructor and reset only through ensureCleanState.
	 */
	public static boolean isActive = false;

	/**
	 * Identity object used as the TextureCache key, so the generated circle is built once and then
	 * reused.
	 */
	private static final Object CIRCLE_KEY = new Object();
	private static final int CIRCLE_RES = 128;

	private static final Object SOFT_SHADOW_KEY = new Object();
	private static final int SHADOW_W = 32;
	private static final int SHADOW_H = 64;

	/**
	 * Phase boundaries in seconds on the time clock: desaturation reaches full at 0.12, the circle
	 * expands from 0.25 to 0.75, and everything fades out by 1.35.
	 */
	private static final float DURATION_DESAT_IN = 0.12f;
	private static final float EXP_START = 0.25f;
	private static final float EXP_END = 0.75f;   
	private static final float TOTAL_TIME = 1.35f;

	/**
	 * Final on-screen radius of the white circle; the texture radius is 128, so full size is a
	 * scale of 750 / 128 ≈ 5.86.
	 */
	private static final float MAX_RADIUS = 750f;

	private final Hero hero;
	private final ArrayList<Char> enemiesToDamage;
	private final int damagePerEnemy;
	/**
	 * Passed as the damage source when the burst hits.
	 */
	private final StarShelter shelter;
	/**
	 * Holds every world-space visual, while the two fullscreen ColorBlocks are added after it on
	 * the UI camera so they draw on top.
	 */
	private final Group worldGroup;

	private final ColorBlock ambientDim;
	private final ColorBlock fullscreenWhite;
	private final Image whiteCircle;
	private final Halo shockwaveHalo;
	private final Halo heroGlow;
	private final Halo heroGroundRune;

	private final ArrayList<CreatureShadow> shadows = new ArrayList<>();
	private final ArrayList<CharHighlight> highlights = new ArrayList<>();

	private float time = 0f;
	/**
	 * Makes the damage, sound and shake fire on exactly one frame even though the post-expansion
	 * branch runs every frame.
	 */
	private boolean detonated = false;

	/**
	 * Per-enemy ground shadow whose length grows toward maxStretch and whose direction points away
	 * from the hero.
	 */
	private static class CreatureShadow {
		final Char ch;
		final Image softShadow;
		final Halo contactShadow;
		final float maxStretch;

		CreatureShadow(Char ch, Image softShadow, Halo contactShadow, float maxStretch) {
			this.ch = ch;
			this.softShadow = softShadow;
			this.contactShadow = contactShadow;
			this.maxStretch = maxStretch;
		}
	}

	/**
	 * Pair of halos kept centred on one character; the hero's own glow and rune are stored here
	 * too.
	 */
	private static class CharHighlight {
		final Char ch;
		final Halo auraHalo;
		final Halo groundSpot;

		CharHighlight(Char ch, Halo auraHalo, Halo groundSpot) {
			this.ch = ch;
			this.auraHalo = auraHalo;
			this.groundSpot = groundSpot;
		}
	}

	/**
	 * Desaturation the screen should return to, which stays nonzero while a time bubble is
	 * freezing time.
	 */
	private static float getTargetDesaturation() {
		return Swiftthistle.TimeBubble.timeFreezeDesaturation();
	}

	/**
	 * Shared by update, destroy and killAndErase, so any path that ends the effect undoes its
	 * global changes.
	 */
	public static void ensureCleanState() {
		isActive = false;
		NoosaScript.desaturation = getTargetDesaturation();
		Emitter.freezeEmitters = false;
		AttackIndicator.updateState();
	}

	/**
	 * Draws both textures the first time they are needed; later effects find them cached and skip
	 * the pixel loops.
	 */
	private static void ensureTextures() {
		if (!TextureCache.contains(CIRCLE_KEY)) {
			int size = CIRCLE_RES * 2;
			Pixmap pixmap = TextureCache.create(CIRCLE_KEY, size, size).bitmap;
			// Clearing to colour 0 makes every pixel outside the shapes fully transparent.
			pixmap.setColor(0);
			pixmap.fill();
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					float dx = x - CIRCLE_RES;
					float dy = y - CIRCLE_RES;
					float dist = (float) Math.sqrt(dx * dx + dy * dy);
					if (dist <= CIRCLE_RES - 4) {
						pixmap.drawPixel(x, y, 0xFFFFFFFF);
					} else if (dist < CIRCLE_RES) {
						// Anti-aliases a 4-pixel rim: at distance 126, edgeAlpha is (128 - 126) /
						// 4 = 0.5, giving alpha 127.
						float edgeAlpha = (CIRCLE_RES - dist) / 4f;
						int a = Math.min(255, Math.max(0, (int) (edgeAlpha * 255)));
						// RGBA8888 layout puts alpha in the low byte, so OR-ing it onto 0xFFFFFF00
						// yields white with that alpha.
						pixmap.drawPixel(x, y, 0xFFFFFF00 | a);
					}
				}
			}
		}

		if (!TextureCache.contains(SOFT_SHADOW_KEY)) {
			Pixmap pixmap = TextureCache.create(SOFT_SHADOW_KEY, SHADOW_W, SHADOW_H).bitmap;
			pixmap.setColor(0);
			pixmap.fill();
			float rx = SHADOW_W / 2f;
			float ry = SHADOW_H / 2f;
			for (int y = 0; y < SHADOW_H; y++) {
				for (int x = 0; x < SHADOW_W; x++) {
					float nx = (x - rx) / rx;
					float ny = (y - ry) / ry;
					float distSq = nx * nx + ny * ny;
					if (distSq < 1f) {
						float falloff = 1f - (float) Math.sqrt(distSq);
						// Smoothstep on the radial falloff: at distSq 0.25 the falloff is 0.5,
						// smoothstep keeps 0.5, and alpha is 95 out of a 190 maximum.
						falloff = falloff * falloff * (3f - 2f * falloff);
						int a = (int) (falloff * 190f);
						// black (RGBA), alpha in the low byte
						pixmap.drawPixel(x, y, 0x00000000 | a);
					}
				}
			}
		}
	}

	public StarShelterEffect(Hero hero, ArrayList<Char> enemiesToDamage, int damagePerEnemy, StarShelter shelter) {
		this.hero = hero;
		this.enemiesToDamage = enemiesToDamage;
		this.damagePerEnemy = damagePerEnemy;
		this.shelter = shelter;

		// Freezing emitters stops other particles during the build-up; detonation or cleanup turns
		// them back on.
		isActive = true;
		Emitter.freezeEmitters = true;

		ensureTextures();

		worldGroup = new Group();
		add(worldGroup);

		float hx = hero.sprite != null ? hero.sprite.x + hero.sprite.width() / 2f : 0f;
		// Anchor point near the bottom-centre of the sprite; without a sprite it falls back to the
		// origin.
		float hy = hero.sprite != null ? hero.sprite.y + hero.sprite.height() - 2f : 0f;

		if (Dungeon.level != null) {
			// Copies the actor set into an array, so the loop works on a snapshot.
			Char[] chars = Actor.chars().toArray(new Char[0]);
			for (Char ch : chars) {
				if (ch == null || !ch.isAlive() || ch.sprite == null) continue;
				if (!Dungeon.level.heroFOV[ch.pos]) continue;

				float cx = ch.sprite.x + ch.sprite.width() / 2f;
				float cy = ch.sprite.y + ch.sprite.height() - 2f;

				if (ch != hero) {
					float dx = cx - hx;
					float dy = cy - hy;
					float dist = (float) Math.sqrt(dx * dx + dy * dy);
					// Clamped so the stretch formula and later direction math never divide by zero
					// for a character standing on the hero.
					if (dist < 1f) dist = 1f;

					// Nearer enemies get longer shadows: distance 0 gives 85, distance 80 gives 45
					// + 40 × 0.5 = 65, and 160 or more gives 45.
					float maxLen = Math.max(
							40f,
							Math.min(85f, 45f + 40f * (1f - Math.min(1f, dist / 160f)))
					);

					Image softShadow = new Image(SOFT_SHADOW_KEY);
					// Pivot near the top of the tall ellipse, so rotating swings its long axis
					// outward from the character's feet.
					softShadow.origin.set(SHADOW_W / 2f, 10f);
					softShadow.alpha(0f);
					worldGroup.add(softShadow);

					Halo contact = new Halo(12f, 0x000000, 0.4f);
					contact.point(cx, cy);
					worldGroup.add(contact);

					shadows.add(new CreatureShadow(ch, softShadow, contact, maxLen));

					Halo aura = new Halo(22f, 0xE8F4FF, 0.45f);
					aura.point(cx, ch.sprite.y + ch.sprite.height() / 2f);
					worldGroup.add(aura);

					Halo spot = new Halo(14f, 0xFFFFFF, 0.45f);
					spot.point(cx, cy);
					worldGroup.add(spot);

					highlights.add(new CharHighlight(ch, aura, spot));
				}
			}
		}

		heroGlow = new Halo(46f, 0xFFFFFF, 1f);
		heroGlow.point(hx, hy - 8f);
		worldGroup.add(heroGlow);

		heroGroundRune = new Halo(24f, 0xFFFFFF, 0.85f);
		heroGroundRune.point(hx, hy);
		worldGroup.add(heroGroundRune);

		highlights.add(new CharHighlight(hero, heroGlow, heroGroundRune));

		whiteCircle = new Image(CIRCLE_KEY);
		whiteCircle.origin.set(CIRCLE_RES, CIRCLE_RES);
		whiteCircle.color(0xFFFFFF);
		whiteCircle.alpha(1f);
		// Starts invisible at zero scale; update sets its scale only from EXP_START on.
		whiteCircle.scale.set(0f);
		whiteCircle.x = hx - CIRCLE_RES;
		whiteCircle.y = hy - 6f - CIRCLE_RES;
		worldGroup.add(whiteCircle);

		shockwaveHalo = new Halo(32f, 0xFFFFFF, 1f);
		shockwaveHalo.point(hx, hy - 6f);
		shockwaveHalo.visible = false;
		worldGroup.add(shockwaveHalo);

		// Sized from the UI camera, or 400 × 400 when there is none; update resizes both overlays
		// every frame to follow the camera.
		ambientDim = new ColorBlock(PixelScene.uiCamera != null ? PixelScene.uiCamera.width : 400, PixelScene.uiCamera != null ? PixelScene.uiCamera.height : 400, 0xFF000000);
		ambientDim.camera = PixelScene.uiCamera;
		ambientDim.alpha(0f);
		add(ambientDim);

		fullscreenWhite = new ColorBlock(PixelScene.uiCamera != null ? PixelScene.uiCamera.width : 400, PixelScene.uiCamera != null ? PixelScene.uiCamera.height : 400, 0xFFFFFFFF);
		fullscreenWhite.camera = PixelScene.uiCamera;
		fullscreenWhite.alpha(0f);
		add(fullscreenWhite);

		Sample.INSTANCE.play(Assets.Sounds.MELD);
	}

	@Override
	public void update() {
		super.update();
		// Game.elapsed is the frame time, so every phase below is measured in seconds since
		// construction.
		time += Game.elapsed;

		if (PixelScene.uiCamera != null) {
			ambientDim.size(PixelScene.uiCamera.width, PixelScene.uiCamera.height);
			fullscreenWhite.size(PixelScene.uiCamera.width, PixelScene.uiCamera.height);
		}

		float hx = hero.sprite != null ? hero.sprite.x + hero.sprite.width() / 2f : 0f;
		float hy = hero.sprite != null ? hero.sprite.y + hero.sprite.height() - 2f : 0f;

		// These hero-anchored positions are refreshed each frame so the effect follows a moving
		// sprite.
		heroGlow.point(hx, hy - 8f);
		heroGroundRune.point(hx, hy);
		whiteCircle.x = hx - CIRCLE_RES;
		whiteCircle.y = hy - 6f - CIRCLE_RES;
		shockwaveHalo.point(hx, hy - 6f);

		float desatProgress = Math.min(1f, time / DURATION_DESAT_IN);
		// Before the expansion ends, desaturation and dimming ramp linearly over 0.12 s;
		// afterwards the fade branch owns both values.
		if (time < EXP_END) {
			NoosaScript.desaturation = desatProgress;
			ambientDim.alpha(0.3f * desatProgress);
		}

		float stretchProgress = Math.min(1f, time / 0.35f);
		// Cubic ease-out over 0.35 s: at 0.175 s, progress 0.5 gives ease 0.875, so a 65-long
		// shadow is 12 + 53 × 0.875 ≈ 58.4.
		float stretchEase = 1f - (float) Math.pow(1f - stretchProgress, 3);

		float fadeAlpha = 1f;
		if (time > EXP_END) {
			// Linear fade after the expansion: at 1.05 s, fadeAlpha is 1 - 0.3 / 0.6 = 0.5.
			fadeAlpha = Math.max(0f, 1f - (time - EXP_END) / (TOTAL_TIME - EXP_END));
		}

		for (CreatureShadow cs : shadows) {
			if (cs.ch.sprite == null || !cs.ch.isAlive() || cs.ch.sprite.parent == null) {
				cs.softShadow.visible = false;
				cs.contactShadow.visible = false;
				continue;
			}

			float cx = cs.ch.sprite.x + cs.ch.sprite.width() / 2f;
			float cy = cs.ch.sprite.y + cs.ch.sprite.height() - 2f;

			float dx = cx - hx;
			float dy = cy - hy;
			float dist = (float) Math.sqrt(dx * dx + dy * dy);
			if (dist < 1f) dist = 1f;

			float gDirX = dx / dist;
			// Squashing the vertical component by 0.55 gives a ground-plane look to the direction
			// before it is renormalised.
			float gDirY = (dy / dist) * 0.55f;
			float gDist = (float) Math.sqrt(gDirX * gDirX + gDirY * gDirY);
			if (gDist < 0.01f) gDist = 1f;
			gDirX /= gDist;
			gDirY /= gDist;

			float groundAngle = (float) (Math.atan2(gDirY, gDirX) * 180.0 / Math.PI);
			// The texture's long axis is vertical, so 90° is subtracted to align it with the
			// ground direction.
			float shadowAngle = groundAngle - 90f;

			float currentLen = 12f + (cs.maxStretch - 12f) * stretchEase;

			cs.softShadow.x = cx - cs.softShadow.origin.x;
			cs.softShadow.y = cy - cs.softShadow.origin.y;
			cs.softShadow.angle = shadowAngle;

			// Width follows three-quarters of the sprite width but never drops below 0.35 of the
			// texture width.
			float wScale = Math.max(0.35f, (cs.ch.sprite.width() * 0.75f) / SHADOW_W);
			float hScale = currentLen / SHADOW_H;
			cs.softShadow.scale.set(wScale, hScale);

			cs.softShadow.alpha(0.42f * fadeAlpha * desatProgress);

			cs.contactShadow.point(cx, cy);
			cs.contactShadow.alpha(0.35f * fadeAlpha * desatProgress);
		}

		for (CharHighlight highlight : highlights) {
			if (highlight.ch.sprite == null || !highlight.ch.isAlive() || highlight.ch.sprite.parent == null) {
				highlight.auraHalo.visible = false;
				highlight.groundSpot.visible = false;
				continue;
			}

			float cx = highlight.ch.sprite.x + highlight.ch.sprite.width() / 2f;
			float cy = highlight.ch.sprite.y + highlight.ch.sprite.height() / 2f;

			// Repositions every highlight, including the hero's glow, at the sprite centre,
			// overriding the point set earlier in this frame.
			highlight.auraHalo.point(cx, cy);
			highlight.auraHalo.alpha(0.5f * fadeAlpha);

			highlight.groundSpot.point(cx, highlight.ch.sprite.y + highlight.ch.sprite.height() - 2f);
			highlight.groundSpot.alpha(0.45f * fadeAlpha);
		}

		if (time >= EXP_START && time < EXP_END) {
			shockwaveHalo.visible = true;
			float expandProgress = (time - EXP_START) / (EXP_END - EXP_START);

			float exp_rate = 4.5f;
			// Exponential ease keeps the circle small and then accelerates it: at halfway, (e^2.25
			// - 1) / (e^4.5 - 1) ≈ 0.095, a radius of about 71.5.
			float expProgress = (float) ((Math.exp(exp_rate * expandProgress) - 1) / (Math.exp(exp_rate) - 1));

			float radius = MAX_RADIUS * expProgress;

			whiteCircle.scale.set((radius / CIRCLE_RES));
			shockwaveHalo.radius(Math.max(16f, radius * 1.25f));
			shockwaveHalo.alpha(1f);

			// Fullscreen white rises quadratically, reaching 0.25 at the halfway point.
			fullscreenWhite.alpha((float) Math.pow(expandProgress, 2));

		} else if (time >= EXP_END) {
			// Pins the circle at full size in case the previous frame stopped short of progress 1.
			whiteCircle.scale.set(MAX_RADIUS / CIRCLE_RES);
			shockwaveHalo.radius(MAX_RADIUS * 1.3f);

			if (!detonated) {
				detonated = true;
				Emitter.freezeEmitters = false;
				Sample.INSTANCE.play(Assets.Sounds.BLAST);
				PixelScene.shake(5f, 0.35f);

				// Damage goes to the list passed in by the caller, not to the shadowed set; null
				// or already-dead entries are skipped.
				for (Char enemy : enemiesToDamage) {
					if (enemy != null && enemy.isAlive()) {
						enemy.damage(damagePerEnemy, shelter);

						if (hero.sprite != null && enemy.sprite != null && hero.sprite.parent != null) {
							hero.sprite.parent.add(new Beam.LightRay(hero.sprite.center(), enemy.sprite.center()));
						}

						CellEmitter.center(enemy.pos).burst(Speck.factory(Speck.STAR), 8);
					}
				}
				AttackIndicator.updateState();
			}

			float fadeP = (time - EXP_END) / (TOTAL_TIME - EXP_END);
			fadeP = Math.min(1f, Math.max(0f, fadeP));
			float bloomAlpha = 1f - fadeP;

			// These alphas are set after the highlight loop, so from here on they override its
			// values for the hero glow and rune.
			fullscreenWhite.alpha(bloomAlpha);
			ambientDim.alpha(0.3f * bloomAlpha);

			whiteCircle.alpha(bloomAlpha);
			shockwaveHalo.alpha(bloomAlpha);
			heroGlow.alpha(bloomAlpha);
			heroGroundRune.alpha(bloomAlpha);

			float targetDesat = getTargetDesaturation();
			// Desaturation eases back down but never below the value a time freeze requires.
			NoosaScript.desaturation = Math.max(targetDesat, 1f - fadeP);
		}

		// Cleanup runs here once, and killAndErase calls ensureCleanState as well.
		if (time >= TOTAL_TIME) {
			ensureCleanState();
			killAndErase();
		}
	}

	@Override
	public void destroy() {
		ensureCleanState();
		super.destroy();
	}

	@Override
	public void killAndErase() {
		ensureCleanState();
		super.killAndErase();
	}
}
