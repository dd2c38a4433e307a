package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.watabou.utils.Bundle;
import com.watabou.utils.Rect;
import com.watabou.utils.Reflection;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * A gas, fire or field spread over the level's cells: an amount per cell in {@code cur}, the next
 * turn's amounts built in {@code off} by {@link #evolve()}. By default it spreads like a gas,
 * evening out with its open neighbours and thinning by one each turn.
 */
public class Blob extends Actor {

	{
		actPriority = BLOB_PRIO;
	}

	public int volume = 0;

	public int[] cur;
	protected int[] off;

	public BlobEmitter emitter;

	/** The bounding box of the cells that hold some of this blob; right and bottom exclusive. */
	public Rect area = new Rect();

	/** Shown even in cells the hero can't see. */
	public boolean alwaysVisible = false;

	private static final String CUR = "cur";
	private static final String START = "start";
	private static final String LENGTH = "length";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );

		if (volume > 0) {
			int start;
			for (start = 0; start < cur.length; start++) {
				if (cur[start] > 0) {
					break;
				}
			}
			int end;
			for (end = cur.length - 1; end > start; end--) {
				if (cur[end] > 0) {
					break;
				}
			}

			bundle.put( START, start );
			bundle.put( LENGTH, cur.length );
			bundle.put( CUR, trim( start, end + 1 ) );
		}
	}

	private int[] trim( int start, int end ) {
		int len = end - start;
		int[] copy = new int[len];
		System.arraycopy( cur, start, copy, 0, len );
		return copy;
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );

		if (bundle.contains( CUR )) {
			cur = new int[bundle.getInt( LENGTH )];
			off = new int[cur.length];

			int[] data = bundle.getIntArray( CUR );
			int start = bundle.getInt( START );
			for (int i = 0; i < data.length; i++) {
				cur[i + start] = data[i];
				volume += data[i];
			}
			// the area is rebuilt on the first turn, once the level is in place
		}
	}

	@Override
	public boolean act() {

		spend( TICK );

		if (volume > 0) {

			if (area.isEmpty()) {
				setupArea();
			}

			volume = 0;

			// off is rebuilt from scratch, so nothing from older turns is carried into it
			if (off == null || off.length != cur.length) off = new int[cur.length];
			Arrays.fill( off, 0 );

			evolve();
			int[] tmp = off;
			off = cur;
			cur = tmp;

			if (volume > 0) {
				GameHooks.processBlobReactions( this );
			}
		} else {
			area.setEmpty();
		}

		return true;
	}

	/** Recomputes {@link #area} from the cells that hold some of this blob. */
	public void setupArea() {
		area.setEmpty();
		if (cur == null) return;
		int w = Dungeon.level.width();
		for (int cell = 0; cell < cur.length; cell++) {
			if (cur[cell] != 0) {
				area.union( cell % w, cell / w );
			}
		}
	}

	/**
	 * Default spread: each cell shares its amount evenly with its open orthogonal neighbours
	 * (keeping the remainder), then every cell loses one. The sharing keeps the total, so the blob
	 * only thins by the one-per-cell loss.
	 */
	protected void evolve() {

		boolean[] blocking = Dungeon.level.solid;
		int w = Dungeon.level.width();
		int h = Dungeon.level.height();

		int left = Math.max( 1, area.left - 1 );
		int right = Math.min( w - 1, area.right + 1 );
		int top = Math.max( 1, area.top - 1 );
		int bottom = Math.min( h - 1, area.bottom + 1 );

		int[] dirs = { -1, +1, -w, +w };

		for (int i = left; i < right; i++) {
			for (int j = top; j < bottom; j++) {
				int cell = i + j * w;
				if (cur[cell] <= 0 || blocking[cell]) continue;

				int open = 0;
				for (int d : dirs) {
					if (!blocking[cell + d]) open++;
				}
				int share = cur[cell] / (open + 1);
				off[cell] += cur[cell] - share * open;
				for (int d : dirs) {
					if (!blocking[cell + d]) off[cell + d] += share;
				}
			}
		}

		Rect next = new Rect();
		for (int i = Math.max( 0, left - 1 ); i <= Math.min( w - 1, right ); i++) {
			for (int j = Math.max( 0, top - 1 ); j <= Math.min( h - 1, bottom ); j++) {
				int cell = i + j * w;
				if (off[cell] > 0) {
					off[cell]--;
					volume += off[cell];
					if (off[cell] > 0) next.union( i, j );
				}
			}
		}

		area = next;
	}

	/** Gives the effect to every char standing in the blob that is not immune to it. */
	protected void affectChars( Consumer<Char> effect ) {
		int w = Dungeon.level.width();
		for (int i = area.left; i < area.right; i++) {
			for (int j = area.top; j < area.bottom; j++) {
				int cell = i + j * w;
				Char ch;
				if (cur[cell] > 0 && (ch = Actor.findChar( cell )) != null && !ch.isImmune( getClass() )) {
					effect.accept( ch );
				}
			}
		}
	}

	public void seed( Level level, int cell, int amount ) {
		if (cur == null || cur.length != level.length()) {
			cur = new int[level.length()];
			off = new int[cur.length];
		}
		cur[cell] += amount;
		volume += amount;

		area.union( cell % level.width(), cell / level.width() );
	}

	/** Empties a cell; cleared during evolve() it also stays empty in the turn being built. */
	public void clear( int cell ) {
		if (volume == 0 || cur == null) return;
		volume -= cur[cell];
		cur[cell] = 0;
		if (off != null) off[cell] = 0;
	}

	public void fullyClear() {
		volume = 0;
		area.setEmpty();
		if (cur != null) {
			cur = new int[cur.length];
			off = new int[cur.length];
		}
	}

	/** Called when the level rebuilds its terrain flags, for blobs that change them. */
	public void onBuildFlagMaps( Level l ) {
		// nothing by default
	}

	public void use( BlobEmitter emitter ) {
		this.emitter = emitter;
	}

	public String tileDesc() {
		return null;
	}

	/**
	 * Adds an amount at a cell of the current level, creating the level's blob of that class if
	 * needed. GameScene.add(blob) then shows it.
	 */
	public static <T extends Blob> T seed( int cell, int amount, Class<T> type ) {
		return seed( cell, amount, type, Dungeon.level );
	}

	@SuppressWarnings("unchecked")
	public static <T extends Blob> T seed( int cell, int amount, Class<T> type, Level level ) {

		T gas = (T)level.blobs.get( type );

		if (gas == null) {
			gas = Reflection.newInstance( type );
			// the level keeps one blob of each class; on the current level it starts taking turns
			level.blobs.put( type, gas );
			if (level == Dungeon.level) {
				Actor.add( gas );
			}
		}

		if (level != Dungeon.level || !MudAnaconda.bellyIntercept( cell, amount, type )) gas.seed( level, cell, amount );

		return gas;
	}

	/** The amount of a blob class at a cell of the current level; 0 without one. */
	public static int volumeAt( int cell, Class<? extends Blob> type ) {
		Blob gas = Dungeon.level.blobs.get( type );
		if (gas == null || gas.volume == 0 || gas.cur == null) {
			return 0;
		} else {
			return gas.cur[cell];
		}
	}
}
