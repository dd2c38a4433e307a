/*
 * Models passive hero abilities as items that are never upgraded, dropped or given actions, and
 * draws them from a separate traits texture sheet. The static helpers manage the hero's
 * belongings.traits list. addTrait rejects a second instance of the same exact class, records the
 * class in the catalog and runs onTraitAdded, while removeTrait and clearTraits run
 * onTraitRemoved. Each add, remove or clear, and each real change of the active flag, invalidates
 * the GameHooks listener cache so hook listeners follow the current set. Innate traits come from
 * the hero class, and random offers come from ALL_TRAIT_CLASSES minus those already held.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestModeBridge;
import com.obletra.shatteredpixeldungeon.effects.TraitPopup;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TraitsSpriteSheet;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 特质系统的基类
 * 
 * 特质是一种固定的、不可升级的特殊能力，挂在英雄身上，而非装备上。
 */
public abstract class Trait extends Item implements CustomItemTexture {

    /**
     * Saved under trait_active. hasTrait and the static pop treat an inactive trait as absent, but
     * getTrait still returns it.
     */
    protected boolean active = true;

    public Trait() {
        unique = true;
        levelKnown = true;
        cursedKnown = true;
        bones = false;
        image = ItemSpriteSheet.ARTIFACT_HOLDER;
        // Starts far in the past so the first popThrottled call always shows. At time 0 the gap is
        // 1000, which is not under 1.
        lastPopTime = -1000;
    }

    /**
     * Texture and film come from the traits sheet, and image() picks the frame through icon(), so
     * the ARTIFACT_HOLDER image set in the constructor is not what this override returns.
     */
    @Override
    public Object itemTexture() { return "fpd/png/traits.png"; }

    @Override
    public TextureFilm itemFilm() { return TraitsSpriteSheet.getFilm(); }

    @Override
    public int image() { return icon(); }

    @Override
    public boolean isUpgradable() { return false; }

    @Override
    public boolean isIdentified() { return true; }

    public boolean isActive() { return active; }

    /**
     * 切换特质的激活状态。
     * <p>
     * 激活状态变化后通过 {@link GameHooks#invalidateListenerCache()} 失效英雄
     * hook 监听器缓存，使被禁用/启用的特质的 hook 立即失效或重新生效。
     * </p>
     */
    public void setActive(boolean active) {
        // Setting the same value again skips the cache invalidation.
        if (this.active != active) {
            this.active = active;
            GameHooks.invalidateListenerCache();
        }
    }

    // ========== 特质显示相关 ==========

    public int icon() { return 0; }

    /** 是否为出生自带的固有特质。 */
    public boolean innate() { return false; }

    /**
     * 根据英雄职业授予其【固有】特质。
     * <p>
     * 幂等：同一类型（{@link #innateFor(HeroClass)}每次返回新实例）的特质不会重复添加。
     * </p>
     */
    public static void grantInnate(Hero hero) {
        // A null hero or class grants nothing. Because addTrait rejects an exact class already
        // held, a repeat call adds nothing new.
        if (hero == null || hero.heroClass == null) return;
        for (Trait t : innateFor(hero.heroClass)) {
            addTrait(hero, t);
        }
    }

    /**
     * 返回指定职业的固有特质列表（每次新实例）。
     */
    public static ArrayList<Trait> innateFor(HeroClass cls) {
        ArrayList<Trait> list = new ArrayList<>();
        if (cls == null) return list;
        // Classes without a case get an empty list; ROGUE and EI_V each receive two traits.
        switch (cls) {
            case WARRIOR:
                list.add(new PotentStrengthTrait());
                break;
            case MAGE:
                list.add(new SwiftChargeTrait());
                break;
            case ROGUE:
                list.add(new KeenSearchTrait());
                list.add(new FogStalkerTrait());
                break;
            case HUNTRESS:
                list.add(new TallGrassTrait());
                break;
            case DUELIST:
                list.add(new WeaponArtsTrait());
                break;
            case EI_V:
                list.add(new DivinityTrait());
                list.add(new DustManipulationTrait());
                break;
            default:
                break;
        }
        return list;
    }

    /** 上次飘窗显示时间戳（秒），用于 popThrottled 节流 */
    private transient float lastPopTime;

    /**
     * 在英雄头顶上方飘出本特质的图标。
     * <p>
     * 固有特质等自动生效、无直接 UI 提示的能力，可在其效果实际触发时调用本方法，
     * 让玩家察觉「被动在起作用」。本方法不检查特质是否持有/激活——调用方应在判定
     * 特质效果生效后再调用。
     * </p>
     *
     * @param hero 持有本特质的英雄（取其 sprite 定位飘窗；hero 或 sprite 为 null 时静默忽略）
     */
    public void pop(Hero hero) {
        if (hero == null || hero.sprite == null) return;
        // The unthrottled pop always shows and stamps the time, so a later popThrottled call
        // measures its one-second window from here.
        lastPopTime = Actor.now();
        TraitPopup.show(hero.sprite, icon());
    }

    /**
     * 节流版 pop：若本特质在 1 秒内已飘过图标，则跳过本次显示。
     * <p>
     * 用于高频被动触发场景（每步移动、每次普攻、子弹命中等），避免无意义地频繁 spawn 飘窗。
     * 阈值基于 Actor.now()（游戏时间，单位秒）。
     * </p>
     */
    public void popThrottled(Hero hero) {
        // 在 1 秒游戏时间内已 pop 过，则跳过（>= 判断防 lastPopTime 晚于当前时间时永久跳过）
        if (Actor.now() - lastPopTime < 1 && Actor.now() >= lastPopTime) return;
        // Reached when at least one second has passed or the stamp lies in the future. With the
        // last pop at 10.0, a call at 10.5 is skipped and a call at 11.0 shows. A stamp of 50 with
        // the time at 3 also shows.
        pop(hero);
    }

    /**
     * 若英雄持有指定特质则在其头顶飘出该特质的图标提示。
     * <p>
     * 行为：未持有或未激活时静默忽略；否则飘出。
     * </p>
     *
     * @param hero 持有本特质的英雄
     * @param traitClass 特质类
     */
    public static void pop(Hero hero, Class<? extends Trait> traitClass) {
        // Unlike the instance pop, this checks both ownership and the active flag.
        Trait t = getTrait(hero, traitClass);
        if (t != null && t.isActive()) {
            t.pop(hero);
        }
    }

    /**
     * Returns a fresh empty list without calling super, so no inventory actions are offered.
     */
    @Override
    public ArrayList<String> actions(Hero hero) { return new ArrayList<>(); }

    @Override
    public boolean collect(Bag container) {
        // The Bag argument is ignored; the trait goes into the current hero's trait list. The call
        // returns false when there is no hero or the same class is already held.
        if (Dungeon.hero != null) return addTrait(Dungeon.hero, this);
        return false;
    }

    /**
     * Left empty so a trait can never leave the hero this way.
     */
    @Override
    public void doDrop(Hero hero) { /* 不可丢弃 */ }

    @Override
    public String desc() {
        String baseDesc = traitDesc();
        // An inactive trait appends the localized disabled suffix after a blank line.
        if (!active) {
            baseDesc += "\n\n" + Messages.get(Trait.class, "disabled_suffix");
        }
        return baseDesc;
    }

    /**
     * 获取特质详细描述
     * 子类应重写此方法提供详细描述文本
     */
    public String traitDesc() {
        return Messages.get(this, "desc");
    }

    /** 特质摘要文本（用于图鉴列表的短描述）。 */
    public String summary() {
        // 仅当翻译值存在且非占位符时才采用，否则回退到 traitDesc 首行
        String s = Messages.get(this, "summary");
        // A missing summary falls back to the description's first line. For "Line A\nLine B" the
        // result is "Line A". A description starting with a newline (nl == 0) is returned whole,
        // and a null description gives "".
        if (s == null || s.isEmpty() || s.equals("!!!NO TEXT FOUND!!!")) {
            String d = traitDesc();
            if (d == null) return "";
            int nl = d.indexOf('\n');
            return nl > 0 ? d.substring(0, nl) : d;
        }
        return s;
    }

    // ========== Bundle 存储 ==========

    private static final String ACTIVE = "trait_active";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        // Written after Item's own fields, under a key specific to traits.
        bundle.put(ACTIVE, active);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // When the key is missing, active keeps its default of true, so such bundles load the
        // trait as active.
        if (bundle.contains(ACTIVE)) {
            active = bundle.getBoolean(ACTIVE);
        }
    }
    
    // ========== 静态工具方法 ==========

    /**
     * 检查英雄是否拥有指定类型的特质且处于激活状态
     * 
     * @param hero 英雄
     * @param traitClass 特质类
     * @return 如果拥有且激活，返回true
     */
    public static boolean hasTrait(Hero hero, Class<? extends Trait> traitClass) {
        // An inactive trait yields false here even though getTrait would find it.
        Trait trait = getTrait(hero, traitClass);
        return trait != null && trait.isActive();
    }
    
    /**
     * 获取英雄拥有的特定类型特质
     * 
     * @param hero 英雄
     * @param traitClass 特质类
     * @return 特质实例，如果不存在返回null
     */
    @SuppressWarnings("unchecked")
    public static <T extends Trait> T getTrait(Hero hero, Class<T> traitClass) {
        // Any missing link in hero, belongings or the list gives null rather than throwing.
        if (hero == null || hero.belongings == null || hero.belongings.traits == null) return null;
        
        for (Trait trait : hero.belongings.traits) {
            // isInstance lets a subclass instance match a query for its parent, and the first
            // match in list order wins. addTrait compares exact classes, so a parent and a
            // subclass can both be held.
            if (traitClass.isInstance(trait)) {
                return (T) trait;
            }
        }
        return null;
    }
    
    /**
     * 获取英雄的所有特质列表
     * 
     * @param hero 英雄
     * @return 特质列表
     */
    public static ArrayList<Trait> getHeroTraits(Hero hero) {
        if (hero == null || hero.belongings == null || hero.belongings.traits == null) 
            return new ArrayList<>();
        // Returns the hero's own list, not a copy. The empty list returned when it is absent is
        // detached from the hero.
        return hero.belongings.traits;
    }

    /**
     * 特质加入英雄时的回调钩子：子类可重写以在获得特质时执行一次性副作用。
     * <p>
     * 在 {@link #addTrait(Hero, Trait)} 中、特质已加入列表且图鉴记录后调用。
     * 重复添加同类型特质时不会被调用。
     * </p>
     */
    public void onTraitAdded(Hero hero) { }

    /**
     * 特质移除后的回调钩子：子类可重写以在失去特质时做清理。
     * <p>
     * 在 {@link #removeTrait(Hero, Class)} 中、特质已从列表移除后调用。
     * 典型用途：清理通过 {@link #onTraitAdded(Hero)} 施加的 Buff。
     * </p>
     */
    public void onTraitRemoved(Hero hero) { }

    /**
     * 为英雄添加一个特质
     *
     * @param hero 英雄
     * @param trait 要添加的特质实例
     * @return 如果添加成功返回true，如果已存在同类型特质返回false
     */
    public static boolean addTrait(Hero hero, Trait trait) {
        if (hero == null || hero.belongings == null || trait == null) return false;

        // The list is created lazily on the first add.
        if (hero.belongings.traits == null) {
            hero.belongings.traits = new ArrayList<>();
        }

        for (Trait t : hero.belongings.traits) {
            // Only an identical runtime class counts as a duplicate, and the new instance is then
            // discarded without any callbacks.
            if (t.getClass().equals(trait.getClass())) return false;
        }

        // Order matters: the cache is invalidated and the catalog updated before onTraitAdded
        // runs, so the callback already sees the trait in the list.
        hero.belongings.traits.add(trait);
        // 特质增加/减少会触发对英雄 hook 监听器列表变化
        GameHooks.invalidateListenerCache();
        // 测试模式不记录图鉴
        if (!TestModeBridge.hasTestBag(hero)) {
            // Catalog entries are skipped while the hero carries the test-mode bag.
            Catalog.setSeen(trait.getClass());
        }
        // 获得特质时的一次性副作用
        trait.onTraitAdded(hero);
        return true;
    }

    /**
     * 移除英雄特质
     *
     * @param hero 英雄
     * @param traitClass 要移除的特质类
     * @return 如果移除成功返回true
     */
    public static boolean removeTrait(Hero hero, Class<? extends Trait> traitClass) {
        if (hero == null || hero.belongings == null || hero.belongings.traits == null)
            return false;

        for (int i = 0; i < hero.belongings.traits.size(); i++) {
            Trait trait = hero.belongings.traits.get(i);
            if (traitClass.isInstance(trait)) {
                // Removes only the first match by index and returns at once, so the loop never
                // continues over a changed list. The callback then runs after removal.
                hero.belongings.traits.remove(i);
                GameHooks.invalidateListenerCache();
                // 失去特质时的清理（如由 onTraitAdded 施加的 Buff）
                trait.onTraitRemoved(hero);
                return true;
            }
        }

        return false;
    }

    /**
     * 清空英雄所有特质
     */
    public static void clearTraits(Hero hero) {
        if (hero == null || hero.belongings == null || hero.belongings.traits == null) return;
        // 失去特质时的清理
        for (Trait t : hero.belongings.traits) t.onTraitRemoved(hero);
        // Callbacks ran above while every trait was still in the list, unlike removeTrait where
        // the trait is already gone when onTraitRemoved runs.
        hero.belongings.traits.clear();
        GameHooks.invalidateListenerCache();
    }

    // ========== 随机特质获得 ==========

    /**
     * 全局特质注册表。{@link #getAvailableRandomTraits} 会自动过滤已拥有者。
     */
    public static final Class<? extends Trait>[] ALL_TRAIT_CLASSES = new Class[] {
        SpellshiftTrait.class,
        SeaOdeTrait.class,
        WallRunnerTrait.class,
        GunKataTrait.class,
        MissMaryTrait.class,
        CatsPawTrait.class,
        BondEnergyTrait.class,
        ThrowingMasterTrait.class,
        ParryMasterTrait.class,
        IncorporealTrait.class,
        AgilityTrait.class,
        RefractionShieldTrait.class,
        QuicksandTrait.class,
        EchoTrait.class,
        ElementalistTrait.class,
        ElementalBladeTrait.class,
        StandFirmTrait.class,
        RobustTrait.class,
        ForesightCounterTrait.class,
        InterceptionThrustTrait.class,
        WallBastionTrait.class,
        BlindspotAssassinTrait.class,
        FinishingShotTrait.class,
        DeftBowstringTrait.class,
        PointBlankShotTrait.class,
        SpellCorrectionTrait.class,
        ArcaneFocusTrait.class,
        OverflowingOverloadTrait.class,
        InstantSpellbladeTrait.class,
        CovertCastingTrait.class,
        MagicPenetrationTrait.class,
        EnergySiphonTrait.class,
        BloodfireBurstTrait.class,
        BonebreakCrashTrait.class,
        SilentEnduranceTrait.class,
        VengefulPressureTrait.class,
        PincerResonanceTrait.class,
        SoulcoreScapegoatTrait.class,
        AllOutRallyTrait.class,
        PsionicNourishmentTrait.class,
        AfterimageDuplicationTrait.class,
    };

    /**
     * 获取英雄尚未拥有的随机特质（最多指定数量）。
     *
     * @param hero 持有者
     * @param count 需要抽取的数量
     * @return 可随机提供的特质实例列表
     */
    public static ArrayList<Trait> getAvailableRandomTraits(Hero hero, int count) {
        ArrayList<Class<? extends Trait>> candidates = new ArrayList<>();
        // Any held trait is excluded, active or not, using the same isInstance match as getTrait.
        for (Class<? extends Trait> cls : ALL_TRAIT_CLASSES) {
            // Owned traits are skipped whether active or not, since addTrait would reject them.
            if (getTrait(hero, cls) == null) {
                candidates.add(cls);
            }
        }
        // Shuffling and then taking the first n gives distinct classes. With 5 unowned classes, a
        // count of 3 yields 3 and a count of 8 yields 5, while a count of zero or less yields
        // none.
        Collections.shuffle(candidates);
        int n = Math.min(count, candidates.size());
        ArrayList<Trait> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Trait t = Reflection.newInstance(candidates.get(i));
            // A null instance is skipped, so the result can be shorter than n.
            if (t != null) result.add(t);
        }
        return result;
    }
}
