/*
 * A passive, immovable one-HP decoy that does no damage and never moves, counts down its life each
 * act and then removes itself; RainNewt places it when dropping its tail, and the countdown and
 * fire flag are saved and restored through the bundle.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.sprites.jungle.NewtTailSprite;
import com.watabou.utils.Bundle;

/**
 * 水箭蛙断下的尾巴。生命极短，不移动也不造成伤害，
 * 几回合后自行消失。
 */
public class NewtTail extends Mob {

    /**
     * Acts remaining before the tail removes itself; decremented once per act and saved so a
     * reload does not restart the countdown.
     */
    private int life;
    /**
     * Set by RainNewt to true when the spawning newt is a FireNewt.
     */
    public boolean fire;

    private static final String LIFE = "life";
    private static final String FIRE = "fire";

    {
        spriteClass = NewtTailSprite.class;

        HT = 1;
        HP = 1;

        defenseSkill = 0;

        EXP = 0;
        maxLvl = -2;

        state = PASSIVE;

        properties.add(Property.IMMOVABLE);
        fire = false;
        life = 2;
    }

    @Override
    public float spawningWeight() {
        return 0f;
    }

    @Override
    protected boolean act() {
        // With life starting at 2, the first two acts take it to 1 and 0 and spend a turn each;
        // the third makes it -1, so the tail zeroes HP, removes itself and plays the death
        // animation only if a sprite exists.
        if (--life < 0) {
            HP = 0;
            destroy();
            if (sprite != null) sprite.die();
            return true;
        }
        spend( 1f );
        return true;
    }

    @Override
    public int damageRoll() {
        return 0;
    }

    @Override
    protected boolean getCloser( int target ) {
        return false;
    }

    @Override
    protected boolean getFurther( int target ) {
        return false;
    }

    @Override
    public void storeInBundle( com.watabou.utils.Bundle b ) {
        super.storeInBundle( b );
        b.put( LIFE, life );
        b.put( FIRE, fire );
    }

    @Override
    public void restoreFromBundle( com.watabou.utils.Bundle b ) {
        super.restoreFromBundle( b );
        life = b.getInt( LIFE );
        fire = b.getBoolean( FIRE );
    }
}
