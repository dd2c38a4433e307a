/*
 * A harmless gas. After the base update, it gives Terror for 2 turns to each enemy-aligned
 * character in a covered cell. The Terror's object is set to the hero's id. A character is skipped
 * if it is immune to this gas, to ToxicGas or to Terror. Its display pours dense mist specks, with
 * some tinted ones mixed in.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Terror;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;

/**
 * 信息素气体：每回合为范围内的敌人附加恐惧状态。
 * 对本气体、ToxicGas 或恐惧免疫的怪物不生效。
 * 无伤害。
 */
public class PheromoneGas extends Blob {

    @Override
    protected void evolve() {
        super.evolve();

        // The id is read once per update and shared by every Terror applied this turn. It is 0
        // when there is no hero.
        int sourceId = Dungeon.hero != null ? Dungeon.hero.id() : 0;

        for (int i = area.left; i < area.right; i++) {
            for (int j = area.top; j < area.bottom; j++) {
                int cell = i + j * Dungeon.level.width();
                if (cur[cell] > 0) {
                    Char ch = Actor.findChar(cell);
                    // Allies and neutral characters are skipped. So is a character with any one of
                    // the three immunities, even if it lacks the other two.
                    if (ch != null
                            && ch.alignment == Char.Alignment.ENEMY
                            && !ch.isImmune(getClass())
                            && !ch.isImmune(ToxicGas.class)
                            && !ch.isImmune(Terror.class)) {
                        // 持续 2 回合，object 记录英雄 id
                        Buff.prolong(ch, Terror.class, 2f).object = sourceId;
                    }
                }
            }
        }
    }

    // 厚雾，1/7 概率为亮粉色（#FF9AD8）微粒
    public static final Emitter.Factory MIST_FACTORY = new Emitter.Factory() {
        @Override
        public void emit(Emitter emitter, int index, float x, float y) {
            if (Random.Int(7) == 0) {
                Speck sp = (Speck) emitter.recycle(Speck.class);
                sp.reset(index, x, y, 2);
                sp.hardlight(0xFF9AD8);
            } else {
                ((Speck) emitter.recycle(Speck.class)).reset(index, x, y, 126);
            }
        }
    };

    @Override
    public void use(BlobEmitter emitter) {
        super.use(emitter);
        // The mist is poured at a rate of 0.28, using the factory above.
        emitter.pour(MIST_FACTORY, 0.28f);
    }

    @Override
    public String tileDesc() {
        return Messages.get(this, "desc");
    }
}
