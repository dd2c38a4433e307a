/*
 * Deals a fixed 10 damage at any level and, on landing on a character, applies Ooze with set(30f).
 * A landing with no defender leaves nothing behind. The Recipe turns one GooBlob plus 20 basic
 * bullets into 20 of these.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Ooze;
import com.obletra.shatteredpixeldungeon.effects.skillfx.BulletLook;
import com.obletra.shatteredpixeldungeon.items.quest.GooBlob;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

/**
 * 软泥弹
 * <p>
 * 伤害=固定值10点
 * <p>
 * 效果：令敌人30回合软泥
 */
public class GooBullet extends Bullet {

    {
        image = Firearms.GOO_BULLET;
        setDamageTypeId("PIERCE_TYPE");
    }

    @Override
    public int color() {
        return 0xFF225533;
    }

    @Override
    public int min(int lvl) {
        return 10;
    }

    @Override
    public int max(int lvl) {
        return 10;
    }

    @Override
    public void onLanding(Char attacker, int cell, Char defender) {
        // A null defender is skipped, since there is no char to take the buff.
        if (defender != null) Buff.affect(defender, Ooze.class).set(30f);
    }

    public static class Recipe extends com.obletra.shatteredpixeldungeon.items.Recipe.SimpleRecipe {
        {
            inputs = new Class[]{GooBlob.class, BasicBullet.class};
            inQuantity = new int[]{1, 20};
            cost = 2;

            output = GooBullet.class;
            outQuantity = 20;
        }
    }

    @Override
    public BulletLook look() {
        return BulletLook.goo();
    }
}
