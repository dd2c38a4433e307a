package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.watabou.utils.Random;

/** A caster that hits from afar with its bolt when it has a clear line to its enemy. */
public class Shaman extends Mob {

	{
		HP = HT = 35;
		defenseSkill = 15;
		EXP = 8;
		maxLvl = 16;
	}

	/** Marks damage dealt by this caster's bolt. */
	public static class EarthenBolt implements Elements {
		@Override
		public String getElement() {
			return PHYSICAL_ELEMENT;
		}
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 5, 10 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 18;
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
			enemy.damage( damageRoll(), new EarthenBolt() );
		} else if (enemy.sprite != null) {
			enemy.sprite.showStatus( com.obletra.shatteredpixeldungeon.sprites.CharSprite.NEUTRAL, enemy.defenseVerb() );
		}
		return true;
	}
}
