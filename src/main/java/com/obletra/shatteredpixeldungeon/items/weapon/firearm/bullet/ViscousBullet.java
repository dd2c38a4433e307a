/*
 * Leaves glue where it lands and keeps the base bullet's damage and proc. It adds no buff to the
 * hit character. The Recipe turns one SlimeBall plus 60 basic bullets into 60 of these.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Glue;
import com.obletra.shatteredpixeldungeon.effects.skillfx.BulletLook;
import com.obletra.shatteredpixeldungeon.items.food.newfood.SlimeBall;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

/**
 * 粘液弹
 * <p>
 * 伤害=基础伤害。
 * <p>
 * 效果：在落点生成粘液。
 */
public class ViscousBullet extends Bullet {

    {
        image = Firearms.VISCOUS_BULLET;
        setDamageTypeId("PIERCE_TYPE");
    }

    @Override
    public int color() {
        return 0xFF88AA33;
    }

    @Override
    public void onLanding(Char attacker, int cell, Char defender) {
        // Glue is seeded at amount 20 at the landing cell, whether or not a defender was hit.
        GameScene.add(Blob.seed(cell, 20, Glue.class));
    }

    public static class Recipe extends com.obletra.shatteredpixeldungeon.items.Recipe.SimpleRecipe {
        {
            inputs = new Class[]{SlimeBall.class, BasicBullet.class};
            // One SlimeBall converts 60 basic bullets one-for-one, unlike the high-viscous recipe,
            // which takes two SlimeBalls and yields fewer than it consumes.
            inQuantity = new int[]{1, 60};
            cost = 2;

            output = ViscousBullet.class;
            outQuantity = 60;
        }
    }

    @Override
    public BulletLook look() {
        return BulletLook.viscous();
    }
}
