package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.Game;
import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.PointF;
import com.watabou.utils.RectF;

/**
 * The picture of an item, in a window or lying on the floor as its heap; it can glow and it
 * bounces when dropped.
 */
public class ItemSprite extends MovieClip {

	public static final int SIZE = 16;

	private static final float DROP_INTERVAL = 0.4f;

	public Heap heap;

	/** Kept hidden while an animation stands in for it. */
	public boolean hiddenForAnimation = false;

	private Glowing glowing;
	private float phase;
	private boolean glowUp;
	private final float[] rgb = new float[3];

	private float dropInterval;

	/** The sheet of the picture shown last; frame(int) picks from it. */
	private TextureFilm film = ItemSpriteSheet.film;

	public ItemSprite() {
		this( ItemSpriteSheet.SOMETHING, null );
	}

	public ItemSprite( Item item ) {
		super( item.itemTexture() );
		view( item );
	}

	public ItemSprite( int image ) {
		this( image, null );
	}

	public ItemSprite( int image, Glowing glowing ) {
		super( "sprites/items.png" );
		view( image, glowing );
	}

	/** Shows a heap on its cell. */
	public void link( Heap heap ) {
		view( heap );
		place( heap.pos );
	}

	public PointF worldToCamera( int cell ) {
		final int csize = DungeonTilemap.SIZE;
		int w = Dungeon.level.width();
		return new PointF(
				(cell % w) * csize + (csize - width()) * 0.5f,
				(cell / w) * csize + (csize - height()) - csize * 0.25f
		);
	}

	public void place( int p ) {
		if (Dungeon.level != null) {
			point( worldToCamera( p ) );
		}
	}

	/** A little hop on the spot, as when an item lands. */
	public void drop() {
		if (heap != null && heap.isEmpty()) {
			return;
		}
		dropInterval = DROP_INTERVAL;

		speed.set( 0, -100 );
		acc.set( 0, -speed.y / DROP_INTERVAL * 2 );

		if (heap != null && heap.pos >= 0) {
			place( heap.pos );
		}
	}

	/** Flies from another cell onto the heap's cell. */
	public void drop( int from ) {
		if (heap == null || heap.pos == from) {
			drop();
		} else {
			float px = x;
			float py = y;
			drop();

			place( from );

			speed.offset( (px - x) / DROP_INTERVAL, (py - y) / DROP_INTERVAL );
		}
	}

	public ItemSprite view( Item item ) {
		texture( item.itemTexture() );
		film = item.itemFilm() != null ? item.itemFilm() : ItemSpriteSheet.film;
		frame( item.image() );
		glow( item.glowing() );
		return this;
	}

	public ItemSprite view( Heap heap ) {
		this.heap = heap;
		if (heap.type == Heap.Type.CHEST) {
			return view( ItemSpriteSheet.CHEST, null );
		}
		if (heap.type == Heap.Type.REMAINS) {
			return view( ItemSpriteSheet.GRAVE, null );
		}
		Item top = heap.peek();
		if (top == null) {
			return view( ItemSpriteSheet.SOMETHING, null );
		}
		return view( top );
	}

	public ItemSprite view( int image, Glowing glowing ) {
		texture( "sprites/items.png" );
		film = ItemSpriteSheet.film;
		frame( image );
		glow( glowing );
		return this;
	}

	/** Shows another picture of the current sheet. */
	public void frame( int image ) {
		RectF f = film.get( image );
		if (f != null) frame( f );
	}

	public void visible( boolean value ) {
		visible = value;
	}

	public void glow( Glowing glowing ) {
		this.glowing = glowing;
		if (glowing == null) resetColor();
		phase = 0;
		glowUp = true;
	}

	@Override
	public void update() {
		super.update();

		// A heap shows once the hero has seen it, unless an animation holds it back.
		if (heap != null) {
			visible = !hiddenForAnimation && (Dungeon.level == null || heap.pos < 0
					|| heap.pos >= Dungeon.level.length() || heap.seen
					|| (Dungeon.level.heroFOV != null && Dungeon.level.heroFOV[heap.pos]));
		}

		if (dropInterval > 0) {
			dropInterval -= Game.elapsed;
			if (dropInterval <= 0) {
				speed.set( 0 );
				acc.set( 0 );
				if (heap != null && heap.pos >= 0) {
					place( heap.pos );
				}
			}
		}

		if (visible && glowing != null) {
			if (glowUp && (phase += Game.elapsed) > glowing.period) {
				glowUp = false;
				phase = glowing.period;
			} else if (!glowUp && (phase -= Game.elapsed) < 0) {
				glowUp = true;
				phase = 0;
			}

			float value = phase / glowing.period * 0.6f;

			if (glowing instanceof SequencedGlowing) {
				((SequencedGlowing) glowing).getColorForRatio( 0.5f, rgb );
				rm = gm = bm = 1 - value;
				ra = rgb[0] * value;
				ga = rgb[1] * value;
				ba = rgb[2] * value;
			} else {
				rm = gm = bm = 1 - value;
				ra = glowing.red * value;
				ga = glowing.green * value;
				ba = glowing.blue * value;
			}
		}
	}

	/** Colour of one pixel of an item's picture on the item sheet, as 0xRRGGBB. */
	public static int pick( int index, int x, int y ) {
		SmartTexture tx = TextureCache.get( "sprites/items.png" );
		RectF f = ItemSpriteSheet.film.get( index );
		int px = (int) (f.left * tx.width) + x;
		int py = (int) (f.top * tx.height) + y;
		if (px < 0 || py < 0 || px >= tx.width || py >= tx.height) return 0;
		// The bitmap holds RGBA.
		return (tx.getPixel( px, py ) >>> 8) & 0xFFFFFF;
	}

	/** A pulse of colour over the picture. */
	public static class Glowing {

		public int color;
		public float red;
		public float green;
		public float blue;
		public float period;

		public Glowing( int color ) {
			this( color, 1f );
		}

		public Glowing( int color, float period ) {
			this.color = color;

			red = (color >> 16) / 255f;
			green = ((color >> 8) & 0xFF) / 255f;
			blue = (color & 0xFF) / 255f;

			this.period = period;
		}
	}

	/** A glow whose colour changes along the picture and over time. */
	public static class SequencedGlowing extends Glowing {

		public SequencedGlowing( int color ) {
			super( color );
		}

		public SequencedGlowing( int color, float period ) {
			super( color, period );
		}

		/** Colour at a point along the picture (0 to 1), as red, green and blue in 0 to 1. */
		public void getColorForRatio( float ratio, float[] rgb ) {
			rgb[0] = red;
			rgb[1] = green;
			rgb[2] = blue;
		}
	}
}
