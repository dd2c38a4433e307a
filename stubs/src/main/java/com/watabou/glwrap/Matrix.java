// Stand-in of the engine: 4x4 column-major matrix helpers on float[16].
package com.watabou.glwrap;

public class Matrix {

	public static final float G2RAD = 0.01745329251994329576923690768489f;

	public static float[] clone(float[] m) {
		return m.clone();
	}

	public static void copy(float[] src, float[] dst) {
		System.arraycopy(src, 0, dst, 0, 16);
	}

	public static void setIdentity(float[] m) {
		for (int i = 0; i < 16; i++) {
			m[i] = 0f;
		}
		for (int i = 0; i < 16; i += 5) {
			m[i] = 1f;
		}
	}

	// rotates by 'a' degrees around the z axis
	public static void rotate(float[] m, float a) {
		a *= G2RAD;
		float sin = (float) Math.sin(a);
		float cos = (float) Math.cos(a);
		float m0 = m[0];
		float m1 = m[1];
		float m4 = m[4];
		float m5 = m[5];
		m[0] = m0 * cos + m4 * sin;
		m[1] = m1 * cos + m5 * sin;
		m[4] = -m0 * sin + m4 * cos;
		m[5] = -m1 * sin + m5 * cos;
	}

	public static void scale(float[] m, float x, float y) {
		m[0] *= x;
		m[1] *= x;
		m[2] *= x;
		m[3] *= x;
		m[4] *= y;
		m[5] *= y;
		m[6] *= y;
		m[7] *= y;
	}

	public static void translate(float[] m, float x, float y) {
		m[12] += m[0] * x + m[4] * y;
		m[13] += m[1] * x + m[5] * y;
	}

	public static void multiply(float[] left, float[] right, float[] result) {
		float[] r = new float[16];
		for (int c = 0; c < 4; c++) {
			for (int row = 0; row < 4; row++) {
				float s = 0;
				for (int k = 0; k < 4; k++) {
					s += left[k * 4 + row] * right[c * 4 + k];
				}
				r[c * 4 + row] = s;
			}
		}
		System.arraycopy(r, 0, result, 0, 16);
	}
}
