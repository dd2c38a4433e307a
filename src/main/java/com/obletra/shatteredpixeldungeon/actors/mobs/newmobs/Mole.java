/*
 * A fast, weak mob whose defence depends on whether it moved since its own last turn. act() clears
 * a flag, moveSprite() sets it, and defenseProc() reads it to sometimes paralyse the mole itself
 * for two turns with dirt and sound effects. The flag is saved and restored with the mob, and on
 * death there is an even chance of a gold drop.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.particles.EarthParticle;
import com.obletra.shatteredpixeldungeon.items.Gold;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.MoleSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

// 通用地图：地鼠（防御型）
public class Mole extends Mob {

    // 防反逻辑
    private boolean recentlyMoved = false;
    private static final String RECENTLY_MOVED = "recently_moved";

    // 普通标准的元素属性
    {
        // It deals SLASH_TYPE damage, and the table sets a value for each key, with
        // CORROSION_ELEMENT set explicitly to 0.
        mobDamageType = "SLASH_TYPE";
        setElementalResistance("BLUNT_TYPE", 0.3f);
        setElementalResistance("CHOP_TYPE", -0.3f);
        setElementalResistance("FIRE_ELEMENT", -0.5f);
        setElementalResistance("ICE_ELEMENT", -0.3f);
        setElementalResistance("ELECTRICITY_ELEMENT", 0.5f);
        setElementalResistance("CORROSION_ELEMENT", 0.0f);
        setElementalResistance("LIGHT_ELEMENT", -0.5f);
    }

    public Mole() {
        spriteClass = MoleSprite.class;

        HT = 8;
        HP = 8;

        defenseSkill = 2;
        baseSpeed = 2f;

        EXP = 2;
        maxLvl = 7;
    }

    @Override
    public int damageRoll() {
        return Random.NormalIntRange(2, 5);
    }

    @Override
    public int attackSkill(Char target) {
        return 10;
    }

    @Override
    public int drRoll() {
        return super.drRoll() + Random.NormalIntRange(0, 1);
    }

    @Override
    protected boolean act() {
        // 每一回合开始时，重置“近期行动”标记
        recentlyMoved = false;
        // The flag is cleared before super.act(), so a move made during this turn sets it again.
        // It then stays true through any attacks that land before the next act().
        return super.act();
    }

    @Override
    public boolean moveSprite(int from, int to) {
        // 只要它在这一回合里完成了位移，就认为它是“本回合刚移动过”
        recentlyMoved = true;
        // The flag is set on any call that draws a move, whatever caused the move.
        return super.moveSprite(from, to);
    }

    @Override
    public int defenseProc(Char enemy, int damage) {
        // 如果本回合刚移动过，被攻击时有60%可能钻进土里，自身陷入眩晕
        if (recentlyMoved && Random.Int(100) < 60) {
            // The paralysis is put on the mole itself, not on the attacker, for 2 turns.
            Buff.prolong(this, Paralysis.class, 2f);
            if (sprite != null) {
                sprite.showStatus(0xFF0000, Messages.get(this, "dazed"));
            }

            // 加入视觉特效
            if (Dungeon.level != null && Dungeon.level.heroFOV[pos]) {
                CellEmitter.bottom(pos).burst(EarthParticle.FACTORY, 10);
                CellEmitter.center(pos).burst(Speck.factory(1), 4);

                // 钻土音效
                Sample.INSTANCE.play("fpd/mp3/mobs/forest/fm_mole_burrow.mp3", 0.95f, Random.Float(0.95f, 1.05f));
            }
        }

        // The base defenseProc runs in both branches and supplies the returned damage, so
        // burrowing does not change the damage of this hit.
        return super.defenseProc(enemy, damage);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        // Saving the flag means a mole that moved just before a save still gets its burrow chance
        // after loading.
        bundle.put(RECENTLY_MOVED, recentlyMoved);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        recentlyMoved = bundle.getBoolean(RECENTLY_MOVED);
    }

    @Override
    public void die(Object cause) {
        super.die(cause);

        // 挖出来的土里可能带点金币
        if (Random.Float() < 0.5f) {
            // Half of deaths on average drop 10 to 35 gold (IntRange includes both ends) at the
            // cell where the mole died.
            Dungeon.level.drop(new Gold(Random.IntRange(10, 35)), pos).sprite.drop();
        }
    }
}
