/*
 * A tier-5 melee weapon whose special action aims a laser at a chosen cell, charges it, and fires
 * it on a later action. Its strength requirement depends on whether the hero has any DeployedBuff:
 * undeployed it is computed two tiers higher. To charge, aimTargeter takes a cell, adds an
 * ActiveLaserChargeEffect to the hero sprite's parent, and fills an ActiveLaserChargedBuff that
 * links back to that effect. The next charge or release action finds the buff and fires the
 * effect. Moving, unequipping or undeploying detaches the buff, which erases the effect. Within
 * this file the day/night flag picks texts, glow colour and the switch sound, and it is saved with
 * the item.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.charge;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.ChargeBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.ChargedBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.DeployedBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.ActiveLaserChargeEffect;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.ChargeType;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.DeployableType;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class ActiveLaser extends ChargeWeapon {
    
    public static final String AC_DEPLOY = "DEPLOY";
    public static final String AC_UNDEPLOY = "UNDEPLOY";
    public static final String AC_SWITCH_MODE = "SWITCH_MODE";
    public static final String AC_CHARGE  = "CHARGE";
    public static final String AC_RELEASE = "RELEASE";
    
    /**
     * Day/night form flag, flipped only by toggleForm and persisted under NIGHT_MODE_KEY.
     */
    public boolean isNightMode = false;
    private static final String NIGHT_MODE_KEY = "is_night_mode";
    
    /**
     * Cell picker that starts a charge; built in the instance initializer so it can reach
     * ActiveLaser.this and its isNightMode.
     */
    protected CellSelector.Listener aimTargeter;
    
    {
        image = NewColdWeapons.ACTIVE_LASER;
        hitSound = "sounds/hit_slash.mp3";
        hitSoundPitch = 1.25f;
        
        // tier is the base for the strength formula: deployed uses tier (5), undeployed uses tier
        // + 2 (7).
        tier = 5;
        // Base turns spent when locking a target, passed through GameHooks.triggerWeaponChargeTime
        // before being spent.
        chargeTime = 1f;
        requiresTarget = true;
        
        addWeaponType(new ChargeType());
        addWeaponType(new DeployableType());
        
        setDamageTypeId("SLASH_TYPE");
        setElement("HIGH_ENERGY_ELEMENT");
        
        aimTargeter = new CellSelector.Listener() {
            @Override
            public void onSelect(Integer target) {
                // A cancelled selection returns null, and nothing is spent or attached.
                if (target == null || Dungeon.hero == null) return;
                
                Hero hero = Dungeon.hero;
                // Aiming at the hero's own cell is ignored, so the hero keeps the turn.
                if (target == hero.pos) return;
                
                hero.busy();
                
                ActiveLaserChargeEffect effect =
                        new ActiveLaserChargeEffect(hero, ActiveLaser.this, target, null);
                ((CharSprite)hero.sprite).parent.add(effect);
                
                // The buff and the effect reference each other: the buff later fires or erases the
                // effect, and heroPos lets act() cancel the charge if the hero leaves this cell.
                ActiveLaserChargedBuff chargedBuff = Buff.affect(hero, ActiveLaserChargedBuff.class);
                chargedBuff.targetCell = target;
                chargedBuff.heroPos    = hero.pos;
                chargedBuff.weapon     = ActiveLaser.this;
                chargedBuff.effect     = effect;
                effect.buff            = chargedBuff;
                
                // The turn cost is the hook-adjusted chargeTime, not a fixed value.
                hero.spendAndNext(GameHooks.triggerWeaponChargeTime(hero, ActiveLaser.this, chargeTime));
                GLog.p(com.obletra.shatteredpixeldungeon.messages.Messages.get(ActiveLaser.this, "locked"));
                // Refreshed so buff UI and quickslot switch from the charge label to the release
                // label.
                ChargeBuff.updateWeaponBuffUI();
                Item.updateQuickslot();
            }
            
            @Override
            public String prompt() {
                return com.obletra.shatteredpixeldungeon.messages.Messages.get(ActiveLaser.this,
                        isNightMode ? "prompt_night" : "prompt_day");
            }
        };
    }
    
    /**
     * Tells ChargeWeapon's isCharged and doUnequip which buff marks this weapon as charged.
     */
    @Override
    public Class<? extends ChargedBuff> getChargedBuffClass() {
        return ActiveLaserChargedBuff.class;
    }
    
    /**
     * Deployment is any DeployedBuff on the hero; the buff's weapon field is not checked here.
     */
    public boolean isDeployed(Hero hero) {
        return hero != null && hero.buff(DeployedBuff.class) != null;
    }
    
    /**
     * Uses Dungeon.hero and gives false when there is no hero.
     */
    public boolean isDeployed() {
        return isDeployed(Dungeon.hero);
    }
    
    /* ===== 属性 / 输出 ===== */
    
    @Override
    public int STRReq(int lvl) {
        // Reads the live deployed state, so the requirement reported for the same level drops when
        // the hero deploys and rises again on undeploy.
        boolean deployed = isDeployed();
        
        int baseTier;
        if (deployed) {
            baseTier = tier;
        } else {
            baseTier = tier + 2;
        }

        int req = STRReq(baseTier, lvl);
        // The mastery potion bonus lowers either form by 2, and the result is clamped to at least
        // 1.
        if (masteryPotionBonus) {
            req -= 2;
        }
        return Math.max(1, req);
    }
    
    /**
     * Fixed-form variant that ignores the current buff state, used by menus, messages and the
     * overlay to show the deployed requirement.
     */
    public int deployedSTRReq(int lvl) {
        int req = STRReq(tier, lvl);
        if (masteryPotionBonus) {
            req -= 2;
        }
        return Math.max(1, req);
    }
    
    /**
     * Fixed undeployed requirement; menus and onSpecialAction compare hero STR against it to
     * decide between aiming and deploying.
     */
    public int undeployedSTRReq(int lvl) {
        int req = STRReq(tier + 2, lvl);
        if (masteryPotionBonus) {
            req -= 2;
        }
        return Math.max(1, req);
    }
    
    @Override
    public int min(int lvl) {
        // Melee range: level 0 gives 6 to 50, level 3 gives 9 to 68.
        return 6 + lvl;
    }
    
    @Override
    public int max(int lvl) {
        return 50 + 6 * lvl;
    }
    
    public int laserMin(int lvl) {
        // Laser range, steeper than melee: level 0 gives 18 to 65, level 2 gives 26 to 81.
        return 18 + 4 * lvl;
    }
    
    public int laserMax(int lvl) {
        return 65 + 8 * lvl;
    }
    
    /**
     * Rolls over the laser range at the buffed level, adds a uniform 0 to excess strength, then
     * applies the augment factor. Example: STR 20 against a requirement of 17 adds 0 to 3.
     */
    public int rollLaserDamage(Hero hero) {
        int lvl = buffedLvl();
        int dmg = Random.NormalIntRange(laserMin(lvl), laserMax(lvl));
        if (hero != null) {
            int exStr = hero.STR() - STRReq();
            // No bonus is added when strength equals or falls short of the requirement.
            if (exStr > 0) {
                dmg += Random.IntRange(0, exStr);
            }
        }
        return augment.damageFactor(dmg);
    }
    
    @Override
    public ItemSprite.Glowing glowing() {
        // Both forms glow at the same 0.65 intensity; only the colour follows isNightMode.
        return isNightMode ? new ItemSprite.Glowing(0x7E57C2, 0.65f)
                : new ItemSprite.Glowing(0xFFD700, 0.65f);
    }
    
    /* ===== 操作菜单 ===== */
    
    @Override
    public ArrayList<String> actions(Hero hero) {
        // The parent list already holds one of charge or release; it is removed here so it is
        // re-added once, after the mode and deploy entries.
        ArrayList<String> actions = super.actions(hero);
        
        // 移除父类的充能/释放选项
        actions.remove(AC_CHARGE);
        actions.remove(AC_RELEASE);
        
        // All extra actions appear only while this weapon is equipped.
        if (isEquipped(hero)) {
            actions.add(AC_SWITCH_MODE);
            
            // Exactly one of deploy or undeploy is offered, following the hero's current
            // DeployedBuff.
            if (isDeployed(hero)) {
                actions.add(AC_UNDEPLOY);
            } else {
                actions.add(AC_DEPLOY);
            }
            
            if (isCharged(hero)) {
                actions.add(AC_RELEASE);
            } else {
                actions.add(AC_CHARGE);
            }
        }
        
        return actions;
    }
    
    @Override
    public String actionName(String action, Hero hero) {
        // Deploy, undeploy and switch labels are fixed; charge and release labels change with the
        // day/night form.
        if (AC_DEPLOY.equals(action)) {
            return com.obletra.shatteredpixeldungeon.messages.Messages.get(this, "ac_deploy");
        } else if (AC_UNDEPLOY.equals(action)) {
            return com.obletra.shatteredpixeldungeon.messages.Messages.get(this, "ac_undeploy");
        } else if (AC_SWITCH_MODE.equals(action)) {
            return com.obletra.shatteredpixeldungeon.messages.Messages.get(this, "ac_switch_mode");
        } else if (AC_CHARGE.equals(action)) {
            return com.obletra.shatteredpixeldungeon.messages.Messages.get(this, isNightMode ? "ac_charge_night" : "ac_charge_day");
        } else if (AC_RELEASE.equals(action)) {
            return com.obletra.shatteredpixeldungeon.messages.Messages.get(this, isNightMode ? "ac_release_night" : "ac_release_day");
        }
        return super.actionName(action, hero);
    }
    
    @Override
    public void execute(Hero hero, String action) {
        if (action.equals(AC_DEPLOY)) {
            doDeploy(hero);
        } else if (action.equals(AC_UNDEPLOY)) {
            doUndeploy(hero);
        } else if (action.equals(AC_SWITCH_MODE)) {
            toggleForm(hero);
        } else if (action.equals(AC_CHARGE) || action.equals(AC_RELEASE) || action.equals(actionName(hero))) {
            curUser = hero;
            curItem = this;
            onSpecialAction(hero);
        } else {
            super.execute(hero, action);
        }
    }
    
    @Override
    public String defaultAction() {
        // Release if charged; otherwise charge if deployed or strong enough to fire undeployed;
        // otherwise deploy. Example: undeployed requirement 19, STR 17, not deployed gives
        // AC_DEPLOY.
        if (isEquipped(Dungeon.hero)) {
            if (isCharged(Dungeon.hero)) {
                return AC_RELEASE;
            }
            if (isDeployed(Dungeon.hero) || Dungeon.hero.STR() >= undeployedSTRReq(buffedLvl())) {
                return AC_CHARGE;
            }
            return AC_DEPLOY;
        }
        return super.defaultAction();
    }
    
    @Override
    public String actionName(Hero hero) {
        // With no hero there is no state to check, so the charge label for the current form is
        // used.
        if (hero == null) {
            return com.obletra.shatteredpixeldungeon.messages.Messages.get(this, isNightMode ? "ac_charge_night" : "ac_charge_day");
        }
        // Same order of checks as defaultAction, but gives localized labels instead of action
        // keys.
        if (isCharged(hero)) {
            return com.obletra.shatteredpixeldungeon.messages.Messages.get(this, isNightMode ? "ac_release_night" : "ac_release_day");
        }
        if (isDeployed(hero) || hero.STR() >= undeployedSTRReq(buffedLvl())) {
            return com.obletra.shatteredpixeldungeon.messages.Messages.get(this, isNightMode ? "ac_charge_night" : "ac_charge_day");
        }
        return com.obletra.shatteredpixeldungeon.messages.Messages.get(this, "ac_deploy");
    }
    
    @Override
    public String getOverlayText(Hero hero) {
        // Overlay is the form text plus a ready suffix when charged, a deployed suffix when
        // deployed, or else both requirements as " deployed/undeployed".
        String mode = com.obletra.shatteredpixeldungeon.messages.Messages.get(this, isNightMode ? "overlay_night" : "overlay_day");
        if (isCharged(hero)) {
            return mode + com.obletra.shatteredpixeldungeon.messages.Messages.get(this, "overlay_ready_suffix");
        }
        if (isDeployed(hero)) {
            return mode + com.obletra.shatteredpixeldungeon.messages.Messages.get(this, "overlay_deployed_suffix");
        }
        return mode + " " + deployedSTRReq(buffedLvl()) + "/" + undeployedSTRReq(buffedLvl());
    }
    
    /* ===== 行为逻辑 ===== */
    
    public void toggleForm(Hero hero) {
        // The form flips even with a null hero; only the busy state, animation, sound and log need
        // a hero.
        isNightMode = !isNightMode;
        if (hero != null) {
            hero.busy();
            hero.sprite.operate(hero.pos);
            Sample.INSTANCE.play(isNightMode ? "sounds/evoke.mp3" : "sounds/blast.mp3", 1, 1.25f);
            
            // 切换模式时输出日志
            if (isNightMode) {
                GLog.p(com.obletra.shatteredpixeldungeon.messages.Messages.get(this, "mode_night"));
            } else {
                GLog.p(com.obletra.shatteredpixeldungeon.messages.Messages.get(this, "mode_day"));
            }
        }
        // The UI is refreshed in every case because labels and the overlay depend on the form.
        ChargeBuff.updateWeaponBuffUI();
        updateQuickslot();
    }
    
    @Override
    public void onSpecialAction(Hero hero) {
        // Unlike the parent, a charged buff fires straight away with no new cell, because the
        // target was fixed when charging.
        if (hero == null) return;
        
        curUser = hero;
        curItem = this;
        
        ActiveLaserChargedBuff charged = hero.buff(ActiveLaserChargedBuff.class);
        if (charged != null) {
            charged.executeChargedAction(hero, null);
            ChargeBuff.updateWeaponBuffUI();
            updateQuickslot();
            return;
        }
        
        // Aim if deployed or STR meets the undeployed requirement; otherwise warn with current STR
        // and the deployed requirement, then deploy in place of aiming.
        if (isDeployed(hero) || hero.STR() >= undeployedSTRReq(buffedLvl())) {
            GameScene.selectCell(aimTargeter);
        } else {
            GLog.w(com.obletra.shatteredpixeldungeon.messages.Messages.get(this, "need_deploy",
                    hero.STR(), deployedSTRReq(buffedLvl())));
            // Deploying here spends a full turn instead of starting a charge.
            doDeploy(hero);
        }
    }
    
    /**
     * Records the deploy cell and this weapon on the DeployedBuff and costs one turn.
     */
    public void doDeploy(Hero hero) {
        if (hero == null) return;
        hero.busy();
        hero.sprite.operate(hero.pos);
        Sample.INSTANCE.play("sounds/click.mp3");
        CellEmitter.center(hero.pos).burst(Speck.factory(13), 6);
        
        DeployedBuff buff = Buff.affect(hero, DeployedBuff.class);
        buff.deployPos = hero.pos;
        buff.weapon    = this;
        
        hero.spendAndNext(1f);
        GLog.p(com.obletra.shatteredpixeldungeon.messages.Messages.get(this, "deployed", deployedSTRReq(buffedLvl())));
        ChargeBuff.updateWeaponBuffUI();
        updateQuickslot();
    }
    
    /**
     * Removes deployment and any pending charge (whose detach erases its effect), then costs half
     * a turn.
     */
    public void doUndeploy(Hero hero) {
        if (hero == null) return;
        DeployedBuff buff = hero.buff(DeployedBuff.class);
        if (buff != null) buff.detach();
        
        ActiveLaserChargedBuff charged = hero.buff(ActiveLaserChargedBuff.class);
        if (charged != null) charged.detach();
        
        hero.busy();
        hero.sprite.operate(hero.pos);
        Sample.INSTANCE.play("sounds/click.mp3");
        
        hero.spendAndNext(0.5f);
        GLog.i(com.obletra.shatteredpixeldungeon.messages.Messages.get(this, "undeployed"));
        ChargeBuff.updateWeaponBuffUI();
        updateQuickslot();
    }
    
    /**
     * The parent already handles the charged buff; this also removes deployment, and does so
     * whether or not unequipping succeeded.
     */
    @Override
    public boolean doUnequip(Hero hero, boolean collect, boolean single) {
        boolean res = super.doUnequip(hero, collect, single);
        if (hero != null) {
            DeployedBuff buff = hero.buff(DeployedBuff.class);
            if (buff != null) buff.detach();
            
            ActiveLaserChargedBuff charged = hero.buff(ActiveLaserChargedBuff.class);
            if (charged != null) charged.detach();
        }
        return res;
    }
    
    /* ===== 存档 ===== */
    
    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(NIGHT_MODE_KEY, isNightMode);
    }
    
    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        isNightMode = bundle.getBoolean(NIGHT_MODE_KEY);
    }
    
    /* ===== 信息面板 ===== */
    
    @Override
    public String statsInfo() {
        // Shows the laser range after augment, plus a day value scaled by 1.25 and rounded.
        // Example: level 0, no augment scaling: 18 to 65 shows day 23 to 81.
        int lvl       = buffedLvl();
        int lMin      = augment.damageFactor(laserMin(lvl));
        int lMax      = augment.damageFactor(laserMax(lvl));
        int dayMin    = Math.round(lMin * 1.25f);
        int dayMax    = Math.round(lMax * 1.25f);
        return com.obletra.shatteredpixeldungeon.messages.Messages.get(
                this, "stats_desc", dayMin, dayMax, lMin, lMax);
    }

    /* ===== 对峙剑士（Duelist）技能 ===== */
    
    @Override
    public String targetingPrompt() {
        return com.obletra.shatteredpixeldungeon.messages.Messages.get(this,
                isNightMode ? "duelist_prompt_night" : "duelist_prompt_day");
    }
    
    @Override
    protected void duelistAbility(Hero hero, Integer target) {
        // Null or self-targeted selections end the ability with nothing spent.
        if (target == null || target == hero.pos) return;
        
        // abilityWeapon stays set until the effect's callback clears it and calls
        // afterAbilityUsed.
        hero.belongings.abilityWeapon = this;
        beforeAbilityUsed(hero, null);
        hero.busy();
        
        ActiveLaserChargeEffect effect = new ActiveLaserChargeEffect(
                hero,
                this,
                target,
                new Callback() {
                    @Override
                    public void call() {
                        hero.sprite.idle();
                        hero.belongings.abilityWeapon = null;
                        afterAbilityUsed(hero);
                    }
                }
        );
        ((CharSprite)hero.sprite).parent.add(effect);
        // Fires at once with no charge buff and no charge turn.
        effect.fireNow();
    }
    
    @Override
    public String abilityInfo() {
        int lvl = buffedLvl();
        int lMin = augment.damageFactor(laserMin(lvl));
        int lMax = augment.damageFactor(laserMax(lvl));
        return com.obletra.shatteredpixeldungeon.messages.Messages.get(this, "ability_info", lMin, lMax);
    }
    
    @Override
    public String upgradeAbilityStat(int level) {
        // Formats "min-max" for the given level; before augment scaling, level 1 gives 22-73.
        return augment.damageFactor(laserMin(level)) + "-" + augment.damageFactor(laserMax(level));
    }
    
    /* ===== 内部 Buff：主动激光蓄力 ===== */
    
    public static class ActiveLaserChargedBuff extends ChargedBuff {
        /**
         * -1 means unset: act() skips the position check when heroPos is -1, and
         * executeChargedAction cannot rebuild an effect when targetCell is -1.
         */
        public int targetCell = -1;
        public int heroPos    = -1;
        /**
         * Not written to the bundle, so after loading it is null and executeChargedAction rebuilds
         * an effect from targetCell.
         */
        public ActiveLaserChargeEffect effect;
        
        private static final String TARGET_KEY = "target_cell";
        private static final String POS_KEY    = "hero_pos";
        
        @Override
        public void storeInBundle(Bundle bundle) {
            super.storeInBundle(bundle);
            bundle.put(TARGET_KEY, targetCell);
            bundle.put(POS_KEY, heroPos);
        }
        
        @Override
        public void restoreFromBundle(Bundle bundle) {
            super.restoreFromBundle(bundle);
            targetCell = bundle.getInt(TARGET_KEY);
            heroPos    = bundle.getInt(POS_KEY);
        }
        
        @Override
        public boolean act() {
            // Runs each tick; detaches if the owner is not a hero, the weapon is missing or
            // unequipped, or the hero has left heroPos. Otherwise it waits one more TICK.
            if (!(target instanceof Hero)) {
                detach();
                return true;
            }
            
            Hero hero = (Hero) target;
            ActiveLaser wep = (ActiveLaser) getWeapon();
            if (wep == null || !wep.isEquipped(hero)) {
                detach();
                return true;
            }
            
            if (heroPos != -1 && hero.pos != heroPos) {
                detach();
                GLog.w(com.obletra.shatteredpixeldungeon.messages.Messages.get(ActiveLaser.class, "moved_cancel"));
                return true;
            }
            
            spend(TICK);
            return true;
        }
        
        @Override
        public void executeChargedAction(Hero hero, Integer target) {
            // Fires the linked effect if it has not fired yet; otherwise builds a new one from the
            // stored cell and fires it.
            if (effect != null && !effect.isFired()) {
                effect.fireNow();
            } else if (targetCell != -1 && hero != null &&
                    getWeapon() instanceof ActiveLaser) {
                ActiveLaser wep = (ActiveLaser) getWeapon();
                ActiveLaserChargeEffect newEffect =
                        new ActiveLaserChargeEffect(hero, wep, targetCell, null);
                ((CharSprite)hero.sprite).parent.add(newEffect);
                newEffect.fireNow();
            }
            // Detaches in every case; the detach override then calls cancelAndErase on any effect
            // still linked.
            detach();
        }
        
        @Override
        public void detach() {
            super.detach();
            // The effect reference is cleared so a second detach does not touch the same effect
            // again.
            if (effect != null) {
                effect.cancelAndErase();
                effect = null;
            }
        }
    }
}
