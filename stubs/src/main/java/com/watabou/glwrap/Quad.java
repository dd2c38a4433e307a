// Stand-in of the engine: quad vertex layout (x, y, u, v per vertex) and the shared index buffer.
package com.watabou.glwrap;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Quad {

	// two triangles over the corners, numbered clockwise from the top left
	public static final short[] VALUES = {0, 1, 2, 0, 2, 3};

	public static final int SIZE = VALUES.length;

	private static ShortBuffer indices;
	private static int indexSize = 0;
	private static int bufferIndex = -1;

	public static FloatBuffer create() {
		return ByteBuffer.allocateDirect(16 * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public static FloatBuffer createSet(int size) {
		return ByteBuffer.allocateDirect(size * 16 * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public static void releaseIndices() {
		if (bufferIndex != -1) {
			Gdx.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0);
			Gdx.gl.glDeleteBuffer(bufferIndex);
			bufferIndex = -1;
		}
	}

	/**
	 * This stub only creates and binds the buffer name and never uploads index data into it. The
	 * engine's Quad.bindIndices also fills the buffer with the quad indices through glBufferData.
	 */
	public static void bindIndices() {
		if (bufferIndex == -1) {
			bufferIndex = Gdx.gl.glGenBuffer();
		}
		Gdx.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, bufferIndex);
	}

	// enough indices for 'size' quads
	public static ShortBuffer getIndices(int size) {

		if (size > indexSize) {

			indexSize = size;
			indices = ByteBuffer.allocateDirect(size * SIZE * Short.SIZE / 8).order(ByteOrder.nativeOrder()).asShortBuffer();

			short[] values = new short[size * 6];
			int pos = 0;
			int limit = size * 4;
			for (int ofs = 0; ofs < limit; ofs += 4) {
				values[pos++] = (short) (ofs + 0);
				values[pos++] = (short) (ofs + 1);
				values[pos++] = (short) (ofs + 2);
				values[pos++] = (short) (ofs + 0);
				values[pos++] = (short) (ofs + 2);
				values[pos++] = (short) (ofs + 3);
			}

			indices.put(values);
			indices.position(0);
		}

		return indices;
	}

	public static void fill(float[] v,
			float x1, float x2, float y1, float y2,
			float u1, float u2, float v1, float v2) {

		v[0] = x1;
		v[1] = y1;
		v[2] = u1;
		v[3] = v1;

		v[4] = x2;
		v[5] = y1;
		v[6] = u2;
		v[7] = v1;

		v[8] = x2;
		v[9] = y2;
		v[10] = u2;
		v[11] = v2;

		v[12] = x1;
		v[13] = y2;
		v[14] = u1;
		v[15] = v2;
	}
}
