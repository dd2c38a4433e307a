/*
 * While equipped, each hit the hero lands on an enemy-aligned character adds gold equal to the HP
 * removed. Gold statistics and the gold badge check update at the same moment. Each hit shows a
 * floating number and particles right away. The log line is batched in pendingLogGold and written
 * by flushLog at the hero's next action or when the trinket is detached. pendingLogGold is
 * transient, so an unflushed total is not saved.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.LeftMonocleFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** 被动：英雄对敌人造成伤害时获得等量金币。日志聚合到每英雄回合后一条 GLog；伤害瞬间仍飘一个小浮字 + 一次粒子，保持即时反馈。 */
public class LeftMonocle extends StaticTrinket implements CombatHook, WorldAndDropHook {
    public LeftMonocle() { image = 8; }

    @Override public void activate(Char ch) {}
    @Override public String desc() { return Messages.get(this, "desc"); }

    /** 计算：本次伤害值应得到多少 gold。 */
    public static int goldFor(Char enemy, int removed) {
        if (enemy == null || removed <= 0) return 0;
        // Allies and neutral characters give nothing; for example, a 7-damage hit on an enemy
        // yields 7 gold.
        if (enemy.alignment != Char.Alignment.ENEMY) return 0;
        return removed;
    }

    /** 聚合到英雄下个回合 GLog.i；逐 hit 仅飘浮字 + 一次粒子，不刷日志。 */
    private transient int pendingLogGold = 0;

    @Override
    public void onHeroRemovedHP(Hero hero, Char enemy, int removed) {
        if (!isEquipped(hero)) return;
        int gain = goldFor(enemy, removed);
        if (gain <= 0) return;
        Dungeon.gold += gain;
        Statistics.goldCollected += gain;
        Badges.validateGoldCollected();
        pendingLogGold += gain;

        // 即时反馈：飘浮文字（与本次 hit 同时显示）+ 粒子。
        if (hero.sprite != null) {
            hero.sprite.showStatusWithIcon(0xFFFF00, Integer.toString(gain),
                    FloatingText.GOLD);
        }
        // The last argument tells the effect whether this hit brought the enemy to 0 HP or below.
        LeftMonocleFX.show(hero, enemy, gain, enemy.HP <= 0);
    }

    @Override
    public void onHeroAct(Hero hero) {
        // 刷屏合并：每英雄回合最多一条 "+N 金币"。
        flushLog();
    }

    /** 移除时输出剩余的累积日志。 */
    @Override
    protected void onDetach() {
        // Flushing here means gold earned since the last hero action still gets its log line when
        // the trinket is removed.
        flushLog();
        super.onDetach();
    }

    /** 清零累积金币并写一条 GLog，无累积时返回 0。 */
    public int flushLog() {
        int amt = pendingLogGold;
        pendingLogGold = 0;
        // Nothing is logged for a zero total, but the amount is still returned so callers can see
        // what was flushed.
        if (amt > 0) {
            GLog.i(
                    Messages.get(LeftMonocle.class, "gold_gain", amt));
        }
        return amt;
    }

    public int pendingLogGold() { return pendingLogGold; }
}
