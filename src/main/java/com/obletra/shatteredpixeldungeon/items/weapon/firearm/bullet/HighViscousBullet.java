/*
 * On landing, seeds glue at the cell and roots a hit character for 1 turn. In proc, demonic
 * defenders take an extra hit before the normal proc runs. The Recipe spends two SlimeBalls and 30
 * basic bullets to make 20.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Glue;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.effects.skillfx.BulletLook;
import com.obletra.shatteredpixeldungeon.items.food.newfood.SlimeBall;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

/**
 * 高粘液弹
 * <p>
 * 效果：定身1回合，生成粘液
 * <p>
 * 对恶魔加成。
 */
public class HighViscousBullet extends Bullet {

    {
        image = Firearms.HIGH_VISCOUS_BULLET;
        setDamageTypeId("PIERCE_TYPE");
    }

    @Override
    public int color() {
        return 0xFF558822;
    }

    @Override
    public void onLanding(Char attacker, int cell, Char defender) {
        // Glue is seeded at amount 20 whether or not a character was hit, so missed shots still
        // leave it.
        GameScene.add(Blob.seed(cell, 20, Glue.class));
        if (defender != null) {
            Buff.affect(defender, Roots.class, 1f);
        }
    }

    @Override
    public int proc(Char attacker, Char defender, int damage) {
        //对恶魔类生物额外造成30%本次伤害（至少1点）
        if (defender != null && Char.hasProp(defender, Char.Property.DEMONIC)) {
            // Example: damage 17 gives round(5.1)=5 extra, while damage 1 gives round(0.3)=0,
            // raised to 1. The extra is a separate damage call, so the value returned to
            // super.proc is unchanged.
            int extraDamage = Math.max(1, Math.round(damage * 0.3f));
            defender.damage(extraDamage, this);
        }
        return super.proc(attacker, defender, damage);
    }

    public static class Recipe extends com.obletra.shatteredpixeldungeon.items.Recipe.SimpleRecipe {
        {
            inputs = new Class[]{SlimeBall.class, BasicBullet.class};
            // Input is two SlimeBalls and 30 bullets but output is 20, so the craft consumes 10
            // more bullets than it yields.
            inQuantity = new int[]{2, 30};
            cost = 2;

            output = HighViscousBullet.class;
            outQuantity = 20;
        }
    }

    @Override
    public BulletLook look() {
        return BulletLook.viscous();
    }
}
