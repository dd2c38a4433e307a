/*
 * Pen spirit's sprite: on the boss level a zap only queues the inherited cast animation. Elsewhere
 * it plays the base zap, fires magic missile bolt 2 toward the cell with a random pen-stroke
 * sound, and calls onZapComplete on the PenNibSpirit when the bolt's callback runs.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.PenNibSpirit;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

public class PenNibSpiritSprite extends ClockTowerTwinSpiritSprite {

    public PenNibSpiritSprite() {
        // Faces left by default; hover phase 1.25 offsets its bobbing from the paper spirit's
        // phase 0.
        super("fpd/png/clocktower_mobs/boss_spirit_pen_nib.png", false, 1.25f);
    }

    @Override
    public void zap(int cell) {
        if (Dungeon.level instanceof ClockTowerBossLevel) {
            playBossCastAnim(cell);
            return;
        }
        super.zap(cell);
        // With no parent or character no bolt is drawn, but onZapComplete is still called at once
        // if the character is a PenNibSpirit.
        if (parent == null || ch == null) {
            if (ch instanceof PenNibSpirit) {
                ((PenNibSpirit) ch).onZapComplete();
            }
            return;
        }
        // 远程投掷笔尖
        MagicMissile.boltFromChar(
                parent,
                2,
                this,
                cell,
                new Callback() {
                    @Override
                    public void call() {
                        if (ch instanceof PenNibSpirit) {
                            ((PenNibSpirit) ch).onZapComplete();
                        }
                    }
                });
        Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_CT_PEN_STROKES), 0.92f, Random.Float(0.96f, 1.06f));
    }
}
