/*
 * Deals a fixed 50 damage, and gives a hero attacker artifact recharge on each hit. min and max
 * both return 50 for any level. proc applies ArtifactRecharge for 3 turns only when a Hero hits a
 * real defender, then defers to the base proc with the damage unchanged. The Recipe turns one
 * MetalShard plus 10 basic bullets into 10 of these.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.ArtifactRecharge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.BulletLook;
import com.obletra.shatteredpixeldungeon.items.quest.MetalShard;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

/**
 * 魔能弹
 * <p>
 * 伤害=定值50。
 * <p>
 * 效果：英雄命中时获得3回合神器充能。
 */
public class FelBullet extends Bullet {

    {
        image = Firearms.FEL_BULLET;
        setDamageTypeId("PIERCE_TYPE");
    }

    @Override
    public int color() {
        return 0xFF00FF66;
    }

    @Override
    public int min(int lvl) {
        // Matching min and max collapse the damage range to 50 whatever lvl is passed.
        return 50;
    }

    @Override
    public int max(int lvl) {
        return 50;
    }

    @Override
    public int proc(Char attacker, Char defender, int damage) {
        // Non-hero attackers, or a shot with no defender, skip the recharge but still run the base
        // proc.
        if (defender != null && attacker instanceof Hero) {
            Hero att = (Hero) attacker;
            Buff.affect(att, ArtifactRecharge.class, 3f);
        }
        return super.proc(attacker, defender, damage);
    }

    public static class Recipe extends com.obletra.shatteredpixeldungeon.items.Recipe.SimpleRecipe {
        {
            inputs = new Class[]{MetalShard.class, BasicBullet.class};
            inQuantity = new int[]{1, 10};
            cost = 2;

            output = FelBullet.class;
            outQuantity = 10;
        }
    }

    @Override
    public BulletLook look() {
        return BulletLook.fel();
    }
}
