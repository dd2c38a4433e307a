/*
 * Draws a filled ring segment as a tinted, semi-transparent mesh, by default with soft-light
 * blending. The constructor builds the triangle index list once. setSweep only marks the mesh
 * dirty, and draw rebuilds the vertex positions through updateTriangles before the indexed draw
 * call. The arc always ends at the top of the circle, and it grows backwards from there as sweep
 * rises toward 1.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class RingArc extends Visual {
	
	private float sweep = 1;
	private boolean dirty = true;
	
	//for soft-light mode
	private boolean lightMode = true;
	
	protected float[] vertices;
	private FloatBuffer verticesBuffer;
	private ShortBuffer indices;
	private int nTris;
	
	/**
	 * Solid white texture; every vertex samples it at (0.5, 0.5), so the colour comes entirely
	 * from the hardlight tint.
	 */
	private SmartTexture texture = TextureCache.createSolid(0xFFFFFFFF);
	
	private float innerRad;
	private float outerRad;
	
	public RingArc( int nTris, float innerRadius, float outerRadius) {
		super( 0, 0, 0, 0 );
		
		this.nTris = nTris;
		this.innerRad = innerRadius;
		this.outerRad = outerRadius;
		
		vertices = new float[4];
		
		// There are nTris + 1 spokes, each with an inner and an outer vertex of 4 floats (x, y, u,
		// v) at 4 bytes each.
		verticesBuffer = ByteBuffer.allocateDirect( (nTris + 1) * 2
				* 4 * 4 ).order( ByteOrder.nativeOrder()).asFloatBuffer();
		
		indices = ByteBuffer.allocateDirect(nTris * 6 * 2)
				.order(ByteOrder.nativeOrder())
				.asShortBuffer();
		
		// Each segment i joins spoke i (vertices 2i and 2i+1) to spoke i+1 with two triangles, so
		// there are 6 short indices per segment; the highest index, 2*nTris + 1, must fit in a
		// short.
		for (int i = 0; i < nTris; i++) {
			short in = (short)(i*2);
			short out = (short)(i*2 + 1);
			short in1 = (short)(i*2 + 2);
			short out1 = (short)(i*2 + 3);
			
			indices.put(in);
			indices.put(out);
			indices.put(out1);
			
			indices.put(in);
			indices.put(out1);
			indices.put(in1);
			
		}
		indices.position(0);
		sweep = 1;
		updateTriangles();

	}
	
	public RingArc color( int color, boolean light ) {
		lightMode = light;

		hardlight( color );
		return this;
	}

	public void setSweep( float sweep ){
		// Changes under 0.0005 are ignored so the mesh is not rebuilt for tiny steps. An exact 0
		// or 1 is still applied, so the arc can fully empty or close.
		if ((Math.abs( sweep - this.sweep ) >= 0.0005f
				|| (sweep == 0f || sweep == 1f) && sweep != this.sweep )){
			this.sweep = sweep;
			dirty = true;
		}
	}

	public float getSweep(){
		return sweep;
	}

	private void updateTriangles(){
		dirty = false;
		verticesBuffer.position( 0 );

		vertices[2] = 0.5f;
		vertices[3] = 0.5f;

		//start angle chosen so that the arc always ends at the top
		double angle = 2 * (Math.PI - Math.PI*sweep) - Math.PI/2.0;
		// The start angle is 2π(1 - sweep) - π/2, and the last spoke always lands at 3π/2. For
		// example, sweep 0.25 starts at π (the left side) and ends at 3π/2.
		for (int i = 0; i <= nTris; i++){

			double nextAngle = angle + (i * (Math.PI*2 / nTris) * sweep);

			float nextAngleCos = (float)Math.cos(nextAngle);
			float nextAngleSin = (float)Math.sin(nextAngle);

			vertices[0] = (nextAngleCos * innerRad);
			vertices[1] = (nextAngleSin * innerRad);

			verticesBuffer.put( vertices );

			vertices[0] = (nextAngleCos * outerRad);
			vertices[1] = (nextAngleSin * outerRad);

			verticesBuffer.put( vertices );
		}

	}

	@Override
	public void draw() {
		
		super.draw();

		if (dirty) updateTriangles();

		if (lightMode) Blending.setLightMode();
		
		NoosaScript script = NoosaScript.get();
		
		texture.bind();
		
		script.uModel.valueM4( matrix );
		// Alpha is drawn at 45% of the visual's alpha multiplier.
		float drawAlpha = am * 0.45f;
		script.lighting(
				rm, gm, bm, drawAlpha,
				ra, ga, ba, aa );
		
		script.camera( camera() );
		
		script.drawElements( verticesBuffer, indices, nTris * 6);
		
		// Normal blending is restored so that visuals drawn later are not affected.
		if (lightMode) Blending.setNormalMode();
	}
}
