package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;
import com.watabou.utils.Bundle;

/**
 * An enemy of a stronger kind: each subclass changes how it fights.
 */
public abstract class ChampionEnemy extends Buff {

	{
		type = buffType.POSITIVE;
		revivePersists = true;
	}

	/** Damage multiplier of the champion's melee attacks. */
	public float meleeDamageFactor() {
		return 1f;
	}

	/** Multiplier of damage the champion takes. */
	public float damageTakenFactor() {
		return 1f;
	}

	/** Multiplier of the champion's accuracy and evasion. */
	public float evasionAndAccuracyFactor() {
		return 1f;
	}

	/** Called when the champion lands an attack. */
	public void onAttackProc( Char enemy ) {
	}

	private static final Class[] CHAMPIONS = {
			Blazing.class, Projecting.class, AntiMagic.class, Giant.class, Blessed.class, Growing.class
	};

	/** Makes the mob a champion of a random kind. */
	@SuppressWarnings("unchecked")
	public static void rollForChampion( Mob m ) {
		Buff.affect( m, (Class<? extends ChampionEnemy>)Random.element( CHAMPIONS ) );
	}

	/** Sets its foes alight and does not burn. */
	public static class Blazing extends ChampionEnemy {
		{
			immunities.add( Burning.class );
		}

		@Override
		public void onAttackProc( Char enemy ) {
			if (!enemy.isImmune( Burning.class )) {
				Buff.affect( enemy, Burning.class ).reignite( enemy );
			}
		}

		@Override
		public void detach() {
			if (target != null && !target.isAlive() && Dungeon.level != null) {
				for (int i : PathFinder.NEIGHBOURS9) {
					int cell = target.pos + i;
					if (cell >= 0 && cell < Dungeon.level.length() && !Dungeon.level.solid[cell]) {
						Fire.burn( cell );
					}
				}
			}
			super.detach();
		}
	}

	/** Hits harder. */
	public static class Projecting extends ChampionEnemy {
		@Override
		public float meleeDamageFactor() {
			return 1.25f;
		}
	}

	/** Shrugs off most magic. */
	public static class AntiMagic extends ChampionEnemy {
		{
			immunities.addAll( com.obletra.shatteredpixeldungeon.items.armor.glyphs.AntiMagic.RESISTS );
		}

		@Override
		public float damageTakenFactor() {
			return 0.75f;
		}
	}

	/** Huge: takes a fifth of the damage. */
	public static class Giant extends ChampionEnemy {
		@Override
		public float damageTakenFactor() {
			return 0.2f;
		}
	}

	/** Far more accurate and evasive. */
	public static class Blessed extends ChampionEnemy {
		@Override
		public float evasionAndAccuracyFactor() {
			return 3f;
		}
	}

	/** Grows stronger every turn. */
	public static class Growing extends ChampionEnemy {

		private float multiplier = 1.19f;

		@Override
		public boolean act() {
			multiplier += 0.01f;
			spend( 4 * TICK );
			return true;
		}

		@Override
		public float meleeDamageFactor() {
			return multiplier;
		}

		@Override
		public float damageTakenFactor() {
			return 1f / multiplier;
		}

		@Override
		public float evasionAndAccuracyFactor() {
			return multiplier;
		}

		private static final String MULTIPLIER = "multiplier";

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			bundle.put( MULTIPLIER, multiplier );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			multiplier = bundle.getFloat( MULTIPLIER );
		}
	}

	@Override
	public int icon() {
		return BuffIndicator.CHAMPION_ENEMY;
	}
}
