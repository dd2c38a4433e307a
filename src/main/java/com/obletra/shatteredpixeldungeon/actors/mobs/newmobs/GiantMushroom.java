/*
 * A miniboss mob that fills its surroundings with gas. A countdown in act() releases toxic gas
 * every third turn, and adds corrosive gas once HP is at or below half. Taking damage below half
 * health seeds more gas, and dying seeds the largest cloud, all at its own cell. The countdown is
 * written to and read from the save bundle, so the rhythm carries on after loading.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.CorrosiveGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRanger;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.GiantMushroomSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

public class GiantMushroom extends Mob implements Elements {

    /**
     * Turns left until the next gas release. It starts at 0, so the first act() takes it below
     * zero and emits at once.
     */
    private int gasCooldown = 0;

    public GiantMushroom() {
        spriteClass = GiantMushroomSprite.class;

        // With HT 25, the HT / 2 checks use integer division and give 12, so the stronger gas
        // behaviour starts at 12 HP.
        HT = 25;
        HP = 25;

        defenseSkill = 6;
        EXP = 6;
        maxLvl = 10;

        mobDamageType = "BLUNT_TYPE";
        setElementalResistance("FIRE_ELEMENT", -0.8f);
        setElementalResistance("ICE_ELEMENT", 0.4f);
        setElementalResistance("ELECTRICITY_ELEMENT", -0.3f);
        setElementalResistance("LIGHT_ELEMENT", 0.3f);
        setElementalResistance("BLUNT_TYPE", 0.4f);
        setElementalResistance("CHOP_TYPE", -0.5f);
        // This is the same CORROSION_ELEMENT key that getElement() returns for the mushroom's own
        // element.
        setElementalResistance("CORROSION_ELEMENT", 1.0f);
        properties.add(Char.Property.MINIBOSS);

        // Immunity to both gases it seeds keeps its own clouds from harming it.
        immunities.add(ToxicGas.class);
        immunities.add(CorrosiveGas.class);
    }

    @Override
    public String getElement() {
        return "CORROSION_ELEMENT";
    }

    @Override
    public int damageRoll() {
        return Random.NormalIntRange(2, 6);
    }

    @Override
    public int attackSkill(Char target) {
        return 12;
    }

    @Override
    public int drRoll() {
        return super.drRoll() + Random.NormalIntRange(1, 4);
    }

    @Override
    protected boolean act() {
        // Trace: after an emission sets the counter to 3, the next acts give 2, 1 and 0, so gas is
        // released on every third act. The decrement must come before the check for that count to
        // hold.
        gasCooldown--;

        if (gasCooldown <= 0) {
            gasCooldown = 3;
            emitGases();
        }

        return super.act();
    }

    private void emitGases() {
        // Seeding needs a loaded level, and the heroFOV lookup below reads from it.
        if (Dungeon.level == null) return;

        // At half health or below the mushroom also releases corrosive gas
        if (HP <= HT / 2) {
            // At low health both gases are seeded and the bursts are larger, and the corrosive
            // cloud gets strength 2.
            GameScene.add(Blob.seed(pos, 30, ToxicGas.class));
            GameScene.add(Blob.seed(pos, 25, CorrosiveGas.class).setStrength(2));

            // Particles and sound play only when the hero can see the cell, but the gas is seeded
            // either way.
            if (Dungeon.level.heroFOV[pos]) {
                CellEmitter.center(pos).burst(Speck.factory(107), 8);
                CellEmitter.center(pos).burst(Speck.factory(108), 6);
                Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_FM_SPORE_CLOUDS), 1f, Random.Float(0.92f, 1.00f));
            }
        } else {
            GameScene.add(Blob.seed(pos, 20, ToxicGas.class));

            if (Dungeon.level.heroFOV[pos]) {
                CellEmitter.center(pos).burst(Speck.factory(107), 6);
                Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_FM_SPORE_CLOUDS), 0.92f, Random.Float(0.95f, 1.04f));
            }
        }
    }

    @Override
    public void damage(int damage, Object src) {
        super.damage(damage, src);

        // This check runs after super.damage, so HP already reflects this hit. A dead mushroom is
        // left to die(), which seeds its own larger cloud, and a hit of zero damage seeds nothing.
        if (isAlive() && HP <= HT / 2 && damage > 0) {
            if (Dungeon.level != null) {
                GameScene.add(Blob.seed(pos, 15, ToxicGas.class));
                GameScene.add(Blob.seed(pos, 12, CorrosiveGas.class).setStrength(1));
            }
        }
    }

    @Override
    public void die(Object cause) {
        super.die(cause);

        if (Dungeon.level != null) {
            // The death cloud is the largest of the three seedings: 60 toxic and 40 corrosive at
            // strength 2.
            GameScene.add(Blob.seed(pos, 60, ToxicGas.class));
            GameScene.add(Blob.seed(pos, 40, CorrosiveGas.class).setStrength(2));
        }

        // This runs after the gas is seeded, on every death that reaches this method.
        ForestRanger.Quest.process();
    }

    private static final String GAS_COOLDOWN = "gas_cooldown";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        // Saving the countdown keeps the three-turn rhythm after a load, instead of resetting to 0
        // and releasing gas on the first act.
        bundle.put(GAS_COOLDOWN, gasCooldown);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        gasCooldown = bundle.getInt(GAS_COOLDOWN);
    }
}
