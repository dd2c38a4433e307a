/*
 * Fires a separate crystal arrow when a charge is released, instead of striking with the bow
 * itself. getChargedBuffClass supplies CrystalBowChargedBuff. Its executeChargedAction builds a
 * CrystalArrow linked to the bow, plays the zap, detaches the buff and starts a missile sprite.
 * When the sprite arrives, its callback calls onThrow. onThrow resolves the hit through the hero's
 * shoot, plays effects and seeds crystal storm gas if the target died. The arrow takes its damage
 * range, enchantment checks and proc from the linked bow.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.charge;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.CrystalStormGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.ChargedBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.obletra.shatteredpixeldungeon.ui.QuickSlotButton;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

/**
 * 水晶弓:
 *  蓄力武器, tier=3, 基础力量需求 15.
 *  蓄力释放后射出水晶箭 (CrystalArrow); 水晶箭击杀目标时在该格释放水晶风暴气体 (CrystalStormGas).
 *
 *  数值:
 *   - 本体伤害: min = 3+lvl, max = 22+4*lvl
 *   - 水晶箭伤害: min = 10+3*lvl, max = 28+5*lvl
 */
public class CrystalBow extends ChargeWeapon {

    {
        // 普通水晶弓
        image = NewColdWeapons.CRYSTAL_BOW;
        hitSound = "sounds/hit_arrow.mp3";
        hitSoundPitch = 1.15f;
        tier = 3;

        chargeTime = 1f;

        requiresTarget = true;
        setDamageTypeId("PIERCE_TYPE");
        setElement("LIGHT_ELEMENT");
    }

    @Override
    public Class<? extends ChargedBuff> getChargedBuffClass(){
        return CrystalBowChargedBuff.class;
    }

    @Override
    public int STRReq(int lvl) {
        // The requirement falls by one for every two levels, using integer division. At level 3 it
        // is 15 - 1 = 14, and the mastery bonus lowers that to 12. The floor of 1 stops high
        // levels from reaching zero.
        int req = 15 - lvl/2;
        if (masteryPotionBonus) req -= 2;
        return Math.max(1, req);
    }

    /**
     * These are the bow's own figures, separate from the arrow range. At level 2 the bow deals 5
     * to 30.
     */
    @Override public int min(int lvl){ return 3 + lvl; }
    @Override public int max(int lvl){ return 22 + 4*lvl; }

    @Override
    public String releasePrompt(){
        return Messages.get(this, "prompt_release");
    }

    @Override
    public String statsInfo(){
        // Shows the arrow's range using the boosted level, the same formulas as CrystalArrow.min
        // and max. At buffed level 2 it reads 16 to 38.
        int aMin = 10 + 3*buffedLvl();
        int aMax = 28 + 5*buffedLvl();
        return Messages.get(this, "stats_desc", aMin, aMax);
    }

    /** 水晶弓专用的蓄力 buff: 覆写 executeChargedAction, 发射 CrystalArrow. */
    public static class CrystalBowChargedBuff extends ChargedBuff {
        @Override
        public void executeChargedAction(Hero hero, Integer target){
            // The early return happens before detach, so the buff stays attached when there is no
            // target.
            if (target == null || hero == null) return;
            // The cast requires the buff's weapon to be a CrystalBow.
            CrystalBow bow = (CrystalBow) getWeapon();

            final CrystalArrow arrow = new CrystalArrow();
            // This link gives the arrow its level-scaled damage, enchantments and proc. Without it
            // the arrow falls back to level 0 numbers.
            arrow.sourceBow = bow;

            // Every later step aims at the cell returned by throwPos, not at the raw target.
            int cell = arrow.throwPos(hero, target);
            hero.busy();
            hero.sprite.zap(cell);
            arrow.throwSound();

            Char ch = Actor.findChar(cell);
            QuickSlotButton.target(ch);
            // The buff is removed before the flight resolves, so the charge is spent even if the
            // arrow misses.
            detach();

            // The delay is read at firing time and spent only once the arrow has resolved.
            final float delay = hero.attackDelay();
            Callback cb = new Callback() {
                @Override
                public void call() {
                    // onThrow reads the static curUser, so it is set to this hero right before the
                    // call.
                    CrystalBow.curUser = hero;
                    arrow.onThrow(cell);
                    // The turn ends only after onThrow, so the hero stays busy for the whole
                    // flight.
                    hero.spendAndNext(delay);
                }
            };

            MissileSprite ms =
                    (MissileSprite)
                            ((CharSprite)hero.sprite).parent.recycle(MissileSprite.class);
            // The sprite flies to the character standing on the cell if there is one, otherwise to
            // the cell itself. In both cases cb runs on arrival.
            if (ch != null) {
                ms.reset(hero.sprite, ch.sprite, arrow, cb);
            } else {
                ms.reset(hero.sprite, cell, arrow, cb);
            }
        }
    }

    /** 水晶箭, 由水晶弓发射. 计算时使用 sourceBow 的 lvl 和强化数值. */
    public static class CrystalArrow extends MissileWeapon {

        {
            image = ItemSpriteSheet.SPIRIT_ARROW;
            hitSound = "sounds/hit_arrow.mp3";
            setDamageTypeId("PIERCE_TYPE");  // 贯穿
            setElement("LIGHT_ELEMENT");      // 光元素
        }

        /**
         * Set by the charge buff before firing. When null, damage uses level 0, the strength
         * requirement is taken as 15, and hasEnchant reports no enchantments.
         */
        public CrystalBow sourceBow;

        @Override public ItemSprite.Glowing glowing(){ return new ItemSprite.Glowing(0x66CCFF, 0.6f); }

        @Override
        public Emitter emitter(){
            Emitter e = new Emitter();
            e.pos(5f, 5f);
            e.fillTarget = false;
            e.pour(Speck.factory(1, true), 0.045f);
            e.pour(Speck.factory(121, true), 0.08f);
            return e;
        }

        @Override
        public void throwSound(){
            Sample.INSTANCE.play("sounds/atk_spiritbow.mp3", 1f, Random.Float(1.1f, 1.25f));
        }

        @Override public int min(int lvl){
            // At buffed bow level 2 this gives 16, and max gives 38.
            int wl = (sourceBow != null ? sourceBow.buffedLvl() : 0);
            return 10 + 3*wl;
        }

        @Override public int max(int lvl){
            int wl = (sourceBow != null ? sourceBow.buffedLvl() : 0);
            return 28 + 5*wl;
        }

        @Override
        public int damageRoll(Char owner){
            // 简化作法:不用 super 的 STR 加成逻辑,
            // 直接用与 min/max 相同的范围 + Hero STR 多余部分加成.
            int wl = (sourceBow != null ? sourceBow.buffedLvl() : 0);
            // Example: at bow level 1 the base roll is 13 to 33. A hero with STR 17 against a
            // requirement of 15 adds a roll from 0 to 2. Excess strength of zero or less adds
            // nothing.
            int dmg = Random.NormalIntRange(10 + 3*wl, 28 + 5*wl);
            if (owner instanceof Hero){
                int exStr = ((Hero)owner).STR() - (sourceBow != null ? sourceBow.STRReq() : 15);
                if (exStr > 0) dmg += Hero.heroDamageIntRange(0, exStr);
            }
            return dmg;
        }

        @Override
        public float accuracyFactor(Char owner, Char target){
            // 水晶箭命中偏高
            return 1.5f;
        }

        @Override
        public boolean hasEnchant(Class<? extends Weapon.Enchantment> type, Char owner){
            // Enchantment checks are answered by the linked bow.
            return sourceBow != null && sourceBow.hasEnchant(type, owner);
        }

        @Override
        public int proc(Char attacker, Char defender, int damage){
            // 有来源弓时交由其 proc 处理
            if (sourceBow != null) return sourceBow.proc(attacker, defender, damage);
            // With no bow linked, the ordinary missile proc runs instead.
            return super.proc(attacker, defender, damage);
        }

        @Override
        public void onThrow(int cell) {
            parent = null;
            Char enemy = Actor.findChar(cell);
            // An empty cell, or the shooter's own cell, shatters the arrow without any call to
            // shoot.
            if (enemy == null || enemy == curUser) {
                // 落地碎裂
                Splash.at(cell, 0x88EEFF, 5);
                Sample.INSTANCE.play("sounds/shatter.mp3", 0.9f, 1.2f);
                CellEmitter.center(cell)
                        .burst(Speck.factory(1, true), 4);
            } else {
                // shoot decides the hit. A false result gets the same shatter effect as an empty
                // cell.
                boolean hit = curUser.shoot(enemy, this);
                if (!hit) {
                    Splash.at(cell, 0x88EEFF, 5);
                    Sample.INSTANCE.play("sounds/shatter.mp3", 0.9f, 1.2f);
                    CellEmitter.center(cell)
                            .burst(Speck.factory(1, true), 4);
                } else {
                    // Gas is seeded only after rangedHit, and only if this hit left the target
                    // dead. It is seeded with 30 at the target's cell.
                    rangedHit(enemy, cell);
                    // 目标死亡时释放水晶风暴气体
                    if (!enemy.isAlive()){
                        GameScene.add(Blob.seed(cell, 30, CrystalStormGas.class));
                    }
                }
            }
        }

        /**
         * super.rangedHit is not called. This method plays the hit effects and fires the
         * missile-hit hook.
         */
        @Override
        protected void rangedHit(Char enemy, int cell) {
            // 击中效果: 水花 + 碎裂粒子
            Splash.at(enemy.sprite.center(), 0x88EEFF, 8);
            Sample.INSTANCE.play("sounds/hit_arrow.mp3");
            Sample.INSTANCE.play("sounds/shatter.mp3", 1f, 1.2f);
            CellEmitter.center(cell)
                    .burst(Speck.factory(1, true), 5);
            CellEmitter.center(cell)
                    .burst(Speck.factory(121, true), 4);
            // 触发远程命中钩子
            GameHooks.triggerMissileHit(this, curUser, enemy);
        }
    }
}
