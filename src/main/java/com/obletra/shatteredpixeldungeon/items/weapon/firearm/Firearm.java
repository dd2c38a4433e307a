/*
 * Implements the shared logic for guns, which are equippable weapons that hold a magazine of
 * Bullet items and an ammunition counter, along with six module slots. Most numbers, such as
 * capacity, spread, recoil, timing and damage, are routed through GameHooks so that listeners can
 * adjust them. Reloading goes through doLoad, which picks a Bullet and ends in finishReload.
 * Firing goes through doFire to the emitter cell selector and then to shootAt, which runs
 * extracted once or schedules a burst through executeBurst and fireBurstShot. Each real shot
 * raises recoil on the Overheating buff and uses up Aiming stacks against it. WndFirearmDetail
 * shows stats and swaps modules, and the bundle methods persist modules, counter, mode and
 * magazine.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Aiming;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Overheating;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.CompositeTagSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.CustomItemSlotDisplay;
import com.obletra.shatteredpixeldungeon.ui.ItemSlot;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.tweeners.Delayer;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Implements CustomItemTexture and CustomItemSlotDisplay, so guns supply their own sheet, film,
 * scale and quickslot colour. Subclasses can override getFirearmType, pelletsPerShot and
 * supportAuto to change the animation presets, how many bullets one trigger pull spends, and
 * whether burst mode is offered.
 */
public abstract class Firearm extends Weapon implements CustomItemTexture, CustomItemSlotDisplay {

    /**
     * The action ids are matched one by one in execute. AC_ALLFIRE does not shoot; it only toggles
     * isAuto through doallfire.
     */
    public static final String AC_FIRE = "FIRE";
    public static final String AC_LOAD = "LOAD";
    public static final String AC_WINDOW = "WINDOW";
    public static final String AC_ALLFIRE = "allfire";

    @Override
    public Object itemTexture() {
        // isFirearm32 switches the texture, film and sprite scale together, so these three
        // overrides must stay in step. The alternative sheet is drawn at half scale.
        return isFirearm32 ? "fpd/png/Firearm_32.png" : "fpd/png/itemsfire.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return isFirearm32 ? Firearms32.film : Firearms.film;
    }

    @Override
    public float itemSpriteScale() {
        return isFirearm32 ? 0.5f : 1f;
    }

    @Override
    public Integer slotStatusColor() {
        // The colour applies only while the hero has this gun equipped. The firable count is the
        // smaller of the counter and the magazine size, so ammunition 5 with 2 bullets in
        // bulletslot counts as 2 and gets the colour. Three or fewer rounds, including zero,
        // return the fixed colour, and null keeps the default slot display.
        if (Dungeon.hero != null && isEquipped(Dungeon.hero)) {
            int loadedCount = Math.min(ammunition, bulletslot.size());
            if (loadedCount <= 3) {
                return 0xE83C30;
            }
        }
        return null;
    }

    /**
     * When true, extracted fires bullets taken from the magazine. When false, extracted skips the
     * magazine entirely and plays fx followed by onFire.
     */
    public boolean loaded = true;

    @Override
    public int value() {
        int str = STRReq(0);
        int t = 2;
        if (str >= 17) {
            t = 5;
        } else if (str >= 15) {
            t = 4;
        } else if (str >= 13) {
            t = 3;
        }
        int price = t * 30;

        if (hasGoodEnchant()) {
            // The compound assignment converts the float product back to int, which truncates it.
            // For example, 90 becomes 135 and 150 becomes 225.
            price *= 1.5f;
        }

        if (cursedKnown && (cursed || hasCurseEnchant())) {
            price /= 2;
        }

        if (levelKnown && level() > 0) {
            price *= (level() + 1);
        }

        return Math.max(1, price);
    }
    /**
     * isAuto selects burst firing in shootAt, and it is restored from a save only when supportAuto
     * allows it. busyFiring is static, so it is shared by every gun. shootAt sets it, and it is
     * cleared when a single shot's callback or a whole burst completes.
     */
    public boolean isFirearm32 = false;
    public boolean isAuto = false;
    public static boolean busyFiring = false;

    /**
     * ammunitionMax is only the base capacity; callers read getAmmunitionMax so that hooks and
     * modules can change it. The counter ammunition is kept apart from bulletslot.size(), and
     * firing checks both.
     */
    public int ammunitionMax = 3;
    public int ammunition = 0;

    /**
     * setBullet is the bullet picked for the next reload. firetime is the base turn cost of a
     * single shot. spreadAngle is the resting spread. minSpreadAngle is the hook-adjusted floor
     * that narrowing by aiming respects. maxSpreadAngle limits how much recoil can pile up.
     * recoilAngle is the per-shot kick before halving. firemin and firemax give the level-0 ranged
     * damage range.
     */
    public Bullet setBullet = null;
    public float firetime = 0.5f;
    public float spreadAngle = 9f;
    public float minSpreadAngle = 25f;
    public float maxSpreadAngle = 90f;
    public float recoilAngle = 10f;
    public float decaySpeed = 10f;
    public int firemax = 4;
    public int firemin = 2;
    /**
     * Set from the front bullet of the magazine in doFire. Its min() and max() act as percentage
     * bonuses in getfiredamage and maxFireDamage, and null means no bonus.
     */
    public Bullet addDamage = null;

    /**
     * These are per-level growth factors, and the scaled amount is floored. For example,
     * fireMinGrowth 1.5 at level 3 adds floor(4.5) = 4, so a firemin of 2 gives a fireMin of 6.
     */
    public float fireMinGrowth = 1f;
    public float fireMaxGrowth = 1f;

    public int fireMin() {
        return firemin + (int) Math.floor(fireMinGrowth * level());
    }

    public int fireMax() {
        // The result is clamped to at least fireMin so that the damage range never inverts. For
        // example, firemin 2 with growth 2 and firemax 4 with growth 0.5 at level 6 gives min 14
        // and raw max 7, so fireMax returns 14.
        return Math.max(fireMin(), firemax + (int) Math.floor(fireMaxGrowth * level()));
    }

    // 含子弹伤害加成的最大值
    public int maxFireDamage() {
        // Applies only the max() percentage of addDamage. For example, a fireMax of 10 with a
        // bullet max of 25 gives 12.5, which Math.round turns into 13.
        int currentFireMax = fireMax();
        if (addDamage != null) {
            currentFireMax = Math.round(currentFireMax * (1f + addDamage.max() * 0.01f));
        }
        return currentFireMax;
    }

    /**
     * A null or empty reloadSound skips the sound in finishReload. A null fireSound makes
     * extracted fall back to a default sample before the sound hook runs.
     */
    public String fireSound = null;
    public String reloadSound = null;

    /** 枪械类型标签 — 决定开火和装弹动画的默认风格。
     *  子类可覆盖 {@link #getFirearmType()} 以使用独特风格。 */
    public enum FirearmType { PISTOL, RIFLE, SNIPER, SHOTGUN }

    /** 返回此枪的类型，默认 RIFLE。覆盖以指定风格。 */
    public FirearmType getFirearmType() { return FirearmType.RIFLE; }

    /** 返回开火动画风格预设 — 基于 {@link #getFirearmType()} */
    public com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle fireStyle() {
        // RIFLE has no case of its own and lands in the default, together with any type not
        // listed.
        switch (getFirearmType()) {
            case PISTOL:  return com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle.pistol();
            case SNIPER:  return com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle.sniper();
            case SHOTGUN: return com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle.shotgun();
            default:      return com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle.rifle();
        }
    }

    /** 返回装弹动画风格预设 — 基于 {@link #getFirearmType()} */
    public com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle reloadStyle() {
        // Only PISTOL and SHOTGUN get their own presets. RIFLE and SNIPER both fall to the clip
        // preset.
        switch (getFirearmType()) {
            case PISTOL:  return com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle.cylinder();
            case SHOTGUN: return com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle.shells();
            default:      return com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle.clip();
        }
    }

    /**
     * Passes the type's preset through a hook so that listeners can swap it. finishReload uses
     * this reload variant.
     */
    public com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle effectiveReloadStyle(Hero hero) {
        return com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks.triggerFirearmReloadStyle(
                hero, this, reloadStyle());
    }

    /**
     * extracted uses this fire variant for the shot effect, and executeBurst reads its
     * autoInterval to space out burst shots.
     */
    public com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle effectiveFireStyle(Hero hero) {
        return com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks.triggerFirearmFireStyle(
                hero, this, fireStyle());
    }

    {
        // defaultAction here is only a starting value; the defaultAction() override picks the
        // action from the current state on each call.
        levelKnown = true;
        bones = true;
        usesTargeting = true;
        defaultAction = AC_LOAD;
    }
    /**
     * Holds six positional slots. Index 0 takes Postfix, 1 OpticalSight, 2 Barrels, 3 Magazines, 4
     * Grips and 5 TacticalModules, matching getExpectedModuleClass. The constructor argument only
     * reserves capacity; the list is filled with nulls below.
     */
    public ArrayList<GunModule> modules = new ArrayList<>(6);

    /**
     * Set on each reload attempt that has a selected bullet, before switchBullet runs. It is true
     * when the counter was zero beforehand.
     */
    public boolean reloadedFromEmpty = false;

    @Override
    public ArrayList<String> actions(Hero hero) {
        // FIRE and ALLFIRE appear only while the gun is equipped, and ALLFIRE also requires
        // supportAuto. LOAD and WINDOW are added even for a gun lying in the backpack.
        ArrayList<String> actions = super.actions(hero);
        if (isEquipped(hero)) {
            actions.add(AC_FIRE);
            if (supportAuto()) {
                actions.add(AC_ALLFIRE);
            }
        }
        actions.add(AC_LOAD);
        actions.add(AC_WINDOW);
        return actions;
    }

    @Override
    public void execute(Hero hero, String action) {

        // The inherited actions run first. The ids differ, so at most one of the following
        // branches matches.
        super.execute(hero, action);
        if (AC_FIRE.equals(action)) {
            doFire();
        }
        if (AC_LOAD.equals(action)) {
            doLoad();
        }
        if (AC_WINDOW.equals(action)) {
            doWindow();
        }
        if (AC_ALLFIRE.equals(action)) {
            doallfire();
        }
    }
    /**
     * The magazine. Index 0 is the next round: extracted removes from the front, while clampAmmo
     * trims from the back.
     */
    public ArrayList<Bullet> bulletslot = new ArrayList<>();
    /**
     * Assigned the bullet being shot in extracted, or a fresh instance in createBullet.
     */
    Bullet newBullet = null;
    /**
     * A null target means the selection was cancelled, and nothing happens. Otherwise the mob at
     * the cell, if any, is recorded on the hero as the last firearm target, together with whether
     * it is in view, and its hit flag is reset before shootAt runs. A cell without a mob clears
     * that record.
     */
    public CellSelector.Listener emitter = new CellSelector.Listener() {
        @Override
        public void onSelect(Integer target) {
            if (target != null) {
                Char charAtCell = Actor.findChar(target);
                if (charAtCell instanceof com.obletra.shatteredpixeldungeon.actors.mobs.Mob) {
                    Dungeon.hero.setLastFirearmTargetEnemy((com.obletra.shatteredpixeldungeon.actors.mobs.Mob) charAtCell);
                    Dungeon.hero.lastFirearmTargetEnemyInFOV = Dungeon.level.heroFOV[target];
                    Dungeon.hero.lastFirearmTargetEnemyHit = false;
                } else {
                    Dungeon.hero.setLastFirearmTargetEnemy(null);
                }
                shootAt(target);
            }
        }

        @Override
        public String prompt() {
            return Messages.get(Firearm.class, "prompt");
        }
    };

    {
        // The null padding is needed because every access to modules uses get or set by slot
        // index. Without it the list would have size zero and index 0 would already throw.
        levelKnown = true;
        cursedKnown = true;

        for (int i = 0; i < 6; i++) {
            modules.add(null);
        }
    }

    public void doFire() {
        // A gun that is not equipped only prints a warning. Firing needs both a non-empty magazine
        // and a non-zero counter. In that case the front bullet is taken as addDamage before the
        // target prompt opens. Otherwise the action turns into a reload.
        if (!isEquipped(Dungeon.hero)) {
            GLog.w(Messages.get(Firearm.class, "equip_first"));
            return;
        }
        if (!bulletslot.isEmpty() && ammunition != 0) {

            addDamage = bulletslot.get(0);

            GameScene.selectCell(emitter);
        } else {
            doLoad();
        }
    }

    /** 获取有效的弹药容量 — 经过 hook 修改 */
    public int getAmmunitionMax() {
        // The window, the reload and clampAmmo all read capacity here, so a change made by a hook
        // shows up in each of them.
        return com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks
                .triggerFirearmMaxAmmo(Dungeon.hero, this, ammunitionMax);
    }

    public void doLoad() {
        int oldAmmo;

        // A hook that returns true has taken over the reload, and this method stops. The empty
        // branch simply goes on with the normal reload.
        if (!com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks
                .triggerFirearmReload(Dungeon.hero, this)) {

        } else {
            return;
        }

        ArrayList<Bullet> bullets = new ArrayList<>();
        // Every Bullet in the backpack is collected first. The set then counts distinct bullet
        // classes, so several stacks of one type still count as a single choice.
        for (Item item : Dungeon.hero.belongings.backpack) {
            if (item instanceof Bullet) {
                bullets.add((Bullet) item);
            }
        }

        // 去重：统计不同的子类数量
        java.util.HashSet<Class<? extends Bullet>> uniqueBulletTypes = new java.util.HashSet<>();
        for (Bullet b : bullets) {
            uniqueBulletTypes.add(b.getClass());
        }

        if (uniqueBulletTypes.isEmpty()) {
            GLog.w(Messages.get(Firearm.class, "no_ammo_in_pack"));
            return;
        }

        // With a single type, the first bullet found is used without a prompt. With several types,
        // chooseBullet lets the player pick, and its callback repeats the same steps. In both
        // paths success is judged by the counter rising. For example, ammo 1 and capacity 3 with
        // switchBullet returning 2 reaches 3 and calls finishReload(1), while a return of 0 prints
        // the ammo_full message.
        if (uniqueBulletTypes.size() == 1) {
            // 只有一种子弹，直接使用第一个（也是唯一的）子弹
            Bullet selected = bullets.get(0);
            getBullet(selected);
            if (setBullet != null) {
                oldAmmo = ammunition;
                reloadedFromEmpty = (oldAmmo == 0);
                // switchBullet is given the current count and the hook-adjusted capacity. The
                // value it returns is added to the counter.
                ammunition += setBullet.switchBullet(this, ammunition, getAmmunitionMax());
                if (ammunition > oldAmmo) {
                    finishReload(oldAmmo);
                } else {
                    GLog.w(Messages.get(Firearm.class, "ammo_full"));
                }
            }
        } else {
            // 多种子弹，由玩家选择
            chooseBullet(new Callback() {
                @Override
                public void call() {
                    if (setBullet != null) {
                        int oldAmmo = ammunition;
                        reloadedFromEmpty = (oldAmmo == 0);
                        ammunition += setBullet.switchBullet(Firearm.this, ammunition, getAmmunitionMax());
                        if (ammunition > oldAmmo) {
                            finishReload(oldAmmo);
                        } else {
                            GLog.w(Messages.get(Firearm.class, "ammo_full"));
                        }
                    }
                }
            });
        }
    }

    /**
     * Plays the reload sound, then shows the reload effect using the old count, new count and
     * capacity. It then spends the hooked reload time, starting from a base of 1 turn, and
     * refreshes the quickslot. The reloaded hook fires last, after the turn has been spent.
     */
    private void finishReload(int oldAmmo) {
        if (reloadSound != null && !reloadSound.isEmpty()) {
            com.watabou.noosa.audio.Sample.INSTANCE.play(reloadSound);
        }
        // 装弹视觉反馈 — 风格由 effectiveReloadStyle() 决定
        com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadFx.show(
                Dungeon.hero, effectiveReloadStyle(Dungeon.hero), oldAmmo, ammunition, getAmmunitionMax());
        float baseReloadTime = 1.0f;
        float reloadTime = com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks
                .triggerFirearmReloadSpeed(Dungeon.hero, this, baseReloadTime);
        Dungeon.hero.spendAndNext(reloadTime);
        updateQuickslot();
        com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks
                .triggerFirearmReloaded(Dungeon.hero, this);
    }

    public float getfiretime() {
        // The base firetime passes through the firing-speed hook. shootAt spends this value after
        // each single shot.
        return com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks
                .triggerFirearmFiringSpeed(Dungeon.hero, this, firetime);
    }

    // 连发模式开火时间更短（原 0.6 倍）
    public float getAutoFireTime() {
        // Burst fire starts from 0.6 of firetime, so 0.5 becomes 0.3. The hook is skipped when
        // there is no hero yet.
        float baseTime = firetime * 0.6f;
        if (Dungeon.hero != null) {
            return com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks
                    .triggerFirearmFiringSpeed(Dungeon.hero, this, baseTime);
        }
        return baseTime;
    }

    // 连发发射数，由连发开火时间换算，至少 2 发
    public int getAutoBurstCount() {
        // The count is floor(1 / autoTime). The time is clamped to at least 0.01, so the count is
        // at most 100. For example, 0.3 gives 3, while firetime 1.0 gives 0.6 and then 1, which
        // the minimum raises to 2.
        float autoTime = getAutoFireTime();
        // 每回合射速（受 Hook 影响）
        int count = (int) Math.floor(1f / Math.max(0.01f, autoTime));
        return Math.max(2, count);
    }

    /**
     * Only records the choice. The bullet stays in the backpack, and switchBullet decides what
     * happens to it.
     */
    public void getBullet(Bullet bullet) {
        setBullet = bullet;
    }

    /**
     * The min and max are scaled separately by the addDamage min() and max() percentages and
     * rounded. The max is lifted to at least the min, an inclusive roll is taken, and the result
     * passes through the bullet-damage hook. For example, a range of 3–8 with bonuses of 10 and 50
     * becomes round(3.3) = 3 and 12, so the roll falls in 3–12.
     */
    public int getfiredamage() {
        int fireMax = fireMax();
        int fireMin = fireMin();

        int getfiredamageMax = Math.round(fireMax * (1f + (addDamage != null ? addDamage.max() : 0) * 0.01f));
        int getfiredamageMin = Math.round(fireMin * (1f + (addDamage != null ? addDamage.min() : 0) * 0.01f));

        getfiredamageMax = Math.max(getfiredamageMin, getfiredamageMax);
        int baseDamage = Random.IntRange(getfiredamageMin, getfiredamageMax);
        // 触发子弹伤害 hook
        return com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks
                .triggerFirearmBulletDamage(Dungeon.hero, this, baseDamage);
    }

    @Override
    public int damageRoll(Char owner) {
        // 枪械近战攻击伤害 — 经过 hook 修改
        int baseMeleeDamage = super.damageRoll(owner);
        if (owner instanceof Hero) {
            return com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks
                    .triggerFirearmMeleeDamage((Hero) owner, this, baseMeleeDamage);
        }
        return baseMeleeDamage;
    }

    @Override
    public int STRReq() {
        // Hero 为空时直接返回基础值
        int baseReq = super.STRReq();
        if (Dungeon.hero != null) {
            return com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks
                    .triggerFirearmSTRReq(Dungeon.hero, this, baseReq);
        }
        return baseReq;
    }

    /**
     * 力量不足程度 — STRReq 超出英雄力量的差值，力量足够时为 0。
     */
    public int getEncumbrance() {
        // Returns the shortfall of the hero's strength against the hooked requirement. For
        // example, a requirement of 15 with 12 STR gives 3. A strong enough hero or a missing hero
        // gives 0.
        if (Dungeon.hero != null && STRReq() > Dungeon.hero.STR()) {
            return STRReq() - Dungeon.hero.STR();
        }
        return 0;
    }

    public float encumbranceSpeedFactor() {
        // The factor is 1.2 raised to the minus shortfall, floored at 0.5. A shortfall of 2 gives
        // about 0.694, and 4 gives 0.482, which is raised to 0.5.
        int n = getEncumbrance();
        if (n <= 0) return 1f;
        return Math.max(0.5f, (float) Math.pow(1.2, -n));
    }

    /** 力量不足时的衰减系数，每差 1 点减 25%，最低 0.25 */
    public float encumbranceDecayFactor() {
        // A shortfall of 2 gives 0.5. A shortfall of 3 gives 0.25, and anything larger stays at
        // 0.25.
        int n = getEncumbrance();
        if (n <= 0) return 1f;
        return Math.max(0.25f, 1f - 0.25f * n);
    }


    public float getEffectiveSpreadAngle() {
        // Each point of shortfall adds 6 degrees before the spread hook runs. The hooked result
        // may not fall below the smaller of the pre-hook spread and the hooked minimum. For
        // example, a spread of 30 with a minimum of 25 stops aiming at 25. A base of 9 with the
        // default minimum of 25 gives a floor of 9, so the hook can widen that spread but not
        // narrow it.
        float spread = spreadAngle;
        int diff = getEncumbrance();
        if (diff > 0) {
            spread += diff * 6.0f;
        }
        // Falls back to the hero when no shot has set curUser yet, for example when the window or
        // info shows the spread.
        Hero user = curUser != null ? curUser : Dungeon.hero;
        float aimed = com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks.triggerFirearmSpreadAngle(
                user, this, spread);
        // Aiming narrows the spread down to the gun's hook-adjusted minimum, never below it.
        float floor = Math.min(spread, com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks
                .triggerFirearmMinSpreadAngle(user, this, minSpreadAngle));
        return Math.max(aimed, floor);
    }

    public float getEffectiveRecoilAngle() {
        // Each point of shortfall adds 3.5 degrees. No hook runs here; extracted sends this value
        // through the recoil hook and then halves it.
        float recoil = recoilAngle;
        int diff = getEncumbrance();
        if (diff > 0) {
            recoil += diff * 3.5f;
        }
        return recoil;
    }

    public void chooseBullet(final Callback callback) {
        // Only Bullet items can be picked. The callback runs only for a non-null pick, so
        // cancelling leaves setBullet as it was and loads nothing.
        GameScene.selectItem(new WndBag.ItemSelector() {
            @Override
            public String textPrompt() {
                return Messages.get(Firearm.class, "bullet_prompt");
            }

            @Override
            public boolean itemSelectable(Item item) {
                return item instanceof Bullet;
            }

            @Override
            public void onSelect(Item item) {
                if (item != null) {
                    getBullet((Bullet) item);
                    if (callback != null) callback.call();
                }
            }
        });
    }

    /**
     * Surplus bullets come off the back of the magazine and return to the backpack, or drop at the
     * hero's cell when collect fails. The counter is then capped by both the capacity and the
     * magazine size. For example, capacity falling from 6 to 4 with six rounds loaded returns two
     * bullets and sets the counter to 4.
     */
    public void clampAmmo() {
        int max = getAmmunitionMax();
        while (bulletslot.size() > max) {
            Bullet b = bulletslot.remove(bulletslot.size() - 1);
            if (!b.collect()) {
                Dungeon.level.drop(b, Dungeon.hero.pos).sprite.drop();
            }
        }
        if (ammunition > max) ammunition = max;
        if (ammunition > bulletslot.size()) ammunition = bulletslot.size();
        updateQuickslot();
    }

    public void doWindow() {
        GameScene.show(new WndFirearmDetail());
    }

    /**
     * The whole layout is built in updateContent and rebuilt after every module change. Content
     * sits in contentGroup, and the three background blocks are kept in fields so that a rebuild
     * can remove the old ones.
     */
    class WndFirearmDetail extends Window {
        private Group contentGroup;
        private ColorBlock bgBorder;
        private ColorBlock bgMain;
        private ColorBlock bgBevelTop;

        public WndFirearmDetail() {
            super(0, 0, Chrome.get(Chrome.Type.BLANK));

            updateContent();
        }

        public void updateContent() {
            // The previous content is removed and destroyed first, so a rebuild after installing
            // or removing a module does not stack two layouts.
            if (contentGroup != null) {
                remove(contentGroup);
                contentGroup.destroy();
            }

            contentGroup = new Group();
            add(contentGroup);

            // 1. 宽度与边距规范
            final int camW = PixelScene.uiCamera.width;
            final boolean landscape = PixelScene.landscape();
            // In landscape the width is 80% of the UI camera clamped to 160–186; in portrait it is
            // the camera width minus 12 clamped to 130–148. For example, a landscape camera 250
            // wide gives 200, which becomes 186.
            final int winWidth = landscape
                    ? Math.min(186, Math.max(160, (int) (camW * 0.80f)))
                    : Math.min(148, Math.max(130, camW - 12));

            // Running vertical cursor. Each section adds its height plus a small gap, and the
            // final value sizes the window and backgrounds.
            float currentY = 0;

            // --- 头部标题栏 ---
            final float headerH = 18;
            ColorBlock headerBg = new ColorBlock(winWidth, headerH, 0xFF222933);
            headerBg.x = 0; headerBg.y = currentY; contentGroup.add(headerBg);
            ColorBlock headerAccent = new ColorBlock(3, headerH, 0xFF38BDF8);
            headerAccent.x = 0; headerAccent.y = currentY; contentGroup.add(headerAccent);
            ColorBlock headerBorder = new ColorBlock(winWidth, 0.8f, 0x33475569);
            headerBorder.x = 0; headerBorder.y = currentY + headerH; contentGroup.add(headerBorder);

            RenderedTextBlock title = PixelScene.renderTextBlock(Messages.get(Firearm.class, "wnd_title", Firearm.this.name()), 8);
            title.hardlight(0xFFF1F5F9);
            title.setPos(6, currentY + (headerH - title.height()) / 2f); contentGroup.add(title);

            // 关闭按钮 — ColorBlock 背景
            final float bs = 14;
            ColorBlock closeBg = new ColorBlock(bs, bs, 0xFF28303B);
            ColorBlock closeBorder = new ColorBlock(bs, 0.8f, 0x33475569);
            final RenderedTextBlock closeX = PixelScene.renderTextBlock("×", 8);
            closeX.hardlight(0xFFCBD5E1);
            // The button positions its ColorBlocks and label in layout, which setRect triggers.
            // Pressing recolours it and plays a click, releasing restores the idle colours, and a
            // click hides the window.
            Button closeBtn = new Button() {
                @Override protected void layout() {
                    super.layout();
                    closeBg.x = x; closeBg.y = y;
                    closeBorder.x = x; closeBorder.y = y;
                    closeX.setPos(x + (bs - closeX.width()) / 2f, y + (bs - closeX.height()) / 2f);
                }
                @Override protected void onPointerDown() {
                    super.onPointerDown();
                    closeBg.color(0xFF991B1B); closeX.hardlight(0xFFFFFFFF);
                    com.watabou.noosa.audio.Sample.INSTANCE.play("sounds/click.mp3");
                }
                @Override protected void onPointerUp() {
                    super.onPointerUp();
                    closeBg.color(0xFF28303B); closeX.hardlight(0xFFCBD5E1);
                }
                @Override protected void onClick() { super.onClick(); WndFirearmDetail.this.hide(); }
            };
            closeBtn.add(closeBg); closeBtn.add(closeBorder); closeBtn.add(closeX);
            closeBtn.setRect(winWidth - 16, currentY + 2, bs, bs); contentGroup.add(closeBtn);

            currentY += headerH + 3;

            // 2. 状态长条 — 横向数据条
            final int p = 4;
            final int innerWidth = winWidth - p * 2;
            final float benchH = 34;
            ColorBlock benchBg = new ColorBlock(innerWidth, benchH, 0xFF14181E);
            benchBg.x = p; benchBg.y = currentY; contentGroup.add(benchBg);
            ColorBlock benchBorder = new ColorBlock(innerWidth, 0.8f, 0x2A475569);
            benchBorder.x = p; benchBorder.y = currentY; contentGroup.add(benchBorder);

            // 武器精灵
            ItemSprite weaponSprite = new ItemSprite(Firearm.this);
            weaponSprite.scale.set(1.6f);
            weaponSprite.x = p + 3; weaponSprite.y = currentY + (benchH - 16 * weaponSprite.scale.y) / 2;
            PixelScene.align(weaponSprite); contentGroup.add(weaponSprite);

            // 3 排状态（弹药 / 散射+时间 / 模式+后坐）
            float statX = p + 34;
            float statY = currentY + 2;

            // 第1排：弹药 + 容量
            String stat1 = Messages.get(Firearm.class, "wnd_ammo", ammunition, getAmmunitionMax());
            RenderedTextBlock txt1 = PixelScene.renderTextBlock(stat1, 6);
            // The first line changes colour when the counter is zero, using the same counter the
            // fire checks use.
            txt1.hardlight(ammunition > 0 ? 0xFF38BDF8 : 0xFFEF4444);
            txt1.setPos(statX, statY); contentGroup.add(txt1);

            // 第2排：散射 + 射击间隔
            String stat2 = Messages.get(Firearm.class, "wnd_spread_time",
                    getEffectiveSpreadAngle(), getfiretime());
            RenderedTextBlock txt2 = PixelScene.renderTextBlock(stat2, 5);
            txt2.hardlight(0xFF94A3B8);
            txt2.setPos(statX, statY + 10); contentGroup.add(txt2);

            // 第3排：模式 + 后坐力
            String modeLabel = supportAuto()
                    ? (isAuto ? Messages.get(Firearm.class, "wnd_mode_auto", getAutoBurstCount()) : Messages.get(Firearm.class, "wnd_mode_semi"))
                    : Messages.get(Firearm.class, "wnd_mode_single");
            // This line shows the base recoilAngle field, not getEffectiveRecoilAngle.
            String stat3 = Messages.get(Firearm.class, "wnd_mode_recoil", modeLabel, recoilAngle);
            RenderedTextBlock txt3 = PixelScene.renderTextBlock(stat3, 5);
            txt3.hardlight(isAuto ? 0xFFFBBF24 : 0xFFCBD5E1);
            txt3.setPos(statX, statY + 19); contentGroup.add(txt3);

            currentY += benchH + 4;

            // 3. 六插槽模组网格 — 3×2 卡片布局
            final int[][] slotGrid = {{1, 3}, {2, 0}, {4, 5}};
            final float cardW = ((float)innerWidth - 3) / 2f;

            final float cardH = 22;
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 2; c++) {
                    int slotIndex = slotGrid[r][c];
                    float cardX = p + c * (cardW + 3);
                    float cardY = currentY + r * (cardH + 2.5f);
                    contentGroup.add(createModuleCard(cardX, cardY, cardW, cardH, slotIndex));
                }
            }
            // Three rows of 22 plus 2.5 gaps, with 2 extra, advance the cursor by 75.5.
            currentY += 3 * (cardH + 2.5f) + 2;



            // 4. 弹匣托盘
            final float trayH = 24;
            ColorBlock trayBg = new ColorBlock(innerWidth, trayH, 0xFF14181E);
            trayBg.x = p; trayBg.y = currentY; contentGroup.add(trayBg);
            ColorBlock trayBorder = new ColorBlock(innerWidth, 0.8f, 0x2A475569);
            trayBorder.x = p; trayBorder.y = currentY; contentGroup.add(trayBorder);

            RenderedTextBlock bulletTitle = PixelScene.renderTextBlock(Messages.get(Firearm.class, "wnd_mag_seq", bulletslot.size(), getAmmunitionMax()), 6);
            bulletTitle.hardlight(0xFFCBD5E1);
            bulletTitle.setPos(p + 3, currentY + 2); contentGroup.add(bulletTitle);

            if (bulletslot.isEmpty()) {
                RenderedTextBlock emptyTxt = PixelScene.renderTextBlock(Messages.get(Firearm.class, "wnd_mag_empty"), 5);
                emptyTxt.hardlight(0xFF94A3B8);
                emptyTxt.setPos(p + 3, currentY + 11.5f); contentGroup.add(emptyTxt);
                currentY += trayH + 2;
            } else {
                float bulletBaseX = p + 3;
                float bulletBaseY = currentY + 10;
                // The column count is the inner width divided by 12, clamped to 5–12. For example,
                // an inner width of 140 gives 11 columns. Fourteen bullets then fill (14 − 1) / 11
                // + 1 = 2 rows, and the tray grows from 24 to 12 + 2 × 11 = 34.
                int bCols = Math.min(12, Math.max(5, (int)(innerWidth / 12f)));
                float bScale = 0.55f;
                float bStepX = 11;
                float bStepY = 11;
                for (int i = 0; i < bulletslot.size(); i++) {
                    Bullet b = bulletslot.get(i);
                    ItemSprite bSprite = new ItemSprite(b);
                    bSprite.scale.set(bScale);
                    int br = i / bCols, bc = i % bCols;
                    bSprite.x = bulletBaseX + bc * bStepX;
                    bSprite.y = bulletBaseY + br * bStepY;
                    PixelScene.align(bSprite);
                    contentGroup.add(bSprite);
                }
                int totalBRows = (bulletslot.size() - 1) / bCols + 1;
                float bulletsH = Math.max(trayH, 12 + totalBRows * bStepY);
                trayBg.size(innerWidth, bulletsH);
                currentY += bulletsH + 2;
            }

            // 5. 更新窗口尺寸与背景
            final int totalWinH = (int)Math.ceil(currentY + 2);

            // 先更新普通背景
            if (bgBorder != null) remove(bgBorder); if (bgMain != null) remove(bgMain); if (bgBevelTop != null) remove(bgBevelTop);
            bgBorder = new ColorBlock(winWidth, totalWinH, 0xFF0E1217);
            bgBorder.x = 0; bgBorder.y = 0; addToBack(bgBorder);
            bgMain = new ColorBlock(winWidth - 2, totalWinH - 2, 0xFF181D24);
            bgMain.x = 1; bgMain.y = 1; addToBack(bgMain);
            bgBevelTop = new ColorBlock(winWidth - 2, 1, 0x2AFFFFFF);
            bgBevelTop.x = 1; bgBevelTop.y = 1; addToBack(bgBevelTop);

            resize(winWidth, totalWinH);
        }

        // ===== 卡片模块槽位 — ColorBlock 背景 =====
        private Component createModuleCard(final float x, final float y, final float w, final float h, final int index) {
            final ColorBlock cardBg = new ColorBlock(w, h, 0xFF1D222A);
            final ColorBlock cardBorder = new ColorBlock(w, 0.7f, 0x22475569);

            final ItemSlot slot = new ItemSlot();
            GunModule currentMod = modules.get(index);
            if (currentMod != null) {
                slot.item(currentMod);
            } else {
                slot.item(new WndBag.Placeholder(getPlaceholderImage(index), true));
            }

            final String catName = getSlotCategoryName(index);
            final RenderedTextBlock catText = PixelScene.renderTextBlock(catName, 5);
            catText.hardlight(0xFF94A3B8);

            String modNameStr = currentMod != null ? currentMod.name() : Messages.get(Firearm.class, "wnd_tap_install");
            final RenderedTextBlock nameText = PixelScene.renderTextBlock(modNameStr, 5);
            nameText.hardlight(currentMod != null ? 0xFFF1F5F9 : 0xFF64748B);
            nameText.maxWidth((int)(w - 24));

            final Button card = new Button() {
                @Override protected void layout() {
                    super.layout();
                    cardBg.x = this.x; cardBg.y = this.y;
                    cardBorder.x = this.x; cardBorder.y = this.y;
                    float iconS = 19;
                    slot.setRect(this.x + 1.5f, this.y + 1.5f, iconS, iconS);
                    catText.setPos(this.x + iconS + 3, this.y + 2);
                    nameText.setPos(this.x + iconS + 3, this.y + 10.5f);
                }
                @Override protected void onPointerDown() {
                    super.onPointerDown();
                    cardBg.color(0xFF2B3440);
                    com.watabou.noosa.audio.Sample.INSTANCE.play("sounds/click.mp3");
                }
                @Override protected void onPointerUp() {
                    super.onPointerUp();
                    cardBg.color(0xFF1D222A);
                }
                @Override protected void onClick() {
                    super.onClick();
                    handleSlotClick(index);
                }
            };

            card.add(cardBg); card.add(cardBorder);
            card.add(slot); card.add(catText); card.add(nameText);
            card.setRect(x, y, w, h);
            return card;
        }

        /**
         * A filled slot opens a remove, replace or cancel dialog, where option 0 removes, option 1
         * opens the selector and option 2 does nothing. An empty slot opens the selector directly.
         */
        private void handleSlotClick(final int index) {
            final GunModule currentMod = modules.get(index);
            if (currentMod != null) {
                GameScene.show(new WndOptions(
                        new ItemSprite(currentMod),
                        currentMod.name(),
                        currentMod.info(),
                        Messages.get(Firearm.class, "wnd_remove_mod"),
                        Messages.get(Firearm.class, "wnd_replace_mod"),
                        Messages.get(Firearm.class, "wnd_cancel")
                )
                {
                    @Override
                    protected void onSelect(int option) {
                        if (option == 0) {
                            unequipModule(index);
                        } else if (option == 1) {
                            openBackpackSelector(index);
                        }
                    }
                });
            } else {
                openBackpackSelector(index);
            }
        }

        /**
         * Unlinks the module's back-reference and empties the slot, then returns the module to the
         * backpack or drops it at the hero's cell. The hook listener cache is invalidated so the
         * module's effects stop. Ammo is clamped, since capacity may have shrunk. The change costs
         * one turn and clears Aiming, and the window is rebuilt.
         */
        private void unequipModule(final int index) {
            final GunModule module = modules.get(index);
            if (module != null) {
                module.parentFirearm = null;
                modules.set(index, null);
                if (!module.collect()) {
                    Dungeon.level.drop(module, Dungeon.hero.pos).sprite.drop();
                }
                com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks.invalidateListenerCache();
                clampAmmo();
                GLog.i(Messages.get(Firearm.class, "module_removed", module.name()));

                if (Dungeon.hero != null) {
                    Dungeon.hero.spendAndNext(1.0f);
                    Dungeon.hero.remove(Aiming.class);
                }

                updateContent();
            }
        }

        /**
         * Only items of the slot's expected class are selectable, and an out-of-range index allows
         * none. Compatibility is checked before anything changes, so a rejected module leaves the
         * slot untouched.
         */
        private void openBackpackSelector(final int index) {
            GameScene.selectItem(new WndBag.ItemSelector() {
                @Override
                public String textPrompt() {
                    return Messages.get(Firearm.class, "wnd_select_mod", getSlotCategoryName(index));
                }

                @Override
                public boolean itemSelectable(Item item) {
                    Class<?> expectedClass = getExpectedModuleClass(index);
                    return expectedClass != null && expectedClass.isInstance(item);
                }

                @Override
                public void onSelect(Item item) {
                    if (item instanceof GunModule) {
                        final GunModule newMod = (GunModule) item;

                        if (!newMod.isCompatibleWith(Firearm.this)) {
                            GLog.w(Messages.get(Firearm.class, "module_incompatible"));
                            return;
                        }

                        // The old module is unlinked and returned before the new one takes the
                        // slot. Both are never linked to this gun at the same time.
                        GunModule oldMod = modules.get(index);
                        if (oldMod != null) {
                            oldMod.parentFirearm = null;
                            if (!oldMod.collect()) {
                                Dungeon.level.drop(oldMod, Dungeon.hero.pos).sprite.drop();
                            }
                        }

                        // The module leaves the backpack before it is linked to this gun and
                        // stored in the slot. As with removal, the cache reset, ammo clamp, turn
                        // cost and Aiming removal follow.
                        newMod.detach(Dungeon.hero.belongings.backpack);
                        newMod.parentFirearm = Firearm.this;
                        modules.set(index, newMod);

                        com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks.invalidateListenerCache();
                        clampAmmo();
                        GLog.p(Messages.get(Firearm.class, "module_installed", newMod.name()));

                        if (Dungeon.hero != null) {
                            Dungeon.hero.spendAndNext(1.0f);
                            Dungeon.hero.remove(Aiming.class);
                        }

                        updateContent();
                    }
                }
            });
        }

        /**
         * Indices 0–5 map to message keys slot_0 to slot_5, and anything else maps to
         * slot_default.
         */
        private String getSlotCategoryName(int index) {
            if (index >= 0 && index <= 5) return Messages.get(Firearm.class, "slot_" + index);
            return Messages.get(Firearm.class, "slot_default");
        }

        private int getPlaceholderImage(int index) {
            switch (index) {
                case 0: return CompositeTagSpriteSheet.DEFAULT_POSTFIX;
                case 1: return CompositeTagSpriteSheet.DEFAULT_SCOPE;
                case 2: return CompositeTagSpriteSheet.DEFAULT_BARREL;
                case 3: return CompositeTagSpriteSheet.DEFAULT_MAGAZINE;
                case 4: return CompositeTagSpriteSheet.DEFAULT_GRIP;
                case 5: return CompositeTagSpriteSheet.DEFAULT_TACTICAL;
                default: return ItemSpriteSheet.SOMETHING;
            }
        }

        private Class<?> getExpectedModuleClass(int index) {
            switch (index) {
                case 0: return com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.Postfix.class;
                case 1: return com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.OpticalSight.class;
                case 2: return com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.Barrels.class;
                case 3: return com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.magazines.Magazines.class;
                case 4: return com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.Grips.class;
                case 5: return com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules.TacticalModules.class;
                default: return null;
            }
        }
    }

    /**
     * Flips the mode without checking supportAuto here. The action is only offered when
     * supportAuto is true, and a restore drops the flag otherwise.
     */
    public void doallfire() {
        isAuto = !isAuto;
    }

    public void onFire(Ballistica bolt) {
        // Used only by the unloaded path of extracted, after fx ends. It casts toward the bolt's
        // collision cell.
        cast(curUser, bolt.collisionPos);
    }

    @Override
    public String defaultAction() {
        if (Dungeon.hero != null && !isEquipped(Dungeon.hero)) {
            return AC_EQUIP;
        }
        usesTargeting = (ammunition > 0);
        return ammunition == 0 ? AC_LOAD : AC_FIRE;
    }

    public boolean usesTargeting() {
        return ammunition == 0;
    }

    /**
     * Draws a MagicMissile bolt from the user's sprite to the collision cell, and the callback
     * runs when it arrives. Only the unloaded path calls this.
     */
    public void fx(Ballistica bolt, Callback callback) {
        MagicMissile.boltFromChar(((CharSprite) curUser.sprite).parent,
                102,
                curUser.sprite,
                bolt.collisionPos,
                callback);
    }


    @Override
    public String status() {
        // The quickslot text is the counter alone, not the magazine size.
        return Integer.toString(ammunition);
    }


    /**
     * MODULES is read only for saves that have none of the module_0 to module_5 keys.
     */
    private static final String MODULES = "modules";

    private static final String AMMUNITION = "ammunition";
    private static final String ISAUTO = "isAuto";
    private static final String BULLETSLOT = "bulletslot";

    @Override
    public void storeInBundle(Bundle bundle) {
        // Each slot is written under its own module_i key, including empty slots, so slot
        // positions survive the round trip.
        super.storeInBundle(bundle);
        // 保存每个模组到单独的字段
        for (int i = 0; i < 6; i++) {
            bundle.put("module_" + i, modules.get(i));
        }
        bundle.put(AMMUNITION, ammunition);
        bundle.put(ISAUTO, isAuto);
        bundle.put(BULLETSLOT, bulletslot);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        // Any module_i key selects the per-slot format. Otherwise the old collection fills slots
        // in order, and entries past the sixth are ignored. Each restored module gets its
        // parentFirearm set back to this gun. isAuto is kept only when supportAuto is true, and
        // the magazine is replaced only when a saved collection exists.
        super.restoreFromBundle(bundle);
        // 从单独的字段恢复模组
        boolean hasNewFormat = bundle.contains("module_0") ||
                bundle.contains("module_1") ||
                bundle.contains("module_2") ||
                bundle.contains("module_3") ||
                bundle.contains("module_4") ||
                bundle.contains("module_5");

        if (hasNewFormat) {
            for (int i = 0; i < 6; i++) {
                GunModule mod = (GunModule) bundle.get("module_" + i);
                if (mod != null) {
                    mod.parentFirearm = this;
                }
                modules.set(i, mod);
            }
        } else {
            // 向后兼容：尝试从旧的 Collection 格式恢复
            Collection<Bundlable> savedModules = bundle.getCollection(MODULES);
            if (savedModules != null) {
                int index = 0;
                for (Bundlable module : savedModules) {
                    if (index < modules.size()) {
                        GunModule mod = (GunModule) module;
                        if (mod != null) {
                            mod.parentFirearm = this;
                        }
                        modules.set(index, mod);
                    }
                    index++;
                }
            }
        }
        ammunition = bundle.getInt(AMMUNITION);
        isAuto = bundle.getBoolean(ISAUTO) && supportAuto();
        Collection<Bundlable> savedBullets = bundle.getCollection(BULLETSLOT);
        if (savedBullets != null) {
            bulletslot.clear();
            for (Bundlable bullet : savedBullets) {
                bulletslot.add((Bullet) bullet);
            }
        }
    }

    @Override
    public Item identify(boolean byHero) {
        // After the inherited identification, each identified module and each identified bullet in
        // the magazine is marked as seen in the Catalog.
        Item result = super.identify(byHero);
        // 将已鉴定的模组与子弹记入图鉴
        if (modules != null) {
            for (GunModule mod : modules) {
                if (mod != null && mod.isIdentified()) {
                    Catalog.setSeen(mod.getClass());
                }
            }
        }
        if (bulletslot != null) {
            for (Bullet b : bulletslot) {
                if (b != null && b.isIdentified()) {
                    Catalog.setSeen(b.getClass());
                }
            }
        }
        return result;
    }

    /** 每次射击发射的弹丸数量 */
    public int pelletsPerShot() { return 1; }
    
    public boolean supportAuto() {
        return false;
    }

    /**
     * Instantiates the front bullet's class through its no-argument constructor and stores it in
     * newBullet. It throws if the magazine is empty or the class has no such constructor.
     */
    private void createBullet() throws Exception {
        // 按弹匣首发子弹的类型动态实例化
        Class<?> clazz = bulletslot.get(0).getClass();
        newBullet = (Bullet) clazz.getDeclaredConstructor().newInstance();
    }

    // 默认非冷膛
    public void extracted(Ballistica bShot, Firearm curFire, Callback callBack) {
        // The plain form treats the shot as not fired from a cold barrel, so recoil is not halved.
        extracted(bShot, curFire, false, callBack);
    }

    /**
     * Fires one trigger pull. Every exit path runs callBack once, and callers rely on that to
     * spend the turn and clear busyFiring.
     */
    public void extracted(Ballistica bShot, Firearm curFire, boolean coldBarrel, Callback callBack) {

        if (loaded) {
            // Even a shot with no rounds calls back, so the pending turn and the busy state still
            // resolve.
            if (bulletslot.isEmpty() || ammunition <= 0) {
                GLog.w(Messages.get(Firearm.class, "out_of_ammo"));
                if (callBack != null) callBack.call();
                return;
            }
            try {
                // 未设置开火音效时使用默认音效
                String defaultSound = curFire.fireSound != null ? curFire.fireSound : "sounds/atk_spiritbow.mp3";
                String sound = com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks.triggerFirearmSound(
                        curUser, curFire, defaultSound);
                // 射击音效降低音量并加入 ±10% 音调抖动
                if (sound != null && !sound.isEmpty()) {
                    float volume = Random.Float(0.85f, 1.0f) * 0.25f;
                    float pitch = Random.Float(0.9f, 1.1f);
                    com.watabou.noosa.audio.Sample.INSTANCE.play(sound, volume, pitch);
                }
                com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks.triggerFirearmMuzzleFlash(curUser, curFire);

                // 枪声传播范围 — 射击时惊动范围内未麻痹的怪物
                int noiseRange = 8;
                noiseRange = com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks
                        .triggerFirearmNoiseRange(curUser, curFire, noiseRange);
                if (noiseRange > 0 && curUser != null) {
                    for (com.obletra.shatteredpixeldungeon.actors.mobs.Mob mob : Dungeon.level.mobs) {
                        if (mob.isAlive() && mob.paralysed <= 0 &&
                                Dungeon.level.distance(curUser.pos, mob.pos) <= noiseRange) {
                            mob.beckon(curUser.pos);
                        }
                    }
                }

                // The pellet count is pelletsPerShot capped by the magazine size and the counter,
                // with a floor of 1. For example, 5 pellets with 3 bullets loaded and a counter of
                // 4 fires 3.
                int pelletsPerShot = curFire.pelletsPerShot();
                int pellets = Math.min(pelletsPerShot, Math.min(bulletslot.size(), ammunition));
                if (pellets <= 0) pellets = 1;
                final int totalPellets = pellets;
                // Each pellet reports through pelletCallback. Only the report that brings the
                // count to totalPellets calls callBack, so the caller finishes once per trigger
                // pull.
                final java.util.concurrent.atomic.AtomicInteger hitCount = new java.util.concurrent.atomic.AtomicInteger(0);
                Callback pelletCallback = new Callback() {
                    @Override
                    public void call() {
                        if (hitCount.incrementAndGet() == totalPellets) {
                            if (callBack != null) callBack.call();
                        }
                    }
                };
                // 开火特效 — 风格由 effectiveFireStyle 决定
                boolean fx = com.obletra.shatteredpixeldungeon.effects.skillfx.GunShotFx.begin(
                        curUser,
                        curFire.effectiveFireStyle(curUser),
                        fxAuto, fxIndex, fxLast);
                // GunShotFx.finish is in a finally block, so the effect opened by begin is closed
                // even if a shoot call throws.
                try {
                    for (int i = 0; i < pellets; i++) {
                        // Each pellet takes the current front of the magazine, is counted in the
                        // Catalog, and is shot along the same Ballistica.
                        Bullet pelletBullet = bulletslot.remove(0);
                        Catalog.countUse(pelletBullet.getClass());
                        newBullet = pelletBullet;
                        pelletBullet.shoot(this.curUser, bShot, pelletCallback);
                    }
                } finally {
                    if (fx) com.obletra.shatteredpixeldungeon.effects.skillfx.GunShotFx.finish();
                }

                if (curUser != null) {
                    Aiming aiming = curUser.buff(Aiming.class);
                    Overheating overheating = Buff.affect(curUser, Overheating.class);
                    // The recoil cap is the hooked maximum spread minus the base spread. The added
                    // recoil is half the hooked effective recoil, halved again on a cold barrel.
                    // For example, a recoil of 10 with no shortfall adds 5, or 2.5 when cold, and
                    // a max of 90 with a spread of 9 caps the total at 81.
                    float maxSpread = curFire.maxSpreadAngle;
                    // 触发最大散射角 hook
                    maxSpread = com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks
                            .triggerFirearmMaxSpreadAngle(curUser, curFire, maxSpread);
                    // 最大可累积后坐力 —— 不影响 base spreadAngle
                    float maxRecoilLimit = Math.max(0f, maxSpread - curFire.spreadAngle);

                    // 累加后坐力（取 hook 修正后的一半）
                    float actualRecoil = com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks
                            .triggerFirearmRecoilAngle(curUser, curFire, curFire.getEffectiveRecoilAngle()) / 2f;
                    if (coldBarrel) {
                        // 冷膛首发后坐力减半
                        actualRecoil *= 0.5f;
                    }
                    overheating.increaseRecoil(actualRecoil, maxRecoilLimit);

                    // 开火消耗瞄准蓄力，用于抵消后坐力
                    if (aiming != null) {
                        // 每层瞄准抵消的后坐力，等于 spreadAngle 的 10%
                        float aimReductionPerStack = curFire.spreadAngle * 0.1f;

                        // 单层抵消量大于 0.01 度时才进行抵消计算
                        if (aimReductionPerStack > 0.01f) {
                            float totalAimReduction = aimReductionPerStack * aiming.stacks;
                            float recoilVal = overheating.currentRecoil;

                            if (totalAimReduction >= recoilVal) {
                                // 瞄准提供的修正完全覆盖甚至超过了当前后坐力
                                overheating.currentRecoil = 0f;
                                overheating.detach();

                                // 消耗掉相互抵消的蓄力点
                                float remainingAim = totalAimReduction - recoilVal;
                                int newStacks = (int) Math.floor(remainingAim / aimReductionPerStack);
                                if (newStacks > 0) {
                                    aiming.stacks = newStacks;
                                } else {
                                    aiming.detach();
                                }
                            } else {
                                // 只能压制掉一部分后坐力，消耗掉全部的瞄准Buff
                                overheating.currentRecoil -= totalAimReduction;
                                aiming.detach();
                            }
                        } else {
                            // 单层抵消量过小，直接移除瞄准
                            aiming.detach();
                        }
                    }
                }

            } catch (Exception e) {
                // A failed shot is reported, and the callback still runs so the hero is not left
                // busy.
                Game.reportException(e);
                if (callBack != null) callBack.call();
            }
        } else {
            // The unloaded path spends no bullets. It plays the bolt and casts on arrival before
            // calling back.
            curFire.fx(bShot, () -> {
                curFire.onFire(bShot);
                if (callBack != null) callBack.call();
            });
        }
    }

    // 传给 GunShotFx.begin 的特效参数：是否连发、是否本轮最后一发、第几发
    private transient boolean fxAuto = false;
    private transient boolean fxLast = true;
    private transient int fxIndex = 0;

    public void shootAt(Integer target) {
        if (target != null) {
            // Every shot is attributed to the hero. Burst count is at least 2, so burst mode
            // aborts here only when the counter or the magazine is empty.
            curUser = Dungeon.hero;
            if (isAuto && Math.min(getAutoBurstCount(), Math.min(ammunition, bulletslot.size())) <= 0) {
                GLog.w(Messages.get(Firearm.class, "out_of_ammo"));
                return;
            }
            curUser.busy();
            // 标记正在开火，射击完成后清除
            busyFiring = true;

            // 冷膛检测 — 后坐力接近 0 时视为冷膛，后坐力减半
            Overheating existing = curUser.buff(Overheating.class);
            // A barrel counts as cold when there is no Overheating buff or its recoil is 0.01 or
            // less. The value is computed once, so every shot of a burst uses the same result.
            final boolean coldBarrel = existing == null || existing.currentRecoil <= 0.01f;

            if (isAuto) {
                // 连发模式：使用 executeBurst 内部 delayer 间隔发射，保证间隔视觉可见
                int maxBurst = getAutoBurstCount();
                int totalShots = Math.min(maxBurst, Math.min(ammunition, bulletslot.size()));
                executeBurst(target, totalShots, 0, coldBarrel);
            } else {
                // 单发模式
                int b_shootpars = Ballistica.MAGIC_BOLT;  // STOP_CHARS | STOP_SOLID
                if (curUser != null && com.obletra.shatteredpixeldungeon.items.traits.Trait.hasTrait(
                        curUser, com.obletra.shatteredpixeldungeon.items.traits.GunKataTrait.class)
                        && com.obletra.shatteredpixeldungeon.items.traits.GunKataTrait.isInteractableCell(target)) {
                    // STOP_TARGET is added to the Ballistica flags only for heroes with GunKataTrait who
                    // aim at a cell GunKataTrait treats as interactable.
                    b_shootpars |= Ballistica.STOP_TARGET;
                }
                Ballistica bShot = new Ballistica(curUser.pos, target, b_shootpars);

                fxAuto = false;
                fxIndex = 0;
                fxLast = true;
                // The completion callback marks the last action as a firearm action, clears
                // busyFiring and spends getfiretime. settingLastActionWasFirearm is true only
                // during the spendAndNext call.
                extracted(bShot, this, coldBarrel, new Callback() {
                    @Override
                    public void call() {
                        curUser.settingLastActionWasFirearm = true;
                        curUser.lastActionWasFirearm = true;
                        busyFiring = false;
                        curUser.spendAndNext(getfiretime());
                        curUser.settingLastActionWasFirearm = false;
                    }
                });
            }
        }
    }

    /**
     * 连发模式发射序列。
     * 首发立即射出，后续每发通过添加到英雄精灵父节点上的 Delayer 按 interval 间隔发射；
     * 全部射击回调完成后 spendAndNext(1)。
     * 每发在原目标为空或已死亡时会在附近重新选取目标，与单发逻辑保持一致。
     */
    private void executeBurst(int originalTarget, int totalShots, int shotIndex, boolean coldBarrel) {
        float interval = Math.max(0.02f, effectiveFireStyle(curUser).autoInterval);
        // landed 统计已完成的射击数
        final int[] landed = {0};
        final boolean[] finished = {false};
        final Callback onLanded = () -> {
            landed[0]++;
            if (landed[0] >= totalShots && !finished[0]) {
                finished[0] = true;
                busyFiring = false;
                curUser.settingLastActionWasFirearm = true;
                curUser.lastActionWasFirearm = true;
                curUser.spendAndNext(1f);
                curUser.settingLastActionWasFirearm = false;
            }
        };

        // With no shots, landed starts at −1 so that the single call raises it to 0, which already
        // meets totalShots and finishes at once.
        if (totalShots <= 0) {
            landed[0] = -1; // 回调后 landed 为 0，立即走完成路径
            onLanded.call();
            return;
        }

        for (int i = shotIndex; i < totalShots; i++) {
            final int idx = i;
            if (i == shotIndex) {
                // 第一发走正常即时路径
                fireBurstShot(originalTarget, idx, totalShots, coldBarrel, onLanded);
            } else {
                // 后续每发通过英雄精灵父节点上的 Delayer 延迟，保证间隔可见
                if (Dungeon.hero.sprite == null || ((CharSprite) Dungeon.hero.sprite).parent == null) {
                    fireBurstShot(originalTarget, idx, totalShots, coldBarrel, onLanded);
                } else {
                    // Shot i is delayed by (i − shotIndex) × interval. For example, an interval of
                    // 0.08 fires three shots at 0, 0.08 and 0.16. Without a sprite parent to hold
                    // the Delayer, the shot fires immediately.
                    Delayer d = new Delayer((i - shotIndex) * interval);
                    d.listener = t -> fireBurstShot(originalTarget, idx, totalShots, coldBarrel, onLanded);
                    ((CharSprite) Dungeon.hero.sprite).parent.add(d);
                }
            }
        }
        // shotIndex 之前的射击视为已完成
        for (int x = 0; x < shotIndex; x++) {
            onLanded.call();
        }
    }

    /**
     * Any early exit still calls onLanded. The burst needs totalShots reports to finish, so
     * skipping one would leave the hero busy.
     */
    private void fireBurstShot(int originalTarget, int shotIndex, int totalShots,
                                boolean coldBarrel, Callback onLanded) {
        // 每发独立检查状态 — 弹药耗尽或使用者死亡时直接计为完成
        if (ammunition <= 0 || bulletslot.isEmpty() || curUser == null || !curUser.isAlive()) {
            onLanded.call();
            return;
        }

        // 原目标格不可交互且目标为空或已死亡时，重新选取附近目标
        int currentAim = originalTarget;
        // Retargeting applies only when the aimed cell is not interactable and holds no living
        // character. If findRetargetCell finds nothing, the original cell is kept.
        if (!com.obletra.shatteredpixeldungeon.items.traits.GunKataTrait.isInteractableCell(originalTarget)) {
            Char targetChar = Actor.findChar(originalTarget);
            if (targetChar == null || !targetChar.isAlive()) {
                int retarget = findRetargetCell(originalTarget);
                if (retarget != -1) currentAim = retarget;
            }
        }

        int b_shootpars = Ballistica.MAGIC_BOLT;
        if (com.obletra.shatteredpixeldungeon.items.traits.Trait.hasTrait(
                curUser, com.obletra.shatteredpixeldungeon.items.traits.GunKataTrait.class)
                && com.obletra.shatteredpixeldungeon.items.traits.GunKataTrait.isInteractableCell(currentAim)) {
            b_shootpars |= Ballistica.STOP_TARGET;
        }
        Ballistica bShot = new Ballistica(curUser.pos, currentAim, b_shootpars);

        fxAuto = true;
        fxIndex = shotIndex;
        // 本轮最后一发或弹药即将耗尽
        boolean isLastShotOfBurst = (shotIndex + 1 >= totalShots) || (ammunition <= 1);
        fxLast = isLastShotOfBurst;
        extracted(bShot, Firearm.this, coldBarrel, onLanded);
    }

    /** 寻找原目标格 3 格内、英雄视野中最近的存活怪物，没有则返回 -1 */
    private int findRetargetCell(int originalCell) {
        if (Dungeon.level == null || curUser == null) return -1;
        com.obletra.shatteredpixeldungeon.actors.mobs.Mob nearestMob = null;
        int nearestDist = Integer.MAX_VALUE;
        for (com.obletra.shatteredpixeldungeon.actors.mobs.Mob mob : Dungeon.level.mobs) {
            if (mob == null || !mob.isAlive()) continue;
            if (!Dungeon.level.heroFOV[mob.pos]) continue;
            int d = Dungeon.level.distance(originalCell, mob.pos);
            if (d <= 3 && d < nearestDist) {
                nearestDist = d;
                nearestMob = mob;
            }
        }
        return nearestMob != null ? nearestMob.pos : -1;
    }

    @Override
    public boolean doUnequip(Hero hero, boolean collect, boolean single) {
        boolean result = super.doUnequip(hero, collect, single);
        if (result && Dungeon.hero == hero && !isEquipped(hero)) {
            // 取消正在进行的选格
            GameScene.cancel();
        }
        return result;
    }

    @Override
    public String info() {
        // 1. 获取基础描述文本
        String info = super.info();

        // 2. 由 0 级力量需求换算伪品阶：(STRReq(0) - 8) / 2，至少为 1
        int pseudoTier = Math.max(1, (STRReq(0) - 8) / 2);
        String tierStr = com.obletra.shatteredpixeldungeon.items.Item.tierName(pseudoTier);
        // 3. 根据物品鉴定状态 (levelKnown) 输出不同信息
        if (levelKnown) {
            info += "\n\n" + Messages.get(Firearm.class, "stats_known", tierStr, augment.damageFactor(min()), augment.damageFactor(max()), fireMin(), fireMax(), STRReq());
            if (Dungeon.hero != null) {
                if (STRReq() > Dungeon.hero.STR()) {
                    info += " " + Messages.get(Firearm.class, "too_heavy_gun",
                            Math.round((1f - encumbranceDecayFactor()) * 100),
                            Math.round((1f - encumbranceSpeedFactor()) * 100));
                } else {
                    if (Dungeon.hero.STR() > STRReq()) info += " " + Messages.get(Weapon.class, "excess_str", Dungeon.hero.STR() - STRReq());
                }
            }
        } else {
            // 4. 对未鉴定物品输出由品阶推算出的模糊描述
            info += "\n\n" + Messages.get(Firearm.class, "stats_unknown", tierStr);
            if (Dungeon.hero != null && STRReq(0) > Dungeon.hero.STR()) {
                info += " " + Messages.get(Firearm.class, "probably_too_heavy");
            }
        }

        // The gun stats line uses the hooked fire time and capacity but the base spreadAngle and
        // recoilAngle fields, each formatted to one decimal place.
        info += "\n\n" + Messages.get(Firearm.class, "gun_stats", String.format("%.1f", getfiretime()), getAmmunitionMax(), String.format("%.1f", spreadAngle), String.format("%.1f", recoilAngle));

        // 显示强化方向文本
        switch (augment) {
            case SPEED:
                info += " " + Messages.get(Weapon.class, "faster");
                break;
            case DAMAGE:
                info += " " + Messages.get(Weapon.class, "stronger");
                break;
            case NONE:
        }

        // A curse enchantment is described only once curses are known. Non-curse enchantments are
        // always described.
        if (enchantment != null && (cursedKnown || !enchantment.curse())) {
            info += "\n\n" + Messages.capitalize(Messages.get(Weapon.class, "enchanted", enchantment.name()));
            info += " " + enchantment.desc();
        }

        if (cursed && isEquipped(Dungeon.hero)) {
            info += "\n\n" + Messages.get(Weapon.class, "cursed_worn");
        } else if (cursedKnown && cursed) {
            info += "\n\n" + Messages.get(Weapon.class, "cursed");
        } else if (!isIdentified() && cursedKnown) {
            if (enchantment != null && enchantment.curse()) {
                info += "\n\n" + Messages.get(Weapon.class, "weak_cursed");
            } else {
                info += "\n\n" + Messages.get(Weapon.class, "not_cursed");
            }
        }

        return info;
    }

    @Override
    public Item random() {
        // Out of 9 equally likely rolls, 6 give level 0, 2 give level 1 and 1 gives level 2.
        int n = 0;
        int r = Random.Int(9);
        if (r < 6) n = 0;
        else if (r < 8) n = 1;
        else n = 2;

        level(n);
        // Curse and enchant rolls use a pushed generator seeded from the main one, so the main
        // sequence advances by a single Long whatever happens inside. With both multipliers at 1,
        // a roll below 0.30 curses the gun, a roll of 0.90 or more enchants it, and anything in
        // between leaves it plain.
        Random.pushGenerator(Random.Long());
        float effectRoll = Random.Float();
        if (effectRoll < 0.30f * com.obletra.shatteredpixeldungeon.items.trinkets.ParchmentScrap.curseChanceMultiplier()) {
            enchant(com.obletra.shatteredpixeldungeon.items.weapon.Weapon.Enchantment.randomCurse());
            cursed = true;
        } else if (effectRoll >= 1f - 0.10f * com.obletra.shatteredpixeldungeon.items.trinkets.ParchmentScrap.enchantChanceMultiplier()) {
            enchant();
        }
        Random.popGenerator();
        return this;
    }

}
