package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

/** A caster that hits from afar with its bolt when it has a clear line to its enemy. */
public abstract class BoltCaster extends Mob {

	/** What marks the damage of this caster's bolt. */
	protected abstract Object bolt();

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
			enemy.damage( damageRoll(), bolt() );
		} else if (enemy.sprite != null) {
			enemy.sprite.showStatus( CharSprite.NEUTRAL, enemy.defenseVerb() );
		}
		return true;
	}
}
