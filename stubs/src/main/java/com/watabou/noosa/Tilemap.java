// Stand-in of the engine: a grid of tiles taken by index from a tileset film.
package com.watabou.noosa;

import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Quad;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.utils.Rect;
import com.watabou.utils.RectF;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class Tilemap extends Visual {

	protected SmartTexture texture;
	protected TextureFilm tileset;

	protected int[] data;
	protected int mapWidth;
	protected int mapHeight;
	protected int size;

	private float cellW;
	private float cellH;

	protected float[] vertices;
	protected FloatBuffer quads;
	protected Vertexbuffer buffer;

	// cells whose quads must be rebuilt before the next draw
	protected Rect updating;

	public Tilemap(Object tx, TextureFilm tileset) {

		super(0, 0, 0, 0);

		this.texture = TextureCache.get(tx);
		this.tileset = tileset;

		RectF r = tileset.get(0);
		cellW = tileset.width(r);
		cellH = tileset.height(r);

		vertices = new float[16];

		updating = new Rect();
	}

	public void texture(Object tx) {
		texture = TextureCache.get(tx);
		updateMap();
	}

	public void map(int[] data, int cols) {

		this.data = data;

		mapWidth = cols;
		mapHeight = data.length / cols;
		size = mapWidth * mapHeight;

		width = cellW * mapWidth;
		height = cellH * mapHeight;

		quads = Quad.createSet(size);

		updateMap();
	}

	public Image image(int x, int y) {
		if (!needsRender(x + mapWidth * y)) {
			return null;
		} else {
			Image img = new Image(texture);
			img.frame(tileset.get(data[x + mapWidth * y]));
			return img;
		}
	}

	// forces all of the map to update on the next draw
	public synchronized void updateMap() {
		updating.set(0, 0, mapWidth, mapHeight);
	}

	public synchronized void updateMapCell(int cell) {
		updating.union(cell % mapWidth, cell / mapWidth);
	}

	private synchronized void updateVertices() {

		int pos;
		for (int y = updating.top; y < updating.bottom; y++) {

			float y1 = cellH * y;
			float y2 = y1 + cellH;

			for (int x = updating.left; x < updating.right; x++) {

				pos = x + mapWidth * y;
				((Buffer) quads).position(16 * pos);

				if (needsRender(pos)) {
					RectF uv = tileset.get(data[pos]);
					if (uv == null) uv = new RectF();

					float x1 = cellW * x;
					float x2 = x1 + cellW;

					Quad.fill(vertices, x1, x2, y1, y2, uv.left, uv.right, uv.top, uv.bottom);
				} else {
					java.util.Arrays.fill(vertices, 0);
				}
				quads.put(vertices);
			}
		}

		if (buffer == null)
			buffer = new Vertexbuffer(quads);
		else
			buffer.updateVertices(quads);

		updating.setEmpty();
	}

	@Override
	public synchronized void draw() {

		super.draw();

		if (!updating.isEmpty()) {
			updateVertices();
		}

		NoosaScript script = script();

		texture.bind();

		script.uModel.valueM4(matrix);
		script.lighting(
				rm, gm, bm, am,
				ra, ga, ba, aa);

		script.camera(camera);
		script.drawQuadSet(buffer, size, 0);
	}

	protected NoosaScript script() {
		return NoosaScript.get();
	}

	@Override
	public void destroy() {
		super.destroy();
		if (buffer != null)
			buffer.delete();
	}

	protected boolean needsRender(int pos) {
		return data[pos] >= 0;
	}
}
