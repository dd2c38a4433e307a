package com.obletra.shatteredpixeldungeon.mechanics;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.watabou.utils.PointF;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A cone of cells spreading from a ray's source along its direction: the rays cast across the
 * cone's angle and every cell they reach within the cone's length.
 */
public class ConeAOE {

	public Ballistica coreRay;

	public ArrayList<Ballistica> rays = new ArrayList<>();
	public HashSet<Integer> cells = new HashSet<>();

	public ConeAOE( Ballistica core, float degrees ) {
		this( core, Float.POSITIVE_INFINITY, degrees, core.collisionProperties );
	}

	public ConeAOE( Ballistica core, float maxDist, float degrees, int ballisticaParams ) {

		coreRay = core;

		int w = Dungeon.level.width();

		// the cone points from the source to where the core ray ends
		PointF fromP = new PointF( core.sourcePos % w + 0.5f, core.sourcePos / w + 0.5f );
		int end = core.path.get( Math.min( core.dist, core.path.size() - 1 ) );
		PointF toP = new PointF( end % w + 0.5f, end / w + 0.5f );

		float length = (float)Math.hypot( toP.x - fromP.x, toP.y - fromP.y );
		if (maxDist != Float.POSITIVE_INFINITY) {
			length = maxDist;
		}
		float baseAngle = (float)Math.toDegrees( Math.atan2( toP.y - fromP.y, toP.x - fromP.x ) );

		// one ray per cell width at the far end of the cone
		float arcCells = (float)(2 * Math.PI * length * degrees / 360f);
		int rayCount = Math.max( 2, (int)Math.ceil( arcCells ) + 1 );

		for (int i = 0; i < rayCount; i++) {
			float angle = baseAngle - degrees / 2f + degrees * i / (rayCount - 1);
			double rad = Math.toRadians( angle );
			int tx = (int)Math.floor( fromP.x + Math.cos( rad ) * length );
			int ty = (int)Math.floor( fromP.y + Math.sin( rad ) * length );
			tx = Math.max( 0, Math.min( Dungeon.level.width() - 1, tx ) );
			ty = Math.max( 0, Math.min( Dungeon.level.height() - 1, ty ) );
			int target = tx + ty * w;
			if (target == core.sourcePos) continue;

			Ballistica ray = new Ballistica( core.sourcePos, target, ballisticaParams );
			rays.add( ray );

			for (int cell : ray.subPath( 1, ray.dist )) {
				float cx = cell % w + 0.5f;
				float cy = cell / w + 0.5f;
				if (Math.hypot( cx - fromP.x, cy - fromP.y ) <= length + 0.5f) {
					cells.add( cell );
				}
			}
		}
	}
}
