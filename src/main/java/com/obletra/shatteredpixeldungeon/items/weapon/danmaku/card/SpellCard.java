/*
 * Defines the shared base for spell cards, which are stackable items that each contribute a
 * SpellAction to a cast and describe how their shot looks and behaves. The base draws the card
 * from the danmaku sprite sheet, supplies default damage and range values, and offers no-op or
 * default hooks for launch styling, splitting, shot count, hit effects and hook conditions such as
 * evaluateCondition, which returns null unless overridden. It saves the installed element and the
 * cooldown in the bundle, and uses both, together with level, to decide which stacks can merge.
 * Each card is sorted by concrete class into hook, effector or plain danmaku, and that sorting
 * also decides whether it can be upgraded.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.HookTrigger;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.DanmakuSpriteSheet;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

public abstract class SpellCard extends Item implements Elements, DamageType, CustomItemTexture {

    /**
     * getDamageType reports this value, and updateDamageType does nothing here, so it stays
     * "BLUNT_TYPE" unless a subclass or outside code changes it.
     */
    public String currentDamageType = "BLUNT_TYPE";
    /**
     * The cooldown is saved with the card, appended to danmakuDesc when above zero, and must match
     * for two stacks to merge.
     */
    public int cooldown = 0;

    // 卡牌的元素属性
    public ElementalInfusionStone.ElementType element;
    /**
     * These bundle keys are written in storeInBundle and read back in restoreFromBundle, so
     * renaming them stops older saves from restoring element and cooldown.
     */
    private static final String ELEMENT_KEY = "danmaku_element";
    private static final String COOLDOWN_KEY = "danmaku_cooldown";

    // 使用 DanmakuSpriteSheet 纹理（basic_danmaku_projectiles.png）及其切图坐标 / 像素微调
    @Override
    public Object itemTexture() {
        // This texture pairs with DanmakuSpriteSheet.film below, and the frame is picked by
        // image().
        return "fpd/png/basic_danmaku_projectiles.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return DanmakuSpriteSheet.film;
    }

    @Override
    public float itemDrawOffsetX() {
        // The draw offsets are looked up per frame from the current image(), so each sprite gets
        // its own pixel nudge.
        return DanmakuSpriteSheet.offsetX(image());
    }

    @Override
    public float itemDrawOffsetY() {
        return DanmakuSpriteSheet.offsetY(image());
    }

    /**
     * Setting stackable lets identical cards share a slot, while isSimilar narrows which ones
     * count as identical.
     */
    public SpellCard() {
        this.stackable = true;
        this.levelKnown = true; // 显示等级
        this.cursedKnown = true;

        // 弹幕卡默认无元素（纯物理）
        this.element = null;
    }

    // 基础属性：子类可覆盖
    public int minDamage(){ return 1; }
    public int maxDamage(){ return 6; }
    /**
     * The roll is a uniform pick between minDamage and maxDamage inclusive, which is 1 to 6 by
     * default, and subclasses that raise maxDamage widen it automatically.
     */
    public int rollDamage() { return Random.IntRange(minDamage(), maxDamage()); }
    public int range(){ return 3; }

    @Override
    public String getDamageType() { return currentDamageType; }
    public void updateDamageType(Char defender) {}

    @Override
    public boolean isUpgradable() {
        // 钩子和引导物不可升级
        if (!isHook() && !isEffector()) {
            // Only plain danmaku cards defer to Item's upgrade rule, while hook and effector cards
            // are never upgradable.
            return super.isUpgradable();
        }
        return false;
    }

    // 弹道属性：子类覆盖以指定发射时的弹道外观
    public int previewColor(){ return 0xFFDE78; }
    /**
     * The projectile frame sits 15 past the card's own frame, so StarSpellCard with image 0 fires
     * frame 15.
     */
    public int projectileImage(){ return image + 15; }
    public boolean rotateProjectile(){ return false; }

    // 弹幕发射相关
    public void prepareLaunch() {}
    public void styleProjectile(DanmakuProjectile projectile) {
        // The trail is on by default, and subclasses such as StarSpellCard switch it off after
        // calling or replacing this method.
        projectile.trail = true;
    }

    // 弹道视觉风格：子类覆盖以区分卡牌的弹幕外观
    public DanmakuShotStyle shotStyle() {
        return DanmakuShotStyle.BASIC;
    }

    // 大型弹幕标记（可覆盖，用于描述文本）
    public boolean isBigShot() { return false; }

    // ★ 散射/分裂支持：子类可覆盖以实现散射弹道
    public double[] getSplitAngles(SpellCard hookCard) {
        // A null return means the shot does not split, and any non-null array gives one child
        // direction per angle.
        return null;
    }
    public float splitChildScale() { return 1.0f; }
    /**
     * This is derived by probing getSplitAngles with a null hook card, so it is true for
     * StarburstEffectorCard's eight angles and false for the default null.
     */
    public boolean splitHitsOrigin() { return getSplitAngles(null) != null; }

    public int rollShotCount() {
        return 1;  // 子类可覆盖以实现多连发等效果
    }

    // 命中效果：子类覆盖以实现特殊效果
    public void onHit(Char attacker, Char defender, int damage) {}
    public void onProjectileEnd(Char attacker, int collisionCell, int damage) {}

    // 描述统一模板
    protected String danmakuDesc(String turns, int range, String effectText) {
        // The stats line takes min/max damage, the caller's turn text and the range, and the
        // effect line follows it after a blank line.
        String desc = Messages.get(SpellCard.class, "stats", minDamage(), maxDamage(), turns, range)
                + "\n\n"
                + Messages.get(SpellCard.class, "effect", effectText);
        // The optional tags are appended in a fixed order, big shot before cooldown, each
        // separated by a blank line.
        if (isBigShot()) {
            desc += "\n\n" + Messages.get(SpellCard.class, "big_shot_tag");
        }
        if (cooldown > 0) {
            desc += "\n\n" + Messages.get(SpellCard.class, "cooldown_tag", cooldown);
        }
        return desc;
    }

    // 模块描述：引导物描述只显示功能文本，不显示伤害属性行
    protected String moduleDesc(String effectText) {
        // Modules skip the stats line and the tags, so only the effect text is shown.
        return Messages.get(SpellCard.class, "effect", effectText);
    }

    // 便捷：取本地化文本（key 不带前缀）
    protected String txt(String key, Object... args) {
        // Because the lookup is keyed on this, each subclass resolves its own keys such as
        // "effect" or "crit".
        return Messages.get(this, key, args);
    }

    // --- 钩子卡分类 ---
    // 钩子触发类型与条件

    public HookTrigger hookTrigger() { return HookTrigger.END; }
    /**
     * A null return gives no hook-specific angles, and the default trigger above is END.
     */
    public double[] hookAngles() { return null; }

    // evaluateCondition：返回值 0~1 表示完成度百分比
    public Float evaluateCondition(CastContext ctx, int totalTraveled, int maxRange, boolean hitWall) { return null; }

    // 钩子参数类型枚举
    public enum HookParameterType {
        /**
         * NONE is the default from getHookParameterType, and FIXED cards also report a display
         * string and a 0 to 1 threshold through the two methods below.
         */
        NONE,
        FIXED,
        ADJUSTABLE
    }

    // 钩子参数系统
    public HookParameterType getHookParameterType() { return HookParameterType.NONE; }

    // FIXED型钩子：返回固定参数值的显示文本
    public String getHookFixedValueDisplay() { return ""; }

    // FIXED型钩子：返回固定参数值（0~1）
    public float getHookFixedThreshold() { return 0f; }

    // 元素属性：返回卡牌元素（PHYSICAL_ELEMENT 表示纯物理/无元素）
    @Override
    public String getElement() {
        // The installed element's string is returned, and "PHYSICAL_ELEMENT" is returned when no
        // element is installed.
        if (element != null) {
            return element.elementStr;
        }
        return "PHYSICAL_ELEMENT";
    }

    // 获取卡牌发光效果（染色）
    @Override
    public ItemSprite.Glowing glowing() {
        if (element != null) {
            // An installed element tints the sprite in that element's color, and otherwise Item's
            // glow is used.
            return new ItemSprite.Glowing(element.color, 1.5f);
        }
        return super.glowing();
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        if (element != null) {
            // The element is saved by enum name only when it is set, so an unset element leaves
            // the key absent.
            bundle.put(ELEMENT_KEY, element.name());
        }
        bundle.put(COOLDOWN_KEY, cooldown);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // The cooldown is always read back, because storeInBundle always writes it.
        cooldown = bundle.getInt(COOLDOWN_KEY);
        // When the key is absent, element keeps the null set by the constructor.
        if (bundle.contains(ELEMENT_KEY)) {
            try {
                element = ElementalInfusionStone.ElementType.valueOf(bundle.getString(ELEMENT_KEY));
            } catch (Exception e) {
                // A stored name that no longer matches any ElementType makes valueOf throw, and
                // the card is then restored as physical.
                element = null;
            }
        }
    }

    @Override
    public boolean isSimilar(Item item) {
        // Two cards merge only if Item's check passes and element, level and cooldown are all
        // equal, so a card on cooldown will not join a ready stack.
        if (item instanceof SpellCard) {
            SpellCard other = (SpellCard) item;
            // 元素、等级与冷却都一致才能合并堆叠
            return super.isSimilar(item)
                    && this.element == other.element
                    && this.level() == other.level()
                    && this.cooldown == other.cooldown;
        }
        return false;
    }

    /**
     * Each concrete card must supply the action that changes the CastContext when the card is used
     * in a cast.
     */
    public abstract SpellAction getAction();

    // === 类型系统助手方法 ===

    public boolean isDanmaku() {
        // Anything not listed as a hook or an effector counts as a plain danmaku card.
        return !isHook() && !isEffector();
    }

    public boolean isHook() {
        // Hooks are recognized by exact membership in these seven classes, so a new hook class
        // must be added here or it will be treated as danmaku and become upgradable.
        return this instanceof TailHookCard
                || this instanceof HalfTrackHookCard
                || this instanceof StartHookCard
                || this instanceof BoundaryHookCard
                || this instanceof OddStepHookCard
                || this instanceof EvenStepHookCard
                || this instanceof EchoBounceHookCard;
    }

    public boolean isEffector() {
        // Effectors are recognized by membership in these ten classes, and the same rule applies:
        // a class left out is treated as danmaku.
        return this instanceof FanEffectorCard
                || this instanceof ClockwiseRightAngleEffectorCard
                || this instanceof CCWRightAngleEffectorCard
                || this instanceof UTurnEffectorCard
                || this instanceof StarburstEffectorCard
                || this instanceof SpecularRefractionEffectorCard
                || this instanceof PhasingPassEffectorCard
                || this instanceof JumpEffectorCard
                || this instanceof ConditionEffectorCard
                || this instanceof ContainerEffectorCard;
    }

    // 判断是否需要参数
    public boolean needsParameter() { return false; }

}
