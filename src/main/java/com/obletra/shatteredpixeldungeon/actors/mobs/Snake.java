/*
 * Sets up a weak early mob: only 4 health but defense 25, piercing hits of 1-4 damage with attack
 * skill 10, and maxLvl 7.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.SnakeSprite;
import com.watabou.utils.Random;

/** A quick, hard-to-hit serpent of the first floors. */
public class Snake extends Mob {

	{
		spriteClass = SnakeSprite.class;

		HP = HT = 4;
		defenseSkill = 25;

		EXP = 2;
		maxLvl = 7;

		mobDamageType = PIERCE_TYPE;
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 1, 4 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 10;
	}
}
