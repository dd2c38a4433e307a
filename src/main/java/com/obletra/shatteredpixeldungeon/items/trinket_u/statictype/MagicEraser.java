/*
 * While equipped, each trinket turn has a 10% chance to remove one randomly chosen negative buff
 * from the hero, showing an effect and a log line that names it. Ally-type, lost-inventory and
 * temperature buffs are never picked, even when they are negative.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.AllyBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.LostInventory;
import com.obletra.shatteredpixeldungeon.actors.buffs.Temperature;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.MagicEraserFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class MagicEraser extends StaticTrinket {
    public MagicEraser() { image = 1; }
    @Override public void activate(Char ch) {}
    @Override public String desc() { return Messages.get(this, "desc"); }

    @Override
    public void onTrinketTurn(Hero hero) {   // 每回合 10% 几率清除一个负面状态
        if (!isEquipped(hero)) return;
        // The roll comes before the search, so if it succeeds but no eligible debuff exists, that
        // turn's chance is simply spent.
        if (Random.Float() < 0.1f) {
            ArrayList<Buff> debuffs = new ArrayList<>();
            for (Buff b : hero.buffs()) {
                if (b.type == Buff.buffType.NEGATIVE
                        && !(b instanceof AllyBuff)
                        && !(b instanceof LostInventory)
                        && !(b instanceof Temperature)) {
                    debuffs.add(b);
                }
            }
            if (!debuffs.isEmpty()) {
                // Each eligible debuff has equal odds; for example, with three eligible debuffs
                // each has a 1/3 chance.
                Buff target = Random.element(debuffs);
                target.detach();
                MagicEraserFX.show(hero);
                GLog.i(Messages.get(this, "cleared", target.name()));
            }
        }
    }
}
