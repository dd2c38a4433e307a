/*
 * Armor ability that puts a mirror coating buff on the hero, then plays a cast sound and the
 * operate animation when a libGDX file system is present. Afterwards it ends invisibility and
 * finishes the hero's turn after one time unit.
 */
package com.obletra.shatteredpixeldungeon.actors.hero.abilities.eiv;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.MirrorCoatingBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.ArmorAbility;
import com.obletra.shatteredpixeldungeon.items.armor.ClassArmor;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

public class DustVeil extends ArmorAbility {

    {
        baseChargeUse = 35f;
    }

    @Override
    protected void activate(ClassArmor armor, Hero hero, Integer target) {
        // Charge drops by the cost chargeUse adjusts for this hero, not by raw baseChargeUse, and
        // the quickslot refresh keeps the shown charge in step.
        armor.charge -= chargeUse(hero);
        ClassArmor.updateQuickslot();
        MirrorCoatingBuff.applyTo(hero);
        // 仅在文件系统可用时播放音效与动作
        if (Gdx.files != null) {
            Sample.INSTANCE.play("fpd/mp3/eiv/eiv_mirror_cast.mp3", 1f, Random.Float(0.97f, 1.03f));
            if (hero.sprite != null) hero.sprite.operate(hero.pos);
        }
        Invisibility.dispel();
        hero.spendAndNext(1f);
    }

    @Override
    public int icon() {
        return 41;
    }

    @Override
    public Talent[] talents() {
        return new Talent[]{Talent.EIV_T4_B1, Talent.EIV_T4_B2, Talent.EIV_T4_B3, Talent.HEROIC_ENERGY};
    }
}
