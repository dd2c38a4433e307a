/*
 * Draws a set of arcs as one group with light blending for DURATION seconds, fading them all
 * linearly to zero. Each Arc rebuilds its zigzag on every frame, which makes the bolt flicker.
 * When the time is used up, the group erases itself and then calls the callback, if there is one.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Assets;
import com.watabou.glwrap.Blending;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.List;

/**
 * Bolts of lightning along arcs between points: each arc is a jagged line of segments that
 * flickers for a moment; then the callback runs.
 */
public class Lightning extends Group {

	private static final float DURATION = 0.3f;

	private float life;

	private final List<Arc> arcs;

	private final Callback callback;

	public Lightning(List<Arc> arcs, Callback callback) {

		super();

		this.arcs = arcs;
		for (Arc arc : arcs) {
			add(arc);
		}

		this.callback = callback;

		life = DURATION;
	}

	@Override
	public void update() {
		// Once life drops below zero the arcs are no longer updated. The callback is called only
		// after the group has been erased.
		if ((life -= Game.elapsed) < 0) {

			killAndErase();
			if (callback != null) {
				callback.call();
			}

		} else {

			float alpha = life / DURATION;

			for (Arc arc : arcs) {
				arc.alpha(alpha);
			}

			super.update();
		}
	}

	@Override
	public void draw() {
		Blending.setLightMode();
		super.draw();
		Blending.setNormalMode();
	}

	/** One jagged bolt between two points, re-jagged every frame. */
	public static class Arc extends Group {

		private static final int SEGMENTS = 6;

		private final Image[] segments = new Image[SEGMENTS];
		private final PointF start;
		private final PointF end;

		public Arc(PointF start, PointF end) {
			super();

			this.start = start;
			this.end = end;

			for (int i = 0; i < SEGMENTS; i++) {
				segments[i] = new Image(Assets.Effects.EFFECTS, 0, 0, 1, 1);
				// Each segment is a 1x1 image that pivots on its left edge at mid-height. Setting
				// its angle and scale.x stretches it into a line from prev to next.
				segments[i].origin.set(0, 0.5f);
				add(segments[i]);
			}
		}

		public void alpha(float alpha) {
			for (Image s : segments) {
				s.am = alpha;
			}
		}

		@Override
		public void update() {
			super.update();

			//a new zigzag between the ends each frame
			float dx = (end.x - start.x) / SEGMENTS;
			float dy = (end.y - start.y) / SEGMENTS;
			PointF prev = new PointF(start);
			for (int i = 0; i < SEGMENTS; i++) {
				// The inner points are an even split of the straight line, each jittered by up to
				// 4 pixels on both axes. The last point is the exact end, so the bolt always
				// reaches its target.
				PointF next = i == SEGMENTS - 1
						? new PointF(end)
						: new PointF(start.x + dx * (i + 1) + Random.Float(-4, 4),
						start.y + dy * (i + 1) + Random.Float(-4, 4));
				Image s = segments[i];
				s.x = prev.x;
				s.y = prev.y;
				s.angle = (float) Math.toDegrees(PointF.angle(prev, next));
				s.scale.x = PointF.distance(prev, next);
				prev = next;
			}
		}
	}
}
