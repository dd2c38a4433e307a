/*
 * Plays a camera-flash effect over a map cell. Each update advances the elapsed time, lets
 * CameraRaster build the dimmed region, shake and ghost images of the photographed sprites, and
 * converts its quad list into a vertex buffer drawn with SnowScript. An attached ScreenDim is
 * driven alongside and is removed when the effect is killed or destroyed. The effect erases itself
 * once its time limit is reached.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SpriteMask;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

/**
 * 相机特效的宿主：每帧把时间交给 CameraRaster 生成 quad 命令并上传绘制，
 * 同时驱动 ScreenDim 遮暗，并把被拍角色的精灵掩膜作为残影送入光栅。
 */
public class CameraFX extends Visual {
	private static final int STRIDE = 8;

	private final CameraRaster raster = new CameraRaster();
	private ScreenDim dim;                              // 可空：kill/destroy 后置空
	private CharSprite[] targets = new CharSprite[0];
	private float time;
	private FloatBuffer vertices;
	private int maxQuads, quadCount;
	private final float[] matrix = new float[16];

	public CameraFX() {
		super(0, 0, 0, 0);                              // 坐标由 quad 数据给出
	}

	/** 在渲染线程上以 cell 为中心创建特效，photographed 为被拍到的角色 */
	public static void show(int cell, List<Char> photographed) {
		final int w = Dungeon.level.width();
		// Origin is one tile up and left of the cell, so the cell lies in the middle of a 3×3-tile
		// area.
		final int x0 = (cell%w - 1)*DungeonTilemap.SIZE;
		final int y0 = (cell/w - 1)*DungeonTilemap.SIZE;
		final CharSprite[] sprites = new CharSprite[photographed.size()];
		// Sprites are collected on the calling thread; the render thread only receives the array.
		for (int i = 0; i < sprites.length; i++) sprites[i] = photographed.get(i).sprite;
		Game.runOnRenderThread(() -> {
			ScreenDim d = ScreenDim.attach(0);
			CameraFX fx = new CameraFX();
			fx.reset(x0, y0, sprites, d);
			GameScene.effect(fx);
		});
	}

	public void reset(int x0, int y0, CharSprite[] sprites, ScreenDim d) {
		revive();
		raster.reset(x0, y0);
		targets = sprites; dim = d; time = 0; quadCount = 0;
		visible = true;
		// Built at once so the first draw already has quads and the dim is set.
		apply();
	}

	@Override
	public Camera camera() {
		// Draws through the main camera when one exists.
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
		// Past the time limit the effect removes itself, and kill releases the dim.
		if (time >= 0.6599999999999999) { killAndErase(); return; }
		apply();
	}

	private void apply() {
		double t = time;
		if (dim != null) {
			dim.dim = (float) CameraRaster.dimAlpha(t);
			dim.rect(raster.x0()+CameraRaster.shakeX(t), raster.y0(), 47, 47, 0, 0);
		}
		// Ghosts are rebuilt every frame from the sprites' current positions, and sprites that are
		// hidden or detached are skipped.
		raster.clearGhosts();
		if (CameraRaster.ghostActive(t)) for (CharSprite s : targets) {
			if (s == null || s.parent == null || !s.visible) continue;
			// 取不到掩膜时跳过该精灵
			SpriteMask mask = SpriteMask.of(s);
			if (mask == null) continue;
			// Sprites scale about their origin, so the visible top-left shifts: origin 8 and scale
			// 1.5 give x − 4.
			float x0 = s.x+s.origin.x*(1- s.scale.x);
			float y0 = s.y+s.origin.y*(1- s.scale.y);
			raster.addGhost(mask.solid, mask.w, mask.h, x0, y0, s.scale.x, s.scale.y);
		}
		raster.frame(t);
		upload();
	}

	private void upload() {
		int n = raster.count;
		if (n == 0) { quadCount = 0; return; }
		if (n > maxQuads) {
			// Buffer grows to the largest of the need, 128 quads and twice the old size, which
			// avoids reallocating on small growth.
			maxQuads = Math.max(n, Math.max(128, maxQuads*2));
			vertices = ByteBuffer.allocateDirect(maxQuads * 4 * STRIDE * Float.BYTES)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		vertices.clear();
		double[] o = raster.out;
		for (int i = 0; i < n; i++) {
			// Each raster quad is eight doubles: x, y, width, height, red, green, blue (0..255)
			// and alpha.
			int j = i*8;
			float x = (float) o[j], y = (float) o[j+1], w = (float) o[j+2], h = (float) o[j+3];
			float r = (float)(o[j+4]/255), gg = (float)(o[j+5]/255), b = (float)(o[j+6]/255);
			float a = (float)o[j+7]*am;
			// Four corners, each carrying position, texture coordinates from 0 to 1, and colour.
			vertices.put(x).put(y).put(0).put(0).put(r).put(gg).put(b).put(a);
			vertices.put(x + w).put(y).put(1).put(0).put(r).put(gg).put(b).put(a);
			vertices.put(x + w).put(y + h).put(1).put(1).put(r).put(gg).put(b).put(a);
			vertices.put(x).put(y + h).put(0).put(1).put(r).put(gg).put(b).put(a);
		}
		vertices.position(0);
		quadCount = n;
	}

	@Override
	public void draw() {
		if (!visible || quadCount <= 0 || vertices == null) return;
		SnowScript script = SnowScript.get();
		script.camera(camera());
		// Quad coordinates are already in world space, so the model matrix is identity.
		Matrix.setIdentity(matrix);
		script.uModel.valueM4(matrix);
		script.lighting(1, 1, 1, 1, 0, 0, 0, 0);                // 不做颜色调制
		Blending.enable();
		Blending.setNormalMode();
		vertices.position(0);
		script.drawQuadSet(vertices, quadCount);
	}

	@Override
	public void kill() {
		super.kill();
		quadCount = 0;
		if (dim != null) { dim.killAndErase(); dim = null; }
	}

	@Override
	public void destroy() {
		if (dim != null) { dim.killAndErase(); dim = null; }
		super.destroy();
		quadCount = 0;
		// Dropping the buffer and its size makes a later upload allocate a fresh one.
		vertices = null;
		maxQuads = 0;
		targets = new CharSprite[0];
	}

}
