/*
 * On landing, fills the cell with smoke and blinds a hit character for 1 turn. Smoke is seeded
 * even when nothing is hit. The Recipe turns one PotionOfShroudingFog plus 20 basic bullets into
 * 20 of these.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.SmokeScreen;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.skillfx.BulletLook;
import com.obletra.shatteredpixeldungeon.items.potions.exotic.PotionOfShroudingFog;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

/**
 * 目盲弹
 * <p>
 * 效果：施加1回合致盲，并在落点释放烟幕。
 */
public class NightBullet extends Bullet {

    {
        image = Firearms.NIGHT_BULLET;
        setDamageTypeId("PIERCE_TYPE");
    }

    @Override
    public int color() {
        return 0xFF440066;
    }

    @Override
    public void onLanding(Char attacker, int cell, Char defender) {
        // Smoke is seeded at amount 80, four times the glue the viscous bullets seed.
        GameScene.add(Blob.seed(cell, 80, SmokeScreen.class));
        if (defender != null) {
            // Blindness is applied only when a defender is present.
            Buff.affect(defender, Blindness.class, 1f);
        }
    }

    public static class Recipe extends com.obletra.shatteredpixeldungeon.items.Recipe.SimpleRecipe {
        {
            inputs = new Class[]{PotionOfShroudingFog.class, BasicBullet.class};
            inQuantity = new int[]{1, 20};
            cost = 2;

            output = NightBullet.class;
            outQuantity = 20;
        }
    }

    @Override
    public BulletLook look() {
        return BulletLook.night();
    }
}
