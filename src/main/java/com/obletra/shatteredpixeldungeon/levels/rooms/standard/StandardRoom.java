package com.obletra.shatteredpixeldungeon.levels.rooms.standard;

import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/** A room of the floor's main layout, in one of three size categories. */
public abstract class StandardRoom extends Room {

	public enum SizeCategory {
		NORMAL( 4, 10 ),
		LARGE( 10, 14 ),
		GIANT( 14, 18 );

		public final int minDim, maxDim;

		SizeCategory( int min, int max ) {
			minDim = min;
			maxDim = max;
		}
	}

	public SizeCategory sizeCat;

	{
		setSizeCat();
	}

	/** Weights of NORMAL, LARGE and GIANT for this kind of room. */
	public float[] sizeCatProbs() {
		return new float[]{ 1, 0, 0 };
	}

	public boolean setSizeCat() {
		int i = Random.chances( sizeCatProbs() );
		if (i < 0) return false;
		sizeCat = SizeCategory.values()[i];
		return true;
	}

	@Override
	public int minWidth() {
		return sizeCat.minDim;
	}

	@Override
	public int maxWidth() {
		return sizeCat.maxDim;
	}

	@Override
	public int minHeight() {
		return sizeCat.minDim;
	}

	@Override
	public int maxHeight() {
		return sizeCat.maxDim;
	}

	/** A random kind of standard room for a regular floor. */
	public static StandardRoom createRoom() {
		switch (Random.chances( new float[]{ 20, 2, 1, 1, 1 } )) {
			case 1:
				return new StudyRoom();
			case 2:
				return new LibraryHallRoom();
			case 3:
				return new LibraryRingRoom();
			case 4:
				return new SegmentedLibraryRoom();
			default:
				return new EmptyRoom();
		}
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( "size_cat", sizeCat.name() );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		if (bundle.contains( "size_cat" )) {
			sizeCat = SizeCategory.valueOf( bundle.getString( "size_cat" ) );
		}
	}
}
