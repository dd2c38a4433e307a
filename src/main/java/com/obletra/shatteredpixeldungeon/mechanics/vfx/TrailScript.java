/*
 * Shader for meshes whose vertices carry a colour: 8 floats each (position, UV, RGBA), multiplied
 * with the texture and the usual tint and desaturation. drawElements draws an arbitrary triangle
 * list from client-side index memory, as TrailRenderer uses. drawQuadSet draws quad batches with
 * the shared Quad index buffer. Both paths point the three attributes at interleaved offsets 0, 2
 * and 4 of the same buffer.
 */
package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.watabou.glscripts.Script;
import com.watabou.glwrap.Attribute;
import com.watabou.glwrap.Quad;
import com.watabou.noosa.Camera;
import com.watabou.noosa.NoosaScript;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class TrailScript extends NoosaScript {

	/**
	 * Per-vertex RGBA; every use is guarded against null.
	 */
	public Attribute aColor = attribute("aColor");

	public static TrailScript get() {
		return Script.use(TrailScript.class);
	}

	@Override
	public void use() {
		super.use();
		aXY.enable();
		aUV.enable();
		if (aColor != null) aColor.enable();
	}

	@Override
	public void camera(Camera camera) {
		// A missing camera falls back to Camera.main, so the projection is always set when a main
		// camera exists.
		if (camera == null) camera = Camera.main;
		super.camera(camera);
		if (camera != null && camera.matrix != null) {
			uCamera.valueM4(camera.matrix);
		}
		uDesaturate.value1f(getCameraDesaturation(camera));
	}

	@Override
	public void drawQuadSet(FloatBuffer buffer, int length) {
		if (length <= 0 || buffer == null) return;

		int floatsPerVertex = 8;
		int maxQuadsPerDraw = 4 * 1024;

		GL20 gl = Gdx.gl;
		// Unbinds any array buffer so the vertex pointers below read from the client-side
		// FloatBuffer.
		gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);

		Quad.bindIndices();
		aXY.enable();
		aUV.enable();
		if (aColor != null) aColor.enable();

		int offset = 0;
		while (length > 0) {
			int size = Math.min(length, maxQuadsPerDraw);
			buffer.position(offset * 4 * floatsPerVertex + 0);
			aXY.vertexPointer(2, floatsPerVertex, buffer);
			buffer.position(offset * 4 * floatsPerVertex + 2);
			aUV.vertexPointer(2, floatsPerVertex, buffer);
			if (aColor != null) {
				buffer.position(offset * 4 * floatsPerVertex + 4);
				aColor.vertexPointer(4, floatsPerVertex, buffer);
			}
			Gdx.gl20.glDrawElements(GL20.GL_TRIANGLES, Quad.SIZE * size, GL20.GL_UNSIGNED_SHORT, 0);
			offset += size;
			length -= size;
		}

		if (aColor != null) aColor.disable();
	}

	@Override
	public void drawElements(FloatBuffer buffer, ShortBuffer indices, int length) {
		if (length <= 0 || buffer == null) return;

		int floatsPerVertex = 8;

		GL20 gl = Gdx.gl20;
		gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0);

		aXY.enable();
		aUV.enable();
		buffer.position(0);
		aXY.vertexPointer(2, floatsPerVertex, buffer);
		buffer.position(2);
		aUV.vertexPointer(2, floatsPerVertex, buffer);
		if (aColor != null) {
			aColor.enable();
			buffer.position(4);
			aColor.vertexPointer(4, floatsPerVertex, buffer);
		}

		indices.position(0);
		gl.glDrawElements(GL20.GL_TRIANGLES, length, GL20.GL_UNSIGNED_SHORT, indices);

		if (aColor != null) aColor.disable();
		Quad.bindIndices();
	}

	@Override
	protected String shader() {
		return SHADER;
	}

	/**
	 * The fragment colour is texture × vertex colour × uColorM + uColorA, then mixed toward its
	 * luma grey by uDesaturate.
	 */
	private static final String SHADER =
			"uniform mat4 uCamera;\n" +
			"uniform mat4 uModel;\n" +
			"attribute vec4 aXYZW;\n" +
			"attribute vec2 aUV;\n" +
			"attribute vec4 aColor;\n" +
			"varying vec2 vUV;\n" +
			"varying vec4 vColor;\n" +
			"void main() {\n" +
			"  gl_Position = uCamera * uModel * aXYZW;\n" +
			"  vUV = aUV;\n" +
			"  vColor = aColor;\n" +
			"}\n" +
			"//\n" +
			"#ifdef GL_ES\n" +
			"  precision mediump float;\n" +
			"#endif\n" +
			"varying vec2 vUV;\n" +
			"varying vec4 vColor;\n" +
			"uniform sampler2D uTex;\n" +
			"uniform vec4 uColorM;\n" +
			"uniform vec4 uColorA;\n" +
			"uniform float uDesaturate;\n" +
			"void main() {\n" +
			"  vec4 tex = texture2D(uTex, vUV);\n" +
			"  vec4 color = tex * vColor * uColorM + uColorA;\n" +
			"  float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
			"  gl_FragColor = mix(color, vec4(gray, gray, gray, color.a), uDesaturate);\n" +
			"}\n";
}
