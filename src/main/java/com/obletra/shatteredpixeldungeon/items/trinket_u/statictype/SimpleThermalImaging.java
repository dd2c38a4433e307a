/*
 * While equipped, each hero turn marks characters within RANGE tiles that are outside the hero's
 * view through ThermalImagingFX. onCharMove resyncs a mark when such a character moves to a cell
 * that is still unseen and in range. lastMarked throttles pulses by character id: the first mark
 * pulses, and later marks only sustain until that entry expires. Unequipping clears the map and
 * dismisses all marks.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.ThermalImagingFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 简易热成像：
 *
 * <p>装备后英雄每次行动时，对 {@link #RANGE} 格内、处于英雄视野之外的角色叠加热成像标记；
 * 同一角色每隔 {@link #MARK_INTERVAL} 时间单位才会再次触发脉冲。
 * 视野外的角色移动时，通过 {@link #onCharMove} 同步标记位置；
 * 卸下时由 {@link #onDetach()} 清除所有标记。
 */
public class SimpleThermalImaging extends StaticTrinket implements MovementHook, WorldAndDropHook {

    {image = 7;}

    /** 作用范围（格） */
    public static final int RANGE = 6;

    /** 同一角色两次脉冲之间的最短间隔。 */
    private static final float MARK_INTERVAL = 3f;

    /** 记录每个被标记 char 的最后标记时间（id → 时间）。 */
    private final transient HashMap<Integer, Float> lastMarked = new HashMap<>();

    @Override
    public void activate(Char ch) {
        // lifecycle 无操作
    }

    @Override
    protected void onDetach() {
        super.onDetach();
        lastMarked.clear();
        // 卸下时立即清除所有热成像标记
        ThermalImagingFX.dismissAll(this);
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    @Override
    public void onHeroAct(Hero hero) {
        if (!isEquipped(hero)) return;

        Level level = Dungeon.level;

        if (level != null) {
            // Pruning before the scan is what re-enables pulses. Example: marked at 10, the entry
            // is kept at 12.5 and the mark sustains without a pulse; at 13 the gap reaches 3, the
            // entry is removed, and the next mark pulses and stores 13. An entry dated after now
            // is dropped as well.
            float now = Actor.now();
            // 清理已过间隔或时间倒退的标记记录
            {
                Iterator<Map.Entry<Integer, Float>> it = lastMarked.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, Float> e = it.next();
                    if ((now - e.getValue() >= MARK_INTERVAL) || (now < e.getValue())) it.remove();
                }
            }

            for (Char ch : Actor.chars()) {
                // Every living character other than the hero is considered, whether hostile or
                // not.
                if (ch == hero || !ch.isAlive()) continue;
                if (level.distance(hero.pos, ch.pos) > RANGE) continue;
                if (level.heroFOV[ch.pos]) continue;   // 英雄视野内已可见

                // Only a pulse writes a time, so sustained marks do not push the interval back.
                boolean pulse = !lastMarked.containsKey(ch.id());
                if (pulse) lastMarked.put(ch.id(), now);
                ThermalImagingFX.markOrSustain(this, ch, pulse);
            }
        }
    }

    @Override
    public void onCharMove(Char ch, int fromCell, int toCell) {
        Hero hero = Dungeon.hero;
        if (hero == null || Dungeon.level == null || ch == null || ch == hero) return;
        if (!ch.isAlive()) return;
        if (!isEquipped(hero)) return;

        Level level = Dungeon.level;
        // Only the destination is checked, so a character moving into view or beyond RANGE is not
        // synced here.
        if (!level.heroFOV[toCell] && level.distance(hero.pos, toCell) <= RANGE) {
            ThermalImagingFX.syncMovedTarget(this, ch);
        }
    }
}
