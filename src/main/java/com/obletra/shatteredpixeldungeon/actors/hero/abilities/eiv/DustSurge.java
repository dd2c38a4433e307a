/*
 * Armor ability that takes its charge cost and raises prismatic crystal walls around the hero. The
 * hero's points in EIV_T4_A2 feed both the wall duration and the spawn call. It then plays
 * feedback, ends invisibility and spends one turn.
 */
package com.obletra.shatteredpixeldungeon.actors.hero.abilities.eiv;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.PrismaticCrystalBlob;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.ArmorAbility;
import com.obletra.shatteredpixeldungeon.items.armor.ClassArmor;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

public class DustSurge extends ArmorAbility {

    {
        baseChargeUse = 35f;
    }

    @Override
    protected void activate(ClassArmor armor, Hero hero, Integer target) {
        armor.charge -= chargeUse(hero);
        ClassArmor.updateQuickslot();
        // The talent points are read once and passed to both wallDuration and spawnAround, so the
        // two calls see the same count, including zero when the talent is not taken.
        int radiantPoints = hero.pointsInTalent(Talent.EIV_T4_A2);
        int duration = PrismaticCrystalBlob.wallDuration(radiantPoints);
        PrismaticCrystalBlob.spawnAround(Dungeon.level, hero, duration, radiantPoints);
        // The pitch is drawn at random between 0.97 and 1.03 of normal on each cast, and the
        // operate animation is skipped when the hero has no sprite.
        if (Gdx.files != null) {
            Sample.INSTANCE.play("fpd/mp3/eiv/eiv_crystal_rise.mp3", 1f, Random.Float(0.97f, 1.03f));
            if (hero.sprite != null) hero.sprite.operate(hero.pos);
        }
        Invisibility.dispel();
        hero.spendAndNext(1f);
    }

    @Override
    public int icon() {
        return 40;
    }

    @Override
    public Talent[] talents() {
        return new Talent[]{Talent.EIV_T4_A1, Talent.EIV_T4_A2, Talent.EIV_T4_A3, Talent.HEROIC_ENERGY};
    }
}
