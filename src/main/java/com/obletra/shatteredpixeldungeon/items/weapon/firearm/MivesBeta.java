/*
 * A four-pellet shotgun-type firearm with a fireball mode. While fireballCharged is true,
 * defaultAction, doFire and shootAt leave the normal firing path and launch a fire bolt whose area
 * damage scales with consumedBullets. Both fields are cleared when the bolt lands and by doLoad,
 * and both are saved in the bundle. While the magazine is empty and bullets are banked, the
 * quickslot shows a pulsing color and a banked/capacity counter instead of the usual status.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ex.RunawayCombustion;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

public class MivesBeta extends Firearm{
    /**
     * Bullets banked for the fireball; sets its damage and, with an empty magazine, replaces the
     * ammo readout.
     */
    public int consumedBullets = 0;
    public boolean fireballCharged = false;

    public MivesBeta(){
        super();

        image = Firearms32.MIVES_BETA;
        isFirearm32 = true;

        hitSound = "sounds/hit_crush.mp3";
        hitSoundPitch = 1.1f;

        //representative of the firearm itself
        ammunitionMax = 12;
        //for all the versions
        firemin = 2;
        fireMinGrowth = 1f;
        firemax = 8;
        fireMaxGrowth = 2f;
        firetime = 1f;
        spreadAngle = 38;
        minSpreadAngle = 20;
        maxSpreadAngle = 40;
        recoilAngle = 5;

        decaySpeed = 12;

        fireSound = "fpd/mp3/guns/shotgun_shot.mp3";
        reloadSound = "fpd/mp3/guns/rifle_reload.mp3";
    }

    @Override
    public Integer slotStatusColor() {
        if (ammunition == 0 && consumedBullets > 0){
            return 0xFF5500;
        }
        return null;
    }
    /**
     * Same condition as slotStatusColor, but animated: (sin(t×0.008)+1.2)/2.2 swings pulse between
     * about 0.09 and 1 over roughly 785 ms, so the green byte moves from about 0x28 to 0x66 while
     * red stays full and blue zero.
     */
    @Override
    public Integer slotDynamicStatusColor(long timeMillis){
        if (ammunition == 0 && consumedBullets > 0) {
            float pulse = (float)(Math.sin(timeMillis * 0.008) + 1.2) / 2.2f;
            int r = 0xFF;
            int g = (int)(0x22 + pulse * 0x44);
            int b = 0x00;
            return (r << 16) | (g << 8) | b;
        }
        return null;
    }

    @Override
    public FirearmType getFirearmType() {
        return FirearmType.SHOTGUN;
    }

    @Override
    public int pelletsPerShot() {
        return 4;
    }

    @Override
    public int STRReq(int lvl) {
        return 19;
    }

    /**
     * max(level()) is also the basis of the fireball's damage; at level 1 melee runs 14 to 20.
     */
    @Override
    public int min(int lvl) {
        return  12 + lvl*2;
    }

    @Override
    public int max(int lvl) {
        return  14 + lvl*6;
    }

    @Override
    public int maxFireDamage() {
        int lvl = level();
        int currentFireMax = 14 + lvl * 6;
        return Math.round(currentFireMax * (1f + (addDamage != null ? (float)addDamage.max() : 0f) * 0.01f));
    }

    /**
     * For example, 7 banked bullets with getAmmunitionMax() returning 12 shows "(7/12)".
     */
    @Override
    public String status() {
        if (ammunition == 0 && consumedBullets > 0){
            return String.format("(%d/%d)", consumedBullets, getAmmunitionMax());
        }
        return super.status();
    }

    /**
     * Written after the superclass data under their own keys, so a charged fireball and its banked
     * count survive save and load; restoreFromBundle reads the same keys.
     */
    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
            bundle.put("consumedBullets",consumedBullets);
            bundle.put("fireballCharged",fireballCharged);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        consumedBullets = bundle.getInt("consumedBullets");
        fireballCharged = bundle.getBoolean("fireballCharged");
    }

    /**
     * When charged, usesTargeting is switched on before returning "FIRE", so the default action
     * asks for a target; otherwise usesTargeting is left as it was.
     */
    @Override
    public String defaultAction() {
        if (fireballCharged) {
            usesTargeting = true;
            return "FIRE";
        }
        return super.defaultAction();
    }

    @Override
    public void doFire(){
        if (fireballCharged){
            GameScene.selectCell(emitter);
        }else {
            super.doFire();
        }
    }

    /**
     * Reloading discards any banked bullets and charge before the inherited reload runs, then
     * refreshes the quickslot so the counter and color above revert.
     */
    @Override
    public void doLoad() {
        consumedBullets = 0;
        fireballCharged = false;
        super.doLoad();
        updateQuickslot();
    }

    /**
     * In fireball mode a null target does nothing: no time passes and the charge is kept.
     * Otherwise the hero is held busy while the bolt flies, and all damage, time spending and
     * cleanup wait for the callback.
     */
    @Override
    public void shootAt(Integer target) {
        if (fireballCharged){
            if (target != null){
                curUser = Dungeon.hero;
                curUser.busy();
                busyFiring = true;
                MagicMissile missile = MagicMissile.boltFromChar(((CharSprite)curUser.sprite).parent,
                        MagicMissile.FIRE,
                        curUser.sprite,
                        target,
                        new Callback() {
                            @Override
                            public void call() {
                                Sample.INSTANCE.play("sounds/blast.mp3");
                                Sample.INSTANCE.play("sounds/burning.mp3");
                                CellEmitter.center( target ).burst(FlameParticle.FACTORY, 15);
                                CellEmitter.center( target ).burst(FireworkParticle.FACTORY, 40);

                                int targetX = target%Dungeon.level.width();
                                int targetY = target/Dungeon.level.width();
                                // Damage is consumed × max(level()) / getAmmunitionMax() / 2, read
                                // when the bolt lands: at level 0 (max 14) with 12 of 12 banked
                                // that is 7, and with nothing banked the 0 is raised to 1.
                                int consumed = consumedBullets;
                                int maxDmg = max(level());
                                int maxAmmo = getAmmunitionMax();
                                float rawDmg = (float)consumed * maxDmg / maxAmmo / 2.0f;
                                int dmg = Math.max(1, Math.round(rawDmg));
                                // The 3×3 block is clipped at the grid edge; fire is seeded only
                                // where insideMap holds, but a character in any in-grid cell is
                                // damaged either way.
                                for (int x = targetX-1; x <= targetX+1; x++) {
                                    for (int y = targetY-1; y <= targetY+1; y++) {
                                        if (x >= 0 && x < Dungeon.level.width() && y >= 0 && y < Dungeon.level.height()) {
                                            int cell = x + y * Dungeon.level.width();
                                            if (Dungeon.level.insideMap(cell)) {
                                                GameScene.add( Blob.seed( cell, 4, Fire.class ) );
                                            }
                                            Char ch = Actor.findChar(cell);
                                            if (ch != null) {
                                                ch.damage(dmg, curUser);
                                                // Only survivors get RunawayCombustion, with at
                                                // least one layer even at level 0.
                                                if (ch.isAlive()) {
                                                    RunawayCombustion runaway = Buff.affect(ch, RunawayCombustion.class);
                                                    runaway.layers = Math.max(1, level());
                                                }
                                            }
                                        }
                                    }
                                }

                                // settingLastActionWasFirearm is true only during spendAndNext,
                                // while lastActionWasFirearm stays set afterwards.
                                curUser.settingLastActionWasFirearm=true;
                                curUser.lastActionWasFirearm=true;
                                curUser.spendAndNext(getfiretime());
                                curUser.settingLastActionWasFirearm=false;
                                busyFiring = false;
                                fireballCharged = false;
                                consumedBullets = 0;
                                updateQuickslot();
                            }
                        }
                );
                missile.setSpeed(800f);
            }
        } else {
            super.shootAt(target);
        }
    }

    /**
     * Spark for the fireball burst: FACTORY reuses recycled instances, draws in light mode, and
     * each spark fades as its life runs out.
     */
    public static class FireworkParticle extends PixelParticle.Shrinking {

        public static final Emitter.Factory FACTORY = new Emitter.Factory() {
            @Override
            public void emit(Emitter emitter, int index, float x, float y) {
                ((FireworkParticle) emitter.recycle(FireworkParticle.class)).reset(x, y);
            }

            @Override
            public boolean lightMode() {
                return true;
            }
        };

        /**
         * The color is chosen once here; reset does not change it, so a recycled spark keeps its
         * first color.
         */
        public FireworkParticle() {
            super();
            int[] colors = {0xFF3300, 0xFF7700, 0xFFBB00, 0xFFEE00};
            color(colors[Random.Int(colors.length)]);
            acc.set(0, 180);
        }

        /**
         * Each reset gives a lifespan of 0.6 to 1.2, size 3 to 6, and a speed of 50 to 130 in a
         * random direction, with an extra 30 to 70 taken off the y speed that the constant y
         * acceleration then works against.
         */
        public void reset(float x, float y) {
            revive();
            this.x = x;
            this.y = y;
            lifespan = Random.Float(0.6f, 1.2f);
            left = lifespan;
            size = Random.Float(3.0f, 6.0f);
            float angle = Random.Float(6.2831855f);
            float spd = Random.Float(50f, 130f);
            speed.set((float) Math.cos(angle) * spd, (float) Math.sin(angle) * spd - Random.Float(30f, 70f));
        }

        /**
         * Alpha equals the remaining fraction of life, e.g. 0.5 halfway through.
         */
        @Override
        public void update() {
            super.update();
            float p = left / lifespan;
            am = p;
        }
    }
}
