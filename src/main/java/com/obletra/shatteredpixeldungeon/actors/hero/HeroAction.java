package com.obletra.shatteredpixeldungeon.actors.hero;

import com.obletra.shatteredpixeldungeon.actors.Char;

/**
 * What the hero is doing over several turns: walking somewhere, then acting on the cell or the
 * character there. The hero keeps its current action until it is done or interrupted.
 */
public class HeroAction {

	public int dst;

	public static class Move extends HeroAction {
		public Move( int dst ) {
			this.dst = dst;
		}
	}

	public static class PickUp extends HeroAction {
		public PickUp( int dst ) {
			this.dst = dst;
		}
	}

	public static class OpenChest extends HeroAction {
		public OpenChest( int dst ) {
			this.dst = dst;
		}
	}

	public static class Buy extends HeroAction {
		public Buy( int dst ) {
			this.dst = dst;
		}
	}

	public static class Interact extends HeroAction {
		public Char ch;
		public Interact( Char ch ) {
			this.ch = ch;
		}
	}

	public static class Unlock extends HeroAction {
		public Unlock( int door ) {
			this.dst = door;
		}
	}

	public static class LvlTransition extends HeroAction {
		public LvlTransition( int stairs ) {
			this.dst = stairs;
		}
	}

	public static class Alchemy extends HeroAction {
		public Alchemy( int pot ) {
			this.dst = pot;
		}
	}

	/** Walk next to a tile feature, then interact with it through its tile hook. */
	public static class InteractTile extends HeroAction {
		public InteractTile( int cell ) {
			this.dst = cell;
		}
	}

	public static class Attack extends HeroAction {
		public Char target;
		public Attack( Char target ) {
			this.target = target;
		}
	}
}
