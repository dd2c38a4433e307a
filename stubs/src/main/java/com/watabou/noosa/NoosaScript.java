// Stand-in of the engine: the default textured-quad shader script with colour lighting and desaturation.
package com.watabou.noosa;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.watabou.glscripts.Script;
import com.watabou.glwrap.Attribute;
import com.watabou.glwrap.Quad;
import com.watabou.glwrap.Uniform;
import com.watabou.glwrap.Vertexbuffer;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class NoosaScript extends Script {

	// scene-wide desaturation: 0 = full colour, 1 = grey
	public static float desaturation = 0f;

	public Uniform uCamera;
	public Uniform uModel;
	public Uniform uTex;
	public Uniform uColorM;
	public Uniform uColorA;
	public Uniform uDesaturate;
	public Attribute aXY;
	public Attribute aUV;

	private Camera lastCamera;

	public NoosaScript() {

		super();
		compile(shader());

		uCamera = uniform("uCamera");
		uModel = uniform("uModel");
		uTex = uniform("uTex");
		uColorM = uniform("uColorM");
		uColorA = uniform("uColorA");
		uDesaturate = uniform("uDesaturate");
		aXY = attribute("aXYZW");
		aUV = attribute("aUV");
	}

	@Override
	public void use() {

		super.use();

		aXY.enable();
		aUV.enable();
	}

	public void drawElements(FloatBuffer vertices, ShortBuffer indices, int size) {

		((Buffer) vertices).position(0);
		aXY.vertexPointer(2, 4, vertices);

		((Buffer) vertices).position(2);
		aUV.vertexPointer(2, 4, vertices);

		Gdx.gl20.glDrawElements(GL20.GL_TRIANGLES, size, GL20.GL_UNSIGNED_SHORT, indices);
	}

	public void drawQuad(FloatBuffer vertices) {

		((Buffer) vertices).position(0);
		aXY.vertexPointer(2, 4, vertices);

		((Buffer) vertices).position(2);
		aUV.vertexPointer(2, 4, vertices);

		Quad.releaseIndices();
		Gdx.gl20.glDrawElements(GL20.GL_TRIANGLES, Quad.SIZE, GL20.GL_UNSIGNED_SHORT, Quad.getIndices(1));
		Quad.bindIndices();
	}

	public void drawQuad(Vertexbuffer buffer) {

		buffer.updateGLData();

		buffer.bind();

		aXY.vertexBuffer(2, 4, 0);
		aUV.vertexBuffer(2, 4, 2);

		buffer.release();

		Gdx.gl20.glDrawElements(GL20.GL_TRIANGLES, Quad.SIZE, GL20.GL_UNSIGNED_SHORT, 0);
	}

	public void drawQuadSet(FloatBuffer vertices, int size) {

		if (size == 0) {
			return;
		}

		((Buffer) vertices).position(0);
		aXY.vertexPointer(2, 4, vertices);

		((Buffer) vertices).position(2);
		aUV.vertexPointer(2, 4, vertices);

		Quad.releaseIndices();
		Gdx.gl20.glDrawElements(GL20.GL_TRIANGLES, Quad.SIZE * size, GL20.GL_UNSIGNED_SHORT, Quad.getIndices(size));
		Quad.bindIndices();
	}

	// copies 'size' quads of x, y, u, v data into the buffer, then draws them
	public void drawQuadSet(float[] quadData, FloatBuffer vertices, int size) {
		((Buffer) vertices).position(0);
		vertices.put(quadData, 0, Math.min(quadData.length, size * 16));
		drawQuadSet(vertices, size);
	}

	public void drawQuadSet(Vertexbuffer buffer, int length, int offset) {

		if (length == 0) {
			return;
		}

		buffer.updateGLData();

		buffer.bind();

		aXY.vertexBuffer(2, 4, 0);
		aUV.vertexBuffer(2, 4, 2);

		buffer.release();

		Gdx.gl20.glDrawElements(GL20.GL_TRIANGLES, Quad.SIZE * length, GL20.GL_UNSIGNED_SHORT, Quad.SIZE * Short.SIZE / 8 * offset);
	}

	public void lighting(float rm, float gm, float bm, float am, float ra, float ga, float ba, float aa) {
		uColorM.value4f(rm, gm, bm, am);
		uColorA.value4f(ra, ga, ba, aa);
	}

	public void resetCamera() {
		lastCamera = null;
	}

	public void camera(Camera camera) {
		if (camera == null) {
			camera = Camera.main;
		}
		// In this stub, switching to a camera only loads its matrix; the engine's script also
		// clips drawing to the camera's screen area with a GL scissor test when the camera is not
		// full screen, and turns that test off otherwise.
		if (camera != lastCamera && camera.matrix != null) {
			lastCamera = camera;
			uCamera.valueM4(camera.matrix);
		}
		uDesaturate.value1f(getCameraDesaturation(camera));
	}

	protected float getCameraDesaturation(Camera camera) {
		return desaturation;
	}

	public static NoosaScript get() {
		return Script.use(NoosaScript.class);
	}

	protected String shader() {
		return SHADER;
	}

	private static final String SHADER =

			"uniform mat4 uCamera;" +
			"uniform mat4 uModel;" +
			"attribute vec4 aXYZW;" +
			"attribute vec2 aUV;" +
			"varying vec2 vUV;" +
			"void main() {" +
			"  gl_Position = uCamera * uModel * aXYZW;" +
			"  vUV = aUV;" +
			"}" +

			"//\n" +

			"#ifdef GL_ES\n" +
			"  precision mediump float;\n" +
			"#endif\n" +
			"varying vec2 vUV;" +
			"uniform sampler2D uTex;" +
			"uniform vec4 uColorM;" +
			"uniform vec4 uColorA;" +
			"uniform float uDesaturate;" +
			"void main() {" +
			"  vec4 c = texture2D( uTex, vUV ) * uColorM + uColorA;" +
			"  float g = dot( c.rgb, vec3( 0.299, 0.587, 0.114 ) );" +
			"  gl_FragColor = mix( c, vec4( g, g, g, c.a ), uDesaturate );" +
			"}";
}
