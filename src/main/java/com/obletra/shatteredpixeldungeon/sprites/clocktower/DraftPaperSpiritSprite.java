/*
 * Paper spirit's sprite: on the boss level a zap only queues the inherited cast animation.
 * Elsewhere it plays the base zap, fires magic missile bolt 0 toward the cell with a random
 * paper-blade sound, and calls onZapComplete on the DraftPaperSpirit when the bolt's callback
 * runs.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.DraftPaperSpirit;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

public class DraftPaperSpiritSprite extends ClockTowerTwinSpiritSprite {

    public DraftPaperSpiritSprite() {
        // Faces right by default with hover phase 0.
        super("fpd/png/clocktower_mobs/boss_spirit_draft_paper.png", true, 0f);
    }

    @Override
    public void zap(int cell) {
        if (Dungeon.level instanceof ClockTowerBossLevel) {
            playBossCastAnim(cell);
            return;
        }
        super.zap(cell);
        // With no parent or character no bolt is drawn, but onZapComplete is still called at once
        // if the character is a DraftPaperSpirit.
        if (parent == null || ch == null) {
            if (ch instanceof DraftPaperSpirit) {
                ((DraftPaperSpirit) ch).onZapComplete();
            }
            return;
        }
        // 远程折纸飞刃
        MagicMissile.boltFromChar(
                parent,
                0,
                this,
                cell,
                new Callback() {
                    @Override
                    public void call() {
                        if (ch instanceof DraftPaperSpirit) {
                            ((DraftPaperSpirit) ch).onZapComplete();
                        }
                    }
                });
        Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_CT_PAPER_BLADES), 0.9f, Random.Float(0.96f, 1.06f));
    }
}
