/*
 * A gas marked alwaysVisible that refreshes the hero's view and the fog over the area it covered
 * before each base act. This happens only while it had or still has volume, the level and a living
 * hero exist, and the current scene is a GameScene. Sampling volume and area before super.act lets
 * the last turn, when the gas vanishes, still refresh the fog over the cells it used to cover.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;
import com.watabou.utils.Rect;

/**
 * 视觉气体：存在期间每回合刷新英雄视野，并更新气体原范围周围的迷雾。
 */
public class VisionGas extends Blob {

    public VisionGas() {
        alwaysVisible = true;
    }

    @Override
    public boolean act() {
        boolean hadVolume = volume > 0;
        // A copy is taken because super.act may change the area. It is null when the area is
        // empty, and then only the view is refreshed.
        Rect prevArea = area.isEmpty() ? null : new Rect(area);
        boolean result = super.act();
        if ((hadVolume || volume > 0)
                && Dungeon.level != null
                && Dungeon.hero != null
                && Dungeon.hero.isAlive()
                && ObleTraDungeon.scene() instanceof GameScene) {
            Dungeon.observe();
            if (prevArea != null) {
                int w = Dungeon.level.width();
                int h = Dungeon.level.height();
                // The rectangle grows by one cell on the left and top, and right and bottom are
                // used as inclusive edges, clamped to the map. For example, left 3, right 6, top 2
                // and bottom 5 on a 40x30 map give updateFog(2, 1, 5, 5).
                int l = Math.max(0, prevArea.left - 1);
                int r = Math.min(w - 1, prevArea.right);
                int t = Math.max(0, prevArea.top - 1);
                int b = Math.min(h - 1, prevArea.bottom);
                // Skips the fog update if clamping leaves an empty rectangle.
                if (r >= l && b >= t) {
                    GameScene.updateFog(l, t, r - l + 1, b - t + 1);
                }
            }
        }
        return result;
    }

    public static final Emitter.Factory MIST_FACTORY = new Emitter.Factory() {
        @Override
        public void emit(Emitter emitter, int index, float x, float y) {
            // One emit in seven uses Speck type 125, and the rest use 124.
            if (Random.Int(7) == 0) {
                ((Speck) emitter.recycle(Speck.class)).reset(index, x, y, 125);
            } else {
                ((Speck) emitter.recycle(Speck.class)).reset(index, x, y, 124);
            }
        }

        @Override
        public boolean lightMode() {
            // Returning false keeps normal blending for the mist instead of light mode.
            return false;
        }
    };

    @Override
    public void use(BlobEmitter emitter) {
        super.use(emitter);
        emitter.pour(MIST_FACTORY, 0.35f);
    }

    @Override
    public String tileDesc() {
        return Messages.get(this, "desc");
    }
}
