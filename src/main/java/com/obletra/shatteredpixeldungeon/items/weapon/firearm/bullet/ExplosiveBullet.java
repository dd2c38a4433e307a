/*
 * On landing, shows an orange splash, plays the blast sound and deals flat damage to each living
 * char in the 3x3 block centred on the landing cell. The attacker is included when it stands in
 * that block. The nested Recipe turns one Bomb plus 30 basic bullets into 30 of these.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.effects.skillfx.BulletLook;
import com.obletra.shatteredpixeldungeon.items.bombs.Bomb;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;

/**
 * 爆裂弹
 * <p>
 * 落点周围3x3范围内造成等同于楼层深度的伤害
 */
public class ExplosiveBullet extends Bullet {
    {
        image = Firearms.EXPLOSIVE_BULLET;
        setDamageTypeId("PIERCE_TYPE");
    }

    @Override
    public int color() {
        return 0xFFFF4400;
    }

    @Override
    public void onLanding(Char attacker, int cell, Char defender) {
        // Damage equals the current depth, e.g. 12 on depth 12, and does not depend on the weapon,
        // the bullet level or the hit damage.
        int expDamage = Dungeon.depth;
        Splash.at(cell, 0xFFFF4400, 5);
        Sample.INSTANCE.play("sounds/blast.mp3");

        for (int offset : PathFinder.NEIGHBOURS9) {
            int c = cell + offset;
            // Cells are dropped only when the offset lands before the first or past the last index
            // of the level array.
            if (c >= 0 && c < Dungeon.level.length()) {
                Char targetChar = Actor.findChar(c);
                if (targetChar != null && targetChar.isAlive()) {
                    targetChar.damage(expDamage, this);
                }
            }
        }
    }

    public static class Recipe extends com.obletra.shatteredpixeldungeon.items.Recipe.SimpleRecipe {
        {
            inputs = new Class[]{Bomb.class, BasicBullet.class};
            inQuantity = new int[]{1, 30};
            cost = 2;

            output = ExplosiveBullet.class;
            outQuantity = 30;
        }
    }

    @Override
    public BulletLook look() {
        return BulletLook.explosive();
    }
}
