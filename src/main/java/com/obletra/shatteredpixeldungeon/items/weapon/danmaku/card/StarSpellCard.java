/*
 * Defines the star shot, a danmaku card whose damage can crit and whose element is re-rolled
 * before each launch. rollDamage doubles the roll with a level-scaled chance and records the
 * outcome in lastRollCrit, which onHit later reads to show a crit marker. prepareLaunch picks a
 * random tempElement, which then colors the projectile, stands in as the element when none is
 * installed, and, if an element is installed, drives a half-damage secondary hit. Higher levels
 * raise the crit chance, the maximum damage and the odds of firing extra shots.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Random;

public class StarSpellCard extends SpellCard {

    {
        image = 0;
    }

    // 星弹特殊属性 - 暴击系统
    private transient boolean lastRollCrit = false;  // 标记最后一次伤害roll是否暴击

    // 全能弹：每次使用时随机选择的临时元素，影响命中弹幕颜色
    public transient ElementalInfusionStone.ElementType tempElement = null;

    @Override
    public String desc() {
        // At level 1 this gives (0.3 + 0.1) × 100, which truncates to 40. The multi-shot text key
        // stops at "shots_3", so all levels above 3 share it.
        int critChance = (int)((0.3f + level() * 0.1f) * 100);
        String multiShot = txt("shots_" + Math.min(level(), 3));
        return danmakuDesc("0.25", 3, txt("effect", critChance, multiShot));
    }

    @Override
    public int maxDamage() {
        // Level 2 raises the range to 1 to 8.
        return 6 + level();
    }

    @Override
    public int rollDamage() {
        int dmg = Random.IntRange(minDamage(), maxDamage());
        lastRollCrit = false;

        // 30%基础暴击率，每级+10%
        float critChance = 0.3f + level() * 0.1f;
        // At level 2 the chance is 0.5, so a roll of 7 becomes 14 about half the time. From level
        // 7 the chance reaches 1.0 and every roll crits.
        if (Random.Float() < critChance) {
            dmg *= 2;
            // onHit reads this flag, so it reflects only the most recent rollDamage call.
            lastRollCrit = true;
        }
        return dmg;
    }

    @Override
    public DanmakuShotStyle shotStyle() {
        return DanmakuShotStyle.STAR;
    }

    @Override
    public int range() { return 3; }

    @Override
    public void prepareLaunch() {
        // 每次发射前随机选择临时元素（用于命中后元素转化）
        rollTempElement();
    }

    @Override
    public void styleProjectile(DanmakuProjectile projectile) {
        // 弹幕颜色通过 elementColor 映射：使用临时元素颜色
        if (tempElement != null) projectile.elementColor = tempElement.color;
        // 星弹发射星星粒子，关闭普通拖尾
        projectile.emitStars = true;
        projectile.trail = false;
    }

    @Override
    public int rollShotCount() {
        // At level 0 or below only one shot is fired.
        int lvl = level();
        float roll = Random.Float();
        if (lvl <= 0) {
            return 1;
        } else if (lvl == 1) {
            return roll < 0.10f ? 2 : 1;
        } else if (lvl == 2) {
            // At level 2 the outcomes are 5% three shots, 15% two shots and 80% one shot.
            if (roll < 0.05f) return 3;
            if (roll < 0.20f) return 2;
            return 1;
        } else {
            // Every level from 3 up uses these odds: 11% three shots, 22% two shots and 67% one
            // shot.
            if (roll < 0.11f) return 3;
            if (roll < 0.33f) return 2;
            return 1;
        }
    }

    /** 每次发射前为全能弹随机选择临时元素 */
    public void rollTempElement() {
        ElementalInfusionStone.ElementType[] types = ElementalInfusionStone.ElementType.values();
        // Each ElementType is equally likely, and the pick persists until the next prepareLaunch.
        tempElement = types[Random.Int(types.length)];
    }

    @Override
    public String getElement() {
        // 优先使用安装在物品上的元素，否则使用临时元素，都没有则为物理
        if (element == null && tempElement != null) {
            // An installed element takes priority, so tempElement only shows through on a card
            // with no element.
            return tempElement.elementStr;
        }
        return super.getElement();
    }

    @Override
    public void onHit(Char attacker, Char defender, int damage) {
        // 全能弹：暴击效果 — 绿色暴击提示
        if (lastRollCrit) {
            // The crit marker depends on the flag from the last rollDamage, not on the damage
            // value passed in.
            defender.sprite.showStatus(0x00FF00, Messages.get(StarSpellCard.class, "crit"));
        }

        // 全能弹：元素转化 — 50%伤害以临时元素造成二次伤害
        if (element != null && tempElement != null) {
            // The secondary hit is half the damage rounded down, with a minimum of 1, so 7 gives 3
            // and 1 gives 1.
            int secondaryDmg = Math.max(1, damage / 2);
            // This throwaway source reports the temporary element, so the defender treats the
            // extra hit as that element rather than the card's installed one.
            Elements secondarySource = new Elements() {
                @Override public String getElement() { return tempElement.elementStr; }
            };
            defender.damage(secondaryDmg, secondarySource);
            defender.sprite.showStatus(0xFF0000, Messages.get(StarSpellCard.class, "convert"));
        }
    }

    @Override
    public SpellAction getAction() {
        // The action only lengthens the cast, which matches the "0.25" turn text in desc.
        return new SpellAction() {
            @Override
            public void execute(CastContext ctx) {
                // 时间延迟+0.25s
                ctx.totalDelay += 0.25f;
            }
        };
    }
}
