/*
 * Plays a one-shot fan-shaped laser: a shader-drawn wedge underneath, with two edge rails and a
 * muzzle flare drawn additively on top. The constructor places the wedge at the start point
 * rotated to the centre angle, sets up the foreground, plays two sounds and shakes the camera.
 * Each update adds frame time, derives opacity and a width factor from the progress fraction, and
 * feeds both to the wedge's shader uniforms and to the rails, which grow outward and stop at the
 * first solid tile. When DURATION is reached the optional callback runs and the group removes
 * itself.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

/**
 * 天阙仪 / 月磐仪 扇形激光特效，使用 GLSL 平滑渐变
 * Uniform 动画驱动
 */
public class CelestialLaserBeam extends Group {

	public static final float DURATION = 0.60f;

	private final PointF startPoint;
	private final float centerAngleRad;
	private final float range;
	private final float arcDeg;
	private final boolean isNight;
	private final Callback onComplete;

	/**
	 * Seconds since creation, summed from Game.elapsed.
	 */
	private float elapsed = 0f;

	private final Group bgGroup = new Group();
	private final CelestialLaserQuad laserQuad;

	private final Group fgGroup = new Group();
	private final Image leftRail;
	private final Image rightRail;
	private final Image muzzleFlare;

	public CelestialLaserBeam(PointF start, float centerAngleRad, float range, float arcDeg, boolean isNight, Callback onComplete) {
		// Copied, so later changes to the caller's point do not move the beam.
		this.startPoint = new PointF(start);
		this.centerAngleRad = centerAngleRad;
		this.range = range;
		this.arcDeg = arcDeg;
		this.isNight = isNight;
		this.onComplete = onComplete;

		// ===== 1. 背景渐变层 =====
		laserQuad = new CelestialLaserQuad(isNight);
		laserQuad.setGeometry(range, arcDeg);
		laserQuad.x = startPoint.x;
		laserQuad.y = startPoint.y;
		laserQuad.angle = (float) Math.toDegrees(centerAngleRad);
		bgGroup.add(laserQuad);
		add(bgGroup);

		// ===== 2. 前景激荡层 =====
		leftRail = createSolidImage();
		rightRail = createSolidImage();
		muzzleFlare = createSolidImage();

		fgGroup.add(leftRail);
		fgGroup.add(rightRail);
		fgGroup.add(muzzleFlare);
		add(fgGroup);

		// Initial rails and flare at the opening width factor 0.35 and half alpha, before any
		// update runs.
		updateForegroundElements(0.35f, 0f, 0.5f);

		if (isNight) {
			Sample.INSTANCE.play("sounds/ray.mp3", 1f, 0.9f);
			Sample.INSTANCE.play("sounds/blast.mp3", 0.70f, 1.35f);
			Camera.main.shake(3.8f, 0.35f);
		} else {
			Sample.INSTANCE.play("sounds/ray.mp3", 1f, 1.05f);
			Sample.INSTANCE.play("sounds/blast.mp3", 0.85f, 1.45f);
			Camera.main.shake(4.6f, 0.40f);
		}
	}

	public CelestialLaserBeam(PointF start, float centerAngleRad, float range, float arcDeg, boolean isNight) {
		this(start, centerAngleRad, range, arcDeg, isNight, null);
	}

	private Image createSolidImage() {
		Image img = new Image(TextureCache.createSolid(0xFFFFFFFF));
		img.visible = true;
		return img;
	}

	/**
	 * Converts world pixels to a cell index, clamping to the level so rays aimed past the map edge
	 * still give a valid cell.
	 */
	private int worldToCell(float x, float y) {
		int tx = (int) (x / DungeonTilemap.SIZE);
		int ty = (int) (y / DungeonTilemap.SIZE);
		tx = Math.max(0, Math.min(tx, Dungeon.level.width() - 1));
		ty = Math.max(0, Math.min(ty, Dungeon.level.height() - 1));
		return tx + ty * Dungeon.level.width();
	}

	/**
	 * Traces from the start cell toward the cell at maxRange and returns the distance to the
	 * centre of the first blocking tile, capped at maxRange; with no level loaded the full range
	 * is returned.
	 */
	private float getRayDistance(PointF startPos, float angleRad, float maxRange) {
		if (Dungeon.level == null) return maxRange;
		float endX = startPos.x + (float) Math.cos(angleRad) * maxRange;
		float endY = startPos.y + (float) Math.sin(angleRad) * maxRange;

		int startCell = worldToCell(startPos.x, startPos.y);
		int endCell = worldToCell(endX, endY);

		Ballistica b = new Ballistica(startCell, endCell, Ballistica.STOP_SOLID);
		PointF coll = DungeonTilemap.tileCenterToWorld(b.collisionPos);
		return Math.min(PointF.distance(startPos, coll), maxRange);
	}

	@Override
	public void update() {
		super.update();
		elapsed += Game.elapsed;

		// The callback runs before the group is removed, and the early return skips all work for a
		// finished beam.
		if (elapsed >= DURATION) {
			if (onComplete != null) onComplete.call();
			killAndErase();
			return;
		}

		float p = elapsed / DURATION;
		float alpha;
		float widthScale;

		// Opening phase over the first 9% (54 ms): alpha reaches 1 two thirds of the way in while
		// the width factor widens from 0.35 to 1.10.
		if (p < 0.09f) {
			float t = p / 0.09f;
			alpha = Math.min(1f, t * 1.5f);
			widthScale = 0.35f + 0.75f * t;
		} else if (p < 0.48f) {
			alpha = 1f;
			widthScale = 1.10f - (p - 0.09f) * 0.20f;
		} else {
			// Fade phase: alpha falls quadratically to 0 and width shrinks from 1.0 to 0.30 at
			// p=1.
			float t = (p - 0.48f) / 0.52f;
			alpha = 1f - t * t;
			widthScale = 1f - t * 0.70f;
		}

		laserQuad.updateUniforms(widthScale, p, alpha);
		updateForegroundElements(widthScale, p, alpha);
	}

	private void updateForegroundElements(float widthScale, float p, float alpha) {
		int railColor = isNight ? 0x80D8FF : 0xBEE0F8;
		float currentArcDeg = arcDeg * widthScale;
		float halfArcRad = (float) Math.toRadians(currentArcDeg / 2f);
		float currLeftRad = centerAngleRad - halfArcRad;
		float currRightRad = centerAngleRad + halfArcRad;

		// The front starts at 12% of range and reaches full range at p=0.4; e.g. p=0.2 gives 0.56
		// of range.
		float frontProgress = Math.min(1f, p * 2.20f + 0.12f);
		float frontR = range * frontProgress;

		// Each rail takes whichever is shorter, the wall hit along its own angle or the advancing
		// front.
		float maxLeftDist = getRayDistance(startPoint, currLeftRad, range);
		float maxRightDist = getRayDistance(startPoint, currRightRad, range);

		float currLeftLen = Math.min(maxLeftDist, frontR);
		float currRightLen = Math.min(maxRightDist, frontR);

		// Example: width factor 1 gives 1.2 × 1.05 = 1.26 px.
		float railThickness = 1.2f * (0.80f + 0.25f * widthScale);

		setRayLine(leftRail, startPoint, currLeftRad, currLeftLen, railThickness, railColor, alpha * 0.90f);
		setRayLine(rightRail, startPoint, currRightRad, currRightLen, railThickness, railColor, alpha * 0.90f);

		muzzleFlare.origin.set(0.5f, 0.5f);
		// The flare is a 1×1 texture scaled about its centre, and the half-pixel shift centres it
		// on the start point.
		muzzleFlare.x = startPoint.x - 0.5f;
		muzzleFlare.y = startPoint.y - 0.5f;

		// Pulses with sin, peaking at p=0.5 at 5.6 times the width factor.
		float flareScale = (3.8f + 1.8f * (float) Math.sin(p * Math.PI)) * widthScale;
		muzzleFlare.scale.set(flareScale, flareScale);
		muzzleFlare.color(railColor);
		muzzleFlare.alpha(alpha * 0.90f);
		muzzleFlare.visible = true;
	}

	/**
	 * The solid texture is one pixel square, so scale.x becomes the length in pixels and scale.y
	 * the thickness, rotated about the left-middle origin at the start point.
	 */
	private void setRayLine(Image line, PointF s, float rad, float len, float thickness, int color, float alpha) {
		// Very short rails are hidden instead of drawn as specks.
		if (len < 0.2f) {
			line.visible = false;
			return;
		}
		line.origin.set(0f, 0.5f);
		line.x = s.x;
		line.y = s.y - 0.5f;
		line.angle = (float) Math.toDegrees(rad);
		line.scale.x = len;
		line.scale.y = thickness;
		line.color(color);
		line.alpha(alpha);
		line.visible = true;
	}

	@Override
	public void draw() {
		bgGroup.draw();
		// Light blending lets the rails and flare brighten the wedge below; normal mode is
		// restored for whatever draws next.
		Blending.setLightMode();
		fgGroup.draw();
		Blending.setNormalMode();
	}

	// ================================================================
	// 专属自定义四边形 Image，负责上传实时 Uniform
	// ================================================================
	private static class CelestialLaserQuad extends Image {
		private final boolean isNight;
		private float range;
		private float arcRad;
		/**
		 * Arc actually sent to the shader, the base arc times the current width factor.
		 */
		private float currentArcRad;
		private float progress;
		private float alpha;

		public CelestialLaserQuad(boolean isNight) {
			super(TextureCache.createSolid(0xFFFFFFFF));
			this.isNight = isNight;
		}

		/**
		 * Builds a rectangle from the origin out to range along local x, tall enough to hold the
		 * fan plus a 0.18 rad margin per side, with texture coordinates 0 to 1 across it. Example:
		 * 60° and range 100 give halfH = 100·tan(0.524+0.18) ≈ 84.9.
		 */
		public void setGeometry(float range, float arcDeg) {
			this.range = range;
			this.arcRad = (float) Math.toRadians(arcDeg);
			this.currentArcRad = this.arcRad;

			float halfArcRad = this.arcRad * 0.5f;
			float angleFactor = 0.18f;
			float halfH = range * (float) Math.tan(halfArcRad + angleFactor);

			this.width = range;
			this.height = halfH * 2f;
			this.origin.set(0f, 0f);

			vertices[0] = 0f; vertices[1] = -halfH;         vertices[2] = 0f; vertices[3] = 0f;
			vertices[4] = range; vertices[5] = -halfH;         vertices[6] = 1f; vertices[7] = 0f;
			vertices[8] = range; vertices[9] = halfH;          vertices[10] = 1f; vertices[11] = 1f;
			vertices[12] = 0f; vertices[13] = halfH;          vertices[14] = 0f; vertices[15] = 1f;
			// Marks the vertex data for upload on the next draw.
			dirty = true;
		}

		public void updateUniforms(float widthScale, float p, float a) {
			this.currentArcRad = this.arcRad * widthScale;
			this.progress = p;
			this.alpha = a;
			// Also sets the Image tint alpha, which reaches the shader through the lighting call
			// in draw.
			this.alpha(a);
		}

		@Override
		public void draw() {
			if (visible && texture != null) {
				// Vertices are uploaded only after setGeometry changes them; the buffer is created
				// on the first draw and updated in place after that.
				if (dirty) {
					verticesBuffer.position(0);
					verticesBuffer.put(vertices);
					if (buffer == null) {
						buffer = new Vertexbuffer(verticesBuffer);
					} else {
						buffer.updateVertices(verticesBuffer);
					}
					dirty = false;
				}

				CelestialLaserScript script = CelestialLaserScript.get();
				texture.bind();

				script.camera(camera());
				// Folds x, y, angle and scale into the matrix before it is sent as the model
				// transform.
				updateMatrix();
				script.uModel.valueM4(matrix);
				script.lighting(rm, gm, bm, am, ra, ga, ba, aa);

				// 每帧实时下发 Uniform
				script.uTime.value1f(Game.timeTotal);                // 时间
				script.uRange.value1f(range);                        // 射程
				script.uArcRad.value1f(currentArcRad);               // 动态扇形弧度
				script.uIsNight.value1f(isNight ? 1.0f : 0.0f);      // 是月或日
				script.uProgress.value1f(progress);                  // 0~1 展开进度
				script.uAlpha.value1f(alpha);                        // 透明度

				script.drawQuad(buffer);
			}
		}
	}
}
