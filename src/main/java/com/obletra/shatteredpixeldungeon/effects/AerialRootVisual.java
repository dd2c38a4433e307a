/*
 * Draws the roots of an AerialRoots blob as flat coloured quads. Each draw() scans the blob's
 * area, keeps a list of occupied cells and times when newly appeared cells started, and hashes the
 * cells in the hero's view. When that hash changes, or while a growth animation is running,
 * rebuild() turns the visible cells into raster nodes, rasterizes them, and packs each horizontal
 * run of one colour into a quad in a direct float buffer for SnowScript. rebuild() reads the
 * present list that the same draw() just filled. update() removes the visual once the level no
 * longer holds this blob.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.AerialRoots;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Renderer for {@link AerialRoots}.
 *
 * <p>Visible root cells are turned into nodes (position, parent link, growth,
 * dryness, tip flag), rasterized by {@link AerialRootRaster}, and the raster's
 * horizontal runs of equal colour are drawn as quads through {@link SnowScript}.
 * Geometry is only rebuilt when the visible state changes or while newly
 * appeared cells are still growing.</p>
 */
public class AerialRootVisual extends Visual {

	/** Per-cell "arrive" animation length (seconds). */
	public static final float GROW_TIME = 0.45f;

	/** Vertex layout per vertex: x,y,u,v,r,g,b,a (8 floats -> matches SnowScript). */
	private static final int STRIDE = 8;

	private final AerialRoots blob;

	private FloatBuffer vertices;
	private int maxQuads = 512;
	private int quadCount;

	/**
	 * Starts at Long.MIN_VALUE, which differs from the hash seed 17, so the first draw with no
	 * visible cells still rebuilds.
	 */
	private long builtSig = Long.MIN_VALUE;
	/**
	 * While true, cells found by the scan count as already there and get no grow animation; set
	 * again when the level size changes.
	 */
	private boolean first = true;
	private final HashMap<Integer, Float> growStart = new HashMap<>();
	/**
	 * Holds each cell's value from the previous scan, with 0 for absent, so a change from 0 or
	 * less to a positive value marks a newly appeared cell.
	 */
	private int[] lastVal = new int[0];
	private int[] present = new int[64];
	private int presentCount = 0;
	/**
	 * The latest end time among running grow animations; growStart is emptied once now reaches it.
	 */
	private float growUntil = 0;
	/**
	 * Time of the last rebuild made for growth, or -1 when no growth rebuild is pending.
	 */
	private float lastGrowBuild = -1;
	private static final float GROW_STEP = 0.05f;
	/**
	 * Scratch marks for cells that have a child; rebuild sets them and then clears them, so they
	 * are all false between calls.
	 */
	private boolean[] childMask = new boolean[0];
	private final ArrayList<AerialRootRaster.Node> nodes = new ArrayList<>();
	private final ArrayList<AerialRootRaster.Node> nodePool = new ArrayList<>();
	private final AerialRootRaster raster = new AerialRootRaster();
	private final float[] matrix = new float[16];

	public AerialRootVisual(AerialRoots blob) {
		super(0, 0, 0, 0);
		this.blob = blob;
		alloc(maxQuads);
	}

	private void alloc(int quads) {
		// Bytes are quads × 4 vertices × 8 floats × 4 bytes, so the starting 512 quads take 65,536
		// bytes.
		ByteBuffer vbb = ByteBuffer.allocateDirect(quads * 4 * STRIDE * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertices = vbb.asFloatBuffer();
		maxQuads = quads;
	}

	@Override
	public Camera camera() {
		return Camera.main != null ? Camera.main : super.camera();
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void update() {
		super.update();
		Level level = Dungeon.level;
		// Handles both a level change and the blob being replaced in the same level.
		if (level == null || level.blobs.get(AerialRoots.class) != blob) {
			killAndErase();
		}
	}

	@Override
	public void draw() {
		if (!visible) return;
		Level level = Dungeon.level;
		if (level == null || blob.cur == null) return;

		float now = Game.timeTotal;
		long sig = 17;
		int w = level.width(), len = level.length();

		// Collect present cells, note newly appeared ones for the grow
		// animation, and hash the visible state.
		if (lastVal.length != len) {
			lastVal = new int[len]; first = true;
		}
		presentCount = 0;
		if (blob.volume > 0 && !blob.area.isEmpty()) {
			for (int j = blob.area.top; j < blob.area.bottom; j++) {
				for (int i = blob.area.left; i < blob.area.right; i++) {
					int cell = i + j * w;
					int v = blob.cur[cell];
					if (v <= 0) { lastVal[cell] = 0; continue; }
					// Doubles the list when it is full, so growth costs amortised constant time.
					if (presentCount == present.length) present = Arrays.copyOf(present, presentCount * 2);
					present[presentCount++] = cell;
					if (lastVal[cell] <= 0 && !first) { // appeared since last update: animate
						growStart.put(cell, now); growUntil = Math.max(growUntil, now + GROW_TIME);
					}
					lastVal[cell] = v;
					boolean seen = level.heroFOV != null && cell < level.heroFOV.length && level.heroFOV[cell];
					// Only cells in view feed the hash, so changes in unseen cells never force a
					// rebuild.
					if (seen) sig = sig * 31 + cell * 131L + v * 7L;
				}
			}
		} else if (!first) {
			// Clears old values when the blob is empty, so roots that come back later animate
			// again.
			Arrays.fill(lastVal, 0);
		}
		if (!growStart.isEmpty() && now >= growUntil) growStart.clear();
		first = false;

		// Only visible changes rebuild geometry; while growing, the GROW_STEP
		// gate bounds raster work, and one last rebuild follows the growth.
		boolean growing = now < growUntil;
		// Three triggers: a changed visible state, a growth step of at least 0.05 s, or one final
		// pass after growth ends so nodes reach grow = 1. A 0.45 s animation gives about nine
		// rebuilds.
		if (sig != builtSig || (growing && now - lastGrowBuild >= GROW_STEP) || (!growing && lastGrowBuild >= 0)) {
			builtSig = sig; lastGrowBuild = growing ? now : -1; rebuild(level, now);
		}
		if (quadCount <= 0) return;

		Camera cam = camera();
		SnowScript script = SnowScript.get();
		script.camera(cam);
		Matrix.setIdentity(matrix);
		script.uModel.valueM4(matrix);
		script.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);
		Blending.enable();
		Blending.setNormalMode();

		vertices.position(0);
		script.drawQuadSet(vertices, quadCount);
	}

	private void rebuild(Level level, float now) {
		int w = level.width();
		if (childMask.length != level.length()) {
			childMask = new boolean[level.length()];
		}
		// Marks parents of every present cell, visible or not, so a visible root with a hidden
		// child is not drawn as a tip.
		for (int k = 0; k < presentCount; k++) {
			int cell = present[k];
			int dir = AerialRoots.parentDirOf(blob.cur[cell]);
			// A direction of 8 or more means the cell has no parent.
			if (dir >= 8) {
				continue;
			}
			int parent = cell + AerialRoots.DX[dir] + AerialRoots.DY[dir] * w;
			if (parent >= 0 && parent < childMask.length) {
				childMask[parent] = true;
			}
		}
		nodePool.addAll(nodes);
		nodes.clear();
		for (int k = 0; k < presentCount; k++) {
			int cell = present[k];
			if (level.heroFOV == null || cell >= level.heroFOV.length || !level.heroFOV[cell]) {
				continue;
			}
			int v = blob.cur[cell];
			AerialRootRaster.Node n = nodePool.isEmpty() ? new AerialRootRaster.Node() : nodePool.remove(nodePool.size() - 1);
			n.x = cell % w;
			n.y = cell / w;
			int dir = AerialRoots.parentDirOf(v);
			n.hasParent = dir < 8;
			if (n.hasParent) {
				n.px = n.x + AerialRoots.DX[dir];
				n.py = n.y + AerialRoots.DY[dir];
			} else {
				n.py = 0;
				n.px = 0;
			}
			Float start = growStart.isEmpty() ? null : growStart.get(cell);
			// Example: start 10.0 and now 10.18 give (0.18)/0.45 = 0.4, clamped to 1 after the
			// animation ends.
			n.grow = start == null ? 1f : Math.min(1f, (now - start) / GROW_TIME);
			n.dry = AerialRoots.dryOf(v);
			n.tip = !childMask[cell];
			// Built only from the cell index and the value's index, so a cell's seed stays the
			// same across rebuilds.
			n.seed = cell * 2654435761L + AerialRoots.indexOf(v);
			nodes.add(n);
		}
		// Repeats the parent calculation to clear the same marks, which keeps childMask all false
		// for the next call.
		for (int k = 0; k < presentCount; k++) {
			int cell = present[k];
			int dir = AerialRoots.parentDirOf(blob.cur[cell]);
			if (dir < 8) {
				int parent = cell + AerialRoots.DX[dir] + AerialRoots.DY[dir] * w;
				if (parent >= 0 && parent < childMask.length) {
					childMask[parent] = false;
				}
			}
		}

		raster.build(nodes);
		vertices.clear();
		quadCount = 0;
		byte[] pix = raster.pix;
		int rw = raster.w;
		for (int y = 0; y < raster.h; y++) {
			int start = -1, cur = 0;
			// Goes one column past the row and reads it as 0 to close the last run. Example: row
			// 0,3,3,5 gives a width-2 quad of colour 3 at x=1 and a width-1 quad of colour 5 at
			// x=3.
			for (int x = 0; x <= rw; x++) {
				int c = x < rw ? pix[x + y * rw] : 0;
				if (c != cur) {
					if (cur != 0) {
						quad(raster.ox + start, raster.oy + y, x - start, cur);
					}
					start = x;
					cur = c;
				}
			}
		}
		vertices.position(0);
	}

	private void quad(float x, float y, float qw, int idx) {
		// Doubles the capacity and copies the n quads already written into the new buffer before
		// appending.
		if (quadCount + 1 > maxQuads) {
			FloatBuffer old = vertices;
			int n = quadCount;
			alloc(maxQuads * 2);
			old.position(0);
			old.limit(n * 4 * STRIDE);
			vertices.put(old);
		}
		int rgb = AerialRootRaster.color(idx);
		// Palette channels are scaled by the visual's rm/gm/bm tint, and alpha comes from am.
		float r = ((rgb >> 16) & 0xFF) / 255f * rm, g = ((rgb >> 8) & 0xFF) / 255f * gm, b = (rgb & 0xFF) / 255f * bm;
		float a = am;
		vertices.put(x).put(y).put(0).put(0).put(r).put(g).put(b).put(a);
		vertices.put(x+qw).put(y).put(1).put(0).put(r).put(g).put(b).put(a);
		vertices.put(x+qw).put(y+1).put(1).put(1).put(r).put(g).put(b).put(a);
		vertices.put(x).put(y+1).put(0).put(1).put(r).put(g).put(b).put(a);
		quadCount++;
	}

	@Override
	public void destroy() {
		super.destroy();
		vertices = null;
		quadCount = 0;
	}
}
