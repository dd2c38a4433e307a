package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.watabou.utils.Random;

/** A caster that hits from afar with its bolt when it has a clear line to its enemy. */
public class DM100 extends Mob {

	{
		HP = HT = 20;
		defenseSkill = 8;
		EXP = 6;
		maxLvl = 13;
	}

	/** Marks damage dealt by this caster's bolt. */
	public static class LightningBolt implements Elements {
		@Override
		public String getElement() {
			return ELECTRICITY_ELEMENT;
		}
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 2, 8 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 11;
	}

	@Override
	protected boolean canAttack( Char enemy ) {
		return super.canAttack( enemy )
				|| new Ballistica( pos, enemy.pos, Ballistica.MAGIC_BOLT ).collisionPos == enemy.pos;
	}

	@Override
	protected boolean doAttack( Char enemy ) {
		if (Dungeon.level.adjacent( pos, enemy.pos )) {
			return super.doAttack( enemy );
		}
		spend( attackDelay() );
		if (sprite != null && sprite.visible) {
			sprite.zap( enemy.pos );
		}
		if (hit( this, enemy, true )) {
			enemy.damage( damageRoll(), new LightningBolt() );
		} else if (enemy.sprite != null) {
			enemy.sprite.showStatus( com.obletra.shatteredpixeldungeon.sprites.CharSprite.NEUTRAL, enemy.defenseVerb() );
		}
		return true;
	}
}
