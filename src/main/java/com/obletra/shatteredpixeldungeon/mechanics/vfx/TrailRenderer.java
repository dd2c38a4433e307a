/*
 * Draws a ribbon that follows a list of timed points, newest first, optionally fed each frame from
 * a tracked Visual. update() adds the target's position, ages nodes and recycles expired ones into
 * a fixed pool, then gives every node a unit normal from its neighbours. draw() pushes each node
 * out to both sides along its normal, narrowing by list position and colouring by age. The two
 * vertices per node are joined into two triangles per segment, and the mesh is drawn with
 * TrailScript. The normals must be computed in update() before draw() uses them.
 */
package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * 轨迹渲染器，方向感知宽度 + 渐变色。
 * 目标追踪模式：attachTo(visual) 后自动添加点，节点到期后拖尾消失。
 */
public class TrailRenderer extends Visual {

	/**
	 * nx/ny is the unit normal that draw() offsets along; it is reset to zero on reuse and filled
	 * in by the next update().
	 */
	public static class TrailNode {
		public float x, y;
		public float age;
		public float lifetime;
		public float nx, ny;
		public boolean active;
	}

	/**
	 * Hard cap on live nodes; once the pool is empty, addPoint reuses the oldest node instead of
	 * growing the list.
	 */
	public static final int MAX_NODES = 64;
	/**
	 * Floats per vertex: x, y, u, v, r, g, b, a, the layout TrailScript reads.
	 */
	private static final int STRIDE = 8;

	/**
	 * Index 0 is the newest point (the head); the last index is the oldest.
	 */
	private final ArrayList<TrailNode> nodes = new ArrayList<>(MAX_NODES);
	private final ArrayList<TrailNode> pool = new ArrayList<>(MAX_NODES);

	private SmartTexture texture;
	private ColorGradient gradient = ColorGradient.INK_SINKING;
	private Easing.Ease widthCurve = Easing.EASE_OUT_QUAD;
	private ParticleSpec.BlendMode blendMode = ParticleSpec.BlendMode.LIGHT;

	private float startWidth = 8f;
	private float endWidth = 0f;
	private float lifetime = 0.35f;
	private float minDistance = 2f;

	public boolean emitting = true;

	/** 拖尾归零后是否自毁 */
	public boolean autoKill = false;

	private Visual target = null;
	private float targetOffsetX = 0f;
	private float targetOffsetY = 0f;

	private final FloatBuffer verticesBuffer;
	private final ShortBuffer indicesBuffer;

	/**
	 * Two vertices per node: 64 × 2 × 8 = 1024 floats. The index array holds six indices for each
	 * of the 63 possible segments, 378 in all.
	 */
	private final float[] vertexArray = new float[MAX_NODES * 2 * STRIDE];
	private final short[] indexArray = new short[(MAX_NODES - 1) * 2 * 3];

	public TrailRenderer() {
		this(TextureCache.createSolid(0xFFFFFFFF));
	}

	/**
	 * Pre-fills the pool so nodes are not allocated while the trail runs.
	 */
	public TrailRenderer(SmartTexture texture) {
		super(0, 0, 0, 0);
		this.texture = texture;

		for (int i = 0; i < MAX_NODES; i++) pool.add(new TrailNode());

		verticesBuffer = ByteBuffer.allocateDirect(vertexArray.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		indicesBuffer = ByteBuffer.allocateDirect(indexArray.length * 2)
				.order(ByteOrder.nativeOrder()).asShortBuffer();
	}

	// ---------- Builder ----------

	public TrailRenderer texture(SmartTexture tex) { this.texture = tex; return this; }
	public TrailRenderer gradient(ColorGradient grad) { this.gradient = grad; return this; }

	public TrailRenderer width(float start, float end) {
		this.startWidth = start;
		this.endWidth = end;
		return this;
	}

	public TrailRenderer widthCurve(Easing.Ease curve) { this.widthCurve = curve; return this; }
	/**
	 * Both values are clamped from below so that a zero lifetime or spacing cannot produce instant
	 * expiry or a node every frame.
	 */
	public TrailRenderer lifetime(float seconds) { this.lifetime = Math.max(0.05f, seconds); return this; }
	public TrailRenderer minDistance(float dist) { this.minDistance = Math.max(0.5f, dist); return this; }
	public TrailRenderer blend(ParticleSpec.BlendMode mode) { this.blendMode = mode; return this; }

	/**
	 * 绑定追踪目标。
	 */
	public TrailRenderer attachTo(Visual target, float offsetX, float offsetY) {
		this.target = target;
		this.targetOffsetX = offsetX;
		this.targetOffsetY = offsetY;
		return this;
	}

	/**
	 * Centres the trail on the target using its size at the moment of this call; a later resize
	 * does not move the offset.
	 */
	public TrailRenderer attachTo(Visual target) {
		return attachTo(target, target.width() * 0.5f, target.height() * 0.5f);
	}

	// ---------- 节点管理 ----------

	public void addPoint(float px, float py) {
		if (!nodes.isEmpty()) {
			TrailNode head = nodes.get(0);
			float dx = px - head.x, dy = py - head.y;
			if (dx * dx + dy * dy < minDistance * minDistance) {
				head.x = px;
				head.y = py;
				return;
			}
		}

		TrailNode node = obtainNode();
		if (node == null) {
			// The pool is empty, so the oldest node is taken from the tail end and reused as the
			// new head.
			node = nodes.remove(nodes.size() - 1);
		}
		node.x = px;
		node.y = py;
		node.age = 0;
		node.lifetime = lifetime;
		node.nx = 0;
		node.ny = 0;
		node.active = true;

		nodes.add(0, node);
	}

	private TrailNode obtainNode() {
		if (!pool.isEmpty()) return pool.remove(pool.size() - 1);
		return null;
	}

	private void recycleNode(TrailNode node) {
		node.active = false;
		// The cap keeps the pool from growing beyond MAX_NODES.
		if (pool.size() < MAX_NODES) pool.add(node);
	}

	/** 节点列表是否为空 */
	public boolean nodesEmpty() {
		return nodes.isEmpty();
	}

	// ---------- 更新 ----------

	@Override
	public void update() {
		super.update();

		// 目标追踪
		if (emitting && target != null && target.alive) {
			addPoint(target.x + targetOffsetX, target.y + targetOffsetY);
		}

		// 老化
		for (int i = nodes.size() - 1; i >= 0; i--) {
			TrailNode node = nodes.get(i);
			node.age += Game.elapsed;
			if (node.age >= node.lifetime) {
				nodes.remove(i);
				recycleNode(node);
			}
		}

		// 方向 + 法线
		int n = nodes.size();
		if (n >= 2) {
			for (int i = 0; i < n; i++) {
				TrailNode cur = nodes.get(i);

				// 切线：中间节点用对称差分，两端用单侧差分
				float tx, ty;
				if (i == 0) {
					tx = cur.x - nodes.get(1).x;
					ty = cur.y - nodes.get(1).y;
				} else if (i == n - 1) {
					tx = nodes.get(i - 1).x - cur.x;
					ty = nodes.get(i - 1).y - cur.y;
				} else {
					tx = nodes.get(i - 1).x - nodes.get(i + 1).x;
					ty = nodes.get(i - 1).y - nodes.get(i + 1).y;
				}

				float len = (float) Math.sqrt(tx * tx + ty * ty);
				// When neighbours coincide, the normal is copied from the newer neighbour. The
				// head has no newer neighbour and keeps its previous normal, which is zero for a
				// fresh node, so it collapses to a point.
				if (len > 0.0001f) {
					cur.nx = -ty / len;
					cur.ny = tx / len;
				} else if (i > 0) {
					cur.nx = nodes.get(i - 1).nx;
					cur.ny = nodes.get(i - 1).ny;
				}
			}
		}

		// 自毁：拖尾归零且已停止发射
		if (autoKill && !emitting && nodes.isEmpty()) {
			killAndErase();
		}
	}

	// ---------- 渲染 ----------

	@Override
	public void draw() {
		int count = nodes.size();
		if (count < 2 || !visible) return;

		switch (blendMode) {
			case LIGHT: Blending.setLightMode(); break;
			case SCREEN: Blending.setScreenMode(); break;
			case MULTIPLY: Blending.setMultiplyMode(); break;
			default: Blending.setNormalMode(); break;
		}

		int vIdx = 0;
		float[] rgba = new float[4];

		for (int i = 0; i < count; i++) {
			TrailNode node = nodes.get(i);

			// progress runs from 0 at the head to 1 at the oldest node; it drives the width and
			// the v texture coordinate.
			float progress = (float) i / (count - 1);
			float ageProgress = Math.min(1f, node.age / node.lifetime);

			// With no curve, startWidth 8, endWidth 0 and progress 0.5: wFactor = 0.5, so halfW =
			// (8 - 8 × 0.5) × 0.5 = 2.
			float wFactor = widthCurve != null ? widthCurve.get(1f - progress) : (1f - progress);
			float halfW = (startWidth + (endWidth - startWidth) * (1f - wFactor)) * 0.5f;

			// Colour follows each node's age, not its position, so the whole trail shifts through
			// the gradient as it fades; it is then tinted by the Visual's colour multipliers.
			gradient.eval(ageProgress, rgba);
			float r = rgba[0] * rm, g = rgba[1] * gm, b = rgba[2] * bm, a = rgba[3] * am;

			// The +normal side gets u = 0 and the -normal side gets u = 1.
			vertexArray[vIdx++] = node.x + node.nx * halfW;
			vertexArray[vIdx++] = node.y + node.ny * halfW;
			vertexArray[vIdx++] = 0f;
			vertexArray[vIdx++] = progress;
			vertexArray[vIdx++] = r;
			vertexArray[vIdx++] = g;
			vertexArray[vIdx++] = b;
			vertexArray[vIdx++] = a;

			vertexArray[vIdx++] = node.x - node.nx * halfW;
			vertexArray[vIdx++] = node.y - node.ny * halfW;
			vertexArray[vIdx++] = 1f;
			vertexArray[vIdx++] = progress;
			vertexArray[vIdx++] = r;
			vertexArray[vIdx++] = g;
			vertexArray[vIdx++] = b;
			vertexArray[vIdx++] = a;
		}

		int numQuads = count - 1;
		int iIdx = 0;
		// Segment i joins vertices 2i, 2i+1, 2i+2 and 2i+3 as two triangles.
		for (int i = 0; i < numQuads; i++) {
			short base = (short) (i * 2);
			indexArray[iIdx++] = base;
			indexArray[iIdx++] = (short) (base + 1);
			indexArray[iIdx++] = (short) (base + 2);
			indexArray[iIdx++] = (short) (base + 2);
			indexArray[iIdx++] = (short) (base + 1);
			indexArray[iIdx++] = (short) (base + 3);
		}

		verticesBuffer.position(0);
		verticesBuffer.put(vertexArray, 0, vIdx);
		indicesBuffer.position(0);
		indicesBuffer.put(indexArray, 0, iIdx);

		TrailScript script = TrailScript.get();

		if (texture != null) texture.bind();
		script.camera(camera());

		// Node positions are already absolute coordinates, so the model matrix is reset to
		// identity and this Visual's own x, y, scale and angle are ignored.
		Matrix.setIdentity(matrix);
		script.uModel.valueM4(matrix);

		script.drawElements(verticesBuffer, indicesBuffer, iIdx);

		// Restores normal blending so later draws are not affected by the mode chosen above.
		Blending.setNormalMode();
	}

	@Override
	public void destroy() {
		super.destroy();
		clear();
		pool.clear();
	}

	/**
	 * Returns every live node to the pool; the pool's cap drops any surplus.
	 */
	public void clear() {
		for (TrailNode node : nodes) recycleNode(node);
		nodes.clear();
	}
}
