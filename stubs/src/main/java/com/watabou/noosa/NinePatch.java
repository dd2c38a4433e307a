// Stand-in of the engine: a frame whose borders keep their size while its centre stretches.
package com.watabou.noosa;

import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Quad;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.utils.RectF;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * Splits both the texture rectangle and the size on screen into three spans per axis, with the
 * margins fixed and the middle stretching, and writes the nine quads row by row into one buffer.
 * The size and flip calls rebuild the quads and mark them dirty, and draw uploads them before
 * drawing all nine. A width or height of 0 takes the texture's full size.
 */
public class NinePatch extends Visual {

	public SmartTexture texture;

	protected float[] vertices;
	protected FloatBuffer quads;
	protected Vertexbuffer buffer;

	protected RectF outterF;
	protected RectF innerF;

	protected int marginLeft;
	protected int marginRight;
	protected int marginTop;
	protected int marginBottom;

	protected boolean flipHorizontal;
	protected boolean flipVertical;

	protected boolean dirty;

	public NinePatch(Object tx, int margin) {
		this(tx, margin, margin, margin, margin);
	}

	public NinePatch(Object tx, int left, int top, int right, int bottom) {
		this(tx, 0, 0, 0, 0, left, top, right, bottom);
	}

	public NinePatch(Object tx, int x, int y, int w, int h, int margin) {
		this(tx, x, y, w, h, margin, margin, margin, margin);
	}

	public NinePatch(Object tx, int x, int y, int w, int h, int left, int top, int right, int bottom) {
		super(0, 0, 0, 0);

		texture = TextureCache.get(tx);

		if (w == 0) w = texture.width;
		if (h == 0) h = texture.height;

		width = w;
		height = h;

		vertices = new float[16];
		quads = Quad.createSet(9);

		marginLeft = left;
		marginRight = right;
		marginTop = top;
		marginBottom = bottom;

		outterF = texture.uvRect(x, y, x + w, y + h);
		innerF = texture.uvRect(x + left, y + top, x + w - right, y + h - bottom);

		updateVertices();
	}

	protected void updateVertices() {

		((Buffer) quads).position(0);

		float right = width - marginRight;
		float bottom = height - marginBottom;

		float outleft = flipHorizontal ? outterF.right : outterF.left;
		float outright = flipHorizontal ? outterF.left : outterF.right;
		float outtop = flipVertical ? outterF.bottom : outterF.top;
		float outbottom = flipVertical ? outterF.top : outterF.bottom;

		float inleft = flipHorizontal ? innerF.right : innerF.left;
		float inright = flipHorizontal ? innerF.left : innerF.right;
		float intop = flipVertical ? innerF.bottom : innerF.top;
		float inbottom = flipVertical ? innerF.top : innerF.bottom;

		float[] xs = {0, marginLeft, right, width};
		float[] ys = {0, marginTop, bottom, height};
		float[] us = {outleft, inleft, inright, outright};
		float[] vs = {outtop, intop, inbottom, outbottom};

		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				Quad.fill(vertices, xs[col], xs[col + 1], ys[row], ys[row + 1],
						us[col], us[col + 1], vs[row], vs[row + 1]);
				quads.put(vertices);
			}
		}

		dirty = true;
	}

	public int marginLeft() {
		return marginLeft;
	}

	public int marginRight() {
		return marginRight;
	}

	public int marginTop() {
		return marginTop;
	}

	public int marginBottom() {
		return marginBottom;
	}

	public int marginHor() {
		return marginLeft + marginRight;
	}

	public int marginVer() {
		return marginTop + marginBottom;
	}

	public float innerWidth() {
		return width - marginLeft - marginRight;
	}

	public void flipHorizontal(boolean value) {
		flipHorizontal = value;
		updateVertices();
	}

	public void flipVertical(boolean value) {
		flipVertical = value;
		updateVertices();
	}

	public void size(float width, float height) {
		this.width = width;
		this.height = height;
		updateVertices();
	}

	@Override
	public void draw() {

		super.draw();

		if (dirty) {
			if (buffer == null)
				buffer = new Vertexbuffer(quads);
			else
				buffer.updateVertices(quads);
			dirty = false;
		}

		NoosaScript script = NoosaScript.get();

		texture.bind();

		script.camera(camera());

		script.uModel.valueM4(matrix);
		script.lighting(
				rm, gm, bm, am,
				ra, ga, ba, aa);

		script.drawQuadSet(buffer, 9, 0);
	}

	@Override
	public void destroy() {
		super.destroy();
		if (buffer != null)
			buffer.delete();
	}
}
