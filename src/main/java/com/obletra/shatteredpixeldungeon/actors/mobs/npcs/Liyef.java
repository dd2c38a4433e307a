/*
 * A flying, enemy-aligned NPC used as a damage counter: each hit is applied normally, added to a
 * running total, then HP is set back to full and the total is shown over it.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.LiyefSprite;

public class Liyef extends NPC {
    public int alldamage;
    {
        HT =
        HP = 1000;
        spriteClass = LiyefSprite.class;
        flying = true;
        alignment = Char.Alignment.ENEMY;
        alldamage = 0;
    }

    @Override
    public void damage(int damage, Object src) {
            super.damage( damage, src );
            alldamage += damage;
            HP = HT;
            sprite.showStatus(CharSprite.NEUTRAL, Messages.get(this, "total_damage", alldamage));
    }


    }
