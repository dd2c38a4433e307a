package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.watabou.utils.Random;

/** The fists that guard the last floor; each kind has its own way of striking. */
public abstract class YogFist extends Mob {

	{
		HP = HT = 300;
		defenseSkill = 20;
		EXP = 25;
		properties.add( Property.BOSS );
		properties.add( Property.DEMONIC );
		state = HUNTING;
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 18, 36 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 36;
	}

	/** Strikes with light. */
	public static class BrightFist extends YogFist {

		/** Marks damage dealt by the bright fist's beam. */
		public static class LightBeam implements Elements {
			@Override
			public String getElement() {
				return LIGHT_ELEMENT;
			}
		}

		@Override
		public int attackProc( Char enemy, int damage ) {
			damage = super.attackProc( enemy, damage );
			enemy.damage( Random.NormalIntRange( 4, 8 ), new LightBeam() );
			return damage;
		}
	}

	/** Strikes with darkness. */
	public static class DarkFist extends YogFist {

		/** Marks damage dealt by the dark fist's bolt. */
		public static class DarkBolt implements Elements {
			@Override
			public String getElement() {
				return DARK_ELEMENT;
			}
		}

		@Override
		public int attackProc( Char enemy, int damage ) {
			damage = super.attackProc( enemy, damage );
			enemy.damage( Random.NormalIntRange( 4, 8 ), new DarkBolt() );
			return damage;
		}
	}
}
